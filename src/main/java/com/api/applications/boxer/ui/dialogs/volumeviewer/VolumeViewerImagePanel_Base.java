/*
 * Shared view logic for the volume viewer's image panels. Subclasses supply the image, and
 * _getTransform maps image pixels to panel pixels from the zoom level and the pan offset. The
 * mouse handlers update those fields or the drag points and then repaint. A press records the drag
 * start, each drag either pans or stretches the box, and a release clears the drag and the mode.
 */
package com.api.applications.boxer.ui.dialogs.volumeviewer;

import com.api.applications.boxer.data.volumeviewer.VolumeViewerDataModel;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerResources;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

/**
 * What the image panels of the volume viewer share: the image is drawn at a zoom level about the
 * panel's centre and can be panned with the mouse. With the selection mode set to CLIP, a drag
 * draws a box instead (m_DragStart to m_DragEnd), which the panel uses when the mouse is
 * released; the mode then returns to panning (null).
 */
abstract class VolumeViewerImagePanel_Base extends JPanel implements PropertyChangeListener, MouseListener, MouseMotionListener
{
	protected VolumeViewerDataModel m_Model;
	protected final ZoomLevel m_Zoom = new ZoomLevel();
	/** The pan offset, in image pixels. */
	protected final Point2D.Double m_Translate = new Point2D.Double(0.0, 0.0);
	/** CLIP while a box is being drawn; null while the mouse pans. */
	protected VolumeViewerResources.SelectionMode m_SelectionMode = null;
	protected Point m_DragStart = null;
	protected Point m_DragEnd = null;

	/**
	 * The image the panel shows, or null when it has none.
	 */
	protected abstract BufferedImage _getImage();

	/**
	 * The transform from image pixels to panel pixels: the image is scaled by the zoom level and
	 * shifted by the pan offset; when centered, about the panel's centre, otherwise about its top
	 * left corner. For example a 200 x 100 image at 200% in a 600 x 400 panel, not panned, is
	 * drawn from (100, 100) to (500, 300).
	 */
	protected AffineTransform _getTransform(boolean centered)
	{
		// The zoom is a percentage, so 150 gives a scale of 1.5.
		double scale = m_Zoom.getZoom() / 100.0;
		AffineTransform transform = new AffineTransform();
		BufferedImage image = _getImage();
		if (centered)
		{
			transform.translate(getWidth() / 2.0, getHeight() / 2.0);
		}
		transform.scale(scale, scale);
		if (centered && image != null)
		{
			transform.translate(-image.getWidth() / 2.0, -image.getHeight() / 2.0);
		}
		// Applied last, after the scale, so the pan offset is in image pixels and moves the image
		// by offset times scale on screen.
		transform.translate(m_Translate.x, m_Translate.y);
		return transform;
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		m_DragStart = e.getPoint();
		m_DragEnd = e.getPoint();
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		// A drag reported without a preceding press leaves everything unchanged.
		if (m_DragEnd == null)
		{
			return;
		}
		if (m_SelectionMode != VolumeViewerResources.SelectionMode.CLIP)
		{
			// Panning: the image follows the mouse, whatever the zoom.
			double scale = m_Zoom.getZoom() / 100.0;
			// Dividing by the scale keeps the image under the cursor: at 200%, a 10-pixel mouse
			// move adds 5 image pixels, which the transform draws as 10.
			m_Translate.setLocation(m_Translate.x + (e.getX() - m_DragEnd.x) / scale,
					m_Translate.y + (e.getY() - m_DragEnd.y) / scale);
		}
		// Updated after the pan, so each step uses the distance from the previous drag event.
		m_DragEnd = e.getPoint();
		repaint();
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		m_DragStart = null;
		m_DragEnd = null;
		m_SelectionMode = null;
		repaint();
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
	}

	/**
	 * A zoom level in percent, stepped through a fixed list of levels.
	 */
	protected static class ZoomLevel
	{
		static final int[] LEVELS = { 10, 25, 50, 75, 100, 150, 200, 300, 400, 800 };

		private int m_Zoom = 100;

		public int getZoom()
		{
			return m_Zoom;
		}

		public void setZoom(int zoom)
		{
			// Clamped to 10..800 but not snapped to a level, so 120 stays 120.
			m_Zoom = Math.max(LEVELS[0], Math.min(LEVELS[LEVELS.length - 1], zoom));
		}

		/**
		 * The next level up; the highest level stays. For example 100 gives 150, and 120 gives 150.
		 */
		public void increaseZoom()
		{
			for (int level : LEVELS)
			{
				if (level > m_Zoom)
				{
					m_Zoom = level;
					return;
				}
			}
		}

		/**
		 * The next level down; the lowest level stays.
		 */
		public void decreaseZoom()
		{
			// Walks down from the highest level to the first one below the current zoom: 120 gives
			// 100, and 10 stays 10.
			for (int i = LEVELS.length - 1; i >= 0; i--)
			{
				if (LEVELS[i] < m_Zoom)
				{
					m_Zoom = LEVELS[i];
					return;
				}
			}
		}
	}
}
