/*
 * Builds the protocol-editor wizard card where the user sets a focus strategy (general, laser and
 * software autofocus sub-panels) and tunes per-channel exposure, laser power, aperture and Z
 * offset in a table. The table model holds no data of its own: it reads and writes the current
 * protocol's Wavelength objects through ProtocolConfig, and spinner editors and renderers serve
 * its numeric columns. A button column takes a snapshot or runs autofocus for one channel through
 * digitize. EventNotifier callbacks reload the table and call _checkStatus, which rebuilds per-row
 * autofocus flags and broadcasts a hardware-AF event. Static column indices are assigned in the
 * constructor, so the model and editors depend on it having run.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.LaserAutoFocus;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.SoftwareAutoFocus;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.events.PclChannelListEvent;
import com.api.applications.boxer.events.PclChannelListListener;
import com.api.applications.boxer.events.PclChannelModifiedEvent;
import com.api.applications.boxer.events.PclChannelModifiedListener;
import com.api.applications.boxer.events.PclHwafEvent;
import com.api.applications.boxer.events.PclHwafListener;
import com.api.applications.boxer.events.PclSwafEvent;
import com.api.applications.boxer.events.PclSwafListener;
import com.api.applications.boxer.ui.components.userdefined.ApertureSpinner;
import com.api.applications.boxer.ui.components.userdefined.ApertureSpinnerEditor;
import com.api.applications.boxer.ui.components.userdefined.ApertureSpinnerRenderer;
import com.api.applications.boxer.ui.components.userdefined.AutoOffsetButton;
import com.api.applications.boxer.ui.components.userdefined.IApertureSpinnerTableSupport;
import com.api.applications.boxer.ui.components.userdefined.SoftwareAutoFocusButton;
import com.api.applications.boxer.ui.components.userdefined.ZSpinner;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.applications.boxer.ui.panels.GeneralAutofocusPanel;
import com.api.applications.boxer.ui.panels.HardwareAutofocusPanel;
import com.api.applications.boxer.ui.panels.SoftwareAutofocusPanel;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberEditor;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.applications.boxer.utils.LaserAutoFocusSetupUtil;
import com.api.framework.applications.BaseApplication;
import com.api.framework.geometry.Point3D;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.ICSController;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.data.DefinedWavelengthBase;
import com.api.icsconnector.data.LensIdMap;
import com.api.icsconnector.data.ScanSetupInfo;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.exception.CameraOutsideScanableAreaException;
import com.api.icsconnector.hardware.ICFilter;
import com.api.icsconnector.hardware.ICFilterSet;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.iwl.util.Cursors;
import com.api.iwl.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.ToolTipManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;
import com.api.applications.boxer.IncellConstants;


/**
 * Wizard card that also supplies per-row aperture data to the aperture spinner editor and
 * renderer, and listens for channel, protocol, laser-AF and software-AF events.
 */
@SuppressWarnings("serial")
public class AutofocusCardPanel extends ProtocolEditorWizardCard implements IApertureSpinnerTableSupport, PclChannelListListener, PclChannelModifiedListener, CrtProtocolListener, PclHwafListener, PclSwafListener
{
	// *************************************
	// * Private static consts
	// *************************************
	private static final int TABLE_CELL_HEIGHT = 22 ;

	// Ordinals for table columns
	// Derived dynamically at runtime; initialized to invalid values here
	private static int   CHANNEL_COL_INDEX           = -1 ;
	/**
	 * The column indices are static, so every instance shares them and each constructor overwrites
	 * them. A column whose name is not in the header list keeps its earlier value, -1 at first.
	 * Because -1 matches no real column, getValueAt and setValueAt simply skip such a column.
	 */
	private static int   EXPOSURE_COL_INDEX          = -1 ;
	private static int   LASER_POWER_COL_INDEX       = -1 ;
	private static int   APERTURE_COL_INDEX          = -1 ;
	private static int   OFFSET_COL_INDEX            = -1 ;
	private static int   DIGITIZE_BUTTON_COL_INDEX   = -1 ;
	/**
	 * These two are not table columns. The values lie beyond any header count and act as keys, so
	 * getValueAt can return a wavelength's open-aperture and edge-confocal flags to isOpenAperture
	 * and isEdgeConfocalMode.
	 */
	private static int   OPEN_APERTURE_COL_INDEX     = 99 ;
	private static int   EDGE_CONFOCAL_MODE_COL_INDEX = 101 ;

	// *************************************
	// * Private member classes
	// *************************************
	private class ButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, ActionListener
	{
		/**
		 * renderButton is reassigned on each render call to renderLabelButton or renderIconButton.
		 * After the first paint it no longer refers to the button built in the constructor.
		 */
		JTable table ;
		JButton renderButton ;
		JButton editButton ;
		JButton renderIconButton ;
		JButton renderLabelButton ;
		/**
		 * Returned as the editor value when editing of an Acquire cell stops. The model's
		 * setValueAt has no branch for this column that changes a wavelength.
		 */
		String text ="" ;

		/**
		 * Installs itself as both renderer and editor of the given column and pins the column at
		 * 48 pixels. The render buttons are only painted. editButton is the one component that
		 * receives real clicks, and only while the cell is being edited, because it alone has this
		 * object as its action listener.
		 */
		public ButtonColumn(JTable table, int column)
		{
			super() ;
			this.table = table ;

			Insets margin = new Insets(0, 0, 0, 0) ;
			Font  boldFont = IUIResources.getStandardFont(IUIResources.StandardFont.BOLD) ;

			renderButton = new JButton() ;
			renderButton.setText(null) ;
			renderButton.setIcon(m_CameraIcon) ;
			renderButton.setMargin(margin) ;
			renderButton.setFont(boldFont) ;
			renderButton.setForeground(IUIResources.getStandardColor(
			                                   IUIResources.StandardColor.BLUE_FOREGROUND)) ;
			
			renderIconButton = new JButton() ;
			renderIconButton.setText(null) ;
			renderIconButton.setIcon(m_CameraIcon) ;
			renderIconButton.setMargin(margin) ;
			
			renderLabelButton = new JButton() ;
			renderLabelButton.setText(AUTOFOCUS_BUTTON_LABEL) ;
			renderLabelButton.setIcon(null) ;
			renderLabelButton.setMargin(margin) ;
			renderLabelButton.setFont(boldFont) ;
			renderLabelButton.setForeground(IUIResources.getStandardColor(
			                                   IUIResources.StandardColor.BLUE_FOREGROUND)) ;

			editButton = new JButton() ;
			editButton.setText(null) ;
			editButton.setIcon(m_CameraIcon) ;
			editButton.setMargin(margin) ;
			editButton.setFont(boldFont) ;
			editButton.setForeground(IUIResources.getStandardColor(
			                                   IUIResources.StandardColor.BLUE_FOREGROUND)) ;
			// No focus ring, so the live edit button looks like the painted render buttons around
			// it.
			editButton.setFocusPainted(false) ;
			editButton.addActionListener(this) ;
			
			TableColumnModel columnModel = table.getColumnModel() ;
			columnModel.getColumn(column).setCellRenderer(this) ;
			columnModel.getColumn(column).setCellEditor(this) ;

			int colWidth = 48 ;
			columnModel.getColumn(column).setPreferredWidth(colWidth) ;
			columnModel.getColumn(column).setMinWidth(colWidth) ;
			columnModel.getColumn(column).setMaxWidth(colWidth) ;
		}

		/**
		 * Sets the invoked flag before anything else, so the table's mouseReleased handler does
		 * not digitize a second time for the same click. It then ends editing so the cell returns
		 * to its renderer, and acquires for the selected row with that row's wavelength made
		 * current. mouseReleased also calls this with a null event.
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			m_GetPanelImageActionInvoked = true ;
			fireEditingStopped() ;
			int selectedRow = table.getSelectedRow() ;
			digitize(selectedRow, true) ;
		}

		@Override
		public Object getCellEditorValue()
		{
			return text ;
		}

		@Override
		public Component getTableCellEditorComponent(
		    JTable table, Object value, boolean isSelected, int row, int column)
		{
			return editButton ;
		}

		/**
		 * Shows the AF-labelled button whenever laser AF is on. With software AF alone, it shows
		 * the label on every row, or only on row 0 when focusing on the first wavelength. All
		 * other cases show the camera icon. Example: software AF only with first-wavelength
		 * focusing gives AF on row 0 and the icon on rows 1 and 2. These rules match the flags
		 * that decide what digitize does.
		 */
		@Override
		public Component getTableCellRendererComponent(
		    JTable table, Object value, boolean isSelected,
		    boolean hasFocus, int row, int column)
		{
			if(m_HardwareAFPanel.useHardwareAutoFocus() && m_SoftwareAFPanel.useSoftwareAutoFocus())
				renderButton = renderLabelButton ;
			else if (m_HardwareAFPanel.useHardwareAutoFocus() && !m_SoftwareAFPanel.useSoftwareAutoFocus())
				renderButton = renderLabelButton ;
			else if (!m_HardwareAFPanel.useHardwareAutoFocus() && m_SoftwareAFPanel.useSoftwareAutoFocus()){
				if(m_SoftwareAFPanel.useFirstWavelength()){
					if(row==0)	
						renderButton = renderLabelButton ;
					else
						renderButton = renderIconButton ;
				}else{
					renderButton = renderLabelButton ;
				}
			}else if (!m_HardwareAFPanel.useHardwareAutoFocus() && !m_SoftwareAFPanel.useSoftwareAutoFocus())
				renderButton = renderIconButton ;
			
			return renderButton ;
		}
	}
	
	// Simple String editor implementation
	@SuppressWarnings("serial")
	private class TextFieldCellEditor extends AbstractCellEditor implements TableCellEditor
	{
		/**
		 * Editor for the Channel column. The field is filled from the cell's String label.
		 */
		JTextField m_TextField = new JTextField() ;

		@Override
		public Object getCellEditorValue()
		{
			return m_TextField.getText() ;
		}

		@Override
		public Component getTableCellEditorComponent(JTable table,
		    Object value, boolean isSelected, int row, int column)
		{
			m_TextField.setText((String)value) ;
			return m_TextField ;
		}

		/**
		 * Refusing every edit event keeps the Channel column read-only, even though the model
		 * reports every non-aperture cell as editable.
		 */
		@Override
		public boolean isCellEditable(EventObject anEvent)
		{
			return false ;
		}
	}

	/**
	 * Rows are the current protocol's wavelengths. Each call reads or writes those Wavelength
	 * objects directly, so accepted edits land in the protocol at once, with nothing cached in the
	 * model.
	 */
	@SuppressWarnings("serial")
	class AutofocusOffsetTableModel extends AbstractTableModel
	{
		public AutofocusOffsetTableModel()
		{
			super() ;
		}

		/**
		 * Nothing is cached, so one data-changed event is enough to show added, removed or edited
		 * channels.
		 */
		public void channelsChange()
		{
			fireTableDataChanged() ;
		}

		@Override
		public int getColumnCount()
		{
			// Count follows the header array, which holds six names when the application is
			// confocal and four otherwise.
			return m_TableColumnNames.length ;
		}

		@Override
		public String getColumnName(int column)
		{
			return m_TableColumnNames[column] ;
		}

		@Override
		public int getRowCount()
		{
			// One row per wavelength of the current protocol; none without a protocol
			AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol() ;
			if (currentProtocol == null) return 0 ;
			
			ArrayList<Wavelength> wavelengths = currentProtocol.getWavelengths() ;
			return (wavelengths != null ? wavelengths.size() : 0) ;
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			Object item = null ;
			// Unlike getRowCount, this assumes a current protocol exists and the row is within its
			// wavelength list.
			Wavelength waveLen = ProtocolConfig.getCurrentProtocol().getWavelengths().get(row) ;
			// Columns are matched by value in order. An unknown column, or one whose index stays
			// -1, leaves the result null.
			if (column == CHANNEL_COL_INDEX)
				item = waveLen.getLabel_Em() ;
			else if (column == EXPOSURE_COL_INDEX)
				item = waveLen.getExposure_sec() ;
			else if (column == LASER_POWER_COL_INDEX)
				item = waveLen.getLaser_power_pct() ;
			else if (column == APERTURE_COL_INDEX)
			{
				// Aperture is shown in AU but stored as a row count. Converting back uses the ex
				// filter and the objective currently selected on the objective card.
				int objectiveId = m_ParentInternalFrame.getObjectiveCardPanel().getSelectedLensId() ;
				int numRows = waveLen.getAperture_rows() ;
				item = ApertureSpinner.rowsToAperture(
				    waveLen.getExFilterName(), objectiveId, numRows) ;
				// A negative aperture is only logged and is still returned to the caller.
				if ((Double)item < 0) Debug.info("bad") ;
			}
			else if (column == OPEN_APERTURE_COL_INDEX)
				item = waveLen.getOpenAperture() ;
			else if (column == EDGE_CONFOCAL_MODE_COL_INDEX)
				item = waveLen.getEdgeConfocalMode() ;
			else if (column == OFFSET_COL_INDEX)
				item = waveLen.getFocusOffset_um() ;
			return item ;
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			// The model reports cells editable by default. The Channel column is read-only only
			// through its editor, and aperture cells refuse editing while the wavelength uses an
			// open aperture.
			boolean result = true ;
			if (column ==  APERTURE_COL_INDEX)
			{
				Wavelength waveLen = ProtocolConfig.getCurrentProtocol().
				    getWavelengths().get(row) ;
				if (waveLen.getOpenAperture())
					result = false ;
			}
			return result ;
		}

		public void moveRow(int start, int end, int to)
		{
		}

		@Override
		public void setValueAt(Object value, int row, int column)
		{
			AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol() ;
			// Writes only when the new value differs from the current one, both by identity and by
			// equals. Re-committing an unchanged spinner value therefore neither touches the
			// protocol nor notifies listeners. Example: current exposure 0.5 and incoming Double
			// 0.5 make equals true, so nothing happens.
			if ((getValueAt(row, column) != value) && ((getValueAt(row, column) == null) ||
			    !getValueAt(row, column).equals(value)))
			{
				Wavelength waveLen = currentProtocol.getWavelengths().get(row) ;
				PclChannelModifiedEvent.Reason reason =
				    PclChannelModifiedEvent.Reason.UNSPECIFIED ;
				if (column ==  CHANNEL_COL_INDEX)
				{	
				}
				else if (column ==  EXPOSURE_COL_INDEX)
				{	
					// Spinner values arrive as Number; exposure is stored in seconds as a double.
					waveLen.setExposure_sec(((Number)value).doubleValue()) ;
				}
				else if (column ==  LASER_POWER_COL_INDEX)
				{	
					// Power is stored as a whole percent, and intValue truncates: 50.0 becomes 50
					// and 50.7 also becomes 50.
					waveLen.setLaser_power_pct(((Number)value).intValue()) ;
				}
				else if (column ==  APERTURE_COL_INDEX)
				{
					// Without an ex filter wavelength, or with no objective selected, the row
					// falls back to the configured open-aperture row count. With both, the AU
					// value is converted to rows. A result equal to the open-aperture count is not
					// written, so the previous rows stay in place.
					if (waveLen.getExFilterWavelength_nm() > 0)
					{
						if (m_ParentInternalFrame.getObjectiveCardPanel().
						    getSelectedLensId() != -1)
						{
							int numRows = ApertureSpinner.apertureToRows(
							    waveLen.getOpenAperture(), waveLen.getExFilterName(),
							    MicroscopyCardPanel.Dbl(value)) ;
							if (numRows != BoxerConfigEngine.getSharedInstance().
							    getAppConfig().getOpenApertureNumRows())
								waveLen.setAperture_rows(numRows) ;
						} else {
							waveLen.setAperture_rows(BoxerConfigEngine.getSharedInstance()
								    .getAppConfig().getOpenApertureNumRows()) ;
						}
					}
					else
						waveLen.setAperture_rows(BoxerConfigEngine.getSharedInstance().
						    getAppConfig().getOpenApertureNumRows()) ;
					// The APERTURE_SETTING reason lets listeners tell aperture edits apart from
					// other channel changes.
					reason = PclChannelModifiedEvent.Reason.APERTURE_SETTING ;
				}
				else if (column ==  OFFSET_COL_INDEX)
					waveLen.setFocusOffset_um(((Number)value).doubleValue()) ;

				fireTableCellUpdated(row, column) ;
				
				// The aperture cell's value and its editability both depend on the open-aperture
				// flag, so that cell is refreshed too.
				if (column == OPEN_APERTURE_COL_INDEX)
					fireTableCellUpdated(row, APERTURE_COL_INDEX) ;
				    
				// Ignore our own channel modified notification
				m_IsListening = false ;
				// The finally block restores listening even if a listener throws. Without it,
				// evtPclChannelModified and evtPclChannelList would ignore all later events.
				try
				{
					EventNotifier.notifyPclChannelModifiedListeners(
					    currentProtocol, waveLen, reason) ;
				}
				finally { m_IsListening = true ; }
			}
		}
	}

	// *************************************
	// * Private static members
	// *************************************
	private static final String FOCUS_TITLE = "";
	private static final String AUTOFOCUS_TITLE = "";
	
	// label of the acquire button in rows where autofocus applies
	private static final String AUTOFOCUS_BUTTON_LABEL="AF";   

	private static final String FLAG_AF = "FLAG_AF";	// channel operation flag when autofocus is enabled
	private static final String FLAG_NONE_AF = "FLAG_NONE_AF"; // channel operation flag when autofocus is disabled
	
	/**
	 * One flag per table row, rebuilt on each _checkStatus. digitize reads it, and acquires
	 * nothing when the list is null or has no entry for the channel.
	 */
	private String[] m_ChannelOperationFlagList = null;
	
	// *************************************
	// * Private nonstatic members
	// *************************************
	private ScanManager m_ScanManager = null ;
	private final ImageIcon            m_CameraIcon ;
	private final JTable               m_AutofocusOffsetTable ;
	/**
	 * Package-visible; it also serves as the lock object for reading rows and rebuilding flags.
	 */
	final AutofocusOffsetTableModel    m_AutofocusOffsetTableModel ;
	private final TitledBorder         m_TablePanelTitledBorder ;
	private final JPanel         	   m_TablePanel ;
	private final AutoOffsetButton	m_AutoOffsetButton ;
	
	private final SpinnerDoubleRenderer    m_ExposureRenderer ;
	private SpinnerDoubleRenderer    m_LaserPowerRenderer = null ;
	private ApertureSpinnerRenderer  m_ApertureRenderer = null ;
	private SpinnerDoubleRenderer    m_ZOffsetRenderer = null ;
	
	private final SpinnerDoubleEditor      m_ExposureEditor ;
	private SpinnerDoubleEditor      	m_LaserPowerEditor = null ;
	private ApertureSpinnerEditor	m_ApertureEditor = null ;
	private SpinnerDoubleEditor      	m_ZOffsetEditor = null ;
	
	private ButtonColumn                   	m_ButtonColumn = null ;
	/**
	 * Set when a digitize starts and cleared on each mouse press. A click whose release finds it
	 * still clear did not reach the edit button's action, so mouseReleased runs the action itself.
	 */
	private boolean                        	m_GetPanelImageActionInvoked = false ;
	private String[]                       	m_TableColumnNames = null ;
	private boolean                        	m_RememberPreviousZPosition = false ;
	/**
	 * Holds the first channel's focused Z minus its offset. m_RememberPreviousZPosition becomes
	 * true after channel 0 is digitized, and from then on digitize moves back to this Z when
	 * software AF is on. refreshFirstChannelZPositionInfo clears the flag.
	 */
	private double                         	m_FirstChannelZPosition = 0 ;
	/**
	 * True when the current protocol has a device and an objective id above 0. It is refreshed by
	 * setVisible(true) and updateGuiInfoFromProtocol, and it selects the NO_OBJECTIVE disabled
	 * reason.
	 */
	private boolean							m_PlateObjectiveHasBeenSelected = false ;
	 /*package*/ boolean                    	m_IsUILocked = false ;
	/**
	 * Cleared only while the model broadcasts its own channel change, so this panel ignores that
	 * echo.
	 */
	private boolean                        	m_IsListening = true ;
	private HardwareAutofocusPanel		   	m_HardwareAFPanel = null;
	private SoftwareAutofocusPanel		   	m_SoftwareAFPanel = null;
	private GeneralAutofocusPanel			m_GeneralAFPanel = null;

	private BoxerApplicationConfigInfo m_AppInfo ;
	/**
	 * lockUI saves the auto-offset button's enabled state here and unlockUI restores it. Calling
	 * unlockUI without an earlier lockUI restores false.
	 */
	private boolean m_AutoOffsetButtonState ;

	// *************************************
	// * Constructors
	// *************************************
	public AutofocusCardPanel(BoxerAppWindow mainframe,IProtocolEditorWizardUI parentInternalFrame,String description)
	{ 
		super(mainframe,parentInternalFrame,description);
		
		// The description is set before updateTitleAndDescription so the refreshed header shows
		// it.
		m_Description = "Specify a focus strategy." ;
		updateTitleAndDescription() ;
		
		
		// Set the names of each column.
		// We must do so conditionally on whether the application is confocal.
		if (BaseApplication.getInstance().isConfocal())
			m_TableColumnNames = new String[] {"Channel","Exposure","Power","Aperture\n(AU)","Z Offset","Acquire"};
		else
			m_TableColumnNames = new String [] {"Channel","Exposure","Z Offset","Acquire"};
		// Assign the proper column indices
		for (int i=0; i<m_TableColumnNames.length; i++)
		{
			// Indices come from substring matches, so each name must contain exactly one keyword.
			// Confocal gives Channel 0, Exposure 1, Power 2, Aperture 3, Z Offset 4, Acquire 5.
			// Non-confocal gives Channel 0, Exposure 1, Z Offset 2, Acquire 3, and Power and
			// Aperture are not assigned. This runs before _initializeTable wraps the names in
			// HTML.
			if(m_TableColumnNames[i].contains("Channel"))
				CHANNEL_COL_INDEX = i;
			if(m_TableColumnNames[i].contains("Exposure"))
				EXPOSURE_COL_INDEX = i;
			if(m_TableColumnNames[i].contains("Power"))
				LASER_POWER_COL_INDEX = i;
			if(m_TableColumnNames[i].contains("Aperture"))
				APERTURE_COL_INDEX = i;
			if(m_TableColumnNames[i].contains("Offset"))
				OFFSET_COL_INDEX = i;
			if(m_TableColumnNames[i].contains("Acquire"))
				DIGITIZE_BUTTON_COL_INDEX = i;
		}
				                         
		// Exposure limits, Z offset limits and the open-aperture row count below all come from
		// this shared configuration.
		m_AppInfo = BoxerConfigEngine.getSharedInstance().getAppConfig() ;

		JPanel GUIPanel = new JPanel();
		GUIPanel.setLayout(new BorderLayout());
		
		// **** Autofocus strategies ***********************************
		JPanel afStrategyPanel = new JPanel();
		afStrategyPanel.setLayout(new BorderLayout());
		
		// **** CENTER: General autofocus parameters *********************************
		m_GeneralAFPanel = new GeneralAutofocusPanel(FOCUS_TITLE);
		afStrategyPanel.add(m_GeneralAFPanel, BorderLayout.CENTER);
		
		// **** SOUTH: Laser autofocus parameters, only if the microscope has laser AF
		m_HardwareAFPanel = new HardwareAutofocusPanel(FOCUS_TITLE);
		// The laser AF panel is always created, so lockUI, _checkStatus and the renderer can query
		// it, but it is only shown when the microscope has laser AF.
		if (BaseApplication.getInstance().hasLaserAF())
			afStrategyPanel.add(m_HardwareAFPanel, BorderLayout.SOUTH);
		
		// Placed later in the grid, under both the strategy panel and the table.
		m_SoftwareAFPanel = new SoftwareAutofocusPanel(AUTOFOCUS_TITLE);
		
		GUIPanel.add(afStrategyPanel, BorderLayout.CENTER);
		
		// **** Autofocus offset table ******************************
		JPanel panelAFOffsetTable = new JPanel();
		panelAFOffsetTable.setLayout(new BorderLayout());

		// **** Add 'Set Z Offsets' button
		m_AutoOffsetButton = new AutoOffsetButton() ;

		JPanel autoOffsetPanel = new JPanel() ;
		autoOffsetPanel.setLayout(new FlowLayout(FlowLayout.LEFT)) ;
		autoOffsetPanel.add(m_AutoOffsetButton) ;
		
		m_TablePanelTitledBorder = BorderFactory.createTitledBorder("");
		m_TablePanel = new JPanel() ;
		m_TablePanel.setLayout(new BorderLayout()) ;
		m_TablePanel.setBorder(BorderFactory.createCompoundBorder(
		    m_TablePanelTitledBorder,
		    BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		m_TablePanel.add(autoOffsetPanel, BorderLayout.NORTH) ;
		
		// Must be loaded before ButtonColumn is built, because its constructor puts this icon on
		// its buttons.
		m_CameraIcon = SimpleImageIcon.loadImageIcon("/images/digitize16.png"); 

		m_AutofocusOffsetTableModel = new AutofocusOffsetTableModel() ;
		m_AutofocusOffsetTable = new JTable(m_AutofocusOffsetTableModel);
		m_AutofocusOffsetTable.setRowHeight(TABLE_CELL_HEIGHT) ;
		m_AutofocusOffsetTable.getTableHeader().setReorderingAllowed(false) ;
		// One selected row at a time; digitize, the button column and the spinner editors all act
		// on it.
		m_AutofocusOffsetTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION) ;
		m_AutofocusOffsetTable.setColumnSelectionAllowed(false) ;
		m_AutofocusOffsetTable.setRowSelectionAllowed(true) ;
		
		// Turn the column names into HTML headers.
		_initializeTable() ;
		
		// No tool tips for me, thanks.
		ToolTipManager.sharedInstance().unregisterComponent(m_AutofocusOffsetTable) ;
		// The header is unregistered as well as the table, so neither shows tooltips.
		ToolTipManager.sharedInstance().unregisterComponent(
				m_AutofocusOffsetTable.getTableHeader()) ;
		
		// Center the header columns.
		((DefaultTableCellRenderer)(m_AutofocusOffsetTable.getTableHeader().getDefaultRenderer())).setHorizontalAlignment(
				DefaultTableCellRenderer.CENTER);

		// Make sure that the first column, the Channel name column, can't be edited.
		int colIdx = CHANNEL_COL_INDEX ;
		// A plain renderer plus the always-refusing editor make the channel label display-only.
		TableColumn channelColumn = m_AutofocusOffsetTable.getColumnModel().getColumn(colIdx) ;
		channelColumn.setCellEditor(new TextFieldCellEditor()) ;
		channelColumn.setCellRenderer(new DefaultTableCellRenderer()) ;
		
		// Table column 1: Exposure
		colIdx = EXPOSURE_COL_INDEX ;
		Double minFocus = null;
		Double maxFocus = null;
		Double curFocus = 0.5;
		// The range is widened so the start value of 0.5 s always lies inside it. Example:
		// configured min 0.01 and max 0.2 give a spinner running from 0.01 to 0.5. Each edit later
		// lowers the minimum to the ex filter's own limit.
		minFocus = Math.min(curFocus, m_AppInfo.getMinExposureTime_secs());
		maxFocus = Math.max(curFocus, m_AppInfo.getMaxExposureTime_secs());
		Double focusStep = m_AppInfo.getStepExposureTime_secs();
		NumberFormatter timeFormatter = BaseApplication.getInstance().getExpTimeFormatter();

		m_ExposureRenderer = new SpinnerDoubleRenderer(
		    curFocus, minFocus, maxFocus, focusStep, timeFormatter,
		    true, false) ;
		// Editable text and not lockable, so exposure stays editable while the UI is locked,
		// unless the protocol is locked by an administrator.
		m_ExposureEditor = new SpinnerDoubleEditor(
		    curFocus, minFocus, maxFocus, focusStep, timeFormatter,
		    true, false);
		channelColumn = m_AutofocusOffsetTable.getColumnModel().getColumn(colIdx) ;
		channelColumn.setCellEditor(m_ExposureEditor) ;
		channelColumn.setCellRenderer(m_ExposureRenderer) ;
		
		if (BaseApplication.getInstance().isConfocal())
		{
			// Table column 2: Laser Power
			colIdx = LASER_POWER_COL_INDEX ;
			// Laser power runs from 1 to 100 percent in steps of 2, starting at 50.
			minFocus = 1.0D ;
			maxFocus = 100.0D ;
			curFocus = 50.0D ;
			focusStep = 2.0D ;
			
			// Only percentages may be entered. 
			DecimalFormat format = new DecimalFormat("0%");
			// A multiplier of 1 makes the percent pattern print the stored number as is, so 50.0
			// shows as 50% rather than 5000%.
			format.setMultiplier(1);
			NumberFormatter numberFormatter = new NumberFormatter(format);
			numberFormatter.setValueClass(Double.class) ;

			m_LaserPowerRenderer = new SpinnerDoubleRenderer(
					curFocus, minFocus, maxFocus, focusStep, numberFormatter) ;
			// Lockable, so laser power cannot be edited while the UI is locked. Its renderer uses
			// the short constructor, which is lockable too, so it also paints disabled.
			m_LaserPowerEditor = new SpinnerDoubleEditor(
					curFocus, minFocus, maxFocus, focusStep, numberFormatter,
					true, true);
			m_LaserPowerEditor.setSmallIncrement(focusStep) ;
			channelColumn = m_AutofocusOffsetTable.getColumnModel().getColumn(colIdx) ;
			channelColumn.setCellEditor(m_LaserPowerEditor) ;
			channelColumn.setCellRenderer(m_LaserPowerRenderer) ;
			
			// Aperture column
			colIdx = APERTURE_COL_INDEX ;
			// Any other format desired has to be applied to both the editor 
			// and renderers created here
			DecimalFormat decimalFormat = new DecimalFormat("#0.00") ;
			NumberFormatter nf = new NumberFormatter(decimalFormat) ;
			nf.setValueClass(Double.class) ;

			// Passing this lets the aperture editor and renderer call back into the
			// IApertureSpinnerTableSupport methods below for the row's filter, open-aperture flag
			// and current aperture.
			m_ApertureEditor = new ApertureSpinnerEditor(
			    this, 3, 0, 5, 0.1, nf, true) ;
			m_ApertureRenderer = new ApertureSpinnerRenderer(
			    this, 3, 0, 5, 0.1, nf, true) ;
			channelColumn = m_AutofocusOffsetTable.getColumnModel().getColumn(colIdx) ;
			channelColumn.setCellEditor(m_ApertureEditor) ;
			channelColumn.setCellRenderer(m_ApertureRenderer) ;
		}
		
		// If the application is not confocal, then the power and aperture columns
		// do not exist at all.
		
		// Table column 3: Z Offset
		colIdx = OFFSET_COL_INDEX ;
		// Z offset starts at 0 with configured limits. The spinner _init methods widen the range
		// if the maximum does not exceed the minimum or does not reach 0.
		curFocus = new Double(0D) ;
		minFocus = m_AppInfo.getMinZOffset() ;
		maxFocus = m_AppInfo.getMaxZOffset() ;
		focusStep = m_AppInfo.getZOffsetIncreaseStep() ;
		// Any other format desired has to be applied to both the editor 
		// and renderers created here
		DecimalFormat decimalFormat = new DecimalFormat("#0.00") ;
		NumberFormatter nf = new NumberFormatter(decimalFormat) ;
		nf.setValueClass(Double.class) ;
		
		m_ZOffsetRenderer = new SpinnerDoubleRenderer(
		    curFocus, minFocus, maxFocus, focusStep, nf,
		    true, false) ;
		m_ZOffsetEditor = new SpinnerDoubleEditor(
		    curFocus, minFocus, maxFocus, focusStep, nf,
		    true, false) ;
		channelColumn = m_AutofocusOffsetTable.getColumnModel().getColumn(colIdx) ;
		channelColumn.setCellEditor(m_ZOffsetEditor) ;
		channelColumn.setCellRenderer(m_ZOffsetRenderer) ;
		
		// Acquire Snapshot column
		m_ButtonColumn = new ButtonColumn(m_AutofocusOffsetTable,DIGITIZE_BUTTON_COL_INDEX);

		JScrollPane scrollPane = new JScrollPane(m_AutofocusOffsetTable);
		scrollPane.setBorder(GuiUtil.loweredbevelBorder);
		m_TablePanel.add(scrollPane, BorderLayout.CENTER);
		panelAFOffsetTable.add(m_TablePanel, BorderLayout.CENTER);
		
		// Everything is laid out using a GridBagLayout as follows:
		//	| [GUIPanel]          [panelAFOffsetTable] |
		//	| [m_SoftwareAFPanel]                      |	
		JPanel gbPanel = new JPanel();
		gbPanel.setLayout(new GridBagLayout());

		GridBagConstraints gb = new GridBagConstraints();
		gb.gridx = 0;
		gb.gridy = 0;
		gb.fill  = GridBagConstraints.BOTH;
		gb.weightx = 1.0;
		gb.weighty = 1.0;
		gbPanel.add(GUIPanel, gb);
		gb.gridx = 1;
		gb.weightx = 10;			// Give the table most of the width
		gb.weighty = 5;
		gbPanel.add(panelAFOffsetTable, gb);
		// Software AF panel lies under both GUIPanel and panelAFOffsetTable
		gb.gridx = 0;
		gb.gridy = 1;
		gb.gridheight = 1; 
		gb.gridwidth = 2;
		// A zero horizontal weight gives the table and strategy panel the extra width, while the
		// software AF panel spans both columns.
		gb.weightx = 0;
		gb.weighty = 5;
		gbPanel.add(m_SoftwareAFPanel, gb);
		this.add(gbPanel,BorderLayout.CENTER);
		
		
				
		// Works with the button editor. A press clears the invoked flag. On release, if the
		// Acquire column is selected and no button action fired during the click, the button
		// column's action runs for the selected row. The repaints refresh the per-row button
		// labels.
		m_AutofocusOffsetTable.addMouseListener(
		    new MouseAdapter()
		    {
		    	@Override
		    	public void mouseEntered(MouseEvent e) { }
		    	
		    	@Override
		    	public void mouseExited(MouseEvent e) { }
		    	
		    	@Override
				public void mousePressed(MouseEvent e)
		    	{
		    		// This is where the button flag gets cleared
		    		m_GetPanelImageActionInvoked = false;
		    		m_AutofocusOffsetTable.repaint() ;
		    	}
		    	
		    	@Override
				public void mouseReleased(MouseEvent e)
		    	{
		    		if ((m_AutofocusOffsetTable.getSelectedColumn() ==
		    			 DIGITIZE_BUTTON_COL_INDEX) && !m_GetPanelImageActionInvoked)
		    			m_ButtonColumn.actionPerformed(null);
		    		m_AutofocusOffsetTable.repaint() ;
		    	}
		    	
		    	@Override
				public void mouseClicked(MouseEvent args)
		    	{
		    		m_AutofocusOffsetTable.repaint() ;
		    	}
		    });
		
		// Registering after every component exists means each handler finds the table, model and
		// sub-panels already created.
		EventNotifier.addPclChannelModifiedEventListener(this) ;
		EventNotifier.addPclChannelListEventListener(this) ;
		EventNotifier.addCrtProtocolEventListener(this) ;
		// registers as a PCL HWAF Listener
		EventNotifier.addPclHwafEventListener(this) ;
		EventNotifier.addPclSwafEventListener(this) ;
	}

	// *************************************
	// * Public methods
	// *************************************
	@Override
	public void evtPclChannelModified(PclChannelModifiedEvent event)
	{
		// Skipped while the model broadcasts its own edit, so an edit does not reload the table
		// under its active editor.
		if (m_IsListening)
		{
			m_AutofocusOffsetTableModel.channelsChange() ;
			_checkStatus() ;
		}
	}
	
	@Override
	public void evtPclChannelList(PclChannelListEvent event)
	{
		if(!m_IsListening) return; 
		if (m_IsListening)
		{	
			// An active edit is stopped first, so its pending value is written to its row before
			// the rows are reloaded.
			if (m_AutofocusOffsetTable.getCellEditor() != null)
				m_AutofocusOffsetTable.getCellEditor().stopCellEditing() ;
			m_AutofocusOffsetTableModel.channelsChange() ;
			_checkStatus() ;
		}
	}
	@Override
	public void evtPclSwaf(PclSwafEvent event)
	{
		_checkStatus() ;
	}
	
	@Override
	public void evtPclHwaf(PclHwafEvent event)
	{
		// _checkStatus itself broadcasts laser-AF events with OFFSET_ENABLED. Reacting only to
		// NORMAL keeps this panel from re-entering on its own notifications.
		if (event.getCallReason() == PclHwafEvent.CallReason.NORMAL)
			_checkStatus() ;
	}
	
	/**
	 * Copies each row's Z offset into the ChannelSetupInfo at the same position. A null vector,
	 * entries beyond the row count and null offsets are left unchanged. Example: with 3 channels
	 * and a vector of 4, entries 0 to 2 get offsets and entry 3 keeps its own.
	 */
	public void getChannelSetupInfoList(Vector<ChannelSetupInfo> vec)
	{
		synchronized (m_AutofocusOffsetTableModel)
		{
			if (vec != null)
			{
				for (int i=0; i<vec.size(); i++)
				{
					ChannelSetupInfo csi = vec.elementAt(i) ;
					if (i < m_AutofocusOffsetTableModel.getRowCount())
					{
						Object offset =
						    m_AutofocusOffsetTableModel.getValueAt(i, OFFSET_COL_INDEX) ;
						if (offset != null)
							csi.setFocusOffset_um(((Number)offset).doubleValue()) ;
					}
				}
			}
		}
	}
	
	/**
	 * Saves the auto-offset button state before disabling it. Its disabled reason is like
	 * _checkStatus's, except that NO_OBJECTIVE applies whenever either autofocus is on. The event
	 * is sent here because _checkStatus does nothing while locked. The lock flag is set before the
	 * repaint so lockable renderers draw disabled.
	 */
	@Override
	public void lockUI()
	{
		m_HardwareAFPanel.lockUI() ;
		m_SoftwareAFPanel.lockUI() ;
		m_GeneralAFPanel.lockUI() ;
		m_AutoOffsetButtonState = m_AutoOffsetButton.isEnabled() ;
		m_AutoOffsetButton.setEnabled(false) ;
		m_AutofocusOffsetTable.setEnabled(false) ;
		PclHwafEvent.DisabledReason reason = PclHwafEvent.DisabledReason.NONE ;
		if (!m_HardwareAFPanel.useHardwareAutoFocus()&&!m_SoftwareAFPanel.useSoftwareAutoFocus())
			reason = PclHwafEvent.DisabledReason.NORMAL ;
		else if(!m_PlateObjectiveHasBeenSelected)
			reason = PclHwafEvent.DisabledReason.NO_OBJECTIVE ;
		m_IsUILocked = true ;
		m_AutofocusOffsetTable.repaint() ;
		EventNotifier.notifyPclHwafListeners(ProtocolConfig.getCurrentProtocol(),
                                             null, PclHwafEvent.CallReason.OFFSET_ENABLED, reason) ;
	}
		
	public void objectiveSelectionChanged(boolean resetPower)
	{
		// Uses the lens currently selected on the objective card.
		objectiveSelectionChanged(resetPower, m_ParentInternalFrame.
                                  getObjectiveCardPanel().getSelectedLensId()) ;
	}
	
	public void objectiveSelectionChanged(boolean resetPower,
                                          int objectiveID)
	{
		// The aperture editor and renderer exist only in the confocal layout, where
		// APERTURE_COL_INDEX is set. An objective id of -1 means none is selected.
		if ((APERTURE_COL_INDEX != -1) && (objectiveID != -1))
		{
			LensIdMap lensIdMap = ScanManager.getSharedInstance().
                getLensIdMapList().get(objectiveID) ;
			if (lensIdMap != null)
			{
				ICScanner scanner = ICScanner.getSharedInstance() ;
				ICLen lens = scanner.getICLenList().getLensById(objectiveID) ;
				m_ApertureEditor.setNA(lens.getNA()) ;
				// Sample-plane pixel size is the camera's CCD pixel size divided by the lens
				// magnification: 6.5 under a 20x lens gives 0.325. Editor and renderer get the
				// same NA, pixel size and row limits, so displayed and edited AU values agree.
				m_ApertureEditor.setPixelSize(
					   scanner.getCamera().getCCDPixelSizeX_um() / lens.getMagnification()) ;
				m_ApertureEditor.setMinRows(lensIdMap.getLineConfocalRowsMin()) ;
				m_ApertureEditor.setMaxRows(lensIdMap.getLineConfocalRowsMax()) ;
				
				m_ApertureRenderer.setNA(lens.getNA()) ;
				m_ApertureRenderer.setPixelSize(
					   scanner.getCamera().getCCDPixelSizeX_um() / lens.getMagnification()) ;
				m_ApertureRenderer.setMinRows(lensIdMap.getLineConfocalRowsMin()) ;
				m_ApertureRenderer.setMaxRows(lensIdMap.getLineConfocalRowsMax()) ;
			}
		}
		// Resets the protocol's laser AF power to the default for the objective selected on the
		// objective card.
		if (resetPower)
		{
			AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol() ;
			if (currentProtocol != null)
				currentProtocol.getLaserAutoFocus().setPowerLevel_frac(_defaultPowerLevel_frac()) ;
		}
	}
	
	@Override
	public void evtCrtProtocol(CrtProtocolEvent event)
	{
		// The GUI is refreshed from the new protocol before the status check reads the sub-panels.
		updateGuiInfoFromProtocol() ;
		_checkStatus() ;
	}

	/**
	 * Records the camera's current Z but clears the remember flag, so digitize does not move back
	 * to it until channel 0 is digitized again.
	 */
	public void refreshFirstChannelZPositionInfo()
	{
		m_RememberPreviousZPosition = false ;
		m_FirstChannelZPosition = ICScanner.getSharedInstance().getCamera().getCameraPositionZ_cc();
	}
	
	@Override
	public void retrieveProtocolInfoFromGui()
	{
		// Writes the software-autofocus settings from the sub-panels into the current protocol.
		// Without a protocol nothing is written.
		AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol() ;
		if(currentProtocol!=null){
			// Get software autofocus info from GUI
			SoftwareAutoFocus swafInfo = currentProtocol.getSoftwareAutofocus() ;
			swafInfo.setEnabled(m_SoftwareAFPanel.useSoftwareAutoFocus());
			swafInfo.setRefocusEachTimePoint(m_GeneralAFPanel.refocusAtEachTimePoint()) ; 
			// The returned Point3D is used as a pair: its Z becomes the initial focus and its Y
			// the maximum search range, for the slide and the protocol's objective.
			Point3D z = ZSpinner.getZRange_cc(
			    m_GeneralAFPanel.getInitialFocusValue(),
			    ICScanner.getSharedInstance().getSlide(), currentProtocol.getObjectiveLensInfo().getId(), false) ;
			swafInfo.setInitFocus_cc(z.getZ()) ;   
			swafInfo.setMax_search_range_cc(z.getY()) ;
			// Adaptive mode stores the chosen range string; static mode stores the static value as
			// text.
			if (m_SoftwareAFPanel.isAdaptive())
				swafInfo.setMode("Adaptive", m_SoftwareAFPanel.getAdaptiveRange()) ;
			else
				swafInfo.setMode("Static", m_SoftwareAFPanel.getStaticValue().toString()) ;
			// Only the focus channel differs between the two branches; the well and field skip
			// counts are written the same way.
			if ( m_SoftwareAFPanel.useFirstWavelength()) {
				swafInfo.setFocus_channel("first") ;
				swafInfo.setSkip_well(m_SoftwareAFPanel.getEveryNthWell().toString()) ;
				swafInfo.setSkip_field(m_SoftwareAFPanel.getEveryNthField().toString()) ;
			} else {
				swafInfo.setFocus_channel("every") ;
				swafInfo.setSkip_well(m_SoftwareAFPanel.getEveryNthWell().toString()) ;
				swafInfo.setSkip_field(m_SoftwareAFPanel.getEveryNthField().toString()) ;
			}	
		}	
	}
	
	/**
	 * Showing the card recomputes whether a plate objective is chosen. Hiding it asks the selected
	 * cell's editor to stop, so a typed spinner value is committed before the card is left. This
	 * goes by selection rather than by the cell actually being edited.
	 */
	@Override
	public void setVisible(boolean show)
	{
		super.setVisible(show) ;
		if (show)
		{
			AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol() ;
			if(currentProtocol != null)
				m_PlateObjectiveHasBeenSelected = ((currentProtocol.getDevice() != null) && (currentProtocol.getObjectiveLensInfo().getId() > 0)) ;
		}
		else
		{
			int editingRow = m_AutofocusOffsetTable.getSelectedRow() ;
			int editingColumn = m_AutofocusOffsetTable.getSelectedColumn() ;
			if(editingRow != -1 && editingColumn != -1)
				m_AutofocusOffsetTable.getCellEditor(editingRow, editingColumn).stopCellEditing() ;
		}
	}

	/**
	 * The lock flag is cleared before _checkStatus, which does nothing while locked. The table and
	 * the saved button state are restored afterwards.
	 */
	@Override
	public void unlockUI()
	{
		m_IsUILocked = false ;
		m_GeneralAFPanel.unlockUI() ;
		m_HardwareAFPanel.unlockUI() ;
		m_SoftwareAFPanel.unlockUI() ;
		_checkStatus() ;
		m_AutofocusOffsetTable.setEnabled(true) ;
		m_AutoOffsetButton.setEnabled(m_AutoOffsetButtonState) ;
	    m_AutofocusOffsetTable.repaint() ;
	}
	
	/**
	 * _checkStatus runs before the laser power default and the objective refresh. A power level of
	 * zero or less is replaced by the selected objective's default.
	 * objectiveSelectionChanged(false) pushes NA, pixel size and row limits into the aperture
	 * spinners without resetting power.
	 */
	@Override
	public void updateGuiInfoFromProtocol()
	{
		AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol();
		if(currentProtocol!=null){
			m_PlateObjectiveHasBeenSelected = ((currentProtocol.getDevice() != null) && (currentProtocol.getObjectiveLensInfo().getId() > 0)) ;
			m_SoftwareAFPanel.updateGuiInfoFromProtocol();
			m_GeneralAFPanel.updateGuiInfoFromProtocol();
			_checkStatus() ;
			
			LaserAutoFocus laserAF = currentProtocol.getLaserAutoFocus() ;
			if ((laserAF != null) && (laserAF.getPowerLevel_frac() <= 0))
		    	laserAF.setPowerLevel_frac(_defaultPowerLevel_frac()) ;
			objectiveSelectionChanged(false) ;	
		} 
	}
	
	/**
	 * Prepares the shared laser AF setup helper with default parameters and then the panel's
	 * power. It then copies the general and software AF settings into info.
	 */
	public void updateScanSetupInfoFromGUI(ScanSetupInfo info)
	{
		synchronized (m_AutofocusOffsetTableModel) {
		}
		LaserAutoFocusSetupUtil util = LaserAutoFocusSetupUtil.getSharedInstance();
		// Uses default values
		util.setDefaultParameters(null);
		// Use the power value from the panel.
		util.setPower_frac(m_HardwareAFPanel.getPowerLevel_frac());
		
		info.setInitialFocusPosition(m_GeneralAFPanel.getInitialFocusValue());
		info.setSoftwareAutoFocusModeAdaptiveSelected(m_SoftwareAFPanel.isAdaptive());
		int idx = 0;
		
		// The panel gives the adaptive range as a string; map it to its index
		// in the tracking range list.
		String adaptiveSel = m_SoftwareAFPanel.getAdaptiveRange() ;
		// The range string is compared trimmed against the first three entries of the tracking
		// range list. A string matching none of them maps to index 0, the same as the first entry.
		if (adaptiveSel.trim().equals(
		    SoftwareAutofocusPanel.s_TrackingRangeList[0].trim()))
			idx = 0 ;
		else if (adaptiveSel.trim().equals(
		         SoftwareAutofocusPanel.s_TrackingRangeList[1].trim()))
			idx = 1 ;
		else if (adaptiveSel.trim().equals(
		         SoftwareAutofocusPanel.s_TrackingRangeList[2].trim()))
			idx = 2 ;
		info.setSoftwareAutoFocusModeAdaptiveValue(idx);
		 
		// intValue truncates the static value and the Nth well and field counts to whole numbers.
		info.setSoftwareAutoFocusModeStaticValue(m_SoftwareAFPanel.getStaticValue().intValue());
		// Checkbox value
		info.setSoftwareAutoFocusFirstWavelengthOnly( m_SoftwareAFPanel.useFirstWavelength()); 
		info.setAutoFocusOnNthField( m_SoftwareAFPanel.getEveryNthField().intValue());
		info.setAutoFocusOnNthWell(m_SoftwareAFPanel.getEveryNthWell().intValue());
	}
	
	// *************************************
	// * Private methods
	// *************************************
	private void _assignChannelOperationFlagValueToButtonColumn(){
		// Builds one flag per row, starting every row at FLAG_NONE_AF. Laser AF on, with or
		// without software AF, flags every row FLAG_AF. Software AF alone flags only row 0 when
		// focusing on the first wavelength, else every row. Example: three channels, software AF
		// only, first wavelength gives AF, NONE, NONE. ButtonColumn's renderer uses the same rules
		// for its AF label.
		synchronized (m_AutofocusOffsetTableModel) {
		    int channelCount = m_AutofocusOffsetTableModel.getRowCount();
		    m_ChannelOperationFlagList = new String[channelCount];
		    for(int i = 0; i < channelCount; i ++)
				m_ChannelOperationFlagList[i] = FLAG_NONE_AF;    	
			if(m_HardwareAFPanel.useHardwareAutoFocus() && m_SoftwareAFPanel.useSoftwareAutoFocus()){
				for(int i = 0; i < channelCount; i ++)
					m_ChannelOperationFlagList[i] = FLAG_AF;
			}else if(m_HardwareAFPanel.useHardwareAutoFocus()&&!m_SoftwareAFPanel.useSoftwareAutoFocus()){
				for(int i = 0; i < channelCount; i ++)
					m_ChannelOperationFlagList[i] = FLAG_AF;
			}else if(!m_HardwareAFPanel.useHardwareAutoFocus()&&m_SoftwareAFPanel.useSoftwareAutoFocus()){
				if(m_SoftwareAFPanel.useFirstWavelength()){
					for(int i = 0; i < channelCount; i ++){
						if(i == 0)
							m_ChannelOperationFlagList[i] = FLAG_AF;
						else
							m_ChannelOperationFlagList[i] = FLAG_NONE_AF;
					}
				}else{
					for(int i = 0; i < channelCount; i ++)
						m_ChannelOperationFlagList[i] = FLAG_AF;
				}
			}
		}
	}
	
	
	/**
	 * Does nothing before the main window is ready or while the UI is locked. Otherwise it
	 * re-checks the three sub-panels, rebuilds the per-row flags and broadcasts OFFSET_ENABLED.
	 * The reason is NORMAL when no autofocus is on, NO_OBJECTIVE when only laser AF is on and no
	 * plate objective is chosen, and NONE otherwise.
	 */
	private void _checkStatus() 
	{
		if (BoxerAppWindow.isReady() && !m_IsUILocked)
		{
			m_HardwareAFPanel.checkStatus() ;
			m_SoftwareAFPanel.checkStatus() ;
			m_GeneralAFPanel.checkStatus() ;
			PclHwafEvent.DisabledReason disableReason = PclHwafEvent.DisabledReason.NONE ;

			if(!m_HardwareAFPanel.useHardwareAutoFocus() && !m_SoftwareAFPanel.useSoftwareAutoFocus())			
			{
				m_TablePanelTitledBorder.setTitle("") ;
				// updateUI makes the panel repaint with the changed border title.
				m_TablePanel.updateUI() ;
				disableReason = PclHwafEvent.DisabledReason.NORMAL ;
				
			}
			else if(m_HardwareAFPanel.useHardwareAutoFocus() && !m_SoftwareAFPanel.useSoftwareAutoFocus())
			{
				if(!m_PlateObjectiveHasBeenSelected)
					disableReason = PclHwafEvent.DisabledReason.NO_OBJECTIVE ;
				
				m_TablePanelTitledBorder.setTitle("") ;
				m_TablePanel.updateUI() ;
			}
			else if(!m_HardwareAFPanel.useHardwareAutoFocus() && m_SoftwareAFPanel.useSoftwareAutoFocus())
			{
				m_TablePanelTitledBorder.setTitle("") ;
				m_TablePanel.updateUI() ;
			}
			else if (m_HardwareAFPanel.useHardwareAutoFocus() && m_SoftwareAFPanel.useSoftwareAutoFocus())
			{
				m_TablePanelTitledBorder.setTitle("") ;
				m_TablePanel.updateUI() ;
			}
			_assignChannelOperationFlagValueToButtonColumn();
			EventNotifier.notifyPclHwafListeners(ProtocolConfig.getCurrentProtocol(),
			         null, PclHwafEvent.CallReason.OFFSET_ENABLED, disableReason) ;
		}
	}

	private double _defaultPowerLevel_frac()
	{
		// Fetches the shared scan manager only if none is held yet, then asks it for the default
		// laser power fraction of the objective selected on the objective card.
		if (m_ScanManager == null)
			m_ScanManager = ScanManager.getSharedInstance() ;
			
		int objId = m_ParentInternalFrame.getObjectiveCardPanel().getSelectedLensId() ;
		return m_ScanManager.getDefaultLaserPowerLevel_frac(objId) ;
	}
	
	// Determines the excitation wavelength of a filter given its name.  The
	// name may correspond to an individual filter or to a defined wavelength.
	// Returns -1 if no matching ex filter is found.
	int _getExFilterWavelength(String filterName)
	{
		// Looks the name up on the ex filter wheel first. If it is not there, the name is treated
		// as a defined wavelength and its own ex filter name is looked up instead. A null name or
		// no match returns -1.
		int wavelengthNm = -1 ;
		if (filterName != null)
		{
			ICScanner scanner = ICScanner.getSharedInstance() ;
			ICFilterSet filterSet = scanner.getFilterSet() ;
			ICFilter exFilter = filterSet.getExFilterWheel().getFilterByName(filterName) ;
			if (exFilter == null)
			{
				// This dye or combination of dyes might have a definition
				DefinedWavelengthBase defWave =
				    BoxerConfigEngine.getSharedInstance().getDefinedWavelengthConfigInfo().
				    getDefinedWavelengthByName(filterName) ;
				if (defWave != null)
					exFilter = filterSet.getExFilterWheel().getFilterByName(defWave.getExFilterName()) ;
			}
			if (exFilter != null)
				wavelengthNm = (int)exFilter.getWaveLength_nm() ;
		}
		return wavelengthNm ;
	}
	
	private void _initializeTable()
	{
		// Rewrites each header name except Acquire as centred HTML, turning every newline into a
		// line break. Example: the aperture name becomes the two lines Aperture and (AU). The
		// IOException catch is required by readLine's signature.
		synchronized (m_AutofocusOffsetTable)
		{
			String columnnTitlePrefix = "" ;
			BufferedReader in ;
			for(int i = 0; i< m_TableColumnNames.length; i++){
				columnnTitlePrefix = "" ;
				// The Acquire column header is left unformatted
				if (m_TableColumnNames[i].contains("Acquire"))
					continue ;
					
				in = new BufferedReader(new StringReader(
				    m_TableColumnNames[i]));
				String str ;
				Vector<String> v = new Vector<String>() ;
				
				try
				{
					while ((str = in.readLine()) != null)
						v.addElement(str) ;
				} catch (IOException e) { e.printStackTrace(); }
				
				columnnTitlePrefix += "<html><body><center>" ;

				for (int j = 0; j < v.size(); j++){
					columnnTitlePrefix += v.elementAt(j) ;
					if (j<v.size()-1)
						columnnTitlePrefix += "<br>" ;
				}
				
				columnnTitlePrefix += "</center></body></html>" ;
					
				m_TableColumnNames[i] = columnnTitlePrefix;
			}
			 
			// The header is made 35 pixels tall so two-line HTML headers fit.
			m_AutofocusOffsetTable.getTableHeader().setPreferredSize(new Dimension(m_AutofocusOffsetTable.getTableHeader().getWidth(),35));
		}
	}
	
	public void digitize(int channelIndex)
	{
		// Used by callers that acquire without making the row's wavelength current.
		digitize(channelIndex, false) ;
	}
	
	/**
	 * Acquires an image for one channel. A failed setup check is reported as an error unless its
	 * reason is that the plate lies outside the scannable area. In that case the plate is loaded
	 * at the centre of well A01 at the slide's minimum scan Z and laser autofocus runs. Otherwise
	 * the row's flag picks software autofocus or a plain snapshot, both on a copy of the channel
	 * setup.
	 */
	public void digitize(int channelIndex, boolean selectWavelength)
	{
		m_GetPanelImageActionInvoked = true;
		ChannelSetupInfo csi = m_ParentInternalFrame.getChannelSetupInfo(channelIndex);
		
		// isSnapShotSetupOK fills this with the reason when the setup check fails; the text is
		// then compared exactly.
		StringBuilder reason = new StringBuilder();
		// Outside the scannable area the snapshot is still attempted.
		if(!m_MainFrame.isSnapShotSetupOK(csi, reason) &&
		   !reason.toString().equals("The plate is not within the scannable area."))
		{
			JOptionPane.showMessageDialog(AutofocusCardPanel.this, reason.toString()
					, "Cannot get snapshot", JOptionPane.ERROR_MESSAGE );
		}
		else
		{
			// Falls back to the main window's scan manager when none is held yet.
			if (m_ScanManager == null)
				m_ScanManager = BoxerAppWindow.getSharedInstance().getScanManager() ;
			try
			{
				// The wait cursor is reset in the finally block, whatever happens during
				// acquisition.
				m_MainFrame.setCurrentCursor(Cursors.WAIT_CURSOR);
		 		ChannelSetupInfo csiCopy = new ChannelSetupInfo(csi);
		 		
		 		// Without a flag for this channel nothing is acquired, although the Z bookkeeping
		 		// below still runs.
		 		if (m_ChannelOperationFlagList != null && m_ChannelOperationFlagList.length > channelIndex)
		 		{
		 			AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol() ;
		 			if (selectWavelength)
		 			{
		 				Wavelength waveLen = currentProtocol.getWavelengths().get(channelIndex) ;
		 				NonProtocolModel.getInstance().setCurrentWavelength(waveLen) ;
		 			}
		 			// If outside scannable area, autofocus at the center of well A01
		 			if(reason.toString().equals("The plate is not within the scannable area."))
		 			{
		 				// If the device has no A01 well, nothing is acquired in this branch.
		 				WellInfo a1Well = ProtocolConfig.getCurrentProtocol().getDevice().getWellMap().get("A01");
		 				if(a1Well!=null)
		 				{
		 					EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, 
		 							"Outside Scannable Area", "Attempting to acquire an image at the center of well A01 with laser auto-focus.");
		 	        
		 					double wellCenterX = a1Well.getCenterPositionX_um();
		 					double wellCenterY = a1Well.getCenterPositionY_um();
		 					double targetZ_sc = ICScanner.getSharedInstance().getSlide().getScanBoundMinZ_sc();
		 					m_ScanManager.loadPlate(true, wellCenterX, wellCenterY, targetZ_sc);
		 					m_ScanManager.performLaserAutoFocus(ProtocolConfig.getCurrentProtocol());
		 				}
		 				
		 			}else if (m_ChannelOperationFlagList[channelIndex].equals(FLAG_AF)){
		 				/**
		 				 * if the protocol uses software autofocus and doesn't use laser autofocus, then test to 
		 				 * see if the current position is reasonable is required before 
		 				 * autofocusing using current position as a starting position.
		 				 * otherwise, SAF is allowed anywhere.
		 				 */
		 				boolean isSafAllowed = true; 
		 				// The reasonable-Z check applies only when software AF is on and laser AF
		 				// is off; in every other case software AF is allowed at any position.
		 				if(currentProtocol.getSoftwareAutofocus().isEnabled() && !currentProtocol.getLaserAutoFocus().isEnabled())
		 					isSafAllowed = SoftwareAutoFocusButton.verifySAFReasonableZ();
		 				if(isSafAllowed)
		 					m_ScanManager.psAutoFocus(csiCopy, 50.0 ) ;
		 				else
		 					Debug.info(
		 						    "Software based AF not allowed at the present Z position.") ;
		 			}else{ // this is for no autofocus
		 				m_ScanManager.psSnapShot(csiCopy);
		 			}
		 		}
		 		// Digitizing channel 0 stores its focused Z minus its offset. Example: camera at
		 		// 1200 after focusing with offset 5 stores 1195.
		 		if (channelIndex == 0)
		 		{
		 			m_RememberPreviousZPosition = true ;
		 			m_FirstChannelZPosition = ICScanner.getSharedInstance().
		 			            getCamera().getCameraPositionZ_cc() - csi.getFocusOffset_um();
		 		}
		 		// With software AF on, each digitize after that leaves the stage at the stored Z
		 		// once its acquisition is done.
		 		if ((m_RememberPreviousZPosition) && m_SoftwareAFPanel.useSoftwareAutoFocus())
		 			ICSController.getSharedInstance().moveToZ((float)m_FirstChannelZPosition);
			} 
			catch(CameraOutsideScanableAreaException ex){ }
			catch(Exception ex)
			{
				// Other failures are logged and passed to the scan manager's recovery. The
				// out-of-area camera exception is dropped without a message.
				Debug.warn(this,"Snapshot failed", ex);
				m_MainFrame.getScanManager().recoverFromException(ex);
			}
			finally 
			{ 
				m_MainFrame.resetCurrentCursor();
			}
		}
	}
	
	/**
	 * Return true if user interface is currently locked. 
	 */
	@Override 
	public Boolean isUILocked()
	{
		return m_IsUILocked ;
	}

	
	// *************************************
	// * I-methods (interface methods)
	// *************************************
	@Override
	public Boolean isOpenAperture(int row)
	{
		// Return row's open aperture value
		return (Boolean)m_AutofocusOffsetTableModel.getValueAt(row,
		    OPEN_APERTURE_COL_INDEX) ;
	}

	@Override
	public Boolean isEdgeConfocalMode(int row)
	{
		// Return row's edge confocal mode value
		return (Boolean)m_AutofocusOffsetTableModel.getValueAt(row,
		    EDGE_CONFOCAL_MODE_COL_INDEX) ;
	}

	/**
	 * Reads the current protocol directly rather than through the model.
	 */
	@Override
	public String getExFilterName(int row)
	{
		// Return row's exciter filter name
		Wavelength waveLen = ProtocolConfig.getCurrentProtocol().getWavelengths().get(row) ;
		return waveLen.getExFilterName() ;
	}

	/**
	 * Returns the aperture in AU as the model converts it from the row count.
	 */
	@Override
	public Double getAperture(int row)
	{
		// Return row's value
		return MicroscopyCardPanel.Dbl(m_AutofocusOffsetTableModel.getValueAt(row,
		    APERTURE_COL_INDEX)) ;
	}

	@Override
	public int getSelectedRow()
	{
		// Return the selected row
		return m_AutofocusOffsetTable.getSelectedRow() ;
	}

	/**
	 * Goes through setValueAt, so the value is converted to rows, unchanged values are skipped and
	 * channel-modified listeners are notified, exactly as for a table edit.
	 */
	@Override
	public void setAperture(int row, Double aperture)
	{
		// set row's value
		m_AutofocusOffsetTableModel.setValueAt(aperture, row,
		    APERTURE_COL_INDEX) ;
	}
	
	////////////////////////////////////////////////////////////
	//                  SPINNER EDITOR CLASS                  //
	////////////////////////////////////////////////////////////
	@SuppressWarnings("serial")
	private class SpinnerDoubleEditor extends AbstractCellEditor implements TableCellEditor
	{
		/**
		 * One spinner serves every cell of the column; each edit reloads it with that cell's
		 * value.
		 */
		private BoxerNumberSpinner spinner ;
		private boolean m_TextFieldIsEditable = true ;
		/**
		 * When true, editing is refused while the UI is locked.
		 */
		private boolean m_AllowLock = true ;

		/**
		 * editableTF controls typing into the text field; lockable decides whether the UI lock
		 * blocks editing.
		 */
		public SpinnerDoubleEditor(double curValue, double minFocus, double maxFocus,
				double stepSize, NumberFormatter nf, boolean editableTF,
			    boolean lockable)
		{
			super() ;
			m_TextFieldIsEditable = editableTF ;
			m_AllowLock = lockable ;
			_init(curValue, minFocus, maxFocus, stepSize, nf);
		}

	    @Override
		public Object getCellEditorValue()
		{
	    	return spinner.getValue();
		}

		@Override
		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column)
		{   
			// Select the cell being edited
			try
			{
				// Selecting the edited cell keeps getSelectedRow, which the button column and
				// setVisible use, pointing at this row. The 10 ms sleep runs on the calling
				// thread.
				table.changeSelection(row, column, false, false) ;
				Thread.sleep(10) ;
			} catch (InterruptedException e) { e.printStackTrace(); }
			
			// The minimum exposure depends on the channel's ex filter
			if (column == EXPOSURE_COL_INDEX) {
				// The exposure minimum is reset on each edit to the limit for this row's ex
				// filter.
				String exFilter = ProtocolConfig.getCurrentProtocol().getWavelengths().get(row).getExFilterName() ;
				spinner.setMinimum(m_AppInfo.getMinExposureTime_secs(exFilter)) ;
			}
			// Load the cell value into the spinner, falling back to the minimum
			String cellValue;
			// An empty cell starts from the spinner's minimum.
			if (value == null) {
				cellValue = ((SpinnerNumberModel)spinner.getModel()).getMinimum().toString();
			} else {
				cellValue = value.toString();
			}
			((BoxerSpinnerNumberEditor)spinner.getEditor()).commitValue(cellValue);
			return spinner;
		}

		@Override
		public boolean isCellEditable(EventObject evt)
		{
			boolean result;
			// Protocols locked by an administrator block every spinner edit. Otherwise only
			// lockable editors are blocked while the UI is locked. Example: with the UI locked,
			// exposure (not lockable) stays editable and laser power does not.
			if(m_MainFrame.getCurrentProtocolType() == IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN)
				result = false;
			else{
				result = !m_AllowLock || !m_IsUILocked ;
			}
			
			return result ;
		}
	
		// This is only set for the Laser Power column
		public void setSmallIncrement(double focusStep)
		{
			// Only the laser power editor calls this, with the same step of 2.
			spinner.setSmallIncrement(focusStep) ;
		}

		@Override
		public boolean stopCellEditing()
		{
			// commitValue() is here as a safety sentinel
			((BoxerSpinnerNumberEditor)spinner.getEditor()).commitValue(((BoxerSpinnerNumberEditor)spinner.getEditor()).getTextField().getText().trim()) ;
			return super.stopCellEditing() ;
		}

		private void _init(double curValue, double minFocus, double maxFocus, double stepSize, NumberFormatter numberFormatter) {
			// Guards an empty or inverted range: a maximum at or below the minimum becomes minimum
			// plus 0.1, then the maximum grows to include the start value. Example: Z offset
			// limits 0 and 0 give a range of 0 to 0.1.
			if (maxFocus <= minFocus)
				maxFocus = minFocus + 0.1 ;
			maxFocus = Math.max(maxFocus, curValue) ;
			spinner = new BoxerNumberSpinner(new BoxerSpinnerNumberModel(curValue, minFocus, maxFocus, stepSize));
			// Spinner values are held within the model's minimum and maximum.
			spinner.enforceLimits(true) ;
			((BoxerSpinnerNumberEditor)spinner.getEditor()).getTextField().setEditable(m_TextFieldIsEditable) ;
			spinner.setNumberFormatter(new DefaultFormatterFactory(numberFormatter,
					numberFormatter, numberFormatter)) ;
			// Each spinner change is written to the model immediately while a cell is being
			// edited, not only when editing stops. Changes fired while no cell is being edited are
			// ignored.
			spinner.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					int editingRow = m_AutofocusOffsetTable.getEditingRow() ;
					int editingColumn = m_AutofocusOffsetTable.getEditingColumn() ;
					if (editingRow == -1 || editingColumn == -1)
						;
					else
					{
						JSpinner spinner = (JSpinner)e.getSource();
						Object value = spinner.getValue() ;
						if (editingColumn == EXPOSURE_COL_INDEX) {
							Wavelength waveLen = ProtocolConfig.getCurrentProtocol().getWavelengths().get(editingRow) ;
							// The wavelength may adjust the exposure. The spinner is then set to
							// the adjusted value, and that value is what the model stores.
							Double validatedValue = waveLen.validateExposure(MicroscopyCardPanel.Dbl(value)) ;
							if (validatedValue != MicroscopyCardPanel.Dbl(value)) {
								spinner.setValue(validatedValue) ;
							}
							m_AutofocusOffsetTableModel.setValueAt(validatedValue, editingRow, EXPOSURE_COL_INDEX) ;
						} else if (editingColumn == LASER_POWER_COL_INDEX) {
							m_AutofocusOffsetTableModel.setValueAt(value, editingRow, LASER_POWER_COL_INDEX) ;
						} else if (editingColumn ==  OFFSET_COL_INDEX) {
							m_AutofocusOffsetTableModel.setValueAt(value, editingRow, OFFSET_COL_INDEX) ;
						}
					}
				}
			});
			
			((BoxerSpinnerNumberEditor)spinner.getEditor()).getTextField().addFocusListener(new FocusListener(){
				@Override
		    	public void focusGained(FocusEvent e) {}
	
				// Stop editing unless focus moved by keyboard traversal
		        @Override
				public void focusLost(FocusEvent e) {
		        	// Any cause other than the five traversal kinds, such as a mouse click
		        	// elsewhere, commits and ends the edit.
		        	if (!e.getCause().equals(FocusEvent.Cause.TRAVERSAL) &&
		        		!e.getCause().equals(FocusEvent.Cause.TRAVERSAL_UP) &&
		        		!e.getCause().equals(FocusEvent.Cause.TRAVERSAL_DOWN) &&
		        		!e.getCause().equals(FocusEvent.Cause.TRAVERSAL_FORWARD) &&
		        		!e.getCause().equals(FocusEvent.Cause.TRAVERSAL_BACKWARD))
		        	{
		        		stopCellEditing() ;
		        		Debug.info(this, "m_FormattedField.focusLost() - stopCellEditing") ;
		        	}
		        }
		    });
		}
	}
	////////////////////////////////////////////////////////////
	//                END OF SPINNER EDITOR CLASS             //
	////////////////////////////////////////////////////////////
	
	
	////////////////////////////////////////////////////////////
	//                    SPINNER RENDERER CLASS              //
	////////////////////////////////////////////////////////////
	@SuppressWarnings("serial")
	private class SpinnerDoubleRenderer extends JSpinner implements TableCellRenderer
	{
		/**
		 * One JSpinner paints every cell of its column, so each render call resets the enabled
		 * state and the value before returning itself.
		 */
		private boolean m_AllowLock = true ;
		private boolean m_TextFieldIsEditable = true ;

		/**
		 * The short form keeps editable text and lockable both true, so the UI lock disables it.
		 */
		public SpinnerDoubleRenderer(double curValue, double minFocus, double maxFocus, double stepSize, NumberFormatter numberFormatter)
		{
			super() ;
			_init(curValue, minFocus, maxFocus, stepSize, numberFormatter);
		}

		public SpinnerDoubleRenderer(double curValue, double minFocus, double maxFocus, double stepSize, NumberFormatter numberFormatter,
				boolean editableTF, boolean lockable)
		{
			super() ;
			m_TextFieldIsEditable = editableTF ;
			m_AllowLock = lockable ;
			_init(curValue, minFocus, maxFocus, stepSize, numberFormatter);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column)
		{
			// Disabled while the UI is locked if lockable, and always disabled for protocols
			// locked by an administrator.
			setEnabled(!m_AllowLock || !m_IsUILocked) ;
			if (m_MainFrame.getCurrentProtocolType() == IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN) {
				setEnabled(false);
			}
			// A null or blank value paints as 0.
			Double dblValue = new Double( (value != null && !value.toString().trim().equals("")) ? value.toString() : "0" );
			setValue(dblValue) ;
			return this;
		}

		/**
		 * Same range guard as the editor, but on a plain SpinnerNumberModel with the formatter set
		 * directly on the text field.
		 */
		private void _init(double curValue, double minFocus, double maxFocus, double stepSize, NumberFormatter numberFormatter) {
			if (maxFocus <= minFocus)
				maxFocus = minFocus + 0.1 ;
			// Keep the current value within range despite numerical imprecision
			maxFocus = Math.max(maxFocus, curValue + Math.ulp(curValue)) ;	
			SpinnerNumberModel focusModel = new SpinnerNumberModel(curValue, minFocus, maxFocus, stepSize);
			setModel(focusModel);

			JFormattedTextField textField = ((JSpinner.DefaultEditor)getEditor()).
			                                     getTextField() ;
			// Mirrors the editor's editable-text flag, so painted and live cells look alike.
			textField.setEditable(m_TextFieldIsEditable) ;
			textField.setFormatterFactory(new DefaultFormatterFactory(numberFormatter,
					numberFormatter, numberFormatter)) ; 

		}
	}
	////////////////////////////////////////////////////////////
	//            END OF SPINNER RENDERER CLASS         		 //
	////////////////////////////////////////////////////////////

}
