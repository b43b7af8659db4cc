/*
 * Stand-in for the game controller SDK's key event (the SDK can't be had here). Actions and key
 * codes are android.view.KeyEvent's.
 */
package com.bda.controller;

public class KeyEvent {
	private final int action;
	private final int keyCode;

	public KeyEvent(int action, int keyCode) {
		this.action = action;
		this.keyCode = keyCode;
	}

	public int getAction() {
		return action;
	}

	public int getKeyCode() {
		return keyCode;
	}
}
