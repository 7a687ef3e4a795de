/*
 * Paints the current well scaled to fit the panel: an outline sized to 90% of the well spacing, a
 * small square at each camera panel centre relative to the well centre, and the well label with
 * the display range. setCurrentWellInfo and setDisplayRange only store their values and repaint,
 * and painting uses nothing else. The constructor arguments are not kept.
 */
package com.api.applications.boxer.ui.panels.plateviewer;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.icsconnector.data.CCDPanelInfo;
import com.api.icsconnector.data.WellInfo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The enlarged view of the current well, shown over a corner of the plate viewer: the well's
 * outline, the fields (camera panels) set in it, and its label with the display range in use.
 */
@SuppressWarnings("serial")
public class CurrentWellPanel extends JPanel
{
	/**
	 * While null, only the black background is painted.
	 */
	private WellInfo m_WellInfo = null;
	/**
	 * Until setDisplayRange is called, the text shows "[0 - 0]".
	 */
	private double m_RangeMin = 0;
	private double m_RangeMax = 0;

	public CurrentWellPanel(BoxerAppWindow mainFrame, IPlateViewerUI parent)
	{
		setPreferredSize(new Dimension(200, 200));
		setBorder(BorderFactory.createLineBorder(Color.GRAY));
		setBackground(Color.BLACK);
	}

	public void setCurrentWellInfo(WellInfo wellInfo)
	{
		m_WellInfo = wellInfo;
		repaint();
	}

	/**
	 * The intensity range of the preview shown in the plate viewer, repeated under the well.
	 */
	public void setDisplayRange(double min, double max)
	{
		m_RangeMin = min;
		m_RangeMax = max;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		// Clears the panel to the black background before the early return.
		super.paintComponent(g);
		if (m_WellInfo == null)
			return;
		// Works on a copy so the hint and stroke do not carry over to later painting; the copy is
		// disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Leaves a 30-pixel margin; a 200 by 200 panel gives 170 pixels for the larger spacing.
		int size = Math.min(getWidth(), getHeight()) - 30;
		double spacingX = m_WellInfo.getWellSpacingX_um();
		double spacingY = m_WellInfo.getWellSpacingY_um();
		// The floor of 1 µm avoids dividing by zero when both spacings are 0.
		double span = Math.max(1.0, Math.max(spacingX, spacingY));
		// For example, a 9000 µm spacing in 170 pixels gives about 0.0189 pixels per µm.
		double scale = size / span;
		double cx = getWidth() / 2.0;
		// Raised by 7.5 pixels to leave the bottom line free for the label.
		double cy = (getHeight() - 15) / 2.0;
		g2.setColor(Color.LIGHT_GRAY);
		g2.setStroke(new BasicStroke(1.5f));
		// Unequal spacings in x and y give an ellipse; with a 9000 µm spacing at 0.0189, it is
		// about 153 pixels across.
		g2.draw(new Ellipse2D.Double(cx - 0.45 * spacingX * scale, cy - 0.45 * spacingY * scale, 0.9 * spacingX * scale, 0.9 * spacingY * scale));
		g2.setColor(Color.GREEN);
		if (m_WellInfo.getCCDPanelVector() != null)
		{
			for (Object o : m_WellInfo.getCCDPanelVector())
			{
				// The vector must hold only CCDPanelInfo objects, or the cast throws
				// ClassCastException.
				CCDPanelInfo panel = (CCDPanelInfo) o;
				// panel centres are absolute, like the well's centre
				double x = cx + (panel.getPanelCenterPositionX() - m_WellInfo.getCenterPositionX_um()) * scale;
				double y = cy + (panel.getPanelCenterPositionY() - m_WellInfo.getCenterPositionY_um()) * scale;
				// A 6 by 6 square centred on the panel position.
				g2.draw(new Rectangle2D.Double(x - 3, y - 3, 6, 6));
			}
		}
		g2.setColor(Color.WHITE);
		// The range is rounded to whole numbers, so 100.4 and 4095.6 show as "[100 - 4096]".
		g2.drawString(String.format("%s  [%.0f - %.0f]", m_WellInfo.getStdWellLabel(), m_RangeMin, m_RangeMax), 5, getHeight() - 5);
		g2.dispose();
	}
}
