package com.aldetro.drastic.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The typeface of the application's screens.
 */
class FontHelper {
	private static Typeface typeface;

	static Typeface getTypeface(Context context) {
		if (typeface == null) {
			typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		}
		return typeface;
	}

	/** Sets the typeface on every text view inside the group. */
	static void applyTypeface(Typeface tf, ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof TextView) {
				((TextView) group.getChildAt(i)).setTypeface(tf);
			} else if (group.getChildAt(i) instanceof ViewGroup) {
				applyTypeface(tf, (ViewGroup) group.getChildAt(i));
			}
		}
	}
}
