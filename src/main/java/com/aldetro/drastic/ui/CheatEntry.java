package com.aldetro.drastic.ui;

/**
 * One cheat of the cheat database. code holds its code words as eight-digit hex numbers separated
 * by spaces, the form DraSticJNI.setCheatEnabled takes.
 */
class CheatEntry {
	final String name;
	final String code;
	boolean enabled;

	CheatEntry(String name, String code) {
		this.name = name;
		this.code = code;
	}
}
