/*
 * Dialog answer that broadcasts a request for a home-screen shortcut replaying the app's launch
 * intent, named after the app and showing its launcher icon.
 */
package com.aldetro.drastic;

import android.content.DialogInterface;
import android.content.Intent;

import com.NewAldetro.FreeDraStic.R;

class AddShortcutDialogListener implements DialogInterface.OnClickListener 
{
	final DraSticActivity owner;
	final Intent launchIntent;
	AddShortcutDialogListener(DraSticActivity owner2, Intent intent)
	{
		owner = owner2;
		launchIntent = intent;
	}
	
	/**
	 * Yes: asks the launcher for a home-screen shortcut that starts the app as it was started.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		Intent shortcut = new Intent();
		// The stored launch intent is what the shortcut will start.
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, owner.getResources().getString(R.string.app_name));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(owner, R.drawable.ic_launcher));
		// Sent as a broadcast for the launcher to handle; no result comes back.
		shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		owner.sendBroadcast(shortcut);
		dialog.dismiss();
	}
}
