/*
 * Stand-in for the game controller SDK's motion event (the SDK can't be had here). Axes are
 * android.view.MotionEvent's (0 X, 1 Y, ...).
 */
package com.bda.controller;

public class MotionEvent {
	private final float[] axes;

	public MotionEvent(float... axes) {
		this.axes = axes;
	}

	public float getAxisValue(int axis) {
		return axis < axes.length ? axes[axis] : 0f;
	}
}
