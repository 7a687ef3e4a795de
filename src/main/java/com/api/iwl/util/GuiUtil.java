/*
 * Shared border instances plus static helpers that size and place windows against the screen or an
 * owner window, turn on anti-aliasing, and expand a tree. centerWindow and adjustWindowToApp both
 * fall back to _getScreenBounds, which gives a fixed area when there is no display.
 */
package com.api.iwl.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JTree;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/**
 * Shared borders and window and drawing helpers.
 */
public class GuiUtil
{
	/**
	 * One instance of each border is shared by every component that uses it.
	 */
	public static final Border etchedBorder = BorderFactory.createEtchedBorder();
	public static final Border loweredbevelBorder = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
	public static final Border emptyBorder = BorderFactory.createEmptyBorder();
	public static final Border emptyBorder5 = BorderFactory.createEmptyBorder(5, 5, 5, 5);
	public static final Border topMatteBorder = BorderFactory.createMatteBorder(1, 0, 0, 0, Color.gray);

	/**
	 * Gives the window the size and puts it in the middle of the screen.
	 */
	public static void centerWindow(Window window, int width, int height)
	{
		window.setSize(width, height);
		Rectangle screen = _getScreenBounds();
		// Works from the requested size rather than the window's actual size; a window wider than
		// the screen gets a negative offset, for example width 1200 on a 1024 wide screen gives x
		// = (1024 - 1200) / 2 = -88.
		window.setLocation(screen.x + (screen.width - width) / 2, screen.y + (screen.height - height) / 2);
	}

	/**
	 * Moves the dialog, and shrinks it when it is larger, so that it lies inside the window that
	 * owns it (or inside the screen when it has no showing owner).
	 */
	public static void adjustWindowToApp(JDialog dialog)
	{
		Window owner = dialog.getOwner();
		// The owner's bounds are used only while the owner is on screen; a missing or hidden owner
		// falls back to the usable screen area.
		Rectangle area = (owner != null && owner.isShowing()) ? owner.getBounds() : _getScreenBounds();
		Rectangle bounds = dialog.getBounds();

		int width = Math.min(bounds.width, area.width);
		int height = Math.min(bounds.height, area.height);
		// Clamps the left edge so the whole width fits: with an area at x 0, width 800 and a
		// dialog 300 wide, x 600 becomes min(600, 500) = 500, and x -50 becomes max(0, -50) = 0.
		int x = Math.max(area.x, Math.min(bounds.x, area.x + area.width - width));
		int y = Math.max(area.y, Math.min(bounds.y, area.y + area.height - height));

		// The size is set only when shrinking was needed; the location is set every time.
		if (width != bounds.width || height != bounds.height)
		{
			dialog.setSize(new Dimension(width, height));
		}
		dialog.setLocation(x, y);
	}

	/**
	 * Turns on anti-aliasing for shapes and text.
	 */
	public static void antiAlias(Graphics2D g2d)
	{
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	}

	/**
	 * Expands every node of the tree, including the nodes that expanding shows.
	 */
	public static void jTreeExpandAll(JTree tree)
	{
		// getRowCount is read again on every pass, so rows that appear when a node is expanded are
		// visited later in the same loop and their children are expanded as well.
		for (int row = 0; row < tree.getRowCount(); row++)
		{
			tree.expandRow(row);
		}
	}

	private static Rectangle _getScreenBounds()
	{
		// getMaximumWindowBounds throws HeadlessException when there is no display, so a fixed
		// 1024 by 768 area is used instead.
		if (GraphicsEnvironment.isHeadless())
		{
			return new Rectangle(0, 0, 1024, 768);
		}
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
	}
}
