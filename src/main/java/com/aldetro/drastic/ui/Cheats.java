/*
 * Lists the running game's cheats by folder and remembers which are on. onCreate reads the groups
 * for the GAMEPATH extra through CheatDatabase, marks each cheat whose code is in the stored set
 * as enabled, and shows every group expanded, with CheatChildClickListener handling taps. The
 * enabled flags on the entries are the working state: onPause writes them back only when changed
 * is set. sendEnabledCheats replays the stored codes to the core. Controller buttons are turned
 * into Android keys so the list can be used without touch.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.Settings2;
import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The running game's cheats from <system folder>/usrcheat.dat, in their folders. The codes of the
 * enabled cheats are kept per game path in the preferences "cheats".
 */
public class Cheats extends Activity implements ControllerListener {
	/** Set when a cheat was switched; the enabled cheats are then saved on leaving. */
	boolean changed;
	private String gamePath;
	/**
	 * Filled once in onCreate; onPause walks these same entries to collect the enabled codes.
	 */
	private List<CheatGroup> groups;
	private Controller controller;

	/** Tells the core again which cheats are enabled for the game; called before it starts. */
	public static void sendEnabledCheats(Context context, String gamePath) {
		// This only switches codes on; a code that is not in the stored set is not turned off
		// here.
		for (String code : enabledCodes(context, gamePath)) {
			DraSticJNI.setCheatEnabled(code, true);
		}
	}

	private static Set<String> enabledCodes(Context context, String gamePath) {
		// The set is keyed by the full ROM path, so the same game at another path has its own
		// cheats. A game with nothing saved gives an empty set, which is only read.
		return context.getSharedPreferences("cheats", Context.MODE_PRIVATE).getStringSet(gamePath, new HashSet<String>());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cheats);
		gamePath = getIntent().getStringExtra("GAMEPATH");
		// An empty list comes back when the ROM or database can't be read or the game isn't
		// listed, and the toast below reports it.
		groups = CheatDatabase.read(new File(Settings2.systemPath + "/usrcheat.dat"), gamePath, getString(R.string.str_cheats_loose));
		Set<String> enabled = enabledCodes(this, gamePath);
		for (CheatGroup group : groups) {
			for (CheatEntry cheat : group.entries) {
				// Cheats are matched by code text, not by name, so two cheats with the same code
				// are on or off together.
				cheat.enabled = enabled.contains(cheat.code);
			}
		}
		ExpandableListView list = (ExpandableListView) findViewById(R.id.cheat_list);
		list.setAdapter(new CheatListAdapter(this, groups));
		list.setOnChildClickListener(new CheatChildClickListener(this));
		for (int i = 0; i < groups.size(); i++) {
			list.expandGroup(i);
		}
		if (groups.isEmpty()) {
			showMessage(getString(R.string.str_cheats_none), Toast.LENGTH_LONG);
		}
		controller = Controller.getInstance(getApplicationContext());
		// When init fails, no listener is set, but the pause, resume and destroy calls below still
		// reach any instance getInstance returned.
		if (controller != null && controller.init()) {
			controller.setListener(this, new Handler());
		}
	}

	void showMessage(String message, int length) {
		Toast.makeText(this, message, length).show();
	}

	@Override
	protected void onPause() {
		// The game's whole set is replaced, so a cheat switched off drops out; leaving with Back
		// also passes through here.
		if (changed) {
			Set<String> enabled = new HashSet<String>();
			for (CheatGroup group : groups) {
				for (CheatEntry cheat : group.entries) {
					if (cheat.enabled) {
						enabled.add(cheat.code);
					}
				}
			}
			getSharedPreferences("cheats", Context.MODE_PRIVATE).edit().putStringSet(gamePath, enabled).apply();
			changed = false;
		}
		if (controller != null) {
			controller.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (controller != null) {
			controller.onResume();
		}
	}

	@Override
	protected void onDestroy() {
		if (controller != null) {
			controller.exit();
		}
		super.onDestroy();
	}

	/** Controller buttons move through the list (D-pad), click (A) and leave (B). */
	@Override
	public void onKeyEvent(KeyEvent event) {
		// Only presses are handled, so each button press sends one key and its release sends
		// nothing.
		if (event.getAction() != android.view.KeyEvent.ACTION_DOWN) {
			return;
		}
		int keyCode;
		switch (event.getKeyCode()) {
		case android.view.KeyEvent.KEYCODE_DPAD_UP:
		case android.view.KeyEvent.KEYCODE_DPAD_DOWN:
		case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
		case android.view.KeyEvent.KEYCODE_DPAD_RIGHT:
			keyCode = event.getKeyCode();
			break;
		case android.view.KeyEvent.KEYCODE_BUTTON_A:
			// A becomes Enter and B becomes Back, so the list reacts to the controller as it would
			// to a keyboard.
			keyCode = android.view.KeyEvent.KEYCODE_ENTER;
			break;
		case android.view.KeyEvent.KEYCODE_BUTTON_B:
			keyCode = android.view.KeyEvent.KEYCODE_BACK;
			break;
		default:
			return;
		}
		// The key goes to KeySendThread together with this activity, and this handler returns at
		// once.
		new KeySendThread(this, keyCode).start();
	}

	@Override
	public void onMotionEvent(MotionEvent event) {
	}

	@Override
	public void onStateEvent(StateEvent event) {
	}
}
