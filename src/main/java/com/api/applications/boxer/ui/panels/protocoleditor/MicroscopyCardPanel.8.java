package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.PclCameraRoiListener;
import com.api.applications.boxer.events.PclChannelListListener;
import com.api.applications.boxer.events.PclChannelModifiedListener;
import com.api.applications.boxer.events.PclLink3DListener;
import com.api.applications.boxer.events.PclPolychroicListener;
import com.api.applications.boxer.ui.components.userdefined.IApertureSpinnerTableSupport;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUILinkButton;
import com.api.applications.boxer.ui.panels.ImgParamsEditorPanel;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberEditor;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.applications.boxer.utils.BoxerUtil;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.MouseInfo;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import sun.awt.CausedFocusEvent;

public class MicroscopyCardPanel extends ProtocolEditorWizardCard 
	                                  implements IApertureSpinnerTableSupport, 
	                                             TableModelListener,
	                                             PclChannelListListener,
	                                             PclCameraRoiListener,
	                                             CrtProtocolListener, 
	                                             PclChannelModifiedListener,
	                                             PclPolychroicListener, 
	                                             PclLink3DListener
	                                  
{
	
	private final BoxerApplicationConfigInfo m_AppInfo;

	// column indexes
	//============================================================
	private static int EXCITATION_COL_INDEX = -1;
	private static int IMAGE_TYPE_COL_INDEX = -1;
	private static int EXPOSURE_COL_INDEX = -1;
	private static int LASER_POWER_COL_INDEX = -1;
	private static int Z_SLICES_COL_INDEX = -1;
	/**
	 * The Z indexes are negative and differ from one another; here they are passed only to
	 * _getZValue and _setZValue, never used as JTable column numbers.
	 */
	private static int Z_STEP_COL_INDEX = -2;
	private static int Z_START_COL_INDEX = -3;
	private static int Z_SECTION_COL_INDEX = -4;
	private static int FRAME_AVG_COL_INDEX = -5;
	private static int DOF_FACTOR_COL_INDEX = -6;

	// GUI variables
	//============================================================
	final JTable m_MicroscopyTable;
	final MicroscopyTableModel m_MicroscopyTableModel;
	/**
	 * Checked only by editors created with allowLock set.
	 */
	boolean m_IsUILocked = false;
	private boolean m_IsNotifying = true;

	
	/**
	 * Value object behind a Z cell; the editor's button shows it as formatted text through
	 * formatImgParamsString.
	 */
	private class ZInfoTableObject
	{
		public int frameAvg;
		public int zSlices;
		public double zSection;
		public double zStep;
		public int zStartIndex;
		public double dof_factor;
		
	}

	// Custom Editor
	private class SpinnerDoubleEditor extends AbstractCellEditor
   	implements TableCellEditor
	{
		/**
		 * When false, the value can be changed only through the spinner arrows.
		 */
		private boolean m_TextFieldIsEditable = true; 
		private boolean m_AllowLock = true; 
		private BoxerNumberSpinner spinner;

		public SpinnerDoubleEditor(double value, double min, double max, double increment, NumberFormatter formatter, boolean textFieldIsEditable, boolean allowLock)
		{
			super();
			m_TextFieldIsEditable = textFieldIsEditable;	
			m_AllowLock = allowLock;
			_init(value, min, max, increment, formatter);
		}

		private void _init(double value, double min, double max, double increment, NumberFormatter formatter)
		{
			// Keeps the range non-empty and containing the value, e.g. value 5, min 1, max 1 gives
			// max 1.1, then 5, and min stays 1.
			if (max <= min) 
			{
				max = min + .1; 
			}

			// force max to be greater than or equal to the value param.
			max = Math.max(max, value);  

			// force min to be less than or equal to the value param.   
			min = Math.min(min, value);
			spinner  = new BoxerNumberSpinner(new BoxerSpinnerNumberModel(value, min, max, increment));
			spinner.enforceLimits(true);
			((BoxerSpinnerNumberEditor) spinner.getEditor()).getTextField().setEditable(m_TextFieldIsEditable);
			spinner.setNumberFormatter(new DefaultFormatterFactory(formatter, formatter, formatter));

			spinner.addChangeListener(new ChangeListener(){
				@Override
				public void stateChanged(ChangeEvent e) 
				{
					int row = m_MicroscopyTable.getEditingRow();
					int col = m_MicroscopyTable.getEditingColumn();

					// A column of -1 means no cell is being edited, so changes from outside an
					// edit are ignored.
					if ((row != -1) && (col > -1))
					{
						JSpinner js = (JSpinner)(e.getSource());
						Number value = (Number)(js.getValue());
						if (col == EXPOSURE_COL_INDEX) 
						{
							Wavelength w = (Wavelength) ProtocolConfig.getCurrentProtocol().getWavelengths().get(row);
							Double d = w.validateExposure(Dbl(value));
							if (d != Dbl(value)) 
							{
								// The value returned by validateExposure goes back into the
								// spinner so the user sees the same exposure the table receives.
								js.setValue(d);
							}
							m_MicroscopyTable.setValueAt(d, row, col);
						} 
						else if (col == LASER_POWER_COL_INDEX) 
						{
							m_MicroscopyTable.setValueAt(Int(value), row, col);
						}	                          
					}
				}
			});

			((BoxerSpinnerNumberEditor) spinner.getEditor()).getTextField().addFocusListener(new FocusListener()
			{
				// stops editing unless focus moved by keyboard traversal
				@Override
				public void focusGained(FocusEvent e)
				{
				}
				
				@Override
				public void focusLost(FocusEvent e)
				{
					// A focus loss not caused by traversal ends the edit through the overridden
					// stopCellEditing, which commits the text first.
					if(!((CausedFocusEvent)e).getCause().equals(CausedFocusEvent.Cause.TRAVERSAL) && 
							!((CausedFocusEvent)e).getCause().equals(CausedFocusEvent.Cause.TRAVERSAL_UP) &&
							!((CausedFocusEvent)e).getCause().equals(CausedFocusEvent.Cause.TRAVERSAL_DOWN) &&
							!((CausedFocusEvent)e).getCause().equals(CausedFocusEvent.Cause.TRAVERSAL_FORWARD) &&
							!((CausedFocusEvent)e).getCause().equals(CausedFocusEvent.Cause.TRAVERSAL_BACKWARD))
					{
						stopCellEditing();
						Debug.info(this, "JFormattedTextField.focusLost() - stopCellEditing");
					}
				}	
			});
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			try 
			{
				// Ensure that the correct row is selected.
				table.changeSelection(row, column, false, false); 
				
				// Blocks the calling thread for 10 ms after the selection change; an interrupt is
				// only printed and the editor is still returned.
				Thread.sleep(10);
				
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}

			if (column == EXPOSURE_COL_INDEX)
			{
				String imageTextName = (String)m_MicroscopyTableModel.getValueAt(row, EXCITATION_COL_INDEX);
				double minExpTime_secs = m_AppInfo.getMinExposureTime_secs(imageTextName);
				if (BaseApplication.isBlueFin()) 
				{
					// allow exposure down to at most 35 ms
					minExpTime_secs =  Math.min(minExpTime_secs, .035);
				}
				// One spinner serves every row, so the minimum is reset per edit from the row's
				// excitation name; on BlueFin a configured 0.05 s becomes 0.035 s, while 0.02 s
				// stays 0.02 s.
				spinner.setMinimum(minExpTime_secs);
			}

			// A null cell starts the spinner at its current minimum.
			String newval = (value == null) ? ((SpinnerNumberModel) spinner.getModel()).getMinimum().toString() :
				value.toString();
			
			((BoxerSpinnerNumberEditor) spinner.getEditor()).commitValue(newval);
			
			return spinner;
		}

		@Override
		public boolean isCellEditable(EventObject e)
		{
			// protocol type 1 is never editable
			int currentProtocolType = m_MainFrame.getCurrentProtocolType();
			if (currentProtocolType == 1) 
			{
				return false;
			}

			// Editors built without allowLock ignore m_IsUILocked and stay editable for every
			// protocol type but 1.
			if (m_AllowLock)
			{
				return !m_IsUILocked;
			}
			else
			{
				return true;
			}
		}

		@Override
		public Object getCellEditorValue() 
		{
			return spinner.getValue();
		}

		/**
		 * The typed text is committed before the base class stops editing, so getCellEditorValue
		 * returns what was typed rather than the last committed value.
		 */
		@Override 
		public boolean stopCellEditing()
		{
			((BoxerSpinnerNumberEditor) spinner.getEditor()).commitValue(((BoxerSpinnerNumberEditor) spinner.getEditor()).getTextField().getText().trim());
			return super.stopCellEditing();
		}

		public void setSmallIncrement(double d)
		{
			spinner.setSmallIncrement(d);
		}
	}

	
	private class ZEditor extends AbstractCellEditor
	implements TableCellEditor, ActionListener, PropertyChangeListener
	{
		private boolean m_AllowLock = true; 
		private JButton button;
		private JDialog m_Dialog = null;
		private ImgParamsEditorPanel m_ImgParamsEditorPanel;
		private JButton m_OkButton;
		private JButton m_CancelButton;
		/**
		 * Scratch wavelength shared by all rows: it is loaded from the row's cells before each
		 * opening and copied back into the cells only on OK, so Cancel leaves the row untouched.
		 */
		private Wavelength m_Wavelength = Wavelength.getDefaultWavelength();
		private ZInfoTableObject m_Info = new ZInfoTableObject();

		public ZEditor(final String imageMode)
		{
			super();
			_init(imageMode);
		}

		private void _init(final String imageMode)
		{
			if (m_Dialog == null)
			{		                  
				m_Dialog = new JDialog();
				m_Dialog.setModal(true);
				m_ImgParamsEditorPanel = new ImgParamsEditorPanel();
				m_ImgParamsEditorPanel.setPreferredSize(m_ImgParamsEditorPanel.getMaxSize());
				// An EDITZSTACK change from the panel hides the dialog and makes the selected
				// row's protocol wavelength current in NonProtocolModel, without writing any cell.
				m_ImgParamsEditorPanel.addPropertyChangeListener("EDITZSTACK", this);

				m_Dialog.getContentPane().add(m_ImgParamsEditorPanel, BorderLayout.CENTER);
				m_Dialog.setIconImage(BaseApplication.getInstance().getApplicationIcon().getImage());


				// add the buttons panel
				JPanel buttonPanel = new JPanel();
				buttonPanel.setLayout(new GridLayout(1, 0));
				buttonPanel.add(new JLabel(""));
				m_OkButton = new JButton("OK");
				m_OkButton.addActionListener(this);
				buttonPanel.add(m_OkButton);
				m_CancelButton= new JButton("Cancel");
				m_CancelButton.addActionListener(this);
				buttonPanel.add(m_CancelButton);
				
				m_Dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
				m_Dialog.pack();
			}
			
			button = new IUILinkButton("");
			button.setEnabled(true);
			button.addActionListener(this);
			button.addFocusListener(new FocusListener()
			{
				// stops editing unless focus moved by keyboard traversal
				@Override
				public void focusGained(FocusEvent e)
				{
				}
				
				@Override
				public void focusLost(FocusEvent e)
				{
					if(!((CausedFocusEvent)e).getCause().equals(CausedFocusEvent.Cause.TRAVERSAL) && 
							!((CausedFocusEvent)e).getCause().equals(CausedFocusEvent.Cause.TRAVERSAL_UP) &&
							!((CausedFocusEvent)e).getCause().equals(CausedFocusEvent.Cause.TRAVERSAL_DOWN) &&
							!((CausedFocusEvent)e).getCause().equals(CausedFocusEvent.Cause.TRAVERSAL_FORWARD) &&
							!((CausedFocusEvent)e).getCause().equals(CausedFocusEvent.Cause.TRAVERSAL_BACKWARD))
					{
						stopCellEditing();
						Debug.info(this, "JFormattedTextField.focusLost() - stopCellEditing");
					}
				}	
			});
		}

		@Override
		public void propertyChange(PropertyChangeEvent ev) 
		{
			int row = m_MicroscopyTable.getSelectedRow();
			AcquisitionProtocol p = ProtocolConfig.getCurrentProtocol();
			if (p != null) 
			{
				ArrayList<Wavelength> data =p.getWavelengths();
				if ((data != null) && (row >= 0) && (row < data.size())) 
				{
					Wavelength w = (Wavelength)data.get(row);
					if (w != null) 
					{
						NonProtocolModel npModel = NonProtocolModel.getInstance();
						npModel.setCurrentWavelength(w);
					}
				}
			}    
			m_Dialog.setVisible(false);
		}


		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (e.getSource() == button)
			{
				// Row and column come from the selection, not the editing cell;
				// getTableCellEditorComponent selects the edited cell first so the two agree.
				int row = m_MicroscopyTable.getSelectedRow(); 
				int col = m_MicroscopyTable.getSelectedColumn();
				
				if ((row != -1) && (col > -1))
				{
					String imageModeName = (String) m_MicroscopyTableModel.getValueAt(row, IMAGE_TYPE_COL_INDEX);

					m_Wavelength.setImageModeName(imageModeName);
					Object ov  = _getZValue(row, Z_SLICES_COL_INDEX);
					m_Wavelength.setNumZ_steps(Int(ov));
					ov  = _getZValue(row, Z_STEP_COL_INDEX);
					m_Wavelength.setZ_step_um(Dbl(ov));
					ov  = _getZValue(row, Z_SECTION_COL_INDEX);
					m_Wavelength.setZ_section(Dbl(ov));
					ov  = _getZValue(row, Z_START_COL_INDEX);
					m_Wavelength.setZ_start_index(Int(ov));
					ov  = _getZValue(row, FRAME_AVG_COL_INDEX);
					m_Wavelength.setFramesToAvg(Int(ov));
					ov  = _getZValue(row, DOF_FACTOR_COL_INDEX);
					m_Wavelength.setDOF_Factor(Dbl(ov));

					m_ImgParamsEditorPanel.show(imageModeName);
					m_ImgParamsEditorPanel.updateGuiInfoFromChannel(m_Wavelength);

					m_Dialog.setTitle("Imaging Parameters");
					// Opens the dialog at the mouse pointer, near the clicked cell.
					m_Dialog.setLocation(MouseInfo.getPointerInfo().getLocation()); 
					// The dialog is modal, so this call blocks until OK, Cancel or the EDITZSTACK
					// property hides it.
					m_Dialog.setVisible(true);		
				}
			}
			else if (e.getSource() == m_OkButton)
			{
				// On a validation failure only the first message is shown and the dialog stays
				// open with the user's entries.
				List<String> message = m_ImgParamsEditorPanel.validate(m_Wavelength);
				if (message.size() > 0) 
				{
					BoxerAppWindow.getSharedInstance().displayStatus("Invalid Z Parameter", (String)message.get(0));
				}
				else 
				{
					int row = m_MicroscopyTable.getSelectedRow(); 
					int col = m_MicroscopyTable.getSelectedColumn();
					m_ImgParamsEditorPanel.retrieveChannelInfoFromGui(m_Wavelength);
					m_Dialog.setVisible(false);
			
					m_Info.zSlices = m_Wavelength.getNumZ_steps();
					// Only the section value passes through BoxerUtil.round with 2 digits; the
					// others are stored as read.
					m_Info.zSection = BoxerUtil.round(m_Wavelength.getZ_section_um(), 2);
					m_Info.zStep = m_Wavelength.getZ_step_um();
					m_Info.zStartIndex = m_Wavelength.getZ_start_index();
					m_Info.frameAvg = m_Wavelength.getFramesToAvg();
					m_Info.dof_factor = m_Wavelength.getDOF_Factor();
					
					// Only the last _setZValue call runs with notification on, so the DOF factor
					// write must stay after the flag is restored; a write added below it notifies
					// again, and one added above the flag reset is never announced.
					m_IsNotifying = false; // notify only once, on the last value
					_setZValue(m_Info.zSlices, row, Z_SLICES_COL_INDEX);
					_setZValue(m_Info.zStep, row, Z_STEP_COL_INDEX);
					_setZValue(m_Info.zSection, row, Z_SECTION_COL_INDEX);
					_setZValue(m_Info.zStartIndex, row, Z_START_COL_INDEX);
					_setZValue(m_Info.frameAvg, row, FRAME_AVG_COL_INDEX);
					m_IsNotifying = true;
					_setZValue(m_Info.dof_factor, row, DOF_FACTOR_COL_INDEX);

					m_Dialog.setVisible(false);
					// The table cells are written before editing stops because fireEditingStopped
					// makes the table call getCellEditorValue, which reads the Z values back from
					// the cells rather than from the dialog.
					m_MicroscopyTableModel.fireTableCellUpdated(row, col); 
					
					this.fireEditingStopped();
				}
			}
			else if (e.getSource() == m_CancelButton)
			{
				m_Dialog.setVisible(false);
				// Cancel writes nothing to the table and ends the edit as cancelled.
				this.fireEditingCanceled();
			}

		}
		

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			try 
			{
				// Ensure that the correct row is selected.
				table.changeSelection(row, column, false, false); 
				
				Thread.sleep(10);
				
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
			if (value instanceof ZInfoTableObject)
			{
				ZInfoTableObject info = (ZInfoTableObject)value;
				String imageModeName = (String) m_MicroscopyTableModel.getValueAt(row, IMAGE_TYPE_COL_INDEX);
				String s = MicroscopyCardPanel.formatImgParamsString(imageModeName, info.zSlices, info.zStep, info.zSection, info.zStartIndex, info.frameAvg, info.dof_factor);
				button.setText(s);
			}
			else
			{
				button.setText(value.toString());
			}
			return button;
		}

		@Override
		public boolean isCellEditable(EventObject e)
		{
			// protocol type 1 is never editable
			int currentProtocolType = m_MainFrame.getCurrentProtocolType();
			if (currentProtocolType == 1) 
			{
				return false;
			}
			if (m_AllowLock)
			{
				return !m_IsUILocked;
			}
			else
			{
				return true;
			}
		}

		/**
		 * Returns the single shared m_Info, refilled from the selected row's cells on each call,
		 * so a caller keeping the object sees it change on the next edit.
		 */
		@Override
		public Object getCellEditorValue() 
		{
			int row = m_MicroscopyTable.getSelectedRow(); 
			Object ov;
			ov = _getZValue(row, Z_SLICES_COL_INDEX);
			m_Info.zSlices = Int(ov);
			ov = _getZValue(row, Z_STEP_COL_INDEX);
			m_Info.zStep = Dbl(ov);
			ov = _getZValue(row, Z_SECTION_COL_INDEX);
			m_Info.zSection = Dbl(ov);
			ov = _getZValue(row, Z_START_COL_INDEX);
			m_Info.zStartIndex = Int(ov);
			ov = _getZValue(row, FRAME_AVG_COL_INDEX);
			m_Info.frameAvg = Int(ov);
			ov = _getZValue(row, DOF_FACTOR_COL_INDEX);
			m_Info.dof_factor = Dbl(ov);
			
			return m_Info;
		}

		@Override 
		public boolean stopCellEditing()
		{
			return super.stopCellEditing();
		}
	}

}
