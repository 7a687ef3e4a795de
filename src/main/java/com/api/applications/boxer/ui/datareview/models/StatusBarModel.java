/*
 * Mutable status bar state that notifies PropertyChangeSupport listeners after each setter. The
 * position is announced as one Point, so listeners get both coordinates together.
 */
package com.api.applications.boxer.ui.datareview.models;

import com.api.image.FiveDImage;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * What a viewer's status bar shows: the image on display and the image pixel under the mouse
 * (-1, -1 when the mouse is off the image). Listeners hear every change, with this model as the
 * source.
 */
public class StatusBarModel
{
	public static final String IMAGE_PROPERTY = "StatusBar.image";
	public static final String POSITION_PROPERTY = "StatusBar.position";

	private final PropertyChangeSupport m_PropertyChangeSupport = new PropertyChangeSupport(this);
	private FiveDImage m_5DImage = null;
	private int m_PosX = -1;
	private int m_PosY = -1;

	public StatusBarModel()
	{
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		m_PropertyChangeSupport.addPropertyChangeListener(listener);
	}

	public FiveDImage get5DImage()
	{
		return m_5DImage;
	}

	public void set5DImage(FiveDImage image)
	{
		// The field is set before the event fires, so a listener that calls get5DImage sees the
		// new image.
		m_5DImage = image;
		// Always sent: a reused image (as a composite loaded again) may have changed its size.
		m_PropertyChangeSupport.firePropertyChange(IMAGE_PROPERTY, null, image);
	}

	public int getPosX()
	{
		return m_PosX;
	}

	public int getPosY()
	{
		return m_PosY;
	}

	public void setPos(int x, int y)
	{
		// Both coordinates are stored before the event fires, so listeners that read getPosX and
		// getPosY see the new pair.
		m_PosX = x;
		m_PosY = y;
		// Always sent, so the value under a still mouse is shown again after the image changed.
		m_PropertyChangeSupport.firePropertyChange(POSITION_PROPERTY, null, new java.awt.Point(x, y));
	}
}
