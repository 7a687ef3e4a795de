/*
 * Stand-in for the JAI codec interface of this name, which no registry serves.
 */
package com.sun.media.jai.codec;

import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.io.IOException;

public interface ImageEncoder
{
	/**
	 * JAI's interface also has encode(RenderedImage) and parameter getters; this stub has only
	 * this method.
	 */
	void encode(Raster raster, ColorModel colorModel) throws IOException;
}
