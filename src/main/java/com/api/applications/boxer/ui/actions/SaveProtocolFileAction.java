/*
 * Saves the current acquisition protocol when the user triggers the save action, after copying
 * editor state back into the model and validating it. actionPerformed pulls excluded wells and
 * wizard fields into the protocol and runs validateProtocol. It then either opens a file chooser
 * through saveProtocolToFile1 or writes to the protocol's own file through saveWithoutPrompt, and
 * afterwards updates the window title, the protocol type and the lock-state listeners.
 * validateProtocol, the save methods and getReport share the m_Report buffer: validation replaces
 * it, the save paths append to it, and the failure dialog shows it. verifyName is a static check
 * of file and protocol names against the configured character set, and every write path calls it
 * before writing.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.data.protocoldesign.AcquisitionMap;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Exclude;
import com.api.applications.boxer.data.protocoldesign.ExcludeMutable;
import com.api.applications.boxer.data.protocoldesign.LiquidHandling;
import com.api.applications.boxer.data.protocoldesign.Operation;
import com.api.applications.boxer.data.protocoldesign.PlateHeater;
import com.api.applications.boxer.data.protocoldesign.PlateMap;
import com.api.applications.boxer.data.protocoldesign.ProjectInformation;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.ReviewScanProtocol;
import com.api.applications.boxer.data.protocoldesign.TimePoint;
import com.api.applications.boxer.data.protocoldesign.TimeSchedule;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.events.PclLockStateEvent;
import com.api.applications.boxer.managers.PasswordManager;
import com.api.applications.boxer.ui.components.userdefined.ReportPathWrapper;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.WellInfoModel;
import com.api.applications.boxer.utils.BoxerUtil;
import com.api.applications.boxer.utils.Unicode;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.icsconnector.ICScannerConstants;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.managers.ScanManager;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.xml.sax.SAXParseException;
import com.api.applications.boxer.IncellConstants;

/**
 * Holds the main window and the report of the latest validation or save. Each public method works
 * either on the protocol passed in or on the one returned by ProtocolConfig.getCurrentProtocol().
 */
public class SaveProtocolFileAction extends AbstractAction {

    /**
     * Outcome of saveProtocolToFile1. Error is the starting value there and is returned whenever
     * no branch sets OK or Cancel, for example when a write leaves an empty file or the overwrite
     * is refused.
     */
    public enum Response {
        OK, Cancel, Error
    }

    /**
     * Why validation is requested. Within this class validateProtocol compares it only against
     * SAVE_PROTOCOL_ACTION, which turns an empty point list into a status message; any other value
     * leaves that case silent.
     */
    public enum Reason {
        SAVE_PROTOCOL,
        SAVE_PROTOCOL_ACTION,
        NEW_PROTOCOL,
        UPDATE_PROTOCOL,
        OPEN_PROTOCOL,
        VALIDATE_CHAIN,
        RUN_PROTOCOL
    }

    /**
     * Dialog parent, and the source of the user's role, access state, lock flags and save file
     * chooser for every method here.
     */
    private final BoxerAppWindow m_MainFrame;
    /**
     * Replaced by a fresh buffer on each validateProtocol call and appended to by the save
     * methods; it is null until the first validation, which is why actionPerformed tests it before
     * showing it.
     */
    private StringBuffer m_Report;

    /**
     * Creates a new instance of SaveProtocolFileAction.
     *
     * @param mainFrame the main application window
     */
    public SaveProtocolFileAction(BoxerAppWindow mainFrame) {
        m_MainFrame = mainFrame;
    }

    /**
     * The main method that determines what gets done and where. Various steps
     * are taken depending on the status of the protocol and the state of various
     * other parameters.
     */
    public void actionPerformed(ActionEvent e) {
        // Nothing at all happens when no protocol is loaded.
        AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol();

        if (currentProtocol != null) {
            // Remembers the access state so it can be restored when validation fails or an
            // overwrite is refused; the next line clears it before saving.
            boolean addminlock = m_MainFrame.getAccessState().isAccessed();

            // make sure that everything gets saved back away
            m_MainFrame.setProtocolAccessed(false);
            // Copies per-well excluded fields from the well table into the protocol's acquisition
            // map before validation, so the written file carries them.
            BoxerActions.getSharedInstance(m_MainFrame).getSaveProtocolFileAction().applyExcludedFieldsToProtocol(currentProtocol);

            // force all wizard changes back to the model
            BoxerAppWindow.getProtocolEditorWizardUI().retrieveProtocolInfoFromGui();

            // A protocol with unsaved changes goes through the file chooser; one without them goes
            // to saveWithoutPrompt, which writes to its existing file if it has one and falls back
            // to the chooser otherwise.
            if ((currentProtocol.hasUnsavedChanges()) == true) {
                // Validation also rebuilds m_Report, which the failure branch below shows to the
                // user.
                int protocolValidation = validateProtocol(currentProtocol, Reason.SAVE_PROTOCOL_ACTION);

                if (protocolValidation == 0) {
                    // save the protocol file to disk
                    saveProtocolToFile(currentProtocol, false, false);

                    // after saving, we need to determine whether the newly saved protocol should
                    // be locked by the checker.  This validation is done whenever the user attempts
                    // to save a protocol
                    _checkIfUIShouldBeLocked();


                    // Derives the protocol type and the original-lock flag from the description
                    // card's lock setting and the user's role.
                    updateCurrentProtocolType();
                    BoxerAppWindow.getProtocolEditorWizardUI().getDescriptionCardPanel().resetFieldsModified();
                    m_MainFrame.setTitle(currentProtocol.getNameP(), currentProtocol.getFileP());

                    // Listeners hear PROTOCOL_SAVED only after the type and title are updated, and
                    // after _checkIfUIShouldBeLocked has sent its PROTOCOL_ACCESSED event.
                    EventNotifier.notifyPclLockStateListeners(currentProtocol, PclLockStateEvent.Reason.PROTOCOL_SAVED);
                } else {
                    // Restores the access state cleared at the start, so the protocol stays open
                    // for editing after a rejected save.
                    m_MainFrame.setProtocolAccessed(addminlock);
                    EventNotifier.notifyPclLockStateListeners(currentProtocol, PclLockStateEvent.Reason.PROTOCOL_ACCESSED);

                    // validateProtocol returns 1 for incomplete and 2 for invalid; any nonzero
                    // value other than 1 is shown as invalid.
                    String msg = (protocolValidation == 1)
                            ? "The protocol is incomplete." : "The protocol is invalid.";
                    // m_Report was just filled by validateProtocol, so the dialog shows the
                    // collected reasons as its text with the status as its title.
                    if (m_Report != null) {
                        JOptionPane.showMessageDialog(m_MainFrame, m_Report.toString(), msg, JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(m_MainFrame, msg + "\n", "Message", JOptionPane.INFORMATION_MESSAGE);
                    }
                }

                // check the protocol chain after saving the protocol
                StringBuffer deficiencies = null;
                // The chain check runs whether or not the save went ahead. A true result from
                // validateProtocolChain is shown as warnings together with the text it put into
                // the buffer.
                ReviewScanProtocol rsProtocol = currentProtocol.getReviewScanProtocol();
                if (rsProtocol != null && rsProtocol.isUseReviewScanProtocol()) {
                    deficiencies = new StringBuffer();
                    if (ReviewScanProtocol.validateProtocolChain(currentProtocol, deficiencies, false)) {
                        JOptionPane.showMessageDialog(m_MainFrame, "The protocol you are are saving has warnings.\n" + deficiencies.toString(), "Protocol has Warnings", JOptionPane.INFORMATION_MESSAGE);
                    }
                }

            } else {

                // When the original was locked by an administrator, only the Administrator or
                // Default role may overwrite it, and only after confirming. Other roles get a
                // message, and the earlier access state is restored.
                if (m_MainFrame.isOriginalProtocolLockedByAdmin()) {
                    if (!m_MainFrame.getRole().equals("Administrator") && !m_MainFrame.getRole().equals("Default")) {
                        JOptionPane.showMessageDialog(m_MainFrame,
                                "This protocol has been locked by an administrator.",
                                "Cannot save the protocol",
                                JOptionPane.INFORMATION_MESSAGE);
                        m_MainFrame.setProtocolAccessed(addminlock);
                        EventNotifier.notifyPclLockStateListeners(ProtocolConfig.getCurrentProtocol(), PclLockStateEvent.Reason.PROTOCOL_ACCESSED);
                        return;
                    } else {
                        int reply = JOptionPane.showConfirmDialog(m_MainFrame,
                                "The original protocol has been locked by an administrator.\nDo you want to overwrite the existing file?",
                                "Confirm Overwrite",
                                JOptionPane.OK_CANCEL_OPTION,
                                JOptionPane.QUESTION_MESSAGE);

                        // Cancel, or closing the dialog, also counts as refusal and restores the
                        // access state.
                        if (reply != JOptionPane.OK_OPTION) {
                            m_MainFrame.setProtocolAccessed(addminlock);
                            EventNotifier.notifyPclLockStateListeners(ProtocolConfig.getCurrentProtocol(), PclLockStateEvent.Reason.PROTOCOL_ACCESSED);
                            return;
                        }
                    }
                }

                int protocolValidation = validateProtocol(currentProtocol, Reason.SAVE_PROTOCOL_ACTION);
                if (protocolValidation == 0) {
                    // Writes to the protocol's existing file, or opens the chooser when the
                    // protocol has no file yet.
                    saveWithoutPrompt(currentProtocol);

                    // after saving, we need to determine whether the newly saved protocol should
                    // be locked by the checker.  This validation is done whenever the user attempts
                    // to save a protocol
                    _checkIfUIShouldBeLocked();


                    updateCurrentProtocolType();
                    BoxerAppWindow.getProtocolEditorWizardUI().getDescriptionCardPanel().resetFieldsModified();
                    m_MainFrame.setTitle(currentProtocol.getNameP(), currentProtocol.getFileP());

                    EventNotifier.notifyPclLockStateListeners(currentProtocol, PclLockStateEvent.Reason.PROTOCOL_SAVED);
                } else {
                    m_MainFrame.setProtocolAccessed(addminlock);
                    // Re-reads the current protocol from ProtocolConfig before notifying
                    // listeners; the chain check below uses this value.
                    currentProtocol = ProtocolConfig.getCurrentProtocol();
                    EventNotifier.notifyPclLockStateListeners(currentProtocol, PclLockStateEvent.Reason.PROTOCOL_ACCESSED);

                    String msg = (protocolValidation == 1)
                            ? "The protocol is incomplete." : "The protocol is invalid.";
                    if (m_Report != null) {
                        JOptionPane.showMessageDialog(m_MainFrame, m_Report.toString(), msg, JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(m_MainFrame, msg + "\n", "Message", JOptionPane.INFORMATION_MESSAGE);
                    }
                }

                // check the protocol chain after saving the protocol
                StringBuffer deficiencies = null;
                // Here the chain check runs when the protocol has an analysis or a review scan,
                // whereas the unsaved-changes branch tests the review scan's use flag.
                if (currentProtocol.protocolHasAnalysis() || currentProtocol.protocolHasReviewScan()) {
                    deficiencies = new StringBuffer();
                    if (ReviewScanProtocol.validateProtocolChain(currentProtocol, deficiencies, false)) {
                        JOptionPane.showMessageDialog(m_MainFrame, "The protocol has warnings.\n" + deficiencies.toString(), "Protocol has Warnings", JOptionPane.INFORMATION_MESSAGE);
                    }
                }

            }
        }
    }

    /**
     * Populates a HashSet of excluded fields, and then returns the HashSet.
     *
     * @return Hashset containing Field definitions which should be excluded
     */
    private HashSet<Exclude> _getExcludes() {
        // Stays null when no protocol is loaded, and applyExcludedFieldsToProtocol treats null
        // like an empty set.
        HashSet<Exclude> excludes = null;

        if (ProtocolConfig.getCurrentProtocol() != null) {
            // Reads the well table model for the current protocol, not any protocol a caller may
            // be saving.
            Vector list = WellInfoModel.getCurrentProtocolInstance().getWellInfoList();
            excludes = new HashSet<>();

            if (list != null && list.size() > 0) {
                WellInfo wellInfo;
                for (int i = 0; i < list.size(); i++) {
                    wellInfo = (WellInfo) list.elementAt(i);

                    // Only wells with excluded fields produce an entry. A well at zero-based
                    // column 2, row 0 becomes an exclude at column 3, row 1.
                    if (wellInfo.hasExcludedFields()) {
                        ExcludeMutable ex = new ExcludeMutable(null);
                        ex.setCol(wellInfo.getWellCol() + 1); // excludes are 1-based
                        ex.setRow(wellInfo.getWellRow() + 1);

                        ex.setFields(wellInfo.getExcludedFields());
                        // The HashSet keeps a single entry among any that compare equal under
                        // Exclude's equality.
                        excludes.add(ex);
                    }
                }
            }
        }
        return excludes;
    }

    /**
     * Validates a given protocol, and checks a bunch of conditions before
     * declaring the protocol to be valid
     *
     * @param protocol The protocol to validate
     * @return 0 if valid, 1 if incomplete, 2 if invalid
     */
    public int validateProtocol(AcquisitionProtocol protocol, Reason reason) {
        // Each failed check appends a line to m_Report and assigns the state, and later checks
        // overwrite earlier ones. For example, a missing camera sets 2 and a blank name afterwards
        // sets 1, so the method returns 1 and the dialog says incomplete.
        int state = 0;

        try {
            // A fresh buffer on each call, so messages from earlier runs are dropped.
            m_Report = new StringBuffer();

            if ((protocol.getXAQP_Version() == null) || (protocol.getXAQP_Version().equals(""))) {
                m_Report.append("The version number appears to be missing.\n");
                state = 2;
            }
            if (protocol.getMicroscopy() == null) {
                m_Report.append("The channel settings appear to be missing.\n");
                state = 2;
            }
            if (protocol.getCamera() == null) {
                m_Report.append("The camera settings appear to be missing.\n");
                state = 2;
            }
            if (protocol.getOutput() == null) {
                m_Report.append("The output file format is undefined.\n");
                state = 2;
            } else {
                // Every report path listed in the output settings must exist on disk, and each
                // missing one adds its own message.
                List<ReportPathWrapper> reportList = protocol.getOutput().getReports();
                for (ReportPathWrapper item : reportList) {
                    if (!Files.exists(item.getPath())) {
                        m_Report.append("The report '" + item.getPath().toString() + "' is missing.");
                        state = 2;
                    }
                }
            }
            // A name made only of whitespace counts as missing.
            if (protocol.getNameP() == null || protocol.getNameP().trim().equalsIgnoreCase("")) {
                m_Report.append("Provide a name.\n");
                state = 1;
            }
            // A null password skips the comparison; a password that is set must equal the verify
            // field exactly.
            if (protocol.getPassword() != null && !protocol.getPassword().equals(protocol.getVerifyPassword())) {
                m_Report.append("Passwords do not match.\n");
                state = 2;
            }

            // check for a matching device
            IDevice deviceInstance = protocol.getDevice();
            // No device means no plate type was chosen (incomplete). A device without a name is
            // treated as invalid.
            if (deviceInstance == null) {
                m_Report.append("Select a plate type.\n");
                state = 1;
            } else if (deviceInstance.getName() == null) {
                m_Report.append("The name of the device type appears to be missing.\n");
                state = 2;
            }

            // Either a missing lens info or a lens info without an objective name asks for an
            // objective.
            if (protocol.getObjectiveLensInfo() == null || protocol.getObjectiveLensInfo().getObjective_name() == null) {
                m_Report.append("Select an objective.\n");
                state = 1;
            }

            // a polychroic mirror is required when a polychroic changer is present
            if (BaseApplication.getInstance().hasPolychroicChanger()) {
                // A null mirror, a null name or an empty name all fail the check.
                if ((protocol.getPolychroic() == null) || (protocol.getPolychroic().getName() == null) || (!(protocol.getPolychroic().getName().length() > 0))) {
                    m_Report.append("Select a polychroic mirror.\n");
                    state = 1;
                }
            }
            // A null or empty channel list is incomplete (state 1) and skips all per-channel
            // checks.
            if (protocol.getWavelengths() != null && protocol.getWavelengths().size() > 0) {
                // units becomes true once any channel uses 3D deconvolution mode. It matters only
                // for the double-space name check after the loop.
                boolean units = false;
                List wavelengthList = protocol.getWavelengths();
                int cnt = 0;

                // cnt counts loop positions from 0 and advances after every element, null or not.
                for (Wavelength wavelen : (List<Wavelength>) wavelengthList) {
                    if (wavelen == null) {
                        m_Report.append("Channel " + cnt + " is non-existent.\n");
                        state = 2;
                    } else {
                        if (ImageModeConfig.isMatchingAndValid(wavelen.getImageModeName(), ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION)) {
                            units = true;
                        }
                        String exciteFilter = wavelen.getExFilterName();
                        if (exciteFilter == null || exciteFilter.length() < 0) {
                            m_Report.append("Channel " + (cnt + 1) + " needs an excitation setting.\n");
                            state = 1;
                        }
                        String emissionFilter = wavelen.getEmFilterName();
                        if (emissionFilter == null || emissionFilter.length() < 0) {
                            m_Report.append("Channel " + (cnt + 1) + " needs an emission setting.\n");
                            state = 1;
                        }

                        // enforce the minimum exposure for 2.5D scans
                        if (ImageModeConfig.isMatchingAndValid(wavelen.getImageModeName(), ImageModeConfig.IMAGE_TYPE_2_AND_HALF_D)) {
                            // Applies only to channels in 2.5D mode. The exposure in seconds is
                            // compared against the scanner's minimum constant.
                            if (wavelen.getExposure_sec() < ICScannerConstants.MIN_EXPOSURE_TIME_FOR_OAI_SCAN_SEC) {
                                m_Report.append("Channel " + (cnt + 1) + " exposure time is less than minimum for 2.5D scan.\n");
                                state = 1;
                            }
                        }
                    }
                    cnt++;
                }

                // Uses the trimmed name, so only inner double spaces count. For example, 'My
                // Plate' fails when any channel uses 3D deconvolution.
                if (units && (protocol.getNameP().trim().indexOf("  ") != -1)) {
                    m_Report.append("3D Decon does not support protocol names with double spaces. Rename the protocol.");
                    state = 2;
                }

            } else {
                m_Report.append("Define at least one imaging channel.\n");
                state = 1;
            }

            PlateHeater ph = protocol.getPlateHeater();
            // A plate heater in use is an error only when the scan manager reports no heating
            // license.
            if (ph != null && ph.isUse() && (!ScanManager.getSharedInstance().isPlateHeatingLicensed())) {
                m_Report.append("Enabling the plate heater requires a license.\n");
                state = 2;
            }

            PlateMap plateMap = protocol.getPlateMap();
            if (plateMap == null) {
                m_Report.append("Plate map must be defined.\n");
                state = 2;
            } else {
                // Field-based plates need at least one field. Point lists are checked only for an
                // explicit save, and then only produce a status message, leaving the state
                // unchanged.
                if (!protocol.isPointList()) {
                    Integer numbFields = Integer.valueOf(plateMap.getAcquisitionMode().getFieldOffsets().getNumber_of_fields());
                    if (numbFields.intValue() < 1) {
                        m_Report.append("At least one field must be defined.\n");
                        state = 1;
                    }
                } else if (reason == Reason.SAVE_PROTOCOL_ACTION) {
                    // warn the user that there are no points, but still allow the save
                    Integer numbFields = Integer.valueOf(plateMap.getAcquisitionMode().getFieldOffsets().getNumber_of_fields());
                    if (numbFields.intValue() < 1) {
                        EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "No Points Defined.", "At run time, the point list must include at least one point. However, a zero-length point list may be used as part of a review scan");
                    }
                }
                // Flex field counting needs a filter set and a channel index other than -1. When
                // segmentation parameters are absent, the check is skipped.
                if (plateMap.getAcquisitionMode().getFieldOffsets().isFlex_num_fields()) {
                    // flex field
                    if (plateMap.getSegmentationParameters() != null && (plateMap.getSegmentationParameters().getFilterset() == null
                            || plateMap.getSegmentationParameters().getWave_index() == -1)) {
                        m_Report.append("Select a channel number to use for cell counting.\n");
                        state = 1;
                    }
                }
                // The message depends on whether the main window is validating a protocol chain;
                // both cases mark the protocol incomplete.
                if (!protocol.hasSelectedWells()) {
                    if ((BoxerAppWindow.isReady()) && (BoxerAppWindow.getSharedInstance().isValidatingProtocolChain())) {
                        m_Report.append("No wells or points were selected by the ReviewScan Analysis. The review scan can not be run.\n");
                    } else {
                        m_Report.append("At least one field or point must be defined and one well must be selected.\n");
                    }
                    state = 1;
                }

                // If there are any liquid handling operations, they must be created from
                // a plate or a bottle, and each operation must contain events.
                LiquidHandling lh = plateMap.getLiquidHandling();
                if (lh != null) {
                    Operation[] ops = lh.getOperations();
                    if (ops != null && ops.length > 0) {
                        // Operations need either the bottle flag or a compound plate name.
                        if (!lh.isFrom_bottle() && lh.getPlate_name() == null) {
                            m_Report.append("Select a compound plate or a reagent bottle.\n");
                            state = 1;
                        }
                        for (Operation o : ops) {
                            // A null event array and an empty one are treated the same.
                            if (o.getProtocolLiquidHandlingEvents() == null || o.getProtocolLiquidHandlingEvents().length == 0) {
                                m_Report.append(String.format("Liquid handling operation '%s' is defined, but contains no events.", o.getTitle()));
                                state = 1;
                            }
                        }
                    }
                }

            }

            TimeSchedule time_schedule = null;
            // Assigns and tests in one step; a null schedule skips all time checks.
            if ((time_schedule = protocol.getPlateMap().getTimeSchedule()) != null) {
                // An enabled schedule with no time points, or with points of which none is
                // selected, is incomplete. A disabled schedule is not checked.
                if (time_schedule.isEnabled() && (time_schedule.getTimes().getNumberOfTimePoints() <= 0)) {
                    m_Report.append("Define at least one time point.");
                    state = 1;
                } else {
                    // an enabled time series needs at least one selected time point
                    if (time_schedule.isEnabled()) {
                        boolean isanyselected = false;
                        for (TimePoint pt : time_schedule.getTimes().getTimes()) {
                            if (pt.isSelected()) {
                                isanyselected = true;
                                break;
                            }
                        }
                        if (!isanyselected) {
                            m_Report.append("The Time Series is active, but zero time points are enabled.");
                            state = 1;
                        }
                    }
                }
            }

            // if a user chooses to use an analysis procedure, then there must also be and analysis procedure
            // specified so the rpb knows what protocol to use
            if ((protocol.getAddToBatchAnalysisQueue().isAddToBatchAnalysisQueueCheckBox())
                    && ((protocol.getAddToBatchAnalysisQueue().getAnalysis_protocol_name() == null)
                    || (protocol.getAddToBatchAnalysisQueue().getAnalysis_protocol_name().length() == 0))) {
                // Reached when the batch analysis checkbox is ticked but the analysis procedure
                // name is null or empty.
                m_Report.append("Select an analysis procedure to go with the batch analysis.\n");
                state = 1;
            }

            // the transfer plate information file must exist before the protocol can be run
            ProjectInformation pi = protocol.getMetaData();
            // Built only when a path is set. The short-circuit null test in the condition below
            // keeps exists() from being called on a null file.
            File plateInfoFile = (pi.getPlateInfoTransferFile() != null) ? new File(pi.getPlateInfoTransferFile()) : null;

            // Checked only when the metadata says the transfer file is in use.
            if (   ((pi.usePlateInfoTransferFile()) && ((pi.getPlateInfoTransferFile() == null) || (!plateInfoFile.exists())))
                ) {
                m_Report.append("The selected plate information transfer file does not exist. \n");
                state = 1;
            }
        } catch (Exception e2) {
            // Any runtime failure during the checks, such as a null sub-object, ends validation as
            // invalid and appends the exception message.
            Debug.warn(this, "Protocol validation failed", e2);
            m_Report.append("Protocol validation failed: " + e2.getMessage());
            state = 2;
        }

        return state;
    }

    /**
     * Sets the window's protocol type from the description card's lock setting. Locked gives
     * LOCKED_BY_ADMIN for any role; unlocked gives UNLOCKED_BY_ADMIN for an Administrator and
     * DEFINED_BY_NONE_ADMIN_USER for any other role. It also copies the lock setting into the
     * window's original-lock flag, which actionPerformed consults on the next save of a protocol
     * without unsaved changes.
     */
    public void updateCurrentProtocolType() {
        if (m_MainFrame.getRole().equals("Administrator")) { //If the user is an administrator, then can lock/unlock protocol
            if (BoxerAppWindow.getProtocolEditorWizardUI().getDescriptionCardPanel().isProtocolLockedByAdmin() == true) {
                m_MainFrame.setCurrentProtocolType(IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN);
            } else {
                m_MainFrame.setCurrentProtocolType(IncellConstants.CURRENT_PROTOCOL_TYPE_UNLOCKED_BY_ADMIN);
            }
        } else { //If the user is a checker or operator
            if (BoxerAppWindow.getProtocolEditorWizardUI().getDescriptionCardPanel().isProtocolLockedByAdmin() == true) {
                m_MainFrame.setCurrentProtocolType(IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN);
            } else {
                m_MainFrame.setCurrentProtocolType(IncellConstants.CURRENT_PROTOCOL_TYPE_DEFINED_BY_NONE_ADMIN_USER);
            }
        }

        if (BoxerAppWindow.getProtocolEditorWizardUI().getDescriptionCardPanel().isProtocolLockedByAdmin() == true) {
            m_MainFrame.setOriginalProtocolIsLockedByAdmin(true);

        } else {
            m_MainFrame.setOriginalProtocolIsLockedByAdmin(false);
        }
    }

    /**
     * Clears the window's access flag and sends a PROTOCOL_ACCESSED lock-state event for the
     * current protocol. actionPerformed calls it after each successful validation and save, before
     * sending PROTOCOL_SAVED.
     */
    private void _checkIfUIShouldBeLocked() {
        // unlock the protocol for existing user
        m_MainFrame.setProtocolAccessed(false);
        m_MainFrame.getAccessState();
        EventNotifier.notifyPclLockStateListeners(ProtocolConfig.getCurrentProtocol(), PclLockStateEvent.Reason.PROTOCOL_ACCESSED);
    }

    /**
     * saves a protocol to a file without prompting the user for information
     *
     * @param protocol The protocol object to be written to disk
     * @return returns true if successful
     */
    public boolean saveWithoutPrompt(AcquisitionProtocol protocol) {
        // Delegates with the missing-file check enabled.
        return saveWithoutPrompt(protocol, false);
    }

    /**
     * saves a protocol to a file without prompting the user for information
     *
     * @param protocol The protocol object to be written to disk
     * @param overwritePasswordLockingVerification if true, a missing file does not stop the save
     * @return returns true if successful
     */
    public boolean saveWithoutPrompt(AcquisitionProtocol protocol, boolean overwritePasswordLockingVerification) {

        // success drives the final setHasUnsavedChanges(false), so any path that sets it true
        // marks the protocol up to date.
        boolean success = false;
        StringBuilder errorReport = new StringBuilder();

        // verify that it is permitted to overwrite this protocol
        File file = protocol.getFileP();

        // the file may not be defined yet
        if (file != null) {
            // check if permission is granted
            if (m_MainFrame.isSaveAllowedByRole(errorReport, file)) {
                // ensure that the file actually exists
                if ((overwritePasswordLockingVerification == false) && (!file.exists())) {
                    // Reached only when the flag is false and the file no longer exists; the write
                    // is skipped and the user is shown the path.
                    String message = "The original protocol file no longer exists. Was the file moved or deleted? "
                            + file.getPath() + File.separator + file.getName();
                    Debug.warn(this, message);
                    JOptionPane.showMessageDialog(m_MainFrame, message, "Protocol File Missing", JOptionPane.ERROR_MESSAGE);
                    success = true;
                } else {
                    List<String> nameCheckMsgs = new ArrayList<>();

                    // verifyName returns false only for .xdce file names, and the method then ends
                    // before writing, without reaching the unsaved-changes reset below.
                    if (verifyName(protocol.getNameP(), file.getName(), nameCheckMsgs) == false) {
                        return true;
                    }

                    // this protocol is allowed to be overwritten
                    ProtocolConfig.writeFile(protocol, file, null, nameCheckMsgs);

                    // report results
                    if (file.length() > 0) {
                        // A non-zero file length is the success test. A zero-length file leaves
                        // success false and the protocol marked as unsaved.
                        Debug.info(this, "Protocol file written successfully " + file.getPath());

                        m_MainFrame.setTitle(protocol.getNameP(), protocol.getFileP());
                        protocol.clearChangeCodes();
                        protocol.setHasUnsavedChanges(false);
                        success = true;
                    } else {
                        Debug.warn(this, "Failed to write protocol file on disk.");
                    }
                    // Messages collected by verifyName, plus any the writer added to the same
                    // list, are appended to m_Report after the write.
                    for (String errMsg : nameCheckMsgs) {
                        m_Report.append(errMsg);
                    }
                }
            } else {
                // The role check refused the save; errorReport holds the reason filled in by
                // isSaveAllowedByRole.
                m_Report.append("Protocol error");
                Debug.warn(this, "Protocol error: " + errorReport.toString());
                JOptionPane.showMessageDialog(m_MainFrame, errorReport.toString(), "Protocol Error", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            // no file defined, so ask the user
            success = saveProtocolToFile(protocol, false, false);
        }

        // if successful, mark the protocol as being up to date
        if (success == true) {
            // Also covers the chooser path, whose own success branch already clears the flag.
            protocol.setHasUnsavedChanges(false);
        }

        return success;
    }

    /**
     * returns true if there were no fatal problems
     *
     * @param protocolName the protocol name
     * @param fileName the protocol file name
     * @param reportNameReason receives the messages describing any problems
     * @return false if the protocol must not be saved
     */
    public static boolean verifyName(String protocolName, String fileName, List<String> reportNameReason) {
        // Only the .xdce case returns false. The other checks add a warning and send a status
        // message but still allow the save.
        boolean isOK = true;
        // A null list is replaced by a local one so the adds below work; the caller then does not
        // see these messages.
        if (reportNameReason == null) {
            reportNameReason = new ArrayList<>();
        }

        String allowableChars = BoxerConfigEngine.getSharedInstance().getAppConfig().getAllowedCharset();
        // The configured characters go inside a regex character class with +, so each name must
        // consist entirely of those characters, at least one of them.
        Pattern pat = Pattern.compile("[" + allowableChars + "]+") ;
        String normalMessageFormat = "Protocol File Name Contains Unrecommended Characters";

        // The checks run in order and only the first that applies reports. For example, a file
        // name with disallowed characters hides a double space in the protocol name.
        if (fileName.endsWith(".xdce")) {
            reportNameReason.add("The protocol in the XDCE file cannot be saved. ");
            EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST,
                    "The protocol in the XDCE file cannot be saved. Save the protocol to a different file name.",
                    null /* no help button, doc section, or category */ );
            isOK = false;

        } else if (pat.matcher(fileName).matches() != true) {

            // Both character warnings add the same list text but send different status titles.
            reportNameReason.add(normalMessageFormat);
            EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST,
                    "Protocol File Name Contains Unrecommended Characters",
                    "The protocol file name contains characters that may cause problems with third-party programs."
            );

        } else if (pat.matcher(protocolName).matches() != true) {

            reportNameReason.add(normalMessageFormat);
            EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST,
                    "Protocol Name Contains Unrecommended Characters",
                    "The protocol name contains characters that may cause problems with third-party programs.");

        } else if (protocolName.indexOf("  ") != -1) {

            // 3D Decon does not support double spaces
            reportNameReason.add("Protocol File Name Contains Double Spaces");
            // Unlike validateProtocol, this test uses the untrimmed protocol name.
            EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST,
                    "Protocol Name Contains Double Spaces",
                    "The protocol file name contains double space characters. This may cause problems with third-party programs. ");

        }

        return isOK;
    }

    /**
     * Saves a protocol to a file and prompts the user for various things
     *
     * @param protocol The protocol object to be written to disk
     * @return returns true if successful
     */
    public boolean saveProtocolToFile(AcquisitionProtocol protocol, boolean bSaveAs, boolean setPasswordFingerPrint) {
        // Collapses the three-way result to a boolean, so Cancel and Error both read as false.
        Response jfcResult = saveProtocolToFile1(protocol, bSaveAs, setPasswordFingerPrint);
        return (jfcResult == Response.OK);
    }

    /**
     * Asks for a target file through the window's chooser, then writes the protocol there when the
     * role allows it. A new file is created first; an existing file needs an overwrite
     * confirmation, and one locked by an administrator can be overwritten only by the
     * Administrator or Default role. Before writing, the protocol name is replaced by the chosen
     * base name and, when clearPassword is true in the first two branches, the password fields are
     * reset. Returns OK after a write that leaves a non-empty file, Cancel when the user backs
     * out, and Error otherwise.
     */
    public Response saveProtocolToFile1(AcquisitionProtocol protocol, boolean bSaveAs, boolean clearPassword) {

        Response result = Response.Error;

        JFileChooser jfc = m_MainFrame.getSaveProtocolFileChooser();

        if (!bSaveAs) {
            jfc.setDialogTitle("Save Protocol File");
        } else {
            jfc.setDialogTitle("Save Protocol File As");
        }
        // Pre-fills the chooser with the protocol name as encoded by Unicode.encode.
        jfc.setSelectedFile(new File(Unicode.encode(protocol.getNameP())));

        boolean fileNameInvalid = true;
        // Repeats the dialog until an approved name fits the length limit or the user cancels; an
        // overlong name shows a warning and reopens the chooser.
        while (fileNameInvalid) {
            int returnVal = jfc.showDialog(m_MainFrame, "Save");

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                // _name strips the directory and the last extension, so only the base name counts
                // toward the limit. For a path ending in Assay1.xaqp, the count is 6.
                String newName = _name(jfc.getSelectedFile());
                if (newName.length() > IncellConstants.MAX_XAQP_FILENAME_LEN) {
                    String message = "<HTML>Acquisition protocol file names are limited to 64 characters."
                            + "<BR>The requested name contains " + newName.length() + " characters.";
                    JOptionPane.showMessageDialog(null, message, "File Name Too Large", JOptionPane.WARNING_MESSAGE);
                } else {
                    fileNameInvalid = false;
                }
            } else {
                fileNameInvalid = false;
                result = Response.Cancel;
            }
        }

        // result is still Error here unless the chooser was cancelled.
        if (result != Response.Cancel) {
            File selectedFile = jfc.getSelectedFile();

            // The base name without extension, which becomes the protocol name below.
            String name = _name(selectedFile);

            // The name is checked with Unicode.containsIllegalCharacters, and characters which
            // the configuration marks as illegal (for example, characters which could not be
            // used in a Windows file name) are encoded.
            String fullPath;
            // Only the base name is encoded; the directory and the extension are kept as typed.
            if (Unicode.containsIllegalCharacters(name)) {
                fullPath = _encodeFileName(selectedFile.getPath());
            } else {
                fullPath = selectedFile.getPath();
            }
            // append the file extension if needed
            File f = appendExtension(new File(fullPath), jfc);

            StringBuilder e = new StringBuilder();
            // When it refuses, isSaveAllowedByRole fills e with the reason, which is logged and
            // shown below.
            if (m_MainFrame.isSaveAllowedByRole(e, f) == true) {
                // save previous protocol name, use it later for resetting the protocol
                // name if the write protocol file fails to write the file.
                String oldProtocolName = protocol.getNameP();

                // save the protocol to a file if the file doesn't already exist or the user wants to overwrite
                // the existing file
                if ((!f.exists())) {
                    // createNewFile places an empty file at the target first, and the length
                    // checks below tell whether the write put content into it.
                    try {
                        f.createNewFile();

                        // clear the password if requested
                        if (clearPassword) {
                            // Clears both plain password fields and replaces the encrypted value
                            // with PasswordManager's fingerprint of an empty password.
                            protocol.setPassword(null);
                            protocol.setVerifyPassword(null);
                            protocol.setEncryptedPassword(PasswordManager.getSharedInstance().getProtocolPasswordFingerPrint(""));
                        }

                        // replace the protocol name with the file name before writing the file
                        protocol.setNameP(name);

                        List<String> nameCheckMsg = new ArrayList<>();
                        // The name check runs after the rename, so both names it tests come from
                        // the chosen file.
                        boolean nameOK = verifyName(protocol.getNameP(), f.getName(), nameCheckMsg);
                        if (nameOK) {
                            // isAdmin reflects whether the window's current protocol type is
                            // LOCKED_BY_ADMIN, not the user's role.
                            boolean isAdmin = (m_MainFrame.getCurrentProtocolType() == IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN);
                            BoxerAppWindow.getProtocolEditorWizardUI().setProtocolFingerprint(protocol, isAdmin);
                            ProtocolConfig.writeFile(protocol, f, null, null);

                            // When the file no longer exists after writing, result is still Error
                            // and is returned.
                            if (f.exists() == false) {
                                return result;
                            }

                            // A non-empty file counts as written. The protocol takes the chosen
                            // name and file, listeners reload the UI from it, the description card
                            // is refreshed, and change codes are cleared last.
                            if (f.length() > 0) {
                                Debug.info(this, "Protocol file written successfully " + f.getPath());
                                protocol.setHasUnsavedChanges(false);
                                protocol.setNameP(name);
                                protocol.setFileP(f);

                                // After a file save, the protocol UI should always reflect the newly saved content.
                                EventNotifier.notifyOthProtocolLoadedListeners(protocol);
                                BoxerAppWindow.getProtocolEditorWizardUI().getDescriptionCardPanel().updateGuiInfoFromProtocol();

                                protocol.clearChangeCodes();

                                return Response.OK;
                            } else {
                                // On an empty file the earlier name is restored and the method
                                // falls through to return Error.
                                protocol.setNameP(oldProtocolName);
                                Debug.warn(this, "Failed to write protocol file on disk.");
                            }
                        } else {
                            return Response.OK;
                        }
                    } catch (IOException e1) {
                        // An IOException from createNewFile or the steps after it restores the old
                        // name, and the method returns Error.
                        protocol.setNameP(oldProtocolName);
                        Debug.warn(this, "Exception writing protocol file...", e1);
                    }
                } else {
                    // the existing file may be a protocol locked by an administrator; only
                    // administrators or the default user may overwrite such a protocol.
                    try {
                        // Reads the existing file to see whether an administrator locked it. An
                        // unparsable file raises SAXParseException, which is handled below.
                        if (BoxerUtil.getSharedInstance().isProtocolLockedByAdministrator(f) == false) {
                            // Unlocked files only need confirmation; declining returns Cancel.
                            int choice = JOptionPane.showConfirmDialog(m_MainFrame, "Overwrite existing file?", "Confirm Overwrite",
                                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                            if (choice == JOptionPane.OK_OPTION) {
                                // clear the password if requested
                                if (clearPassword) {
                                    protocol.setPassword(null);
                                    protocol.setVerifyPassword(null);
                                    protocol.setEncryptedPassword(PasswordManager.getSharedInstance().getProtocolPasswordFingerPrint(""));
                                }

                                // replace the protocol name with the file name before writing the file
                                protocol.setNameP(name);

                                List<String> nameCheckMsg = new ArrayList<>();
                                boolean nameOK = verifyName(protocol.getNameP(), f.getName(), nameCheckMsg);
                                if (nameOK) {
                                    // Save the protocol
                                    boolean isAdmin = (m_MainFrame.getCurrentProtocolType() == IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN);
                                    BoxerAppWindow.getProtocolEditorWizardUI().setProtocolFingerprint(protocol, isAdmin);
                                    ProtocolConfig.writeFile(protocol, f, null, null);

                                    // In this branch, a missing file after writing also falls
                                    // through to Error.
                                    if (f.exists()) {
                                        if (f.length() > 0) {
                                            Debug.info(this, "Protocol file overwritten successfully " + f.getPath());
                                            protocol.setHasUnsavedChanges(false);
                                            protocol.setNameP(name);
                                            protocol.setFileP(f);

                                            // After a file save, the protocol UI should always reflect the newly saved content.
                                            EventNotifier.notifyOthProtocolLoadedListeners(protocol);

                                            protocol.clearChangeCodes();
                                            return Response.OK;
                                        } else {
                                            protocol.setNameP(oldProtocolName);
                                            Debug.warn(this, "Unable to overwrite protocol file " + f.getPath());
                                        }
                                    }
                                } else {
                                    return Response.OK;
                                }
                            } else {
                                return Response.Cancel;
                            }
                        } // Allow admin or default user role to overwrite the protocol file
                        else if (m_MainFrame.getRole().equals("Administrator") || m_MainFrame.getRole().equals("Default")) {
                            // Locked files: the Administrator and Default roles may overwrite
                            // after a confirmation naming the lock. This branch writes without the
                            // password-clearing and fingerprint steps and passes the name messages
                            // to the writer.
                            int choice = JOptionPane.showConfirmDialog(m_MainFrame, "The existing protocol file has been locked by administrator.\nOverwrite existing file?", "Confirm Overwrite",
                                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                            if (choice != JOptionPane.OK_OPTION) {
                                return Response.Cancel;
                            }
                            // replace the protocol name with the file name before writing the file
                            protocol.setNameP(name);
                            List<String> nameCheckMsg = new ArrayList<>();
                            boolean nameOK = verifyName(protocol.getNameP(), f.getName(), nameCheckMsg);
                            if (nameOK) {
                                // write the protocol
                                ProtocolConfig.writeFile(protocol, f, null, nameCheckMsg);

                                if (f.exists()) {
                                    if (f.length() > 0) {
                                        Debug.info(this, "Protocol file overwritten successfully " + f.getPath());
                                        protocol.setHasUnsavedChanges(false);
                                        protocol.setNameP(name);
                                        protocol.setFileP(f);

                                        // After a file save, the protocol UI should always reflect the newly saved content.
                                        EventNotifier.notifyOthProtocolLoadedListeners(protocol);
                                        BoxerAppWindow.getProtocolEditorWizardUI().getDescriptionCardPanel().updateGuiInfoFromProtocol();

                                        protocol.clearChangeCodes();
                                        return Response.OK;
                                    } else {
                                        protocol.setNameP(oldProtocolName);
                                        Debug.warn(this, "Unable to overwrite protocol file: " + f.getPath());
                                    }
                                }
                            } else {
                                return Response.OK;
                            }
                        } else {
                            // Any other role is refused with a message, and the method then
                            // returns Error.
                            JOptionPane.showMessageDialog(m_MainFrame,
                                    "Unable to overwrite the existing protocol file (" + f.getPath() + "), because it has been locked by an administrator.\nPlease choose a different name and try again.",
                                    "File overwrite not allowed.",
                                    JOptionPane.INFORMATION_MESSAGE);
                        }
                    }
                    // Handle exceptions thrown from reading the existing protocol in BoxerUtil.isProtocolLockedByAdministrator
                    catch (SAXParseException ex) {
                        // Overwrite is refused when the existing file cannot be parsed, and result
                        // stays Error.
                        JOptionPane.showMessageDialog(m_MainFrame,
                                "The existing protocol cannot be overwritten because the file is corrupt or because the file contains an invalid protocol.\nRemove the existing file ("
                                + f.getPath() + ") or use a different protocol name.",
                                "File overwrite not allowed.",
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            } else {
                // The role refusal is recorded in m_Report and shown along with the reason from
                // isSaveAllowedByRole.
                m_Report.append("Protocol save not allowed.");
                Debug.warn(this, "Protocol save not allowed: " + e.toString());
                JOptionPane.showMessageDialog(m_MainFrame, e.toString(), "Protocol save not allowed", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            // Reached only after a cancelled chooser, where result is already Cancel.
            result = Response.Cancel;
        }
        return result;
    }

    /**
     * returns the contents of a 'report' that MAY have been generated
     *
     * @return the report of the last validation or save
     */
    public StringBuffer getReport() {
        // Returns the field itself, so a caller holding it sees later appends but not the new
        // buffer that the next validateProtocol creates.
        return m_Report;
    }

    /**
     * appends the extension to the file object if needed, and if a file chooser
     * is used.
     *
     * @param file the file to check
     * @param fileChooser the chooser whose filter decides whether the extension is present
     * @return the file with the extension
     */
    private File appendExtension(File file, JFileChooser fileChooser) {
        String filePath = file.getPath();

        FileFilter filter = fileChooser.getFileFilter();
        // The extension is added only when the chooser's current filter rejects the file. With a
        // filter accepting only .xaqp names, 'Assay1' becomes 'Assay1.xaqp', while 'Assay1.xaqp'
        // is left unchanged.
        if (filter.accept(file) != true) {
            filePath += ".xaqp";
        }

        return new File(filePath);
    }

    /**
     * Applies defined fields to exclude to an existing protocol.
     *
     * @param protocol The protocol to apply excluded fields to.
     */
    public void applyExcludedFieldsToProtocol(AcquisitionProtocol protocol) {

        // A null protocol is ignored.
        if (protocol != null) {
            // _getExcludes reads the current protocol's well table, which may differ from the
            // protocol passed in.
            HashSet<Exclude> hs = _getExcludes();
            if (hs != null && hs.size() > 0) {
                // Both branches create a missing plate map and acquisition map, so afterwards a
                // non-null protocol always has both.
                if (protocol.getPlateMap() == null) {
                    protocol.setPlateMap(new PlateMap(protocol));
                }

                if (protocol.getPlateMap().getAcquisitionMap() == null) {
                    AcquisitionMap am = new AcquisitionMap(protocol);
                    protocol.getPlateMap().setAcquisitionMap(am);
                }

                protocol.getPlateMap().getAcquisitionMap().setExcludes(hs);
            } else {
                if (protocol.getPlateMap() == null) {
                    protocol.setPlateMap(new PlateMap(protocol));
                }

                AcquisitionMap map = protocol.getPlateMap().getAcquisitionMap();
                if (map == null) {
                    // create an empty acquisition map
                    map = new AcquisitionMap(protocol);
                    protocol.getPlateMap().setAcquisitionMap(map);
                }
                // With no excludes found, any excludes left in the map are removed so that cleared
                // exclusions are not saved.
                if (map.getExcludes() != null) {
                    map.setExcludes(null);
                }
            }
        }
    }

    /**
     * Returns the last path element without its final extension, so 'a.b.xaqp' gives 'a.b'.
     * Returns null when the path contains no File.separator.
     */
    private String _name(File file) {
        String path = file.getPath();
        String msg = null;
        int i = path.lastIndexOf(File.separator);
        if (i > -1) {
            String x = path.substring(i + 1, path.length());
            int ii = x.lastIndexOf(".");
            if (ii > -1) {
                msg = x.substring(0, ii);
            } else {
                msg = x.substring(0, x.length());
            }
        }
        return msg;
    }

    /**
     * Splits the path at the last separator and the name at its last dot, encodes only the base
     * name with Unicode.encode, and rejoins the directory, the encoded base and the extension.
     * Returns null when the path has no separator.
     */
    private String _encodeFileName(String filePath) {
        String path = null;
        String name = null;
        String msg = null;
        String x = null;
        // q defaults to empty, so a name without a dot gets nothing appended after the encoded
        // base.
        String q = "";

        int i = filePath.lastIndexOf(File.separator);
        if (i > -1) {
            path = filePath.substring(0, i);
            x = filePath.substring(i + 1, filePath.length());
            int ii = x.lastIndexOf(".");
            if (ii > -1) {
                // keep the extension, encode only the base name
                q = x.substring(ii, x.length());
                name = x.substring(0, ii);
            } else {
                name = x.substring(0, x.length());
            }

            String y = Unicode.encode(name);
            msg = path + File.separator + y + q;
        }

        return msg;
    }

}
