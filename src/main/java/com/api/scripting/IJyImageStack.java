/*
 * What processImageStack gets: the acquisition settings, the images of the whole stack or of one
 * well, the scanned wells, and the pixel sizes that turn image measurements into micrometres.
 */
package com.api.scripting;

import java.util.List;

/**
 * An acquired image stack: its settings, its images and the wells that were scanned.
 */
public interface IJyImageStack
{
	public IJySettings getSettings();

	/**
	 * Every image of the stack, as IJyImageStackImage.
	 */
	public List<IJyImageStackImage> getImages();

	/**
	 * The images of one well, in the order of the stack.
	 */
	public List<IJyImageStackImage> getImages(String wellId);

	public List<IJyWell> getScannedWells();

	/**
	 * The name of the stack's .xdce file.
	 */
	public String getFilename();

	/**
	 * The width of a pixel in the specimen plane, in um.
	 */
	public double getPixelSizeX();

	/**
	 * The distance between Z sections, in um (1 for a stack without Z sections).
	 */
	public double getPixelSizeZ();
}
