package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclCameraRoiListener;
import com.api.applications.boxer.events.PclChannelListListener;
import com.api.applications.boxer.events.PclChannelModifiedListener;
import com.api.applications.boxer.events.PclLink3DListener;
import com.api.applications.boxer.events.PclPolychroicListener;
import com.api.applications.boxer.ui.components.userdefined.ApertureSpinnerEditor;
import com.api.applications.boxer.ui.components.userdefined.ApertureSpinnerRenderer;
import com.api.applications.boxer.ui.components.userdefined.BinningComboBox;
import com.api.applications.boxer.ui.components.userdefined.BoxerBalloonTip;
import com.api.applications.boxer.ui.components.userdefined.BoxerBalloonTipRoundedStyle;
import com.api.applications.boxer.ui.components.userdefined.BoxerBalloonTipStyle;
import com.api.applications.boxer.ui.components.userdefined.BoxerTableCellBalloonTip;
import com.api.applications.boxer.ui.components.userdefined.CameraRoiComboBox;
import com.api.applications.boxer.ui.components.userdefined.EmFilterComboBoxModel;
import com.api.applications.boxer.ui.components.userdefined.ExFilterComboBoxModel;
import com.api.applications.boxer.ui.components.userdefined.IApertureSpinnerTableSupport;
import com.api.applications.boxer.ui.components.userdefined.ImageTypeComboBoxModel;
import com.api.applications.boxer.ui.components.userdefined.PolychroicComboBox;
import com.api.applications.boxer.ui.components.userdefined.TargetTypeComboBoxModel;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.applications.boxer.ui.panels.utils.ProtocolFormatters;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.data.DefinedWavelengthBase;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.iwl.util.GuiUtil;
import com.api.ui.UIUtility;
import com.api.ui.components.ComboBoxItem;
import com.api.ui.components.ComboBoxTableCellEditor;
import com.api.ui.components.ComboBoxTableCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.NumberFormatter;

/**
 * A wizard card that edits the current protocol's per-channel acquisition settings in a table,
 * together with the channel count, image size, binning, polychroic and correction options. It
 * listens for protocol, channel, ROI, polychroic and 3D-link events.
 */
public class MicroscopyCardPanel extends ProtocolEditorWizardCard implements IApertureSpinnerTableSupport,
                                                                             TableModelListener,
                                                                             PclChannelListListener,
                                                                             PclCameraRoiListener,
                                                                             CrtProtocolListener,
                                                                             PclChannelModifiedListener,
                                                                             PclPolychroicListener,
                                                                             PclLink3DListener
{

    
    // used to store the index positions of the table columns, looked up by column name
    private static int LABEL_COL_INDEX = -1;
    private static int EXCITATION_COL_INDEX = -1;
    private static int EMISSION_COL_INDEX = -1;
    private static int TARGET_COL_INDEX = -1;
    private static int IMAGE_TYPE_COL_INDEX = -1;
    private static int OPEN_APERTURE_COL_INDEX = -1;
    private static int EDGE_CONFOCAL_MODE_COL_INDEX = -1;
    private static int EXPOSURE_COL_INDEX = -1;
    private static int LASER_POWER_COL_INDEX = -1;
    private static int APERTURE_COL_INDEX = -1;
    private static int Z_INFO_COL_INDEX = -1;
    private static int DIGITIZE_BUTTON_COL_INDEX = -1;
    private static int FFC_STATUS_COL_INDEX = -1;
    private static int CR_STATUS_COL_INDEX = -1;
    
    private final BoxerApplicationConfigInfo m_AppInfo;
    
    private final ImageIcon m_CameraIcon;
    
    private final JSpinner m_NumberOfChannelSpinner;
    private final JButton m_WavelengthDefinitionButton;
    
    private final BinningComboBox m_BinningComboBox;
    private PolychroicComboBox m_PolychroicComboBox = null;
    
    private final JCheckBox m_SaveFlatFieldCorrectionCheckBox;
    private final JCheckBox m_Link3DParametersCheckBox;
    private final JCheckBox m_ApplyFlatFieldCorrectionCheckBox;
    private final JCheckBox m_ApplyChromaticRegistrationCheckBox;

    
    final JTable m_MicroscopyTable;
    final MicroscopyTableModel m_MicroscopyTableModel;
    private String[] m_TableColumnNames; // built according to the license configuration
    
    // keep the renderer/editor references so they can be configured later
    private final SpinnerDoubleRenderer m_ExposureRenderer;
    private SpinnerDoubleRenderer m_LaserPowerRenderer=null;
    private ApertureSpinnerRenderer m_ApertureRenderer=null;
    
    private final SpinnerDoubleEditor m_ExposureEditor;
    private SpinnerDoubleEditor m_LaserPowerEditor=null;
    private ApertureSpinnerEditor m_ApertureEditor=null;
    
    private ArrayList<String> m_EmList=null; // emission channel names --
    private ArrayList<String> m_ExList=null; // excitation channel names --
                                             // set once at start
    
    private String[] m_PreviousImageTypeList = null; 
    
    
    BoxerTableCellBalloonTip m_CellCountingTip;
    BoxerBalloonTipStyle m_CellCountingTipStyle;
    
    private final ComboBoxTableCellEditor m_ImageTypeCellEditor;
    private final ComboBoxTableCellEditor m_ExFilterTypeCellEditor;
    private final ComboBoxTableCellEditor m_EmFilterTypeCellEditor;
    private final ComboBoxTableCellRenderer m_ExFilterTypeCellRenderer;
    private final ComboBoxTableCellRenderer m_EmFilterTypeCellRenderer;
    private final ComboBoxTableCellRenderer m_ImageTypeCellRenderer;
    
    private FlatFieldCorrectionButtonColumn m_FlatFieldCorrectionButtonColumn=null;
    private ChromaticRegistrationButtonColumn  m_ChromaticRegistrationButtonColumn=null;

    
    private ZRenderer m_ZRenderer;
    private ZEditor m_ZEditor;
    
    private MicroscopyTablePopupMenu m_PopupMenu = null;
    

    private ChangeListener m_NumberOfChannelChangeListener;

    private CameraRoiComboBox m_RoiComboBox ;
    
    private ComboBoxTableCellEditor m_TargetTypeCellEditor;

    private ComboBoxTableCellRenderer m_TargetTypeCellRenderer;
    
    // ---------- INNER CLASSES -------------
    
    private class ImageTypeCellRenderer extends ComboBoxTableCellRenderer
    {
        public ImageTypeCellRenderer()
        {
            super(new ImageTypeComboBoxModel());
        }
    }
    
    @SuppressWarnings("rawtypes")
    public MicroscopyCardPanel(BoxerAppWindow frame, IProtocolEditorWizardUI panel, String cardName)
    {
        super(frame, panel, cardName);
        
        // This configuration supplies the exposure-time limits and step used for the exposure
        // column.
        m_AppInfo = BoxerConfigEngine.getSharedInstance().getAppConfig();
        m_Description = "Set exposure time and options for each channel.";
        
        
        // build the column names according to the configuration
        if(BaseApplication.getInstance().isConfocal()){
            // The edge-confocal licence adds the "Edge Conf." column. Without it the confocal
            // layout has 13 columns instead of 14.
            if (ScanManager.getSharedInstance().isEdgeConfocalLicensed()) {
                m_TableColumnNames = new String[] {"Name", "Excitation", "Emission", "Target", "Open Aper.",
                    "Edge Conf.", "Exposure", "Power", "Aperture\n(AU)", "Image", "Parameters", "Acquire",
                    "FFC Status","Reg Status"};

            } else {

                m_TableColumnNames = new String[] { "Name", "Excitation", "Emission", "Target", "Open Aper.",
                    "Exposure", "Power", "Aperture\n(AU)", "Image", "Parameters", "Acquire", "FFC Status","Reg Status"};
                    
            }
            
        }
        else
        {
            // The non-confocal layout has no Open Aper., Edge Conf., Power or Aperture columns, so
            // those indices remain -1.
            m_TableColumnNames = new String[] { "Name", "Excitation", "Emission", "Target", "Exposure",
                    "Image", "Parameters", "Acquire", "FFC Status","Reg Status"};
        }
        
        // Lookup is by exact header text, including the embedded newline in "Aperture\n(AU)".
        // Renaming a header without changing the matching string leaves its index unset.
        for (int i = 0; i < m_TableColumnNames.length; i++) {
            if (m_TableColumnNames[i].equals("Name")) {
                LABEL_COL_INDEX = i;
            }
            if (m_TableColumnNames[i].equals("Excitation")) {
                EXCITATION_COL_INDEX = i;
            }
            if (m_TableColumnNames[i].equals("Emission")) {
                EMISSION_COL_INDEX = i;
            }
            if (m_TableColumnNames[i].equals("Target")) {
                TARGET_COL_INDEX = i;
            }
            if (m_TableColumnNames[i].equals("Image")) {
                IMAGE_TYPE_COL_INDEX = i;
            }
            if (m_TableColumnNames[i].equals("Open Aper.")) {
                OPEN_APERTURE_COL_INDEX = i;
            }
            if (m_TableColumnNames[i].equals("Edge Conf.")) {
                EDGE_CONFOCAL_MODE_COL_INDEX = i;
            }
            if (m_TableColumnNames[i].equals("Exposure")) {
                EXPOSURE_COL_INDEX = i;
            }
            if (m_TableColumnNames[i].equals("Power")) {
                LASER_POWER_COL_INDEX = i;
            }
            if (m_TableColumnNames[i].equals("Aperture\n(AU)")) {
                APERTURE_COL_INDEX = i;
            }
            if (m_TableColumnNames[i].equals("Parameters")) {
                Z_INFO_COL_INDEX = i;
            }
            if (m_TableColumnNames[i].equals("Acquire")) {
                DIGITIZE_BUTTON_COL_INDEX = i;
            }
            if (m_TableColumnNames[i].equals("FFC Status")) {
                FFC_STATUS_COL_INDEX = i;
            }
            if (m_TableColumnNames[i].equals("Reg Status")) {
                CR_STATUS_COL_INDEX = i;
            }
        }
        
        
        m_EmList = ICScanner.getSharedInstance().getEmFilterNameList();
        m_ExList = ICScanner.getSharedInstance().getExFilterNameList();
        
        // now set Image Type as 2-D by default - an array used to back up a previous image type
        // used and then needs to be reset
        m_PreviousImageTypeList = new String[15];
        // There are 15 slots, one per channel, matching the channel spinner's maximum of 15. Each
        // slot starts as 2-D.
        for (int i=0; i<m_PreviousImageTypeList.length; i++) {
            m_PreviousImageTypeList[i] = ImageModeConfig.getImageTypeNameByIndex(ImageModeConfig.IMAGE_TYPE_2D);
        }
        
        updateTitleAndDescription();
       
        
        ICCamera cam = ICScanner.getSharedInstance().getCamera();
        
        m_CameraIcon = SimpleImageIcon.loadImageIcon("/images/digitize16.png");
        
        
        
        // --- SETUP UI COMPONENTS AND ASSOCIATED EVENT LISTENERS --------------
       
        // number of channels spinner
        SpinnerNumberModel spinnerModel = new SpinnerNumberModel(
                0, //initial value
                0, // min
                15, // max
                1); // step
        
        // The range is 0 to 15 channels in steps of 1. The text field is read-only, so the count
        // changes only through the arrows.
        m_NumberOfChannelSpinner = new JSpinner(spinnerModel);
        ((JSpinner.DefaultEditor)m_NumberOfChannelSpinner.getEditor()).getTextField().setEditable(false);
        m_NumberOfChannelChangeListener = new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                // Every change to the channel count resizes the table rows to match.
                _setRowCount(Int(m_NumberOfChannelSpinner.getValue()));
            }
        };
        m_NumberOfChannelSpinner.addChangeListener(m_NumberOfChannelChangeListener);
        
        // ----------
        
        m_WavelengthDefinitionButton = new JButton(SimpleImageIcon.loadImageIcon("/images/wavelength20.png"));
        m_WavelengthDefinitionButton.setToolTipText("Manage defined channels.");
        m_WavelengthDefinitionButton.setMargin(new Insets(0, 6, 0, 6));
        // Setting all four sizes to 50 px wide keeps the layout from stretching or shrinking the
        // button.
        Dimension buttonDimensions = new Dimension(50, UIUtility.getDefaultWidgetHeight());
        m_WavelengthDefinitionButton.setSize(buttonDimensions);
        m_WavelengthDefinitionButton.setPreferredSize(buttonDimensions);
        m_WavelengthDefinitionButton.setMinimumSize(buttonDimensions);
        m_WavelengthDefinitionButton.setMaximumSize(buttonDimensions);

        m_WavelengthDefinitionButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                m_MainFrame.displayUserDefinedWavelengthManagerUI();
            }
        });

        
        // ----------
        
        Dimension componentDimension = new Dimension(40, UIUtility.getDefaultWidgetHeight());
        m_NumberOfChannelSpinner.setMaximumSize(componentDimension);
        m_NumberOfChannelSpinner.setMinimumSize(componentDimension);
        m_NumberOfChannelSpinner.setPreferredSize(componentDimension);
        m_NumberOfChannelSpinner.setToolTipText("The number of channels to be acquired at each location of the scan.");
  
        // ----------
        
        componentDimension = new Dimension(110, UIUtility.getDefaultWidgetHeight());
        m_RoiComboBox = new CameraRoiComboBox();
        m_RoiComboBox.setFont(IUIResources.getStandardFont(IUIResources.StandardFont.DEFAULT));
        m_RoiComboBox.setMaximumSize(componentDimension);
        m_RoiComboBox.setMinimumSize(componentDimension);
        m_RoiComboBox.setPreferredSize(componentDimension);
        m_RoiComboBox.setSelectedIndex(0);
        
        // ---------- 
        
        cam.getMaxBinningX();
        cam.getMaxBinningY();
        
        componentDimension = new Dimension(70, UIUtility.getDefaultWidgetHeight());
        m_BinningComboBox = new BinningComboBox();
        m_BinningComboBox.setFont(IUIResources.getStandardFont(IUIResources.StandardFont.DEFAULT));
        m_BinningComboBox.setMaximumSize(componentDimension);
        m_BinningComboBox.setMinimumSize(componentDimension);
        m_BinningComboBox.setPreferredSize(componentDimension);
        m_BinningComboBox.setSelectedIndex(0);
        
        // ---------- 
       
        if (BaseApplication.getInstance().hasPolychroicChanger()) {
            componentDimension = new Dimension(100, UIUtility.getDefaultWidgetHeight());
            m_PolychroicComboBox = new PolychroicComboBox(true);
            m_PolychroicComboBox.setMaximumSize(componentDimension);
            m_PolychroicComboBox.setMinimumSize(componentDimension);
            m_PolychroicComboBox.setPreferredSize(componentDimension);
        }
        // ----------

        m_SaveFlatFieldCorrectionCheckBox = new JCheckBox("Save Flat-field Correction");
        m_SaveFlatFieldCorrectionCheckBox.setToolTipText("Save a copy of the flat-field correction images to the output folder everytime the prototocol is run.");
        m_SaveFlatFieldCorrectionCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // check the existing FFC file status
                if (m_SaveFlatFieldCorrectionCheckBox.isSelected()) {
                    m_MainFrame.getFlatFieldCalibrationManager().checkExistingFFCFileStatus();
                }
                // reset the FFC color coding
                m_MicroscopyTable.repaint();
            }
        });

        m_ApplyFlatFieldCorrectionCheckBox = new JCheckBox("Apply Flat-field Correction");
        m_ApplyFlatFieldCorrectionCheckBox.setToolTipText("Apply the flat-field correction while running the protocol. The resulting TIFF images will be corrected.");
        m_ApplyFlatFieldCorrectionCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // check the existing FFC file status
                if (m_ApplyFlatFieldCorrectionCheckBox.isSelected()) {
                    // Same rule as the save checkbox: check files only on enable, and always
                    // repaint.
                    m_MainFrame.getFlatFieldCalibrationManager().checkExistingFFCFileStatus();
                }
                // reset the FFC color coding
                m_MicroscopyTable.repaint();
            }
        });

        // ---------- 

        m_ApplyChromaticRegistrationCheckBox = new JCheckBox("Apply Chromatic Correction");
        m_ApplyChromaticRegistrationCheckBox.setToolTipText("Apply the chromatic correction while running the protocol. The resulting TIFF images will be corrected.");
        m_ApplyChromaticRegistrationCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // load the chromatic registration files
                if (m_ApplyChromaticRegistrationCheckBox.isSelected()) {
                    // Registration files are read only when the option is switched on. The repaint
                    // runs in both directions.
                    m_MainFrame.getChromaticRegistrationManager().ReadAllChromaticRegistrationFiles();
                }
                // reset the CR color coding
                m_MicroscopyTable.repaint();
            }
        });

        m_Link3DParametersCheckBox = new JCheckBox("Link 3D Parameters");
        m_Link3DParametersCheckBox.setToolTipText("<HTML>When selected, use the same 3D scan parameters for all appropriate channels.");
        // Linking starts out on.
        m_Link3DParametersCheckBox.setSelected(true);
        m_Link3DParametersCheckBox.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The order is: store the linked flag on the protocol, commit any open
                        // edit, pull the GUI values into the protocol, and only then copy the 3D
                        // parameters across channels.
                        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
                        protocol.getPlateMap().getZdimensionsParameters().setLinked(
                            m_Link3DParametersCheckBox.isSelected());
                        
                        
                        // find out if the table is in edit mode
                        int row = m_MicroscopyTable.getSelectedRow();
                        int col = m_MicroscopyTable.getSelectedColumn();
                        // A selected cell may hold an uncommitted edit. Stopping it first means
                        // retrieveProtocolInfoFromGui reads the value just typed rather than the
                        // old one.
                        if (row != -1 && col >= 0) {
                            
                            m_MicroscopyTable.getCellEditor(row, col).stopCellEditing(); // the cell editor should persist its values to the table model
                        }
                        // update the protocol wavelength values using any display values just entered
                        retrieveProtocolInfoFromGui();
                        
                        // Parameters are only propagated when linking is switched on. Unlinking
                        // leaves each channel's values as they are.
                        if (m_Link3DParametersCheckBox.isSelected()) {
                            updateLink3DParameters(
                                    protocol);

                        }
                        
                    }
                }
        );
        
        

        // ----------

        m_MicroscopyTableModel = new MicroscopyTableModel();
        m_MicroscopyTable = new JTable(m_MicroscopyTableModel);
        m_MicroscopyTable.setRowHeight(22);
        // Single selection matters because every cell-editor listener below treats
        // getSelectedRow() as the row being edited.
        m_MicroscopyTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // Column indices found by name are used both as view indices and as model indices. Letting
        // users drag columns would make them point at the wrong columns.
        m_MicroscopyTable.getTableHeader().setReorderingAllowed(false);
        
        // Rows can be dragged and dropped between rows to reorder channels.
        m_MicroscopyTable.setDragEnabled(true);
        m_MicroscopyTable.setDropMode(DropMode.INSERT_ROWS);
        m_MicroscopyTable.setTransferHandler(new TableRowTransferHandler(m_MicroscopyTable));
        
        _initializeTable();

        // Tooltips are removed from the table body and header. The header tooltip is instead set
        // by the mouse-motion listener below.
        ToolTipManager.sharedInstance().unregisterComponent(m_MicroscopyTable);
        ToolTipManager.sharedInstance().unregisterComponent(m_MicroscopyTable.getTableHeader());
        ((DefaultTableCellRenderer) (m_MicroscopyTable.getTableHeader().getDefaultRenderer())).setHorizontalAlignment( JLabel.CENTER );
        
        // now set custom renderers and editors for particular columns
        int col = LABEL_COL_INDEX;
        if (col >= 0) {
            TableColumn tableColumn = m_MicroscopyTable.getColumnModel().getColumn(col);
            tableColumn.setCellRenderer(new LabelRenderer());
            // the default editor is OK
        }
           
        col = TARGET_COL_INDEX;
        if (col >= 0) {
            TableColumn tableColumn = m_MicroscopyTable.getColumnModel().getColumn(col);

            TargetTypeComboBoxModel m_TargetTypeComboBoxModel= new TargetTypeComboBoxModel();      
            m_TargetTypeCellEditor = new ComboBoxTableCellEditor( m_TargetTypeComboBoxModel);            
            // The Target popup is 150 px wide, the same width used for the filter popups.
            m_TargetTypeCellEditor.setPopupMenuWidth(150);// in px
            tableColumn.setCellEditor(m_TargetTypeCellEditor);

            // this is the rendering component !
            m_TargetTypeCellRenderer = new ComboBoxTableCellRenderer(new TargetTypeComboBoxModel());  
            tableColumn.setCellRenderer(m_TargetTypeCellRenderer);
            
            m_TargetTypeCellEditor.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) 
                {
                    int rowSelected = m_MicroscopyTable.getSelectedRow();
                    
                    String selFC = m_TargetTypeCellEditor.toString();
                    // Blank selections are ignored so the target cell is never overwritten with an
                    // empty value.
                    if (selFC != null && !selFC.trim().equals("")) {
                         
                        m_MicroscopyTable.setValueAt(selFC, rowSelected, TARGET_COL_INDEX);
                    }
                }
            });
       
        }

        // Excitation, Emission, Image and Exposure appear in every layout, so their indices are
        // used without a -1 check.
        col = EXCITATION_COL_INDEX;
        TableColumn tableColumn = m_MicroscopyTable.getColumnModel().getColumn(col);
        // The editor and renderer each get their own model instance. They do not share one.
        m_ExFilterTypeCellEditor = new ComboBoxTableCellEditor( new ExFilterComboBoxModel());
        
        m_ExFilterTypeCellEditor.setPopupMenuWidth(150);// in px
        
        tableColumn.setCellEditor(m_ExFilterTypeCellEditor);

        // this is the rendering component !
        m_ExFilterTypeCellRenderer = new ComboBoxTableCellRenderer(new ExFilterComboBoxModel());  
        tableColumn.setCellRenderer(m_ExFilterTypeCellRenderer);
        
        
        // Choosing an excitation filter does several things in the selected row: it writes the new
        // excitation, sets the emission paired with it, and applies the defined laser power when
        // there is one. It also either opens the aperture (Brightfield) or drops a
        // Brightfield-only image mode back to 2-D.
        m_ExFilterTypeCellEditor.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) 
            {
                TableModel model = m_MicroscopyTable.getModel();
                int rowSelected = m_MicroscopyTable.getSelectedRow();
                
                ComboBoxItem selItem = (ComboBoxItem)(m_ExFilterTypeCellEditor.getSelectedItem());
                if(selItem != null)
                {
                    String selFC = selItem.toString();
                    if (selFC != null && !selFC.trim().equals("")) {

                        // if a different EX is selected, find the paired EM, and set the new EM
                        m_MicroscopyTable.setValueAt(selFC, rowSelected, EXCITATION_COL_INDEX);
                        String selEx = selFC.trim();

                        // The matching defined wavelength may be null. The laser-power update
                        // below is skipped unless it has both filter names.
                        DefinedWavelengthBase uwSup =  _findMatchingUserDefinedWavelength(selEx);

                        // if this is a predefined ex/em pair, update the em filter too - and laser power
                        String selEm = _findMatchingEmForEx(selEx, uwSup);
                        m_MicroscopyTable.setValueAt(selEm, rowSelected, EMISSION_COL_INDEX);

                        // also update the laser power

                        if (uwSup != null && uwSup.getExFilterName() != null
                                && uwSup.getEmFilterName() != null) {
                            // The laser power column exists only in the confocal layouts.
                            if (LASER_POWER_COL_INDEX != -1) {
                                // A laser power of -1 on the defined wavelength means none is set,
                                // so the row keeps its current power.
                                if (uwSup.getLaserPower_pct() != -1) {
                                    m_MicroscopyTable.setValueAt(Dbl(uwSup.getLaserPower_pct()), rowSelected, LASER_POWER_COL_INDEX);
                                }
                            }
                        }

                        // additionally, if the BRIGHT FIELD EX channel is selected,
                        // open the aperture for the channel
                        if (selEx.compareToIgnoreCase("Brightfield") == 0) {
                            
                            // set open aperature for the channel 
                            if (OPEN_APERTURE_COL_INDEX != -1) {
                                // Brightfield turns the open aperture on and edge-confocal off for
                                // the row. The edge column is only ever present together with the
                                // open-aperture column.
                                m_MicroscopyTable.setValueAt(true, rowSelected, OPEN_APERTURE_COL_INDEX);

                                // unset equiv EDGE_CONFOCAL_MODE_COL_INDEX if BFLD
                                if (EDGE_CONFOCAL_MODE_COL_INDEX != -1) {
                                    m_MicroscopyTable.setValueAt(false, rowSelected, EDGE_CONFOCAL_MODE_COL_INDEX);
                                }
                            }

                        } else {
                            // not changing to Brightfield - if the image mode needs
                            // a Brightfield channel, swap to Basic 2D
                            
                            if (ImageModeConfig.isBrightFieldImagingMode((String)model.getValueAt(rowSelected, IMAGE_TYPE_COL_INDEX))) {
                                EventNotifier.notifyOthMainFrameRequestListeners(3, 
                                        "Imaging Mode Reset",
                                        "The imaging mode requires a Brightfield channel. The mode has been reset to 2-D");
                                
                                m_MicroscopyTable.setValueAt(ImageModeConfig.getImageTypeNameByIndex(ImageModeConfig.IMAGE_TYPE_2D), rowSelected, IMAGE_TYPE_COL_INDEX);
                            }
                            
                        }
                    }                        
                }
                m_MicroscopyTable.repaint();
            }
        });
        
        // -------    
        col = EMISSION_COL_INDEX;
        tableColumn = m_MicroscopyTable.getColumnModel().getColumn(col);
        m_EmFilterTypeCellEditor = new ComboBoxTableCellEditor();
        m_EmFilterTypeCellEditor.setPopupMenuWidth(150);// in px
        m_EmFilterTypeCellRenderer = new ComboBoxTableCellRenderer();
        // As with excitation, the editor and renderer get separate EmFilterComboBoxModel
        // instances.
        m_EmFilterTypeCellEditor.setModel(new EmFilterComboBoxModel());
        tableColumn.setCellEditor(m_EmFilterTypeCellEditor);
        m_EmFilterTypeCellRenderer.setModel(new EmFilterComboBoxModel());
        tableColumn.setCellRenderer(m_EmFilterTypeCellRenderer);
        
        m_EmFilterTypeCellEditor.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) 
            {
                m_MicroscopyTable.repaint();
            }
        });
        
        // ----------
        
        col = IMAGE_TYPE_COL_INDEX;
        tableColumn = m_MicroscopyTable.getColumnModel().getColumn(col);
        m_ImageTypeCellEditor = new ImageTypeCellEditor();
        tableColumn.setCellEditor(m_ImageTypeCellEditor);
        m_ImageTypeCellRenderer = new ImageTypeCellRenderer();
        tableColumn.setCellRenderer(m_ImageTypeCellRenderer);
        
        // ----------
        // add an aperture column to the table - setup the renderer, editor, etc
        if (OPEN_APERTURE_COL_INDEX != -1) {
                
            col = OPEN_APERTURE_COL_INDEX;
            tableColumn = m_MicroscopyTable.getColumnModel().getColumn(col);
            tableColumn.setCellEditor(new CheckBoxEditor(col, true));
            
            tableColumn.setCellRenderer(new TableCellRenderer(){
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                    JCheckBox jcbRender = new JCheckBox ();
                    jcbRender.setHorizontalAlignment( JLabel.CENTER );
                    // The cast requires the model to return a non-null Boolean for this column. A
                    // null would fail on unboxing.
                    jcbRender.setSelected((Boolean)value);
                    // disable the checkbox if the cell is not editable
                    jcbRender.setEnabled(m_MicroscopyTableModel.isCellEditable(row, column));
                    return jcbRender;
                }
            });
            
            
           
        }
        
        // ----------
        // add an edge confocal column to the table - setup the renderer, editor, etc
        if (EDGE_CONFOCAL_MODE_COL_INDEX != -1) {
                
            col = EDGE_CONFOCAL_MODE_COL_INDEX;
            tableColumn = m_MicroscopyTable.getColumnModel().getColumn(col);
            
            tableColumn.setCellEditor(new CheckBoxEditor(col, true));
            
            tableColumn.setCellRenderer(new TableCellRenderer(){
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                    JCheckBox jcbRender = new JCheckBox ();
                    jcbRender.setHorizontalAlignment( JLabel.CENTER );
                    // The same non-null Boolean rule applies to the edge-confocal column.
                    jcbRender.setSelected((Boolean)value);
                    // disable the checkbox if the cell is not editable
                    jcbRender.setEnabled(m_MicroscopyTableModel.isCellEditable(row, column));
                    return jcbRender;
                }
            });
        }
        
        // ----------
        col = EXPOSURE_COL_INDEX;

        double defaultExpTime_sec = 0.1;

        double minExpTime_sec = m_AppInfo.getMinExposureTime_secs();
        
        // for blue fin, make sure the min exposure time can be set to 0.035 secs
        if (BaseApplication.isBlueFin()) {
            
            // Math.min only lowers the floor to 0.035 s. A configured minimum that is already
            // smaller is kept.
            minExpTime_sec = Math.min(minExpTime_sec, 0.035);
        
        }

        
        double maxExpTime_sec = m_AppInfo.getMaxExposureTime_secs();
        // A configured max that is not above the min is replaced by min + 0.1, so the spinner
        // always has a non-empty range.
        if (maxExpTime_sec <= minExpTime_sec) {
            maxExpTime_sec = minExpTime_sec + 0.1;
        }
        
        // make sure the default exposure time lies within the range
        double expMax = Math.max(maxExpTime_sec, defaultExpTime_sec);
        double expMin = Math.min(minExpTime_sec, defaultExpTime_sec);
        double expInc = m_AppInfo.getStepExposureTime_secs();
        NumberFormatter expTimeFormatter = BaseApplication.getInstance().getExpTimeFormatter();
        
        m_ExposureRenderer = new SpinnerDoubleRenderer(defaultExpTime_sec, expMin, expMax, expInc, expTimeFormatter, true, false);
        m_ExposureEditor = new SpinnerDoubleEditor(defaultExpTime_sec, expMin, expMax, expInc, expTimeFormatter, true, false);
        
        tableColumn = m_MicroscopyTable.getColumnModel().getColumn(col);
        tableColumn.setCellEditor(m_ExposureEditor);
        tableColumn.setCellRenderer(m_ExposureRenderer);

        // ----------

        if (LASER_POWER_COL_INDEX != -1) {
            
            col = LASER_POWER_COL_INDEX;
            // Laser power is a percentage from 1 to 100, with a default of 50 and steps of 2 for
            // both the normal and the small increment.
            double defaultLaserPower = 50.0;
            double min = 1.0;
            double max = 100.0;
            double inc = 2.0;
            double smallInc = 2.0;
            NumberFormatter LaserPowerFormatter = ProtocolFormatters.LaserPowerFormatter;
            m_LaserPowerRenderer = new SpinnerDoubleRenderer(defaultLaserPower, min, max, inc, LaserPowerFormatter);
            m_LaserPowerEditor = new SpinnerDoubleEditor(defaultLaserPower, min, max, inc, LaserPowerFormatter, true, true);
            m_LaserPowerEditor.setSmallIncrement(smallInc);

            tableColumn = m_MicroscopyTable.getColumnModel().getColumn(col);

            tableColumn.setCellEditor(m_LaserPowerEditor);
            tableColumn.setCellRenderer(m_LaserPowerRenderer);
            
            // ----------
            // aperture settings between min and max are allowed
            col = APERTURE_COL_INDEX;
            min = 0;
            max = 5;
            inc = 0.1;
            
            NumberFormatter apertureFormatter = new NumberFormatter(new DecimalFormat("#0.00"));
            apertureFormatter.setValueClass(Double.class);
            
            double defaultApertureValue = 3.00;
             
            m_ApertureEditor = new ApertureSpinnerEditor(this, defaultApertureValue, min, max, inc, apertureFormatter, true);
            m_ApertureRenderer = new ApertureSpinnerRenderer(this, defaultApertureValue, min, max, inc, apertureFormatter, true);

            tableColumn = m_MicroscopyTable.getColumnModel().getColumn(col);
            tableColumn.setCellEditor(m_ApertureEditor);
            tableColumn.setCellRenderer(m_ApertureRenderer);
        }
        
        // ----------   
        
        col = Z_INFO_COL_INDEX;
        // The Parameters column is never first in any layout, so checking for index > 0 is enough
        // to tell whether it is present.
        if (col > 0) {
            
            m_ZRenderer = new ZRenderer();
            m_ZEditor = new ZEditor("");

            tableColumn = m_MicroscopyTable.getColumnModel().getColumn(col);
            
            tableColumn.setCellEditor(m_ZEditor);
            tableColumn.setCellRenderer(m_ZRenderer);
            
        }
        // ----------   
        
        col = DIGITIZE_BUTTON_COL_INDEX;
        new CameraButtonColumn(m_MicroscopyTable, col); // needed because the button column is hooked up in constructor by attaching action listener
        
        
        // ----------  
        
        // Track the FFC calibration status with the FFC button column,
        // so that the status can be seen easily in the table.
        col = FFC_STATUS_COL_INDEX;
        // This reference is kept, unlike the camera column's, because the mouse handlers must stop
        // its editing from outside.
        m_FlatFieldCorrectionButtonColumn = new FlatFieldCorrectionButtonColumn(m_MicroscopyTable, col); // needed because the button column is hooked up in constructor by attaching action listener
        
        // Chromatic Registration status column
        col = CR_STATUS_COL_INDEX;
        // Kept for the same reason as the FFC column.
        m_ChromaticRegistrationButtonColumn = new ChromaticRegistrationButtonColumn(m_MicroscopyTable, col); // needed because the button column is hooked up in constructor by attaching action listener
        
        


        // ---------- 
        
        m_MicroscopyTable.addMouseListener(new MouseAdapter() 
            {
                // Handles clicks with the same stop-editing logic as press and release, keyed on
                // the currently selected column.
                public void mouseClicked(MouseEvent e) 
                {
                    // make sure editing of the FFC / CR status columns is stopped
                    int col = m_MicroscopyTable.getSelectedColumn();
                    if ( col == FFC_STATUS_COL_INDEX ) {
                        m_FlatFieldCorrectionButtonColumn.fireEditingStoppedFromOutside();                        
                        // reset the FFC color coding
                        m_MicroscopyTable.repaint();
                    } else if ( col == CR_STATUS_COL_INDEX ) {
                        m_ChromaticRegistrationButtonColumn.fireEditingStoppedFromOutside();                        
                        // reset the CR color coding
                        m_MicroscopyTable.repaint();
                    }
                    

                }
                
                @Override
                public void mousePressed(MouseEvent e) {
                    _commonMouseEvent(e);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    _commonMouseEvent(e);
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                }

                @Override
                public void mouseExited(MouseEvent e) {
                }
                
                // Mouse press and release also end editing on the FFC and registration button
                // columns, so a clicked status button does not stay in edit mode. The repaint then
                // refreshes the status colours.
                private void _commonMouseEvent(MouseEvent e) {
                    // make sure editing of the FFC / CR status columns is stopped
                    int col = m_MicroscopyTable.getSelectedColumn();
                    if ( col == FFC_STATUS_COL_INDEX ) {
                        m_FlatFieldCorrectionButtonColumn.fireEditingStoppedFromOutside();                        
                        // reset the FFC color coding
                        m_MicroscopyTable.repaint();
                    } else if ( col == CR_STATUS_COL_INDEX ) {
                        m_ChromaticRegistrationButtonColumn.fireEditingStoppedFromOutside();                        
                        // reset the CR color coding
                        m_MicroscopyTable.repaint();
                    }
                    
                    // Popup triggers fire on press on some platforms and on release on others, so
                    // both handlers route through here.
                    if (e.isPopupTrigger()) {

                        JTable table_loc =(JTable) e.getSource();
                        // The table row is used directly as an index into the protocol's
                        // wavelength list. Rows must stay in the same order as the protocol's
                        // wavelengths.
                        int row = table_loc.rowAtPoint(e.getPoint());
                        final AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
                        List<Wavelength> value = protocol.getWavelengths();
                        
                        m_PopupMenu = new MicroscopyTablePopupMenu(value.get(row));
                        m_PopupMenu.setRow(row);
                        m_PopupMenu.show(e.getComponent(), e.getX(), e.getY());
                    }
                }

            }
        );
        
        // ---------- 
        
        JTableHeader header = m_MicroscopyTable.getTableHeader();
        header.addMouseMotionListener(new MouseAdapter() 
            {
                TableColumn curCol;
                
                public void mouseMoved(MouseEvent e) 
                {
                    TableColumn col = null;
                    JTableHeader header1 = (JTableHeader) e.getSource();
                    TableColumnModel columnModel = header1.getTable().getColumnModel();
                    // getColumnIndexAtX returns a view index. Using it on m_TableColumnNames
                    // relies on column reordering being disabled.
                    int columnIndex = columnModel.getColumnIndexAtX(e.getX());

                    if (columnIndex >= 0) {
                        col = columnModel.getColumn(columnIndex);
                    }

                    // The tooltip text changes only when the pointer moves onto a different
                    // column, not on every mouse move.
                    if (col != curCol) {
                        if(columnIndex >= 0) {
                            header1.setToolTipText(m_TableColumnNames[columnIndex]);
                        }
                        
                        curCol = col;
                    }
                }
            }
        );
        
        // ---------- 
        
        // The last thing to do is to add a listener to the table model
        m_MicroscopyTableModel.addTableModelListener(this);
        
        // ---------- 
        
        // set up the balloon tip used for warnings in the table
        m_CellCountingTipStyle = new BoxerBalloonTipRoundedStyle(10, 10, 3, new Color(254, 255, 221), Color.BLACK);
        // The tip is created empty and unattached, with -1 for both row and column. Its text and
        // cell are supplied when a warning is shown.
        m_CellCountingTip = new BoxerTableCellBalloonTip(m_MicroscopyTable, "", "", -1, -1, m_CellCountingTipStyle, BoxerBalloonTip.Orientation.ABOVE_RIGHT, BoxerBalloonTip.AttachLocation.ALIGNED, 10, 15, false );
        m_CellCountingTip.setIcon( SimpleImageIcon.loadImageIcon("/images/warning.png") );
        m_CellCountingTip.setIconTextGap(10); 
       
        // ---------- MAIN PANEL LAYOUT -------------
        
        JScrollPane scroller = new JScrollPane(m_MicroscopyTable);
        scroller.setBorder(GuiUtil.loweredbevelBorder);
        
        JPanel centrePanel = new JPanel();
        centrePanel.setPreferredSize(PLATE_INFO_TABLE_DIMENSIONS);
        add(centrePanel, BorderLayout.CENTER);
        
        centrePanel.setLayout(new BorderLayout());
        centrePanel.add(scroller, BorderLayout.CENTER);
        
        JPanel topPanel = new JPanel();
	topPanel.setBorder(new EmptyBorder(15,2,5,2));
        topPanel.setLayout(new GridLayout(2,1));
        
        JPanel rowPanel = new JPanel();
        rowPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        JLabel label = new JLabel("Number of channels:", SwingConstants.RIGHT);
        label.setToolTipText("The number of channels to be acquired at each location of the scan.");
        rowPanel.add(label);
        rowPanel.add(m_NumberOfChannelSpinner);

        rowPanel.add(Box.createHorizontalStrut(6));
        label = new JLabel("Image Size:", SwingConstants.RIGHT);
        label.setToolTipText("The number of columns and rows of pixels within the image.");
        rowPanel.add(label);
        rowPanel.add(m_RoiComboBox);

        rowPanel.add(Box.createHorizontalStrut(6));
        label = new JLabel("Binning:", SwingConstants.RIGHT);
        label.setToolTipText("The number of adjacent pixels to combine into a single, larger pixel.");
        rowPanel.add(label);
        rowPanel.add(m_BinningComboBox);
        
        if (BaseApplication.getInstance().hasPolychroicChanger()) {
            
            rowPanel.add(Box.createHorizontalStrut(6));
            rowPanel.add(new JLabel("Polychroic:", SwingConstants.RIGHT));
            rowPanel.add(m_PolychroicComboBox);

        }
        
        
        topPanel.add(rowPanel);
        
        rowPanel = new JPanel();
        rowPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        rowPanel.add(m_Link3DParametersCheckBox);
        rowPanel.add(m_SaveFlatFieldCorrectionCheckBox);
        rowPanel.add(m_ApplyFlatFieldCorrectionCheckBox);
        rowPanel.add(m_ApplyChromaticRegistrationCheckBox);
        
        
        topPanel.add(rowPanel);
        
        
        
        centrePanel.add(topPanel, BorderLayout.NORTH);
        
        // Event listeners are registered last, so any callback arriving afterwards finds the table
        // and controls already built.
        EventNotifier.addPclCameraRoiEventListener(this);
        EventNotifier.addPclChannelModifiedEventListener(this);
        EventNotifier.addPclChannelListEventListener(this);
        EventNotifier.addCrtProtocolEventListener(this);
        
        EventNotifier.addPclPolychroicEventListener(this);
        EventNotifier.addPclLink3DEventListener(this);
    }
   
}
