package com.api.image.processing.readers;

import com.api.image.processing.dataprocessors.IDataEncoder;

/**
 * Serves the pixel data of a domain (a Point5D, Line5D or Region5D) of an image or processor.
 */
public interface IDataReader
{
	/** Copies the data of domain into data from its start, unencoded. */
	public boolean getDataAtDomain(Object domain, byte[] data);

	/** Copies the data of domain into data from arrayOffset, through dataEncoder (null: unencoded). */
	public boolean getDataAtDomain(Object domain, IDataEncoder dataEncoder, int arrayOffset, byte[] data);
}
