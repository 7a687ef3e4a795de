/*
 * A mutable holder of the liquid handling state: two capability flags and, for each bottle, a pair
 * of volumes. All values are zero or false until set, and no value is validated.
 */
package com.api.icsconnector.hardware;

/**
 * The liquid handling of the scanner as last read from the instrument: whether it is fitted, whether
 * immersion fluid can be applied, and the initial and current volumes (ul) of the wash bottle
 * (bottle 0) and the reagent bottle (bottle 1).
 */
public class ICLiquidHandling
{
	private boolean m_HasLiquidHandling = false;
	private boolean m_HasImmersionAccess = false;
	/**
	 * Initial and current volumes change only in pairs, through one setter per bottle, so a
	 * reading never updates half of a pair.
	 */
	private int m_WashBottleInitialVol_ul = 0;
	private int m_WashBottleCurrentVol_ul = 0;
	private int m_ReagentBottleInitialVol_ul = 0;
	private int m_ReagentBottleCurrentVol_ul = 0;

	public ICLiquidHandling()
	{
	}

	public boolean hasLiquidHandling()
	{
		return m_HasLiquidHandling;
	}

	public void setHasLiquidHandling(boolean has)
	{
		m_HasLiquidHandling = has;
	}

	public boolean hasImmersionAccess()
	{
		return m_HasImmersionAccess;
	}

	public void setHasImmersionAccess(boolean has)
	{
		m_HasImmersionAccess = has;
	}

	public int getWashBottleInitialVol_ul()
	{
		return m_WashBottleInitialVol_ul;
	}

	public int getWashBottleCurrentVol_ul()
	{
		return m_WashBottleCurrentVol_ul;
	}

	/**
	 * Both values are stored unchecked. A current volume above the initial one, or a negative one,
	 * is kept as given.
	 */
	public void setWashBottleVol_ul(int initial_ul, int current_ul)
	{
		m_WashBottleInitialVol_ul = initial_ul;
		m_WashBottleCurrentVol_ul = current_ul;
	}

	public int getReagentBottleInitialVol_ul()
	{
		return m_ReagentBottleInitialVol_ul;
	}

	public int getReagentBottleCurrentVol_ul()
	{
		return m_ReagentBottleCurrentVol_ul;
	}

	public void setReagentBottleVol_ul(int initial_ul, int current_ul)
	{
		m_ReagentBottleInitialVol_ul = initial_ul;
		m_ReagentBottleCurrentVol_ul = current_ul;
	}

	public void showInfo()
	{
		System.out.println("\n---------------- Liquid Handling Info ----------------------");
		System.out.println("Liquid handling    = " + m_HasLiquidHandling);
		System.out.println("Immersion access   = " + m_HasImmersionAccess);
		// Printed as current of initial; for example, 800 ul left of 1000 prints "800 of 1000".
		System.out.println("Wash bottle (ul)    = " + m_WashBottleCurrentVol_ul + " of " + m_WashBottleInitialVol_ul);
		System.out.println("Reagent bottle (ul) = " + m_ReagentBottleCurrentVol_ul + " of " + m_ReagentBottleInitialVol_ul);
	}
}
