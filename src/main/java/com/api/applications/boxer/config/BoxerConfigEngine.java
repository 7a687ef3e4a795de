/*
 * Builds and holds the one configuration instance. The first getSharedInstance call creates it
 * from the shared application data folder, copying the shipped default file there if missing, then
 * loads the default file and the site file in that order so that site values win. Wavelength and
 * heat-map data are read on first request under the instance lock, while preferences and objective
 * lenses come from their own shared instances.
 */
package com.api.applications.boxer.config;

import com.api.applications.boxer.BoxerPreferences;
import com.api.applications.boxer.utils.BoxerUtil;
import com.api.framework.util.Debug;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Single holder of the application's configuration: the application configuration read from its
 * files, the folder and preference settings, the defined wavelengths, the objective lens table,
 * the heat-map configuration and the default plate.
 * <p>
 * The configuration that ships with the application (the class path resource
 * {@value #CONFIG_RESOURCE}) is copied into the shared application data folder as
 * {@value #DEFAULT_CONFIG_FILE_NAME} when it is missing and read first; a site file
 * {@value #CONFIG_FILE_NAME} in the same folder, where present, is read on top of it.
 */
public class BoxerConfigEngine
{
	public static final String CONFIG_RESOURCE = "/config/boxer_config.xml";
	public static final String DEFAULT_CONFIG_FILE_NAME = "boxer_config_default.xml";
	public static final String CONFIG_FILE_NAME = "boxer_config.xml";
	public static final String HEAT_MAP_CONFIG_RESOURCE = "/config/heat_map_config.xml";
	public static final String WAVELENGTH_MANAGER_RESOURCE = "/config/wavelength_manager.xml";

	/**
	 * Created only once, inside the synchronized getSharedInstance.
	 */
	private static BoxerConfigEngine s_Instance = null;
	/**
	 * Volatile so that isReady can be read from any thread without the lock. It is set after
	 * construction, so true means both files were read or their failures logged.
	 */
	private static volatile boolean s_IsReady = false;

	private final BoxerApplicationConfigInfo m_AppConfig;
	private DefinedWavelengthConfigInfo m_DefinedWavelengthConfigInfo = null;
	private HeatMapConfigList m_HeatMapConfigList = null;

	/**
	 * The first call reads the configuration files.
	 */
	public static synchronized BoxerConfigEngine getSharedInstance()
	{
		if (s_Instance == null)
		{
			// The files are read while the class lock is held, so other callers block until
			// construction ends.
			s_Instance = new BoxerConfigEngine(new File(BoxerUtil.getSharedInstance().getUserAppDataDir_shared()));
			s_IsReady = true;
		}
		return s_Instance;
	}

	/**
	 * True once the shared instance has read its configuration.
	 */
	public static boolean isReady()
	{
		return s_IsReady;
	}

	/**
	 * Reads the configuration from the given folder, copying the shipped default file into it
	 * when missing. A file that cannot be read is logged and its settings keep their defaults.
	 */
	BoxerConfigEngine(File configFolder)
	{
		m_AppConfig = new BoxerApplicationConfigInfo();
		File defaultFile = new File(configFolder, DEFAULT_CONFIG_FILE_NAME);
		File siteFile = new File(configFolder, CONFIG_FILE_NAME);
		m_AppConfig.setDefaultConfigFilePath(defaultFile.getAbsolutePath());
		m_AppConfig.setConfigFilePath(siteFile.getAbsolutePath());

		// The copy comes first so a first start reads the shipped settings. If the copy fails, the
		// exists check skips the default file and the built-in defaults apply.
		copyResourceIfMissing(CONFIG_RESOURCE, defaultFile);
		// Order matters because load overwrites earlier values: a default scanner_port of 50100
		// and a site value of 50200 give 50200.
		for (File file : new File[] { defaultFile, siteFile })
		{
			if (!file.exists())
				continue;
			try
			{
				Debug.info(this, "Reading configuration file " + file.getAbsolutePath());
				m_AppConfig.load(file);
			}
			catch (Exception e)
			{
				// A failing file does not stop the other from being read, and whatever that file
				// changed before the failure stays.
				Debug.warn(this, "Failed to read configuration file " + file.getAbsolutePath(), e);
			}
		}
	}

	/**
	 * Copies a class path resource to the file when the file does not exist yet, creating its
	 * folder. Returns false when the resource is missing or the copy failed.
	 */
	public static boolean copyResourceIfMissing(String resource, File file)
	{
		// An existing file is never overwritten, so edits to the copy are kept.
		if (file.exists())
			return true;
		try (InputStream in = BoxerConfigEngine.class.getResourceAsStream(resource))
		{
			if (in == null)
			{
				Debug.warn("Resource " + resource + " not found");
				return false;
			}
			File parent = file.getAbsoluteFile().getParentFile();
			// The mkdirs result is not checked; if the folder cannot be made, Files.copy throws
			// and the method returns false.
			if (parent != null)
				parent.mkdirs();
			// Without options, Files.copy throws FileAlreadyExistsException if the file appeared
			// after the exists check; that IOException is caught and gives false.
			Files.copy(in, file.toPath());
			Debug.info("Copied " + resource + " to " + file.getAbsolutePath());
			return true;
		}
		catch (IOException e)
		{
			Debug.warn("Failed to copy " + resource + " to " + file.getAbsolutePath(), e);
			return false;
		}
	}

	public BoxerApplicationConfigInfo getAppConfig()
	{
		return m_AppConfig;
	}

	/**
	 * A new copy of the configured default plate on each call, so callers may change it.
	 */
	public PlateTypeConfigInfo defaultPlate()
	{
		return new PlateTypeConfigInfo(m_AppConfig.getDefaultPlate());
	}

	public BoxerPreferences getBoxerPreferences()
	{
		return BoxerPreferences.getSharedInstance();
	}

	public PreferenceConfigInfo getPreferenceConfigInfo()
	{
		return PreferenceConfigInfo.getSharedInstance();
	}

	public DeltaVisionObjectiveLensConfigEngine getDeltaVisionObjectiveLensConfigEngine()
	{
		return DeltaVisionObjectiveLensConfigEngine.getInstance();
	}

	/**
	 * The system and user defined wavelengths. The first call copies the shipped wavelength
	 * manager file into place when missing and reads both files.
	 */
	public synchronized DefinedWavelengthConfigInfo getDefinedWavelengthConfigInfo()
	{
		if (m_DefinedWavelengthConfigInfo == null)
		{
			// The shipped file is put in place before reading, so a first start finds the system
			// wavelengths. System wavelengths are loaded before user ones.
			copyResourceIfMissing(WAVELENGTH_MANAGER_RESOURCE, new File(getPreferenceConfigInfo().getApplicationWavelengthManagerFilePath()));
			m_DefinedWavelengthConfigInfo = new DefinedWavelengthConfigInfo();
			m_DefinedWavelengthConfigInfo.loadSystemDefinedWavelengths();
			m_DefinedWavelengthConfigInfo.loadUserDefinedWavelengths();
		}
		return m_DefinedWavelengthConfigInfo;
	}

	/**
	 * Reads the user defined wavelengths again and tells the listeners of the wavelength list.
	 */
	public synchronized void refreshUserDefinedWavelengths()
	{
		// Going through the getter makes a first call load everything before the user wavelengths
		// are read again. The nested call does not block, because Java locks are reentrant.
		DefinedWavelengthConfigInfo info = getDefinedWavelengthConfigInfo();
		info.loadUserDefinedWavelengths();
		info.reloadDefinedWavelengthList();
	}

	/**
	 * The heat-map configuration. The first call copies the shipped file into place when missing
	 * and reads it.
	 */
	public synchronized HeatMapConfigList getHeatMapConfigInfo()
	{
		if (m_HeatMapConfigList == null)
		{
			File file = new File(getPreferenceConfigInfo().getApplicationHeatMapConfigFilePath());
			copyResourceIfMissing(HEAT_MAP_CONFIG_RESOURCE, file);
			// Read once and cached, so later edits to the file are not read again by this
			// instance.
			m_HeatMapConfigList = new HeatMapConfigList(file);
		}
		return m_HeatMapConfigList;
	}
}
