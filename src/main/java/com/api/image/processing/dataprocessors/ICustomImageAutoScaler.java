/*
 * Display scaling supplied by the caller for one channel: the minimum, maximum and gamma are each
 * asked for separately, for a given image and channel.
 */
package com.api.image.processing.dataprocessors;

import com.api.image.FiveDImage;

/**
 * Supplies the display scaling (minimum, maximum and gamma) of one channel of an image in place
 * of the viewer's own auto-scaling.
 */
public interface ICustomImageAutoScaler 
{
	public float getScalingMin(FiveDImage image, int channel);

	public float getScalingMax(FiveDImage image, int channel);

	public float getScalingGamma(FiveDImage image, int channel);
}
