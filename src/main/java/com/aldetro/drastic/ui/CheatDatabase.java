package com.aldetro.drastic.ui;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Reads a game's cheats from the cheat database (usrcheat.dat). After the 0x100-byte header, which
 * starts with "R4 CheatCode", comes the game index: 16-byte entries of game code, CRC-32 of the
 * ROM's 0x200-byte header (inverted) and offset of the game's data, ended by an entry with offset
 * 0. A game's data: its name, 0-padded to 4 bytes, a word with the number of items (folders and
 * cheats, those in folders too), 8 master code words, then the items. An item starts with a flags
 * word: bit 28 marks a folder, whose low 24 bits give its number of cheats (the items that follow)
 * and bit 24 makes it one-at-a-time. Name and note follow, 0-terminated and padded to 4 bytes; a
 * cheat then has its number of code words and the words. All numbers little endian, text UTF-8.
 */
class CheatDatabase {
	private static final int FOLDER = 0x10000000;
	private static final int ONE_AT_A_TIME = 0x01000000;

	/**
	 * The cheats of the game at gamePath in their folders, the cheats in no folder in one group
	 * named looseName; an empty list when the database or the game is not found.
	 */
	static List<CheatGroup> read(File database, String gamePath, String looseName) {
		List<CheatGroup> groups = new ArrayList<CheatGroup>();
		RandomAccessFile db = null;
		try {
			byte[] header = new byte[0x200];
			RandomAccessFile rom = new RandomAccessFile(gamePath, "r");
			try {
				rom.readFully(header);
			} finally {
				rom.close();
			}
			int gameCode = ByteBuffer.wrap(header, 0x0C, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			CRC32 crc = new CRC32();
			crc.update(header);
			int headerCrc = ~(int) crc.getValue();

			db = new RandomAccessFile(database, "r");
			byte[] magic = new byte[12];
			db.readFully(magic);
			if (!new String(magic, StandardCharsets.US_ASCII).equals("R4 CheatCode")) {
				return groups;
			}
			byte[] entry = new byte[16];
			long start = 0;
			long end = db.length();
			for (long pos = 0x100; pos + 16 <= db.length(); pos += 16) {
				db.seek(pos);
				db.readFully(entry);
				ByteBuffer e = ByteBuffer.wrap(entry).order(ByteOrder.LITTLE_ENDIAN);
				long offset = e.getInt(8) & 0xFFFFFFFFL;
				if (start != 0) {
					if (offset != 0) {
						end = offset;
					}
					break;
				}
				if (offset == 0) {
					break;
				}
				if (e.getInt(0) == gameCode && e.getInt(4) == headerCrc) {
					start = offset;
				}
			}
			if (start == 0) {
				return groups;
			}
			byte[] data = new byte[(int) (end - start)];
			db.seek(start);
			db.readFully(data);
			ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			readText(b);
			b.position((b.position() + 3) & ~3);
			int count = b.getInt() & 0x0FFFFFFF;
			b.position(b.position() + 32);
			CheatGroup folder = null;
			CheatGroup loose = null;
			int inFolder = 0;
			for (int i = 0; i < count; i++) {
				int flags = b.getInt();
				String name = readText(b);
				readText(b);
				b.position((b.position() + 3) & ~3);
				if ((flags & FOLDER) != 0) {
					folder = new CheatGroup(name, (flags & ONE_AT_A_TIME) == 0);
					inFolder = flags & 0xFFFFFF;
					groups.add(folder);
					continue;
				}
				int words = b.getInt();
				StringBuilder code = new StringBuilder();
				for (int w = 0; w < words; w++) {
					code.append(w == 0 ? "" : " ").append(String.format("%08X", b.getInt()));
				}
				CheatEntry cheat = new CheatEntry(name, code.toString());
				if (inFolder > 0) {
					folder.entries.add(cheat);
					inFolder--;
				} else {
					if (loose == null) {
						loose = new CheatGroup(looseName, true);
						groups.add(loose);
					}
					loose.entries.add(cheat);
				}
			}
		} catch (Exception e) {
			// An unreadable ROM or database gives no cheats
			groups.clear();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (IOException e) {
			}
		}
		return groups;
	}

	private static String readText(ByteBuffer b) {
		int start = b.position();
		while (b.get() != 0) {
		}
		return new String(b.array(), start, b.position() - start - 1, StandardCharsets.UTF_8);
	}
}
