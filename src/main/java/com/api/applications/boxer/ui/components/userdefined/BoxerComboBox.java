/*
 * A JComboBox whose getSize reports at least the drop-down width except while doLayout runs. The
 * box's own parts are laid out to the real width, while other callers of getSize get the wider
 * value.
 */
package com.api.applications.boxer.ui.components.userdefined;

import java.awt.Dimension;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box whose drop-down list may be wider than the box itself, so long entries can be read
 * in a narrow box.
 */
public class BoxerComboBox
	extends JComboBox<Object>
{
	/** The least width of the drop-down list; 0 keeps it as wide as the box. */
	private int m_DropDownWidth = 0;

	/** True while the box lays out its own parts, which must fit the real width. */
	private boolean m_LayingOut = false;

	public BoxerComboBox()
	{
		super();
	}

	public BoxerComboBox(ComboBoxModel<Object> model)
	{
		super(model);
	}

	public BoxerComboBox(Object[] items)
	{
		super(items);
	}

	public void setDropDownWidth(int width)
	{
		m_DropDownWidth = width;
	}

	@Override
	public void doLayout()
	{
		try {
			// The flag is cleared in finally, so an exception during layout cannot leave getSize
			// reporting the real width from then on.
			m_LayingOut = true;
			super.doLayout();
		} finally {
			m_LayingOut = false;
		}
	}

	/**
	 * The drop-down list takes its width from this size, so outside layout the width is at least
	 * the drop-down width.
	 */
	@Override
	public Dimension getSize()
	{
		Dimension dim = super.getSize();
		if (!m_LayingOut) {
			// For a box 80 wide with a drop-down width of 200, getSize reports 200 outside layout.
			// A drop-down width of 0 or less leaves the real width.
			dim.width = Math.max(dim.width, m_DropDownWidth);
		}
		return dim;
	}
}
