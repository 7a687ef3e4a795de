/*
 * Swing panel for interactive environmental control: it lets the user pick a target plate
 * temperature, switch plate and lid heating through a selection panel, and toggle CO2. Heater and
 * CO2 state are read from the scanner singleton's heater and CO2 objects, but every change is sent
 * through the main window's scan manager ICCommands. Scanner status events refresh the status
 * text, spinner, selection state and CO2 label, and an image-process event offers to switch
 * heating off after review scans finish. The m_NotifyOtherGuy flag is shared by the spinner
 * listener and the clamping routine so that programmatic spinner changes do not send set points.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.imagestack.AcquisitionSessionManager;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.IcsScannerStatusEvent;
import com.api.applications.boxer.events.IcsScannerStatusListener;
import com.api.applications.boxer.events.ImgProcessEvent;
import com.api.applications.boxer.events.ImgProcessListener;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberEditor;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.util.Debug;
import com.api.icsconnector.communications.ICCommands;
import com.api.icsconnector.hardware.ICCO2;
import com.api.icsconnector.hardware.ICPlateHeater;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.iwl.util.GuiUtil;
import com.api.ui.UIUtility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class EnvironmentalControlPanel extends JPanel implements IcsScannerStatusListener, ImgProcessListener
{

    /**
     * 60 * 60 gives 3600 seconds.
     */
    public static final int MAX_ELAPSED_TIME_IN_SECOND = 60 * 60; // 60 minutes

    /**
     * Owning window, used both to show status messages and to reach the scan manager and its
     * ICCommands.
     */
    private BoxerAppWindow m_MainFrame = null;


    /**
     * Scanner singleton. The heater and CO2 objects below are taken from it and are only read for
     * state, never commanded directly.
     */
    private ICScanner m_ICScanner = null;

    private ICPlateHeater m_ICPlateHeater = null;

    private ICCO2 m_ICCO2 = null;

    /**
     * Holds the target temperature as a Double, so the casts in the heater listener and in
     * _setTemperature depend on the Double value class set on its formatter.
     */
    private BoxerNumberSpinner m_TargetTemperatureSpinner = null;
    private JLabel m_CurrentTemperatureFormattedField = null;

    /**
     * The button text doubles as the CO2 state: the action listener compares it with "Turn On CO2"
     * to choose the direction, and status event 7 resyncs it with the hardware.
     */
    private JButton m_CO2Button = null;

    /**
     * Gate for the spinner change listener. It stays false through construction so building the
     * spinner sends nothing, and it is cleared while a clamped value is written back so that write
     * does not re-enter _setTemperature.
     */
    private boolean m_NotifyOtherGuy = false;

    // Plate Heater Adjustment
    private PlateHeatingSelectionPanel m_PlateHeatingSelectionPanel;

    /**
     * Both ranges share a 10.0 minimum. The maxima come from the app config and are read once,
     * when the class is initialized, because they are static final.
     */
    public static final float PlateHeaterOnlyRangeMin = 10.0f;
    public static final float PlateHeaterOnlyRangeMax = (float) BoxerConfigEngine.getSharedInstance().getAppConfig().getPlateHeatingSetPointBottomLimit();
    public static final float PlateAndTopHeaterRangeMin = 10.0f;
    public static final float PlateAndTopHeaterRangeMax = (float) BoxerConfigEngine.getSharedInstance().getAppConfig().getPlateHeatingSetPointBothLimit();

    //----- CONSTRUCTION ----------------------------------------------------------------------------------------------


    public EnvironmentalControlPanel(BoxerAppWindow imFrame)
    {
        super();
        m_MainFrame = imFrame;
        _init();
    }


    //----- PRIVATE FUNCTIONS -----------------------------------------------------------------------------------------


    private void _init()
    {

        m_ICScanner = ICScanner.getSharedInstance();

        m_ICPlateHeater = m_ICScanner.getPlateHeater();

        m_ICCO2 = m_ICScanner.getCO2();

        EventNotifier.addIcsScannerStatusEventListener(this);

        int row_num = 0;

        this.setBorder(GuiUtil.etchedBorder);
        this.setLayout(new BorderLayout());

        // Clamps the hardware set point into 0 to the both-heater maximum so the spinner model
        // accepts it; e.g. a negative set point is shown as 0.0. Note the spinner floor is 0, not
        // 10, so lower values can be entered and are only corrected later by
        // _checkPlateHeaterTargetTemperatureRange.
        double cur_set_point_temp = m_ICPlateHeater.getSetPointTemperature();

        double cur_min_temp = 0.0;
        double cur_max_temp = PlateAndTopHeaterRangeMax;

        if (cur_set_point_temp < cur_min_temp) cur_set_point_temp = cur_min_temp;
        if (cur_set_point_temp > cur_max_temp) cur_set_point_temp = cur_max_temp;

        // Model(double value, double minimum, double maximum, double stepSize)
        BoxerSpinnerNumberModel spinModel = new BoxerSpinnerNumberModel(cur_set_point_temp, cur_min_temp, cur_max_temp, 0.1d);

        m_TargetTemperatureSpinner = new BoxerNumberSpinner(spinModel);
        // Plate temperature input is usable only when plate heating is licensed; the same license
        // check gates the status label and the caption labels.
        m_TargetTemperatureSpinner.setEnabled(ScanManager.getSharedInstance().isPlateHeatingLicensed());

        Dimension dSize = new Dimension(80, UIUtility.getDefaultWidgetHeight());

        m_TargetTemperatureSpinner.setMaximumSize(dSize);
        m_TargetTemperatureSpinner.setMinimumSize(dSize);
        m_TargetTemperatureSpinner.setPreferredSize(dSize);

        // "#0.0" shows one decimal, e.g. 5 as "5.0" and 37.26 as "37.3", matching the 0.1 step of
        // the model.
        NumberFormatter numberFormatter = new NumberFormatter(new DecimalFormat("#0.0"));
        numberFormatter.setValueClass(Double.class);

        m_TargetTemperatureSpinner.setNumberFormatter(new DefaultFormatterFactory(numberFormatter));

        m_CurrentTemperatureFormattedField = new JLabel();
        m_CurrentTemperatureFormattedField.setEnabled(ScanManager.getSharedInstance().isPlateHeatingLicensed());

        // The "<HTML>" prefix makes the JLabel render the status table as HTML rather than as
        // literal text.
        m_CurrentTemperatureFormattedField.setText("<HTML>" + m_ICPlateHeater.getPlateHeaterStatusTable());

        // Fires on every model value change, including the ones this class makes itself, hence the
        // gate check.
        m_TargetTemperatureSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent event)
            {
                if (m_NotifyOtherGuy) _setTemperature();
            }
        });

        m_PlateHeatingSelectionPanel = new PlateHeatingSelectionPanel(true);

        // Reacts to the selection panel's "status_changed" property. It refuses while a scan is
        // running. Otherwise it sends status 0 to switch off, or it clamps the spinner value and
        // sends status 2 (lid on) or 1 (plate only). This matches the state mapping in
        // _updatePlateHeaterInfo, where lid on maps to 2 and plate on to 1.
        m_PlateHeatingSelectionPanel.addPropertyChangeListener("PlateHeatingSelectionPanel.status_changed", new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent ev)
            {
                if (m_MainFrame.getScanManager().isScanInProcess())
                {
                    String errorTitle = "System busy";
                    String errorMsg = "System busy : Cannot turn on/off the plate heater.";
                    m_MainFrame.displayStatus(errorTitle, errorMsg);
                    Debug.warn(this, errorTitle + " : " + errorMsg);
                }
                else
                {
                    if (!m_PlateHeatingSelectionPanel.isPlateHeatingOn())
                    { // ---------- Turn Off

                        try
                        {
                            m_MainFrame.getScanManager().getICCommands().setPlateHeaterStatus(0);
                        }
                        catch (Exception ex)
                        {
                            String errorTitle = "Error";
                            String errorMsg = "Failed to turn plate heater off";
                            m_MainFrame.displayStatus(errorTitle, errorMsg);
                            Debug.warn(this, errorMsg, ex);
                        }
                    }
                    else
                    { // ---------- Turn On

                        try
                        {
                            float cur_temperature = ((Double) m_TargetTemperatureSpinner.getValue()).floatValue();

                            // Clamping uses the panel's lid flag, so the plate-only or the
                            // plate-and-lid maximum applies, and an out-of-range spinner value is
                            // corrected in place before anything is sent.
                            cur_temperature = _checkPlateHeaterTargetTemperatureRange(cur_temperature);

                            // With the lid heater the status is sent before the temperature; for
                            // plate only the temperature goes first and status 1 follows.
                            if (m_PlateHeatingSelectionPanel.isLidHeaterOn())
                            {
                                m_MainFrame.getScanManager().getICCommands().setPlateHeaterStatus(2);
                                m_MainFrame.getScanManager().getICCommands().setPlateHeaterTemperature(cur_temperature);
                            }
                            else
                            {
                                m_MainFrame.getScanManager().getICCommands().setPlateHeaterTemperature(cur_temperature);
                                m_MainFrame.getScanManager().getICCommands().setPlateHeaterStatus(1);
                            }

                        }
                        catch (Exception ex)
                        {
                            String errorTitle = "Error";
                            String errorMsg = "Failed to turn plate heater on";
                            m_MainFrame.displayStatus(errorTitle, errorMsg);
                            Debug.warn(this, errorMsg, ex);
                        }
                    }
                }
            }
        });

        // The initial label reflects the current CO2 state, and the button is disabled outright
        // when the hardware reports CO2 unsupported.
        m_CO2Button = new JButton("Turn On CO2");

        if (m_ICCO2.isCO2On())
        {
            m_CO2Button.setText("Turn Off CO2");
        }
        if (!m_ICCO2.isCO2Supported())
        {
            m_CO2Button.setEnabled(false);
        }

        // Checks come in order: robotics active, then scan in progress, and only then is a command
        // sent. The label flips only after setCO2Status returns, so on an exception the text still
        // describes the old state.
        m_CO2Button.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent event)
            {
                if (RoboticsServerSocketManager.isActive())
                {
                    String errorTitle = "Robotics Enabled";
                    String errorMsg = "Cannot " + m_CO2Button.getText();
                    m_MainFrame.displayStatus(errorTitle, errorMsg);
                    Debug.warn(this, errorTitle + " : " + errorMsg);
                }
                else
                {
                    if (m_MainFrame.getScanManager().isScanInProcess())
                    {
                        String errorTitle = "System busy";
                        String errorMsg = "Cannot " + m_CO2Button.getText();
                        m_MainFrame.displayStatus(errorTitle, errorMsg);
                        Debug.warn(this, errorTitle + " : " + errorMsg);
                    }
                    else
                    {
                        if (m_CO2Button.getText().equals("Turn On CO2"))
                        {
                            try
                            {
                                m_MainFrame.getScanManager().getICCommands().setCO2Status(true);
                                m_CO2Button.setText("Turn Off CO2");
                            }
                            catch (Exception ex)
                            {
                                String errorTitle = "Error";
                                String errorMsg = "Failed to turn CO2 on";
                                m_MainFrame.displayStatus(errorTitle, errorMsg);
                                Debug.warn(this, errorMsg, ex);
                            }
                        }
                        else
                        {
                            try
                            {
                                m_MainFrame.getScanManager().getICCommands().setCO2Status(false);
                                m_CO2Button.setText("Turn On CO2");
                            }
                            catch (Exception ex)
                            {
                                String errorTitle = "Error";
                                String errorMsg = "Failed to turn CO2 off";
                                m_MainFrame.displayStatus(errorTitle, errorMsg);
                                Debug.warn(this, errorMsg, ex);
                            }
                        }
                    }
                }
            }
        });

        // Layout: the titled heater panel fills the center of this panel, with a separator along
        // its bottom, and the CO2 panel sits at the south edge.
        JPanel PlateHeaterPanel = new JPanel();
        PlateHeaterPanel.setLayout(new BorderLayout());
        PlateHeaterPanel.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createTitledBorder("Plate Heaters"),
                        BorderFactory.createEmptyBorder(2, 2, 2, 2)
                )
        );
        PlateHeaterPanel.setToolTipText("Interactive control of the plate heaters and CO2 flow. Features will be disabled if plate heating is not licensed.");

        add(PlateHeaterPanel, BorderLayout.CENTER);

        JPanel heaterPanel = new JPanel();
        heaterPanel.setLayout(new GridBagLayout());
        PlateHeaterPanel.add(heaterPanel, BorderLayout.CENTER);

        JLabel tempLabel = new JLabel("Target Plate Temperature: ", JLabel.RIGHT);
        tempLabel.setToolTipText(
                "<HTML>The target temperature of the microtiter plate. " +
                        "The corresponding heater set points are approximated from a thermal model " +
                        "involving heat transfer between <BR>the bottom heater, the lid heater, the microtiter plate, and the target temperature." +
                        "<BR>The actual temperature of the plate depends on the thermal properties of the microtiter plate " +
                        "and is therefore unknown." +
                        "<BR>The typical time for temperature stabilization of the heaters is 30-60 minutes."
        );
        tempLabel.setEnabled(ScanManager.getSharedInstance().isPlateHeatingLicensed());
        // Row 0 holds the caption, the spinner and the degree label in columns 0, 1 and 2.
        heaterPanel.add(
                tempLabel,
                new GridBagConstraints(0, row_num, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0)
        );
        heaterPanel.add(
                m_TargetTemperatureSpinner,
                new GridBagConstraints(1, row_num, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0)
        );
        JLabel degreeLabel = new JLabel("  \u00B0C", JLabel.LEFT);
        degreeLabel.setEnabled(ScanManager.getSharedInstance().isPlateHeatingLicensed());
        heaterPanel.add(
                degreeLabel,
                new GridBagConstraints(2, row_num, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0)
        );
        row_num++;
        JLabel heaterStatus = new JLabel("Current Status: ", JLabel.RIGHT);
        heaterStatus.setToolTipText(
                "The current status, as estimated from a thermal model involving heat transfer " +
                        "between the base plate, the lid heater, and the microtiter plate."
        );
        heaterStatus.setEnabled(ScanManager.getSharedInstance().isPlateHeatingLicensed());
        // Row 1: the status table spans all three columns, with 10-pixel top and bottom insets to
        // set it apart.
        heaterPanel.add(
                m_CurrentTemperatureFormattedField,
                new GridBagConstraints(0, row_num, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 0, 10, 0), 0, 0)
        );
        row_num++;

        // Row 2: the heating selection panel spans two columns.
        heaterPanel.add(m_PlateHeatingSelectionPanel, new GridBagConstraints(0, row_num, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

        JPanel separatorPanel = new JPanel();
        separatorPanel.setLayout(new BorderLayout());
        JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
        separatorPanel.add(separator, BorderLayout.NORTH);

        PlateHeaterPanel.add(separatorPanel, BorderLayout.SOUTH);

        JPanel co2Panel = new JPanel();
        co2Panel.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createTitledBorder("CO2"),
                        BorderFactory.createEmptyBorder(2, 2, 2, 2)
                )
        );

        co2Panel.add(m_CO2Button);
        add(co2Panel, BorderLayout.SOUTH);

        updatePlateHeaterOnTime();

        // Image-process events are registered only after every widget exists, since evtImgProcess
        // uses the main window's scan manager.
        EventNotifier.addImgProcessEventListener(this);

        // Enabled last so that nothing during construction triggers _setTemperature.
        m_NotifyOtherGuy = true;
    }


    /**
     * Public refresh of the status table only; called for status event 6 and at the end of the
     * full refresh.
     */
    public void updatePlateHeaterOnTime()
    {
        m_CurrentTemperatureFormattedField.setText("<HTML>" + m_ICPlateHeater.getPlateHeaterStatusTable());
    }


    /**
     * Full refresh for status event 5: status text, spinner set point, and selection panel state.
     */
    private void _updatePlateHeaterInfo()
    {
        m_CurrentTemperatureFormattedField.setText("<HTML>" + m_ICPlateHeater.getPlateHeaterStatusTable());

        // Only refresh the set point shown in the spinner while the user is not editing its text
        boolean b_editableSpinnerHasFocus = ((JSpinner.DefaultEditor) m_TargetTemperatureSpinner.getEditor()).getTextField().isFocusOwner();
        if (!b_editableSpinnerHasFocus)
        {
            // The listener array is captured before removal and the same array is used to restore
            // them, so each removed listener is added back after setValue.
            // BoxerSpinnerNumberEditor instances stay attached so the editor text follows the new
            // value.
            ChangeListener[] lis = m_TargetTemperatureSpinner.getChangeListeners();

            // Eliminate all change listeners except BoxerSpinnerNumberEditor so that change will not trigger an event to set a
            // heater during an update.
            for (ChangeListener fli : lis)
            {
                if (!(fli instanceof BoxerSpinnerNumberEditor))
                {
                    m_TargetTemperatureSpinner.removeChangeListener(fli);
                }
            }

            // Wrapped as a Double to match the model's value type.
            m_TargetTemperatureSpinner.setValue(new Double(m_ICPlateHeater.getSetPointTemperature()));

            for (ChangeListener fli : lis)
            {
                if (!(fli instanceof BoxerSpinnerNumberEditor))
                {
                    m_TargetTemperatureSpinner.addChangeListener(fli);
                }
            }
        }

        // Plate heater update
        int plateHeaterState = 0;
        // The lid flag is tested first, so lid on yields state 2 whatever the plate flag says;
        // with both off the state stays 0.
        if (m_ICPlateHeater.isLidHeaterOn())
        {
            plateHeaterState = 2;
        }
        else if (m_ICPlateHeater.isPlateHeaterOn())
        {
            plateHeaterState = 1;
        }

        m_PlateHeatingSelectionPanel.setState(plateHeaterState);


        updatePlateHeaterOnTime();
    }


    //----- PUBLIC FUNCTIONS ------------------------------------------------------------------------------------------


    public void evtIcsScannerStatus(IcsScannerStatusEvent ev)
    {
        // Event IDs: 5 triggers the full heater refresh, 6 only the status text, and 7 resyncs the
        // CO2 label. Any other ID is ignored.
        if (ev.getEventID() == 5)
        {
            _updatePlateHeaterInfo();
        }
        else if (ev.getEventID() == 6)
        {
            updatePlateHeaterOnTime();
        }
        else if (ev.getEventID() == 7)
        {
            if (m_ICCO2.isCO2On())
            {
                m_CO2Button.setText("Turn Off CO2");
            }
            else
            {
                m_CO2Button.setText("Turn On CO2");
            }
        }
    }


    /**
     * Locks every control for the duration of a scan.
     */
    public void changeGUIForScanStart()
    { // disable use capabilities
        m_TargetTemperatureSpinner.setEnabled(false);
        m_PlateHeatingSelectionPanel.setLocked(true);
        m_CO2Button.setEnabled(false);
    }


    /**
     * Restores controls to their construction-time rules: the spinner needs the plate-heating
     * license and the CO2 button needs CO2 support.
     */
    public void changeGUIForScanEndOrFailed()
    { // enable use capabilities
        m_TargetTemperatureSpinner.setEnabled(ScanManager.getSharedInstance().isPlateHeatingLicensed());
        m_PlateHeatingSelectionPanel.setLocked(false);
        m_CO2Button.setEnabled(m_ICCO2.isCO2Supported());
    }


    //----- PRIVATE FUNCTIONS -----------------------------------------------------------------------------------------


    private float _checkPlateHeaterTargetTemperatureRange(float targetTemp)
    {
        float result_temp = targetTemp;

        // Keep the spinner listener from reacting while the value is clamped
        m_NotifyOtherGuy = false;

        if (m_PlateHeatingSelectionPanel.isLidHeaterOn())
        {
            if (targetTemp < PlateAndTopHeaterRangeMin)
            {
                result_temp = PlateAndTopHeaterRangeMin;
            }
            if (targetTemp > PlateAndTopHeaterRangeMax)
            {
                result_temp = PlateAndTopHeaterRangeMax;
            }
        }
        else
        {
            if (targetTemp < PlateHeaterOnlyRangeMin)
            {
                result_temp = PlateHeaterOnlyRangeMin;
            }
            if (targetTemp > PlateHeaterOnlyRangeMax)
            {
                result_temp = PlateHeaterOnlyRangeMax;
            }
        }


        // The spinner is only rewritten and the beep only sounded when clamping actually changed
        // the value.
        if (result_temp != targetTemp)
        {
            Double wrappedTempVal = new Double(result_temp);
            m_TargetTemperatureSpinner.setValue(wrappedTempVal);
            Toolkit.getDefaultToolkit().beep();
        }


        // Re-enabled unconditionally, so callers must not rely on the gate having been false
        // before this call.
        m_NotifyOtherGuy = true;
        return result_temp;
    }


    /**
     * Spinner change handler. It clamps first, so the spinner is corrected even when the system is
     * busy. It then refuses during a scan or active robotics. Otherwise it sends the set point
     * only while the plate heater reports on; when heating is off the value stays in the spinner
     * and is used when heating is switched on.
     */
    private void _setTemperature()
    {
        try
        {
            float cur_temperature = ((Double) m_TargetTemperatureSpinner.getValue()).floatValue();


            cur_temperature = _checkPlateHeaterTargetTemperatureRange(cur_temperature);

            if (m_MainFrame.getScanManager().isScanInProcess() || RoboticsServerSocketManager.isActive())
            {
                String errorTitle = "System busy";
                String errorMsg = "Cannot set the heater set point(s).";
                m_MainFrame.displayStatus(errorTitle, errorMsg);
                Debug.warn(this, errorTitle + " : " + errorMsg);
            }
            else
            {
                if (m_ICPlateHeater.isPlateHeaterOn())
                {
                    m_MainFrame.getScanManager().getICCommands().setPlateHeaterTemperature(cur_temperature);
                }
            }
        }
        catch (Exception ex)
        {
            String errorTitle = "Error";
            String errorMsg = "Failed to set the heater set point(s).";
            m_MainFrame.displayStatus(errorTitle, errorMsg);
            Debug.warn(this, errorTitle + " : " + errorMsg, ex);
        }
    }


    //----- call back to handle plate heater turn off
    @Override
    public void evtImgProcess(ImgProcessEvent ev)
    {
        String cur_session_start_origin = AcquisitionSessionManager.getSharedInstance().getLastSessionStartOrigin();

        if ((ev.getEventID() == ImgProcessEvent.EID_ALL_REVIEW_SCANS_FINSISHED) && (cur_session_start_origin.equals("APPLICATION")))
        {

            try
            {
                ICCommands iccmd = m_MainFrame.getScanManager().getICCommands();

                iccmd.getPlateHeaterInfo(true, true);

                if (ICScanner.getSharedInstance().getPlateHeater().isPlateHeaterOn())
                {
                    // When that config flag is set the user only gets an informational message;
                    // otherwise they are offered the choice to switch off.
                    if (BoxerConfigEngine.getSharedInstance().getAppConfig().isIncellECInstalled())
                    {
                        JOptionPane.showMessageDialog(null, "Consider turning off the plate heater(s) if finished with the current plate.", "Plate heater is still on", JOptionPane.INFORMATION_MESSAGE);
                    }
                    else
                    {
                        Object[] heatingOptions = {"Turn  Off", "Leave On"};

                        int heatingAction = JOptionPane.showOptionDialog(
                                null,
                                "Plate heater is still on. Do you want to turn it off?",
                                "Plate Heater Remains On",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE,
                                null,
                                heatingOptions,
                                heatingOptions[0]
                        );

                        // Index 0 is "Turn  Off". Choosing "Leave On" returns 1, and closing the
                        // dialog returns JOptionPane.CLOSED_OPTION (-1), so in both cases heating
                        // stays on. After switching off, heater info is queried again so the
                        // shared heater state matches.
                        if (heatingAction == 0)
                        {
                            iccmd.setPlateHeaterStatus(0);
                            iccmd.getPlateHeaterInfo(true, true);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                String errorTitle = "Error";
                String errorMsg = "Failed to turn plate heater off";
                m_MainFrame.displayStatus(errorTitle, errorMsg);
                Debug.warn(this, errorMsg, ex);
            }
        }
    }
}
