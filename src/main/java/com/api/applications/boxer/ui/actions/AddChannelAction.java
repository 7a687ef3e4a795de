/*
 * Adds a channel, a Wavelength, to an acquisition protocol, either from a ready Wavelength or by
 * building one from a DefinedWavelengthBase and the scanner's filter wheels. The static exec
 * helpers construct a one-off action and call execute. The DefinedWavelengthBase path first passes
 * through convertWavelength; execute then copies the protocol's channel list, inserts the new
 * channel, renumbers every index and stores the new list. convertWavelength returns null when a
 * filter is missing, and execute ignores a null channel, so a failed conversion adds nothing.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Polychroic;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.TargetType;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.applications.BaseApplication;
import com.api.icsconnector.data.DefinedWavelengthBase;
import com.api.icsconnector.hardware.ICFilter;
import com.api.icsconnector.hardware.ICFilterSet;
import com.api.icsconnector.hardware.ICScanner;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;

public class AddChannelAction extends AbstractAction
{
    /**
     * The two-argument constructor captures the current protocol at construction time, so a
     * protocol switched in later is not followed by this action.
     */
    private AcquisitionProtocol m_Protocol = null;

    private Wavelength m_Wavelength = null;

    private Wavelength m_InsertPoint = null;

    private DefinedWavelengthBase m_UserWavelength = null;

    public static void exec(AcquisitionProtocol iProtocol, Wavelength iInsertPoint,
            DefinedWavelengthBase iUserWave)
    {
        // Uses the given protocol rather than the current one; the insert point and user
        // wavelength are left null in the constructor because they are passed straight to execute.
        new AddChannelAction(iProtocol, null, null).execute(iInsertPoint, iUserWave);
    }
    
    public static void exec(Wavelength iInsertPoint,  
            DefinedWavelengthBase iUserWave)
    {
        new AddChannelAction(null, null).execute(iInsertPoint, iUserWave);
    }

    public static void exec(Wavelength iInsertPoint, Wavelength iWavelength)
    {
        exec(iInsertPoint, iWavelength, true);
    }

    public static void exec(Wavelength iInsertPoint, Wavelength iWavelength, boolean iTraceTimeLine)
    {
        if( iWavelength == null )
        {
            // A null wavelength is replaced by a default channel that convertWavelength builds
            // with no user definition, using the first filter on each wheel.
            iWavelength = AddChannelAction.convertWavelength(ProtocolConfig
                    .getCurrentProtocol(), null);
        }

        new AddChannelAction(null, null).execute(iInsertPoint, iWavelength, iTraceTimeLine);
    }

    /*
     * The insertPoint is the current selected channel that before where you want to insert put your
     * newly added probe if the insertPoint is null that will be inserted at last.
     */
    public AddChannelAction(Wavelength insertPoint, DefinedWavelengthBase iUserWavelength)
    {
        super();

        m_Protocol = ProtocolConfig.getCurrentProtocol();
        m_UserWavelength = iUserWavelength;
        m_InsertPoint = insertPoint;
    }

    public AddChannelAction(AcquisitionProtocol iProtocol, Wavelength insertPoint,
            DefinedWavelengthBase iUserWavelength)
    {
        super();

        m_Protocol = iProtocol;
        m_UserWavelength = iUserWavelength;
        m_InsertPoint = insertPoint;
    }

    public void execute(Wavelength iInsetPoint, Wavelength iNewChannel)
    {
        execute(iInsetPoint, iNewChannel, true);
    }

    public void execute(Wavelength iInsertPoint, Wavelength iNewChannel, boolean iTraceTimeLine)
    {
        // Nothing happens when there is no protocol or the channel is null, and a failed
        // convertWavelength produces such a null channel.
        if( m_Protocol != null && iNewChannel != null )
        {
            ArrayList waveList = m_Protocol.getWavelengths();
            // At most 15 channels are allowed: with 15 already present the add is refused with a
            // status message and the list is unchanged.
            if( waveList != null && waveList.size() >= 15 )
            {
                EventNotifier.notifyOthMainFrameRequestListeners(
                        OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Too Many Channels", //$NON-NLS-1$
                        "The maximum number of channels has been reached."); //$NON-NLS-1$
                return;
            }

            int newIndex = -1;
            Object originPolychroic = null;
            ArrayList newWaveList = null;

            if( waveList != null )
            {
                // The change is made on a copy that is handed back through setWavelengths rather
                // than altering the protocol's own list in place; the Wavelength objects
                // themselves are shared with the old list.
                newWaveList = (ArrayList) waveList.clone();
            }
            else
            {
                newWaveList = new ArrayList();
            }

            // find the insert point
            if( iInsertPoint != null )
            {
                newIndex = newWaveList.indexOf(iInsertPoint);
            }

            // indexOf returns -1 when the insert point is null or not in the list, so the channel
            // is appended; otherwise it goes before the insert point, so [A,B,C] with insert point
            // B becomes [A,new,B,C].
            if( newIndex >= 0 )
            {
                newWaveList.add(newIndex, iNewChannel);
            }
            else
            {
                newWaveList.add(iNewChannel);
            }

            // Renumbering every entry keeps each channel's index equal to its list position; in
            // the example B and C move from 1 and 2 to 2 and 3.
            for( int i = 0; i < newWaveList.size(); i++ )
            {
                // update the index;
                ((Wavelength) newWaveList.get(i)).setIndex(i);
            }

            m_Protocol.setWavelengths(newWaveList);
        }
    }
    
    public void execute(Wavelength iInsertPoint, DefinedWavelengthBase iNewChannel)
    {
        // The conversion uses this action's protocol for the polychroic.
        execute(iInsertPoint, convertWavelength(m_Protocol, iNewChannel));
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if( m_Wavelength != null ) // user pre-defined wavelength
        {
            execute(m_InsertPoint, m_Wavelength);
        }
        else if( m_UserWavelength != null ) // user created wavelength
        {
            execute(m_InsertPoint, m_UserWavelength);
        }
    }

    public static Wavelength convertWavelength(AcquisitionProtocol iProtocol,
            DefinedWavelengthBase iUserWavelength)
    {
        // Starts from the default wavelength and overrides its fields; without a user definition
        // the name and label keep their defaults.
        Wavelength wave = Wavelength.getDefaultWavelength();
        DefinedWavelengthBase defWave = null;
        String filterName = null;

        if( iUserWavelength != null )
        {
            defWave = iUserWavelength;
            wave.setLabel(""); //$NON-NLS-1$
            wave.setName(defWave.getName());
        }

        ICFilterSet filterSet = ICScanner.getSharedInstance().getFilterSet();
        ICFilter icFilter = null;

        // Create ExFilter
        filterName = defWave != null ? defWave.getExFilterName() : filterSet.getExFilterWheel()
                .getFilterAt(0).getFilterName();

        // The filter name comes from the user definition or, without one, from position 0 of the
        // excitation wheel, and it must resolve to a filter on that wheel to supply its
        // wavelength.
        icFilter = filterSet.getExFilterWheel().getFilterByName(filterName);

        if( icFilter == null )
        {
            BoxerAppWindow
                    .getSharedInstance()
                    .displayStatus(
                            "Unknown Excitation Filter", //$NON-NLS-1$
                            "The excitation filter "
                                    + filterName
                                    + " does not exist on the system. You cannot add this channel."); //$NON-NLS-1$ //$NON-NLS-2$
            // Returns null after the status message, so callers that pass the result to execute
            // add nothing.
            return null;
        }

        wave.setExFilterName(filterName);
        wave.setExFilterWavelength_nm(icFilter.getWaveLength_nm());

        // Create EmFilter
        filterName = defWave != null ? defWave.getEmFilterName() : filterSet.getEmFilterWheel()
                .getFilterAt(0).getFilterName();

        // The same lookup is done on the emission wheel; a missing emission filter aborts after
        // the excitation values were already set on the object, which is then discarded.
        icFilter = filterSet.getEmFilterWheel().getFilterByName(filterName);

        if( icFilter == null )
        {
            BoxerAppWindow
                    .getSharedInstance()
                    .displayStatus(
                            "Unknown Emission Filter", //$NON-NLS-1$
                            "The emission filter "
                                    + filterName
                                    + " does not exist on the system. You cannot add this channel."); //$NON-NLS-1$ //$NON-NLS-2$
            return null;
        }

        wave.setEmFilterName(filterName);
        wave.setEmFilterWavelength_nm(icFilter.getWaveLength_nm());

        // Create Polychroic
        if( defWave != null && defWave.getSelectedPolychroic() != null )
        {
            // A polychroic is attached only when the user definition selects one, and it is built
            // against iProtocol.
            wave.setWave_polychroic(new Polychroic(iProtocol, defWave.getSelectedPolychroic(), null));
        }
        else
        {
            wave.setWave_polychroic(null);
        }

        wave.setUser_defined(false);

        wave.setTargetType(TargetType.getDefaultTargetType());

        // Fixed starting values are used for every converted channel: a 0.1 s exposure, a zero
        // HwafOffset, hidden, with no visuals.
        wave.setExposure_sec(0.1);
        wave.setHwafOffset_um(0);

        wave.setShow(false);
        wave.setVisuals(null);

        // Laser power and aperture are copied only on a confocal system with a user definition; a
        // confocal definition closes the open aperture and sets the slit rows, while a
        // non-confocal one opens the aperture.
        if( BaseApplication.getInstance().isConfocal() && (defWave != null) )
        {
            wave.setLaser_power_pct(defWave.getLaserPower_pct());
            wave.setOpenAperture(!defWave.isConfocal());

            if( defWave.isConfocal() )
            {
                wave.setAperture_rows(defWave.getSlitRows());
            }
        }

        return wave;
    }
}
