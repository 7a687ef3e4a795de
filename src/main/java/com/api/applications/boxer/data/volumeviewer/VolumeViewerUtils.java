/*
 * Sorts channels by image mode. Two private predicates ask ImageModeConfig whether a channel's
 * image mode name matches the 3D type or the 3D deconvolution type, and a null channel counts as
 * neither. get3DMode and findFirstValidChannel are built on these predicates, and
 * validateImageStack uses get3DMode to reject stacks that have no volume channel.
 */
package com.api.applications.boxer.data.volumeviewer;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.protocoldesign.Wavelength;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the volume viewer: which channels hold volumes, and whether a stack can be viewed.
 */
public class VolumeViewerUtils
{
	/**
	 * Private, so the class of static helpers cannot be instantiated from outside.
	 */
	private VolumeViewerUtils()
	{
	}

	private static boolean _is3D(Wavelength wavelength)
	{
		return wavelength != null
				&& ImageModeConfig.isMatchingAndValid(wavelength.getImageModeName(), ImageModeConfig.IMAGE_TYPE_3D);
	}

	private static boolean _is3DDecon(Wavelength wavelength)
	{
		return wavelength != null
				&& ImageModeConfig.isMatchingAndValid(wavelength.getImageModeName(), ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION);
	}

	/**
	 * @param wavelengths the channels to inspect, may be null
	 * @return NONE when no channel is 3D or 3D deconvolution, THREE_D or THREE_D_DECON when
	 *         only that kind occurs, THREE_D_MIXED when both occur
	 */
	public static VolumeViewerResources.ThreeDMode get3DMode(List<Wavelength> wavelengths)
	{
		boolean has3D = false;
		boolean has3DD = false;
		if (wavelengths != null)
		{
			for (Wavelength wavelength : wavelengths)
			{
				// Using |= keeps the scan going over every channel, because both flags must be
				// known to tell THREE_D_MIXED from the single kinds. Example: channels that are
				// 3D, 2D and 3D deconvolution set both flags and give THREE_D_MIXED.
				has3D |= _is3D(wavelength);
				has3DD |= _is3DDecon(wavelength);
			}
		}
		if (has3D && has3DD)
			return VolumeViewerResources.ThreeDMode.THREE_D_MIXED;
		if (has3D)
			return VolumeViewerResources.ThreeDMode.THREE_D;
		if (has3DD)
			return VolumeViewerResources.ThreeDMode.THREE_D_DECON;
		return VolumeViewerResources.ThreeDMode.NONE;
	}

	/**
	 * @param wavelengths the channels of a protocol
	 * @return the index of the first 3D or 3D deconvolution channel, or 0 when there is none
	 */
	public static int findFirstValidChannel(List<Wavelength> wavelengths)
	{
		if (wavelengths != null)
		{
			for (int i = 0; i < wavelengths.size(); i++)
			{
				Wavelength wavelength = wavelengths.get(i);
				if (_is3D(wavelength) || _is3DDecon(wavelength))
					return i;
			}
		}
		// 0 is also the not-found result, so a caller cannot tell a valid channel at index 0 from
		// no valid channel at all; a null or empty list also gives 0.
		return 0;
	}

	/**
	 * Checks that an image stack can be shown as a volume.
	 *
	 * @param imageStack the stack to check, may be null
	 * @return the reasons why it cannot; empty when it can
	 */
	public static List<String> validateImageStack(ImageStack imageStack)
	{
		List<String> warnings = new ArrayList<String>();
		if (imageStack == null)
		{
			warnings.add("No image stack is loaded.");
			return warnings;
		}
		// Returns early, because the channel check below needs a non-empty wavelengths list.
		if (imageStack.getProtocol() == null
				|| imageStack.getProtocol().getWavelengths() == null
				|| imageStack.getProtocol().getWavelengths().isEmpty())
		{
			warnings.add("The image stack has no acquisition protocol with channels.");
			return warnings;
		}
		List<Wavelength> wavelengths = imageStack.getProtocol().getWavelengths();
		// The channel check and the image check both run, so one stack can collect two warnings at
		// once.
		if (get3DMode(wavelengths) == VolumeViewerResources.ThreeDMode.NONE)
			warnings.add("The image stack has no channel acquired in 3D or 3D deconvolution mode.");
		if (imageStack.getImagesElement() == null
				|| imageStack.getImagesElement().getImageSet() == null
				|| imageStack.getImagesElement().getImageSet().isEmpty())
			warnings.add("The image stack holds no images.");
		return warnings;
	}
}
