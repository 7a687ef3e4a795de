/*
 * Resolves a resource name on the class path through this class and wraps the URL in a Swing icon.
 * loadImage goes through loadImageIcon, so both log a warning and return null for a missing or
 * null name.
 */
package com.api.framework.util;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads images and icons from the class path, by an absolute resource name such as
 * "/images/info.png".
 */
public class SimpleImageIcon
{
	/**
	 * Returns the icon of the named resource, or null when the class path has no such resource.
	 */
	public static ImageIcon loadImageIcon(String resourceName)
	{
		URL url = _getResource(resourceName);
		if (url == null)
		{
			Debug.warn("SimpleImageIcon - image not found: " + resourceName);
			return null;
		}
		return new ImageIcon(url);
	}

	/**
	 * Returns the image of the named resource, or null when the class path has no such resource.
	 */
	public static Image loadImage(String resourceName)
	{
		ImageIcon icon = loadImageIcon(resourceName);
		return (icon != null) ? icon.getImage() : null;
	}

	private static URL _getResource(String resourceName)
	{
		if (resourceName == null)
		{
			return null;
		}
		// A leading slash is added when it is absent, so Class.getResource treats the name as
		// absolute and not relative to this class's package; e.g. "images/info.png" becomes
		// "/images/info.png".
		String name = resourceName.startsWith("/") ? resourceName : "/" + resourceName;
		return SimpleImageIcon.class.getResource(name);
	}
}
