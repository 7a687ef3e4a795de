/*
 * Keeps a static registry that maps mode indexes to names, and converts between mode indexes, mode
 * names and transmitted light channel names. Lookups take the class lock, so they never see the
 * registry half rebuilt. The channel name helpers are built on those lookups.
 */
package com.api.applications.boxer.config;

import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The imaging modes (image types) a channel can use, each an index and the name that protocols
 * and the screens show. The modes are registered when the class is loaded; an application may
 * register them again at start.
 */
public class ImageModeConfig
{
	/**
	 * The constants are boxed Integers; comparisons against int values below unbox them, so ==
	 * compares numbers, not objects.
	 */
	public static final Integer IMAGE_TYPE_NO_IMAGE = -1;
	public static final Integer IMAGE_TYPE_2D = 0;
	public static final Integer IMAGE_TYPE_3D = 1;
	public static final Integer IMAGE_TYPE_3D_DECONVOLUTION = 2;
	public static final Integer IMAGE_TYPE_2_AND_HALF_D = 3;
	public static final Integer IMAGE_TYPE_MAX_INTENSITY = 4;
	public static final Integer IMAGE_TYPE_ADV_2DD = 5;
	public static final Integer IMAGE_TYPE_2D_PSF_DECON = 6;
	public static final Integer IMAGE_TYPE_2D_REFL_DECON = 7;
	public static final Integer IMAGE_TYPE_DIC = 8;
	public static final Integer IMAGE_TYPE_PHASE_CONTRAST = 9;
	public static final Integer IMAGE_TYPE_FLAT_PHASE = 10;

	public static final String IMAGE_TYPE_2D_STR = "2D";
	public static final String IMAGE_TYPE_3D_DECONVOLUTION_STR = "3D Deconvolution";

	/** Prefix of the excitation filter name that protocols and image stacks give transmitted light. */
	private static final String TRANS_CHANNEL_PREFIX = "TL-";
	private static final String BRIGHTFIELD = "Brightfield";

	/** Registered modes, index to name, in registration order. */
	private static final Map<Integer, String> s_ImageTypes = new LinkedHashMap<Integer, String>();

	static
	{
		_register();
	}

	private static synchronized void _register()
	{
		// Clearing first means a repeated registration leaves exactly the same twelve entries,
		// never duplicates.
		s_ImageTypes.clear();
		s_ImageTypes.put(IMAGE_TYPE_2D, IMAGE_TYPE_2D_STR);
		s_ImageTypes.put(IMAGE_TYPE_2_AND_HALF_D, "2.5D");
		s_ImageTypes.put(IMAGE_TYPE_3D, "3D");
		s_ImageTypes.put(IMAGE_TYPE_3D_DECONVOLUTION, IMAGE_TYPE_3D_DECONVOLUTION_STR);
		s_ImageTypes.put(IMAGE_TYPE_MAX_INTENSITY, "Max Intensity");
		s_ImageTypes.put(IMAGE_TYPE_ADV_2DD, "2D Deconvolution");
		s_ImageTypes.put(IMAGE_TYPE_2D_PSF_DECON, "2D PSF Deconvolution");
		s_ImageTypes.put(IMAGE_TYPE_2D_REFL_DECON, "2D Reflection Deconvolution");
		s_ImageTypes.put(IMAGE_TYPE_DIC, "DIC");
		s_ImageTypes.put(IMAGE_TYPE_PHASE_CONTRAST, "Phase Contrast");
		s_ImageTypes.put(IMAGE_TYPE_FLAT_PHASE, "Flat Phase");
		s_ImageTypes.put(IMAGE_TYPE_NO_IMAGE, "No Image");
	}

	/**
	 * Registers the imaging modes for the application that starts.
	 */
	public static void registerImageModes(BaseApplication app)
	{
		_register();
		Debug.info("Registered " + s_ImageTypes.size() + " imaging modes for " + app.getApplicationName());
	}

	/**
	 * The name of a mode, or null when the index is not registered.
	 */
	public static synchronized String getImageTypeNameByIndex(int index)
	{
		// Index -1 is registered too, so it gives "No Image" rather than null.
		return s_ImageTypes.get(index);
	}

	/**
	 * The index of a mode name, ignoring case; IMAGE_TYPE_NO_IMAGE for a null or unknown name.
	 */
	public static synchronized int getImageTypeIndexByName(String name)
	{
		if (name != null)
		{
			for (Map.Entry<Integer, String> e : s_ImageTypes.entrySet())
			{
				// Only the argument is trimmed: " dic " finds index 8, while the stored names are
				// compared as they are.
				if (e.getValue().equalsIgnoreCase(name.trim()))
					return e.getKey();
			}
		}
		// -1 is also the index of "No Image", so the result cannot tell that name apart from an
		// unknown one.
		return IMAGE_TYPE_NO_IMAGE;
	}

	/**
	 * True when the index is a registered mode and the name is that mode's name (ignoring case).
	 */
	public static synchronized boolean isMatchingAndValid(String name, int index)
	{
		String registered = s_ImageTypes.get(index);
		return name != null && registered != null && registered.equalsIgnoreCase(name.trim());
	}

	/**
	 * The modes that image with transmitted light and therefore need the Brightfield excitation.
	 */
	public static boolean isBrightFieldImagingMode(String modeName)
	{
		// Each check needs the exact registered name: "Phase Contrast" passes, but "Phase" does
		// not.
		return isMatchingAndValid(modeName, IMAGE_TYPE_DIC)
				|| isMatchingAndValid(modeName, IMAGE_TYPE_PHASE_CONTRAST)
				|| isMatchingAndValid(modeName, IMAGE_TYPE_FLAT_PHASE);
	}

	/**
	 * The name of the transmitted light channel for an image type: "TL-" and the mode's name for
	 * the transmitted light modes, "TL-Brightfield" for any other.
	 */
	public static String getTransChannelName(int imageType)
	{
		// Index 8 gives "TL-DIC", while index 2 or an unregistered index gives "TL-Brightfield".
		if (imageType == IMAGE_TYPE_DIC || imageType == IMAGE_TYPE_PHASE_CONTRAST || imageType == IMAGE_TYPE_FLAT_PHASE)
		{
			String name = getImageTypeNameByIndex(imageType);
			if (name != null)
				return TRANS_CHANNEL_PREFIX + name;
		}
		return TRANS_CHANNEL_PREFIX + BRIGHTFIELD;
	}

	/**
	 * True for "Brightfield" and for every transmitted light channel name, ignoring case.
	 */
	public static boolean isBrightFieldChannelName(String name)
	{
		if (name == null)
			return false;
		// 2D is not a transmitted light mode, so this second test compares against
		// "TL-Brightfield". The five accepted names are Brightfield, TL-Brightfield, TL-DIC,
		// TL-Phase Contrast and TL-Flat Phase.
		if (name.equalsIgnoreCase(BRIGHTFIELD) || name.equalsIgnoreCase(getTransChannelName(IMAGE_TYPE_2D)))
			return true;
		return name.equalsIgnoreCase(getTransChannelName(IMAGE_TYPE_DIC))
				|| name.equalsIgnoreCase(getTransChannelName(IMAGE_TYPE_PHASE_CONTRAST))
				|| name.equalsIgnoreCase(getTransChannelName(IMAGE_TYPE_FLAT_PHASE));
	}
}
