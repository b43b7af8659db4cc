package com.aldetro.drastic.ui.touch;

import android.view.MotionEvent;

/**
 * One pointer of a touch in window pixels, with the menu's own action codes: 0 press, 1 move,
 * 2 release, 3 cancel.
 */
public class TouchEvent {
	public final int action;
	public final int x;
	public final int y;

	/** Takes the pointer the event's action is about. */
	public TouchEvent(MotionEvent e) {
		int index = e.getActionIndex();
		x = (int) e.getX(index);
		y = (int) e.getY(index);
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			action = 0;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			action = 2;
			break;
		case MotionEvent.ACTION_CANCEL:
			action = 3;
			break;
		default:
			action = 1;
			break;
		}
	}
}
