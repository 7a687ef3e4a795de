/*
 * Keeps two lists of defined wavelengths. One is read from an application-wide XML file and
 * filtered to the excitation and emission filters the scanner reports; the other is read from and
 * written back to a per-user XML file. The constructor snapshots the scanner's filter and
 * polychroic names once, and the user-list loader, the validity check and the name checks all test
 * against that snapshot, while the system-list loader asks the scanner again at call time. Lookups
 * by name search both lists, and save, delete and rename all go through that lookup. Each save or
 * delete of a user wavelength notifies LocalWavelengthDefinitionEvents listeners and then rewrites
 * the per-user file.
 */
package com.api.applications.boxer.config;

import com.api.applications.boxer.data.xml.XmlWriter;
import com.api.applications.boxer.events.LclWavelengthDefinitionEvent;
import com.api.applications.boxer.events.LclWavelengthDefinitionListener;
import com.api.applications.boxer.events.LocalEventNotifier;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.DefinedWavelengthBase;
import com.api.icsconnector.data.SystemDefinedWavelength;
import com.api.icsconnector.data.UserDefinedWavelength;
import com.api.icsconnector.hardware.ICFilter;
import com.api.icsconnector.hardware.ICFilterWheel;
import com.api.icsconnector.hardware.ICPolychroicMirror;
import com.api.icsconnector.hardware.ICPolychroicMirrorList;
import com.api.icsconnector.hardware.ICScanner;
import com.api.iwl.util.XmlDom;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class DefinedWavelengthConfigInfo
{
	/*** Constants */
	private static final String WAVELENGTH_TAG = "wavelength";
	/**
	 * Child tags of each wavelength element in the application file; these and WAVELENGTH_TAG are
	 * matched ignoring case.
	 */
	private static final String WAVELENGTH_NAME_TAG = "wavelength_name";
	private static final String EX_FILTER_NAME_TAG = "ex_filter_name";
	private static final String EM_FILTER_NAME_TAG = "em_filter_name";
	private static final String POLYCHROIC_TAG = "polychroic";
	private static final String LASER_POWER_TAG = "laser_power";
	private static final String CONFOCAL_TAG = "confocal";
	private static final String SLIT_ROWS_TAG = "slit_rows";
	
	/**
	 * Return codes of saveUserDefinedWavelength; RET_VAL_OK is also returned when the name is null
	 * or empty and nothing is saved.
	 */
	public static final int RET_VAL_OK = 0;
	public static final int RET_VAL_SYSTEM_WAVELENGTH = 1;
	public static final int RET_VAL_SYSTEM_NAME = 2;
	
	/**
	 * Both lists are created once in the constructor and afterwards only cleared and refilled, so
	 * references handed out by the getters stay live.
	 */
	private List<UserDefinedWavelength> m_UserDefinedWavelengthList = null;
	private List<SystemDefinedWavelength> m_SystemDefinedWavelengthList = null;

	
	/*** Internal Events */
	// NOTE: event types are defined in LclWavelengthDefinitionEvent class
	public LocalEventNotifier<LclWavelengthDefinitionEvent, LclWavelengthDefinitionListener> LocalWavelengthDefinitionEvents = new LocalEventNotifier<LclWavelengthDefinitionEvent, LclWavelengthDefinitionListener>(
	    LclWavelengthDefinitionListener.class);

	/*** Scanner At Hand */
	private final ICScanner m_ICScanner;

	/*** Scanner Resource */
	private final ICFilterWheel m_ExFilterWheel;
	private final ICFilterWheel m_EmFilterWheel;
	private final ICPolychroicMirrorList m_ICPolychroicMirrorList;
	
	/**
	 * Filter names taken once in the constructor; the _is...Exist checks compare against these
	 * with exact, case-sensitive equals.
	 */
	private final String[] m_ExFilterNameList;
	private final String[] m_EmFilterNameList;
	/**
	 * Not final because it is set only when the scanner has a polychroic mirror list; otherwise it
	 * stays null and no polychroic name counts as existing.
	 */
	private String[] m_PolychroicNameList;
	
	/*** Ctor */
	public DefinedWavelengthConfigInfo()
	{
		m_UserDefinedWavelengthList = new ArrayList<UserDefinedWavelength>();
		m_SystemDefinedWavelengthList = new ArrayList<SystemDefinedWavelength>();

		// All hardware references come from the shared scanner instance, so its filter set must be
		// available when this constructor runs.
		m_ICScanner = ICScanner.getSharedInstance();
		m_EmFilterWheel = m_ICScanner.getFilterSet().getEmFilterWheel();
		m_ExFilterWheel = m_ICScanner.getFilterSet().getExFilterWheel();
		m_ICPolychroicMirrorList = m_ICScanner.getICPolychroicMirrorList();
		
		List<String> emFilterNameList = new ArrayList<String>();
		for (int i = 0; i < m_EmFilterWheel.getNumberOfFilters(); i++)
		{
			ICFilter filter = m_EmFilterWheel.getFilterAt(i);
			// Brightfield is left out, so a wavelength using it as EM filter fails
			// _isEmFilterNameExist: loadUserDefinedWavelengths drops it and wavelengthIsValid
			// rejects it.
			if (!filter.getFilterName().equals("Brightfield"))
			{
				emFilterNameList.add(filter.getFilterName());
			}
		}
		m_EmFilterNameList = emFilterNameList.toArray(new String[0]);
		
		List<String> exFilterNameList = new ArrayList<String>();
		// Unlike the emission list, every excitation filter is kept.
		for (int i = 0; i < m_ExFilterWheel.getNumberOfFilters(); i++)
		{
			ICFilter filter = m_ExFilterWheel.getFilterAt(i);
			exFilterNameList.add(filter.getFilterName());
		}
		m_ExFilterNameList = exFilterNameList.toArray(new String[0]);

		if (m_ICPolychroicMirrorList != null)
		{
			Vector<ICPolychroicMirror> polychroicList = m_ICPolychroicMirrorList.getPolychroicMirrorList();
			// The array length equals the mirror count, and index i holds the displayed name of
			// the i-th mirror.
			m_PolychroicNameList = new String[polychroicList.size()];
			for (int i = 0; i < polychroicList.size(); i++)
			{
				ICPolychroicMirror polychroic = polychroicList.elementAt(i);
				m_PolychroicNameList[i] = polychroic.getDisplayedName();
			}
		}
	}

	/*** Property Accessor */
	public String[] getExFilterNameList()
	{
		// Returns the internal array itself, so a caller writing into it changes what the filter
		// checks accept; the same holds for the two getters below.
		return m_ExFilterNameList;
	}

	public String[] getEmFilterNameList()
	{
		return m_EmFilterNameList;
	}
	
	public String[] getPolychroicNameList()
	{
		return m_PolychroicNameList;
	}

	/*** Interface */
	public void reloadDefinedWavelengthList()
	{
        // Sends only a WDE_RELOAD event; neither list is reread by this method.
        LclWavelengthDefinitionEvent event =
            new LclWavelengthDefinitionEvent(LclWavelengthDefinitionEvent.WDE_RELOAD);
        LocalWavelengthDefinitionEvents.notifyListeners(event);
	}
	
	public void loadSystemDefinedWavelengths()
	{
		File file = new File(PreferenceConfigInfo.getSharedInstance().getApplicationWavelengthManagerFilePath());
		// A missing file leaves the system list as it was and only reports a warning.
		if (!file.exists())
		{
			final String msg = "Warning: Application defined wavelength file not found: " + file.getAbsolutePath();
			Debug.warn(msg);
			
			// Wait for the main window to be ready
			// then, display the message on status bar
			Timer t = new Timer();
			// The window may not exist yet at startup, so the task checks every 100 ms, starting
			// after 100 ms, and cancels itself right after the status is shown; until the window
			// is ready it keeps polling.
			t.schedule(new TimerTask()
			{
				public void run()
				{
					if( BoxerAppWindow.isReady() )
					{
						BoxerAppWindow.getSharedInstance().displayStatus(msg);
						cancel();
					}
				}
			}, 100, 100);
		}
		else
		{
			// The parser always returns a list, possibly empty; an empty result leaves the
			// previous system list untouched because the clear below runs only when at least one
			// wavelength was parsed.
			List<SystemDefinedWavelength> wavelengthList = _parseWavelengthManagerFile(file.getAbsolutePath());
			if (wavelengthList != null && wavelengthList.size() > 0)
			{
				// These names are asked from the scanner at call time rather than taken from the
				// arrays built in the constructor.
				List<String> emFilterNameList = ICScanner.getSharedInstance().getEmFilterNameList();
				List<String> exFilterNameList = ICScanner.getSharedInstance().getExFilterNameList();
				m_SystemDefinedWavelengthList.clear();
				// Keep only wavelengths whose EX/EM filters are valid for the current scanner
				for (SystemDefinedWavelength wavelength : wavelengthList)
				{
					if (exFilterNameList.contains(wavelength.getExFilterName())
							&& emFilterNameList.contains(wavelength.getEmFilterName()))
					{
						// Duplicates, as judged by SystemDefinedWavelength's equals, are skipped,
						// so the first occurrence in the file wins.
						if (!m_SystemDefinedWavelengthList.contains(wavelength))
						{
							m_SystemDefinedWavelengthList.add(wavelength);
						}
					}
				}
			}
		}
	}

	public void loadUserDefinedWavelengths()
	{
		try
		{
			// Everything below sits in one try block; any failure, including an XML parse error,
			// only prints a stack trace.
			File file = new File(PreferenceConfigInfo.getSharedInstance().getUserWavelengthManagerFilePath());
			if (!file.exists())
			{
				Debug.info("User defined wavelength file not found: " + file.getAbsolutePath());
				
				// Poll until the main window is ready
				Timer t = new Timer();
				t.schedule(new TimerTask()
				{
					public void run()
					{
						if( BoxerAppWindow.isReady() )
						{
							cancel();
						}
					}
				}, 100, 100);
			}
			else
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities or DTDs
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(file);

				// Clearing happens only once the file is parsed, so a malformed or unreadable file
				// keeps the previous list, and the next save does not lose it.
				m_UserDefinedWavelengthList.clear();

				XPathFactory xPathfactory = XPathFactory.newInstance();
				XPath xpath = xPathfactory.newXPath();
				// Matches UserDefinedWavelength elements at any depth, in document order.
				XPathExpression expr = xpath.compile("//UserDefinedWavelength");
				
				NodeList nodeList = (NodeList)expr.evaluate(document, XPathConstants.NODESET);
				if( nodeList != null )
				{
					for(int i = 0; i < nodeList.getLength(); i++ )
					{
						Node node = nodeList.item(i);
						
						expr = xpath.compile("@Name");
						// An absent attribute evaluates to an empty string, not null, so the blank
						// checks below are what detect a missing Polychroic or LaserPower value.
						String name = (String)expr.evaluate(node, XPathConstants.STRING);
						expr = xpath.compile("@ExFilter");
						String exFilterName = (String)expr.evaluate(node, XPathConstants.STRING);						
						expr = xpath.compile("@EmFilter");
						String emFilterName = (String)expr.evaluate(node, XPathConstants.STRING);						
						expr = xpath.compile("@LaserPower");
						String laserPower = (String)expr.evaluate(node, XPathConstants.STRING);						
						expr = xpath.compile("@Polychroic");
						String validPolychroic = (String)expr.evaluate(node, XPathConstants.STRING);						
						
						
						// Entries whose EX or EM filter is not in the constructor's snapshot are
						// dropped without a message, and since the save writes only this list,
						// they are also absent from the next file write.
						if (_isExFilterNameExist(exFilterName) && _isEmFilterNameExist(emFilterName))
						{
							UserDefinedWavelength wavelength = new UserDefinedWavelength(name, exFilterName, emFilterName);
							// The attribute is passed as one string; the save writes the
							// polychroics joined with commas, so for example QUAD1,QUAD2 comes
							// back here as that same string.
							if (validPolychroic != null && !validPolychroic.trim().isEmpty())
							{
								wavelength.setPolychroics(validPolychroic);
							}
							if (laserPower != null && !laserPower.trim().isEmpty())
							{
								try
								{
									// The text is not trimmed here, so " 50" fails to parse; the
									// wavelength is still added, keeping whatever laser power its
									// constructor gave it.
									int powerPct = Integer.parseInt(laserPower);
									wavelength.setLaserPower_pct(powerPct);
								}
								catch(Exception exception)
								{
									Debug.warn(this, "Failed to parse user defined wavelength laser power: " + laserPower + " : " + exception.getMessage());
								}
							}
							m_UserDefinedWavelengthList.add(wavelength);
						}
					}
				}
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
    public List<DefinedWavelengthBase> getDefinedWavelengthList()
	{
		// Returns a new list, system entries first and user entries after, so changing it leaves
		// the stored lists unchanged, though the wavelength objects are shared.
		List<DefinedWavelengthBase> wavelengthList = new ArrayList<DefinedWavelengthBase>(m_SystemDefinedWavelengthList);
		wavelengthList.addAll(m_UserDefinedWavelengthList);
		return wavelengthList;
	}

	public List<UserDefinedWavelength> getUserDefinedWavelengthList()
	{
		// The live internal list; adding to it directly sends no event and does not write the
		// file.
		return m_UserDefinedWavelengthList;
	}
	
	public List<SystemDefinedWavelength> getSystemDefinedWavelengthList()
	{
		return m_SystemDefinedWavelengthList;
	}
	
	private List<SystemDefinedWavelength> _parseWavelengthManagerFile(String filePath)
	{
		// Failures are logged, never thrown, and the list returned holds every wavelength
		// completed before an error.
		final List<SystemDefinedWavelength> wavelengthList = new ArrayList<SystemDefinedWavelength>();
		final XmlDom domParser = new XmlDom();
		try {
			Debug.info(this, "Parsing configuration file: " + filePath);
			domParser.parseFile(filePath); 
			Node rootNode = domParser.getRootNode();
			NodeList wavelengthNodeList = rootNode.getChildNodes();
			for (int i = 0; i < wavelengthNodeList.getLength(); i++) {
				Node node = wavelengthNodeList.item(i);
				// Only direct children of the root element are scanned; other nodes, such as
				// whitespace text, fail the name test and are skipped.
				if (node != null && node.getNodeName().equalsIgnoreCase(WAVELENGTH_TAG)) {
					// A wavelength element is added even when some child tags are missing, leaving
					// those properties at the object's defaults; the caller's filter-name check
					// then decides whether it is kept.
					SystemDefinedWavelength wavelength = new SystemDefinedWavelength();
					NodeList childNodeList = node.getChildNodes();
					for (int j = 0; j < childNodeList.getLength(); j++) {
						Node childNode = childNodeList.item(j);
						if ((childNode.getNodeName() != null) && childNode.getNodeName().equalsIgnoreCase(WAVELENGTH_NAME_TAG)) {
							// Only the first child node is read as the value, and it is trimmed
							// before use.
							Text t = (Text) childNode.getFirstChild();
							if (t != null) {
								String name = t.getData();
								if (name != null) {
									wavelength.setName(name.trim());
								}
							}
						} else if ((childNode.getNodeName() != null) && childNode.getNodeName().equalsIgnoreCase(EX_FILTER_NAME_TAG)) {
							Text t = (Text) childNode.getFirstChild();
							if (t != null) {
								String name = t.getData();
								if (name != null) {
									wavelength.setExFilterName(name.trim());
								}
							}
						} else if ((childNode.getNodeName() != null) && childNode.getNodeName().equalsIgnoreCase(EM_FILTER_NAME_TAG)) {
							Text t = (Text) childNode.getFirstChild();
							if (t != null) {
								String name = t.getData();
								if (name != null) {
									wavelength.setEmFilterName(name.trim());
								}
							}
						} else if ((childNode.getNodeName() != null) && childNode.getNodeName().equalsIgnoreCase(POLYCHROIC_TAG)) {
							Text t = (Text) childNode.getFirstChild();
							if (t != null) {
								String polyName = t.getData();
								// Blank polychroic text is ignored rather than stored; the laser
								// power and slit rows branches below do the same for blank
								// numbers.
								if (polyName != null && !polyName.trim().equals(""))
								{
									wavelength.setPolychroics(polyName.trim());
								}
							}
						} else if ((childNode.getNodeName() != null) && childNode.getNodeName().equalsIgnoreCase(LASER_POWER_TAG)) {
							Text t = (Text) childNode.getFirstChild();
							if (t != null) {
								String laserPowerString = t.getData();
								if (laserPowerString != null && !laserPowerString.trim().equals(""))
								{
									try
									{
										// A non-numeric value only logs a warning; the wavelength
										// is still added with its other values.
										int laserPower = Integer.parseInt(laserPowerString.trim());
										wavelength.setLaserPower_pct(laserPower);
									}
									catch(Exception exception)
									{
										Debug.warn(this, "Failed to parse laser power value " + laserPowerString);
									}
								}
							}
						} else if ((childNode.getNodeName() != null) && childNode.getNodeName().equalsIgnoreCase(SLIT_ROWS_TAG)) {
							Text t = (Text) childNode.getFirstChild();
							if (t != null) {
								String slitRowsString = t.getData();
								if (slitRowsString != null && !slitRowsString.trim().equals(""))
								{
									try
									{
										int slitRows = Integer.parseInt(slitRowsString.trim());
										wavelength.setSlitRows(slitRows);
									}
									catch(Exception exception)
									{
										Debug.warn(this, "Failed to parse slit rows value " + slitRowsString);
									}
								}
							}
						} else if ((childNode.getNodeName() != null) && childNode.getNodeName().equalsIgnoreCase(CONFOCAL_TAG)) {
							Text t = (Text) childNode.getFirstChild();
							if (t != null) {
								String confocalString = t.getData();
								if (confocalString != null && !confocalString.trim().equals(""))
								{
									try
									{
										// Any text other than true, in any letter case, gives
										// false, since Boolean.parseBoolean does not throw.
										boolean confocal = Boolean.parseBoolean(confocalString.trim());
										wavelength.setConfocal(confocal);
									}
									catch(Exception exception)
									{
										Debug.warn(this, "Failed to parse confocal value " + confocalString);
									}
								}
							}
						}
					}
					wavelengthList.add(wavelength);
				}
			}
		} catch (Exception exception) {
			Debug.warn("Failed to parse '" + filePath + "' file : ", exception);
		}
		return wavelengthList;
	}
	
	public void showInfo()
	{
		// Prints only the user list; system wavelengths are not shown.
		if (m_UserDefinedWavelengthList != null)
		{
			System.out.println("------- User Defined Wavelengths -------");
			for (DefinedWavelengthBase userDefinedWavelength : m_UserDefinedWavelengthList)
			{
				userDefinedWavelength.showInfo();
				System.out.println();
			}
		}
	}

	/**
	 * Get defined wavelength (system or user) by name
	 * @param name
	 * @return
	 */
	public DefinedWavelengthBase getDefinedWavelengthByName(String name)
	{
		DefinedWavelengthBase definedWavelength = null;
		
		// check user defined wavelength
		for (UserDefinedWavelength wavelength : m_UserDefinedWavelengthList)
		{
			// Matching ignores case; a null name matches nothing, so the method then returns null.
			if (wavelength.getName().equalsIgnoreCase(name))
			{
				definedWavelength = wavelength;
				break;
			}
		}
		
		// check system wavelength list; a match here takes precedence
		for (SystemDefinedWavelength wavelength : m_SystemDefinedWavelengthList)
		{
			// This search runs after the user search and overwrites its result, so with a user
			// DAPI and a system dapi the system one is returned, and callers never get a user
			// wavelength that shares a name with a system one.
			if (wavelength.getName().equalsIgnoreCase(name))
			{
				definedWavelength = wavelength;
				break;
			}
		}
		
		return definedWavelength;
	}
	
	public DefinedWavelengthBase getDefinedWavelengthByExFilterName(String exFilterName, ICPolychroicMirror polychroic)
	{
		// Only on these platforms and only when a mirror is given, FITC is mapped by mirror: QUAD1
		// gives FITC_511, any other mirror gives FITC_525.
		if ((BaseApplication.isMark2() || BaseApplication.isMahi() || BaseApplication.isCellDive()) &&  (polychroic != null))
		{
			if(exFilterName.equals("FITC"))
			{
				if(polychroic.getDisplayedName().equals("QUAD1"))
				{
					exFilterName = "FITC_511";
				}
				else
				{
					exFilterName = "FITC_525";
				}
			}
		}
		
		// The excitation filter name is used as a wavelength name, so this finds a wavelength only
		// when one is named after its filter.
		return getDefinedWavelengthByName(exFilterName);
	}
	

	
	/**
	 * Save a wavelength into defined wavelength list
	 * included saving the new defined wavelengths into Preference
	 * 
	 * @param name
	 *            Name of the wavelength.
	 * @param exFilterName
	 *            Name of the excitation filter.
	 * @param emFilterName
	 *            Name of the emission filter.
	 * @param polychroic
	 *            Polychroic of the wavelength.
	 * @param laserPower
	 *            Laser power in percent.
	 * 
	 * @return RET_VAL_OK: successfully saved (or nothing to save),
	 *         RET_VAL_SYSTEM_WAVELENGTH: an identical system defined wavelength exists,
	 *         RET_VAL_SYSTEM_NAME: a different system defined wavelength has the same name.
	 */
	public int saveUserDefinedWavelength(String name, String exFilterName, String emFilterName, String polychroic, int laserPower)
	{
		int ret = RET_VAL_OK;
		
		// A null or empty name skips all work and still returns RET_VAL_OK.
		if (name != null && !name.equals(""))
		{
			DefinedWavelengthBase existingWavelength = getDefinedWavelengthByName(name);
			if (existingWavelength != null)
			{
				// Because getDefinedWavelengthByName prefers system entries, this branch is
				// reached only when no system wavelength has the name.
				if (existingWavelength instanceof UserDefinedWavelength)
				{
					// If it's a user defined wavelength, overwrite the one with the same name
					existingWavelength.setExFilterName(exFilterName);
					existingWavelength.setEmFilterName(emFilterName);
					existingWavelength.setPolychroics(polychroic);
					existingWavelength.setLaserPower_pct(laserPower);
					
			        LclWavelengthDefinitionEvent event =
			                    new LclWavelengthDefinitionEvent(LclWavelengthDefinitionEvent.WDE_DEFINED_WAVELENGTH_MODIFIED, existingWavelength);
			         // Listeners are notified before the file is written.
			         LocalWavelengthDefinitionEvents.notifyListeners(event);
			       
					_saveUserDefinedWavelengthsIntoPreference();
				}
				else
				{
					// If it's a system defined wavelength with the same filters and polychroic as the input, report it as such;
					// otherwise, report a name conflict.
					if (existingWavelength.getExFilterName().equals(exFilterName))
					{
						if (existingWavelength.getEmFilterName().equals(emFilterName))
						{
							// Polychroics match when both are null or both are equal. For example,
							// a system Cy5 with Cy5/Cy5 filters and no polychroic, saved again
							// with the same filters and null, gives RET_VAL_SYSTEM_WAVELENGTH;
							// saved with QUAD1 instead, it gives RET_VAL_SYSTEM_NAME.
							if ((existingWavelength.getSelectedPolychroic() != null && existingWavelength.getSelectedPolychroic().equals(polychroic)) ||
									(existingWavelength.getSelectedPolychroic() == null && polychroic == null))
							{
								ret = RET_VAL_SYSTEM_WAVELENGTH;
							}
							else
							{
								ret = RET_VAL_SYSTEM_NAME;
							}
						}
						else
						{
							ret = RET_VAL_SYSTEM_NAME;
						}
					}
					else
					{
						ret = RET_VAL_SYSTEM_NAME;
					}
				}
			}
			else
			{
				// New names are appended to the end of the user list, which is also the order they
				// are written to the file.
				DefinedWavelengthBase newWavelength = new UserDefinedWavelength(
						name, exFilterName, emFilterName);
				newWavelength.setPolychroics(polychroic);
				newWavelength.setLaserPower_pct(laserPower);
				m_UserDefinedWavelengthList.add((UserDefinedWavelength)newWavelength);
				
		        LclWavelengthDefinitionEvent event =
		                new LclWavelengthDefinitionEvent(LclWavelengthDefinitionEvent.WDE_DEFINED_WAVELENGTH_CREATED, newWavelength);
		        LocalWavelengthDefinitionEvents.notifyListeners(event);
		        
				_saveUserDefinedWavelengthsIntoPreference();
			}
		}
		
		return ret;
	}
	
	
	public void deleteUserDefinedWavelength(String name)
	{
		if (name != null && !name.equals(""))
		{
			// A name held by a system wavelength resolves to that wavelength, so nothing is
			// removed even if a user wavelength has the same name.
			DefinedWavelengthBase itemToRemove = getDefinedWavelengthByName(name);
			if ((itemToRemove != null) 
					&& (itemToRemove instanceof UserDefinedWavelength))
			{
				m_UserDefinedWavelengthList.remove(itemToRemove);
				
		        LclWavelengthDefinitionEvent event =
		            new LclWavelengthDefinitionEvent(LclWavelengthDefinitionEvent.WDE_DEFINED_WAVELENGTH_DELETED, itemToRemove);
		         LocalWavelengthDefinitionEvents.notifyListeners(event);
				_saveUserDefinedWavelengthsIntoPreference();
			}
		}
	}
	
	public void renameUserDefinedWavelength(String oldName, String newName)
	{
		if ((oldName != null && !oldName.equals("")) && (newName != null && !newName.equals("")))
		{
			DefinedWavelengthBase itemToRemove = getDefinedWavelengthByName(oldName);
			// instanceof is false for null, so an unknown old name does nothing.
			if (itemToRemove instanceof UserDefinedWavelength)
			{
				// Any wavelength already using the new name, system or user and in any letter
				// case, blocks the rename without a message.
				DefinedWavelengthBase checkIfNameExistWavelength = getDefinedWavelengthByName(newName);
				if (checkIfNameExistWavelength != null)
				{
					// Name already in use
					return;
				}
				
				// Only the event carries the change: the copy gets the new name, while the stored
				// list and the user file are left as they are by this method.
				DefinedWavelengthBase newItem = itemToRemove.copy();
				newItem.setName(newName);
				
				LclWavelengthDefinitionEvent event =
					new LclWavelengthDefinitionEvent(LclWavelengthDefinitionEvent.WDE_DEFINED_WAVELENGTH_RENAMED, itemToRemove, newItem);
				LocalWavelengthDefinitionEvents.notifyListeners(event);
			}
		}
	}
	
	private void _saveUserDefinedWavelengthsIntoPreference()
	{
		XmlWriter writer = new XmlWriter();
		
		// Writes one element per user wavelength, in list order, under a UserDefinedWavelengths
		// root, using the element and attribute names the loader's queries read.
		writer.element("UserDefinedWavelengths");
		
		for (DefinedWavelengthBase wavelength : m_UserDefinedWavelengthList)
		{
			writer.element("UserDefinedWavelength")
				.attribute("Name", wavelength.getName())
				.attribute("ExFilter", wavelength.getExFilterName())
				.attribute("EmFilter", wavelength.getEmFilterName());
			if (wavelength.getPolychroics().size() > 0)
			{
				writer.attribute("Polychroic", StringUtils.join(wavelength.getPolychroics().iterator(), ","));
			}

			// A negative laser power is left out, so on the next load no laser power is set for
			// that wavelength.
			if (wavelength.getLaserPower_pct() >= 0)
			{
				writer.attribute("LaserPower", String.valueOf(wavelength.getLaserPower_pct()));
			}
			writer.end();
		}
		
		writer.end();
		
		// The whole file is rewritten from the list on every call.
		writer.write(new File(PreferenceConfigInfo.getSharedInstance().getUserWavelengthManagerFilePath()));
	}

	private boolean _isEmFilterNameExist(String emFilterName)
	{
		boolean exist = false;
		// Exact, case-sensitive comparison; a null or empty array means no name exists, and the
		// two checks below work the same way.
		if (m_EmFilterNameList != null && m_EmFilterNameList.length > 0)
		{
			for (int i = 0; i < m_EmFilterNameList.length; i++)
			{
				if (m_EmFilterNameList[i].equals(emFilterName))
				{
					exist = true;
					break;
				}
			}
		}
		return exist;
	}
	
	private boolean _isExFilterNameExist(String exFilterName)
	{
		boolean exist = false;
		if (m_ExFilterNameList != null && m_ExFilterNameList.length > 0)
		{
			for (int i = 0; i < m_ExFilterNameList.length; i++)
			{
				if (m_ExFilterNameList[i].equals(exFilterName))
				{
					exist = true;
					break;
				}
			}
		}
		return exist;
	}
	
	private boolean _isPolychroicNameExist(String polyName)
	{
		boolean exist = false;
		if (m_PolychroicNameList != null && m_PolychroicNameList.length > 0)
		{
			for (int i = 0; i < m_PolychroicNameList.length; i++)
			{
				if (m_PolychroicNameList[i].equals(polyName))
				{
					exist = true;
					break;
				}
			}
		}
		return exist;
	}
	
	/**
	 * Checks run in the order EX, EM, polychroic and stop at the first failure with a warning; a
	 * null selected polychroic is not checked and passes.
	 */
	public boolean wavelengthIsValid(DefinedWavelengthBase wavelength)
	{

		// check ex filter
		if (!_isExFilterNameExist(wavelength.getExFilterName()))
		{
			Debug.warn(this, "The EX filter (" + wavelength.getExFilterName() + ") in user defined wavelength ("
					+ wavelength.getName() + ") doesn't exist in current scanner.");
			return false;
		}
		
		// check em filter				
		if (!_isEmFilterNameExist(wavelength.getEmFilterName()))
		{
			Debug.warn(this, "The EM filter (" + wavelength.getEmFilterName() + ") in user defined wavelength ("
					+ wavelength.getName() + ") doesn't exist in current scanner.");
			return false;
		}

		// check polychroic
		String polychroicName = wavelength.getSelectedPolychroic();
		if (polychroicName != null)
		{
			if (!_isPolychroicNameExist(polychroicName))
			{
				Debug.warn(this, "The polychroic (" + polychroicName + ") in user defined wavelength ("
						+ wavelength.getName() + ") doesn't exist in current scanner.");
				return false;
			}
		}
		
		return true;
	}
}
