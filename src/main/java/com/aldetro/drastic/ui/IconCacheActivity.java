/*
 * Builds the ROM picker's entry list for BASEPATH on a worker thread while a plain screen shows,
 * then finishes. run collects folders and the files that DraSticJNI.isNdsFile accepts, adds ".."
 * unless the folder is the root, and sorts them with FileOrderComparator. Each ROM's details are
 * then read by RomSelector.loadRomInfo into its RomEntry. The array ends up in the static
 * RomSelector.romEntries, which the picker reads.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.DraSticJNI;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists BASEPATH as the picker does and reads the icons of its ROMs into RomSelector.romEntries,
 * so that the picker opens with them; then finishes.
 */
public class IconCacheActivity extends Activity implements Runnable {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.icon_cache);
		new Thread(this).start();
	}

	@Override
	public void run() {
		// The picker shows the root for a missing folder
		String path = getIntent().getStringExtra("BASEPATH");
		File dir = new File(path != null && new File(path).isDirectory() ? path : "/");
		List<File> files = new ArrayList<File>();
		if (dir.getParent() != null) {
			// This relative ".." gives the name ".." and is not a file, so it becomes a folder
			// entry of type 0.
			files.add(new File(".."));
		}
		File[] list = dir.listFiles();
		for (int i = 0; list != null && i < list.length; i++) {
			if (list[i].isDirectory() || DraSticJNI.isNdsFile(list[i].getAbsolutePath())) {
				files.add(list[i]);
			}
		}
		Collections.sort(files, new FileOrderComparator(null));
		// Only an empty root can leave the list empty, since ".." is added elsewhere; romEntries
		// is then null.
		RomEntry[] entries = files.isEmpty() ? null : new RomEntry[files.size()];
		for (int i = 0; i < files.size(); i++) {
			entries[i] = new RomEntry();
			entries[i].fileName = files.get(i).getName();
			entries[i].type = files.get(i).isFile() ? 1 : 0;
			if (entries[i].type == 1) {
				// failed marks a ROM whose details could not be read; folders skip this step.
				entries[i].failed = !RomSelector.loadRomInfo(files.get(i).getAbsolutePath(), entries[i]);
			}
		}
		RomSelector.romEntries = entries;
		finish();
	}
}
