/*
 * Provides the distance-measurement tool panel: a table bound to a MeasureModel, a toolbar with a
 * measurement-method selector, and Delete / Delete All buttons. Table selection events record the
 * chosen row in m_SelectedRow, which the Delete button reads, while model change events enable or
 * disable Delete All and saving. When the focused image panel changes, _reconnect rekeys the model
 * to that panel, moves overlays from the old panels to the new one and refreshes the toolbar.
 * Deletions and method changes redraw the overlays through _updateImagePanels.
 */
package com.api.applications.boxer.ui.frames.panels;

import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.framework.util.Debug;
import com.api.iwl.util.GuiUtil;
import com.api.tools.measure.MeasureModel;
import com.api.tools.measure.MeasureTable;
import com.api.tools.measure.MeasurementsExporter;
import com.api.ui.UIUtility;
import com.api.ui.renderers.ToolOverlayRendererBase;
import com.api.ui.renderers.ToolOverlayRendererMeasureDistance;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class ToolPanelMeasureDistance extends ToolPanelBase implements PropertyChangeListener
{
	////////////////////////////////////////////////////////////////////////////////
	// private members 
	////////////////////////////////////////////////////////////////////////////////
	private _ToolToolBarMeasureDistance m_MeasureDistanceToolBar = null;  
	private final JScrollPane m_ScrollPane;
	private final MeasureTable m_Table;
	
	private JButton m_DeleteButton = null; 
	private JButton m_DeleteAllButton = null;
	/**
	 * View index of the first selected table row, or -1 when nothing is selected; the selection
	 * listener writes it, Delete reads it and _reconnect resets it.
	 */
	private int m_SelectedRow = -1; 
	
	////////////////////////////////////////////////////////////////////////////////
	// constructor 
	////////////////////////////////////////////////////////////////////////////////
	public ToolPanelMeasureDistance() 
	{
		super(new MeasureModel());

		//create table
		m_Table = new MeasureTable(m_MeasModel); 
		m_Table.setFont(m_Font); 
		
		// Both scrollbars are always shown, so the table keeps its layout as rows and columns
		// grow.
		m_ScrollPane = new JScrollPane(
				m_Table, 
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS); 
		
		//listen to changes in point selections
		m_Table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e) 
			{
				// Intermediate events during a drag-selection are skipped; only the final
				// selection updates the row and button state.
				if (e.getValueIsAdjusting()) return;
				
				int[] rows = m_Table.getSelectedRows();
				if (rows.length > 0)
				{
					// With several rows selected, only the first is remembered, so Delete removes
					// one point per click.
					m_SelectedRow = rows[0]; //first selected row 
					m_DeleteButton.setEnabled(true);
				}
				else
				{
					m_SelectedRow = -1; 
					m_DeleteButton.setEnabled(false); 
				}
			}
		});
		
		//listen to changes in the table 
		m_MeasModel.addTableModelListener(
				new TableModelListener()
				{
					public void tableChanged(TableModelEvent ev)
					{
						boolean enable = false; 
						// Delete All and saving are enabled whenever at least one point exists, so
						// a clear turns both off again.
						if (m_MeasModel.getNumberPoints() > 0)
						{
							enable = true; 
						}
						m_DeleteAllButton.setEnabled(enable); 
						m_MeasureDistanceToolBar.enableSave(enable);
					}
				});
			
		//_layout
		JPanel tableJPanel;
		tableJPanel = new JPanel(); 
		this.add(tableJPanel, BorderLayout.CENTER);
		tableJPanel.setLayout(new BorderLayout()); 
		tableJPanel.setBorder(new EmptyBorder(5,5,5,5));

		JPanel tableJPanelDummy = new JPanel(); 
		tableJPanelDummy.setLayout(new BorderLayout()); 
		tableJPanelDummy.setBorder(GuiUtil.loweredbevelBorder);
		
		tableJPanel.add(tableJPanelDummy, BorderLayout.CENTER); 
		// Keyboard hints shown above the table; the key handling itself is installed by
		// _addKeyListener below.
		tableJPanelDummy.add(new JLabel("<HTML><UL><LI>Press 'Esc' to Pause/Resume data collection" +
				"<LI>Press 'Enter' to close a Multiple Segment path", SwingConstants.LEFT), BorderLayout.NORTH);
		tableJPanelDummy.add(m_ScrollPane, BorderLayout.CENTER);

		//measure toolbar 
		m_MeasureDistanceToolBar = new _ToolToolBarMeasureDistance(); 
		tableJPanel.add(m_MeasureDistanceToolBar, BorderLayout.NORTH); 
		
		//delete and delete all 
		m_DeleteButton = new JButton("Delete"); 
		m_DeleteButton.setEnabled(false); 
		m_DeleteButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if( m_SelectedRow != -1)
				{
					// Column 1 holds a 1-based point number as a String, so "3" deletes model
					// index 2; a non-numeric cell would make parseInt throw.
					String rowNumStr = (String)m_MeasModel.getValueAt(m_SelectedRow, 1); 
					m_MeasModel.deletePoint(Integer.parseInt(rowNumStr)-1); 
					// Overlays are redrawn so the deleted point disappears from the image as well
					// as the table.
					_updateImagePanels(); 
				}
			}
		});
		
		m_DeleteAllButton = new JButton("Delete All"); 
		m_DeleteAllButton.setEnabled(false);
		m_DeleteAllButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				m_MeasModel.clear();  
				_updateImagePanels(); 
			}
		});
		
		JPanel buttonsJPanel;
		buttonsJPanel = new JPanel();
		// Right-aligned flow keeps both buttons at the lower right under the table.
		buttonsJPanel.setLayout(new FlowLayout(FlowLayout.RIGHT)); 
		buttonsJPanel.add(m_DeleteButton); 
		buttonsJPanel.add(m_DeleteAllButton); 
		tableJPanel.add(buttonsJPanel, BorderLayout.SOUTH);
		
		
		//make sure keys work
		_addKeyListener(true);  
		
		//finished
		Debug.info(this, "Finished creating InternalFrame " + this.getClass().getName()); 
	}

	////////////////////////////////////////////////////////////////////////////////
	// private / protected methods 
	////////////////////////////////////////////////////////////////////////////////
	protected void _refreshToolbar()
    {
    	m_MeasureDistanceToolBar.refresh(); 
    }

    ////////////////////////////////////////////////////////////////////////////////
	// open / close 
	////////////////////////////////////////////////////////////////////////////////
    public void open()
    {
    	this.open(ToolOverlayRendererMeasureDistance.class); 
    }
    public void close() 
    {
    	close(ToolOverlayRendererMeasureDistance.class); 
    }
    
    ////////////////////////////////////////////////////////////////////////////////
	// protected methods 
	////////////////////////////////////////////////////////////////////////////////
    @Override
	protected ToolOverlayRendererBase _newOverlayRenderer(ViewerImagePanel vip, MeasureModel measModel)
	{
		return new ToolOverlayRendererMeasureDistance(vip, measModel); 
	}
	@Override
	protected void _reconnect()
	{
		// Returns early when the focused panel is unchanged, so repeated calls do not reset the
		// model or toggle overlays.
		if (m_LastImagePanel == _getImagePanel())
			return; 
		m_LastImagePanel = _getImagePanel(); 
		
		// Mouse handling stays stopped while the model is rekeyed and the renderer provider is
		// swapped, and restarts only after both are done.
		m_MouseHandler.endMouseHandling();

		// table 
		m_MeasModel.setCurrentKey(_getImagePanel());
		m_MeasModel.reset(m_RendererProvider);  
		
	   	// Overlays on the panels recorded by the previous call are turned off before that list is
	   	// cleared below.
	   	for (ViewerImagePanel vip : m_LastPanels)
		{
	   		_turnOffAllOverlays(vip); 
		}
		
		// add renderer to new providers
		m_MouseHandler.setRendererProvider(m_RendererProvider);
	
		//update display
	    m_MeasModel.recalculateTableData();
		m_Table.validate(); 
		
		//reset selected row
		m_SelectedRow = -1; 
		
		m_MouseHandler.startMouseHandling();
	    m_LastPanels.clear(); 
		if (m_RendererProvider != null)
		{
			ViewerImagePanel vip = m_RendererProvider.getFocusedImagePanel();  
			
			if (vip != null)
			{
				_turnOnOverlay(vip, ToolOverlayRendererMeasureDistance.class); 
			}
			
			// The panel from the focused renderer is the one recorded, and it is the one whose
			// overlays are turned off on the next reconnect.
			vip = m_RendererProvider.getFocusedRenderer().getFocusedImagePanel(); 
			if (vip != null)
			{
				m_LastPanels.add(vip); 
			}
		}
		
	    //update the toolbar
		m_MeasureDistanceToolBar.refresh(); 		
	}
	
	////////////////////////////////////////////////////////////////////////////////
    // inner class
    ////////////////////////////////////////////////////////////////////////////////
	protected class _ToolToolBarMeasureDistance extends ToolPanelBase._ToolToolBarBase
	{
	    /**
	     * The item order defines the method index: position i selects method i, which is why
	     * refresh and _insertMethodSelector can call setSelectedIndex with the model's method.
	     */
	    private final String[] m_MethodItems = new String[] {
    		"Standard two-point",
    		"Single reference",
    		"Leap frog", 
    		"Multiple segment"}; 
	    private JComboBox<String> m_MethodComboBox = null; 

		public _ToolToolBarMeasureDistance()
		{
			super(ToolPanelMeasureDistance.this, ToolOverlayRendererMeasureDistance.class); 
			
			_buildToolBar(true, false); 
			_addListeners(); 
		}
		public void refresh()
    	{
    		super.refresh(ToolOverlayRendererMeasureDistance.class);
    		
    		//method 
    		int method = m_MeasModel.getMeasureMethod(); 

    		// Changing the selection fires the combo box's action listener, which does nothing
    		// unless m_IsListening is true; that flag is set only after this line.
    		m_MethodComboBox.setSelectedIndex(method);
    		
    		//done 
    		this.m_IsListening = true; 
    	}
    	protected void _addListeners()
		{
		    super._addListeners();
		    
		    m_MethodComboBox.addActionListener(new ActionListener()
		    {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Ignores selection changes made by refresh so that they are not written back
					// to the model.
					if (m_IsListening == false) return; 
						
					String item = (String)m_MethodComboBox.getSelectedItem(); 
					
					//the method index matches the position in the item list
					int method = m_MeasModel.getMeasureMethod(); 
					if (item.equals(m_MethodItems[0]))
					{
						method = 0; 
					}
					else if (item.equals(m_MethodItems[1]))
					{
						method = 1;
					}
					else if (item.equals(m_MethodItems[2]))
					{
						method = 2; 
					}
					else if (item.equals(m_MethodItems[3]))
					{
						method = 3; 
					}
					m_MeasModel.setMeasureMethod(method);
					_updateImagePanels(); 
				}
		    });
		}
		/**
		 * _addListeners dereferences m_MethodComboBox, so this selector must be built first; the
		 * constructor calls _buildToolBar before _addListeners.
		 */
		protected void _insertMethodSelector()
		{
			JLabel tmpLabel = new JLabel("Method: ", SwingConstants.RIGHT); 
			tmpLabel.setFont(m_LabelFont); 
			this.add(tmpLabel);
			
			// Equal minimum, maximum and preferred sizes keep the combo box at 180 pixels wide in
			// the toolbar.
			Dimension size = new Dimension(180, UIUtility.getDefaultWidgetHeight()); 
			m_MethodComboBox = new JComboBox<String>(m_MethodItems); 
			m_MethodComboBox.setMaximumSize(size); 
			m_MethodComboBox.setMinimumSize(size); 
			m_MethodComboBox.setPreferredSize(size); 
			m_MethodComboBox.setSelectedIndex(m_MeasModel.getMeasureMethod()); 
			this.add(m_MethodComboBox);
			
		    this.addSeparator(new Dimension(2,2)); 
		    this.addSeparator(); 
		    this.addSeparator(new Dimension(2,2)); 
		}
		/**
		 * Writes the model's measurement rows to the CSV file chosen from the toolbar.
		 */
		protected void _exportToFile(File f)
		{
			MeasurementsExporter.exportMeasurementsToSpecifiedCSVFile(f, m_MeasModel); 
		}
	}
}
