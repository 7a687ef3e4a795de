/*
 * Draws one rectangle per thumbnail, placing each by its well camera field, scaled uniformly to
 * fit the panel, or else in a near-square grid, and paints the image inside when it was read.
 * fieldBounds is the one layout rule shared by painting and click hit-testing, so what is drawn is
 * what gets clicked. A click on a field with an image records it as the selected field of the
 * ScannedWellInfo and then fires an explore-image event through LocalPlateIndexEvents.
 */
package com.api.applications.boxer.ui.imageviewers;

import com.api.applications.boxer.data.ScannedWellInfo;
import com.api.applications.boxer.events.LclPlateIndexEvent;
import com.api.applications.boxer.events.LclPlateIndexListener;
import com.api.applications.boxer.events.LocalEventNotifier;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.CCDPanelInfo;
import com.api.icsconnector.data.WellInfo;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Shows the fields of one well: the thumbnail of each field at its place in the well (from the
 * well's camera fields), or in a grid when the places are not known. Clicking a field selects it
 * in the well's information and asks the listeners to explore its image.
 */
public class ImageViewerPanel extends JPanel
{
	/** Gap around and between the fields, in pixels. */
	private static final int GAP = 4;

	/**
	 * Listeners added here receive EID_EXPLORE_IMAGE events whose source is m_Parent, not this
	 * panel.
	 */
	public LocalEventNotifier<LclPlateIndexEvent, LclPlateIndexListener> LocalPlateIndexEvents =
		new LocalEventNotifier<LclPlateIndexEvent, LclPlateIndexListener>(LclPlateIndexListener.class);

	private final JComponent m_Parent;
	private ScannedWellInfo m_ScannedWellInfo = null;
	private WellInfo m_CurrentWellInfo = null;
	/**
	 * Starts empty, so painting and hit-testing find no fields until setPanelInfo.
	 */
	private BufferedImage[] m_Thumbnails = new BufferedImage[0];

	public ImageViewerPanel(JComponent parent)
	{
		m_Parent = parent;
		setBackground(Color.BLACK);
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				int field = fieldAt(e.getX(), e.getY());
				// Empty fields and a missing ScannedWellInfo ignore the click.
				if (field >= 0 && m_ScannedWellInfo != null && m_Thumbnails[field] != null)
				{
					// Set before the event is sent, so listeners read the clicked field from the
					// well info.
					m_ScannedWellInfo.setCurrentSelectedFieldIndex(field);
					LocalPlateIndexEvents.notifyListeners(
						new LclPlateIndexEvent(m_Parent, LclPlateIndexEvent.EID_EXPLORE_IMAGE, m_ScannedWellInfo));
				}
			}
		});
	}

	public void setScannedWellInfo(ScannedWellInfo scannedWellInfo)
	{
		m_ScannedWellInfo = scannedWellInfo;
	}

	public ScannedWellInfo getScannedWellInfo()
	{
		return m_ScannedWellInfo;
	}

	/** The well whose camera fields give the places of the thumbnails; null for a grid. */
	public void setCurrentWellInfo(WellInfo wellInfo)
	{
		m_CurrentWellInfo = wellInfo;
	}

	/**
	 * The thumbnail file of each field, in field order; a missing or unreadable file leaves its
	 * field empty.
	 */
	public void setPanelInfo(String[] thumbnailPaths)
	{
		// A null array gives no fields; the count also fixes how many rectangles fieldBounds lays
		// out.
		m_Thumbnails = new BufferedImage[thumbnailPaths != null ? thumbnailPaths.length : 0];
		for (int i = 0; i < m_Thumbnails.length; i++)
		{
			if (thumbnailPaths[i] == null || thumbnailPaths[i].isEmpty())
			{
				continue;
			}
			try
			{
				// ImageIO.read returns null for a format it cannot decode, which also leaves the
				// field empty.
				m_Thumbnails[i] = ImageIO.read(new File(thumbnailPaths[i]));
			}
			catch (Exception e)
			{
				Debug.warn(this, "Cannot read the thumbnail " + thumbnailPaths[i]);
			}
		}
		// The new thumbnails change what is drawn, and can change the grid layout if their count
		// changed.
		repaint();
	}

	/** The field drawn at a point of the panel, or -1. */
	int fieldAt(int x, int y)
	{
		// Where rectangles overlap, the lowest field index wins.
		for (int i = 0; i < m_Thumbnails.length; i++)
		{
			Rectangle r = fieldBounds(i);
			if (r != null && r.contains(x, y))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Where field i is drawn. With the well's camera fields, the fields keep their places and
	 * proportions within the panel; otherwise they fill a square grid.
	 */
	Rectangle fieldBounds(int index)
	{
		int count = m_Thumbnails.length;
		// No layout when the index is out of range or the panel is not wider and taller than the
		// two gaps.
		if (index < 0 || index >= count || getWidth() <= 2 * GAP || getHeight() <= 2 * GAP)
		{
			return null;
		}
		// The choice is made per field: one field with a usable camera field is placed by it while
		// another may fall back to the grid.
		CCDPanelInfo panel = _panelOfField(index);
		if (panel != null)
		{
			// The bounding box spans all of the well's camera fields, so every placed field shares
			// one frame and scale.
			double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
			for (CCDPanelInfo p : m_CurrentWellInfo.getCCDPanelVector())
			{
				minX = Math.min(minX, p.getPanelCenterPositionX() - p.getCCDPanelWidth() / 2);
				maxX = Math.max(maxX, p.getPanelCenterPositionX() + p.getCCDPanelWidth() / 2);
				minY = Math.min(minY, p.getPanelCenterPositionY() - p.getCCDPanelHeight() / 2);
				maxY = Math.max(maxY, p.getPanelCenterPositionY() + p.getCCDPanelHeight() / 2);
			}
			// One scale for both axes keeps proportions; extents of 200 by 100 in a 408 by 208
			// panel give min(400 / 200, 200 / 100) = 2.
			double scale = Math.min((getWidth() - 2 * GAP) / (maxX - minX), (getHeight() - 2 * GAP) / (maxY - minY));
			int x = GAP + (int) Math.round((panel.getPanelCenterPositionX() - panel.getCCDPanelWidth() / 2 - minX) * scale);
			int y = GAP + (int) Math.round((panel.getPanelCenterPositionY() - panel.getCCDPanelHeight() / 2 - minY) * scale);
			// One pixel is taken off each size so neighbouring fields do not share an edge, but
			// never below 1.
			return new Rectangle(x, y, Math.max(1, (int) Math.round(panel.getCCDPanelWidth() * scale) - 1),
				Math.max(1, (int) Math.round(panel.getCCDPanelHeight() * scale) - 1));
		}
		// For 5 fields, columns = ceil(sqrt 5) = 3 and rows = ceil(5 / 3) = 2.
		int columns = (int) Math.ceil(Math.sqrt(count));
		int rows = (int) Math.ceil(count / (double) columns);
		// In a 304-pixel-wide panel with 3 columns, width = 300 / 3 - 4 = 96, so the columns start
		// at 4, 104 and 204 and the last ends 4 pixels from the edge.
		int width = (getWidth() - GAP) / columns - GAP;
		int height = (getHeight() - GAP) / rows - GAP;
		return new Rectangle(GAP + (index % columns) * (width + GAP), GAP + (index / columns) * (height + GAP),
			Math.max(1, width), Math.max(1, height));
	}

	private CCDPanelInfo _panelOfField(int field)
	{
		if (m_CurrentWellInfo == null || m_CurrentWellInfo.getCCDPanelVector() == null)
		{
			return null;
		}
		for (CCDPanelInfo p : m_CurrentWellInfo.getCCDPanelVector())
		{
			// The first camera field with this index and a positive width and height is used;
			// zero-sized ones send the field to the grid.
			if (p.getFieldIndex() == field && p.getCCDPanelWidth() > 0 && p.getCCDPanelHeight() > 0)
			{
				return p;
			}
		}
		return null;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		for (int i = 0; i < m_Thumbnails.length; i++)
		{
			Rectangle r = fieldBounds(i);
			if (r == null)
			{
				continue;
			}
			// The outline is drawn even for an empty field, so its place stays visible.
			if (m_Thumbnails[i] != null)
			{
				g.drawImage(m_Thumbnails[i], r.x, r.y, r.width, r.height, null);
			}
			g.setColor(Color.GRAY);
			g.drawRect(r.x, r.y, r.width, r.height);
		}
	}
}
