/*
 * Holds the application's per-user settings as string key/value pairs, all kept under the one node
 * PREF_NODE_NAME through the inherited BasePreferences attribute methods. getSharedInstance
 * creates a single instance on first use and hands it out. The typed getters and setters all go
 * through the three generic accessors. Booleans are stored as "true" or "false", and reading one
 * writes its default back when it is missing. Window geometry is stored as decimal text and reads
 * back as -1 when absent or unparsable. The last device is kept as a type tag plus its name.
 */
package com.api.applications.boxer;

import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.framework.preferences.BasePreferences;

/**
 * Contains the user preferences.
 */

public class BoxerPreferences extends BasePreferences {
	// Preference node name
	public static final String		PREF_NODE_NAME = "incell";
	
	// General
	public static final String		ATTRIBUTE_AUTO_UPDATE = "auto_update";
	public static final String ATTRIBUTE_LAST_WINDOW_STATE = "last_window_state"; // minimized or not
	public static final String VALUE_WINDOW_STATE_MINIMIZED = " Minimized";
	public static final String VALUE_WINDOW_STATE_MAXIMIZED = " Maximized";
	
	// AutoDisplayReviewMode
	public static final String ATTRIBUTE_AUTO_DISPLAY_REVIEW_MODE = "auto_display_review_mode";
	public static final String ATTRIBUTE_AUTO_DISPLAY_REVIEW_MODE_ROBOTICS = "auto_display_review_mode_robotics";

	// Attributes
	public static final String ATTRIBUTE_BASE_IMAGE_FOLDER = "base_image_folder";
	public static final String ATTRIBUTE_POINT_VALUE_RESULT_FOLDER = "point_value_result_folder";
	public static final String ATTRIBUTE_MEASURE_DISTANCE_RESULT_FOLDER = "measure_distance_result_folder";
	public static final String ATTRIBUTE_MOVIE_RESULT_FOLDER = "movie_result_folder";
	
	// Gui geometry
	public static final String	ATTRIBUTE_GUI_WIDTH = "incell_client_gui_mainframe_width";
	public static final String	ATTRIBUTE_GUI_HEIGHT = "incell_client_gui_mainframe_height";
	
	public static final String	ATTRIBUTE_GUI_LOCATION_X = "incell_client_gui_mainframe_location_x";
	public static final String	ATTRIBUTE_GUI_LOCATION_Y = "incell_client_gui_mainframe_location_y";
	
	// Scanner specific properties
	public static final String 	ATTRIBUTE_SCANNER_HOST_NAME = "incell_scanner_host_name";

	public static final String ATTRIBUTE_LAST_DEVICE_TYPE = "last_device_type";
	public static final String ATTRIBUTE_LAST_DEVICE_NAME = "last_device_name";
	
	public static final String ATTRIBUTE_USER_DEFINED_WAVELENGTHS_NAME = "user_defined_wavelengths";
	public static final String ATTRIBUTE_TIME_SERIES_INFO_DLG_SETTING = "time_series_warning_dlg";
	
	// Singleton pattern
	private static BoxerPreferences s_Instance = null;
	
	/**
	 * Creation is lazy and the method is synchronized, so concurrent first calls still yield one
	 * instance; with the constructor private, this is the only way to obtain one.
	 */
	public static synchronized BoxerPreferences getSharedInstance() {
		if (s_Instance == null)
			s_Instance = new BoxerPreferences();
		
		return s_Instance;		
	}

	private BoxerPreferences() {
	
	}
	
    /**
     * Every key is passed with PREF_NODE_NAME as its node, so all accessors of this class share
     * that single namespace.
     */
    public void setUserPreference(String key, String value) {
    	setUserPreferenceAttribute(PREF_NODE_NAME, key, value);
    }
    
    /**
     * def goes to the base lookup as the fallback; the one-argument form below passes none, and
     * the typed getters test its result for null and empty themselves.
     */
    public String getUserPreference(String key, String def) {
    	return getUserPreferenceAttribute(PREF_NODE_NAME, key, def);
    }
    
    public String getUserPreference(String key) {
    	return getUserPreferenceAttribute(PREF_NODE_NAME, key);
    }
    
    public String getBaseImageFolderPath() {
    	return getUserPreference(ATTRIBUTE_BASE_IMAGE_FOLDER);
    }

    public void setBaseImageFolderPath(final String baseFolderPath) {
    	setUserPreference(ATTRIBUTE_BASE_IMAGE_FOLDER, baseFolderPath);	
    }
    
    /**
     * Reading also fills in a missing value: a null or empty entry is replaced by "true" in
     * storage and true is returned, so the default is persisted after the first call. Otherwise
     * Boolean.valueOf is true only for "true" in any letter case, so "TRUE" gives true while "yes"
     * or "1" gives false.
     */
    public Boolean getAutoDisplayReviewMode() {
    	String value = getUserPreference(ATTRIBUTE_AUTO_DISPLAY_REVIEW_MODE);
    	
    	if (value == null || value.isEmpty()) {
    		setUserPreference(ATTRIBUTE_AUTO_DISPLAY_REVIEW_MODE, "true");
    		return true;
    	}
    	
    	return Boolean.valueOf(value);
    }

    /**
     * value must not be null because toString is called on it; the stored text is always "true" or
     * "false".
     */
    public void setAutoDisplayReviewMode(Boolean value) {
    	setUserPreference(ATTRIBUTE_AUTO_DISPLAY_REVIEW_MODE, value.toString());	
    }
    
    /**
     * Same scheme as getAutoDisplayReviewMode, but the default written back and returned is false.
     */
    public Boolean getAutoDisplayReviewMode_Robotics() {
    	String value = getUserPreference(ATTRIBUTE_AUTO_DISPLAY_REVIEW_MODE_ROBOTICS);
    	
    	if (value == null || value.isEmpty()) {
    		setUserPreference(ATTRIBUTE_AUTO_DISPLAY_REVIEW_MODE_ROBOTICS, "false");
    		return false;
    	}
    	
    	return Boolean.valueOf(value);
    }

    public void setAutoDisplayReviewMode_Robotics(Boolean value) {
    	setUserPreference(ATTRIBUTE_AUTO_DISPLAY_REVIEW_MODE_ROBOTICS, value.toString());	
    }
    
    /**
     * The folder accessors store and return the path text exactly as given, with no default and no
     * check that the folder exists.
     */
    public String getPointValueResultFolderPath() {
    	return getUserPreference(ATTRIBUTE_POINT_VALUE_RESULT_FOLDER);
    }

    public void setPointValueResultFolderPath(final String val) {
    	setUserPreference(ATTRIBUTE_POINT_VALUE_RESULT_FOLDER, val);	
    }
    
    public String getMeasureDistanceResultFolderPath() {
    	return getUserPreference(ATTRIBUTE_MEASURE_DISTANCE_RESULT_FOLDER);
    }

    public void setMeasureDistanceResultFolderPath(final String val) {
    	setUserPreference(ATTRIBUTE_MEASURE_DISTANCE_RESULT_FOLDER, val);	
    }
    
    public String getMovieResultFolderPath() {
    	return getUserPreference(ATTRIBUTE_MOVIE_RESULT_FOLDER);
    }

    public void setMovieResultFolderPath(final String val) {
    	setUserPreference(ATTRIBUTE_MOVIE_RESULT_FOLDER, val);	
    }

	public String getLastDeviceName() {
		return (getUserPreference(ATTRIBUTE_LAST_DEVICE_NAME));
	}
	
	/**
	 * Holds the tag last written by setLastDevice, "Plate" or "Slide".
	 */
	public String getLastDeviceType() {
		return (getUserPreference(ATTRIBUTE_LAST_DEVICE_TYPE));
	}

	/**
	 * The type is written before the name, and any device that is not a Plate is tagged "Slide".
	 * device must be non-null: a null fails the instanceof test, so "Slide" is written and only
	 * then does getName throw.
	 */
	public void setLastDevice(IDevice device) {
		setUserPreference(ATTRIBUTE_LAST_DEVICE_TYPE, device instanceof Plate ? "Plate" : "Slide");
		setUserPreference(ATTRIBUTE_LAST_DEVICE_NAME, device.getName());
	}
	
	/**
	 * Surrounding spaces are trimmed before parsing; missing, blank or non-integer text all yield
	 * -1. For example " 120 " gives 120, while "12.5" or "abc" makes parseInt throw and gives -1.
	 * A stored -1 reads back the same as a missing entry.
	 */
	public int getBoxerClientMainFrameLocationX() {
		int ret = -1;		
		final String value = getUserPreference(ATTRIBUTE_GUI_LOCATION_X);
		
		if (value != null && !value.trim().equals("")) {
			try {
				ret = Integer.parseInt(value.trim());
			}
			catch (Exception ex) {
				ret = -1;
			}
		}
		
		return ret;
	}
	
	/**
	 * Stored as plain decimal text, e.g. -8 becomes "-8", which the matching getter parses back to
	 * -8.
	 */
	public void setBoxerClientMainFrameLocationX(int locationX) {
		setUserPreference(ATTRIBUTE_GUI_LOCATION_X, "" + locationX);
	}
	
	/**
	 * Parses the same way as the X location, returning -1 for absent or bad text.
	 */
	public int getBoxerClientMainFrameLocationY() {
		int ret = -1;		
		final String value = getUserPreference(ATTRIBUTE_GUI_LOCATION_Y);
		
		if (value != null && !value.trim().equals("")) {
			try {
				ret = Integer.parseInt(value.trim());
			}
			catch (Exception ex) {
				ret = -1;
			}
		}
		
		return ret;
	}
	
	public void setBoxerClientMainFrameLocationY(int locationY) {
		setUserPreference(ATTRIBUTE_GUI_LOCATION_Y, "" + locationY);
	}
	
	/**
	 * Same parsing rules as the location getters, so a width of -1 means no usable stored value.
	 */
	public int getBoxerClientMainFrameWidth() {
		int ret = -1;		
		final String value = getUserPreference(ATTRIBUTE_GUI_WIDTH);
		
		if (value != null && !value.trim().equals("")) {
			try {
				ret = Integer.parseInt(value.trim());
			}
			catch (Exception ex) {
				ret = -1;
			}
		}
		
		return ret;
	}
	
	public void setBoxerClientMainFrameWidth(int width) {
		setUserPreference(ATTRIBUTE_GUI_WIDTH, "" + width);
	}
	
	/**
	 * Same parsing rules; -1 signals that no usable height was stored.
	 */
	public int getBoxerClientMainFrameHeight() {
		int ret = -1;		
		String value = getUserPreference(ATTRIBUTE_GUI_HEIGHT);
		
		if (value != null && !value.trim().equals("")) {
			try {
				ret = Integer.parseInt(value.trim());
			}
			catch (Exception ex) {
				ret = -1;
			}
		}
		
		return ret;
	}
	
	public void setBoxerClientMainFrameHeight(int height) {
		setUserPreference(ATTRIBUTE_GUI_HEIGHT, "" + height);
	}
	
	/**
	 * Reads the same key that setTimeSeriesInfoDlgSetting writes; the text is returned as stored.
	 */
	public String getTimeInfoWarningDlgSetting() {
		return getUserPreference(ATTRIBUTE_TIME_SERIES_INFO_DLG_SETTING);
	}
	
	public void setTimeSeriesInfoDlgSetting(String setting) {
		setUserPreference(ATTRIBUTE_TIME_SERIES_INFO_DLG_SETTING, setting);
	}
}
