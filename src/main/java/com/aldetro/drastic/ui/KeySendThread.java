/*
 * Sends a key down and up for keyCode through Instrumentation on its own thread, since
 * sendKeyDownUpSync blocks the caller.
 */
package com.aldetro.drastic.ui;

import android.app.Instrumentation;

class KeySendThread extends Thread {
	final Cheats cheats;
	final int keyCode;

	KeySendThread(Cheats cheats, int keyCode) {
		super();
		this.cheats = cheats;
		this.keyCode = keyCode;
	}

	@Override
	public void run() {
		Instrumentation inst = new Instrumentation();
		inst.sendKeyDownUpSync(keyCode);
	}
}
