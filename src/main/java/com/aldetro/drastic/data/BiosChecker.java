package com.aldetro.drastic.data;

import java.io.File;

/**
 * Tells which BIOS set the core runs with, as the core writes it into bits 2-3 of a state's
 * header: bit 0 for a real ARM7 BIOS (system/bios7.bin), bit 1 for a real ARM9 BIOS
 * (system/bios9.bin); the free BIOS files count as 0.
 */
public class BiosChecker {
	public static int getBiosFlags() {
		int flags = 0;
		if (new File(Settings2.systemPath + "/system/bios7.bin").exists())
			flags |= 1;
		if (new File(Settings2.systemPath + "/system/bios9.bin").exists())
			flags |= 2;
		return flags;
	}
}
