/*
 * Subclasses differ only in the property name they pass; the base keeps the flag and the listener
 * list, and every setEnabled call goes through the support object.
 */
package com.api.tools;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A tool that draws over an image while enabled. Listeners hear its own "enabled" property change,
 * named after the tool (for example "CrosshairTool.enabled").
 */
public abstract class OverlayTool
{
	private final PropertyChangeSupport m_Support = new PropertyChangeSupport(this);
	private final String m_EnabledProperty;
	private boolean m_Enabled;

	protected OverlayTool(String enabledProperty)
	{
		m_EnabledProperty = enabledProperty;
	}

	public boolean isEnabled()
	{
		return m_Enabled;
	}

	public void setEnabled(boolean enabled)
	{
		final boolean old = m_Enabled;
		m_Enabled = enabled;
		// PropertyChangeSupport fires only when the old and new values differ, so setting the same
		// value twice notifies once.
		m_Support.firePropertyChange(m_EnabledProperty, old, enabled);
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
