/*
 * Stand-in for the Java Advanced Imaging (JAI) class of this name, which no registry serves.
 * Only the members the application calls, over java.awt.image.BufferedImage.
 */
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;
import java.util.Vector;

public class PlanarImage implements RenderedImage
{
	private final BufferedImage m_Image;

	protected PlanarImage(BufferedImage image)
	{
		m_Image = image;
	}

	/** Wraps any rendered image; a BufferedImage is kept as it is, others are copied once. */
	public static PlanarImage wrapRenderedImage(RenderedImage image)
	{
		if (image instanceof PlanarImage)
			return (PlanarImage) image;
		// A non-PlanarImage is copied into a new BufferedImage here, unlike JAI, which wraps it in
		// an adapter without copying its data.
		return new PlanarImage(toBufferedImage(image));
	}

	static BufferedImage toBufferedImage(RenderedImage image)
	{
		if (image instanceof BufferedImage)
			return (BufferedImage) image;
		if (image instanceof PlanarImage)
			return ((PlanarImage) image).m_Image;
		ColorModel cm = image.getColorModel();
		WritableRaster raster = cm.createCompatibleWritableRaster(image.getWidth(), image.getHeight());
		image.copyData(raster);
		return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), new Hashtable<>());
	}

	public int getWidth()
	{
		return m_Image.getWidth();
	}

	public int getHeight()
	{
		return m_Image.getHeight();
	}

	public BufferedImage getAsBufferedImage()
	{
		// Returns the wrapped image itself, so later writes to it show in this image, unlike JAI,
		// which copies the data into a new BufferedImage.
		return m_Image;
	}

	// RenderedImage, answered by the wrapped image
	public Vector<RenderedImage> getSources() { return m_Image.getSources(); }
	public Object getProperty(String name) { return m_Image.getProperty(name); }
	public String[] getPropertyNames() { return m_Image.getPropertyNames(); }
	public ColorModel getColorModel() { return m_Image.getColorModel(); }
	public SampleModel getSampleModel() { return m_Image.getSampleModel(); }
	public int getMinX() { return m_Image.getMinX(); }
	public int getMinY() { return m_Image.getMinY(); }
	public int getNumXTiles() { return m_Image.getNumXTiles(); }
	public int getNumYTiles() { return m_Image.getNumYTiles(); }
	public int getMinTileX() { return m_Image.getMinTileX(); }
	public int getMinTileY() { return m_Image.getMinTileY(); }
	public int getTileWidth() { return m_Image.getTileWidth(); }
	public int getTileHeight() { return m_Image.getTileHeight(); }
	public int getTileGridXOffset() { return m_Image.getTileGridXOffset(); }
	public int getTileGridYOffset() { return m_Image.getTileGridYOffset(); }
	public Raster getTile(int tileX, int tileY) { return m_Image.getTile(tileX, tileY); }
	public Raster getData() { return m_Image.getData(); }
	public Raster getData(Rectangle rect) { return m_Image.getData(rect); }
	public WritableRaster copyData(WritableRaster raster) { return m_Image.copyData(raster); }
}
