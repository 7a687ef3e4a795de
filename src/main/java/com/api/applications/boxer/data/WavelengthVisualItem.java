package com.api.applications.boxer.data;

/**
 * One wavelength entry of the wavelength chooser, as its events carry them.
 */
public class WavelengthVisualItem
{
}
