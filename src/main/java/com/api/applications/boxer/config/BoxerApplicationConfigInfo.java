/*
 * Holds the settings read from one or more XML files. load walks the root's child elements, sends
 * the list-type elements into typed collections and stores every other element's trimmed text in
 * m_Values under its tag. The getters read m_Values on each call through _string, _int, _double
 * and _bool, which fall back to a hard-coded default when a key is absent or empty. Calling load
 * for several files layers them: scalar settings and map or set entries are overwritten key by
 * key, while the five list kinds are replaced whole.
 */
package com.api.applications.boxer.config;

import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.data.protocoldesign.TargetType;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.ControlWellFunction;
import com.api.icsconnector.data.ControlWellType;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The application configuration: the instrument's host name and port, the automation (robotics)
 * server port, outside programs' paths, help and download addresses, and the limits and defaults
 * that the screens and jobs use. Values are read from the configuration files by load; a setting
 * missing from every file keeps the default given here.
 * <p>
 * A file is an XML document whose root holds one element per setting, named after the setting,
 * with the value as its text (for example &lt;scanner_port&gt;50100&lt;/scanner_port&gt;), and the
 * lists: roi, target_type, control_well_type, browser, aperture_calibration, auto_scaling_factor,
 * min_exposure, optional_limit and robotics_delta_disabled elements with attributes.
 */
public class BoxerApplicationConfigInfo
{
	/**
	 * Named optional limits of the configuration, for example the number of fields above which
	 * the user is warned.
	 */
	public static class OptionalLimitsMap
	{
		/**
		 * Limit name to its raw text. The text is parsed only when tested, so a bad value is
		 * reported by testMaxAsInteger, not by load.
		 */
		private final Map<String, String> m_Limits = new HashMap<String, String>();

		void put(String name, String value)
		{
			m_Limits.put(name, value);
		}

		/**
		 * Tests value against the maximum configured under tag, or defaultMax when the tag is
		 * absent or not an integer. Returns 0 when the value is within the maximum or the user
		 * accepts it anyway; with askUser false a value above the maximum returns 1 without asking.
		 */
		public int testMaxAsInteger(int value, String tag, int defaultMax, String what, boolean askUser)
		{
			// Example: value 500 with the tag configured as "384" gives max 384. Since 500 > 384,
			// askUser false returns 1 and askUser true returns the dialog's answer.
			int max = defaultMax;
			String s = m_Limits.get(tag);
			if (s != null)
			{
				try
				{
					max = Integer.parseInt(s.trim());
				}
				catch (NumberFormatException e)
				{
					Debug.warn("Optional limit " + tag + " is not an integer: " + s);
				}
			}
			if (value <= max)
				return 0;
			if (!askUser)
				return 1;
			// showConfirmDialog returns YES_OPTION (0) for Yes, the same as a value within the
			// limit. No gives NO_OPTION (1) and closing the dialog gives CLOSED_OPTION (-1), so
			// only 0 means go on.
			return JOptionPane.showConfirmDialog(null,
					String.format("The number of %s (%d) is above the recommended maximum of %d.\nContinue anyway?", what, value, max),
					"Too many " + what, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		}
	}

	/** Scalar settings by element name, later files overriding earlier ones. */
	private final Map<String, String> m_Values = new HashMap<String, String>();

	/**
	 * These lists are replaced whole by a file that has entries of their kind. The getters return
	 * the fields themselves, so holders see later loads and each other's changes.
	 */
	private final List<CameraRoiSettings> m_ROIList = new ArrayList<CameraRoiSettings>();
	private final List<TargetType> m_TargetTypes = new ArrayList<TargetType>();
	private final List<ControlWellType> m_ControlWellTypes = new ArrayList<ControlWellType>();
	/**
	 * Insertion order is kept: getDownloadUrl falls back to the first entry, and getDownloadUrls
	 * lists the entries in this order.
	 */
	private final Map<String, String> m_BrowserPaths = new LinkedHashMap<String, String>();
	private final Map<String, String> m_ApertureCalibrationMap = new LinkedHashMap<String, String>();
	/**
	 * Unlike the lists, these maps, the set and the optional limits accumulate across files. A
	 * later file adds keys or overwrites existing ones but never removes any.
	 */
	private final Map<String, Float> m_AutoScalingFactors = new HashMap<String, Float>();
	private final Map<String, Double> m_MinExposureByExFilter = new HashMap<String, Double>();
	private final Set<String> m_RoboticsDeltasDisabled = new HashSet<String>();
	private final OptionalLimitsMap m_OptionalLimitsMap = new OptionalLimitsMap();
	/**
	 * Edited in place by a default_plate element; the configuration engine hands out only copies
	 * of it.
	 */
	private final PlateTypeConfigInfo m_DefaultPlate = new PlateTypeConfigInfo();

	/**
	 * Both paths are set by the configuration engine before any file is loaded.
	 */
	private String m_ConfigFilePath;
	private String m_DefaultConfigFilePath;

	/** Set from the file, and changed at run time by the automation client. */
	private boolean m_SuppressUnsolicited = false;
	/** Set from the file, and overridden at run time from the review mode panel. */
	private boolean m_CacheFilesLocally = false;

	/**
	 * Without a default_plate setting, the default plate is a 96-well plate.
	 */
	public BoxerApplicationConfigInfo()
	{
		// The defaults give 8 rows × 12 columns = 96 wells, with 9000 µm between well centres both
		// ways.
		m_DefaultPlate.setPlateName("96-Well Plate");
		m_DefaultPlate.setPlateShape("round");
		m_DefaultPlate.setPlateType("plate");
		m_DefaultPlate.setShowLabelTagValue("true");
		m_DefaultPlate.setRows(8);
		m_DefaultPlate.setColumns(12);
		m_DefaultPlate.setWellOriginX_um(14380);
		m_DefaultPlate.setWellOriginY_um(11240);
		m_DefaultPlate.setWellSizeX_um(6400);
		m_DefaultPlate.setWellSizeY_um(6400);
		m_DefaultPlate.setWellSpacingX_um(9000);
		m_DefaultPlate.setWellSpacingY_um(9000);
	}

	/**
	 * Reads one configuration file. Its settings replace those read before; its lists replace the
	 * lists read before only where the file has entries of that kind.
	 */
	public void load(File file) throws Exception
	{
		// A file that cannot be parsed throws here, before any field changes. A number attribute
		// that fails to parse later in the loop throws after earlier map and default-plate entries
		// may already have changed; the five lists stay as they were, because they are replaced
		// only at the end.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		Element root = doc.getDocumentElement();

		// Entries are collected separately, so a file with no entries of a kind keeps the lists
		// from earlier files.
		List<CameraRoiSettings> rois = new ArrayList<CameraRoiSettings>();
		List<TargetType> targets = new ArrayList<TargetType>();
		List<ControlWellType> controlWells = new ArrayList<ControlWellType>();
		Map<String, String> browsers = new LinkedHashMap<String, String>();
		Map<String, String> apertureCalibrations = new LinkedHashMap<String, String>();

		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node node = children.item(i);
			// Text, whitespace and comment nodes between elements are skipped.
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element) node;
			String tag = e.getTagName();
			if (tag.equals("roi"))
			{
				// A missing rows or columns attribute becomes -1 through _intAttr.
				rois.add(new CameraRoiSettings(_intAttr(e, "rows"), _intAttr(e, "columns")));
			}
			else if (tag.equals("target_type"))
			{
				targets.add(new TargetType(e.getAttribute("type"), e.getAttribute("ex_filter"), e.getAttribute("em_filter")));
			}
			else if (tag.equals("control_well_type"))
			{
				// rescan defaults to "always" and is lowercased before
				// ControlWellFunction.fromString. Color.decode accepts forms such as "#00FF00" or
				// "0x00FF00" and throws NumberFormatException otherwise; a missing color gives
				// green.
				String rescan = e.hasAttribute("rescan") ? e.getAttribute("rescan") : "always";
				Color color = e.hasAttribute("color") ? Color.decode(e.getAttribute("color")) : Color.green;
				controlWells.add(new ControlWellType(e.getAttribute("name"), ControlWellFunction.fromString(rescan.toLowerCase()), color));
			}
			else if (tag.equals("browser"))
			{
				// A browser name repeated in one file keeps the later path but the position of its
				// first occurrence.
				browsers.put(e.getAttribute("name"), e.getAttribute("path"));
			}
			else if (tag.equals("aperture_calibration"))
			{
				apertureCalibrations.put(e.getAttribute("plate"), e.getAttribute("protocol"));
			}
			else if (tag.equals("auto_scaling_factor"))
			{
				// A missing factor attribute reads as "", so Float.valueOf throws
				// NumberFormatException and ends load.
				m_AutoScalingFactors.put(e.getAttribute("channel"), Float.valueOf(e.getAttribute("factor").trim()));
			}
			else if (tag.equals("min_exposure"))
			{
				m_MinExposureByExFilter.put(e.getAttribute("ex_filter"), Double.valueOf(e.getAttribute("secs").trim()));
			}
			else if (tag.equals("optional_limit"))
			{
				m_OptionalLimitsMap.put(e.getAttribute("name"), e.getAttribute("value"));
			}
			else if (tag.equals("default_plate"))
			{
				// Name, shape, size and geometry are overwritten. The plate type keeps its earlier
				// value, since this element does not set it.
				m_DefaultPlate.setPlateName(e.getAttribute("name"));
				m_DefaultPlate.setPlateShape(e.getAttribute("shape"));
				m_DefaultPlate.setRows(_intAttr(e, "rows"));
				m_DefaultPlate.setColumns(_intAttr(e, "columns"));
				// Labels are shown only for plates of at most 384 wells: 16 × 24 = 384 gives
				// "true" and 32 × 48 = 1536 gives "false".
				m_DefaultPlate.setShowLabelTagValue(String.valueOf(m_DefaultPlate.getRows() * m_DefaultPlate.getColumns() <= 384));
				m_DefaultPlate.setWellOriginX_um(Float.parseFloat(e.getAttribute("well_origin_x_um").trim()));
				m_DefaultPlate.setWellOriginY_um(Float.parseFloat(e.getAttribute("well_origin_y_um").trim()));
				m_DefaultPlate.setWellSizeX_um(Float.parseFloat(e.getAttribute("well_size_x_um").trim()));
				m_DefaultPlate.setWellSizeY_um(Float.parseFloat(e.getAttribute("well_size_y_um").trim()));
				m_DefaultPlate.setWellSpacingX_um(Float.parseFloat(e.getAttribute("well_spacing_x_um").trim()));
				m_DefaultPlate.setWellSpacingY_um(Float.parseFloat(e.getAttribute("well_spacing_y_um").trim()));
			}
			else if (tag.equals("robotics_delta_disabled"))
			{
				m_RoboticsDeltasDisabled.add(e.getAttribute("name"));
			}
			else
			{
				// Any other element, known or not, becomes a scalar setting; a repeated tag keeps
				// the text of its last occurrence.
				m_Values.put(tag, e.getTextContent().trim());
			}
		}
		if (!rois.isEmpty())
		{
			m_ROIList.clear();
			m_ROIList.addAll(rois);
		}
		if (!targets.isEmpty())
		{
			m_TargetTypes.clear();
			m_TargetTypes.addAll(targets);
		}
		if (!controlWells.isEmpty())
		{
			m_ControlWellTypes.clear();
			m_ControlWellTypes.addAll(controlWells);
		}
		if (!browsers.isEmpty())
		{
			m_BrowserPaths.clear();
			m_BrowserPaths.putAll(browsers);
		}
		if (!apertureCalibrations.isEmpty())
		{
			m_ApertureCalibrationMap.clear();
			m_ApertureCalibrationMap.putAll(apertureCalibrations);
		}
		// These two are cached in fields so that run-time setters can change them. They are
		// re-read after every file from m_Values, which still holds values from earlier files, so
		// once either element has appeared in any loaded file, each load resets a run-time change.
		m_SuppressUnsolicited = _bool("suppress_unsolicited", m_SuppressUnsolicited);
		m_CacheFilesLocally = _bool("cache_files_locally", m_CacheFilesLocally);
	}

	private static int _intAttr(Element e, String name)
	{
		String s = e.getAttribute(name).trim();
		// A missing attribute reads as "", which like an empty one gives -1. Non-numeric text
		// throws NumberFormatException.
		return s.isEmpty() ? -1 : Integer.parseInt(s);
	}

	private String _string(String key, String def)
	{
		String s = m_Values.get(key);
		return (s == null) ? def : s;
	}

	/**
	 * An unparsable number is logged and the default is used.
	 */
	private int _int(String key, int def)
	{
		// load has already trimmed the text, so only non-integer text such as "1.5" reaches the
		// warning and returns def.
		String s = m_Values.get(key);
		if (s == null || s.isEmpty())
			return def;
		try
		{
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			Debug.warn("Configuration value " + key + " is not an integer: " + s);
			return def;
		}
	}

	private double _double(String key, double def)
	{
		String s = m_Values.get(key);
		if (s == null || s.isEmpty())
			return def;
		try
		{
			return Double.parseDouble(s);
		}
		catch (NumberFormatException e)
		{
			Debug.warn("Configuration value " + key + " is not a number: " + s);
			return def;
		}
	}

	private boolean _bool(String key, boolean def)
	{
		String s = m_Values.get(key);
		// Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" give false
		// rather than the default.
		return (s == null || s.isEmpty()) ? def : Boolean.parseBoolean(s);
	}

	/*** Files */

	public String getConfigFilePath()
	{
		return m_ConfigFilePath;
	}

	void setConfigFilePath(String path)
	{
		m_ConfigFilePath = path;
	}

	public String getDefaultConfigFilePath()
	{
		return m_DefaultConfigFilePath;
	}

	void setDefaultConfigFilePath(String path)
	{
		m_DefaultConfigFilePath = path;
	}

	/*** Instrument and automation server */

	/**
	 * The host name as configured; "ask" means the user names the instrument.
	 */
	public String getConfiguredScannerHostName()
	{
		return _string("scanner_host_name", "localhost");
	}

	/**
	 * The instrument control server's host name.
	 */
	public String getScannerHostName()
	{
		// Returns the configured value unchanged, including "ask".
		return getConfiguredScannerHostName();
	}

	/**
	 * The instrument control server's port.
	 */
	public int getScannerPort()
	{
		return _int("scanner_port", 50100);
	}

	/**
	 * The port on which the application serves automation (robotics) clients.
	 */
	public int getAutomationServerSocketPort()
	{
		return _int("automation_server_port", 50101);
	}

	public boolean getSuppressUnsolicited()
	{
		return m_SuppressUnsolicited;
	}

	public void setSuppressUnsolicited(boolean suppressUnsolicited)
	{
		m_SuppressUnsolicited = suppressUnsolicited;
	}

	public boolean getAutoGenRCMessageIDs()
	{
		return _bool("auto_gen_rc_message_ids", false);
	}

	public int getLoadDelay_msec()
	{
		return _int("load_delay_msec", 0);
	}

	/**
	 * True when the configuration turns off the robotics behaviour change of that name.
	 */
	public boolean isRoboticsDeltaDisabled(String name)
	{
		return m_RoboticsDeltasDisabled.contains(name);
	}

	/*** Outside programs and addresses */

	public String getIncellECPath()
	{
		return _string("incell_ec_path", "");
	}

	/**
	 * The Environmental Control program counts as installed when its configured file exists.
	 */
	public boolean isIncellECInstalled()
	{
		String path = getIncellECPath();
		// An empty path, which is the default, counts as not installed without checking the disk.
		return path.length() > 0 && new File(path).isFile();
	}

	public String getDefaultHelpUrlAddress()
	{
		return _string("help_url", "http://localhost/");
	}

	public String getDefaultDownloadUrlAddress()
	{
		return _string("download_url", "http://localhost/");
	}

	/**
	 * The help address in the named browser, or null when that browser is not configured.
	 */
	public HelpUrl getHelpUrl(String browserName)
	{
		// Unlike getDownloadUrl, an unconfigured browser does not fall back to another one.
		if (browserName == null || !m_BrowserPaths.containsKey(browserName))
			return null;
		return new HelpUrl(browserName, m_BrowserPaths.get(browserName), getDefaultHelpUrlAddress());
	}

	/**
	 * The download address in the named browser; in the first configured browser when that one is
	 * not configured, and null when none is.
	 */
	public DownloadUrl getDownloadUrl(String browserName)
	{
		if (browserName == null || !m_BrowserPaths.containsKey(browserName))
		{
			if (m_BrowserPaths.isEmpty())
				return null;
			// The first key in the order of the last file that had browser entries.
			browserName = m_BrowserPaths.keySet().iterator().next();
		}
		return new DownloadUrl(browserName, m_BrowserPaths.get(browserName), getDefaultDownloadUrlAddress());
	}

	/**
	 * One entry per configured browser, in file order.
	 */
	public List<DownloadUrl> getDownloadUrls()
	{
		List<DownloadUrl> urls = new ArrayList<DownloadUrl>();
		for (Map.Entry<String, String> e : m_BrowserPaths.entrySet())
		{
			// Every entry gets the same download address; only the browser name and path differ.
			urls.add(new DownloadUrl(e.getKey(), e.getValue(), getDefaultDownloadUrlAddress()));
		}
		return urls;
	}

	/*** Logging, threads and queues */

	/**
	 * The size, in megabytes, at which the log file is rotated.
	 */
	public int getMaxLogFileSize()
	{
		return _int("max_log_file_size_mb", 5);
	}

	/**
	 * Names of the threads whose log messages are dropped; empty when none.
	 */
	public String[] getIgnoredThreads()
	{
		// Example: "Timer, Worker" gives ["Timer", "Worker"]; "a,,b" keeps an empty name between
		// the commas.
		String s = _string("ignored_threads", "").trim();
		if (s.isEmpty())
			return new String[0];
		String[] names = s.split(",");
		for (int i = 0; i < names.length; i++)
			names[i] = names[i].trim();
		return names;
	}

	public int getMaxNumConcurrentJobs()
	{
		return _int("max_num_concurrent_jobs", 1);
	}

	public int getOmpNumThreads()
	{
		// The default is the processor count at the time of the call, not at load time.
		return _int("omp_num_threads", Runtime.getRuntime().availableProcessors());
	}

	/**
	 * Jobs waiting to be copied to a network drive above which acquisition is throttled; 0 or less
	 * turns throttling off.
	 */
	public int getMaxQueueSize()
	{
		return _int("max_queue_size", 0);
	}

	/**
	 * Percentage of the queue that has to drain before a throttled acquisition goes on.
	 */
	public int getDrainPct()
	{
		return _int("drain_pct", 50);
	}

	public BoxerConfigConstants.SaveToNetworkDeletePolicy getDeletePolicy()
	{
		String s = _string("delete_policy", BoxerConfigConstants.SaveToNetworkDeletePolicy.DELETE_ON_COPY.name());
		try
		{
			// Matching ignores case and surrounding spaces, so "delete_on_plate_completion" works;
			// any other name logs and falls back to DELETE_ON_COPY.
			return BoxerConfigConstants.SaveToNetworkDeletePolicy.valueOf(s.trim().toUpperCase());
		}
		catch (IllegalArgumentException e)
		{
			Debug.warn("Unknown delete policy " + s + "; deleting on copy");
			return BoxerConfigConstants.SaveToNetworkDeletePolicy.DELETE_ON_COPY;
		}
	}

	public boolean shouldCacheFilesLocally()
	{
		return m_CacheFilesLocally;
	}

	public void overrideCacheFilesLocally(boolean cacheFilesLocally)
	{
		m_CacheFilesLocally = cacheFilesLocally;
	}

	public double burstModeMemoryLimitMB()
	{
		return _double("burst_mode_memory_limit_mb", 2048);
	}

	/*** Thumbnails */

	public int getAcqThumbnailDefWidth()
	{
		return _int("acq_thumbnail_def_width", 128);
	}

	public int getAcqThumbnailDefHeight()
	{
		return _int("acq_thumbnail_def_height", 128);
	}

	public int getAcqThumbnailMinWidth()
	{
		return _int("acq_thumbnail_min_width", 32);
	}

	public int getAcqThumbnailMinHeight()
	{
		return _int("acq_thumbnail_min_height", 32);
	}

	public int getAcqThumbnailMaxWidth()
	{
		return _int("acq_thumbnail_max_width", 512);
	}

	public int getAcqThumbnailMaxHeight()
	{
		return _int("acq_thumbnail_max_height", 512);
	}

	public int getDrThumbnailDefWidth()
	{
		return _int("dr_thumbnail_def_width", 128);
	}

	public int getDrThumbnailDefHeight()
	{
		return _int("dr_thumbnail_def_height", 128);
	}

	/**
	 * The size, in megabytes, of the thumbnail cache.
	 */
	public int getThumbnailMaxCacheSize()
	{
		return _int("thumbnail_max_cache_size_mb", 1000);
	}

	public boolean isAdaptiveThumbnails()
	{
		return _bool("adaptive_thumbnails", false);
	}

	/*** Display */

	public boolean isYAxisInverted()
	{
		return _bool("y_axis_inverted", false);
	}

	/**
	 * "avgofmax" averages the per-image maxima for auto scaling; anything else takes the largest.
	 */
	public String getAutoScalingMaxStrategy()
	{
		return _string("auto_scaling_max_strategy", "max");
	}

	/**
	 * The auto scaling factor of a channel (by its label or emission filter), or that of the
	 * "default" entry, or 1.
	 */
	public float getAutoScalingFactor(String channel)
	{
		// Example: with entries default=0.8 and Green=1.2, channel "Green" gives 1.2, "Blue" gives
		// 0.8, and with no default entry "Blue" gives 1.
		Float f = (channel != null) ? m_AutoScalingFactors.get(channel) : null;
		if (f == null)
			f = m_AutoScalingFactors.get("default");
		return (f == null) ? 1.0f : f.floatValue();
	}

	/**
	 * The characters allowed in names, as the body of a regular expression character class.
	 */
	public String getAllowedCharset()
	{
		// The hyphen comes last so that, inside a character class, it is a literal rather than a
		// range.
		return _string("allowed_charset", "A-Za-z0-9 _.()-");
	}

	/*** Camera and exposure */

	public List<CameraRoiSettings> getROIList()
	{
		return m_ROIList;
	}

	public int getOpenApertureNumRows()
	{
		return _int("open_aperture_num_rows", 2048);
	}

	public double getMinExposureTime_secs()
	{
		return _double("min_exposure_time_secs", 0.001);
	}

	/**
	 * The minimum exposure configured for the excitation filter, or the general minimum.
	 */
	public double getMinExposureTime_secs(String exFilterName)
	{
		Double d = (exFilterName != null) ? m_MinExposureByExFilter.get(exFilterName) : null;
		// Example: a filter with no min_exposure entry gets the general minimum, which defaults to
		// 0.001 s.
		return (d == null) ? getMinExposureTime_secs() : d.doubleValue();
	}

	public double getMinBrightfieldExposureTime_secs()
	{
		// Defaults to the general minimum, which itself may come from the file.
		return _double("min_brightfield_exposure_time_secs", getMinExposureTime_secs());
	}

	public double getMinAutoFocusExposureTime_secs()
	{
		return _double("min_autofocus_exposure_time_secs", 0.01);
	}

	public double getMaxExposureTime_secs()
	{
		return _double("max_exposure_time_secs", 10.0);
	}

	public double getStepExposureTime_secs()
	{
		return _double("step_exposure_time_secs", 0.001);
	}

	/*** Focus and Z */

	public double getMinZOffset()
	{
		return _double("min_z_offset_um", -500.0);
	}

	public double getMaxZOffset()
	{
		return _double("max_z_offset_um", 500.0);
	}

	public double getZOffsetIncreaseStep()
	{
		return _double("z_offset_increase_step_um", 0.1);
	}

	public double getMinZScan()
	{
		return _double("min_z_scan", 1);
	}

	public double getMaxZScan()
	{
		return _double("max_z_scan", 200);
	}

	public double getMinZStep_um()
	{
		return _double("min_z_step_um", 0.01);
	}

	public double getMaxZStep_um()
	{
		return _double("max_z_step_um", 50.0);
	}

	public float getAdaptiveSmallFirstChannelRange()
	{
		// Read as a double and narrowed to float, as are the other float getters.
		return (float) _double("adaptive_small_first_channel_range_um", 20.0);
	}

	public float getAdaptiveMediumFirstChannelRange()
	{
		return (float) _double("adaptive_medium_first_channel_range_um", 50.0);
	}

	public float getAdaptiveLargeFirstChannelRange()
	{
		return (float) _double("adaptive_large_first_channel_range_um", 100.0);
	}

	public float getAdaptiveSmallOtherChannelRange()
	{
		return (float) _double("adaptive_small_other_channel_range_um", 5.0);
	}

	public float getAdaptiveMediumOtherChannelRange()
	{
		return (float) _double("adaptive_medium_other_channel_range_um", 10.0);
	}

	public float getAdaptiveLargeOtherChannelRange()
	{
		return (float) _double("adaptive_large_other_channel_range_um", 20.0);
	}

	public double getLAF_MinPeakSeparationFactor()
	{
		return _double("laf_min_peak_separation_factor", 0.8);
	}

	public double getLAF_ExpectedPeakSelectionRatio()
	{
		return _double("laf_expected_peak_selection_ratio", 34.0);
	}

	/**
	 * The bottom height of the slide holder, in micrometres.
	 */
	public double getSlideHolderBottomHeight()
	{
		return _double("slide_holder_bottom_height_um", 1000.0);
	}

	/*** Illumination and plate heating */

	public float getMaxBulbAgeInHours()
	{
		return (float) _double("max_bulb_age_hours", 2000.0);
	}

	public double getPlateHeatingTolerance()
	{
		return _double("plate_heating_tolerance", 0.5);
	}

	/**
	 * A heater reading above this temperature means the heater is disconnected.
	 */
	public double getPlateHeatingSetPointDisconnectedSignal()
	{
		return _double("plate_heating_disconnected_signal", 100.0);
	}

	public double getPlateHeatingSetPointBottomLimit()
	{
		return _double("plate_heating_set_point_bottom_limit", 42.0);
	}

	public double getPlateHeatingSetPointBothLimit()
	{
		return _double("plate_heating_set_point_both_limit", 40.0);
	}

	/*** Liquid handling */

	/**
	 * Whether liquid handling and water immersion may be used together.
	 */
	public boolean allow_lh_wi_coexist()
	{
		return _bool("allow_lh_wi_coexist", false);
	}

	public double getAspirateExtraZOffset_um()
	{
		return _double("aspirate_extra_z_offset_um", 0.0);
	}

	public double getLiquidHandlingMinFlowRate()
	{
		return _double("lh_min_flow_rate", 1);
	}

	public double getLiquidHandlingMaxFlowRate()
	{
		return _double("lh_max_flow_rate", 200);
	}

	public int getLiquidHandlingMinMixingCycles()
	{
		return _int("lh_min_mixing_cycles", 0);
	}

	public int getLiquidHandlingMaxMixingCycles()
	{
		return _int("lh_max_mixing_cycles", 10);
	}

	public int getLiquidHandlingMinMixingVol_ul()
	{
		return _int("lh_min_mixing_vol_ul", 0);
	}

	public int getLiquidHandlingMaxMixingVol_ul()
	{
		return _int("lh_max_mixing_vol_ul", 200);
	}

	public float getReagentBottleVol_ml()
	{
		return (float) _double("reagent_bottle_vol_ml", 100.0);
	}

	public float getWashBottleVol_ml()
	{
		return (float) _double("wash_bottle_vol_ml", 500.0);
	}

	/*** Protocols */

	public List<TargetType> getTargetTypes()
	{
		return m_TargetTypes;
	}

	public List<ControlWellType> getControlWellTypes()
	{
		return m_ControlWellTypes;
	}

	/**
	 * Plate name to calibration protocol name, in file order.
	 */
	public Map<String, String> getApertureCalibrationMapList()
	{
		return m_ApertureCalibrationMap;
	}

	public String getChromaticRegistrationProtocolName()
	{
		return _string("chromatic_registration_protocol_name", "ChromaticRegistration");
	}

	/**
	 * The default plate; the configuration engine hands out copies of it.
	 */
	PlateTypeConfigInfo getDefaultPlate()
	{
		// Package-private; it returns the live field, which defaultPlate in the engine copies.
		return m_DefaultPlate;
	}

	public OptionalLimitsMap getOptionalLimitsMap()
	{
		return m_OptionalLimitsMap;
	}
}
