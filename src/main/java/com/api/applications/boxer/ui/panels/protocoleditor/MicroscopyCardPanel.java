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

@SuppressWarnings("serial")
public class MicroscopyCardPanel extends ProtocolEditorWizardCard implements IApertureSpinnerTableSupport, TableModelListener, PclChannelListListener, PclCameraRoiListener, CrtProtocolListener, PclChannelModifiedListener, PclPolychroicListener, PclLink3DListener
{
	private final static int TABLE_CELL_HEIGHT = 22;
	/**
	 * These indices are static, so every instance of this panel shares one set of values. A
	 * negative value matches no JTable column, since JTable columns count from 0.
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
	private static int 	Z_SLICES_COL_INDEX = -1;
	/**
	 * The Z group starts at distinct negative values, -2 to -6, unlike the -1 used elsewhere, so
	 * these columns never share an index with one another while still unset.
	 */
	private static int 	Z_STEP_COL_INDEX = -2;
	private static int 	Z_START_COL_INDEX = -3;
	private static int 	Z_SECTION_COL_INDEX = -4;
	private static int 	FRAME_AVG_COL_INDEX = -5;
	private static int 	DOF_FACTOR_COL_INDEX = -6;
	private static int 	Z_INFO_COL_INDEX = -1;
	private static int 	DIGITIZE_BUTTON_COL_INDEX = -1;
	private static int 	FFC_STATUS_COL_INDEX = -1;
	private static int 	CR_STATUS_COL_INDEX = -1;
	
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
	final JTable 						m_MicroscopyTable; 
	final MicroscopyTableModel 	 		m_MicroscopyTableModel;
	private String[] 					m_TableColumnNames;
	private final SpinnerDoubleRenderer m_ExposureRenderer;
	private SpinnerDoubleRenderer		m_LaserPowerRenderer = null;
	private ApertureSpinnerRenderer		m_ApertureRenderer = null;
	private final SpinnerDoubleEditor	m_ExposureEditor;
	private SpinnerDoubleEditor			m_LaserPowerEditor = null;
	private ApertureSpinnerEditor		m_ApertureEditor = null;
	
	private ArrayList<String>			m_EmList = null;
	private ArrayList<String>			m_ExList = null;
	private String[]					m_PreviousImageTypeList = null;
	boolean								m_IsUILocked = false;
	
	BoxerTableCellBalloonTip 			m_CellCountingTip;
	BoxerBalloonTipStyle 				m_CellCountingTipStyle;
	
	private final ComboBoxTableCellEditor m_ImageTypeCellEditor;
	private final ComboBoxTableCellEditor m_ExFilterTypeCellEditor;
	private final ComboBoxTableCellEditor m_EmFilterTypeCellEditor;
	
	private final ComboBoxTableCellRenderer m_ExFilterTypeCellRenderer;
	private final ComboBoxTableCellRenderer m_EmFilterTypeCellRenderer;  
	private final ComboBoxTableCellRenderer m_ImageTypeCellRenderer;
	
	private FlatFieldCorrectionButtonColumn m_FlatFieldCorrectionButtonColumn = null;
	private ChromaticRegistrationButtonColumn m_ChromaticRegistrationButtonColumn = null;
	
	private boolean m_IsListening = true;
	private boolean m_IsNotifying = true;
	private ZRenderer m_ZRenderer;
	private ZEditor m_ZEditor;
	private MicroscopyTablePopupMenu m_PopupMenu = null;
	private ChangeListener m_NumberOfChannelChangeListener;
	private CameraRoiComboBox m_RoiComboBox;
	public boolean m_IsUpdatingZDimensionParameters = true;
	
	private ComboBoxTableCellEditor m_TargetTypeCellEditor;
	private ComboBoxTableCellRenderer m_TargetTypeCellRenderer;
	
	/**
	 * Null passes through as null, so a blank cell value reads as no value rather than zero. Any
	 * other Number is widened, e.g. Integer 3 gives 3.0.
	 */
	public static Double Dbl(Object o) 
	{
		if ( o == null )
			return (Double) o;
		
		// The assert only runs with assertions enabled; otherwise a non-Number fails on the cast
		// below with a ClassCastException.
		assert o instanceof Number;
		 
		return ((Number)o).doubleValue();
	}
	
	/**
	 * Unlike Dbl, null is not passed through: it fails the assert when assertions are enabled, or
	 * throws a NullPointerException on unboxing otherwise. Fractions are truncated toward zero,
	 * e.g. 2.9 gives 2 and -2.9 gives -2.
	 */
	public static Integer Int(Object o) 
	{
		 assert o instanceof Number;
		 return ((Number)o).intValue();
	}
}
