/*
 * Declares read and write accessors for the settings every format writer consults: the target
 * pixel type, the conversion method and the destination path.
 */
package com.api.image.formats.attributes;

import com.api.image.processing.PixelTransform;

/**
 * Settings for writing an image file that every format understands.
 */
public interface IGenericFileAttributes
{
	/** Data type of the written pixels; -1 means the type of the image written. */
	public int getTransformPixelType();

	public void setTransformPixelType(int pixelType);

	/** How pixel values are converted to the written data type. */
	public PixelTransform.TransformMethod getTransformScalingMethod();

	public void setTransformScalingMethod(PixelTransform.TransformMethod method);

	public String getDestinationFilePath();

	public void setDestinationFilePath(String path);
}
