/*
 * Comparator that orders images by wavelength index and then by Z index. Images equal in both
 * compare as 0, so a stable sort keeps their order.
 */
package com.api.applications.boxer.data.imagestack;

import java.util.Comparator;

/**
 * Orders the images of a field by wavelength index, then by Z index.
 */
public class ImageComparator implements Comparator<Image>
{
	@Override
	public int compare(Image a, Image b)
	{
		// Integer.compare avoids the overflow that subtracting two indices could cause. For
		// example, wave 1, Z 3 against wave 1, Z 0 falls through to the Z comparison and gives a
		// positive result.
		int c = Integer.compare(a.getWaveIndex(), b.getWaveIndex());
		return (c != 0) ? c : Integer.compare(a.getZIndex(), b.getZIndex());
	}
}
