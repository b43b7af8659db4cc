package com.aldetro.drastic.ui;

/**
 * Which stored layout the layout editor shows: none yet, the default one, or the running game's.
 */
enum LayoutMode {
	New,
	Global,
	ForGame
}
