package com.api.applications.boxer.ui.panels.protocoleditor;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;

import org.junit.Test;

public class TimeSeriesCardPanelTest
{
	@Test
	public void timesAreReadAsSecondsOrAsHms() throws ParseException
	{
		assertEquals(90.0, TimeSeriesCardPanel.parseTime(" 90 "), 1e-9);
		assertEquals(90.0, TimeSeriesCardPanel.parseTime("00:01:30"), 1e-9);
		assertEquals("00:01:30.00", TimeSeriesCardPanel.formatTime(90.0, true));
	}

	@Test(expected = ParseException.class)
	public void aNegativeTimeIsRefused() throws ParseException
	{
		TimeSeriesCardPanel.parseTime("-1");
	}

	@Test
	public void modeNamesAreMatchedIgnoringCaseAndUnknownOnesAreTheFirst()
	{
		assertEquals(3, TimeSeriesCardPanel.findModeIndex("burst"));
		assertEquals(0, TimeSeriesCardPanel.findModeIndex("no such mode"));
	}
}
