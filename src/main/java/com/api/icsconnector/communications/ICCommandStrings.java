/*
 * Holds the command names and delimiters used to compose text commands for the IC; it has no
 * methods or state, only public constants that other code reads. Each command's text equals its
 * identifier except for a few noted below, and the IO entries are built from other constants. The
 * String constants are compile-time constants that javac copies into every class that reads them,
 * so a changed value only takes effect once those classes are rebuilt. The constants typed Object
 * are not inlined and are read from this class at run time.
 */
package com.api.icsconnector.communications;

/**
 * <b>Title:</b> ICCommandStrings
 * <p>
 * <b>Description:</b> Contains a set of string constants that are used to make the IC Commands more readable
 */
public class ICCommandStrings
{
	// PUBLIC STATIC VARIABLES
	// delimiters
	public static final String 	DELIMITER_COMMA = ",";
	/**
	 * Unlike the comma, no composed constant in this class uses the space, so where it appears in
	 * a command line is decided by the code that builds the line.
	 */
	public static final String 	DELIMITER_SPACE = " ";
	
	// prefix used to turn logging off for the command being sent to the IC
	public static final String 	NO_LOG_PREFIX = "-";
	
	
	// ICS commands
	public static final String 	ADD_LOG_NOTE = "ADD_LOG_NOTE";
	public static final String 	ADD_LOG_TIME_STAMP = "ADD_LOG_TIME_STAMP";
	/**
	 * Typed Object, so it is not a compile-time constant. String concatenation still works because
	 * it calls toString, but calling String methods on it needs a cast or conversion.
	 */
	public static final Object 	APPLY_WI = "APPLY_WI";
	public static final String 	ASPIRATE = "ASPIRATE";
	/**
	 * AX, AXY and AY are Object, while AXYZ and AZ are String. Only the String ones are constant
	 * expressions, so only they can be case labels in a switch over a command String or be folded
	 * into composed constants like the IO entries.
	 */
	public static final Object 	AX = "AX";
	public static final Object 	AXY = "AXY";
	public static final String 	AXYZ = "AXYZ";
	public static final Object 	AY = "AY";
	public static final String 	AZ = "AZ";
	
	public static final String 	C = "C";
	
	public static final String 	CAM_DARK = "CAM_DARK";
	public static final Object 	CAM_GET_NUM_COLS = "CAM_GET_NUM_COLS";
	public static final Object 	CAM_GET_NUM_ROWS = "CAM_GET_NUM_ROWS";
	public static final String 	CAM_GETBIAS = "CAM_GETBIAS";
	public static final String 	CAM_GETINFO = "CAM_GETINFO";
	public static final String 	CAM_GETTEMP = "CAM_GETTEMP";
	public static final String 	CAM_SETCLEARMODE = "CAM_SETCLEARMODE";
	public static final String 	CAM_SETUP = "CAM_SETUP";
	public static final String 	CC_POS = "CC_POS";
	/**
	 * Identifier and text differ here: the IC receives LENS. Mapping command text back to a
	 * constant must therefore use the value, and LENS is also a prefix of the separate LENS_POS
	 * and LENS_CLEAN_ texts.
	 */
	public static final String 	CHANGE_OBJ_LENS = "LENS";
	public static final String 	CO2 = "CO2";
	public static final String 	CO2_STATUS = "CO2_STATUS";
	
	public static final String 	DISPENSE = "DISPENSE";
	
	public static final String 	EXEM = "EXEM";
	
	public static final String 	F = "F";
	
	public static final String 	GALVO_CENTER = "GALVO_CENTER";
	public static final String 	GALVO_GET_AGS_COORDS = "GALVO_GET_AGS_COORDS";
	public static final String 	GALVO_GET_TARGET = "GALVO_GET_TARGET";
	public static final String 	GALVO_MOVE = "GALVO_MOVE";
	public static final String 	GALVO_REMOVE_AGS_COORDS = "GALVO_REMOVE_AGS_COORDS";
	public static final String 	GALVO_SET_AGS_COORDS = "GALVO_SET_AGS_COORDS";
	/**
	 * Another Object-typed entry; comparisons against it must use equals, since it cannot appear
	 * as a switch label.
	 */
	public static final Object 	GET_CALSTATUS = "GET_CALSTATUS";
	public static final String 	GET_CAM_VERSION = "GET_CAM_VERSION";
	public static final Object 	GET_CC_Z_SHIFT = "GET_CC_Z_SHIFT";
	public static final Object 	GET_CONFIG_FIELD = "GET_CONFIG_FIELD";
	public static final String 	GET_CORRECTION_COLLARS = "GET_CORRECTION_COLLARS";
	public static final Object 	GET_EP = "GET_EP";
	public static final String 	GET_EM = "GET_EM";
	public static final String 	GET_EX = "GET_EX";
	public static final String 	GET_IC_VERSION = "GET_IC_VERSION";
	public static final String 	GET_IMMERSION_ACCESS = "GET_IMMERSION_ACCESS";
	public static final Object 	GET_LENS = "GET_LENS";
	public static final String 	GET_LENSES = "GET_LENSES";
	public static final String 	GET_LENS_XYZ_SHIFT = "GET_LENS_XYZ_SHIFT";
	public static final String 	GET_IOB_FW_VERSION = "GET_IOB_FW_VERSION";
	public static final String 	GET_LH_STATUS = "GET_LH_STATUS";
	public static final Object 	GET_LIM = "GET_LIM";
	public static final String 	GET_NANO_VERSION = "GET_NANO_VERSION";
	public static final Object 	GET_ND = "GET_ND";
	public static final String 	GET_POLYCHROICS = "GET_POLYCHROICS";
	public static final String 	GET_SCANLIM = "GET_SCANLIM";
	public static final String 	GET_SERNUM = "GET_SERNUM";
	public static final Object 	GET_SLIDESIZE = "GET_SLIDESIZE";
	public static final String 	GET_TIME_SECS = "GET_TIME_SECS";
	public static final String 	GET_VOLUME = "GET_VOLUME";
	public static final String 	GET_WI_STATUS = "GET_WI_STATUS";
	public static final Object 	HEATER_ON_TIME = "HEATER_ON_TIME";
	/**
	 * The status queries are String, but the matching SET_HEATER_BOT and SET_HEATER_TOP further
	 * down are Object. Code handling both pairs cannot treat them uniformly in a switch.
	 */
	public static final String 	HEATER_STATUS_BOT = "HEATER_STATUS_BOT";
	public static final String 	HEATER_STATUS_TOP = "HEATER_STATUS_TOP";
	
	public static final String 	IO = "IO";
	/**
	 * IO + DELIMITER_COMMA + "AFI" is a constant expression that javac folds into the single
	 * literal IO,AFI. Editing IO or DELIMITER_COMMA therefore changes all four IO entries
	 * together, but only after a rebuild.
	 */
	public static final String  IO_AFI = IO + DELIMITER_COMMA + "AFI";
	public static final String  IO_CLEAR_TRACE = IO + DELIMITER_COMMA + "CLEAR_TRACE";
	public static final String  IO_SEND_TRACE = IO + DELIMITER_COMMA + "SEND_TRACE";
	public static final String  IO_SET_AFL = IO + DELIMITER_COMMA + "SET_AFL";
	
	public static final Object 	L = "L";
	public static final String 	LAF = "LAF";
	public static final String 	LAF_CALIBRATE = "LAF_CALIBRATE";
	/**
	 * LAF_CELLARRAY is a prefix of LAF_CELLARRAY2, and LAF is a prefix of every LAF_ entry. Any
	 * prefix-based matching of these texts has to test the longer names first or it will take the
	 * shorter one.
	 */
	public static final String 	LAF_CELLARRAY = "LAF_CELLARRAY";
	public static final String 	LAF_CELLARRAY2 = "LAF_CELLARRAY2";
	public static final String 	LAF_FILTER_WIDTH = "LAF_FILTER_WIDTH";
	public static final String 	LAF_FIND_FIRST_SURFACE = "LAF_FIND_FIRST_SURFACE";
	public static final String 	LAF_GET_CELLARRAY = "LAF_GET_CELLARRAY";
	public static final String 	LAF_GET_CELLARRAY2 = "LAF_GET_CELLARRAY2";
	public static final String 	LAF_TRACE = "LAF_TRACE";
	public static final String 	LAMP = "LAMP";
	public static final String 	LAMP_CHANGEDATE = "LAMP_CHANGEDATE";
	public static final String 	LAMP_GETAGE = "LAMP_GETAGE";
	public static final String 	LAMP_NEWBULB = "LAMP_NEWBULB";
	public static final String 	LAMP_STATUS = "LAMP_STATUS";
	public static final String 	LASER_ENABLED_TIME = "LASER_ENABLED_TIME";
	public static final String 	LASER_GET_POWER = "LASER_GET_POWER";
	public static final String 	LASER_GOHOME = "LASER_GOHOME";
	public static final Object 	LASER_GOHOME_ALL = "LASER_GOHOME_ALL";
	public static final String 	LASER_POWER = "LASER_POWER";
	public static final String 	LAST_LAF_TRACE = "LAST_LAF_TRACE";
	public static final String 	LENS_CLEAN_FINISH = "LENS_CLEAN_FINISH";
	public static final String 	LENS_CLEAN_SETUP = "LENS_CLEAN_SETUP";
	public static final String 	LENS_POS = "LENS_POS";
	/**
	 * The text sent is LOAD, not the identifier. LOAD_STATUS is a different command whose text
	 * begins with LOAD, so a startsWith test on LOAD would match both.
	 */
	public static final String 	LOAD_PLATE_AND_CLOSE_DOOR = "LOAD";
	public static final String 	LOAD_STATUS = "LOAD_STATUS";
	public static final Object 	LOCK = "LOCK";
	public static final String 	LOCK_DOOR = "LOCK_DOOR";
	
	public static final Object 	MA = "MA";
	public static final String 	MOVE_FLUSH = "MOVE_FLUSH";
	public static final String 	MOVE_TRANS = "MOVE_TRANS";
	public static final String 	MOVE_WASH = "MOVE_WASH";
	public static final Object 	MR = "MR";
	
	public static final String 	PF_EXPOSURE = "PF_EXPOSURE";
	public static final String 	PF_NUM_DARK = "PF_NUM_DARK";
	public static final String 	PF_NUM_IMAGES = "PF_NUM_IMAGES";
	public static final String 	PF_REGION = "PF_REGION";
	public static final String 	PF_SCAN = "PF_SCAN";
	public static final String 	PLATE_HEATER = "PLATE_HEATER";
	public static final String 	PLATE_TEMP = "PLATE_TEMP";
	public static final Object 	PLATE = "PLATE";
	public static final String 	POLYCHROIC = "POLYCHROIC";
	public static final String 	POLYCHROIC_POS = "POLYCHROIC_POS";
	public static final String 	POSITION_LHY = "POSITION_LHY";
	public static final String 	POSITION_LHZ = "POSITION_LHZ";
	public static final String 	PRIME = "PRIME";
	public static final String 	PS_AVG = "PS_AVG";
	public static final String 	PS_BURST = "PS_BURST";
	public static final String 	PS_CAM = "PS_CAM";
	public static final String 	PS_EM = "PS_EM";
	public static final String 	PS_EX = "PS_EX";
	public static final String 	PS_GALVO_ID = "PS_GALVO_ID";
	public static final String 	PS_IMAGE_2D = "PS_IMAGE_2D";
	public static final String 	PS_IMAGE_AF_EXPOSURE = "PS_IMAGE_AF_EXPOSURE";
	public static final String 	PS_IMAGE_AF_MAXZSTEP = "PS_IMAGE_AF_MAXZSTEP";
	public static final String 	PS_IMAGE_AF_XBIN = "PS_IMAGE_AF_XBIN";
	public static final String 	PS_IMAGE_AF_YBIN = "PS_IMAGE_AF_YBIN";
	public static final String 	PS_IMAGE_AF_ZRANGE = "PS_IMAGE_AF_ZRANGE";
	public static final String 	PS_IMAGE_AF_ZSTEP = "PS_IMAGE_AF_ZSTEP";
	public static final String 	PS_IMAGE_MAX_INTENSITY = "PS_IMAGE_MAX_INTENSITY";
	public static final String	PS_IMAGE_NONE = "PS_IMAGE_NONE";
	public static final String 	PS_IMAGE_OAI = "PS_IMAGE_OAI";
	public static final String 	PS_IMAGE_PSF_DECON = "PS_IMAGE_PSF_DECON";
	public static final String 	PS_IMAGE_REFL_DECON = "PS_IMAGE_REFL_DECON";
	public static final String 	PS_IMAGE_ZSTACK = "PS_IMAGE_ZSTACK";
	public static final String 	PS_INIT = "PS_INIT";
	public static final String 	PS_LAF_FILTER_WIDTH = "PS_LAF_FILTER_WIDTH";
	public static final String 	PS_LASER_AF_ENABLE = "PS_LASER_AF_ENABLE";
	public static final String 	PS_LASER_AF_MAX_SEPARATION = "PS_LASER_AF_MAX_SEPARATION";
	public static final String 	PS_LASER_AF_OFFSET = "PS_LASER_AF_OFFSET";
	public static final String 	PS_LASER_AF_PARAMS = "PS_LASER_AF_PARAMS";
	public static final String 	PS_LASER_POWER = "PS_LASER_POWER";
	public static final String 	PS_MC_ZSTACK = "PS_MC_ZSTACK";
	public static final String 	PS_MEASURE_TEMPERATURE = "PS_MEASURE_TEMPERATURE";
	public static final String 	PS_PC = "PS_PC";
	public static final String 	PS_SCAN = "PS_SCAN";
	public static final String 	PS_SH = "PS_SH";
	public static final String 	PS_SHUTTER_ROWS = "PS_SHUTTER_ROWS";
	public static final String 	PS_SUBTRACTION_OFFSET = "PS_SUBTRACTION_OFFSET";
	public static final String 	PS_USE_GALVO = "PS_USE_GALVO";
	public static final String 	PS_ZOFFSET = "PS_ZOFFSET";
	/**
	 * Placed after PS_ZOFFSET instead of with the other PS_E entries; a search for an existing PS_
	 * command should cover the whole block.
	 */
	public static final String 	PS_EXPOSURE = "PS_EXPOSURE";
	public static final String 	PUMP = "PUMP";
	
	public static final String 	REHOME_LHZ = "REHOME_LHZ";
	public static final Object 	REMOVE_WI = "REMOVE_WI";
	/**
	 * RX, RXY, RY and RZ are Object, and only RXYZ is String. This mirrors the split in the A
	 * entries, with the same consequences for switch labels and constant folding.
	 */
	public static final Object 	RX = "RX";
	public static final Object 	RXY = "RXY";
	public static final String 	RXYZ = "RXYZ";
	public static final Object 	RY = "RY";
	public static final Object 	RZ = "RZ";
	
	public static final String 	SAMPLE_PLATE = "SAMPLE_PLATE";
	public static final String 	SCAN_GETREADYTIME = "SCAN_GETREADYTIME";
	public static final String 	SET_CC = "SET_CC";
	public static final String 	SET_DATE = "SET_DATE";
	public static final String	SET_DISPENSE_MIX_PARAMS = "SET_DISPENSE_MIX_PARAMS";
	/**
	 * Object-typed, unlike the HEATER_STATUS_ queries; a value built from it by concatenation is
	 * computed at run time instead of being folded by the compiler.
	 */
	public static final Object 	SET_HEATER_BOT = "SET_HEATER_BOT";
	public static final Object 	SET_HEATER_TOP = "SET_HEATER_TOP";
	public static final String 	SET_PLATE_TEMP = "SET_PLATE_TEMP";
	public static final String 	SET_VOLUME = "SET_VOLUME";
	public static final String 	SLIDE_INFO = "SLIDE_INFO";
	public static final Object 	SLIT_WIDTH = "SLIT_WIDTH";
	public static final String 	SOURCE_PLATE = "SOURCE_PLATE";
	public static final String 	STANDBY = "STANDBY";
	public static final String 	STAGE_XY = "STAGE_XY";
	public static final String 	STAGE_Z = "STAGE_Z";
	
	public static final String 	TLED_INTENSITY = "TLED_INTENSITY";
	public static final String 	TLED_MODE = "TLED_MODE";
	
	public static final String 	UNLOAD = "UNLOAD";
	public static final Object 	UNLOCK = "UNLOCK";
	public static final String 	UNLOCK_DOOR = "UNLOCK_DOOR";
	
	public static final Object 	VERSION = "VERSION";
	/**
	 * New commands go in the block for their first letter. Declaring them String keeps them
	 * foldable into composed constants and usable as switch labels.
	 */
	public static final String 	ZTRIGGER = "ZTRIGGER";
}// end ICCommandStrings class
