/*
 * Drives the settings activity panel by panel under Robolectric. Each panel test opens the main
 * menu, switches to one panel and changes its options through clicks, list dialogs and seek bars.
 * It then returns to the menu, tears the activity down and reloads Settings2, so the assertions
 * read stored values rather than live ones. The last test instead calls the dialog listeners and
 * change handlers directly with values outside their lists and ranges. open() reassigns controller
 * and settings, so the helpers always act on the latest activity.
 */
package com.aldetro.drastic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.Settings2;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Each panel of the settings screen: its options reach their readers and survive a restart. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Application app;
	/**
	 * Kept so backLeaveAndLoad can run the activity through pause, stop and destroy.
	 */
	private ActivityController<Settings> controller;
	private Settings settings;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every test starts from freshly loaded settings; a test that needs a particular starting
		// value sets it after this and before opening.
		Settings2.load(app);
	}

	/** Opens the settings screen and, from its main menu, the panel that button opens. */
	private void open(int button, int child) {
		// The animator's child index tells which view is showing: 0 is the main menu, and 1 to 8
		// are the panels opened by the tests below.
		controller = Robolectric.buildActivity(Settings.class).setup();
		settings = controller.get();
		click(button);
		assertEquals(child, ((ViewAnimator) settings.findViewById(R.id.set_animator)).getDisplayedChild());
	}

	private void click(int id) {
		// performClick returns true only when a click listener ran, so a row with no handler fails
		// here.
		assertTrue(settings.findViewById(id).performClick());
	}

	/** Opens the dialog of a row and picks an item. */
	private void pick(int row, int item) {
		click(row);
		// Acts on the latest alert dialog, so the row's click must have opened one.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private String label(int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	/**
	 * setProgress calls the bar's change listener with fromUser false.
	 */
	private void seek(int id, int progress) {
		((SeekBar) settings.findViewById(id)).setProgress(progress);
	}

	/** The panel's back row returns to the main menu; leaving saves, and a new run loads. */
	private void backLeaveAndLoad(int back) {
		click(back);
		assertEquals(0, ((ViewAnimator) settings.findViewById(R.id.set_animator)).getDisplayedChild());
		// Tearing down saves; the reload then replaces in-memory values with stored ones, so a
		// value kept only in memory would not survive.
		controller.pause().stop().destroy();
		Settings2.load(app);
	}

	@Test
	public void videoPanel() {
		open(R.id.btn_set_video, 1);
		pick(R.id.set_select_fs, 1);
		seek(R.id.sb_fs_value, 5);
		pick(R.id.set_select_ffwd_speed, 3);
		click(R.id.cb_ffwd_indicator);
		pick(R.id.set_select_filter, 2);
		click(R.id.cb_gl16bit);
		click(R.id.cb_fixmainscreen);
		click(R.id.btn_set_ext_threaded);
		assertEquals(app.getString(R.string.str_set_threaded_warn), ShadowToast.getTextOfLatestToast());
		pick(R.id.set_select_extdisplay, 2);
		assertEquals(app.getString(R.string.str_set_restart_req), ShadowToast.getTextOfLatestToast());
		pick(R.id.set_select_extdisplay_screen, 1);
		seek(R.id.sb_extborder_value, 15);
		assertEquals("Manual", label(R.id.set_selection_fs));
		assertEquals("300%", label(R.id.set_selection_ffwd_speed));
		assertEquals("15%", label(R.id.set_extborder_value));
		backLeaveAndLoad(R.id.btn_settings_back_video);

		// The flag word packs options into bit fields: the 2-bit field at bit 10 reads 2, the
		// 4-bit field at bit 12 holds the bar value 5, and the 3-bit field at bit 16 holds item 3,
		// the 300% pick.
		int flags = Settings2.getEmulatorFlags();
		assertEquals(2, (flags >> 10) & 3);
		assertEquals(5, (flags >> 12) & 15);
		assertEquals(3, (flags >> 16) & 7);
		// The mask ignores every bit but 2, 7 and 8, and the toggles must leave those three set.
		assertEquals(1 << 2 | 1 << 7 | 1 << 8, flags & (1 << 2 | 1 << 7 | 1 << 8));
		// The indicator setting reads false after a single click, so it was on before.
		assertFalse(Settings2.showFastForwardIcon);
		assertEquals(2, Settings2.filterMode);
		assertTrue(Settings2.use16BitColor);
		assertEquals(2, Settings2.extDisplayMode);
		assertEquals(1, Settings2.extDisplayScreen);
		assertEquals(15, Settings2.extBorder);
	}

	@Test
	public void audioPanel() {
		open(R.id.btn_set_audio, 2);
		click(R.id.cb_sound);
		pick(R.id.set_select_soundlatency, 0);
		assertEquals(app.getString(R.string.str_set_restart_req), ShadowToast.getTextOfLatestToast());
		click(R.id.cb_mic);
		pick(R.id.set_select_miclevel, 2);
		assertEquals("Low", label(R.id.set_selection_soundlatency));
		assertEquals("High", label(R.id.set_selection_miclevel));
		backLeaveAndLoad(R.id.btn_settings_back_audio);

		int flags = Settings2.getEmulatorFlags();
		// Bits 0-1 read 2, bits 19-20 hold the latency pick 0, and bits 21-22 hold the mic level
		// pick 2.
		assertEquals(2, flags & 3);
		assertEquals(0, (flags >> 19) & 3);
		assertEquals(2, (flags >> 21) & 3);
	}

	@Test
	public void inputPanel() {
		open(R.id.btn_set_input, 3);
		click(R.id.cb_showmore);
		// Menu button position 4 also warns by toast.
		pick(R.id.set_select_menubtn_pos, 4);
		assertEquals(app.getString(R.string.str_set_menubtn_warn), ShadowToast.getTextOfLatestToast());
		pick(R.id.set_select_extrafunc_2, 3);
		click(R.id.cb_touchthrough);
		click(R.id.cb_haptic);
		click(R.id.cb_nodiagonals);
		seek(R.id.sb_dpadmod_value, 50);
		seek(R.id.sb_btnmod_value, 100);
		seek(R.id.sb_ctrlalpha_value, 75);
		assertEquals("Swap screens", label(R.id.set_selection_extrafunc_2));
		assertEquals("75%", label(R.id.set_ctrlalpha_value));
		backLeaveAndLoad(R.id.btn_settings_back_input);

		assertTrue(Settings2.showMore && Settings2.touchThrough && Settings2.haptic && Settings2.noDiagonals);
		assertEquals(4, Settings2.menuButtonPosition);
		// The second extra-function row writes index 1 of extraFuncs.
		assertEquals(3, Settings2.extraFuncs[1]);
		// Bar progress 50 and 100 read back as 2.0 and 3.0, and 75 reads back as alpha 0.75.
		assertEquals(2.0f, Settings2.dpadMod, 0.001f);
		assertEquals(3.0f, Settings2.btnMod, 0.001f);
		assertEquals(0.75f, Settings2.controlsAlpha, 0.001f);
	}

	@Test
	public void controllerPanel() {
		open(R.id.btn_set_controller, 4);
		click(R.id.btn_set_ext_disablemapped);
		click(R.id.cb_ffwdtoggle);
		click(R.id.cb_analogtriggers);
		// Item 2, labelled Stick, both enables analog touch and stores mode 1.
		pick(R.id.set_select_analogtouch, 2);
		seek(R.id.sb_deadzone_value, 30);
		assertEquals("Stick", label(R.id.set_selection_analogtouch));
		assertEquals("30%", label(R.id.set_deadzone_value));
		backLeaveAndLoad(R.id.btn_settings_back_controller);

		assertTrue(Settings2.disableMapped && Settings2.ffwdToggle && Settings2.analogTriggersEnabled);
		assertTrue(Settings2.analogTouchEnabled);
		assertEquals(1, Settings2.analogTouchMode);
		// Deadzone progress 30 reads back as 0.3.
		assertEquals(0.3f, Settings2.deadzone, 0.001f);
	}

	@Test
	public void generalPanel() {
		open(R.id.btn_set_general, 5);
		click(R.id.cb_showfps);
		click(R.id.cb_fpstransparent);
		pick(R.id.set_select_rotation, 2);
		assertEquals(app.getString(R.string.str_set_restart_req), ShadowToast.getTextOfLatestToast());
		pick(R.id.set_select_autosave, 1);
		click(R.id.cb_autoresume);
		// cb_overwrite, cb_loadconfirm and cb_menubtn read false after one click each, and
		// cb_cheats leaves bit 6 of the flag word clear.
		click(R.id.cb_overwrite);
		click(R.id.cb_loadconfirm);
		click(R.id.cb_cheats);
		click(R.id.btn_set_ext_devicebtn);
		click(R.id.cb_menubtn);
		pick(R.id.set_select_autofirespeed, 2);
		click(R.id.btn_wifi);
		// The wifi row opens a dialog carrying the wifi message.
		assertEquals(app.getString(R.string.str_set_wifi_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("Reverse landscape", label(R.id.set_selection_rotation));
		assertEquals("On pause", label(R.id.set_selection_autosave));
		backLeaveAndLoad(R.id.btn_settings_back_general);

		assertTrue(Settings2.showFps && Settings2.fpsTransparent && Settings2.autoResume && Settings2.deviceBtn);
		assertFalse(Settings2.menuBtn);
		assertEquals(2, Settings2.rotation);
		assertEquals(1, Settings2.autosaveType);
		assertFalse(Settings2.confirmOverwrite);
		assertFalse(Settings2.confirmLoadEnabled);
		assertEquals(0, Settings2.getEmulatorFlags() & 1 << 6);
		assertEquals(2, Settings2.autofireSpeed);
	}

	@Test
	public void drivePanel() {
		// Stored before opening, so the reset has a folder to clear; after the reset the button is
		// disabled and the reloaded folder is null.
		Settings2.driveFolder = "folder-id";
		open(R.id.btn_set_gdrive, 6);
		click(R.id.btn_set_ext_autodrive);
		click(R.id.btn_resetdrive);
		assertEquals(app.getString(R.string.str_set_resetdrive_confirm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(settings.findViewById(R.id.btn_resetdrive).isEnabled());
		backLeaveAndLoad(R.id.btn_settings_back_gdrive);

		assertTrue(Settings2.autoOpenDrive);
		assertNull(Settings2.driveFolder);
	}

	@Test
	public void systemPanel() {
		open(R.id.btn_set_system, 7);
		((EditText) settings.findViewById(R.id.sys_nick)).setText("Kate");
		((EditText) settings.findViewById(R.id.sys_bday)).setText("24.12");
		// Losing focus commits the typed nick and birthday; "24.12" is stored as 24 first and 12
		// second.
		settings.onWindowFocusChanged(false);
		pick(R.id.set_select_language, 3);
		pick(R.id.set_select_color, 5);
		click(R.id.set_select_custom_date);
		DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Months are zero-based, so 4 is May; the stored date carries midnight as its time.
		date.updateDate(2010, 4, 17);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		click(R.id.set_select_custom_time);
		TimePickerDialog time = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The time is stored apart from the date as milliseconds from midnight: (13 × 60 + 30) ×
		// 60000 = 48,600,000.
		time.updateTime(13, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		click(R.id.cb_custom_clock);
		assertEquals(app.getString(R.string.str_set_custom_clock_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("German", label(R.id.set_selection_language));
		// Item 5 shows as the row's background colour, the sixth entry of colorPalette.
		assertEquals(Settings.colorPalette[5], ((ColorDrawable) settings.findViewById(R.id.set_selection_color).getBackground()).getColor());
		String info = label(R.id.system_info);
		assertTrue(info.startsWith(DraSticJNI.getInfoString()));
		// The mode label is indexed by cpuType, so cpuType must lie in 0-3.
		assertTrue(info.contains("Mode: " + new String[] {"ARMv7 NEON", "ARMv7 compatibility", "X86", "not supported"}[DraSticJNI.cpuType]));
		assertTrue(info.contains("Sample Rate: "));
		assertTrue(info.contains("Buffer Size: "));
		backLeaveAndLoad(R.id.btn_settings_back_system);

		assertEquals("Kate", Settings2.nick);
		assertEquals(24, Settings2.bdayFirst);
		assertEquals(12, Settings2.bdaySecond);
		assertEquals(3, Settings2.language);
		assertEquals(5, Settings2.colorIndex);
		assertTrue(Settings2.customClock);
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(Settings2.customDateMillis);
		assertEquals(2010, day.get(Calendar.YEAR));
		assertEquals(4, day.get(Calendar.MONTH));
		assertEquals(17, day.get(Calendar.DAY_OF_MONTH));
		assertEquals(0, day.get(Calendar.HOUR_OF_DAY) + day.get(Calendar.MINUTE));
		assertEquals((13 * 60 + 30) * 60000L, Settings2.customTimeMillis);
	}

	@Test
	public void advancedPanel() {
		open(R.id.btn_set_advanced, 8);
		// Backup-in-save needs a restart; of the six toggles, three show up as bits 3, 4 and 5 of
		// the flag word and three as booleans.
		click(R.id.cb_backupinsave);
		assertEquals(app.getString(R.string.str_set_restart_req), ShadowToast.getTextOfLatestToast());
		click(R.id.cb_caching);
		click(R.id.cb_ignorecardlimit);
		click(R.id.cb_autotrim);
		click(R.id.cb_lowrestextures);
		click(R.id.cb_smartedit);
		backLeaveAndLoad(R.id.btn_settings_back_advanced);

		assertEquals(1 << 3 | 1 << 4 | 1 << 5, Settings2.getEmulatorFlags() & (1 << 3 | 1 << 4 | 1 << 5));
		assertTrue(Settings2.caching && Settings2.lowResTextures && Settings2.smartEdit);
	}

	@Test
	public void listenersKeepValuesInRange() {
		// Values out of range are stored before the screen opens.
		Settings2.language = 9;
		Settings2.colorIndex = 40;
		controller = Robolectric.buildActivity(Settings.class).setup();
		settings = controller.get();
		// Stored values out of range are put back when the screen opens.
		assertEquals(1, Settings2.language);
		assertEquals(0, Settings2.colorIndex);
		// A bare dialog to pass in; the listeners are called directly with any index, bypassing
		// the lists.
		AlertDialog dialog = new AlertDialog.Builder(settings).create();

		Settings2.language = 3;
		// Language pick 6 falls back to 1, English, and updates the label; colour pick 16 falls
		// back to 0.
		new LanguageListener(settings).onClick(dialog, 6);
		assertEquals(1, Settings2.language);
		assertEquals("English", label(R.id.set_selection_language));
		new ColorListener(settings).onClick(dialog, 16);
		assertEquals(0, Settings2.colorIndex);
		// Mode 2 is valid, as the video test shows, and pick 3 then resets the mode to 0.
		new ExtDisplayListener(settings, null).onClick(dialog, 2);
		new ExtDisplayListener(settings, null).onClick(dialog, 3);
		assertEquals(0, Settings2.extDisplayMode);
		Settings2.extDisplayScreen = 1;
		// Index -1 resets the screen to 0.
		new ScreenDisplayListener(settings, null).onClick(dialog, -1);
		assertEquals(0, Settings2.extDisplayScreen);
		// Latency is set to 0 first, so the 2 seen after pick 7 comes from the listener rather
		// than an earlier value.
		settings.setSoundLatency(0);
		new SoundLatencyListener(settings).onClick(dialog, 7);
		assertEquals(2, Settings2.soundLatency);

		// Picks past the end of their lists change nothing.
		new MicLevelListener(settings).onClick(dialog, 3);
		new AutosaveTypeListener(settings).onClick(dialog, 5);
		new RotationListener(settings).onClick(dialog, -1);
		new MenuButtonPositionListener(settings).onClick(dialog, 5);
		new AutofireSpeedListener(settings, new String[] {"Slow"}).onClick(dialog, 1);
		new ExtraFuncListener(settings, 0, R.id.set_selection_extrafunc_1).onClick(dialog, 6);
		new FilterListener(settings).onClick(dialog, 5);
		new FrameSkipListener(settings).onClick(dialog, 3);
		new FastForwardListener(settings).onClick(dialog, 6);
		new AnalogTouchListener(settings).onClick(dialog, 3);
		// The nine fields add up to 0 after their out-of-range picks, fast-forward pick 6 leaves
		// mode 1, and analog pick 3 leaves touch disabled.
		assertEquals(0, Settings2.micLevel + Settings2.autosaveType + Settings2.rotation + Settings2.menuButtonPosition + Settings2.autofireSpeed
				+ Settings2.extraFuncs[0] + Settings2.filterMode + Settings2.frameSkipMode + Settings2.analogTouchMode);
		assertEquals(1, Settings2.fastForwardMode);
		assertFalse(Settings2.analogTouchEnabled);

		// The year of the custom date stays within 2000-2037.
		Calendar day = Calendar.getInstance();
		// Month 0 is January; 2050 is capped to 2037, and 1999 is raised to 2000.
		new CustomDateListener(settings).onDateSet(null, 2050, 0, 1);
		day.setTimeInMillis(Settings2.customDateMillis);
		assertEquals(2037, day.get(Calendar.YEAR));
		new CustomDateListener(settings).onDateSet(null, 1999, 0, 1);
		day.setTimeInMillis(Settings2.customDateMillis);
		assertEquals(2000, day.get(Calendar.YEAR));

		// Bars beyond their ranges are capped, and an unreadable birthday keeps 7/7.
		settings.onProgressChanged((SeekBar) settings.findViewById(R.id.sb_ctrlalpha_value), 140, true);
		// Progress 140 on the alpha bar above caps alpha at 1.0, and 35 here caps the border at
		// 20.
		settings.onProgressChanged((SeekBar) settings.findViewById(R.id.sb_extborder_value), 35, true);
		assertEquals(1.0f, Settings2.controlsAlpha, 0.001f);
		assertEquals(20, Settings2.extBorder);
		((EditText) settings.findViewById(R.id.sys_bday)).setText("12/");
		// Commits "12/": the first part reads 12, but the missing second part leaves 7 in place.
		settings.onWindowFocusChanged(false);
		assertEquals(12, Settings2.bdayFirst);
		assertEquals(7, Settings2.bdaySecond);
		// Tears the activity down as the panel tests do.
		controller.pause().stop().destroy();
	}
}
