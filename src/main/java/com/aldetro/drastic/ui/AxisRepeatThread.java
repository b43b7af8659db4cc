package com.aldetro.drastic.ui;

/**
 * Sends the key for a controller stick direction to the state menu, as KeyRepeatThread does for
 * a button.
 */
class AxisRepeatThread extends KeyRepeatThread {
	AxisRepeatThread(StateMenu menu, int keyCode) {
		super(menu, keyCode);
	}
}
