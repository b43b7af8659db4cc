package com.aldetro.drastic.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DebugLog {
	public static void log(String message) {
		Log.d("Emulator", message);
	}

	/** Copies everything from in to out and closes both; false when that fails. */
	public static boolean copyStream(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[65536];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			in.close();
			out.close();
		}
	}

	public static DisplaySize getDisplaySize(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		DisplaySize size = new DisplaySize();
		size.width = dm.widthPixels;
		size.height = dm.heightPixels;
		size.portraitBase = Math.min(dm.widthPixels / dm.xdpi, dm.heightPixels / dm.ydpi) * 25.4f;
		size.landscapeBase = size.portraitBase;
		return size;
	}

	/**
	 * Whether a save state file is whole: longer than its 68-byte header, and exactly header plus
	 * payload when the flags at offset 36 say the payload size at offset 64 is valid.
	 */
	public static boolean checkStateFile(File file) {
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				in.skipBytes(36);
				int flags = Integer.reverseBytes(in.readInt());
				in.skipBytes(24);
				int size = Integer.reverseBytes(in.readInt());
				return (flags & 1) == 0 ? file.length() > 68 : file.length() == 68L + size;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean isPresentationSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	/** Decodes the PNG in a raw resource into the GL texture; GL thread only. */
	public static void loadTexture(Context context, int rawId, int texture) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(rawId), null, options);
		loadTexture(bitmap, texture);
		bitmap.recycle();
	}

	/** Uploads a picture into the given texture name; GL thread. */
	public static void loadTexture(Bitmap bitmap, int texture) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
	}
}
