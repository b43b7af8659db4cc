/*
 * Lets the user pick an input device by name. onCreate gathers the name of each device the system
 * reports, once per name, and shows them through DeviceAdapter. A tap returns that name as
 * DEVICENAME with result 4112 and closes the screen.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.NewAldetro.FreeDraStic.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the names of the input devices; the one picked is returned as 4112 with DEVICENAME.
 */
public class KeyNamer extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Comes from toArray as Object[]; onItemClick casts the picked entry back to String.
	 */
	private Object[] names;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ViewGroup root = (ViewGroup) getLayoutInflater().inflate(R.layout.key_namer, null, false);
		FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), root);
		setContentView(root);

		// Several devices may share a name; each name is listed once.
		List<String> list = new ArrayList<String>();
		for (int id : InputDevice.getDeviceIds()) {
			// getDevice can give null for a device that went away after getDeviceIds; such ids are
			// skipped.
			InputDevice device = InputDevice.getDevice(id);
			if (device != null && !list.contains(device.getName()))
				list.add(device.getName());
		}
		names = list.toArray();
		ListView listView = (ListView) findViewById(R.id.keynamer_list);
		listView.setAdapter(new DeviceAdapter(this, getApplicationContext(), names));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// position indexes names directly, because the adapter was built from this same array.
		intent.putExtra("DEVICENAME", (String) names[position]);
		setResult(4112, intent);
		finish();
	}
}
