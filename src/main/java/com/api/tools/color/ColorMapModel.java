/*
 * Holds an unchangeable color table: the constructor and getColorMap both clone the array, so
 * neither the caller's array nor a returned copy can change the model. The static helpers unpack
 * one channel from an entry of any packed table.
 */
package com.api.tools.color;

/**
 * A named color map: 256 colors, packed as 0xRRGGBB, indexed by display level. The display name
 * is the name of the map in the manager; the name tells apart the copies of one map made for
 * single channels.
 */
public class ColorMapModel
{
	private final String m_Name;
	private final String m_DisplayName;
	private final int[] m_ColorMap;

	public ColorMapModel(String displayName, int[] colorMap)
	{
		this(displayName, displayName, colorMap);
	}

	public ColorMapModel(String name, String displayName, int[] colorMap)
	{
		m_Name = name;
		m_DisplayName = displayName;
		m_ColorMap = colorMap.clone();
	}

	public String getName()
	{
		return m_Name;
	}

	public String getDisplayName()
	{
		return m_DisplayName;
	}

	/** The packed colors. */
	public int[] getColorMap()
	{
		return m_ColorMap.clone();
	}

	public static int getRedAtIndex(int index, int[] colorMap)
	{
		// For example, an entry 0x336699 gives red 0x33, green 0x66 and blue 0x99 through the
		// three helpers.
		return (colorMap[index] >> 16) & 0xFF;
	}

	public static int getGreenAtIndex(int index, int[] colorMap)
	{
		return (colorMap[index] >> 8) & 0xFF;
	}

	public static int getBlueAtIndex(int index, int[] colorMap)
	{
		return colorMap[index] & 0xFF;
	}

	@Override
	public String toString()
	{
		// Combo boxes show this, so per-channel copies appear under the base map's name.
		return m_DisplayName;
	}
}
