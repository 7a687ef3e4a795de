package com.api.scripting;

/**
 * One image plane as analysis scripts see it. The raw data arrays are indexed [column][row].
 */
public interface IJyImage
{
	public int getColumns();

	public int getRows();

	public float[][] getRawData();

	public int[][] getRawDataInt();

	public short[][] getRawDataShort();

	public double getMinimum();

	public double getMaximum();

	public double getMean();

	/**
	 * Prints the image to the command history, indented by the given number of levels.
	 */
	public void print(int indent);
}
