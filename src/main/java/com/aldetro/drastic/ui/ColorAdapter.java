/*
 * Supplies the rows of a colour list. Each row shows a swatch filled with one int colour from the
 * given array and, when available, a name from the set_fw_colors string array. Rows are recycled
 * through a ColorViewHolder kept as the view tag.
 */
package com.aldetro.drastic.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;

class ColorAdapter extends BaseAdapter {
	final Settings settings;
	private LayoutInflater inflater;
	private int[] colors;
	private String[] names;

	public ColorAdapter(Settings settings, Context context, int[] colors) {
		super();
		this.settings = settings;
		this.inflater = LayoutInflater.from(context);
		this.colors = colors;
		this.names = settings.getResources().getStringArray(R.array.set_fw_colors);
		// When the two arrays differ in length the names are dropped rather than shown against the
		// wrong colours, so rows then show only swatches.
		if ((this.names != null) && (colors != null)) {
			if (this.names.length != colors.length) {
				this.names = null;
			}
		}
	}

	@Override
	public int getCount() {
		return colors.length;
	}

	@Override
	public Object getItem(int position) {
		return colors[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ColorViewHolder holder;

		// A fresh row is inflated and its child views are looked up once; a recycled row reuses
		// the holder from its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.color_view, null);
			holder = new ColorViewHolder(this);
			holder.colorView = convertView.findViewById(R.id.list_color);
			holder.nameView = (TextView) convertView.findViewById(R.id.list_color_name);
			convertView.setTag(holder);
		} else {
			holder = (ColorViewHolder) convertView.getTag();
		}

		holder.colorView.setBackgroundColor(colors[position]);
		if (names != null) {
			holder.nameView.setText(names[position]);
		}

		return convertView;
	}
}
