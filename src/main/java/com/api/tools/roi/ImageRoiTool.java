/*
 * Turns a box the user drags on the focused viewer panel into an image region and reports it to
 * listeners. setEnabled attaches the inner _BoxDrawer as mouse listener to the panel that has
 * focus at that moment and detaches it from any earlier panel. The drawer turns a press and a
 * release into a rectangle and hands it to setRoi, which clips it to the image and fires. The
 * region, the image and the enabled flag are the state that computeRoiCenter and computeRoiZoom
 * read.
 */
package com.api.tools.roi;

import com.api.applications.boxer.ui.imageviewers.IViewerImagePanelProvider;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.image.FiveDImage;
import com.api.image.ImageMouseAdapter;
import com.api.image.ImageMouseEvent;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Zoom to a region: while enabled, the box the user draws with the mouse on the focused panel's
 * image (press, drag, release; in image pixels) becomes the region and the listeners are told, so
 * that the viewer can zoom to computeRoiZoom around computeRoiCenter. A drawn region disables the
 * tool again.
 */
public class ImageRoiTool
{
	private IViewerImagePanelProvider m_PanelProvider;
	private FiveDImage m_5DImage;
	private Rectangle m_Roi;
	private boolean m_Enabled;
	private final Vector<ImageRoiToolListener> m_Listeners = new Vector<ImageRoiToolListener>();
	/** The panel drawn on while enabled, and the image pixel where the box was started. */
	private ViewerImagePanel m_DrawingPanel;
	/**
	 * Set by a press and consumed by the next release; null means no box is being drawn.
	 */
	private Point m_Anchor;
	private final _BoxDrawer m_BoxDrawer = new _BoxDrawer();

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

	/** Enabled, the mouse draws the region on the focused panel; disabled, it no longer does. */
	public void setEnabled(boolean enabled)
	{
		m_Enabled = enabled;
		// A press begun before this call cannot complete a box afterwards.
		m_Anchor = null;

		// Detaching first keeps at most one panel listening, even when focus has moved to another
		// panel since the last call.
		if (m_DrawingPanel != null) {
			m_DrawingPanel.removeImageMouseListener(m_BoxDrawer);
			m_DrawingPanel = null;
		}
		if (enabled && m_PanelProvider != null) {
			// The panel is the one focused now; a panel focused later is not listened to until
			// setEnabled is called again.
			m_DrawingPanel = m_PanelProvider.getFocusedImagePanel();

			if (m_DrawingPanel != null) {
				m_DrawingPanel.addImageMouseListener(m_BoxDrawer);
			}
		}
	}

	/** The image the regions are drawn on; a new image drops the region. */
	public void set5DImage(FiveDImage image)
	{
		if (image != m_5DImage) {
			m_5DImage = image;
			clearRoi();
		}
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
		// Working on a copy leaves the caller's rectangle untouched. Example: (90, 90, 20, 20) on
		// a 100 by 100 image becomes (90, 90, 10, 10); a box wholly outside the image becomes
		// empty and is dropped without an event.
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
		// Without a region nothing fires, so repeated clears send at most one ROI_CLEARED.
		if (m_Roi != null) {
			m_Roi = null;
			_fire(ImageRoiEvent.ROI_CLEARED);
		}
	}

	/** Centre of the region in image pixels; the image centre without a region. */
	public Point computeRoiCenter()
	{
		if (m_Roi != null) {
			// The halves round down: (4, 20, 6, 10) gives (7, 25).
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
		// setRoi never keeps an empty region, so neither width nor height is zero here. Example:
		// an 800 by 600 view and a 200 by 100 region give 400 and 600, so 400 percent.
		final double zx = 100.0 * panel.getViewWidth() / m_Roi.width;
		final double zy = 100.0 * panel.getViewHeight() / m_Roi.height;
		return (int) Math.max(1, Math.floor(Math.min(zx, zy)));
	}

	public void addListener(ImageRoiToolListener listener)
	{
		m_Listeners.add(listener);
	}

	@SuppressWarnings("unchecked")
	private void _fire(int id)
	{
		final ImageRoiEvent event = new ImageRoiEvent(this, id);

		// The listeners run on a copy of the list, so one of them may register another listener
		// while it is being told.
		for (ImageRoiToolListener l : (Vector<ImageRoiToolListener>) m_Listeners.clone()) {
			l.stateChanged(event);
		}
	}

	/** Turns a press and the release after a drag on the image into the region, then disables the tool. */
	private final class _BoxDrawer extends ImageMouseAdapter
	{
		@Override
		public void mousePressed(ImageMouseEvent e)
		{
			// Constrained coordinates keep both corners inside the image even when the mouse
			// leaves it.
			m_Anchor = new Point(e.getConstrainedImageX(), e.getConstrainedImageY());
		}

		@Override
		public void mouseReleased(ImageMouseEvent e)
		{
			if (m_Anchor == null) {
				return;
			}
			final int x = e.getConstrainedImageX();
			final int y = e.getConstrainedImageY();
			// Example: a press at (10, 20) and a release at (4, 30) give the box (4, 20, 6, 10); a
			// click without moving gives an empty box, which is ignored and leaves the tool
			// enabled.
			final Rectangle box = new Rectangle(Math.min(x, m_Anchor.x), Math.min(y, m_Anchor.y),
					Math.abs(x - m_Anchor.x), Math.abs(y - m_Anchor.y));
			m_Anchor = null;

			if (!box.isEmpty()) {
				// setRoi must run before the tool is disabled, because it ignores regions while
				// disabled; setEnabled(false) then removes this drawer from the panel.
				setRoi(box);
				setEnabled(false);
			}
		}
	}
}
