/*
 * Checks that ApertureSpinner converts a row count to Airy units and back. _spinner sets 500 nm,
 * NA 0.5 and a 0.325 um pixel, so one Airy unit is 3.753846 rows, with rows limited to 1..49. The
 * tests cover setRowsValue within and beyond the row limits, and an open aperture or NA 0 leaving
 * the shown value untouched. They also cover the static getRowsValue and getAiryDisk, which return
 * -1 when an optical input is 0.
 */
package com.api.applications.boxer.ui.components.userdefined;

import static org.junit.Assert.assertEquals;

import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;

import org.junit.Test;

/**
 * The aperture shown in Airy units for a row count: one AU spans 1.22 * wavelength / NA at the
 * sample, in rows of camera pixel size over magnification; the rows are kept within the lens's
 * limits, and an open aperture leaves the value alone.
 */
public class ApertureSpinnerTest
{
	private static ApertureSpinner _spinner()
	{
		ApertureSpinner spinner = new ApertureSpinner();
		// The spinner's value is in Airy units; its model runs from 0 to 5000 in steps of 0.1, far
		// above any value these tests reach.
		spinner.setModel(new BoxerSpinnerNumberModel(3.0, 0.0, 5000.0, 0.1));
		// 500 nm at NA 0.5 gives an Airy disk of 1.22 um, which is 3.7538 rows of 0.325 um.
		spinner.setWavelength(500);
		spinner.setNA(0.5);
		spinner.setPixelSize(0.325);
		spinner.setMinRows(1);
		spinner.setMaxRows(49);
		return spinner;
	}

	@Test
	public void rowsAreShownInAiryUnitsWithinTheLensLimits()
	{
		ApertureSpinner spinner = _spinner();
		spinner.setRowsValue(15);
		// 15 rows lie inside 1..49, so the value is 15 / 3.753846, about 3.996 AU.
		assertEquals(15 / 3.753846, ((Number) spinner.getValue()).doubleValue(), 1e-4);
		// Lowering the maximum to 10 rows clamps the same 15 rows to 10, which is about 2.664 AU.
		spinner.setMaxRows(10);
		spinner.setRowsValue(15);
		assertEquals(10 / 3.753846, ((Number) spinner.getValue()).doubleValue(), 1e-4);
	}

	@Test
	public void openApertureOrMissingOpticsLeaveTheValue()
	{
		ApertureSpinner spinner = _spinner();
		spinner.setDirectValue(2.5);
		spinner.setOpenAperture(true);
		spinner.setRowsValue(15);
		assertEquals(2.5, ((Number) spinner.getValue()).doubleValue(), 0.0);
		spinner.setOpenAperture(false);
		// NA 0 leaves no Airy disk to convert with, so the value set directly stays at 2.5.
		spinner.setNA(0.0);
		spinner.setRowsValue(15);
		assertEquals(2.5, ((Number) spinner.getValue()).doubleValue(), 0.0);
	}

	@Test
	public void tableConversionsRoundTripAndFailWithoutOptics()
	{
		// 2 AU of 3.7538 rows each round to 8 rows; 8 rows are 2.1311 AU.
		assertEquals(8, ApertureSpinner.getRowsValue(500, 0.5f, 0.325, 2.0));
		assertEquals(8 / 3.753846, ApertureSpinner.getAiryDisk(500, 0.5f, 0.325, 8).doubleValue(), 1e-4);
		// A zero wavelength makes getRowsValue return -1, and a zero pixel size makes getAiryDisk
		// return -1.0.
		assertEquals(-1, ApertureSpinner.getRowsValue(0, 0.5f, 0.325, 2.0));
		assertEquals(-1.0, ApertureSpinner.getAiryDisk(500, 0.5f, 0.0, 8).doubleValue(), 0.0);
		// The spinner's own conversion keeps the rows within the lens limits.
		ApertureSpinner spinner = _spinner();
		spinner.setMaxRows(5);
		// 2 AU would be 8 rows, as computed above, but the lower limit of 5 rows wins.
		assertEquals(5, spinner.getRowsValue(2.0));
	}
}
