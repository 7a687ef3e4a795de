/*
 * Gives scripts the channels, channel names, field indexes, time schedule and camera of an
 * acquisition protocol. Lists are built fresh on each call from the protocol's wavelengths, one
 * entry per wavelength in protocol order, so the channel list and the name list line up by index.
 */
package com.api.scripting.impl_p;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.TimeSchedule;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.scripting.IJyCamera;
import com.api.scripting.IJyChannel;
import com.api.scripting.IJySettings;
import com.api.scripting.IJyTimeSchedule;

import java.util.ArrayList;
import java.util.List;

/**
 * Script-facing view of the settings of an acquisition protocol. Each call reads the protocol as
 * it is then.
 */
public class JySettings implements IJySettings
{
	private final AcquisitionProtocol m_Protocol;

	public JySettings(AcquisitionProtocol protocol)
	{
		m_Protocol = protocol;
	}

	@Override
	public List<IJyChannel> getChannels()
	{
		List<IJyChannel> channels = new ArrayList<IJyChannel>();
		for (Wavelength wavelength : m_Protocol.getWavelengths())
		{
			channels.add(new JyChannel(wavelength));
		}
		return channels;
	}

	@Override
	public List<String> getChannelNames()
	{
		List<String> names = new ArrayList<String>();
		for (Wavelength wavelength : m_Protocol.getWavelengths())
		{
			names.add(wavelength.wavelengthPairAsStrings());
		}
		return names;
	}

	/**
	 * The number of fields comes from the protocol's field offsets; a missing or unreadable
	 * number counts as one field.
	 */
	@Override
	public List<Integer> getFields()
	{
		// Any runtime exception in the chain, such as a null link or text that is not a number,
		// leaves this default of one; for example " 4 " gives fields 0 to 3. A parsed zero or
		// negative number gives an empty list, because the loop never runs.
		int numberOfFields = 1;
		try
		{
			numberOfFields = Integer.parseInt(m_Protocol.getPlateMap().getAcquisitionMode().getFieldOffsets().getNumber_of_fields().trim());
		}
		catch (RuntimeException e)
		{
			// one field
		}
		List<Integer> fields = new ArrayList<Integer>();
		for (int i = 0; i < numberOfFields; i++)
		{
			fields.add(i);
		}
		return fields;
	}

	@Override
	public IJyTimeSchedule getTimeSchedule()
	{
		// Null when the protocol has no plate map or the plate map has no schedule, so scripts
		// must check the result.
		TimeSchedule timeSchedule = (m_Protocol.getPlateMap() != null) ? m_Protocol.getPlateMap().getTimeSchedule() : null;
		return (timeSchedule != null) ? new JyTimeSchedule(timeSchedule) : null;
	}

	@Override
	public IJyCamera getCamera()
	{
		// A new camera view on every call, reading the same protocol.
		return new JyCamera(m_Protocol);
	}
}
