/*
 * A snapshot whose pixels an analysis can replace; setRawDataShort reports failure as a file
 * processing or a memory allocation exception.
 */
package com.api.scripting;

import com.api.image.exception.ErrorProcessingFileException;
import com.api.image.exception.FailedToAllocateMemoryException;

/**
 * A camera snapshot: the image plus the stage position it was taken at.
 */
public interface IJySnapshotImage extends IJyImage
{
	public void setRawDataShort(short[][] rawData) throws ErrorProcessingFileException, FailedToAllocateMemoryException;
}
