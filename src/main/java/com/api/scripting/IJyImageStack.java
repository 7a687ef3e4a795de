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
}
