/*
 * Stand-in for the JAI codec factory of this name, which no registry serves. The "tiff"
 * encoder writes through the JDK's javax.imageio TIFF writer, with Deflate when asked.
 */
package com.sun.media.jai.codec;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public final class ImageCodec
{
	private ImageCodec()
	{
	}

	public static ImageEncoder createImageEncoder(String name, final OutputStream stream, final TIFFEncodeParam param)
	{
		// Only "tiff" is accepted and other names throw, where JAI's factory has more codecs and
		// returns null for an unknown name.
		if (!"tiff".equalsIgnoreCase(name))
			throw new IllegalArgumentException("Unsupported codec: " + name);
		return new ImageEncoder()
		{
			@Override
			public void encode(Raster raster, ColorModel colorModel) throws IOException
			{
				writeTiff(stream, raster, colorModel, param);
			}
		};
	}

	private static void writeTiff(OutputStream stream, Raster raster, ColorModel colorModel, TIFFEncodeParam param)
		throws IOException
	{
		WritableRaster writable = raster instanceof WritableRaster && raster.getMinX() == 0 && raster.getMinY() == 0
			? (WritableRaster) raster
			: raster.createCompatibleWritableRaster(raster.getWidth(), raster.getHeight());
		if (writable != raster)
			writable.setRect(-raster.getMinX(), -raster.getMinY(), raster);
		BufferedImage image = new BufferedImage(colorModel, writable, colorModel.isAlphaPremultiplied(), new Hashtable<>());
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("tiff");
		if (!writers.hasNext())
			throw new IOException("No TIFF writer");
		ImageWriter writer = writers.next();
		ImageWriteParam writeParam = writer.getDefaultWriteParam();
		// Only Deflate is honoured; any other compression value gets the JDK writer's default
		// compression.
		if (param != null && param.getCompression() == TIFFEncodeParam.COMPRESSION_DEFLATE)
		{
			writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			writeParam.setCompressionType("Deflate");
		}
		try (ImageOutputStream out = ImageIO.createImageOutputStream(stream))
		{
			writer.setOutput(out);
			writer.write(null, new IIOImage(image, null, null), writeParam);
		}
		finally
		{
			writer.dispose();
		}
	}
}
