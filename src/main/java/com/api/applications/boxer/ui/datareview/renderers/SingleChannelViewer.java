/*
 * Wires one single channel image panel under BaseViewer's title. The panel gets the viewer's model
 * and the status bar model, so the viewer itself keeps no image state. Both the focused panel and
 * the list of all panels are always this one panel.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.models.StatusBarModel;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.imageviewers.SingleChannelViewerImagePanel;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.tools.roi.ImageRoiTool;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

/**
 * A viewer of one channel: a title over a single channel image panel, which loads the image that
 * the viewer's data review model names. The viewer is found in its container by its key.
 */
@SuppressWarnings("serial")
public class SingleChannelViewer extends BaseViewer
{
	/**
	 * Made once in the constructor and never replaced, so getFocusedImagePanel always returns the
	 * same panel.
	 */
	private final SingleChannelViewerImagePanel m_ImagePanel;

	/**
	 * @param model the data review model the image comes from; null for a viewer whose image is
	 *            set directly
	 * @param key the key of the viewer in its container
	 * @param title shown above the image
	 */
	public SingleChannelViewer(BoxerAppWindow mainFrame, IMultipleRendererContainer parent, IDataReviewViewerModel model,
			StatusBarModel statusBarModel, ImageRoiTool imageRoiTool, String key, String title) throws FailedToAllocateMemoryException
	{
		super(model, imageRoiTool, key, title);
		// The model goes straight to the panel, and may be null, as the constructor's javadoc
		// allows.
		m_ImagePanel = new SingleChannelViewerImagePanel(mainFrame, model, null, statusBarModel, null);
		// Centre of BaseViewer's BorderLayout, under the title at the top.
		add(m_ImagePanel, BorderLayout.CENTER);
	}

	@Override
	public ViewerImagePanel getFocusedImagePanel()
	{
		return m_ImagePanel;
	}

	@Override
	public List<ViewerImagePanel> getAllImagePanels()
	{
		// A new one-element list on each call, so changing it cannot affect the viewer.
		List<ViewerImagePanel> panels = new ArrayList<ViewerImagePanel>();
		panels.add(m_ImagePanel);
		return panels;
	}
}
