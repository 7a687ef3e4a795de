/*
 * Copies filters, name, polychroic and, on confocal platforms, laser and aperture settings from a
 * user-defined wavelength onto a protocol channel, then announces the channel-list change. The
 * target and source are captured when the action is built and applied when it fires. Nothing
 * changes while there is no current protocol.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.data.protocoldesign.Polychroic;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.framework.applications.BaseApplication;
import com.api.icsconnector.data.DefinedWavelengthBase;
import com.api.icsconnector.hardware.ICFilterWheel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ConfigureChannelAction extends AbstractAction
{
	private Wavelength m_Wavelength = null;
	private DefinedWavelengthBase m_UserWavelength = null;
	
	/**
	 * The wavelength is the channel being edited; newWavelength supplies the settings copied onto
	 * it.
	 */
	public ConfigureChannelAction(Wavelength wavelength, DefinedWavelengthBase newWavelength)
	{
		this.m_Wavelength = wavelength;
		this.m_UserWavelength = newWavelength;
	}

	/**
	 * Applies the settings of the user defined wavelength to this action's wavelength.
	 */
	public void execute( Wavelength wavelength, DefinedWavelengthBase newWavelength )
	{
		if( ProtocolConfig.getCurrentProtocol() != null )
		{
			String emFilterName = newWavelength.getEmFilterName();
			
			m_Wavelength.setEmFilterName( emFilterName );
			// The filter wavelength is looked up by filter name; the second argument is false here
			// and true for the excitation filter below.
			m_Wavelength.setEmFilterWavelength_nm( ICFilterWheel.getFilterWavelength_nm( emFilterName, false ) );
			
			String exFilterName = newWavelength.getExFilterName();
			
			m_Wavelength.setExFilterName( exFilterName );
			m_Wavelength.setExFilterWavelength_nm( ICFilterWheel.getFilterWavelength_nm( exFilterName, true ) );

			// The label is reset to an empty string, the channel is flagged user-defined, and its
			// name is taken from the source.
			m_Wavelength.setLabel( "" );
			m_Wavelength.setUser_defined(true);
			m_Wavelength.setName( newWavelength.getName() );
			// If selected polychroic is null, then clear the existing polychroic config
			if( (newWavelength != null) && (newWavelength.getSelectedPolychroic() != null) )
			{
				// The per-channel polychroic is owned by the channel's protocol member owner and
				// named after the selected polychroic; with no selection the existing one is
				// cleared.
				m_Wavelength.setWave_polychroic(new Polychroic(m_Wavelength.getProtocolMemberOwner(), newWavelength.getSelectedPolychroic(), null));
			}
			else
			{
				m_Wavelength.setWave_polychroic(null);
			}
			// If confocal platform, then set/unset confocal properties
			if( BaseApplication.getInstance().isConfocal() )
			{
				m_Wavelength.setLaser_power_pct( newWavelength.getLaserPower_pct() );
				// Open aperture is the inverse of the source's confocal flag, and edge confocal
				// mode is always switched off. Slit rows are copied only for a confocal source, so
				// otherwise the earlier aperture rows remain.
				m_Wavelength.setOpenAperture( ! newWavelength.isConfocal() );
				m_Wavelength.setEdgeConfocalMode( false );
				if( newWavelength.isConfocal() )
				{
					m_Wavelength.setAperture_rows( newWavelength.getSlitRows() );
				}
			}
			// This is sent once, after every field is set, and only when a protocol exists.
			EventNotifier.notifyPclChannelListListeners();
		}
	}
	
	@Override
	public void actionPerformed( ActionEvent ae )
	{
		// This applies the pair captured by the constructor.
		execute( m_Wavelength, m_UserWavelength );
	}
}
