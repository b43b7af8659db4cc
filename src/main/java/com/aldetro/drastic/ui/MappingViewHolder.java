/*
 * Caches a mapping row's device and mapping text views so that recycled rows skip the lookups.
 */
package com.aldetro.drastic.ui;

import android.widget.TextView;

class MappingViewHolder {
	final MappingListAdapter adapter;
	TextView device;
	TextView mapping;
	
	MappingViewHolder(MappingListAdapter adapter) {
		this.adapter = adapter;
	}
}
