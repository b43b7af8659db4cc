/*
 * Drives a RadialMenu with touches and button presses and records every listener call through a
 * proxy, comparing the calls in order with the expected lists. The touch positions come from the
 * menu's private centre and radius, read by reflection after initialize. Each position is given in
 * radii from the centre, so sectors, ring, corners and outside can be hit by direction and
 * distance. The game path points at a new file with no quick save, which is why the left sector
 * and the left direction do nothing.
 */
package com.aldetro.drastic.ui.radial;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.MotionEvent;

import com.aldetro.drastic.data.Settings2;
import com.aldetro.drastic.ui.touch.TouchEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadialMenuTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Each listener call is stored as its method name, plus its arguments when there are any, e.g.
	 * "onOrientationChanged[1]".
	 */
	private final List<String> calls = new ArrayList<String>();
	private RadialMenu menu;
	private int cx, cy, r;

	private int field(String name) throws Exception {
		Field f = RadialMenu.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(menu);
	}

	private void touch(int action, double dx, double dy) {
		// Converts a radius-relative offset to screen coordinates, e.g. dx 0.7 with radius 100
		// lands 70 pixels right of the centre.
		MotionEvent e = MotionEvent.obtain(0, 0, action, (float) (cx + dx * r), (float) (cy + dy * r), 0);
		menu.onTouch(new TouchEvent(e));
	}

	/** Press and release at d radii in the sector's direction (0 left, clockwise). */
	private void tapSector(int pressSector, int releaseSector) {
		// Sector n points at 45·n degrees. The coordinates are negated, so 0 is left, 2 is up, 4
		// is right and 6 is down, going clockwise on screen.
		double a = Math.toRadians(45 * pressSector), b = Math.toRadians(45 * releaseSector);
		touch(MotionEvent.ACTION_DOWN, -Math.cos(a) * 0.7, -Math.sin(a) * 0.7);
		touch(MotionEvent.ACTION_MOVE, -Math.cos(a) * 0.7, -Math.sin(a) * 0.7);
		touch(MotionEvent.ACTION_UP, -Math.cos(b) * 0.7, -Math.sin(b) * 0.7);
	}

	private void tap(double dx, double dy) {
		touch(MotionEvent.ACTION_DOWN, dx, dy);
		touch(MotionEvent.ACTION_UP, dx, dy);
	}

	private void button(int... indices) {
		for (int i : indices) {
			menu.setButton(i, true);
		}
		// Releases in the reverse order of pressing, so combinations such as 14+15 are all held at
		// the same time before anything is let go.
		for (int i = indices.length - 1; i >= 0; i--) {
			menu.setButton(indices[i], false);
		}
	}

	private void expect(String... names) {
		assertEquals(Arrays.asList(names), calls);
		calls.clear();
	}

	@Test
	public void touchesAndButtonsReachTheListener() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Settings2.load(app);
		Settings2.systemPath = tmp.getRoot().getPath();
		Settings2.setLastGamePath(tmp.newFile("game.nds").getPath());
		menu = new RadialMenu((MenuListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {MenuListener.class}, (p, m, a) -> {
					calls.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
					return null;
				}));
		menu.initialize(app, 0, 0, 800, 480);
		cx = field("centerX");
		cy = field("centerY");
		r = field("radius");
		// Before show() nothing reaches the listener.
		tapSector(4, 4);
		expect();
		menu.show();

		// Sectors act on release in the sector pressed; the left one needs a quick save.
		tapSector(4, 4);
		tapSector(2, 2);
		// A press in sector 5 and a release in sector 6 produce no call.
		tapSector(5, 6);
		tapSector(5, 5);
		tapSector(6, 6);
		tapSector(7, 7);
		tapSector(0, 0);
		tapSector(1, 1);
		tapSector(3, 3);
		expect("onRightSector", "onUpSector", "onDownRightSector", "onDownSector", "onDownLeftSector",
				"onOrientationChanged[1]", "onOrientationChanged[3]");
		// Centre, the ring round it, and the corners, whose release outside the ring also dismisses
		tap(0, 0);
		tap(0, 0.36);
		// The corners lie at 0.836·√2 ≈ 1.18 radii, outside the ring. Each one reports a press and
		// a release, and the release then dismisses the menu.
		tap(-0.836, 0.836);
		tap(0.836, 0.836);
		tap(0.836, -0.836);
		tap(-0.836, -0.836);
		tap(0, -1.5);
		expect("setCenterOption[true]", "dismiss", "onBottomLeftButton[true]", "onBottomLeftButton[false]", "dismiss",
				"onBottomRightButton[true]", "onBottomRightButton[false]", "dismiss", "onTopRightButton[true]",
				"onTopRightButton[false]", "dismiss", "setCornerOption[true]", "dismiss", "dismiss");

		// Buttons: directions pick a sector (left only with a quick save), 2 confirms; 3 and 20
		// dismiss; 1, 0, 4, 5 are the corners.
		button(13, 2);
		button(14, 15, 2);
		// Button 15 alone is left, which does nothing here, so button 2 confirms the centre
		// option, as button 2 alone does.
		button(15, 2);
		button(2);
		button(3);
		button(20);
		button(1);
		button(0);
		button(4);
		button(5);
		expect("onRightSector", "onDownLeftSector", "setCenterOption[true]", "setCenterOption[true]", "dismiss", "dismiss",
				"onBottomLeftButton[true]", "onBottomLeftButton[false]", "onBottomRightButton[true]",
				"onBottomRightButton[false]", "onTopRightButton[true]", "onTopRightButton[false]", "setCornerOption[true]");
		// The left stick picks sectors as the directions do.
		menu.onDpadAxes(1f, 1f);
		button(2);
		// Centres the stick again so that later input starts from rest.
		menu.onDpadAxes(0f, 0f);
		expect("onDownRightSector");
	}
}
