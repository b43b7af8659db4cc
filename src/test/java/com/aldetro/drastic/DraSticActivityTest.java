/*
 * Robolectric tests drive the main menu end to end: data-file install into the system folder on
 * external storage, the licence outcome, the Continue and New Game flows through each started
 * activity and its result, key and controller navigation, and the first-start and warning dialogs.
 * setUp reloads Settings2, clears the low-memory flag and marks storage mounted before each test,
 * with sys naming the DraStic folder under that storage. Helpers launch the menu and wait for the
 * licence answer, find a shown alert by its message, click buttons while idling the main looper,
 * and write or read files to compare against the bundled assets.
 */
package com.aldetro.drastic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;
import com.aldetro.drastic.ui.ContextHelp;
import com.aldetro.drastic.ui.IconCacheActivity;
import com.aldetro.drastic.ui.RomScanActivity;
import com.aldetro.drastic.ui.RomSelector;
import com.aldetro.drastic.ui.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DraSticActivityTest {
	/**
	 * The test application; its files folder holds the test ROMs and its external files folder the
	 * old system folder.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Expected system folder, DraStic under the external storage root, which the install and move
	 * tests compare against.
	 */
	private String sys;

	@Before
	public void setUp() {
		// Settings2 keeps static fields that tests assign directly, so each test starts with a
		// fresh load.
		Settings2.load(app);
		// This static flag is cleared so the low-memory test sees its first warning.
		DraSticActivity.lowMemoryWarned = false;
		// Mounted storage is the default; firstStartInstallsDataFiles unmounts it for one launch
		// and mounts it again.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sys = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DraStic";
	}

	private Intent intent() {
		return new Intent(app, DraSticActivity.class);
	}

	/** Starts the menu as the launcher does and waits until the licence check has answered. */
	static ActivityController<DraSticActivity> launch(Intent intent) throws Exception {
		// -1 marks the licence check as unanswered; the loop below polls until it changes.
		DraSticActivity.mLicError = -1;
		ActivityController<DraSticActivity> c = Robolectric.buildActivity(DraSticActivity.class, intent).setup();
		// Polls at most 1000 times at 10 ms, about ten seconds, because the answer is set
		// asynchronously; the loop ends as soon as mLicError changes.
		for (int i = 0; i < 1000 && DraSticActivity.mLicError == -1; i++) {
			Thread.sleep(10);
		}
		// Runs main-thread work queued meanwhile, so dialogs and view changes are in place before
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private DraSticActivity start(Intent intent) throws Exception {
		return launch(intent).get();
	}

	/** Starts the menu and takes the path of an allowed licence, as a valid licence would. */
	private DraSticActivity menu() throws Exception {
		DraSticActivity a = start(intent());
		a.licenseCallback.a(0);
		return a;
	}

	/**
	 * Returns the showing AlertDialog whose message equals the text, or null; isShowing skips
	 * dismissed ones, and tests use null to assert a dialog did not appear.
	 */
	private static AlertDialog dialog(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing() && message.equals(shadowOf((AlertDialog) d).getMessage().toString())) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/** Clicks a dialog button; the dialog hands the click on through the main looper. */
	static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Writes size zero bytes after creating parent folders; romWithStates uses 100 bytes for the
	 * valid state and 68 for the broken one.
	 */
	private static File write(String path, int size) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		return f;
	}

	/**
	 * Reads an asset whole so installed copies can be compared byte for byte.
	 */
	private byte[] asset(String name) throws Exception {
		InputStream in = app.getAssets().open(name);
		byte[] b = in.readAllBytes();
		in.close();
		return b;
	}

	private static byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	/**
	 * Checks the target class by name and the request code passed to startActivityForResult.
	 */
	private static void assertStarted(ShadowActivity.IntentForResult r, Class<?> c, int request) {
		assertEquals(c.getName(), r.intent.getComponent().getClassName());
		assertEquals(request, r.requestCode);
	}

	/** A ROM with a valid state in slot 3 and a newer but broken one in slot 5. */
	private File romWithStates() throws Exception {
		// The ROM's base name game is the prefix of the state files game_3 and game_5.
		File rom = TestRoms.writeRom(new File(app.getFilesDir(), "roms/game.nds"), "AGME", "Game");
		write(sys + "/savestates/game_3.dss", 100).setLastModified(1000000L);
		// Slot 5 is newer (2,000,000 ms against 1,000,000), so Continue choosing slot 3 shows the
		// broken state is passed over despite its date.
		write(sys + "/savestates/game_5.dss", 68).setLastModified(2000000L);
		// Saved as well as assigned, so the stored preferences also name this folder.
		Settings2.systemPath = sys;
		Settings2.save(app);
		return rom;
	}

	@Test
	public void firstStartInstallsDataFiles() throws Exception {
		// Without storage only the message shows, and its OK closes the app
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		DraSticActivity a = start(intent());
		// Without storage the nomount message's neutral button finishes the menu, and nothing is
		// created under sys.
		click(dialog(app.getString(R.string.str_err_nomount)), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(a.isFinishing());
		assertFalse(new File(sys).exists());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start(intent());
		// The next launch, with storage mounted, installs gdb.dat, the listed data files and every
		// virtual_controller skin, and stores sys as systemPath.
		assertArrayEquals(asset("gdb.dat"), read(sys + "/gdb.dat"));
		for (String f : new String[] {"game_database.xml", "usrcheat.dat", "config/LC_default.dat", "system/drastic_bios_arm7.bin",
				"system/drastic_bios_arm9.bin", "drastic_bios.zip"}) {
			assertTrue(f, new File(sys + "/" + f).isFile());
		}
		for (String f : app.getAssets().list("virtual_controller")) {
			assertArrayEquals(asset("virtual_controller/" + f), read(sys + "/virtual_controller/" + f));
		}
		assertEquals(sys, app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("systemPath", null));
	}

	@Test
	public void dataInstallRules() throws Exception {
		start(intent());
		Settings2.load(app);
		// After an install the stored versions are 2 for the controller config and 1 for the BIOS.
		assertEquals(2, Settings2.controllerConfigVersion);
		assertEquals(1, Settings2.biosVersion);
		// Edited contents reveal any reinstall on the next launch.
		Files.write(new File(sys + "/config/LC_default.dat").toPath(), "edited".getBytes());
		Files.write(new File(sys + "/game_database.xml").toPath(), "edited".getBytes());
		start(intent());
		// Same stamp and raised versions: nothing is installed again
		assertEquals("edited", new String(read(sys + "/config/LC_default.dat")));
		assertEquals("edited", new String(read(sys + "/game_database.xml")));
		// Another stamp reinstalls the database; missing files come back
		Files.write(new File(sys + "/gdb.dat").toPath(), "OLDSTAMP".getBytes());
		new File(sys + "/config/LC_default.dat").delete();
		new File(sys + "/system/drastic_bios_arm9.bin").delete();
		String skin = app.getAssets().list("virtual_controller")[0];
		new File(sys + "/virtual_controller/" + skin).delete();
		start(intent());
		assertArrayEquals(asset("gdb.dat"), read(sys + "/gdb.dat"));
		assertArrayEquals(asset("game_database.xml"), read(sys + "/game_database.xml"));
		assertArrayEquals(asset("LC_default.dat"), read(sys + "/config/LC_default.dat"));
		assertArrayEquals(asset("drastic_bios_arm9.bin"), read(sys + "/system/drastic_bios_arm9.bin"));
		assertTrue(new File(sys + "/virtual_controller/" + skin).exists());
	}

	@Test
	public void licenceRefusalClosesTheApp() throws Exception {
		DraSticActivity a = start(intent());
		// No valid licence here: the stored error is NOT_LICENSED, New Game stays hidden behind
		// the loading image, and the refusal message carries code 1.
		assertEquals(com.google.android.a.a.i.NOT_LICENSED, DraSticActivity.mLicError);
		assertEquals(View.INVISIBLE, a.newGameButton.getVisibility());
		assertEquals(View.VISIBLE, a.loadingImage.getVisibility());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.str_lic_refused).replace("$code$", "1"), shadowOf(d).getMessage().toString());
		// The refusal cannot be cancelled; its neutral button finishes the menu.
		assertFalse(shadowOf(d).isCancelable());
		click(d, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(a.isFinishing());
	}

	@Test
	public void continueResumesNewestValidState() throws Exception {
		File rom = romWithStates();
		// lastGamePath gives Continue a game to resume.
		Settings2.lastGamePath = rom.getPath();
		Settings2.save(app);
		DraSticActivity a = menu();
		assertEquals(View.GONE, a.loadingImage.getVisibility());
		assertTrue(a.continueButton.isShown());
		assertTrue(a.continueButton.isEnabled());
		a.continueButton.performClick();
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		// Request 6 starts the emulator with LOADSLOT 3: slot 5 is newer, but its 68-byte file is
		// skipped.
		assertStarted(r, DraSticEmuActivity.class, 6);
		assertEquals(rom.getPath(), r.intent.getStringExtra("GAMEPATH"));
		assertEquals(3, r.intent.getIntExtra("LOADSLOT", -1));
		new File(sys + "/savestates/game_3.dss").delete();
		// Regaining focus checks the states again; with slot 3 gone and slot 5 broken, Continue is
		// disabled.
		a.onWindowFocusChanged(true);
		assertFalse(a.continueButton.isEnabled());
		// A game without an extension, in a folder with a dot, has its states found too
		Settings2.lastGamePath = TestRoms.writeRom(new File(app.getFilesDir(), "my.roms/game"), "AGME", "Game").getPath();
		// The state is named after the file name game, matching the ROM at my.roms/game.
		write(sys + "/savestates/game_3.dss", 100);
		a.onWindowFocusChanged(true);
		assertTrue(a.continueButton.isEnabled());
	}

	@Test
	public void newGameWalksScanIconCachePickerHelpAndEmulator() throws Exception {
		DraSticActivity a = menu();
		ShadowActivity s = shadowOf(a);
		a.newGameButton.performClick();
		ShadowActivity.IntentForResult r = s.getNextStartedActivityForResult();
		// Each step is checked by class and request code and answered by hand: scan 17, icon cache
		// 19, picker 2, first-game help 8, then the emulator 6.
		assertStarted(r, RomScanActivity.class, 17);
		// Sets the ROM folder the scan would have found; the next steps pass it on as BASEPATH.
		Settings2.romPath = "/roms";
		s.receiveResult(r.intent, Activity.RESULT_OK, null);
		r = s.getNextStartedActivityForResult();
		assertStarted(r, IconCacheActivity.class, 19);
		assertEquals("/roms", r.intent.getStringExtra("BASEPATH"));
		s.receiveResult(r.intent, Activity.RESULT_OK, null);
		r = s.getNextStartedActivityForResult();
		assertStarted(r, RomSelector.class, 2);
		assertEquals("/roms", r.intent.getStringExtra("BASEPATH"));
		// 4101 is the picker's start-game answer; LOADSLOT -1 asks for a new game.
		s.receiveResult(r.intent, 4101, new Intent().putExtra("GAMEPATH", "/roms/a.nds").putExtra("LOADSLOT", -1));
		r = s.getNextStartedActivityForResult();
		assertStarted(r, ContextHelp.class, 8);
		assertEquals(R.string.str_ui_help_firstgame, r.intent.getIntExtra("CONTEXTHELPID", 0));
		// Cancelling the help still goes on to start the picked game.
		s.receiveResult(r.intent, Activity.RESULT_CANCELED, null);
		r = s.getNextStartedActivityForResult();
		assertStarted(r, DraSticEmuActivity.class, 6);
		assertEquals("/roms/a.nds", r.intent.getStringExtra("GAMEPATH"));
		assertEquals(-1, r.intent.getIntExtra("LOADSLOT", 0));
		// With the ROM folder known the scan is skipped
		a.newGameButton.performClick();
		assertStarted(s.getNextStartedActivityForResult(), IconCacheActivity.class, 19);
	}

	@Test
	public void optionsOpensSettingsAndSavesOnReturn() throws Exception {
		DraSticActivity a = menu();
		a.optionsButton.performClick();
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertStarted(r, Settings.class, 5);
		// Set before the result arrives; the assertion shows that returning from request 5 writes
		// it to the settings preferences.
		Settings2.showFps = true;
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
		assertTrue(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("showFps", false));
	}

	@Test
	public void helpShowsTheHelpScreen() throws Exception {
		DraSticActivity a = menu();
		a.helpButton.performClick();
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertStarted(r, ContextHelp.class, -1);
		Intent i = r.intent;
		ContextHelp h = Robolectric.buildActivity(ContextHelp.class, i).setup().get();
		assertEquals(app.getString(R.string.str_ui_help_menu), ((TextView) h.findViewById(R.id.contexthelp_text)).getText().toString());
		h.findViewById(R.id.contexthelp_ok).performClick();
		assertTrue(h.isFinishing());
	}

	@Test
	public void exitButtonBackMappedKeyAndControllerBEndTheApp() throws Exception {
		DraSticActivity a = menu();
		// Four ways out, each on a fresh menu: the Exit button, Back, the key stored in entry 3 of
		// keyMappings, and controller B.
		a.exitButton.performClick();
		assertTrue(a.isFinishing());
		a = menu();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		a = menu();
		Settings2.keyMappings[3] = KeyEvent.KEYCODE_BUTTON_SELECT;
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
		assertTrue(a.isFinishing());
		a = menu();
		a.onKeyEvent(new com.bda.controller.KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
		assertTrue(a.isFinishing());
	}

	@Test
	public void keysAndControllerMoveTheHighlightAndPress() throws Exception {
		DraSticActivity a = menu();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		// The first DPAD_DOWN highlights New Game, shown as its pressed state.
		assertTrue(a.newGameButton.isPressed());
		Settings2.keyMappings[14] = KeyEvent.KEYCODE_S;
		// The key stored in entry 14 moves the highlight from New Game to Options.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S));
		assertTrue(a.optionsButton.isPressed());
		assertFalse(a.newGameButton.isPressed());
		// Enter presses the highlighted Options, starting Settings with request 5.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertStarted(shadowOf(a).getNextStartedActivityForResult(), Settings.class, 5);
		a.onKeyEvent(new com.bda.controller.KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		// The controller D-pad moves the highlight too; Exit is expected next.
		assertTrue(a.exitButton.isPressed());
		// The stick steps once per push; disabled Continue is skipped
		a.onMotionEvent(new com.bda.controller.MotionEvent(0f, 1f));
		// From Exit the first push wraps to New Game; the second reading, still past 0.5, adds no
		// step.
		a.onMotionEvent(new com.bda.controller.MotionEvent(0f, 0.9f));
		assertTrue(a.newGameButton.isPressed());
		// Centring the stick re-arms it, so the next push reaches Options.
		a.onMotionEvent(new com.bda.controller.MotionEvent(0f, 0f));
		a.onMotionEvent(new com.bda.controller.MotionEvent(0f, 1f));
		assertTrue(a.optionsButton.isPressed());
		// Controller A presses the highlighted Options.
		a.onKeyEvent(new com.bda.controller.KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		assertStarted(shadowOf(a).getNextStartedActivityForResult(), Settings.class, 5);
	}

	@Test
	public void launchWithGamePathOffersResume() throws Exception {
		File rom = romWithStates();
		DraSticActivity a = start(intent().putExtra("GAMEPATH", rom.getPath()));
		// The resume question waits until the licence has answered.
		assertNull(dialog(app.getString(R.string.str_menu_loadorresume)));
		a.licenseCallback.a(0);
		// The menu stands behind the question; Back on it leaves the menu usable
		dialog(app.getString(R.string.str_menu_loadorresume)).cancel();
		a.newGameButton.performClick();
		assertStarted(shadowOf(a).getNextStartedActivityForResult(), RomScanActivity.class, 17);
		a = start(intent().putExtra("GAMEPATH", rom.getPath()));
		a.licenseCallback.a(0);
		// The positive answer resumes the newest valid state, slot 3, and records the ROM as
		// lastGamePath.
		click(dialog(app.getString(R.string.str_menu_loadorresume)), DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertStarted(r, DraSticEmuActivity.class, 6);
		assertEquals(rom.getPath(), r.intent.getStringExtra("GAMEPATH"));
		assertEquals(3, r.intent.getIntExtra("LOADSLOT", -1));
		assertEquals(rom.getPath(), Settings2.lastGamePath);
		// Back from the game shows the menu, Continue on the game's state
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
		a.onWindowFocusChanged(true);
		assertTrue(a.continueButton.isShown());
		assertTrue(a.continueButton.isEnabled());
	}

	@Test
	public void firstStartOffersShortcut() throws Exception {
		start(intent());
		click(dialog(app.getString(R.string.str_menu_shortcut)), DialogInterface.BUTTON_POSITIVE);
		// Accepting broadcasts the launcher's install-shortcut intent, whose target is the menu
		// activity.
		Intent b = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", b.getAction());
		Intent target = b.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(DraSticActivity.class.getName(), target.getComponent().getClassName());
		// Clearing shown dialogs lets the second launch prove the offer is not repeated.
		ShadowDialog.reset();
		start(intent());
		assertNull(dialog(app.getString(R.string.str_menu_shortcut)));
	}

	@Test
	public void systemFolderInAppStorageMovesOut() throws Exception {
		// The old system folder lies inside the app's external files folder; accepting the move
		// copies its states to sys, installs data there, removes the old savestates folder and
		// stores the new path.
		File old = app.getExternalFilesDir(null);
		write(old + "/savestates/game_1.dss", 100);
		Settings2.systemPath = old.getAbsolutePath();
		Settings2.save(app);
		start(intent());
		click(dialog(app.getString(R.string.str_menu_movesysfolder)), DialogInterface.BUTTON_POSITIVE);
		assertEquals(sys, Settings2.systemPath);
		assertEquals(100, new File(sys + "/savestates/game_1.dss").length());
		assertTrue(new File(sys + "/gdb.dat").exists());
		assertFalse(new File(old, "savestates").exists());
		assertEquals(sys, app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("systemPath", null));
	}

	@Test
	public void lowMemoryWarnsOnceCloseOrDontShowAgain() throws Exception {
		DraSticActivity a = menu();
		String msg = app.getString(R.string.str_err_lowmem);
		a.onLowMemory();
		// The positive button closes the menu; with the flag still set, a second low-memory call
		// shows nothing.
		click(dialog(msg), DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		a.onLowMemory();
		assertNull(dialog(msg));
		DraSticActivity.lowMemoryWarned = false;
		a.onLowMemory();
		// The negative button stores lowMemoryWarningDisabled, which keeps the warning away even
		// after the flag is cleared.
		click(dialog(msg), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("lowMemoryWarningDisabled", false));
		DraSticActivity.lowMemoryWarned = false;
		a.onLowMemory();
		assertNull(dialog(msg));
	}

	@Test
	public void missingCoreShowsErrorThenCloses() throws Exception {
		// With loadFailed set the menu shows the jniload error; it is reset in finally because the
		// static flag outlives this test.
		DraSticJNI.loadFailed = true;
		try {
			DraSticActivity a = Robolectric.buildActivity(DraSticActivity.class, intent()).setup().get();
			click(dialog(app.getString(R.string.str_err_jniload)), DialogInterface.BUTTON_NEUTRAL);
			assertTrue(a.isFinishing());
		} finally {
			DraSticJNI.loadFailed = false;
		}
	}

	@Test
	public void backgroundNotificationReopensTheMenu() throws Exception {
		ActivityController<DraSticActivity> c = launch(intent());
		c.pause();
		// Pausing the menu posts notification 45054, whose content intent reopens DraSticActivity.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(45054);
		Intent i = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(DraSticActivity.class.getName(), i.getComponent().getClassName());
	}
}
