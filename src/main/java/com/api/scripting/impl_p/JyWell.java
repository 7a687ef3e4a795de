package com.api.scripting.impl_p;

import com.api.scripting.IJyWell;

/**
 * A scanned well of an image stack.
 */
public class JyWell implements IJyWell
{
	private final String m_WellId;
	private final int m_Row;
	private final int m_Column;

	public JyWell(String wellId, int row, int column)
	{
		m_WellId = wellId;
		m_Row = row;
		m_Column = column;
	}

	@Override
	public String getWellId()
	{
		return m_WellId;
	}

	@Override
	public int getRow()
	{
		return m_Row;
	}

	@Override
	public int getColumn()
	{
		return m_Column;
	}

	@Override
	public String toString()
	{
		return m_WellId;
	}
}
