package com.aldetro.drastic.data;

/**
 * Positions and sizes of the on-screen controls in window pixels. buttons.x/y is the centre of
 * the ABXY group; the other controls give their top-left corner.
 */
public class ControllerConfig {
	public static class Control {
		public int x, y, width, height;
		public boolean enabled = true;
	}

	public final Control dpad = new Control();
	public final Control buttons = new Control();
	public final Control lButton = new Control();
	public final Control rButton = new Control();
	public final Control select = new Control();
	public final Control start = new Control();
	public final Control extra1 = new Control();
	public final Control extra2 = new Control();
	public final Control extra3 = new Control();
	/** The ABXY options of the layout editor (A, B, X, Y boxes). */
	public boolean optionOne, optionTwo, optionThree, optionFour;

	public Control[] controls() {
		return new Control[] {dpad, buttons, lButton, rButton, select, start, extra1, extra2, extra3};
	}
}
