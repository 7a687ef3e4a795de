/*
 * Adds one TIFF setting to the generic model, the photometric interpretation, which a writer reads
 * to choose between monochrome pages and RGB pages.
 */
package com.api.image.formats.attributes;

import com.api.image.FiveDImageConstants;

/**
 * TIFF writing settings: besides the generic ones, whether pages are written as monochrome
 * frames (one per channel) or as RGB frames of the first three channels.
 */
public class TiffFileAttributesModel extends GenericFileAttributesModel
{
	/**
	 * Monochrome until setPhotometricInterpretation replaces it, so pages are written one channel
	 * at a time by default.
	 */
	private FiveDImageConstants.ImagePhotometricInterp m_PhotometricInterpretation = FiveDImageConstants.ImagePhotometricInterp.PHOTOMETRIC_INTERP_MONOCHROME;

	public FiveDImageConstants.ImagePhotometricInterp getPhotometricInterpretation()
	{
		return m_PhotometricInterpretation;
	}

	public void setPhotometricInterpretation(FiveDImageConstants.ImagePhotometricInterp interp)
	{
		m_PhotometricInterpretation = interp;
	}
}
