/*
 * Builds a 16 KiB little-endian ROM image in memory and writes it to a file, creating the parent
 * folders first. writeRom fills the header fields and stores a header CRC from crc16 over
 * everything before the CRC's own slot. It lays out the banner at BANNER_OFFSET with its own CRC,
 * then fills the rest from the game code, so different codes give different bodies.
 */
package com.aldetro.drastic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Writes small ROM files for the tests: a cartridge header with its CRCs, a banner with a
 * one-colour icon and the title in every language, and a body of bytes made from the game code.
 */
public final class TestRoms {
	public static final int BANNER_OFFSET = 0x1000;

	private TestRoms() {
	}

	public static File writeRom(File file, String gameCode, String title) throws IOException {
		ByteBuffer rom = ByteBuffer.allocate(0x4000).order(ByteOrder.LITTLE_ENDIAN);
		// The title is upper-cased and cut to at most 12 bytes, so it never runs into the game
		// code written at 0x0C.
		rom.put(title.toUpperCase().substring(0, Math.min(12, title.length())).getBytes(StandardCharsets.US_ASCII));
		rom.position(0x0C);
		rom.put(gameCode.getBytes(StandardCharsets.US_ASCII));
		rom.put("01".getBytes(StandardCharsets.US_ASCII));
		rom.putInt(0x68, BANNER_OFFSET);
		rom.putShort(0x15C, (short) 0xCF56);
		// The CRC covers bytes 0 to 0x15D, including the value just put at 0x15C, so it has to be
		// written after every other header field.
		rom.putShort(0x15E, (short) crc16(rom.array(), 0, 0x15E));
		int b = BANNER_OFFSET;
		rom.putShort(b, (short) 1);
		for (int i = 0; i < 512; i++) {
			rom.put(b + 0x20 + i, (byte) 0x11);
		}
		rom.putShort(b + 0x220 + 2, (short) 0x7C1F);
		byte[] name = (title + "\nTest Maker").getBytes(StandardCharsets.UTF_16LE);
		for (int lang = 0; lang < 6; lang++) {
			rom.position(b + 0x240 + lang * 0x100);
			rom.put(name);
		}
		// The banner CRC covers 0x820 bytes starting at the icon, which is the icon, the palette
		// and all six titles. It ends exactly at b + 0x840, where the body begins.
		rom.putShort(b + 2, (short) crc16(rom.array(), b + 0x20, 0x820));
		for (int i = b + 0x840; i < rom.capacity(); i++) {
			// Each body byte is the low 8 bits of i * 31 plus one character of the game code,
			// chosen by i % 4.
			rom.put(i, (byte) (i * 31 + gameCode.charAt(i % 4)));
		}
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(rom.array());
		out.close();
		return file;
	}

	/**
	 * This is a reflected CRC-16. It starts at 0xFFFF, XORs each byte into the low bits, and
	 * shifts right eight times, folding in 0xA001 whenever a 1 bit drops out. The result stays
	 * within 16 bits.
	 */
	static int crc16(byte[] data, int offset, int length) {
		int crc = 0xFFFF;
		for (int i = offset; i < offset + length; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		return crc;
	}
}
