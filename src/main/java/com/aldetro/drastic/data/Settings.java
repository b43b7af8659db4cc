package com.aldetro.drastic.data;

import java.io.File;

/**
 * The settings of the emulator screen that Settings2 does not hold: the stored screen and control
 * layouts, the in-game menu's screen rotation and its two options. The fields are kept with
 * Settings2's (Settings2.load and save).
 */
public class Settings {
	public static boolean centerOptionEnabled;
	public static boolean cornerOptionEnabled;
	public static int orientation;

	static String layoutKey(int mode, boolean forGame) {
		String game = forGame && Settings2.lastGamePath != null ? "_" + new File(Settings2.lastGamePath).getName() : "";
		return "layout" + mode + game;
	}

	/** Surface.ROTATION_0..270 of the screens' content, chosen in the in-game menu. */
	public static int getOrientation(android.content.Context context) {
		return orientation;
	}

	public static void setOrientation(android.content.Context context, int rotation) {
		orientation = rotation;
		Settings2.save(context);
	}

	/**
	 * Fills rects and controls in place with the stored layout for mode: the running game's
	 * when forGame and one is stored, else the default one. False when none is stored.
	 */
	public static boolean loadLayout(int mode, DisplayState rects, ControllerConfig controls, boolean forGame) {
		String stored = null;
		if (Settings2.prefs != null) {
			stored = Settings2.prefs.getString(layoutKey(mode, forGame), Settings2.prefs.getString(layoutKey(mode, false), null));
		}
		if (stored == null) {
			return false;
		}
		String[] v = stored.split(",");
		int i = 0;
		for (DisplayState.Rect r : new DisplayState.Rect[] {rects.primary, rects.secondary}) {
			r.x = Integer.parseInt(v[i++]);
			r.y = Integer.parseInt(v[i++]);
			r.width = Integer.parseInt(v[i++]);
			r.height = Integer.parseInt(v[i++]);
		}
		rects.dualScreen = Boolean.parseBoolean(v[i++]);
		for (ControllerConfig.Control c : controls.controls()) {
			c.x = Integer.parseInt(v[i++]);
			c.y = Integer.parseInt(v[i++]);
			c.width = Integer.parseInt(v[i++]);
			c.height = Integer.parseInt(v[i++]);
			c.enabled = Boolean.parseBoolean(v[i++]);
		}
		controls.optionOne = Boolean.parseBoolean(v[i++]);
		controls.optionTwo = Boolean.parseBoolean(v[i++]);
		controls.optionThree = Boolean.parseBoolean(v[i++]);
		controls.optionFour = Boolean.parseBoolean(v[i]);
		return true;
	}

	/** Stores the layout for mode, for the running game or as the default. */
	public static void saveLayout(int mode, DisplayState rects, ControllerConfig controls, boolean forGame) {
		StringBuilder sb = new StringBuilder();
		for (DisplayState.Rect r : new DisplayState.Rect[] {rects.primary, rects.secondary}) {
			sb.append(r.x).append(',').append(r.y).append(',').append(r.width).append(',').append(r.height).append(',');
		}
		sb.append(rects.dualScreen);
		for (ControllerConfig.Control c : controls.controls()) {
			sb.append(',').append(c.x).append(',').append(c.y).append(',').append(c.width).append(',').append(c.height).append(',').append(c.enabled);
		}
		sb.append(',').append(controls.optionOne).append(',').append(controls.optionTwo).append(',')
				.append(controls.optionThree).append(',').append(controls.optionFour);
		Settings2.prefs.edit().putString(layoutKey(mode, forGame), sb.toString()).commit();
	}

	/** Drops the running game's layout for mode, so the default one applies again. */
	public static void deleteGameLayout(int mode) {
		if (Settings2.prefs != null) {
			Settings2.prefs.edit().remove(layoutKey(mode, true)).commit();
		}
	}
}
