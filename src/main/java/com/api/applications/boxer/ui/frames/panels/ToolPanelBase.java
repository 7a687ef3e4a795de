/*
 * Supplies the shared behavior of a measurement tool panel that shows its measurements through one
 * overlay renderer per image panel, with the overlay class chosen by each subclass. The open and
 * close methods turn that overlay's measurement display on or off, and they count the tool in and
 * out of the shared mouse handler. setRendererProvider moves this panel's property listener from
 * the old provider's focused composite viewer to the new one, then calls the subclass's _reconnect
 * and fires TITLE_PROPERTY. Toolkit-wide key listeners toggle freezing with Escape and complete a
 * path with Enter, but only while the pointer is over this panel or the focused image panel. The
 * inner tool bar base owns the color, font, line-width and save controls, and writes each choice
 * into the outer panel's fields and into the focused overlay.
 */
package com.api.applications.boxer.ui.frames.panels;

import com.api.applications.boxer.BoxerPreferences;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.events.LclFontChooserEvent;
import com.api.applications.boxer.events.LclFontChooserListener;
import com.api.applications.boxer.ui.components.userdefined.MouseEnabledButton;
import com.api.applications.boxer.ui.datareview.renderers.CompositeViewer;
import com.api.applications.boxer.ui.datareview.renderers.IImageRendererProvider;
import com.api.applications.boxer.ui.datareview.renderers.ISingleRendererContainer;
import com.api.applications.boxer.ui.dialogs.BugFixFileChooser;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.applications.boxer.utils.ColorLineIcon;
import com.api.framework.file.filters.CSVFilter;
import com.api.framework.util.Debug;
import com.api.framework.util.Platform;
import com.api.framework.util.SimpleImageIcon;
import com.api.iwl.util.FontChooserDialog;
import com.api.iwl.util.GuiUtil;
import com.api.tools.measure.DefaultMeasureMouseHandler;
import com.api.tools.measure.MeasureModel;
import com.api.ui.UIUtility;
import com.api.ui.panels.ImagePanel;
import com.api.ui.renderers.ImageOverlayRenderer;
import com.api.ui.renderers.ToolOverlayRendererBase;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base panel for the measurement tools.
 */
public abstract class ToolPanelBase extends JPanel implements PropertyChangeListener
{
    /** A property that is fired whenever the title property should be read/refreshed. */
    public static final String TITLE_PROPERTY = "renderer.changed";
    /** The default font. */
    protected static final Font REG_FONT1 = IUIResources.getStandardFont(IUIResources.StandardFont.DEFAULT_M1);
    /** The default font. */
    protected static final Font SMALL_FONT = IUIResources.getStandardFont(IUIResources.StandardFont.DEFAULT_M2);
    /** The line color. */
    protected Color m_LineColor;
    /** The cross-hair color. */
    protected Color m_CrosshairColor;
    /** The label color. */
    protected Color m_LabelColor;
    /** The label font. */
    protected Font m_LabelFont = null;
    /** The platform dependent panel font. */
    protected Font m_Font;
    /** The user defined line average width in pixels. */
    protected int m_LineWidth_pix;
    /** The last image panel. */
    protected ImagePanel m_LastImagePanel;
    /** The last panels. */
    protected List<ViewerImagePanel> m_LastPanels = new ArrayList<>();
    /** The parent measure model. */
    protected MeasureModel m_MeasModel;
    /** Provider of zero or more renderers. */
    protected IImageRendererProvider m_RendererProvider;
    /** Mouse listener. */
    protected DefaultMeasureMouseHandler m_MouseHandler;

    /**
     * Constructor.
     *
     * @param mm      The parent measure model. Must not be null.
     */
    protected ToolPanelBase(MeasureModel mm)
    {
        this.setLayout(new BorderLayout());

        m_MeasModel = mm;
        // The mouse handler is built on the same measure model this panel configures below, so
        // what it records lands in that model; its second argument is passed as null.
        m_MouseHandler = new DefaultMeasureMouseHandler(m_MeasModel, null);

        // Yellow lines, cross-hairs and labels with a 1 pixel width are the starting values;
        // _newOverlayRenderer(panel) copies these fields onto every overlay it creates, so later
        // changes to them reach only overlays made afterwards or updated explicitly.
        m_LineColor = Color.YELLOW;
        m_CrosshairColor = Color.YELLOW;
        m_LabelColor = Color.YELLOW;
        m_LineWidth_pix = 1;
        // The BOLD font set here lasts only until a tool bar base is constructed, because that
        // constructor assigns this same outer field to a BOLD_M1 font.
        m_LabelFont = IUIResources.getStandardFont(IUIResources.StandardFont.BOLD);

        // A platform code of 0 selects REG_FONT1 and every other code selects SMALL_FONT.
        if (Platform.getPlatform() == 0) {
            m_Font = REG_FONT1;
        } else {
            m_Font = SMALL_FONT;
        }

        // The model gets spatial units code 2 and a width of 1 pixel, which matches the spinner's
        // starting value of 1, so the model and the control agree before the user touches
        // anything.
        m_MeasModel.setSpatialUnits(2);
        m_MeasModel.setLineWidth_pix(m_LineWidth_pix);
    }

    /**
     * Open the tool pane.
     *
     */
    public abstract void open();

    /**
     * Open the tool pane.
     *
     * @param overlayClazz The specific overlay class.
     */
    protected void open(Class<? extends ToolOverlayRendererBase> overlayClazz)
    {
        // setRendererProvider must run before open, since the provider is read here; only the
        // overlay of the focused image panel is enabled, with measurements shown and point labels
        // starting hidden, and a panel without such an overlay is skipped.
        ToolOverlayRendererBase overlay = _getOverlayRenderer(m_RendererProvider.getFocusedImagePanel(), overlayClazz);

        if (overlay != null) {
            overlay.setDisplayMeasurements(true);
            overlay.setDrawPointLabels(false);
        }

        // Unfreezing first means a freeze toggled by Escape during an earlier session does not
        // carry over into the newly opened tool; the subclass toolbar refresh follows.
        m_MouseHandler.setFrozen(false);
        _refreshToolbar();

        //Turn on mouse listening.
        if (m_MouseHandler != null) {
            // open raises the handler's tool count and close lowers it, so the two calls are
            // expected in pairs; mouse handling is started after the count is raised.
            m_MouseHandler.incrementToolCount();
            m_MouseHandler.startMouseHandling();

            //Force the image panels to refresh themselves.
            _updateImagePanels();
        }
    }

    /**
     * Close the tool panel.
     *
     */
    public abstract void close();

    /**
     * Close the tool panel.
     *
     * @param overlayClazz The specific overlay class.
     */
    protected void close(Class<? extends ToolOverlayRendererBase> overlayClazz)
    {
        // Unlike open, close walks every image panel of every renderer, so the overlay of the
        // given class is hidden on all of them, not only on the focused panel.
        List<ISingleRendererContainer> ra = m_RendererProvider.getAllRenderers();

        for (ISingleRendererContainer r : ra) {
            List<ViewerImagePanel> pa = r.getAllImagePanels();

            for (ViewerImagePanel ip : pa) {
                ToolOverlayRendererBase overlay = _getOverlayRenderer(ip, overlayClazz);

                if (overlay != null) {
                    overlay.setDisplayMeasurements(false);
                }
            }
        }

        //Turn off mouse listening.
        if (m_MouseHandler != null) {
            // Mirrors open: the tool count is lowered and mouse handling ended, then every panel
            // repaints so the hidden overlays disappear.
            m_MouseHandler.decrementToolCount();
            m_MouseHandler.endMouseHandling();

            //Force the image panels to refresh themselves.
            _updateImagePanels();
        }
    }

    /**
     * Refreshes the image panels of all renderers.
     */
    protected void _updateImagePanels()
    {
        // Every panel of every renderer gets refresh(true); the color, font, hide and visibility
        // handlers call this after changing an overlay so the change becomes visible.
        List<ISingleRendererContainer> ra = m_RendererProvider.getAllRenderers();

        for (ISingleRendererContainer r : ra) {
            List<ViewerImagePanel> pa = r.getAllImagePanels();

            for (ViewerImagePanel ip : pa) {
                ip.refresh(true);
            }
        }
    }

    /**
     * Handle property changes.
     *
     * @param evt      The change event
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Events that arrive while this panel is not on screen are dropped, so a hidden tool
        // neither reconnects nor re-registers.
        if (!isShowing()) {
            return;
        }

        // The current-changed name is matched exactly as written; it triggers _reconnect, while a
        // focus change re-runs setRendererProvider with the same provider, which re-registers the
        // listener on the focused viewer's model, clears m_LastImagePanel, reconnects and re-fires
        // the title.
        if (evt.getPropertyName().equals("DataReivew.current_changed")) {
            _reconnect();
        } else if (evt.getPropertyName().equals("DataReview.focus")) {
            setRendererProvider(m_RendererProvider);
        }
    }

    /**
     * _addKeyListener
     *
     * @param connect_endpoints Also add the Enter key listener that completes the path.
     */
    protected void _addKeyListener(boolean connect_endpoints)
    {
        //Add a key listener to freeze and unfreeze the lines.
        getToolkit().addAWTEventListener(new AWTEventListener() {
            // Registered on the toolkit, this listener receives key events from every window of
            // the application, so doKeyHandling is what limits it to this tool.
            public void eventDispatched(AWTEvent event)
            {
                if (!(event instanceof KeyEvent)) {
                    return;
                }

                final KeyEvent key_event = (KeyEvent)event;

                // Pointer position, not keyboard focus, decides whether the key applies; see
                // doKeyHandling.
                if (!doKeyHandling()) {
                    return;
                }

                int id = key_event.getID();

                // Escape acts on release and flips the frozen state: a first release freezes the
                // handler, a second unfreezes it.
                if ((key_event.getKeyCode() == KeyEvent.VK_ESCAPE) && (id == KeyEvent.KEY_RELEASED)) {
                    if (m_MouseHandler != null) {
                        m_MouseHandler.setFrozen(!m_MouseHandler.isFrozen());
                    }
                }
            }
        }, AWTEvent.KEY_EVENT_MASK);

        // The Enter listener is added only when requested, so tools without path completion leave
        // Enter alone.
        if (connect_endpoints) {
            //Add a key listener to connect the line endpoints.
            getToolkit().addAWTEventListener(new AWTEventListener() {
                public void eventDispatched(AWTEvent event)
                {
                    if (!(event instanceof KeyEvent)) {
                        return;
                    }

                    final KeyEvent key_event = (KeyEvent)event;

                    if (!doKeyHandling()) {
                        return;
                    }

                    int id = key_event.getID();

                    // Enter acts on press, and only while the handler is not frozen, so a frozen
                    // tool ignores path completion.
                    if ((key_event.getKeyCode() == KeyEvent.VK_ENTER) && (id == KeyEvent.KEY_PRESSED)) {
                        if ((m_MouseHandler != null) && !m_MouseHandler.isFrozen()) {
                            m_MouseHandler.completePath();
                        }
                    }
                }
            }, AWTEvent.KEY_EVENT_MASK);
        }
    }

    /**
     * doKeyHandling.
     *
     * @return true if the mouse pointer is over this panel or the focused image panel, false - otherwise.
     */
    private boolean doKeyHandling()
    {
        // A panel that is not showing returns false at once; otherwise the pointer's screen
        // position is converted into each component's coordinates and tested.
        if (!(isShowing())) {
            return false;
        }

        Point screen_loc = MouseInfo.getPointerInfo().getLocation();
        // The clone keeps screen_loc in screen coordinates so it can be converted a second time
        // for the image panel.
        Point local_loc = (Point)screen_loc.clone();
        SwingUtilities.convertPointFromScreen(local_loc, this);

        // The first test checks the converted point against this panel's bounds rectangle.
        boolean contains_loc = this.getBounds().contains(local_loc);
        boolean contains_loc2 = false;

        // The second test needs both a provider and a focused image panel; with either missing
        // only the first test counts. Example: a pointer over the focused image but outside this
        // panel still gives true.
        if ((m_RendererProvider != null) && (_getImagePanel() != null)) {
            local_loc = (Point)screen_loc.clone();
            SwingUtilities.convertPointFromScreen(local_loc, _getImagePanel());
            contains_loc2 = (m_RendererProvider != null) && (_getImagePanel() != null) &&
                            _getImagePanel().contains(local_loc);
        }

        if (contains_loc2 || contains_loc) {
            return true;
        }

        return false;
    }

    /**
     * setRendererProvider
     *
     * @param source      The renderer provider.
     */
    public void setRendererProvider(IImageRendererProvider source)
    {
        // Before switching, the panel stops listening to the data review model of the old
        // provider's focused composite viewer; a focused renderer of any other type has no model
        // to detach from.
        if ((m_RendererProvider != null) && (m_RendererProvider.getFocusedRenderer() instanceof CompositeViewer)) {
            ((CompositeViewer)m_RendererProvider.getFocusedRenderer()).getDataReviewModel()
              .removePropertyChangeListener(this);
        }

        m_RendererProvider = source;

        // Registering on the new focused composite viewer's model is what delivers the events that
        // propertyChange handles.
        if ((m_RendererProvider != null) && (m_RendererProvider.getFocusedRenderer() instanceof CompositeViewer)) {
            ((CompositeViewer)m_RendererProvider.getFocusedRenderer()).getDataReviewModel()
              .addPropertyChangeListener(this);
        }

        // Clearing the last image panel before _reconnect means the subclass sees no earlier panel
        // when it connects.
        m_LastImagePanel = null;

        _reconnect();
        // The title goes from an empty string to the provider's renderer type name; the name is
        // read from the provider, so source must not be null here.
        firePropertyChange(ToolPanelBase.TITLE_PROPERTY, "", m_RendererProvider.getRendererTypeName());
    }

    /**
     * Listen to a different image panel.
     *
     */
    protected abstract void _reconnect();

    /**
     * _refreshToolbar
     */
    protected abstract void _refreshToolbar();

    /**
     * _getImagePanel
     *
     * @return the image panel for the measurements.
     */
    protected ViewerImagePanel _getImagePanel()
    {
        // Measurements target the provider's focused image panel, so a provider must already be
        // set.
        return m_RendererProvider.getFocusedImagePanel();
    }

    /**
     * _getOverlayRenderer
     *
     * @param overlayClazz The overlay class
     *
     * @return The appropriate overlay instance
     */
    protected ToolOverlayRendererBase _getOverlayRenderer(Class<? extends ToolOverlayRendererBase> overlayClazz)
    {
        // Looks up the overlay of the given class on the focused image panel.
        return _findMeasureOverlayRenderer(_getImagePanel(), overlayClazz);
    }

    /**
     * _getOverlayRenderer
     *
     * @param panel
     * @param overlayClazz The overlay class
     *
     * @return The appropriate overlay instance
     */
    protected ToolOverlayRendererBase _getOverlayRenderer(ViewerImagePanel panel,
        Class<? extends ToolOverlayRendererBase> overlayClazz)
    {
        // Forwards the given panel unchanged to the lookup.
        return _findMeasureOverlayRenderer(panel, overlayClazz);
    }

    /**
     * _newOverlayRenderer
     *
     * @param panel
     * @param mm
     *
     * @return a new tool overlay
     */
    protected abstract ToolOverlayRendererBase _newOverlayRenderer(ViewerImagePanel panel, MeasureModel mm);

    /**
     * _newOverlayRenderer
     *
     * @param panel
     *
     * @return ToolOverlayRendererBase New Tool Overlay
     */
    protected ToolOverlayRendererBase _newOverlayRenderer(ViewerImagePanel panel)
    {
        // The subclass builds the concrete overlay on the shared measure model; the current line,
        // cross-hair and label colors and the label font are then copied on, so a new overlay
        // matches the tool bar's current choices.
        ToolOverlayRendererBase overlay = _newOverlayRenderer(panel, m_MeasModel);
        overlay.setLineColor(m_LineColor);
        overlay.setCrosshairColor(m_CrosshairColor);
        overlay.setLabelColor(m_LabelColor);
        overlay.setFont(m_LabelFont);

        return overlay;
    }

    /**
     * _turnOnOverlay
     *
     * Adds or finds an existing overlay.
     *
     * @param panel
     */
    protected void _turnOnOverlay(ViewerImagePanel panel, Class<? extends ToolOverlayRendererBase> overlayClazz)
    {
        // An overlay that already exists is reused, and a new one is created and added only when
        // the lookup finds none, so repeated calls keep one overlay of the class per panel.
        ToolOverlayRendererBase overlay = _getOverlayRenderer(panel, overlayClazz);

        if (overlay == null) {
            overlay = _newOverlayRenderer(panel);
            panel.addOverlayRenderer(overlay);

            Debug.info("Add overlay: " + overlay.m_ID + " to " + panel.m_ID);
        }

        // Visibility follows whether this tool panel is showing; for example, turning on an
        // overlay while the tool is hidden adds it with measurements off.
        overlay.setDisplayMeasurements(isShowing());
    }

    /**
     * _turnOffAllOverlays
     *
     * Hides all tool overlays of the panel.
     *
     * @param panel
     */
    protected void _turnOffAllOverlays(ViewerImagePanel panel)
    {
        // Looking up by the base class matches the overlays of every tool type on the panel, not
        // only this tool's class.
        List<ImageOverlayRenderer> overlays = panel.getOverlayRenderersInstanceOfClass(ToolOverlayRendererBase.class);

        for (ImageOverlayRenderer o : overlays) {
            ((ToolOverlayRendererBase)o).setDisplayMeasurements(false);
        }
    }

    /**
     * _findMeasureOverlayRenderer
     *
     * @param panel
     * @param overlayClazz
     *
     * @return the panel's overlay of the given class, or null
     */
    protected ToolOverlayRendererBase _findMeasureOverlayRenderer(ViewerImagePanel panel,
        Class<? extends ToolOverlayRendererBase> overlayClazz)
    {
        // The assertion states the one-overlay-per-class rule and runs only when assertions are
        // enabled; a null or empty list, or a first element that is not a tool overlay, gives
        // null.
        List<ImageOverlayRenderer> measurementsOverlays = panel.getOverlayRenderersInstanceOfClass(overlayClazz);
        assert (measurementsOverlays.size() < 2);

        if (measurementsOverlays == null || measurementsOverlays.isEmpty() ||
                !(measurementsOverlays.get(0) instanceof ToolOverlayRendererBase)) {
            return null;
        }

        return (ToolOverlayRendererBase)measurementsOverlays.get(0);
    }

    // ----------------------------------------------------------
    /**
     * Inner class _ToolToolBarBase base class.
     *
     * @see JToolBar
     * @see LclFontChooserEvent
     */
    protected abstract class _ToolToolBarBase extends JToolBar implements LclFontChooserListener
    {
        /** Vertical offset of a dialog below its button. */
        protected static final int Y_POSITION_OFFSET = 10;
        /** Whether the chooser listeners react to changes. */
        protected boolean m_IsListening;
        /** The line width input. */
        protected JLabel m_LineWidthLabel;
        /** The line width input spinner. */
        protected BoxerNumberSpinner m_LineWidthSpinner_pix;
        /** The save results icon */
        protected final ImageIcon m_SaveIcon;
        /** The save results. */
        protected JButton m_SaveButton;
        /** Down arrow used for drop down menus. */
        protected final ImageIcon m_DownArrowIcon20;
        /** Drop down button used to select font color dialog. */
        protected JButton m_FontDropDownButton;
        /** Button to hide points labels. */
        protected JButton m_HideLabelButton;
        /** Button to hide all points. */
        protected JButton m_HideButton;
        /** The font button color icon. */
        protected final ColorLineIcon m_FontIcon;
        /** The default measurement line color icon. */
        protected final ColorLineIcon m_LineIcon;
        /** The cross-hair color icon. */
        protected final ColorLineIcon m_CrosshairIcon;
        /** Color selection dialog. */
        protected JColorChooser m_LineColorChooser = null;
        /** Color selection dialog. */
        protected JColorChooser m_CrosshairColorChooser = null;
        /** Color selection dialog. */
        protected JColorChooser m_LabelColorChooser = null;
        /** Color selection dialog. */
        protected final JDialog m_LineColorChooserDialog;
        /** Color selection dialog. */
        protected final JDialog m_CrosshairColorChooserDialog;
        /** Color selection dialog. */
        protected final JDialog m_LabelColorChooserDialog;
        /** Font selection dialog. */
        protected FontChooserDialog m_FontChooserDialog = null;
        /** The CSV file chooser. */
        protected JFileChooser m_CSVFileChooser = null;
        //Buttons.
        /** Button that opens a color selection dialog. */
        protected JButton m_LineColorButton = null;
        /** Button that opens a color selection dialog. */
        protected JButton m_CrosshairColorButton = null;
        /** Button that opens a color selection dialog. */
        protected JButton m_FontButton = null;
        /**
         * The overlay class that the hide buttons and the font and color handlers of this tool bar
         * look up on the focused panel.
         */
        protected Class<? extends ToolOverlayRendererBase> m_OverlayClazz;
        /*The parent tool panel.*/
        private ToolPanelBase m_Parent;

        // ----------------------------------------------------------
        /**
         * Tool bar base.
         *
         * @param parent
         * @param overlayClazz The class which the tool bar is tied to.
         *
         * @see JToolBar
         */
        public _ToolToolBarBase(ToolPanelBase parent, Class<? extends ToolOverlayRendererBase> overlayClazz)
        {
            super();

            // Stored first because the dialogs created below use it to find their owner frame.
            m_Parent = parent;
            m_OverlayClazz = overlayClazz;

            //Load images.
            m_SaveIcon = SimpleImageIcon.loadImageIcon("/images/save20.gif");
            // The down arrow is the icon for the drop-down button next to the font button.
            m_DownArrowIcon20 = SimpleImageIcon.loadImageIcon("/images/downArrow4by16.gif");

            // This assigns the enclosing panel's label font, so the font chooser below, and
            // overlays created afterwards, start from BOLD_M1 instead of the BOLD font set by the
            // outer constructor.
            m_LabelFont = IUIResources.getStandardFont(IUIResources.StandardFont.BOLD_M1);

            ImageIcon line_icon = SimpleImageIcon.loadImageIcon("/images/line_color.gif");
            // Each color icon starts from the outer panel's current color over this tool bar's
            // background; the selection listeners recolor these same icon objects later.
            m_LineIcon = new ColorLineIcon(line_icon, m_LineColor, getBackground());

            ImageIcon crosshair_icon = SimpleImageIcon.loadImageIcon("/images/cross_hair_color.gif");
            m_CrosshairIcon = new ColorLineIcon(crosshair_icon, m_CrosshairColor, getBackground());

            ImageIcon font_icon = SimpleImageIcon.loadImageIcon("/images/font_color16.gif");
            m_FontIcon = new ColorLineIcon(font_icon, m_LabelColor, getBackground());

            // Each chooser starts on the current color; each dialog is modal, owned by the frame
            // that holds the parent panel, and runs its matching selection listener on OK, while
            // cancel has no listener.
            m_LineColorChooser = new JColorChooser(m_LineColor);
            m_CrosshairColorChooser = new JColorChooser(m_CrosshairColor);
            m_LabelColorChooser = new JColorChooser(m_LabelColor);
            m_LineColorChooserDialog = JColorChooser.createDialog(JOptionPane.getFrameForComponent(m_Parent),
                    "Choose Color", true, m_LineColorChooser, new LineColorSelectionListener(), null);
            m_LineColorChooserDialog.setIconImage(line_icon.getImage());
            m_CrosshairColorChooserDialog = JColorChooser.createDialog(JOptionPane.getFrameForComponent(m_Parent),
                    "Choose Color", true, m_CrosshairColorChooser, new CrosshairColorSelectionListener(), null);
            m_CrosshairColorChooserDialog.setIconImage(crosshair_icon.getImage());
            m_LabelColorChooserDialog = JColorChooser.createDialog(JOptionPane.getFrameForComponent(m_Parent),
                    "Choose Color", true, m_LabelColorChooser, new LabelColorSelectionListener(), null);
            m_LabelColorChooserDialog.setIconImage(font_icon.getImage());

            // The font chooser starts on the label font and reports changes through
            // evtFontChooser, because this tool bar registers itself as its listener.
            m_FontChooserDialog = new FontChooserDialog(m_Parent, m_LabelFont);
            m_FontChooserDialog.LocalFontChooserEvents.addEventListener(this);

            // The save chooser accepts files only, opens at the desktop directory and has the CSV
            // filter both added and selected as the default.
            m_CSVFileChooser = new BugFixFileChooser("Save Line Profile As CSV File.");
            m_CSVFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            m_CSVFileChooser.setCurrentDirectory(new File(Platform.getDesktopDir()));

            CSVFilter csv_filter = new CSVFilter();
            m_CSVFileChooser.addChoosableFileFilter(csv_filter);
            m_CSVFileChooser.setFileFilter(csv_filter);

        }

        // ----------------------------------------------------------
        /**
         * _buildToolBar
         *
         * @param add_selector Add the method selector if true.
         * @param add_line_width Add the display and control line width.
         */
        protected void _buildToolBar(boolean add_selector, boolean add_line_width)
        {
            // Fixed in place, rollover styling, no border.
            setFloatable(false);
            setRollover(true); //Change UI.
            setBorder(GuiUtil.emptyBorder);

            m_LineWidthLabel = new JLabel("Line Width");
            m_LineWidthLabel.setToolTipText("Line width in pixels. Used for averaging.");
            // The model runs from 1 to 99 in steps of 2 starting at 1, so spinner arrows step
            // through odd widths only: 1, 3, 5 and so on.
            m_LineWidthSpinner_pix = new BoxerNumberSpinner(new BoxerSpinnerNumberModel(1, 1, 99, 2));

            // Equal preferred, minimum and maximum sizes pin the spinner at 60 pixels wide by the
            // default widget height.
            Dimension dim = new Dimension(60, UIUtility.getDefaultWidgetHeight());
            m_LineWidthSpinner_pix.enforceLimits(true);
            m_LineWidthSpinner_pix.setPreferredSize(dim);
            m_LineWidthSpinner_pix.setMinimumSize(dim);
            m_LineWidthSpinner_pix.setMaximumSize(dim);

            m_LineWidthSpinner_pix.addChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent e)
                    {
                        // The width is kept odd: a typed 4 becomes 5 and is written back to the
                        // spinner, which fires this listener again with 5, an odd value that
                        // passes straight through; the model then gets the width and recalculates
                        // its table data.
                        Integer val = (Integer)m_LineWidthSpinner_pix.getValue();
                        m_LineWidth_pix = val.intValue();

                        if (m_LineWidth_pix % 2 == 0) {
                            m_LineWidth_pix++;
                            m_LineWidthSpinner_pix.setValue(new Integer(m_LineWidth_pix));
                        }

                        m_MeasModel.setLineWidth_pix(m_LineWidth_pix);
                        m_MeasModel.recalculateTableData();
                    }
                });

            m_SaveButton = new JButton("Save");
            m_SaveButton.setIcon(m_SaveIcon);
            // The text given to the constructor is cleared so that only the icon shows, and the
            // tooltip carries the description.
            m_SaveButton.setText(null);
            m_SaveButton.setToolTipText("Save line profiles in a CSV file.");
            // Save starts disabled and is turned on through enableSave.
            m_SaveButton.setEnabled(false);

            m_LineColorButton = new JButton("Line Color");
            m_LineColorButton.setIcon(m_LineIcon.getImageIcon());
            m_LineColorButton.setText(null);
            m_LineColorButton.setToolTipText("Change the color of the profile measurement lines.");

            m_CrosshairColorButton = new JButton("Cross-hair Color");
            m_CrosshairColorButton.setIcon(m_CrosshairIcon.getImageIcon());
            m_CrosshairColorButton.setText(null);
            m_CrosshairColorButton.setToolTipText("Change the color of the point markers.");

            m_FontButton = new MouseEnabledButton("Font");
            m_FontButton.setIcon(m_FontIcon.getImageIcon());
            m_FontButton.setText(null);
            m_FontButton.setToolTipText("Change the font used to label points.");

            m_FontDropDownButton = new MouseEnabledButton();
            m_FontDropDownButton.setIcon(m_DownArrowIcon20);
            m_FontDropDownButton.setText(null);
            m_FontDropDownButton.setToolTipText("Change the font used to label points.");

            m_HideLabelButton = new JButton("Hide Labels");
            m_HideLabelButton.setToolTipText("Toggle the point labels.");
            m_HideLabelButton.setMargin(new Insets(2, 4, 2, 4));

            m_HideButton = new JButton("Hide All");
            m_HideButton.setToolTipText("Toggle the display of the lines, points, and labels.");
            m_HideButton.setMargin(new Insets(2, 4, 2, 4));

            // The order of the add calls is the left-to-right order on the bar.
            addSeparator(new Dimension(4, UIUtility.getDefaultWidgetHeight()));

            // The width controls are added only when requested, and the save button is added in
            // both cases.
            if (add_line_width) {
                add(m_LineWidthLabel);
                add(m_LineWidthSpinner_pix);
            }

            add(m_SaveButton);

            // The method selector hook, color, font and hide controls are added only when
            // add_selector is true; with false they are still created, but they are not on the
            // bar.
            if (add_selector) {
                _insertMethodSelector();
                addSeparator(new Dimension(2, UIUtility.getDefaultWidgetHeight()));
                addSeparator();
                addSeparator(new Dimension(2, UIUtility.getDefaultWidgetHeight()));
                add(m_LineColorButton);
                add(m_CrosshairColorButton);
                add(m_FontButton);
                add(m_FontDropDownButton);
                addSeparator(new Dimension(2, UIUtility.getDefaultWidgetHeight()));
                add(m_HideLabelButton);
                add(m_HideButton);
            }
        }

        // ----------------------------------------------------------
        /**
         * _addListeners
         */
        protected void _addListeners()
        {
            //JButton saveCSV.
            m_SaveButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e)
                    {
                        // set current directory from the stored result folder
                        BoxerPreferences preferences = BoxerConfigEngine.getSharedInstance().getBoxerPreferences();
                        // A stored, non-blank folder path that still exists becomes the chooser's
                        // start directory; otherwise the chooser keeps its previous directory,
                        // which is the desktop at first.
                        String lastPath = preferences.getMeasureDistanceResultFolderPath();

                        if ((lastPath != null) && (!lastPath.trim().equals(""))) {
                            File last_directory = new File(lastPath);
                            if (last_directory.exists()) {
                                m_CSVFileChooser.setCurrentDirectory(last_directory);
                            }
                        }

                        // The approve button is labelled Save; any other result leaves preferences
                        // and files untouched.
                        final int result = m_CSVFileChooser.showDialog(m_Parent,
                                "Save"); //"Save" corresponds to approve button
                        if (result == JFileChooser.APPROVE_OPTION) {
                            File f = m_CSVFileChooser.getSelectedFile();
                            //Remember the folder in the preferences
                            File parentDir = f.getParentFile();
                            // The chosen file's folder is stored before export, so the next save
                            // opens there even if writing fails.
                            preferences.setMeasureDistanceResultFolderPath(parentDir.getAbsolutePath());

                            // The subclass writes the results; the chosen file is passed as
                            // selected, with no extension added here.
                            _exportToFile(f);
                        }
                    }
                });

            //Show the font chooser dialog.
            m_FontButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e)
                    {
                        // The dialog is placed at the button's screen position, moved down by
                        // Y_POSITION_OFFSET pixels, then shown.
                        Point p = m_FontButton.getLocationOnScreen();

                        if (p != null) {
                            m_FontChooserDialog.setLocation(p.x, p.y + Y_POSITION_OFFSET);
                        }

                        m_FontChooserDialog.setVisible(true);
                    }
                });

            //Show the label color chooser dialog.
            m_FontDropDownButton.addActionListener(new ActionListener() {
                    // The arrow beside the font button opens the label color dialog rather than
                    // the font dialog.
                    public void actionPerformed(ActionEvent e)
                    {
                        Point p = m_FontDropDownButton.getLocationOnScreen();

                        if (p != null) {
                            m_LabelColorChooserDialog.setLocation(p.x, p.y + Y_POSITION_OFFSET);
                        }

                        m_LabelColorChooserDialog.setVisible(true);
                    }
                });

            //Show the line color chooser dialog.
            m_LineColorButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e)
                    {
                        Point p = m_LineColorButton.getLocationOnScreen();

                        if (p != null) {
                            m_LineColorChooserDialog.setLocation(p.x, p.y + Y_POSITION_OFFSET);
                        }

                        m_LineColorChooserDialog.setVisible(true);
                    }
                });

            //Show the cross-hair color chooser dialog.
            m_CrosshairColorButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e)
                    {
                        Point p = m_CrosshairColorButton.getLocationOnScreen();

                        if (p != null) {
                            m_CrosshairColorChooserDialog.setLocation(p.x, p.y + Y_POSITION_OFFSET);
                        }

                        m_CrosshairColorChooserDialog.setVisible(true);
                    }
                });

            //Toggle the point labels.
            m_HideLabelButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e)
                    {
                        // The button text holds the toggle state, so refresh must set it from the
                        // overlay for this to match; only the focused panel's overlay changes.
                        ToolOverlayRendererBase overlay = _getOverlayRenderer(m_OverlayClazz);

                        if (m_HideLabelButton.getText().equals("Hide Labels")) {
                            overlay.setDrawPointLabels(false);
                            m_HideLabelButton.setText("Show Labels");
                        } else {
                            overlay.setDrawPointLabels(true);
                            m_HideLabelButton.setText("Hide Labels");
                        }

                        _updateImagePanels();
                    }
                });

            //Toggle the display of all measurements.
            m_HideButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e)
                    {
                        // Same text-driven toggle as for labels, but it switches the whole
                        // measurement display of the focused overlay.
                        ToolOverlayRendererBase overlay = _getOverlayRenderer(m_OverlayClazz);

                        if (m_HideButton.getText().equals("Hide All")) {
                            overlay.setDisplayMeasurements(false);
                            m_HideButton.setText("Show All");
                        } else {
                            overlay.setDisplayMeasurements(true);
                            m_HideButton.setText("Hide All");
                        }

                        _updateImagePanels();
                    }
                });
        }

        // ----------------------------------------------------------
        /**
         * _exportToFile
         *
         * @param f
         */
        protected abstract void _exportToFile(File f);

        // ----------------------------------------------------------
        /**
         * _insertMethodSelector
         */
        protected void _insertMethodSelector()
        {
        }

        /**
         * enableSave
         *
         * @param enable changes the enabled state of the save button.
         */
        public void enableSave(boolean enable)
        {
            // Lets the subclass or owner enable saving once there are results.
            m_SaveButton.setEnabled(enable);
        }

        /**
         * evtFontChooser
         *
         * @param evt The font chooser event.
         */
        public void evtFontChooser(LclFontChooserEvent evt)
        {
            //Safety check.
            if (!m_IsListening) {
                // m_IsListening is false until the first refresh, and again while refresh runs, so
                // font events raised then are ignored.
                return;
            }

            Font font = evt.getFont();
            // The new font is kept in the outer field so overlays created later use it too, then
            // applied to the focused overlay.
            m_LabelFont = font;

            ToolOverlayRendererBase overlay = _getOverlayRenderer(m_OverlayClazz);

            overlay.setFont(m_LabelFont);

            //Force the image panels to refresh themselves.
            _updateImagePanels();
        }

        /**
         * refresh
         *
         * @param overlayClazz
         */
        public void refresh(Class<? extends ToolOverlayRendererBase> overlayClazz)
        {
            // Loads the controls from the focused overlay; listening is switched off first so that
            // events raised by these updates are dropped by the handlers.
            ToolOverlayRendererBase overlay = _getOverlayRenderer(overlayClazz);

            m_IsListening = false;
            // Each button label names the action it will take: an overlay that is displaying
            // measurements shows Hide All, and one that is hidden shows Show All.
            m_HideButton.setText(overlay.isDisplayingMeasurements() ? "Hide All" : "Show All");
            m_HideLabelButton.setText(overlay.isDrawPointLabels() ? "Hide Labels" : "Show Labels");

            Font font = overlay.getFont();
            // The font chooser is given the overlay font's family, size and style.
            m_FontChooserDialog.update(font.getFamily(), font.getSize(), font.getStyle());

            m_LineColorChooser.setColor(overlay.getLineColor());
            m_LabelColorChooser.setColor(overlay.getLabelColor());
            m_CrosshairColorChooser.setColor(overlay.getCrosshairColor());

            // Handlers react to user changes again from here on.
            m_IsListening = true;
        }

        // ----------------------------------------------------------
        /**
         * CrosshairColorSelectionListener private class.
         *
         * @see ActionListener
         *
         */
        private class CrosshairColorSelectionListener implements ActionListener
        {
            /**
             * Crosshair color selection listener.
             *
             */
            public CrosshairColorSelectionListener()
            {
            }

            /**
             * actionPerformed
             *
             * @param e
             */
            public void actionPerformed(ActionEvent e)
            {
                //Safety check.
                if (!m_IsListening) {
                    return;
                }

                // On OK, the chosen color recolors the button icon, is stored in the outer field
                // for future overlays and is set on the focused overlay, then all panels repaint.
                Color color = m_CrosshairColorChooser.getColor();
                //Change the display color and tell the model to refresh.
                m_CrosshairIcon.setColor(color);
                m_CrosshairColorButton.setIcon(m_CrosshairIcon.getImageIcon());

                m_CrosshairColor = color;
                _getOverlayRenderer(m_OverlayClazz).setCrosshairColor(m_CrosshairColor);

                //Force the image panels to refresh themselves.
                _updateImagePanels();
            }
        }

        // ----------------------------------------------------------
        /**
         * LabelColorSelectionListener private class.
         *
         * @see ActionListener
         *
         */
        private class LabelColorSelectionListener implements ActionListener
        {
            /**
             * Label color selection listener.
             *
             */
            public LabelColorSelectionListener()
            {
            }

            /**
             * actionPerformed
             *
             * @param e
             */
            public void actionPerformed(ActionEvent e)
            {
                //Safety check.
                if (!m_IsListening) {
                    return;
                }

                // The label color is shown on the font button's icon, and it is also stored for
                // future overlays and set on the focused overlay.
                Color color = m_LabelColorChooser.getColor();
                //Change the display color and tell the model to refresh.
                m_FontIcon.setColor(color);
                m_FontButton.setIcon(m_FontIcon.getImageIcon());

                m_LabelColor = color;
                _getOverlayRenderer(m_OverlayClazz).setLabelColor(m_LabelColor);

                //Force the image panels to refresh themselves.
                _updateImagePanels();
            }
        }

        // ----------------------------------------------------------
        /**
         * LineColorSelectionListener private class.
         *
         * @see ActionListener
         *
         */
        private class LineColorSelectionListener implements ActionListener
        {
            /**
             * Line Color Selection Listener.
             *
             */
            public LineColorSelectionListener()
            {
            }

            /**
             * actionPerformed
             *
             * @param e
             */
            public void actionPerformed(ActionEvent e)
            {
                //Safety check.
                if (!m_IsListening) {
                    return;
                }

                // The line color is stored for future overlays and set on the focused overlay, and
                // its icon is refreshed on the line color button.
                Color color = m_LineColorChooser.getColor();
                //Change the display color and tell the model to refresh.
                m_LineIcon.setColor(color);
                m_LineColorButton.setIcon(m_LineIcon.getImageIcon());

                m_LineColor = color;
                _getOverlayRenderer(m_OverlayClazz).setLineColor(m_LineColor);

                //Force the image panels to refresh themselves.
                _updateImagePanels();
            }
        }
    }
}
