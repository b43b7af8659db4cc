package com.aldetro.drastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aldetro.drastic.data.DisplayState;
import com.aldetro.drastic.data.NdcRect;
import com.aldetro.drastic.data.Settings2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenLayoutTest {
	/** x, y, width, height, each within a pixel. */
	private static void assertRect(DisplayState.Rect r, int x, int y, int w, int h) {
		int[] got = {r.x, r.y, r.width, r.height};
		int[] want = {x, y, w, h};
		for (int i = 0; i < 4; i++) {
			assertEquals(got[0] + "," + got[1] + "," + got[2] + "," + got[3], want[i], got[i], 1);
		}
	}

	private static DisplayState rects(int w, int h, int mode) {
		ScreenLayout sl = new ScreenLayout(RuntimeEnvironment.getApplication(), w, h);
		sl.updateMode(mode, true);
		return sl.getRects();
	}

	@Test
	public void modesPlaceTheScreens() {
		Settings2.load(RuntimeEnvironment.getApplication());
		// 0: side by side halves, 4:3, from the top
		DisplayState s = rects(800, 480, 0);
		assertRect(s.primary, 0, 0, 400, 300);
		assertRect(s.secondary, 400, 0, 400, 300);
		assertTrue(s.dualScreen);
		// 1: a large 4:3 main screen, centred, and right of it the sub screen at 256x192 ending just
		// below the middle; where the height limits the main screen, three gaps share the width
		s = rects(800, 480, 1);
		assertRect(s.primary, 0, 36, 542, 408);
		assertRect(s.secondary, 543, 60, 257, 192);
		s = rects(1280, 720, 1);
		assertRect(s.primary, 21, 0, 960, 720);
		assertRect(s.secondary, 1002, 186, 256, 192);
		// 2: stacked, full width where the height allows, else by height with a pixel between
		s = rects(480, 800, 2);
		assertRect(s.primary, 0, 0, 480, 360);
		assertRect(s.secondary, 0, 361, 480, 360);
		s = rects(600, 800, 2);
		assertRect(s.primary, 33, 0, 533, 400);
		assertRect(s.secondary, 33, 400, 533, 400);
		// 3: one 4:3 screen at full height; 4: one screen filling the view
		s = rects(800, 480, 3);
		assertRect(s.primary, 80, 0, 640, 480);
		assertFalse(s.dualScreen);
		s = rects(800, 480, 4);
		assertRect(s.primary, 0, 0, 800, 480);
		assertFalse(s.dualScreen);

		// The pixel rectangles and the NDC coordinates are one layout.
		ScreenLayout sl = new ScreenLayout(RuntimeEnvironment.getApplication(), 800, 480);
		sl.setScreenLayout(rects(800, 480, 1));
		NdcRect n = sl.getNdc();
		assertEquals(-1f, n.mainLeft, 0.003f);
		assertEquals(2f * 543 / 800 - 1, n.subLeft, 0.003f);
		assertEquals(1 - 2f * 60 / 480, n.subTop, 0.005f);
		assertEquals(1 - 2f * 252 / 480, n.subBottom, 0.005f);
		assertTrue(n.dualScreen);
	}
}
