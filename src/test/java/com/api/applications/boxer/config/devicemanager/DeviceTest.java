package com.api.applications.boxer.config.devicemanager;

import static org.junit.Assert.assertEquals;

import com.api.applications.boxer.TemporaryHome;
import com.api.icsconnector.data.WellInfo;

import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/** The well layout a device builds from its geometry. */
public class DeviceTest
{
	@BeforeClass
	public static void application() throws Exception
	{
		TemporaryHome.use();
	}

	/**
	 * A slide of 2 x 3 sampling areas, 20 mm by 30 mm, with no spacing set: the areas lie side by
	 * side, each a width or height from the one before.
	 */
	@Test
	public void zeroSpacingLaysWellsOutByTheirSize() throws Exception
	{
		Slide slide = new Slide(null);
		slide.setRows(2);
		slide.setColumns(3);
		slide.setWellParametersShape("Square");
		slide.setWellParametersWidth_MM(20.0);
		slide.setWellParametersHeight_MM(30.0);
		slide.setTopLeftWellCenterOffsetHorizontal_MM(12.5);
		slide.setTopLeftWellCenterOffsetVertical_MM(40.0);

		HashMap<String, WellInfo> wells = slide.getWellMap();

		assertEquals(6, wells.size());
		assertEquals(12500.0, _well(wells, 0, 0).getNominalCenterPositionX_um(), 1e-6);
		assertEquals(32500.0, _well(wells, 0, 1).getNominalCenterPositionX_um(), 1e-6);
		assertEquals(52500.0, _well(wells, 0, 2).getNominalCenterPositionX_um(), 1e-6);
		assertEquals(30000.0, Math.abs(_well(wells, 1, 0).getNominalCenterPositionY_um()
				- _well(wells, 0, 0).getNominalCenterPositionY_um()), 1e-6);
	}

	private static WellInfo _well(HashMap<String, WellInfo> wells, int row, int col)
	{
		for (WellInfo wi : wells.values())
			if (wi.getWellRow() == row && wi.getWellCol() == col)
				return wi;
		return null;
	}
}
