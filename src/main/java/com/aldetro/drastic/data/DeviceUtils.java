package com.aldetro.drastic.data;

import android.content.Context;

import com.aldetro.drastic.DraSticJNI;

import java.io.File;

public class DeviceUtils {
	/**
	 * A valid ROM is loaded into memory, or through the cache when the caching setting is on; the
	 * cache needs room for the whole ROM in the system folder.
	 */
	public static RomLoadMode checkRomLoadMode(Context context, String gamePath) {
		if (gamePath == null || !DraSticJNI.isNdsFile(gamePath)) {
			return RomLoadMode.Failed;
		}
		if (!Settings2.caching) {
			return RomLoadMode.UseRam;
		}
		if (new File(Settings2.systemPath).getUsableSpace() < new File(gamePath).length()) {
			return RomLoadMode.NoSpace;
		}
		return RomLoadMode.UseCache;
	}
}
