/*
 * Hosts a running emulated game. onCreate builds the GL view and starts one static emulator
 * thread, whose run() configures the native core through DraSticJNI and then calls startGame; the
 * activity finishes after startGame returns. Lifecycle callbacks pause the core with
 * pauseSystem(1) and resume it with pauseSystem(0), and onPause also writes the autosave and any
 * pending save. Key events go through keyMapper and are then matched against the 28 configured key
 * mappings to set button states. The result of the saving screen (request 4) decides whether to
 * resume, reset, quit or change layout. When extDisplayMode is nonzero, MediaRouter drives a
 * presentation on an external display.
 */
package com.aldetro.drastic;

import java.util.Locale;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.DeviceUtils;
import com.aldetro.drastic.data.RomLoadMode;
import com.aldetro.drastic.data.Settings2;
import com.aldetro.drastic.ui.DebugLog;
import com.aldetro.drastic.ui.SaveActivity;
import com.aldetro.drastic.ui.layoutdefaults.KeyMapper;

@SuppressLint("DefaultLocale")
public class DraSticEmuActivity extends Activity implements Runnable {

	DraSticGlView glView = null;
	Presentation presentation = null;

	private DisplayRouteCallback mediaRouteCallback = null;

	private KeyMapper keyMapper;
	private String gamePath;
	private int loadSlot;
	private int saveSlot;
	/**
	 * Timestamp for the one-second debounce in pauseEmulation; onCreate sets it, so a pause within
	 * the first second after creation is ignored.
	 */
	private long lastPauseTime;
	private com.aldetro.drastic.ui.IntegerMapCache uiManager;
	private boolean hasWindowFocus;
	private boolean quitting;
	Handler handler;

	/**
	 * Set by saveState and consumed by the next onPause, which writes saveSlot once and clears the
	 * flag.
	 */
	private boolean pendingSave;
	private int lastSlot;

	private ImmersiveModeObserver settingsObserver;

	/**
	 * Static, so it outlives an activity recreated after a configuration change; a recreated
	 * activity finds it non-null and attaches to the game already running instead of starting a
	 * second one.
	 */
	private static Thread emuThread = null;

	TextView fpsView;

	/**
	 * Saves slot behind the saving screen: the save is made in onPause, once that screen comes up,
	 * and the screen's result (request 4) resumes the game when the save has ended.
	 */
	final void saveState(int slot) {
		saveSlot = slot;
		pendingSave = true;
		startActivityForResult(new Intent(this, SaveActivity.class), 4);
	}

	final void hideOverlay() {
		// Posting defers the work to the UI thread; a pending post is dropped whenever the handler
		// is cleared on pause or focus loss.
		handler.post(new HideOverlayRunnable(this));
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void registerMediaRouter() {
		// Mode 0 means no external display, so no callback is registered and unregisterMediaRouter
		// skips removal for the same reason.
		if (com.aldetro.drastic.data.Settings2.extDisplayMode == 0)
			return;

		MediaRouter mr = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
		if (mr != null) {
			mediaRouteCallback = new DisplayRouteCallback(this);
			mr.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO,
					mediaRouteCallback);
		}
		MediaRouter.RouteInfo info = mr
				.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
		// A presentation is shown only if the selected live-video route is enabled at startup;
		// later route changes reach DisplayRouteCallback instead.
		if (info != null && info.isEnabled()) {
			Display dispTarget = info.getPresentationDisplay();
			if (dispTarget != null) {
				presentation = new ExternalPresentation(this, this,
						dispTarget,
						android.R.style.Theme_Holo_NoActionBar_Fullscreen);
				presentation.show();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void unregisterMediaRouter() {
		if (com.aldetro.drastic.data.Settings2.extDisplayMode == 0)
			return;

		if (mediaRouteCallback != null) {
			// Any failure while removing the callback is ignored so teardown in onDestroy
			// continues.
			try {
				MediaRouter mr = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
				mr.removeCallback(mediaRouteCallback);
				mediaRouteCallback = null;
			} catch (Exception e) {
			}
		}
	}

	public void pauseEmulation() {
		// Debounce example: calls at 5000 ms and 5600 ms differ by 600, under 1000, so the second
		// returns without pausing.
		long now = System.currentTimeMillis();
		if (now - lastPauseTime < 1000)
			return;

		lastPauseTime = now;

		// Drops queued posts such as resume or overlay work so they cannot run against the paused
		// core.
		if (handler != null)
			handler.removeCallbacksAndMessages(null);

		glView.prepareForPause();
		DraSticJNI.pauseSystem(1);
		glView.postDelayed(new ResumeDelayRunnable(this, this), 30);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A null result from keyMapper means the event is swallowed: returning true stops it
		// reaching the key handlers below.
		event = keyMapper.mapKeyEvent(event);
		if (event != null) {
			return super.dispatchKeyEvent(event);
		} else
			return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 4, the saving screen, is handled; its result code picks how the game
		// continues, and any unlisted code simply resumes.
		switch (requestCode) {
		case 4:
			switch (resultCode) {
			case 0x1006:
				// Reset happens while the core is still paused, before it is unpaused and the view
				// resumed.
				glView.resetGame();
				DraSticJNI.pauseSystem(0);
				glView.onResume();
				break;
			case 0x1008:
				// Code 0x1008 is reported to the caller as 0x1001, while 0x1009 passes through
				// unchanged.
				setResult(0x1001, this.getIntent());
				finish();
				break;
			case 0x1009:
				setResult(0x1009, this.getIntent());
				finish();
				break;
			case 0x1002:
				// layout/orientation
				int mode = Settings2.getDisplayMode(getApplicationContext());
				// Same orientation rule as onCreate: display mode 2 forces portrait; otherwise
				// rotation 1 is landscape, 2 is reverse landscape, and any other value follows the
				// sensor.
				if (mode == 2) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					switch (Settings2.rotation) {
					case 1:
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						break;
					case 2:
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
						break;
					default:
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						break;
					}
				}

				// The new layout reaches the view before the core is unpaused, so no frame is run
				// against the old layout.
				glView.setScreenLayout(mode);
				glView.onResume();
				DraSticJNI.pauseSystem(0);
				break;
			case 0x100B:
				// hinge close
				DraSticJNI.setHingeStatus(true);
				glView.onResume();
				DraSticJNI.pauseSystem(0);
				break;
			default:
				DraSticJNI.pauseSystem(0);
				glView.onResume();
				break;
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Flags are set before setContentView so the window is laid out fullscreen from the start.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		int mode = Settings2.getDisplayMode(getApplicationContext());
		if (mode == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			switch (Settings2.rotation) {
			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case 2:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
			}
		}

		keyMapper = KeyMapper.getInstance();
		uiManager = new com.aldetro.drastic.ui.IntegerMapCache();
		hasWindowFocus = false;
		quitting = false;

		setContentView(R.layout.emuview);

		glView = (DraSticGlView) findViewById(R.id.glview);
		glView.setActivity(this);
		handler = new Handler();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			glView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

			try {
				// Registered for all Settings.System changes, including descendants, and
				// unregistered in onDestroy; failures are ignored so the game still starts.
				settingsObserver = new ImmersiveModeObserver(this, handler);
				getApplicationContext()
						.getContentResolver()
						.registerContentObserver(Settings.System.CONTENT_URI,
								true, settingsObserver);
			} catch (Exception e) {
			}
		}

		// The frame-rate text view is layered over the GL view with its own wrap-content size.
		fpsView = new TextView(getApplicationContext());
		fpsView.setText("000.0%%/000.0%%");
		fpsView.setTextColor(Color.BLACK);
		addContentView(fpsView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// getExtras() must be non-null here. With GAMEPATH present, loadSlot defaults to -1 unless
		// LOADSLOT is given; without GAMEPATH, gamePath stays null and loadSlot keeps 0.
		String filename = getIntent().getExtras().getString("GAMEPATH");
		if (filename != null) {
			this.gamePath = filename;
			this.loadSlot = -1;
			if (getIntent().getExtras().containsKey("LOADSLOT")) {
				this.loadSlot = getIntent().getExtras().getInt("LOADSLOT");
			}
		}

		lastPauseTime = System.currentTimeMillis();

		pendingSave = false;
		saveSlot = 0;
		lastSlot = -1;

		// A saved state or an existing thread means the game is already running, so no new thread
		// is started.
		if (savedInstanceState == null && emuThread == null) {
			// If we are starting normally, create and launch the emulator
			// thread.
			emuThread = new Thread(this);
			emuThread.setUncaughtExceptionHandler(new CrashReportHandler(this));
			emuThread.setPriority(Thread.MAX_PRIORITY);
			emuThread.start();
		}

		if (DebugLog.isPresentationSupported()) {
			registerMediaRouter();
		}
	}

	@Override
	public void onDestroy() {
		if (DebugLog.isPresentationSupported()) {
			unregisterMediaRouter();
		}
		if (presentation != null) {
			presentation.dismiss();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				getApplicationContext().getContentResolver()
						.unregisterContentObserver(settingsObserver);
			} catch (Exception e) {
			}
		}

		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}

		// Teardown happens only when truly finishing, so a configuration change leaves the thread
		// running. quitting is set first so run() does not call finish itself, quitSystem makes
		// startGame return, join waits for run() to end, and only then is core memory released.
		if (isFinishing() && emuThread != null) {
			quitting = true;

			// If we are exiting, then we need to terminate the emulator thread.
			DraSticJNI.quitSystem();

			try {
				emuThread.join();
			} catch (InterruptedException e) {
			}

			emuThread = null;

			// If the emulator is quitting, then free memory from its modules.
			DraSticJNI.releaseSystem();
		}

		glView.release();

		super.onDestroy();
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		boolean isHandled = false;

		// X/Y feed the left stick and Z/RZ the right; when both Z and RZ read exactly 0 the right
		// stick is read from RX/RY instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			if (com.aldetro.drastic.data.Settings2.analogTouchEnabled) {
				float x = event.getAxisValue(MotionEvent.AXIS_X);
				float y = event.getAxisValue(MotionEvent.AXIS_Y);
				float z = event.getAxisValue(MotionEvent.AXIS_Z);
				float rz = event.getAxisValue(MotionEvent.AXIS_RZ);
				if (z == 0 && rz == 0) {
					z = event.getAxisValue(MotionEvent.AXIS_RX);
					rz = event.getAxisValue(MotionEvent.AXIS_RY);
				}

				glView.setAnalogAxes(x, y, z, rz);
			}

			if (com.aldetro.drastic.data.Settings2.analogTriggersEnabled) {
				float ltrigger = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
				float rtrigger = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);

				glView.setTriggerAxes(ltrigger, rtrigger);
			}

			if (com.aldetro.drastic.data.Settings2.analogTouchEnabled
					|| com.aldetro.drastic.data.Settings2.analogTriggersEnabled) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}

				// Trigger-only input returns false, so the system still sees those events; only
				// analog touch marks them handled.
				isHandled = com.aldetro.drastic.data.Settings2.analogTouchEnabled;
			}
		}

		return isHandled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {
		}

		// Repeats are consumed without touching button state, so holding a key registers one
		// press.
		if (event.getRepeatCount() > 0) {
			return true;
		} else {
			keyCode = event.getKeyCode();

			// The first of the 28 slots whose mapping equals the key wins, and its index is the
			// button number; a key mapped in two slots drives only the lower one.
			for (int i = 0; i < 28; ++i) {
				if (keyCode == com.aldetro.drastic.data.Settings2.keyMappings[i]) {
					glView.setButtonState(i, true);
					return true;
				}
			}

			switch (keyCode) {
			// When menu or back is disabled the key is consumed; otherwise it pauses or finishes
			// and returns false so default handling also runs.
			case KeyEvent.KEYCODE_MENU:
				if (!com.aldetro.drastic.data.Settings2.menuKeyDisabled) {
					pauseEmulation();
					return false;
				} else {
					return true;
				}

			case KeyEvent.KEYCODE_BACK:
				if (!com.aldetro.drastic.data.Settings2.backKeyDisabled) {
					finish();
					return false;
				} else {
					return true;
				}

			default:
				return false;
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {
		}

		if (event.getRepeatCount() > 0) {
			return true;
		} else {
			keyCode = event.getKeyCode();

			// Same first-match search as onKeyDown, so a release always clears the button its
			// press set.
			for (int i = 0; i < 28; ++i) {
				if (keyCode == com.aldetro.drastic.data.Settings2.keyMappings[i]) {
					glView.setButtonState(i, false);
					return true;
				}
			}

			return false;
		}
	}

	@Override
	public void onLowMemory() {
		// lowMemoryWarned is static on DraSticActivity, so the warning shows at most once per
		// process; the message depends on a case-insensitive .zip suffix of gamePath.
		if (!DraSticActivity.lowMemoryWarned
				&& !com.aldetro.drastic.data.Settings2.lowMemoryWarningDisabled) {
			DraSticActivity.lowMemoryWarned = true;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String msg;
			if (gamePath.toLowerCase(Locale
					.getDefault()).endsWith(".zip")) {
				msg = getResources().getString(R.string.str_err_lowmem_zip);
			} else {
				msg = getResources().getString(R.string.str_err_lowmem);
			}
			builder.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton("Close", new CloseDialogListener(this))
					.setNegativeButton("Don't show again",
							new DontShowAgainListener(this));

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void onPause() {
		// If the activity is pausing, then pause the emulator
		glView.prepareForPause();
		DraSticJNI.pauseSystem(1);

		glView.onPause();

		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}

		if (Settings2.autosaveType == 1) {
			DraSticJNI.saveState(9);
		}

		if (pendingSave) {
			pendingSave = false;
			DraSticJNI.saveState(saveSlot);
		}

		super.onPause();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// If the activity has returned to the foreground, then resume the
		// emulator.
		DraSticJNI.pauseSystem(0);

		handler.post(new ResumePostRunnable(this));

		if (uiManager != null) {
			uiManager.clear();
		}

		// If the window has already gotten focus, then perform the resume
		// operations there.
		if (hasWindowFocus) {
			glView.onResume();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean isHandled = this.glView.handleTouchEvent(event);
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
		}
		return isHandled;
	}

	@SuppressLint("NewApi")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		this.hasWindowFocus = hasFocus;

		// Regaining focus reapplies the system UI flags, immersive sticky from KitKat and low
		// profile from Ice Cream Sandwich, since they can be cleared while unfocused; losing focus
		// drops pending posts.
		if (hasFocus) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				glView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				glView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}

			glView.onResume();
		} else {
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
		}
	}

	@Override
	public void run() {
		// -1 means no custom clock; a custom start needs both date and time millis nonzero, and
		// the core receives their sum, for example 86400000 plus 3600000 gives 90000000.
		long startTime = -1;
		if (com.aldetro.drastic.data.Settings2.customClock
				&& com.aldetro.drastic.data.Settings2.customDateMillis != 0
				&& com.aldetro.drastic.data.Settings2.customTimeMillis != 0)

			startTime = com.aldetro.drastic.data.Settings2.customDateMillis
					+ com.aldetro.drastic.data.Settings2.customTimeMillis;

		DebugLog.log("Emu:: start thread " + gamePath + " - " + loadSlot
				+ " : " + com.aldetro.drastic.data.Settings2.getEmulatorFlags());

		// pack the four firmware user data bytes into one int
		int userdata = (com.aldetro.drastic.data.Settings2.colorIndex & 0xff)
				| ((com.aldetro.drastic.data.Settings2.bdayFirst & 0xff) << 8)
				| ((com.aldetro.drastic.data.Settings2.bdaySecond & 0xff) << 16)
				| ((com.aldetro.drastic.data.Settings2.language & 0xff) << 24);
		DraSticJNI.setFirmwareUserdata(
				com.aldetro.drastic.data.Settings2.nick,
				userdata);

		// Types 0 and 1 disable the periodic interval (type 1 saves slot 9 in onPause instead); 2,
		// 3 and 4 give 300, 900 and 1800; other values leave the interval unset.
		switch (com.aldetro.drastic.data.Settings2.autosaveType) {
		case 0:
		case 1:
			DraSticJNI.setAutosaveInterval(0);
			break;

		case 2:
			DraSticJNI.setAutosaveInterval(300);
			break;

		case 3:
			DraSticJNI.setAutosaveInterval(900);
			break;

		case 4:
			DraSticJNI.setAutosaveInterval(1800);
			break;

		default:
			break;
		}

		// The cheats chosen for this game reach the core before it starts.
		com.aldetro.drastic.ui.Cheats.sendEnabledCheats(this, gamePath);

		// The load mode chooses only the sixth startGame argument, false for UseRam and true for
		// UseCache; NoSpace and every other result show a message on the UI thread and finish.
		RomLoadMode mode = DeviceUtils.checkRomLoadMode(this, gamePath);
		if (mode == RomLoadMode.UseRam) {
			DraSticJNI.startGame(com.aldetro.drastic.data.Settings2.systemPath, gamePath,
					loadSlot, com.aldetro.drastic.data.Settings2.getEmulatorFlags(), 0, false,
					startTime);

			// When onDestroy is already tearing down after quitSystem, quitting is true and finish
			// is skipped.
			if (!quitting) {
				finish();
			}
		} else if (mode == RomLoadMode.UseCache) {
			DraSticJNI.startGame(com.aldetro.drastic.data.Settings2.systemPath, gamePath,
					loadSlot, com.aldetro.drastic.data.Settings2.getEmulatorFlags(), 0, true, startTime);

			if (!quitting) {
				finish();
			}
		} else if (mode == RomLoadMode.NoSpace) {
			runOnUiThread(new NoSpaceRunnable(this));

			finish();
		} else {
			runOnUiThread(new LoadFailedRunnable(this));

			finish();
		}
	}
}
