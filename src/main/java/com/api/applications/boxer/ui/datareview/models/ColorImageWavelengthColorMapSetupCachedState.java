/*
 * A plain mutable holder with a getter and a setter per field. A new state starts disabled and
 * white, and setColor stores whatever it is given.
 */
package com.api.applications.boxer.ui.datareview.models;

import java.awt.Color;

/**
 * What the color image setup shows for one channel: whether the channel is enabled and the color
 * it is drawn in. The setup keeps one per channel so that a choice survives while the channel is
 * switched off.
 */
public class ColorImageWavelengthColorMapSetupCachedState
{
	private boolean m_Enabled = false;
	private Color m_Color = Color.white;

	public ColorImageWavelengthColorMapSetupCachedState()
	{
	}

	public boolean getEnabled()
	{
		return m_Enabled;
	}

	public void setEnabled(boolean enabled)
	{
		m_Enabled = enabled;
	}

	public Color getColor()
	{
		return m_Color;
	}

	public void setColor(Color color)
	{
		m_Color = color;
	}
}
