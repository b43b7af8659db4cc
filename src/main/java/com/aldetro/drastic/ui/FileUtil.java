package com.aldetro.drastic.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class FileUtil {
	/** Swaps the byte order of a value read big-endian from a little-endian file. */
	static int fromLittleEndian(int value) {
		return Integer.reverseBytes(value);
	}

	/** Copies src over dst; false when that fails. */
	static boolean copyFile(File src, File dst) {
		try {
			return DebugLog.copyStream(new FileInputStream(src), new FileOutputStream(dst));
		} catch (IOException e) {
			return false;
		}
	}
}
