package com.aldetro.drastic;

import android.content.Intent;
import android.view.View;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.ui.ContextHelp;

class OpenHelpClickListener implements View.OnClickListener
{
	final DraSticActivity owner;
	final DraSticActivity context;
	OpenHelpClickListener(DraSticActivity owner2, DraSticActivity context2)
	{
		owner = owner2;
		context = context2;
	}

	/**
	 * Help: started without a request code, because request 8 goes on to the emulator.
	 */
	@Override
	public void onClick(View v) 
	{
		Intent intent = new Intent(context, ContextHelp.class);
		intent.putExtra("CONTEXTHELPID", R.string.str_ui_help_menu);
		owner.startActivity(intent);
	}
}
