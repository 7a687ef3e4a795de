/*
 * Draws by hand a grid of maxRows by maxCols cells. Mouse motion maps pixel positions through
 * _cellAt to 1-based row and column counts and stores them in m_Rows and m_Cols. Painting reads
 * those counts to fill the top-left block of cells, and the label shows the same size. A click
 * with both counts positive fires an LclImageLayoutEvent through LocalImageLayoutEvents, and
 * leaving the grid clears the highlight.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.events.LclImageLayoutEvent;
import com.api.applications.boxer.events.LclImageLayoutListener;
import com.api.applications.boxer.events.LocalEventNotifier;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Picks a layout of image viewers: a grid of cells up to the given rows and columns, in which the
 * cells up to the one under the mouse are highlighted. A click sends the layout (rows, columns)
 * to the listeners.
 */
@SuppressWarnings("serial")
public class ImageViewLayoutSetupPanel extends JPanel
{
	/**
	 * Cell side and gap in pixels; painting, the preferred size and _cellAt all use this same
	 * geometry and must stay in agreement.
	 */
	private static final int CELL = 14;
	private static final int GAP = 2;

	public LocalEventNotifier<LclImageLayoutEvent, LclImageLayoutListener> LocalImageLayoutEvents =
		new LocalEventNotifier<LclImageLayoutEvent, LclImageLayoutListener>(LclImageLayoutListener.class);

	private final int m_MaxRows;
	private final int m_MaxCols;
	/**
	 * The highlighted layout size; 0 in either count means no highlight.
	 */
	private int m_Rows = 0;
	private int m_Cols = 0;
	private final JLabel m_SizeLabel = new JLabel(" ", SwingConstants.CENTER);

	public ImageViewLayoutSetupPanel(int maxRows, int maxCols)
	{
		super(new BorderLayout());
		m_MaxRows = maxRows;
		m_MaxCols = maxCols;
		JPanel grid = new JPanel()
		{
			@Override
			protected void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				for (int r = 0; r < m_MaxRows; r++)
				{
					for (int c = 0; c < m_MaxCols; c++)
					{
						// A cell is filled when both its row and column index lie below the
						// highlighted counts, which gives a block anchored at the top-left.
						g.setColor(r < m_Rows && c < m_Cols ? new Color(120, 160, 230) : Color.white);
						g.fillRect(GAP + c * (CELL + GAP), GAP + r * (CELL + GAP), CELL, CELL);
						g.setColor(Color.gray);
						g.drawRect(GAP + c * (CELL + GAP), GAP + r * (CELL + GAP), CELL, CELL);
					}
				}
			}
		};
		// For example, 4 columns need 2 + 4 * 16 = 66 pixels of width.
		grid.setPreferredSize(new Dimension(GAP + maxCols * (CELL + GAP), GAP + maxRows * (CELL + GAP)));
		MouseAdapter mouse = new MouseAdapter()
		{
			@Override
			public void mouseMoved(MouseEvent e)
			{
				// The y position gives the row count and the x position gives the column count.
				setHighlighted(_cellAt(e.getY(), m_MaxRows), _cellAt(e.getX(), m_MaxCols));
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				setHighlighted(0, 0);
			}

			@Override
			public void mouseClicked(MouseEvent e)
			{
				int rows = _cellAt(e.getY(), m_MaxRows);
				int cols = _cellAt(e.getX(), m_MaxCols);
				if (rows > 0 && cols > 0)
					LocalImageLayoutEvents.notifyListeners(new LclImageLayoutEvent(rows, cols));
			}
		};
		grid.addMouseListener(mouse);
		grid.addMouseMotionListener(mouse);
		add(grid, BorderLayout.CENTER);
		add(m_SizeLabel, BorderLayout.SOUTH);
	}

	/** The 1-based count of cells up to a pixel position, or 0 outside the grid. */
	private static int _cellAt(int pixel, int max)
	{
		// Pixel 20 gives 18 / 16 + 1 = 2, and a gap pixel counts toward the cell before it. The
		// pixel < GAP test is needed because pixel 0 gives -2 / 16 = 0 with truncating division,
		// which would otherwise count as 1. A pixel past the last cell gives n > max, which
		// returns 0.
		int n = (pixel - GAP) / (CELL + GAP) + 1;
		return pixel < GAP || n > max ? 0 : n;
	}

	/** Highlights the cells of a rows x columns layout; 0 clears the highlight. */
	public void setHighlighted(int rows, int cols)
	{
		m_Rows = rows;
		m_Cols = cols;
		// The label shows the size as, for example, "2 x 3", or a blank space so its height does
		// not change.
		m_SizeLabel.setText(rows > 0 && cols > 0 ? rows + " x " + cols : " ");
		repaint();
	}
}
