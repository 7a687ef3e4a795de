/*
 * Holds the product name and preference root of the running program, and publishes the most
 * recently constructed instance through a static field. The static model questions read that field
 * and compare its name exactly with one constant each, so they all answer false until some
 * application exists. The mode flags are static, set by subclasses through the protected setters.
 * Every static accessor locks the class, the same lock the constructor takes when it publishes
 * itself. The feature questions are instance methods with fixed answers for subclasses to
 * override.
 */
package com.api.framework.applications;

import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.text.NumberFormatter;

/**
 * Base of every program. The last one constructed is the application instance that getInstance()
 * returns. It carries the product name, which decides the instrument model questions (isBoxer,
 * isBlueFin, ...), and the root preference node of the product.
 *
 * The feature questions (isConfocal, hasLaserAF, ...) answer for a plain program that drives no
 * instrument hardware; the application of an instrument overrides them.
 */
public class BaseApplication
{
	/**
	 * Standard address of the instruments, which the instrument software installer and the
	 * firmware updaters offer. It is a setting: the system property instrument.host, by default
	 * this machine, where the instrument stand-in runs.
	 */
	public static final String DefaultIP_1 = System.getProperty("instrument.host", "localhost");

	/**
	 * Product names of the instrument models, as the programs take them on their command line.
	 * The model is known by the product name of the application instance.
	 */
	private static final String PRODUCT_BOXER = "IN Cell Analyzer 2000";
	/**
	 * These must match the name given to the constructor character for character, because
	 * _isProduct compares with equals.
	 */
	private static final String PRODUCT_BLINK = "IN Cell Analyzer 6000";
	private static final String PRODUCT_BLUEFIN = "IN Cell Analyzer 6500";
	private static final String PRODUCT_MARK2 = "IN Cell Analyzer 2200";
	private static final String PRODUCT_MAHI = "IN Cell Analyzer 2500";
	private static final String PRODUCT_CELLDIVE = "Cell DIVE";
	private static final String PRODUCT_LYNX = "Cytell Utility";
	private static final String PRODUCT_BEARCUB = "Cytell Analyzer";

	/**
	 * Replaced by every construction, so after two applications are built it holds the second. It
	 * is read only through getInstance.
	 */
	private static BaseApplication s_Instance = null;

	private static boolean s_DevMode = false;
	private static boolean s_TestMode = false;
	private static boolean s_InstSimulated = false;

	private final String m_ApplicationName;
	private final String m_RootPreferenceName;

	/**
	 * @param applicationName the product name, for example "Cell DIVE"
	 * @param rootPreferenceName the root node of the product's user preferences, for example
	 * "cell_dive"
	 */
	public BaseApplication(String applicationName, String rootPreferenceName)
	{
		m_ApplicationName = applicationName;
		m_RootPreferenceName = rootPreferenceName;
		// Locks the class, which is the same monitor that the static synchronized getInstance
		// uses. A thread calling getInstance therefore sees the newly set instance.
		synchronized (BaseApplication.class)
		{
			s_Instance = this;
		}
	}

	public static synchronized BaseApplication getInstance()
	{
		return s_Instance;
	}

	public String getApplicationName()
	{
		return m_ApplicationName;
	}

	public String getRootPreferenceName()
	{
		return m_RootPreferenceName;
	}

	/**
	 * The product's icon: "/images/<product name> icon 64.gif", or the Cytell icons for the
	 * Cytell models, or the fallback application icon when the class path has no such image.
	 */
	public ImageIcon getApplicationIcon()
	{
		String path;
		// isLynx and isBearCub are static and judge the name of the application instance, not of
		// this object.
		if (isLynx())
		{
			path = "/images/cytell_utility_app_32.gif";
		}
		else if (isBearCub())
		{
			path = "/images/cytell_analyzer_app_32.gif";
		}
		else
		{
			// The name enters the path unchanged, spaces included: a name "X" looks for "/images/X
			// icon 64.gif", and a null name looks for "/images/null icon 64.gif".
			path = "/images/" + m_ApplicationName + " icon 64.gif";
		}
		ImageIcon icon = SimpleImageIcon.loadImageIcon(path);
		// A null result means the first image was not found, so the fallback image is tried once.
		if (icon == null)
		{
			icon = SimpleImageIcon.loadImageIcon("/images/app_fallback_icon.gif");
		}
		return icon;
	}

	/**
	 * Opens the log file at logFilePath (rotating the old logs first when Debug is set to) and
	 * writes the application name and the Java system properties to it.
	 */
	public void logProperties(String logFilePath)
	{
		// Called first so that the info lines below are written to the file just opened.
		Debug.logToFile(true, logFilePath);
		Debug.info("Application: " + m_ApplicationName);
		// A TreeMap sorts the keys, so the log lists the properties in alphabetical order.
		// stringPropertyNames covers only entries whose key and value are both strings.
		Map<String, String> props = new TreeMap<String, String>();
		for (String key : System.getProperties().stringPropertyNames())
		{
			props.put(key, System.getProperty(key));
		}
		for (Map.Entry<String, String> entry : props.entrySet())
		{
			Debug.info("Property " + entry.getKey() + " = " + entry.getValue());
		}
	}

	//-- Feature questions: a plain program drives no instrument hardware.

	public boolean isCytell()
	{
		// A null name gives false here, and so isINCell answers true for it.
		return m_ApplicationName != null && m_ApplicationName.contains("Cytell");
	}

	public boolean isINCell()
	{
		// Any name without the tested word counts here, including null.
		return !isCytell();
	}

	public boolean hasPolychroicChanger()
	{
		return false;
	}

	public boolean isConfocal()
	{
		return false;
	}

	public boolean hasLaserAF()
	{
		return false;
	}

	public boolean hasPlateSensor()
	{
		return false;
	}

	public boolean mayHaveGasFlowControl()
	{
		return false;
	}

	public boolean hasPlateHeater()
	{
		return false;
	}

	public boolean usesIncellECStandalone()
	{
		return false;
	}

	/**
	 * Exposure times in seconds with three fixed decimals, committed as Double.
	 */
	public NumberFormatter getExpTimeFormatter()
	{
		// Always three decimals and at least one integer digit: 0.5 shows as "0.500" and 1234.5678
		// as "1234.568". setValueClass makes a whole number commit as a Double rather than the
		// Long that DecimalFormat parses it to.
		NumberFormatter n = new NumberFormatter(new DecimalFormat("###########0.000"));
		n.setValueClass(Double.class);
		return n;
	}

	public String getExpTimeToolTip()
	{
		return "Exposure time in seconds";
	}

	//-- Instrument model questions, from the product name of the application instance.

	public static boolean isBoxer()
	{
		return _isProduct(PRODUCT_BOXER);
	}

	public static boolean isBlink()
	{
		return _isProduct(PRODUCT_BLINK);
	}

	public static boolean isBlueFin()
	{
		return _isProduct(PRODUCT_BLUEFIN);
	}

	public static boolean isMark2()
	{
		return _isProduct(PRODUCT_MARK2);
	}

	public static boolean isMahi()
	{
		return _isProduct(PRODUCT_MAHI);
	}

	public static boolean isCellDive()
	{
		return _isProduct(PRODUCT_CELLDIVE);
	}

	public static boolean isLynx()
	{
		return _isProduct(PRODUCT_LYNX);
	}

	public static boolean isBearCub()
	{
		return _isProduct(PRODUCT_BEARCUB);
	}

	private static boolean _isProduct(String productName)
	{
		// Before any application is constructed the instance is null, so every model question
		// returns false.
		BaseApplication app = getInstance();
		return app != null && productName.equals(app.getApplicationName());
	}

	//-- Modes, set by the application from its command line.

	public static synchronized boolean isDevMode()
	{
		// False until the application sets it. The same holds for the other two modes.
		return s_DevMode;
	}

	protected static synchronized void setDevMode(boolean devMode)
	{
		s_DevMode = devMode;
	}

	public static synchronized boolean isTestMode()
	{
		return s_TestMode;
	}

	protected static synchronized void setTestMode(boolean testMode)
	{
		s_TestMode = testMode;
	}

	/**
	 * True when the application drives the instrument simulator instead of an instrument.
	 */
	public static synchronized boolean isInstSimulated()
	{
		return s_InstSimulated;
	}

	protected static synchronized void setInstSimulated(boolean instSimulated)
	{
		s_InstSimulated = instSimulated;
	}
}
