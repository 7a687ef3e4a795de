package com.api.scripting;

/**
 * The objective lens of a protocol.
 */
public interface IJyObjective
{
	public String getName();

	public double getMagnification();

	public double getNumericalAperture();
}
