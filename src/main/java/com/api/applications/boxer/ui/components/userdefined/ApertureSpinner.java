/*
 * Converts between an aperture in AU and a sensor row count. The instance path uses optics and row
 * limits stored through the setters. The static path takes optics as arguments or looks them up
 * from the scanner, the filter wheel and the current protocol. Every path goes through
 * rowsPerAiryUnit. The instance setters must run before setRowsValue or getRowsValue, because with
 * the default zero optics those calls do nothing or return -1.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.icsconnector.data.LensIdMap;
import com.api.icsconnector.hardware.ICFilterWheel;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

/**
 * Spinner for the confocal aperture in Airy units (AU). The instrument sets the aperture as a
 * number of sensor rows: one AU is the Airy disk diameter 1.22 * wavelength / NA, which at the
 * sample spans that length divided by the pixel size (camera pixel size over magnification) in
 * rows. For example, 500 nm with NA 0.5 and 0.325 um pixels gives 3.75 rows per AU.
 */
public class ApertureSpinner extends BoxerNumberSpinner
{
	private int m_Wavelength_nm = 0;
	private double m_NA = 0.0;
	private double m_PixelSize_um = 0.0;
	/**
	 * Together with m_MaxRows, this gives row limits that by default clamp only negative counts,
	 * raising them to 0.
	 */
	private int m_MinRows = 0;
	private int m_MaxRows = Integer.MAX_VALUE;
	/**
	 * While true, setRowsValue never changes the shown value.
	 */
	private boolean m_OpenAperture = false;

	public ApertureSpinner()
	{
		super();
	}

	public void setWavelength(int wavelength_nm)
	{
		m_Wavelength_nm = wavelength_nm;
	}

	public void setNA(double na)
	{
		m_NA = na;
	}

	public void setPixelSize(double pixelSize_um)
	{
		m_PixelSize_um = pixelSize_um;
	}

	public void setMinRows(int minRows)
	{
		m_MinRows = minRows;
	}

	public void setMaxRows(int maxRows)
	{
		m_MaxRows = maxRows;
	}

	public void setOpenAperture(boolean openAperture)
	{
		m_OpenAperture = openAperture;
	}

	/**
	 * Shows the aperture of the given row count in AU, the rows first kept within the row limits.
	 * With the aperture open, or without the optics to convert, the value is left as it is.
	 */
	public void setRowsValue(int rows)
	{
		double rowsPerAU = rowsPerAiryUnit(m_Wavelength_nm, m_NA, m_PixelSize_um);
		if (m_OpenAperture || rowsPerAU <= 0.0)
		{
			return;
		}
		// Rows are clamped before conversion. With 3.75 rows per AU and a maximum of 8, asking for
		// 10 rows shows 8 / 3.75, about 2.13 AU.
		int limited = Math.max(m_MinRows, Math.min(m_MaxRows, rows));
		setValue(Double.valueOf(limited / rowsPerAU));
	}

	/**
	 * Shows the given aperture in AU as it is.
	 */
	public void setDirectValue(double aperture_AU)
	{
		setValue(Double.valueOf(aperture_AU));
	}

	/**
	 * The number of sensor rows one AU spans, or -1 when the optics given cannot make one (no
	 * wavelength, NA or pixel size).
	 */
	public static double rowsPerAiryUnit(int wavelength_nm, double na, double pixelSize_um)
	{
		if (wavelength_nm <= 0 || na <= 0.0 || pixelSize_um <= 0.0)
		{
			return -1.0;
		}
		// Nanometres become micrometres. For 500 nm at NA 0.5 this gives 1.22 * 0.5 / 0.5 = 1.22
		// um.
		double airyDiameter_um = 1.22 * (wavelength_nm / 1000.0) / na;
		// Continuing the example, 1.22 um / 0.325 um is about 3.75 rows per AU.
		return airyDiameter_um / pixelSize_um;
	}

	/**
	 * The row count of the aperture in AU with this spinner's optics, kept within the row limits;
	 * -1 when the optics cannot convert.
	 */
	public int getRowsValue(double aperture_AU)
	{
		int rows = getRowsValue(m_Wavelength_nm, m_NA, m_PixelSize_um, aperture_AU);
		// The -1 failure value is returned before clamping, so a minimum row count cannot hide it.
		if (rows < 0)
		{
			return rows;
		}
		return Math.max(m_MinRows, Math.min(m_MaxRows, rows));
	}

	/**
	 * The row count, rounded, of the aperture in AU for the given optics; -1 when they cannot
	 * convert.
	 */
	public static int getRowsValue(int wavelength_nm, double na, double pixelSize_um, double aperture_AU)
	{
		double rowsPerAU = rowsPerAiryUnit(wavelength_nm, na, pixelSize_um);
		if (rowsPerAU <= 0.0)
		{
			return -1;
		}
		// The result is rounded to the nearest row: 1.0 AU at about 3.75 rows per AU gives 4.
		return (int) Math.round(aperture_AU * rowsPerAU);
	}

	/**
	 * The aperture in AU of the row count for the given optics; -1 when they cannot convert.
	 */
	public static Double getAiryDisk(int wavelength_nm, double na, double pixelSize_um, int rows)
	{
		double rowsPerAU = rowsPerAiryUnit(wavelength_nm, na, pixelSize_um);
		if (rowsPerAU <= 0.0)
		{
			return Double.valueOf(-1.0);
		}
		// The division is done in double because rowsPerAU is a double, so 8 rows gives about 2.13
		// AU and not a whole number.
		return Double.valueOf(rows / rowsPerAU);
	}

	/**
	 * Rows per AU for the excitation filter and the lens, with the camera's pixel size; -1 when
	 * the filter or the lens is unknown.
	 */
	private static double _rowsPerAiryUnit(String exFilterName, int lensId)
	{
		// A negative lens id is treated as no lens.
		if (exFilterName == null || lensId < 0)
		{
			return -1.0;
		}
		ICScanner scanner = ICScanner.getSharedInstance();
		ICLen lens = scanner.getICLenList().getLensById(lensId);
		// A missing lens or a magnification of zero or less returns before the division by
		// magnification below.
		if (lens == null || lens.getMagnification() <= 0.0f)
		{
			return -1.0;
		}
		// If the filter wavelength comes back as zero or less, rowsPerAiryUnit returns -1 for it.
		int wavelength_nm = ICFilterWheel.getFilterWavelength_nm(exFilterName, true);
		// The camera's X pixel size is divided by the magnification to give the pixel size at the
		// sample: 6.5 um at 20x is 0.325 um.
		double pixelSize_um = scanner.getCamera().getCCDPixelSizeX_um() / lens.getMagnification();
		return rowsPerAiryUnit(wavelength_nm, lens.getNA(), pixelSize_um);
	}

	/**
	 * The aperture in AU of the row count, for the excitation filter and the lens. The result is
	 * negative when the filter or the lens is unknown.
	 */
	public static double rowsToAperture(String exFilterName, int lensId, int rows)
	{
		double rowsPerAU = _rowsPerAiryUnit(exFilterName, lensId);
		if (rowsPerAU <= 0.0)
		{
			return -1.0;
		}
		return rows / rowsPerAU;
	}

	/**
	 * The row count of the aperture in AU, for the excitation filter and the objective lens of
	 * the current protocol, kept within the lens's row limits. An open aperture, or one that
	 * cannot be converted (no protocol, lens or filter wavelength), gives the open-aperture row
	 * count of the configuration.
	 */
	public static int apertureToRows(boolean openAperture, String exFilterName, Double aperture_AU)
	{
		// The open-aperture row count is read first, so every fallback below returns the same
		// configured value.
		int openRows = BoxerConfigEngine.getSharedInstance().getAppConfig().getOpenApertureNumRows();
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		if (openAperture || aperture_AU == null || protocol == null || protocol.getObjectiveLensInfo() == null)
		{
			return openRows;
		}
		int lensId = protocol.getObjectiveLensInfo().getId();
		double rowsPerAU = _rowsPerAiryUnit(exFilterName, lensId);
		if (rowsPerAU <= 0.0)
		{
			return openRows;
		}
		int rows = (int) Math.round(aperture_AU.doubleValue() * rowsPerAU);
		// Without a LensIdMap entry for the lens, the rounded count is returned unclamped.
		LensIdMap limits = ScanManager.getSharedInstance().getLensIdMapList().get(lensId);
		if (limits != null)
		{
			rows = Math.max(limits.getLineConfocalRowsMin(), Math.min(limits.getLineConfocalRowsMax(), rows));
		}
		return rows;
	}
}
