package com.aldetro.drastic.ui;

import android.graphics.Bitmap;

/**
 * One entry of the state list: a slot's file and what its header says. A slot is invalid when its
 * file is too short or does not match the payload size in its header.
 */
class SaveSlot {
	final StateMenu menu;
	String path;
	String label;
	String dateText;
	String recordedVersion;
	int slot;
	int displayMode;
	long timestamp;
	long fileSize;
	long playedSeconds;
	boolean valid;
	Bitmap topImage;
	Bitmap bottomImage;

	SaveSlot(StateMenu menu) {
		super();
		this.menu = menu;
	}
}
