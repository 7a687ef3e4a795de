/*
 * A CompositeImage whose size is fixed at construction, taking data type, pixel size and file name
 * from a given image.
 */
package com.api.image.formats;

import com.api.image.FiveDImage;
import com.api.image.exception.FailedToAllocateMemoryException;

/**
 * A composite of fixed size that holds an image padded with zeros (or cut) to that size, such
 * as a thumbnail of a set size.
 */
public class PaddedImage extends CompositeImage
{
	/**
	 * A padded image of width x height taking the other attributes (pixel size, channel labels,
	 * colors) of image; the image itself is added with addImage.
	 */
	public PaddedImage(FiveDImage image, int width, int height) throws FailedToAllocateMemoryException
	{
		super(0, 0);
		// Setting the size here makes addImage skip its first-image branch; with unequal sizes
		// supported and dynamic size off, added images are cut or padded instead of being rejected
		// or resizing the composite.
		setImageWidth(width);
		setImageHeight(height);
		setDestinationDataType(image.getDestinationDataType());
		setPixelDimension_um(0, image.getPixelDimension_um(0));
		setPixelDimension_um(1, image.getPixelDimension_um(1));
		setPixelDimension_um(2, image.getPixelDimension_um(2));
		setSupportingUnequalImageSizes(true);
		setUseDynamicImageSize(false);
		setFullFilename(image.getFullFilename());
	}
}
