/*
 * Builds an image stack on disk for tests and returns its .xdce file. It makes a protocol with one
 * wavelength per channel name, switched to 3D with a Z step count when there is more than one
 * slice. For each well, channel and slice, in that order, it writes a 16-bit TIFF of a disc and
 * records an Image entry. The disc's radius follows a sine over the slices, so it is widest in the
 * middle slices, like a ball cut into slices. The image entries and protocol then go into an
 * ImageStack, which ImageStackConfig writes beside the images.
 */
package com.api.applications.boxer.data.imagestack;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.framework.applications.BaseApplication;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * For tests: an image stack as the application writes it (ImageStackConfig), one DAPI channel (or
 * the channels named) in 2D, or in 3D with several Z slices, one field a well, 64 x 64 TIFF images
 * that show a bright ball (1000) on a dark ground (100) around the image centre.
 */
public final class TestImageStacks
{
	/**
	 * Private, so the class holds only static helpers and has no instances.
	 */
	private TestImageStacks()
	{
	}

	/**
	 * @param wellLabels such as "A - 1"
	 * @return the .xdce file, in the folder beside its images "<well label>(z <n>).tif"
	 */
	public static File write(File folder, String name, int zSlices, String... wellLabels) throws Exception
	{
		// A single channel with both filters named DAPI.
		return write(folder, name, new String[] { "DAPI" }, zSlices, wellLabels);
	}

	/**
	 * The stack with a channel for each name (both filters of that name), in that order; the images
	 * of a channel after the first are "<well label>(z <n> wv <channel>).tif".
	 */
	public static File write(File folder, String name, String[] channels, int zSlices, String... wellLabels) throws Exception
	{
		// Registered first, so getImageTypeNameByIndex below can give the 3D mode's name.
		ImageModeConfig.registerImageModes(BaseApplication.getInstance());
		ArrayList<Wavelength> wavelengths = new ArrayList<Wavelength>();
		for (int c = 0; c < channels.length; c++)
		{
			Wavelength wavelength = Wavelength.getDefaultWavelength(c, channels[c], channels[c]);
			// A single slice keeps the wavelength's default image mode; only more than one slice
			// makes it 3D.
			if (zSlices > 1)
			{
				wavelength.setImageModeName(ImageModeConfig.getImageTypeNameByIndex(ImageModeConfig.IMAGE_TYPE_3D));
				wavelength.setNumZ_steps(zSlices);
			}
			wavelengths.add(wavelength);
		}
		AcquisitionProtocol protocol = new AcquisitionProtocol(false);
		protocol.setWavelengths(wavelengths);

		// LinkedHashSet keeps the insertion order: well, then channel, then Z.
		LinkedHashSet<Image> images = new LinkedHashSet<Image>();
		for (String label : wellLabels)
		{
			for (int c = 0; c < channels.length; c++)
			{
				for (int z = 0; z < zSlices; z++)
				{
					Image image = new Image();
					// "B - 2" with channel 0 and z 0 gives "B - 2(z 1).tif"; "A - 7" with channel
					// 1 named FITC and z 2 gives "A - 7(z 3 wv FITC).tif".
					image.setFilename(label + "(z " + (z + 1) + (c > 0 ? " wv " + channels[c] : "") + ").tif");
					image.setGUID(UUID.randomUUID());
					image.setWellLabel(label);
					// Only a single row letter is read: "B - 2" gives row 2.
					image.setWellRowNum(label.charAt(0) - 'A' + 1);
					// The column is the number after '-', trimmed: "A - 11" gives 11.
					image.setWellColNum(Integer.parseInt(label.substring(label.indexOf('-') + 1).trim()));
					image.setWaveIndex(c);
					image.setZIndex(z);
					image.setExposure_sec(0.1);
					image.setExFilterName(channels[c]);
					image.setEmFilterName(channels[c]);
					images.add(image);
					BufferedImage pixels = new BufferedImage(64, 64, BufferedImage.TYPE_USHORT_GRAY);
					// With 8 slices, slice 0 has radius 24 * sin(pi / 16), about 4.7, and slice 3
					// about 23.5; a single slice gets the full 24.
					double radius = 24 * Math.sin(Math.PI * (z + 0.5) / zSlices);
					for (int y = 0; y < 64; y++)
						for (int x = 0; x < 64; x++)
							pixels.getRaster().setSample(x, y, 0, Math.hypot(x - 32, y - 32) < radius ? 1000 : 100);
					ImageIO.write(pixels, "tif", new File(folder, image.getFilename()));
				}
			}
		}
		Images imagesElement = new Images();
		imagesElement.setImageSet(images);
		// The images' path is the folder they were written to, as an absolute path.
		imagesElement.setPath(folder.getAbsolutePath());
		ImageStack stack = new ImageStack();
		stack.setProtocol(protocol);
		stack.setImagesElement(imagesElement);
		File file = new File(folder, name + ".xdce");
		stack.setFile(file);
		// The stack's file was set just above, so it is written to folder/name.xdce.
		ImageStackConfig.writeFile(stack, "tester");
		return file;
	}
}
