package com.api.applications.boxer.data.volumeviewer;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The projections of one rotation frame: channel index to {@code short[column][row]}.
 * Frame creation adds channels while the display thread reads the frame.
 */
@SuppressWarnings("serial")
class _VolumeViewerProjectedData extends ConcurrentHashMap<Integer, short[][]>
{
}
