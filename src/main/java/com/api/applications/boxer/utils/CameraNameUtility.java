/*
 * Builds the camera's display name from the shared ICScanner instance's camera. It tries the
 * camera's own name first, then brand and model, and falls back to a fixed text when none is set.
 */
package com.api.applications.boxer.utils;

import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICScanner;

/**
 * The name of the instrument's camera, as protocols record it.
 */
public class CameraNameUtility
{
	private CameraNameUtility()
	{
	}

	/**
	 * The camera's name as the instrument reports it or, without one, its brand and model; with
	 * withCCDName the CCD's name follows in parentheses. "Unknown Camera" when the instrument
	 * reports none of them.
	 */
	public static String findCameraNameFromScanner(boolean withCCDName)
	{
		ICCamera camera = ICScanner.getSharedInstance().getCamera();
		String name = null;
		if (camera != null)
		{
			name = _trim(camera.getCameraName());
			if (name == null)
			{
				String brand = _trim(camera.getCameraBrand());
				String model = _trim(camera.getCameraModel());
				if (brand != null && model != null)
					name = brand + " " + model;
				else
					name = (brand != null) ? brand : model;
			}
			// The CCD name is added only to a name already found, so the fallback text never gets
			// one; with brand "A", model "B" and CCD "C", the result is "A B (C)".
			if (name != null && withCCDName && _trim(camera.getCCDName()) != null)
				name = name + " (" + camera.getCCDName().trim() + ")";
		}
		return (name != null) ? name : "Unknown Camera";
	}

	private static String _trim(String s)
	{
		// Whitespace-only text counts as missing, so the brand and model fallbacks apply to a
		// blank camera name too.
		return (s == null || s.trim().isEmpty()) ? null : s.trim();
	}
}
