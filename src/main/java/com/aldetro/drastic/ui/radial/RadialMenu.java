/*
 * Draws and drives a circular pop-up menu with OpenGL ES 2.0: eight ring sectors around a center
 * button, plus four corner buttons, fed by touch events, button indices and analog axes.
 * initialize must run first. It computes the pixel layout, uploads fourteen textured quads into
 * the bound array buffer at the caller's offsets, and loads two textures; draw then picks quads by
 * index from that upload. onTouch, setButton, onDpadAxes and onRightStick share the selected index
 * and pressedMask, and mostly act on release, through dispatchButton for the ring and center or
 * straight to the MenuListener for corners. draw and onTouch do nothing until show sets visible.
 */
package com.aldetro.drastic.ui.radial;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings;
import com.aldetro.drastic.data.Settings2;
import com.aldetro.drastic.ui.DebugLog;
import com.aldetro.drastic.ui.StateMenu;
import com.aldetro.drastic.ui.touch.CircleArea;
import com.aldetro.drastic.ui.touch.TouchEvent;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class RadialMenu {
	/**
	 * These indices name rows of TEX_COORDS and, for the first ten quads uploaded in initialize,
	 * also the quad slot, so draw reaches quad k at vertex k*6 through them.
	 */
	private int uvBackground = 0;
	private int uvLeft = 1;
	private int uvRight = 2;
	private int uvTopBar = 3;
	private int uvBottomBar = 4;
	private int uvCornerDown = 5;
	private int uvCornerUp = 6;
	private int uvCornerLeft = 7;
	private int uvIcon = 8;
	private int uvIndexLast = 9;

	/**
	 * Each row is {u0, v0, u1, v1}; buildTexCoords maps u0/v0 to a quad's left/top and u1/v1 to
	 * its right/bottom.
	 */
	private static final float[][] TEX_COORDS = new float[][] {
			{ 0.000000f, 0.000000f, 1.000000f, 1.000000f },
			{ 0.500000f, 0.000000f, 0.750000f, 0.250000f },
			{ 0.500000f, 0.000000f, 0.750000f, 0.250000f },
			{ 0.000000f, 0.000000f, 0.500000f, 0.500000f },
			{ 0.000000f, 0.500000f, 0.500000f, 1.000000f },
			{ 0.500000f, 0.250000f, 0.750000f, 0.500000f },
			{ 0.500000f, 0.500000f, 1.000000f, 0.750000f },
			{ 0.500000f, 0.750000f, 1.000000f, 1.000000f },
			{ 0.750000f, 0.000000f, 1.000000f, 0.250000f },
			{ 0.750000f, 0.250000f, 1.000000f, 0.500000f },
	};

	private Context context;

	private int width;
	private int height;
	private float scale;
	private boolean visible;
	private int centerX;
	private int centerY;
	/**
	 * Outer ring radius r0 in pixels; draw sizes its viewport from it.
	 */
	private int radius;
	// -1: none, 0-7: ring sectors, 8-11: corner buttons
	private int selected;
	/**
	 * One bit per button index given to setButton, which compares old and new masks to detect
	 * presses and releases.
	 */
	private int pressedMask;
	private int orientation;
	/**
	 * Refreshed from StateMenu.isValidSlotFile(8) in initialize and show; when false, sector 0
	 * cannot be selected or fired and draw uses quad 4 instead of quad 3.
	 */
	private boolean extraEnabled;

	private MenuListener menuListener;
	private int mainTexture;
	private int iconTexture;

	private CircleArea topLeftArea;
	private CircleArea topRightArea;
	private CircleArea bottomRightArea;
	private CircleArea bottomLeftArea;
	private CircleArea outerArea;
	private CircleArea middleArea;
	private CircleArea innerArea;

	// maps a touch point to one of eight 45-degree sectors, 0 = left, counting clockwise on screen
	private int angleSector(int touchX, int touchY) {
		// atan2 gives (-180, 180]; adding 180 shifts that to (0, 360], and 22.5 centers each
		// sector on its axis, with the wrap folding values past 360 into sector 0. Example: a
		// point straight above has dy < 0, atan2 = -90, giving 112.5 and sector 2; straight right
		// gives 202.5, sector 4.
		double degrees = Math.atan2(touchY - centerY, touchX - centerX) * 180.0 / Math.PI + 180.0 + 22.5;
		if (degrees > 360.0)
			degrees -= 360.0;
		return (int) (degrees / 45.0);
	}

	/**
	 * Used twice per gesture. With pressed true it only reports whether the sector may be
	 * selected, false just for sector 0 without extraEnabled; with pressed false it runs the
	 * action and returns true. Sector -1 is the center button, and 8 to 11 match no case.
	 */
	private boolean dispatchButton(int sector, boolean pressed) {
		boolean selectable = true;

		if (pressed) {
			switch (sector) {
				case 0:
					selectable = extraEnabled;
					break;
			}
		} else {
			switch (sector) {
				case -1:
					menuListener.setCenterOption(!Settings.centerOptionEnabled);
					break;

				case 0:
					if (extraEnabled)
						menuListener.onLeftSector();
					break;

				case 1:
					// Sector 1 swaps 0 with 90 and 180 with 270 of the saved rotation; if the
					// saved value matches no case, the current field is saved and reported as is.
					switch (Settings.getOrientation(context)) {
						case Surface.ROTATION_0:
							orientation = Surface.ROTATION_90;
							break;

						case Surface.ROTATION_90:
							orientation = Surface.ROTATION_0;
							break;

						case Surface.ROTATION_180:
							orientation = Surface.ROTATION_270;
							break;

						case Surface.ROTATION_270:
							orientation = Surface.ROTATION_180;
							break;
					}
					Settings.setOrientation(context, orientation);
					menuListener.onOrientationChanged(orientation);
					break;

				case 2:
					menuListener.onUpSector();
					break;

				case 3:
					// Sector 3 swaps 0 with 180 and 90 with 270, a half turn of the saved
					// rotation.
					switch (Settings.getOrientation(context)) {
						case Surface.ROTATION_0:
							orientation = Surface.ROTATION_180;
							break;

						case Surface.ROTATION_90:
							orientation = Surface.ROTATION_270;
							break;

						case Surface.ROTATION_180:
							orientation = Surface.ROTATION_0;
							break;

						case Surface.ROTATION_270:
							orientation = Surface.ROTATION_90;
							break;
					}
					Settings.setOrientation(context, orientation);
					menuListener.onOrientationChanged(orientation);
					break;

				case 4:
					menuListener.onRightSector();
					break;

				case 5:
					menuListener.onDownRightSector();
					break;

				case 6:
					menuListener.onDownSector();
					break;

				case 7:
					menuListener.onDownLeftSector();
					break;
			}
		}
		return selectable;
	}

	// direction bits: 12 = up, 13 = right, 14 = down, 15 = left
	private static final int directionMask = 0xF000;
	/**
	 * Indexed by sector: entry i holds the exact direction bits that select sector i, e.g. 0x9000
	 * is left plus up for sector 1 and 0xC000 is left plus down for sector 7.
	 */
	private static final int[] directionMasks = new int[] {
			0x8000,
			0x9000,
			0x1000,
			0x3000,
			0x2000,
			0x6000,
			0x4000,
			0xC000,
	};

	public RadialMenu(MenuListener listener) {
		menuListener = listener;
		scale = 1.0f;
	}

	/**
	 * Needs a current GL context with the target buffer bound to GL_ARRAY_BUFFER, since it writes
	 * fourteen quads at vboOffset and texOffset and creates two textures; touch areas use the
	 * pixel space of sw and sh.
	 */
	public void initialize(Context context, int vboOffset, int texOffset, int sw, int sh) {
		width = sw;
		height = sh;
		selected = -1;
		visible = false;
		this.context = context;
		pressedMask = 0;
		orientation = Settings.getOrientation(context);
		extraEnabled = StateMenu.isValidSlotFile(8);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		// mins is the shorter physical side in millimetres: pixels divided by dots per inch, times
		// 25.4.
		float mins = metrics.widthPixels > metrics.heightPixels ? (metrics.heightPixels / metrics.ydpi) * 25.4f : (metrics.widthPixels / metrics.xdpi) * 25.4f;
		float size = 0.4f;
		// On larger screens size becomes 30/mins, so r0 = size * shorter side stays near 30 mm
		// when sw and sh match the display; e.g. mins = 100 gives 80 > 60 and size 0.3. Otherwise
		// size 0.4 gives r0 = 0.4 * mins, at most 30 mm.
		if (0.8f * mins > 60.0f)
			size = (60.0f / mins) * 0.5f;
		centerX = sw / 2;
		// Both branches put the center r0 plus 0.1 times the shorter side above the bottom edge:
		// in portrait sh * xscale equals sw, so the term becomes (size + 0.1) * sw, the landscape
		// form with sh.
		if (width < height) {
			float xscale = (float) width / height;
			scale = xscale;
			centerY = sh - (int) (sh * (size * xscale + 0.10f * xscale));
		} else {
			float yscale = (float) height / width;
			scale = yscale;
			centerY = sh - (int) (sh * (0.10f + size));
		}

		float r0 = size * (sw > sh ? sh : sw);
		// The sector band lies between r1 and r0, the center button inside r2, and a release
		// between r2 and r1 dismisses (see onTouch).
		float r1 = 0.41015625f * r0;
		float r2 = 0.3046875f * r0;
		outerArea = new CircleArea(centerX, centerY, (int) r0);
		middleArea = new CircleArea(centerX, centerY, (int) r1);
		innerArea = new CircleArea(centerX, centerY, (int) r2);
		float rq = 0.1640625f * r0;
		// Corner circles sit at ±0.8359375*r0 on each axis with radius 0.1640625*r0; the two sum
		// to r0, so each reaches the edge of the 2*r0 square, and their centers lie about 1.18*r0
		// out, keeping them clear of outerArea.
		bottomLeftArea = new CircleArea(centerX - (int) (0.8359375f * r0), centerY + (int) (0.8359375f * r0), (int) rq);
		bottomRightArea = new CircleArea(centerX + (int) (0.8359375f * r0), centerY + (int) (0.8359375f * r0), (int) rq);
		topRightArea = new CircleArea(centerX + (int) (0.8359375f * r0), centerY - (int) (0.8359375f * r0), (int) rq);
		topLeftArea = new CircleArea(centerX - (int) (0.8359375f * r0), centerY - (int) (0.8359375f * r0), (int) rq);
		radius = (int) r0;
		// 12 floats per quad (two triangles of three x,y pairs) times 14 quads times 4 bytes; the
		// puts below fill it exactly, and quad k starts at vertex k*6.
		FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(12 * 14 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		FloatBuffer textureBuffer = ByteBuffer.allocateDirect(12 * 14 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// background
		vertexBuffer.put(new float[] { -1, 1, -1, -1, 1, -1, -1, 1, 1, -1, 1, 1 });
		textureBuffer.put(buildTexCoords(uvBackground));

		// upper left
		float l = -0.6328125f;
		float bottom = 0.3828125f;
		float r = l + 0.25f;
		float top = bottom + 0.25f;
		vertexBuffer.put(new float[] { l, top, l, bottom, r, bottom, l, top, r, bottom, r, top });
		textureBuffer.put(buildTexCoords(uvLeft));

		// upper right
		l = 0.3828125f;
		bottom = 0.3828125f;
		r = l + 0.25f;
		top = bottom + 0.25f;
		vertexBuffer.put(new float[] { l, top, l, bottom, r, bottom, l, top, r, bottom, r, top });
		textureBuffer.put(buildTexCoords(uvRight));

		// left middle, shared by two textures
		l = -0.96875f;
		bottom = -0.25f;
		r = l + 0.5f;
		top = bottom + 0.5f;
		// This rectangle is uploaded twice, as quads 3 and 4 with different texture rows; draw
		// picks one by extraEnabled.
		float[] glbuf = new float[] { l, top, l, bottom, r, bottom, l, top, r, bottom, r, top };
		vertexBuffer.put(glbuf);
		textureBuffer.put(buildTexCoords(uvTopBar));
		vertexBuffer.put(glbuf);
		textureBuffer.put(buildTexCoords(uvBottomBar));
		// upper left corner
		l = -0.96875f;
		bottom = 0.6953125f;
		r = l + 0.2734375f;
		top = bottom + 0.2734375f;
		vertexBuffer.put(new float[] { l, top, l, bottom, r, bottom, l, top, r, bottom, r, top });
		textureBuffer.put(buildTexCoords(uvCornerDown));

		// center strip, shared by two textures
		l = -0.25f;
		bottom = -0.125f;
		r = 0.25f;
		top = 0.125f;
		// Uploaded twice as quads 6 and 7; draw picks one by Settings.centerOptionEnabled.
		glbuf = new float[] { l, top, l, bottom, r, bottom, l, top, r, bottom, r, top };
		vertexBuffer.put(glbuf);
		textureBuffer.put(buildTexCoords(uvCornerUp));

		vertexBuffer.put(glbuf);
		textureBuffer.put(buildTexCoords(uvCornerLeft));
		// center icon
		float iconSize = 0.28346458f;
		vertexBuffer.put(new float[] { -iconSize, iconSize, -iconSize, -iconSize, iconSize, -iconSize, -iconSize, iconSize, iconSize, -iconSize, iconSize, iconSize });
		textureBuffer.put(buildTexCoords(uvIcon));
		// full-size sector highlight
		vertexBuffer.put(new float[] { -1, 1, -1, -1, 1, -1, -1, 1, 1, -1, 1, 1 });
		// Quad 9 spans the whole viewport so draw can rotate it onto any sector.
		textureBuffer.put(buildTexCoords(uvIndexLast));

		// corner buttons
		// lower left
		l = -0.96875f;
		bottom = -0.96875f;
		r = l + 0.2734375f;
		top = bottom + 0.2734375f;
		vertexBuffer.put(new float[] { l, top, l, bottom, r, bottom, l, top, r,
				bottom, r, top });
		textureBuffer.put(buildTexCoords(uvIcon));

		// lower right
		l = 0.6953125f;
		bottom = -0.96875f;
		r = l + 0.2734375f;
		top = bottom + 0.2734375f;
		vertexBuffer.put(new float[] { l, top, l, bottom, r, bottom, l, top, r,
				bottom, r, top });
		textureBuffer.put(buildTexCoords(uvIcon));

		// upper left
		l = -0.96875f;
		bottom = 0.6953125f;
		r = l + 0.2734375f;
		top = bottom + 0.2734375f;
		vertexBuffer.put(new float[] { l, top, l, bottom, r, bottom, l, top, r,
				bottom, r, top });
		textureBuffer.put(buildTexCoords(uvIcon));

		// upper right
		l = 0.6953125f;
		bottom = 0.6953125f;
		r = l + 0.2734375f;
		top = bottom + 0.2734375f;
		vertexBuffer.put(new float[] { l, top, l, bottom, r, bottom, l, top, r,
				bottom, r, top });
		textureBuffer.put(buildTexCoords(uvIcon));

		((Buffer) vertexBuffer).flip();
		((Buffer) textureBuffer).flip();

		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, vboOffset, vertexBuffer.capacity() * 4, vertexBuffer);
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, texOffset, textureBuffer.capacity() * 4, textureBuffer);

		// mainTexture is bound only for the background; every other quad is drawn with
		// iconTexture.
		int[] textures = new int[2];
		GLES20.glGenTextures(2, textures, 0);
		mainTexture = textures[0];
		iconTexture = textures[1];
		if (Settings2.lowResTextures) {
			DebugLog.loadTexture(context, R.raw.radial_menu_low, mainTexture);
			DebugLog.loadTexture(context, R.raw.radial_menu_icons_low, iconTexture);
		} else {
			DebugLog.loadTexture(context, R.raw.radial_menu, mainTexture);
			DebugLog.loadTexture(context, R.raw.radial_menu_icons, iconTexture);
		}
	}

	/**
	 * Expands a row into six u,v pairs in the vertex arrays' corner order: top-left, bottom-left,
	 * bottom-right, top-left, bottom-right, top-right. Row 0, {0,0,1,1}, thus stretches the whole
	 * image over its quad with v = 0 at the top.
	 */
	private static float[] buildTexCoords(int index) {
		float[] tcOne = TEX_COORDS[index];
		return new float[] { tcOne[0], tcOne[1], tcOne[0], tcOne[3], tcOne[2], tcOne[3], tcOne[0], tcOne[1], tcOne[2], tcOne[3], tcOne[2], tcOne[1] };
	}

	/**
	 * strip_offset is the vertex index where initialize's quads begin; program, buffer and
	 * attribute setup are the caller's, and glmmatrix is overwritten.
	 */
	public void draw(float[] glmmatrix, int muMVPMatrixHandle, int muAlphaHandle, int strip_offset) {
		if (visible) {
			GLES20.glEnable(GLES20.GL_BLEND);
			// A 2*radius square around the menu center; GL counts y from the bottom, so height -
			// centerY converts the top-based centerY. Example: height 1000, centerY 700, radius
			// 200 gives y = 100 and side 400.
			GLES20.glViewport(width / 2 - radius, height - centerY - radius, radius * 2, radius * 2);

			GLES20.glUniform1f(muAlphaHandle, 1.0f);
			Matrix.setIdentityM(glmmatrix, 0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, iconTexture);
			// selection highlight
			if (selected < 0) {
				GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, glmmatrix, 0);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, strip_offset + uvIcon * 6, 6);
			} else if (selected < 8) {
				// One quad serves all eight sectors, rotated 45 degrees per sector index about the
				// z axis.
				Matrix.rotateM(glmmatrix, 0, 45.0f * selected, 0.0f, 0.0f, 1.0f);
				GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, glmmatrix, 0);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, strip_offset + (uvIndexLast * 6), 6);
			} else {
				// corner buttons
				GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, glmmatrix, 0);
				switch (selected) {
					case 8:
						GLES20.glDrawArrays(GLES20.GL_TRIANGLES, strip_offset + (10 * 6), 6);
						break;

					case 9:
						GLES20.glDrawArrays(GLES20.GL_TRIANGLES, strip_offset + (11 * 6), 6);
						break;

					case 10:
						GLES20.glDrawArrays(GLES20.GL_TRIANGLES, strip_offset + (12 * 6), 6);
						break;

					case 11:
						GLES20.glDrawArrays(GLES20.GL_TRIANGLES, strip_offset + (13 * 6), 6);
						break;
				}
			}
			Matrix.setIdentityM(glmmatrix, 0);
			GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, glmmatrix, 0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mainTexture);
			// background
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, strip_offset + uvBackground * 6, 6);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, iconTexture);
			// Quad 7 or 6 shows the center option state, quads 1 and 2 appear for the rotations
			// tested, quad 5 for the corner option, and quad 3 or 4 for extraEnabled.
			if (Settings.centerOptionEnabled)
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, strip_offset + (7 * 6), 6);
			else
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, strip_offset + (6 * 6), 6);
			if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180)
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, strip_offset + uvLeft * 6, 6);
			if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_90)
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, strip_offset + uvRight * 6, 6);
			if (Settings.cornerOptionEnabled)
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, strip_offset + (5 * 6), 6);
			if (extraEnabled) {
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, strip_offset + (3 * 6), 6);
			} else {
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, strip_offset + (4 * 6), 6);
			}
			GLES20.glUniform1f(muAlphaHandle, 1.0f);
			GLES20.glDisable(GLES20.GL_BLEND);
			// Restores the full-surface viewport for what the caller draws next.
			GLES20.glViewport(0, 0, width, height);
		}
	}

	/**
	 * Always returns false. A press only records the selection; a ring sector fires only when
	 * released in the sector it was pressed in, so sliding away cancels it.
	 */
	public boolean onTouch(TouchEvent e) {
		if (visible) {
			switch (e.action) {
				case 0:
					if (outerArea.contains(e.x, e.y)) {
						// A press between middleArea and innerArea changes nothing; the release
						// there dismisses.
						if (!middleArea.contains(e.x, e.y)) {
							int a = angleSector(e.x, e.y);
							boolean selectable = dispatchButton(a, true);
							if (selectable)
								selected = a;
						} else if (innerArea.contains(e.x, e.y)) {
							selected = -1;
						}
					} else if (bottomLeftArea.contains(e.x, e.y)) {
						selected = 8;
						menuListener.onBottomLeftButton(true);
					} else if (bottomRightArea.contains(e.x, e.y)) {
						selected = 9;
						menuListener.onBottomRightButton(true);
					} else if (topLeftArea.contains(e.x, e.y)) {
						selected = 10;
					} else if (topRightArea.contains(e.x, e.y)) {
						selected = 11;
						menuListener.onTopRightButton(true);
					}
					break;

				case 2:
				case 3:
					if (outerArea.contains(e.x, e.y)) {
						if (middleArea.contains(e.x, e.y)) {
							if (innerArea.contains(e.x, e.y))
								dispatchButton(-1, false);
							else
								menuListener.dismiss();
						} else {
							int a = angleSector(e.x, e.y);
							if (a == selected)
								dispatchButton(a, false);
						}
					} else {
						if (bottomLeftArea.contains(e.x, e.y))
							menuListener.onBottomLeftButton(false);
						else if (bottomRightArea.contains(e.x, e.y))
							menuListener.onBottomRightButton(false);
						else if (topLeftArea.contains(e.x, e.y))
							menuListener.setCornerOption(!Settings.cornerOptionEnabled);
						else if (topRightArea.contains(e.x, e.y))
							menuListener.onTopRightButton(false);
						menuListener.dismiss();
					}
					// Cleared after every release so draw drops the highlight.
					selected = -1;
					break;
			}
		}
		return false;
	}

	/**
	 * Re-checks extraEnabled each time the menu opens and clears held state, so buttons held
	 * before do not carry over.
	 */
	public void show() {
		extraEnabled = StateMenu.isValidSlotFile(8);
		pressedMask = 0;
		selected = -1;
		visible = true;
	}

	/**
	 * Direction bits select a sector only when they exactly equal a directionMasks entry; a mix
	 * such as up plus down leaves selected unchanged, and left alone is skipped without
	 * extraEnabled. Bit 0x4 acts like a touch on the selected sector, and with no direction held
	 * selected is -1, so its release toggles the center option.
	 */
	public void setButton(final int index, final boolean pressed) {
		int origin_pressedMask = pressedMask;
		// Masking index to 0..31 keeps the shift defined. Bits 12 to 15 are directions, and the lower
		// bits are action and corner buttons.
		int mask = 1 << (index & 0x1f);

		if (pressed) {
			pressedMask |= mask;
		} else {
			pressedMask &= ~mask;
		}
		// check selected
		if ((pressedMask & directionMask) != 0) {
			for (int i = 0; i < directionMasks.length; i++) {
				if ((pressedMask & directionMask) == directionMasks[i]) {
					if (i == 0 && !extraEnabled)
						break;
					selected = i;
					break;
				}
			}
		} else {
			selected = -1;
		}
		// modify when button down or up
		if ((origin_pressedMask & 0x4) == 0 && (pressedMask & 0x4) != 0) {
			dispatchButton(selected, true);
		} else if ((origin_pressedMask & 0x4) != 0 && (pressedMask & 0x4) == 0) {
			dispatchButton(selected, false);
		} else if ((origin_pressedMask & 0x8) != 0 && (pressedMask & 0x8) == 0) {
			menuListener.dismiss();
		} else if ((origin_pressedMask & 0x100000) != 0 && (pressedMask & 0x100000) == 0) {
			menuListener.dismiss();
		}
		// Corner bits 0x2, 0x1, 0x20 and 0x10 map to selected 8 to 11 and run after the direction
		// logic, so a corner press overrides a sector selection.
		if ((origin_pressedMask & 0x2) == 0
				&& (pressedMask & 0x2) != 0) {
			selected = 8;
			menuListener.onBottomLeftButton(true);
		} else if ((origin_pressedMask & 0x2) != 0
				&& (pressedMask & 0x2) == 0) {
			selected = -1;
			menuListener.onBottomLeftButton(false);
		}
		if ((origin_pressedMask & 0x1) == 0
				&& (pressedMask & 0x1) != 0) {
			selected = 9;
			menuListener.onBottomRightButton(true);
		} else if ((origin_pressedMask & 0x1) != 0
				&& (pressedMask & 0x1) == 0) {
			selected = -1;
			menuListener.onBottomRightButton(false);
		}
		// Like the top-left touch corner, bit 0x20 selects on press and toggles the corner option
		// on release.
		if ((origin_pressedMask & 0x20) == 0
				&& (pressedMask & 0x20) != 0) {
			selected = 10;
		} else if ((origin_pressedMask & 0x20) != 0
				&& (pressedMask & 0x20) == 0) {
			selected = -1;
			menuListener.setCornerOption(!Settings.cornerOptionEnabled);
		}
		if ((origin_pressedMask & 0x10) == 0
				&& (pressedMask & 0x10) != 0) {
			selected = 11;
			menuListener.onTopRightButton(true);
		} else if ((origin_pressedMask & 0x10) != 0
				&& (pressedMask & 0x10) == 0) {
			selected = -1;
			menuListener.onTopRightButton(false);
		}
	}

	/**
	 * Turns axes into direction bits at a 0.5 threshold: negative px is left (index 15), positive
	 * right (13), negative py up (12), positive py down (14). Testing the current bit first calls
	 * setButton only on a crossing; e.g. px from 0.0 to -0.7 presses left, back to -0.4 releases
	 * it.
	 */
	public void onDpadAxes(final float px, final float py) {
		if ((pressedMask & 0x8000) != 0) {
			if (px >= -0.5f)
				setButton(15, false);
		} else {
			if (px < -0.5f)
				setButton(15, true);
		}
		if ((pressedMask & 0x2000) != 0) {
			if (px <= 0.5f)
				setButton(13, false);
		} else {
			if (px > 0.5f)
				setButton(13, true);
		}
		if ((pressedMask & 0x1000) != 0) {
			if (py >= -0.5f)
				setButton(12, false);
		} else {
			if (py < -0.5f)
				setButton(12, true);
		}
		if ((pressedMask & 0x4000) != 0) {
			if (py <= 0.5f)
				setButton(14, false);
		} else {
			if (py > 0.5f)
				setButton(14, true);
		}
	}

	/**
	 * Only positive deflection counts: px at or above 0.5 holds index 5 (bit 0x20, top-left
	 * corner) and py at or above 0.5 holds index 4 (bit 0x10, top-right corner).
	 */
	public void onRightStick(float px, float py) {
		if ((pressedMask & 0x20) != 0) {
			if (px < 0.5f)
				setButton(5, false);
		} else {
			if (px >= 0.5f)
				setButton(5, true);
		}
		if ((pressedMask & 0x10) != 0) {
			if (py < 0.5f)
				setButton(4, false);
		} else {
			if (py >= 0.5f)
				setButton(4, true);
		}
	}

	/**
	 * Changes only which arrows draw shows; unlike sectors 1 and 3, it does not save the value to
	 * Settings.
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	/**
	 * Clears held buttons without firing their releases; show resets selected on the next open.
	 */
	public void hide() {
		pressedMask = 0;
		visible = false;
	}
}
