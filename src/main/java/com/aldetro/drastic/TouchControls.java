package com.aldetro.drastic;

import android.content.Context;
import android.opengl.GLES20;
import android.view.MotionEvent;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.ControllerConfig;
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

	// The quads in drawing order, one texture each.
	private static final int DPAD = 0;
	private static final int BUTTONS = 1;
	private static final int[] TEXTURES = {R.drawable.ctrl_dpad, R.drawable.ctrl_buttons, R.drawable.ctrl_l,
			R.drawable.ctrl_r, R.drawable.ctrl_select, R.drawable.ctrl_start};
	private static final int[] BUTTON_BITS = {0, 0, 1 << BTN_L, 1 << BTN_R, 1 << BTN_SELECT, 1 << BTN_START};

	final DraSticGlView view;
	private boolean portrait;
	private int[] inputBuffer;
	private int[] textures;
	// Left, top, right, bottom of each control in window pixels; null when it is off.
	private final int[][] rects = new int[TEXTURES.length][];
	int touchX;
	int touchY;
	int touchWidth;
	int touchHeight;
	private volatile int held;

	TouchControls(DraSticGlView view2) {
		view = view2;
	}

	void setPortrait(boolean portrait) {
		this.portrait = portrait;
	}

	/**
	 * Places the controls for a w x h view and writes their quads into the bound vertex buffer,
	 * positions at vboOffset and texture coordinates at texOffset. GL thread only.
	 */
	void setup(Context context, int vboOffset, int texOffset, int w, int h, ControllerConfig config) {
		ControllerConfig.Control[] controls = {config.dpad, config.buttons, config.lButton, config.rButton,
				config.select, config.start};
		FloatBuffer pos = ByteBuffer.allocateDirect(TEXTURES.length * 48).order(ByteOrder.nativeOrder()).asFloatBuffer();
		FloatBuffer tex = ByteBuffer.allocateDirect(TEXTURES.length * 48).order(ByteOrder.nativeOrder()).asFloatBuffer();
		for (int i = 0; i < controls.length; i++) {
			ControllerConfig.Control c = controls[i];
			// The ABXY group is placed by its centre, the others by their top-left corner.
			int x = i == BUTTONS ? c.x - c.width / 2 : c.x;
			int y = i == BUTTONS ? c.y - c.height / 2 : c.y;
			rects[i] = c.enabled ? new int[] {x, y, x + c.width, y + c.height} : null;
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

	/** Lets go of every control, as when the game pauses. */
	void release() {
		held = 0;
	}

	/**
	 * Every pointer still down either holds the buttons of the control under it or, off the
	 * controls, touches the touch screen (the first such pointer). Hidden controls take no touches.
	 */
	boolean onTouch(MotionEvent e) {
		int action = e.getActionMasked();
		int buttons = 0;
		int touch = 0;
		for (int i = 0; i < e.getPointerCount() && action != MotionEvent.ACTION_CANCEL; i++) {
			if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) && i == e.getActionIndex()) {
				continue;
			}
			int x = (int) e.getX(i);
			int y = (int) e.getY(i);
			int bits = view.controlsHidden ? 0 : buttonsAt(x, y);
			buttons |= bits;
			if (bits == 0 && touch == 0 && x >= touchX && x < touchX + touchWidth && y >= touchY
					&& y < touchY + touchHeight) {
				// 256x192 touch screen
				touch = 0x80000000 | ((y - touchY) * 192 / touchHeight) << 16 | ((x - touchX) * 256 / touchWidth);
			}
		}
		held = buttons;
		view.touchState = touch;
		return true;
	}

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
			return BUTTON_BITS[i];
		}
		return 0;
	}
}
