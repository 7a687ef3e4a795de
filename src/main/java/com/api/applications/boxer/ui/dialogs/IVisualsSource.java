package com.api.applications.boxer.ui.dialogs;

/**
 * Exposes implementors as sources of image visuals.
 * 
 */
public interface IVisualsSource
{
	/**
	 * Retrieve Colormap Array for Image information.
	 * @return current colormap information
	 */
	public int[] getImageColorMap();
}
