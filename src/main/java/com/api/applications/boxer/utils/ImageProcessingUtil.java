/*
 * Saves scanner images as monochrome TIFF files with resolution metadata, and copies an image into
 * an in-memory buffer. Both save methods copy the source into a TiffImage, add resolution tags
 * through _addResolutionTags, and write with the same attribute model before closing the
 * TiffImage. The flat field variant adds custom tags between those steps.
 */
package com.api.applications.boxer.utils;

import com.api.framework.applications.BaseApplication;
import com.api.framework.geometry.Region5D;
import com.api.icsconnector.hardware.ICScanner;
import com.api.image.FiveDImage;
import com.api.image.FiveDImageConstants;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.formats.ScannerImage;
import com.api.image.formats.TiffImage;
import com.api.image.formats.attributes.TiffFileAttributesModel;
import com.api.image.formats.tiff.IFDEntry;
import com.api.image.processing.readers.MemoryImageReader;

public class ImageProcessingUtil
{
	private ImageProcessingUtil()
	{
	}

	/**
	 * Does nothing when tiffImage is null, so no file is created.
	 */
	public static void saveTiffImage(String filePath, ScannerImage tiffImage, double microns_per_pixel_x, double microns_per_pixel_y) throws Exception
	{
		if (tiffImage != null)
		{
			TiffImage currentImage = new TiffImage();
			currentImage.copy(tiffImage);

			_addResolutionTags(currentImage, microns_per_pixel_x, microns_per_pixel_y);

			TiffFileAttributesModel polTest = new TiffFileAttributesModel();
			polTest.setTransformPixelType(4);
			polTest.setPhotometricInterpretation(FiveDImageConstants.ImagePhotometricInterp.PHOTOMETRIC_INTERP_MONOCHROME);
			currentImage.save5DImage(tiffImage, null, filePath, polTest);
			currentImage.close();
		}
	}

	/**
	 * Rationals keep fractions by scaling and rounding. For example, offsetMicrons 2.5 becomes
	 * 2500000/1000000, and a thickness of 0.17 becomes (int)(170.0 + 0.5) = 170 over 1000. The
	 * confocal cc tag is written only when the application also reports confocal.
	 */
	public static void saveFFCTiffImage(String filePath, ScannerImage tiffImage, double microns_per_pixel_x, double microns_per_pixel_y,
			boolean isConfocalMode, float offsetMicrons, float offsetCC, float SamplePlateThickness, int numFrames, int settleTime_us) throws Exception
	{
		if (tiffImage != null)
		{
			TiffImage currentImage = new TiffImage();
			currentImage.copy(tiffImage);

			_addResolutionTags(currentImage, microns_per_pixel_x, microns_per_pixel_y);

			// Add custom flat field correction tags (0xff80: mode, camera (0) or confocal (1))
			if (isConfocalMode)
			{
				// short, confocal
				currentImage.addTagEntry(new IFDEntry(0xff80, 3, (short)1));
				// rational, microns
				currentImage.addTagEntry(new IFDEntry(0xff81, 5, (int)(offsetMicrons * 1000000.0 + 0.5), 1000000L));
				// rational, cc
				if (BaseApplication.getInstance().isConfocal())
					currentImage.addTagEntry(new IFDEntry(0xff82, 5, (int)(offsetCC * 10.0 + 0.5), 10L));
			}
			else
			{
				// short, camera
				currentImage.addTagEntry(new IFDEntry(0xff80, 3, (short)0));	
				// rational
				currentImage.addTagEntry(new IFDEntry(0xff83, 5, (int)(SamplePlateThickness * 1000.0 + 0.5), 1000L));	
				// signed long
				currentImage.addTagEntry(new IFDEntry(0xff84, 9, numFrames));	
				// signed long
				currentImage.addTagEntry(new IFDEntry(0xff85, 9, settleTime_us));	
			}
			
			TiffFileAttributesModel polTest = new TiffFileAttributesModel();
			polTest.setTransformPixelType(4);
			polTest.setPhotometricInterpretation(FiveDImageConstants.ImagePhotometricInterp.PHOTOMETRIC_INTERP_MONOCHROME);
			currentImage.save5DImage(tiffImage, null, filePath, polTest);
			currentImage.close();
		}
	}


	
	/**
	 * Returns null if allocation fails, after printing the stack trace; other exceptions
	 * propagate. The buffer size is fixed whatever the source image's size.
	 */
	public static ScannerImage cacheImage(FiveDImage image)
	{
		ScannerImage newImage = null;

		try
		{
			// Allocate an in-memory 2560 x 2160 x 1 x 1 x 1 image
			newImage = new ScannerImage(2560, 2160, 1, 1, 1, 4);
			newImage.setChannelMaxInten(0, ICScanner.getSharedInstance().getCamera().getMaxDigitalValue());
			newImage.copy(image);

			// Fills the first plane's byte buffer directly from the source, over rows 0 to height
			// - 1.
			MemoryImageReader mDR = (MemoryImageReader)newImage.getDataReaderObject();
			byte[] data = mDR.getDataBuffer(0, 0, 0);
			Region5D bounds = new Region5D(0, 0, 0, 0, image.getImageHeight() - 1);

			image.getDataAtDomain(bounds, null, 0, data);
		}
		catch (FailedToAllocateMemoryException e)
		{
			e.printStackTrace();
		}

		return newImage;
	}

	/**
	 * Converts microns per pixel into pixels per centimetre as 10000 / resolution, truncated to an
	 * int. For example, 0.65 µm gives 15384. A non-positive X value yields 1, and a non-positive Y
	 * value copies the X result.
	 */
	private static void _addResolutionTags(TiffImage currentImage, double xResolution, double yResolution)
	{
		int xRes, yRes;

		xRes = 1;

		if (xResolution > 0.0)
			xRes = (int)(10000.0 / xResolution);
		// XResolution
		currentImage.addTagEntry(new IFDEntry(282, 5, xRes, 1L));

		// Y falls back to the X value when no Y resolution is given
		yRes = xRes;
		// The Y tag must follow X, because yRes starts from the already computed xRes.
		if (yResolution > 0.0)
			yRes = (int)(10000.0 / yResolution);
		// YResolution
		currentImage.addTagEntry(new IFDEntry(283, 5, yRes, 1L));

		// ResolutionUnit: centimeter
		currentImage.addTagEntry(new IFDEntry(296, 3, (short)3));
		// MinSampleValue
		currentImage.addTagEntry(new IFDEntry(280, 3, (short)0));
		// MaxSampleValue
		currentImage.addTagEntry(new IFDEntry(281, 3, (short)-1));
	}

}
