/*
 * Event object that carries the changed image as its source, plus an int ID telling listeners
 * which change occurred.
 */
package com.api.image;

import java.util.EventObject;

/**
 * Tells the image listeners of a change of an image; the ID is one of FiveDImage's EVENT_
 * constants.
 */
public class ImageEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private final int m_ID;

	public ImageEvent(FiveDImage source, int id)
	{
		super(source);
		m_ID = id;
	}

	public int getID()
	{
		return m_ID;
	}
}
