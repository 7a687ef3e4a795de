/*
 * Holds settings of the DeltaVision format: how deconvolution files are assembled and where the
 * header titles lie.
 */
package com.api.image.formats;

/**
 * Constants of the DeltaVision file format.
 */
public interface DeltaVisionConstants
{
	/** How DeltaVision files for deconvolution are built from acquired planes. */
	public enum DeltaVisionWriteStrategy
	{
		/** The planes are saved as TIFF files first and combined into the DV file afterwards. */
		USE_TEMP_TIFF_FILES,
		/** The planes are inserted into the DV file as they arrive. */
		INSERT_INTO_DV_FILE
	}

	/**
	 * The strategy used by default: planes go through temporary TIFF files first.
	 */
	public static final DeltaVisionWriteStrategy DV_WRITE_STRATEGY = DeltaVisionWriteStrategy.USE_TEMP_TIFF_FILES;

	/** Byte offsets of the four 80 character titles in the 1024 byte header. */
	public static final int[] TITLE_OFFSETS = new int[] { 224, 304, 384, 464 };
}
