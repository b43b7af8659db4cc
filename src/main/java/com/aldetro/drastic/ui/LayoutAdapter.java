/*
 * Adapter for the screen layout picker. Each row shows an icon, a name from the set_gm_layouts
 * array and a marker that is visible when Settings2 reports a saved custom layout for that
 * position. Rows are recycled through a LayoutViewHolder kept in the view's tag.
 */
package com.aldetro.drastic.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.Settings2;

public class LayoutAdapter extends BaseAdapter {
	/**
	 * Icons in list order; a row's position is also the layout number passed to
	 * Settings2.hasLayout.
	 */
	public static final int[] layoutIcons = new int[] {
		R.drawable.ic_layout_ls_11,
		R.drawable.ic_layout_ls_x1,
		R.drawable.ic_layout_p11,
		R.drawable.ic_layout_lsas,
		R.drawable.ic_layout_lsfs,
	};

	private int[] icons;
	private String[] names;
	private LayoutInflater inflater;
	
	public LayoutAdapter(Context context, int[] icons) {
		this.inflater = LayoutInflater.from(context);
		this.icons = icons;
		this.names = context.getResources().getStringArray(R.array.set_gm_layouts);

		// Names are dropped when their count differs from the icons' count, so a row never reads
		// past the names array; such rows leave the name view untouched.
		if(names != null && icons != null) {
			if(names.length != icons.length)
				names = null;
		}
	}
	
	@Override
	public int getCount() {
		// The count comes only from icons, so icons must not be null.
		return icons.length;
	}

	@Override
	public Object getItem(int position) {
		return icons[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutViewHolder holder;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.layout_view, null);
			holder = new LayoutViewHolder(this);
			holder.icon = convertView.findViewById(R.id.list_layout_icon);
			holder.name = (TextView) convertView.findViewById(R.id.list_layout_name);
			holder.custom = convertView.findViewById(R.id.list_layout_custom);
			convertView.setTag(holder);
		} else {
			holder = (LayoutViewHolder) convertView.getTag();
		}
		holder.icon.setBackgroundResource(icons[position]);
		if(names != null) {
			holder.name.setText(names[position]);
		}
			
		// Looked up on every bind, so the marker follows saved-layout changes whenever rows are
		// redrawn.
		boolean custom = Settings2.hasLayout(position, false);
		 
		holder.custom.setVisibility(custom ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
	
}
