package com.api.applications.boxer.ui.panels.protocoleditor;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.data.protocoldesign.ZDimensionParameters;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.PclCameraRoiListener;
import com.api.applications.boxer.events.PclChannelListListener;
import com.api.applications.boxer.events.PclChannelModifiedListener;
import com.api.applications.boxer.events.PclLink3DListener;
import com.api.applications.boxer.events.PclPolychroicListener;
import com.api.applications.boxer.ui.components.userdefined.BinningComboBox;
import com.api.applications.boxer.ui.components.userdefined.CameraRoiComboBox;
import com.api.applications.boxer.ui.components.userdefined.IApertureSpinnerTableSupport;
import com.api.applications.boxer.ui.components.userdefined.PolychroicComboBox;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.DefinedWavelengthBase;
import com.api.icsconnector.hardware.ICFilter;
import com.api.icsconnector.hardware.ICFilterWheel;
import com.api.icsconnector.hardware.ICPolychroicMirror;
import com.api.icsconnector.hardware.ICScanner;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.event.TableModelListener;

/**
 * Protocol editor wizard card holding the microscopy (channel) settings. It
 * provides the GUI and a table model for it that references the protocol
 * object.
 */

public class MicroscopyCardPanel extends ProtocolEditorWizardCard
    implements
        IApertureSpinnerTableSupport,
        TableModelListener,
        PclChannelListListener,
        PclCameraRoiListener,
        CrtProtocolListener,
        PclChannelModifiedListener,
        PclPolychroicListener,
        PclLink3DListener {

  /*
   * --------------------------------------FIELDS-------------------------------
   */

  private static int IMAGE_TYPE_COL_INDEX = -1;

  private static int Z_SLICES_COL_INDEX = -1;

  private static int Z_STEP_COL_INDEX = -2;

  private static int Z_START_COL_INDEX = -3;

  private static int Z_SECTION_COL_INDEX = -4;

  private static int FRAME_AVG_COL_INDEX = -5;

  private static int DOF_FACTOR_COL_INDEX = -6;

  private static int Z_INFO_COL_INDEX = -1;

  /**
   * Holds the per-row Z settings that the table keeps in one cell.
   */
  private class ZInfoTableObject {
    public int zSlices;

    public double zStep;

    public int zStartIndex;

    public double zSection;

    public int frameAvg;

    public double dof_factor;
  }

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

  private String[] m_TableColumnNames;

  boolean m_IsUILocked = false;

  private boolean m_IsListening = true;

  private boolean m_IsNotifying = true;

  private CameraRoiComboBox m_RoiComboBox;

  /*
   * ---------------------------------------METHODS-----------------------------
   */

  private DefinedWavelengthBase _findMatchingUserDefinedWavelength (String exFilterName) {
    // A mirror is passed only when a polychroic changer is present; otherwise the lookup gets
    // null.
    ICPolychroicMirror polychroicMirror = BaseApplication.getInstance().hasPolychroicChanger()
                                              ? this.getSelectedPolychroicMirror() : null;
    return BoxerConfigEngine.getSharedInstance().getDefinedWavelengthConfigInfo().getDefinedWavelengthByExFilterName(exFilterName, polychroicMirror);
  }

  private String _findMatchingEmForEx (String exFilterName, DefinedWavelengthBase definedWavelength) {
    String matchingEmName = exFilterName;
    // The defined wavelength's emission filter is used only when both its filter names are set. If
    // nothing else matches, the excitation name itself is returned.
    if (definedWavelength != null && definedWavelength.getExFilterName() != null && definedWavelength.getEmFilterName() != null)
      matchingEmName = definedWavelength.getEmFilterName();
    else {
      // Brightfield is matched regardless of case. exFilterName must not be null here.
      if (exFilterName.compareToIgnoreCase("Brightfield") != 0) {
        if (BaseApplication.getInstance().isConfocal()) {
          // On confocal systems the emission filter is paired by position: the one at the same
          // index as the excitation filter. An index of -1 means the excitation filter was not
          // found, and the name is kept.
          int exIndex = ICScanner.getSharedInstance().getFilterSet().getExFilterWheel().getFilterIndexByName(exFilterName);
          if (exIndex != -1) {
            ICFilter emFilter = ICScanner.getSharedInstance().getFilterSet().getEmFilterWheel().getFilterAt(exIndex);
            if (emFilter != null) matchingEmName = emFilter.getFilterName();
          }
        } else {
          Iterator iterator = BoxerConfigEngine.getSharedInstance().getDefinedWavelengthConfigInfo().getUserDefinedWavelengthList().iterator();
          while (iterator.hasNext()) {
            definedWavelength = (DefinedWavelengthBase) iterator.next();
            // The first user-defined wavelength with this excitation filter that also supports the
            // current polychroic wins.
            if (exFilterName.equals(definedWavelength.getExFilterName()) && definedWavelength.supportsCurrentPolychroic()) {
              matchingEmName = definedWavelength.getEmFilterName();
              break;
            }
          }
        }
      } else {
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

  private void _initializeTable () {
    int col = 0;
    while (col < m_TableColumnNames.length) {
      String columnNameAsText = "";
      // These three column names are left exactly as they are. Every other name becomes centered
      // HTML, with each text line separated by <br>. For example, "Z\nStep" becomes
      // "<html><body><center>Z<br>Step</center></body></html>".
      if (m_TableColumnNames[col].equals("Acquire") || m_TableColumnNames[col].equals("FFC Status") || m_TableColumnNames[col].equals("Reg Status")) {}
      else {
        BufferedReader br = new BufferedReader(new StringReader(m_TableColumnNames[col]));
        String line;
        Vector v = new Vector();
        try {
          while ((line = br.readLine()) != null)
            v.addElement(line);
        } catch (IOException e) {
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
    // The header height is fixed at 35 pixels and its width stays at the current value.
    m_MicroscopyTable.getTableHeader().setPreferredSize(new Dimension((m_MicroscopyTable.getTableHeader().getWidth()), 35));
  }

  @Override
  public void updateGuiInfoFromProtocol () {
    AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol(true);
    if (protocol != null) {
      // Unsaved changes select the link checkbox first. updateLink3DParameters then sets it from
      // the Z parameters whenever those exist.
      if (protocol.hasUnsavedChanges())
        m_Link3DParametersCheckBox.setSelected(true);
      validationStep(protocol);
      this.objectiveSelectionChanged(true);
      this.updateLink3DParameters(protocol);
    }
  }

  /**
   * All Z settings of a row live in the single ZInfoTableObject cell. A colIndex that matches no Z
   * column returns null.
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

  private void _setZValue (Object value, int rowIndex, int colIndex) {
    // The object is changed in place and then written back whole, so the model receives a
    // setValueAt for every Z field change.
    ZInfoTableObject object = (ZInfoTableObject) m_MicroscopyTableModel.getValueAt(rowIndex, Z_INFO_COL_INDEX);
    if (colIndex == Z_SLICES_COL_INDEX) object.zSlices = Int(value).intValue();
    if (colIndex == Z_STEP_COL_INDEX) object.zStep = Dbl(value).doubleValue();
    if (colIndex == Z_START_COL_INDEX) object.zStartIndex = Int(value).intValue();
    if (colIndex == Z_SECTION_COL_INDEX) object.zSection = Dbl(value).doubleValue();
    if (colIndex == FRAME_AVG_COL_INDEX) object.frameAvg = Int(value).intValue();
    if (colIndex == DOF_FACTOR_COL_INDEX) object.dof_factor = Dbl(value).doubleValue();
    m_MicroscopyTableModel.setValueAt(object, rowIndex, Z_INFO_COL_INDEX);
  }

  @Override
  public void setVisible (boolean visible) {
    super.setVisible(visible);
    // If showing check the FFC file status
    if (visible) {
      // The FFC file status is checked only when saving or applying flat field correction is
      // selected.
      if (m_SaveFlatFieldCorrectionCheckBox.isSelected() || m_ApplyFlatFieldCorrectionCheckBox.isSelected())
        m_MainFrame.getFlatFieldCalibrationManager().checkExistingFFCFileStatus();
    }
    // remove any editors from the table, so they are not in an active state
    // after returning from another card
    else {
      // Hiding the card ends any active cell edit. With no selected row or column, nothing is
      // done.
      int row = m_MicroscopyTable.getSelectedRow();
      int col = m_MicroscopyTable.getSelectedColumn();
      if (!(row == -1)) {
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
    if (protocol != null) {
      int numWavelengths = 0;
      // A null or empty list leaves numWavelengths at 0. The protocol is then given an empty list.
      if (protocol.getWavelengths() != null && protocol.getWavelengths().size() > 0) numWavelengths = protocol.getWavelengths().size();
      List<Wavelength> validWavelengths = new ArrayList<Wavelength>();
      if (numWavelengths > 0) {
        List<Wavelength> wavelengthList = protocol.getWavelengths();
        for (int i = 0; i < numWavelengths; i++) {
          Wavelength wavelength = wavelengthList.get(i);
          String name = wavelength.getName();
          // Only wavelengths without a name are checked against the installed filters; named ones
          // are always kept. A rejected pair is recorded as "ex | em" with null shown as empty, so
          // ex "A" with em null gives "A | ".
          if (name == null || name.equals("")) {
            String exFilterName = wavelength.getExFilterName();
            String emFilterName = wavelength.getEmFilterName();
            String exFilterByName = this._findExFilterByName(exFilterName);
            String emFilterByName = this._findEmFilterByName(emFilterName);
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
      // For the chromatic correction protocol, invalid channels are still removed but no status
      // message is shown.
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
      // Channel list events raised by this write are ignored while m_IsListening is false. The
      // finally block restores the flag even if setWavelengths throws.
      try {
        protocol.setWavelengths(validWavelengths);
      } finally {
        // reset the flag so we will get the table changed events
        m_IsListening = true;
      }
      // update the spinner
      try {
        // The row count is read after setWavelengths, so it reflects the valid channels only. A
        // failure here is only logged, so binning and flat field still update.
        m_NumberOfChannelSpinner.setValue(Integer.valueOf(m_MicroscopyTableModel.getRowCount()));
      } catch (Exception e) {
        Debug.warn(this, "LOG:: exception setting the number of channels spinner", e);
      }
      this.updateBinning(protocol);
      this.updateFlatFieldCalibration(protocol);
      // The action listeners are detached so that changing the selection fires none of them. The
      // same array is then re-added in its original order.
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

  public boolean m_IsUpdatingZDimensionParameters = true;

  public void updateLink3DParameters (AcquisitionProtocol protocol) {
    if (!m_IsUpdatingZDimensionParameters) return;
    if (protocol != null) {
      ZDimensionParameters params = protocol.getPlateMap().getZdimensionsParameters();
      if (params != null) m_Link3DParametersCheckBox.setSelected(params.isLinked());
      // Locks the table model so that the row count and the per-row writes below come from one
      // consistent pass.
      synchronized (m_MicroscopyTableModel) {
        if (params != null && params.isLinked()) {
          // Cleared while the linked values are pushed into the rows, so any nested call to this
          // method returns at the guard above. It is set back to true once all rows are written.
          m_IsUpdatingZDimensionParameters = false;
          // With fewer than 3 slices, the slice count and start index come from the first 3D or
          // projection wavelength. For example, 1 slice in the params and a 3D channel with 15 Z
          // steps starting at 4 gives 15 slices starting at 4. If no wavelength qualifies, the
          // params stay as they are.
          if (params.getNumber_of_slices() < 3) {
            for (Iterator iter = protocol.getWavelengths().iterator(); iter.hasNext();) {
              Wavelength wavelength = (Wavelength) iter.next();
              if (wavelength.is3DorProjection()) {
                params.setNumber_of_slices(wavelength.getNumZ_steps());
                params.setStart_index(wavelength.getZ_start_index());
                break;
              }
            }
          }
          // Only rows whose image type is 3D, 3D deconvolution or max intensity receive the shared
          // slice, step and start values. Rows of other types and rows with a null type are left
          // untouched.
          for (int i = 0; i < m_MicroscopyTableModel.getRowCount(); ++i) {
            String type = (String) m_MicroscopyTableModel.getValueAt(i, IMAGE_TYPE_COL_INDEX);
            if (type != null) {
              if (ImageModeConfig.isMatchingAndValid(type, ImageModeConfig.IMAGE_TYPE_3D)
                  || ImageModeConfig.isMatchingAndValid(type, ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION)
                  || ImageModeConfig.isMatchingAndValid(type, ImageModeConfig.IMAGE_TYPE_MAX_INTENSITY)) {
                // we do not want to notify
                m_IsNotifying = false;
                // m_IsNotifying is off only around the slice and step writes. It is turned back on
                // before the start index write, so that last write is the only one of the three
                // made with the flag set.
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

  private void updateFlatFieldCalibration (AcquisitionProtocol protocol) {
    // Without a camera, all three correction checkboxes are cleared.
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

  public ICPolychroicMirror getSelectedPolychroicMirror () {
    ICPolychroicMirror selectedPolychroicMirror = null;
    if (m_PolychroicComboBox != null) {
      ICPolychroicMirror selectedItem = (ICPolychroicMirror) m_PolychroicComboBox.getSelectedItem();
      if (selectedItem != null) {
        // A mirror with a null or blank displayed name counts as no selection, so null is
        // returned.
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
    Wavelength wavelengthForFeeder = null;
    List<Wavelength> allWavelengths = protocol.getWavelengths();
    // While shown, the selected table row is used; otherwise the current non-protocol wavelength
    // is used.
    if (this.isShowing()) {
      int selectedRow = m_MicroscopyTable.getSelectedRow();
      if (selectedRow >= 0 && selectedRow < allWavelengths.size()) {
        wavelengthForFeeder = allWavelengths.get(selectedRow);
      }
    } else
      wavelengthForFeeder = NonProtocolModel.getInstance().getCurrentWavelength();
    // A wavelength that is not 3D or projection is discarded. The first 3D or projection
    // wavelength with a positive Z step count is used instead; ones with zero steps only log a
    // warning. The result is null if none qualifies.
    if (wavelengthForFeeder == null || !wavelengthForFeeder.is3DorProjection())
      wavelengthForFeeder = null;
    if (wavelengthForFeeder == null) {// use the first 3D wavelengths
      if (allWavelengths != null && allWavelengths.size() > 0) {
        for (Wavelength w : allWavelengths) {
          if (w.is3DorProjection()) {
            if (w.getNumZ_steps() > 0) {
              return w;
            } else {
              Debug.warn("Invalid Z dimension parameters");
            }
          }
        }
      }
    }
    return wavelengthForFeeder;
  }

  private String _getFilterWavelength_nm (String filterName, boolean isEx) {
    int wavelengthNm = -1;
    if (filterName != null) wavelengthNm = ICFilterWheel.getFilterWavelength_nm(filterName, isEx);
    // A null filter name, or a wavelength of -1 for an unknown filter, gives null rather than a
    // number.
    return wavelengthNm != -1 ? Integer.toString(wavelengthNm) : null;
  }

  /**
   * Updates the GUI so that all controls are disabled.
   */
  @Override
  public void lockUI () {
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
    // The flag is set before revalidate and repaint, so the repaint sees the new locked state.
    m_IsUILocked = true;
    m_MicroscopyTable.revalidate();
    m_MicroscopyTable.repaint();
  }

  /**
   * Updates the GUI so that all controls are enabled.
   */
  @Override
  public void unlockUI () {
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
    // True whenever any binning item is selected.
    if (m_BinningComboBox.getSelectedItem() != null) return true;
    else return false;
  }

  public CameraRoiSettings getSelectedRoiValue () {
    return m_RoiComboBox.getRoiValue();
  }

  public int getSelectedBinning () {
    return m_BinningComboBox.getBinningValue();
  }

  public int getSelectedPolychroicMirrorPosition () {
    // Returns -1 when there is no polychroic combo or no selection; otherwise the index is looked
    // up by displayed name.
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

} // end class
