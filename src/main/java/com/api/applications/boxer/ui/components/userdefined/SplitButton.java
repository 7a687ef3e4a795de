/*
 * Builds a split button from a JToggleButton in the centre and a narrow ArrowButton on the east
 * side of a BorderLayout panel, with a popup menu owned by the panel. Presses on the main part go
 * to the listeners added through addActionListener and to mainButtonPressed, which unselects the
 * toggle. Presses on the arrow go to dropDownPressed, which shows the menu below the panel.
 * setEnabled and setToolTipText are forwarded to both parts, and subclasses can override the two
 * hooks and the menu location.
 */
package com.api.applications.boxer.ui.components.userdefined;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * A button in two parts: pressing the main (left) part runs the button's action listeners, and
 * pressing the narrow right part with the triangle opens the drop-down menu under the button.
 */
public class SplitButton
	extends JPanel
{
	/**
	 * A toggle, so the main part shows selected while the listeners run; mainButtonPressed then
	 * unselects it.
	 */
	private final JToggleButton m_MainButton;
	private final ArrowButton m_ArrowButton = new ArrowButton();
	/**
	 * One menu per button, filled by callers through getMenu.
	 */
	private final JPopupMenu m_Menu = new JPopupMenu();

	public SplitButton(String text)
	{
		this(new JToggleButton(text));
	}

	public SplitButton(Icon icon)
	{
		this(new JToggleButton(icon));
	}

	private SplitButton(JToggleButton mainButton)
	{
		super(new BorderLayout());
		m_MainButton = mainButton;
		add(m_MainButton, BorderLayout.CENTER);
		add(m_ArrowButton, BorderLayout.EAST);
		// The main part only looks pressed while it acts; see mainButtonPressed.
		m_MainButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// This listener is registered first. AbstractButton notifies the last-added
				// listener first, so this one runs after the listeners added later through
				// addActionListener.
				mainButtonPressed();
			}
		});
		m_ArrowButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				dropDownPressed();
			}
		});
	}

	/**
	 * Called after the action listeners of a press on the main part have run. The main part goes
	 * back to its released look.
	 */
	protected void mainButtonPressed()
	{
		m_MainButton.setSelected(false);
	}

	/**
	 * Opens the drop-down menu at the drop-down location, unless it is already open.
	 */
	protected void dropDownPressed()
	{
		// Does nothing while the menu is already showing, so repeated presses don't reopen it.
		if (!m_Menu.isVisible()) {
			Point location = getDropDownLocation();
			// Positioned relative to the whole panel, not the arrow, so the menu lines up with the
			// left edge of the main part.
			m_Menu.show(this, location.x, location.y);
		}
	}

	/**
	 * Where the drop-down menu opens, relative to the button: under its left corner.
	 */
	protected Point getDropDownLocation()
	{
		// (0, height) is the panel's bottom-left corner, so the menu opens just below it.
		return new Point(0, getHeight());
	}

	protected ArrowButton getArrowButton()
	{
		return m_ArrowButton;
	}

	/** The main (left) part. */
	public AbstractButton getMainButton()
	{
		return m_MainButton;
	}

	public JPopupMenu getMenu()
	{
		return m_Menu;
	}

	/** Adds a listener to presses on the main part. */
	public void addActionListener(ActionListener listener)
	{
		// Listeners go on the main part only, so arrow presses never trigger them.
		m_MainButton.addActionListener(listener);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// JComponent.setEnabled does not reach child components, so both parts are set here.
		super.setEnabled(enabled);
		m_MainButton.setEnabled(enabled);
		m_ArrowButton.setEnabled(enabled);
	}

	@Override
	public void setToolTipText(String text)
	{
		super.setToolTipText(text);
		m_MainButton.setToolTipText(text);
		m_ArrowButton.setToolTipText(text);
	}

	/**
	 * The narrow part that opens the menu, drawn as a downward triangle of the given size.
	 */
	protected static class ArrowButton
		extends JButton
	{
		/**
		 * Triangle width in pixels. Zero or less draws no triangle.
		 */
		private int m_TriangleSize = 5;

		ArrowButton()
		{
			setFocusable(false);
			setMargin(new java.awt.Insets(0, 1, 0, 1));
		}

		void setTriangleSize(int size)
		{
			m_TriangleSize = size;
			// The preferred width depends on this size, so the layout is revalidated; the repaint
			// draws the new triangle.
			revalidate();
			repaint();
		}

		@Override
		public Dimension getPreferredSize()
		{
			Dimension d = super.getPreferredSize();
			// The width is the triangle plus 8 pixels of padding, so size 5 gives 13. The height
			// comes from the default, so both parts match.
			return new Dimension(m_TriangleSize + 8, d.height);
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			if (m_TriangleSize <= 0) {
				return;
			}
			// Uses the look and feel's colour for enabled or disabled text, or black if the look
			// and feel defines none.
			Color color = isEnabled() ? UIManager.getColor("Button.foreground") : UIManager.getColor("Button.disabledText");
			g.setColor(color != null ? color : Color.BLACK);
			// Example for width 13, height 24 and size 5: x = 4 and y = (24 - 2) / 2 = 11. The
			// triangle's corners are then (4,11), (9,11) and (6,14).
			int x = (getWidth() - m_TriangleSize) / 2;
			int y = (getHeight() - m_TriangleSize / 2) / 2;
			Polygon p = new Polygon(new int[] { x, x + m_TriangleSize, x + m_TriangleSize / 2 },
				new int[] { y, y, y + m_TriangleSize / 2 + 1 }, 3);
			g.fillPolygon(p);
		}
	}
}
