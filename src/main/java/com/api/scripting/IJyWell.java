package com.api.scripting;

/**
 * A scanned well, identified as in the image stack, for example "B3" for row 2, column 3.
 */
public interface IJyWell
{
	public String getWellId();

	/**
	 * 1-based row number.
	 */
	public int getRow();

	/**
	 * 1-based column number.
	 */
	public int getColumn();
}
