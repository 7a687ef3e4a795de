/*
 * Declares the one thing every data review view exposes: the model whose indices choose what it
 * shows.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;

/**
 * A data review view: it shows the well, field, channel, time point and Z section that its model
 * names.
 */
public interface IDataReviewRenderer
{
	/**
	 * Implementations may return null; a single channel viewer built without a model returns null
	 * here.
	 */
	public IDataReviewViewerModel getDataReviewModel();
}
