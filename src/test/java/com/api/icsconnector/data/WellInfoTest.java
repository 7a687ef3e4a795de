/*
 * Checks WellInfo's conversions between well ids and image labels, and its field selection: fields
 * come from the panel vector less the excluded indexes, and a well with no selected field is off.
 * A clone must not share its panel vector.
 */
package com.api.icsconnector.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * Well ids ("A01") and the labels written with the images ("A - 1"), and the fields a scan visits.
 */
public class WellInfoTest
{
	@Test
	public void idsAndLabelsConvertBothWaysPastRowZ()
	{
		WellInfo well = new WellInfo();
		// Rows and columns are zero based. Row 26 is the one after Z, so it is written "AA", and
		// column 11 is written 12.
		well.setWellRow(26);
		well.setWellCol(11);
		assertEquals("AA12", well.getWellID());
		// Labels drop the zero padding that ids keep: "B03" becomes "B - 3", and back.
		assertEquals("AA - 12", well.getGEWellLabel());
		assertEquals("AA12", WellInfo.wellLabelToWellId(well.getGEWellLabel()));
		assertEquals("B - 3", WellInfo.wellIdToWellLabel("B03"));
		assertEquals("B03", WellInfo.wellLabelToWellId("B - 3"));
	}

	@Test
	public void excludedFieldsAreSkippedAndAWellWithoutFieldsIsOff()
	{
		WellInfo well = new WellInfo();
		// A new well has no fields and so is disabled.
		assertFalse(well.isEnabled());
		Vector<CCDPanelInfo> panels = new Vector<CCDPanelInfo>(Arrays.asList(new CCDPanelInfo(), new CCDPanelInfo()));
		well.setCCDPanelVector(panels);
		// Exclusions are field indexes into the panel vector.
		well.setExcludedFields(Arrays.asList(0));
		assertFalse(well.isFieldSelected(0));
		assertTrue(well.isFieldSelected(1));
		assertTrue(well.isEnabled());
		well.setExcludedFields(Arrays.asList(0, 1));
		// Excluding both fields leaves nothing to scan.
		assertFalse(well.hasSelectedFields());
		// a copy keeps its own field list
		WellInfo copy = well.clone();
		// Clearing the clone's vector must leave the original's two panels, so clone copies the
		// vector.
		copy.getCCDPanelVector().clear();
		assertEquals(2, well.getCCDPanelVector().size());
	}
}
