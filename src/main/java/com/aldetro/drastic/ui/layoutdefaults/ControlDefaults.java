package com.aldetro.drastic.ui.layoutdefaults;

import android.content.Context;

import com.aldetro.drastic.data.ControllerConfig;
import com.aldetro.drastic.data.Settings2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The default on-screen control layout and the installed control skins.
 */
public class ControlDefaults {

	/**
	 * A new default layout for a w x h window: d-pad bottom left, ABXY bottom right, L and R in the
	 * top corners, select and start bottom middle with the three extra buttons above them. In
	 * portrait the controls keep to the room below the stacked screens where there is enough of it.
	 * Each corner leaves room for the on-screen menu button (TouchControls), wherever it is put.
	 */
	public static ControllerConfig createDefault(Context context, int w, int h, boolean portrait) {
		ControllerConfig cfg = new ControllerConfig();
		int base = Math.min(w, h);
		int m = base / 40;
		int e = base / 10;
		int lh = base / 10;
		int lw = lh * 100 / 33;
		int sh = base * 13 / 200;
		int sw = sh * 25 / 13;
		int rowW = 3 * e + 2 * m;
		// The menu button is base / 12 tall, m from the edges: L and R go below it, the d-pad and ABXY above it.
		int mh = base / 12 + m;
		// The d-pad and ABXY leave the middle free for the extra buttons.
		int s = Math.min(base * 2 / 5, (w - 4 * m - rowW) / 2);
		int top = mh;
		if (portrait) {
			// Two screens 3/4 of the width tall each are stacked from the top.
			int free = h - w * 3 / 2;
			s = Math.min(s, Math.max(base / 4, free - 2 * m - mh));
			top = Math.max(mh, h - s - 2 * m - lh - m - mh);
		}
		set(cfg.dpad, m, h - s - m - mh, s, s);
		// The ABXY group is placed by its centre.
		set(cfg.buttons, w - m - s / 2, h - m - mh - s / 2, s, s);
		set(cfg.lButton, m, top + m, lw, lh);
		set(cfg.rButton, w - lw - m, top + m, lw, lh);
		set(cfg.select, w / 2 - m / 2 - sw, h - sh - m, sw, sh);
		set(cfg.start, w / 2 + m / 2, h - sh - m, sw, sh);
		int ex = (w - rowW) / 2;
		int ey = h - sh - m - m - e;
		set(cfg.extra1, ex, ey, e, e);
		set(cfg.extra2, ex + e + m, ey, e, e);
		set(cfg.extra3, ex + 2 * (e + m), ey, e, e);
		return cfg;
	}

	private static void set(ControllerConfig.Control c, int x, int y, int width, int height) {
		c.x = x;
		c.y = y;
		c.width = width;
		c.height = height;
	}

	/**
	 * The skin files under the system folder's virtual_controller folder, by name; the backed-up
	 * old skin folders are left out. Null when there is no such folder.
	 */
	public static String[] getSkinNames() {
		if (Settings2.systemPath == null) {
			return null;
		}
		File[] files = new File(Settings2.systemPath + "/virtual_controller").listFiles();
		if (files == null) {
			return null;
		}
		ArrayList<String> names = new ArrayList<String>();
		for (File f : files) {
			if (f.isFile()) {
				names.add(f.getName());
			}
		}
		Collections.sort(names);
		return names.toArray(new String[names.size()]);
	}
}
