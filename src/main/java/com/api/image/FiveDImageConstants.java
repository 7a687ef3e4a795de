/*
 * Enumerations grouped in one interface, so the image classes of this package share one set of
 * choices for photometric interpretation and for coloring images with one channel or several.
 */
package com.api.image;

/**
 * Constants shared by the five dimensional (X, Y, Z, channel, time) images.
 */
public interface FiveDImageConstants
{
	/** How the samples of a pixel are to be interpreted when an image is written. */
	public enum ImagePhotometricInterp
	{
		PHOTOMETRIC_INTERP_MONOCHROME,
		PHOTOMETRIC_INTERP_RGB
	}

	/** How the channels of an image with more than one channel are colored. */
	public enum MultiChannelColoringMethod
	{
		MULTI_CHANNEL_COLORING_CLOSEST_WAVELENGTH,
		MULTI_CHANNEL_COLORING_B_G_R_OFF
	}

	/** How the channel of an image with one channel is colored. */
	public enum SingleChannelColoringMethod
	{
		SINGLE_CHANNEL_COLORING_GREYSCALE,
		SINGLE_CHANNEL_COLORING_CLOSEST_WAVELENGTH
	}
}
