package com.aldetro.drastic;

import android.view.View;

class FinishClickListener implements View.OnClickListener
{
	final DraSticActivity owner;
	final DraSticActivity context;
	FinishClickListener(DraSticActivity owner2, DraSticActivity context2)
	{
		owner = owner2;
		context = context2;
	}

	/**
	 * Exit: onDestroy saves the settings and ends the process.
	 */
	@Override
	public void onClick(View v) 
	{
		owner.finish();
	}
}
