/*
 * Renders every cell of the aperture column with this one spinner instance. Each call resets both
 * the enabled state and the value from the row, so nothing carries over from the last cell
 * painted.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Cell renderer of an aperture column: shows the row's aperture in AU on an aperture spinner,
 * disabled where the editor would not allow a change.
 */
public class ApertureSpinnerRenderer
	extends ApertureSpinner
	implements TableCellRenderer
{
	private final IApertureSpinnerTableSupport m_Support;
	private final boolean m_AllowLock;

	public ApertureSpinnerRenderer(IApertureSpinnerTableSupport support, double curValue, double minValue,
		double maxValue, double stepSize, NumberFormatter numberFormatter, boolean lockable)
	{
		super();
		m_Support = support;
		m_AllowLock = lockable;
		setModel(new BoxerSpinnerNumberModel(curValue, minValue, Math.max(maxValue, curValue), stepSize));
		setNumberFormatter(new DefaultFormatterFactory(numberFormatter, numberFormatter, numberFormatter));
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
		int row, int column)
	{
		// The same editability rule as the editor greys out rows the editor would lock.
		setEnabled(ApertureSpinnerEditor.isApertureEditable(m_Support, row, m_AllowLock));
		// A blank cell shows 0.
		double aperture = 0.0;
		if (value instanceof Number) {
			aperture = ((Number) value).doubleValue();
		} else if (value != null && !value.toString().trim().isEmpty()) {
			// Text is parsed as a double; text that is not a number throws NumberFormatException.
			aperture = Double.parseDouble(value.toString().trim());
		}
		// The value is shown as AU directly; no conversion from rows takes place.
		setDirectValue(aperture);
		return this;
	}
}
