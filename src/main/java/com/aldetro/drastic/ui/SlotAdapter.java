package com.aldetro.drastic.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.NewAldetro.FreeDraStic.R;

import java.util.Collections;
import java.util.List;

/**
 * The state list's rows: label, date, play time / size / version, both thumbnails and the Drive
 * mark. Items are SaveSlots by position; getSlot and removeSlot go by slot number.
 */
class SlotAdapter extends BaseAdapter {
	final StateMenu menu;
	private final LayoutInflater inflater;
	private final List<SaveSlot> slots;

	SlotAdapter(StateMenu menu, Context context, List<SaveSlot> slots) {
		super();
		this.menu = menu;
		this.inflater = LayoutInflater.from(context);
		this.slots = slots;
	}

	@Override
	public int getCount() {
		return slots.size();
	}

	@Override
	public Object getItem(int position) {
		return slots.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	SaveSlot getSlot(int slotNumber) {
		for (SaveSlot s : slots) {
			if (s.slot == slotNumber) {
				return s;
			}
		}
		return null;
	}

	void addSlot(SaveSlot slot) {
		slots.add(slot);
		refresh();
		notifyDataSetChanged();
	}

	void removeSlot(int slotNumber) {
		SaveSlot s;
		while ((s = getSlot(slotNumber)) != null) {
			slots.remove(s);
		}
	}

	/** Sorts newest first again, so a slot just written comes to the top. */
	void refresh() {
		Collections.sort(slots, new SlotDateComparator(menu));
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(R.layout.state_item, parent, false);
		}
		SaveSlot s = slots.get(position);
		// Same text as the detail pane shows after a download.
		String info = "Played: ";
		if (s.playedSeconds > 0L)
			info = info + s.playedSeconds / 3600L + ":" + s.playedSeconds / 60L % 60L + ":" + s.playedSeconds % 60L;
		else
			info = info + "00:00:00";
		info = info + String.format("\nSize: %2.2fMB", Double.valueOf(s.fileSize / 1048576.0D)) + "\nRecorded on: " + s.recordedVersion;
		((TextView) view.findViewById(R.id.save_slot)).setText(s.label);
		((TextView) view.findViewById(R.id.save_date)).setText(s.dateText);
		((TextView) view.findViewById(R.id.save_info)).setText(info);
		((ImageView) view.findViewById(R.id.save_img_top)).setImageBitmap(s.topImage);
		((ImageView) view.findViewById(R.id.save_img_bottom)).setImageBitmap(s.bottomImage);
		((ImageView) view.findViewById(R.id.save_drive_avail))
				.setImageResource(menu.slotOnDrive[s.slot] ? R.drawable.m_drive_avail_1 : R.drawable.m_drive_avail_0);
		return view;
	}
}
