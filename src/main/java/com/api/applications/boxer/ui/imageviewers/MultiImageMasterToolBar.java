/*
 * A Swing toolbar for a multi-image viewer, filled by separate add calls that each create one
 * optional control: an animation drop-down, a channel and color chooser pop-up (single-channel
 * only, or combined with a color image), a layout-grid picker, movie and volume-viewer buttons, a
 * refresh-rate spinner and drag-and-drop. A control exists only after its add method has run, so
 * later code such as _enableControls, release and the layout listener checks fields for null. On
 * each click, the focused renderer of the inherited m_Container supplies the panels and data model
 * used by the pop-ups, the movie dialog and the volume viewer. The movie dialog is static, so
 * every toolbar shares one instance. Dragging the toolbar exports the renderer's key through
 * DataReviewTransferHandler, and transferObject turns a transfer into a SWAP_RENDERERS request
 * event.
 */
package com.api.applications.boxer.ui.imageviewers;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.LclImageLayoutEvent;
import com.api.applications.boxer.events.LclImageLayoutListener;
import com.api.applications.boxer.events.OthDataReviewRequestEvent;
import com.api.applications.boxer.ui.components.datareview.DRAnimationPanel;
import com.api.applications.boxer.ui.components.userdefined.ActionButton;
import com.api.applications.boxer.ui.components.userdefined.DropDownButton;
import com.api.applications.boxer.ui.components.userdefined.RefreshRateSpinner;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.renderers.CompositeViewer;
import com.api.applications.boxer.ui.datareview.renderers.IDataReviewRenderer;
import com.api.applications.boxer.ui.datareview.renderers.IMultipleRendererContainer;
import com.api.applications.boxer.ui.dialogs.explorer.MovieSetupDialog;
import com.api.applications.boxer.ui.dialogs.explorer.MovieWellFieldData;
import com.api.applications.boxer.ui.dialogs.volumeviewer.VolumeViewerDialog;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIActionButton;
import com.api.applications.boxer.ui.panels.ColorImageWavelengthColorMapSetupPanel;
import com.api.applications.boxer.ui.panels.ImageViewLayoutSetupPanel;
import com.api.applications.boxer.ui.panels.SingleChannelWavelengthColorMapSetupPanel;
import com.api.applications.boxer.ui.panels.utils.DataReviewTransferHandler;
import com.api.applications.boxer.ui.panels.utils.DataReviewTransferHandler.IKeyProvider;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.framework.util.SimpleImageIcon;
import com.api.iwl.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.TransferHandler;

/**
 * Implements the object-transfer and key-provider callbacks that DataReviewTransferHandler needs,
 * plus mouse motion so a drag on the toolbar can start the export.
 */
public class MultiImageMasterToolBar extends ViewerToolBar
    implements DataReviewTransferHandler.IObjectTransfer, DataReviewTransferHandler.IKeyProvider, MouseMotionListener
{

	/**
	 * Created by addTableControl; it holds the layout-grid picker in its drop-down menu even when
	 * the button itself is not added to the toolbar.
	 */
	private DropDownButton                			m_TableButton;

    /**
     * The picker is created in addTableControl, and getImageViewLayoutSetup returns it, so that
     * method gives null until addTableControl has run.
     */
    private ImageViewLayoutSetupPanel			    m_ImageViewLayoutSetupPanel;

    /**
     * Set by either wavelength add method and cleared by release, which is why the layout listener
     * checks it for null before pushing a new panel list.
     */
    private SingleChannelWavelengthColorMapSetupPanel m_SingleChannelWavelengthChooserPanel;

    /**
     * Both wavelength add methods assign this field, so it refers to the button of whichever one
     * ran last.
     */
    private DropDownButton         			        m_WavelengthChooserButton;

    /**
     * An undecorated dialog standing in for a drop-down menu. It opens below the chooser button
     * and hides when it loses focus or when the main frame is activated.
     */
    private JDialog                   			    m_WavelengthChooserPopup;

    private ActionButton       					    m_MovieButton;

    private DropDownButton       					m_AnimationButton;

    private DRAnimationPanel					    m_AnimationPanel;

    /**
     * getKey casts this renderer to IKeyProvider, so drag-and-drop needs a renderer that
     * implements it.
     */
    private IDataReviewRenderer						m_Renderer;

    /**
     * Receives row and column changes from the layout picker. The constructor also passes it to
     * the superclass as a Container, so it must be a Component subclass.
     */
    private final IMultipleRendererContainer		m_LayoutManager;

	// Refresh rate control for acquisitions
	private BoxerNumberSpinner		m_RefreshRateSpinner			= null;

    // Volume ViewerDialog control
	private IUIActionButton s_VolumeRendererButton;
	/**
	 * Created on the first volume-viewer click and reused afterwards.
	 */
	private VolumeViewerDialog m_VVDialog;

	// Icons for the various buttons
    public static ImageIcon s_MovieIcon	 					= SimpleImageIcon.loadImageIcon("/images/play_movie20.png");
    /**
     * Static, so each icon is loaded once when the class loads and is shared by every toolbar.
     */
    public static ImageIcon s_VolViewerIcon	 				= SimpleImageIcon.loadImageIcon("/images/vol_viewer20.png");

	/**
	 * Static and created lazily in _displayMovieDialog, so all toolbars share one dialog and its
	 * screen position is fixed by the location given at the first call.
	 */
	private static MovieSetupDialog s_MovieDialog = null;


	/**
	 * container supplies the focused renderer used by the button handlers, while layoutMgr is the
	 * grid whose rows and columns the table picker changes. The two can be different objects.
	 */
	public MultiImageMasterToolBar(BoxerAppWindow frame,
                                   IMultipleRendererContainer container,
                                   IDataReviewRenderer rend,
								   IMultipleRendererContainer layoutMgr,
								   IViewerImagePanelProvider colorPanelProvider)
	{
		// The cast throws ClassCastException if layoutMgr is not a Container.
		super(frame, container, (Container)layoutMgr, colorPanelProvider);
		m_Renderer = rend;
		m_LayoutManager = layoutMgr;
	}



	/**
	 * The model is passed straight to DRAnimationPanel, which sits inside the drop-down menu of a
	 * fixed 50x26 button.
	 */
	public void addAnimationControl(IDataReviewViewerModel model)
	{
    	// Instantiate the animation button
    	m_AnimationButton = new DropDownButton(SimpleImageIcon.loadImageIcon("/images/refresh1_24.gif"));
		m_AnimationButton.setToolTipText("Display images in an animation loop...");
		m_AnimationButton.setMargin(new Insets(0, 6, 0, 6));
		Dimension frameDim = new Dimension(50, 26);
		m_AnimationButton.setSize(frameDim);
		m_AnimationButton.setPreferredSize(frameDim);
		m_AnimationButton.setMinimumSize(frameDim);
		m_AnimationButton.setMaximumSize(frameDim);
		// Double.valueOf(26.0).intValue() gives 26, so the menu opens at the button's bottom edge,
		// aligned with its left side.
		m_AnimationButton.setDropDownLocation(new Point(0, Double.valueOf(frameDim.getHeight()).intValue()));
		m_AnimationButton.setTriangleSize(5);

		// Instantiate the animation panel
		m_AnimationPanel = new DRAnimationPanel(model);
		m_AnimationButton.getMenu().add(m_AnimationPanel);
		add(m_AnimationButton);
	}



	/**
	 * Builds the chooser used with composite viewers. It stacks the single-channel table above a
	 * color-image panel, and on each open it refills both from the focused CompositeViewer.
	 */
	public void addCombinedWavelengthControl()
	{
		// Instantiate the wavelength selector button
		m_WavelengthChooserButton = new DropDownButton(SimpleImageIcon.loadImageIcon("/images/wavelength20.png"));
		m_WavelengthChooserButton.setToolTipText("Choose channels and colors to display.");
		m_WavelengthChooserButton.setMargin(new Insets(0, 6, 0, 6));
		Dimension frameDim = new Dimension(50, 26);
		m_WavelengthChooserButton.setSize(frameDim);
		m_WavelengthChooserButton.setPreferredSize(frameDim);
		m_WavelengthChooserButton.setMinimumSize(frameDim);
		m_WavelengthChooserButton.setMaximumSize(frameDim);
		m_WavelengthChooserButton.setDropDownLocation(new Point(0, Double.valueOf(frameDim.getHeight()).intValue()));
		m_WavelengthChooserButton.setTriangleSize(5);

		// Create the pop-up dialog for the wavelength selection components
		m_WavelengthChooserPopup = new JDialog(m_Parent);
		m_WavelengthChooserPopup.setUndecorated(true);
		m_WavelengthChooserPopup.setLayout(new BorderLayout());

		// Instantiate the SingleChannelWavelengthColorMapSetupPanel
		m_SingleChannelWavelengthChooserPanel = new SingleChannelWavelengthColorMapSetupPanel(m_WavelengthChooserPopup);
		m_SingleChannelWavelengthChooserPanel.setBorder(BorderFactory.createTitledBorder("Single Channel Images"));
		// Columns 0 and 3 are hidden only in this combined pop-up; the single-channel variant
		// keeps every column.
		m_SingleChannelWavelengthChooserPanel.hideColumn(0);
		m_SingleChannelWavelengthChooserPanel.hideColumn(3);

		// and the ColorImageWavelengthColorMapSetupPanel
		m_ColorImageWavelengthColorMapPanel = new ColorImageWavelengthColorMapSetupPanel(m_WavelengthChooserPopup);
		m_ColorImageWavelengthColorMapPanel.setBorder(BorderFactory.createTitledBorder("Color Image"));

		m_WavelengthChooserPopup.add(m_SingleChannelWavelengthChooserPanel, BorderLayout.NORTH);
		m_WavelengthChooserPopup.add(m_ColorImageWavelengthColorMapPanel, BorderLayout.CENTER);
		// pack gives only an initial size; the click handler sets an explicit size each time the
		// pop-up opens.
		m_WavelengthChooserPopup.pack();

		m_WavelengthChooserPopup.setFocusable(true);
		m_WavelengthChooserPopup.setEnabled(true);

		// Removes the button's own action listener so that a click runs only the handler below,
		// which opens the dialog instead of the button's menu.
		m_WavelengthChooserButton.removeActionListener(m_WavelengthChooserButton);
		m_WavelengthChooserButton.addActionListener(new ActionListener()
	    {
			public void actionPerformed(ActionEvent event)
	        {
	        	// A click while the pop-up is already visible does nothing, so the pop-up is
	        	// hidden only by the focus and frame listeners.
	        	if(m_WavelengthChooserPopup != null && m_WavelengthChooserPopup.isVisible() == false)
	        	{
	        		m_WavelengthChooserPopup.setLocation(m_WavelengthChooserButton.getLocationOnScreen().x,
	        										 	 m_WavelengthChooserButton.getLocationOnScreen().y + m_WavelengthChooserButton.getHeight());
					// The width is the wider of the two panels and the height is their sum,
					// matching the NORTH/CENTER stacking. For example, 300x120 and 260x200 give
					// 300x320.
					int w = Math.max(m_SingleChannelWavelengthChooserPanel.getPreferredSize().width, m_ColorImageWavelengthColorMapPanel.getPreferredSize().width);
					int h = m_SingleChannelWavelengthChooserPanel.getPreferredSize().height +
							m_ColorImageWavelengthColorMapPanel.getPreferredSize().height;
					m_WavelengthChooserPopup.setSize(new Dimension( w, h));
					GuiUtil.adjustWindowToApp(m_WavelengthChooserPopup);
					// Contents are refreshed only when the focused renderer is a CompositeViewer;
					// otherwise the pop-up shows whatever it held before.
					if(m_Container != null &&
					   m_Container.getFocusedRenderer() != null &&
					   m_Container.getFocusedRenderer() instanceof CompositeViewer)
					{
						// Refresh the wavelength chooser
						@SuppressWarnings("unchecked")
						List<ViewerImagePanel> panels = (List)m_Container.getFocusedRenderer().getAllImagePanels();
						List<ViewerImagePanel> singleChannelViewers = new ArrayList<ViewerImagePanel>();
						ViewerImagePanel colorViewer = null;
						for(ViewerImagePanel panel : panels)
						{
							if(panel instanceof SingleChannelViewerImagePanel)
								singleChannelViewers.add(panel);
							else if(panel instanceof ColorViewerImagePanel)
								colorViewer = panel;
						}

						// Update the SingleChannelWavelengthColorMapSetupPanel with these viewers
						m_SingleChannelWavelengthChooserPanel.setListOfPanels(singleChannelViewers);
						// n is each panel's index in singleChannelViewers, the same list just
						// handed to setListOfPanels, so row n is synced with its panel.
						int n = 0;
						for(ViewerImagePanel panel : singleChannelViewers)
							m_SingleChannelWavelengthChooserPanel.updateWavelengthFromColorMapChange(n++, panel);

						// Update the ColorImageWavelengthColorMapSetupPanel with this viewer
						m_ColorImageWavelengthColorMapPanel.setModel(((CompositeViewer)m_Container.getFocusedRenderer()).getColorDisplayScalingModel());
						m_ColorImageWavelengthColorMapPanel.setImageCanvas(colorViewer.getImageCanvas());
					}
					m_WavelengthChooserPopup.setVisible(true);
	        	}
	        }
	    });

		// Setup the window listener so the pop-up will disappear if we lose window focus
		m_WavelengthChooserPopup.addWindowFocusListener(new WindowAdapter()
		{
			// Hides the pop-up on focus loss unless one of its owned windows is visible. This
			// keeps it open while a dialog opened from it, which takes the focus, is still
			// showing.
			@Override
			public void windowLostFocus(WindowEvent e)
			{
				boolean hasVisibleChildWindows = false;

				// See if there are any children visible. If so, we should not close the parent
				Window[] ownedWindows = m_WavelengthChooserPopup.getOwnedWindows();
				for(int i=0; i<m_WavelengthChooserPopup.getOwnedWindows().length; ++i)
					if(ownedWindows[i].isVisible())
						hasVisibleChildWindows = true;

				if(m_WavelengthChooserPopup.isVisible() && !hasVisibleChildWindows)
					m_WavelengthChooserPopup.setVisible(false);
			}
		});

		// Hide the pop-up when the main frame is activated
		m_MainFrame.addWindowListener(
			new WindowAdapter()
			{
				// Clicking back into the main frame activates it, which closes the pop-up if it is
				// open.
				public void windowActivated(WindowEvent we)
				{
					if(m_WavelengthChooserPopup.isVisible())
						m_WavelengthChooserPopup.setVisible(false);
				}
			});

		add(m_WavelengthChooserButton);
	}



    /**
     * Sets up the toolbar for drag and drop.
     */
    public void addDnDSupport()
    {
        // The handler is given this toolbar, so it reaches transferObject and getKey through the
        // two implemented interfaces.
        setTransferHandler(new DataReviewTransferHandler(this));
        // need to get some mouse motion events for dnd to be fired
        addMouseMotionListener(this);
    }



    /**
     * Adds two buttons: one opens the movie setup dialog and one opens the volume viewer for the
     * focused renderer.
     */
    public void addMovieControl()
    {
		m_MovieButton = new IUIActionButton();

		m_MovieButton.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The button's screen location positions the shared movie dialog only if the
				// dialog is being created by this call.
				displaySetupMovieDialog(m_MovieButton.getLocationOnScreen());
			}
		});

        _addButtonToToolBar(this, m_MovieButton, s_MovieIcon, "Generate Movies...");

		// Volume viewer control
		s_VolumeRendererButton = new IUIActionButton();
		s_VolumeRendererButton.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The volume dialog is built once and reused. Each click re-feeds it from
				// whichever renderer has the focus at that moment.
				if(m_VVDialog == null)
					m_VVDialog = new VolumeViewerDialog(m_MainFrame);

				// The dialog is made visible before its data is set, so it shows first and then
				// receives the focused renderer's model.
				m_VVDialog.setVisible( true);
				m_VVDialog.setImageStack(m_Container.getFocusedRenderer().getDataReviewModel());
			}
		});

        _addButtonToToolBar(this, s_VolumeRendererButton, s_VolViewerIcon, "Volume Viewer...");
    }



    /**
     * Adds a 25-pixel gap, then the spinner between two labels that share one HTML tooltip, so
     * hovering over either label explains the setting.
     */
    public void addRefreshRateControl()
    {
    	// Add some spacing to the toolbar
    	add(Box.createHorizontalStrut(25));

		// Instantiate the refresh rate spinner control
		JLabel lbl_RefreshRate = new JLabel("Refresh Every ");
		lbl_RefreshRate.setToolTipText("<HTML>Refresh the acquisition display every Nth image. Use 1 "+
									   "to view every image. Use larger numbers for better acquisition performance.<BR>"+
									   "<I>This setting mainly affects acquisitions using smaller image sizes (512x512 or smaller)");
		add(lbl_RefreshRate);
    	// The spinner is stored in m_RefreshRateSpinner as it is added.
    	add(m_RefreshRateSpinner = new RefreshRateSpinner());

    	JLabel lbl_Acquisitions = new JLabel(" Acquisitions");
    	lbl_Acquisitions.setToolTipText("<HTML>Refresh the acquisition display every Nth image. Use 1 "+
				"to view every image. Use larger numbers for better acquisition performance.<BR>"+
				"<I>This setting mainly affects acquisitions using smaller image sizes (512x512 or smaller)");
    	add(lbl_Acquisitions);
    }



	/**
	 * The single-channel chooser. Unlike the combined version, it takes panels from
	 * m_Container.asListOfViewerPanels rather than from a composite renderer, and it sizes the
	 * pop-up to that one panel.
	 */
	public void addSingleChannelWavelengthControl()
    {
        // Instantiate the wavelength selector button
        m_WavelengthChooserButton = new DropDownButton(SimpleImageIcon.loadImageIcon("/images/wavelength20.png"));
        m_WavelengthChooserButton.setToolTipText("Choose the channel and color to display.");
        m_WavelengthChooserButton.setMargin(new Insets(0, 6, 0, 6));
        Dimension frameDim = new Dimension(50, 26);
        m_WavelengthChooserButton.setSize(frameDim);
        m_WavelengthChooserButton.setPreferredSize(frameDim);
        m_WavelengthChooserButton.setMinimumSize(frameDim);
        m_WavelengthChooserButton.setMaximumSize(frameDim);
        m_WavelengthChooserButton.setDropDownLocation(new Point(0, Double.valueOf(frameDim.getHeight()).intValue()));
        m_WavelengthChooserButton.setTriangleSize(5);

        // Create the pop-up dialog for the wavelength selection components
        m_WavelengthChooserPopup = new JDialog(m_Parent);
        m_WavelengthChooserPopup.setUndecorated(true);
        m_WavelengthChooserPopup.setLayout(new BorderLayout());

        // Instantiate the SingleChannelWavelengthColorMapSetupPanel
        m_SingleChannelWavelengthChooserPanel = new SingleChannelWavelengthColorMapSetupPanel(m_WavelengthChooserPopup);
        m_WavelengthChooserPopup.add(m_SingleChannelWavelengthChooserPanel, BorderLayout.CENTER);
        m_WavelengthChooserPopup.setFocusable(true);
        m_WavelengthChooserPopup.setEnabled(true);

        m_WavelengthChooserButton.removeActionListener(m_WavelengthChooserButton);
        m_WavelengthChooserButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // As in the combined chooser, it only opens a hidden pop-up; visibility is toggled
                // off elsewhere.
                if(m_WavelengthChooserPopup != null && m_WavelengthChooserPopup.isVisible() == false)
                {
                    m_WavelengthChooserPopup.setLocation(m_WavelengthChooserButton.getLocationOnScreen().x,
                                                         m_WavelengthChooserButton.getLocationOnScreen().y + m_WavelengthChooserButton.getHeight());

                	// Refresh the wavelength chooser
					@SuppressWarnings("unchecked")
					List<ViewerImagePanel> panels = (List)m_Container.asListOfViewerPanels();
					List<ViewerImagePanel> singleChannelViewers = new ArrayList<ViewerImagePanel>();
					for(ViewerImagePanel panel : panels)
						if(panel instanceof SingleChannelViewerImagePanel)
							singleChannelViewers.add(panel);

					// Update the SingleChannelWavelengthColorMapSetupPanel with these viewers
					m_SingleChannelWavelengthChooserPanel.setListOfPanels(singleChannelViewers);
					int n = 0;
					for(ViewerImagePanel panel : singleChannelViewers)
					{
						// Only panels whose image and canvas are ready are synced, but n counts
						// every panel, so it stays the position in the list passed to
						// setListOfPanels.
						if(panel.get5DImage() != null && panel.getImageCanvas() != null && panel.isImageReady() && panel.getImageCanvas().isDrawingImage() && panel.getImageCanvas().isImageRendered())
							m_SingleChannelWavelengthChooserPanel.updateWavelengthFromColorMapChange(n, panel);
						n++;
					}

					// The size is recomputed on each open because the panel list, and so the
					// preferred size, can change between clicks.
					m_WavelengthChooserPopup.setSize( m_SingleChannelWavelengthChooserPanel.getPreferredSize());
                    m_WavelengthChooserPopup.setVisible(true);
                }
            }
        });

        // Setup the window listener so the pop-up will disappear if we lose window focus
        m_WavelengthChooserPopup.addWindowFocusListener(new WindowAdapter()
        {
            @Override
            public void windowLostFocus(WindowEvent e)
            {
                boolean hasVisibleChildWindows = false;

                // See if there are any children visible. If so, we should not close the parent
                Window[] ownedWindows = m_WavelengthChooserPopup.getOwnedWindows();
                for(int i=0; i<m_WavelengthChooserPopup.getOwnedWindows().length; ++i)
                    if(ownedWindows[i].isVisible())
                        hasVisibleChildWindows = true;

                if(m_WavelengthChooserPopup.isVisible() && !hasVisibleChildWindows)
                    m_WavelengthChooserPopup.setVisible(false);
            }
        });

        // Hide the pop-up when the main frame is activated
        m_MainFrame.addWindowListener(
                new WindowAdapter()
                {
                    public void windowActivated(WindowEvent we)
                    {
                        if(m_WavelengthChooserPopup.isVisible())
                            m_WavelengthChooserPopup.setVisible(false);
                    }
                });

        add(m_WavelengthChooserButton);
    }



	/**
	 * The picker and its listener are created even when showButton is false. The picker is then
	 * reachable only through getImageViewLayoutSetup, and its events still drive the layout.
	 */
	public void addTableControl(boolean showButton)
	{
		m_TableButton = new DropDownButton(SimpleImageIcon.loadImageIcon("/images/table_sizer20.png"));
		m_TableButton.setToolTipText("Image View Layout...");
		m_TableButton.setMargin(new Insets(0, 6, 0, 6));
		Dimension frameDim = new Dimension(50, 26);
		m_TableButton.setSize(frameDim);
		m_TableButton.setPreferredSize(frameDim);
		m_TableButton.setMinimumSize(frameDim);
		m_TableButton.setMaximumSize(frameDim);
		m_TableButton.setDropDownLocation(new Point(0, Double.valueOf(frameDim.getHeight()).intValue()));
		m_TableButton.setTriangleSize(5);

		m_ImageViewLayoutSetupPanel = new ImageViewLayoutSetupPanel(15, 15);
		m_TableButton.getMenu().add(m_ImageViewLayoutSetupPanel);

        if(showButton)
        	add(m_TableButton);

        // Set up the listener for LclImageLayoutEvents
		m_ImageViewLayoutSetupPanel.LocalImageLayoutEvents.addEventListener(new LclImageLayoutListener()
        {
			// A selected cell gives the new grid size. For example, choosing row 3, column 2 while
			// showing 2x2 sets 3 rows and 2 columns and refreshes the layout.
			public void evtLclImageLayout(LclImageLayoutEvent e)
			{
				int lclRows = e.getSelectedRow();
				int lclCols = e.getSelectedCol();

				// Only need to do something if we've changed layouts
				if(m_LayoutManager.getCurrentRows() != lclRows || m_LayoutManager.getCurrentCols() != lclCols)
				{
					// Rows and columns are both set before refreshLayout, so the layout is rebuilt
					// once with the final grid.
					m_LayoutManager.setCurrentRows(lclRows);
					m_LayoutManager.setCurrentCols(lclCols);
					m_LayoutManager.refreshLayout();
					// After the refresh the set of viewer panels has changed, so the chooser
					// receives the new list; without this it would keep the old panels.
					if(m_SingleChannelWavelengthChooserPanel != null)
						m_SingleChannelWavelengthChooserPanel.setListOfPanels(m_LayoutManager.asListOfViewerPanels());
				}

				// The menu closes after any selection, including one that matches the current
				// layout.
				m_TableButton.getMenu().setVisible(false);
			}
        });
	}



	// get the image panel setup panel
    public ImageViewLayoutSetupPanel getImageViewLayoutSetup()
    {
        return m_ImageViewLayoutSetupPanel;
    }



	// IKeyProvider
	public Object getKey()
	{
		// Delegates to the renderer, so the drag key identifies the renderer, not the toolbar.
		// This throws ClassCastException if the renderer does not implement IKeyProvider.
		return ((IKeyProvider)m_Renderer).getKey();
	}



    public JButton getMovieButton()
    {
        return m_MovieButton;
    }



    public SingleChannelWavelengthColorMapSetupPanel getWavelengthChooser()
    {
        return m_SingleChannelWavelengthChooserPanel;
    }



	// MouseMotionListener
	public void mouseDragged(MouseEvent e)
	{
		// Starts a COPY drag through the source component's transfer handler. For this toolbar
		// that handler is the one installed by addDnDSupport, which must have run first.
		JComponent c = null;

		if (c == null)
		{
			// Get the component that will have its transferHandler property
			// used.
			c = (JComponent)e.getSource();
			// Get the transfer handler and start the drag.
			TransferHandler th = c.getTransferHandler();
			th.exportAsDrag(c, e, TransferHandler.COPY);
		}
	}


	// MouseMotionListener - no-op
	public void mouseMoved(MouseEvent e){}



	/**
	 * Releases and drops only the single-channel chooser. The layout listener's null check then
	 * skips pushing panel lists to it.
	 */
	public void release()
    {
        if(m_SingleChannelWavelengthChooserPanel != null)
            m_SingleChannelWavelengthChooserPanel.release();
        m_SingleChannelWavelengthChooserPanel=null;
    }



    // DataReviewTransferHandler.IObjectTransfer
	public void transferObject(Object source, Object destination)
	{
		// The source and destination come from the transfer handler and are forwarded unchanged as
		// a SWAP_RENDERERS request.
		EventNotifier.notifyOthDataReviewRequestListeners(OthDataReviewRequestEvent.SWAP_RENDERERS, source, destination);
	}



    /**
     * Each null check covers a control whose add method may never have run. The table and
     * animation buttons are not touched here.
     */
    @Override
	protected void _enableControls(boolean bEnable)
	{
		super._enableControls(bEnable);
		if(m_WavelengthChooserButton != null)
			m_WavelengthChooserButton.setEnabled(bEnable);
		if(m_MovieButton != null)
			m_MovieButton.setEnabled(bEnable);
		if(s_VolumeRendererButton != null)
			s_VolumeRendererButton.setEnabled(bEnable);
	}



    /**
     * The separator is width pixels wide and 2 pixels high.
     */
    private void _addSpace(int width)
    {
        addSeparator(new Dimension(width, 2));
    }



    /**
     * Fills the shared dialog from the given movie list instead of from the focused renderer's
     * stack, then opens its save view.
     */
    public void displaySaveMovieDialog(Point location, List<MovieWellFieldData> movieInfo)
    {
		_displayMovieDialog(location, movieInfo);
		s_MovieDialog.showSaveMovieDialog();
    }



	/**
	 * Passes no movie list, so the dialog is filled from the focused renderer's stack, well and
	 * field, then shown.
	 */
	public void displaySetupMovieDialog(Point location)
	{
		_displayMovieDialog(location, null);
		s_MovieDialog.setVisible(true);
	}



    /**
     * The location is applied only when the shared dialog is first created; later calls leave it
     * wherever it already is.
     */
    private void _displayMovieDialog(Point location, List<MovieWellFieldData> movieInfo)
    {
        if(s_MovieDialog == null)
        {
            s_MovieDialog = new MovieSetupDialog(BoxerAppWindow.getSharedInstance());

			// Offset the dialog below the given location
			if(location != null)
				s_MovieDialog.setLocation(location.x, location.y+20);
    	}

        // The stack, field index and well ID all come from the focused renderer's model. If the
        // stack is null, setup is skipped, but the callers still show the dialog.
        ImageStack isc = m_Container.getFocusedRenderer().getDataReviewModel().getDRImageStack();
        int fieldIndex = m_Container.getFocusedRenderer().getDataReviewModel().getDRFieldIndex();
        String wellID = m_Container.getFocusedRenderer().getDataReviewModel().getDRWellId();
        if(s_MovieDialog != null && isc != null)
        {
            // setup the MovieSetupDialog
            if(movieInfo!=null)
            	s_MovieDialog.setup(movieInfo);
            else
            	s_MovieDialog.setup(isc, wellID, fieldIndex);

            // Set the current viewer panel
            ViewerImagePanel colorPanel = null;
            CompositeViewer compViewer = null;
            // A CompositeViewer supplies its color renderer. Otherwise the panel provider's
            // focused panel is used, and compViewer stays null.
            if(m_Container.getFocusedRenderer() instanceof CompositeViewer)
            {
                compViewer = (CompositeViewer)m_Container.getFocusedRenderer();
                colorPanel = compViewer.getColorRenderer();
            }
            else if(m_PanelProvider.getFocusedImagePanel() != null)
                colorPanel = m_PanelProvider.getFocusedImagePanel();

            // The dialog gets a viewer panel only when one was found; the model passed here is
            // m_Container's, not the focused renderer's.
            if(colorPanel != null)
                s_MovieDialog.setViewerPanel(compViewer, colorPanel, m_Container.getDataReviewModel());
        }
    }
}
