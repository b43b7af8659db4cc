package com.aldetro.drastic.data;

/**
 * The two screens in normalised device coordinates (-1..1, y up).
 */
public class NdcRect {
	public float mainLeft, mainRight, mainTop, mainBottom;
	public float subLeft, subRight, subTop, subBottom;
	/** False when only the main screen is shown. */
	public boolean dualScreen;
}
