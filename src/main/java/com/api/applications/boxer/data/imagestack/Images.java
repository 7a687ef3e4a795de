/*
 * Holds the images of an image stack in the order they were added, with the folder their files are
 * in, and gives them back sorted by plate position and acquisition indices. getSortedImages copies
 * the set while holding the set's lock and sorts the copy after releasing it. getImageDimensions
 * walks that sorted copy for the first file that exists. When there is none, or it cannot be read,
 * it falls back to the scanner's camera.
 */
package com.api.applications.boxer.data.imagestack;

import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICScanner;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * The images of an image stack: the folder their files are in, and the images in the order they
 * were added. Code that iterates the set locks it.
 */
public class Images
{
	/**
	 * Orders by well (row, then column: A - 7 before A - 11; then label), field, time point,
	 * wavelength and Z, so that Z varies fastest.
	 */
	private static final Comparator<Image> WELL_FIELD_TIME_WAVE_Z = new Comparator<Image>()
	{
		@Override
		public int compare(Image a, Image b)
		{
			// A null well label compares as the empty string, so it sorts before any labelled
			// image with the same row and column.
			String la = (a.getWellLabel() == null) ? "" : a.getWellLabel();
			String lb = (b.getWellLabel() == null) ? "" : b.getWellLabel();
			int c = Integer.compare(a.getWellRowNum(), b.getWellRowNum());
			if (c == 0)
				c = Integer.compare(a.getWellColNum(), b.getWellColNum());
			if (c == 0)
				c = la.compareTo(lb);
			if (c == 0)
				c = Integer.compare(a.getFieldIndex(), b.getFieldIndex());
			if (c == 0)
				c = Integer.compare(a.getTimeIndex(), b.getTimeIndex());
			if (c == 0)
				c = Integer.compare(a.getWaveIndex(), b.getWaveIndex());
			if (c == 0)
				c = Integer.compare(a.getZIndex(), b.getZIndex());
			return c;
		}
	};

	private String m_Version = "1.0";
	private String m_Path;
	private int m_NumberOfImages = 0;
	/**
	 * Other threads add to this set while holding its lock, and getSortedImages treats a null set
	 * as empty.
	 */
	private LinkedHashSet<Image> m_ImageSet = new LinkedHashSet<Image>();

	public Images()
	{
	}

	public String getVersion()
	{
		return m_Version;
	}

	public void setVersion(String version)
	{
		m_Version = version;
	}

	/**
	 * The folder the image files are in.
	 */
	public String getPath()
	{
		return m_Path;
	}

	public void setPath(String path)
	{
		m_Path = path;
	}

	public void setNumberOfImages(int numberOfImages)
	{
		m_NumberOfImages = numberOfImages;
	}

	public LinkedHashSet<Image> getImageSet()
	{
		return m_ImageSet;
	}

	/**
	 * The raw set is stored as given; an element that is not an Image only fails when sorting or
	 * reading casts it.
	 */
	@SuppressWarnings("unchecked")
	public void setImageSet(@SuppressWarnings("rawtypes") LinkedHashSet imageSet)
	{
		m_ImageSet = imageSet;
	}

	/**
	 * A copy of the images ordered by well label, field, time point, wavelength and Z.
	 */
	public List<Image> getSortedImages()
	{
		List<Image> images;
		if (m_ImageSet == null)
			return new ArrayList<Image>();
		// The copy is taken under the set's lock, the same lock the deconvolution job holds when
		// it adds images, so the sort runs on a private list.
		synchronized (m_ImageSet)
		{
			images = new ArrayList<Image>(m_ImageSet);
		}
		Collections.sort(images, WELL_FIELD_TIME_WAVE_Z);
		return images;
	}

	/**
	 * The size of the full resolution images: that of the first image file found in the folder,
	 * or, without one, the camera's size at that binning.
	 */
	public Dimension getImageDimensions(int binning)
	{
		List<Image> images = getSortedImages();
		for (Image image : images)
		{
			// Without a folder or a file name no file can be found, so the size comes from the
			// camera at once.
			if (m_Path == null || image.getFilename() == null)
				break;
			File file = new File(m_Path, image.getFilename());
			// Missing files are skipped, so the first image whose file exists decides the size.
			if (!file.isFile())
				continue;
			try (ImageInputStream in = ImageIO.createImageInputStream(file))
			{
				// createImageInputStream gives null when no stream can be made, and with no reader
				// for the format control falls through to the break below.
				Iterator<ImageReader> readers = (in != null) ? ImageIO.getImageReaders(in) : null;
				if (readers != null && readers.hasNext())
				{
					ImageReader reader = readers.next();
					try
					{
						reader.setInput(in);
						return new Dimension(reader.getWidth(0), reader.getHeight(0));
					}
					finally
					{
						// The reader is disposed even when reading the size throws;
						// try-with-resources closes the stream.
						reader.dispose();
					}
				}
			}
			catch (Exception e)
			{
				Debug.warn("Failed to read the size of " + file.getAbsolutePath(), e);
			}
			// Only the first existing file is tried: when it has no reader or fails to read, the
			// camera's size is used rather than a later file.
			break;
		}
		ICCamera camera = ICScanner.getSharedInstance().getCamera();
		// A binning below 1 counts as 1. For example, a full size of 2048 columns by 2048 rows at
		// binning 2 gives 1024 by 1024, and integer division drops any remainder.
		int bin = Math.max(1, binning);
		return new Dimension(camera.getColumns_FullSize() / bin, camera.getRows_FullSize() / bin);
	}
}
