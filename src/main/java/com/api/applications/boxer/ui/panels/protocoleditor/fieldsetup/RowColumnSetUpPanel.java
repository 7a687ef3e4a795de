/*
 * Two bounded number models, each shown in a spinner, feed one shared change listener that passes
 * every change on to this panel's own listeners. Values set by code go through _setQuietly, which
 * clamps the value and clears the validating flag for the length of the set. Listeners that read
 * isValidating during the resulting event can therefore tell it apart from an edit by the user.
 */
package com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * The rows and columns of a rectangle of fields, as two spinners. Listeners hear of every change;
 * isValidating tells them whether the user made it (and it should be checked) or setRows or
 * setColumns did.
 */
@SuppressWarnings("serial")
public class RowColumnSetUpPanel extends JPanel
{
	/**
	 * Upper bound for both spinners; _setQuietly clamps values set by code to it as well.
	 */
	private static final int MAX_ROWS_COLS = 100;

	private final SpinnerNumberModel m_RowsModel = new SpinnerNumberModel(1, 1, MAX_ROWS_COLS, 1);
	private final SpinnerNumberModel m_ColumnsModel = new SpinnerNumberModel(1, 1, MAX_ROWS_COLS, 1);
	private final EventListenerList m_Listeners = new EventListenerList();
	/**
	 * True at all times except inside _setQuietly.
	 */
	private boolean m_IsValidating = true;

	public RowColumnSetUpPanel()
	{
		setLayout(new GridBagLayout());
		add(new JLabel("Rows:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 4, 2, 4), 0, 0));
		add(new JSpinner(m_RowsModel), new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 4, 2, 4), 0, 0));
		add(new JLabel("Columns:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 4, 2, 4), 0, 0));
		add(new JSpinner(m_ColumnsModel), new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 4, 2, 4), 0, 0));
		ChangeListener forward = new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				_fireStateChanged();
			}
		};
		m_RowsModel.addChangeListener(forward);
		m_ColumnsModel.addChangeListener(forward);
	}

	private void _fireStateChanged()
	{
		ChangeEvent event = new ChangeEvent(this);
		// Each listener gets the same event, with this panel as its source, in the order
		// EventListenerList returns them.
		for (ChangeListener l : m_Listeners.getListeners(ChangeListener.class))
			l.stateChanged(event);
	}

	public void addChangeListener(ChangeListener l)
	{
		m_Listeners.add(ChangeListener.class, l);
	}

	public int getRows()
	{
		return m_RowsModel.getNumber().intValue();
	}

	public int getColumns()
	{
		return m_ColumnsModel.getNumber().intValue();
	}

	public void setRows(int rows)
	{
		_setQuietly(m_RowsModel, rows);
	}

	public void setColumns(int columns)
	{
		_setQuietly(m_ColumnsModel, columns);
	}

	/** Sets a value that did not come from the user: it is not to be validated. */
	private void _setQuietly(SpinnerNumberModel model, int value)
	{
		m_IsValidating = false;
		try
		{
			int min = ((Number) model.getMinimum()).intValue();
			// Clamped into the range from the model's minimum to 100, so setValue never gets a
			// value outside the model's range. With minimum 1, 150 becomes 100 and -3 becomes 1.
			model.setValue(Math.max(min, Math.min(MAX_ROWS_COLS, value)));
		}
		finally
		{
			// The finally block restores the flag even if setValue or a listener throws.
			m_IsValidating = true;
		}
	}

	/**
	 * The smallest number of rows and of columns (0 lets a point list have no rectangle).
	 */
	public void setMinimumRowsCols(int min)
	{
		m_RowsModel.setMinimum(min);
		m_ColumnsModel.setMinimum(min);
		// Raising the minimum does not move the current value, so the quiet set lifts it: rows at
		// 0 with a new minimum of 1 becomes 1.
		if (getRows() < min)
			setRows(min);
		if (getColumns() < min)
			setColumns(min);
	}

	/**
	 * True while a change made by the user is reported.
	 */
	public boolean isValidating()
	{
		return m_IsValidating;
	}
}
