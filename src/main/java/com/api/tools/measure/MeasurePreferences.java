/*
 * Reads and writes string settings in per-user java.util.prefs nodes below the node for this
 * package.
 */
package com.api.tools.measure;

import java.util.prefs.Preferences;

/**
 * The measuring settings kept for the user between runs (java.util.prefs user nodes under
 * this package's node).
 */
public class MeasurePreferences
{
	private final Preferences m_Root = Preferences.userNodeForPackage(MeasurePreferences.class);

	/** The stored value of attribute in node, or null when none is stored. */
	public String getUserPreferenceAttribute(String node, String attribute)
	{
		// node is a path relative to the package node, and Preferences.node creates that node when
		// it is missing, even for a read.
		return m_Root.node(node).get(attribute, null);
	}

	/** Stores value as attribute of node; null removes it. */
	public void setUserPreferenceAttribute(String node, String attribute, String value)
	{
		if (value == null) {
			m_Root.node(node).remove(attribute);
		} else {
			m_Root.node(node).put(attribute, value);
		}
	}
}
