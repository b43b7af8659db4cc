/*
 * Opens the Cheats activity on generated ROMs and checks the cheat list built from a usrcheat.dat.
 * Before each test, that file is copied from the app's assets into a temporary system folder. The
 * activity gets the ROM path as GAMEPATH, and groups and entries are read through its
 * ExpandableListView's adapter. One test clicks entries and checks the one-at-a-time rule, the
 * toast, the codes the core reports, and that the choices survive reopening. The other checks the
 * folders found for one ROM and that none are found for a ROM with the same game code but another
 * title.
 */
package com.aldetro.drastic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.TestRoms;
import com.aldetro.drastic.data.Settings2;

import java.io.File;
import java.io.FileOutputStream;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheatsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;

	@Before
	public void setUp() throws Exception {
		// The core keeps its enabled cheats until released
		DraSticJNI.releaseSystem();
		app = RuntimeEnvironment.getApplication();
		Settings2.load(app);
		// systemPath must point at the temporary folder before the copy, because the copy's target
		// file is built from it.
		Settings2.systemPath = tmp.newFolder("systemfolder").getPath();
		DebugLog.copyStream(app.getAssets().open("usrcheat.dat"), new FileOutputStream(Settings2.systemPath + "/usrcheat.dat"));
	}

	@After
	public void tearDown() {
		// Released again after each test so that cheats enabled here don't carry over into the
		// next test through the core.
		DraSticJNI.releaseSystem();
	}

	private ActivityController<Cheats> open(File rom) {
		Intent intent = new Intent(app, Cheats.class).putExtra("GAMEPATH", rom.getPath());
		// setup() takes the activity through create, start and resume, so the list is already
		// filled when this returns.
		return Robolectric.buildActivity(Cheats.class, intent).setup();
	}

	private static ExpandableListView list(Cheats cheats) {
		return (ExpandableListView) cheats.findViewById(R.id.cheat_list);
	}

	private static CheatEntry cheat(Cheats cheats, int group, int child) {
		// Group 0 is the folder and group 1 holds the cheats in no folder, as the database test
		// below checks.
		return (CheatEntry) list(cheats).getExpandableListAdapter().getChild(group, child);
	}

	private static void click(Cheats cheats, int group, int child) {
		ExpandableListView list = list(cheats);
		// performItemClick needs the flat position, which also counts group rows, so the packed
		// group and child position is converted first.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(list.getExpandableListAdapter().getChildView(group, child, false, null, list), flat, child);
	}

	@Test
	public void oneAtATimeFolderSwitchesOthersOffTellsCoreAndKeepsChoices() throws Exception {
		File rom = TestRoms.writeRom(new File(tmp.getRoot(), "roms/test.nds"), "TEST", "Test Game");
		ActivityController<Cheats> controller = open(rom);
		Cheats cheats = controller.get();
		String nine = cheat(cheats, 0, 0).code;
		String ninetyNine = cheat(cheats, 0, 1).code;
		String money = cheat(cheats, 1, 0).code;

		// The first click in an empty folder enables its entry without any toast.
		click(cheats, 0, 0);
		assertTrue(cheat(cheats, 0, 0).enabled);
		assertEquals(0, ShadowToast.shownToastCount());
		// Enabling a second entry of the same folder switches the first one off and announces it
		// with a toast.
		click(cheats, 0, 1);
		assertFalse(cheat(cheats, 0, 0).enabled);
		assertTrue(cheat(cheats, 0, 1).enabled);
		assertEquals(app.getString(R.string.str_gm_cheats_ondisabled), ShadowToast.getTextOfLatestToast());
		// Cheats in no folder are independent
		click(cheats, 1, 0);
		assertTrue(cheat(cheats, 0, 1).enabled);
		assertTrue(cheat(cheats, 1, 0).enabled);
		// The count is still 1, so enabling a cheat outside the folder shows no toast.
		assertEquals(1, ShadowToast.shownToastCount());

		// The core's info string lists only enabled codes, so the code that was switched off must
		// be missing from it.
		String info = DraSticJNI.getInfoString();
		assertTrue(info, info.contains(ninetyNine));
		assertTrue(info, info.contains(money));
		assertFalse(info, info.contains(nine));

		// The activity is destroyed and reopened, so the states below must come from what was
		// stored, not from the old activity.
		controller.pause().stop().destroy();
		cheats = open(rom).get();
		assertFalse(cheat(cheats, 0, 0).enabled);
		assertTrue(cheat(cheats, 0, 1).enabled);
		assertTrue(cheat(cheats, 1, 0).enabled);
	}

	@Test
	public void databaseGivesTheGamesFoldersAndNothingForAnotherGame() throws Exception {
		File rom = TestRoms.writeRom(new File(tmp.getRoot(), "roms/test.nds"), "TEST", "Test Game");
		ExpandableListAdapter adapter = list(open(rom).get()).getExpandableListAdapter();
		// The database gives this ROM exactly two groups: the "Lives" folder with two entries, and
		// a locked group for the loose cheat.
		assertEquals(2, adapter.getGroupCount());
		CheatGroup folder = (CheatGroup) adapter.getGroup(0);
		assertEquals("Lives", folder.name);
		assertFalse(folder.locked);
		assertEquals(2, folder.entries.size());
		assertEquals("99 lives", folder.entries.get(1).name);
		assertEquals("02000000 00000063", folder.entries.get(1).code);
		CheatGroup loose = (CheatGroup) adapter.getGroup(1);
		assertTrue(loose.locked);
		assertEquals("Max money", loose.entries.get(0).name);
		assertEquals(0, ShadowToast.shownToastCount());

		// Same game code, another header CRC
		File other = TestRoms.writeRom(new File(tmp.getRoot(), "roms/other.nds"), "TEST", "Other Game");
		// The other title changes the header bytes and so the header CRC. The database has nothing
		// for that ROM, and a toast says there are no cheats.
		assertEquals(0, list(open(other).get()).getExpandableListAdapter().getGroupCount());
		assertEquals(app.getString(R.string.str_cheats_none), ShadowToast.getTextOfLatestToast());
	}
}
