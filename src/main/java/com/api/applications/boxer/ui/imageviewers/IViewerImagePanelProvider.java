package com.api.applications.boxer.ui.imageviewers;

import com.api.tools.ZoomModel;
import com.api.tools.roi.ImageRoiTool;

import java.util.List;

/**
 * Gives the image tools and actions the viewer panels they act on: the focused one, with its zoom
 * model and region of interest tool, and all of them.
 */
public interface IViewerImagePanelProvider
{
	/** The panel with the focus, or null. */
	public ViewerImagePanel getFocusedImagePanel();

	/** The zoom model of the focused panel, or null. */
	public ZoomModel getZoomModel();

	/** The region of interest tool that acts on the focused panel, or null. */
	public ImageRoiTool getImageRoiTool();

	/** Every panel provided. */
	public List<ViewerImagePanel> getAllImagePanels();
}
