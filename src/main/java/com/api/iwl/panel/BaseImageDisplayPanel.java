/*
 * Displays a scaled image in a scroll pane and turns mouse positions into image pixels. The inner
 * _Canvas sizes itself to the scaled image or to the view, whichever is larger, and draws the
 * image at _getImageBounds, then the sorted overlays. Every scale change goes through _clampScale,
 * then _validateNow lays the canvas out at once, and only then does moveTo scroll, because moveTo
 * reads the canvas size. Fit mode is shared by fitToCanvas, the zoom steps and the viewport's
 * resize listener, and refits the image whenever the view changes.
 */
package com.api.iwl.panel;

import com.api.image.ImageMouseEvent;
import com.api.image.ImageMouseListener;
import com.api.image.ImageMouseMotionListener;
import com.api.iwl.interfacedef.IImageOverlayRenderer;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * Shows a BufferedImage at a zoom scale in a scrolling canvas, with overlay renderers drawn over
 * it in Z priority order. Mouse events over the canvas are handed to the image mouse listeners as
 * ImageMouseEvents that carry the image pixel under the mouse. Canvas coordinates are those of the
 * canvas inside the scroll pane; the image is centred on the canvas when it is smaller than the
 * view.
 */
public class BaseImageDisplayPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Each zoom step multiplies or divides the scale by this, so two steps in give 1.5625.
	 */
	private static final double ZOOM_STEP = 1.25;
	/**
	 * Every scale change is clamped to 1/64 .. 64 by _clampScale.
	 */
	private static final double MIN_SCALE = 1.0 / 64.0;
	private static final double MAX_SCALE = 64.0;

	/**
	 * Static, so one switch covers every panel; volatile, as it may be set from a thread other
	 * than the one painting. Only redrawImage consults it.
	 */
	private static volatile boolean s_IsDrawing = true;

	private final _Canvas m_Canvas;
	private final JScrollPane m_ScrollPane;

	/**
	 * The horizontal and vertical scroll bars of the canvas.
	 */
	protected final JScrollBar m_HSB;
	protected final JScrollBar m_VSB;
	private final boolean m_HighQualityScaling;
	/**
	 * Copy-on-write lists let renderers and listeners be added or removed while a paint or an
	 * event dispatch is walking them.
	 */
	private final List<IImageOverlayRenderer> m_OverlayRenderers = new CopyOnWriteArrayList<IImageOverlayRenderer>();
	private final List<ImageMouseListener> m_MouseListeners = new CopyOnWriteArrayList<ImageMouseListener>();
	private final List<ImageMouseMotionListener> m_MouseMotionListeners = new CopyOnWriteArrayList<ImageMouseMotionListener>();

	private BufferedImage m_Image;
	private double m_Scale = 1.0;
	/**
	 * Set by fitToCanvas until a zoom to a region: the image is fitted again, at the zoom steps
	 * made since (m_FitZoom), when the view is resized.
	 */
	private boolean m_FitToView = false;
	/**
	 * Reset to 1 by fitToCanvas and multiplied by each zoom step's ratio, so after a fit and one
	 * zoomIn, a resize fits the image at 1.25 times the fitting scale.
	 */
	private double m_FitZoom = 1.0;

	public BaseImageDisplayPanel()
	{
		this(true, false);
	}

	/**
	 * @param useScrollBars true to show scroll bars when the zoomed image is larger than the view
	 * @param highQualityScaling true to draw the scaled image with bilinear interpolation and
	 * anti-aliased overlays
	 */
	public BaseImageDisplayPanel(boolean useScrollBars, boolean highQualityScaling)
	{
		super(new BorderLayout());
		m_HighQualityScaling = highQualityScaling;
		m_Canvas = new _Canvas();
		m_ScrollPane = new JScrollPane(m_Canvas,
			useScrollBars ? ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED : ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
			useScrollBars ? ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED : ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		m_ScrollPane.setBorder(null);
		m_HSB = m_ScrollPane.getHorizontalScrollBar();
		m_VSB = m_ScrollPane.getVerticalScrollBar();
		add(m_ScrollPane, BorderLayout.CENTER);

		// One adapter serves both listener kinds; each callback converts the Swing event once in
		// _fire, then calls the matching method on every listener.
		MouseAdapter adapter = new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				_fire(m_MouseListeners, e, new BiConsumer<ImageMouseListener, ImageMouseEvent>()
				{
					@Override
					public void accept(ImageMouseListener listener, ImageMouseEvent event)
					{
						listener.mouseClicked(event);
					}
				});
			}

			@Override
			public void mousePressed(MouseEvent e)
			{
				_fire(m_MouseListeners, e, new BiConsumer<ImageMouseListener, ImageMouseEvent>()
				{
					@Override
					public void accept(ImageMouseListener listener, ImageMouseEvent event)
					{
						listener.mousePressed(event);
					}
				});
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				_fire(m_MouseListeners, e, new BiConsumer<ImageMouseListener, ImageMouseEvent>()
				{
					@Override
					public void accept(ImageMouseListener listener, ImageMouseEvent event)
					{
						listener.mouseReleased(event);
					}
				});
			}

			@Override
			public void mouseEntered(MouseEvent e)
			{
				_fire(m_MouseListeners, e, new BiConsumer<ImageMouseListener, ImageMouseEvent>()
				{
					@Override
					public void accept(ImageMouseListener listener, ImageMouseEvent event)
					{
						listener.mouseEntered(event);
					}
				});
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				_fire(m_MouseListeners, e, new BiConsumer<ImageMouseListener, ImageMouseEvent>()
				{
					@Override
					public void accept(ImageMouseListener listener, ImageMouseEvent event)
					{
						listener.mouseExited(event);
					}
				});
			}

			@Override
			public void mouseMoved(MouseEvent e)
			{
				_fire(m_MouseMotionListeners, e, new BiConsumer<ImageMouseMotionListener, ImageMouseEvent>()
				{
					@Override
					public void accept(ImageMouseMotionListener listener, ImageMouseEvent event)
					{
						listener.mouseMoved(event);
					}
				});
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				_fire(m_MouseMotionListeners, e, new BiConsumer<ImageMouseMotionListener, ImageMouseEvent>()
				{
					@Override
					public void accept(ImageMouseMotionListener listener, ImageMouseEvent event)
					{
						listener.mouseDragged(event);
					}
				});
			}
		};
		// Listening on the canvas, not the panel, gives coordinates in canvas space, which is what
		// getImagePointsFromCanvasPoint expects.
		m_Canvas.addMouseListener(adapter);
		m_Canvas.addMouseMotionListener(adapter);
		m_ScrollPane.getViewport().addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				// The canvas size and the image's centring both depend on the view extent, so a
				// resize either refits the image or at least lays the canvas out again.
				if (m_FitToView)
				{
					_fit(true);
				}
				else
				{
					m_Canvas.revalidate();
				}
			}
		});
	}

	/**
	 * Turns drawing of every image display panel on or off, so that a run of changes is drawn
	 * once at the end.
	 */
	public static void setIsDrawing(boolean isDrawing)
	{
		s_IsDrawing = isDrawing;
	}

	//-- Image

	public void setBufferedImage(BufferedImage image)
	{
		// The scale and scroll position are kept; only the canvas size is recomputed.
		m_Image = image;
		m_Canvas.revalidate();
	}

	public BufferedImage getBufferedImage()
	{
		return m_Image;
	}

	/**
	 * Repaints the image and its overlays, unless drawing is turned off.
	 */
	public void redrawImage()
	{
		if (s_IsDrawing)
		{
			m_Canvas.repaint();
		}
	}

	/**
	 * Whether the panel shows every image as it comes, whatever the display refresh rate. A plain
	 * panel follows the refresh rate; subclasses answer for what they show.
	 */
	public boolean ignoreRefreshRate()
	{
		return false;
	}

	//-- Overlays and listeners

	public void addImageOverlayRenderer(IImageOverlayRenderer renderer)
	{
		// Null and duplicates are ignored, so a renderer is drawn at most once per paint.
		if (renderer != null && !m_OverlayRenderers.contains(renderer))
		{
			m_OverlayRenderers.add(renderer);
		}
	}

	public void removeImageOverlayRenderer(IImageOverlayRenderer renderer)
	{
		m_OverlayRenderers.remove(renderer);
	}

	public void addImageMouseListener(ImageMouseListener listener)
	{
		if (listener != null && !m_MouseListeners.contains(listener))
		{
			m_MouseListeners.add(listener);
		}
	}

	public void removeImageMouseListener(ImageMouseListener listener)
	{
		m_MouseListeners.remove(listener);
	}

	public void addImageMouseMotionListener(ImageMouseMotionListener listener)
	{
		if (listener != null && !m_MouseMotionListeners.contains(listener))
		{
			m_MouseMotionListeners.add(listener);
		}
	}

	public void removeImageMouseMotionListener(ImageMouseMotionListener listener)
	{
		m_MouseMotionListeners.remove(listener);
	}

	/**
	 * Sets the canvas cursor: 0 default, 1 wait, 2 crosshair; 4 to 12 the AWT cursors of those
	 * numbers (the eight resize cursors and the hand).
	 */
	public void setImageCursor(int cursorId)
	{
		int type;
		switch (cursorId)
		{
			case 1:
				type = Cursor.WAIT_CURSOR;
				break;
			case 2:
				type = Cursor.CROSSHAIR_CURSOR;
				break;
			default:
				// Anything outside 4 .. 12 here, such as 3 or a negative number, gives the default
				// cursor.
				type = (cursorId >= Cursor.SW_RESIZE_CURSOR && cursorId <= Cursor.HAND_CURSOR) ? cursorId : Cursor.DEFAULT_CURSOR;
				break;
		}
		m_Canvas.setCursor(Cursor.getPredefinedCursor(type));
	}

	//-- Zoom and position

	/**
	 * Canvas pixels per image pixel.
	 */
	public double getScaleFactor()
	{
		return m_Scale;
	}

	/**
	 * Scales the image to fit the view whole, and again whenever the view is resized until a zoom
	 * to a region, then repaints when redraw is true.
	 */
	public void fitToCanvas(boolean redraw)
	{
		m_FitToView = true;
		// Earlier zoom steps are dropped, so the image fits exactly.
		m_FitZoom = 1.0;
		_fit(redraw);
	}

	private void _fit(boolean redraw)
	{
		if (m_Image != null)
		{
			Dimension view = m_ScrollPane.getViewport().getExtentSize();
			if (view.width > 0 && view.height > 0)
			{
				// Example: a view of 800 × 600 and an image of 1600 × 900 with m_FitZoom 1 give
				// min(0.5, 0.667) = 0.5. Before the view is laid out its size is 0, so the scale
				// is left as it was, though the image is still centred.
				m_Scale = _clampScale(m_FitZoom * Math.min(view.width / (double) m_Image.getWidth(), view.height / (double) m_Image.getHeight()));
			}
			_validateNow();
			resetImageToCenter();
		}
		if (redraw)
		{
			redrawImage();
		}
	}

	public void zoomIn()
	{
		_zoomKeepingCenter(m_Scale * ZOOM_STEP);
	}

	public void zoomOut()
	{
		_zoomKeepingCenter(m_Scale / ZOOM_STEP);
	}

	/**
	 * Scales the image so that the region, in image pixels, fills the view, and shows it in the
	 * middle.
	 */
	public void zoomToROI(Rectangle roi)
	{
		if (roi == null || roi.width <= 0 || roi.height <= 0)
		{
			return;
		}
		// Zooming to a region leaves fit mode, so later resizes keep this scale.
		m_FitToView = false;
		Dimension view = m_ScrollPane.getViewport().getExtentSize();
		if (view.width > 0 && view.height > 0)
		{
			// Example: a view of 800 × 600 and a 200 × 100 region give min(4, 6) = 4, so the
			// region's width fills the view.
			m_Scale = _clampScale(Math.min(view.width / (double) roi.width, view.height / (double) roi.height));
		}
		// Lay out first, because moveTo clamps against the new canvas size.
		_validateNow();
		moveTo(roi.getCenterX(), roi.getCenterY());
	}

	/**
	 * Shows the region, in image pixels, in the middle of the view, at the current scale.
	 */
	public void moveToROI(Rectangle roi)
	{
		if (roi != null)
		{
			moveTo(roi.getCenterX(), roi.getCenterY());
		}
	}

	/**
	 * Scrolls so that the image pixel (x, y) is in the middle of the view.
	 */
	public void moveTo(double imageX, double imageY)
	{
		Rectangle ib = _getImageBounds();
		Dimension view = m_ScrollPane.getViewport().getExtentSize();
		Dimension canvas = m_Canvas.getPreferredSize();
		// View origin = image origin on the canvas + point × scale − half the view. With image
		// origin 0, scale 2, x 300 and a view 400 wide, this gives 600 − 200 = 400.
		int vx = (int) Math.round(ib.x + imageX * m_Scale - view.width / 2.0);
		int vy = (int) Math.round(ib.y + imageY * m_Scale - view.height / 2.0);
		// Kept within 0 .. canvas − view, so the view never runs past the canvas; when the canvas
		// is no larger than the view, this gives 0.
		vx = Math.max(0, Math.min(vx, canvas.width - view.width));
		vy = Math.max(0, Math.min(vy, canvas.height - view.height));
		m_ScrollPane.getViewport().setViewPosition(new Point(vx, vy));
		redrawImage();
	}

	/**
	 * The image pixel in the middle of the view.
	 */
	public Point2D getImageLocationOfCanvasCenter()
	{
		Rectangle visible = m_Canvas.getVisibleRect();
		Rectangle ib = _getImageBounds();
		// The inverse of moveTo's mapping, taken at the centre of the visible part of the canvas.
		return new Point2D.Double((visible.getCenterX() - ib.x) / m_Scale, (visible.getCenterY() - ib.y) / m_Scale);
	}

	public void resetImageToCenter()
	{
		if (m_Image != null)
		{
			moveTo(m_Image.getWidth() / 2.0, m_Image.getHeight() / 2.0);
		}
	}

	//-- Coordinates

	/**
	 * The image pixel at the canvas point, as found (index 0) and kept within the image
	 * (index 1).
	 */
	public Point[] getImagePointsFromCanvasPoint(int canvasX, int canvasY)
	{
		Rectangle ib = _getImageBounds();
		// floor, not a cast, so points just left of or above the image give -1 rather than 0: with
		// image origin 100 and scale 2, canvas x 99 gives floor(-0.5) = -1.
		int x = (int) Math.floor((canvasX - ib.x) / m_Scale);
		int y = (int) Math.floor((canvasY - ib.y) / m_Scale);
		int w = (m_Image != null) ? m_Image.getWidth() : 0;
		int h = (m_Image != null) ? m_Image.getHeight() : 0;
		// With no image, w and h are 0 and the kept point is (0, 0).
		Point constrained = new Point(Math.max(0, Math.min(x, w - 1)), Math.max(0, Math.min(y, h - 1)));
		return new Point[] { new Point(x, y), constrained };
	}

	/**
	 * The plate position, in the slide's units with y upwards, of the canvas point, for an image
	 * that shows the whole slide.
	 */
	public Point2D _getPlatePosition(int canvasX, int canvasY, double slideWidth, double slideHeight)
	{
		// Uses the point as found, not the one kept within the image, so positions off the image
		// extrapolate past the slide's edges.
		Point p = getImagePointsFromCanvasPoint(canvasX, canvasY)[0];
		return new Point2D.Double(_toSlideX(p.x, slideWidth), _toSlideY(p.y, slideHeight));
	}

	/**
	 * The plate x position of the event's image pixel; see _getPlatePosition.
	 */
	public double getPositionX(ImageMouseEvent e, double slideWidth, double slideHeight)
	{
		return _toSlideX(e.getImageX(), slideWidth);
	}

	/**
	 * The plate y position of the event's image pixel; see _getPlatePosition.
	 */
	public double getPositionY(ImageMouseEvent e, double slideWidth, double slideHeight)
	{
		return _toSlideY(e.getImageY(), slideHeight);
	}

	public Dimension getHorizontalScrollBarDimensions()
	{
		return m_HSB.getSize();
	}

	public Dimension getVerticalScrollBarDimensions()
	{
		return m_VSB.getSize();
	}

	//-- Internals

	private double _toSlideX(double imageX, double slideWidth)
	{
		// Example: with an image 1000 wide and a slide 50 wide, column 200 gives 10. With no image
		// the result is 0.
		return (m_Image != null) ? imageX * slideWidth / m_Image.getWidth() : 0.0;
	}

	private double _toSlideY(double imageY, double slideHeight)
	{
		// Image rows run downward but plate y runs upward: with image height 500 and slide height
		// 25, row 100 gives 25 − 5 = 20.
		return (m_Image != null) ? slideHeight - imageY * slideHeight / m_Image.getHeight() : 0.0;
	}

	private static double _clampScale(double scale)
	{
		return Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
	}

	private void _zoomKeepingCenter(double scale)
	{
		// The centre is taken before the scale changes, since getImageLocationOfCanvasCenter
		// divides by the current scale.
		Point2D center = getImageLocationOfCanvasCenter();
		// Uses the requested scale, before clamping: from 0.5, zoomIn asks for 0.625 and
		// multiplies m_FitZoom by 1.25.
		m_FitZoom *= scale / m_Scale;
		m_Scale = _clampScale(scale);
		_validateNow();
		moveTo(center.getX(), center.getY());
	}

	/**
	 * Lays the canvas out at its new size at once.
	 */
	private void _validateNow()
	{
		// revalidate only queues a layout; doLayout and setSize apply the new preferred size now,
		// so the visible rectangle and the scroll clamp in moveTo see it straight away.
		m_Canvas.revalidate();
		m_ScrollPane.getViewport().doLayout();
		m_Canvas.setSize(m_Canvas.getPreferredSize());
	}

	/**
	 * Where the image is drawn on the canvas: its scaled size, centred when smaller than the view.
	 */
	private Rectangle _getImageBounds()
	{
		if (m_Image == null)
		{
			return new Rectangle(0, 0, 0, 0);
		}
		// Rounded the same way as _Canvas.getPreferredSize, so the drawn image and the canvas size
		// agree.
		int w = (int) Math.round(m_Image.getWidth() * m_Scale);
		int h = (int) Math.round(m_Image.getHeight() * m_Scale);
		Dimension view = m_ScrollPane.getViewport().getExtentSize();
		// Centred when smaller than the view and placed at 0 otherwise: a scaled image 400 wide in
		// a view 800 wide starts at 200.
		int x = Math.max(0, (view.width - w) / 2);
		int y = Math.max(0, (view.height - h) / 2);
		return new Rectangle(x, y, w, h);
	}

	/**
	 * Hands the mouse event, as an ImageMouseEvent, to each listener through the call.
	 */
	private <L> void _fire(List<L> listeners, MouseEvent e, BiConsumer<L, ImageMouseEvent> call)
	{
		// One ImageMouseEvent is built per Swing event and shared by all listeners.
		ImageMouseEvent ie = _toImageEvent(e);
		for (L l : listeners)
		{
			call.accept(l, ie);
		}
	}

	private ImageMouseEvent _toImageEvent(MouseEvent e)
	{
		Point[] pts = getImagePointsFromCanvasPoint(e.getX(), e.getY());
		// Carries both the point as found and the point kept within the image.
		return new ImageMouseEvent(m_Canvas, e.getID(), e.getWhen(), e.getModifiersEx(), e.getX(), e.getY(), e.getClickCount(),
			e.isPopupTrigger(), e.getButton(), pts[0].x, pts[0].y, pts[1].x, pts[1].y);
	}

	private class _Canvas extends JComponent
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Dimension getPreferredSize()
		{
			Dimension view = m_ScrollPane.getViewport().getExtentSize();
			if (m_Image == null)
			{
				return view;
			}
			int w = (int) Math.round(m_Image.getWidth() * m_Scale);
			int h = (int) Math.round(m_Image.getHeight() * m_Scale);
			// Never smaller than the view, so the background fills the view and a small image can
			// be centred in it; a larger image makes the scroll pane scroll.
			return new Dimension(Math.max(w, view.width), Math.max(h, view.height));
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			// Drawing on a copy keeps the colour and rendering hints from leaking into Swing's
			// Graphics.
			Graphics2D g2d = (Graphics2D) g.create();
			try
			{
				g2d.setColor(getBackground() != null ? getBackground() : BaseImageDisplayPanel.this.getBackground());
				g2d.fillRect(0, 0, getWidth(), getHeight());
				if (m_Image == null)
				{
					return;
				}
				if (m_HighQualityScaling)
				{
					g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				}
				Rectangle ib = _getImageBounds();
				g2d.drawImage(m_Image, ib.x, ib.y, ib.width, ib.height, null);

				// Sorted on a snapshot at each paint; Collections.sort is stable, so equal
				// priorities keep their adding order.
				List<IImageOverlayRenderer> renderers = new ArrayList<IImageOverlayRenderer>(m_OverlayRenderers);
				Collections.sort(renderers, new Comparator<IImageOverlayRenderer>()
				{
					@Override
					public int compare(IImageOverlayRenderer a, IImageOverlayRenderer b)
					{
						return Integer.compare(a.getZPriority(), b.getZPriority());
					}
				});
				Rectangle visible = getVisibleRect();
				Rectangle panel = new Rectangle(0, 0, getWidth(), getHeight());
				for (IImageOverlayRenderer r : renderers)
				{
					// Each renderer gets its own Graphics copy and its own copy of the image
					// bounds, so changes it makes do not reach the next renderer.
					Graphics2D og = (Graphics2D) g2d.create();
					try
					{
						r.drawOverlay(og, visible, new Rectangle(ib), panel, m_Scale);
					}
					finally
					{
						og.dispose();
					}
				}
			}
			finally
			{
				g2d.dispose();
			}
		}
	}
}
