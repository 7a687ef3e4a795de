/*
 * Immutable holder of one heat map type's five settings; toString returns the display name, so a
 * list or combo box can show the entry directly.
 */
package com.api.applications.boxer.config;

/**
 * One heat map type of the data review: the name the list shows, the image meta data key it
 * maps (for types that are not built in), whether it colours a value range ("Spectrum") or marks
 * discrete values ("Marker"), the format of its values and its colour map's name.
 */
public class HeatMapConfigEntry
{
	private final String m_DisplayName;
	private final String m_Key;
	private final String m_Type;
	private final String m_Format;
	private final String m_ColorMap;

	/**
	 * No value is checked here; the list reader supplies empty strings for absent attributes and
	 * "%.2f" for an absent format.
	 */
	public HeatMapConfigEntry(String displayName, String key, String type, String format, String colorMap)
	{
		m_DisplayName = displayName;
		m_Key = key;
		m_Type = type;
		m_Format = format;
		m_ColorMap = colorMap;
	}

	public String getDisplayName()
	{
		return m_DisplayName;
	}

	public String getKey()
	{
		return m_Key;
	}

	public String getType()
	{
		return m_Type;
	}

	public String getFormat()
	{
		return m_Format;
	}

	public String getColorMap()
	{
		return m_ColorMap;
	}

	@Override
	public String toString()
	{
		return m_DisplayName;
	}
}
