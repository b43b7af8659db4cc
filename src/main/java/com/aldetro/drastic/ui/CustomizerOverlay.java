package com.aldetro.drastic.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.aldetro.drastic.data.Settings2;

/**
 * Lies behind the controls in the layout editor's control mode and draws the grid that the
 * controls' centres snap to when smart editing is on.
 */
class CustomizerOverlay extends View {
	/** The spacing of Customizer.snapToGrid. */
	static final int GRID = 20;

	final Customizer customizer;
	private final Paint paint = new Paint();

	CustomizerOverlay(Customizer customizer, Context context) {
		super(context);
		this.customizer = customizer;
		paint.setColor(0x40ffffff);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!Settings2.smartEdit) {
			return;
		}
		int w = getWidth();
		int h = getHeight();
		for (int x = 0; x <= w; x += GRID) {
			canvas.drawLine(x, 0, x, h, paint);
		}
		for (int y = 0; y <= h; y += GRID) {
			canvas.drawLine(0, y, w, y, paint);
		}
	}
}
