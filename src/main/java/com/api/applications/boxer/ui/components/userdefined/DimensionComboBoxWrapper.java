/*
 * Labels thumbnail sizes in a combo box while being a Dimension itself. Equality therefore comes
 * from the inherited Dimension.equals, which compares width and height.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.managers.PerformanceManager;

import java.awt.Dimension;

/**
 * A thumbnail size as an entry of a combo box: "Off" for the size that turns thumbnails off,
 * otherwise "width x height". The entry is itself a Dimension of that size, so it equals both
 * another entry and a plain Dimension of the same size: selecting either selects it.
 */
public class DimensionComboBoxWrapper extends Dimension
{
	public final Dimension m_Dim;

	public DimensionComboBoxWrapper(Dimension dim)
	{
		super(dim);
		// toString reads this kept argument, not the copied superclass fields, to compare against
		// THUMBNAILS_OFF and build the label.
		m_Dim = dim;
	}

	@Override
	public String toString()
	{
		if (m_Dim.equals(PerformanceManager.THUMBNAILS_OFF)) {
			return "Off";
		}
		return m_Dim.width + " x " + m_Dim.height;
	}
}
