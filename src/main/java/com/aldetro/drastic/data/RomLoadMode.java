package com.aldetro.drastic.data;

/**
 * How the core is to load a ROM: read whole into memory, read through a cache file in the system
 * folder, or not at all (no room for the cache, or no valid ROM).
 */
public enum RomLoadMode {
	UseRam,
	UseCache,
	NoSpace,
	Failed
}
