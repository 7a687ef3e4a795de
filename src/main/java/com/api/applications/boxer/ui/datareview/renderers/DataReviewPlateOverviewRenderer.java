/*
 * Draws a multi-well plate as a scalable image panel and lets the user pick wells and fields on it
 * for data review. Two overlay renderers share the drawing: one paints heat-map or
 * acquisition-state colours when the model is not in thumbnail mode, the other paints image
 * thumbnails when it is, and each returns at once in the other mode. Property changes from the
 * review model rebuild the row-major well grid through _refresh and recolour it through
 * _refreshHeatMap or a background _ThumbnailWorker. Before drawing wells, each overlay sizes the
 * plate frame to the canvas and places every well with _setWellsPosition. The mouse handlers then
 * hit-test those pixel rectangles to fire LclPlateIndexEvent notifications and to edit the stack's
 * fused-image selection.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.HeatMapConfigEntry;
import com.api.applications.boxer.config.HeatMapConfigList;
import com.api.applications.boxer.config.PlateTypeConfigInfo;
import com.api.applications.boxer.data.ScannedWellInfo;
import com.api.applications.boxer.data.ThumbnailInfo;
import com.api.applications.boxer.data.imagestack.FusedImageModel;
import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.imagestack.Images;
import com.api.applications.boxer.data.imagestack.PerformanceEvent;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ControlMap;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.LclPlateIndexEvent;
import com.api.applications.boxer.events.LclPlateIndexListener;
import com.api.applications.boxer.events.LocalEventNotifier;
import com.api.applications.boxer.events.OthDataReviewRequestEvent;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.applications.boxer.ui.components.userdefined.ValueColorScale;
import com.api.applications.boxer.ui.components.userdefined.ValueMarkerScale;
import com.api.applications.boxer.ui.datareview.models.DataReviewOverviewModel;
import com.api.applications.boxer.ui.datareview.models.DataReviewSyncModel;
import com.api.applications.boxer.ui.datareview.models.IDataReviewOverviewModel;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.models.MontageModel;
import com.api.applications.boxer.ui.dialogs.explorer.MovieWellFieldData;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.ComponentRepository;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.applications.boxer.ui.overlays.DefaultROIImageOverlayRenderer;
import com.api.applications.boxer.ui.overlays.PointListSelectionRoiOverlayRenderer;
import com.api.applications.boxer.ui.panels.plateviewer.IPlateViewerCurrentOperation;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.FieldSetupModel;
import com.api.applications.boxer.ui.panels.utils.DataReviewTransferHandler;
import com.api.framework.file.FileUtility;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.CCDPanelInfo;
import com.api.icsconnector.data.ControlWellType;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.hardware.ICSlide;
import com.api.icsconnector.utils.PlateUtility;
import com.api.image.ImageMouseEvent;
import com.api.image.ImageMouseListener;
import com.api.image.ImageMouseMotionListener;
import com.api.iwl.interfacedef.IImageOverlayRenderer;
import com.api.iwl.panel.BaseImageDisplayPanel;
import com.api.iwl.util.AbstractBackgroundQueueConsumer;
import com.api.iwl.util.GuiUtil;
import com.api.iwl.util.PerfUtil;
import com.api.scripting.impl.IJyHeatMapScale;
import com.api.scripting.impl.JyHeatMapScale;
import com.api.tools.color.ColorMapManager;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.commons.lang3.ArrayUtils;

public class DataReviewPlateOverviewRenderer extends BaseImageDisplayPanel
        implements DataReviewTransferHandler.IKeyProvider, PropertyChangeListener, IDataReviewRenderer {
	/**
	 * Read and cleared on the event thread by _RedrawRequest, which redraws only when this is set
	 * and s_HasError is not; being static, it is shared by every instance of the class.
	 */
	public static boolean s_NeedRedraw = false;
	/**
	 * Suppresses the redraw of the next _RedrawRequest, which resets it to false whether or not it
	 * redrew.
	 */
	public static boolean s_HasError = false;
	/**
	 * Drawn at the top left of the canvas, below TWOD_MSG, when no well, field or thumbnail was
	 * painted in a non-white colour or as an image.
	 */
	private static final String NO_IMAGES_MSG = "No images found for the current view.  Zoom out or use scrolling to find images.";
	private static final String TWOD_MSG = "The overview of a channel with a single Z slice is displayed at all Z";

	/**
	 * Pixel position of the plate frame's top-left corner on the canvas; each overlay draw
	 * recentres the frame in the visible bounds and overwrites both values before wells are
	 * placed, so these start values only matter before the first draw.
	 */
	private int m_OriginalStartX = 5;
	private int m_OriginalStartY = 5;
	/**
	 * Pixels left free on each side of the plate frame along whichever canvas dimension limits its
	 * size.
	 */
	protected final int m_Margin = 5;
	/**
	 * Well ids are drawn beside wells only when the display scale exceeds this value and well
	 * outlines are enabled.
	 */
	private final double m_MinScaleToDisplayLabel = 1.5;

	// coordinates unit: um
	protected PlateTypeConfigInfo m_PlateTypeConfigInfo = null;

	/**
	 * Grid size from the plate type; _initWellList builds m_Rows * m_Cols wells, and
	 * _setWellsPosition does nothing while the list size differs from that product.
	 */
	protected int m_Rows;
	protected int m_Cols;
	/**
	 * Plate size in micrometres; these defaults are replaced in the constructor by the scanner
	 * slide size, and every pixel to micrometre conversion in this class uses them.
	 */
	protected float m_PlateWidth = 127760.0f;
	protected float m_PlateHeight = 85480.0f;

	/**
	 * Plate-type geometry in micrometres, stored unscaled by _refresh; the getters near the end of
	 * the class apply the montage well scale.
	 */
	private float m_TopLeftWellCenterOffsetHorizontal;
	private float m_TopLeftWellCenterOffsetVertical;
	private float m_WellSpacingHorizontal;
	private float m_WellSpacingVertical;

	/**
	 * Pixel size of the plate frame, set by the overlays on each draw; both are zero until the
	 * first draw, so the coordinate and margin conversions that divide by them depend on a draw
	 * having happened.
	 */
	private int m_FrameWidth = 0;
	private int m_FrameHeight = 0;

	final protected DefaultROIImageOverlayRenderer m_ROIImageOverlayRenderer;

	/**
	 * Scanned wells of the current stack keyed by well id such as B3; replaced wholesale by
	 * _refresh and _updateSelectedWells, while the ScannedWellInfo objects inside are updated in
	 * place by the _find helpers.
	 */
	protected HashMap<String, ScannedWellInfo> m_SelectedWellItems = new HashMap<>();
	/**
	 * All plate wells in row-major order, so the zero-based well at row r and column c sits at
	 * index r * m_Cols + c; the mouse code keeps 1-based row and column, hence its (row - 1) *
	 * m_Cols + col - 1 lookups. Example: row 2, column 3 on a 12-column plate is index 14.
	 */
	protected Vector<_PlateBaseWell> m_WellList = new Vector<>();
	/**
	 * Same wells keyed by getWellId(), used to match scanned wells, colour maps and well info by
	 * id.
	 */
	protected HashMap<String, _PlateBaseWell> m_WellMap = new HashMap<>();
	/**
	 * First row and first column of the grid; _findCol and _findRow hit-test only against these,
	 * which works because _setWellsPosition gives every well in a column the same X span and every
	 * well in a row the same Y span.
	 */
	protected Vector<_PlateBaseWell> m_FirstRowWellList;
	protected Vector<_PlateBaseWell> m_FirstColWellList;

	/**
	 * 1-based grid position under the mouse, or -1; the column is looked up only after a row was
	 * found.
	 */
	protected int m_CurrentPointedRow = -1;
	protected int m_CurrentPointedCol = -1;
	/**
	 * Well and field panel under the last click, taken from _findField; null when the click missed
	 * every non-excluded panel.
	 */
	protected WellInfo m_CurrentPointedWellInfo = null;
	protected Integer m_CurrentPointedFieldIndex = null;
	/**
	 * Last cell that caused a hover redraw; only updated in thumbnail mode, so while these stay -1
	 * the heat-map view redraws on every move over a scanned well.
	 */
	protected int m_PreviousPointedRow = -1;
	protected int m_PreviousPointedCol = -1;
	/**
	 * Scanned well last resolved by a click, popup or getKey; it is the payload of the popup menu
	 * and CSV export events and is kept when the pointer leaves scanned wells.
	 */
	protected ScannedWellInfo m_CurrentSelectedScannedWellInfo = null;

	/**
	 * All LclPlateIndexEvent notifications of this panel go through this notifier: clicks, double
	 * clicks, hovers, fusing-selection changes and menu actions.
	 */
	public LocalEventNotifier<LclPlateIndexEvent, LclPlateIndexListener> LocalPlateIndexEvents = new LocalEventNotifier<>(
			LclPlateIndexListener.class);
	protected IDataReviewOverviewModel m_DrModel;

	/**
	 * Well fill colours; white is the reset colour that the drawing code compares against by
	 * reference, green and yellow mark present and missing images in the acquisition-state map.
	 */
	public final static Color s_WhiteWellColor = Color.white;
	public final static Color s_RedWellColor = Color.red.darker();
	public final static Color s_YellowWellColor = Color.yellow.darker();
	public final static Color s_GreenWellColor = Color.green.darker();

	private final Color m_DefaultWellColor = Color.white;
	private final Color m_ScannedWellColor = Color.yellow;
	private final Color m_CurrentPointedWellColor = Color.gray;
	private final BasicStroke m_SelectedWellStroke = new BasicStroke(2f);
	private final BasicStroke m_ScannedWellStroke = new BasicStroke(2f);
	private final Color m_UserWellSelectionColor = Color.MAGENTA.darker();

	/**
	 * Legend for the current heat map, replaced by _updateWellList; it is null in the
	 * acquisition-state view, so no legend is drawn there.
	 */
	private IJyHeatMapScale m_Scale;

	/**
	 * File names in the stack's image directory, reloaded once per acquisition-state refresh and
	 * passed to doesFileExist so each well check reuses one directory listing.
	 */
	private HashSet<String> m_FileNameMap;
	private JPopupMenu m_Popup = null;
	private JMenuItem m_ExploreImageMenuItem = null;
	private JMenuItem m_SaveFusedImagesMenuItem = null;
	private JMenuItem m_ExportHeatMapMenuItem;

	/**
	 * Thumbnail intensity window, set by rescaleThumbnails and converted to each panel's thumbnail
	 * levels whenever thumbnails are scaled for drawing.
	 */
	protected int m_DisplayMin = 0, m_DisplayMax = 255;

	/**
	 * Values behind a Spectrum heat map; null for marker-style maps and before the first heat-map
	 * refresh.
	 */
	private _ValueColorMap m_ValueMap;
	private MontageModel m_MontageModel = MontageModel.getInstance();

	/**
	 * Drag state: m_Point is the press position in canvas pixels and m_Center the image location
	 * at the canvas centre at press time; panning moves from m_Center by the drag distance, and
	 * cancelSketch nulls both to stop panning and hide the mini map.
	 */
	private Point m_Point;
	private Point2D m_StartPoint = new Point2D.Double();
	private Point2D m_Center;
	/**
	 * True while a scroll bar is held down, which keeps the mini map visible during scrolling.
	 */
	protected boolean m_ScrollActive = false;

	/**
	 * User-chosen heat-map range; null means the data minimum and maximum are used.
	 */
	private Double m_ColorMapDisplayMin, m_ColorMapDisplayMax;
	/**
	 * Created on each press and cleared on release; whether it is valid decides between dragging a
	 * field out and panning.
	 */
	private _TransferHandlerWrapper m_HandlerWrapper = null;

	private JMenuItem m_SaveMoviesMenuItem;
	/**
	 * Alt state kept by the toolkit-wide key listener and read by the click handlers to choose the
	 * Alt-click action.
	 */
	protected boolean m_AltKeyDown = false;

	/**
	 * Rubber-band rectangle shown while Ctrl or Shift dragging; on release its area adds wells to
	 * or removes them from the fusing selection.
	 */
	private PointListSelectionRoiOverlayRenderer m_PointListRoiRenderer;

	/**
	 * Registers for model property changes, takes the plate size from the scanner slide, and
	 * installs the drawing overlays, mouse handlers, popup menu, transfer handler and key
	 * tracking.
	 */
	protected DataReviewPlateOverviewRenderer(IDataReviewOverviewModel drModel) {
		super(true, true);
		m_DrModel = drModel;
		m_DrModel.addPropertyChangeListener(this);

		// The slide's dimensions replace the default plate size, so the frame's aspect ratio and
		// all micrometre conversions follow the scanner's slide.
		ICSlide slide = ICScanner.getSharedInstance().getSlide();
		m_PlateWidth = slide.getSlideWidth_um();
		m_PlateHeight = slide.getSlideHeight_um();

		m_ROIImageOverlayRenderer = new DefaultROIImageOverlayRenderer(this);
		m_PointListRoiRenderer = new PointListSelectionRoiOverlayRenderer();
		setBufferedImage(new BufferedImage(800, 600, BufferedImage.TYPE_4BYTE_ABGR));

		// One adapter handles both motion and button events, so the press, drag and release
		// handlers share the Ctrl and Shift state latched at press.
		_PlateOverviewMouseAdapter mouseAdapter = new _PlateOverviewMouseAdapter();
		addImageMouseMotionListener(mouseAdapter);
		addImageMouseListener(mouseAdapter);

		_initCanvas();

		// keep a set of filenames in the image directory
		m_FileNameMap = new HashSet<>();

		// Added in this order: heat-map overlay, thumbnail overlay, then the point-list rubber
		// band; the first two return at once when the model is in the other mode, so only one of
		// them paints wells.
		addImageOverlayRenderer(new _PlateIndexOverlayRenderer());
		addImageOverlayRenderer(new _PlateThumbnailOverlayRenderer());
		addImageOverlayRenderer(m_PointListRoiRenderer);

		// The handler set here is later fetched from the pressed component by
		// _TransferHandlerWrapper to start field drags.
		setTransferHandler(new DataReviewTransferHandler(null));

		// Record whether a scroll bar is being dragged; the mini map is drawn
		// while scrolling and the image is redrawn when the scroll bar is released.
		m_HSB.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				m_ScrollActive = true;
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				m_ScrollActive = false;
				// Redrawing on release removes the mini map, which is drawn only while a pan is in
				// progress or a scroll bar is held.
				redrawImage();
			}
		});

		m_VSB.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				m_ScrollActive = true;
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				m_ScrollActive = false;
				redrawImage();
			}
		});

		// Listens to key events across the whole application, not only this panel, so Alt is
		// tracked even when another component has the focus.
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {

			@Override
			public void eventDispatched(AWTEvent event) {
				if (event instanceof KeyEvent) {
					KeyEvent keyEvent = (KeyEvent) event;
					if (keyEvent.getSource() instanceof JComponent) {
						int eventType = keyEvent.getID();
						switch (keyEvent.getKeyCode()) {
						case KeyEvent.VK_ALT:
							if (eventType == KeyEvent.KEY_PRESSED) {
								m_AltKeyDown = true;
							} else if (eventType == KeyEvent.KEY_RELEASED) {
								m_AltKeyDown = false;

							}
							break;
						}
					}
				}
			}
		}, AWTEvent.KEY_EVENT_MASK);

	}

	@Override
	public IDataReviewViewerModel getDataReviewModel() {
		return m_DrModel;
	}

	/**
	 * Model for the well and field under the latest press; m_HandlerWrapper exists only between a
	 * press and its release, so this is meant to be called while a drag is in progress.
	 */
	public IDataReviewViewerModel getDRTransferModel() {
		return m_HandlerWrapper.getDRTransferModel();
	}

	/*
	 * Ignore the refresh rate when the current image stack was not acquired.
	 */
	@Override
	public boolean ignoreRefreshRate() {
		boolean ignore = false;
		if (!ImageStackConfig.isCurrentImageStackAcquiredImageStack()) {
			ignore = true;
		}
		return ignore;
	}

	/**
	 * Zooms to the well rectangle grown by 2 pixels on every side, converting canvas pixels to
	 * image pixels by dividing by the scale factor. Example: a 20 by 20 pixel well at scale 2
	 * gives a 12 by 12 image-pixel region starting at the image point under (StartX - 2, StartY -
	 * 2).
	 */
	protected void _zoomToWell(_PlateBaseWell well) {
		Point pts[] = getImagePointsFromCanvasPoint(well.StartX - 2, well.StartY - 2);
		Rectangle r = new Rectangle(pts[0].x, pts[0].y, (int) Math.round((well.Width + 4) / getScaleFactor()),
				(int) Math.round((well.Height + 4) / getScaleFactor()));
		zoomToROI(r);

		// With synced viewers on, the other data review views are told to switch to the same well.
		if (DataReviewSyncModel.getInstance().isSynced()) {
			EventNotifier.notifyOthDataReviewRequestListeners(OthDataReviewRequestEvent.SYNC_WELLID_CHANGE, -1,
					well.getWellId());
		}
	}

	/**
	 * Key given to the transfer handler: the scanned entry of the well under the pointer for the
	 * model's field, refreshed only while the pointer is on a scanned well and otherwise the last
	 * resolved one; it becomes null when the model's field is non-negative and differs from the
	 * well's current field.
	 */
	@Override
	public Object getKey() {
		if (m_CurrentPointedRow != -1 && m_CurrentPointedCol != -1) {
			_PlateBaseWell currentWell = m_WellList.elementAt((m_CurrentPointedRow - 1) * m_Cols + m_CurrentPointedCol - 1);
			if (currentWell.IsScannedWell) {
				m_CurrentSelectedScannedWellInfo = _findScannedWellInfoByWellAndFieldIndex(currentWell.getWellId(),
						m_DrModel.getDRFieldIndex());
			}
		}
		return m_CurrentSelectedScannedWellInfo;
	}

	/**
	 * Ends a pan in progress and hides the mini map by clearing the press state.
	 */
	private void cancelSketch() {
		m_Center = null;
		m_Point = null;
	}

	/**
	 * Maps model property names to refresh steps: a well-info change rebuilds the grid and heat
	 * map, a stack update rebuilds or only reselects wells, an image change refreshes thumbnail
	 * info, a field, time, Z, channel or map change regenerates thumbnails or the heat map, and a
	 * well-id change does nothing.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {

		if (event.getPropertyName().equals("DataReview.well_info_change")) {
			ImageStack stack = m_DrModel.getDRImageStack();
			if (stack != null) {
				AcquisitionProtocol protocol = stack.getProtocol();
				PlateTypeConfigInfo plateConfigInfo;
				HashMap<String, ScannedWellInfo> selectedWellItems;

				// Without a protocol the default plate is shown with no scanned wells.
				if (protocol != null) {
					plateConfigInfo = ProtocolConfig.mapDeviceToPlateTypeConfigInfo(protocol.getDevice());
					selectedWellItems = stack.retrieveScannedWellsFromImageStack2();
				} else {
					plateConfigInfo = BoxerConfigEngine.getSharedInstance().defaultPlate();
					selectedWellItems = new HashMap<>();
				}

				_refresh(plateConfigInfo, selectedWellItems);
				_refreshHeatMap();
			}
		} else if (event.getPropertyName().equals("DataReview.image_stack_update")) {
			// The event's old value carries a Boolean; when it is true the scanned wells are read
			// but nothing is refreshed yet.
			boolean waitForNotifications = (Boolean) event.getOldValue();
			if (!m_DrModel.isThumbnails()) {
				HashMap<String, ScannedWellInfo> selectedWellItems = m_DrModel.getDRImageStack()
						.retrieveScannedWellsFromImageStack2();
				if (!waitForNotifications) {

					AcquisitionProtocol protocol = m_DrModel.getDRImageStack().getProtocol();
					PlateTypeConfigInfo plateConfigInfo = (protocol != null)
							? ProtocolConfig.mapDeviceToPlateTypeConfigInfo(protocol.getDevice())
							: BoxerConfigEngine.getSharedInstance().defaultPlate();
					// Well info is updated before _refresh, whose _updateThumbnailInfo reads the
					// model's well info list for the Thumbnails map type to mark scanned wells.
					m_DrModel.updateWellInfoList();
					_refresh(plateConfigInfo, selectedWellItems);
					_refreshHeatMap();
				}
			} else {
				HashMap<String, ScannedWellInfo> selectedWellItems = m_DrModel.getDRImageStack()
						.retrieveScannedWellsFromImageStack2();
				if (!waitForNotifications) {
					// In thumbnail mode the grid is kept and only the scanned selection and
					// thumbnail info are renewed.
					_updateSelectedWells(selectedWellItems);
				}
			}
		} else if (event.getPropertyName().equals("DataReview.wellid_change")) {
		} else if (event.getPropertyName().equals("DataReview.iwfctz_change")) {
			_updateThumbnailInfo(true);
		} else if (event.getPropertyName().equals("DataReviewOverview.display_all_field")
				|| event.getPropertyName().equals("DataReviewOverview.map_type")
				|| event.getPropertyName().equals("DataReview.f_change")
				|| event.getPropertyName().equals("DataReview.z_change")
				|| event.getPropertyName().equals("DataReview.t_change")
				|| event.getPropertyName().equals("DataReview.wv_change")) {
			// Thumbnails are regenerated off the event thread by _ThumbnailWorker, while heat maps
			// are recomputed inline.
			boolean invokeThumbnailWorker = (m_DrModel.getDRImageStack() != null && m_DrModel.isThumbnails());
			if (invokeThumbnailWorker) {
				_ThumbnailWorker worker = new _ThumbnailWorker();
				worker.execute();
			} else {
				_refreshHeatMap();
			}
		}
	}

	public void resetToDefault() {
		fitToCanvas(false);
		redrawImage();
	}

	/**
	 * Reverses zoomToROIRequired: the ROI renderer is removed both as overlay and as mouse
	 * listener, so later drags pan again instead of drawing a region.
	 */
	public void zoomToROICancelled() {
		m_ROIImageOverlayRenderer.inactivate();
		removeImageOverlayRenderer(m_ROIImageOverlayRenderer);

		removeImageMouseListener(m_ROIImageOverlayRenderer);
		removeImageMouseMotionListener(m_ROIImageOverlayRenderer);
		redrawImage();
	}

	/**
	 * Arms region zoom: while the ROI renderer is active, drags in the mouse adapter are left to
	 * it, and the next release zooms to its region.
	 */
	public void zoomToROIRequired() {
		m_ROIImageOverlayRenderer.activate();
		addImageOverlayRenderer(m_ROIImageOverlayRenderer);

		addImageMouseListener(m_ROIImageOverlayRenderer);
		addImageMouseMotionListener(m_ROIImageOverlayRenderer);
	}

	/**
	 * The export itself is left to the listeners; the event carries the last resolved scanned
	 * well, which may be null.
	 */
	private void _exportAsCsv() {
		LclPlateIndexEvent event = new LclPlateIndexEvent(this, LclPlateIndexEvent.EID_EXPORT_HEATMAP_AS_CSV, m_CurrentSelectedScannedWellInfo);
		LocalPlateIndexEvents.notifyListeners(event);
	}

	/**
	 * Looks up a scanned well by id; a negative field index matches any field, otherwise the well
	 * matches only when its current selected field equals the index. Example: asking for B3 at
	 * field 1 while B3's current field is 2 returns null. A match is the object stored in
	 * m_SelectedWellItems.
	 */
	private ScannedWellInfo _findScannedWellInfoByWellAndFieldIndex(String wellId, int fieldIndex) {
		ScannedWellInfo scannedWellInfo = null;

		if (m_SelectedWellItems != null) {
			ScannedWellInfo selectedWellInfo = m_SelectedWellItems.get(wellId);
			if (selectedWellInfo != null) {
				if (fieldIndex < 0 || selectedWellInfo.getCurrentSelectedFieldIndex() == fieldIndex) {
					scannedWellInfo = selectedWellInfo;
					Debug.info("found ITEM " + selectedWellInfo.getWellLabel() + " | "
							+ selectedWellInfo.getCurrentSelectedFieldIndex() + " | "
							+ selectedWellInfo.getCurrentSelectedTimePoint() + " | "
							+ selectedWellInfo.getCurrentSelectedZIndex());

					if (fieldIndex >= 0) {
						selectedWellInfo.setCurrentSelectedFieldIndex(fieldIndex);
					}
				}
			}

		}
		return scannedWellInfo;
	}

	/**
	 * Marks every plate well whose id appears in the scanned selection; ids absent from the grid
	 * are ignored, and no flag is cleared here.
	 */
	private void _findScannedWells() {
		Collection<ScannedWellInfo> set = m_SelectedWellItems.values();

		for (ScannedWellInfo scannedWell : set) {
			String label = scannedWell.getWellId();
			if (m_WellMap.containsKey(label)) {
				_PlateBaseWell well = m_WellMap.get(label);
				well.IsScannedWell = true;
			}
		}
	}

	/**
	 * Builds acquisition-state colours for one wavelength, field, time and Z: green when the
	 * field's image file exists, yellow when it is missing or the field index is beyond the well's
	 * field list, no entry when the entry is still 0. It also sets IsScannedWell and recomputes
	 * isFusableWell for scanned wells.
	 */
	private HashMap<String, Color> _getDefaultColorMap(int wave, int field, int time, int z, boolean listing) {
		PerfUtil.PerfMark pMark = PerfUtil.getMark(this);
		HashMap<String, Color> colorMap = new HashMap<>();

		if (m_DrModel.getDRImageStack() != null) {
			Debug.info("updateWellList() :: wvIndex = " + wave + " f = " + field + " t = " + time + " z = " + z);
			Images images = m_DrModel.getDRImageStack().getImagesElement();

			if (m_SelectedWellItems != null && images != null) {

				// The directory is listed only when listing is false, which
				// _getDefaultColorMapAllFields arranges for the first field alone, so one listing
				// serves all fields.
				if (!listing) {
					String dir = images.getPath();
					// clear and reload the set of all filenames in the image
					// dir
					if (m_FileNameMap != null) {
						m_FileNameMap.clear();
					}
					if (dir != null) {
						m_FileNameMap = FileUtility.listFilesInDir(dir);
					}

					pMark.mark("listFiles complete");
				}

				// Each scanned well's entry for this field is written as 1 when the image file
				// exists and -1 when it does not; _mayActivatePopupMenu later reads -1 to disable
				// the image actions.
				m_DrModel.getDRImageStack().refreshMap();
				Collection<ScannedWellInfo> set = m_SelectedWellItems.values();
				for (ScannedWellInfo scannedWell : set) {
					int[] f = scannedWell.getScannedFields();
					boolean fileExists = m_DrModel.getDRImageStack().doesFileExist(wave, field, time, z,
							scannedWell.getWellLabel(), m_FileNameMap);
					// Out-of-range fields are only logged, leaving that well's entries unchanged.
					if (field >= 0 && field < f.length) {
						if (fileExists) {
							f[field] = 1;
						} else {
							f[field] = -1;
						}
					} else {
						Debug.warn("Field index out of range with field color values");
					}
				}

				pMark.mark("doesFileExist done");
			}

			Set<ScannedWellInfo> wellSet = null;
			Vector<String> fusedWellStatusVector = null;
			FusedImageModel fusedImageModel = m_DrModel.getDRImageStack().getFusedImageModel();
			if (fusedImageModel != null) {
				wellSet = fusedImageModel.getSelectedWells();

				fusedWellStatusVector = new Vector<>();
				for (ScannedWellInfo scannedWell : wellSet) {
					String status = String.format("%s.%d.%d.%d", scannedWell.getWellId(),
							scannedWell.getCurrentSelectedFieldIndex(), scannedWell.getCurrentSelectedTimePoint(),
							scannedWell.getCurrentSelectedZIndex());
					fusedWellStatusVector.add(status);
				}
			}

			Collection<ScannedWellInfo> set = m_SelectedWellItems.values();
			for (ScannedWellInfo scannedWell : set) {
				int[] f = scannedWell.getScannedFields();
				String label = scannedWell.getWellId();
				if (m_WellMap.containsKey(label)) {
					_PlateBaseWell well = m_WellMap.get(label);
					if (well == null) {
						continue;
					}

					well.IsScannedWell = true;
					// A field index beyond the array or a -1 entry gives yellow; a positive entry
					// gives green.
					if (field < f.length && f[field] >= 0) {
						if (f[field] > 0) {
							colorMap.put(label, s_GreenWellColor);
						}
					} else {
						colorMap.put(label, s_YellowWellColor);
					}

					String wt = String.format("%s.%d.%d.%d", label, field, time, z);
					if (wellSet != null && fusedWellStatusVector != null && fusedWellStatusVector.contains(wt)) {
						well.isFusableWell = true;
					} else {
						well.isFusableWell = false;
					}
				}
			}
		}

		pMark.mark("colorMap done");

		return colorMap;
	}

	/**
	 * Runs the per-field map for every field of the protocol's field setup, storing each field's
	 * colour under wellId.f and the requested field's colours also under the bare well id. Example
	 * with 3 fields and field 1 requested: B3 gets field 1's colour, and B3.0, B3.1 and B3.2 their
	 * own.
	 */
	private HashMap<String, Color> _getDefaultColorMapAllFields(int wave, int field, int time, int z) {
		HashMap<String, Color> colorMap = new HashMap<>();

		FieldSetupModel fieldSetupModel = new FieldSetupModel(m_DrModel.getDRImageStack().getProtocol());
		for (int f = 0; f < fieldSetupModel.getCurrentNumFields(); f++) {

			// Only the first field lists the image directory; later fields pass listing as true to
			// reuse that listing.
			HashMap<String, Color> fieldColorMap = _getDefaultColorMap(wave, f, time, z, (f != 0));
			if (f == field) {
				colorMap.putAll(fieldColorMap);
			}
			// mark the individual fields by their colors
			Set<Map.Entry<String, Color>> colorSet = fieldColorMap.entrySet();
			for (Map.Entry<String, Color> e : colorSet) {
				colorMap.put(e.getKey() + "." + f, e.getValue());

			}
		}

		return colorMap;
	}

	/**
	 * Builds the right-click menu once; its items act on m_CurrentSelectedScannedWellInfo, which
	 * _mayActivatePopupMenu resolves just before showing the menu.
	 */
	private void _initCanvas() {
		setFocusable(true);

		m_Popup = new JPopupMenu("Popup Menu");
		m_Popup.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// save movie menu item enabled only when there is at least
				// one selected well and more than one Z section or time point
				boolean enableSaveMovieMI = false;
				if (m_DrModel != null) {
					ImageStack imageStack = m_DrModel.getDRImageStack();
					if (imageStack != null) {
						enableSaveMovieMI = imageStack.getFusedImageModel().getSelectedWells().size() > 0;
					}
				}
				boolean hasZorT = m_DrModel.getDRMaxNumberOfZSections() > 1
						|| m_DrModel.getDRNumberOfActiveTimePoints() > 1;
				m_SaveMoviesMenuItem.setEnabled(enableSaveMovieMI & hasZorT);

			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {

			}
		});

		m_ExploreImageMenuItem = new JMenuItem("View Image");
		m_Popup.add(m_ExploreImageMenuItem);
		m_ExploreImageMenuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				LclPlateIndexEvent event = new LclPlateIndexEvent(DataReviewPlateOverviewRenderer.this,
						LclPlateIndexEvent.EID_EXPLORE_IMAGE, m_CurrentSelectedScannedWellInfo);
				LocalPlateIndexEvents.notifyListeners(event);
			}
		});

		m_SaveFusedImagesMenuItem = new JMenuItem("Save Fused Images...");
		m_Popup.add(m_SaveFusedImagesMenuItem);
		m_SaveFusedImagesMenuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				LclPlateIndexEvent event = new LclPlateIndexEvent(DataReviewPlateOverviewRenderer.this,
						LclPlateIndexEvent.EID_SAVE_FUSED_IMAGE, m_CurrentSelectedScannedWellInfo);
				LocalPlateIndexEvents.notifyListeners(event);
			}

		});

		m_SaveMoviesMenuItem = new JMenuItem("Save Movies...");
		m_Popup.add(m_SaveMoviesMenuItem);
		m_SaveMoviesMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A movie entry is made per well and field that has images: every field of each
				// fused-selected well when all fields are shown, otherwise only the field stored
				// in the selection entry.
				List<MovieWellFieldData> toMovieData = new ArrayList<>();

				FusedImageModel fm = m_DrModel.getDRImageStack().getFusedImageModel();
				// Movies are referenced to the directory that holds the stack file.
				File parent = m_DrModel.getDRImageStack().getFile().getParentFile();

				for (ScannedWellInfo swi : fm.getSelectedWells()) {
					if (m_DrModel.isDisplayAllFields()) {
						for (int f = 0; f < m_DrModel.getDRNumberOfFields(); f++) {
							Image[] images = m_DrModel.getDRImageStack().findImagesByWellAndField(swi.getWellId(), f);
							if (images != null && images.length > 0) {
								toMovieData.add(new MovieWellFieldData(swi.getWellId(), f, parent));
							}
						}
					} else {
						Image[] images = m_DrModel.getDRImageStack().findImagesByWellAndField(swi.getWellId(),
								swi.getCurrentSelectedFieldIndex());
						if (images != null && images.length > 0) {
							toMovieData.add(new MovieWellFieldData(swi.getWellId(), swi.getCurrentSelectedFieldIndex(),
									parent));
						}
					}
				}

				// An empty list yields a status message instead of opening the movie dialog.
				if (toMovieData.isEmpty()) {
					EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST,
							"No Images Found",
							"No Image were found for the well/field combination. A movie cannot be made.");
				} else {
					EventNotifier.notifyOthDataReviewRequestListeners(OthDataReviewRequestEvent.OPEN_MOVIE_DIALOG,
							toMovieData, null);
				}
			}
		});

		m_ExportHeatMapMenuItem = new JMenuItem("Export as CSV...");
		m_Popup.add(m_ExportHeatMapMenuItem);
		m_ExportHeatMapMenuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				_exportAsCsv();
			}
		});
	}

	/**
	 * Replaces all four collections with new ones, so any reference to the old lists stops
	 * following the grid, and clears the stack's fused-image selection. m_Rows and m_Cols must
	 * already hold the new plate size.
	 */
	private void _initWellList() {
		m_WellList = new Vector<>();
		m_WellMap = new HashMap<>();
		m_FirstRowWellList = new Vector<>();
		m_FirstColWellList = new Vector<>();

		_PlateBaseWell well;

		ImageStack imageStack = null;
		if (m_DrModel != null && (imageStack = m_DrModel.getDRImageStack()) != null) {
			imageStack.getFusedImageModel().clear();
		}

		for (int i = 0; i < m_Rows; i++) {
			for (int j = 0; j < m_Cols; j++) {
				well = new _PlateIndexWell();
				well.ColLabel = PlateUtility.getPlateColumnLabel(j);
				well.RowLabel = PlateUtility.getPlateRowLabel(i);

				((_PlateIndexWell) well).color = s_WhiteWellColor;

				m_WellList.addElement(well);
				m_WellMap.put(well.getWellId(), well);

				if (i == 0) {
					m_FirstRowWellList.addElement(well);
				}

				if (j == 0) {
					m_FirstColWellList.addElement(well);
				}

			}
		}
	}

	/**
	 * Swing reports the popup trigger on press on some platforms and on release on others, which
	 * is why both handlers call this. The menu appears only over a scanned well; view and
	 * save-fused are disabled when the field's image is missing, when no scanned entry matches the
	 * model's field, or when all fields are shown.
	 */
	private void _mayActivatePopupMenu(MouseEvent e) {
		if (m_Popup != null && e.isPopupTrigger()) {
			if (m_CurrentPointedRow != -1 && m_CurrentPointedCol != -1) {
				_PlateBaseWell currentWell = m_WellList.elementAt((m_CurrentPointedRow - 1) * m_Cols + m_CurrentPointedCol
						- 1);
				if (currentWell.IsScannedWell) {
					m_CurrentSelectedScannedWellInfo = _findScannedWellInfoByWellAndFieldIndex(currentWell.getWellId(),
							m_DrModel.getDRFieldIndex());
					
					if (m_CurrentSelectedScannedWellInfo != null) {
						// -1 marks a field whose image is missing
						if (m_CurrentSelectedScannedWellInfo.getScannedFields()[m_DrModel.getDRFieldIndex()] == -1) {
							m_ExploreImageMenuItem.setEnabled(false);
							m_SaveFusedImagesMenuItem.setEnabled(false);
						} else {
							m_ExploreImageMenuItem.setEnabled(!m_DrModel.isDisplayAllFields());
							m_SaveFusedImagesMenuItem.setEnabled(!m_DrModel.isDisplayAllFields());
						}
					} else {
						m_ExploreImageMenuItem.setEnabled(false);
						m_SaveFusedImagesMenuItem.setEnabled(false);
					}			
					m_Popup.show(this, e.getX(), e.getY());
				}
			}
		}

	}

	/**
	 * Mouse handling for the plate: clicks pick wells or fields, Ctrl or Shift drags edit the
	 * fusing selection, other drags either start a drag-and-drop of a field or pan the view, and
	 * release finishes region zoom or zoom-to-well.
	 */
	private class _PlateOverviewMouseAdapter implements ImageMouseMotionListener, ImageMouseListener {

		/**
		 * Modifier state latched at press, so drag and release act on the keys held when the
		 * gesture began; release clears them after applying a rubber-band selection.
		 */
		private boolean m_IsControlDown;
		private boolean m_IsShiftDown;

		/**
		 * Both branches resolve the clicked row, column, well and field the same way and differ
		 * only in ranking single clicks with modifiers: in the heat-map view Ctrl or Shift wins
		 * over Alt and needs the popup to exist, while in the thumbnail view Alt wins.
		 */
		@Override
		public void mouseClicked(ImageMouseEvent e) {			
			if (!m_DrModel.isThumbnails()) {
				m_CurrentPointedRow = _findRow(e.getY());
				if (m_CurrentPointedRow != -1) {
					m_CurrentPointedCol = _findCol(e.getX());
				}
				List<Object> list = _findField(e.getX(), e.getY());
				m_CurrentPointedWellInfo = (WellInfo) ((list.size() > 0) ? list.get(0) : null);
				m_CurrentPointedFieldIndex = (Integer) ((list.size() > 1) ? list.get(1) : null);				

				// A double click with all fields off opens the clicked well; with all fields on it
				// opens the clicked field, which needs a hit on a non-excluded panel.
				if (e.getClickCount() > 1) {
					if ((!m_DrModel.isDisplayAllFields() && m_CurrentPointedRow != -1 && m_CurrentPointedCol != -1)) {
						_doDoubleClickOnWellDisplayAllOff();
					} else if ((m_DrModel.isDisplayAllFields() && m_CurrentPointedWellInfo != null && m_CurrentPointedFieldIndex != null)) {
						_doDoubleClickOnFieldDisplayAllOn();
					}
				} else {
					if (m_Popup != null) {
						if (e.isControlDown() || e.isShiftDown()) {
							_doSingleCtrlOrShiftClick();
						} else if (m_AltKeyDown) {
							_doSingleAltClick();
						}						
					}
				}				
			} else {
				m_CurrentPointedRow = _findRow(e.getY());
				if (m_CurrentPointedRow != -1) {
					m_CurrentPointedCol = _findCol(e.getX());
				}
				List<Object> list = _findField(e.getX(), e.getY());
				m_CurrentPointedWellInfo = (WellInfo) ((list.size() > 0) ? list.get(0) : null);
				m_CurrentPointedFieldIndex = (Integer) ((list.size() > 1) ? list.get(1) : null);				

				if (e.getClickCount() > 1) {
					if ((!m_DrModel.isDisplayAllFields() && m_CurrentPointedRow != -1 && m_CurrentPointedCol != -1)) {
						_doDoubleClickOnWellDisplayAllOff();
					} else if ((m_DrModel.isDisplayAllFields() && m_CurrentPointedWellInfo != null && m_CurrentPointedFieldIndex != null)) {
						_doDoubleClickOnFieldDisplayAllOn();
					}
				} else {
			        if (m_AltKeyDown) {
			            _doSingleAltClick();
			        } else if (e.isControlDown() || e.isShiftDown()) {
			        	_doSingleCtrlOrShiftClick();
			        }
				}
			}
		}

		/**
		 * Alt-click reports the well under the pointer, with its field, time and Z set from the
		 * model, to LocalPlateIndexEvents; unscanned wells are ignored.
		 */
		private void _doSingleAltClick() {
			Debug.debug("DataReviewOverviewRenderer._doSingleAltClick");
			
			if (m_CurrentPointedRow != -1 && m_CurrentPointedCol != -1) {
				_PlateBaseWell currentWell = m_WellList.elementAt((m_CurrentPointedRow - 1) * m_Cols + m_CurrentPointedCol - 1);
				if (currentWell.IsScannedWell) {
					m_CurrentSelectedScannedWellInfo = _findCurrentSelectedScannedWellInfo(currentWell.getWellId());
					LclPlateIndexEvent event = new LclPlateIndexEvent(
							DataReviewPlateOverviewRenderer.this,
							LclPlateIndexEvent.EID_WELL_SINGLE_CLICK,
							m_CurrentSelectedScannedWellInfo);
					LocalPlateIndexEvents.notifyListeners(event);
				}
			}
		}

		/**
		 * Toggles the clicked scanned well in the fused-image selection of ImageStackConfig's
		 * current stack: an unmarked well gets a clone of its scanned entry added, a marked well
		 * loses every entry with its id, whatever field it was for. When all fields are shown the
		 * lookup uses field -1, so any field matches.
		 */
		private void _doSingleCtrlOrShiftClick() {
			Debug.debug("DataReviewOverviewRenderer._doSingleCtrlClick");
			
			if (m_CurrentPointedRow != -1 && m_CurrentPointedCol != -1) {
				_PlateBaseWell currentWell = m_WellList
						.elementAt((m_CurrentPointedRow - 1) * m_Cols + (m_CurrentPointedCol - 1));
				/*
				 * if the currentWell has not been selected, then add it to the list
				 * if the currentWell has been selected, then remove it from the list
				 */
				if (currentWell.IsScannedWell && !currentWell.isFusableWell) {
					currentWell.isFusableWell = true;

					FusedImageModel fm = ImageStackConfig.getCurrentImageStack().getFusedImageModel();
					if (fm != null) {
						Set<ScannedWellInfo> swiSet = fm.getSelectedWells();

						// selected state only depends on fov when displayAll
						// fields is false
						int field = (m_DrModel.isDisplayAllFields()) ? -1 : m_DrModel.getDRFieldIndex();

						m_CurrentSelectedScannedWellInfo = _findScannedWellInfoByWellAndFieldIndex(
								currentWell.getWellId(), field);
						if (m_CurrentSelectedScannedWellInfo != null) {
							swiSet.add((ScannedWellInfo) m_CurrentSelectedScannedWellInfo.clone());
							fm.setSelectedWells(swiSet);
						}
					}

					redrawImage();
					LclPlateIndexEvent event = new LclPlateIndexEvent(DataReviewPlateOverviewRenderer.this,
							LclPlateIndexEvent.EID_WELLS_SELECTED_FOR_FUSING, null);
					LocalPlateIndexEvents.notifyListeners(event);
				} else if (currentWell.IsScannedWell && currentWell.isFusableWell) {
					currentWell.isFusableWell = false;

					FusedImageModel fm = ImageStackConfig.getCurrentImageStack().getFusedImageModel();
					if (fm != null) {
						// Removal goes through the iterator, which allows deleting while walking
						// the set; entries are matched by well id only.
						for (Iterator<ScannedWellInfo> it = fm.getSelectedWells().iterator(); it.hasNext();) {
							if (it.next().getWellId().equals(currentWell.getWellId())) {
								it.remove();
							}
						}
					}

					LclPlateIndexEvent event = new LclPlateIndexEvent(DataReviewPlateOverviewRenderer.this,
							LclPlateIndexEvent.EID_WELLS_DESELECTED_FOR_FUSING, null);
					redrawImage();
					LocalPlateIndexEvents.notifyListeners(event);
				}
			}
			
			// Dumps the fused selection for debugging; this needs ImageStackConfig to have a
			// current stack.
			ImageStack sim = ImageStackConfig.getCurrentImageStack();
			FusedImageModel fm = sim.getFusedImageModel();
			fm.print();			
		}
		
		/**
		 * Opens the clicked field unless it is excluded: the scanned entry first takes the model's
		 * field, time and Z, then the clicked field index replaces the field. The well must have
		 * an entry in m_SelectedWellItems.
		 */
		private void _doDoubleClickOnFieldDisplayAllOn() {
			Debug.debug("DataReviewOverviewRenderer._doDoubleClickOnFieldDisplayAllOn");
			
			if (!m_CurrentPointedWellInfo.getExcludedFields().contains(m_CurrentPointedFieldIndex)) {								
				m_DrModel.updateWellInfoList();
	
				String wellId = m_CurrentPointedWellInfo.getWellID();
				m_CurrentSelectedScannedWellInfo = _findCurrentSelectedScannedWellInfo(wellId);
				m_CurrentSelectedScannedWellInfo.setCurrentSelectedFieldIndex(m_CurrentPointedFieldIndex);
				LclPlateIndexEvent event = new LclPlateIndexEvent(DataReviewPlateOverviewRenderer.this,
						LclPlateIndexEvent.EID_WELL_DOUBLE_CLICKED,
						m_CurrentSelectedScannedWellInfo);
				LocalPlateIndexEvents.notifyListeners(event); 
			}
		}
		
		/**
		 * Opens the pointed well with the model's current field, time and Z; unscanned wells are
		 * ignored.
		 */
		private void _doDoubleClickOnWellDisplayAllOff() {
			Debug.debug("DataReviewOverviewRenderer._doDoubleClickOnWellDisplayAllOff");
			
			_PlateBaseWell currentWell = m_WellList
					.elementAt((m_CurrentPointedRow - 1) * m_Cols + m_CurrentPointedCol - 1);
			if (currentWell.IsScannedWell) {
				m_DrModel.updateWellInfoList();
				m_CurrentSelectedScannedWellInfo = _findCurrentSelectedScannedWellInfo(currentWell.getWellId());
				LclPlateIndexEvent event = new LclPlateIndexEvent(DataReviewPlateOverviewRenderer.this,
						LclPlateIndexEvent.EID_WELL_DOUBLE_CLICKED,
						m_CurrentSelectedScannedWellInfo);
				LocalPlateIndexEvents.notifyListeners(event);
			}
		}
		
		/**
		 * Drags go to an active ROI renderer first, then to an active point-list rubber band;
		 * otherwise, unless Ctrl was held at press, a press on a field starts a drag-and-drop copy
		 * and any other press pans.
		 */
		@Override
		public void mouseDragged(ImageMouseEvent e) {
			if (m_ROIImageOverlayRenderer.isActive()) {
			} else if (m_PointListRoiRenderer.isActive()) {
				m_PointListRoiRenderer.setEndPosition(e.getX(), e.getY());
				redrawImage();
			} else if (!m_IsControlDown) {
				// When the press hit a field the pan state is cleared, so the view stays put while
				// the field is dragged out.
				if (m_HandlerWrapper != null) {
					if (m_HandlerWrapper.m_IsValid) {
						cancelSketch();
					}
					m_HandlerWrapper.exportAsDrag();
				}

				if (m_HandlerWrapper == null || !m_HandlerWrapper.m_IsValid) {
					if (m_Center != null && m_Point != null) {
						Point ptDraggedTo = e.getPoint();

						double scaleFactor = getScaleFactor();
						// The centre moves opposite to the drag by the drag distance divided by
						// the scale, keeping the image under the pointer. Example: dragging 40
						// pixels right at scale 2 moves the centre 20 image pixels left.
						double newCenterX = m_Center.getX() - (ptDraggedTo.getX() - m_Point.getX()) / scaleFactor;
						double newCenterY = m_Center.getY() - (ptDraggedTo.getY() - m_Point.getY()) / scaleFactor;
						moveTo(newCenterX, newCenterY);
					}
				}
			}
		}

		@Override
		public void mouseEntered(ImageMouseEvent e) {

		}

		@Override
		public void mouseExited(ImageMouseEvent e) {
			// Leaving the panel ends any pan and hides the mini map.
			cancelSketch();
		}

		/**
		 * Tracks the hovered cell, redraws when it changes over a scanned well, fires a hover
		 * event for the scanned well (with all fields shown, for the hovered field panel, looked
		 * up with an empty id between panels), fires a null hover event elsewhere, and updates the
		 * status bar position.
		 */
		@Override
		public void mouseMoved(ImageMouseEvent e) {
			m_CurrentPointedRow = _findRow(e.getY());
			if (m_CurrentPointedRow != -1) {
				m_CurrentPointedCol = _findCol(e.getX());
			}

			if (m_CurrentPointedRow != -1 && m_CurrentPointedCol != -1) {
				_PlateBaseWell currentWell = m_WellList
						.elementAt((m_CurrentPointedRow - 1) * m_Cols + m_CurrentPointedCol - 1);
				if (currentWell.IsScannedWell) {
					if (m_PreviousPointedRow != m_CurrentPointedRow || m_PreviousPointedCol != m_CurrentPointedCol) {
						if (m_DrModel.isThumbnails()) {
							m_PreviousPointedRow = m_CurrentPointedRow;
							m_PreviousPointedCol = m_CurrentPointedCol;
						}
						redrawImage();
					}

					if (m_DrModel.isDisplayAllFields()) {
						List<Object> list = _findField(e.getX(), e.getY());
						WellInfo eventWellInfo = (WellInfo) ((list.size() > 0) ? list.get(0) : null);
						// The cast unboxes the -1 default when no panel was hit.
						int eventFieldIndex = (Integer) ((list.size() > 1) ? list.get(1) : -1);
						String eventWellId = eventWellInfo != null ? eventWellInfo.getWellID() : "";

						_findWellAndShootMouseMoveEvent(eventWellId, eventFieldIndex);
					} else {
						_findWellAndShootMouseMoveEvent(currentWell.getWellId());
					}

				} else {
					_findWellAndShootMouseMoveEvent(null);
				}

			} else {
				_findWellAndShootMouseMoveEvent(null);
			}

			_showCoordinate(e);
		}

		/**
		 * Latches the press point, the current view centre, the modifiers and a transfer wrapper
		 * for the field under the pointer; Ctrl or Shift starts the point-list rubber band at the
		 * press point.
		 */
		@Override
		public void mousePressed(ImageMouseEvent ime) {

			m_Point = ime.getPoint();

			m_StartPoint = _getPlatePosition(ime.getX(), ime.getY(), m_PlateWidth, m_PlateHeight);
			m_Center = getImageLocationOfCanvasCenter();
			m_HandlerWrapper = new _TransferHandlerWrapper(ime);
	        m_IsControlDown = ime.isControlDown();
	        m_IsShiftDown = ime.isShiftDown();
	        
			if (m_IsShiftDown || m_IsControlDown) {
				m_PointListRoiRenderer.activate();
				m_PointListRoiRenderer.setStartPosition(ime.getX(), ime.getY());
				m_PointListRoiRenderer.setEndPosition(ime.getX(), ime.getY());
			} 
			
			_mayActivatePopupMenu(ime);
		}

		/**
		 * Finishes a rubber band first, then ends panning and drops the transfer wrapper, and
		 * finally completes region zoom, zoom-to-well, or shows the popup and redraws.
		 */
		@Override
		public void mouseReleased(ImageMouseEvent ime) {
			if (m_PointListRoiRenderer.isActive()) {
				m_PointListRoiRenderer.inactivate();
				
		        Point2D.Double curr = new Point2D.Double(ime.getX(), ime.getY());
		        // The selection rectangle is normalised from the press and release points,
		        // whichever way the drag went. Example: press (50, 80) and release (20, 30) give x
		        // 20, y 30, width 30 and height 50.
		        Rectangle2D.Double selectionBounds = new Rectangle2D.Double(
		        		(m_Point.getX() < curr.getX()) ? m_Point.getX() :curr.getX(), 
		        		(m_Point.getY() < curr.getY()) ? m_Point.getY() :curr.getY(),
		        		Math.abs(curr.getX() - m_Point.getX()),
		        		Math.abs(curr.getY() - m_Point.getY()));
		        
				FusedImageModel fusedImageModel = m_DrModel.getDRImageStack().getFusedImageModel();
				Set<ScannedWellInfo> selectedWells = fusedImageModel.getSelectedWells();
				if (selectedWells != null) {
					for (_PlateBaseWell well : m_WellList) {
				        Rectangle wellBounds = new Rectangle(well.StartX, well.StartY, well.Width, well.Height);
				        // Wells touched by the rectangle are handled: Ctrl adds a clone of the
				        // scanned entry and marks the well, Shift removes the entry and unmarks
				        // it. With all fields shown each field index is tried, but an entry
				        // matches only the field it currently selects.
				        if (wellBounds.intersects(selectionBounds)) {
				        	if (!m_DrModel.isDisplayAllFields()) {
								ScannedWellInfo selectedWell = _findScannedWellInfoByWellAndFieldIndex(well.getWellId(), m_DrModel.getDRFieldIndex());
								if (selectedWell != null) {
							        if (m_IsControlDown) {
							        	selectedWells.add((ScannedWellInfo) selectedWell.clone());
										well.isFusableWell = true;
							        } else if (m_IsShiftDown) {
							        	selectedWells.remove(selectedWell);
										well.isFusableWell = false;
							        }
								}
				        	} else {				        				        		
				        		for (int fi = 0; fi < m_DrModel.getDRNumberOfFields(); fi++) {
									ScannedWellInfo selectedWell = _findScannedWellInfoByWellAndFieldIndex(well.getWellId(), fi);
									if (selectedWell != null) {
								        if (m_IsControlDown) {
								        	selectedWells.add((ScannedWellInfo) selectedWell.clone());
											well.isFusableWell = true;
								        } else if (m_IsShiftDown) {
								        	selectedWells.remove(selectedWell);
											well.isFusableWell = false;
								        }
									}
				        		}
				        	}
				        }
					}

					// The latched modifiers are cleared only when the stack returned a selection
					// set.
					m_IsControlDown = false;
					m_IsShiftDown = false;

		            redrawImage();
				}
			}
			
			ImageStack sim = ImageStackConfig.getCurrentImageStack();
			FusedImageModel fm = sim.getFusedImageModel();
			fm.print();
			
			cancelSketch();
			m_HandlerWrapper = null;

			// An armed region zoom ends here: zoom, tell the toolbar, then disarm the ROI
			// renderer.
			if (m_ROIImageOverlayRenderer.isActive()) {
				zoomToROI(m_ROIImageOverlayRenderer.getROI());
				BoxerAppWindow.getDataReviewOverviewRenderer().getDataReviewInternalFrameToolBar().zoomToROIFinished();
				zoomToROICancelled();
			} else if (m_DrModel.getCurrentOperation() == IPlateViewerCurrentOperation.OperationStatus.OPERATION_ZOOM_IN_TO_WELL) {
				Point currentPointedPoint = new Point(ime.getX(), ime.getY());
				_PlateBaseWell currentWell = null;

				// In zoom-to-well mode a field panel under the pointer is tried first, falling
				// back to the well rectangle; _findField(Point) returns the owning well, so both
				// give a well.
				if ((currentWell = _findField(currentPointedPoint)) == null) {
					currentWell = _findWell(currentPointedPoint);
				}

				if (currentWell != null) {
					_zoomToWell(currentWell);
				}
				BoxerAppWindow.getDataReviewOverviewRenderer().getDataReviewInternalFrameToolBar().zoomToWellFinished();
			} else {
				_mayActivatePopupMenu(ime);
		        redrawImage();
			}
		}
	}

	/**
	 * Queued on the thumbnail resizing queue after a draw generated new thumbnails; processing it
	 * posts the flag test and redraw to the event thread.
	 */
	private class _RedrawRequest extends AbstractBackgroundQueueConsumer {

		@Override
		public boolean process() throws Exception {
			// Swing components are meant to be touched only on the event dispatch thread, so the
			// redraw is posted there instead of run on the queue's thread.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					if (s_NeedRedraw && s_HasError == false) {
						s_NeedRedraw = false;
						redrawImage();
					}

					s_HasError = false;
				}
			});
			return true;
		}
	}

	/**
	 * Generates thumbnails off the event thread: while running it listens to the model's
	 * thumbnail_progress changes and republishes them so process() drives the main frame's
	 * progress bar on the event thread; done() stops listening, restores the cursor and hides the
	 * bar.
	 */
	private class _ThumbnailWorker extends SwingWorker<Void, Integer> implements PropertyChangeListener {
		private final static int INITIALIZE = -1; // use amongst existing
													// progress values to
													// set up the progress
													// bar

		@Override
		protected void process(List<Integer> chunks) {
			for (Integer chunk : chunks) {
				switch (chunk) {
				case INITIALIZE:
					EventNotifier.notifyOthCursorWaitListeners();
					EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.SET_PROGRESS_BAR_VISIBILITY,
							true, null);
					break;
				default:
					EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.SET_PROGRESS_BAR_VALUE, chunk,
							String.format("Processing Thumbnails: %d%%", chunk));
				}
			}
		}

		@Override
		protected Void doInBackground() throws Exception {
			m_DrModel.addPropertyChangeListener(this);

			publish(INITIALIZE);

			int tIndex = m_DrModel.getDRTimeIndex();
			int zIndex = m_DrModel.getDRZIndex();
			int fIndex = m_DrModel.getDRFieldIndex();
			boolean all = m_DrModel.isDisplayAllFields();
			int chIndex = m_DrModel.getDRChannelIndex();

			// fall back to the first channel when no channel is selected
			if (chIndex < 0) {
				chIndex = 0;
			}

			// With all fields shown, the GUIDs of every field at this time, Z and channel are
			// concatenated, and the field count is passed where a single field index goes
			// otherwise.
			if (all) {
				String[] allGuids = new String[0];
				int numFields = m_DrModel.getDRNumberOfFields();
				for (int f = 0; f < numFields; f++) {
					allGuids = ArrayUtils.addAll(allGuids,
							m_DrModel.getDRImageStack().findAllGuidsForFTZC(f, tIndex, zIndex, chIndex));
				}
				m_DrModel.generateThumbnails(allGuids, chIndex, numFields, tIndex, zIndex, this);
			} else {
				String[] guids = m_DrModel.getDRImageStack().findAllGuidsForFTZC(fIndex, tIndex, zIndex, chIndex);
				m_DrModel.generateThumbnails(guids, chIndex, fIndex, tIndex, zIndex, this);
			}

			_updateThumbnailInfo(true);
			return null;
		}

		@Override
		public void done() {
			m_DrModel.removePropertyChangeListener(this);

			EventNotifier.notifyOthCursorDefaultListeners();
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.SET_PROGRESS_BAR_VISIBILITY, false, null);
		}

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			if (event.getPropertyName().equals("thumbnail_progress")
					&& (event.getOldValue() instanceof Integer)) {
				publish((Integer) event.getOldValue());
			}
		}
	}

	/**
	 * Snapshot of a press for drag-and-drop: it is valid only when the press landed on a
	 * non-excluded field panel, and then remembers that well and field for getDRTransferModel.
	 */
	private class _TransferHandlerWrapper {
		private ImageMouseEvent m_Event;
		private JComponent m_Source;
		private TransferHandler m_Handler;
		private boolean m_IsValid;
		public String m_TransferWell;
		public int m_TransferField;

		public _TransferHandlerWrapper(ImageMouseEvent event) {
			m_Event = event;
			m_Source = (JComponent) m_Event.getSource();
			m_Handler = m_Source.getTransferHandler();
			m_IsValid = _updateModel(m_Event);
		}

		/**
		 * Does nothing for invalid presses; otherwise asks the component's transfer handler to
		 * start a copy drag from the press event.
		 */
		public void exportAsDrag() {
			if (!m_IsValid) {
				return;
			}
			m_Handler.exportAsDrag(m_Source, m_Event, TransferHandler.COPY);
		}

		// remember the well and field under the mouse; false when there is none
		private boolean _updateModel(ImageMouseEvent e) {
			List<Object> list = _findField(e.getX(), e.getY());
			WellInfo wellInfo = (WellInfo) ((list.size() > 0) ? list.get(0) : null);
			if (wellInfo == null) {
				return false;
			}
			int fieldIndex = (list.size() > 1) ? ((Integer) list.get(1)).intValue() : -1;
			if (fieldIndex < 0) {
				return false;
			}
			m_TransferWell = wellInfo.getWellID();
			m_TransferField = fieldIndex;
			return true;
		}

		/**
		 * Builds a fresh overview model on top of the review model, pointing at the pressed well
		 * and field.
		 */
		public IDataReviewViewerModel getDRTransferModel() {
			IDataReviewViewerModel model = new DataReviewOverviewModel();
			model.setDRModel(m_DrModel);
			model.setDRFieldIndex(m_TransferField);
			model.setDRWellId(m_TransferWell);
			return model;
		}
	}

	/**
	 * One plate well: a pixel rectangle set by _setWellsPosition on each draw, row and column
	 * labels set by _initWellList, and the scanned and fusing flags that drawing and click
	 * handling read.
	 */
	@SuppressWarnings("unused")
	protected class _PlateBaseWell {
		public int StartX = 0;
		public int StartY = 0;
		public int Width = 0;
		public int Height = 0;
		public String RowLabel = "";
		public String ColLabel = "";
		public int Row = 0;
		public int Col = 0;
		public boolean IsScannedWell = false;
		public boolean isFusableWell = false;

		public _PlateBaseWell() {

		}

		/**
		 * Id used as key throughout this class: trimmed row label followed by trimmed column
		 * label, so B and 3 give B3.
		 */
		public String getWellId() {
			StringBuffer sb = new StringBuffer();
			sb.append(this.RowLabel.trim());
			sb.append(this.ColLabel.trim());
			return sb.toString();
		}

	}

	/**
	 * Thumbnail view overlay; it draws nothing unless the model is in thumbnail mode.
	 */
	private class _PlateThumbnailOverlayRenderer extends _PlateBaseOverlayRenderer {

		@Override
		public void drawOverlay(Graphics2D g2d, Rectangle imageBounds, Rectangle imageVisibleBounds,
				Rectangle viewportSize, double scale) {

			if (!m_DrModel.isThumbnails()) {
				return;
			}

			int canvasWidth = imageVisibleBounds.width;
			int canvasHeight = imageVisibleBounds.height;

			// Fits a frame with the plate's aspect ratio into the visible area, leaving m_Margin
			// on the limiting side, then centres it. Example: a 127760 by 85480 um plate has a
			// ratio of about 0.669; on an 800 by 600 area 0.75 is larger, so the frame is 790 by
			// 528, placed 5 pixels in from the left and 36 down.
			if (canvasWidth != 0) {
				float rate = m_PlateHeight / m_PlateWidth;

				if ((float) canvasHeight / canvasWidth >= rate) {
					setFrameWidth(canvasWidth - 2 * m_Margin);
					setFrameHeight((int) (m_FrameWidth * rate));
				} else {
					setFrameHeight(canvasHeight - 2 * m_Margin);
					setFrameWidth((int) (m_FrameHeight / rate));
				}

			} else {
				setFrameWidth(0);
				setFrameHeight(0);
			}
			setOriginalStartX(imageVisibleBounds.x + (canvasWidth - m_FrameWidth) / 2);
			setOriginalStartY(imageVisibleBounds.y + (canvasHeight - m_FrameHeight) / 2);

			_drawFrame(g2d);

			// Without a stack only the empty frame is shown.
			if (m_DrModel.getDRImageStack() == null) {
				return;
			}
			// The first well pass also fills unscanned wells when empty fields are shown; the
			// second repeats only the outlines, now on top of the thumbnails.
			_setWellsPosition();
			_drawWellList(g2d, scale, true);
			_drawThumbnails(g2d, imageBounds);
			_drawWellList(g2d, scale, false);
			_drawLabels(g2d);
			_drawSelectionArc(g2d);
			_drawSketch(g2d, imageVisibleBounds, viewportSize, scale);
			_highlightSelectedWell(g2d);
		}

		/**
		 * Recomputes each well's isFusableWell from the fused selection at the model's field, time
		 * and Z, then outlines fusable scanned wells 2 pixels outside their rectangle in the
		 * selection colour; click handling reads the flags written here.
		 */
		private void _drawSelectionArc(Graphics2D g2d) {
			g2d.setColor(m_DefaultWellColor);

			FusedImageModel fm = m_DrModel.getDRImageStack().getFusedImageModel();
			Set<ScannedWellInfo> selectedWellSet = null;
			Vector<String> fusedWellStatusVector = null;
			if (fm != null) {
				selectedWellSet = fm.getSelectedWells();

				fusedWellStatusVector = new Vector<>();
				for (ScannedWellInfo swi : selectedWellSet) {
					String status = String.format("%s.%d.%d.%d", swi.getWellId(), swi.getCurrentSelectedFieldIndex(),
							swi.getCurrentSelectedTimePoint(), swi.getCurrentSelectedZIndex());
					fusedWellStatusVector.add(status);
				}
			}

			for (int i = 0; i < m_WellList.size(); i++) {
				_PlateBaseWell well = m_WellList.elementAt(i);
				String wt = String.format("%s.%d.%d.%d", well.getWellId(), m_DrModel.getDRFieldIndex(), m_DrModel.getDRTimeIndex(),
						m_DrModel.getDRZIndex());
				if (selectedWellSet != null && fusedWellStatusVector != null && fusedWellStatusVector.contains(wt)) {
					well.isFusableWell = true;
				} else {
					well.isFusableWell = false;
				}

				if (well.IsScannedWell && well.isFusableWell) {
					g2d.setColor(m_UserWellSelectionColor);
					g2d.setStroke(m_SelectedWellStroke);
					g2d.drawRect(well.StartX - 2, well.StartY - 2, well.Width + 4, well.Height + 4);
				} else {
					g2d.setColor(m_DefaultWellColor);
				}
			}
		}

		/**
		 * Draws each well's thumbnail, or each field panel's when all fields are shown, skipping
		 * panels outside the visible rectangle; if any thumbnail was newly generated during the
		 * draw, a _RedrawRequest is queued.
		 */
		private void _drawThumbnails(Graphics2D g2d, Rectangle visible) {
			PerfUtil.PerfMark pMark = PerfUtil.getMark(this);

			Vector<?> infoList = m_DrModel.getWellInfoList();
			if (infoList == null) {
				return;
			}
			Rectangle panelBounds;
			Rectangle wellBounds;
			Map<String, Rectangle> panelBoundsMap, wellBoundsMap;
			wellBoundsMap = _getWellBoundMap();
			panelBoundsMap = _getPanelBoundMap();

			long generateTime = 0;
			long drawTime = 0;
			long scaleTime = 0;
			double progressFraction = 100.0 / infoList.size();
			int progress, previous = 0;

			boolean drewSomething = false;
			boolean generatedNew = false;
			ColorModel cm = ThumbnailInfo.getColorModel(
					BoxerAppWindow.getDataReviewOverviewRenderer().getDisplayScalingModel().getColorMapModel(),
					m_DisplayMin, m_DisplayMax);

			ConcurrencyManager.s_ThumbnailResizingQueue.flushQueue();
			g2d.setClip(visible);

			// Wells and well info are matched by position, so with lists of different length the
			// draw stops here, before the status messages.
			if (m_WellList.size() != infoList.size()) {
				return;
			}

			m_DrModel.makeThumbDir();

			for (int i = 0; i < infoList.size(); i++) {
				_PlateBaseWell well = m_WellList.elementAt(i);
				WellInfo info = (WellInfo) infoList.elementAt(i);

				if (m_DrModel.isDisplayAllFields()) {
					for (CCDPanelInfo panelInfo : info.getCCDPanelVector()) {
						panelBounds = panelBoundsMap.get(well.getWellId() + "." + panelInfo.getFieldIndex());

						// Panels outside the visible part of the canvas are skipped to avoid
						// generating thumbnails nobody sees.
						if (!panelBounds.intersects(visible)) {
							continue;
						}

						long start = System.currentTimeMillis();
						generatedNew |= m_DrModel.generateNewThumbnail(panelBounds.width, panelBounds.height,
								info.getGEWellLabel(), panelInfo);
						generateTime += System.currentTimeMillis() - start;

						start = System.currentTimeMillis();
						// m_DisplayMin and m_DisplayMax are converted to this panel's thumbnail
						// levels before scaling.
						BufferedImage img = panelInfo.getScaledThumbnail(cm, panelInfo.toThumbnailLevel(m_DisplayMin), panelInfo.toThumbnailLevel(m_DisplayMax));
						scaleTime += System.currentTimeMillis() - start;

						if (img != null) {
							start = System.currentTimeMillis();
							g2d.drawImage(img, panelBounds.x, panelBounds.y, panelBounds.width, panelBounds.height, this);
							drewSomething = true;
							drawTime += System.currentTimeMillis() - start;
						}
					}
				} else {
					Vector<?> panelsVector = info.getCCDPanelVector();
					wellBounds = wellBoundsMap.get(well.getWellId());

					if (!wellBounds.intersects(visible)) {
						continue;
					}

					// In single-field mode the panel at the model's field index stands for the
					// whole well and is stretched over the well rectangle.
					CCDPanelInfo panelInfo = (CCDPanelInfo) panelsVector.get(m_DrModel.getDRFieldIndex());

					String well_guid = panelInfo.getGuid();
					// An empty GUID means no image for this well and field; a null one, that the
					// thumbnail worker has not looked it up yet.
					if (well_guid == null || well_guid.isEmpty()) {
						continue;
					}

					generatedNew |= m_DrModel.generateNewThumbnail(well.Width, well.Height, info.getGEWellLabel(),
							panelInfo);

					BufferedImage img = panelInfo.getScaledThumbnail(cm, panelInfo.toThumbnailLevel(m_DisplayMin), panelInfo.toThumbnailLevel(m_DisplayMax));
					if (img != null) {
						g2d.drawImage(img, well.StartX, well.StartY, well.Width, well.Height, this);
						drewSomething = true;
					}
				}

				progress = (int) (i * progressFraction);
				if (progress != previous) {
					previous = progress;
				}
			}

			if (generatedNew) {
				ConcurrencyManager.s_ThumbnailResizingQueue.put(new _RedrawRequest());
			}

			// The 2D notice appears when the current channel has one Z slice while the stack has
			// several.
			if (m_DrModel.getDRImageStack().getProtocol()
					.isWavelength2D(m_DrModel.getDRChannelIndex())
					&& m_DrModel.getDRMaxNumberOfZSections() > 1) {
				g2d.setFont(g2d.getFont().deriveFont(12f));
				g2d.setColor(UIManager.getColor("text"));
				g2d.drawString(TWOD_MSG, 20, 15);
			}

			if (drewSomething == false) {
				g2d.setFont(g2d.getFont().deriveFont(12f));
				g2d.setColor(UIManager.getColor("text"));
				g2d.drawString(NO_IMAGES_MSG, 20, 30);
			}

			pMark.mark("Drawing thumbnails, gen time = " + generateTime + ", scaling time = " + scaleTime
					+ ", drawing time = " + drawTime);
		}

		/**
		 * Outlines scanned wells in yellow when outlines are on, fills unscanned wells during the
		 * empty-field pass when empty fields are shown, and writes well ids once the scale passes
		 * m_MinScaleToDisplayLabel; wells with no well info are skipped.
		 */
		private void _drawWellList(Graphics2D g2d, double scale, boolean isEmtpyField) {

			g2d.setColor(m_DefaultWellColor);
			for (int i = 0; i < m_WellList.size(); i++) {
				_PlateBaseWell well = m_WellList.elementAt(i);
				WellInfo wellInfo = m_DrModel.getWellInfoMap().get(well.getWellId());
				if (wellInfo == null) {
					continue;
				}
				if (well.IsScannedWell) {
					if (m_MontageModel.isDrawWellOutline()) {
						if (well.Col == m_CurrentPointedCol && well.Row == m_CurrentPointedRow) {
							g2d.setColor(m_CurrentPointedWellColor);
							g2d.setStroke(m_ScannedWellStroke);
						} else {
							g2d.setColor(m_ScannedWellColor);
							g2d.setStroke(m_ScannedWellStroke);
						}

						// Only the all-fields view honours a round well shape; single-field
						// thumbnails are outlined as rectangles.
						if (m_DrModel.isDisplayAllFields()) {
							// shape 1: square well
							if (wellInfo.getWellShape() == 1) {
								g2d.drawRect(well.StartX, well.StartY, well.Width, well.Height);
							} else {
								g2d.drawOval(well.StartX, well.StartY, well.Width, well.Height);
							}
						} else {
							g2d.drawRect(well.StartX, well.StartY, well.Width, well.Height);
						}
					}
				} else if (m_MontageModel.isDrawEmptyFields() && isEmtpyField) {
					g2d.setColor(m_DefaultWellColor);
					g2d.fill3DRect(well.StartX, well.StartY, well.Width, well.Height, true);
				}

				// Labels sit up and left of the well by a quarter of the gap between spacing and
				// internal well width, converted to pixels. Example: 9000 um spacing, 6000 um
				// internal width and a 790 pixel frame on a 127760 um plate move the label about
				// 4.6 pixels.
				int x = well.StartX;
				int y = well.StartY;
				x = (int) (x - (m_PlateTypeConfigInfo.getWellSpacingX_um() - wellInfo.getInternalWellWidth_um())
						* m_FrameWidth / m_PlateWidth * 0.25);
				y = (int) (y - (m_PlateTypeConfigInfo.getWellSpacingY_um() - wellInfo.getInternalWellWidth_um())
						* m_FrameHeight / m_PlateHeight * 0.25);

				if (m_MontageModel.isDrawWellOutline() && scale > m_MinScaleToDisplayLabel) {
					g2d.setColor(Color.gray);
					// Font grows with zoom: above 1.5 and below 4 it is 8 points, from 4 to below
					// 5 it is 10, and from 5 up it is 12.
					int fontsize = 12;
					if (scale > m_MinScaleToDisplayLabel && scale < 4.0) {
						fontsize = 8;
					} else if (scale >= 4.0 && scale < 5.0) {
						fontsize = 10;
					} else if (scale >= 5.0) {
						fontsize = 12;
					}

					Font f = IUIResources.getCustomFont(IUIResources.StandardFont.BOLD, fontsize);
					g2d.setFont(f);
					g2d.drawString(well.getWellId(), x, y);
				}
			}
		}
	}

	/**
	 * Heat-map and acquisition-state overlay; it draws nothing in thumbnail mode, colours wells
	 * from their _PlateIndexWell colours and adds the heat-map legend.
	 */
	private class _PlateIndexOverlayRenderer extends _PlateBaseOverlayRenderer {

		@Override
		public void drawOverlay(Graphics2D g2d, Rectangle imageBounds, Rectangle imageVisibleBounds,
				Rectangle viewportSize, double scale) {
			if (m_DrModel.isThumbnails()) {
				return;
			}

			GuiUtil.antiAlias(g2d);

			int canvasWidth = imageVisibleBounds.width;
			int canvasHeight = imageVisibleBounds.height;

			if (canvasWidth != 0) {
				float rate = m_PlateHeight / m_PlateWidth;

				if ((float) canvasHeight / canvasWidth >= rate) {
					setFrameWidth(canvasWidth - 2 * m_Margin);
					setFrameHeight((int) (m_FrameWidth * rate));
				} else {
					setFrameHeight(canvasHeight - 2 * m_Margin);
					setFrameWidth((int) (m_FrameHeight / rate));
				}

			} else {
				setFrameWidth(0);
				setFrameHeight(0);
			}
			setOriginalStartX(imageVisibleBounds.x + (canvasWidth - m_FrameWidth) / 2);
			setOriginalStartY(imageVisibleBounds.y + (canvasHeight - m_FrameHeight) / 2);
			_drawFrame(g2d);

			_setWellsPosition();

			// Empty-well pass first, then coloured wells; only the first pass paints white wells,
			// and only when empty fields are shown.
			_drawWellList(g2d, imageVisibleBounds, scale, true);
			_drawWellList(g2d, imageVisibleBounds, scale, false);
			_drawLabels(g2d);
			_drawSelectionArc(g2d);
			_drawScale(g2d);
			_drawSketch(g2d, imageVisibleBounds, viewportSize, scale);
			_highlightSelectedWell(g2d);
		}

		/**
		 * Picks the marker or bar legend from the scale style and restores the caller's font
		 * afterwards.
		 */
		private void _drawScale(Graphics2D g) {
			Font f = g.getFont();
			g.setFont(f.deriveFont(12f));
			if (m_Scale != null) {
				if (m_Scale.getStyle() == IJyHeatMapScale.Style.MARKERS) {
					_drawScaleMarkers(g);
				} else {
					_drawScaleBar(g);
				}
			}

			g.setFont(f);
		}

		/**
		 * Fills the legend rectangle with a gradient through the scale's colours at their
		 * fractions, writes each label at its fraction along the bar, and for a ValueColorScale
		 * the main label centred under it. Example: on a 200 pixel horizontal bar a label 40
		 * pixels wide at fraction 0.5 starts 80 pixels from the bar's left.
		 */
		private void _drawScaleBar(Graphics2D g) {
			float[] fractions = new float[m_Scale.getColors().size()];

			Color[] colors = new Color[m_Scale.getColors().size()];

			int count = 0;
			LinearGradientPaint paint;
			for (Map.Entry<Float, Color> entry : m_Scale.getColors()) {
				fractions[count] = entry.getKey();
				colors[count++] = entry.getValue();
			}

			if (m_Scale.getOrientation() == IJyHeatMapScale.Orientation.HORIZONTAL) {
				// LinearGradientPaint requires fractions strictly increasing within 0..1 and one
				// colour per fraction; the scale's colour entries must come in that order. The
				// gradient spans the bar where it is drawn.
				paint = new LinearGradientPaint(m_Scale.getLocation().x, 0f, m_Scale.getLocation().x + m_Scale.getSize().width, 0f, fractions, colors);
			} else {
				paint = new LinearGradientPaint(0f, m_Scale.getLocation().y, 0f, m_Scale.getLocation().y + m_Scale.getSize().height, fractions, colors);
			}

			g.setPaint(paint);
			g.fill(new Rectangle(m_Scale.getLocation(), m_Scale.getSize()));

			Dimension size = m_Scale.getSize();
			Point origin = m_Scale.getLocation();

			int x = origin.x;
			int y = origin.y;

			FontMetrics metrics = g.getFontMetrics();
			int lblWidth;

			for (Map.Entry<Float, String> entry : m_Scale.getLabels()) {
				if (m_Scale.getOrientation() == IJyHeatMapScale.Orientation.VERTICAL) {
					x = origin.x + 30;
					y = origin.y + (int) (size.height * entry.getKey());
				} else {
					lblWidth = metrics.stringWidth(entry.getValue());
					x = origin.x + (int) (size.width * entry.getKey()) - lblWidth / 2;
					y = origin.y + 30;
				}
				g.setColor(UIManager.getColor("text"));
				g.drawString(entry.getValue(), x, y);
			}

			if (m_Scale instanceof ValueColorScale) {
				lblWidth = metrics.stringWidth(((ValueColorScale) m_Scale).getMainLabel());
				x = origin.x + (int) (size.width * .5) - lblWidth / 2;
				y = origin.y + 30;
				g.setColor(UIManager.getColor("text"));
				g.drawString(((ValueColorScale) m_Scale).getMainLabel(), x, y);
			}
		}

		/**
		 * Draws a 24 pixel disc per colour, centred at its fraction along the scale and shifted 15
		 * pixels off the axis, then the labels at their fractions. Example: on a 200 pixel
		 * horizontal scale fraction 0.25 puts the disc's left edge 38 pixels from the origin.
		 */
		private void _drawScaleMarkers(Graphics2D g) {

			Dimension size = m_Scale.getSize();
			Point origin = m_Scale.getLocation();

			int x = origin.x;
			int y = origin.y;

			// nudge the markers off the scale
			if (m_Scale.getOrientation() == IJyHeatMapScale.Orientation.VERTICAL) {
				x += 15;
			} else {
				y -= 15;
			}

			for (Map.Entry<Float, Color> entry : m_Scale.getColors()) {
				if (m_Scale.getOrientation() == IJyHeatMapScale.Orientation.VERTICAL) {
					y = origin.y + (int) (size.height * entry.getKey()) - 12;
				} else {
					x = origin.x + (int) (size.width * entry.getKey()) - 12;
				}
				g.setColor(entry.getValue());
				g.fill(new Ellipse2D.Float(x, y, 24, 24));
			}

			for (Map.Entry<Float, String> entry : m_Scale.getLabels()) {
				if (m_Scale.getOrientation() == IJyHeatMapScale.Orientation.VERTICAL) {
					x = origin.x + 35;
					y = origin.y + (int) (size.height * entry.getKey());
				} else {
					x = origin.x + (int) (size.width * entry.getKey());
					y = origin.y + 25;
				}

				g.setColor(UIManager.getColor("text"));
				g.drawString(entry.getValue(), x, y);
			}
		}

		/**
		 * Circles every fusable scanned well with a full 360-degree arc grown by half the stroke
		 * width; it only reads isFusableWell, which the click and rubber-band code set.
		 */
		private void _drawSelectionArc(Graphics2D g2d) {
			g2d.setColor(s_WhiteWellColor);
			for (int i = 0; i < m_WellList.size(); i++) {
				_PlateBaseWell well = m_WellList.elementAt(i);
				if (well.IsScannedWell && well.isFusableWell) {
					g2d.setColor(m_UserWellSelectionColor);
					g2d.setStroke(m_ScannedWellStroke);
					g2d.drawArc(well.StartX - (int) (m_ScannedWellStroke.getLineWidth() / 2), well.StartY
							- (int) (m_ScannedWellStroke.getLineWidth() / 2), well.Width
							+ (int) (m_ScannedWellStroke.getLineWidth() / 2), well.Height
							+ (int) (m_ScannedWellStroke.getLineWidth() / 2), 0, 360);
				} else {
					g2d.setColor(s_WhiteWellColor);
				}
			}
		}

		/**
		 * Paints wells in their heat-map colour, filled in single-field view and outlined in
		 * all-fields view, then in all-fields view fills each field panel with its own colour.
		 * Colour tests compare by reference with Color.white, the same object as s_WhiteWellColor,
		 * so only wells left at the reset colour count as empty; a white produced by a colour map
		 * still counts as drawn.
		 */
		private void _drawWellList(Graphics2D g2d, Rectangle canvasViewBounds, double scale, boolean isEmtpyField) {

			g2d.setColor(s_WhiteWellColor);
			boolean drewSomething = false;

			boolean hasProtocol = (m_DrModel != null && m_DrModel.getDRImageStack() != null && m_DrModel
					.getDRImageStack().getProtocol() != null);
			// Point-list protocols show only their selected field panels.
			boolean isPointList = (hasProtocol) ? m_DrModel.getDRImageStack().getProtocol().isPointList() : false;

			for (int i = 0; i < m_WellList.size(); i++) {
				_PlateBaseWell well = m_WellList.elementAt(i);
				WellInfo wellInfo = m_DrModel.getWellInfoMap().get(well.getWellId());
				if (wellInfo == null) {
					continue;
				}

				g2d.setColor(((_PlateIndexWell) well).color);

				//
				// Detect if at least one of the wells was drawn in non-white scale
				// color. Later on it will be used to decide, whether to show "No Images Found"
				// message, if none of them are drawn in non-white scale color.
				//
				if (g2d.getColor() != Color.white) {
					drewSomething = true;
				}

				if (g2d.getColor() != Color.white || m_MontageModel.isDrawEmptyFields() && isEmtpyField) {

					// shape 1: square well
					if (wellInfo.getWellShape() == 1) {
						if (!m_DrModel.isDisplayAllFields()) {
							g2d.fillRect(well.StartX, well.StartY, well.Width, well.Height);
						} else {
							if (m_MontageModel.isDrawWellOutline()) {
								g2d.drawRect(well.StartX, well.StartY, well.Width, well.Height);
							}
						}
					} else {
						if (!m_DrModel.isDisplayAllFields()) {
							g2d.fillOval(well.StartX, well.StartY, well.Width, well.Height);
						} else {
							if (m_MontageModel.isDrawWellOutline()) {
								g2d.drawOval(well.StartX, well.StartY, well.Width, well.Height);
							}
						}
					}
				}

				int x = well.StartX;
				int y = well.StartY;
				x = (int) (x - (m_PlateTypeConfigInfo.getWellSpacingX_um() - wellInfo.getInternalWellWidth_um())
						* m_FrameWidth / m_PlateWidth * 0.25);
				y = (int) (y - (m_PlateTypeConfigInfo.getWellSpacingY_um() - wellInfo.getInternalWellWidth_um())
						* m_FrameHeight / m_PlateHeight * 0.25);

				if (m_MontageModel.isDrawWellOutline() && scale > m_MinScaleToDisplayLabel) {
					g2d.setColor(Color.gray);
					int fontsize = 12;
					if (scale > m_MinScaleToDisplayLabel && scale < 4.0) {
						fontsize = 8;
					} else if (scale >= 4.0 && scale < 5.0) {
						fontsize = 10;
					} else if (scale >= 5.0) {
						fontsize = 12;
					}

					Font f = IUIResources.getCustomFont(IUIResources.StandardFont.BOLD, fontsize);
					g2d.setFont(f);
					g2d.drawString(well.getWellId(), x, y);
				}
			}

			if (m_DrModel.isDisplayAllFields() && m_DrModel.getDRImageStack() != null
					&& m_DrModel.getDRImageStack().getProtocol() != null) {

				_PlateBaseWell well;
				Rectangle cellBounds;
				Map<String, Rectangle> panelBoundsMap;
				panelBoundsMap = _getPanelBoundMap();
				Color fieldColor;
				for (int i = 0; i < m_WellList.size(); i++) {
					well = m_WellList.elementAt(i);
					WellInfo wellInfo = m_DrModel.getWellInfoMap().get(well.getWellId());
					if (wellInfo == null) {
						continue;
					}

					// Unselected panels fall back to white, and with a point-list protocol are
					// skipped entirely.
					for (int j = 0; j < wellInfo.getCCDPanelVector().size(); j++) {
						boolean isCurrentPanelSelected = wellInfo.isFieldSelected(j);
						if (isPointList && !isCurrentPanelSelected) {
							continue;
						}

						cellBounds = panelBoundsMap.get(well.getWellId() + "." + j);
						if (cellBounds == null) {
							continue;
						}

						fieldColor = ((_PlateIndexWell) well).field_color.get(j);
						if (fieldColor == null || !isCurrentPanelSelected) {
							fieldColor = Color.white;
						}
						g2d.setColor(fieldColor);
						if (g2d.getColor() != Color.white) {
							drewSomething = true;
						}

						if (g2d.getColor() != Color.white || m_MontageModel.isDrawEmptyFields() && isEmtpyField) {
							g2d.fillRect(cellBounds.x, cellBounds.y, cellBounds.width, cellBounds.height);
							g2d.setColor(Color.GRAY);
							g2d.drawRect(cellBounds.x, cellBounds.y, cellBounds.width, cellBounds.height);
						}
					}
				}

			}

			//
			// Show the 2D notice, and the "No Images Found" message if nothing
			// was drawn in a non-white color.
			if (hasProtocol && m_DrModel.getDRImageStack().getProtocol()
					.isWavelength2D(m_DrModel.getDRChannelIndex())
					&& m_DrModel.getDRMaxNumberOfZSections() > 1) {
				g2d.setFont(g2d.getFont().deriveFont(12f));
				g2d.setColor(UIManager.getColor("text"));
				g2d.drawString(TWOD_MSG, 20, 15);
			}

			if (drewSomething == false) {
				g2d.setFont(g2d.getFont().deriveFont(12f));
				g2d.setColor(UIManager.getColor("text"));
				g2d.drawString(NO_IMAGES_MSG, 20, 30);
			}

		}
	}

	/**
	 * Helpers shared by both overlays: mini map, row and column labels, plate frame and the red
	 * highlight of the review's current well.
	 */
	private abstract class _PlateBaseOverlayRenderer extends JComponent implements IImageOverlayRenderer {

		@Override
		public int getZPriority() {
			return 10;
		}

		/**
		 * Draws a 100 pixel wide mini map in the top-left corner while panning or scrolling: a
		 * grey box, a rectangle for the current view, and every configured well in its colour at
		 * micrometre positions scaled to the map. Example: a 127760 by 85480 um plate gives a 100
		 * by 66 pixel map.
		 */
		protected void _drawSketch(Graphics2D g2d, Rectangle imageBounds, Rectangle imageVisibleBounds,
				double scaleFactor) {
			if (m_Center == null && !m_ScrollActive) {
				return;
			}

			int offsetX = 20;
			int offsetY = 20;

			int newWidth = 100; // mini-map width
			int newHeight = (int) (newWidth * m_PlateHeight / m_PlateWidth); // mini-map
																				// height

			double scaleX = (double) newWidth / imageBounds.width;
			// scaleX and scaleY map the first rectangle argument onto the mini map; the view
			// rectangle is this panel's size under that mapping, kept at least 2 pixels on each
			// side.
			double scaleY = (double) newHeight / imageBounds.height;

			double uScaleX = newWidth / m_PlateWidth;
			double uScaleY = newHeight / m_PlateHeight;

			int xOffset = (int) (offsetX - imageBounds.x * scaleX);
			int yOffset = (int) (offsetY - imageBounds.y * scaleY);

			int img_x = 0;
			int img_y = 0;

			int img_width = (int) (DataReviewPlateOverviewRenderer.this.getWidth() * scaleX);
			int img_height = (int) (DataReviewPlateOverviewRenderer.this.getHeight() * scaleY);

			g2d.setStroke(new BasicStroke(1.0f));

			g2d.setColor(Color.LIGHT_GRAY);
			g2d.fillRect(img_x, img_y, offsetX * 2 + newWidth, offsetY * 2 + newHeight);

			g2d.setColor(Color.white);
			g2d.drawLine(offsetX * 2 + newWidth, img_y, offsetX * 2 + newWidth, offsetY * 2 + newHeight);
			g2d.drawLine(img_x, offsetY * 2 + newHeight, offsetX * 2 + newWidth, offsetY * 2 + newHeight);

			g2d.setColor(Color.yellow);
			g2d.drawRect(offsetX, offsetY, newWidth, newHeight);

			g2d.setColor(IUIResources.getStandardColor(IUIResources.StandardColor.BLUE_FOREGROUND));

			img_width = (img_width >= 2) ? img_width : 2;
			img_height = (img_height >= 2) ? img_height : 2;
			g2d.drawRect(img_x + xOffset, img_y + yOffset, img_width, img_height);

			if (m_DrModel.getDRImageStack() == null || m_DrModel.getDRImageStack().getProtocol() == null) {
				return;
			}

			PlateTypeConfigInfo cfgInfo = ProtocolConfig.mapDeviceToPlateTypeConfigInfo(m_DrModel.getDRImageStack()
					.getProtocol().getDevice());
			double oOriginX = uScaleX * cfgInfo.getWellOriginX_um();
			double oOriginY = uScaleY * cfgInfo.getWellOriginY_um();
			double wWidth = uScaleX * cfgInfo.getWellSizeX_um();
			double wHeight = uScaleY * cfgInfo.getWellSizeY_um();
			double wDiffX = uScaleX * cfgInfo.getWellSpacingX_um();
			double wDiffY = uScaleY * cfgInfo.getWellSpacingY_um();

			// Columns run along i and rows along j; wells missing from the grid or from the
			// model's well info are skipped.
			for (int i = 0; i < cfgInfo.getColumns(); i++) {
				for (int j = 0; j < cfgInfo.getRows(); j++) {
					double currX = 0;
					double currY = 0;

					currX += offsetX + oOriginX + i * wDiffX - wWidth * .5;
					currY += offsetY + oOriginY + j * wDiffY - wHeight * .5;

					_PlateBaseWell well = m_WellMap.get(PlateUtility.getPlateRowLabel(j).trim()
							+ PlateUtility.getPlateColumnLabel(i).trim());
					if (well == null) {
						continue;
					}
					WellInfo wellInfo = m_DrModel.getWellInfoMap().get(well.getWellId());
					if (wellInfo == null) {
						continue;
					}

					g2d.setColor(((_PlateIndexWell) well).color);
					// shape 1: square well
					if (wellInfo.getWellShape() == 1) {
						g2d.drawRect((int) currX, (int) currY, (int) wWidth, (int) wHeight);
					} else {
						g2d.drawOval((int) currX, (int) currY, (int) wWidth, (int) wHeight);
					}
				}
			}
		}

		/**
		 * Writes column labels above the first row and row labels left of the first column, sizing
		 * the font by the first well's width: over 30 pixels gives 12, 16 to 30 gives 10, 6 to 15
		 * gives 8, and 5 or less gives 4.
		 */
		protected void _drawLabels(Graphics2D g2d) {
			g2d.setColor(UIManager.getColor("text"));

			Font font = IUIResources.getStandardFont(IUIResources.StandardFont.BOLD);

			if (m_WellList != null && m_WellList.size() > 0) {
				_PlateBaseWell well = m_WellList.elementAt(0);

				int fontSize = 12;
				if (well.Width > 30) {
					fontSize = 12;
				} else if (well.Width <= 30 && well.Width > 15) {
					fontSize = 10;
				} else if (well.Width <= 15 && well.Width > 5) {
					fontSize = 8;
				} else if (well.Width <= 5) {
					fontSize = 4;
				}

				font = IUIResources.getCustomFont(IUIResources.StandardFont.BOLD, fontSize);
				g2d.setFont(font);

				int tInitX = (int) (getAdjFrameWidth() * 0.03);
				int tInitY = (int) (getAdjFrameHeight() * 0.06);
				int tX = m_WellList.elementAt(0).StartX - (int) (getAdjFrameWidth() * 0.06);
				int tY = m_WellList.elementAt(0).StartY - (int) (getAdjFrameWidth() * 0.03);

				// Labels are pushed inside the frame by at least 3 percent of its width on the
				// left and 6 percent of its height at the top.
				tX = Math.max(getAdjOriginalStartX() + tInitX, tX);
				tY = Math.max(getAdjOriginalStartY() + tInitY, tY);

				for (int col = 0; col < m_Cols; col++) {
					well = m_WellList.elementAt(col);

					g2d.drawString(well.ColLabel, well.StartX + (int) (well.Width * 0.35), tY);
				}

				for (int row = 0; row < m_Rows; row++) {
					well = m_WellList.elementAt(row * m_Cols);
					g2d.drawString(well.RowLabel, tX, well.StartY + (int) (well.Height * 0.65));

				}
			}
		}

		/**
		 * Plate outline: a grey rounded rectangle with the plate colour inset 2 pixels and corner
		 * arcs one fiftieth of the frame size; the adjusted getters enlarge it when wells are
		 * scaled up.
		 */
		protected void _drawFrame(Graphics2D g2d) {
			// draw frame
			g2d.setColor(Color.gray);
			g2d.fillRoundRect(getAdjOriginalStartX(), getAdjOriginalStartY(), getAdjFrameWidth(),
					getAdjFrameHeight(), getAdjFrameWidth() / 50, getAdjFrameHeight() / 50);

			int offset = 2;
			g2d.setColor(IUIResources.getPlateGraphicsColor());
			g2d.fillRoundRect(getAdjOriginalStartX() + offset, getAdjOriginalStartY() + offset, getAdjFrameWidth() - 2
					* offset, getAdjFrameHeight() - 2 * offset, getAdjFrameWidth() / 50, getAdjFrameHeight() / 50);
		}

		/**
		 * Outlines in red, with a 2 pixel stroke and 1 pixel of space, the well or field that the
		 * top-level review panel shows, then restores the caller's colour and stroke. Nothing is
		 * drawn when outlines are off, the panel is not registered, or its well id is empty or not
		 * on this plate.
		 */
		protected void _highlightSelectedWell(Graphics2D g2d) {
			if (!m_MontageModel.isDrawWellOutline()) {
				return;
			}

			// The thickness of the stroke (pixels) and the additional space between the stroke and the cell
			final int strokeWidth = 2;
			final int sizeExtension = 1;

			Color origColor = g2d.getColor();
			Stroke origStroke = g2d.getStroke();

			DataReviewCompositeRenderer renderer = (DataReviewCompositeRenderer) ComponentRepository
					.getSharedInstance().get("DataReviewTopLevelPanel");

			if (renderer != null) {
				String wellId = renderer.getDataReviewModel().getDRWellId();

				if (wellId != null && !wellId.isEmpty()) {
					_PlateBaseWell well = m_WellMap.get(wellId);

					if (well != null) {
						g2d.setColor(Color.red);
						g2d.setStroke(new BasicStroke(strokeWidth));
						if (m_DrModel.isDisplayAllFields()) {
							int fieldIndex = renderer.getDataReviewModel().getDRFieldIndex();

							FieldSetupModel fieldSetupModel = new FieldSetupModel(
									m_DrModel.getDRImageStack().getProtocol());
							Vector panelOffsets = fieldSetupModel.getPanelOffsets();
							double scaleX = m_FrameWidth / m_PlateWidth;
							double scaleY = m_FrameHeight / m_PlateHeight;
							double widthPx = fieldSetupModel.getPanelWidthInMicron() * scaleX;
							double heightPx = fieldSetupModel.getPanelHeightInMicron() * scaleY;
							// Panel bounds are computed for this one well only, with the same
							// geometry _getPanelBoundMap uses for the whole plate.
							Map<String, Rectangle> panelBoundsMap = _getPanelBounds(panelOffsets, well, scaleX, scaleY,
									widthPx, heightPx);

							Rectangle panelBounds = panelBoundsMap.get(String.format("%s.%d", well.getWellId(),
									fieldIndex));

							if (panelBounds != null) {
								g2d.drawRect(panelBounds.x - sizeExtension, panelBounds.y - sizeExtension,
										panelBounds.width + sizeExtension, panelBounds.height + 2 * sizeExtension);
							}
						} else {
							g2d.drawRect(well.StartX - sizeExtension, well.StartY - sizeExtension, well.Width
									+ sizeExtension, well.Height + (2 * sizeExtension));
						}
					}
				}
			}

			g2d.setStroke(origStroke);
			g2d.setColor(origColor);
		}
	}

	/**
	 * Well with heat-map colours: color for the whole well, null when a colour map had no entry
	 * for it, and field_color per field index.
	 */
	private class _PlateIndexWell extends _PlateBaseWell {
		public Map<Integer, Color> field_color = new HashMap<>();
		public Color color = null;

		public _PlateIndexWell() {
			super();
		}
	}

	/**
	 * Rebuilds the grid for a plate type and selection. Rows, columns and geometry must be set
	 * before _initWellList builds the wells, and _findScannedWells runs last, so selected wells
	 * end up marked even if _updateThumbnailInfo cleared them. No redraw is requested;
	 * propertyChange follows with _refreshHeatMap.
	 */
	protected void _refresh(PlateTypeConfigInfo plateTypeConfigInfo, HashMap<String, ScannedWellInfo> selectedWellItems) {
		m_SelectedWellItems = selectedWellItems;
		m_PlateTypeConfigInfo = plateTypeConfigInfo;

		m_Rows = m_PlateTypeConfigInfo.getRows();
		m_Cols = m_PlateTypeConfigInfo.getColumns();
		setWellSpacingHorizontal(m_PlateTypeConfigInfo.getWellSpacingX_um());
		setWellSpacingVertical(m_PlateTypeConfigInfo.getWellSpacingY_um());
		setTopLeftWellCenterOffsetHorizontal(m_PlateTypeConfigInfo.getWellOriginX_um());
		setTopLeftWellCenterOffsetVertical(m_PlateTypeConfigInfo.getWellOriginY_um());

		_initWellList();
		_updateThumbnailInfo(false);
		_findScannedWells();
	}

	/**
	 * Returns a canvas point on the pointed well: location bit 2 moves to the bottom edge and bit
	 * 8 to the right edge. Example: location 10 gives the bottom-right corner, 0 the centre. A
	 * pointed row and column must be set.
	 */
	protected Point _getClickedWellPosition(int location) {
		_PlateBaseWell w = m_WellList.elementAt((m_CurrentPointedRow - 1) * m_Cols + m_CurrentPointedCol - 1);
		Point pos = new Point(0, 0);

		pos.x = w.StartX;
		pos.y = w.StartY;

		int x = 0, y = 0;
		// start from the well centre
		if ((location & 0) == 0) {
			// location & 0 is zero for every location, so the centre is always the starting point.
			x = w.Width / 2;
			y = w.Height / 2;
		}

		// bit 2: bottom edge
		if ((location & 2) != 0) {
			y = w.Height;
		}

		// bit 8: right edge
		if ((location & 8) != 0) {
			x = w.Width;
		}

		pos.x += x;
		pos.y += y;

		return pos;
	}

	/**
	 * Shows on the status bar the plate position under the pointer in millimetres, with the well
	 * id and any control-well type; when wells are scaled the positions are not true to the plate
	 * and a notice is shown instead.
	 */
	private void _showCoordinate(ImageMouseEvent e) {
		if (m_MontageModel.getWellScaleX() == 1.0 && m_MontageModel.getWellScaleY() == 1.0) {
			int px = e.getX() - m_OriginalStartX;
			int py = e.getY() - m_OriginalStartY;
			// Pixels become millimetres through the plate to frame ratio, with Y counted up from
			// the frame bottom unless the Y axis is inverted. Example: on a 790 pixel frame of a
			// 127760 um plate, 395 pixels right of the frame edge is 63.88 mm.
			double x_mm = m_PlateWidth * px / m_FrameWidth / 1000.0f;
			double y_mm = m_PlateHeight * (m_FrameHeight - py) / m_FrameHeight / 1000.0f;
			if (BoxerAppWindow.getSharedInstance().isYAxisInverted()) {
				y_mm = Math.round(m_PlateHeight * py / m_FrameHeight) / 1000.0f;
			}

			if (m_PlateTypeConfigInfo != null && x_mm > 0.0 && y_mm > 0.0 && x_mm < m_PlateWidth
					&& y_mm < m_PlateHeight) {
				// A single-column or single-row plate uses the well size as the cell pitch.
				double spacingX = (m_PlateTypeConfigInfo.getColumns() > 1)
						? (double) m_PlateTypeConfigInfo.getWellSpacingX_um() : m_PlateTypeConfigInfo.getWellSizeX_um();
				double spacingY = (m_PlateTypeConfigInfo.getRows() > 1)
						? (double) m_PlateTypeConfigInfo.getWellSpacingY_um() : m_PlateTypeConfigInfo.getWellSizeY_um();
				// The grid starts half a pitch before the top-left well centre, and the truncated
				// quotient is the 0-based column or row. Example: a centre at 14000 um and a 9000
				// um pitch put the start at 9500 um, so x = 50000 um gives 4.5 and column index 4.
				double originX = getTopLeftWellCenterOffsetHorizontal() - 0.5 * spacingX;
				double originY = getTopLeftWellCenterOffsetVertical() - 0.5 * spacingY;
				double colPos = (x_mm * 1000.0 - originX) / spacingX;
				double rowPos = (y_mm * 1000.0 - originY) / spacingY;
				int row = (int) rowPos;
				int col = (int) colPos;

				String msg = String.format("Position: (%5.1f, %5.1f) mm", x_mm, y_mm);
				if (colPos >= 0.0 && rowPos >= 0.0 && row < m_PlateTypeConfigInfo.getRows()
						&& col < m_PlateTypeConfigInfo.getColumns()) {
					String wellLabel = PlateUtility.getPlateRowLabel(row) + PlateUtility.getPlateColumnLabel(col);
					msg += String.format(", Well: %s", wellLabel);

					AcquisitionProtocol protocol = m_DrModel.getDRImageStack().getProtocol();
					if (protocol != null && protocol.getPlateMap() != null
							&& protocol.getPlateMap().getControlMap() != null) {
						ControlWellType cwType = protocol.getPlateMap().getControlMap()
								.getControlWells().get(wellLabel);
						if (cwType != null) {
							msg += String.format("  (Control Well: %s)", cwType.m_Name);
						}
					}
				}
				EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, msg, "");
			} else {
				EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "", "");
			}
			return;
		}

		EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "Position: Well/Field display not to scale.", "");
	}

	/**
	 * Bounding box in micrometres of the field layout around the well centre, plus a margin:
	 * OFFSETS_WITH_SPACING uses the configured panel centres, OFFSETS_ZERO_SPACING the centres
	 * after spacing is set to zero, PANEL_ZERO_SPACING the full panel rectangles at zero spacing.
	 * Without a protocol an empty rectangle is returned.
	 */
	protected Rectangle2D getPanelBounds(BoundsType type, double margin) {
		Rectangle2D bounds = new Rectangle2D.Double();
		if (m_DrModel.getDRImageStack() == null || m_DrModel.getDRImageStack().getProtocol() == null) {
			return bounds;
		}

		FieldSetupModel fieldSetupModel = new FieldSetupModel(m_DrModel.getDRImageStack().getProtocol().copyObject());
		if (type != BoundsType.OFFSETS_WITH_SPACING) {
			fieldSetupModel.setFixedSpacingXY_X(0.0);
			fieldSetupModel.setFixedSpacingXY_Y(0.0);
			fieldSetupModel.resetCCDPanelPositions(false);
		}

		// The box starts as an empty rectangle at (0, 0), and both add and createUnion keep that
		// corner, so any result built from panels includes (0, 0).
		Vector panelOffsets = fieldSetupModel.getPanelOffsets();
		double panelWidth = fieldSetupModel.getPanelWidthInMicron();
		double panelHeight = fieldSetupModel.getPanelHeightInMicron();
		for (Object obj : panelOffsets) {
			Vector<?> panelOffset = (Vector<?>) obj;
			double offsetX = (Double) panelOffset.get(0);
			double offsetY = (Double) panelOffset.get(1);
			if (type != BoundsType.PANEL_ZERO_SPACING) {
				bounds.add(new Point2D.Double(offsetX, offsetY));
			} else {
				bounds = bounds.createUnion(new Rectangle2D.Double(offsetX - panelWidth / 2.0,
						offsetY - panelHeight / 2.0, panelWidth, panelHeight));
			}
		}

		// margin is given in pixels, convert it to um
		double marginX = margin * ((double) m_PlateWidth / m_FrameWidth);
		// The pixel margin is converted with the plate to frame ratio and, for margins of 1 pixel
		// or more, kept at least 1 um. Example: 5 pixels on a 790 pixel frame of a 127760 um plate
		// is about 809 um.
		double marginY = margin * ((double) m_PlateHeight / m_FrameHeight);
		if (margin > 0.99) {
			if (marginX < 1.0) {
				marginX = 1.0;
			}
			if (marginY < 1.0) {
				marginY = 1.0;
			}
		}

		// Both corners grow by the margin, so each side of the box moves out by it.
		bounds.add(bounds.getMinX() - marginX, bounds.getMinY() - marginY);
		bounds.add(bounds.getMaxX() + marginX, bounds.getMaxY() + marginY);
		return bounds;
	}

	/**
	 * Text for a heat-map value: the key is the well id, or the id plus a dot and z when z is not
	 * negative, the form the value map uses for per-field keys. Intensity and count maps use fixed
	 * decimals, other maps their configured format unless the value is a MAX_VALUE placeholder;
	 * Acquisition State, Thumbnails and missing values give null.
	 */
	public String getFormattedWellValue(String wellId, int z) {
		String retValue = null;

		String key = null;
		key = (z < 0) ? wellId : wellId + "." + z;

		if (m_ValueMap != null && m_ValueMap.getValue(key) != null) {
			List<HeatMapConfigEntry> hmConfigs = BoxerConfigEngine.getSharedInstance().getHeatMapConfigInfo()
					.getHeatMapConfig();
			if ((m_DrModel.getMapType().equals("Maximum Intensity")) || (m_DrModel.getMapType().equals("Minimum Intensity"))
					|| (m_DrModel.getMapType().equals("Cell Count"))) {
				retValue = String.format("%s: %.0f", m_DrModel.getMapType(), m_ValueMap.getValue(key));
			} else if ((m_DrModel.getMapType().equals("Mean Intensity")) 
					|| (m_DrModel.getMapType().equals("Signal/Bkg Ratio"))
					|| (m_DrModel.getMapType().equals("Z Focus Position"))) {
				retValue = String.format("%s: %.2f", m_DrModel.getMapType(), m_ValueMap.getValue(key));
			} else if (m_DrModel.getMapType().equals("Time Stamp")) {
				retValue = String.format("%s: %.3f", m_DrModel.getMapType(), m_ValueMap.getValue(key));
			} else if (m_DrModel.getMapType().equals("Acquisition State")
					|| (m_DrModel.getMapType().equals("Thumbnails"))) {
			} else {
				Number n = m_ValueMap.getValue(key);
				if (n.doubleValue() != Double.MAX_VALUE && n.intValue() != Integer.MAX_VALUE) {
					for (HeatMapConfigEntry hme : hmConfigs) {
						if (hme.getDisplayName().equals(m_DrModel.getMapType())) {
							retValue = String.format("%s: " + hme.getFormat(), m_DrModel.getMapType(),
									m_ValueMap.getValue(key));
							break;
						}
					}
				}
			}

		}
		return retValue;
	}

	/**
	 * Selects which geometry getPanelBounds measures.
	 */
	protected enum BoundsType {
		OFFSETS_WITH_SPACING, OFFSETS_ZERO_SPACING, PANEL_ZERO_SPACING
	}

	/**
	 * Places every well in canvas pixels from plate micrometres: the grid starts half a pitch
	 * before the top-left well centre, offset by the frame origin, and each well is centred in its
	 * pitch cell. Example: a 9000 um pitch and 6400 um well on a 790 pixel frame of a 127760 um
	 * plate give a 55.7 pixel pitch, 40 pixel wells and an 8 pixel inset.
	 */
	private void _setWellsPosition() {
		// Until _initWellList has run for the current rows and columns the sizes differ, and
		// positions are left as they are.
		if (m_WellList.size() != m_Rows * m_Cols) {
			return;
		}

		float widthToUm = m_FrameWidth / m_PlateWidth;
		float heightToUm = m_FrameHeight / m_PlateHeight;

		float origX = getTopLeftWellCenterOffsetHorizontal() - getWellSpacingHorizontal() / 2;
		float origY = getTopLeftWellCenterOffsetVertical() - getWellSpacingVertical() / 2;

		origX *= widthToUm;
		origY *= heightToUm;

		float wellDrawingDiameter = 0.0f;
		float drawSpacingX = getWellSpacingHorizontal() * widthToUm;
		float drawSpacingY = getWellSpacingVertical() * heightToUm;
		// Without a plate type the wells get zero size.
		if (m_PlateTypeConfigInfo != null) {
			wellDrawingDiameter = m_PlateTypeConfigInfo.getWellSizeX_um() * widthToUm;
		}
		float wellDrawingHeight = 0.0f;
		if (m_PlateTypeConfigInfo != null) {
			wellDrawingHeight = m_PlateTypeConfigInfo.getWellSizeY_um() * heightToUm;
		}

		float startY = m_OriginalStartY + origY;
		_PlateBaseWell well;
		for (int i = 0; i < m_Rows; i++) {
			float startX = m_OriginalStartX + origX;
			for (int j = 0; j < m_Cols; j++) {
				well = m_WellList.elementAt(i * m_Cols + j);
				well.StartX = Math.round(startX + (drawSpacingX - wellDrawingDiameter) / 2);

				well.StartY = Math.round(startY + (drawSpacingY - wellDrawingHeight) / 2);
				well.Width = Math.round(wellDrawingDiameter);
				well.Height = Math.round(wellDrawingHeight);

				startX += drawSpacingX;
			}
			startY += drawSpacingY;
		}
	}
	
	protected void adjustThumbnailsFromFile(String thumbPath, byte[] image) {
	}

	/**
	 * Swaps in a new selection and refreshes thumbnail info with a redraw, keeping the existing
	 * grid.
	 */
	private void _updateSelectedWells(HashMap<String, ScannedWellInfo> selectedWells) {
		m_SelectedWellItems = selectedWells;
		_updateThumbnailInfo(true);
	}

	/**
	 * A 2D channel uses Z 0 whatever Z is selected, which is how its single slice shows at every
	 * Z, as TWOD_MSG tells the user.
	 */
	private void _updateThumbnailInfo(boolean redraw) {
		int t = m_DrModel.getDRTimeIndex();
		int z = m_DrModel.getDRZIndex();
		int channel = m_DrModel.getDRChannelIndex();

		if (m_DrModel.getDRImageStack() != null && m_DrModel.getDRImageStack().getProtocol() != null
				&& m_DrModel.getDRImageStack().getProtocol().isWavelength2D(channel)) {
			z = 0;
		}

		_updateThumbnailInfo(t, z, channel, redraw);
	}

	/**
	 * Changes the thumbnail intensity window; the redraw rescales thumbnails with it.
	 */
	public void rescaleThumbnails(int min, int max) {
		m_DisplayMin = min;
		m_DisplayMax = max;

		redrawImage();
	}

	/**
	 * Null bounds return the heat-map colours to the data range.
	 */
	public void rescaleHeatMap(Double min, Double max) {
		m_ColorMapDisplayMin = min;
		m_ColorMapDisplayMax = max;
		_refreshHeatMap();
	}

	/**
	 * Defaults of 0 and 100 apply when no Spectrum map exists; a Spectrum map without values
	 * reports Double.MAX_VALUE and -Double.MAX_VALUE.
	 */
	public double getHeatMapMin() {
		return (m_ValueMap != null) ? m_ValueMap.getMin() : 0.0;
	}

	public double getHeatMapMax() {
		return (m_ValueMap != null) ? m_ValueMap.getMax() : 100.0;
	}

	/**
	 * Only the Thumbnails map type keeps thumbnail info; after the cache update the status bar is
	 * blanked and each well's scanned flag is set from whether its well info has selected fields.
	 */
	private void _updateThumbnailInfo(int t, int z, int channel, boolean redraw) {

		if (!m_DrModel.getMapType().equals("Thumbnails")) {
			return;
		}

		ThumbnailMasterCache.updateThumbnailInfo(m_DrModel, t, z, channel);

		EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, " ", null);

		// None before Review has shown a stack (a scan's start hands its stack over first).
		Vector<WellInfo> wellInfoList = m_DrModel.getWellInfoList();
		for (WellInfo wellInfo : (wellInfoList != null) ? wellInfoList : new Vector<WellInfo>()) {
			String wellID = wellInfo.getWellID();
			if (m_WellMap.containsKey(wellID)) {
				_PlateBaseWell well = m_WellMap.get(wellID);
				well.IsScannedWell = wellInfo.hasSelectedFields();
			}

		}

		if (redraw) {
			redrawImage();
		}

	}

	/**
	 * Recomputes well colours for the current field, time, Z and channel. Acquisition State uses
	 * file presence; other map types read per-image values for the heat-map entry of that name,
	 * building a Spectrum value map or marker colours, and pass colours and legend to
	 * _updateWellList. In thumbnail mode nothing happens.
	 */
	private void _refreshHeatMap() {
		int z = m_DrModel.getDRZIndex();
		int fIndex = m_DrModel.getDRFieldIndex();
		int t = m_DrModel.getDRTimeIndex();
		int channel = m_DrModel.getDRChannelIndex();

		if (m_DrModel.getDRImageStack() != null && m_DrModel.getDRImageStack().getProtocol() != null
				&& m_DrModel.getDRImageStack().getProtocol().isWavelength2D(channel)) {
			z = 0;
		}

		if (!m_DrModel.isThumbnails()) {
			if (m_DrModel.getMapType().equals("Acquisition State")) {
				HashMap<String, Color> new_colorMap = _getDefaultColorMapAllFields(channel, fIndex, t, z);
				_updateWellList(new_colorMap, null);
				redrawImage();
			} else {
				HeatMapConfigEntry he = HeatMapConfigList.getInfo(m_DrModel.getMapType());

				// Unknown map names leave the previous colours and legend in place.
				if (he == null || m_DrModel.getDRImageStack() == null) {
					return;
				}

				ImageStack stack = m_DrModel.getDRImageStack();
				HashMap<String, Color> new_colorMap = null;
				Map<?, ?> mimsImageMap = null;

				JyHeatMapScale scale;
				// Spectrum maps colour continuous values along a colour bar; other types map
				// integer values to marker colours.
				if (he.getType().equalsIgnoreCase("Spectrum")) {
					scale = new ValueColorScale(this, IJyHeatMapScale.Style.COLOR_BAR,
							IJyHeatMapScale.Orientation.HORIZONTAL, m_DrModel.getMapType(), he.getColorMap());
					new_colorMap = null;

					m_ValueMap = new _ValueColorMap(he.getColorMap());
					m_ValueMap.m_DisplayMin = m_ColorMapDisplayMin;
					m_ValueMap.m_DisplayMax = m_ColorMapDisplayMax;
				} else {
					scale = new ValueMarkerScale(this, IJyHeatMapScale.Style.MARKERS,
							IJyHeatMapScale.Orientation.HORIZONTAL, m_DrModel.getMapType(), he.getColorMap());
					m_ValueMap = null;
					new_colorMap = new HashMap<>();
				}

				if (stack != null && stack.getImagesElement() != null && stack.getImagesElement().getImageSet() != null) {
					// t0_sec is the time-series start in seconds, from the
					// PLATE_SCAN_TIME_SERIES_T0 event given in milliseconds, or else the earliest
					// image timestamp; with no images it stays -1.
					Double t0_sec = -1.0;
					if (stack.getPerformanceEvents() != null
							&& stack.getPerformanceEvents().get("PLATE_SCAN_TIME_SERIES_T0") != null) {
						t0_sec = stack.getPerformanceEvents().get("PLATE_SCAN_TIME_SERIES_T0").m_Time
								* (1.0 / 1000.0);
					} else if (stack.getImagesElement().getImageSet().size() > 0) {
						t0_sec = Double.MAX_VALUE;
						for (Image image : stack.getImagesElement().getImageSet()) {
							double ts_sec = image.getTimestamp_sec();
							if (ts_sec < t0_sec) {
								t0_sec = ts_sec;
							}
						}
					}

					// t0 is then moved by whole half hours to the multiple nearest the first image
					// the set's iterator returns. Example: t0 at 1000 s and that image at 4700 s
					// give 3700 / 1800 = 2.06, rounded to 2, so t0 becomes 4600 s and Time Stamp
					// values count from there.
					if (stack != null && stack.getImagesElement() != null
							&& stack.getImagesElement().getImageSet().size() > 0) {
						Image image = stack.getImagesElement().getImageSet().iterator().next();
						double imageTime = image.getTimestamp_sec();
						double halfHoursSinceT0 = (imageTime - t0_sec) / (30.0 * 60.0);
						long ltime = 30L * 60L * Math.round(halfHoursSinceT0);
						t0_sec += ltime;
					}
					
					for (Image image : stack.getImagesElement().getImageSet()) {
						if (image != null) {
							if (image.getMetaInfoMap() != null && !image.getMetaInfoMap().isEmpty()) {
								mimsImageMap = image.getMetaInfoMap();
							}
							// Only images at the current Z, time and channel count, and at the
							// current field unless all fields are shown.
							if (image.getZIndex() == z
									&& (m_DrModel.isDisplayAllFields() || image.getFieldIndex() == fIndex)
									&& image.getTimeIndex() == t && image.getWaveIndex() == channel) {
								if (he.getType().equalsIgnoreCase("Spectrum")) {
									// Double.MAX_VALUE marks no value; such images are left out of
									// the map.
									Double val = Double.MAX_VALUE;
									if (m_DrModel.getMapType().equals("Minimum Intensity")) {
										val = image.getMinInten();
									} else if (m_DrModel.getMapType().equals("Maximum Intensity")) {
										val = image.getMaxInten();
									} else if (m_DrModel.getMapType().equals("Mean Intensity")) {
										val = image.getMeanInten();
									} else if (m_DrModel.getMapType().equals("Signal/Bkg Ratio")) {
										val = image.getSBR();
									} else if (m_DrModel.getMapType().equals("Z Focus Position")) {
										val = image.getFocusPosition_cc_um();
									} else if (m_DrModel.getMapType().equals("Cell Count")) {
										val = (double) image.getCell_count();
									} else if (m_DrModel.getMapType().equals("Time Stamp")) {
										val = image.getTimestamp_sec() - t0_sec;
									} else {
										// Other map names read the entry's key from the image
										// metadata, parsed as a number.
										if (mimsImageMap != null && mimsImageMap.containsKey(he.getKey())) {
											val = Double.parseDouble((String) mimsImageMap.get(he.getKey()));
										}
									}

									String id = ImageStack.makeIdFromLabel(image.getWellLabel());
									if (val != Double.MAX_VALUE) {
										// The bare well id holds field 0's value in all-fields
										// view or the single field's value otherwise; the id.field
										// key is written in both views.
										if (!m_DrModel.isDisplayAllFields() || image.getFieldIndex() == 0) {
											m_ValueMap.addValue(id, val);
										}
										m_ValueMap.addValue(id + "." + image.getFieldIndex(), val);
									}
								} else {
									// Markers default to Integer.MAX_VALUE when the metadata lacks
									// the key, and that value is still coloured through the scale.
									Integer val = Integer.MAX_VALUE;
									if (mimsImageMap != null && mimsImageMap.containsKey(he.getKey())) {
										val = Integer.parseInt((String) mimsImageMap.get(he.getKey()));
									}

									String id = ImageStack.makeIdFromLabel(image.getWellLabel());

									Color color = ((ValueMarkerScale) scale).getColor(val);
									if (!m_DrModel.isDisplayAllFields() || image.getFieldIndex() == 0) {
										new_colorMap.put(id, color);
									}
									new_colorMap.put(id + "." + image.getFieldIndex(), color);
								}
							}
						}
					}
				}

				if (m_ValueMap != null) {
					// Statistics fill the legend: mean +/- SD in the entry's format, Z' below
					// 1.001 (it stays 2.0 unless both control groups had more than one well), and
					// end labels at the display minimum and maximum when they are finite.
					m_ValueMap.calcStats();

					String fmt = String.format(": %s +/- %s", he.getFormat(), he.getFormat());
					String retValue = scale.getMainLabel()
							+ String.format(fmt, m_ValueMap.getAvg(), m_ValueMap.getSD());
					if (m_ValueMap.m_ZPrime < 1.001 ) {
						retValue += String.format(",   Z'=%.2f", m_ValueMap.m_ZPrime);
					}
					scale.setMainLabel(retValue);
					if (m_ValueMap.getDisplayMin() < Double.MAX_VALUE) {
						scale.addLabel(0.0f, String.format(he.getFormat(), m_ValueMap.getDisplayMin()));
					}
					if (m_ValueMap.getDisplayMax() > -Double.MAX_VALUE) {
						scale.addLabel(1.0f, String.format(he.getFormat(), m_ValueMap.getDisplayMax()));
					}

					if (he.getType().equalsIgnoreCase("Spectrum")) {
						new_colorMap = m_ValueMap.getColorMap();
					}
				}

				_updateWellList(new_colorMap, scale);

			}
		}
	}

	/**
	 * Resets every well to white, then, when a stack exists, gives each scanned well its colour by
	 * id and each of its fields the colour under id.index, and redraws; a well whose id is missing
	 * from the map gets a null colour.
	 */
	private void _updateWellList(HashMap<String, Color> newColorMap, IJyHeatMapScale scale) {
		PerfUtil.PerfMark pMark = PerfUtil.getMark(this);
		m_Scale = scale;

		for (_PlateBaseWell base_well : m_WellMap.values()) {
			_PlateIndexWell well = (_PlateIndexWell) base_well;
			well.color = s_WhiteWellColor;
		}

		if (m_DrModel.getDRImageStack() != null) {
			Collection<ScannedWellInfo> set = m_SelectedWellItems.values();
			for (ScannedWellInfo scannedWell : set) {
				String label = scannedWell.getWellId();

				if (m_WellMap.containsKey(label)) {
					_PlateIndexWell well = (_PlateIndexWell) m_WellMap.get(label);
					well.color = newColorMap.get(label);
					well.IsScannedWell = true;

					int[] f = scannedWell.getScannedFields();
					well.field_color.clear();
					for (int i = 0; i < f.length; i++) {
						well.field_color.put(new Integer(i), newColorMap.get(label + "." + i));
					}
				}
			}

			redrawImage();
		}

		pMark.mark("Updated Well List");

	}

	/**
	 * Linear scan over the first row; returns the 1-based column whose X span contains x, edges
	 * included, or -1. Example: first-row wells spanning 100 to 140 and 156 to 196 put x = 150 in
	 * no column.
	 */
	protected int _findCol(int x) {
		int col = -1;
		if (m_FirstRowWellList != null) {

			_PlateBaseWell well;
			for (int i = 0; i < m_FirstRowWellList.size(); i++) {
				well = m_FirstRowWellList.elementAt(i);

				if (x >= well.StartX && x <= well.StartX + well.Width) {
					col = i + 1;
					break;
				}
			}
		}

		return col;
	}

	/**
	 * Resolves a scanned well by id and stamps it with the model's current field, time and Z; the
	 * entry is the one stored in m_SelectedWellItems, so every holder of it sees the change.
	 * Returns null for ids not scanned.
	 */
	protected ScannedWellInfo _findCurrentSelectedScannedWellInfo(String eventWellId) {
		ScannedWellInfo wellInfo = null;
		if (m_SelectedWellItems != null) {
			wellInfo = m_SelectedWellItems.get(eventWellId);
		}

		if (wellInfo != null) {
			wellInfo.setCurrentSelectedFieldIndex(m_DrModel.getDRFieldIndex());
			wellInfo.setCurrentSelectedTimePoint(m_DrModel.getDRTimeIndex());
			wellInfo.setCurrentSelectedZSection(m_DrModel.getDRZIndex());
		}

		return wellInfo;
	}

	/**
	 * First well in row-major order whose pixel rectangle contains the point, or null.
	 */
	protected _PlateBaseWell _findWell(Point p) {
		_PlateBaseWell well = null;

		Rectangle rect;
		for (_PlateBaseWell tempWell : m_WellList) {
			rect = new Rectangle(tempWell.StartX, tempWell.StartY, tempWell.Width, tempWell.Height);

			if (rect.contains(p)) {
				well = tempWell;
				break;
			}

		}

		return well;
	}

	/**
	 * Returns the well owning the first field panel that contains the point, excluded fields
	 * included, or null.
	 */
	protected _PlateBaseWell _findField(Point p) {
		_PlateBaseWell well;
		WellInfo wellInfo;
		Rectangle panelBounds;
		Map<String, Rectangle> panelBoundsMap = _getPanelBoundMap();

		for (int j = 0; j < m_WellList.size(); j++) {
			well = m_WellList.elementAt(j);
			wellInfo = m_DrModel.getWellInfoMap().get(well.getWellId());

			if (wellInfo == null) {
				continue;
			}

			for (int i = 0; i < wellInfo.getCCDPanelVector().size(); i++) {
				panelBounds = panelBoundsMap.get(well.getWellId() + "." + i);
				if (panelBounds == null) {
					continue;
				}

				if (panelBounds.contains(p)) {
					return well;
				}

			}
		}

		return null;
	}

	/**
	 * Returns the WellInfo and field index of the first non-excluded panel containing the point,
	 * or an empty list; callers read the two slots by position.
	 */
	protected List<Object> _findField(int x, int y) {
		_PlateBaseWell well;
		WellInfo wellInfo;
		Rectangle panelBounds;
		List<Object> list = new ArrayList<>();
		List<Integer> excludedFields;

		Map<String, Rectangle> panelBoundsMap = _getPanelBoundMap();
		Point p = new Point(x, y);

		for (int j = 0; j < m_WellList.size(); j++) {
			well = m_WellList.elementAt(j);
			wellInfo = m_DrModel.getWellInfoMap().get(well.getWellId());

			if (wellInfo == null) {
				continue;
			}

			excludedFields = wellInfo.getExcludedFields();
			for (int i = 0; i < wellInfo.getCCDPanelVector().size(); i++) {

				if (excludedFields.contains(i)) {
					continue;
				}

				panelBounds = panelBoundsMap.get(well.getWellId() + "." + i);
				if (panelBounds == null) {
					continue;
				}

				if (panelBounds.contains(p)) {
					list.add(wellInfo);
					list.add(new Integer(i));
					return list;
				}

			}
		}

		return list;
	}

	/**
	 * Same as _findCol for rows, against the Y spans of the first column.
	 */
	protected int _findRow(int y) {
		int row = -1;
		if (m_FirstColWellList != null) {
			_PlateBaseWell well;

			for (int i = 0; i < m_FirstColWellList.size(); i++) {
				well = m_FirstColWellList.elementAt(i);

				if (y >= well.StartY && y <= well.StartY + well.Height) {
					row = i + 1;
					break;
				}
			}
		}

		return row;
	}

	/**
	 * Hover event with an explicit field: the resolved entry takes the model's field, time and Z,
	 * then fIndex replaces the field, even when fIndex is -1.
	 */
	protected void _findWellAndShootMouseMoveEvent(String eventWellId, int fIndex) {
		ScannedWellInfo wellInfo = null;

		if ((wellInfo = _findCurrentSelectedScannedWellInfo(eventWellId)) != null) {
			wellInfo.setCurrentSelectedFieldIndex(fIndex);
		}

		LclPlateIndexEvent event = new LclPlateIndexEvent(this,
				LclPlateIndexEvent.EID_WELL_MOUSE_MOVE, wellInfo);
		LocalPlateIndexEvents.notifyListeners(event);
	}

	/**
	 * Hover event using the model's field; a null or unscanned id sends a null well.
	 */
	protected void _findWellAndShootMouseMoveEvent(String eventWellId) {
		ScannedWellInfo wellInfo = null;

		wellInfo = _findCurrentSelectedScannedWellInfo(eventWellId);

		LclPlateIndexEvent event = new LclPlateIndexEvent(this,
				LclPlateIndexEvent.EID_WELL_MOUSE_MOVE, wellInfo);
		LocalPlateIndexEvents.notifyListeners(event);
	}

	/**
	 * Acts like a double click on the well: well info is updated first, then the event carries the
	 * entry set to the model's field, time and Z.
	 */
	protected void _findWellAndShootWellEvent(String eventWellId) {
		ScannedWellInfo wellInfo = null;

		m_DrModel.updateWellInfoList();
		wellInfo = _findCurrentSelectedScannedWellInfo(eventWellId);

		LclPlateIndexEvent event = new LclPlateIndexEvent(this, LclPlateIndexEvent.EID_WELL_DOUBLE_CLICKED,
				wellInfo);
		LocalPlateIndexEvents.notifyListeners(event);
	}

	/**
	 * Announces a Z or time change for the well, with the entry set to the model's current field,
	 * time and Z.
	 */
	protected void _findWellAndShootZTEvent(String eventWellId) {
		ScannedWellInfo wellInfo = null;

		wellInfo = _findCurrentSelectedScannedWellInfo(eventWellId);

		LclPlateIndexEvent event = new LclPlateIndexEvent(this, LclPlateIndexEvent.EID_WELL_ZT_CHANGED, wellInfo);
		LocalPlateIndexEvents.notifyListeners(event);
	}

	/**
	 * Pixel rectangle per well id; empty without a stack or protocol, matching _getPanelBoundMap.
	 */
	protected Map<String, Rectangle> _getWellBoundMap() {
		Map<String, Rectangle> map = new HashMap<>();

		if (m_DrModel.getDRImageStack() == null || m_DrModel.getDRImageStack().getProtocol() == null) {
			return map;
		}

		Rectangle rect;
		_PlateBaseWell well;

		for (int i = 0; i < m_WellList.size(); i++) {
			well = m_WellList.elementAt(i);
			rect = new Rectangle(well.StartX, well.StartY, well.Width, well.Height);
			map.put(well.getWellId(), rect);
		}

		return map;
	}

	/**
	 * Pixel rectangle per wellId.fieldIndex for every well, built from the protocol's field setup
	 * on each call and empty without a stack or protocol; sizes use the frame to plate ratio, so
	 * they follow the last draw's frame.
	 */
	protected Map<String, Rectangle> _getPanelBoundMap() {
		Map<String, Rectangle> panelBoundsMap = new HashMap<>();
		if (m_DrModel.getDRImageStack() == null || m_DrModel.getDRImageStack().getProtocol() == null) {
			return panelBoundsMap;
		}

		_PlateBaseWell well;
		FieldSetupModel fieldSetupModel = new FieldSetupModel(m_DrModel.getDRImageStack().getProtocol());
		Vector panelOffsets = fieldSetupModel.getPanelOffsets();
		double scaleX = m_FrameWidth / m_PlateWidth;
		double scaleY = m_FrameHeight / m_PlateHeight;
		double widthPx = fieldSetupModel.getPanelWidthInMicron() * scaleX;
		double heightPx = fieldSetupModel.getPanelHeightInMicron() * scaleY;

		for (int i = 0; i < m_WellList.size(); i++) {
			well = m_WellList.elementAt(i);
			Map<String, Rectangle> wellPanelBounds = _getPanelBounds(panelOffsets, well, scaleX, scaleY, widthPx,
					heightPx);
			panelBoundsMap.putAll(wellPanelBounds);
		}

		return panelBoundsMap;
	}

	/**
	 * Centres a panel-sized rectangle on the well, then moves each panel by its micrometre offset
	 * scaled to pixels and by the montage field scale, rounding to whole pixels. Example: a 40
	 * pixel well at x 100 with a 10 pixel panel starts at 115, and a 1000 um offset at 0.0062
	 * pixels per um and field scale 1 moves it to 121.
	 */
	protected Map<String, Rectangle> _getPanelBounds(Vector<Vector<Double>> panelOffsets, _PlateBaseWell well,
			double scaleX, double scaleY, double widthPx, double heightPx) {
		Map<String, Rectangle> wellPanelBoundsMap = new HashMap<>();
		Rectangle panelBounds;

		double x = well.StartX + well.Width / 2 - widthPx / 2;
		double y = well.StartY + well.Height / 2 - heightPx / 2;

		int panelIndex = 0;
		for (Vector<Double> panelOffset : panelOffsets) {
			double fx = x + m_MontageModel.getFieldScaleX() * panelOffset.get(0) * scaleX;
			double fy = y + m_MontageModel.getFieldScaleY() * panelOffset.get(1) * scaleY;

			panelBounds = new Rectangle((int) Math.round(fx), (int) Math.round(fy), (int) Math.round(widthPx),
					(int) Math.round(heightPx));
			wellPanelBoundsMap.put(String.format("%s.%d", well.getWellId(), panelIndex), panelBounds);

			panelIndex++;
		}

		return wellPanelBoundsMap;
	}

	/**
	 * Values of one Spectrum heat map keyed wellId and wellId.field, with running extremes and
	 * mean over the field keys, the statistics and control-well Z' from calcStats, and the mapping
	 * of values to colours.
	 */
	private class _ValueColorMap {
		HashMap<String, Double> m_Map = new HashMap<>();

		Double m_DisplayMin = null;
		Double m_DisplayMax = null;
		Double m_Min = Double.MAX_VALUE;
		Double m_Max = -Double.MAX_VALUE;
		Double m_Sum = 0.0;

		Double m_Avg = 0.0;
		Double m_SD = 0.0;
		Integer m_N = 0;

		Double m_Avg_pos = 0.0;
		Double m_SD_pos = 0.0;
		Integer m_N_pos = 0;

		Double m_Avg_neg = 0.0;
		Double m_SD_neg = 0.0;
		Integer m_N_neg = 0;

		Double m_ZPrime = 2.0;

		String m_ColorMapName;

		public _ValueColorMap(String colorMapName) {
			m_ColorMapName = colorMapName;
		}

		/**
		 * Running min, max and mean. The first value sets both extremes because they start at
		 * opposite infinities. A well's own key repeats the value of one of its fields, so only
		 * the "wellId.field" keys count, each image once.
		 */
		public void addValue(String key, Double val) {
			m_Map.put(key, val);
			if (key.indexOf('.') < 0) {
				return;
			}

			if (val > m_Max) {
				m_Max = val;
			}

			if (val < m_Min) {
				m_Min = val;
			}

			m_Sum += val;
			m_N++;
			if (m_N > 0) {
				m_Avg = m_Sum / m_N;
			}
		}

		public Double getValue(String key) {
			return m_Map.get(key);
		}

		/**
		 * Recounts the mean from the map when nothing was counted or the sum is zero, then
		 * computes the sample SD over field keys, dividing by N - 1, and the Z' factor from wells
		 * the protocol's control map names Positive or Negative; returns the SD.
		 */
		public Double calcStats() {
			if (m_N < 1 || m_Sum == 0.0) {
				m_Sum = 0.0;
				m_Avg = 0.0;
				m_N = 0;
				Set<Map.Entry<String, Double>> entrySet = m_Map.entrySet();
				for (Map.Entry<String, Double> entry : entrySet) {
					if (entry.getKey().indexOf('.') < 0) {
						continue;
					}
					Double val = entry.getValue();
					m_Sum += val;
					m_N++;
				}

				if (m_N > 0) {
					m_Avg = m_Sum / m_N;
				}
			}

			m_SD = 0.0;

			if (m_N > 0) {
				Set<Map.Entry<String, Double>> entrySet = m_Map.entrySet();
				for (Map.Entry<String, Double> entry : entrySet) {
					if (entry.getKey().indexOf('.') < 0) {
						continue;
					}
					Double val = entry.getValue();
					Double temp = val - m_Avg;
					m_SD += temp * temp;
				}
				m_SD = Math.sqrt(m_SD / (m_N - 1));
			}

			//
			// Now calculate Z' score for positive and negative controls, if defined.
			//
			m_ZPrime = 2.0;
			// Control types are looked up by the raw map key, so only keys present among the
			// control map's well labels contribute.
			AcquisitionProtocol protocol = m_DrModel.getDRImageStack().getProtocol();
			if ((protocol != null) && (protocol.getPlateMap() != null)
					&& (protocol.getPlateMap().getControlMap() != null)) {
				ControlMap controlMap = protocol.getPlateMap().getControlMap();
				ControlWellType cwType = null;
				m_Avg_pos = 0.0;
				m_N_pos = 0;
				m_Avg_neg = 0.0;
				m_N_neg = 0;

				// get avg of positive and negative controls
				Set<Map.Entry<String, Double>> entrySet = m_Map.entrySet();
				for (Map.Entry<String, Double> entry : entrySet) {
					cwType = controlMap.getControlWells().get(entry.getKey());
					if (cwType != null) {
						if (cwType.m_Name.contains("Positive")) {
							m_Avg_pos += entry.getValue();
							m_N_pos++;
						} else if (cwType.m_Name.contains("Negative")) {
							m_Avg_neg += entry.getValue();
							m_N_neg++;
						}
					}
				}

				if (m_N_pos > 1) {
					m_Avg_pos = m_Avg_pos / m_N_pos;
				}

				if (m_N_neg > 1) {
					m_Avg_neg = m_Avg_neg / m_N_neg;
				}

				// Z' needs at least two wells of each control type, and equal means give -999
				// instead of dividing by zero. Example: positives 100 +/- 5 and negatives 20 +/- 5
				// give 1 - 3 * 10 / 80 = 0.625.
				if ((m_N_pos > 1) && (m_N_neg > 1)) {
					if (Math.abs(m_Avg_pos - m_Avg_neg) < 0.00001) {
						m_ZPrime = -999.0;
					} else {
						m_SD_pos = 0.0;
						m_SD_neg = 0.0;
						entrySet = m_Map.entrySet();
						for (Map.Entry<String, Double> entry : entrySet) {
							cwType = controlMap.getControlWells().get(entry.getKey());
							if (cwType != null) {
								if (cwType.m_Name.contains("Positive")) {
									double dev = m_Avg_pos - entry.getValue();
									m_SD_pos += (dev * dev);
								} else if (cwType.m_Name.contains("Negative")) {
									double dev = m_Avg_neg - entry.getValue();
									m_SD_neg += (dev * dev);
								}
							}
						}
						m_SD_pos = Math.sqrt(m_SD_pos / (m_N_pos - 1.0));
						m_SD_neg = Math.sqrt(m_SD_neg / (m_N_neg - 1.0));
						m_ZPrime = 1.0 - 3.0 * (m_SD_pos + m_SD_neg) / Math.abs(m_Avg_pos - m_Avg_neg);
					}
				}

				if (m_ZPrime < 1.001) {
					String data = String.format("Z'=%.2f (pos stats=%.1f/%.1f/%d, neg stats=%.1f/%.1f/%d)",
							m_ZPrime, m_Avg_pos, m_SD_pos, m_N_pos, m_Avg_neg, m_SD_neg, m_N_neg);
					Debug.info(data);
				}
			}

			return m_SD;
		}

		/**
		 * Maps each value to an entry of the named colour table by its position from the display
		 * or data minimum across the range, scaled to 0..255 and clamped to the table. Example:
		 * minimum 10, range 50 and value 35 give round(127.5) = 128. A zero or negative range
		 * becomes 0.1.
		 */
		public HashMap<String, Color> getColorMap() {
			int[] inten_rgb = ColorMapManager.getSharedInstance().getColorMap(m_ColorMapName).getColorMap();

			double diff = m_Max - m_Min;
			if (m_DisplayMax != null && m_DisplayMin != null) {
				diff = m_DisplayMax - m_DisplayMin;
			}

			if (diff <= 0) {
				diff = 0.1;
			}

			HashMap<String, Color> new_colorMap = new HashMap<>();
			double val;
			int index;
			for (Map.Entry<String, Double> entry : m_Map.entrySet()) {
				val = (m_DisplayMin != null) ? m_DisplayMin : m_Min;
				index = (int) Math.round(255 * (entry.getValue() - val) / diff);
				if (index < 0) {
					index = 0;
				}
				if (index >= inten_rgb.length) {
					index = inten_rgb.length - 1;
				}
				new_colorMap.put(entry.getKey(), new Color(inten_rgb[index]));
			}

			return new_colorMap;
		}

		public Double getMax() {
			return m_Max;
		}

		public Double getMin() {
			return m_Min;
		}

		public Double getAvg() {
			return m_Avg;
		}

		public Double getSD() {
			return m_SD;
		}

		public Double getDisplayMin() {
			return (m_DisplayMin != null) ? m_DisplayMin : m_Min;
		}

		public Double getDisplayMax() {
			return (m_DisplayMax != null) ? m_DisplayMax : m_Max;
		}
	}

	protected float getWellSpacingHorizontal_Raw() {
		return m_WellSpacingHorizontal;
	}

	/**
	 * Well pitch scaled by the montage well scale; the _Raw getters return the plate-type value.
	 */
	protected float getWellSpacingHorizontal() {
		return m_MontageModel.getWellScaleX() * m_WellSpacingHorizontal;
	}

	protected void setWellSpacingHorizontal(float wellSpacingHorizontal) {
		m_WellSpacingHorizontal = wellSpacingHorizontal;
	}

	protected float getWellSpacingVertical_Raw() {
		return m_WellSpacingVertical;
	}

	protected float getWellSpacingVertical() {
		return m_MontageModel.getWellScaleY() * m_WellSpacingVertical;
	}

	protected void setWellSpacingVertical(float wellSpacingVertical) {
		m_WellSpacingVertical = wellSpacingVertical;
	}

	/**
	 * Moves the top-left well centre so that scaling the pitch grows the grid about its middle.
	 * Example: 12 columns at 9000 um scaled by 1.2 to 10800 um move the centre by 0.5 * 11 * -1800
	 * = -9900 um.
	 */
	protected float getTopLeftWellCenterOffsetHorizontal() {
		return m_TopLeftWellCenterOffsetHorizontal + 0.5f * (m_Cols - 1) * (m_WellSpacingHorizontal - getWellSpacingHorizontal());
	}

	protected void setTopLeftWellCenterOffsetHorizontal(float topLeftWellCenterOffsetHorizontal) {
		this.m_TopLeftWellCenterOffsetHorizontal = topLeftWellCenterOffsetHorizontal;
	}

	protected float getTopLeftWellCenterOffsetVertical() {
		return m_TopLeftWellCenterOffsetVertical + 0.5f * (m_Rows - 1) * (m_WellSpacingVertical - getWellSpacingVertical());
	}

	protected void setTopLeftWellCenterOffsetVertical(float topLeftWellCenterOffsetVertical) {
		this.m_TopLeftWellCenterOffsetVertical = topLeftWellCenterOffsetVertical;
	}

	/**
	 * Below a well scale of 1.11 the frame origin is used as is; above it the origin moves left by
	 * half the extra width so the enlarged frame stays centred. Example: a 790 pixel frame at
	 * scale 1.5 starts about 197 pixels further left and is 1185 pixels wide.
	 */
	protected int getAdjOriginalStartX() {
		if (m_MontageModel.getWellScaleX() < 1.11)
			return m_OriginalStartX;
		return (int) (m_OriginalStartX - 0.5f * m_FrameWidth * (m_MontageModel.getWellScaleX() - 1.0));
	}

	protected void setOriginalStartX(int originalStartX) {
		m_OriginalStartX = originalStartX;
	}

	protected int getAdjOriginalStartY() {
		if (m_MontageModel.getWellScaleY() < 1.11)
			return m_OriginalStartY;
		return (int) (m_OriginalStartY - 0.5f * m_FrameHeight * (m_MontageModel.getWellScaleY() - 1.0));
	}

	protected void setOriginalStartY(int originalStartY) {
		m_OriginalStartY = originalStartY;
	}

	/**
	 * Frame height is enlarged by the well scale above 1.11, as the width is.
	 */
	protected int getAdjFrameHeight() {
		if (m_MontageModel.getWellScaleY() < 1.11)
			return m_FrameHeight;

		return (int) (m_FrameHeight * m_MontageModel.getWellScaleY());
	}

	protected void setFrameHeight(int frameHeight) {
		m_FrameHeight = frameHeight;
	}

	protected int getAdjFrameWidth() {
		if (m_MontageModel.getWellScaleX() < 1.11)
			return m_FrameWidth;

		return (int) (m_FrameWidth * m_MontageModel.getWellScaleX());
	}

	protected void setFrameWidth(int frameWidth) {
		m_FrameWidth = frameWidth;
	}
}
