package com.aldetro.drastic.ui;

import android.app.Activity;
import android.os.Bundle;

import com.NewAldetro.FreeDraStic.R;

/**
 * The saving screen: shown while the core writes a save state, it closes when the save has ended.
 */
public class SaveActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save_screen);
		new Thread(new SaveFinishRunnable(this)).start();
	}
}
