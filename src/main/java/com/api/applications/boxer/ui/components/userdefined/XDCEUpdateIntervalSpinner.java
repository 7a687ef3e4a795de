/*
 * Spinner bound to the PerformanceManager's XDCE write interval in seconds. It starts from the
 * manager's current value. Unless it is embedded, each user change is written back to the manager.
 * Every instance listens for performance setting events and follows changes to
 * "xdce_write_interval" made elsewhere.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthPerformanceSettingEvent;
import com.api.applications.boxer.events.OthPerformanceSettingListener;
import com.api.applications.boxer.managers.PerformanceManager;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A Spinner for setting the update interval of an XDCE file (in seconds).
 */
@SuppressWarnings("serial")
public class
XDCEUpdateIntervalSpinner
extends
    BoxerNumberSpinner
implements
    OthPerformanceSettingListener
{
    /*~ Static Constants/Initializers ---------------------------------------*/

    /**
     * The tooltip.
     */
    public final static String  toolTip =
        "<HTML>The maximum time (in seconds) between disk updates of the XDCE file";

 /*~ Constructors --------------------------------------------------------*/
    
    /**
     * Constructs an instance of this spinner.
     */
    public
    XDCEUpdateIntervalSpinner()
    {
        // The default is a non-embedded spinner, so its changes are written to the performance
        // manager.
        this(false);
    }
    
    /**
     * Constructs an instance of this spinner.
     * 
     * @param   embeddedspinner     if <code>true</code>, changes of the value
     *                              are not written to the performance manager
     */
    public
    XDCEUpdateIntervalSpinner(
        boolean     embeddedspinner)
    {
        // The model starts at 100 and allows values from 1 to 10000000 in steps of 1; the start
        // value is replaced at once by the manager's stored interval.
        super(new BoxerSpinnerNumberModel(100,1,10000000, 1));
        this.enforceLimits(true);
        this.setToolTipText(XDCEUpdateIntervalSpinner.toolTip);
        // The value is loaded before the change listener is added, so this first load is not
        // written back to the manager.
        this.setValue(PerformanceManager.getSharedInstance().getXDCEWriteInterval());

        if (!embeddedspinner) {
            this.addChangeListener(
                new ChangeListener()
                {
                    public void
                    stateChanged(
                        ChangeEvent     ev)
                    {
                        // The cast requires the model to hold Integer values.
                        Integer val = (Integer)XDCEUpdateIntervalSpinner.this.getValue();
                        PerformanceManager.getSharedInstance().setXDCEWriteInterval(val);
                    }
                });
        }
        // Registered for embedded and non-embedded spinners alike, so an embedded spinner still
        // shows changes made elsewhere.
        EventNotifier.addOthPerformanceSettingEventListener(this);
    }
    
    public void
    evtOthPerformanceSetting(
        OthPerformanceSettingEvent  event)
    {
        // Only the "xdce_write_interval" property is handled, and values that are not Integer are
        // ignored; on a non-embedded spinner this setValue can reach the change listener and write
        // the value back to the manager.
        if (event.getProperty().equals("xdce_write_interval")) {
            if (event.getValue() instanceof Integer) {
                this.setValue(((Integer)event.getValue()).intValue());
            }
        }
    }
}
