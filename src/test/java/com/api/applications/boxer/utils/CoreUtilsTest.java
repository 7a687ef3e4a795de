/*
 * Checks Unicode encoding and decoding, the bounds of BoxerSpinnerNumberModel, rounding,
 * string-vector serialization and time zone correction, each in a plain test with no shared state.
 */
package com.api.applications.boxer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** Rules of the small shared helpers. */
public class CoreUtilsTest
{
	@Test
	public void unicodeEncodingRoundTrips()
	{
		// The colon, slash and micro sign make the raw name fail the illegal-character check,
		// while its encoded form passes.
		String name = "plate:1/\u00b5m";
		String encoded = Unicode.encode(name);
		assertFalse(Unicode.containsIllegalCharacters(encoded));
		assertTrue(Unicode.containsIllegalCharacters(name));
		// The colon becomes a numeric character reference of its code, 58.
		assertEquals("a&#58;b", Unicode.encode("a:b"));
		assertEquals(name, Unicode.decode(encoded));
		assertNull(Unicode.encode(null));
	}

	@Test
	public void spinnerModelStaysInsideItsBounds()
	{
		BoxerSpinnerNumberModel ints = new BoxerSpinnerNumberModel(5, 0, 10, 2);
		assertEquals(BoxerSpinnerNumberModel.NUMBER_FORMAT_INTEGER, ints.getNumberFormat());
		assertEquals(7, ints.getNextSmallValue());
		assertNull(ints.getNextMajorValue());
		// A value already at the minimum of 0 has no previous small value.
		assertNull(new BoxerSpinnerNumberModel(0, 0, 10, 1).getPreviousSmallValue());

		BoxerSpinnerNumberModel doubles = new BoxerSpinnerNumberModel(1.0, 0.0, 2.0, 0.5);
		assertEquals(BoxerSpinnerNumberModel.NUMBER_FORMAT_DECIMAL, doubles.getNumberFormat());
		assertEquals(1.05, (Double) doubles.getNextSmallValue(), 1e-9);
		assertNull(doubles.getNextMajorValue());
	}

	@Test
	public void roundingAndStringVectors()
	{
		// A delta of 0 requires the result to equal the double 2.35 exactly.
		assertEquals(2.35, BoxerUtil.round(2.345, 2), 0.0);
		assertTrue(Double.isNaN(BoxerUtil.round(Double.NaN, 2)));
		// Entries with a space, an empty string and a trailing backslash must all survive the
		// round trip.
		Vector<String> v = new Vector<String>(Arrays.asList("a", "b c", "", "d\\", "e"));
		assertEquals(v, BoxerUtil.unstringifyStringVector(BoxerUtil.stringifyStringVector(v)));
		assertTrue(BoxerUtil.unstringifyStringVector(null).isEmpty());
	}

	@Test
	public void timeZoneCorrectionIsWholeQuarterHours()
	{
		long hour = 3600L * 1000L;
		long now = 1_700_000_000_000L;
		// The correction is the second time minus the first, rounded to quarter hours: -2 s gives
		// 0, -(5 h + 30 s) gives -5 h, and +30 min gives +30 min.
		assertEquals(0, BoxerUtil.timeZoneCorrection(now + 2000, now));
		assertEquals(-5 * hour, BoxerUtil.timeZoneCorrection(now + 5 * hour + 30000, now));
		assertEquals(hour / 2, BoxerUtil.timeZoneCorrection(now - hour / 2, now));
	}
}
