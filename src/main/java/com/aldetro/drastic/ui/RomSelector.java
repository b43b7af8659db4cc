package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ViewAnimator;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.BiosChecker;
import com.aldetro.drastic.data.Settings2;
import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The ROM picker, started by the main menu with BASEPATH. It answers 4101 with GAMEPATH and
 * LOADSLOT (-1 for a new game) when a game is to be started.
 */
public class RomSelector extends Activity implements ControllerListener {
	static String currentPath;
	// Listing of currentPath, kept between pickers; IconCacheActivity fills it with the icons
	static RomEntry[] romEntries;
	static Parcelable listState;
	static Context context;

	// Child 0 the list, child 1 the detail of the chosen ROM
	ViewAnimator detailSwitcher;
	String selectedPath;
	int selectedIndex;
	private Controller controller;
	private boolean axisHeld;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		context = this;
		setContentView(new GamePickerView(this, this, getIntent().getStringExtra("BASEPATH")));
		detailSwitcher = (ViewAnimator) findViewById(R.id.romselect_animator);
		controller = Controller.getInstance(getApplicationContext());
		if (controller != null && controller.init()) {
			controller.setListener(this, new Handler());
		}
	}

	@Override
	protected void onDestroy() {
		if (controller != null) {
			controller.exit();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (controller != null) {
			controller.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (controller != null) {
			controller.onResume();
		}
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves the detail first, then the picker
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (detailSwitcher.getDisplayedChild() == 1) {
				detailSwitcher.setDisplayedChild(0);
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The state menu in load mode answers 4102 with the chosen slot
		if (requestCode == 3 && resultCode == 4102 && data != null) {
			startGame(this, selectedPath, data.getIntExtra("LOADSLOT", -1));
		}
	}

	/** Returns the game to the main menu, or tells the user why it cannot start. */
	static void startGame(RomSelector selector, String path, int slot) {
		RomStatus status = checkRom(path);
		if (status == RomStatus.RomOK) {
			Intent result = new Intent();
			result.putExtra("GAMEPATH", path);
			result.putExtra("LOADSLOT", slot);
			selector.setResult(4101, result);
			selector.finish();
		} else if (status == RomStatus.RomInvalid) {
			selector.runOnUiThread(new BadRomToastTask(selector));
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(selector);
			builder.setMessage(status == RomStatus.RomEncryptedNoBios ? R.string.str_picker_encrypted : R.string.str_picker_archive);
			builder.setPositiveButton(android.R.string.ok, new CancelDialogListener(selector));
			builder.create().show();
		}
	}

	// The core takes only ROM files; an encrypted one also needs the keys of a real ARM7 BIOS
	private static RomStatus checkRom(String path) {
		if (!DraSticJNI.isNdsFile(path)) {
			return path.toLowerCase().matches(".*\\.(zip|7z|rar)") ? RomStatus.RomUnsupportedArchive : RomStatus.RomInvalid;
		}
		return isEncrypted(path) && (BiosChecker.getBiosFlags() & 1) == 0 ? RomStatus.RomEncryptedNoBios : RomStatus.RomOK;
	}

	// A secure area (ARM9 code at 0x4000) that was not decrypted starts with neither zeros nor the
	// 0xE7FFDEFF marker
	private static boolean isEncrypted(String path) {
		try {
			RandomAccessFile file = new RandomAccessFile(path, "r");
			try {
				file.seek(0x20);
				if (Integer.reverseBytes(file.readInt()) != 0x4000 || file.length() < 0x4008) {
					return false;
				}
				file.seek(0x4000);
				long start = file.readLong();
				return start != 0 && start != 0xFFDEFFE7FFDEFFE7L;
			} finally {
				file.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads the banner of a ROM into the entry: the 32x32 icon (4bpp in 4x4 tiles of 8x8, low nibble
	 * left, 16 RGB555 colours, colour 0 transparent) and the English title. True only when the icon
	 * was decoded.
	 */
	static boolean loadRomInfo(String path, RomEntry entry) {
		byte[] banner = new byte[0x440];
		try {
			RandomAccessFile file = new RandomAccessFile(path, "r");
			try {
				file.seek(0x68);
				int offset = Integer.reverseBytes(file.readInt());
				if (offset <= 0) {
					return false;
				}
				file.seek(offset);
				file.readFully(banner);
			} finally {
				file.close();
			}
		} catch (IOException e) {
			return false;
		}
		ByteBuffer buffer = ByteBuffer.wrap(banner).order(ByteOrder.LITTLE_ENDIAN);
		int[] palette = new int[16];
		for (int i = 1; i < 16; i++) {
			int c = buffer.getShort(0x220 + i * 2);
			palette[i] = 0xFF000000 | (c & 31) * 255 / 31 << 16 | (c >> 5 & 31) * 255 / 31 << 8 | (c >> 10 & 31) * 255 / 31;
		}
		int[] pixels = new int[32 * 32];
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				int b = banner[0x20 + (y / 8 * 4 + x / 8) * 32 + y % 8 * 4 + x % 8 / 2];
				pixels[y * 32 + x] = palette[b >> (x % 2 * 4) & 15];
			}
		}
		String title = new String(banner, 0x340, 0x100, StandardCharsets.UTF_16LE);
		entry.title = title.indexOf(0) >= 0 ? title.substring(0, title.indexOf(0)) : title;
		entry.icon = Bitmap.createBitmap(pixels, 32, 32, Bitmap.Config.ARGB_8888);
		return true;
	}

	/** The first folder holding a ROM on external storage, or null; hidden and system folders are skipped. */
	static String getRomPath() {
		return findRomFolder(Environment.getExternalStorageDirectory(), 4);
	}

	private static String findRomFolder(File dir, int depth) {
		File[] files = dir.listFiles();
		if (files == null) {
			return null;
		}
		for (File f : files) {
			if (f.isFile() && DraSticJNI.isNdsFile(f.getAbsolutePath())) {
				return dir.getAbsolutePath();
			}
		}
		for (int i = 0; depth > 0 && i < files.length; i++) {
			File f = files[i];
			if (f.isDirectory() && !f.getName().startsWith(".") && !(Settings2.systemPath != null && f.equals(new File(Settings2.systemPath)))) {
				String found = findRomFolder(f, depth - 1);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Override
	public void onKeyEvent(com.bda.controller.KeyEvent event) {
		int code;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			code = event.getKeyCode();
			break;
		// A is Enter; B is Back, handed on at once with its own action
		case KeyEvent.KEYCODE_BUTTON_A:
			code = KeyEvent.KEYCODE_ENTER;
			break;
		case KeyEvent.KEYCODE_BUTTON_B:
			dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK));
			return;
		default:
			return;
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			new RomSelectorKeyPressThread(this, code).start();
		}
	}

	@Override
	public void onMotionEvent(MotionEvent event) {
		float x = event.getAxisValue(android.view.MotionEvent.AXIS_X);
		float y = event.getAxisValue(android.view.MotionEvent.AXIS_Y);
		// One key per deflection of the stick, until it is back in the centre
		int code;
		if (y > 0.5f) {
			code = KeyEvent.KEYCODE_DPAD_DOWN;
		} else if (y < -0.5f) {
			code = KeyEvent.KEYCODE_DPAD_UP;
		} else if (x > 0.5f) {
			code = KeyEvent.KEYCODE_DPAD_RIGHT;
		} else if (x < -0.5f) {
			code = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			axisHeld = false;
			return;
		}
		if (!axisHeld) {
			axisHeld = true;
			new RomSelectorKeyTapThread(this, code).start();
		}
	}

	@Override
	public void onStateEvent(StateEvent event) {
	}
}
