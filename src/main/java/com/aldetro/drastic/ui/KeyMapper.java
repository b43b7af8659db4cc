package com.aldetro.drastic.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

/**
 * Asks for a key for each console button, or with INPUTTYPEEXT for each extra function, and stores
 * the raw key code in the current keymap (Settings2.keyMappings). The result is 4106 with
 * DEVICENAME, the name of the device the keys came from.
 */
public class KeyMapper extends Activity implements View.OnClickListener {
	/**
	 * keyMappings indexes of the console buttons, in the order of R.array.keymapper_buttons; the
	 * touch controls use the same (TouchControls.BTN_*).
	 */
	private static final int[] buttons = {12, 14, 15, 13, 2, 3, 6, 7, 5, 4, 0, 1};
	/**
	 * keyMappings indexes of the extra functions, in the order of R.array.keymapper_extras; 20 opens
	 * the in-game menu (DraSticGlView.MENU_BUTTON).
	 */
	private static final int[] extras = {20, 16, 17, 18, 19};

	private int[] entries;
	private String[] names;
	private int current;
	private String deviceName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ViewGroup root = (ViewGroup) getLayoutInflater().inflate(R.layout.key_mapper, null, false);
		FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), root);
		setContentView(root);

		boolean ext = getIntent().getBooleanExtra("INPUTTYPEEXT", false);
		entries = ext ? extras : buttons;
		names = getResources().getStringArray(ext ? R.array.keymapper_extras : R.array.keymapper_buttons);
		((TextView) findViewById(R.id.keymapper_title)).setText(ext ? R.string.set_keymap_extra : R.string.str_set_keymap);
		findViewById(R.id.keymapper_skip).setOnClickListener(this);
		findViewById(R.id.keymapper_done).setOnClickListener(this);
		current = 0;
		((TextView) findViewById(R.id.keymapper_button)).setText(names[current]);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every key is taken as it comes, not through the remapper, and none does its usual job here.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			int code = event.getKeyCode();
			// A key presses one button only: another entry holding it is cleared.
			for (int i = 0; i < Settings2.keyMappings.length; i++) {
				if (Settings2.keyMappings[i] == code)
					Settings2.keyMappings[i] = -1;
			}
			Settings2.keyMappings[entries[current]] = code;
			InputDevice device = event.getDevice();
			if (device != null)
				deviceName = device.getName();
			next();
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.keymapper_skip)
			next();
		else
			done();
	}

	private void next() {
		current++;
		if (current < entries.length)
			((TextView) findViewById(R.id.keymapper_button)).setText(names[current]);
		else
			done();
	}

	private void done() {
		Intent intent = new Intent();
		intent.putExtra("DEVICENAME", deviceName);
		setResult(4106, intent);
		finish();
	}
}
