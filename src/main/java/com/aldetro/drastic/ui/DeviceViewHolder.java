/*
 * Holds a device row's text view so that recycled rows skip findViewById.
 */
package com.aldetro.drastic.ui;

import android.widget.TextView;

final class DeviceViewHolder {
	final DeviceAdapter adapter;
	TextView text;
	
	DeviceViewHolder(DeviceAdapter adapter) {
		this.adapter = adapter;
	}
}
