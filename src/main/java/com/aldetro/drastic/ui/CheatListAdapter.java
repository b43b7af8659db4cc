/*
 * Shows the cheat groups from CheatDatabase as an expandable list. Each CheatGroup is a group row
 * showing its name, and each of its entries is a child row with an on/off picture and the cheat's
 * name. The adapter holds the very list it was given, so a change to a cheat's enabled flag shows
 * up whenever the list next draws that row.
 */
package com.aldetro.drastic.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;

import java.util.List;

/**
 * The cheat folders as groups and their cheats as children, each shown with its on/off mark.
 */
class CheatListAdapter extends BaseExpandableListAdapter {
	private final Context context;
	private final List<CheatGroup> groups;

	CheatListAdapter(Context context, List<CheatGroup> groups) {
		this.context = context;
		this.groups = groups;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).entries.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).entries.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions and are not tied to a cheat, which is why hasStableIds returns
		// false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled row only has its text set again; a new row is inflated from cheats_group.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.cheats_group, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_cheatgroup)).setText(groups.get(groupPosition).name);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.cheats_item, parent, false);
		}
		// The picture is chosen from the entry's enabled flag at draw time, so a flag switched on
		// click shows only once the list redraws that child.
		CheatEntry cheat = (CheatEntry) getChild(groupPosition, childPosition);
		((ImageView) convertView.findViewById(R.id.iv_cheatenabled)).setBackgroundResource(cheat.enabled ? R.drawable.cheat_1 : R.drawable.cheat_0);
		((TextView) convertView.findViewById(R.id.tv_cheatname)).setText(cheat.name);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children must be selectable, or the list delivers no child clicks to the listener that
		// Cheats sets.
		return true;
	}
}
