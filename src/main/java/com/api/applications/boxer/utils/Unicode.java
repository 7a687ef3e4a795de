/*
 * Turns a name into one a file name can hold by writing each unfit character as a numeric
 * reference, and turns such references back into characters. encode and containsIllegalCharacters
 * share one test, _isIllegal. So containsIllegalCharacters(name) is true exactly when encode(name)
 * would change the name. decode reads only references made of decimal digits, which is the form
 * encode writes. A null name gives false from the check and null from both conversions.
 */
package com.api.applications.boxer.utils;

import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Encodes the characters of a name that a file name cannot hold as numeric character references
 * ("&amp;#NN;"), and decodes them again. Illegal are the characters that a Windows file name
 * cannot hold (\ / : * ? " &lt; &gt; |), control characters and, unless asked otherwise, every
 * character outside ASCII.
 */
public class Unicode
{
	/**
	 * Looked up with indexOf(int), which takes a whole code point, so no character outside this
	 * set can match it.
	 */
	private static final String ILLEGAL_FILE_NAME_CHARACTERS = "\\/:*?\"<>|";
	/**
	 * Group 1 captures decimal digits only, so a hexadecimal form such as "&#x3A;" is left as
	 * written by decode.
	 */
	private static final Pattern REFERENCE = Pattern.compile("&#(\\d+);");

	private Unicode()
	{
	}

	/**
	 * The control range and DEL (0x7f) are always illegal. For example, 'A' (0x41) is legal, while
	 * 'é' (0xE9) is illegal only when nonAsciiIllegal is true.
	 */
	private static boolean _isIllegal(int codePoint, boolean nonAsciiIllegal)
	{
		return codePoint < 0x20 || codePoint == 0x7f || ILLEGAL_FILE_NAME_CHARACTERS.indexOf(codePoint) >= 0
				|| (nonAsciiIllegal && codePoint > 0x7f);
	}

	/**
	 * True when the name holds a character that encode would replace.
	 */
	public static boolean containsIllegalCharacters(String name)
	{
		// A null name gives false. anyMatch stops at the first illegal code point.
		return name != null && name.codePoints().anyMatch(new IntPredicate()
		{
			@Override
			public boolean test(int c)
			{
				return _isIllegal(c, true);
			}
		});
	}

	/**
	 * Replaces each illegal character, including those outside ASCII, with its numeric reference:
	 * "a:b" gives "a&amp;#58;b".
	 */
	public static String encode(String name)
	{
		return encode(name, true);
	}

	/**
	 * Replaces each illegal character with its numeric reference; characters outside ASCII are
	 * replaced only when encodeNonAscii is true. A null name gives null.
	 */
	public static String encode(String name, final boolean encodeNonAscii)
	{
		if (name == null)
			return null;
		final StringBuilder sb = new StringBuilder();
		// Iterates by code point, so a character outside the Basic Multilingual Plane gets one
		// reference and not two surrogate halves: U+1F600 becomes "&#128512;".
		name.codePoints().forEach(new IntConsumer()
		{
			@Override
			public void accept(int c)
			{
				if (_isIllegal(c, encodeNonAscii))
					sb.append("&#").append(c).append(';');
				else
					sb.appendCodePoint(c);
			}
		});
		return sb.toString();
	}

	/**
	 * Replaces each numeric reference with its character; the reverse of encode. A null text gives
	 * null.
	 */
	public static String decode(String text)
	{
		if (text == null)
			return null;
		Matcher m = REFERENCE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			String replacement;
			try
			{
				// Too many digits for an int make parseInt throw NumberFormatException, and a
				// value above 0x10FFFF makes toChars throw IllegalArgumentException. Both are
				// IllegalArgumentExceptions, so both land in the catch below.
				replacement = new String(Character.toChars(Integer.parseInt(m.group(1))));
			}
			catch (IllegalArgumentException e)
			{
				// not a valid code point: kept as written
				replacement = m.group();
			}
			// quoteReplacement is needed because a decoded character can be special to
			// appendReplacement. Decoding "&#36;" gives "$", which would otherwise be read as a
			// group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		// Copies the text after the last reference. When there is no reference at all, this copies
		// the whole text unchanged.
		m.appendTail(sb);
		return sb.toString();
	}
}
