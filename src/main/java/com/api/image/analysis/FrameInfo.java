/*
 * Immutable holder of one frame's minimum, maximum and mean, plus a static compute that scans a
 * value array once to produce it.
 */
package com.api.image.analysis;

/**
 * Minimum, maximum and mean intensity of one frame.
 */
public class FrameInfo
{
	private final float m_FrameMin;
	private final float m_FrameMax;
	private final float m_FrameMean;

	public FrameInfo(float frameMin, float frameMax, float frameMean)
	{
		m_FrameMin = frameMin;
		m_FrameMax = frameMax;
		m_FrameMean = frameMean;
	}

	public float getFrameMin()
	{
		return m_FrameMin;
	}

	public float getFrameMax()
	{
		return m_FrameMax;
	}

	public float getFrameMean()
	{
		return m_FrameMean;
	}

	/** The statistics of the pixel values in values. An empty array gives all zeros. */
	public static FrameInfo compute(float[] values)
	{
		if (values.length == 0) {
			return new FrameInfo(0, 0, 0);
		}
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		// The sum is kept in double, so adding many float values loses less to rounding.
		double sum = 0;

		for (float v : values) {
			// A NaN value fails both comparisons, so it leaves min and max alone but makes the
			// mean NaN.
			if (v < min) {
				min = v;
			}
			if (v > max) {
				max = v;
			}
			sum += v;
		}
		return new FrameInfo(min, max, (float) (sum / values.length));
	}
}
