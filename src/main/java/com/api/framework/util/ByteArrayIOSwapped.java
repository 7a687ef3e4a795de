/*
 * Reads and writes shorts, ints and floats at an offset in a byte array, lowest byte first.
 * Offsets are not checked, so a value that runs past the array's end throws
 * ArrayIndexOutOfBoundsException.
 */
package com.api.framework.util;

/**
 * Byte array IO in the byte order swapped from Java's: little-endian, least significant byte
 * first.
 */
public class ByteArrayIOSwapped implements InterfaceByteArrayIO
{
	@Override
	public short readShort(int offset, byte[] data)
	{
		// The & 0xFF is needed because Java bytes are signed; without it, a byte such as 0x80
		// would spread its sign bits. Example: bytes 0x34, 0x12 give 0x1234.
		return (short) ((data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8));
	}

	@Override
	public int readUShort(int offset, byte[] data)
	{
		// No cast back to short, so the result is 0 to 65535. Example: bytes 0xFF, 0xFF give
		// 65535, where readShort gives -1.
		return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
	}

	@Override
	public int readInt(int offset, byte[] data)
	{
		return (data[offset] & 0xFF)
			| ((data[offset + 1] & 0xFF) << 8)
			| ((data[offset + 2] & 0xFF) << 16)
			| ((data[offset + 3] & 0xFF) << 24);
	}

	@Override
	public float readFloat(int offset, byte[] data)
	{
		// Reuses readInt, then reads the same 32 bits as an IEEE float.
		return Float.intBitsToFloat(readInt(offset, data));
	}

	@Override
	public void writeShort(short value, int offset, byte[] data)
	{
		// Each cast keeps the low 8 bits. Example: 0x1234 writes 0x34, then 0x12.
		data[offset] = (byte) value;
		data[offset + 1] = (byte) (value >> 8);
	}

	@Override
	public void writeUShort(int value, int offset, byte[] data)
	{
		data[offset] = (byte) value;
		data[offset + 1] = (byte) (value >> 8);
	}

	@Override
	public void writeInt(int value, int offset, byte[] data)
	{
		data[offset] = (byte) value;
		data[offset + 1] = (byte) (value >> 8);
		data[offset + 2] = (byte) (value >> 16);
		data[offset + 3] = (byte) (value >> 24);
	}

	@Override
	public void writeFloat(float value, int offset, byte[] data)
	{
		// Raw bits are written, so NaN payloads survive a write followed by a read.
		writeInt(Float.floatToRawIntBits(value), offset, data);
	}
}
