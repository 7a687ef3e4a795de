/*
 * Wraps an objective lens record so scripts can read its magnification; each call reads the lens
 * directly, so later changes to the lens show through.
 */
package com.api.scripting.impl_p;

import com.api.applications.boxer.data.protocoldesign.ObjectiveLensInfo;
import com.api.scripting.IJyObjective;

/**
 * Script-facing view of the objective lens of a protocol.
 */
public class JyObjective implements IJyObjective
{
	private final ObjectiveLensInfo m_Lens;

	public JyObjective(ObjectiveLensInfo lens)
	{
		m_Lens = lens;
	}

	@Override
	public double getMagnification()
	{
		return m_Lens.getMagnification();
	}
}
