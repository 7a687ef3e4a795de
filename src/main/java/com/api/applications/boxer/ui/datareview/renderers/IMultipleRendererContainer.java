/*
 * Declares the grid that multiple renderer containers keep. Rows and columns can be set and read
 * back separately, and refreshLayout then applies them. The viewer panels come back in viewer
 * order.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;

import java.util.List;

/**
 * A view made of a grid of image viewers (single renderer containers), laid out in rows and
 * columns.
 */
public interface IMultipleRendererContainer extends IImageRendererProvider, IDataReviewRenderer
{
	public int getCurrentRows();
	public int getCurrentCols();
	/**
	 * Setting rows or columns does not itself lay the grid out again; refreshLayout does that.
	 */
	public void setCurrentRows(int rows);
	public void setCurrentCols(int cols);

	/** Lays the viewers out again in the current rows and columns. */
	public void refreshLayout();

	/** The focused panel of each viewer, in viewer order. */
	public List<? extends ViewerImagePanel> asListOfViewerPanels();
}
