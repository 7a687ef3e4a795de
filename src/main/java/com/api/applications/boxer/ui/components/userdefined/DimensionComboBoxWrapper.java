package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.managers.PerformanceManager;

import java.awt.Dimension;

/**
 * A thumbnail size as an entry of a combo box: "Off" for the size that turns thumbnails off,
 * otherwise "width x height". Two entries are equal when their sizes are.
 */
public class DimensionComboBoxWrapper
{
	public final Dimension m_Dim;

	public DimensionComboBoxWrapper(Dimension dim)
	{
		m_Dim = dim;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof DimensionComboBoxWrapper)) {
			return false;
		}
		Dimension other = ((DimensionComboBoxWrapper) obj).m_Dim;
		return (m_Dim == null) ? (other == null) : m_Dim.equals(other);
	}

	@Override
	public int hashCode()
	{
		return (m_Dim == null) ? 0 : m_Dim.hashCode();
	}

	@Override
	public String toString()
	{
		if (m_Dim == null || m_Dim.equals(PerformanceManager.THUMBNAILS_OFF)) {
			return "Off";
		}
		return m_Dim.width + " x " + m_Dim.height;
	}
}
