/*
 * Holds what all viewers of a multiple renderer container share: the model, the region of interest
 * tool, the key and the title label at the top. Subclasses add their image panels below the title
 * and choose the focused panel. The zoom model and the image panels both come from that focused
 * panel.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.panels.utils.DataReviewTransferHandler;
import com.api.tools.ZoomModel;
import com.api.tools.roi.ImageRoiTool;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Base of the viewers of a multiple renderer container: a title over the viewer's image panels,
 * the data review model the image comes from, and the key the viewer is found under in its
 * container. The zoom acts on the panel in the main area.
 */
@SuppressWarnings("serial")
public abstract class BaseViewer extends JPanel implements ISingleRendererContainer, DataReviewTransferHandler.IKeyProvider
{
	/**
	 * May be null for a single channel viewer whose image is set directly, so callers of
	 * getDataReviewModel must allow for null.
	 */
	protected final IDataReviewViewerModel m_Model;
	private final ImageRoiTool m_ImageRoiTool;
	private final String m_Key;
	private final JLabel m_TitleLabel;

	protected BaseViewer(IDataReviewViewerModel model, ImageRoiTool imageRoiTool, String key, String title)
	{
		super(new BorderLayout());
		m_Model = model;
		m_ImageRoiTool = imageRoiTool;
		m_Key = key;
		m_TitleLabel = new JLabel(title);
		// The component name is the key, so getName and getKey always agree.
		setName(key);
		// Only the north area is used here; each subclass puts its image panels in the centre.
		add(m_TitleLabel, BorderLayout.NORTH);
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
	public ZoomModel getZoomModel()
	{
		// Asked for on each call, so the zoom follows whichever panel is focused at the time; in a
		// composite viewer it changes when another panel is swapped into the main area.
		return getFocusedImagePanel().getZoomModel();
	}

	@Override
	public ImageRoiTool getImageRoiTool()
	{
		return m_ImageRoiTool;
	}
}
