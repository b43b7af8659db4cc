/*
 * Robolectric tests drive DraSticEmuActivity with a generated ROM and check the results through
 * the native core's info string, the GL view's input fields, started intents and Android shadows.
 * Settings2 holds static state shared by every test, so setUp reloads it and points the system
 * path at a temporary folder, and each test sets its own options before start() builds the
 * activity. The frames() helper polls the core's frame count with real sleeps, because the count
 * advances without the main looper being idled. assertPaused uses that count to tell a running
 * core from a paused one. tearDown finishes and destroys any activity that is still alive.
 */
package com.aldetro.drastic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Presentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.display.DisplayManager;
import android.media.MediaRouter;
import android.os.Looper;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.ControllerConfig;
import com.aldetro.drastic.data.DisplayState;
import com.aldetro.drastic.data.Settings;
import com.aldetro.drastic.data.Settings2;
import com.aldetro.drastic.ui.Cheats;
import com.aldetro.drastic.ui.Customizer;
import com.aldetro.drastic.ui.SaveActivity;
import com.aldetro.drastic.ui.StateMenu;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DraSticEmuActivityTest {
	/**
	 * Holds the system folder and the ROM, so save states, skins and layouts written by one test
	 * are removed before the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private File rom;
	/**
	 * Set only by start(), so tearDown must allow both fields to be null.
	 */
	private ActivityController<DraSticEmuActivity> controller;
	private DraSticEmuActivity activity;

	/**
	 * Settings2 fields are static, so values left by an earlier test would carry over; loading
	 * first and then overriding fixes the state that every test relies on.
	 */
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Settings2.load(app);
		Settings2.fastForward = false;
		Settings2.activeSlot = -1;
		Settings2.systemPath = tmp.newFolder("systemfolder").getPath();
		// The file name game.nds gives save states the name game_N.dss, which the slot 9 autosave
		// test checks.
		rom = TestRoms.writeRom(new File(tmp.getRoot(), "game.nds"), "ATSE", "Test Game");
		Settings2.setLastGamePath(rom.getPath());
	}

	@After
	public void tearDown() {
		// Tests that end by finishing (back, bad ROM, exit) still need pause, stop and destroy, in
		// lifecycle order, unless the activity is already destroyed.
		if (activity != null && !activity.isDestroyed()) {
			activity.finish();
			controller.pause().stop().destroy();
		}
	}

	private void start(File game) {
		// LOADSLOT -1 starts without loading a state, which the core reports as "Load slot: -1".
		Intent i = new Intent(app, DraSticEmuActivity.class).putExtra("GAMEPATH", game.getPath()).putExtra("LOADSLOT", -1);
		// setup() runs create, start and resume; the idle after it runs whatever those steps
		// posted to the main looper.
		controller = Robolectric.buildActivity(DraSticEmuActivity.class, i).setup();
		activity = controller.get();
		idle();
	}

	private static void idle() {
		// Runs only tasks already due on the paused main looper; it does not move the clock, so
		// delayed tasks need idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The core's frame count for this game once it is above min. */
	private int frames(int min) throws InterruptedException {
		// At most 500 tries of 10 ms, about five seconds, before failing.
		for (int t = 0; t < 500; t++) {
			String info = DraSticJNI.getInfoString();
			Matcher m = Pattern.compile("Frames: (\\d+)").matcher(info);
			// The info string must name this ROM's path, so a report that is not about this game
			// does not count. For example, frames(-1) accepts a count of 0, and frames(frames(0))
			// waits until the count passes a value that was just read, which proves the core is
			// advancing.
			if (info.contains(rom.getPath()) && m.find() && Integer.parseInt(m.group(1)) > min) {
				return Integer.parseInt(m.group(1));
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no frames");
	}

	private void assertPaused() throws InterruptedException {
		int f = frames(-1);
		// A running core would gain about six frames in 100 ms at 60 frames a second, so an equal
		// count means it is paused.
		Thread.sleep(100);
		assertEquals(f, frames(-1));
	}

	private void key(int code, boolean down) {
		// Only dispatches the event; callers that need posted work to run must idle themselves.
		activity.dispatchKeyEvent(new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, code));
	}

	/** Presses the keys in order and lets go of them in reverse. */
	private void press(int... codes) {
		// For example, press(DOWN, LEFT, A) already holds down and left when A goes down, so the
		// menu sees a diagonal direction together with the confirming key. The looper is idled
		// once, after every key has been let go.
		for (int c : codes) {
			key(c, true);
		}
		for (int i = codes.length - 1; i >= 0; i--) {
			key(codes[i], false);
		}
		idle();
	}

	private void openMenu() throws InterruptedException {
		// A pause within a second of the last one is ignored.
		Thread.sleep(1000);
		key(KeyEvent.KEYCODE_MENU, true);
		// Moves the looper clock 50 ms so that work posted with a short delay runs before
		// menuVisible is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertTrue(activity.glView.menuVisible);
	}

	private DraSticRenderer layout(int w, int h) {
		// Calls the renderer's GL callbacks directly with null GL objects. This lays the view out
		// for w by h from the current Settings2 and draws one frame. Tests call it again after
		// changing a setting, so the new layout takes effect.
		DraSticRenderer r = activity.glView.renderer;
		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, w, h);
		r.onDrawFrame(null);
		return r;
	}

	private DisplayState expected(int w, int h, int mode) {
		// An independent ScreenLayout of the same size and mode gives the rectangles the view is
		// expected to use.
		ScreenLayout sl = new ScreenLayout(app, w, h);
		sl.updateMode(mode, true);
		return sl.getRects();
	}

	private static void assertArea(TouchControls tc, DisplayState.Rect r) {
		int[] got = {tc.touchX, tc.touchY, tc.touchWidth, tc.touchHeight};
		int[] want = {r.x, r.y, r.width, r.height};
		for (int i = 0; i < 4; i++) {
			// Each of x, y, width and height may differ by one pixel to allow for rounding; for
			// example, 399 against 400 passes.
			assertTrue(got[i] + " vs " + want[i], Math.abs(got[i] - want[i]) <= 1);
		}
	}

	/** A touch with one pointer per x, y pair. */
	private static MotionEvent touch(int action, int... xy) {
		// Integer division ignores a trailing odd value. Pointer ids equal their indexes, so
		// ACTION_POINTER_UP with no index shifted in lifts pointer 0.
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[p.length];
		for (int i = 0; i < p.length; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		// Metadata, button state, device and flags are 0, precision is 1 and the source is the
		// touch screen, so the event is handled as a screen touch.
		return MotionEvent.obtain(0, 0, action, p.length, p, c, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	private Intent nextStarted() {
		// Pops the next activity started for a result; tests hand this same intent back to
		// receiveResult as the request.
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	@Test
	public void runsTheGameWithItsSettingsAndLeavesOnBack() throws Exception {
		Settings2.autosaveType = 3;
		Settings2.nick = "Tester";
		Settings2.customClock = true;
		// The clock the core reports is date plus time: 86,400,000 + 3,600,000 = 90,000,000 ms.
		Settings2.customDateMillis = 86400000L;
		Settings2.customTimeMillis = 3600000L;
		start(rom);
		frames(0);
		String info = DraSticJNI.getInfoString();
		assertTrue(info, info.contains("Data: " + Settings2.systemPath + "\nLoad slot: -1\n"));
		// The flags are printed as eight hex digits with a reserved 0.
		assertTrue(info, info.contains(String.format("Flags: 0x%08x, reserved 0\n", Settings2.getEmulatorFlags())));
		assertTrue(info, info.contains("Clock: 90000000 ms"));
		assertTrue(info, info.contains("Firmware: Tester, 00 07 07 01\nAutosave: 900 s"));
		// Only the key down is sent; that alone makes the activity finish.
		key(KeyEvent.KEYCODE_BACK, true);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aFileThatIsNoRomShowsAMessageAndCloses() throws Exception {
		// An empty file stands in for a file that is not a ROM. The error arrives asynchronously,
		// so the test waits up to five seconds for the finish and then idles so that the toast is
		// shown.
		start(tmp.newFile("bad.nds"));
		for (int t = 0; t < 500 && !activity.isFinishing(); t++) {
			Thread.sleep(10);
		}
		idle();
		assertTrue(activity.isFinishing());
		assertEquals(app.getString(R.string.str_err_badrom), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void keysSticksAndTriggersReachTheInputAndMenuPausesIntoTheMenu() throws Exception {
		// Mapping slot 2 to button A makes A set bit 2 of keyState.
		Settings2.keyMappings[2] = KeyEvent.KEYCODE_BUTTON_A;
		Settings2.analogTouchEnabled = true;
		Settings2.analogTriggersEnabled = true;
		start(rom);
		DraSticGlView v = activity.glView;
		key(KeyEvent.KEYCODE_BUTTON_A, true);
		assertEquals(1 << 2, v.keyState);
		key(KeyEvent.KEYCODE_BUTTON_A, false);
		assertEquals(0, v.keyState);

		MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
		MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
		// Pairs of axis id and value. The input buffer holds button bits, then the axes scaled by
		// 1000: X 0.5 gives 500, Y -1 gives -1000, RX 0.25 gives 250, RY gives 0, and the triggers
		// 0.75 and 1 give 750 and 1000.
		float[] axes = {MotionEvent.AXIS_X, 0.5f, MotionEvent.AXIS_Y, -1f, MotionEvent.AXIS_RX, 0.25f,
				MotionEvent.AXIS_LTRIGGER, 0.75f, MotionEvent.AXIS_RTRIGGER, 1f};
		for (int i = 0; i < axes.length; i += 2) {
			c.setAxisValue((int) axes[i], axes[i + 1]);
		}
		assertTrue(activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
				new MotionEvent.PointerProperties[] {p}, new MotionEvent.PointerCoords[] {c}, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_JOYSTICK, 0)));
		// With Z and RZ at 0 the right stick is read from RX and RY.
		assertArrayEquals(new int[] {0, 500, -1000, 250, 0, 750, 1000}, DraSticGlView.inputBuffer);

		frames(0);
		// The core must be running first, so the pause that the menu brings can be seen as a frame
		// count that stops.
		openMenu();
		assertPaused();
	}

	@Test
	public void touchesOnTheControlsAndTheTouchScreenReachTheInput() throws Exception {
		Settings2.showMore = true;
		// Extra function 3 on the second extra button swaps the screens, as checked at the end of
		// this test.
		Settings2.extraFuncs[1] = 3;
		start(rom);
		DraSticRenderer r = layout(800, 480);
		ScreenLayout sl = new ScreenLayout(app, 800, 480);
		sl.updateMode(0, true);
		ControllerConfig.Control abxy = sl.getLayoutConfig().buttons;
		ControllerConfig.Control dpad = sl.getLayoutConfig().dpad;
		DisplayState.Rect sub = sl.getRects().secondary;
		// A right of the ABXY centre, the d-pad's top-left corner (up and left), the touch screen
		int[] xy = {abxy.x + abxy.width / 3, abxy.y, dpad.x + 2, dpad.y + 2, sub.x + sub.width / 2, sub.y + sub.height / 4};
		activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]));
		// The third pointer goes down while the event lists all three, so A, up and left are held
		// together with a screen touch.
		activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, xy));
		r.onDrawFrame(null);
		// Bit 2 is A, and bits 12 and 15 are up and left, the same slots that the radial menu test
		// maps to the d-pad keys.
		assertEquals(1 << 2 | 1 << 12 | 1 << 15, DraSticGlView.inputBuffer[0]);
		int t = activity.glView.touchState;
		// While a pointer is on the touch screen the top bit is set. x sits in the low 16 bits and
		// y in bits 16 to 30. Half the width maps to 128 and a quarter of the height maps to 48,
		// which matches a 256 by 192 space, each within 1.
		assertEquals(0x80000000, t & 0x80000000);
		assertEquals(128, t & 0xFFFF, 1);
		assertEquals(48, t >> 16 & 0x7FFF, 1);

		// Lifting pointer 0 releases A only; the d-pad and the screen touch stay, so touchState is
		// unchanged.
		activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, xy));
		r.onDrawFrame(null);
		assertEquals(1 << 12 | 1 << 15, DraSticGlView.inputBuffer[0]);
		assertEquals(t, activity.glView.touchState);
		// A cancel drops every pointer, clearing both the buttons and the touch.
		activity.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, xy));
		r.onDrawFrame(null);
		assertEquals(0, DraSticGlView.inputBuffer[0]);
		assertEquals(0, activity.glView.touchState);
		// The second extra button does its function, swapping the screens.
		ControllerConfig.Control extra = sl.getLayoutConfig().extra2;
		activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, extra.x + 1, extra.y + 1));
		activity.onTouchEvent(touch(MotionEvent.ACTION_UP, extra.x + 1, extra.y + 1));
		r.onDrawFrame(null);
		assertTrue(Settings2.swapScreens && r.isSwapped());
		assertEquals(0, DraSticGlView.inputBuffer[0]);
	}

	@Test
	public void touchControlOptionsChangeWhatTheControlsDo() throws Exception {
		Settings2.noDiagonals = true;
		Settings2.dpadMod = 2.0f;
		Settings2.touchThrough = true;
		Settings2.haptic = true;
		Settings2.deadzone = 0.3f;
		Settings2.autofireSpeed = 2;
		Settings2.menuButtonPosition = 1;
		// The bundled skin, chosen in Settings
		File skin = new File(Settings2.systemPath, "virtual_controller/Plain.png");
		skin.getParentFile().mkdirs();
		Files.copy(app.getAssets().open("virtual_controller/Plain.png"), skin.toPath());
		com.aldetro.drastic.ui.Settings s = Robolectric.buildActivity(com.aldetro.drastic.ui.Settings.class).setup().get();
		s.findViewById(R.id.btn_set_input).performClick();
		s.findViewById(R.id.set_select_ctrlskin).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// A layout with ABXY over the touch screen and A ticked for autofire
		ScreenLayout sl = new ScreenLayout(app, 800, 480);
		sl.updateMode(0, true);
		DisplayState.Rect sub = sl.getRects().secondary;
		ControllerConfig cfg = sl.getLayoutConfig();
		cfg.buttons.x = sub.x + sub.width / 2;
		cfg.buttons.y = sub.y + sub.height / 2;
		// optionOne marks A for autofire in the saved layout.
		cfg.optionOne = true;
		// R moved into its corner, as a user may save it
		cfg.rButton.y = 0;
		// Layout 0 is saved before start so the activity loads it; the last argument false keeps
		// it from being tied to this game, unlike the custom layout test.
		Settings.saveLayout(0, sl.getRects(), cfg, false);
		start(rom);
		DraSticRenderer r = layout(800, 480);
		DraSticGlView v = activity.glView;
		assertEquals(320, v.touchControls.skin.getWidth());

		// The d-pad's corner gives one direction; doubled, it takes a touch beyond its old edge
		ControllerConfig.Control dpad = cfg.dpad;
		activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, dpad.x + 2, dpad.y + 2));
		r.onDrawFrame(null);
		// With noDiagonals the corner that gave up and left before now gives only up.
		assertEquals(1 << 12, DraSticGlView.inputBuffer[0]);
		assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(v).lastHapticFeedbackPerformed());
		// With dpadMod 2.0 a touch 10 px left of the d-pad, at its middle height, still counts and
		// gives left.
		activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, dpad.x - 10, dpad.y + dpad.height / 2));
		r.onDrawFrame(null);
		assertEquals(1 << 15, DraSticGlView.inputBuffer[0]);
		// A over the touch screen reaches its touch too, and toggles every two frames while held
		activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, cfg.buttons.x + cfg.buttons.width / 3, cfg.buttons.y));
		// With touchThrough the touch on A also reaches the touch screen, so the top bit makes
		// touchState negative.
		assertTrue(v.touchState < 0);
		for (int i = 0; i < 8; i++) {
			r.onDrawFrame(null);
			// With autofireSpeed 2, A is held for two frames and released for two: frames 0 and 1
			// give bit 2, frames 2 and 3 give 0, and so on.
			assertEquals(i / 2 % 2 == 0 ? 1 << 2 : 0, DraSticGlView.inputBuffer[0]);
		}
		activity.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 0));
		// A small stick movement stays inside the dead zone
		v.setAnalogAxes(0.2f, -0.1f, 0.5f, 0f);
		assertEquals(0, DraSticGlView.inputBuffer[1] | DraSticGlView.inputBuffer[2]);
		assertEquals(500, DraSticGlView.inputBuffer[3]);

		// The menu button, top right, opens the in-game menu; hidden, R takes that touch
		Thread.sleep(1000);
		activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 770, 30));
		activity.onTouchEvent(touch(MotionEvent.ACTION_UP, 770, 30));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertTrue(v.menuVisible);
		v.dismiss();
		Settings2.menuButtonPosition = 4;
		layout(800, 480);
		activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 770, 30));
		r.onDrawFrame(null);
		// With the menu button moved to position 4, the top-right touch falls to R, bit 4.
		assertEquals(1 << 4, DraSticGlView.inputBuffer[0]);
		// Top left, it leaves L's corner free; with the controls hidden, it alone takes touches
		Settings2.menuButtonPosition = 0;
		layout(800, 480);
		activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, cfg.lButton.x + 1, cfg.lButton.y + 1));
		r.onDrawFrame(null);
		// With the menu button at top left, L's corner still gives L, bit 5.
		assertEquals(1 << 5, DraSticGlView.inputBuffer[0]);
		// Hiding the controls makes the d-pad touch give nothing. The sleep then clears the pause
		// guard so that the top-left menu button can open the menu.
		v.setCornerOption(true);
		activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, dpad.x + 2, dpad.y + 2));
		r.onDrawFrame(null);
		assertEquals(0, DraSticGlView.inputBuffer[0]);
		activity.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 0));
		Thread.sleep(1000);
		activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 30, 30));
		activity.onTouchEvent(touch(MotionEvent.ACTION_UP, 30, 30));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertTrue(v.menuVisible);
	}

	@Test
	public void fastForwardReachesTheRunningCore() throws Exception {
		// Fast forward mode 3 is reported by the core as 300% speed; slot 16 maps a key to fast
		// forward.
		Settings2.fastForwardMode = 3;
		Settings2.keyMappings[2] = KeyEvent.KEYCODE_BUTTON_A;
		Settings2.keyMappings[16] = KeyEvent.KEYCODE_BUTTON_R2;
		start(rom);
		DraSticRenderer r = layout(800, 480);
		frames(0);
		// The menu's centre option turns it on and off
		openMenu();
		press(KeyEvent.KEYCODE_BUTTON_A);
		// Each change is read from the info string after a frame is drawn.
		r.onDrawFrame(null);
		assertTrue(DraSticJNI.getInfoString().contains("Speed: 300%"));
		press(KeyEvent.KEYCODE_BUTTON_A);
		r.onDrawFrame(null);
		assertTrue(DraSticJNI.getInfoString().contains("Speed: 100%"));
		activity.glView.dismiss();
		// A key mapped to fast forward, held
		key(KeyEvent.KEYCODE_BUTTON_R2, true);
		r.onDrawFrame(null);
		assertTrue(DraSticJNI.getInfoString().contains("Speed: 300%"));
		key(KeyEvent.KEYCODE_BUTTON_R2, false);
		r.onDrawFrame(null);
		assertTrue(DraSticJNI.getInfoString().contains("Speed: 100%"));
	}

	@Test
	public void theRadialMenuDoesItsJobs() throws Exception {
		Settings2.keyMappings[2] = KeyEvent.KEYCODE_BUTTON_A;
		Settings2.keyMappings[5] = KeyEvent.KEYCODE_BUTTON_L1;
		for (int i = 0; i < 4; i++) {
			// Slots 12 to 15 map up, right, down and left, so the radial menu can be steered with
			// the d-pad keys.
			Settings2.keyMappings[12 + i] = new int[] {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT,
					KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT}[i];
		}
		start(rom);
		DraSticRenderer r = layout(800, 480);
		DraSticGlView v = activity.glView;
		frames(0);
		// Slot 8 is given a state so that the quick load later in this test has something to load.
		DraSticJNI.saveState(8);

		openMenu();
		// The centre toggles fast forward and the top-left corner (L) hides the controls.
		press(KeyEvent.KEYCODE_BUTTON_A);
		press(KeyEvent.KEYCODE_BUTTON_L1);
		// Neither toggle closes the menu, so both can be set in one visit.
		assertTrue(Settings2.fastForward && Settings.centerOptionEnabled);
		assertTrue(v.controlsHidden && v.menuVisible);
		// Down-left opens the state menu to load; its result resumes the game.
		press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BUTTON_A);
		Intent i = nextStarted();
		assertEquals(StateMenu.class.getName(), i.getComponent().getClassName());
		assertEquals(0, i.getIntExtra("SAVEMENUTYPE", -1));
		assertEquals(rom.getPath(), i.getStringExtra("GAMEPATH"));
		assertFalse(v.menuVisible);
		// The game stays paused while the state menu is open; a cancelled result resumes it, which
		// frames(frames(0)) proves by waiting for a later count.
		assertPaused();
		shadowOf(activity).receiveResult(i, Activity.RESULT_CANCELED, null);
		frames(frames(0));

		// Left loads the quick save after asking.
		openMenu();
		press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BUTTON_A);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.str_ui_loadconfirm), shadowOf(d).getMessage());
		// The confirmation dialog keeps the game paused until the positive button loads the state.
		assertPaused();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		frames(frames(0));

		// Up swaps the screens and the game goes on.
		openMenu();
		press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_BUTTON_A);
		assertTrue(Settings2.swapScreens);
		r.onDrawFrame(null);
		assertTrue(r.isSwapped());
		assertFalse(v.menuVisible);
		frames(frames(0));
	}

	@Test
	public void quickSaveWritesSlot8BehindTheSavingScreen() throws Exception {
		Settings2.keyMappings[2] = KeyEvent.KEYCODE_BUTTON_A;
		Settings2.keyMappings[13] = KeyEvent.KEYCODE_DPAD_RIGHT;
		start(rom);
		frames(0);
		openMenu();
		// Right with A starts the quick save screen instead of saving in place.
		press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BUTTON_A);
		Intent i = nextStarted();
		assertEquals(SaveActivity.class.getName(), i.getComponent().getClassName());
		// The save is made as the saving screen comes up and the emulator pauses.
		controller.pause();
		assertTrue(StateMenu.isValidSlotFile(8));
		SaveActivity s = Robolectric.buildActivity(SaveActivity.class, i).setup().get();
		// The saving screen finishes itself; the test waits up to a second for it.
		for (int t = 0; t < 100 && !s.isFinishing(); t++) {
			Thread.sleep(10);
		}
		assertTrue(s.isFinishing());
		shadowOf(activity).receiveResult(i, Activity.RESULT_CANCELED, null);
		controller.resume();
		frames(frames(0));
	}

	@Test
	public void theFpsOverlayShowsTheSpeedOfTheFramesDrawn() throws Exception {
		Settings2.showFps = true;
		start(rom);
		// Window focus is given, which the FPS overlay may need before it shows.
		controller.windowFocusChanged(true);
		DraSticRenderer r = layout(800, 480);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		for (int i = 0; i < 30; i++) {
			r.onDrawFrame(null);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(View.VISIBLE, activity.fpsView.getVisibility());
		// 30 frames in about a second: about half the console's 60 frames a second.
		String text = activity.fpsView.getText().toString();
		// The first figure is a three-digit percentage from 040.0 to 059.9 and the second is any
		// three-digit percentage.
		assertTrue(text, text.matches("0[45]\\d\\.\\d%/\\d{3}\\.\\d%"));
	}

	@Test
	public void pausingPausesTheCoreAndAutosavesToSlot9() throws Exception {
		// Autosave type 1 saves when the activity pauses, into slot 9, named after the ROM file.
		Settings2.autosaveType = 1;
		start(rom);
		frames(0);
		controller.pause();
		assertTrue(new File(Settings2.systemPath, "savestates/game_9.dss").isFile());
		assertPaused();
		controller.resume();
		frames(frames(0));
	}

	@Test
	public void layoutsPutTheTouchScreenWhereScreenLayoutComputesIt() throws Exception {
		start(rom);
		DraSticGlView v = activity.glView;
		// Modes 0 to 4 each put the touch screen where ScreenLayout puts the secondary rectangle.
		for (int mode = 0; mode < 5; mode++) {
			Settings2.defaultLayout = mode;
			layout(800, 480);
			assertEquals(mode, v.displayMode);
			assertArea(v.touchControls, expected(800, 480, mode).secondary);
		}
		// Portrait forces the stacked mode.
		Settings2.defaultLayout = 0;
		layout(480, 800);
		// The shown mode becomes 2 in portrait, while the preferred mode keeps the user's 0 for
		// when landscape returns.
		assertEquals(2, v.displayMode);
		assertEquals(0, v.preferredDisplayMode);
		assertArea(v.touchControls, expected(480, 800, 2).secondary);
		// Swapped, the main screen takes touches.
		Settings2.swapScreens = true;
		assertTrue(layout(800, 480).isSwapped());
		assertArea(v.touchControls, expected(800, 480, 0).primary);
		// A layout saved for this game
		Settings2.swapScreens = false;
		DisplayState custom = expected(800, 480, 0);
		custom.secondary.x = 500;
		custom.secondary.y = 200;
		// The last argument true saves the layout for this game; it then wins over the default for
		// mode 0.
		Settings.saveLayout(0, custom, new ScreenLayout(app, 800, 480).getLayoutConfig(), true);
		layout(800, 480);
		assertArea(v.touchControls, custom.secondary);
	}

	@Test
	public void aSecondDisplayGetsThePresentationUntilItGoes() throws Exception {
		// Mode 1 shows the game on an external display through a Presentation.
		Settings2.extDisplayMode = 1;
		start(rom);
		assertNull(activity.presentation);
		int id = ShadowDisplayManager.addDisplay("w640dp-h480dp", Display.TYPE_EXTERNAL);
		DisplayManager dm = app.getSystemService(DisplayManager.class);
		// Becoming a presentation display is followed by another change of it.
		shadowOf(dm.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
		idle();
		Presentation p = activity.presentation;
		assertTrue(p.isShowing());
		assertEquals(id, p.getDisplay().getDisplayId());
		assertTrue(((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0) instanceof DraSticExtGlView);
		// A second one takes the presentation over when the first goes
		int id2 = ShadowDisplayManager.addDisplay("w640dp-h480dp", Display.TYPE_EXTERNAL);
		shadowOf(dm.getDisplay(id2)).setFlags(Display.FLAG_PRESENTATION);
		idle();
		// When the first display goes, its presentation is dismissed and a new one opens on the
		// display that remains.
		ShadowDisplayManager.removeDisplay(id);
		idle();
		assertFalse(p.isShowing());
		p = activity.presentation;
		assertTrue(p.isShowing());
		assertEquals(id2, p.getDisplay().getDisplayId());
		ShadowDisplayManager.removeDisplay(id2);
		idle();
		assertNull(activity.presentation);
		assertFalse(p.isShowing());
		// A route without a display opens nothing
		MediaRouter mr = app.getSystemService(MediaRouter.class);
		// A selected route with no presentation display must leave the presentation null.
		new DisplayRouteCallback(activity).onRoutePresentationDisplayChanged(mr, mr.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO));
		assertNull(activity.presentation);
	}

	@Test
	public void resultsOfTheInGameScreens() throws Exception {
		start(rom);
		DraSticGlView v = activity.glView;
		ShadowActivity sa = shadowOf(activity);
		int saved = frames(0);
		DraSticJNI.saveState(3);
		// The state in slot 3 holds a count at or after saved, and the game runs on past saved +
		// 30 before the load.
		frames(saved + 30);
		// A state chosen in the load menu restarts the game from it.
		v.onDownLeftSector();
		Settings2.setActiveSlot(app, 3);
		Intent i = nextStarted();
		// Result 0x1006 with LOADSLOT 3 reloads that state, so the count drops back below saved +
		// 20.
		sa.receiveResult(i, 0x1006, new Intent().putExtra("LOADSLOT", 3));
		assertTrue(frames(-1) < saved + 20);
		// A changed layout is applied; mode 2 turns the screen to portrait.
		v.onBottomRightButton(false);
		i = nextStarted();
		assertEquals(Customizer.class.getName(), i.getComponent().getClassName());
		assertEquals(0, i.getIntExtra("LAYOUT", -1));
		// The Customizer result makes the activity read the layout again; mode 2 gives a preferred
		// mode of 2 and a portrait request.
		Settings2.defaultLayout = 2;
		sa.receiveResult(i, 0x1002, i);
		assertEquals(2, v.preferredDisplayMode);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		// The lid is closed.
		v.onBottomLeftButton(false);
		i = nextStarted();
		assertEquals(Cheats.class.getName(), i.getComponent().getClassName());
		// Result 0x100B from the cheats screen leaves the core reporting the hinge as closed.
		sa.receiveResult(i, 0x100B, null);
		assertTrue(DraSticJNI.getInfoString().contains("Hinge: closed"));
		// Exit goes back to the menu.
		v.onDownSector();
		i = nextStarted();
		assertEquals(2, i.getIntExtra("SAVEMENUTYPE", -1));
		// The exit result 0x1008 from the state menu finishes the activity with result 0x1001.
		sa.receiveResult(i, 0x1008, null);
		assertTrue(activity.isFinishing());
		assertEquals(0x1001, sa.getResultCode());
	}
}
