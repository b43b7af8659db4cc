/*
 * Drives the Customizer layout editor under Robolectric and compares the sizes and positions it
 * sets with ScreenLayout and with the stored layouts. Each test starts from a freshly loaded
 * Settings2 whose system path and last game path point into a temporary folder. It then opens the
 * activity for one layout mode and finds the screen and control views as children of the root that
 * contain a given image id. Touches, clicks and seek values go straight to the views or the
 * activity, and results are read back from each view's RelativeLayout parameters. The last test
 * opens the Settings activity instead, to check how layout modes and skins are listed.
 */
package com.aldetro.drastic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.ScreenLayout;
import com.aldetro.drastic.data.ControllerConfig;
import com.aldetro.drastic.data.DisplayState;
import com.aldetro.drastic.data.Settings2;
import com.aldetro.drastic.ui.layoutdefaults.ControlDefaults;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomizerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Settings2.load(app);
		Settings2.systemPath = tmp.newFolder("systemfolder").getPath();
		// A real file becomes the last game, so per-game layouts have a game to belong to.
		Settings2.setLastGamePath(tmp.newFile("game.nds").getPath());
	}

	private Customizer open(int mode) {
		Intent i = new Intent(app, Customizer.class).putExtra("LAYOUT", mode);
		Customizer c = Robolectric.buildActivity(Customizer.class, i).setup().get();
		// Runs the tasks posted on the main looper, so the layout set up in onCreate is applied
		// before the test reads any margins.
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	/** The root's children that hold the given view id: the screens or the nine controls. */
	private static List<View> views(Customizer c, int id) {
		// The title holder's parent is the root that holds the screens, the controls and the tool
		// bars side by side.
		ViewGroup root = (ViewGroup) c.findViewById(R.id.custom_title_holder).getParent();
		List<View> l = new ArrayList<View>();
		for (int i = 0; i < root.getChildCount(); i++) {
			// A child is kept when it or any of its descendants has the id, so wrappers around the
			// images are returned, not the images themselves.
			if (root.getChildAt(i).findViewById(id) != null) l.add(root.getChildAt(i));
		}
		return l;
	}

	private static RelativeLayout.LayoutParams lp(View v) {
		return (RelativeLayout.LayoutParams) v.getLayoutParams();
	}

	private static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static void drag(View v, float x0, float y0, float x1, float y1) {
		// The clock moves ahead first, so this press does not count as the second tap of a double
		// tap. Such a tap within 250 ms toggles full size, as the scaling test shows.
		SystemClock.sleep(300);
		touch(v, MotionEvent.ACTION_DOWN, x0, y0);
		touch(v, MotionEvent.ACTION_MOVE, x1, y1);
		touch(v, MotionEvent.ACTION_UP, x1, y1);
	}

	private static void click(Customizer c, int id) {
		c.findViewById(id).performClick();
	}

	private static void seek(Customizer c, int value) {
		SeekBar sb = (SeekBar) c.findViewById(R.id.sb_screensize);
		// Calls the activity's listener as if the user moved the bar. In the scaling test, a value
		// of 500 gives half the display height.
		c.onProgressChanged(sb, value, true);
	}

	private static String title(Customizer c) {
		return ((TextView) c.findViewById(R.id.custom_title)).getText().toString();
	}

	private static void near(int expected, int actual) {
		// Allows one pixel either way, to cover rounding in float-to-int size arithmetic.
		assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) <= 1);
	}

	@Test
	public void opensEachModeWithItsLayout() {
		// Modes 0 to 4 must each match ScreenLayout's rects for the same display. Modes 0 to 2
		// show two screens and the others one, with nine controls every time. Only mode 2 is
		// portrait, the gap tool shows only with two screens, and there is never a game layout to
		// delete.
		for (int mode = 0; mode < 5; mode++) {
			Customizer c = open(mode);
			DisplaySize d = DebugLog.getDisplaySize(c);
			ScreenLayout sl = new ScreenLayout(app, d.width, d.height);
			sl.updateMode(mode, true);
			List<View> s = views(c, R.id.layoutscreenimg);
			assertEquals(mode < 3 ? 2 : 1, s.size());
			assertEquals(sl.getRects().primary.width, lp(s.get(0)).width);
			assertEquals(sl.getRects().primary.y, lp(s.get(0)).topMargin);
			assertEquals(9, views(c, R.id.layoutctrlimg).size());
			assertEquals(mode == 2 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
					c.getRequestedOrientation());
			assertEquals(mode < 3 ? View.VISIBLE : View.INVISIBLE, c.findViewById(R.id.btn_tool_gap).getVisibility());
			assertFalse(c.findViewById(R.id.btn_deleteforgame).isEnabled());
		}
	}

	@Test
	public void dragResizeBarAndDoubleTapScaleAScreen() {
		Customizer c = open(0);
		View s = views(c, R.id.layoutscreenimg).get(1);
		// A drag of 20 by 40 pixels ends with margins of exactly 20 and 40.
		drag(s, 5, 5, 25, 45);
		assertEquals(20, lp(s).leftMargin);
		assertEquals(40, lp(s).topMargin);
		click(c, R.id.btn_resizescreen);
		assertEquals(View.VISIBLE, c.findViewById(R.id.custom_zoombar).getVisibility());
		float base = DebugLog.getDisplaySize(c).height;
		// 500 on the bar sets the height to half the display height, and the width follows at 4:3.
		seek(c, 500);
		near((int) (0.5f * base), lp(s).height);
		near((int) (0.5f * base * 4 / 3), lp(s).width);
		click(c, R.id.btn_resizeok);
		assertEquals(View.VISIBLE, c.findViewById(R.id.custom_bottom_bar).getVisibility());
		// A second tap within 250 ms toggles full size
		touch(s, MotionEvent.ACTION_DOWN, 5, 5);
		touch(s, MotionEvent.ACTION_UP, 5, 5);
		// The second tap brings the screen to the full display height.
		near((int) base, lp(s).height);
	}

	@Test
	public void toolsSetTheSizesTheyCompute() {
		Customizer c = open(0);
		DisplaySize d = DebugLog.getDisplaySize(c);
		List<View> s = views(c, R.id.layoutscreenimg);
		// p is the live parameters object, so each later assert sees what the last tool changed.
		RelativeLayout.LayoutParams p = lp(s.get(0));
		// A drag that ends where it starts picks the first screen as the one the tools act on.
		drag(s.get(0), 1, 1, 1, 1);
		click(c, R.id.btn_custextra);
		assertEquals(View.VISIBLE, c.findViewById(R.id.custom_tools).getVisibility());
		click(c, R.id.btn_tool_right);
		// Right alignment puts the left margin at the display width minus the screen width.
		assertEquals(d.width - p.width, p.leftMargin);
		click(c, R.id.btn_tool_bottom);
		assertEquals(d.height - p.height, p.topMargin);
		click(c, R.id.btn_tool_center);
		assertEquals((d.width - p.width) / 2, p.leftMargin);
		assertEquals((d.height - p.height) / 2, p.topMargin);
		click(c, R.id.btn_tool_top);
		click(c, R.id.btn_tool_left);
		// Top and then left put both margins at 0, so their sum must be 0.
		assertEquals(0, p.leftMargin + p.topMargin);
		click(c, R.id.btn_tool_h100);
		assertEquals(d.width, p.width);
		click(c, R.id.btn_tool_v100);
		assertEquals(d.height, p.height);
		// 1x gives the native 256 by 192 pixels.
		click(c, R.id.btn_tool_1x);
		assertEquals(256, p.width);
		assertEquals(192, p.height);
		click(c, R.id.btn_tool_50h);
		near((int) (0.499f * d.height), p.height);
		click(c, R.id.btn_tool_50w);
		near(d.width / 2, p.width);
		click(c, R.id.btn_tool_original);
		// The original size is 48 divided by the display's landscapeBase, cut to three decimals,
		// then multiplied by the height.
		near((int) ((int) (48f / d.landscapeBase * 1000f) / 1000f * d.height), p.height);
		click(c, R.id.btn_tool_gap);
		// The gap tool scales a 476-pixel-tall arrangement to the display height. On a 476-pixel
		// display the scale is 1, so the second screen is 256 wide with its top at 284, and the
		// first is 192 high. The second screen is centred using the first screen's width.
		float scale = d.height / 476f;
		RelativeLayout.LayoutParams q = lp(s.get(1));
		assertEquals((int) (256f * scale), q.width);
		assertEquals((int) (192f * scale), p.height);
		assertEquals((int) (284f * scale), q.topMargin);
		assertEquals((d.width - p.width) / 2, q.leftMargin);
	}

	@Test
	public void controlEditMovesResizesTogglesAndOkKeepsCancelDrops() {
		Customizer c = open(0);
		DisplaySize d = DebugLog.getDisplaySize(c);
		List<View> ctrl = views(c, R.id.layoutctrlimg);
		View dpad = ctrl.get(0);
		// Entering control editing shows the controls and switches the title to the controls
		// header.
		click(c, R.id.btn_editctrl);
		assertEquals(View.VISIBLE, dpad.getVisibility());
		assertEquals(c.getString(R.string.str_cm_ctrlheader), title(c));
		// This moves the d-pad to margins 40 and 100, which the cancel below returns to.
		drag(dpad, 5, 5, 45, 105);
		click(c, R.id.btn_ctrlresize);
		seek(c, 200);
		click(c, R.id.btn_resizeok);
		// Touching the third control opens the enable panel, and the click toggles its enabled
		// box. The saved config at the end shows lButton off.
		touch(ctrl.get(2), MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals(View.VISIBLE, c.findViewById(R.id.custom_enable_panel).getVisibility());
		click(c, R.id.editor_button_enabled);
		// Touching the second control opens the face-button panel, and its A box is toggled.
		touch(ctrl.get(1), MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals(View.VISIBLE, c.findViewById(R.id.custom_abxy_panel).getVisibility());
		click(c, R.id.editor_abxy_a);
		// OK keeps the edits and leaves control editing, which hides the d-pad again.
		click(c, R.id.btn_ctrlok);
		assertEquals(View.INVISIBLE, dpad.getVisibility());

		click(c, R.id.btn_editctrl);
		click(c, R.id.btn_ctrldefault);
		// The default button puts the d-pad where ControlDefaults places it for this display size.
		ControllerConfig def = ControlDefaults.createDefault(app, d.width, d.height, false);
		assertEquals(def.dpad.y, lp(dpad).topMargin);
		// Snapping puts the centre on the 20 px grid
		Settings2.smartEdit = true;
		drag(dpad, 5, 5, 108, 207);
		// With snapping on, the d-pad's centre, margin plus half its size, must fall on a multiple
		// of 20 on both axes.
		assertEquals(0, (lp(dpad).leftMargin + lp(dpad).width / 2) % 20);
		assertEquals(0, (lp(dpad).topMargin + lp(dpad).height / 2) % 20);
		click(c, R.id.editor_abxy_b);
		// Cancel drops everything after the last OK: the reset, the snapped drag and the B box.
		// That brings the d-pad back to 40 and 100.
		click(c, R.id.btn_ctrlcancel);
		assertEquals(40, lp(dpad).leftMargin);
		assertEquals(100, lp(dpad).topMargin);
		assertFalse(((CheckBox) c.findViewById(R.id.editor_abxy_b)).isChecked());

		// Saving as default stores the state kept by OK, so loadLayout for mode 0 without a game
		// returns those positions and flags.
		click(c, R.id.btn_savedefault);
		ControllerConfig cfg = new ControllerConfig();
		assertTrue(com.aldetro.drastic.data.Settings.loadLayout(0, new DisplayState(), cfg, false));
		assertEquals(Arrays.asList(40, 100, 94, 94), Arrays.asList(cfg.dpad.x, cfg.dpad.y, cfg.dpad.width, cfg.dpad.height));
		assertFalse(cfg.lButton.enabled);
		assertTrue(cfg.rButton.enabled);
		assertTrue(cfg.optionOne);
		assertFalse(cfg.optionTwo);
	}

	/**
	 * A new ScreenLayout for mode 0 reads the stored layouts, so its primary x shows which saved
	 * copy the emulator would use.
	 */
	private int emulatorX(int w, int h) {
		ScreenLayout sl = new ScreenLayout(app, w, h);
		sl.updateMode(0, true);
		return sl.getRects().primary.x;
	}

	@Test
	public void saveSwapDeleteAndReset() {
		Customizer c = open(0);
		DisplaySize d = DebugLog.getDisplaySize(c);
		// Swap stays off while there is no game layout to swap with.
		assertFalse(c.findViewById(R.id.btn_swaplayout).isEnabled());
		drag(views(c, R.id.layoutscreenimg).get(0), 5, 5, 15, 45);
		click(c, R.id.btn_layoutmenu);
		click(c, R.id.btn_savedefault);
		// Saving finishes the editor with result 0x1002 and the mode in the LAYOUT extra.
		assertTrue(c.isFinishing());
		assertEquals(0x1002, shadowOf(c).getResultCode());
		assertEquals(0, shadowOf(c).getResultIntent().getIntExtra("LAYOUT", -1));
		// The drag from 5 to 15 stored x 10 as the default.
		assertEquals(10, emulatorX(d.width, d.height));

		c = open(0);
		// With only a default stored, the editor opens under the default header.
		assertEquals(c.getString(R.string.str_cm_defaultheader), title(c));
		drag(views(c, R.id.layoutscreenimg).get(0), 5, 5, 35, 65);
		click(c, R.id.btn_saveforgame);
		assertEquals(0x1002, shadowOf(c).getResultCode());
		// The game copy at x 30 now wins over the default.
		assertEquals(30, emulatorX(d.width, d.height));

		c = open(0);
		View s = views(c, R.id.layoutscreenimg).get(0);
		assertEquals(c.getString(R.string.str_cm_forgameheader), title(c));
		assertEquals(30, lp(s).leftMargin);
		// Swap shows the other stored copy in the same views and switches the header along with
		// it.
		click(c, R.id.btn_swaplayout);
		assertEquals(c.getString(R.string.str_cm_defaultheader), title(c));
		assertEquals(10, lp(s).leftMargin);
		click(c, R.id.btn_swaplayout);
		assertEquals(30, lp(s).leftMargin);
		// Deleting the game copy falls back to the default's 10 in the editor and in ScreenLayout,
		// and turns swap off.
		click(c, R.id.btn_deleteforgame);
		assertFalse(Settings2.hasLayout(0, true));
		assertEquals(10, lp(s).leftMargin);
		assertFalse(c.findViewById(R.id.btn_swaplayout).isEnabled());
		assertEquals(10, emulatorX(d.width, d.height));
		// Reset puts the screen back at mode 0's default x of 0.
		click(c, R.id.btn_resetdefault);
		assertEquals(0, lp(s).leftMargin);
	}

	@Test
	public void settingsMarksCustomLayoutsAndListsSkins() throws Exception {
		// Only mode 1 has a saved layout, so only row 1 of the mode list shows the custom mark.
		com.aldetro.drastic.data.Settings.saveLayout(1, new DisplayState(), new ControllerConfig(), false);
		File vc = new File(Settings2.systemPath, "virtual_controller");
		// The skin folder gets a subfolder and two png files. The list shows the default entry
		// first, then the files in name order, leaving out the folder.
		assertTrue(new File(vc, "old_backup").mkdirs());
		new File(vc, "pad.png").createNewFile();
		new File(vc, "arcade.png").createNewFile();
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		s.findViewById(R.id.set_select_defaultlayout).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dlg.getListView();
		for (int i = 0; i < 5; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(i == 1 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.list_layout_custom).getVisibility());
		}
		shadowOf(dlg).clickOnItem(3);
		assertEquals(3, Settings2.defaultLayout);
		s.findViewById(R.id.set_select_ctrlskin).performClick();
		dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList(s.getString(R.string.str_set_ctrlskin_default), "arcade.png", "pad.png"),
				Arrays.asList(shadowOf(dlg).getItems()));
		// Item 2 is the second file, pad.png, and the choice is stored by name.
		shadowOf(dlg).clickOnItem(2);
		assertEquals("pad.png", Settings2.controlSkin);
	}
}
