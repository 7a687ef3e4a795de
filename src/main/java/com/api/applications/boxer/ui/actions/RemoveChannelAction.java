/*
 * Removes one wavelength from the protocol that was current when the action was built, then
 * renumbers the wavelengths that remain. exec builds an action and runs it at once, while an
 * action kept for a menu uses the wavelength it was given at construction when it fires. The
 * protocol is captured in the constructor, so a protocol that becomes current later is not the one
 * edited.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;

/**
 * Removes a channel from a protocol's wavelength list, the counterpart of AddChannelAction.
 */
public class RemoveChannelAction extends AbstractAction
{
    /**
     * Captured once at construction and never refreshed.
     */
    private AcquisitionProtocol m_Protocol = null;

    private Wavelength m_Wavelength = null;

    /**
     * Removes the channel from the protocol that is current when this is called.
     */
    public static void exec(Wavelength iWavelength)
    {
        new RemoveChannelAction(iWavelength).execute(iWavelength);
    }

    public RemoveChannelAction(Wavelength iWavelength)
    {
        super();

        m_Protocol = ProtocolConfig.getCurrentProtocol();
        m_Wavelength = iWavelength;
    }

    /**
     * Does nothing without a protocol, or when the channel is not one of its channels.
     */
    public void execute(Wavelength iWavelength)
    {
        if( m_Protocol == null || iWavelength == null )
        {
            return;
        }
        // contains and remove use the list's equals, so an equal but distinct Wavelength object
        // also matches; only the first match is removed.
        ArrayList waveList = m_Protocol.getWavelengths();
        if( waveList == null || !waveList.contains(iWavelength) )
        {
            return;
        }

        // Edits a shallow copy and then replaces the protocol's list whole, so a caller that walks
        // the list it read before the call is not disturbed.
        ArrayList newWaveList = (ArrayList) waveList.clone();
        newWaveList.remove(iWavelength);

        // Renumber from 0 so each index matches its new list position after the removal: for
        // [A, B, C] without B, C becomes index 1.
        for( int i = 0; i < newWaveList.size(); i++ )
        {
            ((Wavelength) newWaveList.get(i)).setIndex(i);
        }

        m_Protocol.setWavelengths(newWaveList);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        execute(m_Wavelength);
    }
}
