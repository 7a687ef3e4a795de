/*
 * Stand-in for the Java Advanced Imaging (JAI) class of this name, which no registry serves:
 * the result of JAI.create, an image already computed.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

/**
 * Holds a finished image, unlike JAI's lazily rendered operation chain.
 */
public class RenderedOp extends PlanarImage
{
	RenderedOp(BufferedImage image)
	{
		super(image);
	}
}
