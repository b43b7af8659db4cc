package com.aldetro.drastic.data;

/**
 * The two screens as pixel rectangles, y down from the top edge of the window.
 */
public class DisplayState {
	public static class Rect {
		public int x, y, width, height;
	}

	/** The main screen, and the sub screen that receives touch. */
	public final Rect primary = new Rect();
	public final Rect secondary = new Rect();
	public boolean dualScreen;
}
