/*
 * Draws the model's navigation image under the shared zoom and pan. _getFieldTransform maps field
 * pixels to the screen to outline m_LocalRoi, and its inverse turns a released box back into field
 * pixels. Mouse presses force the box mode. Model property changes step the zoom or start clipping
 * and always repaint. Clip start and end are re-fired as property changes of this panel.
 */
package com.api.applications.boxer.ui.dialogs.volumeviewer;

import com.api.applications.boxer.data.volumeviewer.VolumeViewerDataModel;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerResources;
import com.api.framework.util.Debug;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;

/**
 * The region selection view of the volume viewer: the whole field of the image stack, not
 * rotated, with the sub-region being chosen outlined in yellow. The user draws a box with the
 * mouse, which becomes the chosen sub-region; the viewer applies it to the model when the user is
 * done (getLocalRoi). It follows the zoom buttons while the viewer is in the navigation mode.
 */
class VolumeViewerNavigationImagePanel extends VolumeViewerImagePanel_Base
{
	/** The sub-region being chosen, in image pixels. */
	private Rectangle m_LocalRoi = new Rectangle();

	/** The navigation image of the model keeps every 4th pixel of the field in each direction. */
	private static final int NAVIGATION_STEP = 4;

	public VolumeViewerNavigationImagePanel(VolumeViewerDataModel aModel)
	{
		m_Model = aModel;
		m_Model.addPropertyChangeListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	@Override
	public Dimension getPreferredSize()
	{
		BufferedImage image = _getImage();
		return new Dimension((image == null) ? 512 : image.getWidth(), (image == null) ? 512 : image.getHeight());
	}

	/**
	 * Starts the choice from the sub-region given, normally the model's.
	 */
	public void setLocalRoi(Rectangle roi)
	{
		// Copied in and out, so callers can't change the panel's rectangle through a shared
		// reference.
		m_LocalRoi = new Rectangle(roi);
		repaint();
	}

	public Rectangle getLocalRoi()
	{
		return new Rectangle(m_LocalRoi);
	}

	@Override
	protected BufferedImage _getImage()
	{
		// There is nothing to navigate before an image stack is read.
		if (m_Model.getJyImageStack() == null || m_Model.getState() == VolumeViewerResources.State.LOADING_IMAGE_STACK_START)
		{
			return null;
		}
		return m_Model.getNavigationImage();
	}

	@Override
	public void propertyChange(PropertyChangeEvent aEvent)
	{
		String name = aEvent.getPropertyName();
		// Zoom and clip commands are ignored outside the navigation mode; the repaint below still
		// happens.
		if (m_Model.getDisplayMode() == VolumeViewerResources.DisplayMode.NAVIGATE)
		{
			if (name.equals("VV.zoom_in"))
			{
				m_Zoom.increaseZoom();
			}
			else if (name.equals("VV.zoom_out"))
			{
				m_Zoom.decreaseZoom();
			}
			else if (name.equals("VV.zoom_home"))
			{
				m_Zoom.setZoom(100);
				// Home also drops the pan, returning the image to the panel's centre at 100%.
				m_Translate.setLocation(0.0, 0.0);
			}
			else if (name.equals("VV.clip_start"))
			{
				m_SelectionMode = VolumeViewerResources.SelectionMode.CLIP;
				// inform the tool bar so it can change its mode
				firePropertyChange("VV.clip_start", false, true);
			}
		}
		// Every change of the model (sub-region, state, mode, channels) may change what is shown.
		repaint();
	}

	/**
	 * In this view a drag always draws the box of a new sub-region, rather than panning.
	 */
	@Override
	public void mousePressed(MouseEvent aE)
	{
		// Set before the base handler so the drag that follows draws a box instead of panning; the
		// base release resets it.
		m_SelectionMode = VolumeViewerResources.SelectionMode.CLIP;
		super.mousePressed(aE);
	}

	/**
	 * The box drawn, in image pixels and within the image, becomes the sub-region chosen. A click
	 * without a drag keeps the one chosen before.
	 */
	@Override
	public void mouseReleased(MouseEvent aE)
	{
		BufferedImage image = _getImage();
		if (image != null && m_DragStart != null && m_DragEnd != null)
		{
			try
			{
				Rectangle box = new Rectangle(Math.min(m_DragStart.x, m_DragEnd.x), Math.min(m_DragStart.y, m_DragEnd.y),
						Math.abs(m_DragEnd.x - m_DragStart.x), Math.abs(m_DragEnd.y - m_DragStart.y));
				// Worked example: at 100%, unpanned, with the navigation image filling the panel,
				// the field transform is a scale by 1/4. A box at (10, 20) sized 40 by 30 then
				// becomes (40, 80) sized 160 by 120 in the field, before it is clipped to the full
				// size.
				Rectangle roi = _getFieldTransform().createInverse().createTransformedShape(box).getBounds()
						.intersection(m_Model.getFullSize());
				// A click, or a box wholly outside the field, gives an empty rectangle and keeps
				// the previous sub-region.
				if (roi.width > 0 && roi.height > 0)
				{
					m_LocalRoi = roi;
				}
			}
			catch (Exception e)
			{
				Debug.warn("Failed to select the region", e);
			}
		}
		// inform the tool bar so it can change its mode
		firePropertyChange("VV.clip_end", false, true);
		// Clears the drag points and drops back to panning only after the box has been read above.
		super.mouseReleased(aE);
	}

	/**
	 * The transform from image pixels of the field to panel pixels.
	 */
	private AffineTransform _getFieldTransform()
	{
		AffineTransform transform = _getTransform(true);
		// The navigation image is the field reduced by NAVIGATION_STEP, so field pixels are shrunk
		// by that factor before the zoom and pan apply.
		transform.scale(1.0 / NAVIGATION_STEP, 1.0 / NAVIGATION_STEP);
		return transform;
	}

	@Override
	protected void paintComponent(Graphics aG)
	{
		// Drawing happens on a copy of the graphics, which the finally block disposes even after
		// the early return.
		Graphics2D g2d = (Graphics2D) aG.create();
		try
		{
			g2d.setColor(Color.black);
			g2d.fillRect(0, 0, getWidth(), getHeight());
			BufferedImage image = _getImage();
			if (image == null)
			{
				g2d.setColor(Color.yellow);
				g2d.drawString("Open an image stack", 10, 20);
				return;
			}
			AffineTransform transform = _getTransform(true);
			Graphics2D imageGraphics = (Graphics2D) g2d.create();
			imageGraphics.transform(transform);
			imageGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			// The navigation image is drawn in its own pixels; only the outline below needs the
			// field transform.
			imageGraphics.drawImage(image, 0, 0, null);
			imageGraphics.dispose();

			// The sub-region chosen
			g2d.setColor(Color.yellow);
			g2d.draw(_getFieldTransform().createTransformedShape(m_LocalRoi));

			// The box being drawn in the clip mode
			if (m_SelectionMode == VolumeViewerResources.SelectionMode.CLIP && m_DragStart != null && m_DragEnd != null)
			{
				g2d.setColor(Color.green);
				g2d.drawRect(Math.min(m_DragStart.x, m_DragEnd.x), Math.min(m_DragStart.y, m_DragEnd.y),
						Math.abs(m_DragEnd.x - m_DragStart.x), Math.abs(m_DragEnd.y - m_DragStart.y));
			}
		}
		catch (Exception e)
		{
			Debug.warn("Exception during rendering", e);
		}
		finally
		{
			g2d.dispose();
		}
	}
}
