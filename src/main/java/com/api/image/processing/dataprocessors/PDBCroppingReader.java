/*
 * Cropping reader: it shifts the pooled reader's rows and columns by the crop's top-left corner,
 * while the processor's destination image sets how much is served.
 */
package com.api.image.processing.dataprocessors;

import com.api.image.processing.readers.FiveDImagePooledDataBlockReader;

/**
 * Serves the cropped window of a CroppingProcessor's source image; without a crop, the whole
 * image.
 */
public class PDBCroppingReader extends FiveDImagePooledDataBlockReader
{
	private final CroppingProcessor m_CroppingProcessor;

	public PDBCroppingReader(CroppingProcessor processor)
	{
		super("PDBCroppingReader", processor);
		m_CroppingProcessor = processor;
	}

	@Override
	protected int getSourceOffsetX()
	{
		// Before the processor is marked transformed, reads start at the source origin.
		return m_CroppingProcessor.isDataTransformed() ? m_CroppingProcessor.getCropX1() : 0;
	}

	@Override
	protected int getSourceOffsetY()
	{
		return m_CroppingProcessor.isDataTransformed() ? m_CroppingProcessor.getCropY1() : 0;
	}
}
