/*
 * Gives every data review pane built on it a transfer handler that treats the pane itself as the
 * target of what is dropped on it.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.ui.panels.utils.DataReviewTransferHandler;

import javax.swing.JPanel;

/**
 * A data review pane that takes part in drag and drop: data review models and groups of them
 * dropped on it are handed to transferObject.
 */
@SuppressWarnings("serial")
public abstract class BaseRenderer extends JPanel implements IDataReviewRenderer, DataReviewTransferHandler.IObjectTransfer
{
	protected BaseRenderer()
	{
		// The handler is set in the base constructor, so each subclass is already a drop target
		// before its own constructor runs.
		setTransferHandler(new DataReviewTransferHandler(this));
	}
}
