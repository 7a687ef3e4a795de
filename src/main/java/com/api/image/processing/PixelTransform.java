/*
 * Converts single pixel values between the numbered data types when an image is written.
 * getTypeMin and getTypeMax give each type's bounds, and transform uses them twice: first to
 * rescale the value when asked, then to round it and clamp it into the new type. A type whose
 * maximum is NaN, or whose byte size is 0, is passed through unbounded.
 */
package com.api.image.processing;

import com.api.image.FiveDImage;

/**
 * Conversion of pixel values from one data type to another when an image is written.
 */
public class PixelTransform
{
	public enum TransformMethod
	{
		/** Values are kept, rounded and clamped to the range of the new type. */
		TRANSFORM_METHOD_NONE,
		/** Values are rescaled from the full range of the old type to the full range of the new one. */
		TRANSFORM_METHOD_DATATYPE
	}

	/**
	 * Only static methods; no instances.
	 */
	private PixelTransform()
	{
	}

	/** Lowest value of a data type; 0 for float and unknown types, which are not bounded here. */
	public static double getTypeMin(int dataType)
	{
		switch (dataType) {
		case 1:
			return Byte.MIN_VALUE;
		case 3:
			return Short.MIN_VALUE;
		case 5:
			return Integer.MIN_VALUE;
		default:
			return 0;
		}
	}

	/** Highest value of a data type; NaN for float and unknown types. */
	public static double getTypeMax(int dataType)
	{
		switch (dataType) {
		case 1:
			return Byte.MAX_VALUE;
		case 2:
			return 255;
		case 3:
			return Short.MAX_VALUE;
		case 4:
			return 65535;
		case 5:
			return Integer.MAX_VALUE;
		case 6:
			return 4294967295.0;
		default:
			return Double.NaN;
		}
	}

	/**
	 * Converts value of srcType into dstType by method. Float destinations take the value (or its
	 * rescaled value) as is; integer destinations are rounded and clamped.
	 */
	public static double transform(double value, int srcType, int dstType, TransformMethod method)
	{
		double v = value;

		// Rescales linearly only when both types are bounded: 65535 of type 4 into type 2 gives
		// 255, and 32768 gives about 127.5, which the rounding below makes 128.
		if (method == TransformMethod.TRANSFORM_METHOD_DATATYPE && srcType != dstType) {
			final double srcMin = getTypeMin(srcType);
			final double srcMax = getTypeMax(srcType);
			final double dstMin = getTypeMin(dstType);
			final double dstMax = getTypeMax(dstType);

			if (!Double.isNaN(srcMax) && !Double.isNaN(dstMax)) {
				v = dstMin + (value - srcMin) * (dstMax - dstMin) / (srcMax - srcMin);
			}
		}
		final double max = getTypeMax(dstType);

		if (Double.isNaN(max) || FiveDImage.getDataTypeByteSize(dstType) == 0) {
			return v;
		}
		// Math.rint rounds halves to the even neighbour, so 2.5 becomes 2; with no rescale, 300.6
		// into type 2 becomes 301 and is then clamped to 255.
		v = Math.rint(v);
		return Math.max(getTypeMin(dstType), Math.min(max, v));
	}
}
