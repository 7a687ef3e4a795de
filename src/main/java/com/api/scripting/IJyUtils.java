package com.api.scripting;

/**
 * The application services handed to an analysis run (JyUtils): folders, logging, status and
 * progress display, preview overlays, instrument commands and TIFF export. Scripts call them on
 * the object itself; nothing calls them through this type.
 */
public interface IJyUtils
{
}
