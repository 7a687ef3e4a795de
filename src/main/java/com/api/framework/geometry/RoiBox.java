/*
 * Describes a sub-volume of an image and maps between its own indices and the image's. The size
 * getters count each range with both ends included. The index getters add the range's minimum. The
 * channel methods walk the enabled flags to convert between "n-th enabled channel" and "image
 * channel". The bounds can be changed through setters, but the channel set is fixed once the box
 * is built.
 */
package com.api.framework.geometry;

/**
 * A region of interest of a five-dimensional image: the pixel rectangle left..right by
 * top..bottom, the z sections minZ..maxZ and time points minT..maxT (all bounds included), and
 * the channels enabled in it. Index i of the region's z sections, time points or enabled channels
 * maps back to the image's own index.
 */
public class RoiBox
{
	private int m_Left;
	private int m_Top;
	private int m_Right;
	private int m_Bottom;
	private int m_MinZ;
	private int m_MaxZ;
	private int m_MinT;
	private int m_MaxT;
	private final boolean[] m_ChannelEnabled;

	public RoiBox(int left, int top, int right, int bottom, int minZ, int maxZ, int minT, int maxT, boolean[] channelEnabled)
	{
		m_Left = left;
		m_Top = top;
		m_Right = right;
		m_Bottom = bottom;
		m_MinZ = minZ;
		m_MaxZ = maxZ;
		m_MinT = minT;
		m_MaxT = maxT;
		// The flags are copied, so later changes to the caller's array do not change the box. A
		// null array gives a box with no channels.
		m_ChannelEnabled = (channelEnabled != null) ? channelEnabled.clone() : new boolean[0];
	}

	public int getLeft()
	{
		return m_Left;
	}

	public void setLeft(int left)
	{
		m_Left = left;
	}

	public int getTop()
	{
		return m_Top;
	}

	public void setTop(int top)
	{
		m_Top = top;
	}

	public void setRight(int right)
	{
		m_Right = right;
	}

	public void setBottom(int bottom)
	{
		m_Bottom = bottom;
	}

	public void setMinZ(int minZ)
	{
		m_MinZ = minZ;
	}

	public void setMaxZ(int maxZ)
	{
		m_MaxZ = maxZ;
	}

	/**
	 * Pixels from left to right, both included.
	 */
	public int getWidth()
	{
		// Example: left 10 and right 19 give 10 pixels. Equal bounds give 1.
		return m_Right - m_Left + 1;
	}

	/**
	 * Pixels from top to bottom, both included.
	 */
	public int getHeight()
	{
		return m_Bottom - m_Top + 1;
	}

	public int getNumZSections()
	{
		// Example: minZ 2 and maxZ 5 give 4 z sections.
		return m_MaxZ - m_MinZ + 1;
	}

	public int getNumTimePoints()
	{
		return m_MaxT - m_MinT + 1;
	}

	/**
	 * The image's z section of the region's index-th z section.
	 */
	public int getZSectionFromIndex(int index)
	{
		// Example: with minZ 3, index 0 gives z section 3. The index is not checked against maxZ.
		return m_MinZ + index;
	}

	/**
	 * The image's time point of the region's index-th time point.
	 */
	public int getTimePointFromIndex(int index)
	{
		return m_MinT + index;
	}

	public int getNumEnabledChannels()
	{
		int count = 0;
		for (boolean enabled : m_ChannelEnabled)
		{
			if (enabled)
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * The image channel of the index-th enabled channel, or -1 when fewer channels are enabled.
	 */
	public int getEnabledImageChannelIndex(int index)
	{
		// Example: with flags {false, true, true}, index 0 gives 1, index 1 gives 2, and index 2
		// gives -1.
		int count = 0;
		for (int c = 0; c < m_ChannelEnabled.length; c++)
		{
			if (m_ChannelEnabled[c])
			{
				if (count == index)
				{
					return c;
				}
				count++;
			}
		}
		return -1;
	}

	/**
	 * The position of the image channel among the enabled channels, or -1 when it is not enabled.
	 */
	public int getEnabledIndexFromChannelIndex(int channelIndex)
	{
		// Out-of-range and disabled channels give -1 before any counting starts.
		if (channelIndex < 0 || channelIndex >= m_ChannelEnabled.length || !m_ChannelEnabled[channelIndex])
		{
			return -1;
		}
		// Counts the enabled channels before this one. With flags {false, true, true}, channel 2
		// gives 1.
		int count = 0;
		for (int c = 0; c < channelIndex; c++)
		{
			if (m_ChannelEnabled[c])
			{
				count++;
			}
		}
		return count;
	}
}
