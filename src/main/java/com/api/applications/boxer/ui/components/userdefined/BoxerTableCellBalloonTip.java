/*
 * Points a balloon tip at one table cell by overriding getAttachedRectangle. The row and column
 * can be changed later with setCellPosition, so one tip can follow different cells.
 */
package com.api.applications.boxer.ui.components.userdefined;

import java.awt.Rectangle;

import javax.swing.JTable;

/**
 * A balloon tip that points at a cell of a table. With no cell set (row or column -1) it points
 * at the table itself.
 */
public class BoxerTableCellBalloonTip
	extends BoxerBalloonTip
{
	private int m_Row;
	private int m_Column;

	public BoxerTableCellBalloonTip(JTable table, String caption, String text, int row, int column,
		BoxerBalloonTipStyle style, Orientation orientation, AttachLocation attachLocation, int horizontalOffset,
		int verticalOffset, boolean useCloseButton)
	{
		super(table, caption, text, style, orientation, attachLocation, horizontalOffset, verticalOffset, useCloseButton);
		m_Row = row;
		m_Column = column;
	}

	/**
	 * Points the balloon at another cell; refreshLocation moves it there.
	 */
	public void setCellPosition(int row, int column)
	{
		m_Row = row;
		m_Column = column;
	}

	@Override
	protected Rectangle getAttachedRectangle()
	{
		// A negative row or column falls back to the component's own rectangle. For example, row 3
		// with column -1 points at the whole table, not at row 3.
		if (m_Row < 0 || m_Column < 0) {
			return super.getAttachedRectangle();
		}
		// Passing true makes the rectangle include the gap between cells. The cast assumes the
		// attached component is the JTable given to the constructor.
		return ((JTable) m_AttachedComponent).getCellRect(m_Row, m_Column, true);
	}
}
