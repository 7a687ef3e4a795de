/*
 * Shows the analyses of an AnalysisModel in a two-column table, a Run check box bound to the
 * model's active set and the name, beside a table of the selected analysis's parameters. Every
 * edit goes to the model first. The panel listens to the model and rebuilds its row snapshot
 * m_Analyses in _refresh on each event, so the tables only reflect the model. The combo box of
 * available script class names is filled from the analysis manager, which is created when first
 * needed, the first time the list opens or Add is pressed.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.data.analysis.AnalysisModel;
import com.api.applications.boxer.data.analysis.AnalysisParameterTableModel;
import com.api.applications.boxer.data.analysis.JyAnalysisManager;
import com.api.applications.boxer.events.AnalysisEvent;
import com.api.applications.boxer.events.AnalysisListener;
import com.api.applications.boxer.ui.analysis.AnalysisParameterTable;
import com.api.scripting.IJyAnalysis;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Edits the analyses of an analysis model: the list of analyses with the one(s) to run checked,
 * buttons to add one of the available analysis scripts or remove the selected analysis, and the
 * parameters of the selected analysis.
 */
@SuppressWarnings("serial")
public class AnalysisPanel extends JPanel implements AnalysisListener
{
	private final AnalysisModel m_Model;
	/**
	 * Not final, because _getAnalysisManager creates it when null was given.
	 */
	private JyAnalysisManager m_AnalysisManager;
	private final AnalysesTableModel m_AnalysesTableModel = new AnalysesTableModel();
	private final JTable m_AnalysesTable = new JTable(m_AnalysesTableModel);
	private final AnalysisParameterTableModel m_ParametersTableModel = new AnalysisParameterTableModel();
	private final AnalysisParameterTable m_ParametersTable;
	private final JComboBox<String> m_AvailableComboBox = new JComboBox<String>();
	private final JButton m_AddButton = new JButton("Add");
	private final JButton m_RemoveButton = new JButton("Remove");
	/**
	 * Snapshot of the model's analyses in row order. Table row indexes refer to this list, which
	 * each _refresh replaces.
	 */
	private List<IJyAnalysis> m_Analyses = new ArrayList<IJyAnalysis>();

	/**
	 * @param analysisManager gives the available analyses; null loads them when first needed
	 */
	public AnalysisPanel(IJyAnalysis.Mode mode, AnalysisModel model, JyAnalysisManager analysisManager)
	{
		super(new BorderLayout());
		m_Model = model;
		m_AnalysisManager = analysisManager;
		// An empty map, so the parameter table starts with no rows before any analysis is
		// selected.
		m_ParametersTableModel.setParams(new HashMap<String, Object>());
		m_ParametersTable = new AnalysisParameterTable(m_ParametersTableModel, mode);

		m_AnalysesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Column 0 is the Run check box.
		m_AnalysesTable.getColumnModel().getColumn(0).setMaxWidth(50);
		m_AnalysesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				// Only the settled selection updates the parameters, not each step of a drag.
				if (!e.getValueIsAdjusting())
					_showSelectedParameters();
			}
		});
		m_AddButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_addSelected();
			}
		});
		m_RemoveButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Removal goes through the model; the model's removed event then refreshes the
				// table.
				IJyAnalysis analysis = _getSelected();
				if (analysis != null)
					m_Model.removeAnalysis(analysis);
			}
		});

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(m_AvailableComboBox);
		buttons.add(m_AddButton);
		buttons.add(m_RemoveButton);
		JScrollPane analyses = new JScrollPane(m_AnalysesTable);
		analyses.setPreferredSize(new Dimension(250, 120));
		JScrollPane parameters = new JScrollPane(m_ParametersTable);
		parameters.setPreferredSize(new Dimension(250, 120));
		add(buttons, BorderLayout.NORTH);
		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, analyses, parameters), BorderLayout.CENTER);

		m_AvailableComboBox.addPopupMenuListener(new javax.swing.event.PopupMenuListener()
		{
			@Override
			public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e)
			{
				_fillAvailable();
			}

			@Override
			public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e)
			{
			}

			@Override
			public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e)
			{
			}
		});
		// Registered before the first fill, so every later model change rebuilds the tables.
		m_Model.addAnalysisListener(this);
		// Fills the tables and selects the first analysis, if there is one.
		_refresh();
	}

	/** Ends any edit in progress, so its value reaches the analysis. */
	public void commit()
	{
		// Without stopping the editors, a value typed but not yet confirmed would not reach the
		// model; for the Run column it reaches the model through setValueAt.
		if (m_AnalysesTable.isEditing())
			m_AnalysesTable.getCellEditor().stopCellEditing();
		if (m_ParametersTable.isEditing())
			m_ParametersTable.getCellEditor().stopCellEditing();
	}

	private JyAnalysisManager _getAnalysisManager()
	{
		if (m_AnalysisManager == null)
			m_AnalysisManager = new JyAnalysisManager();
		return m_AnalysisManager;
	}

	private void _fillAvailable()
	{
		// Filled only once; later openings reuse the names already added.
		if (m_AvailableComboBox.getItemCount() > 0)
			return;
		for (IJyAnalysis analysis : _getAnalysisManager().getAnalyses())
			m_AvailableComboBox.addItem(analysis.getClassName());
	}

	private void _addSelected()
	{
		// Filled here too, so Add works even when the list was never opened. With no scripts the
		// selection is null and nothing is added.
		_fillAvailable();
		String className = (String) m_AvailableComboBox.getSelectedItem();
		if (className == null)
			return;
		IJyAnalysis analysis = _getAnalysisManager().createAnalysis(className);
		if (analysis != null)
		{
			m_Model.addAnalysis(analysis);
			// If the model's added event fired during addAnalysis, m_Analyses already holds the
			// new analysis and its row is selected; -1 leaves the selection as it is.
			int row = m_Analyses.indexOf(analysis);
			if (row >= 0)
				m_AnalysesTable.setRowSelectionInterval(row, row);
		}
	}

	private IJyAnalysis _getSelected()
	{
		int row = m_AnalysesTable.getSelectedRow();
		return row >= 0 && row < m_Analyses.size() ? m_Analyses.get(row) : null;
	}

	private void _refresh()
	{
		// The selection is read before the snapshot is replaced, so it still maps to the old rows.
		IJyAnalysis selected = _getSelected();
		m_Analyses = new ArrayList<IJyAnalysis>(m_Model.getAnalyses());
		m_AnalysesTableModel.fireTableDataChanged();
		// The same analysis stays selected in its new row. If it is gone, the first row is
		// selected; with no rows, nothing is.
		int row = selected != null ? m_Analyses.indexOf(selected) : -1;
		if (row < 0 && !m_Analyses.isEmpty())
			row = 0;
		if (row >= 0)
			m_AnalysesTable.setRowSelectionInterval(row, row);
		// Called directly, so the parameters also follow when no row can be selected.
		_showSelectedParameters();
	}

	private void _showSelectedParameters()
	{
		IJyAnalysis analysis = _getSelected();
		if (analysis != null)
			m_ParametersTableModel.setParams(analysis.getParameters(), analysis.getParameterLabels());
		else
			m_ParametersTableModel.setParams(new HashMap<String, Object>());
		// Remove stays off while the panel itself is disabled, even with a row selected.
		m_RemoveButton.setEnabled(_getSelected() != null && isEnabled());
	}

	@Override
	public void evtAnalysisAdded(AnalysisEvent evt)
	{
		_refresh();
	}

	@Override
	public void evtAnalysisRemoved(AnalysisEvent evt)
	{
		_refresh();
	}

	@Override
	public void evtActiveAnalysisAdded(AnalysisEvent evt)
	{
		_refresh();
	}

	@Override
	public void evtActiveAnalysisRemoved(AnalysisEvent evt)
	{
		_refresh();
	}

	@Override
	public void evtAnalysesReset(AnalysisEvent evt)
	{
		_refresh();
	}

	/** The analyses: whether each runs, and its name. */
	private class AnalysesTableModel extends AbstractTableModel
	{
		@Override
		public int getRowCount()
		{
			return m_Analyses.size();
		}

		@Override
		public int getColumnCount()
		{
			return 2;
		}

		@Override
		public String getColumnName(int column)
		{
			return column == 0 ? "Run" : "Analysis";
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			return column == 0 ? Boolean.class : String.class;
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			// Only the Run check box can be edited; names are fixed.
			return column == 0;
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			IJyAnalysis analysis = m_Analyses.get(row);
			return column == 0 ? Boolean.valueOf(m_Model.isActive(analysis)) : analysis.getName();
		}

		@Override
		public void setValueAt(Object value, int row, int column)
		{
			// Written straight into the model; the cell reads its value back from the model
			// through isActive.
			if (column == 0 && value instanceof Boolean)
				m_Model.setActive(m_Analyses.get(row), (Boolean) value);
		}
	}
}
