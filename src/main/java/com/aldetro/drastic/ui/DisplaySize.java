package com.aldetro.drastic.ui;

/**
 * The size of the whole display in pixels, in the current orientation, and its short edge in
 * millimetres for each orientation (width in portrait, height in landscape).
 */
public class DisplaySize {
	public int width;
	public int height;
	public float portraitBase;
	public float landscapeBase;
}
