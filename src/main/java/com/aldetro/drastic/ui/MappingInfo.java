/*
 * Shows a titled list of mapping rows from a string-array resource named by the starting intent,
 * and lets a game controller move through it. onCreate reads MAPPINGNAME and MAPPINGID from the
 * extras and fills the list through MappingListAdapter. It then registers this activity as the
 * controller's listener on a Handler of the creating thread. Pause, resume and destroy are
 * forwarded to the controller so it follows the activity's lifecycle. Button presses become
 * Android key codes handed to KeyPressThread, and stick pushes become one D-pad code each, handed
 * to KeyTapThread, with axisHeld carried between calls.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

/**
 * Shows the mapping table MAPPINGID (a string array of "device;mapping" rows) titled MAPPINGNAME.
 * Controller buttons and the stick move through it as keys.
 */
public class MappingInfo extends Activity implements ControllerListener {
	private Controller controller;
	/**
	 * True from a stick push past the threshold until the stick returns inside it, so that
	 * onMotionEvent starts only one tap per push.
	 */
	private boolean axisHeld;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ViewGroup root = (ViewGroup) getLayoutInflater().inflate(R.layout.mapping_info, null, false);
		FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), root);
		setContentView(root);

		Bundle extras = getIntent().getExtras();
		((TextView) findViewById(R.id.mappinginfo_title)).setText(extras.getString("MAPPINGNAME"));
		// MAPPINGID must be a string-array resource id; an absent extra reads as 0, which
		// getStringArray cannot resolve.
		String[] mappings = getResources().getStringArray(extras.getInt("MAPPINGID"));
		((ListView) findViewById(R.id.mappinginfo_list)).setAdapter(new MappingListAdapter(this, getApplicationContext(), mappings));

		controller = Controller.getInstance(getApplicationContext());
		// init must succeed before setListener; if getInstance gives null or init fails, no key or
		// stick events arrive, though a non-null controller still gets the lifecycle calls below.
		if (controller != null && controller.init())
			controller.setListener(this, new Handler());
	}

	@Override
	public void onDestroy() {
		if (controller != null)
			controller.exit();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (controller != null)
			controller.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		if (controller != null)
			controller.onResume();
		super.onResume();
	}

	@Override
	public void onKeyEvent(KeyEvent event) {
		// On a press, the D-pad is sent as itself, A as Enter and B as Back.
		if (event.getAction() != android.view.KeyEvent.ACTION_DOWN)
			return;
		int code;
		switch (event.getKeyCode()) {
		case android.view.KeyEvent.KEYCODE_DPAD_UP:
		case android.view.KeyEvent.KEYCODE_DPAD_DOWN:
		case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
		case android.view.KeyEvent.KEYCODE_DPAD_RIGHT:
			code = event.getKeyCode();
			break;
		case android.view.KeyEvent.KEYCODE_BUTTON_A:
			code = android.view.KeyEvent.KEYCODE_ENTER;
			break;
		case android.view.KeyEvent.KEYCODE_BUTTON_B:
			code = android.view.KeyEvent.KEYCODE_BACK;
			break;
		// Every other controller key is ignored and starts no thread.
		default:
			return;
		}
		// A new thread is started for each accepted press.
		new KeyPressThread(this, code).start();
	}

	@Override
	public void onMotionEvent(MotionEvent event) {
		// Y is tested before X, so a diagonal such as (0.8, 0.8) yields DPAD_DOWN.
		float x = event.getAxisValue(android.view.MotionEvent.AXIS_X);
		float y = event.getAxisValue(android.view.MotionEvent.AXIS_Y);
		int code;
		// One D-pad key per deflection past 0.5; the stick must come back before the next.
		if (y > .5f)
			code = android.view.KeyEvent.KEYCODE_DPAD_DOWN;
		else if (y < -.5f)
			code = android.view.KeyEvent.KEYCODE_DPAD_UP;
		else if (x > .5f)
			code = android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
		else if (x < -.5f)
			code = android.view.KeyEvent.KEYCODE_DPAD_LEFT;
		else {
			// Both axes within ±0.5 end the push and re-arm the next tap.
			axisHeld = false;
			return;
		}
		// Readings y=1 then y=0.9 start one tap: the first sets axisHeld, the second finds it
		// already true.
		if (!axisHeld) {
			axisHeld = true;
			new KeyTapThread(this, code).start();
		}
	}

	/**
	 * State changes are ignored.
	 */
	@Override
	public void onStateEvent(StateEvent event) {
	}
}
