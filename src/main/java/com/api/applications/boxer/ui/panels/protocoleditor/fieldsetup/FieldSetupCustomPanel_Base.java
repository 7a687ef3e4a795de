package com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup;

import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclPlateMapEvent;
import com.api.applications.boxer.events.PclPlateMapListener;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataHandler;
import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
  * FieldSetupCustomPanelBase provides the base class from which concrete implementations
  * of FieldSetupCustomPanel derive.  In addition, it provides some attributes and local
  * classes that are shared among the various concrete implementations.
  */
public abstract class FieldSetupCustomPanel_Base
extends JPanel
implements CrtProtocolListener, PclPlateMapListener, PropertyChangeListener
{
	
	/**
	 * Constructor
	 */
	FieldSetupCustomPanel_Base(FieldSetupModel model_)
	{
		
		// This must be assigned before _getTableModel() runs, because the subclass's table model
		// reads m_Model while it is built.
		m_Model = model_;
		m_PopupMenu = new FieldSetupPopupMenu(m_Model);
		
		// Create the JTable
		m_FieldSetupDetailsTable = new JTable(_getTableModel());	
		m_FieldSetupDetailsTable.setRowHeight(22);
		_setCellRenderers();
		m_FieldSetupDetailsTable.setShowGrid(true);
		m_FieldSetupDetailsTable.getTableHeader().setReorderingAllowed(false);
		m_FieldSetupDetailsTable.getTableHeader().setResizingAllowed(false);
		m_FieldSetupDetailsTable.getSelectionModel().addListSelectionListener(new FieldListSelectionListener());
		
		
		// Create the JScrollPane, attach it to the JTable
		m_FieldSetupDetailsTableScroll = new JScrollPane(m_FieldSetupDetailsTable);
		m_FieldSetupDetailsTable.setFillsViewportHeight(true);
		m_FieldSetupDetailsTableScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		
	}// end Constructor
	
	/**
	 * Sets the cell renderer used in the table
	 */
	protected void _setCellRenderers()
	{
		m_FieldSetupDetailsTable.setDefaultRenderer(Double.class, new OffsetPointValueRenderer());
		m_FieldSetupDetailsTable.setDefaultEditor(Double.class, new OffsetPointValueEditor());
		m_FieldSetupDetailsTable.getColumnModel().getColumn(0).setCellRenderer(new RowNumberRenderer());
		// Column 0 width is measured in font-size units: the digits of the row count plus one.
		// With a 12-point font, 9 rows give 2 units (24) and 25 rows give 3 (36).
		int maxRowWidth = (int)(2 + Math.log10(m_FieldSetupDetailsTable.getRowCount()));
		m_FieldSetupDetailsTable.getColumnModel().getColumn(0).setMaxWidth(getFont().getSize() * maxRowWidth);
	}// end _setCellRenderers()
	
	/**
	 * Common code for setting up the panel, executed by derived classes.
	 */
	protected void _finishUpConstruction()
	{
		// Listeners are added only after the subclass has built its components, since every event
		// leads to _updateFromModel.
		m_Model.addPropertyChangeListener(this);
		EventNotifier.addPclPlateMapEventListener(this);
		EventNotifier.addCrtProtocolEventListener(this);
		setPreferredSize(new Dimension(200, 200));
	}// end _finishUpConstruction();
	
	
	/**
	 * Updates the UI from model values.
	 */
	protected abstract void _updateFromModel();
	
	/**
	 * Retrieves the FieldSpacingType handled by this panel
	 */
	protected abstract FieldSetupModel.FieldSpacingType _getType();
	
	/**
	 * Retrieves the Table Model used by this Panel
	 */
	protected abstract DefaultTableModel _getTableModel();

	
	@Override
	public void evtCrtProtocol(CrtProtocolEvent cpe)
	{
		_updateFromModel();
	}// end evtCrtProtocol() 

	
	@Override
	public void evtPclPlateMap(PclPlateMapEvent pme)
	{
		// Refresh the table when any of the offset-related data changes
		if(pme.isFromCurrentProtocol()
				&& (
						((pme.getReason() == PclPlateMapEvent.Reason.FIELD_SHIFT_CHANGED)
								||(pme.getReason() == PclPlateMapEvent.Reason.FIELD_SPACING_MODE_CHANGED)
								||(pme.getReason() == PclPlateMapEvent.Reason.NEW_FIELD_OFFSETS_SET)
								)
						)
				)
		{
			_updateFromModel();
		}
	}// end evtPclPlateMap() 

	
	@Override
	public void propertyChange(PropertyChangeEvent pce)
	{
		// Add selected rows
		if(pce.getPropertyName() == "Field.selected")
		{
			// This is false while FieldListSelectionListener pushes the table selection to the
			// model, so the model's reply is not echoed back.
			if(m_IsListening)
			{
				ListSelectionModel selectionModel = m_FieldSetupDetailsTable.getSelectionModel();
				// The indices are copied before clearSelection, which fires the table's selection
				// listener and may rewrite the model's selection.
				ArrayList<Integer> indices = new ArrayList<Integer>(m_Model.getSelectedPanelIndices());
				selectionModel.clearSelection();
				
				for(int index : indices)
				{
					index = m_FieldSetupDetailsTable.convertRowIndexToView(index);
					selectionModel.addSelectionInterval(index, index);
				}// end for each index of selected panel's
			}// end if listening
		}
	}// end propertyChange()
	
	
	/**
	 * Locks the UI so that the panel can't be edited
	 */
	public void lockUI()
	{
		m_FieldSetupDetailsTable.setEnabled(false);
	}// end lockUI()
	
	
	
	/**
	 * Unlocks the UI so that the panel can be edited
	 */
	public void unlockUI()
	{
		m_FieldSetupDetailsTable.setEnabled(true);
	}// end unlockUI()
	
	
	/**
	 * Interface Reorderable
	 */
	protected interface Reorderable
	{
		
		   public void reorder(int fromIndex, int toIndex);
		
	}// end Interface Reorderable()
	
	
	
	/**
	 * Inner class OffsetPointTransferHandler.  Implements the 
	 * behavior needed to drag/move/rearrange offset point table rows.
	 */
	protected class OffsetPointTransferHandler extends TransferHandler
	{
		/**
		 * This is a JVM-local reference flavor, so rows can only be dragged within this
		 * application.
		 */
		private final DataFlavor localObjectFlavor = new ActivationDataFlavor(Integer.class, "application/x-java-jvm-local-objectref", "Integer Row Index");

		private JTable table = null;


		/**
		 * Constructor
		 */
		public OffsetPointTransferHandler(JTable  table)
		{
			this.table = table;
			
			
		}// end Constructor
		
		
		/**
		 * Private variables
		 */
		private Reorderable reorderable = null;
		
		
		/**
		 * Alternate Constructor to specify a interface reordeable
		 */
		public OffsetPointTransferHandler(JTable table, Reorderable reorderable)
		{
			this.table = table;
			this.reorderable = reorderable;
		}// end	Constuctor

		
		@Override
		public boolean canImport(TransferHandler.TransferSupport info) 
		{
			// Only import up to one row
			if(table.getSelectedRows().length > 1)
				return(false);
			
			boolean b = info.getComponent() == table && info.isDrop() && info.isDataFlavorSupported(localObjectFlavor);
			// The cursor gives drop feedback; importData and exportDone reset it.
			table.setCursor(b ? DragSource.DefaultMoveDrop : DragSource.DefaultMoveNoDrop);
			return b;
			
		}// end canImport()
		
		@Override
		protected Transferable createTransferable(JComponent c) 
		{
			           assert(c == table);
			           // The first selected row is exported, or -1 when none is selected, which
			           // importData ignores.
			           return new DataHandler(new Integer(table.getSelectedRow()), localObjectFlavor.getMimeType());
		}// end createTransferable()
		
		@Override
		protected void exportDone(JComponent c, Transferable t, int act)
		{
			if(act == TransferHandler.MOVE)
			{
				table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				table.clearSelection();
			}
		}// end exportDone()
		
		@Override
		public int getSourceActions(JComponent c) 
		{
			return TransferHandler.COPY_OR_MOVE;
		}//end getSourceActions()

		@Override
		public boolean importData(TransferHandler.TransferSupport info)
		{
			JTable target = (JTable)info.getComponent();
			JTable.DropLocation dl = (JTable.DropLocation)info.getDropLocation();
			int index = dl.getRow();
			int max = table.getRowCount();
			// A drop past the end, or with no row, appends after the last row.
			if(index < 0 || index > max)
				index = max;
			target.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			
			try
			{
				Integer rowFrom = (Integer) info.getTransferable().getTransferData(localObjectFlavor);
				
				if(rowFrom != -1 && rowFrom != index)
				{
					// Reorderable interface reorders the row
					if(reorderable == null)
						reorderable = (Reorderable) table.getModel();
					
					reorderable.reorder(rowFrom, index);
					
					// Removing the source shifts later rows up by one, so dragging row 1 to drop
					// index 4 leaves it at row 3, matching reorder.
					if(index > rowFrom)
						index--;
					
					target.getSelectionModel().addSelectionInterval(index, index);
					return(true);
				}
			}
			catch(Exception e)
			{
				// Any failure is printed and the drop is reported as not imported.
				e.printStackTrace();
			}
			
			return(false);
		}// end importData()
		
	}// end Inner class OffsetPointTransferHandler

	
	

	/**
	 * Inner class RowNumberRenderer
	 */
	protected class RowNumberRenderer extends DefaultTableCellRenderer
	{
		
		/**
		 * Constructor
		 */
		public RowNumberRenderer()
		{
			super();
			setHorizontalAlignment(SwingConstants.CENTER);
		}// end Constructor
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean sel, boolean focus, int row, int col)
		{
			RowNumberRenderer c = (RowNumberRenderer)super.getTableCellRendererComponent(table, value, sel, focus, row, col);
			c.setFont((sel)?getFont().deriveFont(Font.BOLD):getFont().deriveFont(Font.PLAIN));
			// This shows the 1-based view row and ignores the stored cell value.
			Integer useValue = (Integer)(row + 1);
			c.setText(useValue == null ? "" : useValue.toString());
			return c;
			
		}// end getTableCellRendererComponent()
		
	}// end Inner class RowNumberRenderer()
	
	
	/**
	 * Inner Class OffsetPointValueRenderer
	 */
	protected class OffsetPointValueRenderer extends DefaultTableCellRenderer
	{
		
		/**
		 * Internal formatter
		 */
		DecimalFormat formatter;
		
		public OffsetPointValueRenderer()
		{
			super();
			setHorizontalAlignment(SwingConstants.RIGHT);
		}// end Constructor
		
		@Override
		public void setValue(Object val)
		{
			// Values are shown with one decimal place; 12.36 is shown as "12.4".
			if(formatter == null)
				formatter = new DecimalFormat("0.0");
			
			setText((val == null) ? "" : formatter.format(val));
			
		}// end setValue()
		
	}// end Inner Class OffsetPointValueRenderer
	
	
	/**
	 * Inner class OffsetPointValueEditor provides a means for editing the offset-point values in the table
	 */
	
	protected class OffsetPointValueEditor extends DefaultCellEditor
	{
		
		private NumberFormat doubleFormat;
		
		
		/**
		 * Default Constructor
		 */
		public OffsetPointValueEditor()
		{
			super(new JFormattedTextField());
			
		}// end Constructor
		
		
		@Override
		public Object getCellEditorValue()
		{
			Object o = ((JFormattedTextField)getComponent()).getValue();
			// Returning null leaves the cell unchanged, since setValueAt ignores null.
			if(o == null)
				return null;
			
			// Any Number becomes a Double, since the column class is Double and setValueAt casts
			// to Double.
			if(o instanceof Double)
				return o;
			
			if(o instanceof Number)
				return new Double(((Number) o).doubleValue());
			
			try
			{
				return doubleFormat.parseObject(o.toString());
			}
			catch (ParseException e)
			{
              System.err.println("getCellEditorValue: can't parse o: " + o);
              return null;
			}// end try/catch
			
		}// end getCellEditorValue()
		
		
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			// Format the text field for the value.
			JFormattedTextField result = (JFormattedTextField) super.getTableCellEditorComponent(table,value,isSelected,row,column);
			if(value != null)
			{
				// The editor shows at least the renderer's one decimal and every further decimal of
				// the value, so committing the text unchanged keeps the full value.
				DecimalFormat doubleFormat = new DecimalFormat("0.0");
				doubleFormat.setMaximumFractionDigits(Integer.MAX_VALUE);
				result.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(doubleFormat)));
				String text = doubleFormat.format((Number) value);
				result.setHorizontalAlignment(SwingConstants.RIGHT);
				result.setText(text);
			}// end if we have a value to work with
			
			return result;
		}// end getTableCellEditorComponent
		
		
	}// end Inner class OffsetPointValueEditor()
	
	
	/**
	 * Class variable definitions
	 */
	protected FieldSetupModel m_Model;
	protected JPopupMenu m_PopupMenu;

	protected JTable m_FieldSetupDetailsTable;
	protected JScrollPane m_FieldSetupDetailsTableScroll;
	
	protected class FieldListSelectionListener implements ListSelectionListener
	{

		@Override
		public void valueChanged(ListSelectionEvent e) 
		{
			// Only the panel for the model's current spacing type pushes its selection, so panels
			// for other types do not overwrite it.
			if(m_Model.getType() != _getType())
				return;
			
			// The flag is cleared so propertyChange ignores the model's reaction to this update,
			// and set again afterwards.
			m_IsListening = false;
			ArrayList<Integer> rows = new ArrayList<Integer>();
			int[] selectedRows = m_FieldSetupDetailsTable.getSelectedRows();
			
			for(int row : selectedRows)
			{
				// View rows are converted to model indices before they reach the model.
				rows.add(m_FieldSetupDetailsTable.convertRowIndexToModel(row));
			}// end for all selected rows
			
			m_Model.setSelectedPanelIndices(rows);
			m_IsListening = true;
		}// end listener for rows
		
	}// end inner class
	
	protected boolean m_IsListening = true;
	
}// end FieldSetupCustomPanelBase
