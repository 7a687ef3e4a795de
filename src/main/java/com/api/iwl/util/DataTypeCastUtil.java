/*
 * Converts float pixel values to unsigned 16-bit data held in Java's signed short.
 */
package com.api.iwl.util;

/**
 * Casts between pixel data types.
 */
public class DataTypeCastUtil
{
	/**
	 * Rounds the value to the nearest unsigned 16-bit value, clamped to 0..65535, and returns its
	 * bits as a short. NaN gives 0.
	 */
	public static short floatToUShort(float value)
	{
		if (Float.isNaN(value) || value <= 0.0f)
		{
			return 0;
		}
		// 65535 and above give all sixteen bits set, which reads as -1 when the short is used as a
		// signed value.
		if (value >= 65535.0f)
		{
			return (short) 0xFFFF;
		}
		return (short) Math.round(value);
	}
}
