/*
 * Stand-in for the game controller SDK's Controller (the SDK can't be had here). The SDK binds
 * and initialises; no controller is ever connected, so no event comes from it. A test may deliver
 * events by calling a ControllerListener itself.
 */
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

public class Controller {
	private ControllerListener listener;
	private Handler handler;

	private Controller() {
	}

	public static Controller getInstance(Context context) {
		return new Controller();
	}

	public boolean init() {
		return true;
	}

	public void setListener(ControllerListener listener, Handler handler) {
		this.listener = listener;
		this.handler = handler;
	}

	/** State 1 is the connection (0: none), 4 the product version (0: none). */
	public int getState(int state) {
		return 0;
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void exit() {
		listener = null;
		handler = null;
	}
}
