/*
 * Checks that Settings.saveLayout and loadLayout keep a default layout and a per-game layout for
 * each mode, with the game identified by Settings2's last game path. A per-game load falls back to
 * the default when the game has none, and deleteGameLayout removes only the game's copy.
 */
package com.aldetro.drastic.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutStoreTest {
	/**
	 * Packs the loaded screen x and d-pad x into one number as x * 100 + dpad x, so 2 and 22 give
	 * 222. It returns -1 when loadLayout reports that nothing is stored.
	 */
	private static int loadedX(int mode, boolean forGame) {
		DisplayState r = new DisplayState();
		ControllerConfig c = new ControllerConfig();
		return Settings.loadLayout(mode, r, c, forGame) ? r.primary.x * 100 + c.dpad.x : -1;
	}

	@Test
	public void saveLoadWithFallbackAndDelete() {
		Settings2.load(RuntimeEnvironment.getApplication());
		Settings2.setLastGamePath("/roms/a.nds");
		assertEquals(-1, loadedX(0, true));
		DisplayState r = new DisplayState();
		ControllerConfig c = new ControllerConfig();
		r.primary.x = 1;
		r.dualScreen = true;
		c.dpad.x = 11;
		c.extra3.enabled = false;
		c.optionFour = true;
		Settings.saveLayout(0, r, c, false);
		r.primary.x = 2;
		c.dpad.x = 22;
		// The same mode is saved twice, first as the default with 1 and 11, then for game a with 2
		// and 22.
		Settings.saveLayout(0, r, c, true);

		DisplayState r2 = new DisplayState();
		ControllerConfig c2 = new ControllerConfig();
		assertTrue(Settings.loadLayout(0, r2, c2, true));
		assertTrue(r2.dualScreen);
		assertFalse(c2.extra3.enabled);
		assertTrue(c2.optionFour);
		// The game copy wins for a per-game load (222), while a default load still sees 111.
		assertEquals(222, loadedX(0, true));
		assertEquals(111, loadedX(0, false));
		assertEquals(-1, loadedX(1, true));

		// Another game falls back to the default layout
		Settings2.setLastGamePath("/roms/b.nds");
		assertFalse(Settings2.hasLayout(0, true));
		// Game b has no copy of its own, yet its load succeeds with the default's 111.
		assertEquals(111, loadedX(0, true));

		Settings2.setLastGamePath("/roms/a.nds");
		assertTrue(Settings2.hasLayout(0, true));
		Settings.deleteGameLayout(0);
		assertFalse(Settings2.hasLayout(0, true));
		assertTrue(Settings2.hasLayout(0, false));
		// After the delete, game a is back to the default's values.
		assertEquals(111, loadedX(0, true));
	}
}
