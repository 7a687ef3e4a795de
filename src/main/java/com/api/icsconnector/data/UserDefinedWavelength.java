/*
 * Works like SystemDefinedWavelength, with the same three constructors passed to
 * DefinedWavelengthBase, and copy() keeps the subclass type through its own copy constructor.
 */
package com.api.icsconnector.data;

/** 
 * Defines a UserDefinedWavelength.
 */
public class UserDefinedWavelength extends DefinedWavelengthBase
{
	public UserDefinedWavelength()
	{
		super();
	}
	
	public UserDefinedWavelength(UserDefinedWavelength wavelength)
	{
		super(wavelength);
	}

	public UserDefinedWavelength(String name, String excitationFilter, String emissionFilter)
	{
		super(name,excitationFilter,emissionFilter);
	}
	
	@Override
	public DefinedWavelengthBase copy()
	{
		return new UserDefinedWavelength(this);
	}
}
