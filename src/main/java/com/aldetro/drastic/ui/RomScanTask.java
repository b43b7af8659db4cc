/*
 * Stores the absolute form of RomSelector's ROM path in Settings2.romPath, but only if that path
 * exists, then finishes the activity.
 */
package com.aldetro.drastic.ui;

import com.aldetro.drastic.data.Settings2;

import java.io.File;

class RomScanTask implements Runnable {
	final RomScanActivity activity;
	
	RomScanTask(RomScanActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			String path = RomSelector.getRomPath();
			if(path != null) {
				File f = new File(path);
				if(f.exists()) {
					Settings2.romPath = f.getAbsolutePath();
				}
			}
		} catch(Exception ex) {}
		// Runs even when the lookup throws, so the activity always closes.
		activity.finish();
	}
	
}
