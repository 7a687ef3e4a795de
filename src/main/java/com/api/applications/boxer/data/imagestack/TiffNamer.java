/*
 * Builds the file name for one acquired TIFF image from the plate well, field, channel, z-plane
 * and time-point indices, formatted in the chosen naming convention. A four-character key
 * (channels, fields, z, time) is built first and looked up in a static table, which decides which
 * index parts appear. The name is then put together from the well part, the index parts inside
 * convention-specific delimiters, and an optional wavelength-index part. For ALPHANUM and FULL it
 * is reduced to underscores and alphanumerics, and the run annotation may be prepended. Every
 * method is static, and the only shared state is the naming table built when the class loads.
 */
package com.api.applications.boxer.data.imagestack;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.ui.components.userdefined.IRunTiffNamingOptions;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.ScanSetupInfo;
import com.api.icsconnector.managers.ScanManager;
import com.api.iwl.util.PerfUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static helpers; the class holds no per-image state, so concurrent calls share
 * only the read-only naming table.
 */
public class TiffNamer
{	
	// ---------------------------------------------------------------------- //
	// --- CONSTANTS                                                          - //
	// ---------------------------------------------------------------------- //	
	private static final Map<String, boolean[]> s_NamingKeyMap = initializeNamingRulesMap(); 	
	/**
	 * Positions inside each boolean[] of the naming table: field, channel, z and time flags, in
	 * the order that `_buildIndices` tests and appends them.
	 */
	public static int NAMINGKEY_F = 0;
	public static int NAMINGKEY_C = 1;
	public static int NAMINGKEY_Z = 2;
	public static int NAMINGKEY_T = 3;
	
	// ---------------------------------------------------------------------- //
	// --- METHODS                                                            - //
	// ---------------------------------------------------------------------- //
	//
	//	create the tiff name
	//
	public static String buildTiffName(PreferenceConfigInfo.FileNamingConvention fileNamingStyle, boolean isSinglePlaneAutofocus, ScanSetupInfo scanSetupInfo,
	        int flds, int zplanes, List<Wavelength> wavelengths, String wellLabel, int wellIndex, boolean isDAPISetup, 
	        String palleteName, String exFilterName, String emFilterName, int transChannelIndex,
	        int channelIndex, int fieldIndex, int zIndex, int timeIndex, long milliseconds, long milliseconds_mechanical)
	{		
		// Performance mark closed just before returning, timing the whole naming step including
		// the annotation lookup.
		PerfUtil.PerfMark perfMark = PerfUtil.getMark("_Tiffname");
		
		StringBuffer key = new StringBuffer();
		StringBuffer fileNameBuffer = new StringBuffer();
		// FULL forces the key "2222" so every index part is emitted; the other styles derive each
		// key digit from the scan setup and the current channel.
		_buildKey(fileNamingStyle == PreferenceConfigInfo.FileNamingConvention.FULL, key, scanSetupInfo, isSinglePlaneAutofocus, flds, 
		    exFilterName, emFilterName, channelIndex, wavelengths);
		
		// The well part always comes first and sits outside the delimiters added by
		// `_buildIndices`.
		fileNameBuffer.append(_getWellName(fileNamingStyle, scanSetupInfo, wellLabel, wellIndex));
		_buildIndices(fileNamingStyle, fileNameBuffer, key, scanSetupInfo, wavelengths, transChannelIndex, 
		    isDAPISetup, palleteName, channelIndex, flds, zplanes, fieldIndex, zIndex, timeIndex, milliseconds, milliseconds_mechanical, 
            exFilterName, emFilterName);
		
		String tiffNameString = fileNameBuffer.toString();
				
		// Only these two styles are reduced to underscores; the default style keeps its
		// parentheses, spaces and " - " separators.
		if ((fileNamingStyle == PreferenceConfigInfo.FileNamingConvention.ALPHANUM) ||
				(fileNamingStyle == PreferenceConfigInfo.FileNamingConvention.FULL)) {
			tiffNameString = alphaize(tiffNameString);
		}
		
		// check if annotation name is to be prepended
		AcquisitionSessionManager acquisitionSessionManager = AcquisitionSessionManager.getSharedInstance();
		// The annotation is added after `alphaize`, so its own spaces or dashes are kept as
		// written.
		if (acquisitionSessionManager != null)
		{
			IRunTiffNamingOptions runTiffNamingOptions = acquisitionSessionManager.getRunScanSource();
			if (runTiffNamingOptions != null)
			{
				String annotation = runTiffNamingOptions.getAnnotation().trim();
				// The annotation is trimmed before the empty check, so one made only of whitespace
				// adds nothing; otherwise it is joined with an underscore, e.g. "run1_" + name.
				if (runTiffNamingOptions.isPrependAnnotation() && !annotation.isEmpty())
				{
					tiffNameString = String.format("%s_%s", annotation, tiffNameString);
				}
			}
		}				
		
		perfMark.mark("Tiff named");
		
		return tiffNameString;
	}	
	
	//
	//	build the index part of the tiff name
	//
	private static void _buildIndices(PreferenceConfigInfo.FileNamingConvention fileNamingStyle, StringBuffer tiffName, StringBuffer key, ScanSetupInfo scanSetupInfo, 
		List<Wavelength> wavelengths, int transChannelIndex, boolean isSinglePlaneAutofocus, String palleteName, int channelIndex, int flds, 
		int zplanes, int fieldIndex, int zIndex, int timeIndex, long milliseconds, long milliseconds_mechanical, 
        String exFilterName, String emFilterName)
	{		
		// Element 0 opens the index group and element 1 closes it; both are appended even when no
		// naming rule matches.
		String[] delimiters = _getDelimiters(fileNamingStyle);
		tiffName.append(delimiters[0]);
		
		// A null here means the key had no table entry (for example a '0' digit for zero channels
		// or fields), and then only the delimiters are written.
		boolean[] namingRules = null;
		if (s_NamingKeyMap != null && s_NamingKeyMap.size() > 0)
		{			
			namingRules = s_NamingKeyMap.get(key.toString());
			
			if (namingRules != null)
			{				                				
                // Tracks whether a part has been written yet so later parts know whether to add a
                // leading separator; the field part is never given one because it is always first
                // when present.
                boolean firstItem = true;                
                // The channel and wix numbers are padded to the width of the wavelength count,
                // e.g. 12 wavelengths give 2 digits.
                int numDigitsForChannelIndex = _getNumDigits(wavelengths.size());               
                
				// Field number is 1-based: with flds = 4 (1 digit) and fieldIndex 2, FULL yields
				// "_f3" and SORTING_FRIENDLY "fld 3".
				if (namingRules[NAMINGKEY_F])
				{
					tiffName.append(String.format(_getFieldFormat(fileNamingStyle, _getNumDigits(flds)), (fieldIndex + 1)));
                    firstItem = false;
				}
				
				if (namingRules[NAMINGKEY_C])
				{
                    // use the transmission channel name for brightfield
				    if (exFilterName.equals("Brightfield"))
				    {
				        // The reassigned filter name is also the one passed to `_getWixString`
				        // below, so the wix comparison uses the transmission channel name as well.
				        exFilterName = ImageModeConfig.getTransChannelName(transChannelIndex);
				    }
                    // FULL also embeds the 1-based channel number, e.g. channelIndex 0 with 3
                    // wavelengths gives format "_c%01d_x%s_m%s" and output "_c1_x" + excitation +
                    // "_m" + emission.
                    String format = _getChannelFormat(fileNamingStyle, numDigitsForChannelIndex, firstItem);
                    tiffName.append(_getChannelString(fileNamingStyle, format, channelIndex + 1, exFilterName, emFilterName));
                    firstItem = false;
				}
				
				if (namingRules[NAMINGKEY_Z])
				{
					// Z is 1-based and padded to the digits of the plane count: zplanes 12 and
					// zIndex 0 give "_z01" in FULL.
					tiffName.append(String.format(_getZFormat(fileNamingStyle, firstItem, _getNumDigits(zplanes)), (zIndex + 1)));
                    firstItem = false;
				}
				
				if (namingRules[NAMINGKEY_T])
				{
                    // The time part is written only when the setup has a time-series list, and its
                    // length sets the padding width.
                    if (scanSetupInfo != null && scanSetupInfo.getTimeSeriesList() != null)
                    {
                        int timePoints = scanSetupInfo.getTimeSeriesList().size();                
    					String string = _getTFormat(fileNamingStyle, firstItem, _getNumDigits(timePoints));
    					// As-fast-as-possible mode reports the `milliseconds` value; every other
    					// mode reports `milliseconds_mechanical`, unless burst-image-count mode
    					// replaces it below.
    					boolean useMilliseconds = (scanSetupInfo.getTimeSeriesScanMode() == ScanSetupInfo.TIME_SERIES_SCAN_MODE_AS_FAST_AS_POSSIBLE);
                        boolean isRecordedTime = (scanSetupInfo.getTimeSeriesScanMode() == ScanSetupInfo.TIME_SERIES_SCAN_MODE_BURST_IMAGE_COUNT);
                        long timeValue = (useMilliseconds) ? milliseconds : milliseconds_mechanical;
                        // In burst-image-count mode the second number is the 1-based time index
                        // itself, so both numbers in the time part are equal.
                        if (isRecordedTime) {
                            timeValue = (timeIndex + 1);
                        }
                        // The FULL format has a single placeholder, so only the index is written;
                        // the other formats take the index and a time value.
                        if (fileNamingStyle == PreferenceConfigInfo.FileNamingConvention.FULL) 
                        {
	                        tiffName.append(String.format(string, (timeIndex + 1)));
	                    }
	                    else
	                    {
	                        tiffName.append(String.format(string, (timeIndex + 1), timeValue));
	                    }
	                    firstItem = false;
	                }
	                else if (fileNamingStyle == PreferenceConfigInfo.FileNamingConvention.FULL)
	                {
	                    // FULL still gets a time part, fixed at point 1, when no time-series list
	                    // exists; firstItem is left unchanged in this case.
	                    tiffName.append("_t1");
	                }
				}				
				
                // Written last and only when the current excitation/emission pair appears more
                // than once in the wavelength list, so repeated wavelengths still get distinct
                // names.
                String wixString = _getWixString(fileNamingStyle, _getWixFormat(fileNamingStyle, firstItem, numDigitsForChannelIndex), wavelengths, exFilterName, emFilterName, channelIndex + 1, transChannelIndex);
				if (wixString != null) {
				    tiffName.append(wixString);
                }
				
			}
		}
		
		tiffName.append(delimiters[1]);
		
		// The debug line prints the four rule flags as "truefalse…" in field, channel, z, time
		// order.
		if (namingRules != null)
		{
			Debug.info("Tiff naming: key=" + key + ", obj=" + namingRules[0] + namingRules[1] + namingRules[2] + namingRules[3] + ", name=\"" + tiffName.toString() + "\"");
		}
		else
		{
			Debug.info("Tiff naming: key=" + key + ", name=\"" + tiffName.toString() + "\"");
		}
	}
	
	
	// ---------------------------------------------------------------------- //
	// --- HELPER METHODS                                                     - //
	// ---------------------------------------------------------------------- //
	private static String[] _getDelimiters(PreferenceConfigInfo.FileNamingConvention fileNamingStyle)
	{
		// The default case returns the parentheses; FULL uses no delimiters, and ALPHANUM opens
		// with "_" and has no closing mark.
		String delimiters[] = { "(", ")" };
		
		switch (fileNamingStyle)
		{
			case FULL:
				delimiters = new String[] { "", "" };
				break;
			case ALPHANUM:
				delimiters = new String[] { "_", "" };
				break;
			default:
				break;
		}
		
		return delimiters;
	}
	
	//
	//	get well name
	//
	private static String _getWellName(PreferenceConfigInfo.FileNamingConvention fileNamingStyle, ScanSetupInfo scanSetupInfo, 
		String wellLabel, int wellIndex)
	{
		// The well number is padded to the digits of the plate's column count, e.g. 24 columns
		// give 2 digits.
		int numDigits = _getNumDigits(scanSetupInfo.getSamplePlate().getColumns());
		int numLetters = 1;
		
		// Finds how many row letters the plate needs: 16 rows stay at 1 letter, while 30 rows
		// exceed 26 and need 2.
		while (scanSetupInfo.getSamplePlate().getRows() > Math.pow(26, numLetters))
		{
			++numLetters;
		}
		
		String format = "%s - %d";
		switch (fileNamingStyle)
		{
			case FULL:
				format = String.format("%%s_%%0%dd", numDigits);
				break;
			case SORTING_FRIENDLY:
				format = String.format("%%s - %%0%dd", numDigits);
				break;
			case ALPHANUM:
				format = "%s_%d";
				break;
			default:
				break;
		}
		
		String wellString = wellLabel;
		if ((fileNamingStyle == PreferenceConfigInfo.FileNamingConvention.SORTING_FRIENDLY) ||
				(fileNamingStyle == PreferenceConfigInfo.FileNamingConvention.FULL))
		{
			// Left-pads the row label with '0' up to numLetters so names sort evenly, e.g. label
			// "B" with 2 letters becomes "0B"; labels already long enough are unchanged.
			for (int i = 0, n = numLetters - wellLabel.length(); i < n; ++i)
			{
				wellString = '0' + wellString;
			}
		}
		
		Debug.debug(String.format("Well naming: %s, %s, %s, %d, %d", format, wellString, wellString, numLetters, wellLabel.length()));
		
		// The well number is 1-based: label "B", wellIndex 4 and 24 columns give "B_05" in FULL
		// and "B - 05" in SORTING_FRIENDLY.
		return String.format(format, wellString, (wellIndex + 1));
	}
	
	//
	//	get field name
	//
	private static String _getFieldFormat(PreferenceConfigInfo.FileNamingConvention fileNamingStyle, int numDigits)
	{
		String format = "fld %d";
		
		switch (fileNamingStyle)
		{
			case FULL:
				// The percent signs are doubled so that the first format call yields a pattern
				// such as "_f%02d" for the later call that inserts the field number.
				format = String.format("_f%%0%dd", numDigits);
				break;
			case SORTING_FRIENDLY:
				format = String.format("fld %%0%dd", numDigits);
				break;
			case ALPHANUM:
				format = "fld_%d";
				break;
			default:
				break;
		}
		
		return format;
	}
	
	//
	//	get z-plane name	
	private static String _getZFormat(PreferenceConfigInfo.FileNamingConvention fileNamingStyle, boolean firstItem, int numDigits)
	{
		String prefix = "";
		String suffix = "";
		
		String format;
		
		switch (fileNamingStyle) {
			case FULL: {
				// FULL z parts always start with "_", so firstItem is not consulted.
				format = String.format("_z%%0%dd", numDigits);
				break;
			}
			case SORTING_FRIENDLY: {
				prefix = (firstItem) ? "" : " ";
				format = String.format(prefix + "z %%0%dd"+ suffix, numDigits);
				break;
			}
			case ALPHANUM: {
				prefix = (firstItem) ? "" : "_";
				format = prefix + "z_%d" + suffix;
				// no break: falls through to the default format
			}
			default: {
				prefix = (firstItem) ? "" : " ";
				format = prefix + "z %d" + suffix;
				break;
			}
		}
		
		return format;
	}	
	
	//
	//	get channel name	
	private static String _getChannelString(PreferenceConfigInfo.FileNamingConvention fileNamingStyle, String strFormat, int nChannel, String strExFilter, String strEmFilter)
	{
		String result = "";
		
		switch (fileNamingStyle) {
			case FULL: {
				// Only FULL passes the channel number; the other formats hold just the two filter
				// names, so nChannel goes unused there.
				result = String.format(strFormat, nChannel, strExFilter, strEmFilter);
				break;
			}
			default: {
				result = String.format(strFormat, strExFilter, strEmFilter);
				break;				
			}
		}
		
		return result;
	}
    private static String _getChannelFormat(PreferenceConfigInfo.FileNamingConvention fileNamingStyle, int numDigits, boolean firstItem)
    {
        String prefix = "";
        String suffix = "";
        
        String format;
        
        switch (fileNamingStyle) {
            case FULL: {
                // With numDigits 2 this yields "_c%02d_x%s_m%s", which expects the channel number
                // first and then the excitation and emission names.
                format = String.format("_c%%0%dd_x%%s_m%%s", numDigits);
                break;
            }
            case ALPHANUM: {
                prefix = (firstItem) ? "" : "_";
                format = prefix + "wv_%s_%s" + suffix;
                break;
            }
            default: {
                prefix = (firstItem) ? "" : " ";
                format = prefix + "wv %s - %s" + suffix;
                break;
            }
        }
        
        return format;
    }
	
	//
	//	get time point name	
	private static String _getTFormat(PreferenceConfigInfo.FileNamingConvention fileNamingStyle, boolean firstItem, int numDigits)
	{
		String prefix = "";
		String suffix = "";
		String format;
		
		switch (fileNamingStyle) {
			case FULL: {
				format = String.format("_t%%0%dd", numDigits);
				break;
			}
			case SORTING_FRIENDLY: {
				prefix = (firstItem) ? "" : " ";
				// The SORTING_FRIENDLY pattern takes two values, the padded time index then the
				// time value, e.g. "time 03 - 1500ms".
				format = String.format(prefix + "time %%0%dd - %%dms" + suffix, numDigits);
				break;
			}
			case ALPHANUM: {
				prefix = (firstItem) ? "" : "_";
				format = prefix + "time_%d_%dms" + suffix;
				// no break: falls through to the default format
			}
			default: {
				prefix = (firstItem) ? "" : " ";
				format = prefix + "time %d - %d ms" + suffix;
				break;
			}
		}			
		
		return format;
	}
	
	//
	//	returns the wavelength index part when the current excitation/emission
	//	pair occurs more than once in the wavelength list, otherwise null
	//	
	private static String _getWixString(PreferenceConfigInfo.FileNamingConvention fileNamingStyle, String strFormat, 
        List<Wavelength> wavelengths, String strExFilter, String strEmFilter, int nCurrentWavelength, int transChannelIndex)
	{
		String result = null;
		
		// FULL names never carry a wix part; they already include the channel number.
		if (fileNamingStyle == PreferenceConfigInfo.FileNamingConvention.FULL) {
			return result;
		}
        
		// Built in the same "ex - em" form and with the same Brightfield substitution as each list
		// entry below, so matching compares like with like, ignoring case.
		String strCurrentWavelength = strExFilter + " - " + strEmFilter;
        if (strExFilter.equals("Brightfield"))
        {
            strCurrentWavelength = ImageModeConfig.getTransChannelName(transChannelIndex) + " - " + strEmFilter;
        }
		Wavelength currentWavelength = null;
        
		if ((wavelengths != null) && (wavelengths.size() > 0)) {
			// Starts at -1 so one match brings it to 0; only a second match of the same pair makes
			// it positive.
			int idx = -1;
			for (Wavelength wavelength : wavelengths) {
                
                String strIWavelength;
				if (wavelength.getExFilterName().equals("Brightfield")) {
                    strIWavelength = ImageModeConfig.getTransChannelName(transChannelIndex) + " - " + wavelength.getEmFilterName();
                } else {
                    strIWavelength = wavelength.getExFilterName() + " - " + wavelength.getEmFilterName();
                }
                
				if (strIWavelength != null && strIWavelength.equalsIgnoreCase(strCurrentWavelength)) {
					++idx;
				}
			}
			
			// A pair seen twice yields idx 1 and a wix part holding the 1-based current channel
			// number; a unique pair, or no match at all, returns null.
			if (idx > 0) {
				result = String.format(strFormat, nCurrentWavelength);
            } else {
				result = null;
            }
		}
		
		return result;
	}
	
	private static String _getWixFormat(PreferenceConfigInfo.FileNamingConvention fileNamingStyle, boolean firstItem, int numDigits)
	{
		String prefix = "";
		String suffix = "";
		String format;
		
		switch (fileNamingStyle) {
		case FULL: {
			// Empty for FULL, but `_getWixString` returns before it uses any format for that
			// style.
			format = "";
			break;
		}
		case SORTING_FRIENDLY: {
			prefix = (firstItem) ? "" : " ";
			format = String.format(prefix + "wix %%0%dd"+ suffix, numDigits);
			break;
		}
		case ALPHANUM: {
			prefix = (firstItem) ? "" : "_";
			format = prefix + "wix_%d" + suffix;
			// no break: falls through to the default format
		}
		default: {
			prefix = (firstItem) ? "" : " ";
			format = prefix + "wix %d" + suffix;
			break;
		}
		}
		
		return format;
	}
	
	// naming key map for handling each case
	public static Map<String, boolean[]> initializeNamingRulesMap() 
	{
		// Each key is channels, fields, z, time, with '1' for single and '2' for multiple; the
		// value gives the field, channel, z and time flags.
		Map<String, boolean[]> map = new HashMap<String, boolean[]>();
        
        // A single image (one channel, field, plane and time point) is named by its channel alone;
        // no other key whose first digit is '1' includes the channel part.
        map.put("1111", _tobools(0, 1, 0, 0));
        map.put("1112", _tobools(1, 0, 0, 1));
        map.put("1121", _tobools(1, 0, 1, 0));
        map.put("1122", _tobools(1, 0, 1, 1));        
        map.put("1211", _tobools(1, 0, 0, 0));
        map.put("1212", _tobools(1, 0, 0, 1));
        map.put("1221", _tobools(1, 0, 1, 0));
        map.put("1222", _tobools(1, 0, 1, 1));
        map.put("2111", _tobools(1, 1, 0, 0));
        map.put("2112", _tobools(1, 1, 0, 1));
        map.put("2121", _tobools(1, 1, 1, 0));
        map.put("2122", _tobools(1, 1, 1, 1)); 
        map.put("2211", _tobools(1, 1, 0, 0));
        map.put("2212", _tobools(1, 1, 0, 1));
        map.put("2221", _tobools(1, 1, 1, 0));
        map.put("2222", _tobools(1, 1, 1, 1));
        
		return map;
	}
       
    // key digits: channels, fields, z, time ("1" = single, "2" = multiple)
	private static void _buildKey(boolean isFullAcquisition, StringBuffer key, ScanSetupInfo scanSetupInfo, 
		boolean isSinglePlaneAutofocus, int flds, String strExFilter, String strEmFilter, int channelIndex, List<Wavelength> wavelengths)
	{
		// A FULL key therefore always maps to all four flags being true.
		if (isFullAcquisition)
		{
			key.append("2");
			key.append("2");
			key.append("2");
			key.append("2");
		}
		else
		{
            // Channel digit: exactly one channel gives '1', more give '2', and zero or fewer give
            // '0', which has no table entry.
            if (scanSetupInfo.getNumberOfChannels() == 1)
            {
    		    key.append("1");
            }
            else if (scanSetupInfo.getNumberOfChannels() > 1) 
            {
              key.append("2");
            }
            else 
            {
                key.append("0");
            }
            
            if (flds == 1)
            {
                key.append("1");
            }                
            else if (flds > 1)
            {
              key.append("2");
            }
            else 
            {
              key.append("0");
            }
			
			// Only '2' (a 3D image mode on the matching wavelength) adds a z part; '1' and the
			// no-match result -1 both fall to '1'.
			int appendKey = _keyAppendForZ(wavelengths, strExFilter, strEmFilter, channelIndex);
			// Single-plane autofocus overrides the image mode and keeps z out of the name.
			if (isSinglePlaneAutofocus)
				appendKey = 1;
            
            if (appendKey == 2)
            {
                key.append("2");
			}
			else 
            {
				key.append("1");
			}
						
			// Time is '2' when this setup lists more than one time point or when the scan
			// manager's current setup has any time-series mode; that second check reads the shared
			// setup, not the argument.
			if

                ((scanSetupInfo.getTimePoints() != null && scanSetupInfo.getTimePoints().size() > 1) ||
                  ScanManager.getSharedInstance().getScanSetupInfo().getTimeSeriesScanMode() != ScanSetupInfo.TIME_SERIES_SCAN_MODE_NONE)
            {
                key.append("2");
			}
            else 
            {
                key.append("1");
			}    
            				
		}
	}
	
	// sets the file name to alphanumeric only
	public static String alphaize (String inputString) 
	{	
		// " - " is replaced before single spaces and dashes, so "wv A - B" becomes "wv_A_B" rather
		// than "wv_A___B"; "B - 05(fld 3)" becomes "B_05_fld_3".
		return inputString.replace("(", "_").replace(")", "").replace(" - ", "_").replace(" ", "_").replace("-", "_");
	} 
	
	public static int _getNumDigits(int number)
	{
		if (number < 1)
		{
			return 1;
		}
		else
		{
			// This counts decimal digits: 9 gives (int)1.95 = 1, 10 gives 2 and 100 gives 3;
			// inputs below 1 are treated as one digit.
			return (int)(0.5 + ((int)(1 + Math.log10(number))));
		}
	}
	
	// get the key appender which specifies whether z dimension should be included or not
	private static int _keyAppendForZ(List<Wavelength> wavelengths, String strExFilter, String strEmFilter, int channelIndex) {	
		
		// Stays -1 when no wavelength matches, and `_buildKey` then treats that like a single
		// plane.
		int appendKey = -1;
		
		if ((wavelengths != null) && (wavelengths.size() > 0)) 
		{
			
			for (Wavelength wavelength : wavelengths)
			{
				// A wavelength matches only when both filter names (ignoring case) and its index
				// equal the current channel; with several matches the last one decides.
				if (wavelength.getEmFilterName().equalsIgnoreCase(strEmFilter) &&
					wavelength.getExFilterName().equalsIgnoreCase(strExFilter) &&
					wavelength.getIndex() == channelIndex)
				{
					if (ImageModeConfig.isMatchingAndValid(wavelength.getImageModeName(), ImageModeConfig.IMAGE_TYPE_3D) || 
						ImageModeConfig.isMatchingAndValid(wavelength.getImageModeName(), ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION))
					{
						appendKey = 2;
					}
					else
					{
						appendKey = 1;
					}
				}
			}
			
		}
		
		return appendKey;	
	}
	
    private static boolean[] _tobools(int a, int b, int c, int d)
    {
        // Any value other than 1 maps to false, so the table is written with 0 and 1 only.
        return new boolean[] {(a == 1), (b == 1), (c == 1), (d == 1)};
    }
}
