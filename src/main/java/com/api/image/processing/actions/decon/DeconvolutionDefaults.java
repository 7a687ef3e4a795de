/*
 * Keeps the deconvolution defaults in static fields, so each value is shared by every caller in
 * the running program and a change made through a setter shows up in every later getter call. The
 * setters store what they are given unchanged, with no range checks and no synchronization. The
 * method and noise filtering fields hold the int codes from DeconvolutionConstants.
 */
package com.api.image.processing.actions.decon;

/**
 * This class holds default values for the deconvolution process.
 */
public class DeconvolutionDefaults {
    
    /**
     * Starts at DECON_METHOD_RATIO (0); the valid codes are DECON_METHOD_* 0 to 3.
     */
    private static int s_Method = DeconvolutionConstants.DECON_METHOD_RATIO;
    /**
     * Default number of deconvolution cycles; setNumberCycles accepts any int, including zero or
     * negative values.
     */
    private static int s_NumberCycles = 10;
    /**
     * Starts at NOISE_FILTERING_AUTOMATIC (3); the valid codes are NOISE_FILTERING_* 0 to 3.
     */
    private static int s_NoiseFilteringMethod = DeconvolutionConstants.NOISE_FILTERING_AUTOMATIC;
    /**
     * Wiener filter enhancement and smoothing start at 0.9 and 0.8, and their setters take any
     * float.
     */
    private static float s_WienerFilterEnhancement = 0.9f;
    private static float s_WienerFilterSmoothing = 0.8f;
    /**
     * All four correction and smoothing flags start enabled.
     */
    private static boolean s_IsNormalizationCorrectionPerformed = true;
    private static boolean s_IsZLineCorrectionPerformed = true;
    private static boolean s_IsZLineSmoothingPerformed = true;
    private static boolean s_IsBleachCorrectionPerformed = true;
    
    public static int getMethod() {
        return s_Method;
    }
    /**
     * Any int is stored, so a caller passing 4 leaves a code that matches no DECON_METHOD_*
     * constant.
     */
    public static void setMethod(int method) {
        DeconvolutionDefaults.s_Method = method;
    }

    public static int getNumberCycles() {
        return s_NumberCycles;
    }
    public static void setNumberCycles(int numberCycles) {
        DeconvolutionDefaults.s_NumberCycles = numberCycles;
    }

    public static int getNoiseFilteringMethod() {
        return s_NoiseFilteringMethod;
    }
    /**
     * Like setMethod, this stores the code without checking it against the NOISE_FILTERING_*
     * values.
     */
    public static void setNoiseFilteringMethod(int noiseFilteringMethod) {
        DeconvolutionDefaults.s_NoiseFilteringMethod = noiseFilteringMethod;
    }

    public static float getWienerFilterEnhancement() {
        return s_WienerFilterEnhancement;
    }
    public static void setWienerFilterEnhancement(float wienerFilterEnhancement) {
        DeconvolutionDefaults.s_WienerFilterEnhancement = wienerFilterEnhancement;
    }

    public static float getWienerFilterSmoothing() {
        return s_WienerFilterSmoothing;
    }
    public static void setWienerFilterSmoothing(float wienerFilterSmoothing) {
        DeconvolutionDefaults.s_WienerFilterSmoothing = wienerFilterSmoothing;
    }
    
    public static boolean isNormalizationCorrectionPerformed() {
        return s_IsNormalizationCorrectionPerformed;
    }
    public static void setNormalizationCorrectionPerformed(
            boolean isNormalizationCorrectionPerformed) {
        DeconvolutionDefaults.s_IsNormalizationCorrectionPerformed = isNormalizationCorrectionPerformed;
    }
    
    public static boolean isZLineCorrectionPerformed() {
        return s_IsZLineCorrectionPerformed;
    }
    public static void setZLineCorrectionPerformed(boolean isZLineCorrectionPerformed) {
        DeconvolutionDefaults.s_IsZLineCorrectionPerformed = isZLineCorrectionPerformed;
    }
    
    public static boolean isZLineSmoothingPerformed() {
        return s_IsZLineSmoothingPerformed;
    }
    public static void setZLineSmoothingPerformed(boolean isZLineSmoothingPerformed) {
        DeconvolutionDefaults.s_IsZLineSmoothingPerformed = isZLineSmoothingPerformed;
    }
    
    public static boolean isBleachCorrectionPerformed() {
        return s_IsBleachCorrectionPerformed;
    }
    public static void setBleachCorrectionPerformed(boolean isBleachCorrectionPerformed) {
        DeconvolutionDefaults.s_IsBleachCorrectionPerformed = isBleachCorrectionPerformed;
    }
}
