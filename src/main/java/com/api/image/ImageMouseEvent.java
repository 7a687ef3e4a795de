/*
 * Extends the AWT MouseEvent with four immutable image coordinates fixed at construction: the raw
 * pixel under the mouse and that pixel clamped into the image. The shorter constructor passes
 * NOBUTTON to the longer one. The longer one hands the AWT fields to MouseEvent and stores the
 * image fields, and the getters only return them.
 */
package com.api.image;

import java.awt.Component;
import java.awt.event.MouseEvent;

/**
 * A mouse event over a displayed image, carrying besides the component position the image pixel
 * under the mouse and that pixel constrained to lie within the image.
 */
public class ImageMouseEvent extends MouseEvent
{
	private static final long serialVersionUID = 1L;

	private final int m_ImageX;
	private final int m_ImageY;
	/**
	 * The constrained pair is computed by whoever creates the event; this class never clamps
	 * anything itself.
	 */
	private final int m_ConstrainedImageX;
	private final int m_ConstrainedImageY;

	public ImageMouseEvent(Component source, int id, long when, int modifiers, int x, int y, int clickCount, boolean popupTrigger,
			int imageX, int imageY, int constrainedImageX, int constrainedImageY)
	{
		// NOBUTTON makes getButton report that no particular button belongs to the event, which
		// suits motion and enter/exit events.
		this(source, id, when, modifiers, x, y, clickCount, popupTrigger, NOBUTTON, imageX, imageY, constrainedImageX, constrainedImageY);
	}

	/** As a mouse event of the given button over the image (getButton tells it). */
	public ImageMouseEvent(Component source, int id, long when, int modifiers, int x, int y, int clickCount, boolean popupTrigger,
			int button, int imageX, int imageY, int constrainedImageX, int constrainedImageY)
	{
		super(source, id, when, modifiers, x, y, clickCount, popupTrigger, button);
		m_ImageX = imageX;
		m_ImageY = imageY;
		m_ConstrainedImageX = constrainedImageX;
		m_ConstrainedImageY = constrainedImageY;
	}

	/** Image column under the mouse; may lie outside the image. */
	public int getImageX()
	{
		return m_ImageX;
	}

	/** Image row under the mouse; may lie outside the image. */
	public int getImageY()
	{
		return m_ImageY;
	}

	/** Image column under the mouse, kept within the image. */
	public int getConstrainedImageX()
	{
		return m_ConstrainedImageX;
	}

	/** Image row under the mouse, kept within the image. */
	public int getConstrainedImageY()
	{
		return m_ConstrainedImageY;
	}
}
