/*
 * Exercises the controller panel of the Settings activity: choosing a keymap slot, the KeyMapper
 * and KeyNamer screens started for a result, the mapping table screen, and moving through the
 * panels with a gamepad or keys. Each test loads Settings2, registers a fake input device with id
 * PAD named Test Pad, and opens Settings on its controller panel. A started screen is taken from
 * the shadow and built from its intent. Its result goes back to Settings through returnResult, so
 * startFor must run before returnResult. Gamepad input goes straight to the GamepadNavigator that
 * Settings holds, read by reflection.
 */
package com.aldetro.drastic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The key mapping, device naming and mapping table screens, and controller navigation. */
@RunWith(RobolectricTestRunner.class)
public class InputScreensTest {
	/**
	 * The same id is used for the registered device and as the device id of every key event built
	 * by key().
	 */
	private static final int PAD = 7;
	private Application app;
	private ActivityController<Settings> controller;
	private Settings settings;
	private Intent started;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Settings2.load(app);
		// Registering the device lets InputDevice.getDevice(PAD) find it for key(), and gives
		// KeyNamer a "Test Pad" row to list.
		shadowOf(app.getSystemService(InputManager.class)).addInputDevice(InputDeviceBuilder.newBuilder().setId(PAD).setName("Test Pad").build());
		controller = Robolectric.buildActivity(Settings.class).setup();
		settings = controller.get();
		// Every test starts with the controller panel open.
		settings.findViewById(R.id.btn_set_controller).performClick();
	}

	private String label(int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	/** Picks an entry of the keymap dialog: 0 none, 1-3 slots 0-2. */
	private void pickKeymap(int item) {
		settings.findViewById(R.id.set_select_keymapid).performClick();
		// clickOnItem runs the dialog's item listener, so the selection takes effect right away.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Starts the activity Settings started for request, and returns its result to Settings. */
	private <T extends android.app.Activity> T startFor(Class<T> type, int request) {
		// This fails if Settings started another class or another request code. The intent is
		// kept, so returnResult can route the result back under it.
		ShadowActivity.IntentForResult next = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(type.getName(), next.intent.getComponent().getClassName());
		assertEquals(request, next.requestCode);
		started = next.intent;
		return Robolectric.buildActivity(type, started).setup().get();
	}

	private void returnResult(android.app.Activity screen) {
		// Only a finished screen has set its final result, so an unfinished one fails here.
		assertTrue(screen.isFinishing());
		shadowOf(settings).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private static KeyEvent key(int code) {
		long now = SystemClock.uptimeMillis();
		KeyEvent event = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0, PAD, 0);
		// The device is also set on the event's shadow, because after mapping the slot takes the
		// device's name, as the mapper test checks.
		shadowOf(event).setDevice(InputDevice.getDevice(PAD));
		return event;
	}

	@Test
	public void keyMapperMapsTheSlotsKeys() {
		// Item 2 picks slot 1, which is still empty. Its label reads as unmapped, and naming stays
		// off until it has keys.
		pickKeymap(2);
		assertEquals(app.getString(R.string.str_set_keymapnull), label(R.id.set_selection_keymapid));
		assertTrue(settings.findViewById(R.id.btn_inputconfig).isEnabled());
		assertFalse(settings.findViewById(R.id.btn_inputname).isEnabled());

		settings.findViewById(R.id.btn_inputconfig).performClick();
		KeyMapper mapper = startFor(KeyMapper.class, 7);
		assertEquals("Up", ((TextView) mapper.findViewById(R.id.keymapper_button)).getText().toString());
		// W goes to Up, the first button shown, and skip leaves the next button unmapped. A and W
		// then take the following two buttons, and the second W leaves W on one button only.
		mapper.dispatchKeyEvent(key(KeyEvent.KEYCODE_W));
		mapper.findViewById(R.id.keymapper_skip).performClick();
		mapper.dispatchKeyEvent(key(KeyEvent.KEYCODE_A));
		mapper.dispatchKeyEvent(key(KeyEvent.KEYCODE_W));
		mapper.findViewById(R.id.keymapper_done).performClick();
		assertEquals(4106, shadowOf(mapper).getResultCode());
		returnResult(mapper);
		// Pressing W again for Right took it from Up.
		assertEquals(-1, Settings2.keyMappings[12]);
		assertEquals(KeyEvent.KEYCODE_A, Settings2.keyMappings[15]);
		assertEquals(KeyEvent.KEYCODE_W, Settings2.keyMappings[13]);
		// Mapping keys from the pad names the slot after the device and enables naming.
		assertEquals("Test Pad", label(R.id.set_selection_keymapid));
		assertTrue(settings.findViewById(R.id.btn_inputname).isEnabled());

		settings.findViewById(R.id.btn_inputconfig_extra).performClick();
		mapper = startFor(KeyMapper.class, 7);
		// The extra button opens the mapper on the extra keys, starting at Menu, with the same
		// request code 7.
		assertEquals("Menu", ((TextView) mapper.findViewById(R.id.keymapper_button)).getText().toString());
		mapper.dispatchKeyEvent(key(KeyEvent.KEYCODE_M));
		mapper.findViewById(R.id.keymapper_done).performClick();
		returnResult(mapper);
		assertEquals(KeyEvent.KEYCODE_M, Settings2.keyMappings[20]);

		controller.pause().stop().destroy();
		// The activity is destroyed and Settings2 reloaded, so the slot index, name and keys must
		// come from storage.
		Settings2.load(app);
		assertEquals(1, Settings2.keymapIndex);
		assertEquals("Test Pad", Settings2.getKeymapName(1));
		assertEquals(KeyEvent.KEYCODE_A, Settings2.keyMappings[15]);
		assertEquals(KeyEvent.KEYCODE_M, Settings2.keyMappings[20]);
		// Selecting slot 0 loads that slot's own keys, where index 15 is unmapped, so the keys
		// above belonged to slot 1 only.
		Settings2.selectKeymap(0);
		assertEquals(-1, Settings2.keyMappings[15]);
	}

	@Test
	public void keyNamerNamesTheSlot() {
		Settings2.keymapNames[2] = "Old name";
		// Item 3 picks slot 2, so the name preset in its entry shows.
		pickKeymap(3);
		assertEquals("Old name", label(R.id.set_selection_keymapid));
		assertTrue(settings.findViewById(R.id.btn_inputname).isEnabled());

		settings.findViewById(R.id.btn_inputname).performClick();
		KeyNamer namer = startFor(KeyNamer.class, 13);
		ListView list = (ListView) namer.findViewById(R.id.keynamer_list);
		int row = -1;
		// The row is found by the device's name, because its position in the list is not fixed
		// here.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("Test Pad".equals(list.getAdapter().getItem(i)))
				row = i;
		}
		shadowOf(list).performItemClick(row);
		assertEquals(4112, shadowOf(namer).getResultCode());
		returnResult(namer);
		assertEquals("Test Pad", label(R.id.set_selection_keymapid));

		settings.findViewById(R.id.set_select_keymapid).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 3 of the dialog is slot 2, which now lists the new name.
		assertEquals("Test Pad", dialog.getListView().getAdapter().getItem(3));
		shadowOf(dialog).clickOnItem(0);
		// Choosing none falls back to Settings2.keymapName and turns off all three buttons that
		// need a slot.
		assertEquals(Settings2.keymapName, label(R.id.set_selection_keymapid));
		assertFalse(settings.findViewById(R.id.btn_inputconfig).isEnabled());
		assertFalse(settings.findViewById(R.id.btn_inputconfig_extra).isEnabled());
		assertFalse(settings.findViewById(R.id.btn_inputname).isEnabled());

		controller.pause().stop().destroy();
		Settings2.load(app);
		// None is stored as index -1, while slot 2 keeps its name.
		assertEquals(-1, Settings2.keymapIndex);
		assertEquals("Test Pad", Settings2.getKeymapName(2));
	}

	@Test
	public void mappingTablesOpen() throws Exception {
		// The mapping table button stays hidden until the navigator gets a StateEvent(1, 1).
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.set_show_moga_mapping).getVisibility());
		navigator().onStateEvent(new StateEvent(1, 1));
		// Leaving and reopening the controller panel is what brings the button into view.
		settings.findViewById(R.id.btn_settings_back_controller).performClick();
		settings.findViewById(R.id.btn_set_controller).performClick();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.set_show_moga_mapping).getVisibility());
		settings.findViewById(R.id.set_show_moga_mapping).performClick();

		// The button's intent carries one table id, checked at the end. A copy of it, with the
		// other table's id and name, covers the second table.
		Intent pocket = shadowOf(settings).getNextStartedActivity();
		Intent pro = new Intent(pocket).putExtra("MAPPINGID", R.array.set_mapping_moga_pro).putExtra("MAPPINGNAME", "MOGA Pro");
		for (Intent intent : new Intent[] {pocket, pro}) {
			MappingInfo info = Robolectric.buildActivity(MappingInfo.class, intent).setup().get();
			String[] rows = app.getResources().getStringArray(intent.getIntExtra("MAPPINGID", 0));
			assertEquals(intent.getStringExtra("MAPPINGNAME"), ((TextView) info.findViewById(R.id.mappinginfo_title)).getText().toString());
			ListView list = (ListView) info.findViewById(R.id.mappinginfo_list);
			assertEquals(rows.length, list.getAdapter().getCount());
			View row = list.getAdapter().getView(rows.length - 1, null, list);
			// Each table row is one string split on ';' into the device text and the mapping text.
			// The last row is checked, so the adapter must hold every row.
			String[] parts = rows[rows.length - 1].split(";");
			assertEquals(parts[0], ((TextView) row.findViewById(R.id.text_device)).getText().toString());
			assertEquals(parts[1], ((TextView) row.findViewById(R.id.text_mapping)).getText().toString());
		}
		assertEquals(R.array.set_mapping_moga_pocket, pocket.getIntExtra("MAPPINGID", 0));
	}

	private GamepadNavigator navigator() throws Exception {
		// The navigator is a private field of Settings, so it is read by reflection.
		Field field = Settings.class.getDeclaredField("panelController");
		field.setAccessible(true);
		return (GamepadNavigator) field.get(settings);
	}

	private void pad(int code) throws Exception {
		// A key down with the given code, fed to the navigator as if it came from the controller.
		navigator().onKeyEvent(new com.bda.controller.KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	private int panel() {
		// Displayed child 0 is the main menu, 1 the video panel and 2 the audio panel, as the
		// asserts below use them.
		return ((ViewAnimator) settings.findViewById(R.id.set_animator)).getDisplayedChild();
	}

	@Test
	public void controllerAndKeysNavigateThePanels() throws Exception {
		settings.findViewById(R.id.btn_settings_back_controller).performClick();
		GamepadNavigator nav = navigator();
		// Main menu: the stick moves once per push, A opens the panel with the highlight.
		nav.onMotionEvent(new MotionEvent(0f, 1f));
		// The second push comes without a return to 0, so it does not move the highlight. Only
		// after the stick goes back to 0 does the next push move on to audio.
		nav.onMotionEvent(new MotionEvent(0f, 1f));
		assertTrue(settings.findViewById(R.id.btn_set_video).isPressed());
		nav.onMotionEvent(new MotionEvent(0f, 0f));
		nav.onMotionEvent(new MotionEvent(0f, 1f));
		assertTrue(settings.findViewById(R.id.btn_set_audio).isPressed());
		pad(KeyEvent.KEYCODE_BUTTON_A);
		assertEquals(2, panel());
		// Audio panel: the highlight starts on the sound box; A toggles it.
		assertTrue(settings.findViewById(R.id.cb_sound).isPressed());
		pad(KeyEvent.KEYCODE_BUTTON_A);
		// A toggled the sound box off and wrote the result to Settings2 at once.
		assertFalse(Settings2.sound);
		pad(KeyEvent.KEYCODE_DPAD_UP);
		assertTrue(settings.findViewById(R.id.set_select_miclevel).isPressed());
		// B leaves the panel and goes back to the main menu.
		pad(KeyEvent.KEYCODE_BUTTON_B);
		assertEquals(0, panel());

		// Keys: the D-pad and the keys mapped to up and confirm move and press as well.
		Settings2.selectKeymap(0);
		Settings2.keyMappings[12] = KeyEvent.KEYCODE_I;
		Settings2.keyMappings[2] = KeyEvent.KEYCODE_K;
		assertTrue(settings.dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_DOWN)));
		assertTrue(settings.findViewById(R.id.btn_set_audio).isPressed());
		// D-pad down reached audio. Two presses of I, mapped to Up, then reach advanced, and D-pad
		// down from there lands on video.
		assertTrue(settings.dispatchKeyEvent(key(KeyEvent.KEYCODE_I)));
		assertTrue(settings.dispatchKeyEvent(key(KeyEvent.KEYCODE_I)));
		assertTrue(settings.findViewById(R.id.btn_set_advanced).isPressed());
		assertTrue(settings.dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_DOWN)));
		assertTrue(settings.findViewById(R.id.btn_set_video).isPressed());
		// K is mapped to confirm, so it opens the highlighted video panel.
		assertTrue(settings.dispatchKeyEvent(key(KeyEvent.KEYCODE_K)));
		assertEquals(1, panel());
		// Video panel: right and left step the frame skip bar.
		pad(KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(settings.findViewById(R.id.sb_fs_value).isPressed());
		pad(KeyEvent.KEYCODE_DPAD_RIGHT);
		pad(KeyEvent.KEYCODE_DPAD_RIGHT);
		// Two steps right and one left leave the frame skip bar at 1, and the value is written to
		// Settings2 at once.
		pad(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(1, ((SeekBar) settings.findViewById(R.id.sb_fs_value)).getProgress());
		assertEquals(1, Settings2.fsValue);
		// An unmapped key is not consumed, so dispatchKeyEvent returns false.
		assertFalse(settings.dispatchKeyEvent(key(KeyEvent.KEYCODE_Z)));
		assertTrue(settings.dispatchKeyEvent(key(KeyEvent.KEYCODE_BACK)));
		assertEquals(0, panel());
		// Back first returns from the video panel to the main menu, and Back on the main menu
		// finishes the activity.
		assertTrue(settings.dispatchKeyEvent(key(KeyEvent.KEYCODE_BACK)));
		assertTrue(settings.isFinishing());
	}
}
