/*
 * Keeps one shared, fixed-size, centred dialog that hosts a LaserAutoFocusPowerSetupPanel and
 * disposes itself whenever it loses focus. When it receives a scanner status event with ID 3, it
 * reads the laser autofocus power fraction from the ScanManager and pushes the same value into
 * both LaserAutoFocusSetupUtil and the panel. Disposing does not clear the shared instance, so
 * later calls return the same dialog, which Swing can show again.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.events.IcsScannerStatusEvent;
import com.api.applications.boxer.events.IcsScannerStatusListener;
import com.api.applications.boxer.ui.panels.LaserAutoFocusPowerSetupPanel;
import com.api.applications.boxer.utils.LaserAutoFocusSetupUtil;
import com.api.icsconnector.managers.ScanManager;
import com.api.iwl.util.GuiUtil;

import java.awt.Container;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JDialog;

public class LaserAutoFocusPowerSetupDialog extends JDialog implements WindowFocusListener, IcsScannerStatusListener
{
    private static LaserAutoFocusPowerSetupDialog s_Instance = null;
    private LaserAutoFocusPowerSetupPanel m_LaserAutoFocusPowerSetupPanel = null;
    private final int m_DialogWidth = 280;
    private final int m_DialogHeight = 180;

   /**
    * Synchronized so that concurrent first calls create only one dialog.
    */
   public static synchronized LaserAutoFocusPowerSetupDialog getSharedInstance()
    {
        if ( s_Instance == null )
        {
            s_Instance = new LaserAutoFocusPowerSetupDialog();
        }    
        return s_Instance;
    }

    private LaserAutoFocusPowerSetupDialog()
    {
        setTitle("Laser Autofocus Power Setup");
        GuiUtil.centerWindow( this, m_DialogWidth, m_DialogHeight );
        setResizable(false);
        Container container = getContentPane();
        // The cast gives the null argument a type, so the constructor taking an ItemListener is
        // the one chosen.
        m_LaserAutoFocusPowerSetupPanel = new LaserAutoFocusPowerSetupPanel(( ItemListener ) null);
        container.add( m_LaserAutoFocusPowerSetupPanel );
        // Listens to its own focus changes, so clicking anywhere outside the dialog disposes it.
        addWindowFocusListener(this);
    }

    // WINDOW EVENTS ____________________________________________

    public void windowGainedFocus( WindowEvent wevt )
    {
    }

    public void windowLostFocus( WindowEvent wevt )
    {
        this.dispose();
    }

    public LaserAutoFocusPowerSetupPanel getLaserAutoFocusPowerSetupPanel()
    {   
        return m_LaserAutoFocusPowerSetupPanel;
    }

    @Override
    public void evtIcsScannerStatus( IcsScannerStatusEvent t )
    {
        // laser autofocus power reply from the scanner
        if ( t.getEventID() == 3 )
        {
            // Both shared instances are fetched on every event, so neither needs to exist before
            // the first one arrives.
            ScanManager sm = ScanManager.getSharedInstance();
            LaserAutoFocusSetupUtil anm = LaserAutoFocusSetupUtil.getSharedInstance();
            float power_frac = sm.getLaserAutoFocusPower_frac();
            anm.setPower_frac(power_frac);
            // Goes through the shared getter, which in practice returns this same dialog, so the
            // panel shows the value just stored in the utility.
            LaserAutoFocusPowerSetupDialog.getSharedInstance().getLaserAutoFocusPowerSetupPanel().setPower_frac(power_frac);
        }
    }

}
