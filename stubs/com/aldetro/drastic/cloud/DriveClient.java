/*
 * Stand-in for the cloud storage service's client (the service can't be had here). The remote
 * storage is a local folder on this machine: the system property "drive.root" names it, else it
 * is the app's files folder + "/drive". A remote folder is a subfolder named by its id; its files
 * are real copies. No network is used.
 */
package com.aldetro.drastic.cloud;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class DriveClient {
	private DriveClient() {
	}

	private static File root(Context context) {
		String root = System.getProperty("drive.root");
		return root != null ? new File(root) : new File(context.getFilesDir(), "drive");
	}

	/** Makes a new remote folder; its id, or null when that fails. */
	public static String createFolder(Context context) {
		String id = UUID.randomUUID().toString();
		return new File(root(context), id).mkdirs() ? id : null;
	}

	/** Copies file into the remote folder under its own name, over an older copy. */
	public static boolean upload(Context context, String folderId, File file) {
		File folder = new File(root(context), folderId);
		return folder.isDirectory() && copy(file, new File(folder, file.getName()));
	}

	/** Copies the remote file name into dest. */
	public static boolean download(Context context, String folderId, String name, File dest) {
		File file = new File(new File(root(context), folderId), name);
		return file.isFile() && copy(file, dest);
	}

	/** The names of the files in the remote folder, or null when the folder is gone. */
	public static String[] list(Context context, String folderId) {
		return new File(root(context), folderId).list();
	}

	private static boolean copy(File src, File dst) {
		try {
			InputStream in = new FileInputStream(src);
			try {
				OutputStream out = new FileOutputStream(dst);
				try {
					byte[] buf = new byte[65536];
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
