/*
 * Spinner that edits the laser power percentage of the current wavelength and keeps itself in step
 * with the protocol. User changes, made with the arrows or on losing editor focus, go through
 * _updateProtocol, which writes the value to the wavelength and notifies channel-modified
 * listeners only if it differs. Protocol, channel and channel-list events go through
 * _updateLaserPower, which copies the wavelength's power back into the spinner. The m_IsListening1
 * flag is false while _updateProtocol runs, so the channel-modified event it fires does not write
 * back into the spinner.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.CrtChannelEvent;
import com.api.applications.boxer.events.CrtChannelListener;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclChannelListEvent;
import com.api.applications.boxer.events.PclChannelListListener;
import com.api.applications.boxer.events.PclChannelModifiedEvent;
import com.api.applications.boxer.events.PclChannelModifiedListener;
import com.api.applications.boxer.ui.panels.protocoleditor.MicroscopyCardPanel;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberEditor;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class LaserPowerSpinner extends BoxerNumberSpinner implements ChangeListener, FocusListener, CrtProtocolListener, CrtChannelListener, PclChannelListListener, PclChannelModifiedListener
{
    // Member data...
    private boolean m_IsListening1 = true;

    public LaserPowerSpinner()
    {
        super();
        // Starts at 8, with a range of 1 to 100 and a step of 2.
        this.setModel( new BoxerSpinnerNumberModel( 8.0, 1.0, 100.0, 2.0 ) );
        enforceLimits( true );
        DecimalFormat format = new DecimalFormat( "0%" );
        // A multiplier of 1 turns off the percent format's usual times-100 scaling, so a value of
        // 8 is shown as 8% rather than 800%.
        format.setMultiplier( 1 );
        NumberFormatter formatter = new NumberFormatter( format );
        // Parsed text becomes an Integer, matching the whole-number percentage compared in
        // _updateProtocol.
        formatter.setValueClass( Integer.class );
        setNumberFormatter( new DefaultFormatterFactory( formatter ) );
        setSmallIncrement( getIncrement() );
        addChangeListener( this );
        ( (BoxerSpinnerNumberEditor) getEditor() ).getTextField().addFocusListener( this );
        EventNotifier.addCrtProtocolEventListener( this );
        EventNotifier.addPclChannelModifiedEventListener( this );
        EventNotifier.addPclChannelListEventListener( this );
        EventNotifier.addCrtChannelEventListener( this );
    }

    @Override
    public void evtPclChannelModified( PclChannelModifiedEvent e )
    {
        _updateLaserPower();
    }

    @Override
    public void evtPclChannelList( PclChannelListEvent e )
    {
        _updateLaserPower();
    }

    @Override
    public void evtCrtChannel( CrtChannelEvent e )
    {
        _updateLaserPower();
    }

    @Override
    public void evtCrtProtocol( CrtProtocolEvent e )
    {
        _updateLaserPower();
    }

    @Override
    public void focusGained( FocusEvent e )
    {
    }

    @Override
    public void focusLost( FocusEvent e )
    {
        // Losing editor focus runs the same write to the protocol as a value change.
        _updateProtocol();
    }

    @Override
    public void stateChanged( ChangeEvent e )
    {
        _updateProtocol();
    }

    private void _updateProtocol()
    { // Update current protocol...
        m_IsListening1 = false;
        try
        {
            Wavelength w = NonProtocolModel.getInstance().getCurrentWavelength();
            // The equality check stops a value that came from _updateLaserPower from being written
            // back and announced again: its setValue fires stateChanged, but the wavelength
            // already holds that value. For example, with the wavelength at 8 and the user
            // stepping to 10, the power is set to 10 and listeners are notified once.
            if ( w != null && MicroscopyCardPanel.Int( getValue() ).intValue() != w.getLaser_power_pct() )
            {
                w.setLaser_power_pct( MicroscopyCardPanel.Int( getValue() ) );
                EventNotifier.notifyPclChannelModifiedListeners( ProtocolConfig.getCurrentProtocol(), w );
            }
        }
        finally
        {
            // Restored in finally so an exception from the notification cannot leave the spinner
            // ignoring later protocol events.
            m_IsListening1 = true;
        }
    }

    private void _updateLaserPower()
    {
        Wavelength w = NonProtocolModel.getInstance().getCurrentWavelength();
        // update display from protocol...
        if ( w != null && m_IsListening1 )
        {
            // With no current wavelength the display keeps its last value.
            setValue( w.getLaser_power_pct() );
        }
    }

}
