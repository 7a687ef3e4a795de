/*
 * Provides a split toolbar button that runs a laser autofocus with the current protocol on a
 * background SwingWorker, with a LaserAutoFocusPowerSetupPanel in its drop-down. Pressing the
 * button first checks that the stage is in the scannable area. It then sets a status text and wait
 * cursor on the shared main window and starts the worker. The worker gives the shared
 * LaserAutoFocusSetupUtil either a one-value offset list or null, asks the ScanManager to
 * autofocus, and clears the offsets again; done() restores the cursor and reports any failure.
 * Item events switch the icon and tooltip between the offset and no-offset forms.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.LaserAutoFocusPowerSetupPanel;
import com.api.applications.boxer.utils.LaserAutoFocusSetupUtil;
import com.api.framework.util.Cursors;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.data.result.ActionResult;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.ui.UIUtility;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.SwingWorker;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class LaserAutoFocusButton extends SplitToolbarButton implements ItemListener
{
    // Member data...
    private LaserAutoFocusPowerSetupPanel m_LaserAutoFocusSetupPanel;
    /**
     * Both icons are loaded once for the class and shared by every instance; itemStateChanged
     * switches the main button between them.
     */
    private static final ImageIcon icon = SimpleImageIcon.loadImageIcon( "/images/r_laser_autofocus.gif" );
    private static final ImageIcon withOffsetIcon = SimpleImageIcon.loadImageIcon( "/images/r_laser_autofocus_w_offset.gif" );

    public LaserAutoFocusButton()
    {
        super( icon );
        setToolTipText( "Perform a Laser Autofocus using current settings" );
        // Fixed 50-pixel width with the application's default button height; setting preferred,
        // maximum and minimum to the same size stops layouts from stretching or shrinking the
        // button.
        Dimension d = new Dimension( 50, UIUtility.getDefaultButtonHeight() );
        this.setDropDownSize( 5 );
        this.setPreferredSize( d );
        this.setMaximumSize( d );
        this.setMinimumSize( d );
        // The drop-down opens at a y equal to the button height, so for a height of 24 the menu
        // appears at (0, 24), just under the button.
        this.setDropDownLocation( new Point( 0, Double.valueOf( d.getHeight() ).intValue() ) );

        m_LaserAutoFocusSetupPanel = new LaserAutoFocusPowerSetupPanel( this );
        m_LaserAutoFocusSetupPanel.setToolTipText( "Laser autofocus configuration options." );
        this.getMenu().add( m_LaserAutoFocusSetupPanel );

        // Update info when pane is made visible...
        getMenu().addPopupMenuListener( new PopupMenuListener()
        {
            @Override
            public void popupMenuWillBecomeVisible( PopupMenuEvent e )
            {
                // Refreshing each time the menu opens makes the panel show current values rather
                // than those from when it was built.
                LaserAutoFocusButton.this.m_LaserAutoFocusSetupPanel.updateInfo();
            }

            @Override
            public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
            {
            }

            @Override
            public void popupMenuCanceled( PopupMenuEvent e )
            {
            }
        } );

        this.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                final BoxerAppWindow mainFrame = BoxerAppWindow.getSharedInstance();
                // Nope... can't do it if the stage isn't in the scannable area
                if ( !ICScanner.getSharedInstance().isStageInScannableArea() )
                {
                    // Returns before any status, cursor or worker change, so a refused run leaves
                    // the UI as it was apart from the error dialog.
                    mainFrame.displayErrorMessage( "Cannot run laser autofocus",
                        "The plate is not within the scannable area" );
                    return;
                }
                // Setup UI for laser autofocus
                mainFrame.displayStatus( "Performing laser autofocus..." );
                // The wait cursor set here is reset in done(), which runs on the event thread
                // whether the background work succeeded, failed or threw.
                mainFrame.setCurrentCursor( Cursors.WAIT_CURSOR );


                SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>()
                {
                    // Set on an unsuccessful result or a throw; done() then leaves the failure text
                    // in the status bar instead of clearing it.
                    boolean failed = false;

                    protected Void doInBackground() throws Exception
                    {
                        // Names the background thread so autofocus work can be told apart in
                        // thread dumps and logs.
                        Thread.currentThread().setName( "LAFThread" );
                        ScanManager scanManager = ScanManager.getSharedInstance();
                        // Get current protocol
                        AcquisitionProtocol prot = ProtocolConfig.getCurrentProtocol();
                        LaserAutoFocusSetupUtil instance = LaserAutoFocusSetupUtil.getSharedInstance();
                        ArrayList<Double> channelOffsets = null;
                        // Offsets are passed only when the panel's use-offsets option is on and
                        // there is a current wavelength; for example, a wavelength with focus
                        // offset 1.5 gives the list [1.5], while either condition failing leaves
                        // null.
                        if ( m_LaserAutoFocusSetupPanel.isUseOffsets() && NonProtocolModel.getInstance().getCurrentWavelength() != null )
                        {
                            channelOffsets = new ArrayList<Double>();
                            channelOffsets.add( NonProtocolModel.getInstance().getCurrentWavelength().getFocusOffset_um() );
                        }
                        // The offsets are held on the shared util rather than passed to
                        // performLaserAutoFocus, so they must be set before that call and cleared
                        // after it.
                        instance.setChannelOffsets( channelOffsets );
                        try
                        {
                            // Perform laser auto focus (moves objective to focus plane)
                            ActionResult af = scanManager.performLaserAutoFocus( prot );
                            if ( !af.isSuccessful() )
                            {
                                failed = true;
                                String failedMsg = "Laser Autofocus Problem";
                                // The failed reason is logged as a warning and shown in both the
                                // status bar and an error dialog.
                                String statusText = af.getFailedReason();
                                Debug.warn( this, failedMsg + ": " + af.getFailedReason() );
                                mainFrame.displayStatus( failedMsg + ": " + statusText );
                                mainFrame.displayErrorMessage( failedMsg, statusText );
                            }
                        }
                        finally
                        {
                            // Clearing in finally stops these one-off offsets from staying on the
                            // shared util when the autofocus throws or reports a failure.
                            instance.setChannelOffsets( null );
                        }
                        // Update 1st channel calculated offsets
                        BoxerAppWindow.getProtocolEditorWizardUI().getAutofocusCardPanel()
                            .refreshFirstChannelZPositionInfo();
                        // Reached only when performLaserAutoFocus returned, whether it succeeded
                        // or not; a throw skips the refresh of the first channel's Z info and goes
                        // straight to done().
                        return null;
                    }

                    @Override
                    protected void done()
                    {
                        // The cursor is reset first so it is restored even when the failure path
                        // below runs.
                        mainFrame.resetCurrentCursor();
                        // get() rethrows any exception from doInBackground wrapped in an
                        // ExecutionException, which is how a throw reaches the catch below.
                        try
                        {
                            get();
                        }
                        catch ( Exception ex )
                        {
                            // A throw in doInBackground is shown as a failed autofocus.
                            failed = true;
                            String failedMsg = "Laser Autofocus Problem";
                            Debug.warn( this, failedMsg + ": " + ex.getMessage() );
                            mainFrame.displayStatus( failedMsg + ": " + ex.getMessage() );
                            mainFrame.displayErrorMessage( failedMsg, ex.getMessage() );
                        }
                        // Clearing the status only on success leaves either kind of failure text
                        // visible; for example, an unsuccessful result with reason R keeps "Laser
                        // Autofocus Problem: R" in the status bar.
                        if ( !failed )
                            mainFrame.displayStatus( null );
                    }
                };
                worker.execute();
            }
        } );
    }


    @Override
    public void itemStateChanged( ItemEvent e )
    {
        // A SELECTED event shows the with-offset icon and tooltip; any other state change, such as
        // DESELECTED, restores the plain icon.
        if ( e.getStateChange() == ItemEvent.SELECTED )
        {
            getMainButton().setIcon( withOffsetIcon );
            setToolTipText( "Perform a Laser Autofocus using current settings and channel offsets." );
        } else
        {
            getMainButton().setIcon( icon );
            setToolTipText( "Perform a Laser Autofocus using current settings and channel offsets = 0." );
        }
    }

}
