/*
 * Holds one TIFF directory entry in a form that serves both reading and writing: every numeric
 * type is widened to long, with unsigned types masked so large values stay positive, while ASCII
 * keeps a String. getCount and getDataSize give the count and byte size a writer puts in the
 * entry, and the rational accessors split or divide the first numerator, denominator pair.
 */
package com.api.image.formats.tiff;

/**
 * One entry (tag) of a TIFF image file directory: the tag number, the field type and its values.
 * Field types: 1 BYTE, 2 ASCII, 3 SHORT, 4 LONG, 5 RATIONAL, 6 SBYTE, 7 UNDEFINED, 8 SSHORT,
 * 9 SLONG, 10 SRATIONAL, 11 FLOAT, 12 DOUBLE. A rational value is kept as its numerator and
 * denominator.
 */
public class IFDEntry
{
	public static final int TYPE_BYTE = 1;
	public static final int TYPE_ASCII = 2;
	public static final int TYPE_SHORT = 3;
	public static final int TYPE_LONG = 4;
	public static final int TYPE_RATIONAL = 5;
	public static final int TYPE_SBYTE = 6;
	public static final int TYPE_UNDEFINED = 7;
	public static final int TYPE_SSHORT = 8;
	public static final int TYPE_SLONG = 9;
	public static final int TYPE_SRATIONAL = 10;
	public static final int TYPE_FLOAT = 11;
	public static final int TYPE_DOUBLE = 12;

	private final int m_Tag;
	private final int m_Type;
	/** The values; a rational takes two slots, numerator then denominator. */
	private final long[] m_Values;
	private final String m_StringValue;

	/** A single SHORT (or SSHORT) value; a SHORT keeps the 16 bits of value unsigned. */
	public IFDEntry(int tag, int type, short value)
	{
		// For a SHORT, value -1 (0xFFFF) is stored as 65535; an SSHORT keeps -1.
		this(tag, type, new long[] { type == TYPE_SSHORT ? value : (value & 0xFFFFL) });
	}

	/** A single LONG, SLONG, SHORT or BYTE value. */
	public IFDEntry(int tag, int type, int value)
	{
		// Only TYPE_LONG is masked, turning -1 into 4294967295; for SLONG, SHORT or BYTE the int
		// stays signed, so -1 stays -1.
		this(tag, type, new long[] { type == TYPE_LONG ? (value & 0xFFFFFFFFL) : value });
	}

	/** A single RATIONAL (or SRATIONAL) value. */
	public IFDEntry(int tag, int type, int numerator, long denominator)
	{
		// The numerator is masked unless the type is SRATIONAL, and the denominator is stored as
		// given: (-1, 2) as RATIONAL stores 4294967295 and 2.
		this(tag, type, new long[] { type == TYPE_SRATIONAL ? numerator : (numerator & 0xFFFFFFFFL), denominator });
	}

	/** Values as read from a file; a rational type holds numerator, denominator pairs. */
	public IFDEntry(int tag, int type, long[] values)
	{
		m_Tag = tag;
		m_Type = type;
		m_Values = values.clone();
		m_StringValue = null;
	}

	/** An ASCII value. */
	public IFDEntry(int tag, String value)
	{
		m_Tag = tag;
		m_Type = TYPE_ASCII;
		m_Values = new long[0];
		m_StringValue = value;
	}

	public int getTag()
	{
		return m_Tag;
	}

	public int getType()
	{
		return m_Type;
	}

	/** Number of values as the TIFF count field gives it (characters plus the NUL for ASCII). */
	public int getCount()
	{
		if (m_Type == TYPE_ASCII) {
			// Adds one for the NUL terminator, so "abc" counts 4.
			return m_StringValue.length() + 1;
		}
		if (isRational()) {
			// Two slots make one rational, so a values array of length 4 counts 2.
			return m_Values.length / 2;
		}
		return m_Values.length;
	}

	public boolean isRational()
	{
		return m_Type == TYPE_RATIONAL || m_Type == TYPE_SRATIONAL;
	}

	/** Bytes of one value of the field type; 0 for an unknown type. */
	public static int getTypeSize(int type)
	{
		switch (type) {
		case TYPE_BYTE:
		case TYPE_ASCII:
		case TYPE_SBYTE:
		case TYPE_UNDEFINED:
			return 1;
		case TYPE_SHORT:
		case TYPE_SSHORT:
			return 2;
		case TYPE_LONG:
		case TYPE_SLONG:
		case TYPE_FLOAT:
			return 4;
		case TYPE_RATIONAL:
		case TYPE_SRATIONAL:
		case TYPE_DOUBLE:
			return 8;
		default:
			// An unknown type also makes getDataSize return 0.
			return 0;
		}
	}

	/** Bytes the values take in a file. */
	public int getDataSize()
	{
		// Three RATIONALs give 8 * 3 = 24 bytes; ASCII "abc" gives 1 * 4 = 4.
		return getTypeSize(m_Type) * getCount();
	}

	/** The first value (the numerator of a rational); 0 when there is none. */
	public long getValue()
	{
		return m_Values.length > 0 ? m_Values[0] : 0;
	}

	/** The raw values; for rationals numerator, denominator pairs. */
	public long[] getValues()
	{
		return m_Values.clone();
	}

	public long getRationalNumeratorValue()
	{
		return m_Values.length > 0 ? m_Values[0] : 0;
	}

	public long getRationalDenominatorValue()
	{
		// Slot 1 holds the first denominator; 0 when there are fewer than two values, which
		// getRationalValue turns into NaN.
		return m_Values.length > 1 ? m_Values[1] : 0;
	}

	/** The rational as a number; NaN for a zero denominator. */
	public double getRationalValue()
	{
		final long den = getRationalDenominatorValue();
		return den == 0 ? Double.NaN : (double) getRationalNumeratorValue() / den;
	}

	public String getStringValue()
	{
		return m_StringValue;
	}

	@Override
	public String toString()
	{
		if (m_Type == TYPE_ASCII) {
			return "Tag " + m_Tag + ": " + m_StringValue;
		}
		if (isRational()) {
			return "Tag " + m_Tag + ": " + getRationalNumeratorValue() + "/" + getRationalDenominatorValue();
		}
		final StringBuilder sb = new StringBuilder("Tag " + m_Tag + ":");

		// At most eight values are printed, and " ..." marks any beyond them.
		for (int i = 0; i < m_Values.length && i < 8; ++i) {
			sb.append(' ').append(m_Values[i]);
		}
		if (m_Values.length > 8) {
			sb.append(" ...");
		}
		return sb.toString();
	}
}
