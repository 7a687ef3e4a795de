/*
 * Builds the data-review plate overview: a Swing panel holding a toolbar, channel, field, time and
 * Z controls, and a plate renderer, all driven by one shared overview model. It routes the model's
 * property changes, plate-index events, image-processing events and cross-viewer requests into
 * that model and into the image explorer. A single click on a well opens a small undecorated popup
 * of per-field thumbnails. Explore and double-click events push well, field, Z and time indices
 * into the explorer, reloading it when the image stack has changed. Contrast for thumbnails and
 * heat maps comes from one display scaling model per map type, cached and swapped in when the map
 * type changes. A new image stack empties that cache, so the next swap rebuilds it from the new
 * data ranges.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.config.HeatMapConfigEntry;
import com.api.applications.boxer.config.HeatMapConfigList;
import com.api.applications.boxer.data.ScannedWellInfo;
import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgProcessEvent;
import com.api.applications.boxer.events.ImgProcessListener;
import com.api.applications.boxer.events.LclPlateIndexEvent;
import com.api.applications.boxer.events.LclPlateIndexListener;
import com.api.applications.boxer.events.OthDataReviewRequestEvent;
import com.api.applications.boxer.events.OthDataReviewRequestListener;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.managers.ImageExplorerNotAvailableException;
import com.api.applications.boxer.managers.PerformanceManager;
import com.api.applications.boxer.ui.components.DataReviewInternalFrameToolBar;
import com.api.applications.boxer.ui.components.WavelengthDisplayComboBox;
import com.api.applications.boxer.ui.components.datareview.DRFieldSpinner;
import com.api.applications.boxer.ui.components.datareview.DRTimePointSlider;
import com.api.applications.boxer.ui.components.datareview.DRZSectionSlider;
import com.api.applications.boxer.ui.components.userdefined.DropDownButton;
import com.api.applications.boxer.ui.datareview.models.DataReviewOverviewModel;
import com.api.applications.boxer.ui.datareview.models.DataReviewSyncModel;
import com.api.applications.boxer.ui.datareview.models.DataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.models.IDataReviewOverviewModel;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.models.MontageModel;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.ComponentRepository;
import com.api.applications.boxer.ui.imageviewers.ImageViewerPanel;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.applications.boxer.ui.panels.ThumbnailDisplayScalingPanel;
import com.api.applications.boxer.ui.panels.plateviewer.IPlateViewerCurrentOperation;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.applications.boxer.utils.ThumbnailUtils;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.data.ControlWellType;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.hardware.ICScanner;
import com.api.image.FiveDImage;
import com.api.image.analysis.MinMaxMean;
import com.api.image.formats.TiffImage;
import com.api.image.formats.TiffImage_RandomAccess;
import com.api.image.formats.codecs.IDecoder;
import com.api.iwl.util.PerfUtil;
import com.api.tools.color.ColorMapManager;
import com.api.tools.displayscaling.DisplayScalingEvent;
import com.api.tools.displayscaling.DisplayScalingListener;
import com.api.tools.displayscaling.DisplayScalingModel;
import com.api.ui.UIUtility;
import com.api.ui.components.RotatedLabel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * Acts as the listener for its own model's property changes, for the plate renderer's and field
 * viewer's plate-index events, for global image-processing and data-review requests, and for the
 * current display scaling model.
 */
public class DataReviewOverviewRenderer extends BaseRenderer  implements ImgProcessListener,
                                                                         LclPlateIndexListener, IDataReviewRenderer,
                                                                         PropertyChangeListener,
                                                                         OthDataReviewRequestListener,
                                                                         DisplayScalingListener  {
    
    private BoxerAppWindow m_MainFrame = null;
    private final JDialog m_FieldViewerPopup;
    private final ImageViewerPanel m_FieldViewerPanel;
    private final DataReviewPlateOverviewRenderer m_PlateOverviewRenderer;
    
    /**
     * Created in the constructor as a DataReviewOverviewModel. _getHeatMapDisplayScalingModel
     * casts it to that class, so assigning any other implementation here would make that cast
     * fail.
     */
    IDataReviewOverviewModel m_DrModel = null;
    private DataReviewInternalFrameToolBar m_DataReviewInternalFrameToolBar;
    private DRZSectionSlider m_ZSlider;
    private DRTimePointSlider  m_TimePointSlider;
    private WavelengthDisplayComboBox m_WavelengthComboBox;
    private DRFieldSpinner m_FieldSpinner;
    /**
     * Cache of scaling models keyed by map type string, filled lazily by
     * _getHeatMapDisplayScalingModel and emptied when the image stack changes.
     */
    private Map<String,DisplayScalingModel> m_DisplayScalingModels = 
            new HashMap<String, DisplayScalingModel>();
    /**
     * The model for the current map type. _handleMapTypeChange replaces it and moves this
     * renderer's listener from the old instance to the new one.
     */
    private DisplayScalingModel m_DisplayScalingModel;
    private ImageIcon m_VisualsIcon;
    private DropDownButton m_VisualsButton;
    private ThumbnailDisplayScalingPanel m_VisualsPanel;
    /**
     * Images of the current stack keyed as "column.row.field.time.z". The map is rebuilt on each
     * image stack change.
     */
    private HashMap<String,Image> m_ImagesMap = new HashMap<String, Image>();
    
    private RotatedLabel m_ZLabel;
    private JLabel m_TimeLabel;
    
    /**
     * Construction order matters: the model comes first because every control is bound to it, and
     * the plate renderer must exist before _handleMapTypeChange, which rescales it.
     */
    protected DataReviewOverviewRenderer(BoxerAppWindow mainFrame)  {
        m_MainFrame = mainFrame;
        m_DrModel = new DataReviewOverviewModel();
        setLayout(new BorderLayout());
        
        JPanel northcenterPanel = new JPanel();
        northcenterPanel.setLayout(new BorderLayout());
        add(northcenterPanel, BorderLayout.CENTER);
        
        JPanel platePanel = new JPanel();
        platePanel.setLayout(new BorderLayout());
        
        Font labelFont = IUIResources.getStandardFont(IUIResources.StandardFont.BOLD_P2);
                
        
        // The time and Z sliders, the channel combo box and the field spinner each take m_DrModel
        // directly, so they read and write the same indices as the plate renderer.
        m_TimePointSlider = new DRTimePointSlider(m_DrModel);
        
        m_ZSlider = new DRZSectionSlider(m_DrModel, SwingConstants.VERTICAL);

        
        JPanel leftSlidersPanel = new JPanel();
        leftSlidersPanel.setLayout(new GridBagLayout());
        
        //Z SLIDERS
        m_ZLabel = new RotatedLabel("Z Section");
        m_ZLabel.setFont(labelFont);
        // Both the slider and the label start hidden. propertyChange later shows the Z label only
        // when the stack has more than one Z section.
        m_ZSlider.setVisible(false);
        m_ZLabel.setVisible(false);
        leftSlidersPanel.add(m_ZLabel,         new GridBagConstraints(0, 0, 1, 3, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        
        leftSlidersPanel.add(Box.createVerticalGlue(), new GridBagConstraints(1, 0, 1, 1, 0, 0.1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 5), 0, 0));
        leftSlidersPanel.add(m_ZSlider,                new GridBagConstraints(1, 1, 1, 1, 0, 1,   GridBagConstraints.WEST, GridBagConstraints.NONE,   new Insets(1, 1, 1, 5), 0, 0));
        leftSlidersPanel.add(Box.createVerticalGlue(), new GridBagConstraints(1, 2, 1, 1, 0 , .1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 5), 0, 0));
        
        
        JPanel northPanel = new JPanel();
        northPanel.setLayout(new BorderLayout());
        
        
        JPanel wavePanel = new JPanel();
        JLabel waveLabel = new JLabel("Channel: ", SwingConstants.RIGHT);
        waveLabel.setFont(labelFont);
        m_WavelengthComboBox = new WavelengthDisplayComboBox(m_DrModel);
        wavePanel.add(waveLabel);
        wavePanel.add(m_WavelengthComboBox);
        JLabel fieldLabel = new JLabel("   Field: ", SwingConstants.RIGHT);
        fieldLabel.setFont(labelFont);
        // Spinner range is 1 to 100 in steps of 1, starting at 1.
        BoxerSpinnerNumberModel m_FieldSpinnerModel = new BoxerSpinnerNumberModel(1, 1, 100, 1);
        m_FieldSpinner = new DRFieldSpinner(m_FieldSpinnerModel,m_DrModel);

        wavePanel.add(fieldLabel);
        wavePanel.add(m_FieldSpinner);
        
        m_TimeLabel = new JLabel("   Time Point:", SwingConstants.CENTER);
        m_TimeLabel.setFont(labelFont);
        JPanel tPanel = new JPanel();
        tPanel.setLayout(new GridBagLayout());
        tPanel.add(m_TimeLabel,                new GridBagConstraints(0, 0, 3, 1, 0, 0 , GridBagConstraints.WEST, GridBagConstraints.BOTH ,  new Insets(10, 1, 1, 1), 0, 0));
        tPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(0, 1, 1, 1, 0.1, 0 , GridBagConstraints.WEST, GridBagConstraints.BOTH ,  new Insets(1, 1, 1, 1), 0, 0));
        tPanel.add(m_TimePointSlider,          new GridBagConstraints(1, 1, 1, 1, 1,   0 , GridBagConstraints.CENTER, GridBagConstraints.NONE,  new Insets(1, 1, 1, 1), 0, 0));
        tPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(2, 1, 1, 1, 0.1, 0 , GridBagConstraints.WEST, GridBagConstraints.BOTH ,  new Insets(1, 1, 1, 1), 0, 0));
        m_TimePointSlider.setVisible(false);
        m_TimeLabel.setVisible(false);
        
        northPanel.add(wavePanel, BorderLayout.NORTH);
        northPanel.add(tPanel, BorderLayout.SOUTH);
        
        northcenterPanel.add(leftSlidersPanel, BorderLayout.WEST);
        northcenterPanel.add(northPanel, BorderLayout.NORTH);
        m_PlateOverviewRenderer = new DataReviewPlateOverviewRenderer(m_DrModel);
        platePanel.add(m_PlateOverviewRenderer, BorderLayout.CENTER);
        northcenterPanel.add(platePanel, BorderLayout.CENTER);
        
        m_DataReviewInternalFrameToolBar = new DataReviewInternalFrameToolBar(m_MainFrame, null, this, m_DrModel, this, true);   
        m_DataReviewInternalFrameToolBar.addOpenImageStackControl();
        m_DataReviewInternalFrameToolBar.addZoomControls(true);
        m_DataReviewInternalFrameToolBar.addExportControls(null, false);
        m_DataReviewInternalFrameToolBar.addFusedImageControl();
        m_DataReviewInternalFrameToolBar.addMapTypeControl();
        _handleMapTypeChange();

        
        
        
        m_VisualsIcon = SimpleImageIcon.loadImageIcon("/images/visuals20.png");
        m_VisualsButton = new DropDownButton(m_VisualsIcon);
        m_VisualsButton.setToolTipText("Adjust contrast of thumbnail images (and other scan results) in the plate/slide view.");
        m_VisualsButton.setMargin(new Insets(0, 5, 0, 6)); // reduce left/right insets a bit

        {
            // Fixed size for the visuals button
            Dimension preferredSize = new Dimension(50, UIUtility.getDefaultButtonHeight());
            m_VisualsButton.setSize(preferredSize);
            m_VisualsButton.setPreferredSize(preferredSize); 
            m_VisualsButton.setMinimumSize(preferredSize);
            m_VisualsButton.setMaximumSize(preferredSize);
            m_VisualsButton.setDropDownLocation(new Point(Double.valueOf(preferredSize.getWidth()).intValue(), 0));
            m_VisualsButton.setTriangleSize(5);
        }

        // Starts disabled; _setVisualsButtonState enables it only for the thumbnail map type or a
        // heat map whose config type is "Spectrum".
        m_VisualsButton.setEnabled(false);
        m_DisplayScalingModel.setSelectedChannel(0);

        m_VisualsPanel = new ThumbnailDisplayScalingPanel(m_DrModel, m_DisplayScalingModel);
        m_VisualsButton.addDialogPopup(m_MainFrame, m_VisualsPanel);
        m_VisualsButton.setAlignmentX(Component.CENTER_ALIGNMENT);
      
        // Called again now that m_VisualsPanel and m_VisualsButton exist. The map type is
        // unchanged, so the cached model is reused, forwarded to the panel, and the button state
        // is recomputed.
        _handleMapTypeChange();
        
        m_DataReviewInternalFrameToolBar.add(m_VisualsButton);
        // Gives the selected channel of the current model a 0–1024 display range. This fires a
        // scaling event that handleDisplayScalingEvent turns into a rescale of the plate renderer.
        m_DisplayScalingModel.setDisplayMinMax(m_DisplayScalingModel.getSelectedChannel(), 0, 1024);

        m_DataReviewInternalFrameToolBar.addDnDSupport();
        
        m_DataReviewInternalFrameToolBar.add(Box.createHorizontalStrut(40));
        
        m_DataReviewInternalFrameToolBar.addSyncControl();
        m_DataReviewInternalFrameToolBar.addMontageControl();

        m_DataReviewInternalFrameToolBar.addDisplayName();
        add(m_DataReviewInternalFrameToolBar, BorderLayout.NORTH);

        m_FieldViewerPanel = new ImageViewerPanel(this);
        // The popup is owned by the frame that contains this panel. It is undecorated and fixed at
        // 250×250, and it holds the field viewer whose plate-index events also come back to this
        // renderer.
        m_FieldViewerPopup = new JDialog(JOptionPane.getFrameForComponent(this));
        m_FieldViewerPopup.setUndecorated(true);       
        Dimension mfSize = new Dimension(250, 250);
        m_FieldViewerPopup.setPreferredSize(mfSize);
        m_FieldViewerPopup.setMinimumSize(mfSize);
        m_FieldViewerPopup.setMaximumSize(mfSize);
        m_FieldViewerPopup.add(m_FieldViewerPanel);
        // Hides the popup when it loses focus, unless one of its own owned windows is visible, so
        // a child dialog opened from the field viewer keeps it open.
        m_FieldViewerPopup.addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowLostFocus(WindowEvent arg0) {
                boolean isOwnerVisible = false;
                Window[] ownedWindows = m_FieldViewerPopup.getOwnedWindows();
                for(int i = 0; i < m_FieldViewerPopup.getOwnedWindows().length; i++) {
                    if(ownedWindows[i].isVisible())
                        isOwnerVisible = true;
                }
                if(m_FieldViewerPopup.isVisible() && !isOwnerVisible) {
                    m_FieldViewerPopup.setVisible(false);
                }
            
            }

        });
        
        // Activating the main frame also closes the popup, because clicks elsewhere in the frame
        // do not always pass through the popup's focus listener.
        m_MainFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent arg0) {
//take care of plate popup when the main frame is clicked
                if(m_FieldViewerPopup.isVisible()) {
                    m_FieldViewerPopup.setVisible(false);
                }
            }

        });
        
        // Plate renderer and field viewer events both arrive at evtLclPlateIndex, so a double
        // click in either place follows the same explore path.
        m_PlateOverviewRenderer.LocalPlateIndexEvents.addEventListener(this);
        m_FieldViewerPanel.LocalPlateIndexEvents.addEventListener(this);
        EventNotifier.addImgProcessEventListener(this);
     
        Debug.info("Finished creating InternalFrame " + this.getClass().getName());

        m_DrModel.addPropertyChangeListener(this);
        
        // The field spinner is usable only when the model is not showing all fields at once.
        m_FieldSpinner.setEnabled(!m_DrModel.isDisplayAllFields());
        
        m_DisplayScalingModel.addDisplayScalingListener(this);

        //Cancels an active zoom-to-ROI when Escape is released,
        //or when the mouse exits with no modifiers outside this renderer
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
                    @Override
                    public void eventDispatched(AWTEvent e) {
                        // The listener is registered with the default toolkit, so it sees key and
                        // mouse events from the whole application, not only from this panel. Key
                        // events whose source is not a JComponent are ignored.
                        if (e instanceof KeyEvent) {
                            KeyEvent ke = (KeyEvent) e;
                            Object source = ke.getSource();
                            if (!(source instanceof JComponent)) {
                                return;
                            }
                            int keyID = ke.getID();
                            switch (ke.getKeyCode()) {
                                case KeyEvent.VK_ESCAPE: {
                                    // Cancelling happens on key release and does not check whether
                                    // a zoom-to-ROI is actually in progress.
                                    if (keyID == KeyEvent.KEY_RELEASED) {
                                      getPlateIndexPanel().zoomToROICancelled();
                                      m_DataReviewInternalFrameToolBar.zoomToROIFinished();
                                    }

                                    break;
                                }
                            }
                        } else if (e instanceof MouseEvent) {
                            MouseEvent me = (MouseEvent) e;
                            int mouseID = me.getID();

                            // A mouse exit cancels only when the panel is on screen, a zoom-to-ROI
                            // is active, no modifier or button is held, and the pointer lies
                            // outside this renderer's screen bounds.
                            if (mouseID == MouseEvent.MOUSE_EXITED) 
                            {
                                if(isShowing()) {
                                    Rectangle bounds = new Rectangle(DataReviewOverviewRenderer.this.getLocationOnScreen(), DataReviewOverviewRenderer.this.getSize());
                                    if(m_DrModel.getCurrentOperation() == IPlateViewerCurrentOperation.OperationStatus.OPERATION_ZOOM_IN_TO_ROI
                                       && me.getModifiers() == 0
                                       && !bounds.contains(me.getLocationOnScreen())) 
                                    {
                                        //exit the ROI selection
                                        getPlateIndexPanel().zoomToROICancelled();
                                        m_DataReviewInternalFrameToolBar.zoomToROIFinished();
                                    }
                                }
                            }
                        }
                    }
                 }, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
        
        EventNotifier.addOthDataReviewRequestEventListener(this);
    }

    public void open() {
       
    }
    
        @Override
    public Dimension getMinimumSize() { 
           return new Dimension(0, 50);
    }
    
      
    @Override
    public Dimension getPreferredSize() {
        // Keeps the width the layout computes but fixes the preferred height at 1240 pixels;
        // getMinimumSize lets the panel shrink to 50 pixels high.
        return  new Dimension(super.getPreferredSize().width, 1240);
    }
    
    public DisplayScalingModel getDisplayScalingModel() {
        return m_DisplayScalingModel;
    }
    /**
     * Dispatches on the property name. Only the image stack change branches rebuild state; the Z,
     * time and channel branches only refresh the label text and visibility.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        // A new image stack drops every cached per-map-type scaling model. The next call then
        // rebuilds the entry for the current map type from the new data ranges and takes it.
        if(evt.getPropertyName().equals("DataReview.image_stack_change") || evt.getPropertyName().equals("DataReview.iwfctz_change")) {
            // image stack changed
            m_DisplayScalingModels.clear();
            // The cache is cleared first, so this call builds a new scaling model whose ranges
            // come from the new stack's data sets. It keeps the previously selected channel.
            _handleMapTypeChange();
            m_DrModel.updateWellInfoList();
            PerfUtil.PerfMark perf = PerfUtil.getMark(this);
            
            // build map of images
            if(m_DrModel.getDRImageStack() != null && m_DrModel.getDRImageStack().getImagesElement() != null) {
                Set imageSet = m_DrModel.getDRImageStack().getImagesElement().getImageSet();
                if(imageSet != null){
                    m_ImagesMap.clear();
                    for (Iterator iterator = imageSet.iterator(); iterator.hasNext();) {
                        Image thisImage = (Image) iterator.next();
                        // For example, column 3, row 2, field 0, time 1 and Z 0 give the key
                        // "3.2.0.1.0". A later image with the same five indices replaces the
                        // earlier one.
                        String key = "" + thisImage.getWellColNum() + "." + thisImage.getWellRowNum() + "." + thisImage.getFieldIndex() + "."
                                + thisImage.getTimeIndex() + "." + thisImage.getZIndex();

                        m_ImagesMap.put(key, thisImage);
                    }
                }
            }
            perf.mark("Mapped images");
            // Z indices are zero-based and shown one-based with two digits, so index 4 reads "Z
            // Section 05". The label is shown only when the stack has more than one Z section.
            m_ZLabel.setText("Z Section " + String.format("%02d", m_DrModel.getDRZIndex() + 1));
            m_ZLabel.setVisible(m_DrModel.getDRMaxNumberOfZSections() > 1);
            m_TimeLabel.setText(DataReviewViewerModel.formattedTimeLabel(m_DrModel));
            m_TimeLabel.setVisible(m_DrModel.getDRNumberOfActiveTimePoints() > 1);
            
            _setVisualsButtonState();
            // When viewers are synced, other renderers are told to take this model's field, time
            // and Z indices (see the SYNC_INIT branch below).
            if(DataReviewSyncModel.getInstance().isSynced()){
                EventNotifier.notifyOthDataReviewRequestListeners(OthDataReviewRequestEvent.SYNC_INIT, null, m_DrModel);
            }
            
        }
        else if(evt.getPropertyName().equals("DataReview.z_change")){
            m_ZLabel.setText("Z Section " + String.format("%02d", m_DrModel.getDRZIndex() + 1));
            m_ZLabel.setVisible(m_DrModel.getDRMaxNumberOfZSections() > 1);
        }
        else if(evt.getPropertyName().equals("DataReview.t_change")){
            m_TimeLabel.setText(DataReviewViewerModel.formattedTimeLabel(m_DrModel));
            m_TimeLabel.setVisible(m_DrModel.getDRNumberOfActiveTimePoints() > 1);
        }
        else if(evt.getPropertyName().equals("DataReviewOverview.map_type")) {
             _handleMapTypeChange();
         }
        else if(evt.getPropertyName().equals("DataReview.well_info_change")) {          
            
            ImageStack is = m_DrModel.getDRImageStack();
            if(is != null && is.getProtocol() == null) { 
                ArrayList<String> excitationfilterList = ICScanner.getSharedInstance().getExFilterNameList();
                ArrayList<String> emmissionfilterList = ICScanner.getSharedInstance().getEmFilterNameList();
                String[] wvNames = new String[3];
                for (int i = 0; i < wvNames.length; i++) {
                    wvNames[i] = excitationfilterList.get(i) +" | "+emmissionfilterList.get(i);
                }
            }

        }
        else if(evt.getPropertyName().equals("DataReview.wv_change") ) {
            // A channel change can change the Z count and the time label, so both labels are
            // refreshed here as after a stack change.
            m_ZLabel.setText("Z Section " + String.format("%02d", m_DrModel.getDRZIndex() + 1));
            m_ZLabel.setVisible(m_DrModel.getDRMaxNumberOfZSections() > 1);
            m_TimeLabel.setText(DataReviewViewerModel.formattedTimeLabel(m_DrModel));
            m_TimeLabel.setVisible(m_DrModel.getDRNumberOfActiveTimePoints() > 1);
        }
                
    }
    
    /**
     * Handles requests broadcast to all data-review renderers. Most branches end in a redraw of
     * the plate renderer; the sync branches copy indices into this renderer's model.
     */
    @Override
    public void evtOthDataReviewRequest(OthDataReviewRequestEvent evt) {
        if (evt.getId() == OthDataReviewRequestEvent.DATA_REVIEW_FIRST_DISPLAY)
        {
             m_PlateOverviewRenderer.resetToDefault();
             m_PlateOverviewRenderer.zoomOut();
        }
        else if(evt.getId() ==  OthDataReviewRequestEvent.DISPLAY_RENDERER) 
        {
            // The redraw is queued to run on the event dispatch thread after the current events,
            // not inside the notifying call.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                      m_PlateOverviewRenderer.redrawImage();
                }
                        
            });
        }
        else if(evt.getId() == OthDataReviewRequestEvent.SYNC_INIT) {
            // A renderer does not sync from its own broadcast. It takes field, time and Z from the
            // sender's model but keeps its own channel index.
            if(evt.getSource() != this) {
                IDataReviewViewerModel drm = (IDataReviewViewerModel) evt.getValue1();
                getDataReviewModel().setDRFTCZIndices(drm.getDRFieldIndex(), drm.getDRTimeIndex(), m_DrModel.getDRChannelIndex(), drm.getDRZIndex());
            }
        }
        else if(evt.getId() == OthDataReviewRequestEvent.SYNC_TIME_INDEX_CHANGE) {
            getDataReviewModel().setDRTimeIndex((Integer) evt.getValue1());
        }
        else if(evt.getId() == OthDataReviewRequestEvent.SYNC_Z_INDEX_CHANGE) {
            Integer zIndex = (Integer) evt.getValue1();
            Wavelength waveLength;
            
            //lets make sure we have an image stack loaded that we can validate the Z index being 
            //passed in against 
            if((getDataReviewModel().getDRImageStack() != null) &&
               (getDataReviewModel().getDRImageStack().getProtocol() != null) &&
               (getDataReviewModel().getDRImageStack().getProtocol().getWavelengths() != null)){
                int cIndex = getDataReviewModel().getDRChannelIndex();
                ArrayList<Wavelength> waveLengthList = getDataReviewModel().getDRImageStack().getProtocol().getWavelengths();

                // The new Z is applied only when a stack with a protocol and wavelength list is
                // loaded, the channel index is within that list, and Z is below the maximum Z
                // count; for example, with 5 sections, Z = 5 is dropped.
                if((cIndex >= 0) && (waveLengthList.size() > cIndex)) {
                    waveLength = waveLengthList.get(cIndex);

                    //make sure the zIndex falls with in the valid range.
                    if (zIndex < getDataReviewModel().getDRMaxNumberOfZSections()) {
                        getDataReviewModel().setDRZIndex(zIndex);
                    }
                }
            }

        }
        else if(evt.getId() == OthDataReviewRequestEvent.SYNC_FIELD_INDEX_CHANGE) {
            getDataReviewModel().setDRFieldIndex((Integer) evt.getValue1());
        }
        else if(evt.getId() == OthDataReviewRequestEvent.SYNC_WELLID_CHANGE) {
            getDataReviewModel().setDRWellId((String) evt.getValue1());
        }
        else if(evt.getId() == OthDataReviewRequestEvent.MONTAGE_WELL_SCALE_X ||
                evt.getId() == OthDataReviewRequestEvent.MONTAGE_WELL_SCALE_Y ||
                evt.getId() == OthDataReviewRequestEvent.MONTAGE_FIELD_SCALE_X ||
                evt.getId() == OthDataReviewRequestEvent.MONTAGE_FIELD_SCALE_Y ||
                evt.getId() == OthDataReviewRequestEvent.MONTAGE_WELL_OUTLINE ||
                evt.getId() == OthDataReviewRequestEvent.MONTAGE_EMPTY_FIELD ||
                evt.getId() == OthDataReviewRequestEvent.MONTAGE_RESET
                ) {
            m_PlateOverviewRenderer.redrawImage();
        }
        else if(evt.getId() == OthDataReviewRequestEvent.MONTAGE_AUTO_SPACE_DONE
                ) {
            m_PlateOverviewRenderer.redrawImage();
        }
        else if(evt.getId() == OthDataReviewRequestEvent.MONTAGE_AUTO_SPACE_CALC
                ) {
            // Auto-placement measures the panel with zero spacing, then passes the raw horizontal
            // and vertical well spacing and two offset bounds. MontageModel computes the layout
            // and later broadcasts MONTAGE_AUTO_SPACE_DONE, which redraws.
            MontageModel.getInstance().autoPlace(m_PlateOverviewRenderer.getPanelBounds(DataReviewPlateOverviewRenderer.BoundsType.PANEL_ZERO_SPACING, 1.0),
                                                 m_PlateOverviewRenderer.getWellSpacingHorizontal_Raw(),
                                                 m_PlateOverviewRenderer.getWellSpacingVertical_Raw(),
                                                 m_PlateOverviewRenderer.getPanelBounds(DataReviewPlateOverviewRenderer.BoundsType.OFFSETS_WITH_SPACING, 0.0),
                                                 m_PlateOverviewRenderer.getPanelBounds(DataReviewPlateOverviewRenderer.BoundsType.OFFSETS_ZERO_SPACING, 1.0));
        }
        else if(evt.getId() == OthDataReviewRequestEvent.DATA_REVIEW_IMAGE_CHANGED) {
            m_PlateOverviewRenderer.redrawImage();
        }
    }


    
    @Override
    public void evtImgProcess(ImgProcessEvent evt) {
               
        switch (evt.getEventID()) {

            // The two cases share one body that first checks for a stack and Data Review display
            // mode, then switches on the event ID again to choose the update flag.
            case ImgProcessEvent.EID_TIFF_IMAGE_FILE_SAVED_SUCCESS:
            
            case ImgProcessEvent.EID_REMOTE_IMAGE_COPIED: {

                if ((evt.getImageStack() != null) && (m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_DATA_REVIEW))
                {
                    switch (evt.getEventID()) {

                        case ImgProcessEvent.EID_TIFF_IMAGE_FILE_SAVED_SUCCESS: {
                            // A saved TIFF updates the model only when no network-drive save task
                            // is attached to the event; a remote copy always updates it, with the
                            // flag set to true.
                            if (evt.getSavingToNetworkDriveTask() == null) {
                                m_DrModel.updateImageStack(evt.getImageStack(), (Image) evt.getValue(), false);
                            }
                            break;
                        }

                        case ImgProcessEvent.EID_REMOTE_IMAGE_COPIED: {
                            m_DrModel.updateImageStack(evt.getImageStack(), (Image) evt.getValue(), true);
                            break;
                        }
                    }
                }
                break;
            }
        } 
    }
    
     /**
      * Shows the first image of the current stack in the composite viewer by building a
      * double-click event for that image. The wait cursor is reset in the finally block, including
      * on the early returns.
      */
     public void initImageStackDisplay()
     {
         try
         {
            EventNotifier.notifyOthCursorWaitListeners();

            ImageStack is;             
            if((is = m_DrModel.getDRImageStack()) == null) {
                return;
            }

            m_DrModel.updateWellInfoList();


            is.refreshMap();
            ImageStack.WFTZCKey wftzck = is.findFirstImage();
            String wellID  = wftzck.wellId;
            int F          = wftzck.fieldIndex;
            int T          = wftzck.timeIndex;
            int Z          = wftzck.zIndex;
            int C          = wftzck.wvIndex;
            ControlWellType controlWellType = wftzck.controlWellType;

            // findFirstImage reports a negative index when nothing usable is found, and any
            // negative index stops the setup here.
            if (F < 0 || T < 0 || Z < 0 || C < 0) 
                return;

            if (DataReviewSyncModel.getInstance().isSynced() && m_DrModel.getDRImageStack().getProtocol() != null)
            {
                // When synced, Z is clamped to the Z step count of wavelength C. For example, Z =
                // 6 with 4 steps becomes 3.
                int numZ_steps = m_DrModel.getDRImageStack().getProtocol().getWavelengths().get(C).getNumZ_steps();
                if (Z > numZ_steps - 1) 
                    Z = numZ_steps - 1;
            }

            EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "Processing overview information...", true);

            ScannedWellInfo swi = new ScannedWellInfo();
            swi.setCurrentSelectedFieldIndex(F);
            swi.setCurrentSelectedTimePoint(T);
            swi.setCurrentSelectedZSection(Z);
            swi.setWellId(wellID);
            swi.setContolWellType(controlWellType);

            // This event is never dispatched; it only carries the chosen well, field, time, Z and
            // control-well type into _updateCompositeRenderer.
            final LclPlateIndexEvent evt = new LclPlateIndexEvent(this, LclPlateIndexEvent.EID_WELL_DOUBLE_CLICKED, swi);


            // Recording the current stack as the saved one means a later explore or double click
            // compares equal and does not force a full explorer reload for this stack.
            m_DrModel.setSavedImageStack(m_DrModel.getDRImageStack()); //setup for comparison

            m_DrModel.setDRIWFZTIndices(m_DrModel.getDRImageStack(), wellID, F, Z, T); 

            // Set only when the stack has a protocol, whose wavelength list must hold index C.
            if (m_DrModel.getDRImageStack().getProtocol() != null) {
                // getWavelengths().get(C) throws if the protocol's list is shorter than C + 1, so
                // C must come from this same stack's first image.
                m_DrModel.setDRChannelIndex(C, m_DrModel.getDRImageStack().getProtocol().getWavelengths().get(C).wavelengthPairAsStrings()); 
            }

            DataReviewCompositeRenderer renderer = (DataReviewCompositeRenderer) ComponentRepository.getSharedInstance().get("DataReviewTopLevelPanel");
            List<ISingleRendererContainer> imageComponentList;
            imageComponentList = renderer.getAllRenderers();
            // Each container of the top-level composite is cast to CompositeViewer and switched to
            // its colour main renderer before the indices are pushed.
            for(ISingleRendererContainer row : imageComponentList) {
                if(row instanceof ISingleRendererContainer) {
                    CompositeViewer cv = (CompositeViewer)row;
                    cv.setColorMainRenderer();
                }
            }

            _updateCompositeRenderer(evt);
            EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "Processing overview information...Done", true);
    } finally {
         EventNotifier.notifyOthCursorDefaultListeners();
     }
     }
     
    /**
     * Explore, explore-by-channel and double-click events update thumbnails and the explorer. Z/T
     * changes, single clicks, mouse moves, fusing and export are handled in the branches below.
     */
    @Override
    public void evtLclPlateIndex(LclPlateIndexEvent evt) {
        
        if(    evt.getEventID() == LclPlateIndexEvent.EID_EXPLORE_IMAGE
            || evt.getEventID() == LclPlateIndexEvent.EID_EXPLORE_IMAGE_BY_CHANNEL 
            || evt.getEventID() == LclPlateIndexEvent.EID_WELL_DOUBLE_CLICKED) {

            EventNotifier.notifyOthCursorWaitListeners();
            try
            {
            DataReviewCompositeRenderer viewer = m_MainFrame.getActiveImageExplorer();
            boolean explorerNeedsToLoadData = false; 
            // A full load is needed when there is no active explorer, it has no panel or no 5D
            // image, or the stack differs from the one last shown. The saved stack is then updated
            // so the next event compares against this one.
            if( viewer == null ||
                viewer.getImageExplorerPanel(null) == null ||
                viewer.getImageExplorerPanel(null).get5DImage() == null ||
                m_DrModel.getSavedImageStack() != m_DrModel.getDRImageStack()){
                explorerNeedsToLoadData = true;
            }
            m_DrModel.setSavedImageStack(m_DrModel.getDRImageStack());
            _updateByChannelRenderer(evt, explorerNeedsToLoadData);
            if (explorerNeedsToLoadData) {
                _updateCompositeRenderer(evt);
            } else {
                _handleFChange(evt);
            }
            
            // Only the two explore events open the image viewer: by-channel asks for
            // "ByChannelNoUpdate", plain explore asks for "Color". A double click updates indices
            // without opening it.
            if (evt.getEventID() == LclPlateIndexEvent.EID_EXPLORE_IMAGE_BY_CHANNEL) {
                EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.DISPLAY_IMAGE_VIEWER, "ByChannelNoUpdate", m_DrModel);
            } else if (evt.getEventID() == LclPlateIndexEvent.EID_EXPLORE_IMAGE) {
                EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.DISPLAY_IMAGE_VIEWER, "Color", m_DrModel);  
            }
            } finally {
                EventNotifier.notifyOthCursorDefaultListeners();
            }
            
        } else if (evt.getEventID() == LclPlateIndexEvent.EID_WELL_ZT_CHANGED) {
     
            _updateByChannelRenderer(evt, false);
            _handleZTChange(evt);
        } else if (evt.getEventID() == LclPlateIndexEvent.EID_WELL_SINGLE_CLICK) {
            // Open up the field viewer
            _handleSingleClick2(evt);
        } else if (evt.getEventID() == LclPlateIndexEvent.EID_WELL_MOUSE_MOVE) {
           
            // The tooltip is built from up to three parts. A field index below zero or a null well
            // value drops that part, and fields are shown one-based. For example, well B03, field
            // 0 and value "12.5" give "Well: B03; Field: 1<BR>12.5".
            if(evt.getScannedWellInfo() != null){
                String wellLabel = evt.getScannedWellInfo().getWellId();
                int fieldIndex = evt.getScannedWellInfo().getCurrentSelectedFieldIndex();

                String scannedWellValue = m_PlateOverviewRenderer.getFormattedWellValue(wellLabel, fieldIndex);
                
                ControlWellType controlWellType = evt.getScannedWellInfo().getControlWellType();
                
                String toolTipText = "";
                if((scannedWellValue != null) && fieldIndex >= 0) {
                    toolTipText = String.format("<HTML>Well: %s; Field: %d<BR>%s", wellLabel, fieldIndex + 1, scannedWellValue);
                } else if(scannedWellValue != null) {
                    toolTipText = String.format("<HTML>Well: %s<BR>%s", wellLabel, scannedWellValue);
                } else if(fieldIndex >= 0) {
                    toolTipText = String.format("<HTML>Well: %s; Field: %d", wellLabel, fieldIndex + 1);
                } else {
                   toolTipText = String.format("<HTML>Well: %s", wellLabel);
                }
                
                if (controlWellType != null) {
                    toolTipText = String.format("%s<BR>Control Well: %s", toolTipText, controlWellType.m_Name);
                }
                m_PlateOverviewRenderer.setToolTipText(toolTipText);                
            }
            else {
                m_PlateOverviewRenderer.setToolTipText(null);
            }
        }
        else if(evt.getEventID() == LclPlateIndexEvent.EID_WELLS_SELECTED_FOR_FUSING ||  
                evt.getEventID() == LclPlateIndexEvent.EID_WELLS_DESELECTED_FOR_FUSING) {

            // Selecting or deselecting wells for fusing sends an empty status message, clearing
            // the status line.
            EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "", "");
        }
        else if(evt.getEventID() == LclPlateIndexEvent.EID_SAVE_FUSED_IMAGE) {
            Debug.debug(" EID_SAVE_FUSED_IMAGE = " + m_DrModel.getDRImageStack().getFusedImageModel().getSelectedWells().size());
            
            // The fused image definition is written into the stack before fusing, so the toolbar
            // fuses using the wells just selected.
            m_DataReviewInternalFrameToolBar.getDefineFusedImagePanel().
                    updateImageStackWithFusedImageDefinition(m_DrModel.getDRImageStack());
            m_DataReviewInternalFrameToolBar.fuseIntoCompositeImage();
        }
        else if(evt.getEventID() == LclPlateIndexEvent.EID_EXPORT_HEATMAP_AS_CSV) {
            Debug.debug(" EID_EXPORT_HEATMAP_AS_CSV = " + m_DrModel.getDRImageStack().getFusedImageModel().getSelectedWells().size());
            
            m_DataReviewInternalFrameToolBar.exportHeatMapAsCsv();
         }
        else if(evt.getEventID() == LclPlateIndexEvent.EID_DISPLAY_TIME_SERIES_POINT_CHART) {
            String wellID = evt.getScannedWellInfo().getWellId();
            int fieldIndex = evt.getScannedWellInfo().getCurrentSelectedFieldIndex();
            
        }
    }
    

    @Override
    public void handleDisplayScalingEvent(DisplayScalingEvent evt) {
        if (evt.getEventType() == DisplayScalingEvent.DisplayScalingEventType.EVENT_SCALING_MIN_MAX_GAMMA_CHANGE || 
            evt.getEventType() == DisplayScalingEvent.DisplayScalingEventType.EVENT_NEW_SELECTED_CHANNEL ||
            evt.getEventType() == DisplayScalingEvent.DisplayScalingEventType.EVENT_COLORMAP_CHANGE) {

            double min = m_DisplayScalingModel.getDisplayMin(m_DisplayScalingModel.getSelectedChannel());
            double max = m_DisplayScalingModel.getDisplayMax(m_DisplayScalingModel.getSelectedChannel());

            if (m_DrModel.getMapType().equals("Thumbnails")) {
                // Thumbnails take integer bounds rounded by adding 0.5 and truncating. For
                // example, 99.6 becomes 100 and 1023.4 becomes 1023.
                m_PlateOverviewRenderer.rescaleThumbnails((int) (min + 0.5), (int) (max + 0.5));
            } 
            else {
                if (evt.getEventType() == DisplayScalingEvent.DisplayScalingEventType.EVENT_COLORMAP_CHANGE) {
                    // When a heat map's colormap changes, the cached thumbnail model copies it
                    // only while it still uses an "Auto Color HDR" map. A colormap picked for
                    // thumbnails themselves is left as it is.
                    DisplayScalingModel hdrModel = m_DisplayScalingModels.get("Thumbnails");
                    if ((hdrModel != null) && hdrModel.getColorMapModel().getName().startsWith("Auto Color HDR")) {
                        hdrModel.setColorMapModel(m_DisplayScalingModel.getColorMapModel());
                    }
                }
                m_PlateOverviewRenderer.rescaleHeatMap(min, max);
            }
        }
    }
    
    public DataReviewInternalFrameToolBar getDataReviewInternalFrameToolBar() {
        return m_DataReviewInternalFrameToolBar;
    }
    
    @Override
    public IDataReviewViewerModel getDataReviewModel() {
        return m_DrModel;
    }
    
    public void setDataReviewImageViewerInternalFrame(AcquisitionByChannelRenderer dataReviewImageViewerInternalFrame) {
       
    }
    
    public BoxerAppWindow getMainFrame() {
        return m_MainFrame;
    }
    
    public DataReviewPlateOverviewRenderer getPlateIndexPanel() {
        return m_PlateOverviewRenderer;
    }
    


    @Override
    public void transferObject(Object arg1, Object arg2) {
        
    }
    
 // Helper functions

    
    private void _updateByChannelRenderer(LclPlateIndexEvent evt, boolean openRenderer) {
        
            // Opens the image explorer only when asked, then regenerates thumbnails for the
            // event's field, time and Z on the model's current channel, but only in thumbnail
            // mode. A negative channel index is treated as channel 0.
            if(openRenderer) {
                m_MainFrame.displayDataReviewImageExplorer(null);
            }

            if(evt.getScannedWellInfo() != null) {
                String wellLabel = evt.getScannedWellInfo().getWellId();
                int F = evt.getScannedWellInfo().getCurrentSelectedFieldIndex();
                int Z;

                if(evt.getEventID() == 7)
                    F = evt.getScannedWellInfo().getCurrentSelectedFieldIndex(); //make  sure F is correct wehn we get called forom color

                int T = evt.getScannedWellInfo().getCurrentSelectedTimePoint();

                Z = evt.getScannedWellInfo().getCurrentSelectedZIndex();

                int C = m_DrModel.getDRChannelIndex();
                if(C < 0) C = 0;
                Debug.info("Toolbar WELL | F | Z | T | WV = " + wellLabel + " | " +  F + " | " + Z  + " | " + T + " | " + C);

                if(m_DrModel.isThumbnails()) {
                    Debug.debug("toggling for C|well|F|T|Z = " + C + "|" + wellLabel + "|" + F + "|" + T + "|" + Z);
                    m_DrModel.generateThumbnails(C, F, T, Z);
                }
            }     
    }       
 
    /**
     * Pushes the event's well and indices into the focused renderer of the top-level composite,
     * after giving the composite's model the current stack. Missing pieces only log a warning.
     */
    private void _updateCompositeRenderer(LclPlateIndexEvent evt){    
        ImageStack is = m_DrModel.getDRImageStack();
        if (is != null && evt.getScannedWellInfo() != null) {
            String wellID = evt.getScannedWellInfo().getWellId();
            int F = evt.getScannedWellInfo().getCurrentSelectedFieldIndex();
            int Z = evt.getScannedWellInfo().getCurrentSelectedZIndex();
            int T = evt.getScannedWellInfo().getCurrentSelectedTimePoint();

            DataReviewCompositeRenderer renderer = (DataReviewCompositeRenderer) ComponentRepository.getSharedInstance().get("DataReviewTopLevelPanel");
            if(renderer != null) {
                renderer.getDataReviewModel().setDRImageStack(is);
                ISingleRendererContainer activeImageExplorerInternalFrame = renderer.getFocusedRenderer();
                if(activeImageExplorerInternalFrame != null) {
                    IDataReviewViewerModel targetModel = 
                        activeImageExplorerInternalFrame.getDataReviewModel();
                    if(targetModel != null) {
                        // Only a model marked as the focus window is updated. Slaving is switched
                        // off for the index change and then restored to its earlier value.
                        if(targetModel.isFocusWindow()) {
                            boolean isSlaved = targetModel.isSlaved();
                            targetModel.setSlaved(false);
                            targetModel.setDRIWFZTIndices(is, wellID, F, Z, T);
                            // Setting the focus flag to false and back to true makes the model
                            // pass through a focus change after the new indices are in place.
                            targetModel.setFocusWindow(false);
                            targetModel.setFocusWindow(true);
                            targetModel.setSlaved(isSlaved);
                        }
                    }
                } else {
                    Debug.warn(this, "handle() - No focus window");
                }

            } 
            else {
                Debug.warn(this, "handle() - Incorrect target window type");
            }            
        } 
        else 
            Debug.warn(this, "handle() - Attempted to open image with a null image stack");
    }
    
    /**
     * Uses the model's current stack for the lookup and generation.
     */
    private String _generateThumbnailForGuid(String path, String guid){
        return _generateThumbnailForGuid(m_DrModel.getDRImageStack(), path, guid);
    }
    
    /**
     * Returns the thumbnail path stored in the stack's path table, or creates the thumbnail from
     * the TIFF at path and then returns the path the table holds afterwards. The result is null
     * when the image is not found, path is empty, or generation throws.
     */
    private String _generateThumbnailForGuid(ImageStack useIS, String path, String guid){
        
        String thumbnailPath = null;
        Image image = useIS.findImageByGuid(guid);
        if (image != null) {
            Debug.debug("Generating thumbnail for " + image.getFilename());
        }
        
        // get thumbnail path from PathTable
        String storedThumbnailPath = useIS.getThumbnailPathFromPathTable(guid, false);
        
        // An existing non-empty stored path short-circuits generation, so the TIFF is never opened
        // for a thumbnail that already exists.
        if (storedThumbnailPath != null && storedThumbnailPath.length() > 0){
            return storedThumbnailPath;
        }
        // else generate thumbnail
         
        FiveDImage fiveDImage = null;
        long start;
        long duration;
        long loadTime = 0;
        long analysisTime = 0;
        long saveTime = 0;

        if(image != null ){
        
        if(path != null && path.length() > 0){
            try {
                
                // wait up to about 11 seconds for the image file to appear
                File fileFromPathTable = new File(path);
                int count  = 0;
                // Polls once a second while the file is missing or empty. Each pass sleeps before
                // checking the counter, and the loop gives up once the counter passes 10, then
                // tries to read the file anyway.
                while(!fileFromPathTable.exists() || fileFromPathTable.length() == 0){
                    Thread.sleep(1000);
                     if(count > 10){
                         break;
                     }
                     count++;
                }
                                
                // Multi-file images are turned off before the decoder is set up on the path and
                // the metadata is read.
                fiveDImage = new TiffImage_RandomAccess();
                if (fiveDImage instanceof TiffImage) {
                    ((TiffImage) fiveDImage).setMultiFileImagesSupported(false);
                }
                fiveDImage.initializeDecoder(IDecoder.DECODER_TYPE.URI_DECODER, path);
                fiveDImage.readMetaData();
                // compute min/max/mean when the image does not carry tag 65400
                if(((TiffImage) fiveDImage).findTag(65400, ((TiffImage) fiveDImage).getTiffFrame(0 ,0 ,0).getIFDArray()) == null) {
                    start   = System.currentTimeMillis();
                    MinMaxMean minMaxMean = new MinMaxMean(1,1,1);
                    minMaxMean.computeMinMaxMeanValues(fiveDImage);
                    duration= System.currentTimeMillis() - start;
                    Debug.debug("\n"+"generateThumbnailForGuid :: minMaxMean compute time =  " + duration + " ms.");

                    fiveDImage.setChannelMinInten(0, minMaxMean.getChannelMin(0)); 
                    fiveDImage.setChannelMaxInten(0, minMaxMean.getChannelMax(0));
                    fiveDImage.setChannelMeanInten(0, minMaxMean.getChannelMean(0));
                }
                // Only channel 0 of the image is filled in. Its label comes from the protocol
                // entry for the image's wave index, and the thumbnail size comes from the
                // acquisition thumbnail resolution.
                fiveDImage.setChannelLabel(0, useIS.getProtocol().getChannelLabel(image.getWaveIndex()));
                Dimension thumbNailSize = PerformanceManager.getSharedInstance().getAcquisitionThumbnailResolution();
                ThumbnailUtils.generateThumbnail(thumbNailSize.width, thumbNailSize.height, fiveDImage, image.getPath(), image.getFilename(), guid,  true, useIS);
                thumbnailPath = useIS.getThumbnailPathFromPathTable(guid, false);
           
            } catch (Exception ex){
                Debug.warn("Exception creating a 5DImage from the " + ".tif from ImageStack", ex);
            } finally {

              // The image is closed whether generation succeeded or failed.
              if(fiveDImage != null){ 
                  fiveDImage.close();
              }
            }

       }       
    }
        return thumbnailPath;
    }

 /**
  * Used when the explorer already has data for this stack. It takes the active explorer or one
  * from the pool, and makes it the active one.
  */
 private void _handleFChange(LclPlateIndexEvent evt) {
        try {
            ImageStack is = m_DrModel.getDRImageStack();

            if (is != null && evt.getScannedWellInfo() != null) {

                // get the currently active image explorer window
                DataReviewCompositeRenderer activeImageExplorerInternalFrame =
                        m_MainFrame.getActiveImageExplorer();

                // if there is none, grab one from the pool.
                if (activeImageExplorerInternalFrame == null) {
                    activeImageExplorerInternalFrame =
                            m_MainFrame.getImageExplorerPoolManager().getImageExplorerInstance(m_MainFrame);
                    m_MainFrame.setActiveImageExplorer(activeImageExplorerInternalFrame);
                }

                String wellID = evt.getScannedWellInfo().getWellId();
                int F = evt.getScannedWellInfo().getCurrentSelectedFieldIndex();
                int Z = evt.getScannedWellInfo().getCurrentSelectedZIndex();
                int T = evt.getScannedWellInfo().getCurrentSelectedTimePoint();

                // if the image explorer window is not showing,
                // then cache the image for later when it is opened.
                if (!activeImageExplorerInternalFrame.isShowing()) {
                    // The cached data is applied once the explorer is opened.
                    DataReviewRendererUtils.saveExplorerData(activeImageExplorerInternalFrame,
                            wellID, F, Z, T, is);
                } else {

                    // A visible explorer is updated through the top-level composite's model, not
                    // the explorer instance picked above.
                    DataReviewCompositeRenderer renderer = (DataReviewCompositeRenderer) ComponentRepository.
                            getSharedInstance().
                            get("DataReviewTopLevelPanel");

                    if (renderer != null) {
                        renderer.getDataReviewModel().setDRIWFZTIndices(is, wellID, F, Z, T);
                    }

                }
            } else {
                Debug.warn(m_MainFrame, "handle() - Attempted to open image with a null image stack");
            }
        } catch (ImageExplorerNotAvailableException exception) {
            // Pool exhaustion is reported to the user in a dialog, and no indices are applied.
            JOptionPane.showMessageDialog(null, "All Image Explorer windows are in use...",
                    "Image Explorer not available", JOptionPane.INFORMATION_MESSAGE);
        } 
    }
 /**
  * Same explorer selection as _handleFChange, but a visible explorer is updated through its own
  * model. Any exception, including an exhausted pool, ends the method without a message.
  */
 private void _handleZTChange(LclPlateIndexEvent evt) {
     try {
            DataReviewCompositeRenderer activeImageExplorerInternalFrame =
                    m_MainFrame.getActiveImageExplorer();

            // if there is none, grab one from the pool.
            if (activeImageExplorerInternalFrame == null) {
                activeImageExplorerInternalFrame =
                        m_MainFrame.getImageExplorerPoolManager().getImageExplorerInstance(m_MainFrame);
                m_MainFrame.setActiveImageExplorer(activeImageExplorerInternalFrame);
            }

            String wellID = evt.getScannedWellInfo().getWellId();
            int F = evt.getScannedWellInfo().getCurrentSelectedFieldIndex();
            int Z = evt.getScannedWellInfo().getCurrentSelectedZIndex();
            int T = evt.getScannedWellInfo().getCurrentSelectedTimePoint();

          ImageStack imageStack = m_DrModel.getDRImageStack();

            if(!activeImageExplorerInternalFrame.isShowing()) {
              DataReviewRendererUtils.saveExplorerData(activeImageExplorerInternalFrame, wellID, F,Z,T,imageStack);
            } else {
                activeImageExplorerInternalFrame.getDataReviewModel(null)
                        .setDRIWFZTIndices(imageStack, wellID, F, Z, T);
            }
        } catch (Exception e) {
        }
 }
    /**
     * Fills the field-viewer popup with one thumbnail per field of the clicked well and shows it
     * beside the click. Field, time, Z and channel come from the model, not from the event.
     */
    private void _handleSingleClick2(LclPlateIndexEvent evt) {
        Debug.info("SINGLE CLICK in the MAIN FRAME opening Field Viewer Dialog.. ");
        ImageStack imageStack = m_DrModel.getDRImageStack();

        Point clickPoint = new Point(0, 0);

        if(m_PlateOverviewRenderer.isVisible()) {
            clickPoint = m_PlateOverviewRenderer._getClickedWellPosition(8);
            
            SwingUtilities.convertPointToScreen(clickPoint, m_PlateOverviewRenderer);
        }
         // Raises the popup by half its current height so it sits vertically centred on the click.
         // With the 250-pixel popup, y moves up by 125.
         clickPoint.y -= m_FieldViewerPopup.getHeight() / 2;
         
        m_FieldViewerPopup.setLocation(clickPoint);

        // Then set the ImagePanel fields
        ScannedWellInfo swiClone = (ScannedWellInfo) evt.getScannedWellInfo().clone();

        // The clone keeps the field viewer's changes to scanned-field flags from reaching the
        // event's own ScannedWellInfo.
        m_FieldViewerPanel.setScannedWellInfo(swiClone);
        Vector<WellInfo> wellInfoList = m_DrModel.getWellInfoList();

        m_FieldViewerPanel.setCurrentWellInfo(_findSelectedWellInfo(wellInfoList, swiClone.getWellId()));

        int F = m_DrModel.getDRFieldIndex();
        int T = m_DrModel.getDRTimeIndex();
        int Z = m_DrModel.getDRZIndex();
        int C = m_DrModel.getDRChannelIndex();
        if(C < 0)
            C = 0;

        int numFields = swiClone.getNumberOfFields();

        String[] fieldPanorImagePaths = new  String[numFields];
        String wellLabel = swiClone.getWellLabel();
        // Returns GUIDs for the well across numFields fields. Any null entry leaves that field's
        // path null, so the viewer shows no image for it.
        String[] guid = imageStack.findAllGuidByTZC(C, F, T, Z, wellLabel, numFields);
        if(guid != null && guid.length > 0) {
    
            for(int i = 0; i < guid.length; i++) {
                String currentGuid = guid[i];
                if(currentGuid != null){   
                    // A stored thumbnail is used first. Otherwise one is generated from the TIFF
                    // path, and if that path is also missing the field stays empty.
                    String thumbnailPath = imageStack.getThumbnailPathFromPathTable(currentGuid);
                    if(thumbnailPath != null && thumbnailPath.length() > 0){
                        fieldPanorImagePaths[i] = thumbnailPath;
                    }
                    else {  //there is not a thumbnail, check for .tif
                        String imagePathFromPathTable = imageStack.getImagePathFromPathTable(currentGuid);
                         if(imagePathFromPathTable != null && imagePathFromPathTable.length() > 0){

                             //generate thumbnail
                             thumbnailPath = _generateThumbnailForGuid(imagePathFromPathTable, currentGuid);

                             if(thumbnailPath != null && thumbnailPath.length() > 0){
                                fieldPanorImagePaths[i] =  thumbnailPath;
                             }
                         }
                         else {
                            Debug.info("image is not in the stack.. nothing to generate ... image and thumbnail missing");
                         }
                    }
                }
            }
            
        }
        else {
            Debug.info("Image is not in the stack");
        }
         
    // The array is sized by the field count, so a well with zero fields takes the warning branch
    // and the popup is not shown.
    if(fieldPanorImagePaths.length > 0) {
       ScannedWellInfo swi = m_FieldViewerPanel.getScannedWellInfo();
        if(swi != null) {
            int[] scannedFields = swi.getScannedFields();                    
            for(int i = 0 ; i < fieldPanorImagePaths.length ; i++) {
                if(fieldPanorImagePaths[i]!=null && fieldPanorImagePaths[i].length() > 0){
                    // Writes into the array returned by getScannedFields, setting 1 for each field
                    // that received a thumbnail path.
                    scannedFields[i] = 1;
                 }
            }
        } 
        m_FieldViewerPanel.setPanelInfo(fieldPanorImagePaths);
        m_FieldViewerPopup.setVisible(true);
      }
      else
      {
          Debug.warn("Could not set field index thumbnails, because none were available ...");
      }
        
    }
    
    /**
     * Swaps in the scaling model for the model's current map type and re-targets the listener and
     * the visuals panel. It keeps the selected channel and rescales the plate. For example,
     * channel 2 selected under "Thumbnails" stays channel 2 under a heat map type.
     */
    private void _handleMapTypeChange() {
        
        // remove old listeners
        int newChannel = 0;
        if(m_DisplayScalingModel != null) {
            m_DisplayScalingModel.removeDisplayScalingListener(this);
            // The old model's selected channel is read before the swap; with no previous model,
            // channel 0 is used.
            newChannel = m_DisplayScalingModel.getSelectedChannel();
        }
        
        // get the new model
        m_DisplayScalingModel = _getHeatMapDisplayScalingModel();
        
        // preserve the currently selected channel
        m_DisplayScalingModel.setSelectedChannel(newChannel);
        
        // add listeners to the new model
        m_DisplayScalingModel.addDisplayScalingListener(this);
        
        // forward new model to panel
        if(m_VisualsPanel != null)
            m_VisualsPanel.setDisplayScalingModel(m_DisplayScalingModel);
        
        // enable/disable the visuals control
        _setVisualsButtonState();
        
        // apply to renderer
        double min = m_DisplayScalingModel.getDisplayMin(m_DisplayScalingModel.getSelectedChannel()); 
        double max = m_DisplayScalingModel.getDisplayMax(m_DisplayScalingModel.getSelectedChannel()); 
        // Thumbnails take rounded integer bounds, while every other map type gets the double range
        // as a heat map.
        if(m_DrModel.getMapType().equals("Thumbnails")) 
            m_PlateOverviewRenderer.rescaleThumbnails((int)(min +.5), (int)(max+.5));
        else
            m_PlateOverviewRenderer.rescaleHeatMap(min, max);
        
    }
    
    /**
     * Returns the first entry whose well ID equals wellId, or null for a null or empty list or no
     * match.
     */
    private WellInfo _findSelectedWellInfo(Vector<WellInfo> wellInfoList, String wellId) {
        WellInfo wellInfo = null;
        if((wellInfoList != null) && (wellInfoList.size() > 0)) {
            for(int i = 0; i < wellInfoList.size(); i++) {
                WellInfo wi = wellInfoList.elementAt(i);
                if(wi.getWellID().equals(wellId)) {
                    wellInfo = wi;
                    break;
                }
            }
        }

        return wellInfo;       
    }
    
  
     /**
     * Lazily creates one display scaling model per map type.
     * CAUTION: overrides colormapModel
     */
    private DisplayScalingModel _getHeatMapDisplayScalingModel() {

        String mapType = m_DrModel.getMapType(); 
        // A model is built only once per map type until the cache is cleared, so later range or
        // colormap changes stay with that type.
        if(!m_DisplayScalingModels.containsKey(mapType)) {

            DisplayScalingModel model = new DisplayScalingModel("DataReviewOverview_" + mapType);
            // The channel chosen here is overwritten by _handleMapTypeChange, which restores the
            // previously selected channel.
            model.setSelectedChannel(m_DrModel.getDRChannelIndex());
            
            for(int ch = 0; ch < m_DrModel.getDRNumberOfChannels(); ch++) {
                // Each channel's display range and slider range both start at that channel's
                // data-set minimum and maximum, narrowed to float.
                MutablePair<Double,Double> min_max = ((DataReviewOverviewModel) m_DrModel).getDataSetRange(ch);
                m_PlateOverviewRenderer.rescaleHeatMap(null, null);
                model.setDisplayMinMax(ch, min_max.left.floatValue(), min_max.right.floatValue());
                model.setUIMinMax(ch, min_max.left.floatValue(), min_max.right.floatValue());
            }

            // default color map is Auto Color HDR
            model.setColorMapModel(ColorMapManager.getSharedInstance().getColorMap("Auto Color HDR", m_DrModel.getDRChannel()));

            // The new model is stored before it is returned, so repeated calls for the same map
            // type give the same instance.
            m_DisplayScalingModels.put(mapType, model);
        }
        return m_DisplayScalingModels.get(mapType);
    }
    
    private void _setVisualsButtonState() {
        String mapType = m_DrModel.getMapType();
        HeatMapConfigEntry configEntry = HeatMapConfigList.getInfo(mapType);
        if(m_VisualsButton != null) {
            // Enabled for "Thumbnails" or for a heat map whose config type is "Spectrum". A map
            // type with no config entry is disabled unless it is "Thumbnails".
            m_VisualsButton.setEnabled(mapType.equals("Thumbnails") || (configEntry != null && configEntry.getType().equals("Spectrum")));
        }
    }

}
