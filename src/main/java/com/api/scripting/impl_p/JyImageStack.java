/*
 * Gives scripts the images, wells, settings and pixel sizes of one image stack. The image wrappers
 * are built once in the constructor, so getImages sees only the images present at that time.
 * getScannedWells reads the stack's image set again on every call, so it can list wells whose
 * images were added later. Well ids on both sides come from ImageStack.makeIdFromLabel, so images
 * and wells are matched by the same id.
 */
package com.api.scripting.impl_p;

import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.icsconnector.hardware.ICScanner;
import com.api.scripting.IJyImageStack;
import com.api.scripting.IJyImageStackImage;
import com.api.scripting.IJySettings;
import com.api.scripting.IJyWell;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Script-facing view of an image stack. The list of images is taken when this object is made.
 */
public class JyImageStack implements IJyImageStack
{
	private final ImageStack m_ImageStack;
	private final List<IJyImageStackImage> m_Images = new ArrayList<IJyImageStackImage>();

	public JyImageStack(ImageStack imageStack)
	{
		m_ImageStack = imageStack;
		// A stack without an images element or an image set gives an empty list rather than an
		// error.
		if (imageStack.getImagesElement() != null && imageStack.getImagesElement().getImageSet() != null)
		{
			for (Image image : imageStack.getImagesElement().getImageSet())
			{
				m_Images.add(new JyImageStackImage(imageStack, image));
			}
		}
	}

	@Override
	public IJySettings getSettings()
	{
		// A new settings view is made from the stack's protocol on each call.
		return new JySettings(m_ImageStack.getProtocol());
	}

	@Override
	public List<IJyImageStackImage> getImages()
	{
		return new ArrayList<IJyImageStackImage>(m_Images);
	}

	@Override
	public List<IJyImageStackImage> getImages(String wellId)
	{
		// Returns a new list in stack order; a well with no images gives an empty list.
		List<IJyImageStackImage> images = new ArrayList<IJyImageStackImage>();
		for (IJyImageStackImage image : m_Images)
		{
			if (image.getWellId().equals(wellId))
			{
				images.add(image);
			}
		}
		return images;
	}

	/**
	 * Each well with at least one image, once, in the order its first image comes in the stack.
	 */
	@Override
	public List<IJyWell> getScannedWells()
	{
		Map<String, IJyWell> wells = new LinkedHashMap<String, IJyWell>();
		if (m_ImageStack.getImagesElement() != null && m_ImageStack.getImagesElement().getImageSet() != null)
		{
			for (Image image : m_ImageStack.getImagesElement().getImageSet())
			{
				String wellId = ImageStack.makeIdFromLabel(image.getWellLabel());
				// A well's first image fixes its position in the list, and later images of the
				// same well are skipped.
				if (!wells.containsKey(wellId))
				{
					wells.put(wellId, new JyWell(wellId));
				}
			}
		}
		return new ArrayList<IJyWell>(wells.values());
	}

	@Override
	public String getFilename()
	{
		return m_ImageStack.getFile().getName();
	}

	/**
	 * The camera's sensor pixel times the stack's binning, over its objective's magnification.
	 */
	@Override
	public double getPixelSizeX()
	{
		AcquisitionProtocol protocol = m_ImageStack.getProtocol();
		// Example: 6.45 um sensor pixels with binning 2 under a 20x objective give 6.45 * 2 / 20 =
		// 0.645 um.
		return ICScanner.getSharedInstance().getCamera().getCCDPixelSizeX_um() * protocol.getCamera().getBinning()
			/ protocol.getObjectiveLensInfo().getMagnification();
	}

	/**
	 * The Z step of the stack's first channel, as the stack gives it.
	 */
	@Override
	public double getPixelSizeZ()
	{
		return m_ImageStack.findZPixSizeByChannelIndex(0);
	}
}
