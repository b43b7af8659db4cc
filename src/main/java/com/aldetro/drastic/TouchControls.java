package com.aldetro.drastic;

import android.content.Context;
import android.opengl.GLES20;
import android.view.MotionEvent;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.ControllerConfig;
import com.aldetro.drastic.data.Settings2;
import com.aldetro.drastic.ui.DebugLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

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

	// The quads in drawing order, one texture each; the last three are the extra buttons.
	private static final int DPAD = 0;
	private static final int BUTTONS = 1;
	private static final int EXTRA1 = 6;
	private static final int[] TEXTURES = {R.drawable.ctrl_dpad, R.drawable.ctrl_buttons, R.drawable.ctrl_l,
			R.drawable.ctrl_r, R.drawable.ctrl_select, R.drawable.ctrl_start, R.drawable.ctrl_extra1,
			R.drawable.ctrl_extra2, R.drawable.ctrl_extra3};
	private static final int[] BUTTON_BITS = {0, 0, 1 << BTN_L, 1 << BTN_R, 1 << BTN_SELECT, 1 << BTN_START};
	/** Button index of each extra function (Settings2.extraFuncs): none, menu, fast forward, swap, save, load. */
	private static final int[] EXTRA_FUNCTIONS = {-1, 20, 16, 17, 18, 19};

	final DraSticGlView view;
	private int[] inputBuffer;
	private int[] textures;
	// Left, top, right, bottom of each control in window pixels; null when it is off.
	private final int[][] rects = new int[TEXTURES.length][];
	int touchX;
	int touchY;
	int touchWidth;
	int touchHeight;
	private volatile int held;
	// Bit i set while extra button i is held
	private int extrasHeld;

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
		ControllerConfig.Control[] controls = {config.dpad, config.buttons, config.lButton, config.rButton,
				config.select, config.start, config.extra1, config.extra2, config.extra3};
		FloatBuffer pos = ByteBuffer.allocateDirect(TEXTURES.length * 48).order(ByteOrder.nativeOrder()).asFloatBuffer();
		FloatBuffer tex = ByteBuffer.allocateDirect(TEXTURES.length * 48).order(ByteOrder.nativeOrder()).asFloatBuffer();
		for (int i = 0; i < controls.length; i++) {
			ControllerConfig.Control c = controls[i];
			// The ABXY group is placed by its centre, the others by their top-left corner.
			int x = i == BUTTONS ? c.x - c.width / 2 : c.x;
			int y = i == BUTTONS ? c.y - c.height / 2 : c.y;
			// The extra buttons show with "show more" and a function chosen for them.
			boolean on = i < EXTRA1 ? c.enabled : c.enabled && Settings2.showMore && extraFunction(i - EXTRA1) >= 0;
			rects[i] = on ? new int[] {x, y, x + c.width, y + c.height} : null;
			float l = 2.0f * x / w - 1.0f;
			float r = 2.0f * (x + c.width) / w - 1.0f;
			float t = 1.0f - 2.0f * y / h;
			float b = 1.0f - 2.0f * (y + c.height) / h;
			pos.put(new float[] {l, t, l, b, r, b, l, t, r, b, r, t});
			tex.put(new float[] {0, 0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 0});
		}
		((Buffer) pos).flip();
		((Buffer) tex).flip();
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, vboOffset, TEXTURES.length * 48, pos);
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, texOffset, TEXTURES.length * 48, tex);
		if (textures != null) {
			GLES20.glDeleteTextures(textures.length, textures, 0);
		}
		textures = new int[TEXTURES.length];
		GLES20.glGenTextures(textures.length, textures, 0);
		for (int i = 0; i < textures.length; i++) {
			DebugLog.loadTexture(context, TEXTURES[i], textures[i]);
		}
		held = 0;
	}

	private static int extraFunction(int extra) {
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

	/** Hands the buttons held on the controls to the input buffer; GL thread, before each frame. */
	void update() {
		if (inputBuffer != null) {
			inputBuffer[0] = held;
		}
	}

	/** Draws the controls that are on from firstVertex on, with the bound program. */
	void draw(int firstVertex, int frameCount) {
		if (textures == null) {
			return;
		}
		GLES20.glEnable(GLES20.GL_BLEND);
		for (int i = 0; i < textures.length; i++) {
			if (rects[i] != null) {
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
	 * controls, touches the touch screen (the first such pointer). Hidden controls take no touches.
	 * The extra buttons act as keys mapped to their functions, through the view.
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
			int bits = view.controlsHidden ? 0 : buttonsAt(x, y);
			if (bits < 0) {
				extras |= 1 << (-bits - 1);
			} else {
				buttons |= bits;
			}
			if (bits == 0 && touch == 0 && x >= touchX && x < touchX + touchWidth && y >= touchY
					&& y < touchY + touchHeight) {
				// 256x192 touch screen
				touch = 0x80000000 | ((y - touchY) * 192 / touchHeight) << 16 | ((x - touchX) * 256 / touchWidth);
			}
		}
		held = buttons;
		view.touchState = touch;
		int changed = extras ^ extrasHeld;
		extrasHeld = extras;
		for (int i = 0; i < 3; i++) {
			if ((changed & 1 << i) != 0) {
				view.setButtonState(extraFunction(i), (extras & 1 << i) != 0);
			}
		}
		return true;
	}

	/** The button bits of the control at x, y, or -1 - n for extra button n. */
	private int buttonsAt(int x, int y) {
		for (int i = 0; i < rects.length; i++) {
			int[] r = rects[i];
			if (r == null || x < r[0] || x >= r[2] || y < r[1] || y >= r[3]) {
				continue;
			}
			// Offsets from the control's centre, and in sixths of its size
			int ox = x - (r[0] + r[2]) / 2;
			int oy = y - (r[1] + r[3]) / 2;
			int dx = ox * 6 / (r[2] - r[0]);
			int dy = oy * 6 / (r[3] - r[1]);
			if (i == DPAD) {
				// The middle third of each axis is neutral, so the corners give diagonals.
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
