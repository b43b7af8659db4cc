/*
 * Shows message as a long Toast through the Settings activity's application context each time it
 * runs.
 */
package com.aldetro.drastic.ui;

import android.widget.Toast;

class SettingsToastRunnable implements Runnable {
	final Settings settings;
	final String message;

	SettingsToastRunnable(Settings settings, String message) {
		super();
		this.settings = settings;
		this.message = message;
	}

	@Override
	public void run() {
		Toast.makeText(settings.getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}
}
