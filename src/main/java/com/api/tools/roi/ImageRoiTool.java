package com.api.tools.roi;

import com.api.applications.boxer.ui.imageviewers.IViewerImagePanelProvider;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.image.FiveDImage;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Zoom to a region: while enabled, the region drawn on the image (in image pixels) is kept and
 * the listeners are told, so that the viewer can zoom to computeRoiZoom around
 * computeRoiCenter.
 */
public class ImageRoiTool
{
	private IViewerImagePanelProvider m_PanelProvider;
	private FiveDImage m_5DImage;
	private Rectangle m_Roi;
	private boolean m_Enabled;
	private final Vector<ImageRoiToolListener> m_Listeners = new Vector<ImageRoiToolListener>();

	public ImageRoiTool(IViewerImagePanelProvider panelProvider)
	{
		m_PanelProvider = panelProvider;
	}

	public IViewerImagePanelProvider getPanelProvider()
	{
		return m_PanelProvider;
	}

	public void setPanelProvider(IViewerImagePanelProvider panelProvider)
	{
		m_PanelProvider = panelProvider;
	}

	public boolean isEnabled()
	{
		return m_Enabled;
	}

	public void setEnabled(boolean enabled)
	{
		m_Enabled = enabled;
	}

	/** The image the regions are drawn on; a new image drops the region. */
	public void set5DImage(FiveDImage image)
	{
		if (image != m_5DImage) {
			m_5DImage = image;
			clearRoi();
		}
	}

	public FiveDImage get5DImage()
	{
		return m_5DImage;
	}

	public Rectangle getRoi()
	{
		return m_Roi == null ? null : new Rectangle(m_Roi);
	}

	/**
	 * Keeps the region, cut to the image, and sends ROI_SELECTED. Ignored while disabled or when
	 * the region is empty.
	 */
	public void setRoi(Rectangle roi)
	{
		if (!m_Enabled || roi == null) {
			return;
		}
		Rectangle r = new Rectangle(roi);

		if (m_5DImage != null) {
			r = r.intersection(new Rectangle(0, 0, m_5DImage.getImageWidth(), m_5DImage.getImageHeight()));
		}
		if (r.isEmpty()) {
			return;
		}
		m_Roi = r;
		_fire(ImageRoiEvent.ROI_SELECTED);
	}

	/** Drops the region and sends ROI_CLEARED when there was one. */
	public void clearRoi()
	{
		if (m_Roi != null) {
			m_Roi = null;
			_fire(ImageRoiEvent.ROI_CLEARED);
		}
	}

	/** Centre of the region in image pixels; the image centre without a region. */
	public Point computeRoiCenter()
	{
		if (m_Roi != null) {
			return new Point(m_Roi.x + m_Roi.width / 2, m_Roi.y + m_Roi.height / 2);
		}
		if (m_5DImage != null) {
			return new Point(m_5DImage.getCenterX(), m_5DImage.getCenterY());
		}
		return new Point(0, 0);
	}

	/**
	 * The zoom in percent at which the region fills the focused panel's view: the smaller of
	 * view width over region width and view height over region height. 100 without a region or
	 * panel.
	 */
	public int computeRoiZoom()
	{
		if (m_Roi == null || m_PanelProvider == null) {
			return 100;
		}
		final ViewerImagePanel panel = m_PanelProvider.getFocusedImagePanel();

		if (panel == null) {
			return 100;
		}
		final double zx = 100.0 * panel.getViewWidth() / m_Roi.width;
		final double zy = 100.0 * panel.getViewHeight() / m_Roi.height;
		return (int) Math.max(1, Math.floor(Math.min(zx, zy)));
	}

	public void addListener(ImageRoiToolListener listener)
	{
		m_Listeners.add(listener);
	}

	public void removeListener(ImageRoiToolListener listener)
	{
		m_Listeners.remove(listener);
	}

	@SuppressWarnings("unchecked")
	private void _fire(int id)
	{
		final ImageRoiEvent event = new ImageRoiEvent(this, id);

		for (ImageRoiToolListener l : (Vector<ImageRoiToolListener>) m_Listeners.clone()) {
			l.stateChanged(event);
		}
	}
}
