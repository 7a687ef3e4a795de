/*
 * Built-in wavelength definition that adds only its type to DefinedWavelengthBase; copy() keeps
 * that type by using the copy constructor.
 */
package com.api.icsconnector.data;

public class SystemDefinedWavelength extends DefinedWavelengthBase
{
	public SystemDefinedWavelength()
	{
		super();
	}
	
	public SystemDefinedWavelength(SystemDefinedWavelength wavelength)
	{
		super(wavelength);
	}
	
	public SystemDefinedWavelength(String name, String excitationFilter, String emissionFilter)
	{
		super(name,excitationFilter,emissionFilter);
	}
	
	@Override
	public DefinedWavelengthBase copy()
	{
		return new SystemDefinedWavelength(this);
	}
}
