package com.aldetro.drastic.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.aldetro.drastic.cloud.DriveClient;
import com.aldetro.drastic.data.Settings2;

import java.io.File;

/**
 * Copies states to and from the Drive folder (Settings2.driveFolder, made at first use).
 * DRIVEACTION 9 uploads SLOTPATH (result 4111), 10 downloads into SLOTPATH (4110), 11 lists which
 * slots of GAMENAME are there (4108 with AVAILSLOTS, one flag per slot 0-9). A failure returns
 * RESULT_CANCELED.
 */
public class DriveActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (Settings2.driveFolder == null) {
			Settings2.driveFolder = DriveClient.createFolder(getApplicationContext());
			Settings2.save(getApplicationContext());
		}
		if (Settings2.driveFolder != null) {
			switch (extras.getInt("DRIVEACTION")) {
			case 9:
				if (DriveClient.upload(getApplicationContext(), Settings2.driveFolder, new File(extras.getString("SLOTPATH"))))
					setResult(4111);
				break;
			case 10: {
				File file = new File(extras.getString("SLOTPATH"));
				if (DriveClient.download(getApplicationContext(), Settings2.driveFolder, file.getName(), file))
					setResult(4110);
				break;
			}
			case 11: {
				// State files are named after the ROM without its extension: "game.nds" has
				// "game_0.dss" to "game_9.dss".
				String name = extras.getString("GAMENAME");
				if (name.contains("."))
					name = name.substring(0, name.lastIndexOf("."));
				String[] files = DriveClient.list(getApplicationContext(), Settings2.driveFolder);
				if (files != null) {
					boolean[] avail = new boolean[10];
					for (String f : files) {
						for (int i = 0; i < avail.length; i++) {
							if (f.equals(name + "_" + i + ".dss"))
								avail[i] = true;
						}
					}
					Intent data = new Intent();
					data.putExtra("AVAILSLOTS", avail);
					setResult(4108, data);
				}
				break;
			}
			default:
				break;
			}
		}
		finish();
	}
}
