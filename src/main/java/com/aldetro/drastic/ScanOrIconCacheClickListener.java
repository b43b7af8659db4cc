package com.aldetro.drastic;

import android.content.Intent;
import android.view.View;

import com.aldetro.drastic.data.Settings2;
import com.aldetro.drastic.ui.IconCacheActivity;
import com.aldetro.drastic.ui.RomScanActivity;

class ScanOrIconCacheClickListener implements View.OnClickListener
{
	final DraSticActivity owner;
	final DraSticActivity context;
	ScanOrIconCacheClickListener(DraSticActivity owner2, DraSticActivity context2)
	{
		owner = owner2;
		context = context2;
	}

	/**
	 * New game: with no ROM folder known it is searched first (17), otherwise the icon cache of
	 * that folder is built (19); onActivityResult goes on to the ROM picker.
	 */
	@Override
	public void onClick(View v) 
	{
		if (Settings2.romPath == null) {
			owner.startActivityForResult(new Intent(context, RomScanActivity.class), 17);
		} else {
			Intent intent = new Intent(context, IconCacheActivity.class);
			intent.putExtra("BASEPATH", Settings2.romPath);
			owner.startActivityForResult(intent, 19);
		}
	}
}
