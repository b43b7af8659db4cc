/*
 * Tests the save-state menu, which opens in save (type 1), load (type 0) and manage (type 2)
 * modes, against state files written straight into a temporary system folder. Each test points
 * Settings2 at a fresh folder and a ROM named "game", so every slot file is
 * savestates/game_<slot>.dss. The tests click rows and dialog buttons and then check the files,
 * the toasts and the activity result. Cloud tests run DriveActivity themselves and pass its result
 * back to the menu, with remote storage kept in a local folder. Controller tests call the menu's
 * controller listener methods directly and route injected keys back into the app.
 */
package com.aldetro.drastic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.DraSticEmuActivity;
import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.TestRoms;
import com.aldetro.drastic.data.BiosChecker;
import com.aldetro.drastic.data.Settings2;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUiAutomation;

@RunWith(RobolectricTestRunner.class)
public class StateMenuTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private File rom;
	/**
	 * Two 256x192 screens at 2 bytes per RGB565 pixel: 196608 bytes, stored right after the
	 * 68-byte header.
	 */
	private static final int SCREENS = 2 * 256 * 192 * 2;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Settings2.load(app);
		Settings2.systemPath = tmp.newFolder("systemfolder").getPath();
		rom = TestRoms.writeRom(new File(tmp.getRoot(), "roms/game.nds"), "GAME", "Game");
		Settings2.lastGamePath = rom.getPath();
		// The BIOS type is cached once per process; each test starts as a new process would.
		Field bios = StateMenu.class.getDeclaredField("savestateBiosType");
		bios.setAccessible(true);
		bios.setInt(null, -1);
		// DriveClient keeps remote folders under the folder this property names, so each test
		// starts with an empty remote store.
		System.setProperty("drive.root", tmp.newFolder("remote").getPath());
	}

	private File slotFile(int slot) {
		// The name comes from the ROM's base name plus the slot number, e.g. slot 3 gives
		// savestates/game_3.dss.
		return new File(Settings2.systemPath + "/savestates/game_" + slot + ".dss");
	}

	/** A state file as the core writes it: header, two RGB565 screens filled with colour, data. */
	private File state(int slot, int flags, int payload, int length, int colour) throws Exception {
		// A length under 68 leaves the whole file zero, with no header, which is how the tests
		// make a file too short to be a state.
		ByteBuffer b = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
		if (length >= 68) {
			b.putInt(36, flags).putInt(44, 3725).putInt(56, 0x01020304).putInt(64, payload);
		}
		// Writes whole 16-bit pixels only, up to the end of the file or of both screens, whichever
		// comes first.
		for (int i = 68; i + 1 < Math.min(length, 68 + SCREENS); i += 2) {
			b.putShort(i, (short) colour);
		}
		File f = slotFile(slot);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(b.array());
		out.close();
		return f;
	}

	private File state(int slot, int bios) throws Exception {
		// Sets flag bits 0x21 and puts the BIOS type in bits 2 and up, with a payload that matches
		// the bytes after the header, e.g. bios 2 gives flags 0x29 and a 196692-byte file.
		return state(slot, 0x21 | bios << 2, SCREENS + 16, 68 + SCREENS + 16, 0xF800);
	}

	private StateMenu open(int type) {
		Intent intent = new Intent(app, StateMenu.class).putExtra("GAMEPATH", rom.getPath()).putExtra("SAVEMENUTYPE", type);
		return Robolectric.buildActivity(StateMenu.class, intent).setup().get();
	}

	private static SlotAdapter adapter(StateMenu menu) {
		// The list's adapter, cast to the menu's SlotAdapter so rows can be matched to slots.
		return (SlotAdapter) menu.stateList.getAdapter();
	}

	private static View row(StateMenu menu, int slot) {
		ListView list = menu.stateList;
		for (int i = 0; i < list.getCount(); i++) {
			// Compares by identity, so a row only matches the adapter's current SaveSlot object
			// for that slot.
			if (adapter(menu).getItem(i) == adapter(menu).getSlot(slot)) {
				// Builds a fresh row view with no recycled view; returns null when the slot has no
				// row.
				return list.getAdapter().getView(i, null, list);
			}
		}
		return null;
	}

	private static void clickRow(StateMenu menu, int slot) {
		ListView list = menu.stateList;
		for (int i = 0; i < list.getCount(); i++) {
			if (adapter(menu).getItem(i) == adapter(menu).getSlot(slot)) {
				// Passes the index as both position and id, the same way the list reports a real
				// tap.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("no row for slot " + slot);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Checks that the newest dialog shows the expected message and presses the given button. It
	 * then runs the work that was posted to the main looper and clears the dialog record, so a
	 * later assertNull sees only dialogs shown after this one.
	 */
	private static AlertDialog answer(String message, int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(d).getMessage().toString());
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.reset();
		return d;
	}

	private static int imageRes(StateMenu menu, int id) {
		// The drawable resource the ImageView was filled from, so icon changes can be compared to
		// R.drawable ids.
		return shadowOf(((ImageView) menu.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void saveOffersFirstFreeSlotWritesItAndAsksBeforeOverwriting() throws Exception {
		File old = state(0, 0);
		ActivityController<DraSticEmuActivity> emu = Robolectric.buildActivity(DraSticEmuActivity.class,
				new Intent(app, DraSticEmuActivity.class).putExtra("GAMEPATH", rom.getPath())).setup();
		try {
			// Waits up to about 5 seconds (500 × 10 ms) until the core reports the ROM as loaded,
			// so that the save has a running game to write.
			for (int i = 0; i < 500 && !DraSticJNI.getInfoString().contains(rom.getPath()); i++) {
				Thread.sleep(10);
			}
			StateMenu menu = open(1);
			// Slot 0 is already in use, so the first free slot, slot 1, heads the list with a
			// one-based label.
			SaveSlot top = (SaveSlot) adapter(menu).getItem(0);
			assertEquals(1, top.slot);
			assertEquals("Slot 2", top.label);

			clickRow(menu, 1);
			// Saving to a free slot writes at once, without a dialog.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			assertTrue(slotFile(1).length() > 68 + SCREENS);
			assertTrue(DebugLog.checkStateFile(slotFile(1)));
			assertEquals(app.getString(R.string.str_sm_saveok), ShadowToast.getTextOfLatestToast());
			View r = row(menu, 1);
			assertEquals("Slot 2", text(r, R.id.save_slot));
			assertFalse(text(r, R.id.save_date).isEmpty());
			assertTrue(text(r, R.id.save_info).endsWith("Recorded on: " + DraSticJNI.getVersionString(0)));
			assertNotNull(((ImageView) r.findViewById(R.id.save_img_top)).getDrawable());
			// The test expects the bottom screen preview to be 48 pixels high.
			assertEquals(48, adapter(menu).getSlot(1).bottomImage.getHeight());

			long size = old.length();
			clickRow(menu, 0);
			// Cancelling the overwrite prompt must leave the old file as it was.
			answer(app.getString(R.string.str_ui_overwrite), AlertDialog.BUTTON_NEGATIVE);
			assertEquals(size, slotFile(0).length());
			clickRow(menu, 0);
			answer(app.getString(R.string.str_ui_overwrite), AlertDialog.BUTTON_POSITIVE);
			// A confirmed overwrite writes a fresh state of the same size as the one just saved in
			// slot 1.
			assertEquals(slotFile(1).length(), slotFile(0).length());
			assertSame(adapter(menu).getSlot(0), adapter(menu).getItem(0));
		} finally {
			// Finishes and tears down the emulator activity even when an assertion fails, so the
			// core does not carry over into later tests.
			emu.get().finish();
			emu.pause().stop().destroy();
		}
	}

	@Test
	public void loadAsksThenReturnsSlotAndRefusesOtherBios() throws Exception {
		state(2, 0);
		state(3, 2);
		StateMenu menu = open(0);
		// The slot 3 state was made with BIOS type 2. Loading it is refused with a toast, without
		// any prompt, and the menu stays open.
		clickRow(menu, 3);
		assertEquals(app.getString(R.string.str_sm_bioserror), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(menu.isFinishing());

		clickRow(menu, 2);
		answer(app.getString(R.string.str_ui_loadconfirm), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(menu.isFinishing());
		clickRow(menu, 2);
		answer(app.getString(R.string.str_ui_loadconfirm), AlertDialog.BUTTON_POSITIVE);
		assertTrue(menu.isFinishing());
		// A confirmed load finishes the menu with this result code, reports the slot in LOADSLOT
		// and makes it the active slot.
		assertEquals(4102, shadowOf(menu).getResultCode());
		assertEquals(2, shadowOf(menu).getResultIntent().getIntExtra("LOADSLOT", -1));
		assertEquals(2, Settings2.activeSlot);
		// A game without an extension, in a folder with a dot, lists its states too
		rom = TestRoms.writeRom(new File(tmp.getRoot(), "my.roms/game"), "GAME", "Game");
		Settings2.lastGamePath = rom.getPath();
		// The slot file from earlier is still under the system folder; the menu must find it even
		// though the path has a dot only in the folder name.
		assertEquals(3, adapter(open(0)).getSlot(3).slot);
	}

	@Test
	public void manageShowsDetailsCopiesDeletesAndPlays() throws Exception {
		// Without load confirmation, Play returns at once and no dialog is shown.
		Settings2.confirmLoadEnabled = false;
		state(0, 0);
		state(5, 0, 0, 40, 0);
		StateMenu menu = open(2);

		clickRow(menu, 5);
		// Slot 5 holds only 40 bytes, less than a header. Tapping it goes straight to the delete
		// prompt rather than the detail view.
		answer(app.getString(R.string.str_menu_del_confirm), AlertDialog.BUTTON_POSITIVE);
		assertFalse(slotFile(5).exists());
		assertNull(adapter(menu).getSlot(5));

		View r = row(menu, 0);
		clickRow(menu, 0);
		// Child 1 of the animator is the detail view for the tapped slot, and its info text
		// matches the row's.
		assertEquals(1, menu.viewAnimator.getDisplayedChild());
		assertEquals(text(r, R.id.save_info), text(menu.getWindow().getDecorView(), R.id.save_info_detail));
		assertEquals("Slot 1", text(menu.getWindow().getDecorView(), R.id.save_slot_detail));
		assertTrue(menu.findViewById(R.id.btn_state_copy).isEnabled());

		menu.findViewById(R.id.btn_state_copy).performClick();
		assertEquals(app.getString(R.string.str_sm_copyok), ShadowToast.getTextOfLatestToast());
		// The copy goes to the first free slot, slot 1, and has the same size as the source.
		assertEquals(slotFile(0).length(), slotFile(1).length());
		assertEquals(1, adapter(menu).getSlot(1).slot);

		// The copy is now the selected slot, and the detail shows it
		assertEquals("Slot 2", text(menu.getWindow().getDecorView(), R.id.save_slot_detail));
		menu.findViewById(R.id.btn_state_delete).performClick();
		answer(app.getString(R.string.str_menu_del_confirm), AlertDialog.BUTTON_POSITIVE);
		assertFalse(slotFile(1).exists());
		assertNull(adapter(menu).getSlot(1));
		// Deleting from the detail view goes back to the list (child 0) and shows the Drive
		// control again.
		assertEquals(0, menu.viewAnimator.getDisplayedChild());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.state_drive).getVisibility());

		clickRow(menu, 0);
		menu.findViewById(R.id.btn_state_play).performClick();
		assertEquals(4102, shadowOf(menu).getResultCode());
		assertEquals(0, shadowOf(menu).getResultIntent().getIntExtra("LOADSLOT", -1));
	}

	/** Runs the DriveActivity the menu started and hands its result back. */
	private void drive(StateMenu menu, int action) {
		// Takes the next activity the menu started for a result. It checks that this is
		// DriveActivity with the expected DRIVEACTION. It then runs that activity through setup at
		// once and hands its result code and intent back to the menu.
		ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(DriveActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(action, started.intent.getIntExtra("DRIVEACTION", -1));
		DriveActivity d = Robolectric.buildActivity(DriveActivity.class, started.intent).setup().get();
		shadowOf(menu).receiveResult(started.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
	}

	@Test
	public void cloudUploadListAndDownloadGoThroughDriveActivity() throws Exception {
		File f = state(0, 0);
		StateMenu menu = open(2);
		clickRow(menu, 0);
		assertTrue(menu.findViewById(R.id.btn_state_upload).isEnabled());
		assertEquals(R.drawable.m_drive_avail_0, imageRes(menu, R.id.save_slot_drive_avail_detail));
		menu.findViewById(R.id.btn_state_upload).performClick();
		// Action 9 goes with upload. The first upload creates a Drive folder, stores its id in the
		// "settings" preferences and marks slot 0 as present on Drive.
		drive(menu, 9);
		assertNotNull(Settings2.driveFolder);
		assertTrue(menu.slotOnDrive[0]);
		assertEquals(R.drawable.m_drive_avail_1, imageRes(menu, R.id.save_slot_drive_avail_detail));
		assertEquals(Settings2.driveFolder, app.getSharedPreferences("settings", 0).getString("driveFolder", null));

		// Gone here, listed automatically from the Drive folder, then downloaded
		long length = f.length();
		f.delete();
		Settings2.autoOpenDrive = true;
		menu = open(2);
		// With autoOpenDrive set and the local file gone, opening the menu starts a listing
		// (action 11). This fills in slot 0 from the Drive folder as a placeholder with the
		// empty-slot date text.
		drive(menu, 11);
		SaveSlot placeholder = adapter(menu).getSlot(0);
		assertEquals(app.getString(R.string.str_sm_empty), placeholder.dateText);
		clickRow(menu, 0);
		assertTrue(menu.findViewById(R.id.btn_state_download).isEnabled());
		// A placeholder has no local file, so only download is offered, not play.
		assertFalse(menu.findViewById(R.id.btn_state_play).isEnabled());
		menu.findViewById(R.id.btn_state_download).performClick();
		// Action 10 goes with download, which restores the file at its original length and updates
		// the slot's size.
		drive(menu, 10);
		assertEquals(length, f.length());
		assertEquals(length, adapter(menu).getSlot(0).fileSize);
		assertTrue(menu.findViewById(R.id.btn_state_play).isEnabled());
		View r = row(menu, 0);
		assertEquals(R.drawable.m_drive_avail_1, shadowOf(((ImageView) r.findViewById(R.id.save_drive_avail)).getDrawable()).getCreatedFromResId());
		// The downloaded slot is no longer free: a copy goes to the next one
		menu.findViewById(R.id.btn_state_copy).performClick();
		assertEquals(length, f.length());
		assertEquals(length, slotFile(1).length());

		// After a reset in Settings a new, empty Drive folder is used
		String folder = Settings2.driveFolder;
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		settings.findViewById(R.id.btn_set_gdrive).performClick();
		// Resetting Drive in Settings, followed by a Drive refresh in the menu, must give a
		// different folder id that does not yet hold slot 0.
		settings.findViewById(R.id.btn_resetdrive).performClick();
		menu.findViewById(R.id.btn_state_driveupdate).performClick();
		drive(menu, 11);
		assertNotEquals(folder, Settings2.driveFolder);
		assertFalse(menu.slotOnDrive[0]);
	}

	/** The system delivers injected keys to the app's window; Robolectric drops them. */
	private static void deliverInjectedKeys() throws Exception {
		// Reaches into the platform's input manager by reflection, since the field holding its
		// service connection is not public.
		Class<?> c = Class.forName("android.hardware.input.InputManagerGlobal");
		Object global = c.getMethod("getInstance").invoke(null);
		Field f = c.getDeclaredField("mIm");
		f.setAccessible(true);
		Object im = f.get(global);
		// Replaces that connection with a proxy. Any injectInputEvent call is posted to the main
		// looper and handed to Robolectric's UiAutomation shadow, and the post's boolean becomes
		// the call's result. Every other call goes to the original object.
		f.set(global, Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {f.getType()},
				(p, m, a) -> m.getName().startsWith("injectInputEvent")
						? new Handler(Looper.getMainLooper()).post(() -> ShadowUiAutomation.injectInputEvent((InputEvent) a[0]))
						: m.invoke(im, a)));
	}

	private static void waitFor(StateMenu menu, int id) throws Exception {
		// Runs posted main-looper work and sleeps 10 ms per round, up to 500 rounds. It then
		// asserts that the view is pressed, since the pressed state only appears after the posted
		// work has run.
		for (int i = 0; i < 500 && !menu.findViewById(id).isPressed(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(menu.findViewById(id).isPressed());
	}

	@Test
	public void keysAndControllerMoveOverDetailButtons() throws Exception {
		Settings2.confirmLoadEnabled = false;
		state(0, 0);
		deliverInjectedKeys();
		StateMenu menu = open(2);
		clickRow(menu, 0);
		// Controller d-pad down, then the stick down: play, then copy (download is disabled)
		menu.onKeyEvent(new com.bda.controller.KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		waitFor(menu, R.id.btn_state_play);
		// A Y value of 1 on the controller stick steps focus down once more. Download is disabled,
		// so focus skips it and lands on copy.
		menu.onMotionEvent(new com.bda.controller.MotionEvent(0f, 1f));
		waitFor(menu, R.id.btn_state_copy);
		// Puts the stick back in the centre before the next input.
		menu.onMotionEvent(new com.bda.controller.MotionEvent(0f, 0f));
		// Keys: up back to play; controller B leaves the detail view
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		assertTrue(menu.findViewById(R.id.btn_state_play).isPressed());
		assertFalse(menu.findViewById(R.id.btn_state_copy).isPressed());
		// Key code 97 is Android's controller B button; it leaves the detail view for the list.
		menu.onKeyEvent(new com.bda.controller.KeyEvent(KeyEvent.ACTION_DOWN, 97));
		assertEquals(0, menu.viewAnimator.getDisplayedChild());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.state_drive).getVisibility());

		// Controller A presses the focused button: play
		clickRow(menu, 0);
		// Key code 96 is Android's controller A button; it presses the focused Play button. The
		// menu then finishes, which the loop polls for.
		menu.onKeyEvent(new com.bda.controller.KeyEvent(KeyEvent.ACTION_DOWN, 96));
		for (int i = 0; i < 500 && !menu.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(4102, shadowOf(menu).getResultCode());
	}

	@Test
	public void headerRulesAndBiosType() throws Exception {
		state(0, 0);
		state(1, 0, 0, 40, 0);
		state(2, 0x21, 5, 68 + SCREENS + 16, 0);
		state(3, 0, 0, 68 + SCREENS, 0x001F);
		state(4, 1);
		StateMenu menu = open(2);
		SaveSlot valid = adapter(menu).getSlot(0);
		assertTrue(valid.valid);
		assertEquals(3725, valid.playedSeconds);
		assertEquals("r1.2.3.4a", valid.recordedVersion);
		// The size line uses megabytes rounded to two places: 196692 bytes / 1048576 ≈ 0.19.
		assertTrue(text(row(menu, 0), R.id.save_info).startsWith("Played: 1:2:5\nSize: 0.19MB\n"));
		// The 0xF800 colour written into the first screen must decode to opaque red in the top
		// preview bitmap.
		assertEquals(0xFFFF0000, valid.topImage.getPixel(10, 10));
		assertFalse(adapter(menu).getSlot(1).valid);
		// Slot 1 is too short for a header. Slot 2 has flags 0x21 but a payload of 5 that does not
		// match its 196624 bytes after the header.
		assertFalse(adapter(menu).getSlot(2).valid);
		// Without the size flag any file longer than the header counts, and no play time is read
		assertTrue(adapter(menu).getSlot(3).valid);
		assertEquals(0, adapter(menu).getSlot(3).playedSeconds);
		// Slot 4 was written with BIOS type 1. It still counts as valid; only the BIOS check below
		// tells it apart.
		assertTrue(adapter(menu).getSlot(4).valid);

		// A state made with another BIOS set is not offered
		assertTrue(StateMenu.matchesBios(slotFile(0)));
		assertFalse(StateMenu.matchesBios(slotFile(4)));
		// A file that does not exist never matches.
		assertFalse(StateMenu.matchesBios(new File(Settings2.systemPath, "none.dss")));
		File system = new File(Settings2.systemPath, "system");
		system.mkdirs();
		new File(system, "drastic_bios_arm7.bin").createNewFile();
		new File(system, "drastic_bios_arm9.bin").createNewFile();
		// BiosChecker sets bit 1 for bios7.bin and bit 2 for bios9.bin. The drastic_bios files
		// alone give 0, so 1 and 2 can combine to 3.
		assertEquals(0, BiosChecker.getBiosFlags());
		new File(system, "bios7.bin").createNewFile();
		assertEquals(1, BiosChecker.getBiosFlags());
		new File(system, "bios9.bin").createNewFile();
		assertEquals(3, BiosChecker.getBiosFlags());
		new File(system, "bios7.bin").delete();
		assertEquals(2, BiosChecker.getBiosFlags());
	}
}
