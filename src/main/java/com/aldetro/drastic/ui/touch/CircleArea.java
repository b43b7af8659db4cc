package com.aldetro.drastic.ui.touch;

/**
 * A circle in window pixels, for hit tests.
 */
public class CircleArea {
	private final int centerX;
	private final int centerY;
	private final int radius;

	public CircleArea(int cx, int cy, int r) {
		centerX = cx;
		centerY = cy;
		radius = r;
	}

	/** The edge counts as inside. */
	public boolean contains(int x, int y) {
		long dx = x - centerX;
		long dy = y - centerY;
		return dx * dx + dy * dy <= (long) radius * radius;
	}
}
