/*
 * Dialog answer that moves the system folder to a DraStic folder on external storage: the tree is
 * copied recursively, and only if every part copied does the setting switch to the new path, get
 * saved, and the old tree get deleted.
 */
package com.aldetro.drastic;

import android.content.DialogInterface;
import android.os.Environment;

import com.aldetro.drastic.data.Settings2;
import com.aldetro.drastic.ui.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class MigrationDialogListener implements DialogInterface.OnClickListener 
{
	final DraSticActivity owner;
	final DraSticActivity context;
	MigrationDialogListener(DraSticActivity owner2, DraSticActivity context2)
	{
		owner = owner2;
		context = context2;
	}
	
	/**
	 * Yes: the system folder is copied to external storage and used from there. The old one is
	 * deleted only when everything was copied.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		dialog.dismiss();
		
		File from = new File(Settings2.systemPath);
		File to = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DraStic");
		
		// A partial copy leaves the old path in use and the source untouched.
		if (copyTree(from, to)) {
			Settings2.systemPath = to.getAbsolutePath();
			Settings2.save(context.getApplicationContext());
			deleteTree(from);
		}
	}
	
	private static boolean copyTree(File from, File to) 
	{
		if (from.isDirectory()) {
			to.mkdirs();
			// Success is judged by the folder existing, since mkdirs also reports false when it
			// was already there.
			boolean ok = to.isDirectory();
			for (File f : from.listFiles()) {
				// The &= keeps copying the rest after a failure while remembering it.
				ok &= copyTree(f, new File(to, f.getName()));
			}
			return ok;
		}
		
		try {
			return DebugLog.copyStream(new FileInputStream(from), new FileOutputStream(to));
		} catch (IOException e) {
			return false;
		}
	}
	
	private static void deleteTree(File f) 
	{
		// Children go first, as File.delete removes a folder only when it is empty.
		if (f.isDirectory()) {
			for (File child : f.listFiles()) {
				deleteTree(child);
			}
		}
		f.delete();
	}
}
