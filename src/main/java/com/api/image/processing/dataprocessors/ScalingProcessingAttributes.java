/*
 * Holds the display limits and gamma of one channel and maps intensities through them in scale;
 * NaN limits mean unset.
 */
package com.api.image.processing.dataprocessors;

/**
 * Display scaling of one channel: intensities from the display minimum to the display maximum
 * are spread over the output range with the given gamma (1 is linear).
 */
public class ScalingProcessingAttributes extends DataProcessingAttributes
{
	private float m_DisplayMin = Float.NaN;
	private float m_DisplayMax = Float.NaN;
	private float m_DisplayGamma = 1.0f;

	@Override
	public void clear()
	{
		m_DisplayMin = Float.NaN;
		m_DisplayMax = Float.NaN;
		m_DisplayGamma = 1.0f;
	}

	/** True when both limits are set and the maximum is above the minimum. */
	@Override
	public boolean isConfiguredForProcessing()
	{
		return !Float.isNaN(m_DisplayMin) && !Float.isNaN(m_DisplayMax) && m_DisplayMax > m_DisplayMin;
	}

	public void setDisplayMin(float displayMin)
	{
		m_DisplayMin = displayMin;
	}

	public void setDisplayMax(float displayMax)
	{
		m_DisplayMax = displayMax;
	}

	public void setDisplayGamma(float displayGamma)
	{
		m_DisplayGamma = displayGamma;
	}

	/**
	 * Maps an intensity to 0..outputMax: at or below the minimum gives 0, at or above the maximum
	 * gives outputMax, between them ((v - min) / (max - min)) ^ (1 / gamma) * outputMax.
	 * Unconfigured attributes clamp the value to 0..outputMax.
	 */
	public int scale(double value, int outputMax)
	{
		if (!isConfiguredForProcessing()) {
			// Unconfigured attributes only round and clamp, so 300.4 with outputMax 255 gives 255
			// and -3 gives 0.
			return (int) Math.max(0, Math.min(outputMax, Math.round(value)));
		}
		if (value <= m_DisplayMin) {
			return 0;
		}
		if (value >= m_DisplayMax) {
			return outputMax;
		}
		// With min 100, max 300 and value 200, f is 0.5. For outputMax 255, gamma 1 gives
		// round(127.5) = 128, and gamma 2 gives 0.707 × 255, about 180.
		double f = (value - m_DisplayMin) / (m_DisplayMax - m_DisplayMin);

		// A gamma of zero or below is treated as linear, like 1.
		if (m_DisplayGamma > 0 && m_DisplayGamma != 1.0f) {
			f = Math.pow(f, 1.0 / m_DisplayGamma);
		}
		return (int) Math.round(f * outputMax);
	}
}
