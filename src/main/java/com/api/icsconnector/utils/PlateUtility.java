/*
 * Turns 0-based well indices into text labels. Rows use letters in bijective base 26, and columns
 * use 1-based numbers padded to two digits, so column 99 becomes "100".
 */
package com.api.icsconnector.utils;

/**
 * Row and column labels of plate wells: rows A..Z, then AA, AB, ...; columns 01, 02, ... (indices
 * are 0-based). A row label and a column label together make the well id ("A01") that the image
 * stacks and control maps use.
 */
public class PlateUtility
{
	private PlateUtility()
	{
	}

	public static String getPlateRowLabel(int row)
	{
		StringBuilder sb = new StringBuilder();
		int r = row;
		do
		{
			sb.insert(0, (char) ('A' + r % 26));
			// The -1 is what makes the letters run on after Z: row 26 gives 'A' with r = 0, then
			// another 'A', so "AA"; row 25 gives 'Z', then r = -1 ends the loop.
			r = r / 26 - 1;
		}
		while (r >= 0);
		return sb.toString();
	}

	public static String getPlateColumnLabel(int column)
	{
		return String.format("%02d", column + 1);
	}
}
