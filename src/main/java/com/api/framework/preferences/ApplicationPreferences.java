/*
 * Gives each application name one shared preferences object, looked up case-insensitively in two
 * parallel static lists. Each instance reads and writes java.util.prefs nodes under the user root
 * and system root. Most user methods resolve paths relative to the application's user node, which
 * refreshRootUserApplicationPrefs sets. PreferenceNode trees are stored by copying a node's
 * attributes, then each direct child's attributes, into matching sub-nodes. addUserIndexedNode
 * picks the lowest free numeric suffix for a new sibling. Instance methods lock the instance, and
 * getSharedInstance locks the class.
 */
package com.api.framework.preferences;

import com.api.framework.util.Debug;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.prefs.Preferences;

public class ApplicationPreferences {
	private Preferences 			m_UserPreferences    		= null;
	private Preferences 			m_SystemPreferences  		= null;
	/**
	 * The node userRoot/<application name>; it stays null if the name was null.
	 */
	private Preferences 			m_UserAppPreferences 		= null;
	private final String 			m_AppRootPrefName;
	/**
	 * Parallel lists: the name at index i belongs to the instance at index i, and both are
	 * appended together in getSharedInstance.
	 */
	private static Vector<String> 	s_AppNames   = new Vector<String>();
	private static Vector<ApplicationPreferences> s_AppPrefs = new Vector<ApplicationPreferences>();

	/**
	 * Constructor.
	 * 
	 * @param applicationName
	 */
	private ApplicationPreferences(String applicationName) {
		super();

		m_AppRootPrefName = applicationName;
		
		m_UserPreferences   = Preferences.userRoot();
		m_SystemPreferences = Preferences.systemRoot();
		// Runs in the constructor so the application's user node exists before any instance method
		// that relies on it is called.
		refreshRootUserApplicationPrefs();
	}

	/**
	 * Refresh the preferences.
	 */
	public synchronized void refreshRootUserApplicationPrefs() {
		if (m_UserPreferences == null) {
			Debug.warn(this, "refreshRootUserApplicationPrefs() - User Preferences attribute is null!");
		} else {
			if (m_AppRootPrefName != null) {
				// node() creates the node if it does not exist, and sync() then reconciles it with
				// the backing store.
				m_UserAppPreferences = m_UserPreferences.node(m_AppRootPrefName);
				if (m_UserAppPreferences != null) {
					try {
						m_UserAppPreferences.sync();
					} catch (Exception e) {
						Debug.warn(this, "refreshRootUserApplicationPrefs() - Exception syncing prefs", e);
					}
				} else {
					Debug.warn(this, "refreshRootUserApplicationPrefs() - User App Preferences attribute is null!"
							+ " UserPrefs:" + m_UserPreferences
							+ " Userprefs ClassLoader:" + m_UserPreferences.getClass().getClassLoader()
							);
				}
			} else {
				Debug.warn(this, "refreshRootUserApplicationPrefs() - Application Root Preferences Name is null!");
			}
		}
	}

	public static synchronized ApplicationPreferences getSharedInstance(String applicationName) {
		ApplicationPreferences result = null;
		int existingApplicationIndex = -1;

		int elementCount = s_AppNames.size();
		for (int i = 0; i < elementCount; i++) {
			// Case-insensitive, so "MyApp" and "myapp" get the same instance.
			if (s_AppNames.elementAt(i).compareToIgnoreCase(applicationName) == 0) {
				existingApplicationIndex = i;
				break;
			}
		}

		if (existingApplicationIndex != -1) // Application already has preferences
			result = s_AppPrefs.elementAt(existingApplicationIndex);
		else // Create a new ApplicationPref instance
		{
			// If construction throws, neither list changes and the method returns null.
			try {
				result = new ApplicationPreferences(applicationName);
				s_AppNames.add(new String(applicationName));
				s_AppPrefs.add(result);
			} catch (Exception e) {
				Debug.warn(e.toString());
			}
		}

		return (result);
	}

	public synchronized PreferenceNode getUserPreferenceNode(String userPrefsName) {
		Preferences pref = m_UserPreferences.node(m_AppRootPrefName);
		PreferenceNode result = new PreferenceNode();
		result.readPreferences(pref, userPrefsName, true);
		return (result);
	}

	public synchronized Preferences getUserPreferences(String userPrefsName) {
		// Path segments that do not exist are created along the way.
		Preferences result = m_UserPreferences.node(m_AppRootPrefName).node(userPrefsName);
		return (result);
	}

	public synchronized void setUserPreferenceNodeAttributes(PreferenceNode rootNode, String userPrefsName) {
		if (m_UserAppPreferences != null) {
			HashMap attrs;
			Set keys;
			Iterator it;
			String key;
			String value;

			// Keys already present are overwritten, while keys missing from rootNode remain.
			// Entries with a null key or value are skipped because Preferences.put rejects nulls.
			Preferences prefs = m_UserAppPreferences.node(userPrefsName);
			
			attrs = rootNode.getAttributes();
			keys = attrs.keySet();
			it = keys.iterator();
			while (it.hasNext() == true) {
				key = (String) it.next();
				value = (String) attrs.get(key);
				if (key != null && value != null)
					prefs.put(key, value);
			}
		} else {
			Debug.warn(this, "setUserPreferenceNodeAttributes() - User Applications Preferences is null which prevents preferences from setting node attributes."
					+ " PreferenceNode:" + rootNode.getName()
					+ " Path:" + userPrefsName
					);
		}
	}

	public synchronized String addUserIndexedNode(PreferenceNode rootNode, String userPrefsName) {
		String nodeName = null;
		String nodeNameWithIndex = null;
		String actualPref[] = null;
		String parentPath;
		String childName;

		int i;
		int lastSlashIndex;
		int indexes[];
		int count = 0;
		int currentIndex = 1;

		if (m_UserAppPreferences != null) {
			Preferences pref = m_UserAppPreferences;

			// "charts/series" splits into parent "charts" and child "series". A name without a
			// slash searches the application node's own children, and parentPath "/" is then never
			// used as a path.
			lastSlashIndex = userPrefsName.lastIndexOf("/");
			if (lastSlashIndex != -1) {
				parentPath = userPrefsName.substring(0, lastSlashIndex);
				childName = userPrefsName.substring(lastSlashIndex + 1, userPrefsName.length());
				pref = m_UserAppPreferences.node(parentPath);
			} else {
				parentPath = "/";
				childName = userPrefsName;
			}

			String prefMatch = childName + ".";
			int matchLength = prefMatch.length();

			try {
				actualPref = pref.childrenNames();
				// The array is sized for all children, but only the first count slots are filled.
				// The rest stay 0, which never equals a candidate index of 1 or more.
				indexes = new int[actualPref.length];

				for (i = 0; i < actualPref.length; i++) {
					// Children named "series." plus a suffix are counted, and the suffix is parsed
					// as an int. A non-numeric suffix throws, and the catch leaves currentIndex at
					// its initial 1.
					if (actualPref[i].length() > matchLength && actualPref[i].substring(0, matchLength).equals(prefMatch)) {
						indexes[count] = Integer.parseInt(actualPref[i].substring(matchLength, actualPref[i].length()));
						count++;
					}
				}

				if (count > 0) {
					boolean okay;
					// Finds the lowest free index: {1,3} gives 2, {1,2} gives 3. With count
					// indexes, some value in 1..count+1 is always free.
					currentIndex = count + 1;

					// iterate over indexes 1...count and find the first index
					// not in indexes
					for (int n = 1, k; n <= count; n++) {
						okay = false;
						for (k = 0; k < indexes.length && okay == false; k++) {
							if (indexes[k] == n)
								okay = true;
						}
						if (!okay) {
							currentIndex = n;
							break;
						}
					}
				} else
					currentIndex = 1;

			} catch (Exception e) {
				Debug.warn(this, "addUserIndexedNode() - Exception counting child nodes", e);
			}

			// For example, "series.2" becomes "charts/series.2". Only the unprefixed name is
			// stored on rootNode.
			nodeName = prefMatch + currentIndex;
			nodeNameWithIndex = nodeName;
			nodeName = (lastSlashIndex != -1) ? parentPath + "/" + nodeName : nodeName;
			rootNode.setName(nodeNameWithIndex);

			HashMap attrs;
			Set keys;
			Iterator it;
			String key;
			String value;

			Preferences tempUserAppPrefs = m_UserAppPreferences.node(nodeName);
			attrs = rootNode.getAttributes();
			keys = attrs.keySet();
			it = keys.iterator();
			while (it.hasNext() == true) {
				key = (String) it.next();
				value = (String) attrs.get(key);
				if (key != null && value != null)
					tempUserAppPrefs.put(key, value);
			}

			Vector  items;
			int size;
			PreferenceNode item;
			
			items = rootNode.getChildren();
			size = items.size();
			
			// Only direct children are written, each to nodeName/<child name>.
			// setUserPreferenceNodeAttributes copies attributes alone, so grandchildren are not
			// stored.
			for (i = 0; i < size; i++) {
				item = (PreferenceNode)items.elementAt(i);
				setUserPreferenceNodeAttributes(item, nodeName + "/" + item.getName());
			}
		} else {
			Debug.warn(this, "addUserIndexedNode() - User Applications Preferences is null which prevents preferences from adding nodes");
		}
		// This is the full path relative to the application node, or null when that node was never
		// set.
		return (nodeName);
	}

	public synchronized void editUserNode(PreferenceNode rootNode, String userPrefsName) {
		if (m_UserAppPreferences != null) {
			HashMap 	attrs;
			Set 		keys;
			Iterator 	it;
			String 		key;
			String 		value;

			// Works like addUserIndexedNode but writes to the given path without choosing an
			// index.
			Preferences userAppPrefs = m_UserAppPreferences.node(userPrefsName);

			attrs = rootNode.getAttributes();
			keys = attrs.keySet();
			it = keys.iterator();
			while (it.hasNext() == true) {
				key = (String) it.next();
				value = (String) attrs.get(key);
				if (key != null && value != null)
					userAppPrefs.put(key, value);
			}

			Vector 			items;
			PreferenceNode 	item;
			int 			size;
			int 			i;
			
			items = rootNode.getChildren();
			size = items.size();
			for (i = 0; i < size; i++) {
				item = (PreferenceNode)items.elementAt(i);
				setUserPreferenceNodeAttributes(item, userPrefsName + "/" + item.getName());
			}

		} else {
			Debug.warn(this, "editUserNode() - User Applications Preferences is null which prevents preferences from editing nodes");
		}

	}

	public synchronized void setUserIntAttribute(String userPrefsName, String attrName, int value) {
		// These user accessors require refreshRootUserApplicationPrefs to have set the application
		// node. A missing int or float reads as 0.
		Preferences node = m_UserAppPreferences.node(userPrefsName);
		node.putInt(attrName, value);
	}

	public synchronized int getUserIntAttribute(String userPrefsName, String attrName) {
		Preferences node = m_UserAppPreferences.node(userPrefsName);
		return (node.getInt(attrName, 0));
	}

	public synchronized void setUserFloatAttribute(String userPrefsName, String attrName, float value) {
		Preferences node = m_UserAppPreferences.node(userPrefsName);
		node.putFloat(attrName, value);
	}

	public synchronized float getUserFloatAttribute(String userPrefsName, String attrName) {
		Preferences node = m_UserAppPreferences.node(userPrefsName);
		return (node.getFloat(attrName, 0.0f));
	}

	public synchronized void setUserStringAttribute(String userPrefsName, String attrName, String value) {
		Preferences node = m_UserAppPreferences.node(userPrefsName);
		node.put(attrName, value);
	}

	public synchronized void deleteUserAttribute(String userPrefsName, String attrName) {
		Preferences node = m_UserAppPreferences.node(userPrefsName);
		node.remove(attrName);
	}

	public synchronized String getUserStringAttribute(String userPrefsName, String attrName) {
		Preferences node = m_UserAppPreferences.node(userPrefsName);
		// A missing key reads as "", and the overload below treats a stored "" the same as a
		// missing key.
		return (node.get(attrName, ""));
	}

	public synchronized String getUserStringAttribute(String userPrefsName, String attrName, String defValue) {
		String result = getUserStringAttribute(userPrefsName, attrName);
		if (result.equals(""))
			result = defValue;
		return (result);
	}

	public synchronized void setSystemIntAttribute(String prefNodePath, String attrName, int value) {
		// System paths are rebuilt from the system root and the application name on every call,
		// rather than from a cached node.
		Preferences prefNode = m_SystemPreferences.node(m_AppRootPrefName).node(prefNodePath);
		prefNode.putInt(attrName, value);
	}

	public synchronized int getSystemIntAttribute(String prefNodePath, String attrName) {
		Preferences prefNode = m_SystemPreferences.node(m_AppRootPrefName).node(prefNodePath);
		return (prefNode.getInt(attrName, 0));
	}

	public synchronized void setSystemFloatAttribute(String prefNodePath, String attrName, float value) {
		Preferences prefNode = m_SystemPreferences.node(m_AppRootPrefName).node(prefNodePath);
		prefNode.putFloat(attrName, value);
	}

	public synchronized float getSystemFloatAttribute(String prefNodePath, String attrName) {
		Preferences prefNode = m_SystemPreferences.node(m_AppRootPrefName).node(prefNodePath);
		return (prefNode.getFloat(attrName, 0.0f));
	}

	public synchronized void setSystemStringAttribute(String prefNodePath, String attrName, String value) {
		Preferences prefNode = m_UserPreferences.node(m_AppRootPrefName).node(prefNodePath);
		prefNode.put(attrName, value);
	}

	public synchronized String getSystemStringAttribute(String prefNodePath, String attrName) {
		Preferences prefNode = m_UserPreferences.node(m_AppRootPrefName).node(prefNodePath);
		return (prefNode.get(attrName, ""));
	}

}
