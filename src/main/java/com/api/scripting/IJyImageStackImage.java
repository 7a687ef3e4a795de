/*
 * Adds to IJyImage the indices that place an image in a stack (well, field, channel, time point, Z
 * section) and a conversion to the scanner's FiveDImage type.
 */
package com.api.scripting;

import com.api.image.FiveDImage;

/**
 * One image of an acquired image stack, with the well, field, channel, time point and Z section
 * it belongs to.
 */
public interface IJyImageStackImage extends IJyImage
{
	/**
	 * The well identifier, for example "A1".
	 */
	public String getWellId();

	public int getFieldIndex();

	public int getChannelIndex();

	public int getTimeIndex();

	public int getZIndex();

	public FiveDImage asScannerImage();
}
