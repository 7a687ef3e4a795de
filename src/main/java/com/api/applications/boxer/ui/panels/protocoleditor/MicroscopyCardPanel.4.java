package com.api.applications.boxer.ui.panels.protocoleditor;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.PhaseContrastDIC;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.SegmentationParameters;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.PclCameraRoiEvent;
import com.api.applications.boxer.events.PclCameraRoiListener;
import com.api.applications.boxer.events.PclChannelListEvent;
import com.api.applications.boxer.events.PclChannelListListener;
import com.api.applications.boxer.events.PclChannelModifiedEvent;
import com.api.applications.boxer.events.PclChannelModifiedListener;
import com.api.applications.boxer.events.PclLink3DListener;
import com.api.applications.boxer.events.PclPolychroicEvent;
import com.api.applications.boxer.events.PclPolychroicListener;
import com.api.applications.boxer.ui.components.userdefined.ApertureSpinner;
import com.api.applications.boxer.ui.components.userdefined.ApertureSpinnerEditor;
import com.api.applications.boxer.ui.components.userdefined.ApertureSpinnerRenderer;
import com.api.applications.boxer.ui.components.userdefined.BinningComboBox;
import com.api.applications.boxer.ui.components.userdefined.BoxerBalloonTipTimingUtil;
import com.api.applications.boxer.ui.components.userdefined.BoxerTableCellBalloonTip;
import com.api.applications.boxer.ui.components.userdefined.IApertureSpinnerTableSupport;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.utils.ProtocolFormatters;
import com.api.icsconnector.data.DefinedWavelengthBase;
import com.api.icsconnector.data.LensIdMap;
import com.api.icsconnector.data.ScanSetupInfo;
import com.api.icsconnector.hardware.ICFilterWheel;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Panel for microscopy related fields of the protocol within the
 * ProtocolEditorWizard, such as:
 * - image mode and settings per channel
 * - binning setting
 * - flat field correction and chromatic registration options.
 *
 */
@SuppressWarnings({ "serial"})
public class MicroscopyCardPanel extends ProtocolEditorWizardCard implements IApertureSpinnerTableSupport, TableModelListener, PclChannelListListener, PclCameraRoiListener, CrtProtocolListener, PclChannelModifiedListener, PclPolychroicListener, PclLink3DListener
{
    private static int EXCITATION_COL_INDEX = -1; // NOTE: The 'real' values are assigned later.
    private static int EMISSION_COL_INDEX   = -1;
    private static int IMAGE_TYPE_COL_INDEX   = -1;
    private static int APERTURE_COL_INDEX   = -1;
    private static int Z_SLICES_COL_INDEX   = -1;
    private static int Z_STEP_COL_INDEX     = -2;
    private static int Z_SECTION_COL_INDEX  = -4;
    private static int Z_INFO_COL_INDEX     = -1;
    private final JSpinner m_NumberOfChannelSpinner;
    private final BinningComboBox m_BinningComboBox;

    private final JCheckBox m_SaveFlatFieldCorrectionCheckBox;
    private final JCheckBox m_Link3DParametersCheckBox;

    private final JCheckBox m_ApplyFlatFieldCorrectionCheckBox;
    private final JCheckBox m_ApplyChromaticRegistrationCheckBox;

    final JTable m_MicroscopyTable;
    final MicroscopyTableModel m_MicroscopyTableModel;

    private ApertureSpinnerRenderer m_ApertureRenderer = null;
    private ApertureSpinnerEditor m_ApertureEditor = null;
    private ArrayList<String> m_EmList = null;
    private ArrayList<String> m_ExList = null;

    /** Balloon tip shown when the filter of the cell counting channel changes */
    BoxerTableCellBalloonTip m_CellCountingTip;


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
        // Applying FFC needs a correction file, so its status is checked again whenever the option
        // is on.
        if (m_ApplyFlatFieldCorrectionCheckBox.isSelected())  {
            m_MainFrame.getFlatFieldCalibrationManager().checkExistingFFCFileStatus();
        }
        scanSetupInfo.setShouldApplyChromaticRegistration(m_ApplyChromaticRegistrationCheckBox.isSelected());

    }

    public boolean isAll3DandLinked() {
        // Same lock as _setRowCount, so the row count stays fixed during the scan.
        synchronized(m_MicroscopyTableModel) {
            boolean isAllRowsImage3D = false;
            // if all the wavelength rows have image type 3D, and link 3D parameters are selected:
            if (!m_Link3DParametersCheckBox.isSelected()) {
                // if Link3D is not selected, we don't care.
                return isAllRowsImage3D;
            }
            // With Link 3D checked and no rows, the result is true. Both 3D and 3D deconvolution
            // count as 3D, and the first other mode ends the scan with false.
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
        final int         firstRow   = e.getFirstRow();
        int         col;
        col = e.getColumn();
        // Only single-column edits past column 0 take this branch. Whole-row and structure events
        // use TableModelEvent.ALL_COLUMNS (-1) and skip it, but still reach the refresh calls
        // below.
        if (col > 0) {
            if ((col != EXCITATION_COL_INDEX) && (col != EMISSION_COL_INDEX)) {
                if (col == Z_INFO_COL_INDEX) {
                    String imageMode = (String)(m_MicroscopyTableModel.getValueAt(firstRow, IMAGE_TYPE_COL_INDEX));
                    // For 2.5D rows the section is not derived from slices and step here.
                    // formatImgParamsString shows the section itself for that mode.
                    if (!ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_2_AND_HALF_D)) {
                        int zSlices = Int(_getZValue(firstRow, Z_SLICES_COL_INDEX));
                        double zStep = Dbl(_getZValue(firstRow, Z_STEP_COL_INDEX));
                        // Depth is slices times step only when there is more than one slice,
                        // otherwise 0. For example, 10 slices at 0.5 um give a section of 5.0 um.
                        // The absolute value keeps a negative step from giving a negative section.
                        double zDepth = zSlices > 1 ? zSlices * zStep : 0;
                        zDepth = Math.abs(zDepth);
                        // The listener is detached while this method writes the section cell, so
                        // its own write does not re-enter tableChanged. It is re-attached straight
                        // after the write.
                        m_MicroscopyTableModel.removeTableModelListener(this);
                        _setZValue(zDepth, firstRow, Z_SECTION_COL_INDEX);
                        m_MicroscopyTableModel.addTableModelListener(this);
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
                
                AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol(true);
                if (protocol != null) {
                    SegmentationParameters segParams = protocol.getPlateMap().getSegmentationParameters();
                    if (segParams != null) {
                        int segChannel = segParams.getWave_index();
                        // The balloon only appears when the edited row is the segmentation
                        // channel. It shows for 3 * 1000 = 3000 ms.
                        if (firstRow == segChannel) {
                            m_CellCountingTip.setCaption("<html><b>Cell Counting Channel</b></html>");
                            m_CellCountingTip.setText("<html>Filter changed</html>");

                            m_CellCountingTip.setCellPosition(firstRow, col);
                            m_CellCountingTip.refreshLocation();
                            BoxerBalloonTipTimingUtil.showTimedBalloon(m_CellCountingTip, 3 * 1000, false);
                        }
                    }
                }
            }
        }

        // These refreshes run for every table event, whichever branch was taken above.
        m_ParentInternalFrame.getAcquisitionOptionCardPanel().updateWavelengthSetupInfo(true);

        m_ParentInternalFrame.getTimeSeriesCardPanel().updateTimeSeriesFromProtocol();
        

        m_MicroscopyTable.repaint();
    }

    
    public String[] getFilterPairNameList() {
        String[] filterPairNameArray = null;
        // The row count is taken from the channel spinner, not the model, so the two are expected
        // to agree. A null filter shows as "null" in the joined name.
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


    // Returns the list's own entry equal to name, or null when none matches. A null name never
    // matches.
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


    // Returns the list's own entry equal to name, or null when none matches. A null name never
    // matches.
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
        int selectedLensId = m_ParentInternalFrame.getObjectiveCardPanel().getSelectedLensId();
        objectiveSelectionChanged(shouldUseLensCalibratedZStep, selectedLensId);
    }

    public void objectiveSelectionChanged(boolean shouldUseLensCalibratedZStep, int selectedLensId)
    {
        // Locks the model like _setRowCount, so rows are not added or removed while they are
        // updated.
        synchronized(m_MicroscopyTableModel) {
            // -1 means no objective is selected yet. The method also returns when the lens has no
            // entry in the lens id map.
            if (selectedLensId == -1)
                return; //  Nothing to do if the Objective combo is still empty!!!!

            ScanManager scanManager = ScanManager.getSharedInstance();
            LensIdMap lensMsgs = (LensIdMap)scanManager.getLensIdMapList().get(selectedLensId);

            if (!(lensMsgs != null))
                return;

            ICScanner  scanner = ICScanner.getSharedInstance();
            ICLen  scanLens = scanner.getICLenList().getLensById(selectedLensId);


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

                    // Advanced 2D rows take the lens depth of field as Z step only when the caller
                    // asks for it.
                    if (shouldUseLensCalibratedZStep) {
                        _setZValue(scanLens.getDepthOfField_um(), row, Z_STEP_COL_INDEX);
                    }
                } else if (ImageModeConfig.isMatchingAndValid(imageModeStr, ImageModeConfig.IMAGE_TYPE_PHASE_CONTRAST) ||
                        ImageModeConfig.isMatchingAndValid(imageModeStr, ImageModeConfig.IMAGE_TYPE_DIC)) {
                    // Phase contrast and DIC rows always get a Z step derived from the lens depth
                    // of field, whatever shouldUseLensCalibratedZStep says.
                    _setZValue(PhaseContrastDIC.getIatiaZStepSize_um(scanLens.getDepthOfField_um()), row, Z_STEP_COL_INDEX);
                }
            }

            if (APERTURE_COL_INDEX != -1) {

                // We need to update the aperture column based on the new available range of values.
                // Start by updating the values of the fields of the editor:
                m_ApertureEditor.setNA(scanLens.getNA());
                // Pixel size at the sample is the camera pixel size divided by the magnification.
                // For example, 6.5 um / 20 = 0.325 um.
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
                    // Converts the current aperture of the row into a diameter in rows. This uses
                    // the excitation wavelength, the lens NA and the pixel size at the sample.
                    int rows = ApertureSpinner.getRowsValue(ICFilterWheel.getFilterWavelength_nm((String)m_MicroscopyTableModel.getValueAt(row, EXCITATION_COL_INDEX), true), scanLens.getNA(), scanner.getCamera().getCCDPixelSizeX_um() / scanLens.getMagnification(), Dbl(m_MicroscopyTableModel.getValueAt(row, APERTURE_COL_INDEX)).doubleValue());
                    // Clamps the diameter to the lens's line-confocal range [min, max] before it
                    // is converted back.
                    if (rows < lensMsgs.getLineConfocalRowsMin())
                        rows = lensMsgs.getLineConfocalRowsMin();
                    else if (rows > lensMsgs.getLineConfocalRowsMax())
                        rows = lensMsgs.getLineConfocalRowsMax();

                    // 3.0 is written when the diameter equals the configured open-aperture row
                    // count, and no conversion is done.
                    Double airyDisk = 3.0;

                    // If diameter in rows is the same as the one marking the open aperture, don't bother converting to aperture
                    if (rows != (BoxerConfigEngine.getSharedInstance().getAppConfig()).getOpenApertureNumRows())
                        airyDisk = ApertureSpinner.getAiryDisk(ICFilterWheel.getFilterWavelength_nm((String)m_MicroscopyTableModel.getValueAt(row, EXCITATION_COL_INDEX), true), scanLens.getNA(), scanner.getCamera().getCCDPixelSizeX_um() / scanLens.getMagnification(), rows);

                    // A result of -1.0 leaves the cell unchanged.
                    if (airyDisk.doubleValue() != -1.0)
                        m_MicroscopyTable.setValueAt(airyDisk, row, APERTURE_COL_INDEX);
                }
            }

        }

    }

    // Returns " " for modes not listed, and also when formatting the section throws
    // ParseException. A null count is printed as "null" by %d.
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
    
    private boolean m_IsListening = true;
    @Override
    public void evtCrtProtocol(CrtProtocolEvent event) {
        // Protocol events are ignored until the application window is ready, and while the channel
        // handlers below have listening switched off.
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
    
    @Override
    public void evtPclCameraRoi(PclCameraRoiEvent event) {
        // Only react to events from the current protocol
        if(event.isFromCurrentProtocol()) {
            // A camera ROI change can change which FFC file applies, so the status is checked
            // before the table and FFC window are redrawn.
            if(m_IsListening) {
                m_MainFrame.getFlatFieldCalibrationManager().checkExistingFFCFileStatus();
                m_MicroscopyTable.repaint();
                m_MainFrame.getFlatFieldCorrectionInternalFrame().refresh();
            }
        }
    }
    
    @Override
    public void evtPclPolychroic(PclPolychroicEvent event) {
        if(event.isFromCurrentProtocol()) {
            if(m_IsListening) {
                // A polychroic change can change which FFC file applies, so the status is checked
                // before the table and FFC window are redrawn.
                m_MainFrame.getFlatFieldCalibrationManager().checkExistingFFCFileStatus();
                m_MicroscopyTable.repaint();
                m_MainFrame.getFlatFieldCorrectionInternalFrame().refresh();
            }
        }
    }

    private ChangeListener m_NumberOfChannelChangeListener;
    @Override
    public void evtPclChannelModified(PclChannelModifiedEvent event) {
        if(!event.isFromCurrentProtocol()) {
            return;
        }
        if(!m_IsListening) {
            return;
        }
        try {
            // m_IsListening is cleared while the model is rebuilt, so channel, ROI, polychroic and
            // protocol events raised by that rebuild are ignored. The finally block restores it
            // even if the rebuild throws.
            m_IsListening = false;
            // Any open cell edit is committed first, so a pending value is not applied to a row
            // that channelsChange has replaced.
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
            // The spinner's change listener is detached while its value is set to the event's
            // channel count. That way the change is not handled as a user edit of the channel
            // count.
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
    
}
