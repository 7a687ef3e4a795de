/*
 * Holds a well identifier as given and returns it from both getWellId and toString, so a well
 * shows as its identifier in lists.
 */
package com.api.scripting.impl_p;

import com.api.scripting.IJyWell;

/**
 * A scanned well of an image stack.
 */
public class JyWell implements IJyWell
{
	private final String m_WellId;

	public JyWell(String wellId)
	{
		m_WellId = wellId;
	}

	@Override
	public String getWellId()
	{
		return m_WellId;
	}

	@Override
	public String toString()
	{
		return m_WellId;
	}
}
