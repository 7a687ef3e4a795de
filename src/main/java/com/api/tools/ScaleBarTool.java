package com.api.tools;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Draws a scale bar of calibrated length over an image when enabled. Listeners hear the property "enabled" change.
 */
public class ScaleBarTool
{
	public static final String PROPERTY_ENABLED = "enabled";

	private final PropertyChangeSupport m_Support = new PropertyChangeSupport(this);
	private boolean m_Enabled;

	public boolean isEnabled()
	{
		return m_Enabled;
	}

	public void setEnabled(boolean enabled)
	{
		final boolean old = m_Enabled;
		m_Enabled = enabled;
		m_Support.firePropertyChange(PROPERTY_ENABLED, old, enabled);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		m_Support.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		m_Support.removePropertyChangeListener(listener);
	}
}
