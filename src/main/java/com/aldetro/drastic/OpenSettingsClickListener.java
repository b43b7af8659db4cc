/*
 * Main menu click handler that starts the settings screen and waits for its result.
 */
package com.aldetro.drastic;

import android.content.Intent;
import android.view.View;

import com.aldetro.drastic.ui.Settings;

class OpenSettingsClickListener implements View.OnClickListener
{
	final DraSticActivity owner;
	/**
	 * Used as the intent's source context; owner receives the result.
	 */
	final DraSticActivity context;
	OpenSettingsClickListener(DraSticActivity owner2, DraSticActivity context2)
	{
		owner = owner2;
		context = context2;
	}

	/**
	 * Options: request 5 saves the settings on return.
	 */
	@Override
	public void onClick(View v) 
	{
		owner.startActivityForResult(new Intent(context, Settings.class), 5);
	}
}
