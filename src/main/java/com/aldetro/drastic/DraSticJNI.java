package com.aldetro.drastic;

import android.os.Build;

/**
 * The emulator core, a native library. Input for updateFrame: keyState has bit i set while
 * console button i (the Settings2.keyMappings index) is held; touchState is 0 with no touch, else
 * 0x80000000 | y << 16 | x in the 256x192 touch screen; inputBuffer holds [0] the buttons held on
 * the touch controls (bits as keyState), [1] [2] the left stick and [3] [4] the right stick
 * x and y, [5] [6] the L and R triggers, each as thousandths of the full range.
 */
public class DraSticJNI {
	public static boolean loadFailed;
	/** 0 ARMv7 with NEON, 1 other ARM, 2 x86, 3 not supported. */
	public static int cpuType;

	static {
		try {
			System.loadLibrary("drastic");
		} catch (UnsatisfiedLinkError e) {
			loadFailed = true;
		}
		String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
		if (abi.equals("armeabi-v7a") || abi.equals("arm64-v8a")) {
			cpuType = 0;
		} else if (abi.startsWith("armeabi")) {
			cpuType = 1;
		} else if (abi.startsWith("x86")) {
			cpuType = 2;
		} else {
			cpuType = 3;
		}
	}

	/** Runs the game until quitSystem; loadSlot -1 boots it, 0-9 loads that state first. */
	public static native void startGame(String dataPath, String gamePath, int loadSlot, int flags, int reserved, boolean useCache, long startTimeMs);

	public static native void quitSystem();

	public static native void releaseSystem();

	/** 1 pauses, 0 resumes. */
	public static native void pauseSystem(int pause);

	public static native void saveState(int slot);

	public static native void loadState(int slot);

	public static native boolean isSaving();

	/** The slot being saved, -1 when none. */
	public static native int getSavingSlot();

	public static native String getVersionString(int which);

	public static native String getInfoString();

	/** The two screens, 256x192 ARGB each. */
	public static native void getScreenBuffers(int[] top, int[] bottom);

	/** The two screenshots stored in a state file, 256x192 ARGB each. */
	public static native void getSnapshots16Direct(String stateFile, int[] top, int[] bottom);

	public static native boolean isNdsFile(String path);

	public static native void setCheatEnabled(String code, boolean enabled);

	public static native void setFirmwareUserdata(String nick, int userdata);

	public static native void setAutosaveInterval(int seconds);

	public static native void setHingeStatus(boolean closed);

	/** Returns the status: bits 0-15 loading state, 16-23 progress, 30 saved, 31 hinge closed. */
	public static native int updateFrame(int keyState, int touchState, int[] inputBuffer);

	public static native void clearScreens(int topTexture, int bottomTexture);

	public static native void renderFrame(int mainTexture, int subTexture, boolean swap);

	public static native void renderFrameTex(int texture, int screen);

	public static native void renderFrameTexExt(int texture, int screen);
}
