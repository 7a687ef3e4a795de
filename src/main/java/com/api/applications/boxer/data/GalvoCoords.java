package com.api.applications.boxer.data;

/**
 * The galvo coordinates stored for one galvo id of the galvo map, which GalvoKey strings key.
 */
public class GalvoCoords
{
}
