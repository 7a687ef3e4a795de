/*
 * Shows and edits the initial focus position and the refocus-at-each-time-point option of the
 * current acquisition protocol, keeping them in step with it through EventNotifier events. The
 * constructor builds the spinner and checkbox, writes every spinner change into the protocol's
 * software autofocus settings, and registers the panel for six event kinds. Protocol and software
 * autofocus events reload the controls with updateGuiInfoFromProtocol and then run checkStatus,
 * which enables the initial focus controls only while laser autofocus is off. The other events
 * only run checkStatus, except objective lens changes, which recompute the spinner's allowed
 * range. m_IsListening is cleared during a reload so that every handler but the objective lens one
 * ignores events raised meanwhile.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.SoftwareAutoFocus;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclHwafEvent;
import com.api.applications.boxer.events.PclHwafListener;
import com.api.applications.boxer.events.PclObjectiveLensEvent;
import com.api.applications.boxer.events.PclObjectiveLensListener;
import com.api.applications.boxer.events.PclPlateMapEvent;
import com.api.applications.boxer.events.PclPlateMapListener;
import com.api.applications.boxer.events.PclSwafEvent;
import com.api.applications.boxer.events.PclSwafListener;
import com.api.applications.boxer.events.PclTimeScheduleEvent;
import com.api.applications.boxer.events.PclTimeScheduleListener;
import com.api.applications.boxer.ui.components.userdefined.RefocusAtEachTimePointCheckBox;
import com.api.applications.boxer.ui.components.userdefined.ZSpinner;
import com.api.applications.boxer.ui.panels.utils.ProtocolFormatters;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.geometry.Point3D;
import com.api.icsconnector.hardware.ICScanner;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Container panel that groups together autofocus settings shared by software AF and hardware AF.
 */
public class GeneralAutofocusPanel extends JPanel implements CrtProtocolListener,
                                                             PclHwafListener,
                                                             PclSwafListener,
                                                             PclTimeScheduleListener,
                                                             PclPlateMapListener,
                                                             PclObjectiveLensListener
{
    private final RefocusAtEachTimePointCheckBox m_RefocusAtEachTimePointCheckBox;
    private final BoxerNumberSpinner m_InitialFocusSpinner;
    /**
     * Starts at 4000, but the constructor replaces it with the camera's current Z position.
     */
    private double m_InitialFocusDefaultValue_cc = 4000;
    private final double m_IntialFocusStepSize = 10;
    /**
     * False while updateGuiInfoFromProtocol pushes protocol values into the controls; handlers
     * that check it then do nothing, so a reload cannot trigger another reload.
     */
    boolean m_IsListening = true;
    
    private JLabel m_InitialFocusLabel;

    public GeneralAutofocusPanel(String borderLabel)
    {
        setLayout(new GridBagLayout());
        this.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(borderLabel),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        
        m_RefocusAtEachTimePointCheckBox = new RefocusAtEachTimePointCheckBox();
 
        m_InitialFocusDefaultValue_cc = ICScanner.getSharedInstance().getCamera().getCameraPositionZ_cc();
        // Starts at 0 within -1500 to 4000 with steps of 10; evtPclObjectiveLens later replaces
        // the value and limits with ones derived from the slide and the objective lens.
        BoxerSpinnerNumberModel model = new BoxerSpinnerNumberModel(0, -1500, 4000, m_IntialFocusStepSize);
        m_InitialFocusSpinner = new BoxerNumberSpinner(model);
        m_InitialFocusSpinner.enforceLimits(true);
        NumberFormatter formatter = ProtocolFormatters.InitialFocusPositionFormatter;
        m_InitialFocusSpinner.setNumberFormatter(new DefaultFormatterFactory(formatter));

        // This listener does not consult m_IsListening, so programmatic setValue calls in
        // updateGuiInfoFromProtocol and evtPclObjectiveLens also write the value into the
        // protocol; with no current protocol a change stays only in the spinner.
        m_InitialFocusSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                AcquisitionProtocol activeProtocol = ProtocolConfig.getCurrentProtocol();
                if (activeProtocol != null)
                {
                    activeProtocol.getSoftwareAutofocus().setInitFocus_cc(getInitialFocusValue());
                }
            }
        });
        
       
        String initialFocusLabelText = String.format("<HTML><span style=\"white-space:nowrap\">Initial Focus (<I>Z<sub>o</sub></I>): ");
        m_InitialFocusLabel = new JLabel(initialFocusLabelText, SwingConstants.LEFT);
        m_InitialFocusLabel.setToolTipText("The nominal focal position for the plate/slide. "
                                             + "Used for initial Z positioning. "
                                             + "Essential for protocols that use only software (i.e. contrast) based autofocus.");
                        
        int row = 0;
        this.add(m_InitialFocusLabel, new GridBagConstraints(0, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 10, 1, 1), 0, 0));
        this.add(m_InitialFocusSpinner, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));

        row++;
        // The checkbox spans both columns of the second row, under the label and spinner.
        this.add(m_RefocusAtEachTimePointCheckBox, new GridBagConstraints(0, row, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 10, 1, 1), 0, 0));
        
        EventNotifier.addCrtProtocolEventListener(this);
        EventNotifier.addPclHwafEventListener(this);
        EventNotifier.addPclSwafEventListener(this);
        EventNotifier.addPclTimeScheduleEventListener(this); // refocus at each timepoint
        EventNotifier.addPclPlateMapEventListener(this); // refocus at each timepoint
        EventNotifier.addPclObjectiveLensEventListener(this);
    }

    public void lockUI()
    {
        m_InitialFocusLabel.setEnabled(false);
        m_InitialFocusSpinner.setEnabled(false);
        m_RefocusAtEachTimePointCheckBox.lockUI();
    }

    /**
     * Re-derives the enable state from the protocol instead of enabling the initial focus controls
     * outright, so they stay disabled while laser autofocus is on.
     */
    public void unlockUI()
    {
        checkStatus();
        m_RefocusAtEachTimePointCheckBox.unlockUI();
    }

    public boolean refocusAtEachTimePoint()
    {
        return m_RefocusAtEachTimePointCheckBox.isSelected();
    }

    public double getInitialFocusValue()
    {
        // Going through toString and parseDouble accepts whatever numeric class the model holds,
        // e.g. a value of 250.0 gives 250.0.
        return Double.parseDouble(m_InitialFocusSpinner.getValue().toString());
    }

    /**
     * The four branches reduce to one rule: the label and spinner are enabled exactly when laser
     * autofocus is off, whatever the software autofocus state. For example, laser off with
     * software on enables them, and laser on with software on disables them. With no current
     * protocol nothing changes.
     */
    public void checkStatus()
    {
        AcquisitionProtocol p = ProtocolConfig.getCurrentProtocol();
        if (p != null) 
        {
            boolean laf = p.getLaserAutoFocus().isEnabled();
            boolean swaf = p.getSoftwareAutofocus().isEnabled();
            if( (!laf)&&(!swaf) ) 
            {
                m_InitialFocusLabel.setEnabled(true);
                m_InitialFocusSpinner.setEnabled(true);
            } 
            else 
            {
                if( (laf)&&(!swaf) ) 
                {
                    m_InitialFocusLabel.setEnabled(false);
                    m_InitialFocusSpinner.setEnabled(false);
                }
                else 
                {
                    if( (!laf)&&(swaf) ) 
                    {
                        m_InitialFocusLabel.setEnabled(true);
                        m_InitialFocusSpinner.setEnabled(true);
                    }
                    else 
                    {
                        if( (laf)&&(swaf) ) 
                        {
                            m_InitialFocusLabel.setEnabled(false);
                            m_InitialFocusSpinner.setEnabled(false);
                        }
                    }
                }
            }
        }
    }

    public void updateGuiInfoFromProtocol()
    {
        AcquisitionProtocol activeProtocol = ProtocolConfig.getCurrentProtocol();
        if (activeProtocol != null)
        {
            // Cleared before the spinner is set so events fired during the reload are skipped by
            // the handlers that check it; the finally block restores it even if a getter throws.
            m_IsListening = false;
            try
            {
                SoftwareAutoFocus swaf = activeProtocol.getSoftwareAutofocus();
                if (swaf != null)
                {
                    m_InitialFocusSpinner.setValue(swaf.getInitFocus_cc());               
                    m_RefocusAtEachTimePointCheckBox.updateGuiInfoFromProtocol();
                }
            }
            finally
            {
                m_IsListening = true;
            }
        }
    }

    /**
     * check status
     * @param e PclHwafEvent
     */
    @Override    
    public void evtPclHwaf(PclHwafEvent e)
    {
        // Acts only on normal-reason events from the current protocol, and only refreshes the
        // enable state, since laser autofocus affects nothing else here.
        if ((e.getCallReason() == PclHwafEvent.CallReason.NORMAL) && m_IsListening && e.isFromCurrentProtocol())
        {
            checkStatus();
        }
    }

    @Override
    public void evtPclSwaf(PclSwafEvent e)
    {
        if (m_IsListening && e.isFromCurrentProtocol())
        {
            // Reloads first so that checkStatus judges the freshly loaded state.
            updateGuiInfoFromProtocol();
            checkStatus();
        }
    }

    @Override
    public void evtCrtProtocol(CrtProtocolEvent e)
    {
        if (m_IsListening)
        {
            updateGuiInfoFromProtocol();
            checkStatus();
        }
    }

    @Override
    public void evtPclTimeSchedule(PclTimeScheduleEvent e)
    {
        if (m_IsListening )
            checkStatus();
        
    }
    
    @Override
    public void evtPclPlateMap(PclPlateMapEvent e)
    {
        if (m_IsListening)
        {
            // Only a new time schedule on the plate map is relevant to this panel.
            if (e.getReason() == PclPlateMapEvent.Reason.NEW_TIME_SCHEDULE)
                checkStatus();
        }
    }

    /**
     * Runs even while m_IsListening is false, and does nothing without a current protocol or
     * objective lens info.
     */
    @Override
    public void evtPclObjectiveLens(PclObjectiveLensEvent e)
    {
        AcquisitionProtocol p = ProtocolConfig.getCurrentProtocol();
        if (p == null || p.getObjectiveLensInfo() == null)
            return;
        int currentLensId = p.getObjectiveLensInfo().getId();
         
        SoftwareAutoFocus swAutoFocus = p.getSoftwareAutofocus();
        // The current focus comes from the protocol's software autofocus when present, otherwise
        // from the spinner; the cast assumes the spinner holds a Double, which the assert below
        // checks when assertions are enabled.
        Double currFocus = swAutoFocus != null ? swAutoFocus.getInitFocus_cc() : (Double) m_InitialFocusSpinner.getValue();
        Point3D z_range_cc = ZSpinner.getZRange_cc(currFocus, ICScanner.getSharedInstance().getSlide(), currentLensId, false);
        assert(m_InitialFocusSpinner.getValue() instanceof java.lang.Double &&
               m_InitialFocusSpinner.getMaximum() instanceof java.lang.Double &&
               m_InitialFocusSpinner.getMinimum() instanceof java.lang.Double );
        // The returned point is read as X = new minimum, Y = new maximum and Z = new value. The
        // value is set before the limits, and each property is written only when it differs from
        // the spinner's current one.
        if (z_range_cc.getZ() != (Double)m_InitialFocusSpinner.getValue())
            m_InitialFocusSpinner.setValue(z_range_cc.getZ());
        if (z_range_cc.getY() !=  (Double)m_InitialFocusSpinner.getMaximum())
            m_InitialFocusSpinner.setMaximum(z_range_cc.getY());
        if (z_range_cc.getX() !=  (Double)m_InitialFocusSpinner.getMinimum())
            m_InitialFocusSpinner.setMinimum(z_range_cc.getX());
    }
}
