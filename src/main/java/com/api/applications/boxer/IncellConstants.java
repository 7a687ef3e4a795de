package com.api.applications.boxer;

/**
 * Common constants
 */
public interface IncellConstants
{
	/** The default copyright tag */
	public static final String APP_COPYRIGHT = "2010-2017"; // changes when the year changes...
	
	/** The Windows OS application ID */
	public static final int ACQUISITION_APP_ID = 51684;
	
	/** The Windows OS application ID */
	public static final int SIMULATOR_APP_ID = 51685;
	
	// this is the name of the main folder within the Windows user environement
	// all the different apps will exist within this one app folder.
	
	public static final String COMPANY_FOLDER_NAME = "GE Healthcare";
	/**
	 * Holds the same text as COMPANY_FOLDER_NAME but is a separate constant.
	 */
	public static final String COMPANY_NAME = "GE Healthcare"; 	
	
	// used to help locate the user's environment when specifying the user's name.
    public static final String GE_USER_NAME = "username";
	
	// used to help locate the user's access level so that it can be presented in the
    // properties of each error log that is posted.
    public static final String GE_ACCESS_NAME = "access";
    
    /**
     * Role names are matched as exact strings, so spelling and case matter.
     */
    public static final String GE_ACCESS_ROLE_ADMINISTRATOR = "Administrator";
    public static final String GE_ACCESS_ROLE_DEVELOPER = "Developer";
    public static final String GE_ACCESS_ROLE_ANALYST = "Analyst";
    public static final String GE_ACCESS_ROLE_SERVICE = "Service";	
    public static final String GE_ACCESS_ROLE_DEFAULT = "Default";	
    
    /**
     * Protocol type codes. 0 means unknown, and the four codes must stay distinct.
     */
    public static final int CURRENT_PROTOCOL_TYPE_UNKNOWN = 0;
    public static final int CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN = 1;
    public static final int CURRENT_PROTOCOL_TYPE_UNLOCKED_BY_ADMIN = 2;
    public static final int CURRENT_PROTOCOL_TYPE_DEFINED_BY_NONE_ADMIN_USER = 3;

	/** Hash constant */
	public static final int HASH_A = 1231;

	/** Hash constant */
	public static final int HASH_B = 1237;

	/** Just a prime number */
	public static final int HASH_P = 31;

	/** 127.76mm X 85.48mm : regardless of the SBS plate type !!! */
	public static final double SBS_PLATE_SIZE_X_UM = 127760.0;
	/**
	 * Both plate sizes are in micrometres: 85480.0 µm is 85.48 mm.
	 */
	public static final double SBS_PLATE_SIZE_Y_UM = 85480.0;
						
	/**
	 * Commonly used and measured refractive index values.
	 */
	// typically we have the (RFI X) value set as an actual variable with this value being a default, so lets repeate ourselfs and make this definition documentable.
	public static final double RFI_PLASTIC = 1.58;
	/**
	 * Refractive indices are unitless ratios and serve only as defaults.
	 */
	public static final double RFI_POLYSTYRENE = 1.5914;
	public static final double RFI_GLASS = 1.515;
	public static final double RFI_CYCLOOLEFIN = 1.533;
	public static final double RFI_POLYCARBONATE = 1.5849;
	public static final double RFI_PMMA = 1.4914;

	/**
	 * These strings are here to help in printing measurement units into displayable strings.
	 */
	public static final String MILLIMETER = "mm";
	public static final String MICRON = "\u00B5m";
	public static final String NANOMETER = "nm";
	public static final String MILLILITER = "ml";
	public static final String MICROLITER = "\u00B5l";
	public static final String NANOLITER = "nl";
		
	/**
	 * Appended to a unit, so MICRON + SQUARED gives "µm²".
	 */
	public static final String SQUARED = "\u00B2";

	/** Important for presenting wavelengths in GUIs */
	public static final String LAMBDA = "\u03BB";
		
	/**
	 * This is the maximum number of characters in the xaqp filename we do not recomend this value to be changed.
	 */
	public static final int MAX_XAQP_FILENAME_LEN = 64;

	// this value will be set for every output scan to be stored in an xml root node
	// this value will be set when the opening input script file does not exist.
	// this value will be intentionally set for new config files: MUST be a float value
	public static final String IDENTIFIER_TAG_VERSION_NUM = "1.1";

	/** This is the tooltip for the setup button. */
	public static final String SETUP_BUTTON_TOOLTIP = "Setup an acquisition protocol. Acquire images interactively.";

	/** This is the tooltip for the scanning button. */
	public static final String SCANNING_BUTTON_TOOLTIP = "View the active scan.";

	/** This is the tooltip for the review button. */
	public static final String REVIEW_BUTTON_TOOLTIP = "View images from a previous scan or from a scan in progress.";

	/** This is the tooltip for the review mode results button. */
	public static final String RESULTS_BUTTON_TOOLTIP = "View results from a review scan analysis.";

	/**
	 * Swing renders tooltip text that starts with <HTML> as HTML, which is why <BR> is used for
	 * line breaks.
	 */
	public static final String TARGET_TEMP_TOOLTIP = "<HTML>The target temperature of the microtiter plate. The corresponding heater set points are approximated from a thermal model involving heat transfer between <BR>the bottom heater, the lid heater, the microtiter plate, and the target temperature.<BR>The actual temperature of the plate depends on the thermal properties of the microtiter plate and is therefore unknown.<BR>The typical time for temperature stabilization of the heaters is 30-60 minutes.";
	public static final String LINK_3D_TOOLTIP = "<HTML>When selected, use the same 3D scan parameters for all appropriate channels.";
	
	/**
	 * The pieces join into a single HTML string, and <BR>, <UL> and <LI> control the layout.
	 */
	public static final String AUTO_OFFSET_TOOLTIP =
		"<HTML>Automatically determine the Z offset(s) between the AF result and the plane of best focus.<BR>" +
		"Different AF methods will need different Z offsets, and the behavior of this procedure will depend on the AF settings.<BR>" +
		"<BR>" +
		"Auto Offset Methods:" +
		"<UL>" +
		"<LI>Laser AF only: start with laser AF and then use software AF to determine the Z offset(s) needed to achieve focus.<BR>" +
		"<LI>Software AF First wavelength: move to the known Z position and then use software AF to determine the focal plane of the first wavelength.<BR>" +
		"Next, use software AF to determine the Z offset(s) of the remaining wavelengths. The first wavelength's shift will always be zero.<BR>" +
		"<LI>Software AF Every wavelength: set all Z offsets to 0.<BR>" +
		"<LI>Laser & Software AF First wavelength: similar to LAF only, but the first wavelength's shift will always be set to zero.<BR>" +
		"<LI>Laser & Software AF Every wavelength: set all Z offsets to 0." +
		"</UL>" +
		"</HTML>";

	public static final String AUTO_CONTRAST_TOOLTIP =
		"<HTML>Auto contrast on/off. Green indicates on. Red indicates off.<BR>" +
		"The saturation point is automatically determined from the image intensity statistics.";
		
	public static final String CONTRAST_SLIDER_TOOLTIP =
		"<HTML>Adjust the contrast of the displayed image.<BR>" +
		"Sets the pixel intensity at which the displayed intensity will saturate.<BR>" +
		"Use the right mouse button to change channels.";
		
	/**
	 * The 64-character limit in this text is the same number as MAX_XAQP_FILENAME_LEN. The text
	 * does not follow the constant if it changes.
	 */
	public static final String RESULTS_NAME_TOOLTIP =
		"<HTML>The name used while recording the scan results. Defaults to the name of the acquisition protocol.<BR>" +
		"Avoid special characters. Limited to 64 characters.";

	/** 
	 * These all correspond to a particular formal ICS FileVersion for the matching release build.
	 */
	public static final int MIN_ICS_VERSION_MARK2 = 27788;

	//==========================================================================================================
	// Caution: Any product implementation that does not maintain the ICS trunk code in sync with a particular
	// version that lmits backward recompatibility will want to define it's own unique value and not use a shared
	// value as defined below...
	public static final int MIN_ICS_VERSION_CELLDIVE = MIN_ICS_VERSION_MARK2;	
	/**
	 * This and the next three share MIN_ICS_VERSION_MARK2, so changing that value moves all of
	 * them.
	 */
	public static final int MIN_ICS_VERSION_MAHI = MIN_ICS_VERSION_MARK2;
	public static final int MIN_ICS_VERSION_BLINK = MIN_ICS_VERSION_MARK2; 	
	public static final int MIN_ICS_VERSION_BLUEFIN = MIN_ICS_VERSION_MARK2 ;
	public static final int MIN_ICS_VERSION_BOXER = MIN_ICS_VERSION_MARK2;
	/**
	 * Lynx and Bearcub have their own lower minimum, independent of MIN_ICS_VERSION_MARK2.
	 */
	public static final int MIN_ICS_VERSION_LYNX = 25482;
	public static final int MIN_ICS_VERSION_BEARCUB = 25482;
}
