package com.aldetro.drastic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.ControllerConfig;
import com.aldetro.drastic.data.Settings2;
import com.aldetro.drastic.ui.DebugLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * The on-screen controls: draws the controls of the current ControllerConfig and turns touches on
 * them into the buttons held (bits by button index, as keyState), which update() hands to the
 * input buffer; a touch on the touch screen's area becomes the view's touchState instead.
 */
final class TouchControls {
	// Button indices, as in Settings2.keyMappings.
	static final int BTN_START = 0;
	static final int BTN_SELECT = 1;
	static final int BTN_A = 2;
	static final int BTN_B = 3;
	static final int BTN_R = 4;
	static final int BTN_L = 5;
	static final int BTN_X = 6;
	static final int BTN_Y = 7;
	static final int BTN_UP = 12;
	static final int BTN_RIGHT = 13;
	static final int BTN_DOWN = 14;
	static final int BTN_LEFT = 15;

	/*
	 * The quads in drawing order, one texture each; then the three extra buttons and the menu
	 * button, which act as keys mapped to their functions. A control skin (a file under the system
	 * folder's virtual_controller folder, Settings2.controlSkin) is one picture: a row of equal
	 * cells, one per quad in this order (d-pad, ABXY, L, R, select, start, extra 1-3, menu), each
	 * stretched over its control.
	 */
	private static final int DPAD = 0;
	private static final int BUTTONS = 1;
	private static final int EXTRA1 = 6;
	private static final int MENU = 9;
	private static final int[] TEXTURES = {R.drawable.ctrl_dpad, R.drawable.ctrl_buttons, R.drawable.ctrl_l,
			R.drawable.ctrl_r, R.drawable.ctrl_select, R.drawable.ctrl_start, R.drawable.ctrl_extra1,
			R.drawable.ctrl_extra2, R.drawable.ctrl_extra3, R.drawable.ctrl_menu};
	private static final int[] BUTTON_BITS = {0, 0, 1 << BTN_L, 1 << BTN_R, 1 << BTN_SELECT, 1 << BTN_START};
	/** Button index of each extra function (Settings2.extraFuncs): none, menu, fast forward, swap, save, load. */
	private static final int[] EXTRA_FUNCTIONS = {-1, 20, 16, 17, 18, 19};
	/** Frames an autofire button stays pressed, then released, by Settings2.autofireSpeed: slow, medium, fast. */
	private static final int[] AUTOFIRE_FRAMES = {8, 4, 2};

	final DraSticGlView view;
	private int[] inputBuffer;
	private int[] textures;
	/** The chosen skin's picture, or null for the built-in ones. */
	Bitmap skin;
	// Left, top, right, bottom of each control in window pixels; null when it is off.
	private final int[][] rects = new int[TEXTURES.length][];
	int touchX;
	int touchY;
	int touchWidth;
	int touchHeight;
	private volatile int held;
	// Bit i set while extra button i (3: the menu button) is held
	private int extrasHeld;
	// The face buttons ticked for autofire in the layout, and the frames they have been held
	private int autofire;
	private int autofireFrames;

	TouchControls(DraSticGlView view2) {
		view = view2;
	}

	/** Nothing to do: the layout that setup gets is placed for portrait already. */
	void setPortrait(boolean portrait) {
	}

	/**
	 * Places the controls for a w x h view and writes their quads into the bound vertex buffer,
	 * positions at vboOffset and texture coordinates at texOffset. GL thread only.
	 */
	void setup(Context context, int vboOffset, int texOffset, int w, int h, ControllerConfig config) {
		// The menu button: twice as wide as tall, in the chosen corner (0-3; 4 hides it)
		ControllerConfig.Control menu = new ControllerConfig.Control();
		int m = Math.min(w, h) / 40;
		menu.height = Math.min(w, h) / 12;
		menu.width = 2 * menu.height;
		menu.x = Settings2.menuButtonPosition % 2 == 0 ? m : w - m - menu.width;
		menu.y = Settings2.menuButtonPosition < 2 ? m : h - m - menu.height;
		menu.enabled = Settings2.menuBtn && Settings2.menuButtonPosition < 4;
		ControllerConfig.Control[] controls = {config.dpad, config.buttons, config.lButton, config.rButton,
				config.select, config.start, config.extra1, config.extra2, config.extra3, menu};
		autofire = (config.optionOne ? 1 << BTN_A : 0) | (config.optionTwo ? 1 << BTN_B : 0)
				| (config.optionThree ? 1 << BTN_X : 0) | (config.optionFour ? 1 << BTN_Y : 0);
		skin = Settings2.controlSkin == null ? null
				: BitmapFactory.decodeFile(Settings2.systemPath + "/virtual_controller/" + Settings2.controlSkin);
		FloatBuffer pos = ByteBuffer.allocateDirect(TEXTURES.length * 48).order(ByteOrder.nativeOrder()).asFloatBuffer();
		FloatBuffer tex = ByteBuffer.allocateDirect(TEXTURES.length * 48).order(ByteOrder.nativeOrder()).asFloatBuffer();
		for (int i = 0; i < controls.length; i++) {
			ControllerConfig.Control c = controls[i];
			// The d-pad and the ABXY group take their size setting about their own centre.
			float scale = i == DPAD ? Settings2.dpadMod : i == BUTTONS ? Settings2.btnMod : 1;
			int cw = (int) (c.width * scale);
			int ch = (int) (c.height * scale);
			// The ABXY group is placed by its centre, the others by their top-left corner.
			int x = i == BUTTONS ? c.x - cw / 2 : c.x - (cw - c.width) / 2;
			int y = i == BUTTONS ? c.y - ch / 2 : c.y - (ch - c.height) / 2;
			// The extra buttons show with "show more" and a function chosen for them.
			boolean on = i < EXTRA1 || i == MENU ? c.enabled : c.enabled && Settings2.showMore && extraFunction(i - EXTRA1) >= 0;
			rects[i] = on ? new int[] {x, y, x + cw, y + ch} : null;
			float l = 2.0f * x / w - 1.0f;
			float r = 2.0f * (x + cw) / w - 1.0f;
			float t = 1.0f - 2.0f * y / h;
			float b = 1.0f - 2.0f * (y + ch) / h;
			pos.put(new float[] {l, t, l, b, r, b, l, t, r, b, r, t});
			float u0 = skin == null ? 0 : (float) i / TEXTURES.length;
			float u1 = skin == null ? 1 : (i + 1f) / TEXTURES.length;
			tex.put(new float[] {u0, 0, u0, 1, u1, 1, u0, 0, u1, 1, u1, 0});
		}
		((Buffer) pos).flip();
		((Buffer) tex).flip();
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, vboOffset, TEXTURES.length * 48, pos);
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, texOffset, TEXTURES.length * 48, tex);
		if (textures != null) {
			GLES20.glDeleteTextures(textures.length, textures, 0);
		}
		textures = new int[TEXTURES.length];
		if (skin != null) {
			// Every quad draws its cell of the one skin texture
			GLES20.glGenTextures(1, textures, 0);
			DebugLog.loadTexture(skin, textures[0]);
			Arrays.fill(textures, textures[0]);
		} else {
			GLES20.glGenTextures(textures.length, textures, 0);
			for (int i = 0; i < textures.length; i++) {
				DebugLog.loadTexture(context, TEXTURES[i], textures[i]);
			}
		}
		held = 0;
	}

	private static int extraFunction(int extra) {
		if (extra == MENU - EXTRA1) {
			return DraSticGlView.MENU_BUTTON;
		}
		int f = Settings2.extraFuncs[extra];
		return f > 0 && f < EXTRA_FUNCTIONS.length ? EXTRA_FUNCTIONS[f] : -1;
	}

	void setInputBuffer(int[] inputBuffer) {
		this.inputBuffer = inputBuffer;
	}

	/** The area of the screen that takes touches, in window pixels. */
	void setTouchArea(int x, int y, int w, int h) {
		touchX = x;
		touchY = y;
		touchWidth = w;
		touchHeight = h;
	}

	/**
	 * Hands the buttons held on the controls to the input buffer; GL thread, before each frame.
	 * Held autofire buttons are pressed and released in turns.
	 */
	void update() {
		if (inputBuffer != null) {
			int fire = held & autofire;
			boolean released = (autofireFrames / AUTOFIRE_FRAMES[Settings2.autofireSpeed] & 1) != 0;
			autofireFrames = fire == 0 ? 0 : autofireFrames + 1;
			inputBuffer[0] = released ? held & ~fire : held;
		}
	}

	/**
	 * Draws the controls that are on from firstVertex on, with the bound program; while the controls
	 * are hidden, only the menu button.
	 */
	void draw(int firstVertex, int frameCount) {
		if (textures == null) {
			return;
		}
		GLES20.glEnable(GLES20.GL_BLEND);
		for (int i = 0; i < textures.length; i++) {
			if (shown(i)) {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, firstVertex + i * 6, 6);
			}
		}
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	/**
	 * Lets go of the console buttons, as when the game pauses. The extra buttons keep their state,
	 * so a finger still on one does not act again.
	 */
	void release() {
		held = 0;
	}

	/**
	 * Every pointer still down either holds the buttons of the control under it or, off the
	 * controls, touches the touch screen (the first such pointer); with touch-through, a control
	 * over the touch screen passes the touch on as well. Hidden controls take no touches, but the
	 * menu button stays, so the menu can show them again. The extra buttons and the menu button act
	 * as keys mapped to their functions, through the view. A new press gives a haptic tick when that
	 * is on.
	 */
	boolean onTouch(MotionEvent e) {
		int action = e.getActionMasked();
		int buttons = 0;
		int extras = 0;
		int touch = 0;
		for (int i = 0; i < e.getPointerCount() && action != MotionEvent.ACTION_CANCEL; i++) {
			if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) && i == e.getActionIndex()) {
				continue;
			}
			int x = (int) e.getX(i);
			int y = (int) e.getY(i);
			int bits = buttonsAt(x, y);
			if (bits < 0) {
				extras |= 1 << (-bits - 1);
			} else {
				buttons |= bits;
			}
			if ((bits == 0 || Settings2.touchThrough) && touch == 0 && x >= touchX && x < touchX + touchWidth && y >= touchY
					&& y < touchY + touchHeight) {
				// 256x192 touch screen
				touch = 0x80000000 | ((y - touchY) * 192 / touchHeight) << 16 | ((x - touchX) * 256 / touchWidth);
			}
		}
		if (Settings2.haptic && ((buttons & ~held) != 0 || (extras & ~extrasHeld) != 0)) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
		held = buttons;
		view.touchState = touch;
		int changed = extras ^ extrasHeld;
		extrasHeld = extras;
		for (int i = 0; i <= MENU - EXTRA1; i++) {
			if ((changed & 1 << i) != 0) {
				view.setButtonState(extraFunction(i), (extras & 1 << i) != 0);
			}
		}
		return true;
	}

	/** Whether control i is on and not hidden with the others. */
	private boolean shown(int i) {
		return rects[i] != null && (i == MENU || !view.controlsHidden);
	}

	/** The button bits of the control drawn on top at x, y, or -1 - n for extra button n. */
	private int buttonsAt(int x, int y) {
		for (int i = rects.length - 1; i >= 0; i--) {
			int[] r = rects[i];
			if (!shown(i) || x < r[0] || x >= r[2] || y < r[1] || y >= r[3]) {
				continue;
			}
			// Offsets from the control's centre, and in sixths of its size
			int ox = x - (r[0] + r[2]) / 2;
			int oy = y - (r[1] + r[3]) / 2;
			int dx = ox * 6 / (r[2] - r[0]);
			int dy = oy * 6 / (r[3] - r[1]);
			if (i == DPAD) {
				// The middle third of each axis is neutral, so the corners give diagonals; without
				// diagonals only the axis the touch is further along counts.
				if (Settings2.noDiagonals) {
					boolean across = Math.abs(ox) * (r[3] - r[1]) > Math.abs(oy) * (r[2] - r[0]);
					dx = across ? dx : 0;
					dy = across ? 0 : dy;
				}
				return (dx <= -1 ? 1 << BTN_LEFT : 0) | (dx >= 1 ? 1 << BTN_RIGHT : 0) | (dy <= -1 ? 1 << BTN_UP : 0)
						| (dy >= 1 ? 1 << BTN_DOWN : 0);
			} else if (i == BUTTONS) {
				// X on top, A right, B below, Y left
				if (Math.abs(ox) * (r[3] - r[1]) > Math.abs(oy) * (r[2] - r[0])) {
					return ox > 0 ? 1 << BTN_A : 1 << BTN_Y;
				}
				return oy > 0 ? 1 << BTN_B : 1 << BTN_X;
			}
			return i >= EXTRA1 ? EXTRA1 - 1 - i : BUTTON_BITS[i];
		}
		return 0;
	}
}
