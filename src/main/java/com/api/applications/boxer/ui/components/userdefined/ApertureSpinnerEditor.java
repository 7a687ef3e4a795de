/*
 * A table cell editor that edits the aperture column through one ApertureSpinner shared by all
 * rows. getTableCellEditorComponent loads the edited row's aperture with writing switched off.
 * After that, the change listener writes every spinner change to the selected row through
 * IApertureSpinnerTableSupport. stopCellEditing commits the typed text before editing ends.
 * isApertureEditable is also used by ApertureSpinnerRenderer, so the editor and the renderer agree
 * on which rows can change.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.utils.BoxerSpinnerNumberEditor;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellEditor;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Cell editor of an aperture column: an aperture spinner in AU. Each change is written at once
 * into the table's selected row. The aperture cannot be changed for a row with the open aperture
 * or Brightfield excitation, nor, for a lockable editor, while the user interface is locked.
 */
public class ApertureSpinnerEditor
	extends AbstractCellEditor
	implements TableCellEditor
{
	private final IApertureSpinnerTableSupport m_Support;
	private final boolean m_AllowLock;
	private final ApertureSpinner m_Spinner;

	/** False while the spinner is loaded from a cell, so the load is not written back. */
	private boolean m_IsListening = true;

	public ApertureSpinnerEditor(IApertureSpinnerTableSupport support, double curValue, double minValue,
		double maxValue, double stepSize, NumberFormatter numberFormatter, boolean lockable)
	{
		m_Support = support;
		m_AllowLock = lockable;
		m_Spinner = new ApertureSpinner();
		// The maximum is raised to at least the current value, so the starting value lies within
		// the model's range.
		m_Spinner.setModel(new BoxerSpinnerNumberModel(curValue, minValue, Math.max(maxValue, curValue), stepSize));
		m_Spinner.enforceLimits(true);
		m_Spinner.setNumberFormatter(new DefaultFormatterFactory(numberFormatter, numberFormatter, numberFormatter));
		m_Spinner.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				int row = m_Support.getSelectedRow();
				// A selected row of -1 means there is no row, so nothing is written.
				if (m_IsListening && row >= 0) {
					m_Support.setAperture(row, _getValue());
				}
			}
		});
		((BoxerSpinnerNumberEditor) m_Spinner.getEditor()).getTextField().addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
			}

			// Focus moved by keyboard traversal leaves the editor open; any other loss ends it.
			@Override
			public void focusLost(FocusEvent e)
			{
				// Only the five traversal causes keep the editor open; a click elsewhere or a
				// window change stops editing.
				FocusEvent.Cause cause = e.getCause();
				if (cause != FocusEvent.Cause.TRAVERSAL && cause != FocusEvent.Cause.TRAVERSAL_UP
					&& cause != FocusEvent.Cause.TRAVERSAL_DOWN && cause != FocusEvent.Cause.TRAVERSAL_FORWARD
					&& cause != FocusEvent.Cause.TRAVERSAL_BACKWARD) {
					stopCellEditing();
				}
			}
		});
	}

	/**
	 * These setters forward optics and row limits to the shared spinner.
	 */
	public void setNA(double na)
	{
		m_Spinner.setNA(na);
	}

	public void setPixelSize(double pixelSize_um)
	{
		m_Spinner.setPixelSize(pixelSize_um);
	}

	public void setMinRows(int minRows)
	{
		m_Spinner.setMinRows(minRows);
	}

	public void setMaxRows(int maxRows)
	{
		m_Spinner.setMaxRows(maxRows);
	}

	private Double _getValue()
	{
		Object value = m_Spinner.getValue();
		// A value that is not a Number is returned as null.
		return (value instanceof Number) ? Double.valueOf(((Number) value).doubleValue()) : null;
	}

	/**
	 * True when the aperture of the row can be changed.
	 */
	static boolean isApertureEditable(IApertureSpinnerTableSupport support, int row, boolean lockable)
	{
		// Boolean.TRUE.equals treats a null lock flag, like a null open-aperture flag below, as
		// false.
		if (lockable && Boolean.TRUE.equals(support.isUILocked())) {
			return false;
		}
		// The filter name is compared exactly, so a null name or any other spelling counts as
		// editable.
		return !Boolean.TRUE.equals(support.isOpenAperture(row)) && !"Brightfield".equals(support.getExFilterName(row));
	}

	@Override
	public Object getCellEditorValue()
	{
		return _getValue();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		// The edited cell is selected, so the selected row is the row written on a change.
		table.changeSelection(row, column, false, false);
		// Listening is switched off so loading the row's value does not come back through the
		// change listener as a write. The finally block turns it back on even if loading throws.
		m_IsListening = false;
		try {
			Double aperture = m_Support.getAperture(row);
			// A null aperture leaves the spinner showing whatever value it held before, possibly
			// another row's.
			if (aperture != null) {
				m_Spinner.setDirectValue(aperture.doubleValue());
			}
		} finally {
			m_IsListening = true;
		}
		// A row that cannot be edited still gets the spinner, only disabled, so its value stays
		// visible.
		m_Spinner.setEnabled(isApertureEditable(m_Support, row, m_AllowLock));
		return m_Spinner;
	}

	@Override
	public boolean isCellEditable(EventObject evt)
	{
		// Only the UI lock decides here; the per-row rules are applied by disabling the spinner.
		return !(m_AllowLock && Boolean.TRUE.equals(m_Support.isUILocked()));
	}

	@Override
	public boolean stopCellEditing()
	{
		((BoxerSpinnerNumberEditor) m_Spinner.getEditor()).commitValue(
			((BoxerSpinnerNumberEditor) m_Spinner.getEditor()).getTextField().getText().trim());
		// The text is committed first, so a value typed but not yet committed reaches the model,
		// and through the change listener the row, before editing ends.
		return super.stopCellEditing();
	}
}
