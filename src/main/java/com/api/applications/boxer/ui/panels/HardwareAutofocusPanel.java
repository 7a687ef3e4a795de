/*
 * Lets the user switch the current protocol's laser autofocus on or off and set its power level,
 * with a checkbox and a power spinner that mirror the protocol's laser autofocus settings. User
 * edits flow through actionPerformed and stateChanged into the protocol. Protocol and laser
 * autofocus events flow back through updateGuiInfoFromProtocol and evtPclHwaf. m_IsListening is
 * cleared around each of these writes so that the panel ignores events its own changes provoke.
 * checkStatus decides which controls are enabled, but leaves them untouched while the lock set by
 * lockUI or the Analyst restriction from setRolePermissions is in force.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclHwafEvent;
import com.api.applications.boxer.events.PclHwafListener;
import com.api.applications.boxer.ui.components.userdefined.AutoOffsetButton;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * The panel is its own listener: the checkbox, the spinner and EventNotifier all register this
 * instance.
 */
public class HardwareAutofocusPanel extends JPanel implements ActionListener, ChangeListener, CrtProtocolListener, PclHwafListener
{
    private BoxerNumberSpinner m_LaserAutoFocusPowerSpinner;
    private JCheckBox m_UseHardwareAutoFocusCheckBox;
    /**
     * Set by lockUI and cleared by unlockUI; while true, checkStatus returns without touching the
     * controls.
     */
    private boolean m_IsUILocked;
    /**
     * Set by the Analyst role. While true, checkStatus and unlockUI leave the controls disabled.
     */
    private boolean m_IsRoleRestricted;
    /**
     * False while the panel itself is writing to the protocol or loading from it, so evtPclHwaf
     * and evtCrtProtocol skip the events this causes.
     */
    private boolean m_IsListening;
    private JLabel m_LaserAutoFocusPowerLevelLabel;

    public HardwareAutofocusPanel(final String borderLabel)
    {

        m_IsListening = true;

        this.setLayout(new GridBagLayout());
        this.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(borderLabel),
                BorderFactory.createEmptyBorder(0, 0, 0, 0)));

        m_UseHardwareAutoFocusCheckBox = new JCheckBox("Laser Autofocus");
        m_UseHardwareAutoFocusCheckBox.setToolTipText("<HTML>Use laser autofocus on every field-of-view before acquiring images and before applying focus offsets.<BR>" +
                "Laser autofocus will also be done before software autofocus (if enabled).");
        // The checkbox gets two action listeners. This one handles the enable state, the
        // auto-offset prompt and the lens check, while the panel's own actionPerformed, added
        // later, writes the new state into the protocol.
        m_UseHardwareAutoFocusCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                checkStatus();
                AcquisitionProtocol activeProtocol = ProtocolConfig.getCurrentProtocol();
                String currentStatusMsg = m_UseHardwareAutoFocusCheckBox.isSelected() ? "Laser auto focus has been enabled." : "Laser auto focus has been disabled.";

                // if changing laser autofocus and there are non-zero auto-offset values for the current protocol,
                // then prompt the user to reset the offsets to 0.
                if (AutoOffsetButton.nonZeroOffsets(activeProtocol))
                {
                    int result = JOptionPane.showConfirmDialog(HardwareAutofocusPanel.this,
                            "<HTML>" + currentStatusMsg + " The current auto focus offsets may now be incorrect.<BR>" +
                            "It is recommended that you remove the offsets.<BR><BR>" + "Reset the auto focus channel offsets to 0?",
                            "Remove Auto-Offsets",
                            JOptionPane.YES_NO_OPTION);
                    if (result == JOptionPane.YES_OPTION)
                    {
                        // Every channel's focus offset is zeroed, then the channel-list listeners
                        // are notified once after the loop.
                        for (Wavelength w : activeProtocol.getWavelengths())
                        {
                            w.setFocusOffset_um(0);
                        }

                        EventNotifier.notifyPclChannelListListeners();
                    }
                }

                // Ensure that the objective lens - laser auto focus combo is still valid.
                BoxerAppWindow.getSharedInstance().isPlateObjectiveLAFComboValid();
            }
        });

        JPanel laserAutoFocusPowerLevelPanel = new JPanel();
        laserAutoFocusPowerLevelPanel.setLayout(new BorderLayout());
        m_LaserAutoFocusPowerLevelLabel = new JLabel("Power Level (%):");
        m_LaserAutoFocusPowerLevelLabel.setAlignmentX(1.0F);
        double min = 1;
        double max = 100;
        double step = 2;

        // Starts at 8 percent, limited to 1 to 100 with steps of 2.
        BoxerSpinnerNumberModel laserAutoFocusPowerModel = new BoxerSpinnerNumberModel(8, min, max, step);
        m_LaserAutoFocusPowerSpinner = new BoxerNumberSpinner(laserAutoFocusPowerModel);
        m_LaserAutoFocusPowerSpinner.enforceLimits(true);
        // The "#0" pattern shows whole percentages, and the Double value class keeps the model's
        // values as Doubles, which getPowerLevel_frac reads as a Number.
        NumberFormatter precisionNumberFormatter = new NumberFormatter(new DecimalFormat("#0"));
        precisionNumberFormatter.setValueClass(Double.class);
        m_LaserAutoFocusPowerSpinner.setNumberFormatter(new DefaultFormatterFactory(precisionNumberFormatter));
        // Plain arrow steps use the same increment of 2 as the model.
        m_LaserAutoFocusPowerSpinner.setSmallIncrement(m_LaserAutoFocusPowerSpinner.getIncrement());
        m_LaserAutoFocusPowerSpinner.setToolTipText("<HTML>Set the laser auto-focus power level" +
                "<BR><Table cellpadding=\"0\">" +
                "<TR><TD><I>Hint:</I></TD><TD>CTRL+arrow = 10 x Increment</TD></TR>" +
                "</TABLE>");
        laserAutoFocusPowerLevelPanel.add(m_LaserAutoFocusPowerLevelLabel, BorderLayout.WEST);
        laserAutoFocusPowerLevelPanel.add(m_LaserAutoFocusPowerSpinner, BorderLayout.CENTER);

        int currentLine = 0;
        this.add(m_UseHardwareAutoFocusCheckBox, new GridBagConstraints(0, currentLine, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 10, 1, 1), 0, 0));

        // The power row sits on the line below the checkbox, indented further and stretched
        // horizontally across two columns.
        this.add(laserAutoFocusPowerLevelPanel, new GridBagConstraints(0, ++currentLine, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 20, 1, 1), 0, 0));

        // event handlers
        m_UseHardwareAutoFocusCheckBox.addActionListener(this);
        m_LaserAutoFocusPowerSpinner.addChangeListener(this);
        EventNotifier.addPclHwafEventListener(this);
        EventNotifier.addCrtProtocolEventListener(this);
    }

    public boolean useHardwareAutoFocus()
    {
        return m_UseHardwareAutoFocusCheckBox.isSelected();
    }

    /**
     * Changes only the checkbox: setSelected fires no action event, and with m_IsListening cleared
     * no protocol change is made here.
     */
    public void setUseHardwareAutoFocus(final boolean useHardwareAutoFocus)
    {
        m_IsListening = false;
        try
        {
            m_UseHardwareAutoFocusCheckBox.setSelected(useHardwareAutoFocus);
        }
        finally
        {
            m_IsListening = true;
        }
    }

    /**
     * Converts the spinner's percentage to a fraction, e.g. 8 becomes 0.08.
     */
    public Double getPowerLevel_frac()
    {
        double powerLevel = ((Number) m_LaserAutoFocusPowerSpinner.getValue()).doubleValue();
        return powerLevel * 0.01;
    }

    public void setPowerLevel_frac(final Double powerLevel_frac)
    {
        // Rounds to a whole percentage, e.g. 0.075 gives 7.5 and then 8.0. The cast keeps the
        // stored value a Double, and a null argument throws NullPointerException on unboxing.
        m_LaserAutoFocusPowerSpinner.setValue((double) Math.round(powerLevel_frac * 100));
    }

    /**
     * Sets the lock flag so that a later checkStatus cannot re-enable any control until unlockUI
     * runs.
     */
    public void lockUI()
    {
        m_UseHardwareAutoFocusCheckBox.setEnabled(false);
        m_IsUILocked = true;

        m_LaserAutoFocusPowerLevelLabel.setEnabled(false);
        m_LaserAutoFocusPowerSpinner.setEnabled(false);
    }

    /**
     * Re-enables the checkbox unless the Analyst restriction applies; checkStatus then sets the
     * power controls from the checkbox.
     */
    public void unlockUI()
    {
        m_IsUILocked = false;

        m_UseHardwareAutoFocusCheckBox.setEnabled(!m_IsRoleRestricted);
        checkStatus();
    }

    /**
     * Returns early while locked or role restricted. Otherwise the power label and spinner follow
     * the checkbox: selected enables them, cleared disables them.
     */
    public void checkStatus()
    {
        if (m_IsUILocked || m_IsRoleRestricted)
            return;

        m_UseHardwareAutoFocusCheckBox.setEnabled(true);
        boolean laserAutoFocusEnabled = m_UseHardwareAutoFocusCheckBox.isSelected();
        m_LaserAutoFocusPowerLevelLabel.setEnabled(laserAutoFocusEnabled);
        m_LaserAutoFocusPowerSpinner.setEnabled(laserAutoFocusEnabled);
    }

    /**
     * Loads the power level and enable state from the current protocol's laser autofocus with
     * listening cleared; because setSelected fires no action event, actionPerformed does not run.
     * Does nothing without a current protocol.
     */
    public void updateGuiInfoFromProtocol()
    {
        AcquisitionProtocol activeProtocol = ProtocolConfig.getCurrentProtocol();
        if (activeProtocol != null)
        {
            m_IsListening = false;
            try
            {
                setPowerLevel_frac(activeProtocol.getLaserAutoFocus().getPowerLevel_frac());
                m_UseHardwareAutoFocusCheckBox.setSelected(activeProtocol.getLaserAutoFocus().isEnabled());
                checkStatus();
            }
            finally
            {
                m_IsListening = true;
            }
        }
    }

    /**
     * Only the Analyst role changes anything: it disables all three controls and sets
     * m_IsRoleRestricted, which nothing in this class clears. The other listed roles and any
     * unlisted role leave the panel as it is, and a null role throws NullPointerException.
     */
    public void setRolePermissions(String userName, String role) {
        if(role.equals("Administrator")) {
            
        }
        else if(role.equals("Developer")) {
            
        }
        else if(role.equals("Service")) {
            
        }
        else if(role.equals("Analyst")) {
            m_IsRoleRestricted = true;
            m_LaserAutoFocusPowerLevelLabel.setEnabled(false);
            m_LaserAutoFocusPowerSpinner.setEnabled(false);
            m_UseHardwareAutoFocusCheckBox.setEnabled(false);
        }
    }

    public void evtPclHwaf(PclHwafEvent e)
    {
        // Mirrors laser autofocus changes from normal-reason events of the current protocol, but
        // only when the panel is not itself the source of the change.
        if ((e.getCallReason() == PclHwafEvent.CallReason.NORMAL) && m_IsListening && e.isFromCurrentProtocol())
        {
            setPowerLevel_frac(e.getHwaf().getPowerLevel_frac());
            m_UseHardwareAutoFocusCheckBox.setSelected(e.getHwaf().isEnabled());
            checkStatus();
        }
    }

    public void evtCrtProtocol(CrtProtocolEvent e)
    {
        if (m_IsListening)
        {
            updateGuiInfoFromProtocol();
        }
    }

    /**
     * Handles only checkbox events. The requested state is checked against the device and
     * objective lens: a valid combination is stored in the protocol, otherwise the controls are
     * reloaded from the protocol, which reverts the checkbox. A missing protocol returns early,
     * and the finally block still restores m_IsListening.
     */
    public void actionPerformed(ActionEvent e)
    {
        m_IsListening = false;
        try
        {
            AcquisitionProtocol activeProtocol = ProtocolConfig.getCurrentProtocol();
            if (activeProtocol == null)
                return;
            if (e.getSource() == m_UseHardwareAutoFocusCheckBox)
            {
                if (BoxerAppWindow.getSharedInstance().isPlateObjectiveLAFComboValid(activeProtocol.getDevice(), activeProtocol.getObjectiveLensInfo(), m_UseHardwareAutoFocusCheckBox.isSelected()))
                {
                    activeProtocol.getLaserAutoFocus().setEnabled(m_UseHardwareAutoFocusCheckBox.isSelected());
                    checkStatus();
                }
                else
                {
                    updateGuiInfoFromProtocol();
                }
            }
        }
        finally
        {
            m_IsListening = true;
        }
    }

    /**
     * Stores the spinner's percentage as a fraction in the laser autofocus settings, e.g. 12
     * becomes 0.12, with listening cleared so that evtPclHwaf ignores any event this raises.
     */
    public void stateChanged(ChangeEvent e)
    {
        m_IsListening = false;
        try
        {
            AcquisitionProtocol ap = ProtocolConfig.getCurrentProtocol();
            if (ap != null)
            {
                if (e.getSource() == m_LaserAutoFocusPowerSpinner)
                {
                    ap.getLaserAutoFocus().setPowerLevel_frac(getPowerLevel_frac());
                }
            }
        }
        finally
        {
            m_IsListening = true;
        }
    }
}
