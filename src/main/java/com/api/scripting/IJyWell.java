/*
 * Gives only the well id, the same string IJyImageStack.getImages takes.
 */
package com.api.scripting;

/**
 * A scanned well, identified as in the image stack, for example "B3" for row 2, column 3.
 */
public interface IJyWell
{
	public String getWellId();
}
