/*
 * An immutable row and column pair with value equality, so it can serve as a hash key or a set
 * element.
 */
package com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup;

/**
 * A row and column pair, usable as a map key: two pairs are equal when both numbers are.
 */
public class RowColumn
{
	private final int m_Row;
	private final int m_Column;

	public RowColumn(int row, int column)
	{
		m_Row = row;
		m_Column = column;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof RowColumn))
			return false;
		RowColumn other = (RowColumn) obj;
		return m_Row == other.m_Row && m_Column == other.m_Column;
	}

	@Override
	public int hashCode()
	{
		// Equal pairs give equal hashes; for example (2, 3) gives 31*2+3 = 65. Different pairs can
		// collide, such as (0, 31) and (1, 0), and equals then tells them apart.
		return 31 * m_Row + m_Column;
	}

	@Override
	public String toString()
	{
		return "(" + m_Row + ", " + m_Column + ")";
	}
}
