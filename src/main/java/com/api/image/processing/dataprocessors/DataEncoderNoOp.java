/*
 * Raw byte copy, used when a reader is given no encoder.
 */
package com.api.image.processing.dataprocessors;

import com.api.image.FiveDImage;

/**
 * Encoder that copies the pixels unchanged.
 */
public class DataEncoderNoOp implements IDataEncoder
{
	@Override
	public void encode(int dataType, int numPixels, byte[] src, int srcOffset, byte[] dst, int dstOffset)
	{
		// 100 pixels of a 2-byte type copy 200 bytes.
		System.arraycopy(src, srcOffset, dst, dstOffset, numPixels * FiveDImage.getDataTypeByteSize(dataType));
	}
}
