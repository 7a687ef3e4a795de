/*
 * Shows one 5D image on an ImageCanvas at a zoom in percent around a centre image pixel, and keeps
 * the canvas and the two scroll bars in step with those two values. Setting the image, zoom or
 * centre ends in _update, which pushes image, zoom and centre to the canvas through _pushToCanvas
 * and then sets the scroll bars while m_IgnoreScrollEvents is raised. A user moving a scroll bar
 * goes the other way: _scrolled derives a new centre from the bar values and only pushes to the
 * canvas. Mouse events on the canvas are turned into image pixels for the image mouse listeners
 * and the status bar model. Copies of other images go into one ScannerImage allocated in the
 * constructor, and a private overlay draws the crosshair, scale bar and annotation tools.
 */
package com.api.applications.boxer.ui.imageviewers;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.models.StatusBarModel;
import com.api.applications.boxer.ui.dialogs.DisplayScalingDialog;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.image.FiveDImage;
import com.api.image.ImageMouseEvent;
import com.api.image.ImageMouseListener;
import com.api.image.ImageMouseMotionListener;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.formats.ScannerImage;
import com.api.tools.AnnotationTool;
import com.api.tools.CrosshairTool;
import com.api.tools.ScaleBarTool;
import com.api.tools.ZoomModel;
import com.api.tools.color.ColorMapManager;
import com.api.tools.color.ColorMapModel;
import com.api.tools.displayscaling.DisplayScalingModel;
import com.api.tools.measure.MeasureTool;
import com.api.ui.components.ImageCanvas;
import com.api.ui.panels.ImagePanel;
import com.api.ui.renderers.ImageOverlayRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.RasterFormatException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * An image viewer: an image canvas with scroll bars, showing a 5D image at a zoom (in percent:
 * 100 shows one image pixel per screen pixel) around a centre point (the image pixel shown at the
 * middle of the canvas), with overlays, the scale bar, crosshair and annotation tools, a zoom
 * model, a display scaling model and, when it shows data review images, the data review model.
 * <p>
 * A canvas point p maps to the image pixel centre + (p - canvas middle) * 100 / zoom; mouse events
 * over the canvas reach the image mouse listeners with both that pixel and the pixel kept within
 * the image. The scroll bars run over the image in image pixels; their value is the first image
 * column (row) shown.
 */
public class ViewerImagePanel extends ImagePanel {

	/**
	 * Atomic, so panels built on any thread get distinct ids, counting up from 1.
	 */
	private static final AtomicInteger s_NextID = new AtomicInteger(1);

	/** Size of the cached scanner image when none is given. */
	private static final int DEFAULT_IMAGE_SIZE = 2048;

	/** Data type of the cached scanner image: unsigned 16 bit. */
	private static final int DATA_TYPE_USHORT = 4;

	/** Identifies the panel in the log. */
	public final int m_ID = s_NextID.getAndIncrement();

	/**
	 * Passed as owner to the display settings dialog when that dialog is made.
	 */
	protected final BoxerAppWindow m_MainFrame;
	/**
	 * May be null; whether it is decides the second argument given to the display settings dialog.
	 */
	protected IDataReviewViewerModel m_Model;
	protected DisplayScalingModel m_DisplayScalingModel;
	/**
	 * Made on first call to getVisualsDialog, then disposed and cleared by release.
	 */
	protected DisplayScalingDialog m_VisualsDialog = null;
	/**
	 * May be null; every use is guarded, so a panel without a status bar model simply reports no
	 * position.
	 */
	protected final StatusBarModel m_StatusBarModel;

	/**
	 * Gets the zoom model as action listener in the constructor, and release removes it again.
	 */
	private final ImageCanvas m_ImageCanvas;
	private final JScrollBar m_HorizontalScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
	private final JScrollBar m_VerticalScrollBar = new JScrollBar(JScrollBar.VERTICAL);
	private final ZoomModel m_ZoomModel = new ZoomModel();
	private final ScaleBarTool m_ScaleBarTool = new ScaleBarTool();
	private final CrosshairTool m_CrosshairTool = new CrosshairTool();
	private final AnnotationTool m_AnnotationTool = new AnnotationTool();
	private final List<ImageOverlayRenderer> m_Overlays = new ArrayList<ImageOverlayRenderer>();
	private final EventListenerList m_ImageMouseListeners = new EventListenerList();
	/**
	 * Allocated once at the size given to the constructor and reused for every call of
	 * set5DImageCopySrcImage.
	 */
	private final ScannerImage m_CachedScannerImage;

	private FiveDImage m_5DImage = null;
	/**
	 * Zoom in percent; the setters and fitScale never leave it below 1, so the divisions by it in
	 * _visibleImageWidth and _visibleImageHeight cannot divide by zero.
	 */
	private int m_Scale = 100;
	/**
	 * Null until an image is shown or a centre is set; getImageCenterPoint then falls back to the
	 * image middle or to (0, 0).
	 */
	private Point m_Center = null;
	private boolean m_ScaleToFit = false;
	/**
	 * Only stored and returned by this panel.
	 */
	private boolean m_ZoomSet = false;
	private boolean m_ImageReady = false;
	private boolean m_ProcessScrollEvents = true;
	/**
	 * Raised only for the duration of _update's scroll bar changes, so the adjustment events they
	 * fire are not taken as user scrolling.
	 */
	private boolean m_IgnoreScrollEvents = false;
	/**
	 * When on, a new image keeps the current centre instead of being centred on its middle.
	 */
	private boolean m_ConstantPositioning = false;
	private MeasureTool m_MeasureTool = null;

	public ViewerImagePanel(BoxerAppWindow mainFrame, IDataReviewViewerModel model, DisplayScalingModel displayScalingModel,
			StatusBarModel statusBarModel) throws IllegalArgumentException, RasterFormatException, FailedToAllocateMemoryException {
		// Caches images up to DEFAULT_IMAGE_SIZE square.
		this(mainFrame, model, displayScalingModel, statusBarModel, DEFAULT_IMAGE_SIZE, DEFAULT_IMAGE_SIZE);
	}

	/**
	 * @param width width of the largest image the panel caches
	 * @param height height of the largest image the panel caches
	 */
	public ViewerImagePanel(BoxerAppWindow mainFrame, IDataReviewViewerModel model, DisplayScalingModel displayScalingModel,
			StatusBarModel statusBarModel, int width, int height)
			throws IllegalArgumentException, RasterFormatException, FailedToAllocateMemoryException {
		// Checked before anything is allocated, so a bad size fails without building a cached
		// image.
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException("Image size must be positive: " + width + " x " + height);
		}
		m_MainFrame = mainFrame;
		m_Model = model;
		m_StatusBarModel = statusBarModel;
		// One channel, one Z section and one time point at the given size; the constructor passes
		// on the exceptions of this allocation.
		m_CachedScannerImage = new ScannerImage(width, height, 1, 1, 1, DATA_TYPE_USHORT);
		// Runs before the canvas exists, so an override must not touch the canvas; an override in
		// a subclass also runs before that subclass's own field initialisers.
		_assignDisplayScalingModel(displayScalingModel);

		m_ImageCanvas = new ImageCanvas();
		m_ImageCanvas.addActionListener(m_ZoomModel);
		// The default _assignDisplayScalingModel never leaves the model null; the check matters
		// only for overrides.
		if (m_DisplayScalingModel != null) {
			m_DisplayScalingModel.setImageCanvas(m_ImageCanvas);
		}

		setLayout(new BorderLayout());
		add(m_ImageCanvas, BorderLayout.CENTER);
		add(m_HorizontalScrollBar, BorderLayout.SOUTH);
		add(m_VerticalScrollBar, BorderLayout.EAST);

		// One listener serves both bars, because _scrolled reads both bar values whichever one
		// moved.
		AdjustmentListener scrollListener = new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				_scrolled();
			}
		};
		m_HorizontalScrollBar.addAdjustmentListener(scrollListener);
		m_VerticalScrollBar.addAdjustmentListener(scrollListener);

		// The visible part of the image depends on the canvas size, so a resize refits the zoom
		// when scale to fit is on and then resizes the scroll bar extents through _update.
		m_ImageCanvas.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (m_ScaleToFit && m_5DImage != null) {
					determineZoomToFitScale(m_5DImage);
				}
				_update();
			}
		});

		// The canvas takes the mouse: its clicks also reach the mouse listeners of this panel
		// (focus, popup menu, double clicks).
		MouseAdapter mouseForwarder = new MouseAdapter() {
			// The image mouse listeners hear the click first; it is then re-sent in panel
			// coordinates to this panel's own mouse listeners.
			@Override
			public void mouseClicked(MouseEvent e) {
				_fireImageMouseEvent(e);
				dispatchEvent(SwingUtilities.convertMouseEvent(m_ImageCanvas, e, ViewerImagePanel.this));
			}

			@Override
			public void mousePressed(MouseEvent e) {
				_fireImageMouseEvent(e);
				dispatchEvent(SwingUtilities.convertMouseEvent(m_ImageCanvas, e, ViewerImagePanel.this));
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				_fireImageMouseEvent(e);
				dispatchEvent(SwingUtilities.convertMouseEvent(m_ImageCanvas, e, ViewerImagePanel.this));
			}

			// Entered, moved and dragged events reach only the image mouse listeners, not this
			// panel's own mouse listeners.
			@Override
			public void mouseEntered(MouseEvent e) {
				_fireImageMouseEvent(e);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				_fireImageMouseEvent(e);
				// Leaving the canvas sets the status position to -1, which the status bar shows as
				// no pixel.
				clearStatusPosition();
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				_fireImageMouseEvent(e);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				_fireImageMouseEvent(e);
			}
		};
		m_ImageCanvas.addMouseListener(mouseForwarder);
		m_ImageCanvas.addMouseMotionListener(mouseForwarder);

		// The tools hold no drawing of their own; _ToolsOverlay reads their state at paint time,
		// so any property change only needs a repaint.
		PropertyChangeListener toolListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				m_ImageCanvas.repaint();
			}
		};
		m_ScaleBarTool.addPropertyChangeListener(toolListener);
		m_CrosshairTool.addPropertyChangeListener(toolListener);
		m_AnnotationTool.addPropertyChangeListener(toolListener);
		// Added in the constructor, so it is always the first entry in m_Overlays until removed.
		addOverlayRenderer(new _ToolsOverlay());
		// With no image yet this sets both scroll bars to value 0, extent 1 over the range 0 to 1.
		_update();
	}

	// ---------------------------------------------------------------------------------------------
	// Models and hooks for subclasses

	/**
	 * Takes the display scaling model; without one, the panel makes its own.
	 */
	protected void _assignDisplayScalingModel(DisplayScalingModel displayScalingModel) {
		m_DisplayScalingModel = (displayScalingModel != null) ? displayScalingModel
				: new DisplayScalingModel("ViewerImagePanelDisplayScalingModel");
	}

	/**
	 * Makes the dialog for the display settings of this panel.
	 */
	protected void _createVisualsDialog(DisplayScalingModel displayScalingModel) {
		// The second argument tells the dialog whether this panel has a data review model; the
		// dialog is then attached to this panel.
		m_VisualsDialog = new DisplayScalingDialog(m_MainFrame, m_Model != null, displayScalingModel, false);
		m_VisualsDialog.attachTo(this);
	}

	/** The display settings dialog of this panel, made on first use. */
	public DisplayScalingDialog getVisualsDialog() {
		// Created at most once and reused until release clears it.
		if (m_VisualsDialog == null) {
			_createVisualsDialog(m_DisplayScalingModel);
		}
		return m_VisualsDialog;
	}

	public IDataReviewViewerModel getDataReviewModel() {
		return m_Model;
	}

	public DisplayScalingModel getDisplayScalingModel() {
		return m_DisplayScalingModel;
	}

	public ImageCanvas getImageCanvas() {
		return m_ImageCanvas;
	}

	public ZoomModel getZoomModel() {
		return m_ZoomModel;
	}

	public ScaleBarTool getScaleBarTool() {
		return m_ScaleBarTool;
	}

	public CrosshairTool getCrosshairTool() {
		return m_CrosshairTool;
	}

	public AnnotationTool getAnnotationTool() {
		return m_AnnotationTool;
	}

	public void displayCrossHair(boolean display) {
		m_CrosshairTool.setEnabled(display);
	}

	/** The tool measuring on this panel, or null for none. */
	public void setMeasureTool(MeasureTool tool) {
		m_MeasureTool = tool;
	}

	// ---------------------------------------------------------------------------------------------
	// The image

	public FiveDImage get5DImage() {
		return m_5DImage;
	}

	/** The image with the measured intensities: the image shown. */
	public FiveDImage getQuantitativeDataImage() {
		// Returns the same object as get5DImage; this panel keeps no separate quantitative image.
		return m_5DImage;
	}

	/**
	 * Shows the image. With scale to fit on, the zoom is fitted to it. The centre moves to the
	 * middle of the new image, unless constant positioning is on and the panel already has a
	 * centre.
	 */
	public void set5DImage(FiveDImage image) {
		m_5DImage = image;
		// an image that is set is ready to be drawn (a failed load marks the panel not ready)
		setImageReady(image != null);
		if (image != null) {
			// A first image always gets a centre, since m_Center is still null; later images keep
			// the old centre only with constant positioning on.
			if (m_Center == null || !m_ConstantPositioning) {
				m_Center = new Point(image.getCenterX(), image.getCenterY());
			}
			// Fitting also moves the centre to the image middle, so with scale to fit on, constant
			// positioning does not keep the old centre.
			if (m_ScaleToFit) {
				determineZoomToFitScale(image);
			}
		}
		// The models hear of the image before _update, so they hold the new image by the time the
		// canvas is repainted.
		if (m_DisplayScalingModel != null) {
			m_DisplayScalingModel.set5DImage(image);
		}
		if (m_StatusBarModel != null) {
			m_StatusBarModel.set5DImage(image);
		}
		_update();
	}

	/** Shows a copy of the image, kept in this panel's cached scanner image. */
	public void set5DImageCopySrcImage(FiveDImage source) {
		// Keeps the current zoom and centres on the middle of the source.
		set5DImageCopySrcImage(source, null, m_Scale);
	}

	/**
	 * Shows a copy of the image, kept in this panel's cached scanner image, so the source may be
	 * closed afterwards: its attributes and every frame are copied. The view is centred on the
	 * given image point (the middle of the image when null) at the given zoom.
	 */
	public void set5DImageCopySrcImage(FiveDImage source, Point center, int scale) {
		if (source == null) {
			set5DImage(null);
			return;
		}
		// When the cached image itself is passed in, its attributes are neither copied nor
		// cleared; its own frames are cloned back into it by the loop below.
		if (source != m_CachedScannerImage) {
			m_CachedScannerImage.copy(source);
			// Frames are cleared after the attribute copy, so the loop below is the only source of
			// frame data.
			m_CachedScannerImage.clearFrames();
		}
		for (int c = 0; c < source.getNumChannels(); c++) {
			for (int z = 0; z < source.getNumZSections(); z++) {
				for (int t = 0; t < source.getNumTimePoints(); t++) {
					try {
						// Each frame is cloned, so the cache owns its bytes and no longer depends
						// on the source's arrays; a frame that fails is logged and the loop goes
						// on with the next.
						m_CachedScannerImage.setFrameData(c, z, t, source.getFrameData(c, z, t).clone());
					} catch (Exception e) {
						Debug.warn(this, "Frame C:" + c + " Z:" + z + " T:" + t + " not copied", e);
					}
				}
			}
		}
		// A zoom of 0 or below becomes 1, as in setScale.
		m_Scale = Math.max(1, scale);
		// Constant positioning is raised for this call only, so set5DImage keeps the centre set
		// just below; finally restores the caller's setting even if set5DImage throws.
		boolean constant = m_ConstantPositioning;
		m_ConstantPositioning = true;
		// The given point is copied, so later changes to the caller's Point do not move the view;
		// for example center (120, 80) shows image pixel (120, 80) at the canvas middle.
		m_Center = (center != null) ? new Point(center) : new Point(source.getCenterX(), source.getCenterY());
		try {
			set5DImage(m_CachedScannerImage);
		} finally {
			m_ConstantPositioning = constant;
		}
	}

	/** The scanner image this panel keeps its copies in. */
	public ScannerImage getCachedScannerImage() {
		return m_CachedScannerImage;
	}

	public void setImageReady(boolean ready) {
		m_ImageReady = ready;
		// The panel flag and the canvas flag are always set together.
		m_ImageCanvas.setImageReady(ready);
	}

	public boolean isImageReady() {
		return m_ImageReady;
	}

	/** Shows the image again: reloads it into the canvas first when asked to. */
	public void refresh(boolean reloadImage) {
		// Reloading goes through _update, which also resets the scroll bars; without it only a
		// repaint is asked for.
		if (reloadImage) {
			_update();
		}
		m_ImageCanvas.repaint();
	}

	/** A copy of what the canvas shows now. */
	public BufferedImage getCopyOfCanvasImage() {
		// BufferedImage rejects a zero size, so a canvas not yet laid out still yields a 1 by 1
		// copy.
		int width = Math.max(1, m_ImageCanvas.getWidth());
		int height = Math.max(1, m_ImageCanvas.getHeight());
		BufferedImage copy = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = copy.createGraphics();
		try {
			m_ImageCanvas.paint(g);
		} finally {
			// Disposed in finally so the graphics context is freed even when painting throws.
			g.dispose();
		}
		return copy;
	}

	/** The colour map the image is shown with (monochrome when none was set). */
	public int[] getColormap() {
		// Falls back to the monochrome map when there is no display scaling model or it has no
		// colour map model.
		ColorMapModel model = (m_DisplayScalingModel != null) ? m_DisplayScalingModel.getColorMapModel() : null;
		return (model != null) ? model.getColorMap() : ColorMapManager.getMonochromeColorMap().getColorMap();
	}

	public void setColormap(int[] colormap) {
		// A null colour map changes nothing but the canvas is still repainted.
		if (m_DisplayScalingModel != null && colormap != null) {
			m_DisplayScalingModel.setColorMapModel(new ColorMapModel("Custom", colormap));
		}
		refresh(false);
	}

	/** Takes the panel and its image out of use. */
	public void release() {
		// Stops the zoom model hearing the canvas, disposes the dialog, and drops the image and
		// the overlay list; the panel needs set5DImage again before it shows anything.
		m_ImageCanvas.removeActionListener(m_ZoomModel);
		if (m_VisualsDialog != null) {
			m_VisualsDialog.release();
			m_VisualsDialog.dispose();
			m_VisualsDialog = null;
		}
		m_5DImage = null;
		m_Overlays.clear();
	}

	// ---------------------------------------------------------------------------------------------
	// Zoom and position

	/** The zoom in percent. */
	public int getScale() {
		return m_Scale;
	}

	/** Sets the zoom in percent (at least 1). */
	public void setScale(int scale) {
		// Example: setScale(0) and setScale(-50) both give 1 percent.
		m_Scale = Math.max(1, scale);
		_update();
	}

	/** Fits the zoom to the canvas whenever the image or the canvas size changes. */
	public void setScaleToFit(boolean scaleToFit) {
		m_ScaleToFit = scaleToFit;
		// Turning scale to fit off leaves the current zoom and centre as they are.
		if (scaleToFit && m_5DImage != null) {
			determineZoomToFitScale(m_5DImage);
			_update();
		}
	}

	public boolean isZoomSet() {
		return m_ZoomSet;
	}

	public void setZoomSet(boolean zoomSet) {
		m_ZoomSet = zoomSet;
	}

	/**
	 * The largest zoom, in whole percent, at which the whole image fits the canvas; the panel
	 * takes it and centres the image. An image or a canvas of no size leaves the zoom as it is.
	 */
	public int determineZoomToFitScale(FiveDImage image) {
		// Takes the new zoom and centre but does not call _update; its callers in this class do
		// that themselves.
		if (image == null || image.getImageWidth() <= 0 || image.getImageHeight() <= 0) {
			return m_Scale;
		}
		int viewWidth = getViewWidth();
		int viewHeight = getViewHeight();
		// A canvas of no size, whose preferred size is also zero, cannot be fitted to.
		if (viewWidth <= 0 || viewHeight <= 0) {
			return m_Scale;
		}
		m_Scale = fitScale(image.getImageWidth(), image.getImageHeight(), viewWidth, viewHeight);
		m_Center = new Point(image.getCenterX(), image.getCenterY());
		return m_Scale;
	}

	/** The largest whole-percent zoom at which an image fits a view; at least 1. */
	static int fitScale(int imageWidth, int imageHeight, int viewWidth, int viewHeight) {
		// The tighter of the two axes decides; for a 1000 x 500 image in a 400 x 400 view, width
		// gives 40 and height 80, so the zoom is 40; a 300 x 200 image gives min(133.3, 200),
		// floored to 133.
		double fit = Math.min(100.0 * viewWidth / imageWidth, 100.0 * viewHeight / imageHeight);
		// Flooring keeps the image inside the view; an image over 100 times the view width would
		// floor to 0 and is held at 1.
		return (int) Math.max(1, Math.floor(fit));
	}

	/** The image pixel shown at the middle of the canvas. */
	public Point getImageCenterPoint() {
		// A copy is returned, so callers cannot move the view by changing the returned Point.
		if (m_Center != null) {
			return new Point(m_Center);
		}
		return (m_5DImage != null) ? new Point(m_5DImage.getCenterX(), m_5DImage.getCenterY()) : new Point(0, 0);
	}

	public void setImageCenterPoint(int x, int y) {
		m_Center = new Point(x, y);
		_update();
	}

	/** Keeps the centre when an image of another size is shown. */
	public void setUseConstantPositioningOnImageSizeChange(boolean constant) {
		m_ConstantPositioning = constant;
	}

	/** Screen pixels per image pixel. */
	public double getScaling() {
		return m_Scale / 100.0;
	}

	/** Width of the canvas in screen pixels. */
	public int getViewWidth() {
		int width = m_ImageCanvas.getWidth();
		// Before layout the canvas width is 0, so the preferred width stands in; zoom fitting can
		// work before the panel is shown.
		return (width > 0) ? width : m_ImageCanvas.getPreferredSize().width;
	}

	/** Height of the canvas in screen pixels. */
	public int getViewHeight() {
		int height = m_ImageCanvas.getHeight();
		return (height > 0) ? height : m_ImageCanvas.getPreferredSize().height;
	}

	/**
	 * The image pixel under a canvas point: index 0 as computed, index 1 kept within the image.
	 */
	public Point[] getImagePoints(int canvasX, int canvasY) {
		Point center = getImageCenterPoint();
		// Example: centre (500, 400), zoom 200, view 400 x 300; canvas point (0, 0) gives x = 500
		// + (0 - 200) / 2 = 400 and y = 400 + (0 - 150) / 2 = 325.
		Point image = canvasToImage(canvasX, canvasY, center, m_Scale, getViewWidth(), getViewHeight());
		Point constrained = new Point(image);
		// Without an image both returned points are the same; with one, the second is clamped to
		// columns 0 to width - 1 and rows 0 to height - 1.
		if (m_5DImage != null) {
			constrained.x = Math.max(0, Math.min(m_5DImage.getImageWidth() - 1, image.x));
			constrained.y = Math.max(0, Math.min(m_5DImage.getImageHeight() - 1, image.y));
		}
		return new Point[] { image, constrained };
	}

	/**
	 * The image pixel under a canvas point, when the image pixel center lies at the middle of a
	 * view of the given size at the given zoom.
	 */
	static Point canvasToImage(int canvasX, int canvasY, Point center, int scale, int viewWidth, int viewHeight) {
		double s = scale / 100.0;
		// Math.floor instead of a cast so points left of or above pixel 0 give negative pixels: at
		// zoom 200 with centre x 0, an offset of -1 gives -0.5, which floors to -1 where a cast
		// would give 0.
		int x = (int) Math.floor(center.x + (canvasX - viewWidth / 2.0) / s);
		int y = (int) Math.floor(center.y + (canvasY - viewHeight / 2.0) / s);
		return new Point(x, y);
	}

	// ---------------------------------------------------------------------------------------------
	// Scroll bars

	public void setScrollbarsVisible(boolean visible) {
		m_HorizontalScrollBar.setVisible(visible);
		m_VerticalScrollBar.setVisible(visible);
		// Revalidating lets the layout hand the freed or taken room to the canvas, whose resize
		// then runs _update through the component listener.
		revalidate();
	}

	public void addHorizontalAdjustmentListener(AdjustmentListener listener) {
		m_HorizontalScrollBar.addAdjustmentListener(listener);
	}

	public void removeHorizontalAdjustmentListener(AdjustmentListener listener) {
		m_HorizontalScrollBar.removeAdjustmentListener(listener);
	}

	public AdjustmentListener[] getHorizontalAdjustmentListeners() {
		return m_HorizontalScrollBar.getAdjustmentListeners();
	}

	public void addVerticalAdjustmentListener(AdjustmentListener listener) {
		m_VerticalScrollBar.addAdjustmentListener(listener);
	}

	public void removeVerticalAdjustmentListener(AdjustmentListener listener) {
		m_VerticalScrollBar.removeAdjustmentListener(listener);
	}

	public AdjustmentListener[] getVerticalAdjustmentListeners() {
		return m_VerticalScrollBar.getAdjustmentListeners();
	}

	/** Scrolls so the given image column is the first one shown. */
	public void setHorizontalScrollPosition(int value) {
		// The bar clamps the value into its range, and the adjustment event it fires moves the
		// view through _scrolled.
		m_HorizontalScrollBar.setValue(value);
	}

	/** Scrolls so the given image row is the first one shown. */
	public void setVerticalScrollPosition(int value) {
		m_VerticalScrollBar.setValue(value);
	}

	/**
	 * Whether the tool bar passes this panel's scroll bar moves on to the other panels. The view
	 * follows its scroll bars either way.
	 */
	public void setProcessScrollEvents(boolean process) {
		// Only stored here; this panel does not read the flag itself.
		m_ProcessScrollEvents = process;
	}

	public boolean isProcessScrollEvents() {
		return m_ProcessScrollEvents;
	}

	/** True while the panel itself sets its scroll bars to follow the view. */
	public boolean isIgnoreScrollEvents() {
		return m_IgnoreScrollEvents;
	}

	/** A scroll bar moved: the view follows, unless the panel moved it. */
	private void _scrolled() {
		// Also returns without an image, since there is no image range to scroll through then.
		if (m_IgnoreScrollEvents || m_5DImage == null) {
			return;
		}
		int visibleWidth = _visibleImageWidth();
		int visibleHeight = _visibleImageHeight();
		// The bar value is the first column shown, so the centre is half a visible width further
		// on; value 100, canvas 400 wide at zoom 200 shows 200 columns, giving centre x 200.
		m_Center = new Point(m_HorizontalScrollBar.getValue() + visibleWidth / 2, m_VerticalScrollBar.getValue() + visibleHeight / 2);
		// Only the canvas is updated; calling _update here would set the bars again from inside
		// their own event.
		_pushToCanvas();
	}

	private int _visibleImageWidth() {
		// Rounded up so a partly shown column counts: a canvas 401 wide at zoom 200 shows 200.5
		// columns, counted as 201.
		return (int) Math.ceil(getViewWidth() * 100.0 / m_Scale);
	}

	private int _visibleImageHeight() {
		return (int) Math.ceil(getViewHeight() * 100.0 / m_Scale);
	}

	// ---------------------------------------------------------------------------------------------
	// Overlays and mouse

	public void addOverlayRenderer(ImageOverlayRenderer overlay) {
		// Null and an overlay already added are ignored, so m_Overlays and the canvas's overlays
		// hold the same entries.
		if (overlay != null && !m_Overlays.contains(overlay)) {
			m_Overlays.add(overlay);
			m_ImageCanvas.addOverlayRenderer(overlay);
			m_ImageCanvas.repaint();
		}
	}

	public void removeOverlayRenderer(ImageOverlayRenderer overlay) {
		// The canvas is told only when the overlay was in this panel's list.
		if (m_Overlays.remove(overlay)) {
			m_ImageCanvas.removeOverlayRenderer(overlay);
			m_ImageCanvas.repaint();
		}
	}

	/** The overlays of the panel that are instances of the class, in the order they were added. */
	public List<ImageOverlayRenderer> getOverlayRenderersInstanceOfClass(Class<?> clazz) {
		List<ImageOverlayRenderer> found = new ArrayList<ImageOverlayRenderer>();
		for (ImageOverlayRenderer overlay : m_Overlays) {
			// isInstance also matches subclasses of the given class.
			if (clazz.isInstance(overlay)) {
				found.add(overlay);
			}
		}
		return found;
	}

	public void addImageMouseListener(ImageMouseListener listener) {
		// Both listener kinds share one EventListenerList, keyed by their interface, so each
		// getListeners call in _fireImageMouseEvent returns only the matching kind.
		m_ImageMouseListeners.add(ImageMouseListener.class, listener);
	}

	public void removeImageMouseListener(ImageMouseListener listener) {
		m_ImageMouseListeners.remove(ImageMouseListener.class, listener);
	}

	public void addImageMouseMotionListener(ImageMouseMotionListener listener) {
		m_ImageMouseListeners.add(ImageMouseMotionListener.class, listener);
	}

	public void removeImageMouseMotionListener(ImageMouseMotionListener listener) {
		m_ImageMouseListeners.remove(ImageMouseMotionListener.class, listener);
	}

	/** Clears the mouse position from the status bar. */
	public void clearStatusPosition() {
		if (m_StatusBarModel != null) {
			m_StatusBarModel.setPos(-1, -1);
		}
	}

	/**
	 * Passes a mouse event over the canvas on to the image mouse listeners, with the image pixel
	 * under the mouse, and shows that pixel in the status bar.
	 */
	private void _fireImageMouseEvent(MouseEvent e) {
		// Index 0 is the pixel as computed, possibly outside the image; index 1 is clamped into
		// it, and both go into the event.
		Point[] points = getImagePoints(e.getX(), e.getY());
		ImageMouseEvent event = new ImageMouseEvent(e.getComponent(), e.getID(), e.getWhen(), e.getModifiersEx(),
				e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger(), e.getButton(), points[0].x, points[0].y, points[1].x, points[1].y);
		// Only plain moves update the status position, not drags; the clamped pixel is used, so a
		// mouse beyond the edge shows the nearest edge pixel.
		if (m_StatusBarModel != null && m_5DImage != null && e.getID() == MouseEvent.MOUSE_MOVED) {
			m_StatusBarModel.setPos(points[1].x, points[1].y);
		}
		// getListeners returns an array, so listeners added or removed while the loop runs do not
		// change the current dispatch; event kinds not listed are dropped.
		switch (e.getID()) {
		case MouseEvent.MOUSE_CLICKED:
			for (ImageMouseListener l : m_ImageMouseListeners.getListeners(ImageMouseListener.class)) {
				l.mouseClicked(event);
			}
			break;
		case MouseEvent.MOUSE_PRESSED:
			for (ImageMouseListener l : m_ImageMouseListeners.getListeners(ImageMouseListener.class)) {
				l.mousePressed(event);
			}
			break;
		case MouseEvent.MOUSE_RELEASED:
			for (ImageMouseListener l : m_ImageMouseListeners.getListeners(ImageMouseListener.class)) {
				l.mouseReleased(event);
			}
			break;
		case MouseEvent.MOUSE_ENTERED:
			for (ImageMouseListener l : m_ImageMouseListeners.getListeners(ImageMouseListener.class)) {
				l.mouseEntered(event);
			}
			break;
		case MouseEvent.MOUSE_EXITED:
			for (ImageMouseListener l : m_ImageMouseListeners.getListeners(ImageMouseListener.class)) {
				l.mouseExited(event);
			}
			break;
		case MouseEvent.MOUSE_MOVED:
			for (ImageMouseMotionListener l : m_ImageMouseListeners.getListeners(ImageMouseMotionListener.class)) {
				l.mouseMoved(event);
			}
			break;
		case MouseEvent.MOUSE_DRAGGED:
			for (ImageMouseMotionListener l : m_ImageMouseListeners.getListeners(ImageMouseMotionListener.class)) {
				l.mouseDragged(event);
			}
			break;
		default:
			break;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Keeping the canvas and the scroll bars in step

	/** Hands the image, zoom and centre to the canvas and sets the scroll bars to the view. */
	private void _update() {
		_pushToCanvas();
		// Raised before any setValues so the adjustment events they fire are ignored by _scrolled;
		// finally lowers it even if setting a bar throws.
		m_IgnoreScrollEvents = true;
		try {
			if (m_5DImage == null) {
				// With no image each bar is at 0 with an extent covering its whole range of 0 to
				// 1.
				m_HorizontalScrollBar.setValues(0, 1, 0, 1);
				m_VerticalScrollBar.setValues(0, 1, 0, 1);
			} else {
				Point center = getImageCenterPoint();
				// The extent is at most the image size, so a canvas showing more than the image
				// has a bar whose thumb fills it; for a 1000 wide image at zoom 100 in a 400 wide
				// canvas, centre x 500 gives value 300 and extent 400 over 0 to 1000.
				int visibleWidth = Math.min(_visibleImageWidth(), m_5DImage.getImageWidth());
				int visibleHeight = Math.min(_visibleImageHeight(), m_5DImage.getImageHeight());
				// Math.max keeps the value from going below 0 when the centre is nearer the left
				// edge than half a visible width.
				m_HorizontalScrollBar.setValues(Math.max(0, center.x - visibleWidth / 2), visibleWidth, 0, m_5DImage.getImageWidth());
				m_VerticalScrollBar.setValues(Math.max(0, center.y - visibleHeight / 2), visibleHeight, 0, m_5DImage.getImageHeight());
			}
		} finally {
			m_IgnoreScrollEvents = false;
		}
	}

	private void _pushToCanvas() {
		if (m_5DImage != null) {
			Point center = getImageCenterPoint();
			// The zoom goes with the image on every push, so a zoom change reaches the canvas even
			// when the image stays the same.
			m_ImageCanvas.set5DImage(m_5DImage, m_Scale);
			m_ImageCanvas.setImagePosition(center.x, center.y);
		}
		// Repaints even when there is no image.
		m_ImageCanvas.repaint();
	}

	/**
	 * The length of the scale bar in micrometres: 1, 2 or 5 times a power of ten, the largest
	 * such length not over the given one.
	 */
	static double scaleBarLength_um(double maxLength_um) {
		// A length of 0 or less gives 0, which draws an empty bar.
		if (maxLength_um <= 0.0) {
			return 0.0;
		}
		// power is the largest power of ten not over the limit; 37.3 gives power 10, where 50 is
		// too long and 20 is taken; 0.8 gives power 0.1 and takes 0.5.
		double power = Math.pow(10.0, Math.floor(Math.log10(maxLength_um)));
		for (double step : new double[] { 5.0, 2.0, 1.0 }) {
			if (step * power <= maxLength_um) {
				return step * power;
			}
		}
		return power;
	}

	/**
	 * Draws the panel's tools over the image: the crosshair through the middle of the canvas, the
	 * scale bar at its lower right (about a fifth of the canvas wide, in a round length of
	 * micrometres), and the image's comments at its upper left.
	 */
	private final class _ToolsOverlay implements ImageOverlayRenderer {

		/**
		 * Left empty; drawOverlay uses the scale passed to each call instead.
		 */
		public void setCanvasScale(float scale) {
		}

		public void drawOverlay(Graphics2D g2, Rectangle canvasBounds, Rectangle clipBounds, Rectangle visiblePixelRegion,
				double scale, int xOffset, int yOffset) {
			g2.setColor(Color.YELLOW);
			if (m_CrosshairTool.isEnabled()) {
				// The canvas middle shows the centre image pixel, so the crosshair marks m_Center.
				int cx = canvasBounds.x + canvasBounds.width / 2;
				int cy = canvasBounds.y + canvasBounds.height / 2;
				g2.drawLine(canvasBounds.x, cy, canvasBounds.x + canvasBounds.width, cy);
				g2.drawLine(cx, canvasBounds.y, cx, canvasBounds.y + canvasBounds.height);
			}
			// Read once into a local, so the whole drawing uses the same image.
			FiveDImage image = m_5DImage;
			if (image == null) {
				return;
			}
			if (m_ScaleBarTool.isEnabled() && image.getPixelDimension_um(0) > 0.0 && scale > 0.0) {
				// Divides the pixel size the image reports at index 0 by the passed scale; example
				// 0.5 µm and scale 2 give 0.25 µm per screen pixel, a 400 wide canvas allows 20
				// µm, so an 80 pixel bar ends 20 pixels from the right edge, 20 pixels above the
				// bottom, labelled 4 pixels above it.
				double umPerScreenPixel = image.getPixelDimension_um(0) / scale;
				double length_um = scaleBarLength_um(canvasBounds.width / 5.0 * umPerScreenPixel);
				int length = (int) Math.round(length_um / umPerScreenPixel);
				int x = canvasBounds.x + canvasBounds.width - length - 20;
				int y = canvasBounds.y + canvasBounds.height - 20;
				g2.fillRect(x, y, length, 4);
				g2.drawString(String.format("%s \u00b5m", new java.text.DecimalFormat("0.###").format(length_um)), x, y - 4);
			}
			if (m_AnnotationTool.isEnabled() && image.getImageComments() != null) {
				int y = canvasBounds.y + 5;
				// Each line first moves down one font height, so the first baseline sits a full
				// line below the top margin of 5.
				for (String line : image.getImageComments().split("\\n")) {
					y += g2.getFontMetrics().getHeight();
					g2.drawString(line, canvasBounds.x + 5, y);
				}
			}
		}

		@Override
		public Object clone() {
			// Returns a new overlay of this same panel, sharing no state with the original since
			// the overlay has no fields.
			return new _ToolsOverlay();
		}
	}

	@Override
	public Dimension getPreferredSize() {
		// Falls back to 400 x 400 unless a preferred size was set on the panel.
		return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(400, 400);
	}
}
