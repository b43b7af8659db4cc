package com.aldetro.drastic;

import com.aldetro.drastic.data.Settings2;

class LicenseInitRunnable implements Runnable
{
	final DraSticActivity owner;
	final DraSticActivity context;
	LicenseInitRunnable(DraSticActivity owner2, DraSticActivity context2)
	{
		owner = owner2;
		context = context2;
	}

	/**
	 * Runs on its own thread. The data files are installed on the UI thread, because that step
	 * may show dialogs; the licence answer is posted there after it.
	 */
	@Override
	public void run() 
	{
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				owner.initDataFiles();
				// Keeps the installed versions, so the next start does not install again
				Settings2.save(context.getApplicationContext());
			}
		});
		
		owner.licenseChecker = new com.google.android.a.a.i(context);
		owner.licenseCallback = new LicenseCallback(owner);
		owner.licenseCheck();
	}
}
