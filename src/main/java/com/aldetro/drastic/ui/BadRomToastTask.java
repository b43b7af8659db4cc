/*
 * Shows the RomSelector's bad-ROM error string in a long toast when run, using the selector's
 * application context and resources.
 */
package com.aldetro.drastic.ui;

import android.widget.Toast;

import com.NewAldetro.FreeDraStic.R;

class BadRomToastTask implements Runnable {
	final RomSelector selector;
	
	BadRomToastTask(RomSelector selector) {
		this.selector = selector;
	}

	@Override
	public void run() {
    	Toast.makeText(selector.getApplicationContext(), selector.getResources().getString(R.string.str_err_badrom), Toast.LENGTH_LONG).show();
	}
}
