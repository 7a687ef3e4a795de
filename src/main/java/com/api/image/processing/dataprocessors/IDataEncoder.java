package com.api.image.processing.dataprocessors;

/**
 * Turns pixels of a source data type into the bytes a reader hands out.
 */
public interface IDataEncoder
{
	/**
	 * Encodes numPixels pixels of dataType from src, starting at byte srcOffset, into dst from
	 * byte dstOffset.
	 */
	public void encode(int dataType, int numPixels, byte[] src, int srcOffset, byte[] dst, int dstOffset);
}
