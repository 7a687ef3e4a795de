/*
 * Checks how VolumeViewerUtils sorts a list of channels by their 3D modes, which channel it picks
 * first, and what it returns for a missing or empty image stack. Each channel is a default DAPI
 * wavelength whose image mode is set by its index name.
 */
package com.api.applications.boxer.data.volumeviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.api.applications.boxer.TemporaryHome;
import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.protocoldesign.Wavelength;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Which channels the volume viewer can show. */
public class VolumeViewerUtilsTest
{
	@BeforeClass
	public static void application() throws Exception
	{
		TemporaryHome.use();
	}

	/**
	 * Only the image mode differs between the channels a test builds.
	 */
	private static Wavelength _wavelength(int imageType)
	{
		Wavelength wavelength = Wavelength.getDefaultWavelength(0, "DAPI", "DAPI");
		wavelength.setImageModeName(ImageModeConfig.getImageTypeNameByIndex(imageType));
		return wavelength;
	}

	@Test
	public void threeDModeOfChannels()
	{
		Wavelength flat = _wavelength(ImageModeConfig.IMAGE_TYPE_2D);
		Wavelength volume = _wavelength(ImageModeConfig.IMAGE_TYPE_3D);
		Wavelength decon = _wavelength(ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION);

		// A list with only 2D channels, and a null list, both give NONE.
		assertEquals(VolumeViewerResources.ThreeDMode.NONE, VolumeViewerUtils.get3DMode(Arrays.asList(flat)));
		assertEquals(VolumeViewerResources.ThreeDMode.NONE, VolumeViewerUtils.get3DMode(null));
		// 2D channels are ignored beside a 3D channel, giving THREE_D; 3D with deconvolved 3D
		// gives THREE_D_MIXED.
		assertEquals(VolumeViewerResources.ThreeDMode.THREE_D, VolumeViewerUtils.get3DMode(Arrays.asList(flat, volume)));
		assertEquals(VolumeViewerResources.ThreeDMode.THREE_D_DECON, VolumeViewerUtils.get3DMode(Arrays.asList(decon)));
		assertEquals(VolumeViewerResources.ThreeDMode.THREE_D_MIXED, VolumeViewerUtils.get3DMode(Arrays.asList(volume, decon)));

		// The first channel in either 3D mode wins, here the deconvolved one at index 1.
		assertEquals(1, VolumeViewerUtils.findFirstValidChannel(Arrays.asList(flat, decon, volume)));
		// With no 3D channel, or no channel at all, the result falls back to 0.
		assertEquals(0, VolumeViewerUtils.findFirstValidChannel(Arrays.asList(flat)));
		assertEquals(0, VolumeViewerUtils.findFirstValidChannel(Collections.<Wavelength>emptyList()));
	}

	@Test
	public void stackWithoutVolumesIsRefused()
	{
		// A null stack gives exactly one warning.
		List<String> warnings = VolumeViewerUtils.validateImageStack(null);
		assertEquals(1, warnings.size());
		// A new, empty stack also gives at least one warning.
		assertFalse(VolumeViewerUtils.validateImageStack(new ImageStack()).isEmpty());
	}
}
