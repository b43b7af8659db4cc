package com.aldetro.drastic.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * Colours a layout editor button while it is pressed, as the settings screen does.
 */
class ButtonTouchListener implements View.OnTouchListener {
	final Customizer customizer;

	ButtonTouchListener(Customizer customizer) {
		this.customizer = customizer;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Button btn = (Button)v;

		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				btn.setTextColor(0xffff6600);
				break;
			case MotionEvent.ACTION_UP:
				btn.setTextColor(0xfffffffe);
				break;
		}

		// The click still fires.
		return false;
	}
}
