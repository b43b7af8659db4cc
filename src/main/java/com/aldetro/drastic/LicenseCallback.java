package com.aldetro.drastic;

import android.view.View;

import com.aldetro.drastic.data.Settings2;

class LicenseCallback implements com.google.android.a.a.m, Runnable
{
	final DraSticActivity owner;
	LicenseCallback(DraSticActivity owner2)
	{
		owner = owner2;
	}

	/**
	 * The licence is valid.
	 */
	@Override
	public void a(int reason) 
	{
		owner.runOnUiThread(this);
	}

	/**
	 * The licence is refused.
	 */
	@Override
	public void b(int reason) 
	{
		DraSticActivity.mLicError = reason;
		owner.showErrorDialog(reason);
	}

	/**
	 * The check itself failed.
	 */
	@Override
	public void c(int errorCode) 
	{
		DraSticActivity.mLicError = errorCode;
		owner.showErrorDialog(errorCode);
	}

	/**
	 * After a valid licence, on the UI thread: a launch with a game path goes on to that game,
	 * and the menu replaces the loading image behind it.
	 */
	@Override
	public void run() 
	{
		if (owner.gamePath != null) {
			owner.loadGame(owner.gamePath);
		}
		
		owner.loadingImage.setVisibility(View.GONE);
		owner.continueButton.setVisibility(View.VISIBLE);
		owner.newGameButton.setVisibility(View.VISIBLE);
		owner.optionsButton.setVisibility(View.VISIBLE);
		owner.exitButton.setVisibility(View.VISIBLE);
		owner.helpButton.setVisibility(View.VISIBLE);
		
		owner.latestSaveSlot = DraSticActivity.findLatestSaveSlot(Settings2.lastGamePath);
		owner.continueButton.setEnabled(owner.latestSaveSlot >= 0);
	}
}
