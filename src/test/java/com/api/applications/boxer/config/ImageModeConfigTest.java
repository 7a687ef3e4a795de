/*
 * Checks the lookup between image type indices and their names in both directions, including
 * unknown input and the case of names. It also checks the transmitted light channel naming that
 * builds on those names, and which names count as bright field.
 */
package com.api.applications.boxer.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The image types, their names and the transmitted light rules. */
public class ImageModeConfigTest
{
	@Test
	public void namesAndIndicesMatch()
	{
		// The loop assumes the image type indices form one unbroken range from NO_IMAGE to
		// FLAT_PHASE.
		for (int index = ImageModeConfig.IMAGE_TYPE_NO_IMAGE; index <= ImageModeConfig.IMAGE_TYPE_FLAT_PHASE; index++)
		{
			String name = ImageModeConfig.getImageTypeNameByIndex(index);
			assertEquals(index, ImageModeConfig.getImageTypeIndexByName(name));
			// The lower-cased name still matches, so the comparison ignores case.
			assertTrue(ImageModeConfig.isMatchingAndValid(name.toLowerCase(), index));
		}
		assertEquals("2D", ImageModeConfig.getImageTypeNameByIndex(ImageModeConfig.IMAGE_TYPE_2D));
		// intValue unboxes the Integer constant, so the numeric overload of assertEquals is chosen
		// instead of an ambiguous call.
		assertEquals(ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION.intValue(),
				ImageModeConfig.getImageTypeIndexByName(ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION_STR));
		// An unknown name falls back to NO_IMAGE rather than failing.
		assertEquals(ImageModeConfig.IMAGE_TYPE_NO_IMAGE.intValue(), ImageModeConfig.getImageTypeIndexByName("no such mode"));
		assertNull(ImageModeConfig.getImageTypeNameByIndex(99));
		// A null name is never valid, and a real name is valid only for its own index.
		assertFalse(ImageModeConfig.isMatchingAndValid(null, ImageModeConfig.IMAGE_TYPE_2D));
		assertFalse(ImageModeConfig.isMatchingAndValid("2D", ImageModeConfig.IMAGE_TYPE_3D));
	}

	@Test
	public void transmittedLightChannels()
	{
		String dic = ImageModeConfig.getImageTypeNameByIndex(ImageModeConfig.IMAGE_TYPE_DIC);
		assertTrue(ImageModeConfig.isBrightFieldImagingMode(dic));
		assertFalse(ImageModeConfig.isBrightFieldImagingMode("2D"));
		// A transmitted light channel is named "TL-" plus the mode name; a mode that is not
		// transmitted light, such as 2D, gets "TL-Brightfield".
		assertEquals("TL-" + dic, ImageModeConfig.getTransChannelName(ImageModeConfig.IMAGE_TYPE_DIC));
		assertEquals("TL-Brightfield", ImageModeConfig.getTransChannelName(ImageModeConfig.IMAGE_TYPE_2D));
		// Lower-case "brightfield" is accepted, as are names built by getTransChannelName.
		assertTrue(ImageModeConfig.isBrightFieldChannelName("brightfield"));
		assertTrue(ImageModeConfig.isBrightFieldChannelName("TL-" + dic));
		assertFalse(ImageModeConfig.isBrightFieldChannelName("DAPI"));
	}
}
