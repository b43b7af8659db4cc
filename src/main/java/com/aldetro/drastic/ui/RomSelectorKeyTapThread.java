/*
 * Thread that injects a single tap of keyCode via Instrumentation; sendKeyDownUpSync blocks and is
 * refused on the main thread, hence the separate thread.
 */
package com.aldetro.drastic.ui;

import android.app.Instrumentation;

class RomSelectorKeyTapThread extends Thread {
	final RomSelector selector;
	final int keyCode;
	
	RomSelectorKeyTapThread(RomSelector selector, int keyCode) {
		this.selector = selector;
		this.keyCode = keyCode;
	}
	
	public void run() {
		Instrumentation inst = new Instrumentation();
		inst.sendKeyDownUpSync(keyCode);
	}
}
