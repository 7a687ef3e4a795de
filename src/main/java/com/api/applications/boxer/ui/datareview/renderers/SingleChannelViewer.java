package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.models.StatusBarModel;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.imageviewers.SingleChannelViewerImagePanel;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.applications.boxer.ui.panels.utils.DataReviewTransferHandler;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.tools.ZoomModel;
import com.api.tools.roi.ImageRoiTool;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A viewer of one channel: a title over a single channel image panel, which loads the image that
 * the viewer's data review model names. The viewer is found in its container by its key.
 */
@SuppressWarnings("serial")
public class SingleChannelViewer extends JPanel implements ISingleRendererContainer, DataReviewTransferHandler.IKeyProvider
{
	private final IDataReviewViewerModel m_Model;
	private final ImageRoiTool m_ImageRoiTool;
	private final String m_Key;
	private final JLabel m_TitleLabel;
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
		super(new BorderLayout());
		m_Model = model;
		m_ImageRoiTool = imageRoiTool;
		m_Key = key;
		m_TitleLabel = new JLabel(title);
		m_ImagePanel = new SingleChannelViewerImagePanel(mainFrame, model, null, statusBarModel, null);
		setName(key);
		add(m_TitleLabel, BorderLayout.NORTH);
		add(m_ImagePanel, BorderLayout.CENTER);
	}

	@Override
	public String getKey()
	{
		return m_Key;
	}

	@Override
	public void setTitle(String title)
	{
		m_TitleLabel.setText(title);
	}

	@Override
	public String getTitle()
	{
		return m_TitleLabel.getText();
	}

	@Override
	public IDataReviewViewerModel getDataReviewModel()
	{
		return m_Model;
	}

	@Override
	public ViewerImagePanel getFocusedImagePanel()
	{
		return m_ImagePanel;
	}

	@Override
	public ZoomModel getZoomModel()
	{
		return m_ImagePanel.getZoomModel();
	}

	@Override
	public ImageRoiTool getImageRoiTool()
	{
		return m_ImageRoiTool;
	}

	@Override
	public List<ViewerImagePanel> getAllImagePanels()
	{
		List<ViewerImagePanel> panels = new ArrayList<ViewerImagePanel>();
		panels.add(m_ImagePanel);
		return panels;
	}
}
