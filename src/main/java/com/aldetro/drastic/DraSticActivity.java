/*
 * Runs the main menu: it lays out a scaled column of menu buttons, prepares a data folder on
 * external storage from bundled assets, and launches the emulator activity with a game path and
 * savestate slot. findLatestSaveSlot finds the newest valid savestate of the last game, and that
 * result enables or disables the continue button. Touch clicks, key events (remapped in
 * dispatchKeyEvent, then handled by onKey) and the external controller's key and axis callbacks
 * all move one shared selectedIndex over menuButtons. onActivityResult chains the screens by
 * request code: 17 opens the icon cache, its return (19) opens the ROM selector, its return (2)
 * may show first-game help (8), and then the emulator starts (6).
 */
package com.aldetro.drastic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.NewAldetro.FreeDraStic.R;
import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.aldetro.drastic.data.Settings2;
import com.aldetro.drastic.ui.ContextHelp;
import com.aldetro.drastic.ui.DebugLog;
import com.aldetro.drastic.ui.DisplaySize;
import com.aldetro.drastic.ui.IconCacheActivity;
import com.aldetro.drastic.ui.RomSelector;
import com.aldetro.drastic.ui.StateMenu;
import com.aldetro.drastic.ui.layoutdefaults.KeyMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DraSticActivity extends Activity implements View.OnKeyListener, ControllerListener {
	
	public static int mLicError = -1;
		
	/**
	 * Newest valid slot for Settings2.lastGamePath, or -1 when there is none; refreshed on the
	 * first layout and on each regain of window focus, and it decides whether continue is enabled.
	 */
	int latestSaveSlot = 0;
	
	/**
	 * Read from the launching intent in onCreate; when it is non-null the background is painted
	 * black.
	 */
	String gamePath = null;
	
	/**
	 * Static, so the low-memory dialog shows at most once per process, not once per activity
	 * instance.
	 */
	public static boolean lowMemoryWarned = false;
	
	final void licenseCheck() {
		licenseChecker.a(licenseCallback);
	}
	
	/**
	 * Holds the slot picked in the ROM selector while the first-game help screen is open; request
	 * code 8 reads it to start the emulator.
	 */
	private static int pendingLoadSlot = -1;
	
	/**
	 * Returns null if inflating or laying out throws, and onCreate then finishes the activity.
	 */
	private RelativeLayout inflateLayout(int w, int h) {
		RelativeLayout rel = null;
		
		try {
			rel = (RelativeLayout)getLayoutInflater().inflate(R.layout.activity_drastic, null, false);
			layoutButtons(rel, w, h, false);
		} catch (Exception e) {}
		
		return rel;
	}
	
	
	
	/**
	 * With realloc false it inflates the five buttons, wires their listeners and adds them to rel;
	 * with realloc true it only recomputes layout params for the buttons already added. Either way
	 * selectedIndex ends at -1, so any keyboard highlight is cleared.
	 */
	private void layoutButtons(RelativeLayout rel, int w, int h, boolean realloc) {
		try {
			if (!realloc) {
				continueButton = (Button)getLayoutInflater().inflate(R.layout.layout_btn_continue, null, false);
				exitButton = (Button)getLayoutInflater().inflate(R.layout.layout_btn_exit, null, false);
				newGameButton = (Button)getLayoutInflater().inflate(R.layout.layout_btn_newgame, null, false);
				optionsButton = (Button)getLayoutInflater().inflate(R.layout.layout_btn_options, null, false);
				helpButton = (Button)getLayoutInflater().inflate(R.layout.layout_btn_help, null, false);
				loadingImage = (ImageView)rel.findViewById(R.id.main_loading);
				
				// The array order is the keyboard order used by moveSelection and by the index
				// checks in onKey: 0 continue, 1 new game, 2 options, 3 exit. The help button is
				// not in it, so it can only be reached by touch.
				menuButtons = new Button[4];
				menuButtons[0] = continueButton;
				menuButtons[1] = newGameButton;
				menuButtons[2] = optionsButton;
				menuButtons[3] = exitButton;
				
				// Must run before setEnabled below, which reads the slot to gate the continue
				// button.
				latestSaveSlot = findLatestSaveSlot(Settings2.lastGamePath);
				
				continueButton.setOnClickListener(new LaunchGameClickListener(this));
				exitButton.setOnClickListener(new FinishClickListener(this, this));
				optionsButton.setOnClickListener(new OpenSettingsClickListener(this, this));
				helpButton.setOnClickListener(new OpenHelpClickListener(this, this));
				newGameButton.setOnClickListener(new ScanOrIconCacheClickListener(this, this));
			}
			
			continueButton.setEnabled(latestSaveSlot >= 0);
			
			// Positions are defined on an 800x480 reference screen and scaled per axis. Example at
			// 1600x960: both scales are 2.0, so buttons are 676x104 and the column starts 472 from
			// the left and 376 from the top.
			float scale_x = ((float)w / 800.0f);
			float scale_y = ((float)h / 480.0f);
			float rel_x = 236.0f;
			float rel_y = 188.0f;
			
			// Portrait uses a 480x800 reference and a different anchor. Example at 720x1280:
			// scale_x 1.5, scale_y 1.6, giving 507x83 buttons at left 111 and top 694.
			if (w < h) {
				scale_x = ((float)w / 480.0f);
				scale_y = ((float)h / 800.0f);
				rel_x = 74.0f;
				rel_y = 434.0f;
			}
			
			int bw = (int)(338.0f * scale_x);
			int bh = (int)(52.0f * scale_y);
			int left_margin = (int)(rel_x * scale_x);
			int top_margin = (int)(rel_y * scale_y);
			
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(bw, bh);
			RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(bw, bh);
			RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(bw, bh);
			RelativeLayout.LayoutParams rlp4 = new RelativeLayout.LayoutParams(bw, bh);
			// Both sides of the help button use scale_x, so it stays square even when the two
			// scales differ.
			RelativeLayout.LayoutParams rlp5 = new RelativeLayout.LayoutParams((int)(40.0f * scale_x), (int)(40.0f * scale_x));			
			RelativeLayout.LayoutParams rlpl = new RelativeLayout.LayoutParams(bw, bh);
			
			// The loading image sits in the second row, over the spot new game takes once shown.
			rlpl.topMargin = bh + 1 + top_margin;
			rlpl.leftMargin = left_margin;
			loadingImage.setLayoutParams(rlpl);
			
			rlp.topMargin = top_margin;
			rlp3.topMargin = bh + 1 + top_margin;
			// Rows are stacked with a 1 px gap: row n starts at top_margin + n*(bh+1). The
			// on-screen order continue, new game, options, exit matches the menuButtons indices.
			rlp4.topMargin = (2 * (bh + 1)) + top_margin;
			rlp2.topMargin = (3 * (bh + 1)) + top_margin;
			
			rlp.leftMargin = left_margin;
			rlp3.leftMargin = left_margin;
			rlp4.leftMargin = left_margin;
			rlp2.leftMargin = left_margin;
			
			// The help button sits 50 reference units in from the right edge and 18 down, both
			// scaled by x. At width 1600 that is left 1500, top 36.
			rlp5.leftMargin = w - (int)(50.0f * scale_x);
			rlp5.topMargin = (int)(18.0f * scale_x);
			
			// A view that already has a parent cannot be added again, so a relayout must only swap
			// params.
			if (realloc) {	
				continueButton.setLayoutParams(rlp);
				newGameButton.setLayoutParams(rlp3);
				optionsButton.setLayoutParams(rlp4);
				exitButton.setLayoutParams(rlp2);
				helpButton.setLayoutParams(rlp5);
			} else {
				rel.addView(continueButton, rlp);
				rel.addView(newGameButton, rlp3);
				rel.addView(optionsButton, rlp4);
				rel.addView(exitButton, rlp2);
				rel.addView(helpButton, rlp5);
			}
		} catch (Exception e) {}
		
		// Runs even when the block above throws.
		selectedIndex = -1;
	}
	
	/**
	 * Does nothing for a null path. Request code 6 lets onActivityResult close this menu when the
	 * emulator returns result 4105.
	 */
	final void startEmulator(String gamepath, int loadslot) {
		
		if (gamepath != null) { 
		
			Intent intent = new Intent(DraSticActivity.this, DraSticEmuActivity.class);
			intent.putExtra("GAMEPATH", gamepath);
			intent.putExtra("LOADSLOT", loadslot);
			
			startActivityForResult(intent, 6);
			
		}
	}
	
	
	
	
	/**
	 * Returns -1 when the system path is unset, the game path is empty or missing, or there is no
	 * savestates folder. A candidate file must exist and pass both StateMenu.matchesBios and
	 * DebugLog.checkStateFile; among those, the one with the strictly latest modification time
	 * wins.
	 */
	public static int findLatestSaveSlot(String gamepath) {
		int slot = -1;
		
		if (Settings2.systemPath != null && gamepath != null && gamepath.length() > 0) {
			File f2 = new File(gamepath);
			
			if (f2 != null && f2.exists()) {
				long last_modified = 0;
				File f0 = new File(Settings2.systemPath + "/savestates");
				// The prefix keeps the leading slash and drops the extension, if the name has one.
				// For example, "/roms/game.nds" gives "/game_", so the files checked are
				// "<systemPath>/savestates//game_<n>.dss".
				String gp_prefix = gamepath.replaceFirst("\\.[^./]*$", "").substring(gamepath.lastIndexOf("/")) + "_";
				
				if (f0 != null && f0.exists()) {
					// Slots 0 to 7 are tried in order with a strict comparison, so on equal
					// timestamps the lower slot is kept.
					for (int i = 0; i < 8; i++) {
						File f1 = new File(f0.getAbsolutePath() + "/" + gp_prefix + i + ".dss");
						if (f1 != null && f1.exists() && StateMenu.matchesBios(f1) && DebugLog.checkStateFile(f1)) {
							if (f1.lastModified() > last_modified) {
								last_modified = f1.lastModified();
								slot = i;
							}
						}
					}
					
					// Slots 9 and 8 are tested one after another after the loop, 9 first, so on a
					// tie between them 9 is kept.
					File f1a = new File(f0.getAbsolutePath() + "/" + gp_prefix + "9.dss");
					
					if (f1a != null && f1a.exists() && f1a.lastModified() > last_modified && StateMenu.matchesBios(f1a) && DebugLog.checkStateFile(f1a)) {
						last_modified = f1a.lastModified();
						slot = 9;
					}
					
					
					f1a = new File(f0.getAbsolutePath() + "/" + gp_prefix + "8.dss");
					
					if (f1a != null && f1a.exists() && f1a.lastModified() > last_modified && StateMenu.matchesBios(f1a) && DebugLog.checkStateFile(f1a)) {
						last_modified = f1a.lastModified();
						slot = 8;
					}
				} 
			}
		}
		
		return slot;
	}
	
	
	/**
	 * The builder is made on the calling thread, but the dialog is shown by a runnable posted to
	 * handler, which onCreate creates on the main thread.
	 */
	void showErrorDialog(int err) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		handler.post(new LicenseErrorDialogRunnable(this, err, builder, this));
	}
	
	/**
	 * The dialog cannot be cancelled; with finish true its OK button also closes the activity.
	 */
	private void showErrorMessage(String error, boolean finish) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(error).setCancelable(false);
		if (finish) {
			builder.setNeutralButton("OK", new DismissAndFinishDialogListener(this));
		} else {
			builder.setNeutralButton("OK", new DismissDialogListener(this));
		}
		builder.create().show();
	}
	
	/**
	 * The GAMEPATH extra wins; the intent's data URI path is used only when that extra is absent.
	 * A path naming no existing file gives null, and so does a null path, since new File(null)
	 * throws and the exception is swallowed.
	 */
	private String getGamePathFromIntent() {
		String gamepath = null;
		
		try {
			if (this.getIntent().getExtras() != null) {
				gamepath = this.getIntent().getExtras().getString("GAMEPATH");
			}
			
			if (gamepath == null && this.getIntent().getData() != null) {
				gamepath = this.getIntent().getData().getPath();
				
				DebugLog.log("Data: " + gamepath);
			}
			
			if (!new File(gamepath).exists()) gamepath = null;
		} catch (Exception e) {}
		
		return gamepath;
	}
	
	
	/**
	 * -1 means nothing is highlighted; layoutButtons sets it to -1 during onCreate.
	 */
	private int selectedIndex = 0;
	
	/**
	 * Wraps at both ends. Example with continue disabled: from 1 with dir -1 the index becomes 0,
	 * is skipped and lands on 3; from 3 with dir +1 it wraps to 0 and lands on 1. The highlight is
	 * drawn through setPressed on each button.
	 */
	private void moveSelection(int dir) {
		selectedIndex += dir;
		
		if (selectedIndex < 0) selectedIndex = menuButtons.length - 1;
		if (selectedIndex >= menuButtons.length) selectedIndex = 0;
		
		// The continue button is skipped while it is disabled: up from new game wraps to the end
		if (selectedIndex == 0 && !continueButton.isEnabled()) selectedIndex = dir < 0 ? menuButtons.length - 1 : 1;
		
		for (int i = 0; i < menuButtons.length; i++) {
			menuButtons[i].setPressed(i == selectedIndex);
		}
	}
	
	/**
	 * Resumes from the latest savestate when one exists. If Settings2.autoResume is off, it asks
	 * first; otherwise it starts a fresh boot with slot -1.
	 */
	void loadGame(String gamepath) {
	
		try {
			if (gamepath != null) {
				int slot = findLatestSaveSlot(gamepath);
				
				// With a savestate and autoResume off, a dialog asks first: Yes hands over both
				// path and slot, No hands over only the path. Any exception here is swallowed.
				if (slot >= 0) {
					if (Settings2.autoResume) {
						Settings2.setLastGamePath(gamepath);
												
						startEmulator(gamepath, slot);
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(getResources().getString(R.string.str_menu_loadorresume)).setCancelable(true).setPositiveButton("Yes", new ApplyPathModeDialogListener(this, gamepath, slot)).setNegativeButton("No", new ApplyPathDialogListener(this, gamepath));
						AlertDialog alert = builder.create();
						alert.show();
					}
				} else {					
					Settings2.setLastGamePath(gamepath);
					
					startEmulator(gamepath, -1);
				}			
			}
		} catch (Exception e) {}
	
	}
	
	
	/**
	 * deprecate above zero makes the game database get installed: 1 for a freshly created data
	 * folder, 2 when gdb.dat is missing, unreadable or its header differs from the asset's. After
	 * that it installs cheats, controller config, BIOS files and skins where needed, then may
	 * offer to move the folder.
	 */
	final void initDataFiles() {
		int deprecate = 0;
		boolean check = false;
		
		if (Settings2.systemPath == null) {
			// A new folder counts as checked, so the move prompt at the end is skipped on first
			// run.
			Settings2.systemFolderChecked = true;
			
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				Settings2.systemPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DraStic";
				
				try {
					File dir = new File(Settings2.systemPath);
					
					if (!dir.exists()){
						dir.mkdirs();
					}
					
					// Set without testing mkdirs, so a new folder still gets the database install
					// below.
					deprecate = 1;
					check = true;
				} catch (Exception e) {}
			}
			
			if (!check) {
				showErrorMessage(getResources().getString(R.string.str_err_nomount), true);
				return;
			}
			
		} else {
			// The saved folder is gone: each entry under /mnt is searched for a subfolder holding
			// gdb.dat, and the first hit becomes the new system path. listFiles returning null
			// throws here and leaves the path null.
			if (!new File(Settings2.systemPath).exists()) {
				Settings2.systemPath = null;
				
				try {
					for (File f0 : new File("/mnt").listFiles()) {
						File f1 = new File(f0.getAbsolutePath() + "/DraStic/gdb.dat");
						if (f1.exists()) {
							Settings2.systemPath = f1.getParentFile().getAbsolutePath();
							
							this.runOnUiThread(new RootMovedToastRunnable(this));
				
				
							break;
						}
					}
				} catch (Exception e) { Settings2.systemPath = null; }
				
				
				// Settings are saved with the cleared path before the error dialog closes the
				// activity.
				if (Settings2.systemPath == null) {
					Settings2.save(getApplicationContext());
					showErrorMessage(getResources().getString(R.string.str_err_rootpath), true);
					return;
				}
			}
			
			File f = new File(Settings2.systemPath + "/gdb.dat");
			
			if (f.exists()) {
				// Reinstall the database when the installed gdb.dat header differs from the bundled one
				try {
					FileInputStream fin = new FileInputStream(f);
					
					InputStream assetin = getAssets().open("gdb.dat");
					
					// Only the first 8 bytes are compared; a read returning fewer than 8 bytes on
					// either side also counts as a mismatch.
					byte[] buf1 = new byte[8];
					byte[] buf2 = new byte[8];
					
					int i = fin.read(buf1);
					int j = assetin.read(buf2);
					
					if (i == 8 && j == 8) {
						for (i = 0; i < buf1.length; i++) {
							if (buf1[i] != buf2[i]) {
								deprecate = 2;
								break;
							}
						}
					} else {
						deprecate = 2;
					}
										
					fin.close();
					assetin.close();
					
				} catch (Exception e) {
					deprecate = 2;
				}
			} else {
				deprecate = 2;
			}
		}
		
						
		if (deprecate > 0) {
			boolean success = installGameDatabase();
			
			if (!success) {
				// The $path$ placeholder in the message is replaced by the current system path.
				showErrorMessage(getResources().getString(R.string.str_err_install).replace("$path$", Settings2.systemPath), true);
				return;
			}
			
			DebugLog.log("Tried installing new game_database.xml; successful: " + success);
		}
		
		File f = new File(Settings2.systemPath + "/usrcheat.dat");
		if (!f.exists()) {
			boolean success = installUserCheats();
			if (success)
				DebugLog.log("usrcheat.dat successfully installed");
			else
				DebugLog.log("error installing usrcheat.dat");
		}
		
		
		f = new File(Settings2.systemPath + "/config/LC_default.dat");
		
		// A config version below 2 forces a reinstall even when the file exists.
		if (Settings2.controllerConfigVersion < 2 || !f.exists()) {
			installControllerConfig();
		}
		
		File ff = new File(Settings2.systemPath + "/system/drastic_bios_arm7.bin");
		File ff2 = new File(Settings2.systemPath + "/system/drastic_bios_arm9.bin");
		
		// Short-circuit evaluation means installBiosFiles runs only when the version is old or a
		// file is missing. On failure the error dialog is shown but, unlike the database case, the
		// method carries on.
		if ((Settings2.biosVersion < 1 || !ff.exists() || !ff2.exists())
			&& !installBiosFiles()) {
			showErrorMessage(getResources().getString(R.string.str_err_install).replace("$path$", Settings2.systemPath), true);
			DebugLog.log("error installing free bios");
		}
		
		installVirtualControllerSkins();
		
		// Files are deleted before the folder, since File.delete does not remove a non-empty
		// directory.
		try {
			File f2 = new File(Settings2.systemPath + "/virtual_controller/Simple");
			
			if (f2.exists() && f2.isDirectory()) {
				for (File f1 : f2.listFiles()) {
					f1.delete();
				}
				
				f2.delete();
			}
		} catch (Exception e) {}
		
		// Settings loaded from an earlier run leave this false; the move prompt appears when the
		// system path equals the app-specific external files folder, or the internal files folder
		// when external storage gives null.
		if (!Settings2.systemFolderChecked) {			
			File oldfiles = getApplicationContext().getFilesDir();
			File newfiles = getApplicationContext().getExternalFilesDir(null);
			 
			if (newfiles == null) {
				newfiles = oldfiles;
			}
			
			if (newfiles != null && newfiles.getAbsolutePath().equals(Settings2.systemPath)) {
				this.promptMoveSystemFolder();
			}
			
			Settings2.systemFolderChecked = true;
		}		
	}
	
	/**
	 * Copies two assets; with &= the result is true only if every copy reached reports success. An
	 * IOException on opening stops the copying and returns whatever was set so far.
	 */
	private boolean installGameDatabase() {
		boolean success = false;
		
		if (Settings2.systemPath != null) {
			try {
				InputStream in = getAssets().open("game_database.xml");
				OutputStream out = new FileOutputStream(Settings2.systemPath + "/game_database.xml");
				
				success = DebugLog.copyStream(in, out);
				
				in = getAssets().open("gdb.dat");
				out = new FileOutputStream(Settings2.systemPath + "/gdb.dat");
				
				success &= DebugLog.copyStream(in, out);
			} catch (java.io.IOException e) {
				
			}
		}
		
		return success;
	}
	
	/**
	 * Returns false when no system path is set or an asset or file cannot be opened.
	 */
	private boolean installUserCheats() {
		boolean success = false;
		
		if (Settings2.systemPath != null) {
			try {
				InputStream in = getAssets().open("usrcheat.dat");
				OutputStream out = new FileOutputStream(Settings2.systemPath + "/usrcheat.dat");
				
				success = DebugLog.copyStream(in, out);
			} catch (java.io.IOException e) {
				
			}
		}
		
		return success;
	}
	
	/**
	 * The version is set to 2 once the copy returns, so initDataFiles does not reinstall the
	 * config on the next run.
	 */
	private void installControllerConfig() {
		if (Settings2.systemPath != null) {
			try {
				File f2 = new File(Settings2.systemPath + "/config");
				
				if (!f2.exists())
					f2.mkdirs();
				
				InputStream in = getAssets().open("LC_default.dat");
				OutputStream out = new FileOutputStream(Settings2.systemPath + "/config/LC_default.dat");
				
				DebugLog.copyStream(in, out);
				Settings2.controllerConfigVersion = 2;
			} catch (java.io.IOException e) {
				
			}
		}
	}
	
	/**
	 * Only skin files missing from the target folder are copied, so files already there are not
	 * overwritten.
	 */
	private void installVirtualControllerSkins() {
		if (Settings2.systemPath != null) {
			try {
				File outdir = new File(Settings2.systemPath + "/virtual_controller");
				outdir.mkdirs();
				for (String fn : getAssets().list("virtual_controller")) {
					File out = new File(outdir.getAbsolutePath() + "/" + fn);
					
					if (!out.exists()) {
						InputStream in = getAssets().open("virtual_controller/" + fn);
						OutputStream out2 = new FileOutputStream(out);
						DebugLog.copyStream(in, out2);
					}
				}				
				
				// Existing skin folders are renamed to backups, their files get a .bak suffix
				for (File f0 : outdir.listFiles()) {
					// Folders already ending in _backup are skipped, so a later run does not
					// rename them again.
					if (f0.isDirectory() && !f0.getName().endsWith("_backup")) {
						
						for (File f1 : f0.listFiles()) {
							f1.renameTo(new File(f1.getAbsolutePath() + ".bak"));
						}
						
						f0.renameTo(new File(f0.getAbsolutePath() + "_backup"));
					}
				}

			} catch (Exception e) {}
		}
	}
	
	/**
	 * Writes both BIOS images and the zip; biosVersion becomes 1 only when all three copies
	 * succeed, so a failed run retries next time.
	 */
	private boolean installBiosFiles() {
		boolean ok = false;

		if (Settings2.systemPath != null) {
			try {
				File f0 = new File(Settings2.systemPath + "/system");
				
				if (!f0.exists()) f0.mkdirs();
				
				InputStream in = getAssets().open("drastic_bios_arm7.bin");
				OutputStream out = new FileOutputStream(Settings2.systemPath + "/system/drastic_bios_arm7.bin");
				
				ok = DebugLog.copyStream(in, out);
				
				in = getAssets().open("drastic_bios_arm9.bin");
				out = new FileOutputStream(Settings2.systemPath + "/system/drastic_bios_arm9.bin");
				
				ok &= DebugLog.copyStream(in, out);
				
				in = getAssets().open("drastic_bios.zip");
				out = new FileOutputStream(Settings2.systemPath + "/drastic_bios.zip");
				
				ok &= DebugLog.copyStream(in, out);
				
				if (ok) Settings2.biosVersion = 1;
			} catch (java.io.IOException e) {
			
			}
		}
		
		return ok;
	}
	
	/**
	 * Not cancellable: Yes hands the move to MigrationDialogListener, No just dismisses.
	 */
	private void promptMoveSystemFolder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.str_menu_movesysfolder)).setCancelable(false).setPositiveButton("Yes", new MigrationDialogListener(this, this)).setNegativeButton("No", new DismissDialogListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private Controller controller;
    
    /**
     * Makes one stick push move the selection by one step; it is cleared once the Y axis returns
     * within 0.5 of centre.
     */
    private boolean axisHeld;
    
	
	@Override 
	public boolean dispatchKeyEvent(KeyEvent e) {
		// The mapper may rewrite the event or return null; null is treated as consumed and goes no
		// further.
		e = keyRemapper.mapKeyEvent(e);
		
		if (e != null) {
			return super.dispatchKeyEvent(e);
		}
		
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Puts the highlight back on the selected button after another activity returns.
		if (selectedIndex >= 0 && selectedIndex < menuButtons.length) {
			for (int i = 0; i < menuButtons.length; i++) {
				menuButtons[i].setPressed(i == selectedIndex);
			}
		}
		
		switch (requestCode) {
		// The icon cache has finished, so the ROM selector opens next, and its pick returns with
		// code 2.
		case 19:
			{
				Intent intent = new Intent(this, RomSelector.class);
				intent.putExtra("BASEPATH", Settings2.romPath);
				startActivityForResult(intent, 2);				
			}
			break;
		case 17:
			if (Settings2.romPath != null) {
				Settings2.save(getApplicationContext());
			}
			
			{
				Intent intent = new Intent(this, IconCacheActivity.class);
				intent.putExtra("BASEPATH", Settings2.romPath);
				startActivityForResult(intent, 19);
			}
			break;
		case 2:
			// 4101 marks a game chosen in the ROM selector, which sends GAMEPATH and LOADSLOT as
			// extras.
			if (resultCode == 4101 && data != null) {
				String path = data.getExtras().getString("GAMEPATH");
				int slot = data.getExtras().getInt("LOADSLOT");
				
				Settings2.setLastGamePath(path);
				
				// Before the first game a help screen is shown and the slot is parked in
				// pendingLoadSlot; its return (8) starts the emulator.
				if (!Settings2.firstGameHelpShown) {
					Settings2.firstGameHelpShown = true;
					pendingLoadSlot = slot;
					
					Intent intent = new Intent(this, ContextHelp.class);
					
					intent.putExtra("CONTEXTHELPID", R.string.str_ui_help_firstgame);
					
					startActivityForResult(intent, 8);
				} else {
					startEmulator(path, slot);
				}
			}
			break;
		case 5:
			Settings2.save(getApplicationContext());
			break;
		// The emulator returning 4105 closes this menu as well.
		case 6:
			if (resultCode == 4105) {
				finish();
			}
			break;
		case 8:
			startEmulator(Settings2.lastGamePath, pendingLoadSlot);
			break;
		}
	}
		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        DisplaySize disp = DebugLog.getDisplaySize(this);
                        
        // Settings must be loaded before inflateLayout, since the layout reads
        // Settings2.lastGamePath and the save-slot scan needs Settings2.systemPath.
        Settings2.load(getApplicationContext());
        
        gamePath = getGamePathFromIntent();
        
        rootLayout = inflateLayout(disp.width, disp.height);
        
        if (rootLayout == null) {
        	finish();
        	return;
        }
        
        setContentView(rootLayout);
                
        
        rootLayout.setKeepScreenOn(true);
        rootLayout.setFocusableInTouchMode(true);
        rootLayout.setOnKeyListener(this);
        
        // The menu starts hidden behind the loading image; nothing in this method shows the
        // buttons.
        loadingImage.setVisibility(View.VISIBLE);
        continueButton.setVisibility(View.INVISIBLE);
        newGameButton.setVisibility(View.INVISIBLE);
        optionsButton.setVisibility(View.INVISIBLE);
        exitButton.setVisibility(View.INVISIBLE);
        helpButton.setVisibility(View.INVISIBLE);
        
        if (gamePath != null)
        	rootLayout.setBackgroundColor(Color.BLACK);
        
        // A failed native library load returns here, before handler, controller and keyRemapper
        // are set up.
        if (DraSticJNI.loadFailed) {        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.str_err_jniload)).setCancelable(false).setNeutralButton("OK", new JniErrorOkListener(this));
			AlertDialog alert = builder.create();
			alert.show();
        	
        	return;
        }
               
        if (Settings2.preselectMenu) {
        	// Highlights continue when it is enabled, otherwise new game.
        	selectedIndex = continueButton.isEnabled() ? 0 : 1;
        	moveSelection(0);
        }
        
        handler = new Handler();
        
        this.controller = Controller.getInstance(getApplicationContext());
        if (this.controller != null) {
            if (this.controller.init()) {
                // Controller callbacks are delivered through handler, so they run on the main
                // thread together with the key handlers.
                this.controller.setListener(this, handler);
            }
        }
        
        axisHeld = false;
        
        keyRemapper = KeyMapper.getInstance();
                
                        
        Intent intent = getIntent();
        
        if (!Settings2.shortcutPromptShown) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	
        	builder.setMessage(getResources().getString(R.string.str_menu_shortcut)).setCancelable(false).setPositiveButton("Yes", new AddShortcutDialogListener(this, intent)).setNegativeButton("No", new NoOpDialogListener(this));
        	AlertDialog alert = builder.create();
        	alert.show();
        	
        	// The flag is set once the prompt is shown, so the prompt appears once as long as
        	// settings are saved.
        	Settings2.shortcutPromptShown |= true;
        }
        
        // Runs on a separate thread so onCreate returns without waiting for it.
        new Thread(new LicenseInitRunnable(this, this)).start();
    }
 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) { return false; }

    /**
     * Cancels the notification posted in onPause under the same id, releases the controller and
     * saves settings; when the activity is finishing, System.exit(0) ends the whole process.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    	nm.cancel(45054);
    	
    	if (licenseChecker != null)
    		licenseChecker.a();
    	
    	if (controller != null) {
    		controller.exit();
    		controller = null;
    	}
    	
    	Settings2.save(getApplicationContext());
    	
    	System.runFinalization();
    	
    	if (isFinishing()) {    		
    		System.exit(0);
    	}
    }
    
    /**
     * Each check accepts either the fixed key code or the user's mapped code from
     * Settings2.keyMappings. Up with nothing selected seeds the start index and then moves back,
     * so the first Up press lands on exit: 0 goes to -1, which wraps to 3.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
    	int action = event.getAction();
    	int code = event.getKeyCode();
    	
    	
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) { }
    	
    	if (action == KeyEvent.ACTION_DOWN) {
    		if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == Settings2.keyMappings[TouchControls.BTN_DOWN]) {
    			if (selectedIndex == -1) {
    				selectedIndex = continueButton.isEnabled() ? 0 : 1;
    				moveSelection(0);
    			} else {
    				moveSelection(1);
    			}
    			
    			return true;
    		}
    		
    		if (code == KeyEvent.KEYCODE_DPAD_UP || code == Settings2.keyMappings[TouchControls.BTN_UP]) {
    			if (selectedIndex == -1)
    				selectedIndex = continueButton.isEnabled() ? 0 : 1;
    			moveSelection(-1);
    			
    			return true;
    		}
    			
    		if (code == KeyEvent.KEYCODE_ENTER || code == Settings2.keyMappings[TouchControls.BTN_A]) {
    			// The 0 to 3 bound matches the four entries of menuButtons, so -1 (no highlight)
    			// clicks nothing.
    			if (selectedIndex >= 0 && selectedIndex <= 3)
    				menuButtons[selectedIndex].performClick();
    			
    			return true;
    		}
    		
    		// Back or mapped B finishes the activity but falls through to return false, so the
    		// event is not marked handled.
    		if (code == KeyEvent.KEYCODE_BACK || code == Settings2.keyMappings[TouchControls.BTN_B]) {
    			finish();
    		}
    	} else if (action == KeyEvent.ACTION_UP) {
    		// Releases of the mapped keys are consumed so they get no default handling.
    		if (code == Settings2.keyMappings[TouchControls.BTN_DOWN] || code == Settings2.keyMappings[TouchControls.BTN_UP] || code == Settings2.keyMappings[TouchControls.BTN_B] || code == Settings2.keyMappings[TouchControls.BTN_A])
    			return true;
    	}
    	    	
    	return false;
	}
    
	/**
	 * Same navigation as onKey for the external controller, which reports standard Android key
	 * codes; B finishes and A clicks the highlighted button.
	 */
	@Override
	public void onKeyEvent(com.bda.controller.KeyEvent e) {
		if (e.getAction() == KeyEvent.ACTION_DOWN) {
			switch (e.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (selectedIndex == -1) {
					selectedIndex = continueButton.isEnabled() ? 0 : 1;
					moveSelection(0);
					break;
				}
				moveSelection(1);
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				if (selectedIndex == -1)
					selectedIndex = continueButton.isEnabled() ? 0 : 1;
				moveSelection(-1);
				break;
			case KeyEvent.KEYCODE_BUTTON_B:
				finish();
				break;
			case KeyEvent.KEYCODE_BUTTON_A:
				if (selectedIndex >= 0 && selectedIndex <= 3) {
					DebugLog.log("Pressing button " + selectedIndex);
					menuButtons[selectedIndex].performClick();
				}
				break;
			}
		}
	}
	
	@Override
	public void onLowMemory() {
		
		// Close finishes the activity; "Don't show again" goes to EnableFlagDialogListener.
		if (!lowMemoryWarned && !Settings2.lowMemoryWarningDisabled) {
			lowMemoryWarned = true;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.str_err_lowmem)).setCancelable(false).setPositiveButton("Close", new DismissAndFinishDialogListener(this)).setNegativeButton("Don't show again", new EnableFlagDialogListener(this));
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	@Override
	public void onMotionEvent(MotionEvent e) {
        // A deflection past 0.5 counts as a step: for example y 0.8 moves down once and further
        // events move nothing until y is back within 0.5.
        final float y = e.getAxisValue(android.view.MotionEvent.AXIS_Y);
        if (y > 0.5f) {
            if (!axisHeld) {
            	if (selectedIndex == -1) {
            		selectedIndex = continueButton.isEnabled() ? 0 : 1;
            		moveSelection(0);
            	} else {
            		moveSelection(1);
            	}
                axisHeld = true;
            }
        } else if (y < -0.5f) {
            if (!axisHeld) {
            	if (selectedIndex == -1)
            		selectedIndex = continueButton.isEnabled() ? 0 : 1;
            	moveSelection(-1);
                axisHeld = true;
            }
        } else {
            axisHeld = false;
        }
	}
 
	/**
	 * Posts a notification under id 45054 whose tap reopens this activity with a copy of its
	 * launch intent; onDestroy cancels it.
	 */
	@Override
    public void onPause() {
		if (controller != null)
			controller.onPause();
		android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher).setContentTitle(getResources().getString(R.string.app_name)).setContentText(getResources().getString(R.string.app_notification_text));		
		Intent intent = new Intent(getIntent());		
		builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);		
		nm.notify(45054, builder.build());
		super.onPause();
	}
	
	@Override
	public void onResume() {
		if (controller != null)
			controller.onResume();
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStateEvent(StateEvent e) {

	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Regaining focus, for example after the emulator returns, rescans savestates so continue
		// matches the files now on disk.
		if (hasFocus) {
			latestSaveSlot = findLatestSaveSlot(Settings2.lastGamePath);
			continueButton.setEnabled(latestSaveSlot >= 0);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				DisplaySize disp = DebugLog.getDisplaySize(this);
				
				// On Android 4.4 and later the buttons are laid out again to the layout's own size
				// when it differs from the display size; this also clears selectedIndex.
				if (disp.width != rootLayout.getWidth() || disp.height != rootLayout.getHeight()) {
					layoutButtons(rootLayout, rootLayout.getWidth(), rootLayout.getHeight(), true);
				}
			}
		}
	} 
	
	
	Button continueButton, exitButton, newGameButton, optionsButton, helpButton;
	
    private Button[] menuButtons;
    
    private KeyMapper keyRemapper;
	
    ImageView loadingImage;
    
	private RelativeLayout rootLayout;
	
		
	private Handler handler;  
	
	
	com.google.android.a.a.m licenseCallback;
	com.google.android.a.a.i licenseChecker;  
}
