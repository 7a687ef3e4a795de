/*
 * Converts between seconds and clock text for formatted fields. format rounds to hundredths and
 * splits the total into hours, minutes and seconds. parseObject reads up to three colon-separated
 * fields, multiplying the total by 60 at each field, and reports a failure through the
 * ParsePosition error index. The one-argument parseObject turns that failure into a
 * ParseException.
 */
package com.api.applications.boxer.ui.panels.utils;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Formats a number of seconds as "hh:mm:ss.ss" and parses such text back into a Double of
 * seconds. Parsing also takes "mm:ss.ss" and plain seconds; the hours may exceed 24.
 */
@SuppressWarnings("serial")
public class HMSFormatter extends Format
{
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
	{
		// obj must be a Number, else the cast throws.
		double seconds = ((Number) obj).doubleValue();
		String sign = seconds < 0 ? "-" : "";
		// round to hundredths first, so 59.999 s shows as 00:01:00.00
		long hundredths = Math.round(Math.abs(seconds) * 100.0);
		// Worked: 3725.456 s gives 372546 hundredths, so 1 hour, 62 % 60 = 2 minutes and 546 / 100
		// = 5.46 seconds, shown as 01:02:05.46.
		long hours = hundredths / 360000;
		long minutes = (hundredths / 6000) % 60;
		double secs = (hundredths % 6000) / 100.0;
		// Locale.US keeps the decimal point a dot; %05.2f pads the seconds to two integer digits,
		// so 5.46 shows as 05.46.
		toAppendTo.append(String.format(Locale.US, "%s%02d:%02d:%05.2f", sign, hours, minutes, secs));
		return toAppendTo;
	}

	@Override
	public Object parseObject(String source, ParsePosition pos)
	{
		String text = source.substring(pos.getIndex()).trim();
		// A limit of -1 keeps empty trailing fields, so "1:" yields an empty field and fails.
		String[] parts = text.split(":", -1);
		if (text.isEmpty() || parts.length > 3)
		{
			pos.setErrorIndex(pos.getIndex());
			return null;
		}
		// The sign may only lead the whole text and applies to the total: "-1:30" gives -90.
		boolean negative = parts[0].trim().startsWith("-");
		double seconds = 0;
		try
		{
			for (int i = 0; i < parts.length; i++)
			{
				String part = parts[i].trim();
				if (i == 0 && negative)
					part = part.substring(1);
				if (part.isEmpty() || part.startsWith("-") || part.startsWith("+"))
					throw new NumberFormatException(part);
				// only the last field may have a fraction
				double value = (i == parts.length - 1) ? Double.parseDouble(part) : Long.parseLong(part);
				// Fields after the first must be under 60, while the first has no limit: "90" is
				// 90 seconds, but "1:75" fails.
				if (i > 0 && value >= 60)
					throw new NumberFormatException(part);
				// Worked: "1:02:05.46" runs 1, then 62, then 3725.46.
				seconds = seconds * 60 + value;
			}
		}
		catch (NumberFormatException e)
		{
			// The error index is where parsing started, not the position of the bad field.
			pos.setErrorIndex(pos.getIndex());
			return null;
		}
		// On success, the whole rest of the source counts as consumed.
		pos.setIndex(source.length());
		return Double.valueOf(negative ? -seconds : seconds);
	}

	@Override
	public Object parseObject(String source) throws ParseException
	{
		ParsePosition pos = new ParsePosition(0);
		Object result = parseObject(source, pos);
		if (result == null)
			throw new ParseException("Not a time in the format hh:mm:ss.ss: " + source, pos.getErrorIndex());
		return result;
	}
}
