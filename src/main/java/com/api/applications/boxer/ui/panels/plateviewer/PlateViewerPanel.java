/*
 * Shows a plate image in a Swing panel with stacked overlay renderers and turns mouse input into
 * plate actions: moving the camera, drawing and resizing a preview scan area, including or
 * excluding wells and fields, editing a point list, and zooming. Two inner mouse adapters get
 * every image mouse event, and the parent's current operation decides which one acts. Both turn
 * pixel positions into slide coordinates through _getPlatePosition or _getPositionX/_getPositionY,
 * which follow the main frame's Y-axis inversion. Events arriving through EventNotifier pass
 * acquired images to the plate viewer manager and cause thumbnail rebuilds and redraws. Selection
 * state lives in the shared WellInfoModel and FieldSetupModel, and excluded fields are written
 * into the current protocol's acquisition map.
 */
package com.api.applications.boxer.ui.panels.plateviewer;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.config.PlateTypeConfigInfo;
import com.api.applications.boxer.data.AccessState;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionMap;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Exclude;
import com.api.applications.boxer.data.protocoldesign.ExcludeMutable;
import com.api.applications.boxer.data.protocoldesign.PlateMap;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.IcsScannerStatusEvent;
import com.api.applications.boxer.events.IcsScannerStatusListener;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.events.ImgAcquisitionListener;
import com.api.applications.boxer.events.LclFilterWheelEvent;
import com.api.applications.boxer.events.LclFilterWheelListener;
import com.api.applications.boxer.events.LclROIEvent;
import com.api.applications.boxer.events.LclROIListener;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.events.OthMainFrameRequestListener;
import com.api.applications.boxer.events.OthPlateViewEvent;
import com.api.applications.boxer.events.OthUIModeListener;
import com.api.applications.boxer.events.PclCameraRoiEvent;
import com.api.applications.boxer.events.PclCameraRoiListener;
import com.api.applications.boxer.events.PclObjectiveLensEvent;
import com.api.applications.boxer.events.PclObjectiveLensListener;
import com.api.applications.boxer.events.PclPlateMapEvent;
import com.api.applications.boxer.events.PclPlateMapListener;
import com.api.applications.boxer.managers.PerformanceManager;
import com.api.applications.boxer.managers.PlateViewerManager;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.applications.boxer.ui.actions.SnapshotChannelAtXYAction;
import com.api.applications.boxer.ui.components.userdefined.FocusFinderZControl;
import com.api.applications.boxer.ui.datareview.models.IDataReviewOverviewModel;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.applications.boxer.ui.overlays.CCDPanelOverlayRenderer;
import com.api.applications.boxer.ui.overlays.CameraPositionOverlayRenderer;
import com.api.applications.boxer.ui.overlays.DefaultROIImageOverlayRenderer;
import com.api.applications.boxer.ui.overlays.ImageStackThumbnailOverlayRenderer;
import com.api.applications.boxer.ui.overlays.PlateDisplayOverlayRenderer;
import com.api.applications.boxer.ui.overlays.PointListSelectionCursorOverlayRenderer;
import com.api.applications.boxer.ui.overlays.PointListSelectionRoiOverlayRenderer;
import com.api.applications.boxer.ui.overlays.PreviewAreaOverlayRenderer;
import com.api.applications.boxer.ui.overlays.PreviewImageOverlayRenderer;
import com.api.applications.boxer.ui.panels.plateviewer.IPlateViewerCurrentOperation.OperationStatus;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.FieldSetupModel;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.WellInfoModel;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.CCDPanelInfo;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.data.ControlWellFunction;
import com.api.icsconnector.data.ControlWellType;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.hardware.ICSlide;
import com.api.icsconnector.managers.ScanManager;
import com.api.image.ImageMouseAdapter;
import com.api.image.ImageMouseEvent;
import com.api.image.ImageMouseListener;
import com.api.image.ImageMouseMotionListener;
import com.api.image.ImageUtil;
import com.api.image.formats.ScannerImage;
import com.api.iwl.interfacedef.IImageViewer;
import com.api.iwl.panel.BaseImageDisplayPanel;
import com.api.iwl.util.Cursors;
import com.api.iwl.util.PerfUtil;
import com.api.tools.displayscaling.DisplayScalingModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import com.api.applications.boxer.IncellConstants;

/**
 * Plate view component that also serves as listener for the protocol, plate map, lens, camera ROI,
 * scanner status, acquisition, filter wheel, ROI and main-frame request events it registers for.
 * All drawing goes through m_DefaultImagePanel and its overlay renderers, and every handler ends
 * by asking that panel to redraw.
 */
class PlateViewerPanel extends JPanel implements IImageViewer, PopupMenuListener, PropertyChangeListener, CrtProtocolListener,
				IcsScannerStatusListener, ImgAcquisitionListener, LclROIListener, LclFilterWheelListener, OthMainFrameRequestListener, PclCameraRoiListener,
				PclPlateMapListener, PclObjectiveLensListener {

	/**
	 * Image panel that holds the plate image, the overlay renderers and both mouse adapters; every
	 * redraw in this class goes through it.
	 */
	private final BaseImageDisplayPanel m_DefaultImagePanel;

	/**
	 * Pixel size of the plate image given to the constructor. It is the fixed scale for
	 * micrometre-to-pixel conversions in zoomToWell, _getImagePositionXInPixel/YInPixel,
	 * _showCoordinate and the right-click zoom size.
	 */
	private int m_InitialImageWidthInPixel = 0;;
	private int m_InitialImageHeightInPixel = 0;

	private final BoxerAppWindow m_MainFrame;
	private final IPlateViewerUI m_Parent;
	/**
	 * Application configuration; PlatePopupMenu reads the control well types from it, so it must
	 * be set before the popup is built.
	 */
	private BoxerApplicationConfigInfo m_AppInfo;

	/**
	 * Role name set through setRolePermissions; mouseReleased compares it with "Analyst" to limit
	 * which operations may finish on release.
	 */
	private String m_Role = "Default";
	private ICSlide m_Slide = null;
	private final ICCamera m_Camera;
	/**
	 * Camera's largest digital value, passed as the scaling maximum when panel images are turned
	 * into thumbnails.
	 */
	private final int m_MaxPixelValue;
	private ScanManager m_ScanManager = null;
	private PlateViewerManager m_PlateViewerManager = null;

	private final DefaultROIImageOverlayRenderer	m_ROIImageOverlayRenderer;
	private final PreviewImageOverlayRenderer		m_PreviewImageOverlayRenderer;
	private final PlateDisplayOverlayRenderer		m_PlateDisplayOverlayRenderer;
	private final CCDPanelOverlayRenderer				m_CCDPanelOverlayRenderer;
	private final PreviewAreaOverlayRenderer		m_PreviewAreaOverlayRenderer;

	/**
	 * Shared well list for the current protocol; the hit tests, the exclusion handling and the CCD
	 * panel renderer all read its list.
	 */
	private final WellInfoModel m_WellInfoModel = WellInfoModel.getCurrentProtocolInstance();

	private final CameraPositionOverlayRenderer m_CameraPositionRenderer;
	private final PointListSelectionCursorOverlayRenderer m_PointListCursorRenderer;

	/**
	 * Image cursor index last set on the panel. It is 1 after a wait-cursor request, and
	 * mouseMoved keeps index 1 rather than reset it to 0.
	 */
	private int m_CurrentCursor = 0;
	/**
	 * Created on the first snapshot click; this panel listens for its property changes so
	 * propertyChange can redraw and switch the preview channel.
	 */
	private SnapshotChannelAtXYAction m_SnapshotAction = null;

	/**
	 * Slide size read once from the slide, used as the extent of the image in every
	 * pixel-to-position conversion.
	 */
	private final double m_SlideHeight, m_SlideWidth;

	/**
	 * m_StartX/m_StartY hold the slide position of the last accepted press (-1 before any). The
	 * camera position at that press is passed to the snapshot action on release.
	 */
	private double m_StartX, m_StartY, m_CameraPositionXWhenMousePressed = 0, m_CameraPositionYWhenMousePressed = 0;
	/**
	 * Offset from the pressed point to the camera position, so a camera dragged by a point off its
	 * centre keeps that grab offset; it is zero when the press landed outside the camera
	 * footprint.
	 */
	private double m_CameraPositionOffsetX = 0, m_CameraPositionOffsetY = 0;

	// Mouse location type relative to the preview area in preview setup
	private int m_MouseCurrentLocationType;

	// Preview area corners captured when a preview setup drag starts
	private double m_PreviewStartX, m_PreviewStartY, m_PreviewEndX, m_PreviewEndY;

	/**
	 * Context menu shown on a popup-trigger release, by either adapter.
	 */
	private PlatePopupMenu m_PlatePopup;

	/**
	 * Slide position where a select-well-for-scanning press started; the point list adapter has
	 * its own field of the same name.
	 */
	private Point2D.Double m_StartPoint;
	/**
	 * Read by _findPanelAt calls and set by the point list adapter's _setSelectedPanelIndex to one
	 * past the chosen field, or 0 when the selection is cleared.
	 */
	private int m_StartIndex;

	/**
	 * True from a select-well press until release; tells mouseReleased to apply the rubber-band
	 * rectangle.
	 */
	private boolean m_DragSelect;
	/**
	 * Set when a press or zoom-to-well release has already handled the click, so the following
	 * mouseClicked returns at once.
	 */
	private boolean m_ClickDone;

	private Point2D m_DragStartPoint;

	/**
	 * Taken from Shift at press time; on release the rectangle's panels are excluded instead of
	 * included.
	 */
	private boolean m_IsRemoving;

	/**
	 * Created by the first addImageStackThumbnails call, so it is null until data-review
	 * thumbnails are needed.
	 */
	private ImageStackThumbnailOverlayRenderer m_ThumbnailRenderer;

	/**
	 * Both adapters stay registered all the time and check the current operation themselves, so at
	 * most one of them acts on an event.
	 */
	private _OriginalMouseAdapter					m_OriginalMouseHandler;
	private _PointListMouseAdapter				m_PointListMouseHandler;
	private PointListSelectionRoiOverlayRenderer m_PointListRoiRenderer;

	/**
	 * Wires the view together. It reads the scanner singletons, builds the image panel, its
	 * renderers and both mouse adapters, shows a blank plate-coloured image, applies the default
	 * plate type, builds the popup, and registers for field setup and application events. The
	 * order matters: _plateTypeConfigInfoChanged uses the CCD panel renderer, and PlatePopupMenu
	 * reads m_AppInfo, so both must exist before those calls.
	 */
	public PlateViewerPanel(BoxerAppWindow mainFrame, IPlateViewerUI parent, int initialImageWidthInPixel, int initialImageHeightInPixel) {
		m_MainFrame = mainFrame;
		m_Parent = parent;
		m_AppInfo = BoxerConfigEngine.getSharedInstance().getAppConfig();
		m_InitialImageWidthInPixel = initialImageWidthInPixel;
		m_InitialImageHeightInPixel = initialImageHeightInPixel;

		ICScanner scanner = ICScanner.getSharedInstance();
		m_Slide = scanner.getSlide();

		m_Camera = scanner.getCamera();
		m_MaxPixelValue = m_Camera.getMaxDigitalValue();

		EventNotifier.addIcsScannerStatusEventListener(this);

		m_PlateViewerManager = PlateViewerManager.getSharedInstance();

		// Slide size is read once, so a later slide change does not rescale this view.
		m_SlideWidth = m_Slide.getSlideWidth_um();
		m_SlideHeight = m_Slide.getSlideHeight_um();

		m_DefaultImagePanel = new BaseImageDisplayPanel();
		m_DefaultImagePanel.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));

		m_PreviewImageOverlayRenderer = new PreviewImageOverlayRenderer(m_MainFrame);
		m_DefaultImagePanel.addImageOverlayRenderer(m_PreviewImageOverlayRenderer);

		m_PlateDisplayOverlayRenderer = new PlateDisplayOverlayRenderer();
		m_DefaultImagePanel.addImageOverlayRenderer(m_PlateDisplayOverlayRenderer);

		m_CCDPanelOverlayRenderer = new CCDPanelOverlayRenderer(m_MainFrame);
		m_DefaultImagePanel.addImageOverlayRenderer(m_CCDPanelOverlayRenderer);

		m_PreviewAreaOverlayRenderer = new PreviewAreaOverlayRenderer(m_MainFrame);
		m_DefaultImagePanel.addImageOverlayRenderer(m_PreviewAreaOverlayRenderer);

		// mouse handlers for normal and point list modes
		m_OriginalMouseHandler = new _OriginalMouseAdapter();
		m_PointListMouseHandler = new _PointListMouseAdapter();

		// Both adapters see each event; _OriginalMouseAdapter stands down only during point list
		// point selection, and _PointListMouseAdapter acts only then.
		m_DefaultImagePanel.addImageMouseListener(m_OriginalMouseHandler);
		m_DefaultImagePanel.addImageMouseMotionListener(m_OriginalMouseHandler);

		m_DefaultImagePanel.addImageMouseListener(m_PointListMouseHandler);
		m_DefaultImagePanel.addImageMouseMotionListener(m_PointListMouseHandler);

		// The ROI renderer is not added as an overlay or listener here; zoomToROIRequired adds it
		// and zoomToROICancelled removes it again.
		m_ROIImageOverlayRenderer = new DefaultROIImageOverlayRenderer(m_DefaultImagePanel);

		m_PointListCursorRenderer = new PointListSelectionCursorOverlayRenderer(m_MainFrame);
		m_PointListRoiRenderer = new PointListSelectionRoiOverlayRenderer();

		m_DefaultImagePanel.addImageOverlayRenderer(m_PointListCursorRenderer);
		m_DefaultImagePanel.addImageOverlayRenderer(m_PointListRoiRenderer);

		m_CameraPositionRenderer = new CameraPositionOverlayRenderer(m_MainFrame);
		m_DefaultImagePanel.addImageOverlayRenderer(m_CameraPositionRenderer);

		setLayout(new BorderLayout());
		add(m_DefaultImagePanel, BorderLayout.CENTER);

		// Starting image is a blank rectangle in the plate graphics colour; setBufferedImage also
		// fits it to the canvas and turns off the ROI renderer.
		Color color = IUIResources.getPlateGraphicsColor();
		BufferedImage image = ImageUtil.createEmptyBufferedImage(m_InitialImageWidthInPixel, m_InitialImageHeightInPixel, color);
		setBufferedImage(image);
		m_PreviewImageOverlayRenderer.setBackgroundImageColor(color);

		// -1 marks "no press yet". A location type of -1 matches none of the branches in
		// mouseDragged, so a preview drag does nothing until mouseMoved has set a real type.
		m_StartX = -1;
		m_StartY = -1;
		m_MouseCurrentLocationType = -1;
		m_PreviewStartX = -1;
		m_PreviewStartY = -1;
		m_PreviewEndX = -1;
		m_PreviewEndY = -1;

		// Default plate applied at start-up; this fills WellInfoModel and gives the CCD panel
		// renderer its well list before the first paint.
		PlateTypeConfigInfo pti = BoxerConfigEngine.getSharedInstance().defaultPlate();
		_plateTypeConfigInfoChanged(pti);

		m_ScanManager = ScanManager.getSharedInstance();

		m_PlatePopup = new PlatePopupMenu();
		m_PlatePopup.addPopupMenuListener(this);

		// add property change listener for field setup
		FieldSetupModel fsm = FieldSetupModel.getInstance();
		// propertyChange handles the "Field.selected" name from this model besides the snapshot
		// action's names.
		fsm.addPropertyChangeListener(this);

		EventNotifier.addCrtProtocolEventListener(this);
		EventNotifier.addPclPlateMapEventListener(this);
		EventNotifier.addPclObjectiveLensEventListener(this);
		EventNotifier.addPclCameraRoiEventListener(this);
		EventNotifier.addOthMainFrameRequestEventListener(this);
		EventNotifier.addImgAcquisitionEventListener(this);
	}

	/**
	 * Swing's JPanel constructor calls updateUI before this subclass assigns its fields, so the
	 * image panel can still be null here. On later look-and-feel changes the shown image is
	 * replaced with a blank one of the same size in the new plate colour.
	 */
	@Override
	public void updateUI() {
		if (m_DefaultImagePanel != null) {
			Color newColor = IUIResources.getPlateGraphicsColor();
			BufferedImage image = m_DefaultImagePanel.getBufferedImage();

			BufferedImage dimmedImage = ImageUtil.createEmptyBufferedImage(image.getWidth(), image.getHeight(), newColor);
			setBufferedImage(dimmedImage);
		}

		super.updateUI();
	}

	/**
	 * Adds the image stack thumbnail renderer the first time only, then points it at the given
	 * overview and scaling models and redraws; later calls just swap the models.
	 */
	protected void addImageStackThumbnails(IDataReviewOverviewModel overviewModel, DisplayScalingModel displayScalingModel) {
		if (m_ThumbnailRenderer == null) {
			m_ThumbnailRenderer = new ImageStackThumbnailOverlayRenderer(this);
			m_DefaultImagePanel.addImageOverlayRenderer(m_ThumbnailRenderer);
		}

		m_ThumbnailRenderer.setModels(overviewModel, displayScalingModel);
		m_DefaultImagePanel.redrawImage();
	}

	/**
	 * Prints one line per well with its ID and whether it has selected fields; a null or empty
	 * list prints a single notice instead.
	 */
	protected void dumpInfo(Vector<WellInfo> wiList) {
		if (wiList == null || wiList.size() <= 0) {
			System.out.println("WellInfo List is null or empty...\n");
			return;
		}

		for (int k = 0; k < wiList.size(); k++) {
			WellInfo wi = wiList.elementAt(k);

			System.out.println("   " + wi.getWellID() + "selected = " + wi.hasSelectedFields());
		}
	}

	protected BaseImageDisplayPanel getBaseImageDisplayPanel() {
		return m_DefaultImagePanel;
	}

	protected CCDPanelOverlayRenderer getCCDPanelOverlayRenderer() {
		return m_CCDPanelOverlayRenderer;
	}

	protected PreviewImageOverlayRenderer getPreviewImageOverlayRenderer() {
		return m_PreviewImageOverlayRenderer;
	}

	/**
	 * Hides the preview area and resets its corners to -1. It leaves preview setup for no
	 * operation when preview setup is current, then rebuilds thumbnails without resetting their
	 * range.
	 */
	protected void clearPreviewScanArea() {
		m_PreviewAreaOverlayRenderer.setActive(false);
		m_PreviewAreaOverlayRenderer.setStartPoint(-1, -1);
		m_PreviewAreaOverlayRenderer.setEndPoint(-1, -1);

		if (m_Parent.getCurrentOperation() == OperationStatus.OPERATION_PREVIEW_SETUP) {
			m_Parent.setCurrentOperation(OperationStatus.OPERATION_NONE);
		}

		rebuildPreviewThumbnailsAndRedrawImage(false);
	}

	/**
	 * Converts a panel pixel position into slide coordinates. Example: with the Y axis inverted on
	 * a slide 80000 tall, a panel result of y 20000 becomes 60000.
	 */
	protected Point2D _getPlatePosition(int x, int y) {
		Point2D p = m_DefaultImagePanel._getPlatePosition(x, y, m_SlideWidth, m_SlideHeight);
		// The panel gives y upwards; with the Y axis inverted plate y grows downwards, as drawn.
		if (m_MainFrame.isYAxisInverted()) {
			p.setLocation(p.getX(), m_SlideHeight - p.getY());
		}
		return p;
	}

	/**
	 * X needs no inversion; only Y is flipped in _getPositionY.
	 */
	protected double _getPositionX(ImageMouseEvent e) {
		double dX = m_DefaultImagePanel.getPositionX(e, m_SlideWidth, m_SlideHeight);
		return dX;
	}

	protected double _getPositionY(ImageMouseEvent e) {
		double dY = m_DefaultImagePanel.getPositionY(e, m_SlideWidth, m_SlideHeight);
		return m_MainFrame.isYAxisInverted() ? m_SlideHeight - dY : dY;
	}

	@Override
	public void measureDistanceCancelled() {}

	@Override
	public void measureDistanceRequired() {}

	@Override
	public void moveImageCancelled() {}

	@Override
	public void moveImageRequired() {}

	/**
	 * For a received panel image it skips anything but the centre Z plane and picks the preview
	 * channel. It hands the image to the plate viewer manager for a thumbnail, or a dummy
	 * thumbnail event when generation is off. For the preview channel outside focus finding it
	 * then loads the image into the scaling model's canvas, may rescale, refreshes the preview
	 * thumbnails and redraws. The scan-finished performance event only redraws; other IDs only
	 * record a timing mark.
	 */
	@Override
	public void evtImgAcqusition(ImgAcquisitionEvent e) {
		PerfUtil.PerfMark pmAll = PerfUtil.getMark(this);

		int eid = e.getEventID();

		if (eid == ImgAcquisitionEvent.EID_PANEL_IMAGE_RECEIVED) {
			ScannerImage currentImage = m_ScanManager.getScannerImage();
			PerfUtil.PerfMark pmScan = PerfUtil.getMark(this);
			if (!currentImage.isCenterZ()) {
				return;
			}

			// The first image seen with no preview channel set makes the event's channel the
			// preview channel for all later images.
			ChannelSetupInfo chInfo = m_PlateViewerManager.getPreviewChannel();
			if (chInfo == null) {
				chInfo = e.getCurrentChannelSetupInfo();
				m_PlateViewerManager.setPreviewChannel(chInfo);
			}

			// scan type 3: only the preview channel produces thumbnails
			if (!(e.getScanType() == 3 && chInfo.getIndex() != currentImage.getChannelIndex())) {
				if (PerformanceManager.getSharedInstance().isGenerateAcquisitionThumbnails()) {
					// Phase contrast and DIC images in this scan type are scaled against 0xFFFF;
					// every other image uses the camera's maximum digital value.
					if (e.getScanType() == 3 && e.getCurrentChannelSetupInfo() != null &&
							(e.getCurrentChannelSetupInfo().getImageType() == ImageModeConfig.IMAGE_TYPE_PHASE_CONTRAST.intValue() || //
							e.getCurrentChannelSetupInfo().getImageType() == ImageModeConfig.IMAGE_TYPE_DIC.intValue())) {
						m_PlateViewerManager.panelDataAcquired(m_ScanManager.getScannerImage(), 0xFFFF, e.getCurrentWellInfo());
						pmScan.mark("panelDataAcquired1");
					} else {
						pmScan.reset();
						m_PlateViewerManager.panelDataAcquired(m_ScanManager.getScannerImage(), m_MaxPixelValue, e.getCurrentWellInfo());
						pmScan.mark("panelDataAcquired2");
					}
				} else {
					// generate a dummy acquired thumbnail event instead of a real thumbnail
					m_PlateViewerManager.panelDataAcquired(m_ScanManager.getScannerImage(), m_MaxPixelValue, e.getCurrentWellInfo(), true);
					pmScan.mark("dummyThumbnail event");
				}
			}

			// The display is left alone while focus finding runs and for images of channels other
			// than the preview channel.
			if (!FocusFinderZControl.isRunning() && chInfo.getIndex() == currentImage.getChannelIndex()) {
				DisplayScalingModel model = m_Parent.getDisplayScalingModel();
				// The old maximum is read before the new image is loaded so it can be written back
				// unchanged. Example: with 11 thumbnails nextMax is this old value, and
				// setDisplayMax rewrites it instead of using the new image's scaling maximum.
				float max = model.getDisplayMax(model.getSelectedChannel());

				model.getImageCanvas().set5DImage(currentImage, 1);
				int nThumbnails = m_PreviewImageOverlayRenderer.getNumberOfThumbnails();

				pmScan.mark("nThumbs = " + nThumbnails);
				if (model.isAutoScaling()) {
					float newScaleMax = m_Parent.getScalingMax(currentImage, model.getSelectedChannel());

					// Don't adjust auto-scaling if there are more than 10 thumbnails
					float nextMax = (m_PreviewImageOverlayRenderer.getNumberOfThumbnails() <= 10) ? newScaleMax : max;

					Debug.debug("Rescaling thumbnails, nThumbnails = " + nThumbnails + "; displayMax = " + nextMax);
					model.setDisplayMax(model.getSelectedChannel(), nextMax, true);
				}
				pmScan.mark("scaled");
				m_PreviewImageOverlayRenderer.updatePreviewImage();
				pmScan.mark("updated");

				m_DefaultImagePanel.redrawImage();
				pmScan.mark("PlateViewer: redraw event");
			}
		} else if (eid == ImgAcquisitionEvent.EID_PLATE_SCAN_FINISHED_PERFORMANCE_EVENT) {
			m_DefaultImagePanel.redrawImage();
		} else if (eid == ImgAcquisitionEvent.EID_PLATE_SCAN_TIME_SERIES_SCAN_START) {
		}

		pmAll.mark("event " + eid);
	}

	// new event called when filter wheel change the filter used in scanning
	@Override
	public void evtLclFilterWheel(LclFilterWheelEvent e) {
		// Makes the preview channel follow a newly selected filter pair. The first channel in the
		// protocol editor's list whose excitation and emission names both equal the event's is
		// used to build a new ChannelSetupInfo. The comparison calls equals on the event's names,
		// so they must not be null.
		int eid = e.getEventID();
		if (eid == LclFilterWheelEvent.EID_NEW_FILTER_SELECTED) {
			String exName = e.getExFilterName();
			String emName = e.getEmFilterName();

			ChannelSetupInfo chanInfo = null;

			Vector chSetupList = BoxerAppWindow.getProtocolEditorWizardUI().getChannelSetupInfoList();
			for (int i = 0; i < chSetupList.size(); i++) {
				ChannelSetupInfo chSetup = (ChannelSetupInfo) chSetupList.elementAt(i);
				if (exName.equals(chSetup.getExFilterName()) && emName.equals(chSetup.getEmFilterName())) {
					chanInfo = new ChannelSetupInfo(chSetup);
					break;
				}
			}

			// allow default channel even if not defined
			if (chanInfo == null) {
				// No matching channel: a bare ChannelSetupInfo carrying only the two filter names
				// becomes the preview channel.
				chanInfo = new ChannelSetupInfo();

				// Choose filter configuration in event
				chanInfo.setEmFilterName(e.getEmFilterName());
				chanInfo.setExFilterName(e.getExFilterName());
			}

			m_PlateViewerManager.setPreviewChannel(chanInfo);
		}
	}

	/**
	 * Handles main-frame requests by ID: cursor changes, switching the preview channel, plain
	 * redraws, clearing, updating or rebuilding preview thumbnails. IDs not listed here are
	 * ignored.
	 */
	@Override
	public void evtOthMainFrameRequest(OthMainFrameRequestEvent e) {
		int eid = e.getId();
		if (eid == OthMainFrameRequestEvent.CURSOR_REQUEST) {
			// Only a null cursor (image cursor 0) and the shared wait cursor (image cursor 1)
			// change anything; any other Cursor is ignored. m_CurrentCursor is kept in step so
			// mouseMoved can keep the wait cursor.
			Cursor cursor = (Cursor) e.getValue0();
			if (cursor == null) {
				m_DefaultImagePanel.setImageCursor(0);
				m_CurrentCursor = 0;
			} else if (cursor == Cursors.WAIT_CURSOR) {
				m_DefaultImagePanel.setImageCursor(1);
				m_CurrentCursor = 1;
			}
		} else if (eid == OthMainFrameRequestEvent.NEW_PREVIEW_CHANNEL) {
			ChannelSetupInfo channel = (ChannelSetupInfo) e.getValue0();
			m_PreviewImageOverlayRenderer.newPreviewChannelSelected(channel);
			redrawImage();
		} else if (eid == OthMainFrameRequestEvent.PLATE_VIEW_REDRAW_REQUEST) {
			redrawImage();
		} else if (eid == OthMainFrameRequestEvent.PLATE_VIEW_CLEAR_PREVIEW_AND_REDRAW_REQUEST) {
			clearPreviewThumbnailsAndRedrawImage();
		} else if (eid == OthMainFrameRequestEvent.PLATE_VIEW_UPDATE_PREVIEW) {
			m_PreviewImageOverlayRenderer.updatePreviewImage();
		} else if (eid == OthMainFrameRequestEvent.PLATE_VIEW_REBUILD_PREVIEW_AND_REDRAW_REQUEST) {
			// The rebuild request must carry a non-null Boolean as its second value, because it is
			// unboxed here.
			boolean resetRange = (Boolean) e.getValue1();
			rebuildPreviewThumbnailsAndRedrawImage(resetRange);
		}
	}

	/**
	 * Reacts only to plate map events from the current protocol. Field shift, field offsets,
	 * spacing mode, field count and field-selection permission changes rebuild each well's panels
	 * and redraw through _updateWellListInfo.
	 */
	@Override
	public void evtPclPlateMap(PclPlateMapEvent e) {
		if (!e.isFromCurrentProtocol()) {
			return;
		}

		if (e.getReason() == PclPlateMapEvent.Reason.FIELD_SHIFT_CHANGED || //
						e.getReason() == PclPlateMapEvent.Reason.NEW_FIELD_OFFSETS_SET || //
						e.getReason() == PclPlateMapEvent.Reason.FIELD_SPACING_MODE_CHANGED || //
						e.getReason() == PclPlateMapEvent.Reason.NUMBER_OF_FIELDS_CHANGED || //
						e.getReason() == PclPlateMapEvent.Reason.ALLOW_FIELD_SELECTION_CHANGED) {
			_updateWellListInfo();
		} else if (e.getReason().equals(PclPlateMapEvent.Reason.FIELD_SPACING_MODE_CHANGED)) {
			redrawImage();
		}
	}

	/**
	 * A new current protocol resets the view: well panels are rebuilt, the image is fitted and
	 * zoomed out, the plate viewer manager's cache is cleaned, and cached preview thumbnails are
	 * dropped. Events that arrive while a mini scan runs, with or without saving, are ignored.
	 */
	@Override
	public void evtCrtProtocol(CrtProtocolEvent e) {
		if (!e.isFromCurrentProtocol()) {
			return;
		}

		if (NonProtocolModel.getInstance().isMiniScanInProgress() || NonProtocolModel.getInstance().isMiniScanInProgressWithSave()) {
			return;
		}

		_updateWellListInfo();
		resetToDefault();
		zoomOut();

		// clean up memory use
		PlateViewerManager.getSharedInstance().clean();

		// Remove any cached thumbnails
		clearPreviewThumbnailsAndRedrawImage();
	}

	/**
	 * Camera ROI and objective lens changes alter what the overlays draw, so the current
	 * protocol's events only need a redraw.
	 */
	@Override
	public void evtPclCameraRoi(PclCameraRoiEvent e) {
		if (!e.isFromCurrentProtocol()) {
			return;
		}
		m_DefaultImagePanel.redrawImage();
	}

	@Override
	public void evtPclObjectiveLens(PclObjectiveLensEvent e) {
		if (!e.isFromCurrentProtocol()) {
			return;
		}

		m_DefaultImagePanel.redrawImage();
	}

	/**
	 * Moves the image panel's view to the event's ROI, with no protocol check.
	 */
	@Override
	public void evtLclROI(LclROIEvent e) {
		m_DefaultImagePanel.moveToROI(e.getROI());
	}

	/**
	 * Scanner status events with ID 0 or 3 cause a redraw; null events and every other ID are
	 * ignored.
	 */
	@Override
	public void evtIcsScannerStatus(IcsScannerStatusEvent event) {
		if (event == null) {
			return;
		}

		if (event.getEventID() == 0) {
			m_DefaultImagePanel.redrawImage();
		} else if (event.getEventID() == 3) {
			m_DefaultImagePanel.redrawImage();
		}
	}

	// Plate Setup status changed (tool bar button pushed, etc.)
	protected void plateSetupStatusChanged() {
		// The camera position overlay is on only while no operation is active, and it redraws only
		// when its state actually changes. Preview setup turns on the preview area overlay and
		// always redraws.
		if (m_Parent.getCurrentOperation() == OperationStatus.OPERATION_NONE) {
			if (!m_CameraPositionRenderer.isActive()) {
				m_CameraPositionRenderer.activate();
				m_DefaultImagePanel.redrawImage();
			}
		} else {
			if (m_CameraPositionRenderer.isActive()) {
				m_CameraPositionRenderer.inactivate();
				m_DefaultImagePanel.redrawImage();
			}
		}

		if (m_Parent.getCurrentOperation() == OperationStatus.OPERATION_PREVIEW_SETUP) {
			m_PreviewAreaOverlayRenderer.setActive(true);
			m_DefaultImagePanel.redrawImage();
		}
	}

	/**
	 * Applies a plate type: the well model and the CCD panel renderer both get the new type, and
	 * the renderer gets the well list rebuilt from it.
	 */
	protected void _plateTypeConfigInfoChanged(PlateTypeConfigInfo pti) {
		m_WellInfoModel.setPlateTypeConfigInfo(pti);
		_updateWellListInfo();

		m_CCDPanelOverlayRenderer.setPlateTypeConfigInfo(pti);
		m_CCDPanelOverlayRenderer.setCurrentWellInfoList(m_WellInfoModel.getWellInfoList());

		m_DefaultImagePanel.redrawImage();
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}

	/**
	 * Three property names are handled: the snapshot action finishing (redraw), the snapshot
	 * action choosing a preview channel, and a field selection change (redraw). Other names are
	 * ignored; a null name would throw, since equals is called on it.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String propName = evt.getPropertyName();
		if (propName.equals("SnapshotChannelAtXYAction.done_working")) {
			m_DefaultImagePanel.redrawImage();
		} else if (propName.equals("SnapshotChannelAtXYAction.preview")) {
			ChannelSetupInfo channel = (ChannelSetupInfo) evt.getNewValue();
			m_PlateViewerManager.setPreviewChannel(channel);
		} else if (propName.equals("Field.selected")) {
			m_DefaultImagePanel.redrawImage();
		}
	}

	protected void redrawImage() {
		m_DefaultImagePanel.redrawImage();
	}

	/**
	 * Drops the cached preview thumbnails without building new ones;
	 * rebuildPreviewThumbnailsAndRedrawImage also rebuilds them.
	 */
	protected void clearPreviewThumbnailsAndRedrawImage() {
		m_PreviewImageOverlayRenderer.clearPreviewImage();
		m_DefaultImagePanel.redrawImage();
	}

	/**
	 * Optionally resets the thumbnail intensity range first, then clears and regenerates the
	 * preview image before redrawing, so thumbnails reflect the current selection and channel.
	 */
	protected void rebuildPreviewThumbnailsAndRedrawImage(boolean toResetMinAndMax) {
		if (toResetMinAndMax) {
			m_PreviewImageOverlayRenderer.resetThumbnailRange();
		}

		m_PreviewImageOverlayRenderer.clearPreviewImage();
		m_PreviewImageOverlayRenderer.updatePreviewImage();

		m_DefaultImagePanel.redrawImage();
	}

	@Override
	public void resetToCenter() {
		m_DefaultImagePanel.resetImageToCenter();
	}

	/**
	 * Fits the whole image to the canvas and redraws; evtCrtProtocol calls this before zoomOut
	 * when a protocol changes.
	 */
	@Override
	public void resetToDefault() {
		m_DefaultImagePanel.fitToCanvas(false);
		m_DefaultImagePanel.redrawImage();
	}

	@Override
	public void rotateRuler(double rad) {}

	/**
	 * Each new image is fitted to the canvas and turns off any ROI zoom in progress, because an
	 * old ROI would not fit the new image.
	 */
	protected void setBufferedImage(BufferedImage image) {
		m_DefaultImagePanel.setBufferedImage(image);
		m_DefaultImagePanel.fitToCanvas(false);
		m_ROIImageOverlayRenderer.inactivate();
		m_DefaultImagePanel.redrawImage();
	}

	/**
	 * Stores the role for mouseReleased's checks and passes both values on to the popup menu.
	 */
	protected void setRolePermissions(String permission, String role) {
		m_Role = role;
		m_PlatePopup.setRolePermissions(permission, role);
	}

	@Override
	public void zoomIn() {
		m_DefaultImagePanel.zoomIn();
	}

	@Override
	public void zoomOut() {
		m_DefaultImagePanel.zoomOut();
	}

	/**
	 * Undoes zoomToROIRequired: the ROI renderer is turned off and removed both as overlay and as
	 * mouse listener. mouseReleased calls this before zooming to the finished ROI.
	 */
	@Override
	public void zoomToROICancelled() {
		m_ROIImageOverlayRenderer.inactivate();
		m_DefaultImagePanel.removeImageOverlayRenderer(m_ROIImageOverlayRenderer);
		m_DefaultImagePanel.removeImageMouseListener(m_ROIImageOverlayRenderer);
		m_DefaultImagePanel.removeImageMouseMotionListener(m_ROIImageOverlayRenderer);
		m_DefaultImagePanel.redrawImage();
	}

	/**
	 * Starts a rubber-band ROI zoom by adding the ROI renderer as overlay and mouse listener; the
	 * next mouseReleased on _OriginalMouseAdapter finishes it.
	 */
	@Override
	public void zoomToROIRequired() {
		m_ROIImageOverlayRenderer.activate();
		m_DefaultImagePanel.addImageOverlayRenderer(m_ROIImageOverlayRenderer);
		m_DefaultImagePanel.addImageMouseListener(m_ROIImageOverlayRenderer);
		m_DefaultImagePanel.addImageMouseMotionListener(m_ROIImageOverlayRenderer);
	}

	// Zoom to the given well
	protected void zoomToWell(WellInfo well) {
		// Builds a one-well ROI around the well's nominal centre in image pixels. Example: slide
		// 100000 wide, image 1000 px, spacing 9000 and centre x 4500 give a width of 90 px and a
		// centre of 45 px, so the ROI spans x 0 to 90.
		int imageXc = _getImagePositionXInPixel(well.getNominalCenterPositionX_um());
		int imageYc = _getImagePositionYInPixel(well.getNominalCenterPositionY_um());
		int imageWidth = (int) Math.round(well.getWellSpacingX_um() * m_InitialImageWidthInPixel / m_SlideWidth);
		int imageHeight = (int) Math.round(well.getWellSpacingY_um() * m_InitialImageHeightInPixel / m_SlideHeight);
		Rectangle roi = new Rectangle(imageXc - imageWidth / 2, imageYc - imageHeight / 2, imageWidth, imageHeight);
		m_DefaultImagePanel.zoomToROI(roi);
	}

	/**
	 * Copies per-well excluded fields into the current protocol. Each well with excluded fields
	 * becomes an ExcludeMutable holding its column and row plus one and its field list; the set is
	 * stored on the acquisition map, creating the plate map and acquisition map when missing. When
	 * no well has excluded fields the map's excludes are set to null. Without a current protocol
	 * nothing happens.
	 */
	private void _dealWithExcludedWells() {
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		if (protocol == null) {
			return;
		}

		Vector wiList = m_WellInfoModel.getWellInfoList();

		HashSet<Exclude> excludes = new HashSet<Exclude>();
		if (wiList != null && wiList.size() > 0) {
			for (int i = 0; i < wiList.size(); i++) {
				WellInfo wi = (WellInfo) wiList.elementAt(i);
				if (wi.hasExcludedFields()) {
					int col = wi.getWellCol() + 1;
					int row = wi.getWellRow() + 1;

					ExcludeMutable exMu = new ExcludeMutable(protocol);
					exMu.setCol(col);
					exMu.setRow(row);
					exMu.setFields(wi.getExcludedFields());

					// Duplicates are dropped according to ExcludeMutable's equals and hashCode.
					if (!excludes.contains(exMu)) {
						excludes.add(exMu);
					}
				}
			}
		}

		if (excludes != null && excludes.size() > 0) {
			if (protocol.getPlateMap() == null) {
				protocol.setPlateMap(new PlateMap(protocol));
			}

			if (protocol.getPlateMap().getAcquisitionMap() == null) {
				AcquisitionMap aMap = new AcquisitionMap(protocol);
				protocol.getPlateMap().setAcquisitionMap(aMap);
			}

			protocol.getPlateMap().getAcquisitionMap().setExcludes(excludes);
		} else {
			if (protocol.getPlateMap() == null) {
				protocol.setPlateMap(new PlateMap(protocol));
			}

			AcquisitionMap aMap = protocol.getPlateMap().getAcquisitionMap();
			if (aMap == null) {
				aMap = new AcquisitionMap(protocol);
				protocol.getPlateMap().setAcquisitionMap(aMap);
			}

			if (aMap.getExcludes() != null) {
				aMap.setExcludes(null);
			}
		}
	}

	/**
	 * Returns (well index, panel index) of the first panel in list order whose bounds contain the
	 * point, or (-1, -1) when none does; callers test for -1 before using the result.
	 */
	private Point _findPanelAt(Point2D p, int startIndex) {
		Vector<WellInfo> wiList = m_WellInfoModel.getWellInfoList();

		CCDPanelInfo panelInfo;
		Point panelIndex = new Point(-1, -1);
		for (int i = 0; i < wiList.size(); i++) {
			WellInfo wi = wiList.get(i);
			for (int j = 0; j < wi.getCCDPanelVector().size(); j++) {
				panelInfo = wi.getCCDPanelVector().get(j);
				if (panelInfo.getPanelBounds().contains(p)) {
					panelIndex.x = i;
					panelIndex.y = j;
					return panelIndex;
				}
			}
		}
		return panelIndex;
	}

	/**
	 * Collects (well index, panel index) pairs for panels that touch the rectangle. When field
	 * selection is not allowed, one touching panel selects the whole well. Example: a well with 4
	 * panels hit at panel 2 stops its scan and then adds (i,0) to (i,3).
	 */
	private ArrayList<Point> _findPanelsIn(Rectangle2D.Double rect) {
		Vector<WellInfo> wiList = m_WellInfoModel.getWellInfoList();

		Point p;
		ArrayList<Point> list = new ArrayList<Point>();
		for (int i = 0; i < wiList.size(); i++) {
			WellInfo wi = wiList.get(i);
			Vector panelList = wi.getCCDPanelVector();
			boolean newWell = true;
			for (int j = 0; j < panelList.size(); j++) {
				CCDPanelInfo panelInfo = (CCDPanelInfo) panelList.get(j);
				if (rect.intersects(panelInfo.getPanelBounds())) {
					if (!FieldSetupModel.getInstance().isAllowFieldSelection()) {
						newWell = false;
						break;
					}
					p = new Point(i, j);
					list.add(p);
				}
			}

			// When field selection is not allowed, every panel of an intersected
			// well is selected.
			if (!newWell && !FieldSetupModel.getInstance().isAllowFieldSelection()) {
				for (int j = 0; j < panelList.size(); j++) {
					p = new Point(i, j);
					if (!list.contains(p)) {
						list.add(p);
					}
				}
			}
		}

		return list;
	}

	/**
	 * Finds the first well whose box, one spacing wide and tall around its nominal centre, holds
	 * the point, edges included. Example: centre x 4500 and spacing 9000 accept x from 0 to 9000;
	 * on a shared edge the earlier well wins. Negative coordinates give null at once.
	 */
	private WellInfo _findWell(double positionX_um, double positionY_um) {
		if (positionX_um < 0 || positionY_um < 0) {
			return null;
		}

		WellInfo wi = null;
		Vector wiList = m_WellInfoModel.getWellInfoList();
		if (wiList != null) {
			for (int i = 0; i < wiList.size(); i++) {
				WellInfo wiTemp = (WellInfo) wiList.elementAt(i);
				double x = wiTemp.getNominalCenterPositionX_um();
				double y = wiTemp.getNominalCenterPositionY_um();
				double sx = wiTemp.getWellSpacingX_um();
				double sy = wiTemp.getWellSpacingY_um();
				if (positionX_um <= x + sx / 2. && positionX_um >= x - sx / 2. && //
								positionY_um <= y + sy / 2. && positionY_um >= y - sy / 2.) {
					wi = wiTemp;
					break;
				}
			}
		}

		return wi;
	}

	/**
	 * Slide X to image pixel X. Example: 25000 on a 100000-wide slide in a 1000 px image gives
	 * 250.
	 */
	private int _getImagePositionXInPixel(double positionX_um) {
		int x = (int) Math.round(positionX_um * m_InitialImageWidthInPixel / m_SlideWidth);
		return x;
	}

	/**
	 * Image rows count down from the top, so slide Y is flipped unless the Y axis is inverted.
	 * Example: 1000 px, slide 80000 tall, y 20000 gives 750, or 250 when inverted.
	 */
	private int _getImagePositionYInPixel(double positionY_um) {
		int y = (int) Math.round(m_InitialImageHeightInPixel - positionY_um * m_InitialImageHeightInPixel / m_SlideHeight);
		if (m_MainFrame.isYAxisInverted()) {
			y = (int) Math.round(positionY_um * m_InitialImageHeightInPixel / m_SlideHeight);
		}
		return y;
	}

	/**
	 * Lists every (well, panel) pair and then removes those whose panel index is among the well's
	 * excluded fields. Example: a 3-panel well with field 1 excluded keeps (i,0) and (i,2). Point
	 * equality on x and y makes the removal find the pair.
	 */
	private List<Point> _getSelectedPanelIndices() {
		List<Point> indices;

		Vector<WellInfo> wiList = m_WellInfoModel.getWellInfoList();

		indices = new ArrayList<Point>();

		for (int i = 0; i < wiList.size(); i++) {
			WellInfo currentInfo = wiList.get(i);

			Vector<CCDPanelInfo> panelList = currentInfo.getCCDPanelVector();

			for (int j = 0; j < panelList.size(); j++) {
				indices.add(new Point(i, j));
			}

			for (Integer k : currentInfo.getExcludedFields()) {
				indices.remove(new Point(i, k));
			}
		}

		return indices;
	}

	/**
	 * Bounds are strict, so a point exactly on a scan bound counts as outside.
	 */
	private boolean _isInsideScanableArea(double x, double y) {
		if (x > m_Slide.getScanBoundMinX_sc() && x < m_Slide.getScanBoundMaxX_sc() && //
						y > m_Slide.getScanBoundMinY_sc() && y < m_Slide.getScanBoundMaxY_sc()) {
			return true;
		}

		return false;
	}

	/**
	 * The constrained coordinates equal the raw ones only when the mouse lies within the image, so
	 * equality means "inside".
	 */
	private boolean _mouseIsInsideImage(ImageMouseEvent e) {
		int mouseX = e.getImageX();
		int mouseY = e.getImageY();
		int constrainedX = e.getConstrainedImageX();
		int constrainedY = e.getConstrainedImageY();
		if (mouseX == constrainedX && mouseY == constrainedY) {
			return true;
		}

		return false;
	}

	/**
	 * Writes the mouse position in millimetres, the well under it and any control well name to the
	 * status bar, or clears the status when the mouse is outside the image. Example: mouseX 500 in
	 * a 1000 px image of a 100000-wide slide gives 50.0 mm. With the Y axis inverted, Y is rounded
	 * to a whole slide unit before dividing by 1000.
	 */
	private void _showCoordinate(ImageMouseEvent e) {
		WellInfo wi;
		int mouseX = e.getImageX();
		int mouseY = e.getImageY();
		int constrainedX = e.getConstrainedImageX();
		int constrainedY = e.getConstrainedImageY();

		if (mouseX == constrainedX && mouseY == constrainedY) {
			double positionX_mm = mouseX * m_SlideWidth / m_InitialImageWidthInPixel / 1000;
			double positionY_mm = (m_SlideHeight * (m_InitialImageHeightInPixel - mouseY) / m_InitialImageHeightInPixel) / 1000;
			if (m_MainFrame.isYAxisInverted()) {
				positionY_mm = Math.round(m_SlideHeight * mouseY / m_InitialImageHeightInPixel) / 1000.f;
			}

			wi = _findWell(positionX_mm * 1000, positionY_mm * 1000);

			String str = String.format("Position: (%5.1f, %5.1f) mm", positionX_mm, positionY_mm);
			if (wi != null) {
				str += String.format(", Well: %s", wi.getStdWellLabel());

				AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol();
				if (currentProtocol != null && currentProtocol.getPlateMap() != null && //
								currentProtocol.getPlateMap().getControlMap() != null) {
					// Control wells are kept by well ID in the protocol's control map; a well
					// without an entry shows no control label.
					HashMap controlWells = currentProtocol.getPlateMap().getControlMap().getControlWells();

					String id = wi.getWellID();
					ControlWellType cwt = (ControlWellType) controlWells.get(id);

					if (cwt != null) {
						str += String.format("  (Control Well: %s)", cwt.m_Name);
					}
				}
			}

			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, str, "");
		} else {
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "", " ");
		}
	}

	/**
	 * Updates which wells are selected from the given protocol and redraws.
	 */
	protected void _updateSelectedWells(AcquisitionProtocol p) {
		m_WellInfoModel.updateSelectedWells(p);
		redrawImage();
	}

	/**
	 * Rebuilds each well's panels through WellInfoModel's static helper, using the current well
	 * list, and redraws. Many event handlers and _plateTypeConfigInfoChanged call it.
	 */
	private void _updateWellListInfo() {
		AcquisitionProtocol currentProtocol = null;
		Vector wiList = m_WellInfoModel.getWellInfoList();

		WellInfoModel.updateWellInfoListPanels(currentProtocol, wiList);
		redrawImage();
	}

	/**
	 * Mouse editing is allowed in assay development mode, or in service mode that was entered from
	 * assay development; every other mode blocks the preview, selection and camera actions.
	 */
	private boolean _canBePreviewed() {
		if (m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_ASSAY_DEVELOPMENT) {
			return true;
		}

		if (m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_SERVICE && m_MainFrame.getModeBeforeServiceMode() == BoxerAppWindow.DISPLAY_MODE_ASSAY_DEVELOPMENT) {
			return true;
		}

		return false;
	}

	/**
	 * Menu item that carries its control well type, so the popup's actionPerformed can read which
	 * type was chosen from the event source.
	 */
	private class ControlWellMenuItem extends JMenuItem {

		private ControlWellType m_ControlWellType;

		public ControlWellMenuItem(ActionListener al, ControlWellType cwt) {
			super();
			m_ControlWellType = cwt;
			setText(cwt.m_Name);
			addActionListener(al);
		}
	}

	/**
	 * Handles point list point selection. Indices here are field indices in FieldSetupModel's
	 * point list, not (well, panel) pairs. Press decides between moving selected fields, drawing a
	 * rubber band to add or remove fields, or filling a rectangle with new fields; drag and
	 * release carry that out. Its private fields shadow the outer select-well fields of the same
	 * names.
	 */
	private class _PointListMouseAdapter implements ImageMouseListener, ImageMouseMotionListener {

		private Point2D.Float m_StartPoint = null;

		private boolean m_DragSelect;

		private Point2D m_DragStartPoint;

		private boolean m_IsRemoving;

		private FieldSetupModel m_Model = FieldSetupModel.getInstance();

		/**
		 * Set on Ctrl+Shift press; on release the dragged rectangle is filled with a grid of new
		 * fields.
		 */
		private boolean m_DragFill;

		public _PointListMouseAdapter() {}

		/**
		 * Active only in point list point selection, and never during a scan, while robotics
		 * control is active, or under analyst, password or admin-lock restrictions.
		 */
		private boolean _isActive() {
			boolean active = (m_Parent.getCurrentOperation() == OperationStatus.OPERATION_POINTLIST_POINT_SELECTION);
			if (!active) {
				return active;
			}

			if (m_ScanManager.isScanInProcess() || RoboticsServerSocketManager.isActive()) {
				active = false;
			}

			AccessState as = m_MainFrame.getAccessState();
			if (as.isAnalystRestricted() || as.isPasswordRestricted() || as.isAdminLockRestricted()) {
				active = false;
			}

			return active;
		}

		// Methods from ImageMouseListener

		@Override
		public void mousePressed(ImageMouseEvent e) {
			// Left-button press in point list mode. It records the start point and reads the
			// modifiers: Ctrl+Shift means fill, Ctrl or Shift means rubber-band add (Shift removes
			// on release), none means single selection. It then turns on either the
			// selection-rectangle renderer or the cursor renderer.
			if (!_isActive()) {
				return;
			}

			if (e.getButton() != MouseEvent.BUTTON1) {
				return;
			}

			if (!_canBePreviewed()) {
				return;
			}

			Point2D panelPos = _getPlatePosition(e.getX(), e.getY());

			m_StartPoint = new Point2D.Float((float) panelPos.getX(), (float) panelPos.getY());
			Point2D start = m_StartPoint;

			boolean dragFill = e.isControlDown() && e.isShiftDown();
			boolean dragSelect = e.isControlDown() || e.isShiftDown();
			boolean anyTaggedInPlate = m_Model.getSelectedPanelIndices().size() > 0;

			// locate the field under the mouse in the point list
			int pointListField = m_Model.getPointListFieldAtPoint(m_StartPoint.getX(), m_StartPoint.getY());
			boolean mouseOverTaggedField = (pointListField != -1);
			// Point list field under the mouse (-1 when none) and whether that field is already
			// selected; the branches below use both.
			boolean taggedField = m_Model.getSelectedPanelIndices().contains(pointListField);
			m_DragFill = false;
			m_DragSelect = true;
			m_DragStartPoint = start;
			// Shift at press time makes the following rubber band remove fields instead of adding
			// them.
			m_IsRemoving = e.isShiftDown();

			if (dragFill) {
				// fill with selected
				m_DragFill = true;
				m_DragSelect = false;

			} else if (!dragSelect) {

				// single item operation
				if (!dragSelect && !anyTaggedInPlate) {

					// no tagged fields for the whole plate and shift/ctrl key not pressed
					_setSelectedPanelIndex(pointListField);
					// Pressing a field selects only it and a drag then moves it; pressing empty
					// space clears the selection (index -1) and a drag draws a rubber band.
					m_DragSelect = mouseOverTaggedField ? false : m_DragSelect;

				} else if (!dragSelect && anyTaggedInPlate

				&& !taggedField) {

					// there are tagged fields for the whole plate but
					// not which the mouse is over and shift/ctrl key not pressed
					_setSelectedPanelIndex(pointListField);
					m_DragSelect = mouseOverTaggedField ? false : m_DragSelect;

				} else if (!dragSelect

				&& anyTaggedInPlate

				&& taggedField) {

					// over a tagged field, do not drag
					m_DragSelect = false;
				}

			} else {

				// With a modifier the pressed field is added if missing, and the drag always draws
				// a rubber band.
				if (!taggedField) {
					_addSelectedPanelIndex(pointListField);
				}

				m_DragSelect = mouseOverTaggedField ? true : m_DragSelect;
			}

			// Rectangle renderer for band and fill drags; otherwise the cursor renderer marks the
			// press point for a field move.
			if (m_DragSelect || m_DragFill) {
				m_PointListRoiRenderer.setStartPosition(e.getX(), e.getY());
				m_PointListRoiRenderer.setEndPosition(e.getX(), e.getY());
				m_PointListRoiRenderer.activate();

				m_PointListCursorRenderer.inactivate();

			} else {
				m_PointListRoiRenderer.inactivate();
				m_PointListCursorRenderer.setPosition(e.getX(), e.getY());
				m_PointListCursorRenderer.activate();
			}
		}

		// =============================================================================
		/** MouseDragged event handler. */
		@Override
		public void mouseDragged(ImageMouseEvent e) {
			// While dragging with the left button this stretches the band for select or fill, or
			// moves the selected fields by the mouse motion. Without the left button it only moves
			// the cursor marker.
			if (!_isActive()) {
				return;
			}

			if ((e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == 0) {

				// left mouse button is not down:
				// show movement of current position cursor
				m_PointListCursorRenderer.setPosition(e.getX(), e.getY());
				m_PointListCursorRenderer.activate();
				return;
			}

			if (!_canBePreviewed()) {
				return;
			}

			if (m_DragSelect || m_DragFill) {
				m_PointListRoiRenderer.setEndPosition(e.getX(), e.getY());
			} else {
				m_PointListCursorRenderer.inactivate();
				_updatePanelPosition(e.getX(), e.getY());
			}
			m_DefaultImagePanel.redrawImage();

		}

		// =============================================================================
		/** MouseReleased event handler. */
		@Override
		public void mouseReleased(ImageMouseEvent e) {
			// The popup is shown on a popup-trigger release before the active check, so it appears
			// even when this adapter does nothing else.
			if (e.isPopupTrigger()) {
				m_PlatePopup.setImageEvent(e);
				m_PlatePopup.show(PlateViewerPanel.this, e.getX(), e.getY());
			}

			if (!_isActive()) {
				return;
			}

			if (e.getButton() != MouseEvent.BUTTON1) {
				return;
			}

			if (!_canBePreviewed()) {
				return;
			}

			Point2D p;
			ArrayList<Point> indices;

			// Fill: lays a grid of field-sized cells centred on the dragged box, adds a field at
			// each cell centre, selects them, then rebuilds the point list and carries the
			// selection over to the rebuilt indices.
			if (m_DragFill) {
				Point2D start = m_StartPoint;
				Point2D end = _getPlatePosition(e.getX(), e.getY());

				double fx = m_Model.getPanelWidthInMicron();
				double fy = m_Model.getPanelHeightInMicron();
				double sx, ex, sy, ey;

				sx = Math.min(start.getX(), end.getX());
				sy = Math.min(start.getY(), end.getY());
				ex = Math.max(start.getX(), end.getX());
				ey = Math.max(start.getY(), end.getY());

				// compute number of rows and columns
				// account for a partial row or column
				int cols = (int) (1.0 + (ex - sx) / fx);
				int rows = (int) (1.0 + (ey - sy) / fy);

				// compute offset
				double dX = fx * cols - (ex - sx);
				double dY = fy * rows - (ey - sy);

				double minX = sx - dX * 0.5;
				minX = minX + 0.5 * fx;
				double minY = sy - dY * 0.5;
				minY = minY + 0.5 * fy;

				double curX = minX;
				double curY = minY;

				// Because some of the methods called here end up calling drawImage(),
				// which is hard to interrupt, disabling drawing ensures that we dont'
				// get a bunch of incomplete/garbage drawing updates when this is run
				// as part of a mouse drag operation.
				EventNotifier.notifyOthCursorWaitListeners();
				BaseImageDisplayPanel.setIsDrawing(false);
				try {
					// add points to list
					List<Integer> indicesToAdd = new ArrayList<Integer>();
					// Fields are only added when at least one well exists; otherwise a warning is
					// logged and the selection is set to an empty list.
					Vector wiList = m_WellInfoModel.getWellInfoList();
					if (wiList != null && wiList.size() > 0) {
						for (int i = 0; i < rows; ++i) {
							for (int j = 0; j < cols; ++j) {
								m_Model.addOffsetPointField(curX, curY);
								int index = m_Model.getPointListFieldAtPoint(curX, curY);
								indicesToAdd.add(index);
								curX += fx;
							}
							curX = minX;
							curY += fy;
						}
					} else {
						Debug.warn("No field added because no well defined.");
					}

					// The new fields are selected first so rebuildSelectedIndices can find them in
					// the old panels and map them onto the rebuilt point list.
					m_Model.setSelectedPanelIndices(indicesToAdd);

					// rebuild point list
					Vector<CCDPanelInfo> oldPanels = m_Model.getFieldsInAbsoluteCoordinates();
					ArrayList<Integer> oldSelectedIndices = (ArrayList<Integer>) m_Model.getSelectedPanelIndices();
					Vector<CCDPanelInfo> vPanelsInfo = (Vector<CCDPanelInfo>) oldPanels.clone();
					// The point list is rebuilt from a clone of the old panels, and the old panel
					// list is kept so the selection can be carried over by position.
					m_Model.rebuildPointList(vPanelsInfo);

					Vector<CCDPanelInfo> pointList = m_Model.getFieldsInAbsoluteCoordinates();
					List<Integer> newSelectedIndices = m_Model.rebuildSelectedIndices(oldPanels, oldSelectedIndices, pointList);
					m_Model.setSelectedPanelIndices(newSelectedIndices);

				} finally {
					BaseImageDisplayPanel.setIsDrawing(true);
					EventNotifier.notifyOthCursorDefaultListeners();
				}
			} else if (m_DragSelect) {
				p = _getPlatePosition(e.getX(), e.getY());

				Point2D.Float currentPoint;
				currentPoint = new Point2D.Float((float) p.getX(), (float) p.getY());
				Rectangle2D.Double rect = new Rectangle2D.Double(
								(m_DragStartPoint.getX() < currentPoint.getX()) ? m_DragStartPoint.getX() : currentPoint.getX(), //
								(m_DragStartPoint.getY() < currentPoint.getY()) ? m_DragStartPoint.getY() : currentPoint.getY(), //
								Math.abs(currentPoint.getX() - m_DragStartPoint.getX()), //
								Math.abs(currentPoint.getY() - m_DragStartPoint.getY()));

				// Rectangle2D.intersects is false for a zero width or height, so a click without
				// motion is widened to 1 to still hit the field under it.
				if (rect.width == 0) {
					rect.width = 1;
				}
				if (rect.height == 0) {
					rect.height = 1;
				}

				// The y of each pair is the field index; Shift at press time removes those fields,
				// otherwise they are added.
				indices = _findPanelsIn(rect);
				for (Point index : indices) {
					if (m_IsRemoving) {
						_removeSelectedPanelIndex((int) index.getY());
					} else {
						_addSelectedPanelIndex((int) index.getY());
					}
				}

			} else {

				// After a move, the point list is rebuilt from the moved panels and the selected
				// indices are carried over to the rebuilt list.
				Vector<CCDPanelInfo> oldPanels = m_Model.getFieldsInAbsoluteCoordinates();
				ArrayList<Integer> oldSelectedIndices = (ArrayList<Integer>) m_Model.getSelectedPanelIndices();

				Vector<CCDPanelInfo> vPanelsInfo = (Vector<CCDPanelInfo>) oldPanels.clone();
				m_Model.rebuildPointList(vPanelsInfo);

				Vector<CCDPanelInfo> pointList = m_Model.getFieldsInAbsoluteCoordinates();
				List<Integer> newSelectedIndices = m_Model.rebuildSelectedIndices(oldPanels, oldSelectedIndices, pointList);

				m_Model.setSelectedPanelIndices(newSelectedIndices);

			}

			// Drag state is reset and the cursor marker shown at the release point; thumbnails are
			// rebuilt because fields may have changed.
			m_DragFill = false;
			m_DragSelect = false;

			m_PointListRoiRenderer.inactivate();
			m_PointListCursorRenderer.setPosition(e.getX(), e.getY());
			m_PointListCursorRenderer.activate();

			m_IsRemoving = false;

			rebuildPreviewThumbnailsAndRedrawImage(false);
		}

		// Methods from MouseMotionListener

		@Override
		public void mouseMoved(ImageMouseEvent e) {
			// Shows the cursor marker at the mouse unless a band drag is in progress; when the
			// adapter is inactive the marker is hidden.
			if (!_canBePreviewed()) {
				return;
			}

			if (!_isActive()) {
				m_PointListCursorRenderer.inactivate();
				return;
			}

			if (m_DragSelect) {
				m_PointListCursorRenderer.inactivate();
			} else {
				m_PointListCursorRenderer.setPosition(e.getX(), e.getY());
				m_PointListCursorRenderer.activate();
			}

			m_DefaultImagePanel.redrawImage();
		}

		// Methods from ImageMouseListener

		@Override
		public void mouseClicked(ImageMouseEvent e) {
			// A left click on empty space adds a field there, provided wells exist, and selects
			// only it; a click on a field without modifiers selects only that field. Clicks with
			// modifiers on a field change nothing here, as the press already handled them.
			if (!_isActive()) {
				return;
			}

			if (e.getButton() != MouseEvent.BUTTON1) {
				return;
			}

			if (!_canBePreviewed()) {
				return;
			}

			Point2D p = _getPlatePosition(e.getX(), e.getY());

			Point2D start = p;

			int index = m_Model.getPointListFieldAtPoint(start.getX(), start.getY());

			if (index < 0) {

				Vector wiList = m_WellInfoModel.getWellInfoList();
				if (wiList != null && wiList.size() > 0) {
					// The new field goes at the event's slide position, then is looked up at the
					// click point so its index can be selected.
					m_Model.addOffsetPointField(_getPositionX(e), _getPositionY(e));
					int newIndex = m_Model.getPointListFieldAtPoint(start.getX(), start.getY());
					ArrayList<Integer> indices = new ArrayList<Integer>();
					indices.add(newIndex);
					m_Model.setSelectedPanelIndices(indices);

				} else {
					Debug.warn("No field added because no well defined.");
				}

			} else if (!e.isShiftDown() && !e.isControlDown()) {

				ArrayList<Integer> indices = new ArrayList<Integer>();
				indices.add(index);
				m_Model.setSelectedPanelIndices(indices);

			}

			rebuildPreviewThumbnailsAndRedrawImage(false);
		}

		/**
		 * Hides the cursor marker when the mouse leaves the image.
		 */
		@Override
		public void mouseExited(ImageMouseEvent e) {
			if (!_canBePreviewed()) {
				return;
			}
			m_PointListCursorRenderer.inactivate();
			repaint();
		}

		@Override
		public void mouseEntered(ImageMouseEvent e) {}

		// ==================================================================================
		// Helper functions

		private ArrayList<Point> _findPanelsIn(Rectangle2D.Double rect) {
			// Band hit test for point list mode: returns (well index, field index) for every panel
			// that touches the rectangle, skipping excluded fields so they cannot be picked.
			Vector<WellInfo> wiList = m_WellInfoModel.getWellInfoList();

			Point p;
			ArrayList<Point> list = new ArrayList<Point>();
			for (int i = 0; i < wiList.size(); i++) {
				WellInfo wi = wiList.get(i);
				Vector<CCDPanelInfo> panelList = wi.getCCDPanelVector();

				for (int j = 0; j < panelList.size(); j++) {
					CCDPanelInfo panelInfo = panelList.get(j);

					// excluded fields cannot be selected
					if (wi.getExcludedFields().contains(panelInfo.getFieldIndex())) {
						continue;
					}

					if (rect.intersects(panelInfo.getPanelBounds())) {
						p = new Point(i, panelInfo.getFieldIndex());
						list.add(p);
					}
				}
			}

			return list;
		}

		/**
		 * Moves every selected field by the mouse motion since the last call, then makes the
		 * current point the new start, so each call applies only the step. Example: dragging from
		 * x 100 to 130 and then 150 moves fields by 30 and then 20.
		 */
		private void _updatePanelPosition(int mouseX, int mouseY) {
			if (m_Model.getSelectedPanelIndices().size() <= 0) {
				return;
			}

			Point2D currentPoint = _getPlatePosition(mouseX, mouseY);

			double x = 0, y = 0;
			double dx, dy;

			x = currentPoint.getX();
			y = currentPoint.getY();
			dx = x - m_StartPoint.getX();
			dy = y - m_StartPoint.getY();
			Vector<CCDPanelInfo> panelInfoList = m_Model.getPanelInfoList();
			CCDPanelInfo panelInfo = null;
			for (int i : m_Model.getSelectedPanelIndices()) {
				if (i >= 0 && i < panelInfoList.size()) {
					panelInfo = panelInfoList.get(i);
				}

				if (panelInfo == null) {
					continue;
				}

				panelInfo.setPanelCenterPositionX(panelInfo.getPanelCenterPositionX() + dx);
				panelInfo.setPanelCenterPositionY(panelInfo.getPanelCenterPositionY() + dy);
			}

			m_StartPoint = new Point2D.Float((float) x, (float) y);

			m_Model.setPanelInfoList(panelInfoList);
		}

		private void _addSelectedPanelIndex(int index) {
			if (index == -1) {
				return;
			}
			ArrayList<Integer> list = new ArrayList<Integer>(m_Model.getSelectedPanelIndices());
			if (!list.contains(index)) {
				list.add(index);
			}

			m_Model.setSelectedPanelIndices(list);
		}

		private void _removeSelectedPanelIndex(int index) {
			if (index == -1) {
				return;
			}

			ArrayList<Integer> list = new ArrayList<Integer>(m_Model.getSelectedPanelIndices());
			if (list.contains(index)) {
				// Boxing the index makes List.remove take the element value rather than the
				// position.
				list.remove(new Integer(index));
			}

			m_Model.setSelectedPanelIndices(list);
		}

		private void _setSelectedPanelIndex(int index) {
			if (index == -1) {
				// Index -1 clears the selection and resets the shared start index to 0.
				m_Model.setSelectedPanelIndices(null);
				m_StartIndex = 0;
				return;
			}

			ArrayList<Integer> list = new ArrayList<Integer>();
			list.add(index);
			m_Model.setSelectedPanelIndices(list);
			// m_StartIndex is kept one past the chosen field for the outer _findPanelAt calls.
			m_StartIndex = index + 1;
		}
	}

	/**
	 * Handles every operation except point list point selection: preview area setup,
	 * select-well-for-scanning drags, camera moves and snapshots with no operation, zoom to well
	 * and ROI zoom. Presses that come quickly after the last accepted press are marked as double
	 * clicks, and drag, move, click and release then skip them.
	 */
	private class _OriginalMouseAdapter extends ImageMouseAdapter implements ImageMouseMotionListener {

		private boolean m_InDoubleClick = false;
		/**
		 * Time of the last accepted press in milliseconds; mousePressed compares new presses with
		 * it.
		 */
		private long m_LastMouseClickTime;

		private boolean _isActive() {
			// NOTE: Active unless pointlist point selection mode active
			return (m_Parent.getCurrentOperation() != OperationStatus.OPERATION_POINTLIST_POINT_SELECTION);
		}

		/**
		 * Click in select-well mode: Ctrl or Shift toggles the clicked field, or the whole well
		 * when field selection is not allowed. Any hit then rewrites the protocol's exclusions,
		 * and the view is redrawn.
		 */
		@Override
		public void mouseClicked(ImageMouseEvent e) {
			if (m_ClickDone) {
				return;
			}

			if (!_isActive()) {
				return;
			}

			if (m_InDoubleClick) {
				return; // NOTE: ignore if in double click as would have been
				// handled by mousePressed
			}

			if (!_canBePreviewed()) {
				return;
			}

			Point2D.Double currentPoint;
			currentPoint = new Point2D.Double(_getPositionX(e), _getPositionY(e));

			Point index = _findPanelAt(currentPoint, m_StartIndex);

			if (index.x != -1 && index.y != -1) {

				Vector<WellInfo> wiList = m_WellInfoModel.getWellInfoList();
				WellInfo wi = wiList.get(index.x);

				// A field counts as selected when it is not in the well's excluded list.
				boolean isSelected = !wi.getExcludedFields().contains(index.y);
				if (e.isControlDown() || e.isShiftDown()) {
					int panelsPerWell = wi.getCCDPanelVector().size();
					List excludedFields = wi.getExcludedFields();
					if (FieldSetupModel.getInstance().isAllowFieldSelection()) {
						// Example: with 4 panels, clicking included field 2 excludes it; clicking
						// it again removes 2 from the excluded list.
						if (isSelected && index.y < panelsPerWell) {
							if (!excludedFields.contains(index.y)) {
								excludedFields.add(Integer.valueOf(index.y));
							}
						} else {
							// Boxed so remove works on the value, not the list position.
							excludedFields.remove(new Integer(index.y));
						}
					} else {
						// field selection not allowed: toggle the whole well
						excludedFields.clear();
						if (isSelected) {
							for (int i = 0; i < panelsPerWell; i++) {
								excludedFields.add(Integer.valueOf(i));
							}
						}
					}
				}
				_dealWithExcludedWells();
			}

			m_DefaultImagePanel.redrawImage();
		}

		@Override
		public void mouseDragged(ImageMouseEvent e) {
			if (m_InDoubleClick) {
				return; // NOTE: ignore if in double click as would have been
				// handled by mousePressed
			}

			if (!_isActive()) {
				return;
			}

			if (m_ScanManager.isScanInProcess() || RoboticsServerSocketManager.isActive()) {
				return;
			}

			// Analyst restriction allows drags only with no operation or during an ROI zoom;
			// password or admin lock also allows preview setup.
			AccessState as = m_MainFrame.getAccessState();
			if (as.isAnalystRestricted()) {
				if (m_Parent.getCurrentOperation() != OperationStatus.OPERATION_NONE && !m_ROIImageOverlayRenderer.isActive()) {
					return;
				}
			} else if (as.isPasswordRestricted() || as.isAdminLockRestricted()) {
				if (m_Parent.getCurrentOperation() != OperationStatus.OPERATION_PREVIEW_SETUP && m_Parent.getCurrentOperation() != OperationStatus.OPERATION_NONE && //
								!m_ROIImageOverlayRenderer.isActive()) {
					return;
				}
			}

			if (_canBePreviewed() && m_Parent.getCurrentOperation() == OperationStatus.OPERATION_PREVIEW_SETUP) {
				Point2D p = _getPlatePosition(e.getX(), e.getY());

				double currentX, currentY;
				currentX = p.getX();
				currentY = p.getY();

				// Drag points outside the scannable area are ignored; a start point that was
				// outside is moved to the first point inside.
				if (_isInsideScanableArea(currentX, currentY)) {
					if (!_isInsideScanableArea(m_StartX, m_StartY)) {
						m_StartX = currentX;
						m_StartY = currentY;
					}

					// location types as reported by the preview area renderer
					if (m_MouseCurrentLocationType == 0) {
						// Type 0 draws a new area from the press point to the mouse.
						m_PreviewAreaOverlayRenderer.setStartPoint(m_StartX, m_StartY);
						m_PreviewAreaOverlayRenderer.setEndPoint(currentX, currentY);
					} else if (m_MouseCurrentLocationType == 1) {
						// Types 1 to 4 keep one stored corner fixed and move the opposite corner
						// with the mouse; which stored corner is used depends on the Y inversion.
						// The stored start is (min X, max Y) and the stored end is (max X, min Y).
						if (m_MainFrame.isYAxisInverted()) {
							m_PreviewAreaOverlayRenderer.setStartPoint(m_PreviewStartX, m_PreviewStartY);
							m_PreviewAreaOverlayRenderer.setEndPoint(currentX, currentY);
						} else {
							m_PreviewAreaOverlayRenderer.setStartPoint(m_PreviewStartX, m_PreviewEndY);
							m_PreviewAreaOverlayRenderer.setEndPoint(currentX, currentY);
						}
					} else if (m_MouseCurrentLocationType == 2) {
						if (m_MainFrame.isYAxisInverted()) {
							m_PreviewAreaOverlayRenderer.setStartPoint(m_PreviewStartX, m_PreviewEndY);
							m_PreviewAreaOverlayRenderer.setEndPoint(currentX, currentY);
						} else {
							m_PreviewAreaOverlayRenderer.setStartPoint(m_PreviewStartX, m_PreviewStartY);
							m_PreviewAreaOverlayRenderer.setEndPoint(currentX, currentY);
						}
					} else if (m_MouseCurrentLocationType == 3) {
						if (m_MainFrame.isYAxisInverted()) {
							m_PreviewAreaOverlayRenderer.setStartPoint(m_PreviewEndX, m_PreviewEndY);
							m_PreviewAreaOverlayRenderer.setEndPoint(currentX, currentY);
						} else {
							m_PreviewAreaOverlayRenderer.setStartPoint(m_PreviewEndX, m_PreviewStartY);
							m_PreviewAreaOverlayRenderer.setEndPoint(currentX, currentY);
						}
					} else if (m_MouseCurrentLocationType == 4) {
						if (m_MainFrame.isYAxisInverted()) {
							m_PreviewAreaOverlayRenderer.setStartPoint(m_PreviewEndX, m_PreviewStartY);
							m_PreviewAreaOverlayRenderer.setEndPoint(currentX, currentY);
						} else {
							m_PreviewAreaOverlayRenderer.setStartPoint(m_PreviewEndX, m_PreviewEndY);
							m_PreviewAreaOverlayRenderer.setEndPoint(currentX, currentY);
						}
					} else if (m_MouseCurrentLocationType == 5) {
						// Types 5 to 8 keep the stored extent on one axis and follow the mouse on
						// the other.
						m_PreviewAreaOverlayRenderer.setStartPoint(m_PreviewStartX, m_PreviewEndY);
						m_PreviewAreaOverlayRenderer.setEndPoint(m_PreviewEndX, currentY);
					} else if (m_MouseCurrentLocationType == 6) {
						m_PreviewAreaOverlayRenderer.setStartPoint(m_PreviewStartX, m_PreviewStartY);
						m_PreviewAreaOverlayRenderer.setEndPoint(currentX, m_PreviewEndY);
					} else if (m_MouseCurrentLocationType == 7) {
						m_PreviewAreaOverlayRenderer.setStartPoint(m_PreviewStartX, m_PreviewStartY);
						m_PreviewAreaOverlayRenderer.setEndPoint(m_PreviewEndX, currentY);
					} else if (m_MouseCurrentLocationType == 8) {
						m_PreviewAreaOverlayRenderer.setStartPoint(m_PreviewEndX, m_PreviewEndY);
						m_PreviewAreaOverlayRenderer.setEndPoint(currentX, m_PreviewStartY);
					} else if (m_MouseCurrentLocationType == 9) {
						double deltaX = 0, deltaY = 0;
						double left, bottom, right, top;

						// move the whole preview area
						deltaX = currentX - m_StartX;
						// Move: both corners shift by the mouse motion since press, and the area
						// moves only if both shifted corners lie inside the scannable area.
						// Example: corners (1000,5000) and (3000,3000) with a motion of
						// (+200,-100) become (1200,4900) and (3200,2900).
						deltaY = currentY - m_StartY;

						left = m_PreviewStartX + deltaX;
						bottom = m_PreviewStartY + deltaY;

						right = m_PreviewEndX + deltaX;
						top = m_PreviewEndY + deltaY;

						if (_isInsideScanableArea(left, bottom)) {
							if (_isInsideScanableArea(right, top)) {
								m_PreviewAreaOverlayRenderer.setStartPoint(left, bottom);
								m_PreviewAreaOverlayRenderer.setEndPoint(right, top);
							}
						}
					}
					m_DefaultImagePanel.redrawImage();
				}
			} else if (_canBePreviewed() && m_Parent.getCurrentOperation() == OperationStatus.OPERATION_SELECT_WELL_FOR_SCANNING) {
				// Selection rectangle in slide coordinates from the press point, drawn by the CCD
				// panel renderer; mouseReleased applies it.
				Point2D.Double currentPoint;
				currentPoint = new Point2D.Double(_getPositionX(e), _getPositionY(e));

				Rectangle2D.Double rect = new Rectangle2D.Double( //
								(m_DragStartPoint.getX() < currentPoint.getX()) ? m_DragStartPoint.getX() : currentPoint.getX(), //
								(m_DragStartPoint.getY() < currentPoint.getY()) ? m_DragStartPoint.getY() : currentPoint.getY(), //
								Math.abs(currentPoint.getX() - m_DragStartPoint.getX()), //
								Math.abs(currentPoint.getY() - m_DragStartPoint.getY()));

				m_CCDPanelOverlayRenderer.setSelectionRectangle(rect);
				m_DefaultImagePanel.redrawImage();

			} else
				if (_canBePreviewed() && m_Parent.getCurrentOperation() == OperationStatus.OPERATION_NONE && //
								!m_ScanManager.isScanInProcess() && !RoboticsServerSocketManager.isActive() && //
								m_CameraPositionRenderer.isActive()) {
				// Camera follows the mouse, plus the grab offset recorded at press, so the picked
				// point stays under the cursor.
				Point2D p = _getPlatePosition(e.getX(), e.getY());

				double currentX, currentY;
				currentX = p.getX();
				currentY = p.getY();

				m_Camera.setCameraPosition_cc(currentX + m_CameraPositionOffsetX, currentY + m_CameraPositionOffsetY);

				m_DefaultImagePanel.redrawImage();
			}
		}

		@Override
		public void mouseEntered(ImageMouseEvent e) {}

		@Override
		public void mouseExited(ImageMouseEvent e) {}

		/**
		 * Puts the coordinate readout in the status bar. In preview setup it asks the preview area
		 * renderer which region the mouse is over and sets the matching image cursor index, or
		 * index 0 outside the image. Outside preview setup it resets the cursor to 0 unless the
		 * wait cursor is showing.
		 */
		@Override
		public void mouseMoved(ImageMouseEvent e) {
			if (m_InDoubleClick) {
				return; // NOTE: ignore if in double click as would have been
				// handled by mousePressed
			}

			if (!_isActive()) {
				return;
			}

			if (m_ScanManager.isScanInProcess() || RoboticsServerSocketManager.isActive()) {
				return;
			}

			_showCoordinate(e);

			if (_canBePreviewed() && m_Parent.getCurrentOperation() == OperationStatus.OPERATION_PREVIEW_SETUP) {
				Debug.info("mouseMoved, in Preview SetUp  mode.....");

				Point2D p = _getPlatePosition(e.getX(), e.getY());

				double currentX, currentY;
				currentX = p.getX();
				currentY = p.getY();

				// Stored for the next drag; mouseDragged picks its reshape branch from this type.
				m_MouseCurrentLocationType = m_PreviewAreaOverlayRenderer.determineMouseLocation(currentX, currentY);

				if (_mouseIsInsideImage(e)) {
					if (m_MouseCurrentLocationType == 0) {
						m_DefaultImagePanel.setImageCursor(2);
						m_CurrentCursor = 2;
					} else if (m_MouseCurrentLocationType == 1) {
						m_DefaultImagePanel.setImageCursor(9);
						m_CurrentCursor = 9;
					} else if (m_MouseCurrentLocationType == 2) {
						m_DefaultImagePanel.setImageCursor(10);
						m_CurrentCursor = 10;
					} else if (m_MouseCurrentLocationType == 3) {
						m_DefaultImagePanel.setImageCursor(11);
						m_CurrentCursor = 11;
					} else if (m_MouseCurrentLocationType == 4) {
						m_DefaultImagePanel.setImageCursor(12);
						m_CurrentCursor = 12;
					} else if (m_MouseCurrentLocationType == 5) {
						m_DefaultImagePanel.setImageCursor(7);
						m_CurrentCursor = 7;
					} else if (m_MouseCurrentLocationType == 6) {
						m_DefaultImagePanel.setImageCursor(5);
						m_CurrentCursor = 5;
					} else if (m_MouseCurrentLocationType == 7) {
						m_DefaultImagePanel.setImageCursor(8);
						m_CurrentCursor = 8;
					} else if (m_MouseCurrentLocationType == 8) {
						m_DefaultImagePanel.setImageCursor(6);
						m_CurrentCursor = 6;
					} else if (m_MouseCurrentLocationType == 9) {
						m_DefaultImagePanel.setImageCursor(4);
						m_CurrentCursor = 4;
					}
				} else {
					m_DefaultImagePanel.setImageCursor(0);
					m_CurrentCursor = 0;
				}
			} else {
				// keep the wait cursor
				if (m_CurrentCursor != 1) {
					m_DefaultImagePanel.setImageCursor(0);
					m_CurrentCursor = 0;
				}
			}
		}

		@Override
		public void mousePressed(ImageMouseEvent e) {
			if (!_isActive()) {
				return;
			}

			if (m_MainFrame.getScanManager().isScanInProcess() || RoboticsServerSocketManager.isActive()) {
				return;
			}

			AccessState as = m_MainFrame.getAccessState();
			if (as.isAnalystRestricted()) {
				if (m_Parent.getCurrentOperation() != OperationStatus.OPERATION_NONE) {
					return;
				}
			} else if (as.isPasswordRestricted() || as.isAdminLockRestricted()) {
				if (m_Parent.getCurrentOperation() != OperationStatus.OPERATION_PREVIEW_SETUP && //
								m_Parent.getCurrentOperation() != OperationStatus.OPERATION_NONE) {
					return;
				}
			}

			// A second press within the interval is treated as a double-click and ignored;
			// the following mouseReleased() then clears the flag.
			final long lastClickTime = 334;
			long currentMouseClickTime = System.currentTimeMillis();

			// Example: presses 200 ms apart mark the second as a double click without updating the
			// timestamp; presses 400 ms apart both count.
			if (currentMouseClickTime - m_LastMouseClickTime < lastClickTime) {
				m_InDoubleClick = true;
				return;
			} else {
				m_LastMouseClickTime = currentMouseClickTime;
				m_InDoubleClick = false;
			}

			// Recorded for every accepted press; the preview drag, the camera move and the release
			// snapshot all use this point.
			Point2D p = _getPlatePosition(e.getX(), e.getY());

			m_StartX = p.getX();
			m_StartY = p.getY();

			// remember the camera position at press time
			m_CameraPositionXWhenMousePressed = m_Camera.getCameraPositionX_cc();
			m_CameraPositionYWhenMousePressed = m_Camera.getCameraPositionY_cc();

			if (_canBePreviewed() && m_Parent.getCurrentOperation() == OperationStatus.OPERATION_PREVIEW_SETUP) {
				// A new preview area starts as a zero-size rectangle at the press point, if that
				// point is scannable. An existing area has its corners captured so the drag can
				// reshape it from where it was.
				if (m_PreviewAreaOverlayRenderer.isBrandNew()) {
					if (_isInsideScanableArea(m_StartX, m_StartY)) {
						m_PreviewStartX = m_StartX;
						m_PreviewStartY = m_StartY;
						m_PreviewEndX = m_StartX;
						m_PreviewEndY = m_StartY;
						m_PreviewAreaOverlayRenderer.setStartPoint(m_StartX, m_StartY);
						m_PreviewAreaOverlayRenderer.setEndPoint(m_StartX, m_StartY);
					}
				} else {
					m_PreviewStartX = m_PreviewAreaOverlayRenderer.getMinX();
					m_PreviewStartY = m_PreviewAreaOverlayRenderer.getMaxY();
					m_PreviewEndX = m_PreviewAreaOverlayRenderer.getMaxX();
					m_PreviewEndY = m_PreviewAreaOverlayRenderer.getMinY();
				}
			} else if (_canBePreviewed() && m_Parent.getCurrentOperation() == OperationStatus.OPERATION_SELECT_WELL_FOR_SCANNING) {
				// Select-well press: finds the panel under the point and starts a rubber band.
				// Shift makes the release remove panels instead.
				m_StartPoint = new Point2D.Double(_getPositionX(e), _getPositionY(e));
				Point2D.Double start = m_StartPoint;

				boolean dragSelect = e.isControlDown() || e.isShiftDown();
				boolean anyTaggedInPlate = false;
				boolean taggedField = false;
				Point index = _findPanelAt(start, m_StartIndex);
				// Here "tagged" only means that the press hit a panel.
				anyTaggedInPlate = (index.x != -1 && index.y != -1);

				Vector<WellInfo> wiList = m_WellInfoModel.getWellInfoList();

				// The pressed panel counts as tagged as soon as any panel is selected
				if (anyTaggedInPlate) {
					for (Point p1 : _getSelectedPanelIndices()) {
						CCDPanelInfo panel = wiList.get(index.x).getCCDPanelVector().get(index.y);
						if (panel.getPanelBounds().contains(start)) {
							taggedField = true;
							break;
						}
					}
				}

				m_DragSelect = true;
				m_ClickDone = false;

				m_DragStartPoint = start;
				m_IsRemoving = e.isShiftDown();

				if (anyTaggedInPlate) {

					WellInfo wi = wiList.get(index.x);
					List excludedFields = wi.getExcludedFields();

					// A modifier press on an untagged panel includes that field at once and sets
					// m_ClickDone, so mouseClicked does not toggle it back.
					if (dragSelect && !taggedField) {
						excludedFields.remove(new Integer(index.y));
						m_ClickDone = true;
					}
				}

			} else if (_canBePreviewed() && m_Parent.getCurrentOperation() == OperationStatus.OPERATION_NONE) {
				// We will run this in the event handler thread so as not to hold
				// up the mouse handler thread.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						// Runs on the event dispatch thread after this handler returns, so the
						// scan state is checked again there.
						if (m_MainFrame.getScanManager().isScanInProcess()) {
							return;
						}

						// Calculate the delta between the panel position and the mouse click
						// that invoked it, so the user can pick up the panel and move it
						// around with the mouse relative to where he clicked.
						if (!(m_CameraPositionRenderer.isActive()) || e.getButton() == MouseEvent.BUTTON3) {
							return;
						}

						double panelX, panelY;
						panelX = m_StartX;
						panelY = m_StartY;
						// Press inside the camera footprint keeps the offset from camera to press
						// point for the drag. A press elsewhere clears the offset and, if
						// scannable, moves the camera to the press point.
						boolean atCameraPosition = m_Camera.contains(panelX, panelY);
						if (atCameraPosition) {
							m_CameraPositionOffsetX = m_Camera.getCameraPositionX_cc() - panelX;
							m_CameraPositionOffsetY = m_Camera.getCameraPositionY_cc() - panelY;
						} else {
							m_CameraPositionOffsetX = 0;
							m_CameraPositionOffsetY = 0;
						}

						// Check if we're in the scannable area (otherwise don't move the
						// camera)
						if (!ICScanner.getSharedInstance().isInScannableArea(panelX, panelY)) {
							m_MainFrame.displayStatus("Plate/stage position", "Cannot move outside the scannable area");
						} else if (!atCameraPosition) {
							m_Camera.setCameraPosition_cc(panelX, panelY);
						}
						m_DefaultImagePanel.redrawImage();
					}
				});

			}
		}

		@Override
		public void mouseReleased(ImageMouseEvent e) {
			// The release that ends a double click only clears the flag.
			if (m_InDoubleClick) {
				m_InDoubleClick = false;
				return;
			}

			if (!_isActive()) {
				return;
			}

			// Handled when no scan or robotics control is active, and also during zoom to well or
			// an ROI zoom even while a scan runs.
			if (!m_ScanManager.isScanInProcess() && !RoboticsServerSocketManager.isActive() || //
							// allow zoom to roi and well immediately after scan
							m_Parent.getCurrentOperation() == OperationStatus.OPERATION_ZOOM_IN_TO_WELL || m_ROIImageOverlayRenderer.isActive()) {

				// Analyst role can only finish no-operation, zoom-to-well or ROI actions; an
				// admin-locked protocol also allows preview setup.
				if (m_Role.equals("Analyst")) {
					if (m_Parent.getCurrentOperation() != OperationStatus.OPERATION_NONE && //
									m_Parent.getCurrentOperation() != OperationStatus.OPERATION_ZOOM_IN_TO_WELL && //
									!m_ROIImageOverlayRenderer.isActive()) {
						return;
					}
				} else if (m_MainFrame.getCurrentProtocolType() == IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN) {
					if (m_Parent.getCurrentOperation() != OperationStatus.OPERATION_PREVIEW_SETUP && //
									m_Parent.getCurrentOperation() != OperationStatus.OPERATION_NONE && //
									m_Parent.getCurrentOperation() != OperationStatus.OPERATION_ZOOM_IN_TO_WELL && //
									!m_ROIImageOverlayRenderer.isActive()) {
						return;
					}
				}

				// The ROI is read before zoomToROICancelled turns the renderer off, then the
				// toolbar is told and the view zooms to it.
				if (m_ROIImageOverlayRenderer.isActive()) {
					Rectangle roi = m_ROIImageOverlayRenderer.getROI();
					if (roi != null) {
						m_Parent.getPlateViewerFrameToolBar_TopLeft().zoomToROIFinished();
						zoomToROICancelled();
						m_DefaultImagePanel.zoomToROI(roi);
					}
				} else if (_canBePreviewed() && m_Parent.getCurrentOperation() == OperationStatus.OPERATION_PREVIEW_SETUP) {
					double startX, startY, endX, endY;
					double panelWidth, panelHeight;

					double x, y;

					// adjust preview region size to an integer # of panels;
					// the region is expanded from its minimum corner
					startX = m_PreviewAreaOverlayRenderer.getMinX();
					startY = m_PreviewAreaOverlayRenderer.getMaxY();
					endX = m_PreviewAreaOverlayRenderer.getMaxX();
					endY = m_PreviewAreaOverlayRenderer.getMinY();
					panelWidth = m_CCDPanelOverlayRenderer.getCCDPanelWidth();
					panelHeight = m_CCDPanelOverlayRenderer.getCCDPanelHeight();
					// Preview area snapped to whole panels from its minimum corner. Example: X
					// 1000..3600 with 1000-wide panels rounds 2.6 to 3 and ends at 4000; Y
					// 2600..5000 rounds 2.4 to 2 and ends at 4600. A span under half a panel
					// rounds to zero size.
					int nWidth = (int) Math.round((endX - startX) / panelWidth);
					int nHeight = (int) Math.round((startY - endY) / panelHeight);
					x = startX + nWidth * panelWidth;
					y = endY + nHeight * panelHeight;
					m_PreviewAreaOverlayRenderer.setStartPoint(startX, endY);
					m_PreviewAreaOverlayRenderer.setEndPoint(x, y);

					m_DefaultImagePanel.redrawImage();

					boolean select = m_Parent.getCurrentOperation() == OperationStatus.OPERATION_POINTLIST_POINT_SELECTION;

					// When the toolbar's preview setup toggle is off, the operation falls back and
					// plateSetupStatusChanged updates the overlays.
					if (!m_Parent.getPlateViewerFrameToolBar_TopRight().isPreviewSetupActive()) {
						m_Parent.setCurrentOperation(select ? OperationStatus.OPERATION_POINTLIST_POINT_SELECTION : OperationStatus.OPERATION_NONE);
						plateSetupStatusChanged();
					}
				} else if (m_Parent.getCurrentOperation() == OperationStatus.OPERATION_ZOOM_IN_TO_WELL) {
					// Zooms to the well under the release point, if any, then tells the toolbar
					// and marks the click handled so mouseClicked ignores it.
					Point2D.Double position = new Point2D.Double(_getPositionX(e), _getPositionY(e));

					WellInfo wi = _findWell(position.getX(), position.getY());
					if (wi != null) {
						zoomToWell(wi);
					}

					m_Parent.getPlateViewerFrameToolBar_TopLeft().zoomToWellFinished();
					m_ClickDone = true;
				} else if (_canBePreviewed() && m_Parent.getCurrentOperation() == OperationStatus.OPERATION_NONE) {
					// No operation: a popup trigger opens the menu, a right click zooms in, and
					// any other button takes a snapshot at the clicked position.
					if (e.isPopupTrigger()) {
						m_PlatePopup.setImageEvent(e);
						m_PlatePopup.show(PlateViewerPanel.this, e.getX(), e.getY());
					} else if ((e.getButton() != MouseEvent.BUTTON3)) {
						if (m_SnapshotAction == null) {
							m_SnapshotAction = new SnapshotChannelAtXYAction();
							m_SnapshotAction.addPropertyChangeListener(PlateViewerPanel.this);
						}

						Point2D p2 = _getPlatePosition(e.getX(), e.getY());

						double currentX, currentY;
						currentX = p2.getX();
						currentY = p2.getY();

						// compensate for camera position when clicking to scan
						if (m_CameraPositionRenderer.isActive()) {
							// With the camera overlay on, the snapshot goes where the camera would
							// be for this click, adding the grab offset from the press.
							currentX = currentX + m_CameraPositionOffsetX;
							currentY = currentY + m_CameraPositionOffsetY;
						}

						// The first argument is true only when the camera overlay is off.
						m_SnapshotAction.execute( //
										!m_CameraPositionRenderer.isActive(), //
										currentX, currentY, m_CameraPositionXWhenMousePressed, m_CameraPositionYWhenMousePressed);

					} else {
						// Right click to perform zoom in - we use the panel to compute the default size
						// of zoom area.
						int deltaX = (int) (m_Camera.getPanelWidth_um() * m_InitialImageWidthInPixel / m_SlideWidth);
						int deltaY = deltaX;

						Rectangle roi = new Rectangle(e.getImageX() - deltaX, e.getImageY() - deltaY, 2 * deltaX, 2 * deltaY);
						m_DefaultImagePanel.zoomToROI(roi);
					}
				} else if (_canBePreviewed() && m_Parent.getCurrentOperation() == OperationStatus.OPERATION_SELECT_WELL_FOR_SCANNING) {
					// Applies the rubber band: each panel in the rectangle is included, or
					// excluded with Shift, then the protocol's exclusions are rewritten. Control
					// wells follow their function instead: ALWAYS clears the well's exclusions,
					// NEVER_RS replaces them with the single value -1, and Shift only shows a
					// message.
					if (m_DragSelect) {
						Vector<WellInfo> wiList = m_WellInfoModel.getWellInfoList();
						Point2D.Double currentPoint;
						currentPoint = new Point2D.Double(_getPositionX(e), _getPositionY(e));
						Rectangle2D.Double rect = new Rectangle2D.Double( //
										(m_DragStartPoint.getX() < currentPoint.getX()) ? m_DragStartPoint.getX() : currentPoint.getX(), //
										(m_DragStartPoint.getY() < currentPoint.getY()) ? m_DragStartPoint.getY() : currentPoint.getY(), //
										Math.abs(currentPoint.getX() - m_DragStartPoint.getX()), //
										Math.abs(currentPoint.getY() - m_DragStartPoint.getY()));

						for (Point index : _findPanelsIn(rect)) {
							WellInfo wi = wiList.get(index.x);

							int panelsPerWell = wi.getCCDPanelVector().size();

							List excludedFields = wi.getExcludedFields();

							// Special case control wells
							ControlWellType controlWellType = wi.getControlWellType();
							if (controlWellType != null) {
								if (m_IsRemoving) {
									String text = "Control wells cannot be deselected.";
									EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, text, null);
								}

								if (controlWellType.m_Function == ControlWellFunction.ALWAYS) {
									wi.getExcludedFields().clear();
								}
								// Nothing to do for SELECT

								if (controlWellType.m_Function == ControlWellFunction.NEVER_RS) {
									List fields = new ArrayList();
									fields.add(Integer.valueOf(-1));
									wi.setExcludedFields(fields);
								}
							} else if (m_IsRemoving && index.y < panelsPerWell) {
								// Fields are excluded only when the index is within the well's
								// panel count, and each field is added once.
								if (!excludedFields.contains(index.y)) {
									excludedFields.add(Integer.valueOf(index.y));
								}

							} else {
								// Including: the field index is boxed so the value, not the
								// position, is removed.
								excludedFields.remove(new Integer(index.y));
							}
						}
						_dealWithExcludedWells();
						m_DefaultImagePanel.redrawImage();
					}

					// Drag state ends here whether or not a band was active.
					m_DragSelect = false;
					m_IsRemoving = false;

					m_DefaultImagePanel.redrawImage();
				}

				// The selection rectangle is cleared for every release that passes the scan check.
				m_CCDPanelOverlayRenderer.setSelectionRectangle(null);
			}
		}
	}

	/**
	 * Context menu for a clicked plate position: zoom there, mark the well under it as a control
	 * well, add or remove point list entries, and pick the field outline colour. setImageEvent
	 * must be called before show, because the zoom and control well actions read that stored
	 * event.
	 */
	private class PlatePopupMenu extends JPopupMenu implements ActionListener {

		private JMenuItem m_ZoomItem;
		private ImageMouseEvent m_ImageEvent;
		private JMenuItem m_ControlItem;
		private JMenuItem m_DeletePoints;
		private JMenuItem m_AddPoint;

		public PlatePopupMenu() {
			super();

			m_ZoomItem = new JMenuItem("Zoom To Location");
			m_ZoomItem.addActionListener(this);
			add(m_ZoomItem);

			addSeparator();

			m_ControlItem = new JMenu("Mark As Control Well");
			// One item per configured control well type, plus an "Off" item that actionPerformed
			// matches by name to remove the mark.
			Iterator cwti = m_AppInfo.getControlWellTypes().iterator();
			while (cwti.hasNext()) {
				ControlWellType cwt = (ControlWellType) cwti.next();
				m_ControlItem.add(new ControlWellMenuItem(this, cwt));
			}

			// Add the cancel button -- no such thing as a Null function, but we shouldn't get
			// there so just use "Select"
			m_ControlItem.add(new ControlWellMenuItem(this, new ControlWellType("Off", ControlWellFunction.SELECT, Color.blue)));
			add(m_ControlItem);

			addSeparator();

			m_AddPoint = new JMenuItem("Add Location to Point List");
			m_AddPoint.addActionListener(this);
			add(m_AddPoint);

			m_DeletePoints = new JMenuItem("Remove Location from Point List");
			m_DeletePoints.addActionListener(this);
			add(m_DeletePoints);

			addSeparator();

			// Add field outline color pane
			String[] colors = { "Default", "Black", "White", "Yellow", "Green", "Blue", "Orange", "Red" };

			// Colour names are looked up as java.awt.Color fields by _FieldColorActionListener;
			// "Default" keeps a null colour.
			JMenu colorsMenu = new JMenu("Field Outline Color");
			for (String colorName : colors) {
				JMenuItem menuItem = new JMenuItem(colorName);
				menuItem.addActionListener(new _FieldColorActionListener(colorName));
				colorsMenu.add(menuItem);
			}
			add(colorsMenu);
		}

		/**
		 * Item states are set again each time the menu shows: control wells only outside point
		 * list mode, adding the stage location only in point list mode, and deleting only in point
		 * list setup UI mode with at least one selected field.
		 */
		@Override
		public void setVisible(boolean b) {
			boolean isPointList = FieldSetupModel.getInstance().isPointList();
			boolean isPointListPointSelectionUiMode = NonProtocolModel.getInstance().getUIMode() ==
							OthUIModeListener.UIMode.POINTLIST_SETUP_ON;

			m_ControlItem.setEnabled(!isPointList);
			m_AddPoint.setEnabled(isPointList);

			int panelCount = FieldSetupModel.getInstance().getSelectedPanelIndices().size();
			m_DeletePoints.setEnabled(isPointListPointSelectionUiMode && panelCount > 0);

			super.setVisible(b);
		}

		/**
		 * Runs the chosen item against the position of the stored image event, or the stage
		 * position for adding a point.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == m_ZoomItem) {
				// Same one-panel-width zoom box as the right-click zoom, centred on the stored
				// click.
				int deltaX = (int) (m_Camera.getPanelWidth_um() * m_InitialImageWidthInPixel / m_SlideWidth);
				int deltaY = deltaX;

				Rectangle roi = new Rectangle(m_ImageEvent.getImageX() - deltaX, m_ImageEvent.getImageY() - deltaY, 2 * deltaX, 2 * deltaY);
				m_DefaultImagePanel.zoomToROI(roi);
			} else if (e.getSource() instanceof ControlWellMenuItem) {
				ControlWellType cwt = ((ControlWellMenuItem) e.getSource()).m_ControlWellType;

				WellInfo wi = _findWell(_getPositionX(m_ImageEvent), _getPositionY(m_ImageEvent));
				if (wi == null) {
					return;
				}
				String id = wi.getWellID();

				AcquisitionProtocol currentAcquisitionProtocol = ProtocolConfig.getCurrentProtocol();
				// Requires the current protocol to have a plate map and a control map, since they
				// are used without null checks.
				HashMap controlWells = currentAcquisitionProtocol.getPlateMap().getControlMap().getControlWells();

				// "Off" drops the mark from the well; any other type replaces it. Listeners are
				// then told that the selected wells need updating.
				if (cwt.m_Name.equals("Off")) {
					if (controlWells.containsKey(id)) {
						controlWells.remove(id);
					}
				} else {
					controlWells.put(id, cwt);
				}

				EventNotifier.notifyOthPlateViewListeners(null, OthPlateViewEvent.Reason.CURRENT_SELECTED_WELLS_UPDATE_NEEDED, currentAcquisitionProtocol);

				rebuildPreviewThumbnailsAndRedrawImage(false);
			} else if (e.getSource() == m_DeletePoints) {
				FieldSetupModel fsm = FieldSetupModel.getInstance();
				fsm.deleteCurrentlySelectedPoints();
			} else if (e.getSource() == m_AddPoint) {
				// Adds the current stage position, not the clicked point, and only when the stage
				// is in the scannable area; a failure to read the stage is reported in the status
				// bar and logged.
				if (!ICScanner.getSharedInstance().isStageInScannableArea()) {
					EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Outside Scannable Area",

					"Current Location is not within the scannable area.");
				} else {
					try {
						float[] stageXY = ScanManager.getSharedInstance().getICCommands().getCurrentStagePosition(false);
						FieldSetupModel.getInstance().addPointListField(stageXY[0], stageXY[1], null);
					} catch (Exception ex) {
						String info = "Failed to add current location to point list";
						EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, info, null);
						Debug.warn(info, ex);
					}
				}
			}
		}

		/**
		 * Stores the event that opened the menu; actions use its image coordinates.
		 */
		protected void setImageEvent(ImageMouseEvent e) {
			m_ImageEvent = e;
		}

		/**
		 * Sets the control well submenu's enabled state from the role ("Analyst" disables it);
		 * setVisible sets it again from the point list mode each time the menu opens.
		 */
		protected void setRolePermissions(String permission, String role) {
			m_ControlItem.setEnabled(!role.equals("Analyst"));
		}
	}

	/**
	 * Menu action that sets one outline colour on the CCD panel renderer and redraws.
	 */
	private class _FieldColorActionListener implements ActionListener {

		private Color m_Color = null;

		/**
		 * Resolves the name through reflection on java.awt.Color's lower-case constants, for
		 * example "Orange" to Color.orange. "Default" or an unknown name leaves the colour null,
		 * and an unknown name is also logged.
		 */
		public _FieldColorActionListener(String displayName) {
			try {
				if (!displayName.equalsIgnoreCase("default")) {
					m_Color = (Color) Class.forName("java.awt.Color").getField(displayName.toLowerCase()).get(null);
				}
			} catch (Exception e) {
				Debug.info("No color names " + displayName + " found.");
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			m_CCDPanelOverlayRenderer.setCCDPanelColor(m_Color);
			m_DefaultImagePanel.redrawImage();
		}
	}
}
