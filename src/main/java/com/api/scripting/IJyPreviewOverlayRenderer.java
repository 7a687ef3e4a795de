package com.api.scripting;

/**
 * Marks the overlays that analyses add to the preview image, so that the viewer can remove them
 * all before it shows a new image.
 */
public interface IJyPreviewOverlayRenderer
{
}
