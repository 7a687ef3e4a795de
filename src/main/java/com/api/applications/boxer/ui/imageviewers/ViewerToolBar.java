package com.api.applications.boxer.ui.imageviewers;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.events.OthMainFrameRequestListener;
import com.api.applications.boxer.ui.actions.ImageInspectAction;
import com.api.applications.boxer.ui.actions.ImageLineChartAction;
import com.api.applications.boxer.ui.actions.ImageMeasureAction;
import com.api.applications.boxer.ui.actions.ImagePrintAction;
import com.api.applications.boxer.ui.actions.ImagePropertiesAction;
import com.api.applications.boxer.ui.actions.ImageSaveAsAction;
import com.api.applications.boxer.ui.actions.ImageSnapshotAction;
import com.api.applications.boxer.ui.actions.ImageToggleAnnotationAction;
import com.api.applications.boxer.ui.actions.ImageToggleCrosshairAction;
import com.api.applications.boxer.ui.actions.ImageToggleRoiToolAction;
import com.api.applications.boxer.ui.actions.ImageToggleRulerAction;
import com.api.applications.boxer.ui.actions.ImageVisualsAction;
import com.api.applications.boxer.ui.actions.ImageZoomAction;
import com.api.applications.boxer.ui.actions.ImageZoomToFitAction;
import com.api.applications.boxer.ui.components.datareview.DRFieldSpinner;
import com.api.applications.boxer.ui.components.datareview.DRTimePointSpinner;
import com.api.applications.boxer.ui.components.datareview.DRWellListComboBox;
import com.api.applications.boxer.ui.components.datareview.DRZSpinner;
import com.api.applications.boxer.ui.components.userdefined.ActionButton;
import com.api.applications.boxer.ui.components.userdefined.DropDownButton;
import com.api.applications.boxer.ui.components.userdefined.ToggleActionButton;
import com.api.applications.boxer.ui.datareview.models.IDataReviewOverviewModel;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.renderers.IImageRendererProvider;
import com.api.applications.boxer.ui.datareview.renderers.IMultipleRendererContainer;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.ToolDialogManager;
import com.api.applications.boxer.ui.lookandfeel.IUIActionButton;
import com.api.applications.boxer.ui.lookandfeel.IUIToggleActionButton;
import com.api.applications.boxer.ui.panels.ColorImageWavelengthColorMapSetupPanel;
import com.api.applications.boxer.ui.panels.DisplayScalingToolbarPanel;
import com.api.applications.boxer.ui.panels.utils.WrappingToolBarLayout;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.util.SimpleImageIcon;
import com.api.image.FiveDImage;
import com.api.iwl.util.GuiUtil;
import com.api.tools.roi.ImageRoiEvent;
import com.api.tools.roi.ImageRoiTool;
import com.api.tools.roi.ImageRoiToolListener;
import com.api.ui.UIUtility;
import com.api.ui.components.ImageCanvas;
import com.api.ui.components.LineSeparator;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * User interface implementation of a tool bar that can contain tools for image
 * navigation, measurements, contrast adjustment, line chart display, and
 * scaling.
 */
public class ViewerToolBar extends JToolBar implements PropertyChangeListener, OthMainFrameRequestListener {

    /**
     * The property name change event that is fired when the status of the
     * viewer changes.
     */
    public static String STATUS_CHANGED_PROPERTY = "ViewerToolBar.StatusChanged";
    /* Button and Toggle icons */
    private static ImageIcon s_AnnotationOffIcon;
    private static ImageIcon s_AnnotationOnIcon;
    /* Button Tooltips */
    protected static final String s_ZoomToRoiString = "Zoom In to Selection. Use the mouse to draw a box around the "
            + "region-of-interest while pressing the left mouse.";
    protected static final String s_ZoomOutString = "Zoom Out";
    protected static final String s_ZoomInString = "Zoom In";
    /**
     * Returns a localizable String describing the print action
     */
    protected static final String s_PrintString = "Print...";
    /**
     * Returns a localizable String describing the data inspection action
     */
    protected static final String s_DataInspectionString = "Investigate pixel intensities...";
    /**
     * Returns the localizable String describing the show properties action
     */
    protected static final String s_PropertiesString = "Show image properties...";
    /**
     * Returns a localizable String describing the 'measure distances' action
     */
    protected static final String s_MeasureString = "Measure distances between objects within the image...";
    /**
     * Returns the localizable String describing the line chart action
     */
    protected static final String s_LineChartString = "Graph pixel intensity profiles...";
    /**
     * Returns the localizable String describing the visual adjustment action
     */
    protected static final String s_VisualsString = "Adjust display contrast settings...";
    /**
     * Returns the localizable String describing the scale bar action
     */
    protected static final String s_ScaleBarString = "Toggle scale bar display";
    /**
     * Returns the localizable String describing the annotation (text) overlay
     * action
     */
    protected static final String s_AnnotationString = "Annotation display";
    /**
     * Returns the localizable String describing the crosshair action
     */
    protected static final String s_CrosshairString = "Toggle crosshair display";
    /**
     * Returns a localizable String describing the home action
     */
    protected static final String s_HomeString = "Reset image zoom and recenter";
    /**
     * Returns a localizable String describing the save as JPEG button
     */
    protected static final String s_SaveAsJpgString = "Save the currently displayed image in JPEG format...";
    /* Button Icons */
    protected static final ImageIcon s_ZoomToROIOffIcon = SimpleImageIcon.loadImageIcon("/images/zoom_selection20.png");
    protected static final ImageIcon s_ZoomToROIOnIcon = SimpleImageIcon.loadImageIcon("/images/zoom_selection_on20.png");
    protected static final ImageIcon s_ZoomInIcon = SimpleImageIcon.loadImageIcon("/images/zoom_in20.png");
    protected static final ImageIcon s_ZoomOutIcon = SimpleImageIcon.loadImageIcon("/images/zoom_out20.png");
    protected static final ImageIcon s_HomeIcon = SimpleImageIcon.loadImageIcon("/images/home20.png");
    protected static final ImageIcon m_VisualsIcon = SimpleImageIcon.loadImageIcon("/images/visuals20.png");
    protected static final ImageIcon s_ScaleBarOffIcon = SimpleImageIcon.loadImageIcon("/images/ruler20.png");
    protected static final ImageIcon s_ScaleBarOnIcon = SimpleImageIcon.loadImageIcon("/images/ruler_on20.png");
    protected static final ImageIcon s_CameraIcon = SimpleImageIcon.loadImageIcon("/images/digitize20.png");
    protected static final ImageIcon s_MeasureIcon = SimpleImageIcon.loadImageIcon("/images/measure_distances20.png");
    protected static final ImageIcon s_LineChartIcon = SimpleImageIcon.loadImageIcon("/images/line_chart20.png");
    protected static final ImageIcon s_DataInspectionIcon = SimpleImageIcon.loadImageIcon("/images/point_values20.png");
    protected static final ImageIcon s_PrintIcon = SimpleImageIcon.loadImageIcon("/images/print20.png");
    protected static final ImageIcon s_SaveAsIcon = SimpleImageIcon.loadImageIcon("/images/save_as20.png");
    protected static final ImageIcon s_PropertiesIcon = SimpleImageIcon.loadImageIcon("/images/properties20.png");
    protected static final ImageIcon s_AutoContrastOnIcon = SimpleImageIcon.loadImageIcon("/images/auto_contrast_on.png");
    protected static final ImageIcon s_AutoContrastOffIcon = SimpleImageIcon.loadImageIcon("/images/auto_contrast_off.png");
    protected static final ImageIcon s_CrossHairOnIcon = SimpleImageIcon.loadImageIcon("/images/crosshair_on.png");
    protected static final ImageIcon s_CrossHairOffIcon = SimpleImageIcon.loadImageIcon("/images/crosshair_off.png");

    /* Image buttons */
    protected ActionButton m_ZoomInRoiButton;
    protected ActionButton m_ZoomInButton;
    protected ActionButton m_ZoomOutButton;
    protected ActionButton m_HomeButton;
    private ActionButton m_VisualsButton;
    private ToggleActionButton m_ScaleBarButton;
    private ToggleActionButton m_CrosshairButton;
    private ActionButton m_CameraButton;
    private ActionButton m_MeasureButton;
    private ActionButton m_PrintButton;
    private ActionButton m_SaveAsButton;
    protected ActionButton m_PropertiesButton;
    private ActionButton m_DataInspectionButton;
    /* Wavelength chooser popup */
    private JDialog m_WavelengthChooserPopup;
    protected final Frame m_Parent;
    protected final BoxerAppWindow m_MainFrame;
    /* Rendering panel */
    protected IMultipleRendererContainer m_Container;
    /* Viewer panel */
    protected IViewerImagePanelProvider m_PanelProvider;
    /* Action listeners */
    private ImageVisualsAction m_VisualsAction;
    private ImageToggleRoiToolAction m_RoiToolAction;
    private ImageInspectAction m_DataInspectionAction;
    private ImageMeasureAction m_MeasureAction;
    private AbstractButton m_AnnotationButton;
    private IUIActionButton m_LineChartButton;
    private ImageLineChartAction m_LineChartAction;

    static {
        // Both annotation icons are loaded from the same file and then share one scaled image, so
        // the on and off states look the same.
        s_AnnotationOffIcon = SimpleImageIcon.loadImageIcon("/images/font_color16.gif");
        s_AnnotationOnIcon = SimpleImageIcon.loadImageIcon("/images/font_color16.gif");
        /* Scale the annotation icons to the toolbar icon width */
        Image annotationImage = s_AnnotationOffIcon.getImage();
        // The width is scaled to 20 pixels and the height is -1, so the aspect ratio is kept. For
        // example, a 16 by 16 image becomes 20 by 20.
        Image scaledImage = annotationImage.getScaledInstance(20, -1, Image.SCALE_SMOOTH);
        s_AnnotationOffIcon.setImage(scaledImage);
        s_AnnotationOnIcon.setImage(scaledImage);
    }

    /**
     * Populate the toolbar. No action is needed to show this component.
     * <p>
     * The contrast control is not added.
     *
     * @param frame on which this toolbar is to be placed
     * @param parent the owner of the toolbar. For default use, pass the frame.
     */
    public ViewerToolBar(BoxerAppWindow frame, IMultipleRendererContainer container, Container parent, IViewerImagePanelProvider panelProvider) {
        // getFrameForComponent returns the frame that contains parent, or the shared root frame
        // when there is none. This frame owns the wavelength popup.
        m_Parent = JOptionPane.getFrameForComponent(parent);
        m_MainFrame = frame;
        m_Container = container;
        m_PanelProvider = panelProvider;
        setLayout(new WrappingToolBarLayout());
        setFloatable(false);
        setOrientation(SwingConstants.HORIZONTAL);
        /* Leading blank label */
        JLabel l = new JLabel(" ");
        // The blank label takes the first slot, so every control added later follows it.
        add(l);
    }

    /**
     * Release allocated resources.
     */
    public void release() {
        /* Release the contrast slider panel */
        if (m_ContrastSliderPanel != null) {
            // Each panel is released and then set to null, so a second call does nothing.
            m_ContrastSliderPanel.release();
        }
        m_ContrastSliderPanel = null;
        if (m_ColorImageWavelengthColorMapPanel != null) {
            m_ColorImageWavelengthColorMapPanel.release();
        }
        m_ColorImageWavelengthColorMapPanel = null;
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        // The contrast panel exists only after addContrastControl. The constructor calls this
        // method before that, so the null check is needed.
        if (m_ContrastSliderPanel != null) {
            m_ContrastSliderPanel.setOrientation(orientation);
        }
    }

    /**
     * @return the ROI analysis action, if there is one.
     */
    public ImageToggleRoiToolAction getRoiToolAction() {
        return m_RoiToolAction;
    }

    /**
     * @return the data inspection action, if there is one.
     */
    public ImageInspectAction getDataInspectionAction() {
        return m_DataInspectionAction;
    }

    /**
     * @return the image measurement action, if it exists
     */
    public ImageMeasureAction getImageMeasureAction() {
        return m_MeasureAction;
    }

    /**
     * @return the image line chart action, if it exists
     */
    public ImageLineChartAction getImageLineChartAction() {
        return m_LineChartAction;
    }

    /**
     * Add the contrast control. The viewer panel provider of this toolbar must
     * already be set before calling this method.
     */
    public void addContrastControl() {
        if (m_PanelProvider != null) {
            // Without a panel provider, no contrast panel is created, and getContrastControl,
            // setOrientation and release have nothing to act on.
            m_ContrastSliderPanel = new DisplayScalingToolbarPanel(m_PanelProvider);
            m_ContrastSliderPanel.setViewerPanelProvider(m_PanelProvider);
            add(m_ContrastSliderPanel);
        }
    }

    /**
     * Add the data inspection control to the toolbar.
     */
    public void addDataInspectionControl() {
        if (m_PanelProvider != null) {
            m_DataInspectionButton = new IUIActionButton();
            m_DataInspectionAction = new ImageInspectAction(m_PanelProvider);
            m_DataInspectionButton.addActionListener(m_DataInspectionAction);
            _addButtonToToolBar(this, m_DataInspectionButton, s_DataInspectionIcon, s_DataInspectionString);
        }
    }

    /**
     * Add print, save as image, and show image properties buttons on the tool
     * bar component.
     */
    public void addExportControls(IImageRendererProvider rende, boolean isJPEGFile) {
        m_PrintButton = new IUIActionButton();
        m_PrintButton.addActionListener(new ImagePrintAction(m_Container));
        m_SaveAsButton = new IUIActionButton();
        m_SaveAsButton.addActionListener(new ImageSaveAsAction(m_Container, isJPEGFile));
        m_PropertiesButton = new IUIActionButton();
        m_PropertiesButton.addActionListener(new ImagePropertiesAction(rende));
        _addButtonToToolBar(this, m_SaveAsButton, s_SaveAsIcon, s_SaveAsJpgString);
        _addButtonToToolBar(this, m_PrintButton, s_PrintIcon, s_PrintString);
        _addButtonToToolBar(this, m_PropertiesButton, s_PropertiesIcon, s_PropertiesString);
    }

    /**
     * Adds buttons and funcionality to the toolbar for performing measurements
     * on the image.
     */
    public void addMeasurementsSupport() {
        // Nothing is added without a panel provider. In that case both buttons stay null and no
        // request listener is registered.
        if (m_PanelProvider != null) {
            m_MeasureButton = new IUIActionButton();
            m_MeasureAction = new ImageMeasureAction(m_Container);
            m_MeasureButton.addActionListener(m_MeasureAction);
            _addButtonToToolBar(this, m_MeasureButton, s_MeasureIcon, s_MeasureString);
            // The starting enabled state reflects whether a tool dialog is open at the moment this
            // is added. After that, evtOthMainFrameRequest keeps it in step.
            m_MeasureButton.setEnabled(!ToolDialogManager.isToolOpen());

            m_LineChartButton = new IUIActionButton();
            m_LineChartAction = new ImageLineChartAction(m_Container);
            m_LineChartButton.addActionListener(m_LineChartAction);
            _addButtonToToolBar(this, m_LineChartButton, s_LineChartIcon, s_LineChartString);
            m_LineChartButton.setEnabled(!ToolDialogManager.isToolOpen());

            /* Register for requests about tools being opened and closed */
            EventNotifier.addOthMainFrameRequestEventListener(this);
        }
    }

    /**
     * Add the scale bar toggle control to the toolbar.
     */
    public void addScaleBarControl() {
        m_ScaleBarButton = new IUIToggleActionButton();
        m_ScaleBarButton.addActionListener(new ImageToggleRulerAction(m_Container, true));
        _addButtonToToolBar(this, m_ScaleBarButton, s_ScaleBarOffIcon, "Toggle display of the scale bar. Double-click on the scale bar to change the length, orientation, or color.");
    }

    /**
     * Add the annotation (text) toggle control to the toolbar.
     */
    public void addAnnotationControl() {
        m_AnnotationButton = new IUIToggleActionButton();
        m_AnnotationButton.addActionListener(new ImageToggleAnnotationAction(m_Container, true));
        _addButtonToToolBar(this, m_AnnotationButton, s_AnnotationOffIcon, "Toggle display of annotations. Double-click on the annotation to revise the text, change the color, or configure variables.");
    }

    /**
     * Determine if the scale bar is visible or not.
     *
     * @return the current scale bar visibility state
     */
    public boolean getScaleBarControlState() {
        // addScaleBarControl must have been called first; until then the button is null.
        return m_ScaleBarButton.isSelected();
    }

    /**
     * Set the visibility of the scale bar on the toolbar
     *
     * @param state the new visibility state
     */
    public void setScaleBarControlState(boolean state) {
        m_ScaleBarButton.setSelected(state);
    }

    /**
     * Determine if the annotations are visible or not.
     *
     * @return the current annotation visibility state
     */
    public boolean getAnnotationControlState() {
        // addAnnotationControl must have been called first; until then the button is null.
        return m_AnnotationButton.isSelected();
    }

    /**
     * Set the visibility of the annotation on the toolbar
     *
     * @param state the new visibility state
     */
    public void setAnnotationControlState(boolean state) {
        m_AnnotationButton.setSelected(state);
    }

    /**
     * Set the visibility state of the crosshair toggle button
     *
     * @param state new visibility state
     */
    public void setCrosshairControlState(boolean state) {
        // addCrossHairControl must have been called first; until then the button is null.
        m_CrosshairButton.setSelected(state);
    }

    /**
     * Add the crosshair control to the toolbar.
     */
    public void addCrossHairControl(IImageRendererProvider rp) {
        m_CrosshairButton = new IUIToggleActionButton();
        m_CrosshairButton.addActionListener(new ImageToggleCrosshairAction(rp));
        _addButtonToToolBar(this, m_CrosshairButton, s_CrossHairOffIcon, s_CrosshairString);
    }

    @Override
    public void addSeparator() {
        // This replaces the standard toolbar separator with a vertical line component.
        add(new LineSeparator(SwingConstants.VERTICAL));
    }

    /**
     * Add the snapshot camera controls to the toolbar
     */
    public void addSnapshotControl() {
        m_CameraButton = new IUIActionButton();
        m_CameraButton.addActionListener(new ImageSnapshotAction());
        _addButtonToToolBar(this, m_CameraButton, s_CameraIcon, "Acquire an image with the current settings.");
    }

    /**
     * Add horizontal space to the tool bar panel. The height is the default
     * widget height.
     *
     * @param yheight - the width in pixels of the space separating the
     * controls in this tool bar.
     */
    public void addSpacer(int yheight) {
        JLabel space = new JLabel();
        // yheight sets the width of the space; the height is always the default widget height.
        // Only the minimum and maximum sizes are fixed.
        Dimension spaceDim = new Dimension(yheight, UIUtility.getDefaultWidgetHeight());
        space.setMaximumSize(spaceDim);
        space.setMinimumSize(spaceDim);
        add(space);
    }
    /* The WFTZ Selector selector button */
    private DropDownButton m_WFTZButton;
    private JDialog m_WFTZPopup;
    /* The field spinner */
    private DRFieldSpinner m_FieldSpinner;
    private JLabel m_FieldLabel;
    /* The well list */
    private DRWellListComboBox m_WellListComboBox;
    private JLabel m_WellListLabel;
    /* The time point spinner */
    private BoxerNumberSpinner m_TimePointSpinner;
    private JLabel m_TimePointLabel;
    /* The z section spinner */
    private BoxerNumberSpinner m_ZSectionSpinner;
    private JLabel m_ZSectionLabel;

    /**
     * Add the W F T Z selector controls to the toolbar. The selector controls
     * start out hidden and are shown when the model reports more than one
     * well, field, time point or Z section.
     *
     * @param model the DataReview model
     */
    public void addWFTZControls(IDataReviewViewerModel model) {
        /* Want to listen for events on the model. */
        model.addPropertyChangeListener(this);
        /* WFTZ */
        m_WFTZButton = new DropDownButton("WFTZ");
        // The model listener registered above reads the controls created in this method. All of
        // those controls start hidden and stay hidden until the model fires one of the handled
        // properties.
        m_WFTZButton.setToolTipText("Select a new image by specifying well, field, T and Z");
        m_WFTZButton.setMargin(new Insets(0, 6, 0, 6));
        // Preferred, minimum, maximum and current size are all pinned to the same value, so the
        // layout can neither stretch nor shrink the button. For example, a default widget height
        // of 22 gives a 70 by 32 button.
        int btnWidth = 70;
        Dimension btnSize = new Dimension(btnWidth, UIUtility.getDefaultWidgetHeight() + 10);
        m_WFTZButton.setSize(btnSize);
        m_WFTZButton.setPreferredSize(btnSize);
        m_WFTZButton.setMinimumSize(btnSize);
        m_WFTZButton.setMaximumSize(btnSize);
        m_WFTZButton.setTriangleSize(5);
        /* Controls on PopUp */
        m_WellListLabel = new JLabel("   Well: ", SwingConstants.RIGHT);
        m_WellListComboBox = new DRWellListComboBox(model);
        /* Initially hidden */
        m_WellListLabel.setVisible(false);
        m_WellListComboBox.setVisible(false);
        // Each selector spinner gets its own model with the bounds fixed here, and is bound to the
        // same data review model.
        BoxerSpinnerNumberModel fsnm = new BoxerSpinnerNumberModel(1, 1, 100, 1);
        m_FieldSpinner = new DRFieldSpinner(fsnm, model);
        m_FieldSpinner.setVisible(false);
        m_FieldLabel = new JLabel("   Field: ", SwingConstants.RIGHT);
        m_FieldLabel.setVisible(false);
        final JPanel wellFieldPanel = new JPanel();
        wellFieldPanel.setLayout(new BoxLayout(wellFieldPanel, BoxLayout.X_AXIS));
        wellFieldPanel.add(m_WellListLabel);
        wellFieldPanel.add(m_WellListComboBox);
        wellFieldPanel.add(m_FieldLabel);
        wellFieldPanel.add(m_FieldSpinner);
        /* The Time Point spinner */
        BoxerSpinnerNumberModel tpnm = new BoxerSpinnerNumberModel(1, 1, 3, 1);
        m_TimePointSpinner = new DRTimePointSpinner(tpnm, model);
        m_TimePointSpinner.setVisible(false);
        m_TimePointLabel = new JLabel("   Time Point: ", SwingConstants.RIGHT);
        m_TimePointLabel.setVisible(false);
        final JPanel timePointPanel = new JPanel();
        timePointPanel.setLayout(new BoxLayout(timePointPanel, BoxLayout.X_AXIS));
        timePointPanel.add(m_TimePointLabel);
        timePointPanel.add(m_TimePointSpinner);
        /* The Z spinner */
        BoxerSpinnerNumberModel zsnm = new BoxerSpinnerNumberModel(1, 1, 100, 1);
        m_ZSectionSpinner = new DRZSpinner(zsnm, model);
        m_ZSectionSpinner.setVisible(false);
        m_ZSectionLabel = new JLabel("   Z: ", SwingConstants.RIGHT);
        m_ZSectionLabel.setVisible(false);
        final JPanel zPanel = new JPanel();
        zPanel.setLayout(new BoxLayout(zPanel, BoxLayout.X_AXIS));
        zPanel.add(m_ZSectionLabel);
        zPanel.add(m_ZSectionSpinner);
        /* Add all the panels to the selector popup */
        final JPanel wftzp = new JPanel();
        wftzp.setBorder(new TitledBorder("Image Selector"));
        wftzp.add(wellFieldPanel);
        wftzp.add(timePointPanel);
        wftzp.add(zPanel);

        /* The WFTZ Selector panel dropdown button */
        m_WFTZButton.addDialogPopup(m_MainFrame, wftzp);
        // Only the drop-down button goes on the toolbar. The selector panel is shown in its popup,
        // which is tied to the main frame.
        add(m_WFTZButton);

    }

    /**
     * Add the image visuals control to the toolbar. The image renderer panel
     * provider must be specified before calling this method.
     */
    public void addVisualsControl() {
        m_VisualsButton = new IUIActionButton();
        // The action is created from the current provider, which may still be null if
        // setViewerPanelProvider has not been called.
        m_VisualsAction = new ImageVisualsAction(m_PanelProvider);
        m_VisualsButton.addActionListener(m_VisualsAction);
        _addButtonToToolBar(this, m_VisualsButton, m_VisualsIcon, s_VisualsString);
    }

    /**
     * @return the visuals action.
     */
    public ImageVisualsAction getVisualsAction() {
        return m_VisualsAction;
    }

    /**
     * Add the image visuals control to the toolbar with a provided listener.
     */
    public void addVisualsControl(ActionListener lsnr) {
        // This overload does not set m_VisualsAction. When only this overload is used,
        // getVisualsAction keeps returning its earlier value, or null.
        m_VisualsButton = new IUIActionButton();
        m_VisualsButton.addActionListener(lsnr);
        _addButtonToToolBar(this, m_VisualsButton, m_VisualsIcon, s_VisualsString);
    }
    /* The Wavelengths selector button */
    private DropDownButton m_WavelengthButton;
    /* Wavelength setup panel */
    protected ColorImageWavelengthColorMapSetupPanel m_ColorImageWavelengthColorMapPanel;
    /* The class Image slider panel to set contrast */
    private DisplayScalingToolbarPanel m_ContrastSliderPanel;

    /**
     * Add the color image wavelength control.
     */
    public void addColorImageWavelengthControl() {
        m_WavelengthButton = new DropDownButton(SimpleImageIcon.loadImageIcon("/images/wavelength20.png"));
        m_WavelengthButton.setToolTipText("Choose channels and colors.");
        m_WavelengthButton.setMargin(new Insets(0, 6, 0, 6));
        int btnWidth = 50;
        Dimension btnSize = new Dimension(btnWidth, UIUtility.getDefaultWidgetHeight());
        m_WavelengthButton.setSize(btnSize);
        m_WavelengthButton.setPreferredSize(btnSize);
        m_WavelengthButton.setMinimumSize(btnSize);
        m_WavelengthButton.setMaximumSize(btnSize);
        m_WavelengthButton.setTriangleSize(5);
        // The popup is owned by the frame found from the constructor's parent argument, not by the
        // main frame. It has no decorations and is sized once to the panel's preferred size when
        // created.
        m_WavelengthChooserPopup = new JDialog(m_Parent);
        m_WavelengthChooserPopup.setLayout(new BorderLayout());
        m_WavelengthChooserPopup.setUndecorated(true);
        m_ColorImageWavelengthColorMapPanel = new ColorImageWavelengthColorMapSetupPanel(m_WavelengthChooserPopup);
        m_WavelengthChooserPopup.add(m_ColorImageWavelengthColorMapPanel, BorderLayout.CENTER);
        m_WavelengthChooserPopup.setSize(m_ColorImageWavelengthColorMapPanel.getPreferredSize());
        m_WavelengthChooserPopup.setFocusable(true);
        m_WavelengthChooserPopup.setEnabled(true);

        /* Show the popup below the button when the button is pressed */
        m_WavelengthButton.removeActionListener(m_WavelengthButton);
        // The button's own listener was removed just above. This replacement is therefore the only
        // thing that opens the popup on a press.
        m_WavelengthButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // A press while the popup is already showing does nothing here.
                if (m_WavelengthChooserPopup != null && !m_WavelengthChooserPopup.isVisible()) {
                    // The popup's left edge is placed at the button's left edge, just under the
                    // button. For example, a button at screen position (300, 100) with height 22
                    // puts the popup at (300, 122), before adjustWindowToApp adjusts it.
                    m_WavelengthChooserPopup.setLocation(m_WavelengthButton.getLocationOnScreen().x,
                            m_WavelengthButton.getLocationOnScreen().y + m_WavelengthButton.getHeight());
                    GuiUtil.adjustWindowToApp(m_WavelengthChooserPopup);
                    m_WavelengthChooserPopup.setVisible(true);
                }
            }
        });

        /* Hide the popup when it loses focus, unless one of its owned windows is showing */
        m_WavelengthChooserPopup.addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowLostFocus(WindowEvent e) {
                // Losing focus hides the popup only if none of the windows it owns is visible. A
                // window opened from the panel therefore leaves the popup open while it shows.
                boolean exit = false;
                Window[] w = m_WavelengthChooserPopup.getOwnedWindows();
                for (int c = 0; c < m_WavelengthChooserPopup.getOwnedWindows().length; c++) {
                    if (w[c].isVisible()) {
                        exit = true;
                    }
                }
                // Hiding happens only when the popup is still showing, so a repeated focus loss
                // does nothing.
                if (m_WavelengthChooserPopup.isVisible() && exit == false) {
                    m_WavelengthChooserPopup.setVisible(false);
                }
            }
        });

        // Whenever the main frame is activated, the popup is hidden if it is showing. Clicking
        // back into the main window therefore closes it.
        m_MainFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                if (m_WavelengthChooserPopup.isVisible()) {
                    m_WavelengthChooserPopup.setVisible(false);
                }
            }
        });


        add(m_WavelengthButton);
    }

    /**
     * @return the color image wavelength controls
     */
    public ColorImageWavelengthColorMapSetupPanel getColorImageWavelengthChooserPanel() {
        return m_ColorImageWavelengthColorMapPanel;
    }

    /**
     * @return the display scaling control, if it exists
     */
    public DisplayScalingToolbarPanel getContrastControl() {
        return m_ContrastSliderPanel;
    }

    /**
     * Add the zoom controls (an ROI Zoom in, a Zoom in, a Zoom out and a home
     * button).
     *
     * @param add_listener: set the ROI listener for ROI zoom button.
     */
    public void addZoomControls(boolean add_listener) {
        m_ZoomInRoiButton = new IUIActionButton();
        // The ROI action is always created, so getRoiToolAction is non-null after this call. When
        // add_listener is false, the ROI button neither listens to the action nor is added to the
        // toolbar.
        m_RoiToolAction = new ImageToggleRoiToolAction(m_PanelProvider, m_Container, m_ZoomInRoiButton);
        if (add_listener) {
            m_ZoomInRoiButton.addActionListener(m_RoiToolAction);
        }
        m_ZoomInButton = new IUIActionButton();
        m_ZoomInButton.addActionListener(new ImageZoomAction(m_Container, true));
        m_ZoomOutButton = new IUIActionButton();
        m_ZoomOutButton.addActionListener(new ImageZoomAction(m_Container, false));
        m_HomeButton = new IUIActionButton();
        m_HomeButton.addActionListener(new ImageZoomToFitAction(m_Container));
        // The buttons appear in this order: zoom in, zoom out, ROI zoom (only when add_listener is
        // true), home.
        _addButtonToToolBar(this, m_ZoomInButton, s_ZoomInIcon, s_ZoomInString);
        _addButtonToToolBar(this, m_ZoomOutButton, s_ZoomOutIcon, s_ZoomOutString);
        if (add_listener) {
            _addButtonToToolBar(this, m_ZoomInRoiButton, s_ZoomToROIOffIcon, s_ZoomToRoiString);
        }
        _addButtonToToolBar(this, m_HomeButton, s_HomeIcon, s_HomeString);

        // The ROI tool listener is attached only when there is a panel provider. The action above
        // receives the provider even if it is null.
        if (add_listener && m_PanelProvider != null) {
            m_PanelProvider.getImageRoiTool().addListener(new ImageRoiToolAction());
        }
    }

    /**
     * Disable all the buttons & combo box controls on the Toolbar component
     */
    public void lockUI() {
        _enableControls(false);
    }

    /**
     * Enable all the buttons & combo box controls on the Toolbar component
     */
    public void unlockUI() {
        _enableControls(true);
    }

    /**
     * Disable or enable all the buttons & combo box controls on this Toolbar
     */
    protected void _enableControls(boolean enable) {
        if (m_ZoomInRoiButton != null) {
            m_ZoomInRoiButton.setEnabled(enable);
        }
        if (m_ZoomInButton != null) {
            m_ZoomInButton.setEnabled(enable);
        }
        if (m_ZoomOutButton != null) {
            m_ZoomOutButton.setEnabled(enable);
        }
        if (m_HomeButton != null) {
            m_HomeButton.setEnabled(enable);
        }
        if (m_VisualsButton != null) {
            m_VisualsButton.setEnabled(enable);
        }
        if (m_ScaleBarButton != null) {
            m_ScaleBarButton.setEnabled(enable);
        }
        if (m_AnnotationButton != null) {
            m_AnnotationButton.setEnabled(enable);
        }
        if (m_CrosshairButton != null) {
            m_CrosshairButton.setEnabled(enable);
        }
        if (m_CameraButton != null) {
            m_CameraButton.setEnabled(enable);
        }
        if (m_MeasureButton != null) {
            // Unlocking does not re-enable measurement or line chart while a tool dialog is open.
            m_MeasureButton.setEnabled(enable && !ToolDialogManager.isToolOpen());
        }
        if (m_LineChartButton != null) {
            m_LineChartButton.setEnabled(enable && !ToolDialogManager.isToolOpen());
        }
        if (m_PrintButton != null) {
            m_PrintButton.setEnabled(enable);
        }
        if (m_SaveAsButton != null) {
            m_SaveAsButton.setEnabled(enable);
        }
        if (m_PropertiesButton != null) {
            m_PropertiesButton.setEnabled(enable);
        }
        if (m_DataInspectionButton != null) {
            m_DataInspectionButton.setEnabled(enable);
        }
        if (m_WavelengthButton != null) {
            m_WavelengthButton.setEnabled(enable);
        }
        if (m_ContrastSliderPanel != null) {
            m_ContrastSliderPanel.setEnabled(enable);
        }
        if (m_WFTZButton != null) {
            m_WFTZButton.setEnabled(enable);
        }

    }

    /**
     * Makes the display scaling button, spinner and combo box visible.
     *
     * @param visible - true causes this component to be set to visible; false
     * causes it to be hidden.
     */
    public void showDisplayScalingControls(boolean visible) {
        if (m_WavelengthButton != null) {
            m_WavelengthButton.setVisible(visible);
        }
        if (m_ContrastSliderPanel != null) {
            m_ContrastSliderPanel.setVisible(visible);
        }
        if (m_VisualsButton != null) {
            m_VisualsButton.setVisible(visible);
        }
    }

    /**
     * Show or hide the export buttons / controls.
     *
     * @param visible - true causes this component to be set to visible; false
     * causes it to be hidden.
     */
    public void showExportControls(boolean visible) {
        if (m_SaveAsButton != null) {
            m_SaveAsButton.setVisible(visible);
        }
        if (m_PrintButton != null) {
            m_PrintButton.setVisible(visible);
        }
        if (m_PropertiesButton != null) {
            m_PropertiesButton.setVisible(visible);
        }
    }

    /**
     * Sets the tool controls (data inspection, scale bar, annotation,
     * crosshair, and snapshot) to the specified state.
     *
     * @param visible - true causes this component to be set to visible; false
     * causes it to be hidden.
     */
    public void showToolControls(boolean visible) {
        if (m_CameraButton != null) {
            m_CameraButton.setVisible(visible);
        }
        if (m_DataInspectionButton != null) {
            m_DataInspectionButton.setVisible(visible);
        }
        if (m_MeasureButton != null) {
            // These two buttons also stay hidden while a tool dialog is open, even when visible is
            // true.
            m_MeasureButton.setVisible(visible && !ToolDialogManager.isToolOpen());
        }
        if (m_LineChartButton != null) {
            m_LineChartButton.setVisible(visible && !ToolDialogManager.isToolOpen());
        }
        if (m_ScaleBarButton != null) {
            m_ScaleBarButton.setVisible(visible);
        }
        if (m_AnnotationButton != null) {
            m_AnnotationButton.setVisible(visible);
        }
        if (m_CrosshairButton != null) {
            m_CrosshairButton.setVisible(visible);
        }
    }

    /**
     * Makes the ROI zoom, zoom in, zoom out, and rescale controls visible.
     *
     * @param visible - true causes this component to be set to visible; false
     * causes it to be hidden.
     */
    public void showZoomControls(boolean visible) {
        if (m_ZoomInButton != null) {
            m_ZoomInButton.setVisible(visible);
        }
        if (m_ZoomOutButton != null) {
            m_ZoomOutButton.setVisible(visible);
        }
        if (m_ZoomInRoiButton != null) {
            m_ZoomInRoiButton.setVisible(visible);
        }
        if (m_HomeButton != null) {
            m_HomeButton.setVisible(visible);
        }
    }

    /**
     * Does nothing in this toolbar.
     */
    public void disposeToolApplication() {
    }

    /**
     * Update the zoom model from the focused image panel's scale and set the
     * image in the ROI tool.
     */
    public void setImageInTools(FiveDImage fdi) {
        // Nothing happens without a provider. The zoom update is skipped when there is no focused
        // panel or no zoom model, and the image update is skipped when there is no ROI tool.
        if (m_PanelProvider != null) {
            if (m_PanelProvider.getFocusedImagePanel() != null && m_PanelProvider.getZoomModel() != null) {
                // The zoom model takes its value from the focused panel's scale, not the other way
                // round.
                int zoom = m_PanelProvider.getFocusedImagePanel().getScale();
                m_PanelProvider.getZoomModel().setZoom(zoom);
            }
            if (m_PanelProvider.getImageRoiTool() != null) {
                m_PanelProvider.getImageRoiTool().set5DImage(fdi);
            }
        }
    }

    /**
     * Set the viewer panel provider and update the viewer panels.
     */
    public void setViewerPanelProvider(IViewerImagePanelProvider providerEx) {
        // Setting a provider immediately re-attaches all of this toolbar's listeners to the new
        // provider's panels.
        this.m_PanelProvider = providerEx;
        updateViewerPanels();
    }

    /**
     * Fire a status change event carrying the current Z section and time
     * point.
     */
    protected void updateImageStatusInfo(final int currentZ, final int currentT, boolean newImage, final boolean contrastChanged) {
        // Only the Z and T values are carried; newImage and contrastChanged are not. The old value
        // is null, so a listener receives this event on every call, even when Z and T have not
        // changed.
        firePropertyChange(STATUS_CHANGED_PROPERTY, null, new statusInfo(currentZ, currentT));
    }

    /**
     * Updates the image panels with the current image and panel settings.
     */
    protected void updateViewerPanels() {
        /* Update image panel listener & visibility */
        _addImagePanelListener();
        /* Update scroll handlers */
        _addSynchronizeScrollHandlers();
        /* Update wavelength panel's image canvas */
        if (m_ColorImageWavelengthColorMapPanel != null && m_PanelProvider.getFocusedImagePanel() != null) {
            // The wavelength panel follows the focused panel's canvas. This step runs after the
            // listeners are updated.
            m_ColorImageWavelengthColorMapPanel.setImageCanvas(m_PanelProvider.getFocusedImagePanel().getImageCanvas());
        }
    }

    /**
     * Returns a localizable String describing the print action
     */
    public static String getPrintString() {
        return s_PrintString;
    }

    /**
     * Returns a localizable String describing the data inspection action
     */
    public static String getDataInspectionString() {
        return s_DataInspectionString;
    }

    /**
     * Returns the localizable String describing the show properties action
     */
    public static String getPropertiesString() {
        return s_PropertiesString;
    }

    /**
     * Returns a localizable String describing the measurement action
     */
    public static String getMeasureString() {
        return s_MeasureString;
    }

    /**
     * Returns the localizable String describing the line chart action
     */
    public static String getLineChartString() {
        return s_LineChartString;
    }

    /**
     * Returns the localizable String describing the visual adjustment action
     */
    public static String getVisualsString() {
        return s_VisualsString;
    }

    /**
     * Returns the localizable String describing the scale bar action
     */
    public static String getScaleBarString() {
        return s_ScaleBarString;
    }

    /**
     * Returns the localizable String describing the annotation (text overlay)
     * action
     */
    public static String getAnnotationString() {
        return s_AnnotationString;
    }

    /**
     * Returns the localizable String describing the crosshair action
     */
    public static String getCrosshairString() {
        return s_CrosshairString;
    }

    /**
     * Returns a localizable String describing the home action
     */
    public static String getHomeString() {
        return s_HomeString;
    }

    /**
     * Returns a localizable String describing the zoom in action
     */
    public static String getZoomInString() {
        return s_ZoomInString;
    }

    /**
     * Returns a localizable String describing the zoom out action
     */
    public static String getZoomOutString() {
        return s_ZoomOutString;
    }

    /**
     * Returns a localizable String describing the save as jpg button
     */
    public static String getSaveAsJpgString() {
        return s_SaveAsJpgString;
    }

    /**
     * Returns the home icon for the toolbar
     */
    public static ImageIcon getHomeIcon() {
        return s_HomeIcon;
    }

    /**
     * Returns the visuals icon for the toolbar
     */
    public static ImageIcon getVisualsIcon() {
        return m_VisualsIcon;
    }

    /**
     * Returns the measure icon for the toolbar
     */
    public static ImageIcon getMeasureIcon() {
        return s_MeasureIcon;
    }

    /**
     * Returns the line chart icon for the toolbar
     */
    public static ImageIcon getLineChartIcon() {
        return s_LineChartIcon;
    }

    /**
     * Returns the data inspection icon for the toolbar
     */
    public static ImageIcon getDataInspectionIcon() {
        return s_DataInspectionIcon;
    }

    /**
     * Returns the print icon for the toolbar
     */
    public static ImageIcon getPrintIcon() {
        return s_PrintIcon;
    }

    /**
     * Returns the save as icon for the toolbar
     */
    public static ImageIcon getSaveAsIcon() {
        return s_SaveAsIcon;
    }

    /**
     * Returns the show properties icon for the toolbar
     */
    public static ImageIcon getPropertiesIcon() {
        return s_PropertiesIcon;
    }

    /**
     * Returns the scale bar icon for when the scale bar is currently active
     */
    public static ImageIcon getScaleBarOnIcon() {
        return s_ScaleBarOnIcon;
    }

    /**
     * Returns the scale bar icon for when the scale bar is currently inactive
     */
    public static ImageIcon getScaleBarOffIcon() {
        return s_ScaleBarOffIcon;
    }

    /**
     * Returns the annotation icon for when the annotation is currently active
     */
    public static ImageIcon getAnnotationOnIcon() {
        return s_AnnotationOnIcon;
    }

    /**
     * Returns the annotation icon for when the annotation is currently inactive
     */
    public static ImageIcon getAnnotationOffIcon() {
        return s_AnnotationOffIcon;
    }

    /**
     * Returns the crosshair icon for when the crosshair is currently active
     */
    public static ImageIcon getCrosshairOnIcon() {
        return s_CrossHairOnIcon;
    }

    /**
     * Returns the crosshair icon for when the crosshair is currently inactive
     */
    public static ImageIcon getCrosshairOffIcon() {
        return s_CrossHairOffIcon;
    }

    /**
     * Returns the icon for when automatic contrast is currently active
     */
    public static ImageIcon getAutoContrastOnIcon() {
        return s_AutoContrastOnIcon;
    }

    /**
     * Returns the icon for when automatic contrast is currently inactive
     */
    public static ImageIcon getAutoContrastOffIcon() {
        return s_AutoContrastOffIcon;
    }

    /**
     * Returns the zoom to region icon for when the action is currently inactive
     */
    public static ImageIcon getZoomToRoiOffIcon() {
        return s_ZoomToROIOffIcon;
    }

    /**
     * Returns the zoom to region icon for when the action is currently active
     */
    public static ImageIcon getZoomToRoiOnIcon() {
        return s_ZoomToROIOnIcon;
    }

    /**
     * Returns the zoom in icon for the toolbar
     */
    public static ImageIcon getZoomInIcon() {
        return s_ZoomInIcon;
    }

    /**
     * Returns the zoom out icon for the toolbar
     */
    public static ImageIcon getZoomOutIcon() {
        return s_ZoomOutIcon;
    }

    /**
     * Replace this toolbar's listeners on the focused image panel and its
     * image canvas.
     */
    private final void _addImagePanelListener() {
        // Without a provider nothing is removed or added.
        if (m_PanelProvider != null) {
            /* Remove existing listeners */
            if (m_PanelProvider.getFocusedImagePanel() != null) {
                final ImageCanvas imageCanvas = m_PanelProvider.getFocusedImagePanel().getImageCanvas();
                ActionListener[] als = imageCanvas.getActionListeners();
                // The loop walks a copy of the array, so removing listeners from the canvas cannot
                // disturb the array being walked.
                for (ActionListener al : als.clone()) {
                    // Only listeners of the marker type are removed. These are the ones this
                    // toolbar added; listeners added by other code stay attached. Removal only
                    // covers the canvas of the panel that is focused at the time of the call.
                    if (al instanceof ViewerToolBarCanvasListener) {
                        /* Remove listener */
                        imageCanvas.removeActionListener(al);
                    }
                }
            }
            /* Verify listeners */
            if (m_PanelProvider.getAllImagePanels().size() > 0) {
                // This whole block is skipped when the provider has no image panels, so no canvas
                // or resize listener is attached in that case.
                boolean imageAlreadyAdded = false;
                for (ViewerImagePanel ip : m_PanelProvider.getAllImagePanels()) {
                    if (ip.get5DImage() != null) {
                        imageAlreadyAdded = true;
                        break;
                    }
                }
                // The contrast panel is pointed at the current provider each time the panels are
                // updated, as long as it exists.
                if (m_ContrastSliderPanel != null) {
                    m_ContrastSliderPanel.setViewerPanelProvider(m_PanelProvider);
                }
                if (m_PanelProvider.getFocusedImagePanel() != null) {
                    final ImageCanvas imageCanvas = m_PanelProvider.getFocusedImagePanel().getImageCanvas();
                    imageCanvas.addActionListener(new ViewerToolBarCanvasListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Only canvas events with ID 3 are acted on. All other IDs fall
                            // through to the empty default and are ignored.
                            switch (e.getID()) {
                                /* Canvas event 3: pass the canvas image on to the tools */
                                case 3:
                                    FiveDImage fdi = imageCanvas.get5DImage();
                                    setImageInTools(fdi);
                                    break;
                                default:
                            }
                        }
                    });
                    // The canvas's current image is pushed to the tools right away. Without this,
                    // they would keep the previous image until the next canvas event with ID 3.
                    setImageInTools(imageCanvas.get5DImage());
                    /* Set zoom listener */
                    ComponentListener[] cls = m_PanelProvider.getFocusedImagePanel().getComponentListeners();
                    // Earlier resize listeners of the marker type are removed from the focused
                    // panel first. Repeated updates therefore leave only one.
                    for (ComponentListener cl : cls) {
                        if (cl instanceof ViewerToolBarComponentListener) {
                            /* Remove listener */
                            m_PanelProvider.getFocusedImagePanel().removeComponentListener(cl);
                        }
                    }

                    m_PanelProvider.getFocusedImagePanel().addComponentListener(new ViewerToolBarComponentListener() {
                        @Override
                        public void componentMoved(ComponentEvent e) {
                        }

                        @Override
                        public void componentShown(ComponentEvent e) {
                        }

                        @Override
                        public void componentResized(ComponentEvent e) {
                            // After a resize, the zoom model is set from the panel's current
                            // scale. Nothing happens when the provider has no zoom model.
                            if (m_PanelProvider.getZoomModel() != null) {
                                int zoom = m_PanelProvider.getFocusedImagePanel().getScale();
                                m_PanelProvider.getZoomModel().setZoom(zoom);
                            }
                        }

                        @Override
                        public void componentHidden(ComponentEvent e) {
                        }
                    });
                }
            }
        }
    }

    /**
     * Set the adjustment listeners on the image panels.
     */
    private void _addSynchronizeScrollHandlers() {
        // All listeners of the marker type are removed from every panel before new ones are added.
        // This way, repeated calls through setViewerPanelProvider leave exactly one horizontal and
        // one vertical synchronising listener per panel. Listeners of other types are left
        // attached.
        if (m_PanelProvider != null) {
            /* Remove existing listeners */
            for (ViewerImagePanel ip : m_PanelProvider.getAllImagePanels()) {
                for (AdjustmentListener al : ip.getHorizontalAdjustmentListeners()) {
                    if (al instanceof ViewerToolBarAdjustmentListener) {
                        /* Remove listener */
                        ip.removeHorizontalAdjustmentListener(al);
                    }
                }
                for (AdjustmentListener al : ip.getVerticalAdjustmentListeners()) {
                    if (al instanceof ViewerToolBarAdjustmentListener) {
                        /* Remove listener */
                        ip.removeVerticalAdjustmentListener(al);
                    }
                }
            }
            /* Update adjustment listeners */
            for (ViewerImagePanel ip : m_PanelProvider.getAllImagePanels()) {
                // Every panel gets its own pair of listeners. Scrolling any one panel moves all
                // panels returned by getAllImagePanels to the same scroll value.
                ip.addHorizontalAdjustmentListener(new ViewerToolBarAdjustmentListener() {
                    @Override
                    public void adjustmentValueChanged(AdjustmentEvent e) {
                        final int value = e.getValue();
                        // The scroll bar's parent is cast to ViewerImagePanel. This handler
                        // therefore only works when the event comes from a scroll bar placed
                        // directly inside a ViewerImagePanel.
                        final ViewerImagePanel ip = (ViewerImagePanel) ((JScrollBar) e.getSource()).getParent();
                        final boolean isIgnoreEvents = ip.isIgnoreScrollEvents();
                        // A position change is re-broadcast only when the source panel is
                        // processing scroll events and not ignoring them. This check is what stops
                        // the loop below from feeding back into itself.
                        if (!isIgnoreEvents && ip.isProcessScrollEvents()) {
                            for (final ViewerImagePanel pn : m_PanelProvider.getAllImagePanels()) {
                                // Each panel, including the source panel, has processing switched
                                // off while its position is set. The adjustment event that this
                                // triggers is then dropped by the check above instead of being
                                // broadcast again. Processing is switched back on right after. If
                                // the order of these three calls changes, every panel
                                // re-broadcasts and the updates recurse.
                                pn.setProcessScrollEvents(false);
                                pn.setHorizontalScrollPosition(value);
                                pn.setProcessScrollEvents(true);
                            }
                        }

                    }
                });

                ip.addVerticalAdjustmentListener(new ViewerToolBarAdjustmentListener() {
                    @Override
                    public void adjustmentValueChanged(AdjustmentEvent e) {
                        // The vertical handler follows the same rules as the horizontal one:
                        // re-broadcast only from a panel that is processing events, and switch
                        // processing off around each set.
                        final int value = e.getValue();
                        final ViewerImagePanel ip = (ViewerImagePanel) ((JScrollBar) e.getSource()).getParent();
                        final boolean isIgnoreEvents = ip.isIgnoreScrollEvents();
                        if (!isIgnoreEvents && ip.isProcessScrollEvents()) {
                            for (final ViewerImagePanel pn : m_PanelProvider.getAllImagePanels()) {
                                pn.setProcessScrollEvents(false);
                                pn.setVerticalScrollPosition(value);
                                pn.setProcessScrollEvents(true);
                            }
                        }

                    }
                });
            }
        }
    }

    /**
     * Add the commponent to the toolbar, setting its default border size.
     */
    protected void _addButtonToToolBar(JComponent bar, AbstractButton button, ImageIcon icon, String toolTip) {
        Insets insets = new Insets(0, 0, 0, 0);
        // An IUIActionButton always has its icon set, even to null. Any other button keeps its
        // current icon when the icon passed in is null.
        if (button instanceof IUIActionButton) {
            ((IUIActionButton) button).setIcon(icon);
        } else if (icon != null) {
            button.setIcon(icon);
        }
        // The margin is zero on all sides.
        button.setMargin(insets);
        button.setToolTipText(toolTip);
        bar.add(button);
    }

    /**
     * Enable the measurement and line chart buttons only while no tool dialog
     * is open.
     */
    @Override
    public void evtOthMainFrameRequest(OthMainFrameRequestEvent evt) {
        // Only request ID 60 changes the buttons; other requests are ignored. This listener is
        // registered only in addMeasurementsSupport, after both buttons exist.
        if (evt.getId() == OthMainFrameRequestEvent.TOOL_VISIBILITY_CHANGED) {
            boolean enabled = !ToolDialogManager.isToolOpen();
            m_LineChartButton.setEnabled(enabled);
            m_MeasureButton.setEnabled(enabled);
        }
    }

    /**
     * Handle property change events from the data review model by updating
     * the visibility of the image selector controls.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // Only these four property names update the selector. The event's new value must be the
        // viewer model, because it is cast without a check. This handler uses the controls created
        // in addWFTZControls, so it must not run before that method.
        if (evt.getPropertyName().equals("DataReview.iwfctz_change") || evt.getPropertyName().equals("DataReview.image_stack_change") || evt.getPropertyName().equals("DataReview.wv_change") || evt.getPropertyName().equals("DataReviewOverview.display_all_field")) {
            IDataReviewViewerModel newModel = (IDataReviewViewerModel) evt.getNewValue();
            // The time point controls are shown only for more than one active time point, and the
            // Z controls only for more than one Z section.
            boolean fiveD = newModel.getDRNumberOfActiveTimePoints() > 1;
            m_TimePointSpinner.setVisible(fiveD);
            m_TimePointLabel.setVisible(fiveD);
            boolean threeD = newModel.getDRNumberOfZSections() > 1;
            m_ZSectionSpinner.setVisible(threeD);
            m_ZSectionLabel.setVisible(threeD);
            boolean field = newModel.getDRNumberOfFields() > 1;
            boolean displayAll = false;
            boolean pointList = false;
            // If there is no image stack or no protocol, the data is treated as not being a point
            // list.
            if (newModel.getDRImageStack() != null && newModel.getDRImageStack().getProtocol() != null) {
                pointList = newModel.getDRImageStack().getProtocol().isPointList();
            }
            // Display-all is read only from an overview model; other models count as not
            // displaying all fields.
            if (newModel instanceof IDataReviewOverviewModel) {
                displayAll = ((IDataReviewOverviewModel) newModel).isDisplayAllFields();
            }
            // The field controls are hidden whenever all fields are displayed, even if there are
            // several fields.
            m_FieldSpinner.setVisible(field && displayAll == false);
            m_FieldLabel.setVisible(field && displayAll == false);
            // The well list is shown only for more than one scanned well, and never for a
            // point-list protocol.
            boolean scanWell = newModel.getDRScannedWells().size() > 1 && pointList == false;
            m_WellListComboBox.setVisible(scanWell);
            m_WellListLabel.setVisible(scanWell);
            // The button is enabled from the raw field count, not from whether the field controls
            // are shown. For example, with one well, four fields and display-all on, the field
            // spinner is hidden but the button stays enabled.
            boolean enabled = scanWell || field || threeD || fiveD;
            m_WFTZButton.setEnabled(enabled);
        }
    }

    /**
     * An object for carrying status info
     */
    public class statusInfo {

        public int currentZ;
        public int currentT;

        /**
         * A plain holder for the Z and T values sent with STATUS_CHANGED_PROPERTY.
         */
        public statusInfo(int z, int t) {
            currentZ = z;
            currentT = t;
        }
    }

    /**
     * Marker type used to find and remove the component listeners added by
     * this toolbar.
     */
    public interface ViewerToolBarComponentListener extends ComponentListener {
    }

    /**
     * Marker type used to find and remove the canvas listeners added by this
     * toolbar.
     */
    public interface ViewerToolBarCanvasListener extends ActionListener {
    }

    /**
     * Marker type used to find and remove the adjustment listeners added by
     * this toolbar.
     */
    public interface ViewerToolBarAdjustmentListener extends AdjustmentListener {
    }

    /**
     * Handler for ImageRoiToolListener events
     */
    private final class ImageRoiToolAction implements ImageRoiToolListener {

        @Override
        public void stateChanged(ImageRoiEvent evt) {
            int eventId = evt.getEventID();
            // Only event IDs 0 and 1 are handled; any other ID is ignored. This listener is
            // registered only at the end of addZoomControls, after the ROI button has been
            // created, so m_ZoomInRoiButton is not null here.
            if (eventId == ImageRoiEvent.ROI_SELECTED) {
                ImageRoiTool tool = (ImageRoiTool) evt.getSource();
                int zoom = tool.computeRoiZoom();
                Point center = tool.computeRoiCenter();
                // The panel provider is taken from the tool that sent the event, not from this
                // toolbar's field.
                IViewerImagePanelProvider panelProvider = tool.getPanelProvider();
                /* Update the zoom model with the new zoom. */
                zoom = panelProvider.getZoomModel().setZoom(zoom);
                /*
                 * Reset the image panel scale and center
                 */
                ViewerImagePanel imagePanel = panelProvider.getFocusedImagePanel();
                // The value returned by setZoom, not the requested one, is applied to the panel.
                // Fit mode is switched off first so the panel shows that explicit scale. The
                // center is then set, and the canvas is told the center moved.
                imagePanel.setScaleToFit(false);
                imagePanel.setScale(zoom);
                int fx = center.x;
                int fy = center.y;
                imagePanel.setImageCenterPoint(fx, fy);
                imagePanel.getImageCanvas().notifyImageCenterChanged();
                /* Return Zoom In to Selection button to 'off' state */
                m_ZoomInRoiButton.setIcon(s_ZoomToROIOffIcon);
            } else if (eventId == ImageRoiEvent.ROI_CLEARED) {
                /* Return Zoom In to Selection button to 'off' state */
                m_ZoomInRoiButton.setIcon(s_ZoomToROIOffIcon);
            }
        }
    }
}
