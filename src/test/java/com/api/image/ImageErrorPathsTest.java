/*
 * Feeds the image code inputs it cannot use and checks how each path fails. Loading a file that is
 * not an image returns null. A compressed TIFF throws UnsupportedFileFormatException, and a frame
 * past the image's single channel has no buffer and cannot be read. A composite rejects a member
 * of a different size with InvalidFileFormatException, and saving where no file can be made throws
 * UnableToCreateFileException. _temp supplies the files and has them deleted when the JVM exits.
 */
package com.api.image;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.api.framework.geometry.Region5D;
import com.api.image.exception.InvalidFileFormatException;
import com.api.image.exception.UnableToCreateFileException;
import com.api.image.exception.UnsupportedFileFormatException;
import com.api.image.formats.CompositeImage;
import com.api.image.formats.ScannerImage;
import com.api.image.formats.TiffImage;
import com.api.image.formats.attributes.FiveDImageCompositeAttributes;
import com.api.image.formats.codecs.IDecoder;
import com.api.image.processing.readers.MemoryImageReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

/** What opening, reading, composing and saving images do when the data cannot be had. */
public class ImageErrorPathsTest
{
	private static File _temp(String suffix) throws Exception
	{
		// createTempFile makes a real, empty file; deleteOnExit removes it when the JVM ends, even
		// if the test fails.
		final File f = File.createTempFile("bad", suffix);
		f.deleteOnExit();
		return f;
	}

	@Test
	public void filesThatAreNoImageOpenAsNull() throws Exception
	{
		final File notTiff = _temp(".tif");
		// The name says TIFF but the bytes are plain text.
		Files.write(notTiff.toPath(), "not an image".getBytes("US-ASCII"));
		assertNull(ImageUtil.loadImageFromFile(notTiff.getPath(), null));
		// An empty file with an unknown extension, and below it a path that does not exist, must
		// both give null as well, not an exception.
		assertNull(ImageUtil.loadImageFromFile(_temp(".xyz").getPath(), null));
		assertNull(ImageUtil.loadImageFromFile(new File(notTiff.getParentFile(), "missing.tif").getPath(), null));
	}

	@Test(expected = UnsupportedFileFormatException.class)
	public void aCompressedTiffIsRefused() throws Exception
	{
		final File f = _temp(".tif");
		// next() throws NoSuchElementException if ImageIO has no TIFF writer.
		final ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		final ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// LZW compression is the only thing wrong with this file; otherwise it is a valid 4 x 4
		// grey image.
		param.setCompressionType("LZW");
		// Closing the stream before reading makes sure the file is complete on disk.
		try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
			writer.setOutput(out);
			writer.write(null, new IIOImage(new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_GRAY), null, null), param);
		}
		final TiffImage image = new TiffImage();
		// The expected exception may come from this call or from readMetaData; the test only
		// requires that one of them throws it.
		image.initializeDecoder(IDecoder.DECODER_TYPE.URI_DECODER, f.getPath());
		image.readMetaData();
	}

	@Test
	public void aFrameOutsideTheImageHasNoBuffer() throws Exception
	{
		// One channel at four bytes' type, as elsewhere, so only channel index 0 exists.
		final ScannerImage image = new ScannerImage(4, 4, 1, 1, 1, 4);
		assertNull(((MemoryImageReader) image.getDataReaderObject()).getDataBuffer(1, 0, 0));
	}

	@Test
	public void aFrameOutsideTheImageIsNotRead() throws Exception
	{
		final ScannerImage image = new ScannerImage(4, 4, 1, 1, 1, 4);
		// The 32-byte buffer is large enough for 4 x 4 pixels at two bytes each, so the false
		// comes from the out-of-range frame, not from the buffer size.
		assertFalse(image.getDataAtDomain(new Region5D(1, 0, 0, 0, 3), new byte[32]));
	}

	@Test
	public void aCompositeRefusesAnImageOfAnotherSize() throws Exception
	{
		final CompositeImage composite = new CompositeImage();
		// The first image fixes the size the composite accepts.
		composite.addImage(new ScannerImage(4, 4, 1, 1, 1, 4), new FiveDImageCompositeAttributes(null, 0, 0, 0), true, true);
		try {
			// 8 x 4 differs only in width; reaching fail() would mean the add was accepted.
			composite.addImage(new ScannerImage(8, 4, 1, 1, 1, 4), new FiveDImageCompositeAttributes(null, 1, 0, 0), true, true);
			fail("added an image of another size");
		} catch (InvalidFileFormatException expected) {
		}
	}

	@Test(expected = UnableToCreateFileException.class)
	public void savingWhereNoFileCanBeMadeThrows() throws Exception
	{
		final ScannerImage image = new ScannerImage(4, 4, 1, 1, 1, 4);
		// The parent of "sub" is the temporary file itself, a regular file, so no directory and no
		// file can be made under it.
		new TiffImage().save5DImage(image, null, new File(_temp(".tif"), "sub/x.tif").getPath(), null);
	}
}
