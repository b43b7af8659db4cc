/*
 * List adapter that shows an array of device names, one text row each, drawn in the app's font.
 * Rows come from the device_item layout and are recycled through a DeviceViewHolder kept as the
 * view's tag.
 */
package com.aldetro.drastic.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;

final class DeviceAdapter extends BaseAdapter {
	final KeyNamer keyNamer;
	/**
	 * Stays zero when items is null, so a null array gives an empty list rather than a failure in
	 * getCount.
	 */
	private int count;
	private Object[] items;
	private Context context;
	private LayoutInflater inflater;
	
	public DeviceAdapter(KeyNamer keyNamer, Context context, Object[] items) {
		this.keyNamer = keyNamer;
		this.context = context;
		count = 0;
		this.items = items;
		if(items != null)
			count = items.length;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceViewHolder holder;

		// Only a new row is inflated and has its text view looked up; a recycled row reuses the
		// holder stored in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.device_item, null);
			holder = new DeviceViewHolder(this);
			holder.text = (TextView) convertView.findViewById(R.id.devicetext);
			convertView.setTag(holder);
		} else {
			holder = (DeviceViewHolder) convertView.getTag();
		}
		
		// A position past the array shows an empty string; items must hold Strings, or the cast
		// throws.
		if(items != null && items.length > position)
			holder.text.setText((String) items[position]);
		else
			holder.text.setText("");
		
		// Colour and typeface are set on every bind, so recycled rows get them too.
		holder.text.setTextColor(0xFFFFFFFE);
		holder.text.setTypeface(FontHelper.getTypeface(context));

		return convertView;
	}
	
}
