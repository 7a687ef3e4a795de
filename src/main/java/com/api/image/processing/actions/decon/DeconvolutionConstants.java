package com.api.image.processing.actions.decon;

/**
 * This class is used to hold the constants shared within the deconvolution actions, threads, and 
 * dialogs.
 */
public interface DeconvolutionConstants {

    //Deconvolution Strategies
    public static final int DECON_METHOD_RATIO 				= 0;
    /**
     * Method codes run from 0 to 3 in this order, and DeconvolutionDefaults starts at
     * DECON_METHOD_RATIO. Nothing here ties these codes to the VALUE_METHOD_ strings.
     */
    public static final int DECON_METHOD_ENHANCED_RATIO 	= 1;
    public static final int DECON_METHOD_ADDITIVE			= 2;
    public static final int DECON_METHOD_ENHANCED_ADDITIVE	= 3;
    
    /**
     * Levels go from high at 0 to low at 2. Automatic is 3 and is the default noise filtering in
     * DeconvolutionDefaults.
     */
    public static final int NOISE_FILTERING_HIGH 		= 0;
    public static final int NOISE_FILTERING_MEDIUM		= 1;
    public static final int NOISE_FILTERING_LOW 		= 2;
    public static final int NOISE_FILTERING_AUTOMATIC	= 3;
    

    //deconvolution fields
    public static final String ATTR_OTF_PATH 						= "otf_path";				            //otf file path
    /**
     * The string values are the attribute keys themselves. Renaming a constant is harmless, but
     * changing its value changes the key.
     */
    public static final String ATTR_METHOD 							= "method";					            //deconvolution method
    public static final String ATTR_NUM_CYCLES 						= "num_cycles";			            //number of cycles
    public static final String ATTR_NOISE_FILTERING_METHOD 			= "noise_filtering_method"; 	        //noise filter level
    public static final String ATTR_SIZE_Z_TRANSFORMS 				= "size_z_transforms"; 			            //z transforms

    public static final String ATTR_SAVE_AS_FLOATING_POINT 			= "save_as_floating_point";	            //save as floating point

    public static final String ATTR_MAXIMIZE_MEMORY 				= "maximize_memory"; 			            //maximize memory

    public static final String ATTR_SMOOTHING 						= "smoothing";				            //smoothing parameter
    public static final String ATTR_BORDER_ROLLOFF 					= "border_rolloff";			            //border roll off parameter
    public static final String ATTR_PREFILTER_LIMIT_START 			= "prefilter_limit_start"; 	            //prefilter limit start parameter
    public static final String ATTR_PREFILTER_LIMIT_END 			= "prefilter_limit_end"; 		    //prefilter limit end parameter

    public static final String ATTR_WIENER_FILTER_ENHANCEMENT 		= "wiener_filter_enhancement"; 		//Wiener filter enhancement parameter
    public static final String ATTR_WIENER_FILTER_SMOOTHING 		= "wiener_filter_smoothing"; 		//Wiener filter smoothing parameter

    public static final String ATTR_INTENSITY_SCALE_FACTOR 			= "intensity_scale_factor"; 	    //intensity scale factor
    public static final String ATTR_PERFORM_IMAGE_CORRECTION 		= "perform_image_correction"; 	    //perform image correction
    public static final String ATTR_PERFORM_NORMALIZATION_CORRECTION= "perform_normalization_correction"; //perform normalization correction
    public static final String ATTR_PERFORM_ZLINE_CORRECTION 		= "perform_zline_correction"; 		//perform z-line correction
    public static final String ATTR_PERFORM_ZLINE_SMOOTHING			= "perform_zline_smoothing";        //perform z-line smoothing
    public static final String ATTR_PERFORM_BLEACH_CORRECTION 		= "perform_bleach_correction"; 		//perform bleach correction
    public static final String ATTR_PERFORM_PHOTOSENSOR_CORRECTION 	= "perform_photosensor_correction"; //perform photosensor correction
    public static final String ATTR_DECONVOLVE_PROJECTIONS 			= "deconvolve_projections"; 		//deconvolve projections
    public static final String ATTR_AUTO_CALCULATE_BORDER_ROLLOFF	= "auto_calculate_border_rolloff";  //auto-calculate border roll off parameter
    public static final String ATTR_CAMERA_INTENSITY_OFFSET			= "camera_intensity_offset";        // The bias camera sensor intensity
    
    //values used for properties
    public static final String VALUE_METHOD_RATIO 					= "ratio";					//ratio deconvolution method
    /**
     * String names exist only for the two ratio methods, not the additive ones.
     */
    public static final String VALUE_METHOD_ENHANCED_RATIO 			= "enhanced_ratio";			//enhanced ratio deconvolution method

    //--- event properties ----------------------------------
    public static final String PROP_CHANGE_5D_IMAGE = "prop_change_5D_image";
    public static final String PROP_CHANGE_ROI_SIZE = "prop_change_ROI_size";

    /**
     * These values drop the word "change" that their constant names carry, and consumers match on
     * the value.
     */
    public static final String PROP_CHANGE_ROI_X_START = "prop_ROI_x_start";
    public static final String PROP_CHANGE_ROI_X_END = "prop_ROI_x_end";
    public static final String PROP_CHANGE_ROI_Y_START = "prop_ROI_y_start";
    public static final String PROP_CHANGE_ROI_Y_END = "prop_ROI_y_end";

    public static final String PROP_CHANGE_BORDER_ROLLOFF = "prop_border_rolloff";

    //--- log file properties --------------------------------
    public static final String LOG_FILE_EXTENSION = "_log.txt";
}
