package com.api.applications.boxer.data.volumeviewer;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Raw volume data of each loaded channel: channel index to {@code short[z][column][row]}.
 * The loader thread fills it while the display thread reads it.
 */
@SuppressWarnings("serial")
class _VolumeViewerChannelData extends ConcurrentHashMap<Integer, short[][][]>
{
}
