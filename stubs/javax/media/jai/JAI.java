/*
 * Stand-in for the Java Advanced Imaging (JAI) operation registry, which no registry serves.
 * Only the two operations the application runs: "crop" (x, y, width and height as floats)
 * and "encode" (writes an image to a stream in a javax.imageio format such as "JPEG").
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

public final class JAI
{
	private JAI()
	{
	}

	public static RenderedOp create(String opName, ParameterBlock params)
	{
		// Only "crop" is handled and other names throw; JAI runs any registered operation.
		if (!"crop".equalsIgnoreCase(opName))
			throw new IllegalArgumentException("Unsupported operation: " + opName);
		BufferedImage src = PlanarImage.toBufferedImage((RenderedImage) params.getSource(0));
		int x = Math.round(params.getFloatParameter(0));
		int y = Math.round(params.getFloatParameter(1));
		int w = Math.round(params.getFloatParameter(2));
		int h = Math.round(params.getFloatParameter(3));
		if (x < 0 || y < 0 || w <= 0 || h <= 0 || x + w > src.getWidth() || y + h > src.getHeight())
			throw new IllegalArgumentException("Crop region outside the image: " + x + "," + y + " " + w + "x" + h);
		return new RenderedOp(src.getSubimage(x, y, w, h));
	}

	public static RenderedOp create(String opName, RenderedImage image, Object stream, Object format, Object param)
	{
		// Only "encode" is handled, and the param argument is ignored, unlike JAI's encode, which
		// passes it to its codec.
		if (!"encode".equalsIgnoreCase(opName))
			throw new IllegalArgumentException("Unsupported operation: " + opName);
		BufferedImage img = PlanarImage.toBufferedImage(image);
		String name = String.valueOf(format);
		if (name.equalsIgnoreCase("JPEG") && img.getColorModel().hasAlpha())
		{
			// The JPEG writer takes no alpha channel: draw onto an opaque copy.
			BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
			rgb.createGraphics().drawImage(img, 0, 0, null);
			img = rgb;
		}
		try
		{
			if (!ImageIO.write(img, name, (OutputStream) stream))
				throw new IllegalArgumentException("No writer for format " + name);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return new RenderedOp(img);
	}
}
