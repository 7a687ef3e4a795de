/*
 * Declares readers and writers of 16-bit, 32-bit and float values at an offset of a byte array,
 * with the byte order left to each implementation. Two static string helpers are shared by all
 * implementations and clip to the array. They use ISO-8859-1, so each character maps to exactly
 * one byte and back.
 */
package com.api.framework.util;

import java.nio.charset.StandardCharsets;

/**
 * Reads and writes numbers at a byte offset of a byte array, in the byte order of the
 * implementation. Strings are byte order free and are read and written by the static methods.
 */
public interface InterfaceByteArrayIO
{
	public short readShort(int offset, byte[] data);

	/**
	 * The 16-bit value at the offset, unsigned: 0..65535.
	 */
	public int readUShort(int offset, byte[] data);

	public int readInt(int offset, byte[] data);

	public float readFloat(int offset, byte[] data);

	public void writeShort(short value, int offset, byte[] data);

	/**
	 * Writes the low 16 bits of the value.
	 */
	public void writeUShort(int value, int offset, byte[] data);

	public void writeInt(int value, int offset, byte[] data);

	public void writeFloat(float value, int offset, byte[] data);

	/**
	 * The text of the length bytes at the offset, one character a byte, ending at the first zero
	 * byte.
	 */
	public static String readString(int offset, byte[] data, int length)
	{
		// The end is clipped to data.length, so a field that runs past the array reads what is
		// there instead of throwing; e.g. offset 10 and length 8 on a 14-byte array scan bytes 10
		// to 13 only.
		int end = Math.min(offset + length, data.length);
		int i = offset;
		while (i < end && data[i] != 0)
		{
			i++;
		}
		return new String(data, offset, i - offset, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Writes the text at the offset, one byte a character.
	 */
	public static void writeString(String text, int offset, byte[] data)
	{
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		// At most the room left after the offset is copied, so longer text is cut. No terminating
		// zero is written, so a shorter text leaves the old bytes after it in place. Characters
		// outside ISO-8859-1 are encoded as '?'.
		System.arraycopy(bytes, 0, data, offset, Math.min(bytes.length, data.length - offset));
	}
}
