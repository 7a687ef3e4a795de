/*
 * Gives scripts the size of an image and its pixels as int or short arrays, first index column,
 * second row.
 */
package com.api.scripting;

/**
 * One image plane as analysis scripts see it. The raw data arrays are indexed [column][row].
 */
public interface IJyImage
{
	public int getColumns();

	public int getRows();

	public int[][] getRawDataInt();

	public short[][] getRawDataShort();
}
