/*
 * Extends the generic write settings with DeltaVision header values: comments read by index from 0
 * to getNumberComments() - 1, a lens ID, per-axis pixel sizes and per-channel labels.
 */
package com.api.image.formats.attributes;

/**
 * Settings for writing a DeltaVision file that override the values of the image written.
 */
public interface IDeltaVisionFileAttributes extends IGenericFileAttributes
{
	public int getNumberComments();

	public String getComment(int index);

	public short getLensID();

	/** Pixel size along axis 0, 1 or 2 in micrometers; NaN keeps the image's value. */
	public double getPixelDimension_um(int axis);

	/** Label of the image channel; null keeps the image's label. */
	public String getChannelLabel(int imageChannel);
}
