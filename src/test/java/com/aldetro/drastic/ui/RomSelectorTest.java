/*
 * Drives the ROM picker activity under Robolectric against a temporary folder of generated ROMs.
 * It checks folder browsing, the recent list, the detail pane, the result handed back to the
 * caller, shortcuts, controller keys, the scan and icon-cache activities, and banner parsing.
 * setUp builds the same tree for every test and clears the picker's static state. open() then
 * starts a fresh picker on that tree, and the pick and click helpers act on it and drain the main
 * looper so posted work has run before any assertion. A test that has finished the picker opens a
 * new one before going on.
 */
package com.aldetro.drastic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.DraSticActivity;
import com.aldetro.drastic.TestRoms;
import com.aldetro.drastic.data.Settings2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RomSelectorTest {
	/**
	 * A fresh folder per test holds both the system folder and the ROM tree, so saves and ROMs
	 * written by one test never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private String base;
	private File alpha;
	/**
	 * Opaque magenta as an ARGB int; icon pixels taken from the generated ROMs are compared
	 * against it.
	 */
	private static final int MAGENTA = 0xFFFF00FF;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Settings are loaded first, so the system path assigned on the next line overrides
		// whatever was loaded.
		Settings2.load(app);
		Settings2.systemPath = tmp.newFolder("systemfolder").getPath();
		// Sets StateMenu's private static BIOS type to -1 by reflection, and the next two lines
		// null the picker's static entries and list state, because statics outlive an activity and
		// would otherwise carry one test's values into the next.
		Field bios = StateMenu.class.getDeclaredField("savestateBiosType");
		bios.setAccessible(true);
		bios.setInt(null, -1);
		RomSelector.romEntries = null;
		RomSelector.listState = null;
		// Canonical, so base has the same form as the currentPath values the browse test compares
		// it with.
		File roms = tmp.newFolder("roms").getCanonicalFile();
		base = roms.getPath();
		alpha = TestRoms.writeRom(new File(roms, "a.nds"), "AAAA", "Alpha");
		TestRoms.writeRom(new File(roms, "b_dir/x.nds"), "BBBB", "Beta");
		// notes.txt and bad.nds are 600 zero bytes each; neither shows in the folder listing, but
		// bad.nds can still be reached through the recent list.
		write(new File(roms, "notes.txt"), 600);
		write(new File(roms, "bad.nds"), 600);
	}

	private static void write(File f, int size) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
	}

	/** A state file with a whole payload (flags bit 0), BIOS type 0, or one cut short. */
	private void state(String game, int slot, boolean whole) throws Exception {
		// The path is <systemPath>/savestates/<game>_<slot>.dss, where game is the ROM's file name
		// without its extension.
		File f = new File(Settings2.systemPath + "/savestates/" + game + "_" + slot + ".dss");
		f.getParentFile().mkdirs();
		// The buffer starts zeroed, so all other header fields are 0. The length at 64 is either
		// 16, exactly the bytes after the 68-byte header, or 400, more than the file holds.
		ByteBuffer b = ByteBuffer.allocate(68 + 16).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(36, 1).putInt(64, whole ? 16 : 400);
		Files.write(f.toPath(), b.array());
	}

	private RomSelector open() {
		// setup() runs create, start and resume, and idling the main looper then runs anything
		// those steps posted.
		Intent intent = new Intent(app, RomSelector.class).putExtra("BASEPATH", base);
		RomSelector sel = Robolectric.buildActivity(RomSelector.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return sel;
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.romlist);
	}

	/**
	 * Names come straight from the adapter rather than from child views, so rows not yet laid out
	 * still count.
	 */
	private static List<String> names(Activity a) {
		RomListAdapter adapter = (RomListAdapter) list(a).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(adapter.getFileName(i));
		}
		return names;
	}

	private static void pick(Activity a, String name) {
		// Passes no view, only the position found by name.
		list(a).performItemClick(null, names(a).indexOf(name), 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The picker must be finishing with result code 4101 and carry GAMEPATH and LOADSLOT. The
	 * default of -99 makes a missing LOADSLOT fail instead of passing as -1, the new-game slot.
	 */
	private static Intent result(RomSelector sel, int slot, String path) {
		ShadowActivity s = shadowOf(sel);
		assertTrue(sel.isFinishing());
		assertEquals(4101, s.getResultCode());
		assertEquals(path, s.getResultIntent().getStringExtra("GAMEPATH"));
		assertEquals(slot, s.getResultIntent().getIntExtra("LOADSLOT", -99));
		return s.getResultIntent();
	}

	@Test
	public void browsesFoldersThenRoms() throws Exception {
		RomSelector sel = open();
		// The parent entry comes first, then folders, then ROMs; notes.txt and bad.nds from setUp
		// are left out.
		assertEquals(Arrays.asList("..", "b_dir", "a.nds"), names(sel));
		pick(sel, "b_dir");
		assertEquals(base + "/b_dir", RomSelector.currentPath);
		assertEquals(Arrays.asList("..", "x.nds"), names(sel));
		pick(sel, "..");
		assertEquals(base, RomSelector.currentPath);
		assertEquals(Arrays.asList("..", "b_dir", "a.nds"), names(sel));
	}

	@Test
	public void recentListsLastPlayedFromAnyFolder() throws Exception {
		// With no last game stored yet, the Recent button starts disabled.
		assertFalse(open().findViewById(R.id.btn_rom_recent).isEnabled());
		File gamma = TestRoms.writeRom(new File(tmp.getRoot(), "elsewhere/c.nds"), "CCCC", "Gamma");
		// Stored oldest first, and gone.nds does not exist, so the Recent list later shows only
		// c.nds and then a.nds, newest first.
		Settings2.setLastGamePath(tmp.getRoot() + "/gone.nds");
		Settings2.setLastGamePath(alpha.getPath());
		Settings2.setLastGamePath(gamma.getPath());
		RomSelector sel = open();
		// A recent ROM is highlighted in the folder listing
		assertEquals(0xFFCC0000, ((TextView) list(sel).getChildAt(2).findViewById(R.id.text)).getCurrentTextColor());
		// Browsing into b_dir before switching to Recent shows that c.nds, which lives under
		// elsewhere, still appears.
		pick(sel, "b_dir");
		click(sel, R.id.btn_rom_recent);
		assertEquals(Arrays.asList("c.nds", "a.nds"), names(sel));
		// All shows the folder browsed to, not the first one
		click(sel, R.id.btn_rom_all);
		assertEquals(Arrays.asList("..", "x.nds"), names(sel));
		click(sel, R.id.btn_rom_recent);
		pick(sel, "c.nds");
		// Child 1 of the switcher is the detail pane and child 0 the list.
		assertEquals(1, sel.detailSwitcher.getDisplayedChild());
		assertEquals("Gamma\nTest Maker", ((TextView) sel.findViewById(R.id.game_detail_title)).getText().toString());
		click(sel, R.id.rom_newgame);
		// A new game hands back slot -1.
		result(sel, -1, gamma.getPath());
	}

	@Test
	public void detailShowsBannerAndSaves() throws Exception {
		// a gets a whole save in slot 3, and x gets a cut-short one in slot 2.
		state("a", 3, true);
		state("x", 2, false);
		RomSelector sel = open();
		pick(sel, "a.nds");
		assertEquals(1, sel.detailSwitcher.getDisplayedChild());
		Bitmap icon = ((BitmapDrawable) ((android.widget.ImageView) sel.findViewById(R.id.game_detail_img)).getDrawable()).getBitmap();
		assertEquals(MAGENTA, icon.getPixel(5, 5));
		assertEquals("Alpha\nTest Maker", ((TextView) sel.findViewById(R.id.game_detail_title)).getText().toString());
		assertTrue(sel.findViewById(R.id.rom_continue).isEnabled());
		assertTrue(sel.findViewById(R.id.rom_loadstate).isEnabled());
		click(sel, R.id.btn_settings_back_romdetail);
		pick(sel, "b_dir");
		pick(sel, "x.nds");
		// x's only save is cut short, so neither Continue nor Load state is enabled.
		assertFalse(sel.findViewById(R.id.rom_continue).isEnabled());
		assertFalse(sel.findViewById(R.id.rom_loadstate).isEnabled());
	}

	@Test
	public void startsNewContinuedOrLoadedGame() throws Exception {
		state("a", 3, true);
		RomSelector sel = open();
		pick(sel, "a.nds");
		click(sel, R.id.rom_newgame);
		result(sel, -1, alpha.getPath());
		sel = open();
		pick(sel, "a.nds");
		// Continue hands back slot 3, the only save for a.
		click(sel, R.id.rom_continue);
		result(sel, 3, alpha.getPath());
		sel = open();
		pick(sel, "a.nds");
		// Load state does not finish the picker; it starts StateMenu for a result with request
		// code 3 and SAVEMENUTYPE 0.
		click(sel, R.id.rom_loadstate);
		ShadowActivity.IntentForResult started = shadowOf(sel).getNextStartedActivityForResult();
		assertEquals(StateMenu.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(3, started.requestCode);
		assertEquals(alpha.getPath(), started.intent.getStringExtra("GAMEPATH"));
		assertEquals(0, started.intent.getIntExtra("SAVEMENUTYPE", -1));
		assertFalse(sel.isFinishing());
		// Once StateMenu replies with 4102 and slot 5, the picker finishes with that slot.
		shadowOf(sel).receiveResult(started.intent, 4102, new Intent().putExtra("LOADSLOT", 5));
		result(sel, 5, alpha.getPath());
	}

	@Test
	public void badRomsAreRefused() throws Exception {
		// A ROM whose secure area is still encrypted, with no real BIOS to decrypt it
		File enc = TestRoms.writeRom(new File(base, "enc.nds"), "EEEE", "Enc");
		// Writes 0x4000 little-endian at header offset 0x20, then places the marker at file offset
		// 0x4000, where that field points.
		RandomAccessFile f = new RandomAccessFile(enc, "rw");
		f.seek(0x20);
		f.write(new byte[] {0, 0x40, 0, 0});
		byte[] h = new byte[0x15E];
		f.seek(0);
		f.readFully(h);
		// CRC-16 with reflected polynomial 0xA001 and start value 0xFFFF over the first 0x15E
		// header bytes, stored low byte first at 0x15E, so the checksum matches the header as
		// edited at 0x20.
		int crc = 0xFFFF;
		for (byte b : h) {
			crc ^= b & 0xFF;
			for (int k = 0; k < 8; k++) {
				crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xA001 : crc >>> 1;
			}
		}
		f.seek(0x15E);
		f.write(new byte[] {(byte) crc, (byte) (crc >> 8)});
		f.seek(0x4000);
		f.write("encryObj".getBytes());
		f.close();
		// A zip of 600 zero bytes, refused with the archive message.
		write(new File(base, "pack.zip"), 600);
		// Stored oldest first, so the Recent list reads bad.nds, enc.nds, pack.zip.
		Settings2.setLastGamePath(base + "/pack.zip");
		Settings2.setLastGamePath(enc.getPath());
		Settings2.setLastGamePath(base + "/bad.nds");
		RomSelector sel = open();
		click(sel, R.id.btn_rom_recent);
		// bad.nds gets only a toast, while the other two raise a dialog that the positive button
		// closes; none of the three finishes the picker.
		pick(sel, "bad.nds");
		click(sel, R.id.rom_newgame);
		assertEquals(app.getString(R.string.str_err_badrom), ShadowToast.getTextOfLatestToast());
		String[] messages = {app.getString(R.string.str_picker_encrypted), app.getString(R.string.str_picker_archive)};
		for (int i = 0; i < 2; i++) {
			// Goes back to the list before each pick, since a refusal leaves the detail pane
			// showing.
			click(sel, R.id.btn_settings_back_romdetail);
			pick(sel, i == 0 ? "enc.nds" : "pack.zip");
			click(sel, R.id.rom_newgame);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(messages[i], shadowOf(dialog).getMessage().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());
		}
		assertFalse(sel.isFinishing());
	}

	@Test
	public void shortcutCarriesPathAndIcon() throws Exception {
		RomSelector sel = open();
		pick(sel, "a.nds");
		click(sel, R.id.rom_shortcut);
		// The shortcut goes out as a launcher broadcast. Its inner intent opens DraSticActivity on
		// the ROM, its name is the file name without ".nds", and its icon is sized to the platform
		// app icon with magenta at the centre.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent shortcut = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		Intent game = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(DraSticActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(alpha.getPath(), game.getStringExtra("GAMEPATH"));
		assertEquals("a", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Bitmap icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		int size = (int) app.getResources().getDimension(android.R.dimen.app_icon_size);
		assertEquals(size, icon.getWidth());
		assertEquals(MAGENTA, icon.getPixel(size / 2, size / 2));
	}

	@Test
	public void controllerBLeavesDetailThenPicker() throws Exception {
		RomSelector sel = open();
		pick(sel, "a.nds");
		for (int i = 0; i < 2; i++) {
			assertFalse(sel.isFinishing());
			// 97 is Android's KEYCODE_BUTTON_B, sent as a press and release pair. The first pass
			// closes the detail pane, and the second, with the list showing, finishes the picker
			// as cancelled.
			sel.onKeyEvent(new com.bda.controller.KeyEvent(0, 97));
			sel.onKeyEvent(new com.bda.controller.KeyEvent(1, 97));
			assertEquals(0, sel.detailSwitcher.getDisplayedChild());
		}
		assertTrue(sel.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(sel).getResultCode());
	}

	private static void waitFinished(Activity a) throws Exception {
		// These activities finish after work that setup() does not wait for, so this polls every
		// 10 ms, up to 500 times (about 5 s), and then asserts.
		for (int i = 0; i < 500 && !a.isFinishing(); i++) {
			Thread.sleep(10);
		}
		assertTrue(a.isFinishing());
	}

	@Test
	public void scanFindsRomFolderAndCachesIcons() throws Exception {
		// The system folder and the dot-folder are passed over, so the scan settles on games/nds
		// as the ROM folder.
		File ext = Environment.getExternalStorageDirectory();
		Settings2.systemPath = new File(ext, "systemfolder").getPath();
		TestRoms.writeRom(new File(ext, "systemfolder/sys.nds"), "SSSS", "Sys");
		TestRoms.writeRom(new File(ext, ".hidden/h.nds"), "HHHH", "Hidden");
		File z = TestRoms.writeRom(new File(ext, "games/nds/z.nds"), "ZZZZ", "Zeta");
		waitFinished(Robolectric.buildActivity(RomScanActivity.class).setup().get());
		assertEquals(z.getParent(), Settings2.romPath);
		Intent intent = new Intent(app, IconCacheActivity.class).putExtra("BASEPATH", Settings2.romPath);
		waitFinished(Robolectric.buildActivity(IconCacheActivity.class, intent).setup().get());
		// Two entries, with z.nds second; its title and icon come from the ROM banner.
		assertEquals(2, RomSelector.romEntries.length);
		assertEquals("z.nds", RomSelector.romEntries[1].fileName);
		assertEquals("Zeta\nTest Maker", RomSelector.romEntries[1].title);
		assertEquals(MAGENTA, RomSelector.romEntries[1].icon.getPixel(0, 0));
	}

	@Test
	public void loadRomInfoReadsTilesAndRefusesTruncated() throws Exception {
		// Tile 1 (x 8-15), row 0: the left pixel of its first byte is transparent colour 0
		RandomAccessFile f = new RandomAccessFile(alpha, "rw");
		// Icon pixels start 0x20 into the banner, 4 bits each, in 8×8 tiles of 32 bytes, so +32 is
		// the first byte of tile 1. The low nibble is the left pixel, so 0x10 puts colour 0 at x 8
		// and colour 1 at x 9.
		f.seek(TestRoms.BANNER_OFFSET + 0x20 + 32);
		f.write(0x10);
		f.close();
		RomEntry e = new RomEntry();
		assertTrue(RomSelector.loadRomInfo(alpha.getPath(), e));
		assertEquals(32, e.icon.getWidth());
		assertEquals(0, e.icon.getPixel(8, 0));
		assertEquals(MAGENTA, e.icon.getPixel(9, 0));
		assertEquals(MAGENTA, e.icon.getPixel(8, 1));
		assertEquals(MAGENTA, e.icon.getPixel(0, 0));
		assertEquals("Alpha\nTest Maker", e.title);
		File cut = new File(base, "cut.nds");
		// Keeps the file only to 0x100 bytes past the banner start, so the banner is incomplete;
		// loadRomInfo must return false and leave the icon null.
		Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(alpha.toPath()), TestRoms.BANNER_OFFSET + 0x100));
		RomEntry c = new RomEntry();
		assertFalse(RomSelector.loadRomInfo(cut.getPath(), c));
		assertNull(c.icon);
	}
}
