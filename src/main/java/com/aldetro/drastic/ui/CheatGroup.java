package com.aldetro.drastic.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of cheats. locked is false for a one-at-a-time folder (turning one cheat on turns the
 * others off) and true where the cheats are independent, as for those in no folder.
 */
class CheatGroup {
	final String name;
	final boolean locked;
	final List<CheatEntry> entries = new ArrayList<CheatEntry>();

	CheatGroup(String name, boolean locked) {
		this.name = name;
		this.locked = locked;
	}
}
