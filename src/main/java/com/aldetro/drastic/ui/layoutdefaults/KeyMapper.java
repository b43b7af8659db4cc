package com.aldetro.drastic.ui.layoutdefaults;

import android.view.KeyEvent;

/**
 * The key event remapper every screen's dispatchKeyEvent goes through. Keys reach the screens as
 * they come; a null result would drop the event.
 */
public class KeyMapper {
	private static final KeyMapper instance = new KeyMapper();

	public static KeyMapper getInstance() {
		return instance;
	}

	public KeyEvent mapKeyEvent(KeyEvent event) {
		return event;
	}
}
