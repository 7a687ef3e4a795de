/*
 * Edits a wavelength parameter in a table through a combo box of channel names, optionally led by
 * "None", which stands for no channel. getTableCellEditorComponent records the parameter and
 * selects its current channel, and getCellEditorValue writes the choice back, mapping "None" or no
 * selection to null.
 */
package com.api.applications.boxer.ui.analysis;

import com.api.scripting.IJySettings;
import com.api.scripting.impl.JyWavelengthParameter;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

/**
 * Cell editor that offers the channels of the settings in a combo box, and "None" first when no
 * channel is allowed. The edited parameter itself is returned, holding the chosen channel.
 */
@SuppressWarnings("serial")
public class WavelengthEditor extends DefaultCellEditor {

	private static final String NONE = "None";

	/**
	 * Cleared each time editing starts, so a value that is not a wavelength parameter never
	 * updates the one from a previous edit.
	 */
	private JyWavelengthParameter m_Parameter = null;

	/**
	 * Without settings, only "None" (when allowed) is offered.
	 */
	public WavelengthEditor(IJySettings settings, boolean allowNull) {
		super(new JComboBox());
		JComboBox cb = (JComboBox) getComponent();
		if (allowNull) {
			cb.addItem(NONE);
		}
		if (settings != null) {
			for (String name : settings.getChannelNames()) {
				cb.addItem(name);
			}
		}
	}

	@Override
	public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int column) {

		JComboBox comboBox = (JComboBox) super.getTableCellEditorComponent(table, value, isSelected, row, column);
		m_Parameter = null;
		if (value instanceof JyWavelengthParameter) {
			m_Parameter = (JyWavelengthParameter) value;
			// A null wavelength selects "None". If that item was not added, or the name is not in
			// the list, setSelectedItem on this non-editable combo leaves the selection unchanged.
			comboBox.setSelectedItem(m_Parameter.getWavelength() != null ? m_Parameter.getWavelength() : NONE);
		}
		return comboBox;
	}

	@Override
	public Object getCellEditorValue() {
		Object sel = ((JComboBox) getComponent()).getSelectedItem();
		if (m_Parameter == null) {
			return sel;
		}
		m_Parameter.setWavelength((sel == null || NONE.equals(sel)) ? null : (String) sel);
		return m_Parameter;
	}
}
