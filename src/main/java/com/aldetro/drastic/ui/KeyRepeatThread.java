package com.aldetro.drastic.ui;

import android.app.Instrumentation;

/**
 * Sends the key for a controller button to the state menu.
 */
class KeyRepeatThread extends Thread {
	final StateMenu menu;
	final int keyCode;

	KeyRepeatThread(StateMenu menu, int keyCode) {
		super();
		this.menu = menu;
		this.keyCode = keyCode;
	}

	@Override
	public void run() {
		// sendKeyDownUpSync cannot be called on the main thread, so it runs here.
		Instrumentation inst = new Instrumentation();
		inst.sendKeyDownUpSync(keyCode);
	}
}
