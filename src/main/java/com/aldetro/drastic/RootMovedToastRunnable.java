/*
 * Runnable that shows a long toast naming the system folder's current path.
 */
package com.aldetro.drastic;

import android.widget.Toast;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

class RootMovedToastRunnable implements Runnable
{
	final DraSticActivity owner;
	RootMovedToastRunnable(DraSticActivity owner2)
	{
		owner = owner2;
	}

	/**
	 * Tells where the system folder was found again.
	 */
	@Override
	public void run() 
	{
		// The $path$ placeholder in the message is filled with Settings2.systemPath as it stands
		// when this runs.
		Toast toast = Toast.makeText(owner.getApplicationContext(), owner.getResources().getString(R.string.str_menu_rootmoved).replace("$path$", Settings2.systemPath), Toast.LENGTH_LONG);
		toast.show();
	}
}
