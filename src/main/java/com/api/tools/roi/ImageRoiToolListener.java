/*
 * Callback that an ImageRoiTool calls for each region selection or clearing.
 */
package com.api.tools.roi;

import java.util.EventListener;

/**
 * Listens to the region selections of an ImageRoiTool.
 */
public interface ImageRoiToolListener extends EventListener
{
	public void stateChanged(ImageRoiEvent evt);
}
