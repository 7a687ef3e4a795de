/*
 * Keeps captured measurements in a list and reads them by position, with each call holding the
 * manager's lock.
 */
package com.api.tools.measure;

import java.util.ArrayList;
import java.util.List;

/**
 * The measurements captured so far, in capture order.
 */
public class CapturedMeasurementsManager
{
	private final List<CapturedMeasurements> m_Captures = new ArrayList<CapturedMeasurements>();

	public synchronized int getNumCapturedMeasurements()
	{
		return m_Captures.size();
	}

	public synchronized CapturedMeasurements getCapturedMeasurementAtIndex(int index)
	{
		// An index outside 0..count-1 throws IndexOutOfBoundsException.
		return m_Captures.get(index);
	}
}
