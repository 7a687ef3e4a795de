/*
 * FlowLayout still places and wraps the components; only the size calculations are replaced, so
 * the container asks for as many rows as the wrapped components need. Both the preferred and the
 * minimum size are measured at the container's current width.
 */
package com.api.applications.boxer.ui.panels.utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * Lays the tool bar's components out left to right and wraps them onto further rows when the
 * tool bar is narrower than they are, growing its preferred height to show every row.
 */
@SuppressWarnings("serial")
public class WrappingToolBarLayout extends FlowLayout
{
	public WrappingToolBarLayout()
	{
		// Left aligned, with 2-pixel gaps between components and between rows.
		super(FlowLayout.LEFT, 2, 2);
	}

	@Override
	public Dimension preferredLayoutSize(Container target)
	{
		return _layoutSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target)
	{
		Dimension minimum = _layoutSize(target, false);
		// With the default gap of 2, the minimum ends 3 pixels narrower than the wrapped minimum
		// width.
		minimum.width -= getHgap() + 1;
		return minimum;
	}

	/**
	 * The size the components take when wrapped at the current width of the target (or at no
	 * limit before the target has a width).
	 */
	private Dimension _layoutSize(Container target, boolean preferred)
	{
		// Holds the AWT tree lock while reading the component list and sizes.
		synchronized (target.getTreeLock())
		{
			int targetWidth = target.getSize().width;
			if (targetWidth == 0)
				targetWidth = Integer.MAX_VALUE;
			Insets insets = target.getInsets();
			int maxWidth = targetWidth - (insets.left + insets.right + getHgap() * 2);

			Dimension dim = new Dimension(0, 0);
			int rowWidth = 0;
			int rowHeight = 0;
			for (int i = 0; i < target.getComponentCount(); i++)
			{
				Component m = target.getComponent(i);
				if (!m.isVisible())
					continue;
				Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();
				// Worked with a 100-pixel limit, gap 2 and widths of 40: the row grows to 40, then
				// 82, and the third gives 82 + 40 = 122, so it starts row two. The rowWidth check
				// keeps a component wider than the limit alone on its own row.
				if (rowWidth > 0 && rowWidth + d.width > maxWidth)
				{
					// start a new row
					dim.width = Math.max(dim.width, rowWidth);
					dim.height += rowHeight + getVgap();
					rowWidth = 0;
					rowHeight = 0;
				}
				if (rowWidth > 0)
					rowWidth += getHgap();
				rowWidth += d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			dim.width = Math.max(dim.width, rowWidth);
			dim.height += rowHeight;
			dim.width += insets.left + insets.right + getHgap() * 2;
			// Adds the insets plus one vertical gap above and one below, the margins FlowLayout
			// lays out with.
			dim.height += insets.top + insets.bottom + getVgap() * 2;
			return dim;
		}
	}
}
