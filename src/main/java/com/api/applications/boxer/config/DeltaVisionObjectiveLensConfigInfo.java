/*
 * Immutable value object for one lens, with public final fields and getters alongside. Identity in
 * collections and combo box selection rests on the id alone.
 */
package com.api.applications.boxer.config;

/**
 * One objective lens of the objective lens table: its id (the id the instrument reports for the
 * lens), description, optics and part number. The combo boxes show the description.
 */
public class DeltaVisionObjectiveLensConfigInfo
{
	public final int id;
	public final String description;
	public final double magnification;
	public final double numericalAperture;
	/** "air", "water" or "oil". */
	public final String immersionType;
	public final double objImmersionIndex;
	public final double focalLength_mm;
	public final double workingDistance_mm;
	public final String manufacturerPN;

	public DeltaVisionObjectiveLensConfigInfo(int id, String description, double magnification, double numericalAperture,
			String immersionType, double objImmersionIndex, double focalLength_mm, double workingDistance_mm, String manufacturerPN)
	{
		this.id = id;
		this.description = description;
		this.magnification = magnification;
		this.numericalAperture = numericalAperture;
		this.immersionType = immersionType;
		this.objImmersionIndex = objImmersionIndex;
		this.focalLength_mm = focalLength_mm;
		this.workingDistance_mm = workingDistance_mm;
		this.manufacturerPN = manufacturerPN;
	}

	public int getId()
	{
		return id;
	}

	public String getDescription()
	{
		return description;
	}

	public double getMagnification()
	{
		return magnification;
	}

	public double getNumericalAperture()
	{
		return numericalAperture;
	}

	public double getObjImmersionIndex()
	{
		return objImmersionIndex;
	}

	public double getFocalLength_mm()
	{
		return focalLength_mm;
	}

	/**
	 * The stored double is narrowed to float here, unlike the other getters, so precision beyond
	 * float is lost.
	 */
	public float getWorkingDistance_mm()
	{
		return (float) workingDistance_mm;
	}

	public String getManufacturerPN()
	{
		return manufacturerPN;
	}

	@Override
	public String toString()
	{
		return description;
	}

	/**
	 * Lenses are equal by id.
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Two entries with the same id but different optics are equal.
		return (obj instanceof DeltaVisionObjectiveLensConfigInfo) && ((DeltaVisionObjectiveLensConfigInfo) obj).id == id;
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals: equal ids give equal hashes, so hash sets and maps agree with
		// it.
		return id;
	}
}
