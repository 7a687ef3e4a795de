/*
 * Runs a laser autofocus check of the plate definition when the button is clicked, after a series
 * of guards that can each stop it. The guards run in this order: a silent stop while the robotics
 * server is active, a status message while a scan is running, a yes/no prompt when no plate is
 * detected, and error dialogs when the stage is outside the scannable area or the well boundaries.
 * When all pass and a protocol is current, the scan manager measures with the protocol's laser
 * power. The estimated well bottom heights are then shown as expected peaks in one test dialog
 * that every button shares. Each failure type is mapped to its own error dialog.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.icsconnector.exception.ErrorMessageException;
import com.api.icsconnector.exception.LaserAutofocusIncompatibleException;
import com.api.icsconnector.exception.LaserAutofocusPeakDetectionException;
import com.api.icsconnector.exception.SocketConnectionLostException;
import com.api.icsconnector.exception.UnknownResponseException;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.icsconnector.ui.dialogs.LaserAutofocusHardwareTestDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Button that verifies the plate definition with the laser autofocus
 * and shows the result in the laser autofocus test dialog.
 */
public class VerifyButton
extends ActionButton
implements ActionListener
{
    /**
     * Supplies the scan manager for the busy check and the status area for the busy message.
     */
    private BoxerAppWindow m_MainFrame = null;

    /**
     * This field is static, so every VerifyButton shares one dialog; it is created on the first
     * click that gets past the busy check and is reused after that.
     */
    private static LaserAutofocusHardwareTestDialog m_LaserAutoFocusDialog = null;
    
    public VerifyButton(BoxerAppWindow mainFrame, String title)
    {
        super(title);
        this.m_MainFrame = mainFrame;
        // The button is its own action listener, so every click goes through actionPerformed.
        this.addActionListener(this);
    }
    
    /**
     * Runs the laser autofocus verification and shows the measured
     * surfaces, unless the system is busy or the plate is not ready.
     */
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        // Returns silently with no message while the robotics server is active.
        if (RoboticsServerSocketManager.isActive()) return;
        
        if (m_MainFrame.getScanManager().isScanInProcess()) {
            String title = "System busy";
            String msg = "System busy : Cannot use Laser Autofocus";
            m_MainFrame.displayStatus(title, msg);
            Debug.warn(this, title+" : "+msg);
            return;
        }
        
        // The dialog is created before the plate and stage checks, so an attempt that those checks
        // stop still creates it.
        if (m_LaserAutoFocusDialog == null) {
            m_LaserAutoFocusDialog = new LaserAutofocusHardwareTestDialog(m_MainFrame, BoxerAppWindow.getSharedInstance().getScanManager(), true);
        }

        // check if there is a plate loaded within the scanner
        boolean isPlateLoaded = true;
        // If the query throws, isPlateLoaded keeps its true default, so a failed check only logs a
        // warning and does not block the verification.
        try {
            isPlateLoaded = ScanManager.getSharedInstance().getICCommands().isSamplePlateLoaded();
        } catch (Exception e) {
           Debug.warn(this, e.getMessage());
        }
        if (! isPlateLoaded) {
            String msg =  "<HTML>The scanner does not appear to contain a plate.<BR><BR>"
                    + "Continue?";
            int answer = JOptionPane.showConfirmDialog(
                        null,
                        msg,
                        "Plate Not Detected",
                        JOptionPane.YES_NO_OPTION);
            // In JOptionPane, YES_OPTION and OK_OPTION have the same value, so Yes continues,
            // while No or closing the prompt returns.
            if (answer != JOptionPane.OK_OPTION) {
                return;
            }
        }
        
        // the stage must be in the scannable area
        if (! ICScanner.getSharedInstance().isStageInScannableArea()) {
            String msg =   "<HTML>Position the plate before using laser autofocus"
                + "<BR>"
                + "to verify that the plate is accurately defined.";
            JOptionPane.showMessageDialog(
                    null, msg,
                    "LAF Scan Prevented",
                    JOptionPane.ERROR_MESSAGE);
            return;
            
        }
        
        // the stage must be within the outer boundary of the wells
        if (! ICScanner.getSharedInstance().isStageWithinWellBoundaries(100)) {
            String msg =   "<HTML>Position the plate within the outer boundary of the wells before"
                + "<BR>"
                + "using laser autofocus to verify that the plate is accurately defined.";
                  
            JOptionPane.showMessageDialog(
                    null, msg,
                    "LAF Scan Prevented",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        ScanManager scanManager;
        
        // With no current protocol nothing more happens, and the cursor is not reset.
        AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
        if (protocol != null) {
            IDevice device = protocol.getDevice();
            
            try
            {
                double numberOfSurfaces[] = new double[0];
                // The laser power fraction is taken from the current protocol's autofocus
                // settings.
                double laserPower_frac = ProtocolConfig.getCurrentProtocol().getLaserAutoFocus().getPowerLevel_frac();
                scanManager = ScanManager.getSharedInstance();
                // The returned estimated well bottom heights are given to the dialog as expected
                // peak locations before retrieve runs and the dialog is shown, so the measurement
                // can be compared with them.
                double estimatedWellBottomHeights[] = scanManager.verifyLaserAutoFocus(device, laserPower_frac);
                m_LaserAutoFocusDialog.setExpectedPeakLocations(estimatedWellBottomHeights);
                m_LaserAutoFocusDialog.retrieve();
                m_LaserAutoFocusDialog.setVisible(true);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(null, ex.getMessage(), "Laser Autofocus Error", JOptionPane.ERROR_MESSAGE);
            } catch (SocketConnectionLostException sex) { 
                JOptionPane.showMessageDialog(null, sex.getMessage(), "Laser Autofocus Error", JOptionPane.ERROR_MESSAGE);
            } catch (ErrorMessageException eex) {               
                JOptionPane.showMessageDialog(null, eex.getMessage(), "Laser Autofocus Error", JOptionPane.ERROR_MESSAGE);
            } catch (LaserAutofocusPeakDetectionException pex){
                 // A peak detection failure gets a fixed list of likely causes instead of the
                 // exception text that most of the other failures show.
                 String msg = "<HTML>Laser autofocus did not find the expected number of surfaces.<BR><BR>"
                            + "Possible explanations:<BR>"
                            + "- the actual plate/slide does not match the selected plate/slide map<BR>"
                            + "- laser power is too low or too high<BR>"
                            + "- there is no plate loaded<BR>"
                            + "- plate is not positioned<BR>"
                            + "- objective lens configuration problem<BR>"
                            + "- the autofocus laser has been disabled due to a problem with the safety interlock<BR><BR>"
                            + "Use the \"Laser autofocus trace\" tool to view the autofocus measurement.<BR>"
                            + "Also check the expected bottom height and bottom thickness.";
                  JOptionPane.showMessageDialog(
                                        null,
                                        msg,
                                        "Surface Detection Error",
                                        JOptionPane.ERROR_MESSAGE);
            } catch (UnknownResponseException ux) {
                JOptionPane.showMessageDialog(null, ux.getMessage(), "Laser Autofocus Error", JOptionPane.ERROR_MESSAGE);
            } catch (LaserAutofocusIncompatibleException ex) {
                  String msg =  "<HTML>The selected objective lens cannot safely image through the selected plate/slide type.<BR>"
                  + "Use a lens with a lower NA, or change to a plate/slide with a thinner bottom.";
                  JOptionPane.showMessageDialog(
                   null,
                   msg,
                   "LAF Scan Prevented",
                   JOptionPane.ERROR_MESSAGE);
            }
            // Runs after a successful verification and after any of the caught failures.
            BoxerAppWindow.getSharedInstance().resetCurrentCursor();
        }
    }    
}
