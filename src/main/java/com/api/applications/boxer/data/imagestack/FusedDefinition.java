/*
 * Immutable holder of one wavelength index.
 */
package com.api.applications.boxer.data.imagestack;

/**
 * A channel that takes part in the fused (colour) image, by its wavelength index.
 */
public class FusedDefinition
{
	private final int m_Index;

	public FusedDefinition(int index)
	{
		m_Index = index;
	}

	public int getIndex()
	{
		return m_Index;
	}
}
