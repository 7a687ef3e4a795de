package com.api.applications.boxer.ui.datareview.models;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.scripting.IJyWell;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * IDataReView MOdel Interface - an interface for a generic "Data Review Model" class.  This class is intended to
 * contain the information required to display and work with a data set of multiple images and
 * associated meta-data.<br>
 * <br>
 * Data is represented in an ImageStack.  The ImageStack class manages and serves individual Image
 * instances.<br>
 * <br>

 */

public interface IDataReviewViewerModel {

	/**
	 * Display labels, not property names. Property-change names are the *_PROPERTY constants.
	 */
	public final static String s_AcquisitionState = "Acquisition State";
	public final static String s_DisplayAllFields = "Display All Fields";
	public final static String s_Thumbnails		  = "Thumbnails";
	public final static String s_ZFocusPosition = "Z Focus Position";
	public final static String s_MinimumIntensity ="Minimum Intensity";
	public final static String s_MaximumIntensity ="Maximum Intensity";
	public final static String s_MeanIntensity ="Mean Intensity";
	public final static String s_SignalToBkgRatio = "Signal/Bkg Ratio";
	public final static String s_CellCount = "Cell Count";
	public final static String s_TimeStamp = "Time Stamp";
	
	/**Property: Image Stack **************************************************************************/
	public static final String IMAGE_STACK_PROPERTY = "DataReview.image_stack_change";
	public ImageStack getDRImageStack();
	public void setDRImageStack(ImageStack imageStack);
	
	
	/**Property: Well Id - a string identifier for a well in the source dataset************************/
	public static final String WELLID_PROPERTY = "DataReview.wellid_change";
	public String getDRWellId();
	public void setDRWellId(String wellId);

	/**Property: Field Index - an integer index for a field
	 * within a well in the source dataset************************/
	public static final String F_INDEX_PROPERTY = "DataReview.f_change";
	public int getDRFieldIndex();
	public void setDRFieldIndex(int index);
	
	/**Property: WV Index - Wave length index numbers for images in Data Review
	 */
	public static final String WV_INDEX_PROPERTY = "DataReview.wv_change";
	public int getDRChannelIndex();
	public String getDRChannel();
	public void setDRChannelIndex(int waveIndex, String waveId);
	/**
	 * Index and channel id are set together in one call, so they stay consistent.
	 */
	public void setDRChannelIndex(int waveIndex, String waveId, boolean multiMode);
	
	
	
	
	/**Property: T Index - an integer index for a time point
	 * within a field & well in the source dataset************************/
	public static final String T_INDEX_PROPERTY = "DataReview.t_change";
	public int getDRTimeIndex();
	public void setDRTimeIndex(int tIndex);
	public double getDRTimeValue_sec();
	
	
	
	/**Property: Z Index - an integer index for a z-section
	 * within a time point, field & well in the source dataset************************/
	public static final String Z_INDEX_PROPERTY = "DataReview.z_change";
	public int getDRZIndex();
	public void setDRZIndex(int zIndex);
	
	/**Property: Data Reset ****************************************************************************/
	public static final String DATA_RESET_PROPERTY = "DataReview.iwfctz_change";
	/**
	 * The argument order is field, time, channel (wvIndex), z, matching the F-T-C-Z letters in the
	 * name.
	 */
	public void setDRFTCZIndices(int fIndex, int tIndex, int wvIndex, int zIndex);
	/**
	 * The name reads Z before T, but the parameters take the time index before the z index.
	 */
	public void setDRIWFZTIndices(ImageStack imageStack, String wellId, int fIndex, int tIndex, int zIndex);
	
	public List<IJyWell> getDRScannedWells();
	
	/**Property: WellInfo******************************************************************************/
	public static final String WELLINFO_PROPERTY = "DataReview.well_info_change";
	
	/**Property: Image Stack Update**********************************************************************/
	public static final String IMAGE_STACK_UPDATE_PROPERTY = "DataReview.image_stack_update";
	
	public static final String SLAVE_STATE_PROPERTY = "DataReview.slave_state";
	
	public static final String SLAVE_ALL_PROPERTY = "DataReview.slave_all";
	
	public static final String FOCUS_WINDOW_PROPERTY = "DataReview.focus";
	
	/**
	 * These two strings are spelled "DataReivew". Listeners compare names with equals, so use the
	 * constants rather than retyped literals.
	 */
	public static final String CURRENT_WINDOW_PROPERTY = "DataReivew.current_changed";
	
	public static final String FILE_PROPERTY = "DataReivew.file_changed";
	
	
	public int getDRNumberOfChannels();
	public int getDRNumberOfFields();
	public int getDRNumberOfZSections();
	public int getDRNumberOfTimePoints();
	public int getDRMaxNumberOfZSections();
	public int getDRNumberOfActiveTimePoints();
	
	/**
	 * Values are bit flags, so they combine: TOP|LEFT = 1|4 = 5. CENTER is 0 and sets no bit.
	 */
	public static final int WELL_POSITION_CENTER 	= 0;
	public static final int WELL_POSITION_TOP 	 	= WELL_POSITION_CENTER + 1;
	public static final int WELL_POSITION_BOTTOM 	= WELL_POSITION_CENTER + 2;
	public static final int WELL_POSITION_LEFT 	 	= WELL_POSITION_CENTER + 4;
	public static final int WELL_POSITION_RIGHT 	= WELL_POSITION_CENTER + 8;
	
	public void release();
	
	/**
	 * Listeners receive events named by the *_PROPERTY constants. DataReviewCompositeRenderer
	 * matches on T, Z, F and WELLID names.
	 */
	public void addPropertyChangeListener(PropertyChangeListener pcl);
	public void removePropertyChangeListener(PropertyChangeListener pcl);
	public boolean setDRModel(IDataReviewViewerModel source, boolean force);
	public boolean setDRModel(IDataReviewViewerModel source);
	public void notifyCurrentChanged();
	public void notifyFileChanged();
	
	
	public void setSlaved(boolean flag);
	public boolean isSlaved();
	public void setAllSlaved(boolean flag);
	
	/**Property: Focus Window******************************************************************************/
	public boolean isFocusWindow();
	public void setFocusWindow(boolean focusWindow);
	
	public void setNoPropagation(boolean flag);
	
	public boolean isNoActions();
	
	

	
	
}
