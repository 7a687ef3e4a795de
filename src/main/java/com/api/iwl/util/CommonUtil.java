/*
 * Static helpers with no shared state: splitting a delimited response into tokens, formatting a
 * float with a fallback, and making a folder with its parents.
 */
package com.api.iwl.util;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.text.NumberFormatter;

/**
 * Small text and folder helpers.
 */
public class CommonUtil
{
	/**
	 * Splits the response at any of the delimiter characters, dropping empty tokens: "!!1502,2,bad
	 * ini" with "!," gives "1502", "2" and "bad ini". Returns null for a null response.
	 */
	public static String[] getResponseTokens(String response, String delimiters)
	{
		if (response == null)
		{
			return null;
		}
		// Each character of delimiters is a separator on its own, so ",," between two values gives
		// no empty token.
		StringTokenizer st = new StringTokenizer(response, delimiters);
		ArrayList<String> tokens = new ArrayList<String>();
		while (st.hasMoreTokens())
		{
			tokens.add(st.nextToken());
		}
		return tokens.toArray(new String[tokens.size()]);
	}

	/**
	 * The value as the formatter writes it, or as plain text when the formatter cannot write it.
	 */
	public static String getRequiredFloatFormatString(float value, NumberFormatter formatter)
	{
		try
		{
			// valueToString throws ParseException when the formatter cannot render the value,
			// which sends control to the plain String.valueOf fallback.
			return formatter.valueToString(value);
		}
		catch (ParseException e)
		{
			return String.valueOf(value);
		}
	}

	/**
	 * Creates the folder and its missing parents. Returns true when the folder exists afterwards.
	 */
	public static boolean createFolder(File folder)
	{
		// isDirectory is checked first because mkdirs returns false for a folder that already
		// exists; checking it this way makes an existing folder count as success.
		return folder.isDirectory() || folder.mkdirs();
	}
}
