/*
 * Caches a layout row's icon, name and custom-marker views so that recycled rows skip the lookups.
 */
package com.aldetro.drastic.ui;

import android.view.View;
import android.widget.TextView;

class LayoutViewHolder {
	final LayoutAdapter adapter;
	View icon;
	TextView name;
	View custom;
	
	LayoutViewHolder(LayoutAdapter adapter) {
		this.adapter = adapter;
	}
}
