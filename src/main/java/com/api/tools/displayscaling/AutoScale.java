package com.api.tools.displayscaling;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.icsconnector.hardware.ICScanner;
import com.api.image.FiveDImage;

/** Static functions for common auto scaling calculations
 * 
 * group:displayscaling
 */
public class AutoScale {
	
	/**
	 * Returns displayMin unchanged when it is NaN or auto-scaling is off. Otherwise the result is
	 * the largest of min+(mean-min)/8, a quarter of the camera bias level, and the image min.
	 * Example: min 100, mean 900, bias 400 gives 100+800/8 = 200, which is above both 100 and 100.
	 */
	public static double getAutoScaleMin(double minInten, double maxInten, double meanInten, double displayMin, boolean autoScaling, float autoScalingFactor) {
		if (!Double.isNaN(displayMin)) {
			// auto-scaling min
			if (autoScaling) {
				// Keeps (mean - min) from using equal bounds. For a constant image at 500, min
				// becomes 499 and the result is 499 + 1/8.
				if(minInten >= maxInten) { //Could be equal in rare case of constant intensity.
					minInten = maxInten - 1; //However, set to be less 
				}
				//automatically set minInten to be between the meanInten and minimumInten of image
				displayMin = minInten + (meanInten - minInten)/8;
				//Hard-code the lowest autoScaleMin allowed to 1/4 the bias level
				float biasLevel = (float) ICScanner.getSharedInstance().getCamera().getBiasLevel(1);
				// Lower floor of a quarter of the bias level. For example, bias 400 gives a floor
				// of 100.
				if (displayMin < biasLevel*.25f) {
					displayMin = biasLevel*.25f;
				}
				//Sometimes for magnicon images the min < bias level.  Since we have the image, we 
				//can check for this case and set the min to the image min, so at least we
				//are within actual bounds of image
				if ( displayMin < minInten) {
					// Applied after the bias floor, so the result is never below the image min.
					displayMin = minInten;
				}
			}
		}
		return displayMin;
	} //end getAutoScaleMin(....

	/**
	 * Returns displayMax unchanged when it is NaN or auto-scaling is off. Example: min 100, mean
	 * 300, factor 20 gives 300 + 20*200 = 4300, which is then capped at the image max.
	 */
	public static double getAutoScaleMax(double minInten, double maxInten, double meanInten, double displayMax, boolean autoScaling, float autoScalingFactor)
	{
		if (!Double.isNaN(displayMax)) {
			// auto-scaling max
			if (autoScaling) {
				

				if(minInten >= maxInten) { //Could be equal in rare case of constant intensity.
					// Same adjustment for equal bounds as in getAutoScaleMin, so both ends see the
					// same min.
					minInten = maxInten - 1; //However, set to be less 
				}								
				if (autoScalingFactor < 1) {
					// Any factor below 1, including 0 or a negative value, is replaced by 20.
					autoScalingFactor = 20f;
				}
				//Automatically adjust maxInten by setting it to meanInten plus autoScaleFactor amount of difference between meanInten
				// and minInten. If this gets bigger than max image intensity, set to be max image intensity
				displayMax = meanInten + autoScalingFactor * (meanInten - minInten);
					if (displayMax > maxInten) {
						displayMax = maxInten;
					}
			} //end if(autoScaling..
		} //end if (!Double.isNaN(displayMax)
		return displayMax;
	} //end getAutoScaleMax(...

	/** Retrieve Min Scaling from Image based on the given channel
	 * 
	 * @param image
	 * @param model
	 * @param channelIndex
	 * @return
	 */
	public static float getScalingMinFromImage(FiveDImage image, DisplayScalingModel model, int channelIndex) {
		//Use the Model for getting the "current" values, as they may differ from the default values set on refresh.
		double displayMin = model.getDisplayMin(channelIndex);
		
		// With a null image or a NaN model value, the model value is returned as is. A NaN model
		// value means this channel is not auto-scaled.
		if (image != null && !Double.isNaN( displayMin)) {
			BoxerApplicationConfigInfo appInfo = BoxerConfigEngine.getSharedInstance().getAppConfig();
				
			// get current intensity range from the image
			
			double minInten = image.getChannelAllZsMinInten(channelIndex);
			double maxInten = image.getChannelAllZsMaxInten(channelIndex);
			double meanInten = image.getChannelAllZsMeanInten(channelIndex);

			// The factor is looked up by the channel label, so channels can scale differently.
			float autoScalingFactor = appInfo.getAutoScalingFactor(image.getChannelLabel(channelIndex));

			//Set display min
			displayMin = AutoScale.getAutoScaleMin(minInten, maxInten, meanInten, displayMin, model.isAutoScaling(), autoScalingFactor);
			
		} //end if (image != null)
			
		// Narrowed to float. NaN stays NaN.
		return (float) displayMin;

	} //end getScalingMinFromImage(...

	/** Retrieve Max Scaling from Image based on the given channel
	 * 
	 * @param image
	 * @param model
	 * @param channelIndex
	 * @return
	 */
	public static float getScalingMaxFromImage(FiveDImage image, DisplayScalingModel model, int channelIndex)
	{
		//Use the Model for getting the "current" values, as they may differ from the default values set on refresh.
		double displayMax = model.getDisplayMax(channelIndex);
		if (image != null && !Double.isNaN( displayMax)) {
			BoxerApplicationConfigInfo appInfo = BoxerConfigEngine.getSharedInstance().getAppConfig();
				
			// get current intensity range from the image
			
			double minInten = image.getChannelAllZsMinInten(channelIndex);
			double maxInten = image.getChannelAllZsMaxInten(channelIndex);
			double meanInten = image.getChannelAllZsMeanInten(channelIndex);
			
			float autoScalingFactor = appInfo.getAutoScalingFactor(image.getChannelLabel(channelIndex));

			//Set display max
			displayMax = AutoScale.getAutoScaleMax(minInten, maxInten, meanInten, displayMax, model.isAutoScaling(), autoScalingFactor);
			
		} //end if (image != null)
			
		return (float) displayMax;
	} //end getScalingMaxFromImage(...

	/** Retrieve Gamma from the model for the given channel
	 * 
	 * @param model
	 * @param channelIndex
	 * @return
	 */
	public static float getScalingGammaFromImage(DisplayScalingModel model, int channelIndex)
	{
		// Gamma comes only from the model. The image plays no part.
		return model.getDisplayGamma(channelIndex);
	} //end getScalingGammaFromImage(...

} //end autoScale Class
