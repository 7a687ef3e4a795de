/*
 * Writes small ScannerImages to TIFF through TiffImage and reads them back with
 * ImageUtil.loadImageFromFile. It covers a two-byte monochrome image with an extra tag, channel
 * statistics carried in private tags 65400 to 65402, and a three-channel image saved as RGB. It
 * also covers two Z-plane files opened as one multi-file TIFF and saved as a single
 * DeltaVisionImage. Every pixel check must allow for the vertical flip between the scanner image,
 * which is bottom row first, and the file, which is top row first.
 */
package com.api.image.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.image.FiveDImage;
import com.api.image.FiveDImageConstants;
import com.api.image.ImageUtil;
import com.api.image.formats.attributes.TiffFileAttributesModel;
import com.api.image.formats.codecs.IDecoder;
import com.api.image.formats.tiff.IFDEntry;
import com.api.image.processing.readers.MemoryImageReader;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The TIFF files of acquisition (saved as ImageProcessingUtil does) and of RGB save-as, read back as the viewers read them. */
public class TiffImageTest
{
	private static File _tempTiff() throws Exception
	{
		// The file is removed when the JVM exits.
		final File f = File.createTempFile("tiff", ".tif");
		f.deleteOnExit();
		return f;
	}

	@Test
	public void acquiredSixteenBitTiffKeepsSizeDepthPixelsAndTags() throws Exception
	{
		// Values 4000 * i for i = 0..14 reach 56000, above Short.MAX_VALUE, so the short cast
		// wraps and only readUShort gives them back unchanged.
		final ScannerImage src = new ScannerImage(5, 3, 1, 1, 1, 4);
		final byte[] data = ((MemoryImageReader) src.getDataReaderObject()).getDataBuffer(0, 0, 0);
		for (int i = 0; i < 15; ++i) {
			src.getByteArrayIOObject().writeShort((short) (4000 * i), i * 2, data);
		}
		final File f = _tempTiff();
		final TiffImage tiff = new TiffImage();
		// copy takes the size and type from src; the pixel data is passed to save5DImage
		// separately.
		tiff.copy(src);
		// Tag 282 is the TIFF XResolution tag and type 5 is RATIONAL, here 15384 / 1; the
		// read-back below expects 15384.
		tiff.addTagEntry(new IFDEntry(282, 5, 15384, 1L));
		final TiffFileAttributesModel attributes = new TiffFileAttributesModel();
		// Pixel type 4 matches the source's type, and the read-back expects the same value from
		// getDestinationDataType.
		attributes.setTransformPixelType(4);
		attributes.setPhotometricInterpretation(FiveDImageConstants.ImagePhotometricInterp.PHOTOMETRIC_INTERP_MONOCHROME);
		tiff.save5DImage(src, null, f.getPath(), attributes);

		final TiffImage back = (TiffImage) ImageUtil.loadImageFromFile(f.getPath(), null);
		assertEquals(5, back.getImageWidth());
		assertEquals(3, back.getImageHeight());
		assertEquals(4, back.getDestinationDataType());
		assertEquals(15384, back.findTag(282, back.getTiffFrame(0, 0, 0).getIFDArray()).getValue());
		final byte[] read = back.getFrameData(0, 0, 0);
		for (int i = 0; i < 15; ++i) {
			// the scanner image is stored bottom row first, the TIFF top row first
			final int row = 2 - i / 5;
			assertEquals(4000 * i, back.getByteArrayIOObject().readUShort((row * 5 + i % 5) * 2, read));
		}
	}

	@Test
	public void aProjectionTakesItsIntensitiesFromItsTags() throws Exception
	{
		final ScannerImage src = new ScannerImage(2, 2, 1, 1, 1, 4);
		final File f = _tempTiff();
		final TiffImage tiff = TiffImage.copy5DImage(src, null);
		// The three private tags are typed SHORT, LONG and RATIONAL; the RATIONAL 1001 / 2 must
		// read back as a mean of 500.5.
		tiff.addTagEntry(new IFDEntry(65400, IFDEntry.TYPE_SHORT, (short) 12));
		tiff.addTagEntry(new IFDEntry(65401, IFDEntry.TYPE_LONG, 3000));
		tiff.addTagEntry(new IFDEntry(65402, IFDEntry.TYPE_RATIONAL, 1001, 2L));
		// No attributes are passed, so the save uses its own defaults.
		tiff.save5DImage(src, null, f.getPath(), null);

		final FiveDImage back = ImageUtil.loadImageFromFile(f.getPath(), null);
		assertEquals(12f, back.getChannelMinInten(0), 0f);
		assertEquals(3000f, back.getChannelMaxInten(0), 0f);
		assertEquals(500.5f, back.getChannelMeanInten(0), 0f);
	}

	@Test
	public void rgbTiffHoldsTheFirstThreeChannelsAsColours() throws Exception
	{
		// A 2 x 2 image with three channels of pixel type 2, one byte per pixel.
		final ScannerImage src = new ScannerImage(2, 2, 1, 3, 1, 2);
		for (int c = 0; c < 3; ++c) {
			final byte[] data = ((MemoryImageReader) src.getDataReaderObject()).getDataBuffer(c, 0, 0);
			for (int i = 0; i < 4; ++i) {
				// Channel c holds 10c + i, so channel 2 holds 20..23 and no two channels share a
				// value.
				data[i] = (byte) (10 * c + i);
			}
		}
		final File f = _tempTiff();
		final TiffFileAttributesModel attributes = new TiffFileAttributesModel();
		attributes.setTransformPixelType(2);
		attributes.setPhotometricInterpretation(FiveDImageConstants.ImagePhotometricInterp.PHOTOMETRIC_INTERP_RGB);
		TiffImage.copy5DImage(src, null).save5DImage(src, null, f.getPath(), attributes);

		final TiffImage back = (TiffImage) ImageUtil.loadImageFromFile(f.getPath(), null);
		// The three RGB samples come back as three separate channels.
		assertEquals(3, back.getNumChannels());
		assertEquals(2, back.getDestinationDataType());
		assertTrue(back.getTiffFrame(0, 0, 0).isRGB());
		for (int c = 0; c < 3; ++c) {
			final byte[] read = back.getFrameData(c, 0, 0);
			// source row 0 is the bottom row, read row 0 the top row
			assertEquals(10 * c + 2, read[0]);
			// Read index 3, bottom right in the file, is source index 1: row 0, column 1.
			assertEquals(10 * c + 1, read[3]);
		}
	}

	@Test
	public void zPlaneTiffsOfA3DScanBecomeOneDeltaVisionImage() throws Exception
	{
		final File dir = Files.createTempDirectory("scan3d").toFile();
		for (int z = 0; z < 2; ++z) {
			final ScannerImage plane = new ScannerImage(3, 2, 1, 1, 1, 4);
			final byte[] data = ((MemoryImageReader) plane.getDataReaderObject()).getDataBuffer(0, 0, 0);
			for (int i = 0; i < 6; ++i) {
				// Plane z holds 100z + i, so its first pixel, 0 or 100, tells the planes apart.
				plane.getByteArrayIOObject().writeShort((short) (100 * z + i), i * 2, data);
			}
			// Only well_z0.tif is opened below, so the second plane can only reach the image
			// through multi-file support; the assertion of two Z sections checks exactly that.
			TiffImage.copy5DImage(plane, null).save5DImage(plane, null, new File(dir, "well_z" + z + ".tif").getPath(), null);
		}
		// as AcquisitionSessionManager combines the planes of a 3D scan
		final TiffImage tiff = new TiffImage();
		// Multi-file support is switched on before the decoder is made and the metadata read, in
		// the order the production code follows.
		tiff.setMultiFileImagesSupported(true);
		tiff.initializeDecoder(IDecoder.DECODER_TYPE.URI_DECODER, new File(dir, "well_z0.tif").getPath());
		tiff.readMetaData();
		final DeltaVisionImage dv = new DeltaVisionImage();
		dv.copy(tiff);
		// Type 4 keeps the two-byte pixels in the DeltaVisionImage.
		dv.setDestinationDataType(4);
		dv.setFrameSequenceOrdering(FiveDImage.FRAME_SEQUENCE_ORDERING.CZT_ORDERING);
		final File dvFile = new File(dir, "well.dv");
		// The TIFF is the data source, so its two planes are copied into the file.
		dv.save5DImage(tiff, null, dvFile.getPath(), null);

		final FiveDImage back = ImageUtil.loadImageFromFile(dvFile.getPath(), null);
		assertEquals(2, back.getNumZSections());
		assertEquals(3, back.getImageWidth());
		for (int z = 0; z < 2; ++z) {
			final byte[] read = back.getFrameData(0, z, 0);
			// The file may store rows either way, so the test asks the image and picks row 0 or
			// row 1 of the 3 x 2 plane; the byte offset is row * 3 pixels * 2 bytes.
			final int stored = back.isImageInvertedAlongY() ? 0 : 1;
			// pixel 0 of the scanner plane lies in its bottom row
			assertEquals(100 * z, back.getByteArrayIOObject().readUShort(stored * 3 * 2, read));
		}
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}
}
