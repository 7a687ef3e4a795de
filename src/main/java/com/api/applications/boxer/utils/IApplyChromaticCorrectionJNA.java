/*
 * Binds the native ApplyChromaticCorrection routine through JNA. It loads through the shared
 * initializer, which extracts the native libraries first, and uses the ApplyMapper options.
 */
package com.api.applications.boxer.utils;

import com.sun.jna.Library;

public interface IApplyChromaticCorrectionJNA extends Library {
	
	/**
	 * Name of the native library providing ApplyChromaticCorrection
	 */
	public final String s_ApplyDLL = "ApplyChromaticCorrection";
	
	public final IApplyChromaticCorrectionJNA INSTANCE = IComputeChromaticCorrectionJNA.Initializer.InitInstance(s_ApplyDLL, IApplyChromaticCorrectionJNA.class, ApplyMapper.options);
	public void ApplyChromaticCorrection(IComputeChromaticCorrectionJNA.emxArray_uint16_T trackerImage, double [] M, IComputeChromaticCorrectionJNA.emxArray_uint16_T correctedImage);
}
