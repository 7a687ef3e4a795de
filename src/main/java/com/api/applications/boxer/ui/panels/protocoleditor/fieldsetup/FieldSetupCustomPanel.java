/*
 * Shows each field's X and Y offset in an editable table for the custom field-spacing mode, backed
 * by a FieldSetupModel. Cell edits go through OffsetPointTableModel.setValueAt into the model's
 * panel offsets. Row drag-and-drop calls reorder, which moves the model's panel-info list and
 * renumbers field indices. _updateFromModel rebuilds the rows with a leading row-number column,
 * reapplies renderers and restores the previous selection. A checkbox shows and sets whether
 * single fields may be selected.
 */
package com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup;

import com.api.icsconnector.data.CCDPanelInfo;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Vector;

import javax.swing.DropMode;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.table.DefaultTableModel;

/**
 * FieldSetupCustomPanel is a UI panel that provides an interface into
 * the FieldSpacing types "Custom" mode of operation.
 */
public class FieldSetupCustomPanel extends FieldSetupCustomPanel_Base
{


	private JCheckBox m_AllowFieldSelectionCheckBox;
	/**
	 * Constructor
	 */
	public FieldSetupCustomPanel(FieldSetupModel model_)
	{
		// The base constructor builds the table through _getTableModel, so the table and scroll
		// pane exist from here on, while m_AllowFieldSelectionCheckBox stays null until it is
		// created below.
		super(model_);

		m_FieldSetupDetailsTable.setDragEnabled(true);
		m_FieldSetupDetailsTable.setDropMode(DropMode.INSERT_ROWS);
		// No Reorderable is passed, so on a drop the handler casts the table model to Reorderable,
		// which OffsetPointTableModel implements.
		m_FieldSetupDetailsTable.setTransferHandler(
				new OffsetPointTransferHandler(m_FieldSetupDetailsTable));
		m_FieldSetupDetailsTable.setComponentPopupMenu(m_PopupMenu);
		m_FieldSetupDetailsTableScroll.setComponentPopupMenu(m_PopupMenu);

		setLayout(new BorderLayout());
		add(new JLabel("<HTML><small>" +
				"The table shows the offset of each field." +
				"Reposition fields by editing the table values or by moving the fields " +
				"in the panel diagram to the right. " +
				"Reorder fields by dragging and dropping rows in the table."), BorderLayout.NORTH);
		add(m_FieldSetupDetailsTableScroll, BorderLayout.CENTER);
		m_AllowFieldSelectionCheckBox = new JCheckBox("Allow field selection in Plate View");
		m_AllowFieldSelectionCheckBox.setToolTipText("<HTML>If enabled, allows individual fields to be selected for inclusion or exclusion from a scan. <BR>Otherwise, all fields are of a well are included/excluded.");
		m_AllowFieldSelectionCheckBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				// Each click writes the new state to the model at once.
				m_Model.setAllowFieldSelection(m_AllowFieldSelectionCheckBox.isSelected());
			}
		});

		add(m_AllowFieldSelectionCheckBox, BorderLayout.SOUTH);
		// Listener registration comes last because the events it enables call _updateFromModel,
		// which uses the checkbox.
		_finishUpConstruction();
	}// end Constructor

	
	/**
	 * @see com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.FieldSetupCustomPanel_Base#_getType()
	 */
	@Override
	protected FieldSetupModel.FieldSpacingType _getType() 
	{
		return FieldSetupModel.FieldSpacingType.CUSTOM;
	}// end _getType()
	
	
	
	/**
	 * @see com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.FieldSetupCustomPanel_Base#_getTableModel()
	 */
	@Override
	protected DefaultTableModel _getTableModel() 
	{
		return (new OffsetPointTableModel());
	}// end _getTableModel()
	
	
	
	@Override
	protected void _updateFromModel()
	{
		// The selection is saved first because replacing the data vector resets the table's rows
		// and selection.
		int[] indices = m_FieldSetupDetailsTable.getSelectedRows();
		DefaultTableModel tableModel = (DefaultTableModel) m_FieldSetupDetailsTable.getModel();
		Vector<Vector<Double>> offsets = m_Model.getPanelOffsets();
		
		// Add a placeholder for the row number column to the beginning of each row
		Vector<Vector<Object>> tempData = new Vector<Vector<Object>>();
		for(Vector<Double> rows : offsets)
		{
			Vector<Object> temprow = new Vector<Object>();
			// Column 0 holds only a placeholder; RowNumberRenderer shows row + 1 instead, so the
			// third row reads 3.
			temprow.add(0, 0);
			temprow.addAll(rows);
			tempData.add(temprow);
		}// end for all data vectors in offsets
		
		// Passing the column names rebuilds the columns, so the renderers and column 0 width must
		// be set again.
		tableModel.setDataVector(tempData, s_ColumnNames);
		_setCellRenderers();

		// Saved rows past the new end are dropped: with rows 3 and 5 selected and 4 rows left,
		// only row 3 is reselected.
		for(int i : indices)
			if(i < m_FieldSetupDetailsTable.getRowCount())
				m_FieldSetupDetailsTable.getSelectionModel().addSelectionInterval(i, i);
		
		m_AllowFieldSelectionCheckBox.setSelected(m_Model.isAllowFieldSelection());
	}// end _updateFromModel()
	
	
	
	/**
	 * Inner class OffsetPointTableModel
	 */
	private class OffsetPointTableModel extends DefaultTableModel implements Reorderable
	{
		
		/**
		 * Constructor
		 */
		public OffsetPointTableModel()
		{
			
			super(m_Model.getPanelOffsets(), s_ColumnNames);
			
		}// end Constructor
		
		@Override
		public Class<?> getColumnClass(int c) 
		{
			// Every column reports Double so the base's Double renderer and editor apply; column 0
			// gets its own renderer.
			return(Double.class);
		}// end getColumnClass()
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) 
		{
			return super.getValueAt(rowIndex, columnIndex);
		}// end getValueAt()

		@Override
		public boolean isCellEditable(int row, int column)
		{
			return(true);
		}// end isCellEditable()
		
		@Override
		public void reorder(int fromIndex, int toIndex)
		{
			Vector<CCDPanelInfo> panelInformationList = m_Model.getPanelInfoList();
			
			if(fromIndex == toIndex)
				return;
			
			if(toIndex < 0)
				toIndex = panelInformationList.size() - 1;
			
			// toIndex is an insertion point. For [A,B,C,D,E], moving 1 to 4 rotates [B,C,D] left,
			// giving A,C,D,B,E; moving 3 to 1 rotates [B,C,D] right, giving A,D,B,C,E.
			if(fromIndex < toIndex)
				Collections.rotate(panelInformationList.subList(fromIndex, toIndex), -1);
			else
				Collections.rotate(panelInformationList.subList(toIndex, fromIndex + 1), 1);
			
			int i = 0;
			
			// Field indices are rewritten to match the new positions.
			for(i = 0; i < panelInformationList.size(); i++)
				panelInformationList.get(i).setFieldIndex(i);
			
			m_Model.setPanelInfoList(panelInformationList);
		}// end reorder()

		@Override
		public void setValueAt(Object o, int rowIndex, int columnIndex)
		{
			// Column 0 is the row number and is never stored.
			if(columnIndex == 0)
				return;
			
			if(o == null)
				return;
			
			// Each row keeps the placeholder at 0, so column 1 is X and 2 is Y; the row is changed
			// in place and the full data is pushed to the model.
			Vector<Vector<Double>> data = (Vector<Vector<Double>>) (Vector) getDataVector();
			Vector<Double> newData = data.get(rowIndex);
			newData.set(columnIndex, (Double) o);
			m_Model.setPanelOffsets(data);
		}// end setValueAt
		
	}// end Inner class OffsetPointTableModel()
	
	/**
	 * Constant definitions
	 */
	static private Vector<String> s_ColumnNames = new Vector<String>();
	static
	{
		s_ColumnNames.add(" ");
		s_ColumnNames.add("<HTML>X<sub>offset");
		s_ColumnNames.add("<HTML>Y<sub>offset");
	}// end static constant definitions

}// end FieldSetupCustomPanel()
