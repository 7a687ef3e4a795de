/*
 * A Wavelength used as one channel's setup. It adds a suggested polychroic name and an optional
 * flat-field correction filter. It converts laser power between the stored integer percent and a
 * fraction, and maps the image mode number to a panel scan-type index. It always reports itself as
 * not user-defined.
 */
package com.api.icsconnector.data;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.icsconnector.filters.FlatFieldCorrectionFilter;

public class ChannelSetupInfo extends Wavelength {

	private String m_SuggestedPolychroicName = null;
	private FlatFieldCorrectionFilter m_PossibleFlatFieldCorrectionFilter = null;
	
	public ChannelSetupInfo(){
		super(null);
	}
	public ChannelSetupInfo(String emFilterName, String exFilterName, double exposureSec){
		super(null);
		setEmFilterName(emFilterName);
		setExFilterName(exFilterName);
		setExposure_sec(exposureSec);
	}
	public ChannelSetupInfo(Wavelength w){
		super(w,null);
	}
	/**
	 * This copy shares the same flat-field filter object as the source, because only the reference
	 * is assigned.
	 */
	public ChannelSetupInfo(ChannelSetupInfo c){
		super(c,null);
		m_SuggestedPolychroicName = c.m_SuggestedPolychroicName;
		m_PossibleFlatFieldCorrectionFilter = c.m_PossibleFlatFieldCorrectionFilter;
	}
	
	@Override
	public boolean isUser_defined() {
		 return false;
	}


	/**
	 * laser_power_pct holds a whole percent, so a stored 45 reads back as 0.45.
	 */
	public double getLaserPower_frac(){
		return laser_power_pct * 0.01;
	}
	
	public void setLaserPower_frac(double lpFrac){
		// Rounds to the nearest whole percent. For example, 0.456 becomes 45.6, which rounds to
		// 46, so reading it back gives 0.46.
		laser_power_pct = (int)Math.round(lpFrac * 100);
	}

	public FlatFieldCorrectionFilter getPossibleFlatFieldCorrectionFilter() {
		return m_PossibleFlatFieldCorrectionFilter;
	}
	public void setPossibleFlatFieldCorrectionFilter(
			FlatFieldCorrectionFilter possibleFlatFieldCorrectionFilter) {
		this.m_PossibleFlatFieldCorrectionFilter = possibleFlatFieldCorrectionFilter;
	}
	public boolean isValid() {
		// The exciter name, emitter name and image mode name must all be set for the channel to
		// count as valid.
		return  ((m_ExFilterName != null) && (m_EmFilterName != null) && (image_mode_name != null));
	}
	@Override
	public int getImageType() {
		return image_mode_num;
	}
	public String getPolychroicName() {
		return m_SuggestedPolychroicName;
	}
	public void setSuggestedPolychroicName(String suggestedPolychroicName) {
		this.m_SuggestedPolychroicName = suggestedPolychroicName;
	}
	
	/**
	 * 2D maps to 0 and z-stack maps to 1. The listed 3D, deconvolution, advanced 2D, DIC, phase
	 * and flat-phase modes map to 2. No-image maps to 3 and max intensity maps to 5. Any other
	 * mode keeps the default 0, and 4 is never returned.
	 */
	public int getPanelScanType() {
		int scanTypeIdx = 0;
		if(image_mode_num == ImageModeConfig.IMAGE_TYPE_2D) //2D
			scanTypeIdx = 0;
		else if(image_mode_num == ImageModeConfig.IMAGE_TYPE_2_AND_HALF_D) //z-stack
			scanTypeIdx = 1;
		else if(image_mode_num == ImageModeConfig.IMAGE_TYPE_3D|| //projection
				image_mode_num == ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION||
			image_mode_num == ImageModeConfig.IMAGE_TYPE_ADV_2DD||
			image_mode_num == ImageModeConfig.IMAGE_TYPE_DIC||
			image_mode_num == ImageModeConfig.IMAGE_TYPE_PHASE_CONTRAST||
			image_mode_num == ImageModeConfig.IMAGE_TYPE_FLAT_PHASE)
			scanTypeIdx = 2;
		else if(image_mode_num == ImageModeConfig.IMAGE_TYPE_MAX_INTENSITY)//mip
			scanTypeIdx = 5;
		else if(image_mode_num == ImageModeConfig.IMAGE_TYPE_NO_IMAGE)//no images
			scanTypeIdx = 3;
		
		return scanTypeIdx;
	}
	@Override
	public String	toString(){
		return wavelengthPairAsStrings();
	}
	/**
	 * Prints to standard output, and prints the flat-field details only when a filter is set.
	 */
	public void showInfo() {
		System.out.println( "\n=================================================");
		System.out.println( "m_SuggestedPolychroicName   = " + m_SuggestedPolychroicName);
		if(m_PossibleFlatFieldCorrectionFilter != null){
			System.out.println( "--------- m_PossibleFlatFieldCorrectionFilter -----------");
			m_PossibleFlatFieldCorrectionFilter.showInfo();
		}
		System.out.println( "---------------------------------------------------");
	}
}
