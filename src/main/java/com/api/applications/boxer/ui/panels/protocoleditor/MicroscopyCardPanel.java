/*
 * Provides the wizard card that edits the current protocol's channels: a table with one row per
 * Wavelength plus controls for channel count, image size, binning, polychroic and correction
 * options. The table model stores nothing; each read and write goes straight to the current
 * protocol's wavelength list. A write sends a channel-modified event unless m_IsNotifying is
 * false, and m_IsListening is cleared around it so the panel ignores its own events. Columns vary
 * with confocal mode and licence, so the constructor resolves static indices by name, -1 meaning
 * absent, and then installs the per-column editors and renderers.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.PclCameraRoiListener;
import com.api.applications.boxer.events.PclChannelListListener;
import com.api.applications.boxer.events.PclChannelModifiedListener;
import com.api.applications.boxer.events.PclLink3DListener;
import com.api.applications.boxer.events.PclPolychroicListener;
import com.api.applications.boxer.ui.components.userdefined.ApertureSpinnerEditor;
import com.api.applications.boxer.ui.components.userdefined.ApertureSpinnerRenderer;
import com.api.applications.boxer.ui.components.userdefined.BinningComboBox;
import com.api.applications.boxer.ui.components.userdefined.BoxerBalloonTipStyle;
import com.api.applications.boxer.ui.components.userdefined.BoxerTableCellBalloonTip;
import com.api.applications.boxer.ui.components.userdefined.CameraRoiComboBox;
import com.api.applications.boxer.ui.components.userdefined.IApertureSpinnerTableSupport;
import com.api.applications.boxer.ui.components.userdefined.PolychroicComboBox;
import com.api.ui.components.ComboBoxTableCellEditor;
import com.api.ui.components.ComboBoxTableCellRenderer;
import java.util.ArrayList;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelListener;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.ui.components.userdefined.BoxerBalloonTip;
import com.api.applications.boxer.ui.components.userdefined.BoxerBalloonTipRoundedStyle;
import com.api.applications.boxer.ui.components.userdefined.EmFilterComboBoxModel;
import com.api.applications.boxer.ui.components.userdefined.ExFilterComboBoxModel;
import com.api.applications.boxer.ui.components.userdefined.ImageTypeComboBoxModel;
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
import java.util.List;
import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.NumberFormatter;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.data.protocoldesign.ZDimensionParameters;
import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICFilter;
import com.api.icsconnector.hardware.ICFilterWheel;
import com.api.icsconnector.hardware.ICPolychroicMirror;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Vector;
import com.api.applications.boxer.data.protocoldesign.PhaseContrastDIC;
import com.api.applications.boxer.data.protocoldesign.SegmentationParameters;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.PclCameraRoiEvent;
import com.api.applications.boxer.events.PclChannelListEvent;
import com.api.applications.boxer.events.PclChannelModifiedEvent;
import com.api.applications.boxer.events.PclPolychroicEvent;
import com.api.applications.boxer.ui.components.userdefined.ApertureSpinner;
import com.api.applications.boxer.ui.components.userdefined.BoxerBalloonTipTimingUtil;
import com.api.icsconnector.data.LensIdMap;
import com.api.icsconnector.data.ScanSetupInfo;
import com.api.icsconnector.hardware.ICLen;
import java.text.ParseException;
import java.util.StringTokenizer;
import javax.swing.event.TableModelEvent;
import com.api.applications.boxer.events.PclLink3DEvent;
import com.api.applications.boxer.data.protocoldesign.Polychroic;
import com.api.applications.boxer.ui.actions.AddChannelAction;
import com.api.applications.boxer.ui.actions.RemoveChannelAction;
import com.api.applications.boxer.ui.components.userdefined.UserDefinedWavelengthMenu;
import com.api.applications.boxer.ui.components.userdefined.UserDefinedWavelengthMenuItemMgr;
import java.awt.Font;
import java.util.Collections;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.AbstractTableModel;
import com.api.applications.boxer.events.LclWorkingEvent;
import com.api.applications.boxer.events.LclWorkingListener;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.ui.actions.SnapshotChannelAction;
import com.api.applications.boxer.ui.components.userdefined.IChannelSnapshotIndex;
import com.api.applications.boxer.utils.ChromaticRegistrationManagerKey;
import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import javax.activation.ActivationDataFlavor;
import javax.activation.DataHandler;
import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.table.TableCellEditor;
import com.api.applications.boxer.ui.lookandfeel.IUILinkButton;
import com.api.applications.boxer.ui.panels.ImgParamsEditorPanel;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberEditor;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.applications.boxer.utils.BoxerUtil;
import java.awt.MouseInfo;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventObject;
import javax.swing.JDialog;
import javax.swing.text.DefaultFormatterFactory;
import com.api.applications.boxer.ui.lookandfeel.IUIStatusLabel;
import javax.swing.JFormattedTextField;
import com.api.applications.boxer.IncellConstants;

/**
 * Panel for microscopy related fields of the protocol within the
 * ProtocolEditorWizard, such as:
 * - image mode and settings per channel
 * - binning setting
 * - flat field correction and chromatic registration options.
 *
 */
@SuppressWarnings("serial")
public class MicroscopyCardPanel extends ProtocolEditorWizardCard implements IApertureSpinnerTableSupport, TableModelListener, PclChannelListListener, PclCameraRoiListener, CrtProtocolListener, PclChannelModifiedListener, PclPolychroicListener, PclLink3DListener
{
	/**
	 * Row height in pixels; the constructor passes the same 22 to setRowHeight.
	 */
	private final static int TABLE_CELL_HEIGHT = 22;
	/**
	 * Column positions are static and start at -1, meaning the column is absent from the current
	 * layout. The constructor overwrites each one it finds by name, so code checks for -1 before
	 * touching an optional column. Being static, they are shared by every instance of this panel.
	 */
	private static int	LABEL_COL_INDEX = -1;
	private static int	EXCITATION_COL_INDEX =-1;
	private static int 	EMISSION_COL_INDEX = -1;
	private static int 	TARGET_COL_INDEX = -1;
	private static int 	IMAGE_TYPE_COL_INDEX = -1;
	private static int 	OPEN_APERTURE_COL_INDEX = -1;
	private static int 	EDGE_CONFOCAL_MODE_COL_INDEX = -1;
	private static int 	EXPOSURE_COL_INDEX = -1;
	private static int 	LASER_POWER_COL_INDEX = -1;
	private static int 	APERTURE_COL_INDEX = -1;
	/**
	 * Z_SLICES_COL_INDEX through DOF_FACTOR_COL_INDEX are never reassigned and never address a
	 * real column. They are distinct tags that _getZValue and _setZValue use to select one field
	 * of the ZInfoTableObject held in the Parameters column.
	 */
	private static int 	Z_SLICES_COL_INDEX = -1;
	private static int 	Z_STEP_COL_INDEX = -2;
	private static int 	Z_START_COL_INDEX = -3;
	private static int 	Z_SECTION_COL_INDEX = -4;
	private static int 	FRAME_AVG_COL_INDEX = -5;
	private static int 	DOF_FACTOR_COL_INDEX = -6;
	/**
	 * Resolved to the Parameters column, whose cells carry ZInfoTableObject values rather than
	 * plain numbers.
	 */
	private static int 	Z_INFO_COL_INDEX = -1;
	/**
	 * Acquire, FFC Status and Reg Status are button columns. Their model values are null, and each
	 * gets one object that acts as both renderer and editor.
	 */
	private static int 	DIGITIZE_BUTTON_COL_INDEX = -1;
	private static int 	FFC_STATUS_COL_INDEX = -1;
	private static int 	CR_STATUS_COL_INDEX = -1;
	
	/**
	 * Application configuration, read for the exposure-time range given to the exposure renderer
	 * and editor.
	 */
	private final BoxerApplicationConfigInfo m_AppInfo;
	private final ImageIcon m_CameraIcon; 
	/**
	 * Shows the number of channels; changing it adds or removes protocol wavelengths through
	 * m_NumberOfChannelChangeListener.
	 */
	private final JSpinner m_NumberOfChannelSpinner;
	private final JButton m_WavelengthDefinitionButton; 
	/**
	 * Binning choice; getSelectedBinning and isBinningSelected read it for callers outside this
	 * card.
	 */
	private final BinningComboBox m_BinningComboBox;
	/**
	 * Created only when the application has a polychroic changer and stays null otherwise, so
	 * every use checks for null first.
	 */
	private PolychroicComboBox m_PolychroicComboBox = null;
	/**
	 * The Save and Apply flat-field boxes both switch on the FFC Status icons, and the chromatic
	 * box switches on Reg Status. All three mirror the protocol camera settings through
	 * updateFlatFieldCalibration and retrieveProtocolInfoFromGui.
	 */
	private final JCheckBox m_SaveFlatFieldCorrectionCheckBox;
	private final JCheckBox m_Link3DParametersCheckBox;
	private final JCheckBox m_ApplyFlatFieldCorrectionCheckBox;
	private final JCheckBox m_ApplyChromaticRegistrationCheckBox;
	/**
	 * The channel table. Handlers throughout this class treat its selected row as the row being
	 * edited, which is why single selection is enforced.
	 */
	final JTable 						m_MicroscopyTable; 
	final MicroscopyTableModel 	 		m_MicroscopyTableModel;
	/**
	 * Column header texts. The constructor resolves the static indices from the plain names, then
	 * _initializeTable rewrites most entries into HTML, so name comparisons are only valid before
	 * that call.
	 */
	private String[] 					m_TableColumnNames;
	/**
	 * The exposure spinners are always created; the Power and Aperture ones exist only in confocal
	 * layouts and stay null otherwise.
	 */
	private final SpinnerDoubleRenderer m_ExposureRenderer;
	private SpinnerDoubleRenderer		m_LaserPowerRenderer = null;
	private ApertureSpinnerRenderer		m_ApertureRenderer = null;
	private final SpinnerDoubleEditor	m_ExposureEditor;
	private SpinnerDoubleEditor			m_LaserPowerEditor = null;
	private ApertureSpinnerEditor		m_ApertureEditor = null;
	
	/**
	 * Installed filter names captured once at construction; _findEmFilterByName and
	 * _findExFilterByName search them during validationStep.
	 */
	private ArrayList<String>			m_EmList = null;
	private ArrayList<String>			m_ExList = null;
	/**
	 * One slot per possible channel, since the channel spinner allows at most 15; each slot starts
	 * as the 2-D image type name.
	 */
	private String[]					m_PreviousImageTypeList = null;
	/**
	 * Set by lockUI and cleared by unlockUI; the table model, editors and renderers consult it to
	 * disable editing.
	 */
	boolean								m_IsUILocked = false;
	
	/**
	 * Warning balloon that tableChanged shows for three seconds when the filter changes on the
	 * channel whose index matches the segmentation wave index.
	 */
	BoxerTableCellBalloonTip 			m_CellCountingTip;
	BoxerBalloonTipStyle 				m_CellCountingTipStyle;
	
	/**
	 * Each combo column gets separate editor and renderer instances, each with its own combo box
	 * model.
	 */
	private final ComboBoxTableCellEditor m_ImageTypeCellEditor;
	private final ComboBoxTableCellEditor m_ExFilterTypeCellEditor;
	private final ComboBoxTableCellEditor m_EmFilterTypeCellEditor;
	
	private final ComboBoxTableCellRenderer m_ExFilterTypeCellRenderer;
	private final ComboBoxTableCellRenderer m_EmFilterTypeCellRenderer;  
	private final ComboBoxTableCellRenderer m_ImageTypeCellRenderer;
	
	/**
	 * Kept so the table mouse listener can end editing in the FFC and Reg Status columns. The
	 * Acquire column object is not kept because it installs itself.
	 */
	private FlatFieldCorrectionButtonColumn m_FlatFieldCorrectionButtonColumn = null;
	private ChromaticRegistrationButtonColumn m_ChromaticRegistrationButtonColumn = null;
	
	/**
	 * False while this panel is issuing or absorbing its own changes. The EventNotifier handlers
	 * return early while it is false, so an edit made here is not reloaded into the table by its
	 * own event. It is set and reset around notifications, mostly in try/finally.
	 */
	private boolean m_IsListening = true;
	/**
	 * When false, MicroscopyTableModel.setValueAt updates the wavelength without sending a
	 * channel-modified event. Callers writing several Z fields clear it for all but the last write
	 * and set it back just before that write, so one event covers the batch.
	 */
	private boolean m_IsNotifying = true;
	/**
	 * Created only when the Parameters column exists.
	 */
	private ZRenderer m_ZRenderer;
	private ZEditor m_ZEditor;
	private MicroscopyTablePopupMenu m_PopupMenu = null;
	/**
	 * Held so evtPclChannelList can detach it while setting the spinner, which keeps a spinner
	 * update from re-entering _setRowCount.
	 */
	private ChangeListener m_NumberOfChannelChangeListener;
	/**
	 * Image size choice; getSelectedRoiValue returns its CameraRoiSettings.
	 */
	private CameraRoiComboBox m_RoiComboBox;
	/**
	 * Re-entrance guard for updateLink3DParameters. It is false while that method writes Z values,
	 * because each write fires a cell update that reaches tableChanged, which would call
	 * updateLink3DParameters again.
	 */
	public boolean m_IsUpdatingZDimensionParameters = true;
	
	private ComboBoxTableCellEditor m_TargetTypeCellEditor;
	private ComboBoxTableCellRenderer m_TargetTypeCellRenderer;
	
  /**
   * Snapshot of a row's Z and frame settings. MicroscopyTableModel.getValueAt builds a new one on
   * each read, and setValueAt copies all six fields back into the Wavelength, so changing a field
   * has no effect until the object is passed to setValueAt. Because equals is not overridden,
   * setValueAt treats any new instance as a change.
   */
  private class ZInfoTableObject {
    public int zSlices;

    public double zStep;

    public int zStartIndex;

    public double zSection;

    public int frameAvg;

    public double dof_factor;
  }

    /**
     * Implemented by MicroscopyTableModel; TableRowTransferHandler casts the table's model to this
     * type to move a dragged row.
     */
    private interface Reorderable {
        void reorder(int fromIndex, int toIndex);
    }


    // ---------- INNER CLASSES -------------
    
    private class ImageTypeCellRenderer extends ComboBoxTableCellRenderer
    {
        /**
         * Paints Image-column cells through a combo box backed by its own ImageTypeComboBoxModel,
         * separate from the editor's model.
         */
        public ImageTypeCellRenderer()
        {
            super(new ImageTypeComboBoxModel());
        }
    }
    
    /**
     * Builds the panel in a fixed order: choose the column set, resolve the static indices from
     * the plain names, read the filter lists, create the controls, create the model and table, and
     * rewrite the header names. It then installs per-column editors and renderers by resolved
     * index, attaches table and header listeners, lays out, and registers with EventNotifier last.
     * Index resolution has to come before _initializeTable, and every column setup depends on
     * those indices.
     */
    @SuppressWarnings("rawtypes")
    public MicroscopyCardPanel(BoxerAppWindow frame, IProtocolEditorWizardUI panel, String cardName)
    {
        super(frame, panel, cardName);
        
        m_AppInfo = BoxerConfigEngine.getSharedInstance().getAppConfig();
        m_Description = "Set exposure time and options for each channel.";
        
        
        // build the column names according to the configuration
        if(BaseApplication.getInstance().isConfocal()){
            // The edge-confocal licence adds Edge Conf. after Open Aper. and shifts later columns
            // by one. With it there are 14 columns and Exposure is at index 6; without it there
            // are 13 and Exposure is at 5.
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
            // Without confocal mode there are 10 columns and no Open Aper., Edge Conf., Power or
            // Aperture; those indices keep -1, and Exposure lands at 4.
            m_TableColumnNames = new String[] { "Name", "Excitation", "Emission", "Target", "Exposure",
                    "Image", "Parameters", "Acquire", "FFC Status","Reg Status"};
        }
        
        // Resolves each static index by exact name match. In the confocal layout without the
        // licence, for example, Name gives 0, Open Aper. 4, Exposure 5, Power 6, the aperture name
        // 7, Image 8 and Parameters 9.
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
        
        // The text field is made read-only right after, so the count changes only through the
        // arrow buttons and always passes through the change listener.
        m_NumberOfChannelSpinner = new JSpinner(spinnerModel);
        ((JSpinner.DefaultEditor)m_NumberOfChannelSpinner.getEditor()).getTextField().setEditable(false);
        m_NumberOfChannelChangeListener = new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                // Adds default wavelengths, or removes trailing ones, until the protocol has as
                // many channels as the spinner shows.
                _setRowCount(Int(m_NumberOfChannelSpinner.getValue()));
            }
        };
        m_NumberOfChannelSpinner.addChangeListener(m_NumberOfChannelChangeListener);
        
        // ----------
        
        m_WavelengthDefinitionButton = new JButton(SimpleImageIcon.loadImageIcon("/images/wavelength20.png"));
        m_WavelengthDefinitionButton.setToolTipText("Manage defined channels.");
        m_WavelengthDefinitionButton.setMargin(new Insets(0, 6, 0, 6));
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
        // Selecting either flat-field box re-checks which filter pairs have correction files. The
        // repaint is needed because the FFC Status renderer reads these check boxes and the
        // manager's file state on every paint.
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
                    m_MainFrame.getFlatFieldCalibrationManager().checkExistingFFCFileStatus();
                }
                // reset the FFC color coding
                m_MicroscopyTable.repaint();
            }
        });

        // ---------- 

        m_ApplyChromaticRegistrationCheckBox = new JCheckBox("Apply Chromatic Correction");
        m_ApplyChromaticRegistrationCheckBox.setToolTipText("Apply the chromatic correction while running the protocol. The resulting TIFF images will be corrected.");
        // The registration files are read before the repaint, so the Reg Status renderer can find
        // a filter for each emission when it paints.
        m_ApplyChromaticRegistrationCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // load the chromatic registration files
                if (m_ApplyChromaticRegistrationCheckBox.isSelected()) {
                    m_MainFrame.getChromaticRegistrationManager().ReadAllChromaticRegistrationFiles();
                }
                // reset the CR color coding
                m_MicroscopyTable.repaint();
            }
        });

        m_Link3DParametersCheckBox = new JCheckBox("Link 3D Parameters");
        m_Link3DParametersCheckBox.setToolTipText("<HTML>When selected, use the same 3D scan parameters for all appropriate channels.");
        // Linked by default; updateLink3DParameters and evtPclLink3D later overwrite this from the
        // protocol's ZDimensionParameters.
        m_Link3DParametersCheckBox.setSelected(true);
        m_Link3DParametersCheckBox.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The linked flag is stored in the protocol first, because
                        // updateLink3DParameters resets the check box from that flag.
                        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
                        protocol.getPlateMap().getZdimensionsParameters().setLinked(
                            m_Link3DParametersCheckBox.isSelected());
                        
                        
                        // find out if the table is in edit mode
                        int row = m_MicroscopyTable.getSelectedRow();
                        int col = m_MicroscopyTable.getSelectedColumn();
                        // Stopping the editor of the selected cell commits any pending typed value
                        // into the model, so the protocol reads that follow include it. With no
                        // selected row there is nothing to stop.
                        if (row != -1 && col >= 0) {
                            
                            m_MicroscopyTable.getCellEditor(row, col).stopCellEditing(); // the cell editor should persist its values to the table model
                        }
                        // update the protocol wavelength values using any display values just entered
                        retrieveProtocolInfoFromGui();
                        
                        // Only linking pushes shared values to the 3D rows; unlinking leaves each
                        // row's current Z values as they are.
                        if (m_Link3DParametersCheckBox.isSelected()) {
                            updateLink3DParameters(
                                    protocol);

                        }
                        
                    }
                }
        );
        
        

        // ----------

        m_MicroscopyTableModel = new MicroscopyTableModel();
        // The model reads the current protocol on every call, so the table shows whatever
        // wavelengths that protocol holds at paint time.
        m_MicroscopyTable = new JTable(m_MicroscopyTableModel);
        m_MicroscopyTable.setRowHeight(22);
        // Single selection matters because editors, the popup actions and the snapshot button all
        // take getSelectedRow as the row they act on.
        m_MicroscopyTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // Column reordering stays off because the code compares view column numbers, such as
        // getSelectedColumn, directly with the model-based static indices. Moving a column would
        // make those comparisons hit the wrong column.
        m_MicroscopyTable.getTableHeader().setReorderingAllowed(false);
        
        // Row drag-and-drop reorders channels. INSERT_ROWS gives drop positions between rows, and
        // TableRowTransferHandler turns a drop into MicroscopyTableModel.reorder.
        m_MicroscopyTable.setDragEnabled(true);
        m_MicroscopyTable.setDropMode(DropMode.INSERT_ROWS);
        m_MicroscopyTable.setTransferHandler(new TableRowTransferHandler(m_MicroscopyTable));
        
        // Runs after index resolution because it replaces most column names with HTML, after which
        // the name comparisons above would no longer match.
        _initializeTable();

        // Removing the table and header from the tooltip manager turns off per-cell tooltips. The
        // header listener below sets tooltip text per column, and setToolTipText registers the
        // header again once it has text. The default header renderer is taken to be a
        // DefaultTableCellRenderer, and its text is centred.
        ToolTipManager.sharedInstance().unregisterComponent(m_MicroscopyTable);
        ToolTipManager.sharedInstance().unregisterComponent(m_MicroscopyTable.getTableHeader());
        ((DefaultTableCellRenderer) (m_MicroscopyTable.getTableHeader().getDefaultRenderer())).setHorizontalAlignment( JLabel.CENTER );
        
        // now set custom renderers and editors for particular columns
        int col = LABEL_COL_INDEX;
        // The Name column gets LabelRenderer, which appends the channel's own polychroic name; the
        // default text editor stays in place.
        if (col >= 0) {
            TableColumn tableColumn = m_MicroscopyTable.getColumnModel().getColumn(col);
            tableColumn.setCellRenderer(new LabelRenderer());
            // the default editor is OK
        }
           
        col = TARGET_COL_INDEX;
        if (col >= 0) {
            TableColumn tableColumn = m_MicroscopyTable.getColumnModel().getColumn(col);

            // Editor and renderer get separate TargetTypeComboBoxModel instances; the editor popup
            // is 150 px wide.
            TargetTypeComboBoxModel m_TargetTypeComboBoxModel= new TargetTypeComboBoxModel();      
            m_TargetTypeCellEditor = new ComboBoxTableCellEditor( m_TargetTypeComboBoxModel);            
            m_TargetTypeCellEditor.setPopupMenuWidth(150);// in px
            tableColumn.setCellEditor(m_TargetTypeCellEditor);

            // this is the rendering component !
            m_TargetTypeCellRenderer = new ComboBoxTableCellRenderer(new TargetTypeComboBoxModel());  
            tableColumn.setCellRenderer(m_TargetTypeCellRenderer);
            
            // Writes the editor's toString() text into the Target cell of the selected row
            // whenever the editor fires an action; blank text is ignored.
            m_TargetTypeCellEditor.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) 
                {
                    int rowSelected = m_MicroscopyTable.getSelectedRow();
                    
                    String selFC = m_TargetTypeCellEditor.toString();
                    if (selFC != null && !selFC.trim().equals("")) {
                         
                        m_MicroscopyTable.setValueAt(selFC, rowSelected, TARGET_COL_INDEX);
                    }
                }
            });
       
        }

        col = EXCITATION_COL_INDEX;
        // Excitation, Emission and Image appear in every layout, so their indices are never -1 and
        // are used without the checks the optional columns need.
        TableColumn tableColumn = m_MicroscopyTable.getColumnModel().getColumn(col);
        m_ExFilterTypeCellEditor = new ComboBoxTableCellEditor( new ExFilterComboBoxModel());
        
        m_ExFilterTypeCellEditor.setPopupMenuWidth(150);// in px
        
        tableColumn.setCellEditor(m_ExFilterTypeCellEditor);

        // this is the rendering component !
        m_ExFilterTypeCellRenderer = new ComboBoxTableCellRenderer(new ExFilterComboBoxModel());  
        tableColumn.setCellRenderer(m_ExFilterTypeCellRenderer);
        
        
        // Selecting an excitation filter drives the rest of the row. The handler writes the
        // filter, looks up a defined wavelength for that filter and the selected polychroic, sets
        // the paired emission filter, copies the defined laser power and handles Brightfield. For
        // example, choosing Brightfield on a confocal table ticks Open Aper. and clears Edge Conf.
        // Choosing another filter while the row uses a Brightfield-only image mode resets that
        // mode to 2-D with a status message.
        m_ExFilterTypeCellEditor.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) 
            {
                TableModel model = m_MicroscopyTable.getModel();
                int rowSelected = m_MicroscopyTable.getSelectedRow();
                
                // The chosen item is read from the editor. When nothing is chosen, the handler
                // skips every update and only repaints.
                ComboBoxItem selItem = (ComboBoxItem)(m_ExFilterTypeCellEditor.getSelectedItem());
                if(selItem != null)
                {
                    String selFC = selItem.toString();
                    if (selFC != null && !selFC.trim().equals("")) {

                        // if a different EX is selected, find the paired EM, and set the new EM
                        m_MicroscopyTable.setValueAt(selFC, rowSelected, EXCITATION_COL_INDEX);
                        String selEx = selFC.trim();

                        // Null when no defined wavelength uses this excitation filter with the
                        // current polychroic. The emission lookup then falls back to hardware
                        // filter pairing.
                        DefinedWavelengthBase uwSup =  _findMatchingUserDefinedWavelength(selEx);

                        // if this is a predefined ex/em pair, update the em filter too - and laser power
                        String selEm = _findMatchingEmForEx(selEx, uwSup);
                        // Written after the excitation, so the emission cell replaces whatever
                        // emission the excitation write left in the row.
                        m_MicroscopyTable.setValueAt(selEm, rowSelected, EMISSION_COL_INDEX);

                        // also update the laser power

                        if (uwSup != null && uwSup.getExFilterName() != null
                                && uwSup.getEmFilterName() != null) {
                            // The Power column exists only in confocal layouts. A defined power of
                            // -1 means none is set, and the row keeps its current power.
                            if (LASER_POWER_COL_INDEX != -1) {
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
                                // Open aperture is ticked only in layouts that have the column,
                                // and Edge Conf. is cleared with it, since setValueAt also turns
                                // open aperture off whenever edge-confocal mode is switched on.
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
                                // The row's current mode is read from the model. If that mode
                                // needs Brightfield illumination and the new filter is not
                                // Brightfield, the user is told and the mode falls back to 2-D.
                                EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, 
                                        "Imaging Mode Reset",
                                        "The imaging mode requires a Brightfield channel. The mode has been reset to 2-D");
                                
                                // Written through the model, so the wavelength gets the 2-D mode
                                // and linked Z values are recomputed. The Z-slice adjustments of
                                // ImageTypeCellEditor do not run on this path.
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
        // The emission editor and renderer likewise get separate EmFilterComboBoxModel instances.
        // The listener only repaints, because the FFC and Reg Status icons depend on the emission
        // filter.
        m_EmFilterTypeCellEditor = new ComboBoxTableCellEditor();
        m_EmFilterTypeCellEditor.setPopupMenuWidth(150);// in px
        m_EmFilterTypeCellRenderer = new ComboBoxTableCellRenderer();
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
        // ImageTypeCellEditor validates image-mode changes: it can refuse a mode, roll the combo
        // back and adjust the row's Z values.
        m_ImageTypeCellEditor = new ImageTypeCellEditor();
        tableColumn.setCellEditor(m_ImageTypeCellEditor);
        m_ImageTypeCellRenderer = new ImageTypeCellRenderer();
        tableColumn.setCellRenderer(m_ImageTypeCellRenderer);
        
        // ----------
        // add an aperture column to the table - setup the renderer, editor, etc
        if (OPEN_APERTURE_COL_INDEX != -1) {
                
            // Open Aper. and Edge Conf. exist only in confocal layouts, hence the -1 checks around
            // their setup.
            col = OPEN_APERTURE_COL_INDEX;
            tableColumn = m_MicroscopyTable.getColumnModel().getColumn(col);
            // CheckBoxEditor writes the new Boolean into the model on each click. The renderer
            // builds a fresh check box for every paint and greys it wherever the model reports the
            // cell as not editable, for example Brightfield rows or a locked UI.
            tableColumn.setCellEditor(new CheckBoxEditor(col, true));
            
            tableColumn.setCellRenderer(new TableCellRenderer(){
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                    JCheckBox jcbRender = new JCheckBox ();
                    jcbRender.setHorizontalAlignment( JLabel.CENTER );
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
                    jcbRender.setSelected((Boolean)value);
                    // disable the checkbox if the cell is not editable
                    jcbRender.setEnabled(m_MicroscopyTableModel.isCellEditable(row, column));
                    return jcbRender;
                }
            });
        }
        
        // ----------
        col = EXPOSURE_COL_INDEX;

        // Exposure range in seconds. Start from the configured limits, make sure max exceeds min,
        // then widen the range so the 0.1 s default is inside. For example, limits 0.2 to 2 give a
        // spinner range of 0.1 to 2; limits 0.5 and 0.3 become 0.5 to 0.6, then 0.1 to 0.6.
        double defaultExpTime_sec = 0.1;

        double minExpTime_sec = m_AppInfo.getMinExposureTime_secs();
        
        // for blue fin, make sure the min exposure time can be set to 0.035 secs
        if (BaseApplication.isBlueFin()) {
            
            // For the application variant tested here, the minimum is lowered to at most 0.035 s;
            // the editor applies the same cap per filter when it opens.
            minExpTime_sec = Math.min(minExpTime_sec, 0.035);
        
        }

        
        double maxExpTime_sec = m_AppInfo.getMaxExposureTime_secs();
        // A maximum not above the minimum is replaced by minimum plus 0.1 s.
        if (maxExpTime_sec <= minExpTime_sec) {
            maxExpTime_sec = minExpTime_sec + 0.1;
        }
        
        // make sure the default exposure time lies within the range
        double expMax = Math.max(maxExpTime_sec, defaultExpTime_sec);
        double expMin = Math.min(minExpTime_sec, defaultExpTime_sec);
        double expInc = m_AppInfo.getStepExposureTime_secs();
        NumberFormatter expTimeFormatter = BaseApplication.getInstance().getExpTimeFormatter();
        
        // Both spinners get the same range and formatter. The editor is built with allowLock
        // false, so exposure stays editable while the UI is locked; only an admin-locked protocol
        // blocks it.
        m_ExposureRenderer = new SpinnerDoubleRenderer(defaultExpTime_sec, expMin, expMax, expInc, expTimeFormatter, true, false);
        m_ExposureEditor = new SpinnerDoubleEditor(defaultExpTime_sec, expMin, expMax, expInc, expTimeFormatter, true, false);
        
        tableColumn = m_MicroscopyTable.getColumnModel().getColumn(col);
        tableColumn.setCellEditor(m_ExposureEditor);
        tableColumn.setCellRenderer(m_ExposureRenderer);

        // ----------

        if (LASER_POWER_COL_INDEX != -1) {
            
            // Power and Aperture appear together and only in confocal layouts, so the aperture
            // setup sits inside this check as well.
            col = LASER_POWER_COL_INDEX;
            // Laser power in percent: default 50, range 1 to 100, step 2, and a small increment of
            // 2 as well. Values written to the model are truncated to whole percent by Int.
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
            // Aperture in Airy units: default 3.00, range 0 to 5, step 0.1, shown with two
            // decimals.
            min = 0;
            max = 5;
            inc = 0.1;
            
            NumberFormatter apertureFormatter = new NumberFormatter(new DecimalFormat("#0.00"));
            apertureFormatter.setValueClass(Double.class);
            
            double defaultApertureValue = 3.00;
             
            // Editor and renderer receive this panel as their IApertureSpinnerTableSupport, so
            // they can query a row's open-aperture, edge-confocal and excitation values.
            // objectiveSelectionChanged later supplies lens NA, pixel size and row limits.
            m_ApertureEditor = new ApertureSpinnerEditor(this, defaultApertureValue, min, max, inc, apertureFormatter, true);
            m_ApertureRenderer = new ApertureSpinnerRenderer(this, defaultApertureValue, min, max, inc, apertureFormatter, true);

            tableColumn = m_MicroscopyTable.getColumnModel().getColumn(col);
            tableColumn.setCellEditor(m_ApertureEditor);
            tableColumn.setCellRenderer(m_ApertureRenderer);
        }
        
        // ----------   
        
        col = Z_INFO_COL_INDEX;
        // Parameters is never the first column, so a positive index means it is present.
        if (col > 0) {
            
            m_ZRenderer = new ZRenderer();
            // One ZEditor serves every row. It builds its modal dialog once and refills it from
            // the row being edited.
            m_ZEditor = new ZEditor("");

            tableColumn = m_MicroscopyTable.getColumnModel().getColumn(col);
            
            tableColumn.setCellEditor(m_ZEditor);
            tableColumn.setCellRenderer(m_ZRenderer);
            
        }
        // ----------   
        
        col = DIGITIZE_BUTTON_COL_INDEX;
        // The object is not stored. Its constructor installs it as renderer and editor of the
        // Acquire column, fixes the width at 32 px and blanks the header.
        new CameraButtonColumn(m_MicroscopyTable, col); // needed because the button column is hooked up in constructor by attaching action listener
        
        
        // ----------  
        
        // Track the FFC calibration status with the FFC button column,
        // so that the status can be seen easily in the table.
        col = FFC_STATUS_COL_INDEX;
        m_FlatFieldCorrectionButtonColumn = new FlatFieldCorrectionButtonColumn(m_MicroscopyTable, col); // needed because the button column is hooked up in constructor by attaching action listener
        
        // Chromatic Registration status column
        col = CR_STATUS_COL_INDEX;
        m_ChromaticRegistrationButtonColumn = new ChromaticRegistrationButtonColumn(m_MicroscopyTable, col); // needed because the button column is hooked up in constructor by attaching action listener
        
        


        // ---------- 
        
        m_MicroscopyTable.addMouseListener(new MouseAdapter() 
            {
                // A click that leaves the FFC or Reg Status column selected ends that column's
                // button editor, so the button does not stay shown as the active editor. The
                // repaint lets the status icons reflect the current files.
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
                    
                    // The popup applies to the row under the pointer, not necessarily the selected
                    // row. A click below the last row gives row -1 and is ignored.
                    if (e.isPopupTrigger()) {

                        JTable table_loc =(JTable) e.getSource();
                        int row = table_loc.rowAtPoint(e.getPoint());
                        if (row < 0) {
                            return;
                        }
                        final AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
                        List<Wavelength> value = protocol.getWavelengths();
                        
                        // A new menu is built for each popup so it lists the current defined
                        // wavelengths for that channel. setRow has to follow before show, because
                        // the menu actions read the row it stores.
                        m_PopupMenu = new MicroscopyTablePopupMenu(value.get(row));
                        m_PopupMenu.setRow(row);
                        m_PopupMenu.show(e.getComponent(), e.getX(), e.getY());
                    }
                }

            }
        );
        
        // ---------- 
        
        JTableHeader header = m_MicroscopyTable.getTableHeader();
        // Shows the column name as header tooltip and changes the text only when the pointer
        // crosses into another column. The view column index is used on m_TableColumnNames, which
        // holds only because column reordering is off.
        header.addMouseMotionListener(new MouseAdapter() 
            {
                TableColumn curCol;
                
                public void mouseMoved(MouseEvent e) 
                {
                    TableColumn col = null;
                    JTableHeader header1 = (JTableHeader) e.getSource();
                    TableColumnModel columnModel = header1.getTable().getColumnModel();
                    int columnIndex = columnModel.getColumnIndexAtX(e.getX());

                    if (columnIndex >= 0) {
                        col = columnModel.getColumn(columnIndex);
                    }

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
        // Created with empty caption and text; tableChanged fills these in and moves the tip to
        // the changed cell before showing it.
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
        
        // The control strip has two rows: sizing controls (channels, image size, binning, optional
        // polychroic) above the four option check boxes.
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
        
        // Registration comes last, once every control the handlers touch exists; ROI,
        // channel-modified, channel-list, protocol, polychroic and link-3D events all reach this
        // panel from here on.
        EventNotifier.addPclCameraRoiEventListener(this);
        EventNotifier.addPclChannelModifiedEventListener(this);
        EventNotifier.addPclChannelListEventListener(this);
        EventNotifier.addCrtProtocolEventListener(this);
        
        EventNotifier.addPclPolychroicEventListener(this);
        EventNotifier.addPclLink3DEventListener(this);
    }

  /*
   * ---------------------------------------METHODS-----------------------------
   */

  private DefinedWavelengthBase _findMatchingUserDefinedWavelength (String exFilterName) {
    // Looks up the defined wavelength for an excitation filter, qualified by the selected
    // polychroic mirror when a changer exists. Without a changer, or with no usable selection, the
    // mirror passed is null.
    ICPolychroicMirror polychroicMirror = BaseApplication.getInstance().hasPolychroicChanger()
                                              ? this.getSelectedPolychroicMirror() : null;
    return BoxerConfigEngine.getSharedInstance().getDefinedWavelengthConfigInfo().getDefinedWavelengthByExFilterName(exFilterName, polychroicMirror);
  }

  /**
   * Chooses the emission filter to pair with an excitation filter. A defined wavelength with both
   * filter names wins. Otherwise a non-Brightfield filter pairs, in confocal mode, with the
   * emission filter at the same wheel slot, or else with the first user-defined wavelength for
   * that filter that supports the current polychroic. Brightfield gets a fixed emission name per
   * application variant. When none of these yields a name, the excitation name itself is returned.
   */
  private String _findMatchingEmForEx (String exFilterName, DefinedWavelengthBase definedWavelength) {
    String matchingEmName = exFilterName;
    if (definedWavelength != null && definedWavelength.getExFilterName() != null && definedWavelength.getEmFilterName() != null)
      matchingEmName = definedWavelength.getEmFilterName();
    else {
      if (exFilterName.compareToIgnoreCase("Brightfield") != 0) {
        if (BaseApplication.getInstance().isConfocal()) {
          // Example: an excitation filter at slot 2 of the excitation wheel pairs with whatever
          // filter sits at slot 2 of the emission wheel. An unknown name gives -1 and keeps the
          // fallback.
          int exIndex = ICScanner.getSharedInstance().getFilterSet().getExFilterWheel().getFilterIndexByName(exFilterName);
          if (exIndex != -1) {
            ICFilter emFilter = ICScanner.getSharedInstance().getFilterSet().getEmFilterWheel().getFilterAt(exIndex);
            if (emFilter != null) matchingEmName = emFilter.getFilterName();
          }
        } else {
          // Takes the first match in list order, so when two user-defined wavelengths share an
          // excitation filter, the earlier one decides the emission.
          Iterator iterator = BoxerConfigEngine.getSharedInstance().getDefinedWavelengthConfigInfo().getUserDefinedWavelengthList().iterator();
          while (iterator.hasNext()) {
            definedWavelength = (DefinedWavelengthBase) iterator.next();
            if (exFilterName.equals(definedWavelength.getExFilterName()) && definedWavelength.supportsCurrentPolychroic()) {
              matchingEmName = definedWavelength.getEmFilterName();
              break;
            }
          }
        }
      } else {
        // Each application-variant check yields a fixed emission name, and DAPI is used when none
        // applies.
        if (BaseApplication.isBoxer()) matchingEmName = "DAPI";
        else if (BaseApplication.isMark2()) matchingEmName = "DAPI";
        else if (BaseApplication.isMahi()) matchingEmName = "Orange";
        else if (BaseApplication.isCellDive()) matchingEmName = "Orange";
        else if (BaseApplication.isBlink()) matchingEmName = "dsRed";
        else if (BaseApplication.isBlueFin()) matchingEmName = "Orange";
        else if (BaseApplication.isLynx()) matchingEmName = "DAPI";
        else if (BaseApplication.isBearCub()) matchingEmName = "DAPI";
        else matchingEmName = "DAPI";
      }
    }
    return matchingEmName;
  }

  /**
   * Turns each column name except the three button columns into centred HTML, putting each
   * newline-separated part on its own line. For example, the aperture name becomes Aperture and
   * (AU) joined by a br tag. The results replace the entries of m_TableColumnNames, which
   * getColumnName and the header tooltip read.
   */
  private void _initializeTable () {
    int col = 0;
    while (col < m_TableColumnNames.length) {
      String columnNameAsText = "";
      // Button columns are skipped; their column objects later set their headers to empty text.
      if (m_TableColumnNames[col].equals("Acquire") || m_TableColumnNames[col].equals("FFC Status") || m_TableColumnNames[col].equals("Reg Status")) {}
      else {
        BufferedReader br = new BufferedReader(new StringReader(m_TableColumnNames[col]));
        String line;
        Vector v = new Vector();
        try {
          while ((line = br.readLine()) != null)
            v.addElement(line);
        } catch (IOException e) {
          // Reading from an in-memory string; any IOException is only logged and the parts read so
          // far are used.
          Debug.warn(this, "Error initializing table header", e);
        }
        // now we have a vector of strings
        columnNameAsText = "<html><body><center>";
        for (int i = 0; i < v.size(); i++) {
          columnNameAsText += ((String) v.elementAt(i));
          if (i < v.size() - 1) columnNameAsText += "<br>";
        }
        columnNameAsText += "</center></body></html>";
        m_TableColumnNames[col] = columnNameAsText;
      }
      col++;
    }
    // Fixes the header height at 35 px, enough for two-line names, keeping the current width.
    m_MicroscopyTable.getTableHeader().setPreferredSize(new Dimension((m_MicroscopyTable.getTableHeader().getWidth()), 35));
  }

  /**
   * Reloads the card from the current protocol. validationStep drops channels whose filters are
   * not installed and syncs the controls, objectiveSelectionChanged(true) recomputes
   * lens-dependent Z steps and apertures, and updateLink3DParameters applies shared Z values. A
   * protocol with unsaved changes first gets the link box ticked, but updateLink3DParameters
   * resets the box from the protocol's linked flag whenever those parameters exist.
   */
  @Override
  public void updateGuiInfoFromProtocol () {
    AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol(true);
    if (protocol != null) {
      if (protocol.hasUnsavedChanges())
        m_Link3DParametersCheckBox.setSelected(true);
      validationStep(protocol);
      this.objectiveSelectionChanged(true);
      this.updateLink3DParameters(protocol);
    }
  }

  /**
   * Reads one field from a fresh ZInfoTableObject of the row, boxed as Integer or Double to match
   * the field. A tag that matches no field returns null.
   */
  private Object _getZValue (int rowIndex, int colIndex) {
    Object value = null;
    ZInfoTableObject object = (ZInfoTableObject) m_MicroscopyTableModel.getValueAt(rowIndex, Z_INFO_COL_INDEX);
    if (colIndex == Z_SLICES_COL_INDEX) value = Integer.valueOf(object.zSlices);
    if (colIndex == Z_STEP_COL_INDEX) value = Double.valueOf(object.zStep);
    if (colIndex == Z_START_COL_INDEX) value = Integer.valueOf(object.zStartIndex);
    if (colIndex == Z_SECTION_COL_INDEX) value = Double.valueOf(object.zSection);
    if (colIndex == FRAME_AVG_COL_INDEX) value = Integer.valueOf(object.frameAvg);
    if (colIndex == DOF_FACTOR_COL_INDEX) value = Double.valueOf(object.dof_factor);
    return value;
  }

  /**
   * Read-modify-write: fetches the row's ZInfoTableObject, changes the field named by the tag and
   * writes the whole object back through setValueAt. That write copies all six fields into the
   * Wavelength, fires a cell update that reaches tableChanged, and sends a channel-modified event
   * unless m_IsNotifying is false. The value must be a Number.
   */
  private void _setZValue (Object value, int rowIndex, int colIndex) {
    ZInfoTableObject object = (ZInfoTableObject) m_MicroscopyTableModel.getValueAt(rowIndex, Z_INFO_COL_INDEX);
    if (colIndex == Z_SLICES_COL_INDEX) object.zSlices = Int(value).intValue();
    if (colIndex == Z_STEP_COL_INDEX) object.zStep = Dbl(value).doubleValue();
    if (colIndex == Z_START_COL_INDEX) object.zStartIndex = Int(value).intValue();
    if (colIndex == Z_SECTION_COL_INDEX) object.zSection = Dbl(value).doubleValue();
    if (colIndex == FRAME_AVG_COL_INDEX) object.frameAvg = Int(value).intValue();
    if (colIndex == DOF_FACTOR_COL_INDEX) object.dof_factor = Dbl(value).doubleValue();
    m_MicroscopyTableModel.setValueAt(object, rowIndex, Z_INFO_COL_INDEX);
  }

  /**
   * Showing the card re-checks flat-field files when either FFC box is ticked. Hiding it stops any
   * editor on the selected cell, so no editor is still active when the user returns from another
   * card.
   */
  @Override
  public void setVisible (boolean visible) {
    super.setVisible(visible);
    // If showing check the FFC file status
    if (visible) {
      if (m_SaveFlatFieldCorrectionCheckBox.isSelected() || m_ApplyFlatFieldCorrectionCheckBox.isSelected())
        m_MainFrame.getFlatFieldCalibrationManager().checkExistingFFCFileStatus();
    }
    // remove any editors from the table, so they are not in an active state
    // after returning from another card
    else {
      int row = m_MicroscopyTable.getSelectedRow();
      int col = m_MicroscopyTable.getSelectedColumn();
      if (!(row == -1)) {
        // A selected row with no selected column has no editor to stop.
        if (col < 0) return;
        if (m_MicroscopyTable.getCellEditor(row, col) != null) m_MicroscopyTable.getCellEditor(row, col).stopCellEditing();
      }
    }
  }

  /**
   * Removes the unsupported wavelengths from the protocol and updates the
   * controls from it.
   */
  public void validationStep (AcquisitionProtocol protocol) {
    // Scans the protocol's wavelengths. A named wavelength is always kept; an unnamed one is kept
    // only if both its filter names are in the installed lists, and is otherwise recorded as
    // invalid. The kept list then replaces the protocol's list, after which the spinner, binning,
    // correction boxes and polychroic selection follow the protocol.
    if (protocol != null) {
      int numWavelengths = 0;
      if (protocol.getWavelengths() != null && protocol.getWavelengths().size() > 0) numWavelengths = protocol.getWavelengths().size();
      ArrayList<Wavelength> validWavelengths = new ArrayList<Wavelength>();
      if (numWavelengths > 0) {
        List<Wavelength> wavelengthList = protocol.getWavelengths();
        for (int i = 0; i < numWavelengths; i++) {
          Wavelength wavelength = wavelengthList.get(i);
          String name = wavelength.getName();
          if (name == null || name.equals("")) {
            String exFilterName = wavelength.getExFilterName();
            String emFilterName = wavelength.getEmFilterName();
            String exFilterByName = this._findExFilterByName(exFilterName);
            String emFilterByName = this._findEmFilterByName(emFilterName);
            // An invalid entry is recorded as excitation name, a bar, then emission name, with
            // null names as empty text; for example, an unnamed channel with an uninstalled
            // excitation filter is recorded that way and dropped.
            if (emFilterByName == null || exFilterByName == null || exFilterByName.equals("") || emFilterByName.equals("")) {// found
                                                                                                                            // some
                                                                                                                            // unsupported/invalid/not
                                                                                                                            // installed
                                                                                                                            // wavelength
              exFilterName = (exFilterName == null) ? "" : exFilterName;
              emFilterName = (emFilterName == null) ? "" : emFilterName;
              protocol.addInvalidWavelength(exFilterName + " | " + emFilterName);
            } else validWavelengths.add(wavelength);
          } else {
            validWavelengths.add(wavelength);
          }
        }
      }
      // The chromatic-correction generation protocol is validated in the same way but shows no
      // status message.
      if (!protocol.getNameP().equals("ChromaticCorrectionGeneration")) {// if
                                                                         // chromatic
                                                                         // correction
                                                                         // protocol,
                                                                         // dont
                                                                         // notify
                                                                         // user
                                                                         // of
                                                                         // invalid
                                                                         // wavelengths
        if (protocol.getInvalidWavelengths().size() > 0) {// report warnings
                                                          // for unsupported
                                                          // filters
          m_MainFrame.displayStatus("Unsupported channels in protocol", String.format(
              "Unsupported channels %s have been removed from the protocol. Review the Channel Settings tab.",
                                                                                      protocol.getInvalidWavelengths().toString()));

        }
      }
      // remove the invalid wavelengths
      // don't want to receive the PCL_ChannelListChanged events
      m_IsListening = false;
      // The finally block restores listening even if setWavelengths throws.
      try {
        protocol.setWavelengths(validWavelengths);
      } finally {
        // reset the flag so we will get the table changed events
        m_IsListening = true;
      }
      // update the spinner
      try {
        // The model's row count now equals the kept channels, so the spinner's change listener
        // finds nothing to add or remove. An exception here is logged and does not stop the
        // remaining updates.
        m_NumberOfChannelSpinner.setValue(Integer.valueOf(m_MicroscopyTableModel.getRowCount()));
      } catch (Exception e) {
        Debug.warn(this, "LOG:: exception setting the number of channels spinner", e);
      }
      this.updateBinning(protocol);
      this.updateFlatFieldCalibration(protocol);
      // The polychroic selection is updated with all action listeners detached and then reattached
      // in their original order, so loading a protocol does not look like a user choice.
      if (m_PolychroicComboBox != null) {
        // dont notify of selection changes
        ActionListener[] listeners = m_PolychroicComboBox.getActionListeners();
        for (ActionListener listener : listeners)
          m_PolychroicComboBox.removeActionListener(listener);
        // update the selection
        updatePolychroicSelection(protocol);
        // start listening again
        for (ActionListener listener : listeners)
          m_PolychroicComboBox.addActionListener(listener);
      }
    }
  }


  /**
   * Brings the link box and the 3D rows in line with the protocol's ZDimensionParameters. When
   * linked, the parameters may first be seeded from a 3D wavelength; then every row in 3D, 3D
   * deconvolution or maximum-intensity mode receives the shared slice count, step and start index.
   * Nothing happens while m_IsUpdatingZDimensionParameters is false, which is how the nested calls
   * caused by those writes are stopped.
   */
  public void updateLink3DParameters (AcquisitionProtocol protocol) {
    if (!m_IsUpdatingZDimensionParameters) return;
    if (protocol != null) {
      ZDimensionParameters params = protocol.getPlateMap().getZdimensionsParameters();
      if (params != null) m_Link3DParametersCheckBox.setSelected(params.isLinked());
      // Synchronised on the table model, like _setRowCount, objectiveSelectionChanged and
      // isAll3DandLinked, so these row-wide passes do not interleave across threads.
      synchronized (m_MicroscopyTableModel) {
        if (params != null && params.isLinked()) {
          m_IsUpdatingZDimensionParameters = false;
          // With fewer than 3 slices, the slice count, step and start index come from the first
          // 3D or projection wavelength. For example, 1 slice in the params and a 3D channel with
          // 15 Z steps of 2 um starting at 4 gives 15 slices of 2 um starting at 4. If no
          // wavelength qualifies, the params stay as they are.
          if (params.getNumber_of_slices() < 3) {
            for (Iterator iter = protocol.getWavelengths().iterator(); iter.hasNext();) {
              Wavelength wavelength = (Wavelength) iter.next();
              if (wavelength.is3DorProjection()) {
                params.setNumber_of_slices(wavelength.getNumZ_steps());
                params.setStep_um(wavelength.getZ_step_um());
                params.setStart_index(wavelength.getZ_start_index());
                break;
              }
            }
          }
          // Rows in any other mode keep their own Z values.
          for (int i = 0; i < m_MicroscopyTableModel.getRowCount(); ++i) {
            String type = (String) m_MicroscopyTableModel.getValueAt(i, IMAGE_TYPE_COL_INDEX);
            if (type != null) {
              if (ImageModeConfig.isMatchingAndValid(type, ImageModeConfig.IMAGE_TYPE_3D)
                  || ImageModeConfig.isMatchingAndValid(type, ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION)
                  || ImageModeConfig.isMatchingAndValid(type, ImageModeConfig.IMAGE_TYPE_MAX_INTENSITY)) {
                // we do not want to notify
                m_IsNotifying = false;
                // Slices and step are written silently; notification is turned back on before the
                // start index, so each updated row sends one channel-modified event. Example:
                // linked 15 slices of 2 um at start 4 give every 3D row 15 slices, 2 um and start
                // 4.
                this._setZValue(Integer.valueOf(params.getNumber_of_slices()), i, Z_SLICES_COL_INDEX);
                this._setZValue(Double.valueOf(params.getStep_um()), i, Z_STEP_COL_INDEX);
                m_IsNotifying = true;
                this._setZValue(Integer.valueOf(params.getStart_index()), i, Z_START_COL_INDEX);
              }
            }
          }
          m_IsUpdatingZDimensionParameters = true;
        }
      }
    }
  }

  public void updateBinning (AcquisitionProtocol protocol) {
  }

  /**
   * Without camera settings in the protocol, all three correction boxes are cleared; otherwise
   * each box mirrors its camera flag.
   */
  private void updateFlatFieldCalibration (AcquisitionProtocol protocol) {
    if (protocol.getCamera() == null) {
      m_SaveFlatFieldCorrectionCheckBox.setSelected(false);
      m_ApplyFlatFieldCorrectionCheckBox.setSelected(false);
      m_ApplyChromaticRegistrationCheckBox.setSelected(false);
    } else {
      m_SaveFlatFieldCorrectionCheckBox.setSelected(protocol.getCamera().isUse_ffc());
      m_ApplyFlatFieldCorrectionCheckBox.setSelected(protocol.getCamera().isApply_ffc());
      m_ApplyChromaticRegistrationCheckBox.setSelected(protocol.getCamera().isApply_Chromatic_Correction());
    }
  }

  private void updatePolychroicSelection (AcquisitionProtocol protocol) {
  }

  /**
   * Returns the selected mirror, or null when there is no selector, no selection, or a null or
   * blank displayed name.
   */
  public ICPolychroicMirror getSelectedPolychroicMirror () {
    ICPolychroicMirror selectedPolychroicMirror = null;
    if (m_PolychroicComboBox != null) {
      ICPolychroicMirror selectedItem = (ICPolychroicMirror) m_PolychroicComboBox.getSelectedItem();
      if (selectedItem != null) {
        if (selectedItem.getDisplayedName() != null && !selectedItem.getDisplayedName().trim().equals("")) {
          selectedPolychroicMirror = selectedItem;
        }
      }
    }
    return selectedPolychroicMirror;
  }

  /**
   * Returns the right wavelength to show the feeder widget for
   */
  private Wavelength _findFeederWavelength (AcquisitionProtocol protocol) {
    // Picks the feeder wavelength. While the card is showing, that is the selected row's
    // wavelength; otherwise it is the one last set in NonProtocolModel, which the Z-stack editor
    // sets. The candidate is dropped unless it is 3D or projection, and then the first 3D or
    // projection wavelength with at least one Z step is used. Example: a selected 2-D row with a
    // later 3D row of 10 steps gives that 3D row. Null when nothing qualifies.
    Wavelength wavelengthForFeeder = null;
    List<Wavelength> allWavelengths = protocol.getWavelengths();
    if (this.isShowing()) {
      int selectedRow = m_MicroscopyTable.getSelectedRow();
      if (selectedRow >= 0 && selectedRow < allWavelengths.size()) {
        wavelengthForFeeder = allWavelengths.get(selectedRow);
      }
    } else
      wavelengthForFeeder = NonProtocolModel.getInstance().getCurrentWavelength();
    if (wavelengthForFeeder == null || !wavelengthForFeeder.is3DorProjection())
      wavelengthForFeeder = null;
    if (wavelengthForFeeder == null) {// use the first 3D wavelengths
      if (allWavelengths != null && allWavelengths.size() > 0) {
        for (Wavelength w : allWavelengths) {
          if (w.is3DorProjection()) {
            if (w.getNumZ_steps() > 0) {
              return w;
            } else {
              // A 3D or projection wavelength without Z steps is logged and skipped, and the
              // search continues.
              Debug.warn("Invalid Z dimension parameters");
            }
          }
        }
      }
    }
    return wavelengthForFeeder;
  }

  /**
   * Returns a filter's wavelength as text, for example 488 for a filter reported at 488 nm; null
   * for a null name or when the wheel reports -1.
   */
  private String _getFilterWavelength_nm (String filterName, boolean isEx) {
    int wavelengthNm = -1;
    if (filterName != null) wavelengthNm = ICFilterWheel.getFilterWavelength_nm(filterName, isEx);
    return wavelengthNm != -1 ? Integer.toString(wavelengthNm) : null;
  }

  /**
   * Updates the GUI so that all controls are disabled.
   */
  @Override
  public void lockUI () {
    // Disables every control and the table and sets m_IsUILocked. revalidate and repaint make the
    // renderers, which read that flag while painting, redraw cells as disabled.
    m_NumberOfChannelSpinner.setEnabled(false);
    m_WavelengthDefinitionButton.setEnabled(false);
    m_BinningComboBox.setEnabled(false);
    m_RoiComboBox.setEnabled(false);
    if (m_PolychroicComboBox != null) m_PolychroicComboBox.setEnabled(false);
    m_SaveFlatFieldCorrectionCheckBox.setEnabled(false);
    m_ApplyFlatFieldCorrectionCheckBox.setEnabled(false);
    m_ApplyChromaticRegistrationCheckBox.setEnabled(false);
    m_Link3DParametersCheckBox.setEnabled(false);
    m_MicroscopyTable.setEnabled(false);
    m_IsUILocked = true;
    m_MicroscopyTable.revalidate();
    m_MicroscopyTable.repaint();
  }

  /**
   * Updates the GUI so that all controls are enabled.
   */
  @Override
  public void unlockUI () {
    // Reverses lockUI: every control is enabled again and the renderers repaint with the flag
    // cleared.
    m_NumberOfChannelSpinner.setEnabled(true);
    m_WavelengthDefinitionButton.setEnabled(true);
    m_BinningComboBox.setEnabled(true);
    m_RoiComboBox.setEnabled(true);
    if (m_PolychroicComboBox != null) m_PolychroicComboBox.setEnabled(true);
    m_SaveFlatFieldCorrectionCheckBox.setEnabled(true);
    m_ApplyFlatFieldCorrectionCheckBox.setEnabled(true);
    m_ApplyChromaticRegistrationCheckBox.setEnabled(true);
    m_Link3DParametersCheckBox.setEnabled(true);
    m_MicroscopyTable.setEnabled(true);
    m_IsUILocked = false;
    m_MicroscopyTable.revalidate();
    m_MicroscopyTable.repaint();
  }

  public boolean isBinningSelected () {
    if (m_BinningComboBox.getSelectedItem() != null) return true;
    else return false;
  }

  public CameraRoiSettings getSelectedRoiValue () {
    return m_RoiComboBox.getRoiValue();
  }

  public int getSelectedBinning () {
    return m_BinningComboBox.getBinningValue();
  }

  /**
   * Returns the mirror's position, found by displayed name in the scanner's polychroic list, or -1
   * without a selector or a selection.
   */
  public int getSelectedPolychroicMirrorPosition () {
    int polychroicValue = -1;
    if (m_PolychroicComboBox != null) {
      ICPolychroicMirror polychroicMirror = (ICPolychroicMirror) m_PolychroicComboBox.getSelectedItem();
      if (polychroicMirror != null) {
        String polychroicMirrorName = polychroicMirror.getDisplayedName();
        polychroicValue = ICScanner.getSharedInstance().getICPolychroicMirrorList().getPolychroicMirrorIndexByDisplayedName(polychroicMirrorName);
      }
    }
    return polychroicValue;
  }

    /**
     * Copies the flat-field save and apply flags and the chromatic flag into the scan setup. When
     * flat-field correction is applied, the correction files are re-checked as well.
     */
    public void updateScanSetupInfoFromGUI(ScanSetupInfo scanSetupInfo)
    {
        Integer numChannels = m_MicroscopyTableModel.getRowCount();
        Object selectedBinningString = m_BinningComboBox.getSelectedItem();
        if (selectedBinningString != null) {
            String binningString = (String)selectedBinningString;
            StringTokenizer tokenizer = new StringTokenizer(binningString, "X");
            if (tokenizer.countTokens() == 2) {
                tokenizer.nextToken();
                tokenizer.nextToken();
            }
        }

        scanSetupInfo.setSaveFlatFieldCorrection(m_SaveFlatFieldCorrectionCheckBox.isSelected());
        scanSetupInfo.setShouldApplyFlatFieldCorrection(m_ApplyFlatFieldCorrectionCheckBox.isSelected());
        if (m_ApplyFlatFieldCorrectionCheckBox.isSelected())  {
            m_MainFrame.getFlatFieldCalibrationManager().checkExistingFFCFileStatus();
        }
        scanSetupInfo.setShouldApplyChromaticRegistration(m_ApplyChromaticRegistrationCheckBox.isSelected());

    }

    /**
     * True only when linking is on and every row is 3D or 3D deconvolution; maximum-intensity rows
     * count as not 3D here. With linking on and no rows, it returns true. Example: rows 3D then
     * 2-D stop at the second row with false.
     */
    public boolean isAll3DandLinked() {
        synchronized(m_MicroscopyTableModel) {
            boolean isAllRowsImage3D = false;
            // if all the wavelength rows have image type 3D, and link 3D parameters are selected:
            if (!m_Link3DParametersCheckBox.isSelected()) {
                // if Link3D is not selected, we don't care.
                return isAllRowsImage3D;
            }
            isAllRowsImage3D = true;
            for (int k=0; k < m_MicroscopyTableModel.getRowCount(); k++) {
                String imageType =(String)(m_MicroscopyTableModel.getValueAt(k, IMAGE_TYPE_COL_INDEX));
                boolean isImage3D = ImageModeConfig.isMatchingAndValid(imageType, ImageModeConfig.IMAGE_TYPE_3D);
                boolean isImageDecon3D = ImageModeConfig.isMatchingAndValid(imageType, ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION);
                if (!(isImage3D || isImageDecon3D)) {
                    isAllRowsImage3D = false;
                    break; // as soon as we see a non-3D image, we know we don't need to link.
                } else {
                    isAllRowsImage3D = true;
                }
            }
            return isAllRowsImage3D;
        }
    }

    /**
     * Reacts to edits in the microscopy table.
     * @param e the table model event
     */
    @Override
    public void tableChanged(TableModelEvent e) 
    {
        // Reacts to every model event. Column 0 (Name) and whole-table events, whose column is
        // TableModelEvent.ALL_COLUMNS (-1), skip the per-column branch. A Parameters change
        // recomputes the Z section and relinks; an Excitation or Emission change re-checks
        // flat-field files and may show the cell-counting warning. Every event then refreshes the
        // acquisition-option and time-series cards and repaints.
        final int         firstRow   = e.getFirstRow();
        int         col;
        col = e.getColumn();
        if (col > 0) {
            if ((col != EXCITATION_COL_INDEX) && (col != EMISSION_COL_INDEX)) {
                if (col == Z_INFO_COL_INDEX) {
                    String imageMode = (String)(m_MicroscopyTableModel.getValueAt(firstRow, IMAGE_TYPE_COL_INDEX));
                    // Section depth is derived for every mode except 2.5-D, where the section is a
                    // setting of its own. Example: 5 slices of 0.5 um give 2.5 um; 1 slice gives
                    // 0; 5 slices of -0.4 um give 2.0 after the absolute value.
                    if (!ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_2_AND_HALF_D)) {
                        int zSlices = Int(_getZValue(firstRow, Z_SLICES_COL_INDEX));
                        double zStep = Dbl(_getZValue(firstRow, Z_STEP_COL_INDEX));
                        double zDepth = zSlices > 1 ? zSlices * zStep : 0;
                        zDepth = Math.abs(zDepth);
                        // The listener is detached while the section is written; otherwise that
                        // write would raise another Parameters event and recurse into this method.
                        m_MicroscopyTableModel.removeTableModelListener(this);
                        _setZValue(zDepth, firstRow, Z_SECTION_COL_INDEX);
                        m_MicroscopyTableModel.addTableModelListener(this);
                        // With linking on, one row's Z change is spread to the other 3D rows. The
                        // guard in updateLink3DParameters stops the resulting events from looping.
                        if (m_Link3DParametersCheckBox.isSelected()) {
                            AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
                            this.updateLink3DParameters(protocol);
                        }
                    }
                }
                
            } else {
                // just changed filter in a channel: check if there's an FFC correction for it:
                if(m_SaveFlatFieldCorrectionCheckBox.isSelected() || m_ApplyFlatFieldCorrectionCheckBox.isSelected())  {
                    m_MainFrame.getFlatFieldCalibrationManager().checkExistingFFCFileStatus();
                }

                // Update FFC window 
                if (m_MicroscopyTableModel.getValueAt(firstRow, EXCITATION_COL_INDEX) != null && m_MicroscopyTableModel.getValueAt(firstRow, EMISSION_COL_INDEX) != null) {
                    m_MainFrame.getFlatFieldCorrectionInternalFrame().refresh();
                }
                
                // getCurrentProtocol(true) can give null, and the segmentation check is then
                // skipped.
                AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol(true);
                if (protocol != null) {
                    SegmentationParameters segParams = protocol.getPlateMap().getSegmentationParameters();
                    if (segParams != null) {
                        int segChannel = segParams.getWave_index();
                        // The warning is only for the channel whose index equals the segmentation
                        // wave index, and it is placed on the edited cell.
                        if (firstRow == segChannel) {
                            m_CellCountingTip.setCaption("<html><b>Cell Counting Channel</b></html>");
                            m_CellCountingTip.setText("<html>Filter changed</html>");

                            m_CellCountingTip.setCellPosition(firstRow, col);
                            m_CellCountingTip.refreshLocation();
                            // 3 * 1000 ms, so the warning stays for three seconds.
                            BoxerBalloonTipTimingUtil.showTimedBalloon(m_CellCountingTip, 3 * 1000, false);
                        }
                    }
                }
            }
        }

        // Runs for every event, including those skipped above, so the dependent cards always see
        // the latest channel list.
        m_ParentInternalFrame.getAcquisitionOptionCardPanel().updateWavelengthSetupInfo(true);

        m_ParentInternalFrame.getTimeSeriesCardPanel().updateTimeSeriesFromProtocol();
        

        m_MicroscopyTable.repaint();
    }

    
    /**
     * Builds excitation-bar-emission strings, one per channel. The count comes from the spinner,
     * so it must equal the model's row count, and a null filter name appears as the text null.
     */
    public String[] getFilterPairNameList() {
        String[] filterPairNameArray = null;
        Integer numRows = Int(m_NumberOfChannelSpinner.getValue());
        filterPairNameArray = new String[numRows];
        for (int k=0; k<numRows; k++) {
            Object ex = m_MicroscopyTableModel.getValueAt(k, EXCITATION_COL_INDEX);
            Object em = m_MicroscopyTableModel.getValueAt(k, EMISSION_COL_INDEX);
            filterPairNameArray[k] = ex + " | " + em;
        }
        
        return filterPairNameArray; 
    }
    
    /**
     * private helper function to bring the number of rows of the
     * MicroscopyTableModel to the given count.
     *
     * @param rowTarget the wanted number of rows
     */
    private void _setRowCount(int rowTarget)
    {
        assert(rowTarget >= 0);
        // Adds default wavelengths at the end or removes channels from the end. Example: from 4
        // rows to 1, k runs 4, 3, 2 and removes indices 3, 2, 1; from 2 to 4, two defaults are
        // added. Each change goes through the channel actions and fires a data-changed event.
        synchronized (m_MicroscopyTableModel) {
            if (rowTarget == m_MicroscopyTableModel.getRowCount())
                return;
            if (rowTarget > m_MicroscopyTableModel.getRowCount()) {
                for (int k=m_MicroscopyTableModel.getRowCount(); k<rowTarget; k++) {
                    // new row to add.
                    m_MicroscopyTableModel.addRow(Wavelength.getDefaultWavelength());
                }
            } else {
                for (int k=m_MicroscopyTableModel.getRowCount(); k>rowTarget; k--) {
                    // remove (k-1)'th row.
                    m_MicroscopyTableModel.removeRow(k-1);

                }
            }
        }
    }


    /**
     * Returns the list's own entry for an exact, case-sensitive match, or null when the name is
     * null or not installed.
     */
    public String _findExFilterByName(String name)
    {
        String   retValue = null;

        for (String curName : m_ExList) {
            if (curName.equals(name)) {
                retValue = curName;
                break;
            }
        }
        return retValue;
    }


    /**
     * Same search over the installed emission filter names.
     */
    public String _findEmFilterByName(String name)
    {
        String     retValue = null;

        for (String curName : m_EmList) {
            if (curName.equals(name)) {
                retValue = curName;
                break;
            }
        }
        return retValue;
    }


    public void objectiveSelectionChanged(boolean shouldUseLensCalibratedZStep)
    {
        // Uses the lens selected on the objective card; -1 there means no objective yet, and the
        // overload then does nothing.
        int selectedLensId = m_ParentInternalFrame.getObjectiveCardPanel().getSelectedLensId();
        objectiveSelectionChanged(shouldUseLensCalibratedZStep, selectedLensId);
    }

    /**
     * Applies a new objective to lens-dependent values. Advanced 2D deconvolution rows take the
     * lens depth of field as Z step only when shouldUseLensCalibratedZStep is true; phase-contrast
     * and DIC rows always take a step derived from the depth of field. In confocal layouts the
     * aperture editor and renderer get the lens NA, sample pixel size and row limits, and every
     * row's aperture is re-expressed for the new lens.
     */
    public void objectiveSelectionChanged(boolean shouldUseLensCalibratedZStep, int selectedLensId)
    {
        synchronized(m_MicroscopyTableModel) {
            if (selectedLensId == -1)
                return; //  Nothing to do if the Objective combo is still empty!!!!

            ScanManager scanManager = ScanManager.getSharedInstance();
            LensIdMap lensMsgs = scanManager.getLensIdMapList().get(selectedLensId);

            // A lens with no entry in the scan manager's lens map is skipped as well.
            if (!(lensMsgs != null))
                return;

            ICScanner  scanner = ICScanner.getSharedInstance();
            ICLen  scanLens = scanner.getICLenList().getLensById(selectedLensId);


            // The table's row count comes from the model, so the loop covers every channel of the
            // protocol.
            for (int row=0; row < m_MicroscopyTable.getRowCount(); row++) {
                String imageModeStr = (String)m_MicroscopyTableModel.getValueAt(row, IMAGE_TYPE_COL_INDEX);
                if (ImageModeConfig.isMatchingAndValid(imageModeStr, ImageModeConfig.IMAGE_TYPE_ADV_2DD)) {
                    // Update the 'ZStep' cell according to the new Lens setting.

                    String selectedEx = (String)m_MicroscopyTableModel.getValueAt(row, EXCITATION_COL_INDEX);
                    String selectedEm = (String)m_MicroscopyTableModel.getValueAt(row, EMISSION_COL_INDEX);

                    DefinedWavelengthBase wavelength = _findMatchingUserDefinedWavelength(selectedEx);
                    String exFilterName = null;
                    String emFilterName = null;

                    if (wavelength != null) {
                        exFilterName = wavelength.getExFilterName();
                        emFilterName = wavelength.getEmFilterName();
                    }

                    if (shouldUseLensCalibratedZStep) {
                        _setZValue(scanLens.getDepthOfField_um(), row, Z_STEP_COL_INDEX);
                    }
                } else if (ImageModeConfig.isMatchingAndValid(imageModeStr, ImageModeConfig.IMAGE_TYPE_PHASE_CONTRAST) ||
                        ImageModeConfig.isMatchingAndValid(imageModeStr, ImageModeConfig.IMAGE_TYPE_DIC)) {
                    _setZValue(PhaseContrastDIC.getIatiaZStepSize_um(scanLens.getDepthOfField_um()), row, Z_STEP_COL_INDEX);
                }
            }

            if (APERTURE_COL_INDEX != -1) {

                // We need to update the aperture column based on the new available range of values.
                // Start by updating the values of the fields of the editor:
                m_ApertureEditor.setNA(scanLens.getNA());
                // Pixel size at the sample is the camera pixel size divided by magnification, for
                // example 6.5 um / 20 = 0.325 um.
                m_ApertureEditor.setPixelSize(scanner.getCamera().getCCDPixelSizeX_um() / scanLens.getMagnification());
                m_ApertureEditor.setMinRows(lensMsgs.getLineConfocalRowsMin());
                m_ApertureEditor.setMaxRows(lensMsgs.getLineConfocalRowsMax());

                // Update the values of the fields of the renderer:
                m_ApertureRenderer.setNA(scanLens.getNA());
                m_ApertureRenderer.setPixelSize(scanner.getCamera().getCCDPixelSizeX_um() / scanLens.getMagnification());
                m_ApertureRenderer.setMinRows(lensMsgs.getLineConfocalRowsMin());
                m_ApertureRenderer.setMaxRows(lensMsgs.getLineConfocalRowsMax());

                // Update the value of each row in the model according to the min/max value of the new available range difference
                for (int row=0; row < m_MicroscopyTable.getRowCount(); row++) {
                    // Each aperture is converted to detector rows for the new lens, clamped to the
                    // lens row limits and converted back to Airy units. Example: a value needing
                    // 40 rows on a lens limited to 31 is stored as the Airy value for 31 rows. A
                    // result of -1 leaves the cell unchanged.
                    int rows = ApertureSpinner.getRowsValue(ICFilterWheel.getFilterWavelength_nm((String)m_MicroscopyTableModel.getValueAt(row, EXCITATION_COL_INDEX), true), scanLens.getNA(), scanner.getCamera().getCCDPixelSizeX_um() / scanLens.getMagnification(), Dbl(m_MicroscopyTableModel.getValueAt(row, APERTURE_COL_INDEX)).doubleValue());
                    if (rows < lensMsgs.getLineConfocalRowsMin())
                        rows = lensMsgs.getLineConfocalRowsMin();
                    else if (rows > lensMsgs.getLineConfocalRowsMax())
                        rows = lensMsgs.getLineConfocalRowsMax();

                    // When the clamped row count equals the configured open-aperture row count,
                    // the conversion is skipped and 3.0 is written.
                    Double airyDisk = 3.0;

                    // If diameter in rows is the same as the one marking the open aperture, don't bother converting to aperture
                    if (rows != (BoxerConfigEngine.getSharedInstance().getAppConfig()).getOpenApertureNumRows())
                        airyDisk = ApertureSpinner.getAiryDisk(ICFilterWheel.getFilterWavelength_nm((String)m_MicroscopyTableModel.getValueAt(row, EXCITATION_COL_INDEX), true), scanLens.getNA(), scanner.getCamera().getCCDPixelSizeX_um() / scanLens.getMagnification(), rows);

                    if (airyDisk.doubleValue() != -1.0)
                        m_MicroscopyTable.setValueAt(airyDisk, row, APERTURE_COL_INDEX);
                }
            }

        }

    }

    /**
     * Builds the underlined HTML label for the Parameters cell by image mode: the slice count for
     * 3D, 3D deconvolution and maximum intensity, the formatted section for 2.5-D, the frame
     * average for the 2-D modes, and the DOF factor with one decimal for flat phase. Other modes
     * give a single space. Example: 3D with 15 slices shows Z Slices: 15. A ParseException from
     * the section formatter leaves the single space.
     */
    public static String formatImgParamsString(String imgMode, Integer zSlices, Double zStep, Double zSection, Integer frameIntegration, Integer frameAvg, Double dofFactor) {
        String imgParamsStr = " ";
        try {
            if (ImageModeConfig.isMatchingAndValid(imgMode, ImageModeConfig.IMAGE_TYPE_3D) || 
                    ImageModeConfig.isMatchingAndValid(imgMode, ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION) ||
                    ImageModeConfig.isMatchingAndValid(imgMode, ImageModeConfig.IMAGE_TYPE_MAX_INTENSITY)) {
                imgParamsStr = String.format("<HTML><p style=\"text-decoration:underline\">Z Slices: %d</B></HTML>", zSlices);
            } else if (ImageModeConfig.isMatchingAndValid(imgMode, ImageModeConfig.IMAGE_TYPE_2_AND_HALF_D)) {
                imgParamsStr = String.format("<HTML><p style=\"text-decoration:underline\">Section: %s</B></HTML>", ProtocolFormatters.ZSectionFormatter.valueToString(zSection));
            } else if (ImageModeConfig.isMatchingAndValid(imgMode, ImageModeConfig.IMAGE_TYPE_2D) || 
                       ImageModeConfig.isMatchingAndValid(imgMode, ImageModeConfig.IMAGE_TYPE_2D_PSF_DECON) || 
                       ImageModeConfig.isMatchingAndValid(imgMode, ImageModeConfig.IMAGE_TYPE_2D_REFL_DECON)) {
                imgParamsStr = String.format("<HTML><p style=\"text-decoration:underline\">Frame Avg: %d</B></HTML>", frameAvg);
            } else if (ImageModeConfig.isMatchingAndValid(imgMode, ImageModeConfig.IMAGE_TYPE_FLAT_PHASE)) {
                imgParamsStr = String.format("<HTML><p style=\"text-decoration:underline\">DOF Factor: %.1f</B></HTML>", dofFactor);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        return imgParamsStr;
    }
    
    /**
     * Acts only once the main window is ready and for the current protocol: it clears the
     * acquisition-option card, re-checks flat-field files, refreshes the flat-field window and
     * reloads this card.
     */
    @Override
    public void evtCrtProtocol(CrtProtocolEvent event) {
        if(BoxerAppWindow.isReady()) {
            if(event.isFromCurrentProtocol()) {
                if(m_IsListening) {
                    BoxerAppWindow.getProtocolEditorWizardUI().getAcquisitionOptionCardPanel().clear();
                    m_MainFrame.getFlatFieldCalibrationManager().checkExistingFFCFileStatus();
                    m_MainFrame.getFlatFieldCorrectionInternalFrame().refresh();
                    updateGuiInfoFromProtocol();
                }
            }
        }
    }
    
    /**
     * An image-size change can change which flat-field files apply, so the files are re-checked
     * and the status column repainted.
     */
    @Override
    public void evtPclCameraRoi(PclCameraRoiEvent event) {
        // Only react to events from the current protocol
        if(event.isFromCurrentProtocol()) {
            if(m_IsListening) {
                m_MainFrame.getFlatFieldCalibrationManager().checkExistingFFCFileStatus();
                m_MicroscopyTable.repaint();
                m_MainFrame.getFlatFieldCorrectionInternalFrame().refresh();
            }
        }
    }
    
    /**
     * A polychroic change is handled in the same way as an image-size change.
     */
    @Override
    public void evtPclPolychroic(PclPolychroicEvent event) {
        if(event.isFromCurrentProtocol()) {
            if(m_IsListening) {
                m_MainFrame.getFlatFieldCalibrationManager().checkExistingFFCFileStatus();
                m_MicroscopyTable.repaint();
                m_MainFrame.getFlatFieldCorrectionInternalFrame().refresh();
            }
        }
    }

    /**
     * The guard also absorbs the event this panel sends from setValueAt, since listening is off
     * while that is sent. Any active editor is stopped before the data-changed refresh so its
     * value is committed first; listening stays off meanwhile, so events raised by that commit are
     * ignored.
     */
    @Override
    public void evtPclChannelModified(PclChannelModifiedEvent event) {
        if(!event.isFromCurrentProtocol()) {
            return;
        }
        if(!m_IsListening) {
            return;
        }
        try {
            m_IsListening = false;
            if(m_MicroscopyTable.getCellEditor() != null) {
                m_MicroscopyTable.getCellEditor().stopCellEditing();
            }
            if(event.isFromCurrentProtocol()) {
                m_MicroscopyTableModel.channelsChange();
            }
        } finally {
            m_IsListening = true;
        }
    }
    
    /**
     * Like evtPclChannelModified, but it also sets the spinner to the new channel count with its
     * change listener detached, so the spinner does not add or remove channels in response.
     */
    @Override
    public void evtPclChannelList(PclChannelListEvent event) {
        if(!event.isFromCurrentProtocol()) {
            return;
        }
        if(!m_IsListening) {
            return;
        }
        try {
            m_IsListening = false;
            if(m_MicroscopyTable.getCellEditor() != null) {
                m_MicroscopyTable.getCellEditor().stopCellEditing();
            }
            m_NumberOfChannelSpinner.removeChangeListener(m_NumberOfChannelChangeListener);
            m_NumberOfChannelSpinner.setValue(event.getChannels().size());
            m_NumberOfChannelSpinner.addChangeListener(m_NumberOfChannelChangeListener);
        
            if(event.isFromCurrentProtocol()) {
                m_MicroscopyTableModel.channelsChange();
            }
        } finally {
            m_IsListening = true;
        }
    }

	/**
	 * evtPclLink3D
	 * 
	 * called when a Link3D event is received
	 */
	public void evtPclLink3D(PclLink3DEvent a_Event)
	{
		// flag intra-panel listening
		m_IsListening = false;
		
		// Listening is off for the whole handler. For a linked event, the event's
		// ZDimensionParameters take start position 0 and the feeder wavelength's start index,
		// slice count and step; without a feeder they take start index -1, 3 slices and the
		// default step. updateLink3DParameters then pushes them to the 3D rows. An unlinked event
		// only unticks the box.
		if( a_Event.isFromCurrentProtocol())
		{
			AcquisitionProtocol protocol = a_Event.getProtocol();
			if( protocol != null)
			{
				ZDimensionParameters zDimensionParameters = a_Event.getZDimensionParameters();
				m_Link3DParametersCheckBox.setSelected( zDimensionParameters.isLinked());
				if( zDimensionParameters.isLinked())
				{
					// if 3D, find feeder wavelength and set the values of the zDimensionParameters object accordingly
					Wavelength feederWavelength = _findFeederWavelength( protocol);
					if( feederWavelength != null )
					{
						// make sure zDimensionParameters is updated
						zDimensionParameters.setStarting_position( 0.0);
						zDimensionParameters.setStart_index( feederWavelength.getZ_start_index());
						zDimensionParameters.setNumber_of_slices( feederWavelength.getNumZ_steps());
						zDimensionParameters.setStep_um( feederWavelength.getZ_step_um());
					}
					else
					{
						// no feeder wavelength: use defaults
						zDimensionParameters.setStarting_position( 0.0);
						zDimensionParameters.setStart_index( -1);
						zDimensionParameters.setNumber_of_slices( 3);
						zDimensionParameters.setStep_um( Wavelength.getDefaultZStep_um());
						Debug.info( "There is no 3D wavelength to set Z dimension parameters...using defaults");
					}
					// push the settings back to the GUI
					updateLink3DParameters( protocol);
				}
			}
		}
		
		// undo flagging of intra-panel listening
		m_IsListening = true;
	}
	
	/**
	 * Update fields affected by user modification. Specifically, flat field correction and chromatic
	 * registration.
	 */
	public void retrieveProtocolInfoFromGui()
	{
		// Also called from the Link 3D check box handler before relinking.
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		// With no current protocol or no camera, the checkbox states are not stored.
		if (protocol != null && protocol.getCamera() != null) {
			protocol.getCamera().setUse_ffc( m_SaveFlatFieldCorrectionCheckBox.isSelected() );
			protocol.getCamera().setApply_ffc( m_ApplyFlatFieldCorrectionCheckBox.isSelected() );
			protocol.getCamera().setApply_Chromatic_Correction( m_ApplyChromaticRegistrationCheckBox.isSelected());
		}
	}
	
	public Boolean isUILocked()
	{
		return m_IsUILocked;
	}

    //=================================================
    //
    // IApertureSpinnerTableSupport Implementation
    ///////////////////////////////////////////////////
	public Boolean isOpenAperture( int a_RowIndex)
    { 
		 // Part of IApertureSpinnerTableSupport, called by the aperture editor and renderer. It
		 // needs the Open Aper. column, which exists in every layout that has the aperture column.
		 return (Boolean) m_MicroscopyTableModel.getValueAt( a_RowIndex, OPEN_APERTURE_COL_INDEX);
    }
    
    public Boolean isEdgeConfocalMode( int a_RowIndex)
    { 
    	// Without the Edge Conf. column, that is without the licence, edge-confocal mode is
    	// reported as off.
    	if( EDGE_CONFOCAL_MODE_COL_INDEX != - 1)
    	{
    		return (Boolean) m_MicroscopyTableModel.getValueAt( a_RowIndex, EDGE_CONFOCAL_MODE_COL_INDEX);
    	}
    	else
    	{
    		return false;
    	}
    }
    
	public String getExFilterName( int a_RowIndex)
    { 
		 return (String) m_MicroscopyTableModel.getValueAt( a_RowIndex, EXCITATION_COL_INDEX);
    }

	public Double getAperture( int a_RowIndex)
    { 
		 // The model value is in Airy units, derived from the stored row count for the selected
		 // lens.
		 return Dbl( m_MicroscopyTableModel.getValueAt( a_RowIndex, APERTURE_COL_INDEX));
    }

    public int getSelectedRow()
    {
    	return m_MicroscopyTable.getSelectedRow(); 
    }

	public void setAperture( int a_RowIndex, Double a_ApertureValue)
    { 
		// Goes through setValueAt, so the Airy value is converted to rows and a channel-modified
		// event is sent when the rows change.
		m_MicroscopyTableModel.setValueAt( a_ApertureValue, a_RowIndex, APERTURE_COL_INDEX);
    }
	
	/**
	 * Image-mode editor with a 150 px popup. It listens to its own selection and applies the
	 * chosen mode at once, validating it and adjusting the row's Z values.
	 */
	private class ImageTypeCellEditor extends ComboBoxTableCellEditor implements ActionListener
	{
		public ImageTypeCellEditor()
		{
			super(new ImageTypeComboBoxModel());

			this.setPopupMenuWidth(150);
			
			addActionListener(this);
		}

		/**
		 * A null choice becomes 2-D. A Brightfield-only mode needs a Brightfield excitation,
		 * directly or through a defined wavelength, and 3D or advanced 2D deconvolution is refused
		 * when the review scan uses analysis. A refused mode rolls the editor and renderer back to
		 * the old value and shows a status message. An accepted mode is written, lens-based Z
		 * steps are set when an objective is chosen, and the slice count is adjusted. Exposure is
		 * clamped last in either case.
		 */
		@Override
        public void actionPerformed( ActionEvent ae )
        {
			 String imageMode = (String)this.getCellEditorValue();
        	 int selectedRow = m_MicroscopyTable.getSelectedRow();
        	 
        	 // Easily backtrack to previous value...
        	 String oldValue = (String) m_MicroscopyTableModel.getValueAt(selectedRow, IMAGE_TYPE_COL_INDEX);
        	 
        	 // Whether the new value may be set in the Microscopy table
        	 boolean isValid = true;
        	 
        	 // Verify for the default value
        	 if (imageMode == null){
        		 m_MicroscopyTable.setValueAt(ImageModeConfig.getImageTypeNameByIndex(ImageModeConfig.IMAGE_TYPE_2D), 
        				 selectedRow, IMAGE_TYPE_COL_INDEX);
        	 } else{
        		 
        		 // Verify if user-input is valid or not
        		 // Brightfield Imaging modes
        		 if ( ImageModeConfig.isBrightFieldImagingMode(imageMode)){
        			 // Maybe excitation wavelength is not visualized in Microscopy panel 
        			 String excitationName = (String) m_MicroscopyTableModel.getValueAt(selectedRow, EXCITATION_COL_INDEX);
        			 // A null excitation, or one named Brightfield, passes. Any other name passes
        			 // only if its defined wavelength uses the Brightfield excitation filter.
        			 if (excitationName != null && !excitationName.equals("Brightfield")){
        				 DefinedWavelengthBase dWavelength = _findMatchingUserDefinedWavelength( excitationName);
        				 if (dWavelength == null || !dWavelength.getExFilterName().equals("Brightfield") ){
        					 // Rollback
        					 m_ImageTypeCellRenderer.setSelectedItem(oldValue);
        					 setSelectedItem(oldValue);
        					 String destination = imageMode +  " imaging only works with Brightfield illumination";
        					 m_MainFrame.displayStatus("Invalid imaging mode", destination);
        					 isValid = false;
        				 }
        			 }        				 
        		 }
        		 
        		 boolean is3DDeconvolutionImageMode = ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION);
        		 
        		 boolean isAdvanced2DDeconvolutionImageMode = ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_ADV_2DD);
        		 
        		 // Maybe scan analysis is ticked??
        		 if ( (is3DDeconvolutionImageMode || isAdvanced2DDeconvolutionImageMode) 
        				 && ProtocolConfig.getCurrentProtocol().getReviewScanProtocol().isUseScanAnalysis() ){
        			 // Rollback
					 m_ImageTypeCellRenderer.setSelectedItem(oldValue);
					 setSelectedItem(oldValue);
					 m_MainFrame.displayStatus("Invalid imaging mode", "Advanced 2D and 3D Deconvolution are not allowed with analysis");
					 isValid = false;
				 }
        		 
        		 if (isValid){
        			 // Now set this imaging mode in m_MicroscopyTable
            		 m_MicroscopyTable.setValueAt(imageMode, selectedRow, IMAGE_TYPE_COL_INDEX);
            		 // Z steps depend on the objective, so with no lens selected (-1) or no lens
            		 // map entry they are left alone.
            		 int objectiveId = m_ParentInternalFrame.getObjectiveCardPanel().getSelectedLensId();
            		 if( objectiveId != -1)
            		 {
            			 LensIdMap lensIdMap = ScanManager.getSharedInstance().getLensIdMapList().get( objectiveId);
            			 if( lensIdMap != null)
            			 {
                			// Send the Z step information to the appropriate location
                 			 ICLen objective = ICScanner.getSharedInstance().getICLenList().getLensById( objectiveId);
                			 String imageModeString = (String) m_MicroscopyTableModel.getValueAt( selectedRow, IMAGE_TYPE_COL_INDEX);
                			 
                 			 // 2D Advanced Deconvolution?
                  			if (ImageModeConfig.isMatchingAndValid(imageModeString, ImageModeConfig.IMAGE_TYPE_ADV_2DD)){
            					String filterCubeName = (String) m_MicroscopyTableModel.getValueAt( selectedRow, EXCITATION_COL_INDEX);
            					String secondaryEmFilter = (String) m_MicroscopyTableModel.getValueAt( selectedRow, EMISSION_COL_INDEX);            				
            					
            					DefinedWavelengthBase m_Temp_DefinedWavelength = _findMatchingUserDefinedWavelength(filterCubeName);
            				    String primaryExFilter = "";
            				    String primaryEmFilter = "";
            				    if( m_Temp_DefinedWavelength != null)
            				    {
            				    	primaryExFilter = m_Temp_DefinedWavelength.getExFilterName();
            				    	primaryEmFilter = m_Temp_DefinedWavelength.getEmFilterName();
            				    }

            					// Advanced 2D deconvolution steps by the lens depth of field.
            					double zStepSize_um = objective.getDepthOfField_um();
            					_setZValue(zStepSize_um, selectedRow, Z_STEP_COL_INDEX);
                			 }
                			 else
                			 {
                    			 // Phase Contrast Imaging?
                    			if (ImageModeConfig.isMatchingAndValid(imageModeString, ImageModeConfig.IMAGE_TYPE_PHASE_CONTRAST) ||
                    				ImageModeConfig.isMatchingAndValid(imageModeString, ImageModeConfig.IMAGE_TYPE_DIC)){
                    				double depth_of_field = objective.getDepthOfField_um();
                    				// Phase contrast and DIC use a step that PhaseContrastDIC
                    				// derives from the depth of field.
                    				double zStepSize_um = PhaseContrastDIC.getIatiaZStepSize_um( depth_of_field); 
                    				_setZValue(zStepSize_um, selectedRow, Z_STEP_COL_INDEX);                    				
                    			}
                    			else if (ImageModeConfig.isMatchingAndValid(imageModeString, ImageModeConfig.IMAGE_TYPE_2D) ||
                    					 ImageModeConfig.isMatchingAndValid(imageModeString, ImageModeConfig.IMAGE_TYPE_2D_PSF_DECON) ||
                    					 ImageModeConfig.isMatchingAndValid(imageModeString, ImageModeConfig.IMAGE_TYPE_2D_REFL_DECON) ||
                    					 ImageModeConfig.isMatchingAndValid(imageModeString, ImageModeConfig.IMAGE_TYPE_2_AND_HALF_D)){
                    				// Set Z step value to 0, potentially changing Z-Section, m_Link3DParameters...!
                    				// The non-linked Z spacing is set to 0.0
                    				m_IsNotifying = false;
                    				// The step is written silently; the section write that follows
                    				// sends the single event.
                    				_setZValue(0.0, selectedRow, Z_STEP_COL_INDEX);
                    				m_IsNotifying = true;
                    				_setZValue(0.0, selectedRow, Z_SECTION_COL_INDEX);
                    			}
                			 }
                 		}
        			 }

        			 // Changing to a mode with a fixed number of 3 Z slices?
        			 if (ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_DIC) ||
        					 ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_PHASE_CONTRAST) ||
        					 ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_ADV_2DD))
        			 {
        				 // These three modes always use exactly 3 slices.
        				 _setZValue(3, selectedRow, Z_SLICES_COL_INDEX);
        			 }
        			 // Changing to one of the 3D imaging mode?
        			 else if (ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_3D) || 
        					 ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION) ||
        					 ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_MAX_INTENSITY)) 
        			 {
        				// Ensure at least 3 Z slices
        	            Object obj = _getZValue(selectedRow, Z_SLICES_COL_INDEX);
        				int nz_step_value = Int(obj);
        				
        				// Example: switching to 3D with 1 slice gives 3 slices and start index 1;
        				// a row that already has 7 slices keeps them and its start index.
        				if (nz_step_value < 3){
                        	m_IsNotifying = false;
                        	_setZValue( 3, selectedRow, Z_SLICES_COL_INDEX);
        					m_IsNotifying = true;
        					_setZValue( 1, selectedRow, Z_START_COL_INDEX);
        				}
        			
        				double zStepSize = Dbl( _getZValue( selectedRow, Z_STEP_COL_INDEX));
        					
            			if (zStepSize == 0){
            				Debug.info("Warning: the Z step size is zero.");
            			}
            			
						// Changing the image type affects the current feeder wavelength
						// update the link 3D parameters...
						if( m_Link3DParametersCheckBox.isSelected())
						{
							updateLink3DParameters( ProtocolConfig.getCurrentProtocol());
						}
               		 }
        			 else
        			 {
        				 // Changing to one of the fixed-z imaging modes?
            			 // Set Z slices value to 1
        				int nz_step_value = 1;
        				
                        // Fixed-Z modes get 1 slice starting at index 0; only the start-index
                        // write notifies.
                        int startingSection = 0;
                        
    					m_IsNotifying = false;
    					// force setting Z slices value to 1 with Z start set to 0
						_setZValue(nz_step_value, selectedRow, Z_SLICES_COL_INDEX);
    					m_IsNotifying = true;
    					_setZValue(startingSection, selectedRow, Z_START_COL_INDEX);
            		}
        		 }
        	 }

			// Limit exposure value to the valid range
			Wavelength wavelength = ProtocolConfig.getCurrentProtocol().getWavelengths().get( selectedRow);
			// validateExposure returns the exposure allowed for the row's current settings, and
			// only a changed value is written back. This runs even when the mode was refused.
			Double newExposure = wavelength.validateExposure( Double.valueOf( wavelength.getExposure_sec()));
			if( newExposure != wavelength.getExposure_sec())
			{
				// clamp exposure value
				m_MicroscopyTable.setValueAt(newExposure, selectedRow, EXPOSURE_COL_INDEX);
			}
        }
	}


	/**
	 * Table model that stores nothing: rows are the current protocol's wavelengths in order, and
	 * columns are m_TableColumnNames. Cell access dispatches on the static column indices, and the
	 * button columns read as null. Row additions and removals go through AddChannelAction and
	 * RemoveChannelAction, each followed by a full refresh.
	 */
	@SuppressWarnings("serial")
	class MicroscopyTableModel extends AbstractTableModel implements Reorderable
	{
		public MicroscopyTableModel()
		{
		}

		/**
		 * Called by the EventNotifier handlers after channels change elsewhere. It fires a full
		 * data-changed event, which tableChanged receives with the ALL_COLUMNS column.
		 */
		public void channelsChange()
		{
			fireTableDataChanged();
		}

		@Override
		public int getRowCount()
		{
			// With no current protocol the table reads as empty.
			AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol(true);

			if (null == protocol)
				return 0;

			ArrayList<Wavelength> wavelengthList = protocol.getWavelengths();
			if (null != wavelengthList)
				return wavelengthList.size();
			else
				return 0;
		}

		/**
		 * Only shrinks the table: channels from the end down to numRows are removed through
		 * RemoveChannelAction, and a larger numRows changes nothing. Example: 5 rows and numRows 3
		 * remove indices 4 and 3.
		 */
		public void setRowCount(int numRows)
		{
			ArrayList<Wavelength> wavelengthList = ProtocolConfig.getCurrentProtocol(true).getWavelengths();

			// Delete existing rows
			for (int i = wavelengthList.size()-1; i >= numRows; --i)
			{
				RemoveChannelAction.exec(wavelengthList.get(i));
			}
			fireTableDataChanged();			
		}

		@Override
		public String getColumnName(int column)
		{
			return m_TableColumnNames[column];
		}

		@Override
		public int getColumnCount()
		{
			return m_TableColumnNames.length;
		}

		public void addRow(Wavelength wavelengthToCopy)
		{
			// Passes the given wavelength to AddChannelAction as the template for the new channel,
			// then refreshes the whole table.
			AddChannelAction.exec(null, wavelengthToCopy, false);
			fireTableDataChanged();
		}

		public void removeRow(int row)
		{
			RemoveChannelAction.exec(ProtocolConfig.getCurrentProtocol(true).getWavelengths().get(row));
			fireTableDataChanged();
		}

		/**
		 * Maps a column index to a Wavelength getter. Aperture is stored as detector rows and
		 * converted to Airy units for the selected lens on every read. Parameters returns a new
		 * ZInfoTableObject each call. The row index must lie inside the wavelength list.
		 */
		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			Object retVal = null;

			ArrayList<Wavelength> wavelengths = ProtocolConfig.getCurrentProtocol(true).getWavelengths();
			assert(rowIndex < wavelengths.size());
			Wavelength row = wavelengths.get(rowIndex);
			if (columnIndex == LABEL_COL_INDEX)
			{
				retVal = (row.getLabel_Em());   
			}
			else if (columnIndex == EXCITATION_COL_INDEX)
			{
				retVal = (row.getExFilterName());
			}
			else if (columnIndex == EMISSION_COL_INDEX)
			{
        		retVal = row.getEmFilterName();
			}
			else if (columnIndex == TARGET_COL_INDEX)
			{
        		retVal = row.getTargetType();
			}
			else if (columnIndex == IMAGE_TYPE_COL_INDEX)
			{
				retVal = row.getImageModeName();
			}
			else if (columnIndex == OPEN_APERTURE_COL_INDEX)
			{
				retVal = row.getOpenAperture();
			}
			else if (columnIndex == EDGE_CONFOCAL_MODE_COL_INDEX)
			{
				retVal = row.getEdgeConfocalMode();
			}

			else if (columnIndex == EXPOSURE_COL_INDEX)
			{
				retVal = row.getExposure_sec();
			}
			else if (columnIndex == LASER_POWER_COL_INDEX)
			{
				retVal = row.getLaser_power_pct();
			}
			else if (columnIndex == APERTURE_COL_INDEX)
			{
        		String ex_filter_name = row.getExFilterName();

        		// The conversion depends on the currently selected lens. A negative result means
        		// the rows could not be expressed in Airy units, and it is logged.
        		int lens_id = m_ParentInternalFrame.getObjectiveCardPanel().getSelectedLensId();
        		int rows = row.getAperture_rows();
    			retVal = ApertureSpinner.rowsToAperture(ex_filter_name, lens_id, rows);
    			if ((Double)retVal < 0.0)
    			{
    				Debug.info(String.format("Invalid aperture setting. EX=%s, LensID=%d, rows=%d, AU=%.3f",ex_filter_name,lens_id,rows,retVal));
    			}
			}
			else if (columnIndex == Z_INFO_COL_INDEX)
			{
				ZInfoTableObject zinfo = new ZInfoTableObject();
				zinfo.zSection=row.getZ_section_um();
				zinfo.zSlices=row.getNumZ_steps();
				zinfo.zStep=row.getZ_step_um();
				zinfo.zStartIndex=row.getZ_start_index();
				zinfo.frameAvg = row.getFramesToAvg();
				zinfo.dof_factor = row.getDOF_Factor();
				retVal = zinfo;
			}
			else if (columnIndex == FFC_STATUS_COL_INDEX)
			{
				// Placeholder - no FFC status per wavelength
			}

			return retVal;
		}

		/**
		 * Writes one cell into the current protocol's wavelength; rows past the end are ignored. A
		 * value equal to the current one (same object, or equals) changes nothing and sends no
		 * event, but the cell-updated event still fires, so tableChanged runs for every call.
		 */
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol(true);
			if (rowIndex >= currentProtocol.getWavelengths().size())
			{
				return;
			}

			PclChannelModifiedEvent.Reason reason = PclChannelModifiedEvent.Reason.UNSPECIFIED;

			if (	(getValueAt(rowIndex, columnIndex) != aValue) &&
					(   (getValueAt(rowIndex, columnIndex) == null)
						||
						!(getValueAt(rowIndex, columnIndex).equals(aValue))
					)
				)
			{
				Wavelength row = currentProtocol.getWavelengths().get(rowIndex);

				if (columnIndex == LABEL_COL_INDEX)
				{
					if (!row.getLabel_Em().equals(aValue))
					{
						row.setLabel((String)aValue);
					}
				}
				else if (columnIndex == EXCITATION_COL_INDEX)
				{
					String ex_filter_name = (String) aValue;
					if (ex_filter_name != null)
					{
						DefinedWavelengthBase iFilterSetItem = _findMatchingUserDefinedWavelength(ex_filter_name);
						// Choosing a defined wavelength's excitation filter turns the row into
						// that defined channel: the custom label is cleared, and the name, both
						// filters with their wavelengths and the polychroic are copied, with
						// user_defined set.
						if (iFilterSetItem != null)
						{
							// We're setting the excitation filter to a predefined channel; clear custom label
							row.setLabel("");
							
							row.setName(iFilterSetItem.getName());
							row.setExFilterName(iFilterSetItem.getExFilterName());
							double exfilt_nm = ICFilterWheel.getFilterWavelength_nm(iFilterSetItem.getExFilterName(),true);
							row.setExFilterWavelength_nm(exfilt_nm);
							
							row.setEmFilterName(iFilterSetItem.getEmFilterName());
							double em_filt = ICFilterWheel.getFilterWavelength_nm(iFilterSetItem.getEmFilterName(),false);
							row.setEmFilterWavelength_nm(em_filt);
							if(iFilterSetItem.getSelectedPolychroic() == null)
							{
								row.setWave_polychroic(null);
							}
							else
							{
								// The new Polychroic is created for the row's protocol owner from
								// the definition's selected polychroic.
								Polychroic poly = new Polychroic(row.getProtocolMemberOwner(), iFilterSetItem.getSelectedPolychroic(), null);
								row.setWave_polychroic(poly);
							}
							row.setUser_defined(true);
						}
						else
						{
							// A plain filter detaches the row from any defined channel: name and
							// polychroic are cleared, user_defined becomes false, and the emission
							// is kept. If the row had a name, has no custom label, and its filters
							// no longer match that definition, the label becomes the old name plus
							// an asterisk, e.g. Green becomes Green*.
							String oldWavelengthName = row.getName();
							row.setExFilterName(ex_filter_name);
							double exfilt_nm = ICFilterWheel.getFilterWavelength_nm(ex_filter_name,true);
							row.setExFilterWavelength_nm(exfilt_nm);
							row.setName(null);
							row.setUser_defined(false);
							row.setWave_polychroic(null);
							
							// Manual changes to Ex or Em add the "*" suffix to the label
							if(((row.getLabel(false) == null || row.getLabel(false).isEmpty()) && oldWavelengthName != null))
							{
								DefinedWavelengthBase userDefinedWavelength = BoxerConfigEngine.getSharedInstance().getDefinedWavelengthConfigInfo().getDefinedWavelengthByName(oldWavelengthName);
								if (userDefinedWavelength != null && 
										(	!(ex_filter_name.equals(userDefinedWavelength.getExFilterName())) ||
												!(row.getEmFilterName().equals(userDefinedWavelength.getEmFilterName()))
												)
										)
								{
									row.setLabel(oldWavelengthName + "*");
								}
								m_MicroscopyTable.repaint();
							}
						}
					}
				}
				else if (columnIndex == EMISSION_COL_INDEX)
				{
					// An emission change always detaches the row from its defined channel. Unlike
					// the excitation branch, the asterisk label is applied without comparing
					// against the definition, whenever there was a name and no custom label.
					String oldWavelengthName = row.getName();

					String emission_filter_name = (String) aValue;
					row.setEmFilterName(emission_filter_name);
					double em_filt = ICFilterWheel.getFilterWavelength_nm(emission_filter_name,false);
					row.setEmFilterWavelength_nm(em_filt);
					row.setName(null);
					row.setUser_defined(false);
					
					// Manual changes to Ex or Em add the "*" suffix to the label
					if((row.getLabel(false) == null || row.getLabel(false).isEmpty()) && oldWavelengthName != null)
					{
						String newLabel = oldWavelengthName+"*";
						row.setLabel(newLabel);
						
						m_MicroscopyTable.repaint();
					}
					
				}
				else if (columnIndex == TARGET_COL_INDEX)
				{
					if (!row.getTargetType().equals(aValue))
					{
						row.setTargetType((String) aValue);
					}
				}
				else if (columnIndex == IMAGE_TYPE_COL_INDEX)
				{
					// A new image mode can change which rows share linked Z values, so the link
					// pass runs again.
					if (!row.getImageModeName().equals(aValue))
					{
						row.setImageModeName((String) aValue);
						updateLink3DParameters(currentProtocol); 
					}
				}
				else if (columnIndex == OPEN_APERTURE_COL_INDEX)
				{
					row.setOpenAperture((boolean)(Boolean) aValue, true);
				}
				else if (columnIndex == EDGE_CONFOCAL_MODE_COL_INDEX)
				{
					row.setEdgeConfocalMode((Boolean) aValue);
					if (row.getEdgeConfocalMode())
					{
						// Edge confocal mode turns open aperture off
						row.setOpenAperture(false);
					}
				}
				else if (columnIndex == EXPOSURE_COL_INDEX)
				{
					row.setExposure_sec(Dbl(aValue));
				}
				else if (columnIndex == LASER_POWER_COL_INDEX)
				{
					// Laser power is stored as whole percent; Int truncates, so 50.7 becomes 50.
					row.setLaser_power_pct(Int(aValue));
				}	
				else if (columnIndex == APERTURE_COL_INDEX)
				{
					// Aperture edits arrive in Airy units and are stored as detector rows. Without
					// a positive excitation wavelength, or without a lens, the open-aperture row
					// count is stored. Only a row count different from the current one is saved,
					// and the event reason is then APERTURE_SETTING.
					int rows = row.getAperture_rows();
					int newRowsVal = rows;
					if (!(row.getExFilterWavelength_nm() > 0.0))
					{
						// No excitation filter wavelength: no aperture
						newRowsVal = BoxerConfigEngine.getSharedInstance().getAppConfig().getOpenApertureNumRows();
					}
					else
					{
						if (m_ParentInternalFrame.getObjectiveCardPanel().getSelectedLensId() != -1)
						{
							// A result equal to the open-aperture row count keeps the current rows
							newRowsVal = ApertureSpinner.apertureToRows(row.getOpenAperture(),row.getExFilterName(),Dbl(aValue));
							if (newRowsVal == BoxerConfigEngine.getSharedInstance().getAppConfig().getOpenApertureNumRows())
							{
								newRowsVal = rows;
							}
						}
						else
						{
							// No lens selected
							newRowsVal = BoxerConfigEngine.getSharedInstance().getAppConfig().getOpenApertureNumRows();
						}
					}

					if (newRowsVal != rows)
					{
						row.setAperture_rows(newRowsVal);
						reason = PclChannelModifiedEvent.Reason.APERTURE_SETTING;
					}
				}
				else if (columnIndex == Z_INFO_COL_INDEX)
				{
					// All six fields are copied, so callers must pass a complete object, as
					// _setZValue does.
					ZInfoTableObject zinfo  =(ZInfoTableObject)aValue;
					row.setZ_section(zinfo.zSection);
					row.setNumZ_steps(zinfo.zSlices);
					row.setZ_step_um(zinfo.zStep);
					row.setZ_start_index(zinfo.zStartIndex);
					row.setFramesToAvg(zinfo.frameAvg);
					row.setDOF_Factor(zinfo.dof_factor);
				}
				else if (columnIndex == FFC_STATUS_COL_INDEX)
				{
					// Nothing to do
				}
				
				// The event goes out with listening off, so this panel's own evtPclChannelModified
				// ignores it while other listeners receive it.
				if (m_IsNotifying)
				{
					// Ignore our own channel-modified notification
					m_IsListening = false;
					try
					{
						EventNotifier.notifyPclChannelModifiedListeners(currentProtocol, row, reason);
					}
					finally
					{
						m_IsListening = true;
					}
				}
			}
			
			fireTableCellUpdated(rowIndex, columnIndex);
			// The aperture cell's editability depends on open aperture, so that cell is refreshed
			// too.
			if (columnIndex == OPEN_APERTURE_COL_INDEX)
			{
				fireTableCellUpdated(rowIndex,APERTURE_COL_INDEX);
			}

		}

		/**
		 * Only the four confocal columns have rules here; every other cell reports editable, and
		 * its editor applies the protocol and UI locks. The four are read-only for a null or
		 * Brightfield excitation, including a defined wavelength whose excitation filter is
		 * Brightfield. Open Aper. and Edge Conf. also lock with an admin-locked protocol or a
		 * locked UI, and Aperture locks while open aperture is on.
		 */
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			boolean isEditable = true;

			if (	(columnIndex == OPEN_APERTURE_COL_INDEX) ||
					(columnIndex == APERTURE_COL_INDEX) ||
					(columnIndex == EDGE_CONFOCAL_MODE_COL_INDEX) ||
					(columnIndex == LASER_POWER_COL_INDEX)
				)
			{
				// These are only editable for non-brightfield channels.
				String exFilterName = (String)MicroscopyCardPanel.this.m_MicroscopyTableModel.getValueAt(rowIndex, MicroscopyCardPanel.EXCITATION_COL_INDEX);
				if (exFilterName == null || exFilterName.equals("Brightfield"))
				{
					isEditable = false;
				}
				else
				{
					DefinedWavelengthBase wavelength = _findMatchingUserDefinedWavelength(exFilterName);
						if (wavelength != null && wavelength.getExFilterName().equals("Brightfield"))
						{
							// Brightfield user-defined wavelengths are not editable either
							isEditable = false;
						}
				}
				if (columnIndex == OPEN_APERTURE_COL_INDEX)
				{
					// Not editable for protocol type 1 or when the UI is locked
						if ((MicroscopyCardPanel.this.m_MainFrame.getCurrentProtocolType() == IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN) ||
								m_IsUILocked)
						{
							isEditable = false;
						}
				}
				if (columnIndex == EDGE_CONFOCAL_MODE_COL_INDEX)
				{
					// Not editable for protocol type 1 or when the UI is locked
						if ((MicroscopyCardPanel.this.m_MainFrame.getCurrentProtocolType() == IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN) ||
								m_IsUILocked)
						{
							isEditable = false;
						}
				}
				if (columnIndex == APERTURE_COL_INDEX)
				{

					// Aperture is edit-disabled during open_aperture_mode
					Boolean openApertureMode =  (Boolean)MicroscopyCardPanel.this.m_MicroscopyTableModel.getValueAt(rowIndex, OPEN_APERTURE_COL_INDEX);

					// Unboxed directly; this relies on the Open Aper. column existing, which holds
					// in both layouts that have the aperture column.
					if (openApertureMode)
					{
						isEditable = false;
					}
				}
			}

			return isEditable;
		}

		/**
		 * Moves the wavelength at fromRow to insert position toRow, where toRow may equal the list
		 * size to mean after the last row, and a negative toRow means the last index. Example with
		 * A, B, C, D: moving 0 to 3 rotates A, B, C left to give B, C, A, D; moving 3 to 0 rotates
		 * all right to give D, A, B, C.
		 */
		@Override
		public void reorder(int fromRow, int toRow)
		{
			ArrayList<Wavelength> wavelengthsList = ProtocolConfig.getCurrentProtocol(true).getWavelengths();

			// Reorder operation
			if (fromRow == toRow)
				return;

			if (toRow < 0)
				toRow = wavelengthsList.size()-1;

			if ( fromRow < toRow)
				Collections.rotate(wavelengthsList.subList(fromRow, toRow), -1);
			else
				Collections.rotate(wavelengthsList.subList(toRow, fromRow+1), 1);

			// Reset channel indices
			for (int i=0;i<wavelengthsList.size();i++)
			{
				// Channel indices are renumbered to match their new list positions before the
				// channel-list event is sent with listening off.
				wavelengthsList.get(i).setIndex(i);
			}
			
			m_IsListening = false;
			try
			{							
				EventNotifier.notifyPclChannelListListeners();
			}
			finally
			{
				m_IsListening = true;
			}
		}
	}


	/**
	 * Context menu for one channel. It can reconfigure the channel as a system-defined or
	 * user-defined wavelength, insert a channel, duplicate it or remove it. The item lists come
	 * from UserDefinedWavelengthMenuItemMgr for the wavelength passed in.
	 */
	private class MicroscopyTablePopupMenu extends JPopupMenu
	{
		JMenuItem m_DeleteItem;

		/**
		 * Row the menu acts on; it is -1 until setRow is called, which must happen before the
		 * duplicate or remove items are used.
		 */
		int m_Row = -1;
		private UserDefinedWavelengthMenu m_PredefinedMenu;
		private UserDefinedWavelengthMenuItemMgr m_MenuData;
		private AbstractButton m_DuplicateItem;

		public MicroscopyTablePopupMenu(Wavelength wavelength)
		{
			m_MenuData = new UserDefinedWavelengthMenuItemMgr(wavelength);

			// "Header"
			JMenuItem mi = new JMenuItem("Configure Channel As...");
			mi.setFont(mi.getFont().deriveFont(Font.BOLD));
			add(mi);

			// "System-defined" wavelengths
			int maxIconWidth = 0;
			for (JMenuItem item : UserDefinedWavelengthMenuItemMgr.getSystemDefinedItems(m_MenuData))
			{
				this.add(item);
				Icon icon;
				if ( ((icon = item.getIcon()) != null) && (icon.getIconWidth() > maxIconWidth))
					maxIconWidth = icon.getIconWidth();
			}

			addSeparator();

			// The bold header's left margin is set to minus the widest item icon width minus 10
			// px, measured over the system-defined items added above.
			mi.setMargin(new Insets(0,-maxIconWidth-10,0,0));

			// User-Defined wavelengths
			for (JMenuItem item : UserDefinedWavelengthMenuItemMgr.getUserDefinedItems(m_MenuData))
			{
				this.add(item);
			}

			addSeparator();
			addSeparator();

			m_PredefinedMenu = new UserDefinedWavelengthMenu("Insert Channel", null);
			this.add(m_PredefinedMenu);


			m_DuplicateItem = new JMenuItem("Duplicate Channel");
			m_DuplicateItem.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					Wavelength wavelength = ProtocolConfig.getCurrentProtocol().getWavelengths().get(m_Row);
					// Duplicates by copy-constructing the wavelength and adding the copy through
					// AddChannelAction.
					AddChannelAction.exec(null, new Wavelength(wavelength, null));
				}
			});
			this.add(m_DuplicateItem);

			m_DeleteItem = new JMenuItem("Remove Channel");
			m_DeleteItem.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					RemoveChannelAction.exec(ProtocolConfig.getCurrentProtocol().getWavelengths().get(m_Row));
				}
			});
			this.add(m_DeleteItem);
		}

		/**
		 * Stores the row and points the insert submenu at that row's wavelength, refreshing its
		 * list of defined channels.
		 */
		public void setRow(int row)
		{
			this.m_Row = row;
			List<Wavelength> lst = ProtocolConfig.getCurrentProtocol().getWavelengths();
			m_PredefinedMenu.setWavelength(lst.get(m_Row));
			m_PredefinedMenu.updateDefinedChannels();
		}
	}


    // drag-and-drop handler for reordering table rows
    private class TableRowTransferHandler extends TransferHandler {

        /**
         * A JVM-local flavour carrying the dragged row index as an Integer, so the data only moves
         * within this application.
         */
        private final DataFlavor localObjectFlavor = new ActivationDataFlavor(Integer.class,
                "application/x-java-jvm-local-objectref", "Integer Row Index");
        private JTable table = null;

        public TableRowTransferHandler(JTable table) {
            this.table = table;
        }

        @Override
        protected Transferable createTransferable(JComponent component) {
            assert component == table;
            // The source is the single selected row; with no selection it is -1, and importData
            // refuses the drop.
            return new DataHandler(new Integer(table.getSelectedRow()), localObjectFlavor.getMimeType());
        }

        @Override
        public boolean canImport(TransferHandler.TransferSupport support) {
            // Drops are accepted only onto this table and only with this flavour; the cursor shows
            // move or no-drop to match.
            boolean canDrop = support.getComponent() == table && support.isDrop()
                    && support.isDataFlavorSupported(localObjectFlavor);
            table.setCursor(canDrop ? DragSource.DefaultMoveDrop : DragSource.DefaultMoveNoDrop);
            return canDrop;
        }

        @Override
        public int getSourceActions(JComponent component) {
            return TransferHandler.COPY_OR_MOVE;
        }

        @Override
        public boolean importData(TransferHandler.TransferSupport support) {
            JTable target = (JTable) support.getComponent();
            // A drop location outside 0 to the row count becomes the end of the table.
            int dropRow = ((JTable.DropLocation) support.getDropLocation()).getRow();
            int rowCount = table.getModel().getRowCount();
            if (dropRow < 0 || dropRow > rowCount) {
                dropRow = rowCount;
            }
            target.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            try {
                Integer fromRow = (Integer) support.getTransferable().getTransferData(localObjectFlavor);
                if (fromRow.intValue() == -1 || fromRow.intValue() == dropRow) {
                    return false;
                }
                ((Reorderable) table.getModel()).reorder(fromRow, dropRow);
                // the removed source row shifts the target index up by one
                if (dropRow > fromRow.intValue()) {
                    dropRow--;
                }
                // With single selection, adding the interval selects only the moved row. Example:
                // row 0 dropped at 3 ends up at index 2.
                target.getSelectionModel().addSelectionInterval(dropRow, dropRow);
                return true;
            } catch (Exception e) {
                // Any failure is printed and the drop reported as not done.
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void exportDone(JComponent component, Transferable transferable, int action) {
            if (action == TransferHandler.MOVE) {
                table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }
   

    /**
     * Renderer and editor for the Reg Status column. While Apply Chromatic Correction is ticked, a
     * row shows a check mark when the chromatic registration manager has a filter for its
     * emission, a warning icon when it has none, and a cross when the row has no emission.
     * Otherwise the cell is a blank disabled button. Clicking only ends editing, and the editor
     * value is always empty text.
     */
    private class ChromaticRegistrationButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, ActionListener {

        private ImageIcon m_CheckMarkIcon = null;
        private ImageIcon m_CrossIcon = null;
        private ImageIcon m_WarningIcon = null;

        /**
         * renderButton and editButton point at one of the prepared buttons, chosen again on each
         * paint; the initial ones are disabled blanks.
         */
        JButton renderButton;
        JButton editButton;
        String text = "";

        JButton yesRenderButton;
        JButton noRenderButton;
        JButton warnRenderButton;
        JButton emptyRenderButton;

        JButton yesEditButton;
        JButton noEditButton;
        JButton warnEditButton;
        JButton emptyEditButton;

        //Constructor
        public ChromaticRegistrationButtonColumn(JTable table, int column) {
            super();

            m_CheckMarkIcon = SimpleImageIcon.loadImageIcon("/images/checkmark.gif");
            m_CrossIcon = SimpleImageIcon.loadImageIcon("/images/cross.gif");
            m_WarningIcon = SimpleImageIcon.loadImageIcon("/images/warning.png");

            Insets margin = new Insets(0, 0, 0, 0);
            
            //render buttons
            renderButton = new JButton();

            renderButton.setText(null);
            renderButton.setIcon(null);
            renderButton.setMargin(margin);
            renderButton.setEnabled(false);

            yesRenderButton = new JButton();
            yesRenderButton.setText(null);
            yesRenderButton.setIcon(m_CheckMarkIcon);
            yesRenderButton.setMargin(margin);
            noRenderButton = new JButton();
            noRenderButton.setText(null);
            noRenderButton.setIcon(m_CrossIcon);
            noRenderButton.setMargin(margin);
            warnRenderButton = new JButton();
            warnRenderButton.setText(null);
            warnRenderButton.setIcon(m_WarningIcon);
            warnRenderButton.setMargin(margin);
            emptyRenderButton = new JButton();
            emptyRenderButton.setText(null);
            emptyRenderButton.setIcon(null);
            emptyRenderButton.setMargin(margin);
            emptyRenderButton.setEnabled(false);

           
            //edit buttons
            editButton = new JButton();

            editButton.setText(null);
            editButton.setIcon(null);
            editButton.setMargin(margin);
            editButton.setEnabled(false);
            editButton.setFocusPainted(false);
            editButton.addActionListener(this);

            yesEditButton = new JButton();
            yesEditButton.setText(null);
            yesEditButton.setIcon(m_CheckMarkIcon);
            yesEditButton.setMargin(margin);
            yesEditButton.setFocusPainted(false);
            yesEditButton.addActionListener(this);
            noEditButton = new JButton();
            noEditButton.setText(null);
            noEditButton.setIcon(m_CrossIcon);
            noEditButton.setMargin(margin);
            noEditButton.setFocusPainted(false);
            noEditButton.addActionListener(this);
            warnEditButton = new JButton();
            warnEditButton.setText(null);
            warnEditButton.setIcon(m_WarningIcon);
            warnEditButton.setMargin(margin);
            warnEditButton.setFocusPainted(false);
            warnEditButton.addActionListener(this);
            emptyEditButton = new JButton();
            emptyEditButton.setText(null);
            emptyEditButton.setIcon(null);
            emptyEditButton.setMargin(margin);
            emptyEditButton.setEnabled(false);
            emptyEditButton.setFocusPainted(false);
            emptyEditButton.addActionListener(this);
            

            // setup the column table
            TableColumnModel columnModel = table.getColumnModel();
            columnModel.getColumn(column).setCellRenderer(this);
            columnModel.getColumn(column).setCellEditor(this);
            // The header is blank and the width fixed at 24 px, room for the icon alone.
            columnModel.getColumn(column).setHeaderValue("");

            int width = 24;
            columnModel.getColumn(column).setPreferredWidth(width);
            columnModel.getColumn(column).setMinWidth(width);
            columnModel.getColumn(column).setMaxWidth(width);
        }//-----------------------------------------------------------------------------

        /** returns the renderer component
         * @param table the table
         * @param value the property value
         * @param isSelected true if selected
         * @param hasFocus true if has focus
         * @param row the row
         * @param column the column
         * @return The component used for drawing the cell.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            if (m_ApplyChromaticRegistrationCheckBox.isSelected()) {
                table.getModel();
                
                int objId = ProtocolConfig.getCurrentProtocol().getObjectiveLensInfo().getId();
                String polychroicName = ProtocolConfig.getCurrentProtocol().getPolychroic() == null ? null : ProtocolConfig.getCurrentProtocol().getPolychroic().getName();
                // The lookup key is the objective id plus the protocol polychroic name, which is
                // null when the protocol has none.
                final ChromaticRegistrationManagerKey ffcMgrKey = new ChromaticRegistrationManagerKey(objId, polychroicName);
                String emission = (String)m_MicroscopyTableModel.getValueAt(row, EMISSION_COL_INDEX);
                if (emission != null) {
                    if (m_MainFrame.getChromaticRegistrationManager().getFilter(ffcMgrKey, "", emission) != null) {
                        // The renderer updates the edit button too, and
                        // getTableCellEditorComponent recomputes it from the same rules when
                        // editing starts.
                        renderButton = yesRenderButton;
                        editButton = yesEditButton;
                    }
                    else {
                        renderButton = warnRenderButton;
                        editButton = warnEditButton;
                    }
                }
                else {
                    renderButton = noRenderButton;
                    editButton = noEditButton;
                }    
            }
            else {
                renderButton = emptyRenderButton;
                editButton = emptyEditButton;
            }
            return renderButton;
        }//-----------------------------------------------------------------------------

        /** returns the editor component
         * @param table the table
         * @param value the property value
         * @param isSelected true if selected
         * @param row the row
         * @param column the column
         * @return The component used for drawing the cell.
         */
        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column) {
            if (m_ApplyChromaticRegistrationCheckBox.isSelected()) {
                table.getModel();
                int objId = ProtocolConfig.getCurrentProtocol().getObjectiveLensInfo().getId();
                String polychroicName = ProtocolConfig.getCurrentProtocol().getPolychroic() == null ? null : ProtocolConfig.getCurrentProtocol().getPolychroic().getName();
                final ChromaticRegistrationManagerKey ffcMgrKey = new ChromaticRegistrationManagerKey(objId, polychroicName);
                String emission = (String)m_MicroscopyTableModel.getValueAt(row, EMISSION_COL_INDEX);
                if (emission != null) {
                    if (m_MainFrame.getChromaticRegistrationManager().getFilter(ffcMgrKey, "", emission) != null) {
                        editButton = yesEditButton;
                    }
                    else {
                        editButton = warnEditButton;
                    }
                }
                else {
                    editButton = noEditButton;
                }
            }
            else {
                editButton = emptyEditButton;
            }
            return editButton;
        }//-----------------------------------------------------------------------------

        /** overrides the getCellEditorValue method to return the text of the
         * button
         * @return The text of the button.
         */
        public Object getCellEditorValue() {
            return text;
        }//-----------------------------------------------------------------------------

        /** fires the editing stopped event
         * @param e the action event.
         */
        public void actionPerformed(ActionEvent e) {
            // Any click on an edit button only ends editing.
            fireEditingStopped();
        }//-----------------------------------------------------------------------------

        /** fires the editing stopped event
         */
        public void fireEditingStoppedFromOutside() {
            // Called by the table's mouse listener to end editing from outside the editor.
            fireEditingStopped();
        }//-----------------------------------------------------------------------------

    }////////////////////////////////////////////////////////////////////////////////


    /**
     * Renderer and editor for the FFC Status column. While either flat-field box is ticked, a row
     * shows a cross when it lacks an excitation or emission filter or the manager has no files for
     * the pair, a warning when files exist but the gain image timestamp is -1, and a check mark
     * otherwise. With both boxes clear the cell is a blank disabled button. Clicks only end
     * editing.
     */
    private class FlatFieldCorrectionButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, ActionListener {

        private ImageIcon m_CheckMarkIcon = null;
        private ImageIcon m_CrossIcon = null;
        private ImageIcon m_WarningIcon = null;

        JButton renderButton;
        JButton editButton;
        String text = "";

        JButton yesRenderButton;
        JButton noRenderButton;
        JButton warnRenderButton;
        JButton emptyRenderButton;

        JButton yesEditButton;
        JButton noEditButton;
        JButton warnEditButton;
        JButton emptyEditButton;

        //Constructor
        public FlatFieldCorrectionButtonColumn(JTable table, int column) {
            super();

            m_CheckMarkIcon = SimpleImageIcon.loadImageIcon("/images/checkmark.gif");
            m_CrossIcon = SimpleImageIcon.loadImageIcon("/images/cross.gif");
            m_WarningIcon = SimpleImageIcon.loadImageIcon("/images/warning.png");

            Insets margin = new Insets(0, 0, 0, 0);
            
            //render buttons
            renderButton = new JButton();

            renderButton.setText(null);
            renderButton.setIcon(null);
            renderButton.setMargin(margin);
            renderButton.setEnabled(false);

            yesRenderButton = new JButton();
            yesRenderButton.setText(null);
            yesRenderButton.setIcon(m_CheckMarkIcon);
            yesRenderButton.setMargin(margin);
            noRenderButton = new JButton();
            noRenderButton.setText(null);
            noRenderButton.setIcon(m_CrossIcon);
            noRenderButton.setMargin(margin);
            warnRenderButton = new JButton();
            warnRenderButton.setText(null);
            warnRenderButton.setIcon(m_WarningIcon);
            warnRenderButton.setMargin(margin);
            emptyRenderButton = new JButton();
            emptyRenderButton.setText(null);
            emptyRenderButton.setIcon(null);
            emptyRenderButton.setMargin(margin);
            emptyRenderButton.setEnabled(false);

           
            //edit buttons
            editButton = new JButton();

            editButton.setText(null);
            editButton.setIcon(null);
            editButton.setMargin(margin);
            editButton.setEnabled(false);
            editButton.setFocusPainted(false);
            editButton.addActionListener(this);

            yesEditButton = new JButton();
            yesEditButton.setText(null);
            yesEditButton.setIcon(m_CheckMarkIcon);
            yesEditButton.setMargin(margin);
            yesEditButton.setFocusPainted(false);
            yesEditButton.addActionListener(this);
            noEditButton = new JButton();
            noEditButton.setText(null);
            noEditButton.setIcon(m_CrossIcon);
            noEditButton.setMargin(margin);
            noEditButton.setFocusPainted(false);
            noEditButton.addActionListener(this);
            warnEditButton = new JButton();
            warnEditButton.setText(null);
            warnEditButton.setIcon(m_WarningIcon);
            warnEditButton.setMargin(margin);
            warnEditButton.setFocusPainted(false);
            warnEditButton.addActionListener(this);
            emptyEditButton = new JButton();
            emptyEditButton.setText(null);
            emptyEditButton.setIcon(null);
            emptyEditButton.setMargin(margin);
            emptyEditButton.setEnabled(false);
            emptyEditButton.setFocusPainted(false);
            emptyEditButton.addActionListener(this);
            

            // setup the column table
            TableColumnModel columnModel = table.getColumnModel();
            columnModel.getColumn(column).setCellRenderer(this);
            columnModel.getColumn(column).setCellEditor(this);
            columnModel.getColumn(column).setHeaderValue("");

            int width = 24;
            columnModel.getColumn(column).setPreferredWidth(width);
            columnModel.getColumn(column).setMinWidth(width);
            columnModel.getColumn(column).setMaxWidth(width);
        }//-----------------------------------------------------------------------------

        /** returns the renderer component
         * @param table the table
         * @param value the property value
         * @param isSelected true if selected
         * @param hasFocus true if has focus
         * @param row the row
         * @param column the column
         * @return The component used for drawing the cell.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            if (m_SaveFlatFieldCorrectionCheckBox.isSelected() || m_ApplyFlatFieldCorrectionCheckBox.isSelected()) {
                table.getModel();
                final String excitation = (String)m_MicroscopyTableModel.getValueAt(row, EXCITATION_COL_INDEX);
                final String emission = (String)m_MicroscopyTableModel.getValueAt(row, EMISSION_COL_INDEX);
                if (excitation != null && emission != null) {
                    if (m_MainFrame.getFlatFieldCalibrationManager().containsFFCImageFiles(excitation, emission)) {
                        // A timestamp of -1 from the flat-field manager selects the warning icon
                        // even though files exist for the pair.
                        if (m_MainFrame.getFlatFieldCalibrationManager().getGainImageFileTimeStamp(excitation, emission) == -1) {
                            renderButton = warnRenderButton;
                            editButton = warnEditButton;
                        }
                        else {
                            renderButton = yesRenderButton;
                            editButton = yesEditButton;
                        }
                    }
                    else {
                        renderButton = noRenderButton;
                        editButton = noEditButton;
                    }
                }
                else {
                    renderButton = noRenderButton;
                    editButton = noEditButton;
                }
            }
            else {
                renderButton = emptyRenderButton;
                editButton = emptyEditButton;
            }
            return renderButton;
        }//-----------------------------------------------------------------------------

        /** returns the editor component
         * @param table the table
         * @param value the property value
         * @param isSelected true if selected
         * @param row the row
         * @param column the column
         * @return The component used for drawing the cell.
         */
        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column) {
            if (m_SaveFlatFieldCorrectionCheckBox.isSelected() || m_ApplyFlatFieldCorrectionCheckBox.isSelected()) {
                table.getModel();
                final String excitation = (String)m_MicroscopyTableModel.getValueAt(row, EXCITATION_COL_INDEX);
                final String emission = (String)m_MicroscopyTableModel.getValueAt(row, EMISSION_COL_INDEX);
                if (excitation != null && emission != null) {
                    if (m_MainFrame.getFlatFieldCalibrationManager().containsFFCImageFiles(excitation, emission)) {
                        if (m_MainFrame.getFlatFieldCalibrationManager().getGainImageFileTimeStamp(excitation, emission) == -1) {
                            editButton = warnEditButton;
                        }
                        else {
                            editButton = yesEditButton;
                        }
                    }
                    else {
                        editButton = noEditButton;
                    }
                }
                else {
                    editButton = noEditButton;
                }
            }
            else {
                editButton = emptyEditButton;
            }
            return editButton;
        }//-----------------------------------------------------------------------------

        /** overrides the getCellEditorValue method to return the text of the
         * button
         * @return The text of the button.
         */
        public Object getCellEditorValue() {
            return text;
        }//-----------------------------------------------------------------------------

        /** fires the editing stopped event
         * @param e the action event.
         */
        public void actionPerformed(ActionEvent e) {
            fireEditingStopped();
        }//-----------------------------------------------------------------------------

        /** fires the editing stopped event
         */
        public void fireEditingStoppedFromOutside() {
            fireEditingStopped();
        }//-----------------------------------------------------------------------------

    }////////////////////////////////////////////////////////////////////////////////


    

    /**
     * Renderer and editor for the Acquire column. The renderer is a camera-icon button; the editor
     * is a ChannelSnapshotButton that runs a SnapshotChannelAction. The column listens to the
     * action's local working events, and editing ends when one reports WORKING, so the button does
     * not stay as the active editor.
     */
    private class CameraButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, LclWorkingListener<Void> {

        JButton renderButton;
        JButton editButton;

        //Constructor
        public CameraButtonColumn(JTable table, int column) {
            super();

            Insets margin = new Insets(0, 0, 0, 0);
            renderButton = new JButton();
            renderButton.setText(null);
            renderButton.setIcon(m_CameraIcon);
            renderButton.setMargin(margin);

            editButton = new ChannelSnapshotButton(table);

            editButton.setText(null);
            editButton.setIcon(m_CameraIcon);
            editButton.setMargin(margin);
            editButton.setFocusPainted(false);

            // add an action listener to catch getting a snapshot
            SnapshotChannelAction ssACAction = new SnapshotChannelAction(true);

            // register this object for events from the snapshot action.
            ssACAction.LocalWorkingEvents.addEventListener(this);
            editButton.addActionListener(ssACAction);

            // setup the column table
            TableColumnModel columnModel = table.getColumnModel();
            columnModel.getColumn(column).setCellRenderer(this);
            columnModel.getColumn(column).setCellEditor(this);
            columnModel.getColumn(column).setHeaderValue("");

            // Fixed width of 32 px and a blank header.
            int width = 32;
            columnModel.getColumn(column).setPreferredWidth(width);
            columnModel.getColumn(column).setMinWidth(width);
            columnModel.getColumn(column).setMaxWidth(width);
        }//-----------------------------------------------------------------------------

        /** returns the renderer component
         * @param table the table
         * @param value the property value
         * @param isSelected true if selected
         * @param hasFocus true if has focus
         * @param row the row
         * @param column the column
         * @return The component used for drawing the cell.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            return renderButton;
        }//-----------------------------------------------------------------------------

        /** returns the editor component
         * @param table the table
         * @param value the property value
         * @param isSelected true if selected
         * @param row the row
         * @param column the column
         * @return The component used for drawing the cell.
         */
        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column) {
            return editButton;
        }//-----------------------------------------------------------------------------

        /** returns the editor value, which this column does not have
         * @return null.
         */
        public Object getCellEditorValue() {
            // The column holds no value, so the editor value is null.
            return null;
        }//-----------------------------------------------------------------------------

        /** fires the editing stopped event
         * @param e the local working event.
         */
        public void evtLclWorking(LclWorkingEvent<Void> e) {
            // Events in any state other than WORKING leave editing as it is.
            if (e.getState() == LclWorkingEvent.State.WORKING) {
                fireEditingStopped();
            }
        }//-----------------------------------------------------------------------------
    }////////////////////////////////////////////////////////////////////////////////

    /**
     * Button that reports, through IChannelSnapshotIndex, the table's currently selected row as
     * the channel index for the snapshot action.
     */
    private class ChannelSnapshotButton extends JButton implements IChannelSnapshotIndex {

        private JTable table = null;

        ChannelSnapshotButton(JTable table) {
            this.table = table;
        }

        public int getChannelIndex() {
            return table.getSelectedRow();

        }

    }

	// Custom Editor
	private class SpinnerDoubleEditor extends AbstractCellEditor
   	implements TableCellEditor
	{
		/**
		 * Spinner editor for the Exposure and Power columns. Each spinner change is written to the
		 * model at once, not only when editing stops. m_TextFieldIsEditable controls typing into
		 * the field, and with m_AllowLock true the editor also refuses to open while the UI is
		 * locked.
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

		/**
		 * Makes the range valid and wide enough for the initial value: a max not above min becomes
		 * min + 0.1, then min and max widen to include the value. Example: value 0.1, min 0.2, max
		 * 2 give 0.1 to 2.
		 */
		private void _init(double value, double min, double max, double increment, NumberFormatter formatter)
		{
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

			// While a cell is being edited, each spinner change goes straight to the model.
			// Exposure first passes through the row's validateExposure, and the spinner is reset
			// to the validated value; power is written as an Integer.
			spinner.addChangeListener(new ChangeListener(){
				@Override
				public void stateChanged(ChangeEvent e) 
				{
					int row = m_MicroscopyTable.getEditingRow();
					int col = m_MicroscopyTable.getEditingColumn();

					if ((row != -1) && (col > -1))
					{
						JSpinner js = (JSpinner)(e.getSource());
						Number value = (Number)(js.getValue());
						if (col == EXPOSURE_COL_INDEX) 
						{
							Wavelength w = ProtocolConfig.getCurrentProtocol().getWavelengths().get(row);
							Double d = w.validateExposure(Dbl(value));
							if (d != Dbl(value)) 
							{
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
					if(!e.getCause().equals(FocusEvent.Cause.TRAVERSAL) && 
							!e.getCause().equals(FocusEvent.Cause.TRAVERSAL_UP) &&
							!e.getCause().equals(FocusEvent.Cause.TRAVERSAL_DOWN) &&
							!e.getCause().equals(FocusEvent.Cause.TRAVERSAL_FORWARD) &&
							!e.getCause().equals(FocusEvent.Cause.TRAVERSAL_BACKWARD))
					{
						stopCellEditing();
						Debug.info(this, "JFormattedTextField.focusLost() - stopCellEditing");
					}
				}	
			});
		}

		/**
		 * Selects the edited cell so code reading the selected row sees this one. For exposure the
		 * minimum is reset from the row's excitation filter, capped at 0.035 s for the variant
		 * tested here. A null value starts the spinner at its minimum.
		 */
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

			if (column == EXPOSURE_COL_INDEX)
			{
				String imageTextName = (String)m_MicroscopyTableModel.getValueAt(row, EXCITATION_COL_INDEX);
				double minExpTime_secs = m_AppInfo.getMinExposureTime_secs(imageTextName);
				if (BaseApplication.isBlueFin()) 
				{
					// allow exposure down to at most 35 ms
					minExpTime_secs =  Math.min(minExpTime_secs, .035);
				}
				spinner.setMinimum(minExpTime_secs);
			}

			String newval = (value == null) ? ((SpinnerNumberModel) spinner.getModel()).getMinimum().toString() :
				value.toString();
			
			((BoxerSpinnerNumberEditor) spinner.getEditor()).commitValue(newval);
			
			return spinner;
		}

		/**
		 * An admin-locked protocol is never editable. Otherwise the UI lock applies only when
		 * m_AllowLock is set, which is false for Exposure and true for Power.
		 */
		@Override
		public boolean isCellEditable(EventObject e)
		{
			// protocol type 1 is never editable
			int currentProtocolType = m_MainFrame.getCurrentProtocolType();
			if (currentProtocolType == IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN) 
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

		@Override
		public Object getCellEditorValue() 
		{
			return spinner.getValue();
		}

		/**
		 * Commits the typed text first, so a value typed without pressing Enter is kept.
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

	
	/**
	 * Editor for the Parameters column. The cell becomes a link button whose click opens a modal
	 * dialog with ImgParamsEditorPanel for the row's Z and frame settings; OK validates the
	 * settings and writes them back, and Cancel discards them.
	 */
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
		 * Scratch copy filled from the row before the dialog opens; m_Info is reused for the
		 * values handed back.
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
			// The dialog is built once per editor; m_Dialog is null only during the first _init.
			if (m_Dialog == null)
			{		                  
				m_Dialog = new JDialog();
				m_Dialog.setModal(true);
				m_ImgParamsEditorPanel = new ImgParamsEditorPanel();
				m_ImgParamsEditorPanel.setPreferredSize(m_ImgParamsEditorPanel.getMaxSize());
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
					if(!e.getCause().equals(FocusEvent.Cause.TRAVERSAL) && 
							!e.getCause().equals(FocusEvent.Cause.TRAVERSAL_UP) &&
							!e.getCause().equals(FocusEvent.Cause.TRAVERSAL_DOWN) &&
							!e.getCause().equals(FocusEvent.Cause.TRAVERSAL_FORWARD) &&
							!e.getCause().equals(FocusEvent.Cause.TRAVERSAL_BACKWARD))
					{
						stopCellEditing();
						Debug.info(this, "JFormattedTextField.focusLost() - stopCellEditing");
					}
				}	
			});
		}

		/**
		 * Fired by the panel's EDITZSTACK property. It records the selected row's wavelength in
		 * NonProtocolModel, which _findFeederWavelength reads when this card is not showing, and
		 * closes the dialog.
		 */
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
					Wavelength w = data.get(row);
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
				int row = m_MicroscopyTable.getSelectedRow(); 
				int col = m_MicroscopyTable.getSelectedColumn();
				
				// Needs a selected cell. The scratch wavelength gets the row's image mode and
				// every Z field before the panel is filled, and the modal dialog opens at the
				// pointer and blocks until hidden.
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
					m_Dialog.setLocation(MouseInfo.getPointerInfo().getLocation()); 
					m_Dialog.setVisible(true);		
				}
			}
			else if (e.getSource() == m_OkButton)
			{
				// Validation messages block the write; only the first message is shown, and the
				// dialog stays open.
				List<String> message = m_ImgParamsEditorPanel.validate(m_Wavelength);
				if (message.size() > 0) 
				{
					BoxerAppWindow.getSharedInstance().displayStatus("Invalid Z Parameter", message.get(0));
				}
				else 
				{
					int row = m_MicroscopyTable.getSelectedRow(); 
					int col = m_MicroscopyTable.getSelectedColumn();
					m_ImgParamsEditorPanel.retrieveChannelInfoFromGui(m_Wavelength);
					m_Dialog.setVisible(false);
			
					m_Info.zSlices = m_Wavelength.getNumZ_steps();
					// The section is rounded to two decimals before it is stored.
					m_Info.zSection = BoxerUtil.round(m_Wavelength.getZ_section_um(), 2);
					m_Info.zStep = m_Wavelength.getZ_step_um();
					m_Info.zStartIndex = m_Wavelength.getZ_start_index();
					m_Info.frameAvg = m_Wavelength.getFramesToAvg();
					m_Info.dof_factor = m_Wavelength.getDOF_Factor();
					
					m_IsNotifying = false; // notify only once, on the last value
					_setZValue(m_Info.zSlices, row, Z_SLICES_COL_INDEX);
					_setZValue(m_Info.zStep, row, Z_STEP_COL_INDEX);
					_setZValue(m_Info.zSection, row, Z_SECTION_COL_INDEX);
					_setZValue(m_Info.zStartIndex, row, Z_START_COL_INDEX);
					_setZValue(m_Info.frameAvg, row, FRAME_AVG_COL_INDEX);
					m_IsNotifying = true;
					_setZValue(m_Info.dof_factor, row, DOF_FACTOR_COL_INDEX);

					m_Dialog.setVisible(false);
					// A final cell update and editing stop close the edit. The table then reads
					// getCellEditorValue, which rebuilds the values just written.
					m_MicroscopyTableModel.fireTableCellUpdated(row, col); 
					
					this.fireEditingStopped();
				}
			}
			else if (e.getSource() == m_CancelButton)
			{
				m_Dialog.setVisible(false);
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
			// The button label is the same text the renderer shows; any value other than a
			// ZInfoTableObject falls back to its toString.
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
			if (currentProtocolType == IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN) 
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
		 * Rebuilds the returned object from the model for the selected row, so the value handed
		 * back on stop is whatever the row already holds, not pending dialog input.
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



 /**
  * Renderer for the Exposure and Power columns. One spinner instance paints every cell, so its
  * enabled state is set on each call. Exposure cells are enabled for 2.5-D rows. Power cells are
  * enabled only for a non-Brightfield excitation, after mapping a defined wavelength to its
  * filter, and with m_AllowLock only while the UI is unlocked. An admin-locked protocol disables
  * every cell.
  */
 private class SpinnerDoubleRenderer
  extends JSpinner
  implements TableCellRenderer {

  private boolean m_AllowLock = true;
  private boolean m_TextFieldIsEditable = true;

  /**
   * The five-argument form, used for Power, keeps the defaults: editable text and the UI lock
   * applied.
   */
  public SpinnerDoubleRenderer(double value, double min, double max, double step, NumberFormatter format) {
   _init(value, min, max, step, format);
  }

  public SpinnerDoubleRenderer(double value, double min, double max, double step, NumberFormatter format, boolean textFieldIsEditable, boolean allowLock) {
   m_TextFieldIsEditable = textFieldIsEditable;
   m_AllowLock = allowLock;
   _init(value, min, max, step, format);
  }

  /**
   * The range is widened the same way as in SpinnerDoubleEditor._init, so the initial value is
   * inside.
   */
  private void _init(double value, double min, double max, double step, NumberFormatter format) {
   if (max <= min) max = min+.1;
   double minNew = Math.min(min, value);
   double maxNew = Math.max(max, value);
   SpinnerNumberModel spinnerModel = new SpinnerNumberModel(value, minNew, maxNew, step);
   setModel(spinnerModel);
   JFormattedTextField tf = ((DefaultEditor) getEditor()).getTextField();
   tf.setEditable(m_TextFieldIsEditable);
   DefaultFormatterFactory formatterFactory = new DefaultFormatterFactory(format, format, format);
   tf.setFormatterFactory(formatterFactory);
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

   if (column == EXPOSURE_COL_INDEX) {
    String imageType = (String) m_MicroscopyTableModel.getValueAt(row, IMAGE_TYPE_COL_INDEX);
    if (imageType != null && ImageModeConfig.isMatchingAndValid(imageType,  ImageModeConfig.IMAGE_TYPE_2_AND_HALF_D)) {
     setEnabled(true);
    }
   } else if (column == LASER_POWER_COL_INDEX) {
    String exci = (String) m_MicroscopyTableModel.getValueAt(row, EXCITATION_COL_INDEX);
    DefinedWavelengthBase dwb = _findMatchingUserDefinedWavelength (exci);
    if (dwb != null) {
     exci = dwb.getExFilterName();
    }
    if (exci != null && !exci.equals("Brightfield")) {
     setEnabled((m_AllowLock)? ! m_IsUILocked : true);
    } else {
     setEnabled(false);
    }
   }

   if (m_MainFrame.getCurrentProtocolType() == IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN) 
          setEnabled(false);

   // A null or blank value shows as 0.0; any other value is parsed from its text.
   if (value == null || value.toString().trim().equals("")) {
    value = "0.0";
   }
   setValue(new Double(value.toString()));

   return this;
  }

 }

 /**
  * Renderer for the Parameters column: a status label showing formatImgParamsString for the row.
  * It is enabled for 2.5-D, 2-D, maximum-intensity, 3D and 3D-deconvolution rows unless the UI is
  * locked, and disabled for other modes and for an admin-locked protocol.
  */
 private class ZRenderer
  extends IUIStatusLabel
  implements TableCellRenderer {


  private boolean m_AllowLock = true;

  public ZRenderer() {
   super("");
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
   if (column == Z_INFO_COL_INDEX) {
    String imageType = (String) m_MicroscopyTableModel.getValueAt(row, IMAGE_TYPE_COL_INDEX);
    if (imageType != null) {
     if (ImageModeConfig.isMatchingAndValid(imageType, ImageModeConfig.IMAGE_TYPE_2_AND_HALF_D) ||
          ImageModeConfig.isMatchingAndValid(imageType, ImageModeConfig.IMAGE_TYPE_2D) ||
          ImageModeConfig.isMatchingAndValid(imageType,  ImageModeConfig.IMAGE_TYPE_MAX_INTENSITY) ||
          ImageModeConfig.isMatchingAndValid(imageType,  ImageModeConfig.IMAGE_TYPE_3D) ||
          ImageModeConfig.isMatchingAndValid(imageType,  ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION)
          ) {
      setEnabled((m_AllowLock)? ! m_IsUILocked : true);
     }
     else {
      setEnabled(false);
     }
    }
   }
   
   if (m_MainFrame.getCurrentProtocolType() == IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN)   setEnabled(false);

   setText(formatImgParamsString(
    (String) m_MicroscopyTableModel.getValueAt(row, IMAGE_TYPE_COL_INDEX),
    Int (_getZValue(row, Z_SLICES_COL_INDEX)),
        Dbl (_getZValue(row, Z_STEP_COL_INDEX)),
        Dbl (_getZValue(row, Z_SECTION_COL_INDEX)),
        Int (_getZValue(row, Z_START_COL_INDEX)),
        Int(_getZValue(row, FRAME_AVG_COL_INDEX)),
        Dbl(_getZValue(row, DOF_FACTOR_COL_INDEX))
   ));
   repaint();

   return this;
  }

 }

 /**
  * Renderer for the Name column. When the protocol has a polychroic and the channel has its own
  * with a different non-empty name, that name is appended in brackets; for example, label Red with
  * protocol mirror P1 and channel mirror P2 shows Red (P2).
  */
 private class LabelRenderer
  extends DefaultTableCellRenderer {
  
  public LabelRenderer() {
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
   Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
   if (comp instanceof JLabel) {
    JLabel label = (JLabel)comp;
    // Append the channel's own polychroic name when it differs from the protocol's
    AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
    if (protocol != null) {
     String name = label.getText();
     if (protocol.getPolychroic() != null) {
      Wavelength w = protocol.getWavelengths().get(row);
      if (w.getWave_polychroic() != null) {
       String wpcName = w.getWave_polychroic().getName();
       if (wpcName != null && !wpcName.isEmpty() && !wpcName.equals(protocol.getPolychroic().getName())) {
        name += " (" + wpcName + ")";
       }
      }
     }
     label.setText(name);
    }
   }
   
   return comp;
  }
  

 }

 /**
  * Check-box editor for Open Aper. and Edge Conf. A click writes the Boolean into the table at the
  * selected row and this editor's column, then ends editing.
  */
 private class CheckBoxEditor
  extends AbstractCellEditor
  implements TableCellEditor {
  private JCheckBox checkbox;
  private int value_column;
  private boolean m_AllowLock;

  public CheckBoxEditor(int value_column, boolean selected) {
   super();
   _init(value_column, selected);
  }

  private void _init(int value_column, boolean selected) {
   this.value_column = value_column;
   this.checkbox = new JCheckBox("", selected);
   this.checkbox.setHorizontalAlignment(JCheckBox.CENTER);
   this.checkbox.addActionListener(
           new ActionListener() {
            public void actionPerformed(ActionEvent e) {
             int row = MicroscopyCardPanel.this.m_MicroscopyTable.getSelectedRow();
             int col = MicroscopyCardPanel.this.m_MicroscopyTable.getSelectedColumn();
             if ((row != -1) && (col > -1)) {
              Boolean val = ((JCheckBox) e.getSource()).isSelected();
              MicroscopyCardPanel.this.m_MicroscopyTable.setValueAt(val, row, CheckBoxEditor.this.value_column);
              fireEditingStopped();
             }
            }
           });
  }

  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
   try
   	{
   	table.changeSelection(row, column, false, false);
	Thread.sleep(10);
   	}
   	catch(InterruptedException e) { e.printStackTrace(); }
     checkbox.setSelected(((Boolean) value).booleanValue());
   return checkbox;
  }

  public boolean isCellEditable(EventObject e) {

   if (m_MainFrame.getCurrentProtocolType() == IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN)   return false;
	
   // m_AllowLock is not set in this class, so it keeps its default false and the UI lock is not
   // consulted here; the model's isCellEditable refuses these columns while the UI is locked.
   boolean isEnabled = (m_AllowLock)? ! m_IsUILocked : true;
   return isEnabled;
  }




  public Object getCellEditorValue() {
   // Returns the box state as a Boolean, the type the model's setValueAt expects for these
   // columns.
   return new Boolean(checkbox.isSelected());
  }

  public boolean stopCellEditing() {
   return super.stopCellEditing();
  }
 }

	/**
	 * Converts any Number to Double and passes null through; for example, Integer 3 becomes 3.0.
	 * The assertion only runs with assertions enabled.
	 */
	public static Double Dbl(Object o) 
	{
		if ( o == null )
			return (Double) o;
		
		assert o instanceof Number;
		 
		return ((Number)o).doubleValue();
	}
	
	/**
	 * Converts any Number to Integer by truncation; for example, 2.9 becomes 2. Unlike Dbl it does
	 * not accept null, because the cast and intValue throw on it.
	 */
	public static Integer Int(Object o) 
	{
		 assert o instanceof Number;
		 return ((Number)o).intValue();
	}
}
