/*
 * Keeps one integer zoom percentage, which callers set directly or an image canvas pushes through
 * action events, plus a flag telling whether the zoom was already chosen for the current image.
 * Both routes go through setZoom, so the clamp always applies.
 */
package com.api.tools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The zoom of an image viewer in percent (100 shows one image pixel per screen pixel), kept
 * between MIN_ZOOM and MAX_ZOOM. As a listener of an image canvas it follows the zooms the canvas
 * makes itself, which the canvas reports with an action event whose command is the new zoom in
 * percent.
 */
public class ZoomModel implements ActionListener
{
	public static final int MIN_ZOOM = 1;
	public static final int MAX_ZOOM = 3200;

	private int m_Zoom = 100;
	/**
	 * setZoom never changes this flag; callers set and clear it themselves.
	 */
	private boolean m_Initialized;

	/** Sets the zoom, rounded and clamped to MIN_ZOOM..MAX_ZOOM, and returns the value set. */
	public int setZoom(double zoom)
	{
		// Rounds first, then clamps: 0.4 rounds to 0 and becomes 1, 5000 becomes 3200, and 149.5
		// becomes 150.
		m_Zoom = (int) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.round(zoom)));
		return m_Zoom;
	}

	/** Takes the zoom of an action event whose command is a zoom in percent; other events are ignored. */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		final String command = e.getActionCommand();

		if (command != null) {
			try {
				// Trimming lets padded commands such as " 200 " count; text such as a button label
				// fails to parse and leaves the zoom unchanged.
				setZoom(Double.parseDouble(command.trim()));
			} catch (NumberFormatException ex) {
				// not a zoom
			}
		}
	}

	/** Whether the zoom was set for the current image (for example fitted to the viewer). */
	public boolean isInitialized()
	{
		return m_Initialized;
	}

	public void setInitialized(boolean initialized)
	{
		m_Initialized = initialized;
	}
}
