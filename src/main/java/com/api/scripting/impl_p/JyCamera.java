/*
 * Answers camera questions for scripts, using the protocol's objective and the shared scanner's
 * camera. Nothing is cached, so each call reads the current values.
 */
package com.api.scripting.impl_p;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.icsconnector.hardware.ICScanner;
import com.api.scripting.IJyCamera;
import com.api.scripting.IJyObjective;

/**
 * Script-facing view of the camera of a protocol.
 */
public class JyCamera implements IJyCamera
{
	private final AcquisitionProtocol m_Protocol;

	public JyCamera(AcquisitionProtocol protocol)
	{
		m_Protocol = protocol;
	}

	/**
	 * The instrument camera reports its pixel size in the specimen plane, so the width on the
	 * sensor is that size times the objective magnification, e.g. 0.3225 um at 20x gives 6.45 um.
	 */
	@Override
	public double getPixelWidth()
	{
		return ICScanner.getSharedInstance().getCamera().getPixelSizeX_um() * getObjective().getMagnification();
	}

	@Override
	public IJyObjective getObjective()
	{
		// A new JyObjective wrapper is made on every call from the protocol's current objective.
		return new JyObjective(m_Protocol.getObjectiveLensInfo());
	}
}
