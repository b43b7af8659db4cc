package com.aldetro.drastic.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.NewAldetro.FreeDraStic.R;

/**
 * Searches external storage for a folder holding ROMs (RomScanTask) and keeps it as
 * Settings2.romPath; then finishes.
 */
public class RomScanActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.rom_scan);
		new Thread(new RomScanTask(this)).start();
	}
}
