/*
 * Adapter listing mapping strings, each split into a device name and a mapping text shown in two
 * views of a mapping_info_view row. A null array gives an empty list, and rows are recycled
 * through a MappingViewHolder in the tag.
 */
package com.aldetro.drastic.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;

class MappingListAdapter extends BaseAdapter {
	final MappingInfo info;
	private String[] mappings;
	private int count;
	private LayoutInflater inflater;

	public MappingListAdapter(MappingInfo info, Context context, String[] mappings) {
		this.info = info;
		inflater = LayoutInflater.from(context);
		this.mappings = mappings;
		count = 0;
		if(this.mappings != null)
			count = this.mappings.length;
	}
	
	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return mappings[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MappingViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mapping_info_view, null);
			holder = new MappingViewHolder(this);
			holder.device = (TextView) convertView.findViewById(R.id.text_device);
			holder.mapping = (TextView) convertView.findViewById(R.id.text_mapping);
			convertView.setTag(holder);
		} else {
			holder = (MappingViewHolder) convertView.getTag();
		}
		// A bad entry is skipped silently: "pad" has no ';', so parts[1] throws after the device
		// text is set, and the mapping text keeps what the recycled row had. "a;b;c" shows only a
		// and b.
		try {
			// entries are "device;mapping"
			String[] parts = mappings[position].split(";");
			holder.device.setText(parts[0]);
			holder.mapping.setText(parts[1]);
		} catch(Exception ex) {
		}
		return convertView;
	}
}
