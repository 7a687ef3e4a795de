/*
 * Checks the static PreviewImageOverlayRenderer.toDisplay, which maps a 16-bit grey thumbnail
 * through a display range to 8-bit levels and, when a colour map is given, looks each level up in
 * that map.
 */
package com.api.applications.boxer.ui.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * A preview thumbnail is stretched over the display range into 256 levels, grey or the colours of
 * the colour map; a placeholder thumbnail or an unknown range draws nothing.
 */
public class PreviewImageOverlayRendererTest
{
	@Test
	public void thumbnailIsStretchedOverTheRangeIntoGreyOrColourMapLevels()
	{
		BufferedImage thumbnail = new BufferedImage(3, 3, BufferedImage.TYPE_USHORT_GRAY);
		thumbnail.getRaster().setSample(0, 0, 0, 100);
		thumbnail.getRaster().setSample(1, 0, 0, 150);
		thumbnail.getRaster().setSample(2, 0, 0, 500);
		// Range 100 to 200: 100 maps to 0, 500 above the top clips to 255, and 150, half way,
		// gives 128.
		BufferedImage grey = PreviewImageOverlayRenderer.toDisplay(thumbnail, 100, 200, null);
		assertEquals(0, grey.getRaster().getSample(0, 0, 0));
		assertEquals(128, grey.getRaster().getSample(1, 0, 0));
		assertEquals(255, grey.getRaster().getSample(2, 0, 0));

		int[] colorMap = new int[256];
		// Only entries 128 and 255 are set; every other entry stays 0, which is black.
		colorMap[128] = 0x00FF00;
		colorMap[255] = 0xFF0000;
		BufferedImage coloured = PreviewImageOverlayRenderer.toDisplay(thumbnail, 100, 200, colorMap);
		// Masked to the RGB bytes because getRGB also returns alpha.
		assertEquals(0x00FF00, coloured.getRGB(1, 0) & 0xFFFFFF);
		assertEquals(0xFF0000, coloured.getRGB(2, 0) & 0xFFFFFF);

		// An 8-bit grey image is refused with null even though its range is valid.
		assertNull(PreviewImageOverlayRenderer.toDisplay(new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_GRAY), 0, 10, null));
		// MAX_VALUE to MIN_VALUE, an inverted range, is the unknown-range case and also gives
		// null.
		assertNull(PreviewImageOverlayRenderer.toDisplay(thumbnail, Integer.MAX_VALUE, Integer.MIN_VALUE, null));
	}
}
