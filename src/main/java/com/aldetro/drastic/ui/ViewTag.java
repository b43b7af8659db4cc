package com.aldetro.drastic.ui;

/**
 * The tag of a screen or control view in the layout editor: the control's enabled flag, where a
 * drag grabbed the view and its size then, and when it was last tapped.
 */
class ViewTag {
	final Customizer customizer;
	boolean enabled;
	float touchX;
	float touchY;
	int width;
	int height;
	long lastTapTime;

	ViewTag(Customizer customizer, boolean enabled) {
		this.customizer = customizer;
		this.enabled = enabled;
	}
}
