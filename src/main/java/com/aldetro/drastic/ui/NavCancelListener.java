/*
 * Callback that GamepadNavigator calls when a back or cancel input arrives.
 */
package com.aldetro.drastic.ui;

public interface NavCancelListener {
	public void onCancel();
}
