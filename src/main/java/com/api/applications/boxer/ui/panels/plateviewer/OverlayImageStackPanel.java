/*
 * Swing panel for the plate viewer that lets the user open an existing image stack and overlay its
 * thumbnails on the plate view, picking channel, time point and Z section and adjusting contrast.
 * The panel owns two models, one for data review and one for display scaling; the selector
 * widgets, the contrast panel and the plate viewer all share them. Opening a stack loads it into
 * the data review model and resets contrast. Changes in either model reach the panel through its
 * listener methods, which regenerate or re-cache thumbnails and ask the host panel to rebuild and
 * redraw its preview.
 */
package com.api.applications.boxer.ui.panels.plateviewer;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.ui.actions.LoadImageStackAction;
import com.api.applications.boxer.ui.components.WavelengthDisplayComboBox;
import com.api.applications.boxer.ui.components.datareview.DRTimePointSpinner;
import com.api.applications.boxer.ui.components.datareview.DRZSpinner;
import com.api.applications.boxer.ui.components.userdefined.ActionButton;
import com.api.applications.boxer.ui.datareview.models.DataReviewOverviewModel;
import com.api.applications.boxer.ui.datareview.models.IDataReviewOverviewModel;
import com.api.applications.boxer.ui.datareview.renderers.ThumbnailMasterCache;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIActionButton;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.applications.boxer.ui.panels.ThumbnailDisplayScalingPanel;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.util.SimpleImageIcon;
import com.api.iwl.util.GuiUtil;
import com.api.tools.displayscaling.DisplayScalingEvent;
import com.api.tools.displayscaling.DisplayScalingListener;
import com.api.tools.displayscaling.DisplayScalingModel;
import com.api.ui.dialogs.ProgressBarDialog;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.ArrayUtils;

class OverlayImageStackPanel
    extends JPanel
    implements ActionListener, PropertyChangeListener, DisplayScalingListener {
    
    /**
     * Required because the class extends JPanel, which is Serializable.
     */
    private static final long serialVersionUID = 1L;

    /** Data review model holding the settings for this tab
     *   of the plate viewer.
     */   
    private DataReviewOverviewModel m_DrModel = new DataReviewOverviewModel();
       
    /** Drop-down menu component for specifying the wavelength to display. */
    private WavelengthDisplayComboBox m_WavelengthComboBox;

    /** Spinner component for specifying the time point to display. */
    private DRTimePointSpinner m_TimePointSpinner;

    /** Spinner component for specifying the Z sections (focal planes) to display. */
    private DRZSpinner m_ZSectionSpinner;

    /** The host PlateViewerPanel. */
    private PlateViewerPanel m_PlateViewerPanel;
    
    /**
     * Read-only field that shows the file name of the opened stack; while it is empty, the
     * checkbox handler keeps the selection controls disabled.
     */
    private JTextField       m_ImageStackTextField;
    private JLabel           m_ZSectionLabel;
    private JLabel           m_TimePointLabel;
    private JLabel           m_WavelengthLabel;    
    /**
     * Display scaling model keyed "ImageStackOverlayRenderer"; its selected channel is -1 while
     * the overlay checkbox is off and the data review channel index otherwise.
     */
    private DisplayScalingModel m_DsModel;
    private ThumbnailDisplayScalingPanel   m_ContrastSliderPanel;
    private JCheckBox                      m_OverlayThumbnailCheckBox;
    /**
     * Open-stack button; only the checkbox toggles it, so it stays usable even before any stack is
     * loaded.
     */
    private ActionButton                   m_OpenButton;

    
    public OverlayImageStackPanel(
    	final BoxerAppWindow parent_,
    	final PlateViewerPanel plateViewerPanel_) {
    	
        // Both listeners are registered before any widget is built, so every later model change is
        // routed to propertyChange and handleDisplayScalingEvent.
        m_DrModel.addPropertyChangeListener(this);
        m_DsModel = new DisplayScalingModel("ImageStackOverlayRenderer");
        m_DsModel.addDisplayScalingListener(this);
        m_DsModel.setSelectedChannel(0);
        
        m_PlateViewerPanel = plateViewerPanel_;
        
        setBorder(GuiUtil.etchedBorder);
        setLayout(new BorderLayout());
        Font currentFont = IUIResources.getStandardFont(IUIResources.StandardFont.BOLD_P2); 
        
        JPanel gridPanel = new JPanel();
        gridPanel.setLayout(new GridBagLayout());
        gridPanel.setBorder(BorderFactory.createTitledBorder("Image Stack Thumbnail Overlay"));
        // Grid rows from top to bottom: message, checkbox, stack file row, channel/time/Z row,
        // contrast panel; seven columns wide, so full-width items span 7.
        int row = 0;
        
        JEditorPane mainMessage = new JEditorPane();
        mainMessage.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(), BorderFactory
                .createEmptyBorder(10, 10, 10, 5)));
        mainMessage.setEditable(false);
        mainMessage.setContentType("text/html");
        mainMessage.setText("<html><body><b><font size=\"4\" color=\"#660099\" face=\"Verdana\">" + "<i>"
                + "You may overlay the thumbnails from an existing image stack on the plate view."
                + "<BR>" + "Select the image stack and adjust the parameters to display the desired thumbnails.");

        gridPanel.add(mainMessage,
            new GridBagConstraints(0, row, 7, 1, 1.0, 0.0 ,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, 
            new Insets(5, 5, 25, 5), 0, 0));
        
        row++;

        m_OverlayThumbnailCheckBox = new JCheckBox("Overlay image stack thumbnails");
        // Starts checked, matching the open button being enabled at the end of construction.
        m_OverlayThumbnailCheckBox.setSelected(true);
        m_OverlayThumbnailCheckBox.addActionListener(this);

        gridPanel.add(m_OverlayThumbnailCheckBox,
            new GridBagConstraints(0, row, 7, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, 
            new Insets(5, 1, 10, 1), 0, 0));

        row++;
        
        JLabel imageStackLabel= new JLabel("<HTML>Image Stack:" , SwingConstants.RIGHT);
        imageStackLabel.setFont(currentFont);
        gridPanel.add(imageStackLabel,
            new GridBagConstraints(0, row, 1, 1, 1.0, 0.0 ,
            GridBagConstraints.EAST, GridBagConstraints.BOTH, 
            new Insets(1, 1, 8, 1), 0, 0));


        m_ImageStackTextField = new JTextField();
        m_ImageStackTextField.setEditable(false);
        gridPanel.add(m_ImageStackTextField,
            new GridBagConstraints(1, row, 5, 1, 5.0, 0.0 ,
            GridBagConstraints.EAST, GridBagConstraints.BOTH, 
            new Insets(1, 1, 8, 1), 0, 0));

        // Column 6 is the last of the seven; the text field before it spans columns 1 to 5.
        m_OpenButton = new IUIActionButton( SimpleImageIcon.loadImageIcon("/images/open20.png"));
        gridPanel.add(m_OpenButton,
            new GridBagConstraints(6, row, 1, 1, 0.1, 0.0 ,
            GridBagConstraints.EAST, GridBagConstraints.BOTH, 
            new Insets(1, 1, 8, 1), 0, 0));
        m_OpenButton.addActionListener(this);
        
        
        row++;
        int col = 0;

        m_WavelengthLabel = new JLabel("Channel: ", SwingConstants.RIGHT);
        m_WavelengthLabel.setFont(currentFont);
        gridPanel.add(m_WavelengthLabel,
            new GridBagConstraints(col++, row, 1, 1, 1.0, 0.0 ,
            GridBagConstraints.EAST, GridBagConstraints.BOTH, 
            new Insets(1, 1, 1, 1), 0, 0));
             
        m_WavelengthComboBox = new WavelengthDisplayComboBox(m_DrModel);
        gridPanel.add(m_WavelengthComboBox,
            new GridBagConstraints(col++, row, 1, 1, 1.0, 0.0 ,
            GridBagConstraints.EAST, GridBagConstraints.BOTH, 
            new Insets(1, 1, 1, 1), 0, 0));
        
        m_TimePointLabel = new JLabel("Time: ", SwingConstants.RIGHT);
        m_TimePointLabel.setFont(currentFont);
        gridPanel.add(m_TimePointLabel,
            new GridBagConstraints(col++, row, 1, 1, 1.0, 0.0 ,
            GridBagConstraints.EAST, GridBagConstraints.BOTH, 
            new Insets(1, 1, 1, 1), 0, 0));
        // Placeholder range for the time spinner; propertyChange resets its value to 1 and its
        // maximum to the stack's time point count.
        BoxerSpinnerNumberModel spinnerModel = new BoxerSpinnerNumberModel(1, 1, 3, 1);
        m_TimePointSpinner = new DRTimePointSpinner(spinnerModel, m_DrModel);
        gridPanel.add(m_TimePointSpinner,
            new GridBagConstraints(col++, row, 1, 1, 1.0, 0.0 ,
            GridBagConstraints.EAST, GridBagConstraints.BOTH, 
            new Insets(1, 1, 1, 1), 0, 0));

        
        m_ZSectionLabel = new JLabel("   Z: ", SwingConstants.RIGHT);
        m_ZSectionLabel.setFont(currentFont);
        gridPanel.add(m_ZSectionLabel,
            new GridBagConstraints(col++, row, 1, 1, 1.0, 0.0 ,
            GridBagConstraints.EAST, GridBagConstraints.BOTH, 
            new Insets(1, 1, 1, 1), 0, 0));
        // Placeholder range for the Z spinner, replaced in propertyChange by the stack's Z section
        // count.
        spinnerModel = new BoxerSpinnerNumberModel(1, 1, 100, 1);
        m_ZSectionSpinner = new DRZSpinner(spinnerModel, m_DrModel);
        gridPanel.add(m_ZSectionSpinner,
            new GridBagConstraints(col++, row, 1, 1, 1.0, 0.0 ,
            GridBagConstraints.EAST, GridBagConstraints.BOTH, 
            new Insets(1, 1, 1, 1), 0, 0));
        
        row++;
        col = 0;
        
        m_ContrastSliderPanel = new ThumbnailDisplayScalingPanel(
            m_DrModel,
            m_DsModel  );
                 
        gridPanel.add(m_ContrastSliderPanel,
            new GridBagConstraints(col++, row, 7, 1, 1.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.BOTH, 
            new Insets(20, 1, 1, 1), 0, 0));
    
        m_OpenButton.setEnabled(true);
        // With no stack loaded, every selector and the contrast panel start disabled; only the
        // open button is usable.
        this._setEnabled(false);

        this.add(gridPanel, BorderLayout.CENTER);    
    }

    
    /**
     * Handles the overlay checkbox and the open button, the only two components that register this
     * panel as an action listener.
     */
    public void actionPerformed(ActionEvent evt_) {
        if  (evt_.getSource() == m_OverlayThumbnailCheckBox) {
            
            final boolean isSelected = m_OverlayThumbnailCheckBox.isSelected();
            m_OpenButton.setEnabled(isSelected);
            // Unchecking sets the selected channel to -1 so the overlay channel is deselected;
            // checking restores the data review channel index.
            m_DsModel.setSelectedChannel(isSelected ? m_DrModel.getDRChannelIndex() : -1);
            final String path = m_ImageStackTextField.getText().trim(); 
            // Controls are re-enabled only if the overlay is on and a stack name is shown; before
            // the first load the field is empty, so checking the box leaves them disabled.
            _setEnabled(isSelected && path != null && ! path.isEmpty());
            m_PlateViewerPanel.rebuildPreviewThumbnailsAndRedrawImage(false);
            
        } else if (evt_.getSource() == m_OpenButton) {
            
            // Hands the shared models to the host panel before the load dialog runs, so this
            // happens even if the user cancels.
            m_PlateViewerPanel.addImageStackThumbnails(m_DrModel, m_DsModel);
            
            // Modal: the call blocks until the load dialog closes, and a return of 0 is the only
            // case that goes on to read the opened stack.
            int retval = LoadImageStackAction.exec(true /* Modal */);
            
            if (retval == 0) {
                
                final ImageStack is = ImageStackConfig.getOpenedImageStack();
                if (is == null) {
                    return; // no image stack was opened
                }
                
            	// Short-circuit order means the confirmation dialog appears only when an overlay
            	// renderer exists and already holds thumbnails; answering Yes (option 0) clears
            	// the app window, answering No keeps the current thumbnails in front of the stack
            	// ones.
            	if (m_PlateViewerPanel.getPreviewImageOverlayRenderer() != null 
            			&& (m_PlateViewerPanel.getPreviewImageOverlayRenderer().getNumberOfThumbnails() > 0 
            			&& JOptionPane.showConfirmDialog(this, "<HTML>The image stack thumbnails will be placed behind the thumbnails from the current acquisition session.<BR><BR>Clear the current acquisition session thumbnails?", "Clear existing thumbnails?", JOptionPane.YES_NO_OPTION) == 0 )) {                   		
                    BoxerAppWindow.getSharedInstance().clear(true);
            	}
                
                // Path tables are refreshed before the stack's indices are copied into the data
                // review model, which later looks up GUIDs in this stack.
                is.updateImagePathTables();
                m_ImageStackTextField.setText(is.getFile().getName());
                
                //initialize the dr model from the opened image stack
                
                final IDataReviewOverviewModel model = new DataReviewOverviewModel();
                // A fresh model is set up at numeric indices 0 and the first protocol wavelength,
                // then copied into the shared model, so every stack opens at the first time point,
                // Z section and channel.
                model.setDRIWFZTIndices(is, "", 0, 0, 0);
                final Wavelength wv = is.getProtocol().getWavelengths().get(0);
                model.setDRChannelIndex(0, wv.wavelengthPairAsStrings());
                
                m_DrModel.setDRModel(model);
                m_DrModel.updateWellInfoList();
                // the thumbnails are 8 bit grey images: the contrast runs over their levels
                for (int ch = 0; ch < m_DrModel.getDRNumberOfChannels(); ch++) {
                    m_DsModel.setDisplayMinMax(ch, 0, 255, false);
                    m_DsModel.setUIMinMax(ch, 0, 255);
                }
       
                // Indices are read back from the shared model after the copy rather than assumed
                // to be zero.
                final int t = m_DrModel.getDRTimeIndex();
                final int z = m_DrModel.getDRZIndex();
                final int c = m_DrModel.getDRChannelIndex();
                
                // Redraw is false here because the host rebuild is requested explicitly two lines
                // below.
                _updateThumbnailInfo(t, z, c, false);
                
                _setEnabled(true);                
                m_PlateViewerPanel.rebuildPreviewThumbnailsAndRedrawImage(false);
            
            }
            
        } 
    }

    /**
     * Only min/max/gamma, selected-channel and colormap events trigger a host rebuild; other
     * display scaling event types are ignored.
     */
    public void handleDisplayScalingEvent(DisplayScalingEvent event_) {
        if (m_PlateViewerPanel != null &&
                (event_.getEventType() == DisplayScalingEvent.DisplayScalingEventType.EVENT_SCALING_MIN_MAX_GAMMA_CHANGE ||
                event_.getEventType() == DisplayScalingEvent.DisplayScalingEventType.EVENT_NEW_SELECTED_CHANNEL ||
                event_.getEventType() == DisplayScalingEvent.DisplayScalingEventType.EVENT_COLORMAP_CHANGE)) {
            m_PlateViewerPanel.rebuildPreviewThumbnailsAndRedrawImage(false);
        }
    }

    
    
    /**
     * Reacts to data review model properties in two groups: structural changes reset the spinners,
     * and time, Z or wavelength changes regenerate thumbnails.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        
        if (evt.getPropertyName().equals("DataReview.iwfctz_change") || 
                evt.getPropertyName().equals("DataReview.image_stack_change")) {
            
            // The time spinner is enabled by the active time point count, while its maximum comes
            // from the total time point count.
            int numValidTimePoints = m_DrModel.getDRNumberOfActiveTimePoints();
            
            // Time selection spinner:
            boolean enable = (numValidTimePoints > 1);
            m_TimePointSpinner.setEnabled(enable);
            m_TimePointLabel.setEnabled(enable);

            int numVisibleTimePoints = m_DrModel.getDRNumberOfTimePoints();

            // Clamped to at least 1 so the spinner maximum never drops below the value 1 set on
            // the next line, even for a stack reporting zero time points.
            numVisibleTimePoints = Math.max(numVisibleTimePoints, 1);
            ((BoxerSpinnerNumberModel) m_TimePointSpinner.getModel()).setValue(Integer.valueOf(1));
            ((BoxerSpinnerNumberModel) m_TimePointSpinner.getModel()).setMaximum(numVisibleTimePoints);

            // Z selection spinner:
            enable = (m_DrModel.getDRNumberOfZSections() > 1);
            m_ZSectionSpinner.setEnabled(enable);
            m_ZSectionLabel.setEnabled(enable);

            int numZSections = m_DrModel.getDRNumberOfZSections();

            // Same clamp as for time: a count of 0 still yields maximum 1.
            numZSections = Math.max(numZSections, 1);
            ((BoxerSpinnerNumberModel) m_ZSectionSpinner.getModel()).setValue(Integer.valueOf(1));
            ((BoxerSpinnerNumberModel) m_ZSectionSpinner.getModel()).setMaximum(numZSections);

            // Update wavelength:

            m_DsModel.setSelectedChannel(m_DrModel.getDRChannelIndex());

            _updateThumbnailInfo(m_DrModel.getDRTimeIndex(), m_DrModel.getDRZIndex(), m_DrModel.getDRChannelIndex(), true);
        
        } else if (evt.getPropertyName().equals("DataReview.t_change")
            || evt.getPropertyName().equals("DataReview.z_change")
            || evt.getPropertyName().equals("DataReview.wv_change")) {
            
            m_DsModel.setSelectedChannel(m_DrModel.getDRChannelIndex());

            final int t = m_DrModel.getDRTimeIndex();
            final int z = m_DrModel.getDRZIndex();
            final int c = m_DrModel.getDRChannelIndex();
            
            // Other listeners get a wait cursor before the field loop; the finally block sets it
            // back even if thumbnail generation throws.
            EventNotifier.notifyOthCursorWaitListeners();
            
            final ProgressBarDialog pbDialog = new ProgressBarDialog(BoxerAppWindow.getSharedInstance(), "Generating Thumbnails",
                "Please wait. This may take a few moments.", false, true);
            try {

                // Collects GUIDs for the current time, Z and channel across every field of the
                // stack, concatenated field by field.
                String[] guids = new String[0];
                for (int f = 0; f < m_DrModel.getDRNumberOfFields(); f++) {
                    
                    guids = ArrayUtils.addAll(guids, m_DrModel.getDRImageStack().findAllGuidsForFTZC(f, t, z, c));
                    
                }
                
                // The progress dialog is shown only for more than 10 GUIDs; for example 4 fields
                // with 3 GUIDs each give 12 and show it, while 2 fields with 5 GUIDs each give 10
                // and do not.
                if (guids.length > 10) {
                    pbDialog.display(true);
                }

                m_DrModel.generateThumbnails(guids, c, 0, t, z, pbDialog);

            } finally {
                EventNotifier.notifyOthCursorDefaultListeners();
                pbDialog.setDone();
                pbDialog.display(false);
            }
            
            // Runs after the finally block, so the cache is updated only when generation completed
            // without an exception.
            _updateThumbnailInfo(t, z, c, true);           
        }

    }

    /**
     * Refreshes the thumbnail master cache for the given time, Z and channel under a wait cursor,
     * and optionally asks the host to rebuild; the cursor is not restored if the cache update
     * throws.
     */
    private void _updateThumbnailInfo(int t, int z, int c, boolean redraw) {
        
        EventNotifier.notifyOthCursorWaitListeners();
        this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        ThumbnailMasterCache.updateThumbnailInfo(m_DrModel, t, z, c);
        if (redraw) {
            m_PlateViewerPanel.rebuildPreviewThumbnailsAndRedrawImage(false);
        }
        EventNotifier.notifyOthCursorDefaultListeners();
        this.setCursor(null);
    }
    
    /**
     * Applies one enable flag to every selector, but the time and Z spinners and their labels also
     * need more than one time point or Z section; for example a stack with one Z section keeps the
     * Z spinner off even when enabled is true.
     */
    private void _setEnabled(boolean enabled) {
        
        final boolean isMultiTime = (m_DrModel.getDRNumberOfActiveTimePoints() > 1);
        final boolean isMultiZ = (m_DrModel.getDRNumberOfZSections() > 1);

        m_ZSectionSpinner.setEnabled(enabled && isMultiZ);
        m_ZSectionLabel.setEnabled(enabled && isMultiZ);
        m_TimePointSpinner.setEnabled(enabled && isMultiTime);
        m_TimePointLabel.setEnabled(enabled && isMultiTime);
        m_WavelengthComboBox.setEnabled(enabled);
        m_WavelengthLabel.setEnabled(enabled);
        m_ContrastSliderPanel.setEnabled(enabled);  
    }
    
}
