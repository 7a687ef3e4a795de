/*
 * Walks the text once, copying tags unchanged and counting only visible characters on the current
 * line.
 */
package com.api.applications.boxer.utils;

/**
 * Wraps long HTML tool tips.
 */
public class ToolTipHelper
{
	private ToolTipHelper()
	{
	}

	/**
	 * Inserts a "&lt;BR&gt;" at the last space before a line's visible text grows beyond
	 * maxLineLength characters. Tags do not count as visible text, and a "&lt;BR&gt;" already in
	 * the text starts a new line. A word longer than a line is not split.
	 */
	public static String autoBreakText(String text, int maxLineLength)
	{
		if (text == null || maxLineLength <= 0)
			return text;
		StringBuilder out = new StringBuilder();
		int lineLength = 0;
		int lastSpace = -1;
		int i = 0;
		while (i < text.length())
		{
			char c = text.charAt(i);
			if (c == '<')
			{
				// A '<' with no closing '>' copies the rest of the text as one tag.
				int end = text.indexOf('>', i);
				if (end < 0)
					end = text.length() - 1;
				String tag = text.substring(i, end + 1);
				out.append(tag);
				if (tag.equalsIgnoreCase("<BR>"))
				{
					lineLength = 0;
					lastSpace = -1;
				}
				i = end + 1;
				continue;
			}
			if (c == ' ')
				lastSpace = out.length();
			out.append(c);
			lineLength++;
			if (lineLength > maxLineLength && lastSpace >= 0)
			{
				out.replace(lastSpace, lastSpace + 1, "<BR>");
				// With a limit of 10, "aaaa bbbbbb" becomes "aaaa<BR>bbbbbb", and the new line
				// starts at length 6.
				lineLength = out.length() - (lastSpace + 4);
				lastSpace = -1;
			}
			i++;
		}
		return out.toString();
	}
}
