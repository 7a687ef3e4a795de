/*
 * Holds the scan bounds and the holder size, narrowed to float when set, and converts the Z bounds
 * to camera coordinates for a given lens. All values stay zero until the setters run, so the Z
 * range is 0 before the first call to setScanBounds_sc.
 */
package com.api.icsconnector.hardware;

/**
 * The stage area of the scanner as read from the instrument: the scan bounds in stage coordinates
 * (_sc) and the size of the slide or plate holder, kept as float as the plate views draw them.
 * Camera coordinates (_cc) differ from stage coordinates by the shifts of the lens.
 */
public class ICSlide
{
	private float m_ScanBoundMinX_sc = 0;
	private float m_ScanBoundMaxX_sc = 0;
	private float m_ScanBoundMinY_sc = 0;
	private float m_ScanBoundMaxY_sc = 0;
	private float m_ScanBoundMinZ_sc = 0;
	private float m_ScanBoundMaxZ_sc = 0;
	private float m_SlideWidth_um = 0;
	private float m_SlideHeight_um = 0;

	public ICSlide()
	{
	}

	/**
	 * Arguments are not checked. A minimum above its maximum is stored as given and makes
	 * getScanRangeZ_um negative.
	 */
	public void setScanBounds_sc(double minX, double maxX, double minY, double maxY, double minZ, double maxZ)
	{
		m_ScanBoundMinX_sc = (float) minX;
		m_ScanBoundMaxX_sc = (float) maxX;
		m_ScanBoundMinY_sc = (float) minY;
		m_ScanBoundMaxY_sc = (float) maxY;
		m_ScanBoundMinZ_sc = (float) minZ;
		m_ScanBoundMaxZ_sc = (float) maxZ;
	}

	public void setSlideSize_um(double width_um, double height_um)
	{
		m_SlideWidth_um = (float) width_um;
		m_SlideHeight_um = (float) height_um;
	}

	public float getScanBoundMinX_sc()
	{
		return m_ScanBoundMinX_sc;
	}

	public float getScanBoundMaxX_sc()
	{
		return m_ScanBoundMaxX_sc;
	}

	public float getScanBoundMinY_sc()
	{
		return m_ScanBoundMinY_sc;
	}

	public float getScanBoundMaxY_sc()
	{
		return m_ScanBoundMaxY_sc;
	}

	public float getScanBoundMinZ_sc()
	{
		return m_ScanBoundMinZ_sc;
	}

	public float getScanBoundMaxZ_sc()
	{
		return m_ScanBoundMaxZ_sc;
	}

	/**
	 * The lowest camera Z for the lens: the stage bound less the lens Z shift (none without a lens).
	 */
	public double getScanBoundMinZ_cc(ICLen lens)
	{
		// Example: a stage bound of 100 um and a lens Z shift of 20 give a camera Z of 80.
		// getScanBoundMaxZ_cc subtracts the same shift, so the Z range is equal in both coordinate
		// systems.
		return m_ScanBoundMinZ_sc - (lens != null ? lens.getZShift() : 0);
	}

	public double getScanBoundMaxZ_cc(ICLen lens)
	{
		return m_ScanBoundMaxZ_sc - (lens != null ? lens.getZShift() : 0);
	}

	public double getScanRangeZ_um()
	{
		// Computed from the stage bounds; it needs no lens because the shift cancels out.
		return m_ScanBoundMaxZ_sc - m_ScanBoundMinZ_sc;
	}

	public float getSlideWidth_um()
	{
		return m_SlideWidth_um;
	}

	public float getSlideHeight_um()
	{
		return m_SlideHeight_um;
	}

	public void showInfo()
	{
		System.out.println("\n---------------- Slide Info ----------------------");
		System.out.println("Scan bounds X (sc) = " + m_ScanBoundMinX_sc + " .. " + m_ScanBoundMaxX_sc);
		System.out.println("Scan bounds Y (sc) = " + m_ScanBoundMinY_sc + " .. " + m_ScanBoundMaxY_sc);
		System.out.println("Scan bounds Z (sc) = " + m_ScanBoundMinZ_sc + " .. " + m_ScanBoundMaxZ_sc);
		System.out.println("Slide size (um)    = " + m_SlideWidth_um + " x " + m_SlideHeight_um);
	}
}
