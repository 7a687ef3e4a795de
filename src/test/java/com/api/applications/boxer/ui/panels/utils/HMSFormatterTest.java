/*
 * Checks that HMSFormatter turns seconds into hh:mm:ss.ss text and parses that text back,
 * including rounding and rejected input.
 */
package com.api.applications.boxer.ui.panels.utils;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;

import org.junit.Test;

public class HMSFormatterTest
{
	@Test
	public void formatsAndParsesBackTheSameSeconds() throws ParseException
	{
		HMSFormatter f = new HMSFormatter();
		// 3661.5 s is 1 h, 1 min and 1.5 s.
		assertEquals("01:01:01.50", f.format(3661.5));
		assertEquals(3661.5, (Double) f.parseObject("01:01:01.50"), 1e-9);
		// mm:ss and hours past a day are taken too
		assertEquals(90.0, (Double) f.parseObject("01:30"), 1e-9);
		// 90000 s is 25 hours, and the hours do not wrap at 24.
		assertEquals("25:00:00.00", f.format(90000.0));
	}

	@Test
	public void roundsToHundredthsBeforeSplitting()
	{
		// 59.999 is rounded to 60.00 before the split, so it carries into a whole minute instead
		// of giving 00:00:60.00.
		assertEquals("00:01:00.00", new HMSFormatter().format(59.999));
	}

	@Test(expected = ParseException.class)
	public void rejectsMinutesOfSixtyOrMore() throws ParseException
	{
		// A minute field of 70 is rejected instead of being carried into the hours.
		new HMSFormatter().parseObject("1:70:00");
	}

	@Test(expected = ParseException.class)
	public void rejectsText() throws ParseException
	{
		new HMSFormatter().parseObject("ab:cd");
	}
}
