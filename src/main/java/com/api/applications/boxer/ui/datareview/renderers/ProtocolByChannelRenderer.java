/*
 * Shows the latest panel preview image from the scanner in a single viewer, with a master toolbar,
 * a status bar and a flat-field correction (FFC) button. A panel-image-received event first clears
 * the old preview overlays, refreshes the FFC button and sets the first zoom. The rest of the work
 * runs later on the Swing thread: it loads the current scanner image into the viewer, titles it
 * and unlocks the toolbar. The FFC button reuses the channel, lens, mirror and binning cached by
 * the last status update to correct the shown image's pixel buffer. A left click on the image
 * moves the stage so the clicked point becomes the centre, then takes a snapshot.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.events.ImgAcquisitionListener;
import com.api.applications.boxer.events.LclAnalysisResultEvent;
import com.api.applications.boxer.events.LclAnalysisResultListener;
import com.api.applications.boxer.events.OthImageTransformRefreshEvent;
import com.api.applications.boxer.events.OthImageTransformRefreshListener;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.ui.actions.SnapshotChannelAction;
import com.api.applications.boxer.ui.components.userdefined.ActionButton;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.models.StatusBarModel;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.imageviewers.MultiImageMasterToolBar;
import com.api.applications.boxer.ui.imageviewers.RendererContainer;
import com.api.applications.boxer.ui.imageviewers.SingleChannelViewerImagePanel;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.applications.boxer.ui.imageviewers.ViewerMouseAdapter;
import com.api.applications.boxer.ui.imageviewers.ViewerStatusBar;
import com.api.applications.boxer.ui.imageviewers.ViewerToolBarController;
import com.api.applications.boxer.ui.lookandfeel.IUIActionButton;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.WellInfoModel;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Cursors;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.filters.FlatFieldCorrectionFilter;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICPolychroicMirror;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.image.FiveDImage;
import com.api.image.ImageMouseEvent;
import com.api.image.ImageMouseListener;
import com.api.image.ImageMouseMotionListener;
import com.api.image.analysis.MinMaxMean;
import com.api.image.formats.ScannerImage;
import com.api.image.processing.readers.MemoryImageReader;
import com.api.scripting.IJyAnalysis;
import com.api.scripting.IJyPreviewOverlayRenderer;
import com.api.tools.ZoomModel;
import com.api.tools.roi.ImageRoiTool;
import com.api.ui.renderers.ImageOverlayRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A one-by-one multi-renderer container that holds one viewer under a fixed key. It also serves as
 * the listener for acquisition, transform-refresh and analysis-result events.
 */
public class ProtocolByChannelRenderer extends JPanel implements
		ImgAcquisitionListener, OthImageTransformRefreshListener,LclAnalysisResultListener,
		IMultipleRendererContainer {

	/**
	 * The key of the only viewer in m_RendererContainer. getFocusedRenderer and getViewerPanel
	 * look it up, so it must be registered before either is called.
	 */
	private static final String s_DefaultKey = "DefaultHolder";

	private BoxerAppWindow m_MainFrame;

	/**
	 * The scanner image last loaded on the Swing thread by the acquisition handler. _applyFFC
	 * passes its raw buffer to the correction filter and then marks it as transformed.
	 */
	private ScannerImage m_ScannerImage;

	private Cursor m_DefaultImageCursor;

	// FlatField Correction Control

	private ActionButton m_ApplyFlatFieldCorrectionButton;

	/**
	 * Shown when calibration files exist and the gain file has a timestamp; m_FfcWarningIcon is
	 * shown when that timestamp is -1, and m_FfcCrossIcon when no files exist.
	 */
	private ImageIcon m_FfcCheckMarkIcon;

	private ImageIcon m_FfcCrossIcon;

	private ImageIcon m_FfcWarningIcon;

	/**
	 * Conditions cached by _updateFFCStatus; _applyFFC looks up its filter with these same values,
	 * so the correction matches what the button's tooltip describes.
	 */
	private ChannelSetupInfo m_CurrentChannelSetupInfo;

	private ICLen m_CurrentLen;

	private ICPolychroicMirror m_CurrentPolychroicMirror;

	/**
	 * Divides the camera's column and row counts in _applyFFC, so it must stay at least 1; it
	 * starts at 1 and is then taken from the scanner.
	 */
	private int m_CurrentBinning = 1;

	private MinMaxMean m_MinMaxMean;

	/**
	 * Holds the viewer in CENTER and, at most, one analysis results component in SOUTH.
	 */
	private JPanel m_InnerWorkingPanel;

	private JPanel m_WorkingPanel;

	private ViewerMouseAdapter m_MouseAdapter = null;

	public MultiImageMasterToolBar m_MasterToolBar;

	RendererContainer m_RendererContainer;

	private StatusBarModel m_StatusBarModel;

	private ViewerStatusBar m_StatusBar;

	private ImageRoiTool m_ImageRoiTool;

	/**
	 * Time in milliseconds of the last left click that was acted on; clicks less than 250 ms after
	 * it are dropped.
	 */
	public long m_LastMouseClickTime;
	
	/**
	 * Draws the current image's comment text over the viewer.
	 */
	private  _ImageCommentsOverlayRenderer m_ModeStringOverlayRenderer;
	
	
	/*
	 * **********************************************************************************
	 * C O N S T R U C T O R
	 * **********************************************************************************
	 */

	protected ProtocolByChannelRenderer(BoxerAppWindow mainFrame) {
		m_MainFrame = mainFrame;

		m_RendererContainer = new RendererContainer();

		setLayout(new BorderLayout());

		m_MouseAdapter = new ViewerMouseAdapter(this);

		m_WorkingPanel = new JPanel();
		m_WorkingPanel.setLayout(new BorderLayout());
		m_WorkingPanel.addMouseListener(m_MouseAdapter);

		this.add(m_WorkingPanel);

		m_InnerWorkingPanel = new JPanel();
		m_InnerWorkingPanel.setLayout(new BorderLayout());
		m_WorkingPanel.add(m_InnerWorkingPanel, BorderLayout.CENTER);

		try {

			m_StatusBarModel = new StatusBarModel();
			// Created without a panel provider, because the viewer that provides panels does not
			// exist yet; the provider is set below once it does.
			m_ImageRoiTool = new ImageRoiTool(null);

			SingleChannelViewer panelView = new SingleChannelViewer(mainFrame,
					this, null, m_StatusBarModel, m_ImageRoiTool,
					"KEY | 0", "<HTML><B>Panel View");
			
			//Register the Mode String Notifications Renderer
			m_ModeStringOverlayRenderer = new _ImageCommentsOverlayRenderer();
			// Attached to the viewer's own image panel, so setImageComments changes what that
			// panel draws on its next repaint.
			panelView.getFocusedImagePanel().addOverlayRenderer(  m_ModeStringOverlayRenderer  ); 

			panelView.getFocusedImagePanel()
					.setUseConstantPositioningOnImageSizeChange(true);


			m_ImageRoiTool.setPanelProvider(panelView);

			panelView.getFocusedImagePanel().addMouseListener(m_MouseAdapter);
			panelView.getFocusedImagePanel().addMouseMotionListener(m_MouseAdapter);
			panelView.getFocusedImagePanel().addMouseWheelListener(m_MouseAdapter);

			panelView.getFocusedImagePanel().setScaleToFit(true);

			panelView.getFocusedImagePanel().setScrollbarsVisible(false);

			panelView.getFocusedImagePanel().getImageCanvas().setNoImageText(
					"No Image. Click in the Plate View"
							+ "\nto acquire an image.");

			panelView.getFocusedImagePanel().addImageMouseListener(
					   new _PanelImageMouseListener());

			panelView
					.getFocusedImagePanel()
					.addImageMouseMotionListener(
							new _PanelImageMouseMotionListener());

			panelView.addComponentListener(new _MyComponentAdapter());

			m_InnerWorkingPanel.add(panelView, BorderLayout.CENTER);

			// Must come before the toolbar is built, because the MultiImageMasterToolBar
			// constructor is given getFocusedRenderer(), and that lookup needs this key.
			m_RendererContainer.put(s_DefaultKey, panelView);

			m_MasterToolBar = new MultiImageMasterToolBar(m_MainFrame, this,
					this, this, getFocusedRenderer());
			m_MasterToolBar.addZoomControls(true);
			m_MasterToolBar.addVisualsControl();
			m_MasterToolBar.addScaleBarControl();
			m_MasterToolBar.addCrossHairControl(this);
			m_MasterToolBar.addExportControls(this, true);
			
			//Add Contrast Control
			m_MasterToolBar.addContrastControl(); 
			m_MasterToolBar.addMeasurementsSupport();
			
			
			// Stays locked until the first image arrives; evtImgAcqusition unlocks it, and
			// set5DImage(null) locks it again.
			m_MasterToolBar.lockUI();

			this.add(m_MasterToolBar, BorderLayout.PAGE_START);

			m_StatusBar = new ViewerStatusBar();
			m_StatusBar.setBorder(BorderFactory.createLoweredBevelBorder());
			this.add(m_StatusBar, BorderLayout.SOUTH);

			m_StatusBarModel.addPropertyChangeListener(m_StatusBar);

			Debug.info(this, "Finished creating InternalFrame "
					+ this.getClass().getName());

			// Any change to the scale bar or crosshair tool properties is passed to a controller
			// that holds both the renderer container and the toolbar.
			panelView.getFocusedImagePanel()
					.getScaleBarTool()
					.addPropertyChangeListener(
							new ViewerToolBarController(m_RendererContainer,
									m_MasterToolBar));

			panelView.getFocusedImagePanel()
					.getCrosshairTool()
					.addPropertyChangeListener(
							new ViewerToolBarController(m_RendererContainer,
									m_MasterToolBar));

		} catch (Exception e) {
			Debug
					.warn(this, "Exception creating image panel", e);
		}

		// ----------------------------------
		// flat-field correction control
		// ----------------------------------

		_initializeFFCControl();

		// Only transform-refresh events are subscribed to here; each one re-runs the FFC status
		// check for the last channel seen.
		EventNotifier.addOthImageTransformRefreshEventListener(this);

	}

	/**
	 * A null analysis removes any results UI from SOUTH. Otherwise the analysis's preview-window
	 * UI replaces whatever was there, so SOUTH never holds more than one results UI.
	 */
	public void evtLclAnalysisResult( LclAnalysisResultEvent e )
	{
		 IJyAnalysis analysis = e.getAnalysis();
		 
		 if (analysis == null)
		 {
			Component southUI= ((BorderLayout)m_InnerWorkingPanel.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
			if (southUI != null ) m_InnerWorkingPanel.remove(southUI);
		 }
		 else
		 {
			 Component ui =analysis.getResultsUI(IJyAnalysis.Mode.UI_FOR_IMAGE_PREVIEW_WINDOW);  
			
			Component southUI= ((BorderLayout)m_InnerWorkingPanel.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
			if (southUI != null ) m_InnerWorkingPanel.remove(southUI);
			 
			m_InnerWorkingPanel.add( ui , BorderLayout.SOUTH );
		 }
		 // Needed after adding or removing the SOUTH component so the layout recomputes and the
		 // viewer resizes.
		 m_InnerWorkingPanel.revalidate();
		 m_InnerWorkingPanel.repaint();
	}
	
	
	@Override
	public String getRendererTypeName() {
		return "Preview";
	}

	public List<? extends ViewerImagePanel> asListOfViewerPanels() {
		return m_RendererContainer.asListOfViewerPanels();
	}

	public void displayCellCountingOverlay(boolean show) {
	    // Passes a null seed colour; the panel's own handling of null decides the colour.
	    displayCellCountingOverlay(show, null); 
	}
	
    public void displayCellCountingOverlay(boolean show, Color seedColor)
    {
    	// Only a SingleChannelViewerImagePanel draws these overlays; any other panel type ignores
    	// the request.
    	if ( getFocusedImagePanel() instanceof SingleChannelViewerImagePanel ) {
			((SingleChannelViewerImagePanel)getFocusedImagePanel()).displayCellCountingOverlay(show,seedColor);
		}
    }

    public void displayFocusFinderROIOverlay(boolean isActive, CameraRoiSettings cameraROI )
    { 
    	if ( getFocusedImagePanel() instanceof SingleChannelViewerImagePanel ) {
    		((SingleChannelViewerImagePanel)getFocusedImagePanel()).displayFocusFinderROIOverlay(isActive,cameraROI);
		}
    }
    
    
	public void evtOthImageTransformRefresh(OthImageTransformRefreshEvent e) {
		// Reuses the channel setup cached from the last acquisition; if that is null, the button
		// keeps its current state.
		_updateFFCStatus(m_CurrentChannelSetupInfo);
	}

	public List<ISingleRendererContainer> getActionableRenderers() {
		return m_RendererContainer.getActionableRenderers();
	}

	public List<ISingleRendererContainer> getAllRenderers() {
		return m_RendererContainer.getAllRenderers();
	}

	/**
	 * The layout is fixed at one row and one column; setCurrentCols and setCurrentRows ignore
	 * their arguments.
	 */
	public int getCurrentCols() {
		return 1;
	}

	public int getCurrentRows() {
		return 1;
	}

	public IDataReviewViewerModel getDataReviewModel() {
		// There is no data-review model behind this view, so callers get null.
		return null;
	}

	public Set<Map.Entry<String, ISingleRendererContainer>> getEntrySet() {
		return m_RendererContainer.getEntrySet();
	}

	public ViewerImagePanel getFocusedImagePanel() {
		return getFocusedRenderer().getFocusedImagePanel();
	}

	public ISingleRendererContainer getFocusedRenderer() {
		return m_RendererContainer.get(s_DefaultKey);
	}

	public ISingleRendererContainer getRenderer(String key) {
		return m_RendererContainer.getRenderer(key);
	}

	public MultiImageMasterToolBar getToolbar() {

		return m_MasterToolBar;

	}

	public ViewerImagePanel getViewerPanel() {
		return m_RendererContainer.get(s_DefaultKey).getFocusedImagePanel();
	}

	/**
	 * Only handles panel-image-received events whose scan type is not 3; every other event falls
	 * through to the timing log alone.
	 */
	public void evtImgAcqusition(ImgAcquisitionEvent event) {
		long start = System.currentTimeMillis();

		// scan type 3 is skipped here
		if (event.getEventID() == ImgAcquisitionEvent.EID_PANEL_IMAGE_RECEIVED
				&& event.getScanType() != 3) {
			
			//Remove All Preview Overlays
			ViewerImagePanel vp = getViewerPanel();
			// Clears the scripted preview overlays left over from the previous image before the
			// new image is shown.
			for ( ImageOverlayRenderer r : vp.getOverlayRenderersInstanceOfClass( IJyPreviewOverlayRenderer.class ) ) vp.removeOverlayRenderer(r); 
			
			
			// Runs on the calling thread, before the deferred UI work, with the channel setup
			// carried by the event.
			_updateFFCStatus(event.getCurrentChannelSetupInfo());
			
			ZoomModel zModel = getViewerPanel().getZoomModel();

			// The zoom-to-fit scale is set only once; later images keep whatever zoom the user has
			// chosen since.
			if ( ! zModel.isInitialized() ) {
				double scale = getViewerPanel().determineZoomToFitScale(ScanManager.getSharedInstance().getScannerImage());
				zModel.setZoom(scale);
				zModel.setInitialized(true);	
			}

			// Deferred to the Swing event thread. The image is read from ScanManager when the task
			// runs, not from the event, so it shows whatever image is current at that moment.
			SwingUtilities.invokeLater( new Runnable(){
				
				public void run()
				{

					m_MainFrame.displayMiniScanImageExplorer( false );

					m_ScannerImage = ScanManager.getSharedInstance().getScannerImage();

					set5DImage(m_ScannerImage);

					m_ModeStringOverlayRenderer.setImageComments( m_ScannerImage.getImageComments() );
					
					// The default title is "<HTML><B>" followed by the excitation and emission
					// filter names. It is replaced by the wavelength pair only when the protocol's
					// wavelength at this channel index has a user-defined name.
					String labelView = "<HTML><B>" + m_ScannerImage.getExFilterName() + " | " + m_ScannerImage.getEmFilterName();
					int channelIndex = m_ScannerImage.getChannelIndex();
					
					ArrayList wavelengths = null;
					if ( ProtocolConfig.getCurrentProtocol() != null  && ( ( wavelengths = ProtocolConfig.getCurrentProtocol().getWavelengths() ) != null ) ) {
						// Skips the protocol's wavelength list when the channel index is negative
						// or past its end, such as index 3 in a three-entry list.
						if ( ( channelIndex >= 0 ) && ( channelIndex < wavelengths.size() ) ) {
							Wavelength wavelength = (Wavelength)wavelengths.get(channelIndex);
							if(( wavelength != null ) && ( wavelength.hasUserDefinedName() ) ) {
								labelView = wavelength.wavelengthPairAsStrings1();
							}
						}
					}
					
					//Find Nearest Well
					WellInfo wellInfo = _findNearestWell( m_ScannerImage.getStagePositionX_cc(), m_ScannerImage.getStagePositionY_cc() );
					// Appended only when the protocol has at least one well; with an empty well
					// list, _findNearestWell returns null.
					if ( wellInfo != null ) 
						labelView += "  (Nearest Well: " + wellInfo.getStdWellLabel() + ")";
					
					
					//Set Panel Label
				     getFocusedRenderer().setTitle( labelView ); 
				     
					m_ImageRoiTool.set5DImage(m_ScannerImage);

					// Tells the line chart tool that this renderer now shows a new image.
					EventNotifier
						.notifyOthMainFrameRequestListeners(
								OthMainFrameRequestEvent.TOOL_LINECHART_NEW_IMAGE,
								ProtocolByChannelRenderer.this, true);

					m_MasterToolBar.unlockUI();
					
				    if (m_StatusBarModel != null) {
					    m_StatusBarModel.set5DImage(m_ScannerImage);
						// Resets the status bar position to -1, -1, so no pixel position carries
						// over from the previous image.
						m_StatusBarModel.setPos(-1, -1);
				    }
					
				}

			});

		}

		long dt = System.currentTimeMillis() - start;
		// Logs only when handling took more than 2 ms; the time spent in the deferred Swing task
		// is not counted.
		if (dt > 2)
			Debug.info(this, " event " + event.getEventID() + ", dt=" + dt);

	}

	public void open() {
	}

	public void refresh() {
	}

	public void refreshLayout() {
	}

	/**
	 * Loads the image into the focused panel. A non-null image leaves the toolbar lock state as it
	 * is; only null locks the toolbar and the contrast control, removes the analysis UI and
	 * disables the FFC button.
	 */
	public void set5DImage(FiveDImage image) {


		getFocusedRenderer().getFocusedImagePanel().set5DImageCopySrcImage(image);


		if (image == null) {
			
			Component southUI= ((BorderLayout)m_InnerWorkingPanel.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
			if (southUI != null ) m_InnerWorkingPanel.remove(southUI);
			
			
			m_MasterToolBar.lockUI();
			m_MasterToolBar.getContrastControl().lockUI();

			m_ApplyFlatFieldCorrectionButton.setEnabled(false);
		}

	}

	public void setCurrentCols(int columns) {
	}

	public void setCurrentRows(int rows) {
	}

	// --------------------------------------------------
	// flat-field correction control
	// --------------------------------------------------

	private void _applyFFC() {

		// Disabled before processing so the correction cannot be applied again to the same buffer;
		// only _updateFFCStatus enables it again.
		m_ApplyFlatFieldCorrectionButton.setEnabled(false);

		ICScanner scanner = ICScanner.getSharedInstance();
		ICCamera camera = scanner.getCamera();

		FlatFieldCorrectionFilter ffCorrectionFilter = m_MainFrame
				.getFlatFieldCalibrationManager()
				.findFlatFieldCorrectionFilter(m_CurrentChannelSetupInfo,
						m_CurrentLen, camera, m_CurrentPolychroicMirror);

		if (ffCorrectionFilter != null) {

			try {

				ffCorrectionFilter.setBinning(m_CurrentBinning);

				// Assumes the image data is held by a MemoryImageReader; any other reader type
				// raises an exception here, which is reported by the dialog in the catch below.
				MemoryImageReader reader = (MemoryImageReader) m_ScannerImage
						.getDataReaderObject();
				byte[] data = reader.getDataBuffer(0, 0, 0);

				int imgWidth = camera.getColumns() / m_CurrentBinning;
				int imgHeight = camera.getRows() / m_CurrentBinning;
				// Byte count at two bytes per pixel. For example, a 2048 by 2048 camera with
				// binning 2 gives 1024 by 1024 pixels, or 2,097,152 bytes.
				int length = imgWidth * imgHeight * 2;

				// A false result is reported to the user as a mismatch between the image and the
				// calibration dimensions.
				if (ffCorrectionFilter.filter(data, length, imgWidth,
						imgHeight)) {

					m_ScannerImage.setDataTransformed(true);

					// Recomputes the channel 0 minimum, maximum and mean from the corrected data
					// so the contrast controls match the new pixel values.
					m_MinMaxMean.computeMinMaxMeanValues(m_ScannerImage);
					m_ScannerImage.setChannelMinInten(0, m_MinMaxMean
							.getChannelMin(0));
					m_ScannerImage.setChannelMaxInten(0, m_MinMaxMean
							.getChannelMax(0));
					m_ScannerImage.setChannelMeanInten(0, m_MinMaxMean
							.getChannelMean(0));

					// Loads the corrected image into the viewer again so the change is displayed.
					set5DImage(m_ScannerImage);

					m_ApplyFlatFieldCorrectionButton
							.setToolTipText("Flat-field correction for channel "
									+ m_CurrentChannelSetupInfo.toString()
									+ ", lens "
									+ m_CurrentLen.getName()
									+ (m_CurrentPolychroicMirror != null ? ", and polychroic mirror "
											+ m_CurrentPolychroicMirror
													.getDisplayedName()
											: "") + " with binning "
									+ m_CurrentBinning + " applied.");
				}

				else {

					JOptionPane
							.showMessageDialog(
									this,
									"The acquired image does not match the dimensions of the existing flat-field calibration.\n"
											+ "Possibly the camera configuration has changed.",
									"Unable to process flat-field correction",
									JOptionPane.ERROR_MESSAGE);

				}

			} catch (Exception e) {
				JOptionPane.showMessageDialog(this,
						"Unable to process flat-field correction: "
								+ e.getMessage(),
						"Unable to process flat-field correction",
						JOptionPane.ERROR_MESSAGE);
			}

		}

		else {

			// No filter exists for the cached conditions; the button stays disabled.
			JOptionPane.showMessageDialog(this,
					"Could not find flat-field correction file.",
					"Unable to process flat-field correction",
					JOptionPane.ERROR_MESSAGE);
		}

	}

	/**
	 * Uses squared distance, which keeps the same ordering as true distance without a square root.
	 * For example, with the stage at (100, 0), wells at (0, 0) and (300, 0) score 10000 and 40000,
	 * so the first well is chosen. An empty list returns null, and on a tie the well listed first
	 * wins.
	 */
	private WellInfo _findNearestWell(double stageX_um, double stageY_um)
	{
		Vector<WellInfo> wells = WellInfoModel.getCurrentProtocolInstance()
		.getWellInfoList();
		WellInfo closestWell = null;
		double dist = Double.MAX_VALUE;
		double wellx_um, welly_um;
		
		for( WellInfo wi : wells)
		{
			wellx_um = wi.getCenterPositionX_um();
			welly_um = wi.getCenterPositionY_um();
			double d = (stageX_um - wellx_um) * (stageX_um - wellx_um) + 
				       (stageY_um - welly_um) * (stageY_um - welly_um);
			
			if( d < dist) 
			{
				closestWell = wi;
				dist = d;
			}
		}
		
		return closestWell;		
	}
	
	
	/**
	 * Must run after the constructor has built m_MasterToolBar, because the button is added to it.
	 * The button starts with the cross icon and disabled until a status update finds calibration
	 * files.
	 */
	private void _initializeFFCControl() {

		m_FfcCheckMarkIcon = SimpleImageIcon.loadImageIcon("/images/checkmark.gif");
		m_FfcCrossIcon = SimpleImageIcon.loadImageIcon("/images/cross.gif");
		m_FfcWarningIcon = SimpleImageIcon.loadImageIcon("/images/warning.png");

		m_ApplyFlatFieldCorrectionButton = new IUIActionButton();
		m_ApplyFlatFieldCorrectionButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_applyFFC();
			}
		});

		Insets imageButtonInsets = new Insets(0, 0, 0, 0);
		Dimension imageButtonSize = new Dimension(26, 26);

		m_ApplyFlatFieldCorrectionButton.setText(null);
		m_ApplyFlatFieldCorrectionButton.setIcon(m_FfcCrossIcon);
		m_ApplyFlatFieldCorrectionButton.setMargin(imageButtonInsets);
		m_ApplyFlatFieldCorrectionButton.setMinimumSize(imageButtonSize);
		m_ApplyFlatFieldCorrectionButton.setMaximumSize(imageButtonSize);
		m_ApplyFlatFieldCorrectionButton.setPreferredSize(imageButtonSize);
		m_ApplyFlatFieldCorrectionButton.setEnabled(false);
		m_ApplyFlatFieldCorrectionButton
				.setToolTipText("Apply Flat-field Correction. Only available if a correction has already been measured.");

		m_MasterToolBar.add(m_ApplyFlatFieldCorrectionButton);

		// Stores the image statistics that _applyFFC recomputes after each correction.
		m_MinMaxMean = new MinMaxMean(1, 1, 1);

	}

	/**
	 * Caches the conditions for _applyFFC and sets the button's icon, tooltip and enabled state. A
	 * null channel setup is stored, but nothing else changes.
	 */
	private void _updateFFCStatus(ChannelSetupInfo c) {

		m_CurrentChannelSetupInfo = c;

		if (m_CurrentChannelSetupInfo != null) {

			ICScanner scanner = ICScanner.getSharedInstance();
			m_CurrentBinning = scanner.getBinning();
			m_CurrentLen = m_MainFrame.getScanManager().getCurrentLens();
			// Reset on each call so a mirror from an earlier call is not used on a system without
			// a polychroic changer.
			m_CurrentPolychroicMirror = null;

			if (BaseApplication.getInstance().hasPolychroicChanger()) {
				
				m_CurrentPolychroicMirror = m_MainFrame.getScanManager().getCurrentPolychroicMirror();
			}

			ICCamera camera = scanner.getCamera();

			if (m_MainFrame.getFlatFieldCalibrationManager()
					.containsFFCImageFiles(m_CurrentChannelSetupInfo,
							m_CurrentLen, camera, m_CurrentPolychroicMirror)) {

				long timeStamp = m_MainFrame.getFlatFieldCalibrationManager()
						.getGainImageFileTimeStamp(m_CurrentChannelSetupInfo,
								m_CurrentLen, camera, m_CurrentPolychroicMirror);

				// A timestamp of -1 shows the warning icon, but the button is still enabled below
				// because the calibration files exist.
				if (timeStamp != -1) {
					m_ApplyFlatFieldCorrectionButton
							.setIcon(m_FfcCheckMarkIcon);

				} else {
					m_ApplyFlatFieldCorrectionButton.setIcon(m_FfcWarningIcon);
				}

				// For example, binning 2 ends the tooltip with "2x2binning".
				m_ApplyFlatFieldCorrectionButton
						.setToolTipText("Apply flat-field correction to condition: "
								+ m_CurrentChannelSetupInfo.toString()
								+ ", "
								+ m_CurrentLen.getName()
								+ ", "
								+ (m_CurrentPolychroicMirror != null ? m_CurrentPolychroicMirror
										.getDisplayedName()
										+ ", "
										: "")
								+ m_CurrentBinning
								+ "x" + m_CurrentBinning + "binning");

				m_ApplyFlatFieldCorrectionButton.setEnabled(true);

			}

			else {

				m_ApplyFlatFieldCorrectionButton.setIcon(m_FfcCrossIcon);
				m_ApplyFlatFieldCorrectionButton
						.setToolTipText("Flat-field correction not available for condition: "
								+ m_CurrentChannelSetupInfo.toString()
								+ ", "
								+ m_CurrentLen.getName()
								+ ", "
								+ (m_CurrentPolychroicMirror != null ? m_CurrentPolychroicMirror
										.getDisplayedName()
										+ ", "
										: "")
								+ m_CurrentBinning
								+ "x" + m_CurrentBinning + "binning");

				m_ApplyFlatFieldCorrectionButton.setEnabled(false);

			}

		}

	}

	// ---------------------------------------
	// InnerClasses
	// ---------------------------------------

	private class _ImageCommentsOverlayRenderer implements ImageOverlayRenderer { 
		    
	    /**
	     * Null means nothing is drawn; it is set from each image's comments in the acquisition
	     * handler.
	     */
	    public String m_ImageComments = null;    
		  
		public void setImageComments( String modeString)
		{ this.m_ImageComments = modeString; }
		
		@Override
		public void setCanvasScale(float f) {
		}

		@Override
		public void drawOverlay(Graphics2D g2, Rectangle canvasBounds, Rectangle clipBounds, Rectangle visiblePixelRegion, double scale, int xOffset, int yOffset) 
		{

			if ( m_ImageComments != null )
			{
					g2.setColor( Color.yellow );
					// Drawn in yellow, 5 pixels in from the left of the visible region and one
					// font height plus 5 pixels below its top, so the first line sits inside the
					// region.
					g2.drawString(m_ImageComments ,visiblePixelRegion.x + 5, visiblePixelRegion.y + 5 + g2.getFontMetrics().getHeight());
			}
			
		}
		
		@Override
		public Object clone() {
			return null; //Not supported
		}
		
	}
	
	/**
	 * Sets the canvas cursor according to whether the mouse is over image pixels; dragging does
	 * nothing.
	 */
	private final class _PanelImageMouseMotionListener implements ImageMouseMotionListener {

		public void mouseDragged(ImageMouseEvent e) {
			
				}

		public void mouseMoved(ImageMouseEvent e) {
			
			// only when no button is pressed
			if ( e.getButton() == 0 ) {
				
				// Coordinates are in image pixels. A position counts as inside when it is from 0
				// up to, but not including, the image width and height.
				int px = e.getImageX();
				int py = e.getImageY();
				
				FiveDImage img = getFocusedImagePanel().getQuantitativeDataImage();
				
				if ( ( img != null ) ) { 
					if ( ( px >= 0 && py >= 0 && ( px < img.getImageWidth() ) && ( py < img.getImageHeight() ) ) ) {
						// Checked first so that setCursor is not called again on every move within
						// the image.
						if ( getFocusedImagePanel().getImageCanvas().getCursor() != m_DefaultImageCursor )
						getFocusedImagePanel().getImageCanvas().setCursor(m_DefaultImageCursor);
					}
					else {
						getFocusedImagePanel().getImageCanvas().setCursor(Cursors.DEFAULT_CURSOR);
					}
				} else {
					getFocusedImagePanel().getImageCanvas().setCursor(Cursors.DEFAULT_CURSOR);
				}
			}
				 
		}

	}

	/**
	 * A left click on the shown image moves the stage so the clicked point becomes the image
	 * centre, then snapshots the current wavelength. Other buttons, and clicks when there is no
	 * image, do nothing.
	 */
	private final class _PanelImageMouseListener implements ImageMouseListener {

		public void mouseClicked(ImageMouseEvent e) {
			
			if ( getFocusedImagePanel().get5DImage() != null ) {
				
				if ( e.getButton() == 1 ) {
					
					
					// With the door open, only a status message is shown and the stage is not
					// moved.
					if ( ICScanner.getSharedInstance().getLoadStatus().isDoorOpen() ) {
						BoxerAppWindow.getSharedInstance().displayStatus("Object not centered","Load a plate");
						return;
					}
					
					long currentTime;
					// A click within 250 ms of the last accepted click is dropped. Dropped clicks
					// do not update the timestamp, so the window is measured from the last
					// accepted click.
					if ( ( ( currentTime = System.currentTimeMillis() ) - m_LastMouseClickTime )  < 250 )
						return; // Eat event ...
			         
					m_LastMouseClickTime = currentTime;
					
					boolean isPointer = true;
					Cursor cursor = getFocusedImagePanel().getImageCanvas().getCursor();
					
					//Is Pointer ... ?
					if ( cursor != null )
						isPointer = ( cursor.getType() == Cursor.DEFAULT_CURSOR );
					
		    		boolean contains = getFocusedImagePanel().getImageCanvas().getImagePixelBounds()
					.contains(e.getPoint());
		    		
					 if ( isPointer && contains) 
					 {
						 
						 FiveDImage img  = getFocusedImagePanel().get5DImage();
		
						 double pw = img.getPixelDimension_um(0);

						 ICCamera camera = ICScanner.getSharedInstance().getCamera();
						 m_CurrentLen =m_MainFrame.getScanManager().getCurrentLens();
						 
						 
						 int cx = img.getCenterX(); 
						 int cy = img.getCenterY();
						 
						 // The pixel offset from the image centre is converted to micrometres for
						 // each axis. For example, a click at x = 612 with the centre at 512 and
						 // 0.65 µm pixels gives 65 µm, which is added to the camera's X position.
						 double lx_um = (e.getImageX()  - cx  ) * pw;
						 double ly_um =  (e.getImageY()  - cy ) * img.getPixelDimension_um(1); 
						 
						 double actualX = camera.getCameraPositionX_cc() + lx_um;
						 double actualY = camera.getCameraPositionY_cc() + ly_um;
						 				 
						 int wavelengthIndex = NonProtocolModel.getInstance().getCurrentWavelength().getIndex();
				    	 
						 //Now let's just snapshot
						 try { 
							 ScanManager.getSharedInstance().getICCommands().moveXYTo(actualX, actualY, m_CurrentLen);
							 // Reads the stage position back after the move, before the snapshot
							 // is taken.
							 ScanManager.getSharedInstance().getICCommands().getCurrentStagePosition(m_CurrentLen, true);
							  
                             SnapshotChannelAction.exec( wavelengthIndex  );

							 //Reset Dot Position
						     getFocusedImagePanel().getImageCanvas().setImagePosition(cx, cy);
							
						 }catch( Exception ee) { EventNotifier.notifyOthMainFrameRequestListeners( OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, ee.getMessage(),"Snapshot Failed"); }

					 }
					
				}
			}
			
		}

		public void mouseEntered(ImageMouseEvent e) {
			
				}

		public void mouseExited(ImageMouseEvent e) {
			
			
			// Leaving the image restores the default cursor and clears the position shown in the
			// status bar.
			getFocusedImagePanel().setCursor( Cursors.DEFAULT_CURSOR );
		    getFocusedImagePanel().clearStatusPosition();	   
				
		}

		public void mousePressed(ImageMouseEvent e) {
			
			
		}

		public void mouseReleased(ImageMouseEvent e) {
			
			
		}

	}

	/**
	 * Repaints the whole renderer whenever the viewer is resized.
	 */
	private class _MyComponentAdapter extends ComponentAdapter {

		public _MyComponentAdapter() {
		}

		public void componentResized(ComponentEvent e) {

			if (e.getSource() instanceof Component) {
				repaint();
			}

		}

	}

}
