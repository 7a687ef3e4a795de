/*
 * Checks CommonUtil's splitting of a reply at any character of a delimiter set and its float
 * formatting through a NumberFormatter. It also checks DataTypeCastUtil.floatToUShort, which
 * rounds a float and clamps it into the unsigned 16-bit range 0 to 65535.
 */
package com.api.iwl.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.text.DecimalFormat;

import javax.swing.text.NumberFormatter;

import org.junit.Test;

/** The reply parsing and casts the instrument events and flat-field data rest on. */
public class IwlUtilTest
{
	@Test
	public void responseTokensSplitAtEveryDelimiterAndFloatsFollowTheFormatter()
	{
		// Each character of "!," is a delimiter; the leading "!!" yields no empty tokens, and "bad
		// ini" keeps its space because space is not a delimiter.
		assertArrayEquals(new String[] { "1502", "2", "bad ini" }, CommonUtil.getResponseTokens("!!1502,2,bad ini", "!,"));
		assertEquals(0, CommonUtil.getResponseTokens("!!", "!,").length);

		// The pattern keeps one decimal, so 37.26 becomes "37.3".
		NumberFormatter f = new NumberFormatter(new DecimalFormat("###########0.0"));
		f.setValueClass(float.class);
		assertEquals("37.3", CommonUtil.getRequiredFloatFormatString(37.26f, f));
	}

	@Test
	public void floatToUShortRoundsAndClampsToTheUnsignedRange()
	{
		assertEquals(0, DataTypeCastUtil.floatToUShort(-3f));
		assertEquals(0, DataTypeCastUtil.floatToUShort(Float.NaN));
		// 1.5 rounds up to 2.
		assertEquals(2, DataTypeCastUtil.floatToUShort(1.5f));
		// The mask reads the result as unsigned 16 bits, so 65535 and 40000, both above
		// Short.MAX_VALUE, compare correctly whatever the returned type is.
		assertEquals(65535, DataTypeCastUtil.floatToUShort(1e9f) & 0xFFFF);
		assertEquals(40000, DataTypeCastUtil.floatToUShort(40000f) & 0xFFFF);
	}
}
