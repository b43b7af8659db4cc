package com.aldetro.drastic.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * The application's settings. Every static field that is not transient is kept in the
 * SharedPreferences file "settings" under its own name by save() and read back by load(); a field
 * with no stored value gets its default again. data.Settings is kept in the same file.
 */
public class Settings2 {
	static SharedPreferences prefs;

	// Folders and games
	public static String systemPath = null;
	public static boolean systemFolderChecked;
	public static String romPath;
	public static String lastGamePath;
	/** The recently played ROMs, newest first, one path per line. */
	public static String recentRomPaths = "";
	public static int romListMode = 1;
	public static int controllerConfigVersion;
	public static int biosVersion;

	// Main menu
	public static boolean firstGameHelpShown;
	public static boolean shortcutPromptShown;
	public static boolean lowMemoryWarningDisabled;
	public static boolean autoResume;
	public static boolean preselectMenu;

	// Video
	public static int frameSkipMode;
	public static int fsValue;
	public static int fastForwardMode = 1;
	public static boolean showFastForwardIcon = true;
	public static int filterMode;
	public static boolean use16BitColor;
	public static boolean fixMainScreen;
	public static boolean threaded;
	public static int extDisplayMode;
	public static int extDisplayScreen;
	public static int extBorder;

	// Audio
	public static boolean sound = true;
	public static int soundLatency = 2;
	public static boolean mic;
	public static int micLevel;

	// Input
	public static boolean showMore;
	public static int menuButtonPosition;
	public static int[] extraFuncs = new int[3];
	public static String controlSkin;
	public static boolean touchThrough;
	public static boolean haptic;
	public static boolean noDiagonals;
	public static float dpadMod = 1.0f;
	public static float btnMod = 1.0f;
	public static float controlsAlpha = 0.6f;

	// Controller
	public static int keymapIndex = -1;
	public static String[] keymapNames = new String[3];
	/** Key codes by console button index for keymap slots 0-2; -1 maps no key. */
	public static int[][] keymapSlots = {unmappedKeys(), unmappedKeys(), unmappedKeys()};
	/** The key codes in use: the selected slot's array, or all unmapped with no slot. */
	public static transient int[] keyMappings = unmappedKeys();
	public static boolean keymapEnabled;
	public static String keymapName = "Default";
	public static int mappingId;
	public static boolean disableMapped;
	public static boolean ffwdToggle;
	public static boolean analogTriggersEnabled;
	public static boolean analogTouchEnabled;
	public static int analogTouchMode;
	public static float deadzone = 0.2f;
	public static boolean menuKeyDisabled;
	public static boolean backKeyDisabled;

	// General
	public static boolean showFps;
	public static boolean fpsTransparent;
	public static int rotation;
	public static int autosaveType;
	public static boolean confirmOverwrite = true;
	public static boolean confirmLoadEnabled = true;
	public static boolean cheats = true;
	public static boolean deviceBtn;
	public static boolean menuBtn = true;
	public static int defaultLayout;
	public static boolean swapScreens;
	public static int autofireSpeed;

	// Drive
	public static boolean autoOpenDrive;
	public static String driveFolder;

	// System (firmware user profile)
	public static String nick = "User";
	public static int bdayFirst = 7;
	public static int bdaySecond = 7;
	public static int colorIndex;
	public static int language = 1;
	public static boolean customClock;
	/** Local midnight of the custom date, epoch ms; 0 = not set. */
	public static long customDateMillis;
	/** Time of day of the custom clock, ms since midnight; 0 = not set. */
	public static long customTimeMillis;

	// Advanced
	public static boolean backupInSave;
	public static boolean caching;
	public static boolean ignoreCardLimit;
	public static boolean autoTrim;
	public static boolean lowResTextures;
	public static boolean smartEdit;

	// State of this run, not stored
	public static transient boolean fastForward;
	public static transient int threadCount = Runtime.getRuntime().availableProcessors();
	/** The slot last saved, loaded or copied in the state menu. */
	public static transient int activeSlot = -1;

	private static final Map<Field, Object> DEFAULTS = new HashMap<Field, Object>();

	static {
		try {
			for (Field f : storedFields()) {
				DEFAULTS.put(f, copy(f.get(null)));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int[] unmappedKeys() {
		int[] keys = new int[28];
		Arrays.fill(keys, -1);
		return keys;
	}

	private static List<Field> storedFields() {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c : new Class<?>[] {Settings2.class, Settings.class}) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) && Modifier.isPublic(m) && !Modifier.isFinal(m) && !Modifier.isTransient(m)) {
					fields.add(f);
				}
			}
		}
		return fields;
	}

	private static Object copy(Object value) {
		if (value instanceof int[]) {
			return ((int[]) value).clone();
		} else if (value instanceof String[]) {
			return ((String[]) value).clone();
		} else if (value instanceof int[][]) {
			int[][] rows = ((int[][]) value).clone();
			for (int i = 0; i < rows.length; i++) {
				rows[i] = rows[i].clone();
			}
			return rows;
		}
		return value;
	}

	public static void load(Context context) {
		prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		try {
			for (Field f : storedFields()) {
				String name = f.getName();
				Class<?> type = f.getType();
				if (!prefs.contains(name)) {
					f.set(null, copy(DEFAULTS.get(f)));
				} else if (type == boolean.class) {
					f.setBoolean(null, prefs.getBoolean(name, false));
				} else if (type == int.class) {
					f.setInt(null, prefs.getInt(name, 0));
				} else if (type == long.class) {
					f.setLong(null, prefs.getLong(name, 0));
				} else if (type == float.class) {
					f.setFloat(null, prefs.getFloat(name, 0));
				} else if (type == String.class) {
					f.set(null, prefs.getString(name, null));
				} else {
					f.set(null, fromJson(new JSONArray(prefs.getString(name, "[]")), type));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		selectKeymap(keymapIndex);
	}

	private static Object fromJson(JSONArray json, Class<?> type) throws Exception {
		Object array = java.lang.reflect.Array.newInstance(type.getComponentType(), json.length());
		for (int i = 0; i < json.length(); i++) {
			Object item = json.isNull(i) ? null : json.get(i);
			if (type == int[].class) {
				item = json.getInt(i);
			} else if (type == int[][].class) {
				item = fromJson(json.getJSONArray(i), int[].class);
			}
			java.lang.reflect.Array.set(array, i, item);
		}
		return array;
	}

	public static void save(Context context) {
		if (prefs == null) {
			prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = prefs.edit();
		try {
			for (Field f : storedFields()) {
				String name = f.getName();
				Object value = f.get(null);
				if (value instanceof Boolean) {
					editor.putBoolean(name, (Boolean) value);
				} else if (value instanceof Integer) {
					editor.putInt(name, (Integer) value);
				} else if (value instanceof Long) {
					editor.putLong(name, (Long) value);
				} else if (value instanceof Float) {
					editor.putFloat(name, (Float) value);
				} else if (value == null || value instanceof String) {
					editor.putString(name, (String) value);
				} else {
					editor.putString(name, new JSONArray(value).toString());
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		editor.commit();
	}

	/** The screen layout mode 0-4 the emulator starts with. */
	public static int getDisplayMode(Context context) {
		return defaultLayout;
	}

	public static boolean getSwapScreens(Context context) {
		return swapScreens;
	}

	public static void setSwapScreens(Context context, boolean swap) {
		swapScreens = swap;
		save(context);
	}

	/**
	 * Packs the options the core takes: bit 0 sound, 1 microphone, 2 threaded, 3 backup data in
	 * states, 4 ignore the card size limit, 5 trim, 6 cheats, 7 fixed main screen, 8 16-bit colour,
	 * 9 fast forward active, bits 10-11 frame skip mode, 12-15 manual frame skip, 16-18 fast forward
	 * speed, 19-20 sound latency, 21-22 microphone level, 23-25 firmware language.
	 */
	public static int getEmulatorFlags() {
		return (sound ? 1 : 0) | (mic ? 1 << 1 : 0) | (threaded ? 1 << 2 : 0) | (backupInSave ? 1 << 3 : 0)
				| (ignoreCardLimit ? 1 << 4 : 0) | (autoTrim ? 1 << 5 : 0) | (cheats ? 1 << 6 : 0)
				| (fixMainScreen ? 1 << 7 : 0) | (use16BitColor ? 1 << 8 : 0) | (fastForward ? 1 << 9 : 0)
				| (frameSkipMode & 3) << 10 | (fsValue & 15) << 12 | (fastForwardMode & 7) << 16
				| (soundLatency & 3) << 19 | (micLevel & 3) << 21 | (language & 7) << 23;
	}

	/** The recently played ROMs, newest first, or null when there are none. */
	public static String[] getRecentPaths() {
		return recentRomPaths == null || recentRomPaths.isEmpty() ? null : recentRomPaths.split("\n");
	}

	/** Records the game that is started now, also at the head of the recent list (at most 10). */
	public static void setLastGamePath(String path) {
		lastGamePath = path;
		List<String> recent = new ArrayList<String>();
		recent.add(path);
		String[] old = getRecentPaths();
		for (int i = 0; old != null && i < old.length && recent.size() < 10; i++) {
			if (!old[i].equals(path)) {
				recent.add(old[i]);
			}
		}
		recentRomPaths = android.text.TextUtils.join("\n", recent);
	}

	public static void setActiveSlot(Context context, int slot) {
		activeSlot = slot;
	}

	/** Whether a layout for mode is stored, for the running game or as the default. */
	public static boolean hasLayout(int mode, boolean forGame) {
		return prefs != null && prefs.contains(Settings.layoutKey(mode, forGame));
	}

	/** Selects keymap slot 0-2, or -1 for none, and puts its key codes in use. */
	public static void selectKeymap(int index) {
		keymapIndex = index;
		keyMappings = index >= 0 && index < keymapSlots.length ? keymapSlots[index] : unmappedKeys();
	}

	/** Names the selected keymap slot after the device its keys came from. */
	public static void setDeviceName(String name) {
		if (keymapIndex >= 0 && keymapIndex < keymapNames.length) {
			keymapNames[keymapIndex] = name;
		}
	}

	public static String getKeymapName(int index) {
		return keymapNames[index];
	}
}
