/*
 * Caches the swatch and name views of one recycled ColorAdapter row.
 */
package com.aldetro.drastic.ui;

import android.view.View;
import android.widget.TextView;

class ColorViewHolder {
	final ColorAdapter adapter;
	View colorView;
	TextView nameView;

	ColorViewHolder(ColorAdapter adapter) {
		super();
		this.adapter = adapter;
	}
}
