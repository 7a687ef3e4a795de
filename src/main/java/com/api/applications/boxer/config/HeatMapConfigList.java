/*
 * Parses the heat-map file once in the constructor into an ordered list of entries. The static
 * lookup searches the list held by the shared configuration engine, not this instance.
 */
package com.api.applications.boxer.config;

import com.api.framework.util.Debug;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The heat map types of the data review, read from the heat-map configuration file: one
 * heat_map element per type with the attributes display_name, key, type, format and color_map.
 * A type without a format shows its values with "%.2f".
 */
public class HeatMapConfigList
{
	private final List<HeatMapConfigEntry> m_Entries = new ArrayList<HeatMapConfigEntry>();

	/**
	 * Reads the file; one that cannot be read is logged and gives an empty list.
	 */
	public HeatMapConfigList(File file)
	{
		try
		{
			// Parsing finishes before the loop, so a file that is unreadable or malformed adds no
			// entries at all.
			NodeList maps = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("heat_map");
			for (int i = 0; i < maps.getLength(); i++)
			{
				Element e = (Element) maps.item(i);
				// getAttribute returns an empty string for an absent attribute, and that is what
				// the default below tests for.
				String format = e.getAttribute("format");
				m_Entries.add(new HeatMapConfigEntry(e.getAttribute("display_name"), e.getAttribute("key"), e.getAttribute("type"),
						format.isEmpty() ? "%.2f" : format, e.getAttribute("color_map")));
			}
		}
		catch (Exception e)
		{
			Debug.warn("Failed to read the heat map configuration " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * The types in file order.
	 */
	public List<HeatMapConfigEntry> getHeatMapConfig()
	{
		// The internal list itself is returned, so a caller's changes show in every later call.
		return m_Entries;
	}

	/**
	 * The configured type with that display name, or null.
	 */
	public static HeatMapConfigEntry getInfo(String displayName)
	{
		for (HeatMapConfigEntry entry : BoxerConfigEngine.getSharedInstance().getHeatMapConfigInfo().getHeatMapConfig())
		{
			// The match is exact and case-sensitive. With duplicate names the first in file order
			// wins, and a null name gives null.
			if (entry.getDisplayName().equals(displayName))
				return entry;
		}
		return null;
	}
}
