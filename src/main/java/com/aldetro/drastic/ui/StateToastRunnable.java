/*
 * Shows message as a Toast for the given duration through the state menu's application context
 * when run.
 */
package com.aldetro.drastic.ui;

import android.widget.Toast;

class StateToastRunnable implements Runnable {
	final StateMenu menu;
	final String message;
	final int duration;

	StateToastRunnable(StateMenu menu, String message, int duration) {
		super();
		this.menu = menu;
		this.message = message;
		this.duration = duration;
	}

	@Override
	public void run() {
		Toast.makeText(menu.getApplicationContext(), message, duration).show();
	}
}
