package com.aldetro.drastic.ui;

import java.util.Comparator;

/**
 * Orders slots newest first; entries that exist only on Drive (timestamp 0) end up last.
 */
class SlotDateComparator implements Comparator<SaveSlot> {
	final StateMenu menu;

	SlotDateComparator(StateMenu menu) {
		super();
		this.menu = menu;
	}

	@Override
	public int compare(SaveSlot a, SaveSlot b) {
		return Long.compare(b.timestamp, a.timestamp);
	}
}
