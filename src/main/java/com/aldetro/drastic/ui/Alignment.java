package com.aldetro.drastic.ui;

/**
 * Where the layout editor's align tools move the selected screen.
 */
enum Alignment {
	Top,
	Left,
	Center,
	Right,
	Bottom
}
