/*
 * Defines the shared vocabulary of the remote-control SOAP messages and the base behaviour for
 * building them. Most constants are element names with the "m:" prefix, grouped by message, plus
 * the fixed status words and numeric imager states that message bodies carry. The body XML is held
 * in m_SoapMessage, which this class only initializes, and getSoapMessage wraps it in the XML
 * declaration, the envelope and the body element. getMessageNameFromTag drops the prefix from a
 * tag, and _xmlEncode escapes text before it goes into a body.
 */
package com.api.applications.boxer.robotics.messages;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The only state is m_SoapMessage; the constants are public static, so other code can use them
 * without an instance.
 */
public class RoboticsMessage {
	/**
	 * These two match the first and last text that getSoapMessage writes, so a whole message runs
	 * from the start pattern through the end of the ending pattern.
	 */
	public static final String SOAP_MESSAGE_STARTING_PATTERN ="<?xml";
	public static final String SOAP_MESSAGE_ENDING_PATTERN ="</soap:Envelope>";
	
	/**
	 * The only tag here without the "m:" prefix; it is the same element name that getSoapMessage
	 * writes around the body.
	 */
	public static final String SOAP_MESSAGE_TAG_ENVELOP_BODY="soap:Body";
	/**
	 * Every tag from here on starts with the two-character "m:" prefix, which
	 * getMessageNameFromTag strips, so "m:Configure" gives "Configure".
	 */
	public static final String SOAP_MESSAGE_TAG_CONFIGURE="m:Configure";
	public static final String SOAP_MESSAGE_TAG_CONFIGURED_STATE="m:ConfiguredState";
	public static final String SOAP_MESSAGE_TAG_SUPPRESS_UNSOLICITED="m:SuppressUnsolicited";
	public static final String SOAP_MESSAGE_TAG_USE_MSG_ID="m:UseMessageID";
	public static final String SOAP_MESSAGE_TAG_MESSAGE_ID="m:MessageID";
	public static final String SOAP_MESSAGE_TAG_SCAN_CANCELLED="m:ScanCancelled";
	/**
	 * This is the same string as SOAP_MESSAGE_TAG_PCEXT_STATUS_STATUS, so the text alone cannot
	 * tell the two apart; only the enclosing element shows which one is meant.
	 */
	public static final String SOAP_MESSAGE_TAG_STATUS="m:Status";
	public static final String SOAP_MESSAGE_TAG_IMAGER_STATE="m:ImagerState";
	public static final String SOAP_MESSAGE_TAG_IMAGER_STATUS="m:ImagerStatus";
	public static final String SOAP_MESSAGE_TAG_TARGET_TEMPERATURE="m:TargetTemperature";
	public static final String SOAP_MESSAGE_TAG_CURRENT_TEMPERATURE="m:CurrentTemperature";
	public static final String SOAP_MESSAGE_TAG_LAMP_SECONDS_UNTIL_READY="m:SecondsUntilReady";
	public static final String SOAP_MESSAGE_TAG_PROTOCOL_LIST="m:ProtocolList";
	public static final String SOAP_MESSAGE_TAG_LAMP="m:Lamp";
	public static final String SOAP_MESSAGE_TAG_PLATE="m:Plate";
	public static final String SOAP_MESSAGE_TAG_PLATE_HEATER="m:PlateHeater";
	public static final String SOAP_MESSAGE_TAG_PLATE_SENSORS="m:PlateSensors";
	public static final String SOAP_MESSAGE_TAG_SAMPLE_PLATE="m:Sample";
	/**
	 * This shares the value "m:Source" with SOAP_MESSAGE_TAG_PCEXT_SOURCE.
	 */
	public static final String SOAP_MESSAGE_TAG_SOURCE_PLATE="m:Source";
	public static final String SOAP_MESSAGE_TAG_LAST_IMAGE_STACK="m:LastImageStack";
	public static final String SOAP_MESSAGE_TAG_SERIAL_NUMBER="m:SerialNumber";
	public static final String SOAP_MESSAGE_TAG_VERSION_NUMBER="m:VersionNumber";
	public static final String SOAP_MESSAGE_TAG_VERSION_ID="m:Id";
	public static final String SOAP_MESSAGE_TAG_BUILD_NUMBER="m:Build";
	public static final String SOAP_MESSAGE_TAG_GET_READY="m:Ready";
	public static final String SOAP_MESSAGE_TAG_LOADED="m:Loaded";
	public static final String SOAP_MESSAGE_TAG_PLATE_NOT_DETECTED="m:PlateNotDetected";
	public static final String SOAP_MESSAGE_TAG_SCAN_COMPLETE="m:ScanComplete";
	public static final String SOAP_MESSAGE_TAG_IMAGER_MESSAGE="m:ImagerMessage";
	public static final String SOAP_MESSAGE_TAG_ABORT="m:Abort";
	public static final String SOAP_MESSAGE_TAG_CANCEL="m:Cancel";
	public static final String SOAP_MESSAGE_TAG_REASON="m:Reason";
	
	public static final String SOAP_MESSAGE_TAG_PROTOCOL="m:Protocol";
	
	public static final String SOAP_MESSAGE_TAG_XDCE="m:XDCE";
	public static final String SOAP_MESSAGE_TAG_XAQP="m:XAQP";
	public static final String SOAP_MESSAGE_TAG_PASSWORD="m:Password";
	public static final String SOAP_MESSAGE_TAG_IMAGE_STACK="m:ImageStack";
	public static final String SOAP_MESSAGE_TAG_BASE_FOLDER="m:BaseFolder";
	public static final String SOAP_MESSAGE_TAG_REVIEWSCAN_FOLDER="m:ReviewScanFolder";
	public static final String SOAP_MESSAGE_TAG_FOLDER_NAMING="m:FolderNaming";
	public static final String SOAP_MESSAGE_TAG_ANNOTATION="m:Annotation";
	public static final String SOAP_MESSAGE_TAG_PREPEND_ANNOTATION="m:PrependAnnotation";
	public static final String SOAP_MESSAGE_TAG_CLIENT_MESSAGE="m:ClientMessage";
	public static final String SOAP_MESSAGE_TAG_MESSAGE="m:Message";
	/**
	 * This is the element named in IMAGER_STATE_DESCRIPTION_WAITING_FOR_START_SCAN, the text for
	 * state 3.
	 */
	public static final String SOAP_MESSAGE_TAG_START_SCAN="m:StartScan";
	public static final String SOAP_MESSAGE_TAG_GET_PROTOCOL_LIST="m:GetProtocolList";
	
	public static final String SOAP_MESSAGE_TAG_NUMBER="m:Number";
	public static final String SOAP_MESSAGE_TAG_PLATE_INSERTED="m:PlateInserted";
	public static final String SOAP_MESSAGE_TAG_GET_IMAGER_STATUS="m:GetImagerStatus";
	public static final String SOAP_MESSAGE_TAG_GET_STATUS="m:GetStatus";
	public static final String SOAP_MESSAGE_TAG_GET_IMAGER_STATE="m:GetImagerState";
	public static final String SOAP_MESSAGE_TAG_GET_LAST_IMAGE_STACK="m:GetLastImageStack";
	public static final String SOAP_MESSAGE_TAG_GET_PLATE_HEATER_STATUS="m:GetPlateHeaterStatus";
	public static final String SOAP_MESSAGE_TAG_GET_LAMP_STATUS="m:GetLampStatus";
	public static final String SOAP_MESSAGE_TAG_GET_PLATE_STATUS="m:GetPlateStatus";
	public static final String SOAP_MESSAGE_TAG_GET_PLATE_SENSOR_STATUS="m:GetPlateSensorStatus";
	public static final String SOAP_MESSAGE_TAG_GET_VERSION_NUMBER="m:GetVersionNumber";
	public static final String SOAP_MESSAGE_TAG_GET_SERIAL_NUMBER="m:GetSerialNumber";
	public static final String SOAP_MESSAGE_TAG_GET_APPNAME="m:GetAppName";
	
	public static final String SOAP_MESSAGE_TAG_SET_PLATE_ID="m:SetPlateID";
	
	//the following is protocol creation extension
	public static final String SOAP_MESSAGE_TAG_PCEXT_CREATE="m:CreateProtocol";
	public static final String SOAP_MESSAGE_TAG_PCEXT_PROTOCOLNAME="m:ProtocolName";
	public static final String SOAP_MESSAGE_TAG_PCEXT_DELETE="m:DeleteProtocol";
	public static final String SOAP_MESSAGE_TAG_PCEXT_COPY="m:CopyProtocol";
	public static final String SOAP_MESSAGE_TAG_PCEXT_SOURCE="m:Source";
	public static final String SOAP_MESSAGE_TAG_PCEXT_OBJECTIVE="m:SetObjective";
	public static final String SOAP_MESSAGE_TAG_PCEXT_OBJECTIVE_ID="m:ObjectiveID";
	public static final String SOAP_MESSAGE_TAG_PCEXT_CAMERA="m:SetCamera";
	public static final String SOAP_MESSAGE_TAG_PCEXT_WAVELENGTHS="m:SetWavelengths";
	public static final String SOAP_MESSAGE_TAG_PCEXT_WAVELENGTH_MODE="m:ImagingMode";
	
	public static final String SOAP_MESSAGE_TAG_PCEXT_WAVELENGTH_CONFOCAL="m:Confocal";
	public static final String SOAP_MESSAGE_TAG_PCEXT_WAVELENGTH_CONFOCAL_LASERPOWER="m:LaserPower";
	public static final String SOAP_MESSAGE_TAG_PCEXT_WAVELENGTH_CONFOCAL_APERTUREROWS="m:aperture_rows";
	public static final String SOAP_MESSAGE_TAG_PCEXT_WAVELENGTH_CONFOCAL_OPENAPERTURE="m:open_aperture";
	
	public static final String SOAP_MESSAGE_TAG_PCEXT_WAVELENGTH_ZSTACK="m:ZStack";
	public static final String SOAP_MESSAGE_TAG_PCEXT_WAVELENGTH_ZSTACK_NSTEP="m:NStep";
	/**
	 * This has the same value as SOAP_MESSAGE_TAG_PCEXT_ZDIMPARAMS_ZSTEP; only the parent element,
	 * ZStack here and SetZDimensionParameters there, tells them apart.
	 */
	public static final String SOAP_MESSAGE_TAG_PCEXT_WAVELENGTH_ZSTACK_ZSTEP="m:ZStep_um";
	public static final String SOAP_MESSAGE_TAG_PCEXT_WAVELENGTH_EX="m:ExcitationFilter";
	public static final String SOAP_MESSAGE_TAG_PCEXT_WAVELENGTH_EM="m:EmissionFilter";
	public static final String SOAP_MESSAGE_TAG_PCEXT_WAVELENGTH_EXPOSURE="m:ExposureTime_ms";
	public static final String SOAP_MESSAGE_TAG_PCEXT_WAVELENGTH_HWAFOFFSET="m:HWAFOffset_um";
	public static final String SOAP_MESSAGE_TAG_PCEXT_WAVELENGTH_FOCUSOFFSET="m:FocusOffset_um";
	public static final String SOAP_MESSAGE_TAG_PCEXT_LASERAUTOFOCUS="m:SetLaserAutoFocus";
	public static final String SOAP_MESSAGE_TAG_PCEXT_LASERAUTOFOCUS_ENABLED="m:Enabled";
	public static final String SOAP_MESSAGE_TAG_PCEXT_LASERAUTOFOCUS_POWERLEVEL="m:PowerLevel_pct";
	
	public static final String SOAP_MESSAGE_TAG_PCEXT_PLATE="m:SetPlate";
	public static final String SOAP_MESSAGE_TAG_PCEXT_PLATE_NAME="m:Name";
	
	public static final String SOAP_MESSAGE_TAG_PCEXT_ACQUISITIONMODE="m:SetAcquisitionMode";
	public static final String SOAP_MESSAGE_TAG_PCEXT_ACQUISITIONMODE_TYPE="m:Type";
	public static final String SOAP_MESSAGE_TAG_PCEXT_ACQUISITIONMODE_LAYOUT="m:Layout";
	public static final String SOAP_MESSAGE_TAG_PCEXT_ACQUISITIONMODE_LAYOUT_ROWS="m:Rows";
	public static final String SOAP_MESSAGE_TAG_PCEXT_ACQUISITIONMODE_LAYOUT_COLUMNS="m:Columns";
	public static final String SOAP_MESSAGE_TAG_PCEXT_ACQUISITIONMODE_SPACING="m:Spacing";
	public static final String SOAP_MESSAGE_TAG_PCEXT_ACQUISITIONMODE_SHIFT="m:Shift";
	public static final String SOAP_MESSAGE_TAG_PCEXT_ACQUISITIONMODE_S_X="m:x";
	public static final String SOAP_MESSAGE_TAG_PCEXT_ACQUISITIONMODE_S_Y="m:y";
	public static final String SOAP_MESSAGE_TAG_PCEXT_ACQUISITIONMODE_DIRECTION="m:Direction";
	public static final String SOAP_MESSAGE_TAG_PCEXT_ACQUISITIONMODE_POINTLIST_POINT="m:Point";
	
	public static final String SOAP_MESSAGE_TAG_PCEXT_ACQUISITIONMAP="m:SetAcquisitionMap";
	public static final String SOAP_MESSAGE_TAG_PCEXT_ACQUISITIONMAP_EXCLUDE="m:Exclude";
	public static final String SOAP_MESSAGE_TAG_PCEXT_ACQUISITIONMAP_EXCLUDE_ROW="m:Row";
	public static final String SOAP_MESSAGE_TAG_PCEXT_ACQUISITIONMAP_EXCLUDE_COLUMN="m:Column";
	
	public static final String SOAP_MESSAGE_TAG_PCEXT_PLATEHEATER="m:SetPlateHeater";
	public static final String SOAP_MESSAGE_TAG_PCEXT_PLATEHEATER_USE="m:UsePlateHeater";
	public static final String SOAP_MESSAGE_TAG_PCEXT_PLATEHEATER_USELID="m:UseLidHeater";
	public static final String SOAP_MESSAGE_TAG_PCEXT_PLATEHEATER_SETPOINT="m:SetPoint";
	public static final String SOAP_MESSAGE_TAG_PCEXT_PLATEHEATER_RECORD="m:Record";
	
	public static final String SOAP_MESSAGE_TAG_PCEXT_USERCOMMENT="m:SetUserComment";
	public static final String SOAP_MESSAGE_TAG_PCEXT_USERCOMMENT_COMMENT="m:Comment";
	
	public static final String SOAP_MESSAGE_TAG_PCEXT_PROJECTINFO="m:SetProjectInfo";
	public static final String SOAP_MESSAGE_TAG_PCEXT_PROJECTINFO_USER="m:User";
	public static final String SOAP_MESSAGE_TAG_PCEXT_PROJECTINFO_PROJECT="m:Project";
	public static final String SOAP_MESSAGE_TAG_PCEXT_PROJECTINFO_SCREEN="m:Screen";
	
	public static final String SOAP_MESSAGE_TAG_PCEXT_ZDIMPARAMS="m:SetZDimensionParameters";
	public static final String SOAP_MESSAGE_TAG_PCEXT_ZDIMPARAMS_LINKED="m:Linked";
	public static final String SOAP_MESSAGE_TAG_PCEXT_ZDIMPARAMS_NSTEPS="m:NSteps";
	public static final String SOAP_MESSAGE_TAG_PCEXT_ZDIMPARAMS_ZSTEP="m:ZStep_um";
	public static final String SOAP_MESSAGE_TAG_PCEXT_ZDIMPARAMS_ZSTART="m:ZStart_um";
	public static final String SOAP_MESSAGE_TAG_PCEXT_ZDIMPARAMS_STARTINDEX="m:StartIndex";
	
	public static final String SOAP_MESSAGE_TAG_PCEXT_STATUS="m:ProtocolStatus";
	public static final String SOAP_MESSAGE_TAG_PCEXT_STATUS_COMMANDNAME="m:Command";
	public static final String SOAP_MESSAGE_TAG_PCEXT_STATUS_STATUS="m:Status";
	public static final String SOAP_MESSAGE_TAG_PCEXT_STATUS_ERRORS="m:Errors";
	public static final String SOAP_MESSAGE_TAG_PCEXT_STATUS_ERROR="m:Error";

	/**
	 * Imager states are the consecutive codes 0 to 5, and each has a description string below.
	 */
	public static final int IMAGER_STATE_IDLE=0;
	public static final int IMAGER_STATE_WAITING_FOR_NEXT_PLATE=1;
	public static final int IMAGER_STATE_LOAD_DELAY=2;
	public static final int IMAGER_STATE_WAITING_FOR_START_SCAN=3;
	public static final int IMAGER_STATE_LAMP_WARM_UP=4;
	public static final int IMAGER_STATE_SCANNING=5;
	
	/**
	 * Each text repeats its state code in parentheses; for example, the lamp warm-up text ends in
	 * "(4)...", which matches IMAGER_STATE_LAMP_WARM_UP.
	 */
	public static final String IMAGER_STATE_DESCRIPTION_IDLE="Idle, remote control disabled (0)";
	public static final String IMAGER_STATE_DESCRIPTION_WAITING_FOR_NEXT_PLATE="Waiting for next plate to be loaded (1)...";
	public static final String IMAGER_STATE_DESCRIPTION_LOAD_DELAY="Waiting for load delay (2)...";
	public static final String IMAGER_STATE_DESCRIPTION_WAITING_FOR_START_SCAN="Waiting for \"StartScan\" signal from remote (3)...";
	public static final String IMAGER_STATE_DESCRIPTION_LAMP_WARM_UP="Lamp warming up (4)...";
	public static final String IMAGER_STATE_DESCRIPTION_SCANNING="Scanning (5)...";
	
	public static final String IMAGE_STACK_FOLDER_NAMING_DATETIME="DATETIME";
	public static final String IMAGE_STACK_FOLDER_NAMING_UNIQUE="UNIQUE";
	public static final String IMAGE_STACK_FOLDER_NAMING_SCRATCH="SCRATCH";
	
	public static final String PLATE_STATUS_LOADED="LOADED";
	public static final String PLATE_STATUS_UNLOADED="UNLOADED";
	public static final String PLATE_STATUS_UNKNOWN="UNKNOWN";
	
	/**
	 * These are kept as strings rather than numbers, so they match the text of a message directly;
	 * "-1" is the unknown value.
	 */
	public static final String PLATE_SENSOR_TRUE="1";
	public static final String PLATE_SENSOR_FALSE="0";
	public static final String PLATE_SENSOR_UNKNOWN="-1";
	
	/**
	 * LAMP_STATUS_UNKNOWN equals PLATE_STATUS_UNKNOWN, and LAMP_STATUS_OFF equals
	 * PLATE_HEATER_STATUS_OFF, so a status word alone does not show which device it refers to.
	 */
	public static final String LAMP_STATUS_WARMING="WARMING";
	public static final String LAMP_STATUS_READY="READY";
	public static final String LAMP_STATUS_OFF="OFF";
	public static final String LAMP_STATUS_UNKNOWN="UNKNOWN";
	
	public static final String PLATE_HEATER_STATUS_ON="ON";
	public static final String PLATE_HEATER_STATUS_OFF="OFF";
	
	
	
	/**
	 * This holds the body XML that getSoapMessage places inside soap:Body. It is inserted as it
	 * is, with no escaping, so any text values in it must already have gone through _xmlEncode. If
	 * it is left empty, the result is an envelope with an empty body.
	 */
	protected String m_SoapMessage="";
	
	//override
	protected boolean IsResponseToRobot() { return true; }
	
	//wraps m_SoapMessage into a SOAP envelope
	public String getSoapMessage() {
		// IsResponseToRobot returns true here. A subclass that overrides it to return false makes
		// this assert throw AssertionError, but only when the JVM runs with assertions enabled;
		// otherwise the check is skipped and the envelope is built anyway.
		assert(RoboticsMessage.this.IsResponseToRobot());
		
		// The result always begins with the start pattern and ends with the ending pattern above.
		// The body is indented by eight spaces and followed by a newline before the closing body
		// tag.
		return "<?xml version=\"1.0\"?>\n"+"<soap:Envelope \n"+ 
						"xmlns:soap=\"http://www.w3.org/2001/12/soap-envelop\" \n"+
						"soap:encodingStyle=\"http://www.w3.org/2001/12/soap-encoding\"> \n"+
						   			
						"    <soap:Body> \n"+ 
						"        "
						+m_SoapMessage
						+ "\n    </soap:Body> \n"+
						"</soap:Envelope>";
	}
	
	/**
	 * This drops the first two characters, the "m:" prefix, so "m:StartScan" gives "StartScan". It
	 * expects a prefixed tag: a string shorter than two characters throws
	 * StringIndexOutOfBoundsException, and null throws NullPointerException.
	 */
	protected static String getMessageNameFromTag(String msgNameTag )
	{
		return msgNameTag.substring(2, msgNameTag.length());
	}
	/**
	 * This escapes a value before it is put into m_SoapMessage. Null and the empty string come
	 * back as they were given, without the escaper being called.
	 */
	protected String _xmlEncode(String strValue)
	{
		if(strValue==null||strValue.length()==0)
			return strValue;

		// Escapes the XML special characters, e.g. "a<b" becomes "a&lt;b".
		return StringEscapeUtils.escapeXml(strValue);
	}
}
