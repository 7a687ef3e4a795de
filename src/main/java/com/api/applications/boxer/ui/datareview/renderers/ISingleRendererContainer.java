/*
 * Adds a title that can be read and changed to a data review view that provides image panels;
 * BaseViewer implements it with the label above the image.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.ui.imageviewers.IViewerImagePanelProvider;

/**
 * One image viewer of a multiple renderer container: its image panels, its data review model and
 * its title.
 */
public interface ISingleRendererContainer extends IDataReviewRenderer, IViewerImagePanelProvider
{
	public void setTitle(String title);

	public String getTitle();
}
