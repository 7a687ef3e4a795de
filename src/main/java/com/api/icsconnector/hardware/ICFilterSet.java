/*
 * Owns exactly two filter wheels, built once in the constructor with the excitation and emission
 * type constants and never replaced. Callers keep the returned references, and showInfo prints the
 * excitation wheel first.
 */
package com.api.icsconnector.hardware;

/**
 * The two filter wheels of the scanner: excitation and emission.
 */
public class ICFilterSet
{
	private final ICFilterWheel m_ExFilterWheel;
	private final ICFilterWheel m_EmFilterWheel;

	public ICFilterSet()
	{
		m_ExFilterWheel = new ICFilterWheel(ICFilterWheel.FILTER_WHEEL_TYPE_EXCITATION);
		m_EmFilterWheel = new ICFilterWheel(ICFilterWheel.FILTER_WHEEL_TYPE_EMISSION);
	}

	public ICFilterWheel getExFilterWheel()
	{
		return m_ExFilterWheel;
	}

	public ICFilterWheel getEmFilterWheel()
	{
		return m_EmFilterWheel;
	}

	public void showInfo()
	{
		m_ExFilterWheel.showInfo();
		m_EmFilterWheel.showInfo();
	}
}
