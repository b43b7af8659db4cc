package com.aldetro.drastic;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.aldetro.drastic.data.Settings;
import com.aldetro.drastic.data.Settings2;
import com.aldetro.drastic.ui.Cheats;
import com.aldetro.drastic.ui.Customizer;
import com.aldetro.drastic.ui.StateMenu;
import com.aldetro.drastic.ui.radial.MenuListener;
import com.aldetro.drastic.ui.radial.RadialMenu;
import com.aldetro.drastic.ui.touch.TouchEvent;

import java.util.Locale;

/**
 * The emulator's view (layout emuview): the renderer draws into it, and it gathers the input the
 * renderer hands to the core each frame. While the in-game menu is open, keys, sticks and touches
 * go to the menu instead.
 */
public class DraSticGlView extends GLSurfaceView implements MenuListener {
	/**
	 * Button indices (Settings2.keyMappings) of the extra functions: fast forward, swap screens,
	 * quick save, quick load, and the in-game menu, which opens and closes with it.
	 */
	static final int FAST_FORWARD_BUTTON = 16;
	static final int SWAP_BUTTON = 17;
	static final int QUICK_SAVE_BUTTON = 18;
	static final int QUICK_LOAD_BUTTON = 19;
	static final int MENU_BUTTON = 20;

	/**
	 * [0] the buttons held on the touch controls, [1]-[4] the sticks, [5]-[6] the triggers, in
	 * thousandths (DraSticJNI.updateFrame).
	 */
	static final int[] inputBuffer = new int[7];

	/** The activity; the menu's dialogs are built from it. */
	Context context;
	Context hostContext;
	DraSticEmuActivity activity;
	final DraSticRenderer renderer;
	final TouchControls touchControls;
	final RadialMenu menuOverlay;

	/** Bit i set while the key mapped to button i is held. */
	volatile int keyState;
	/** 0x80000000 | y << 16 | x while the touch screen is touched, else 0. */
	volatile int touchState;

	// Layout mode 0-4; a portrait view shows mode 2 whatever mode is preferred.
	int displayMode;
	int preferredDisplayMode;

	volatile boolean menuVisible;
	volatile boolean alphaChanged;
	volatile boolean controlsHidden;
	volatile boolean hingeVisible;
	volatile boolean pendingActionReady;
	volatile Runnable pendingAction;

	// The loading picture turns by the device's turn from the display's rotation.
	GlOrientationListener orientationListener;
	volatile boolean orientationListenerEnabled;
	volatile int rotationAngle;
	float rotationOffset;

	int frameCount;
	long startTime;
	long lastFrameTime;
	float fps;
	float fpsAverage;

	/**
	 * Once a second: the speed over the last second and since the counters were reset, in percent
	 * of the console's 60 frames a second, for the activity's fps overlay.
	 */
	private final Runnable fpsUpdate = new Runnable() {
		private int lastCount;

		@Override
		public void run() {
			long now = SystemClock.uptimeMillis();
			if (lastFrameTime != 0 && now > lastFrameTime && now > startTime) {
				fps = Math.max(0, frameCount - lastCount) * 100000f / 60 / (now - lastFrameTime);
				fpsAverage = frameCount * 100000f / 60 / (now - startTime);
				activity.fpsView.setText(String.format(Locale.US, "%05.1f%%/%05.1f%%", fps, fpsAverage));
			}
			lastFrameTime = now;
			lastCount = frameCount;
			postDelayed(this, 1000);
		}
	};

	public DraSticGlView(Context context, AttributeSet attributes) {
		super(context, attributes);
		this.context = context;
		hostContext = context;
		controlsHidden = Settings.cornerOptionEnabled;
		Settings2.fastForward = Settings.centerOptionEnabled;
		setEGLContextClientVersion(2);
		renderer = new DraSticRenderer(this);
		touchControls = new TouchControls(this);
		menuOverlay = new RadialMenu(this);
		setRenderer(renderer);

		orientationListener = new GlOrientationListener(this, context, SensorManager.SENSOR_DELAY_NORMAL);
		if (orientationListener.canDetectOrientation()) {
			int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
			rotationOffset = (360 - 90 * rotation) % 360;
			orientationListener.enable();
			orientationListenerEnabled = true;
		}
	}

	void setActivity(DraSticEmuActivity activity) {
		this.activity = activity;
		hostContext = activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		removeCallbacks(fpsUpdate);
		post(fpsUpdate);
		renderer.useNormalProgram();
	}

	/** Before the core pauses: grey picture, menu closed, nothing held. */
	void prepareForPause() {
		renderer.pauseSensor();
		closeMenu();
		keyState = 0;
		touchState = 0;
		touchControls.release();
	}

	/** After a state was chosen in the state menu: restarts the game from that state. */
	void resetGame() {
		keyState = 0;
		if (Settings2.activeSlot >= 0) {
			DraSticJNI.loadState(Settings2.activeSlot);
		}
	}

	void setScreenLayout(int mode) {
		renderer.setDisplayMode(mode);
	}

	void release() {
		removeCallbacks(fpsUpdate);
		orientationListener.disable();
		orientationListenerEnabled = false;
	}

	void setButtonState(int index, boolean down) {
		if (menuVisible) {
			menuOverlay.setButton(index, down);
		} else if (index == MENU_BUTTON) {
			if (!down) {
				activity.pauseEmulation();
			}
		} else if (index == FAST_FORWARD_BUTTON) {
			// Held, or each press turns it on or off
			if (!Settings2.ffwdToggle) {
				setCenterOption(down);
			} else if (down) {
				setCenterOption(!Settings2.fastForward);
			}
		} else if (index == SWAP_BUTTON) {
			if (down) {
				renderer.setSwapScreens(!renderer.isSwapped());
			}
		} else if (index == QUICK_SAVE_BUTTON || index == QUICK_LOAD_BUTTON) {
			// As in the menu, from the paused game; loading needs a valid quick save.
			if (down && (index == QUICK_SAVE_BUTTON || StateMenu.isValidSlotFile(8))) {
				prepareForPause();
				DraSticJNI.pauseSystem(1);
				if (index == QUICK_SAVE_BUTTON) {
					onRightSector();
				} else {
					onLeftSector();
				}
			}
		} else if (down) {
			keyState |= 1 << index;
		} else {
			keyState &= ~(1 << index);
		}
	}

	void setAnalogAxes(float x, float y, float z, float rz) {
		// A stick moved less than the dead zone counts as centred.
		if (x * x + y * y < Settings2.deadzone * Settings2.deadzone) {
			x = y = 0;
		}
		if (z * z + rz * rz < Settings2.deadzone * Settings2.deadzone) {
			z = rz = 0;
		}
		if (menuVisible) {
			menuOverlay.onDpadAxes(x, y);
			menuOverlay.onRightStick(z, rz);
		} else {
			inputBuffer[1] = (int) (x * 1000);
			inputBuffer[2] = (int) (y * 1000);
			inputBuffer[3] = (int) (z * 1000);
			inputBuffer[4] = (int) (rz * 1000);
		}
	}

	void setTriggerAxes(float left, float right) {
		if (!menuVisible) {
			inputBuffer[5] = (int) (left * 1000);
			inputBuffer[6] = (int) (right * 1000);
		}
	}

	boolean handleTouchEvent(MotionEvent event) {
		if (menuVisible) {
			menuOverlay.onTouch(new TouchEvent(event));
			return true;
		}
		return touchControls.onTouch(event);
	}

	/** Opens the in-game menu; the game is paused already. */
	void openMenu() {
		menuOverlay.show();
		menuVisible = true;
		alphaChanged = true;
	}

	/** A relayout rebuilt the open menu, which hides it: show it again. GL thread. */
	void layoutMenu() {
		menuOverlay.show();
		alphaChanged = true;
	}

	void runPendingAction() {
		Runnable action = pendingAction;
		pendingAction = null;
		pendingActionReady = false;
		action.run();
	}

	private void closeMenu() {
		menuOverlay.hide();
		menuVisible = false;
		alphaChanged = true;
	}

	private void resumeGame() {
		DraSticJNI.pauseSystem(0);
		renderer.useNormalProgram();
	}

	/** Opens an in-game screen; its result (request 4) resumes the game. */
	private void startScreen(Intent intent) {
		closeMenu();
		activity.startActivityForResult(intent, 4);
	}

	private void openStateMenu(int type) {
		startScreen(new Intent(context, StateMenu.class).putExtra("GAMEPATH", Settings2.lastGamePath)
				.putExtra("SAVEMENUTYPE", type));
	}

	/*
	 * The menu's parts: left sector quick-loads slot 8, right sector quick-saves it; up sector swaps
	 * the screens; up-left and up-right turn the screens (onOrientationChanged); down-left, down and
	 * down-right open the state menu to load, manage and save; the corners: bottom-left cheats,
	 * bottom-right the layout editor, top-right closes the lid, top-left hides the controls; the
	 * centre turns fast forward on and off; the ring round it dismisses the menu.
	 */

	@Override
	public void onLeftSector() {
		closeMenu();
		if (Settings2.confirmLoadEnabled) {
			post(new LoadDialogRunnable(this));
		} else {
			DraSticJNI.loadState(8);
			resumeGame();
		}
	}

	@Override
	public void onRightSector() {
		closeMenu();
		if (Settings2.confirmOverwrite && StateMenu.slotFileExists(8)) {
			post(new OverwriteDialogRunnable(this));
		} else {
			activity.saveState(8);
		}
	}

	@Override
	public void onUpSector() {
		closeMenu();
		renderer.setSwapScreens(!renderer.isSwapped());
		resumeGame();
	}

	@Override
	public void onDownLeftSector() {
		openStateMenu(0);
	}

	@Override
	public void onDownSector() {
		openStateMenu(2);
	}

	@Override
	public void onDownRightSector() {
		openStateMenu(1);
	}

	/**
	 * The menu's rotation counts from landscape: quarter turns show the portrait layout (mode 2),
	 * 0 and 180 the landscape ones, 180 turned round. Stored in the settings the activity sets its
	 * orientation from, then applied as a changed layout is.
	 */
	@Override
	public void onOrientationChanged(int rotation) {
		closeMenu();
		if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
			Settings2.defaultLayout = 2;
		} else {
			if (Settings2.defaultLayout == 2) {
				Settings2.defaultLayout = 0;
			}
			Settings2.rotation = rotation == Surface.ROTATION_180 ? 2 : 1;
		}
		Settings2.save(context);
		activity.onActivityResult(4, 0x1002, null);
	}

	@Override
	public void onBottomLeftButton(boolean pressed) {
		if (!pressed && Settings2.cheats) {
			startScreen(new Intent(context, Cheats.class).putExtra("GAMEPATH", Settings2.lastGamePath));
		}
	}

	@Override
	public void onBottomRightButton(boolean pressed) {
		if (!pressed) {
			startScreen(new Intent(context, Customizer.class).putExtra("LAYOUT", displayMode));
		}
	}

	@Override
	public void onTopRightButton(boolean pressed) {
		if (!pressed) {
			closeMenu();
			DraSticJNI.setHingeStatus(true);
			resumeGame();
		}
	}

	@Override
	public void setCenterOption(boolean enabled) {
		Settings.centerOptionEnabled = enabled;
		Settings2.fastForward = enabled;
	}

	@Override
	public void setCornerOption(boolean enabled) {
		Settings.cornerOptionEnabled = enabled;
		controlsHidden = enabled;
	}

	@Override
	public void dismiss() {
		if (menuVisible) {
			closeMenu();
			resumeGame();
		}
	}
}
