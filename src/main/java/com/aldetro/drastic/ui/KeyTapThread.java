/*
 * Sends a single key tap of keyCode with Instrumentation off the main thread, where
 * sendKeyDownUpSync is not allowed.
 */
package com.aldetro.drastic.ui;

import android.app.Instrumentation;

class KeyTapThread extends Thread {
	final MappingInfo info;
	final int keyCode;
	
	KeyTapThread(MappingInfo info, int keyCode) {
		this.info = info;
		this.keyCode = keyCode;
	}
	
	public void run() {
		Instrumentation inst = new Instrumentation();
		inst.sendKeyDownUpSync(keyCode);
	}
}
