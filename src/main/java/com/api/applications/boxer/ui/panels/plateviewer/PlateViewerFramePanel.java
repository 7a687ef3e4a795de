/*
 * Builds the plate viewer frame: a layered working area where a current-well overlay panel floats
 * above the plate viewer panel, with toolbars around it and a mode panel for switching between
 * imaging and point selection. The current operation status is kept here, and every change through
 * setCurrentOperation is passed on to the plate viewer panel, while the toolbars are refreshed by
 * the callers. Pixel size, UI mode and plate view events arrive through EventNotifier and are
 * routed to the subpanels. An application-wide AWT listener turns arrow keys into stage moves,
 * space into snapshots or mini scans, and Escape, Ctrl and Shift into operation switches. A
 * display scaling model turns the channel 0 display min and max into an integer range shared by
 * the preview renderer and the current well panel.
 */
package com.api.applications.boxer.ui.panels.plateviewer;

import com.api.applications.boxer.config.PlateTypeConfigInfo;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.events.OthMainFrameRequestListener;
import com.api.applications.boxer.events.OthPixelSizeEvent;
import com.api.applications.boxer.events.OthPixelSizeListener;
import com.api.applications.boxer.events.OthPlateViewEvent;
import com.api.applications.boxer.events.OthPlateViewListener;
import com.api.applications.boxer.events.OthUIModeEvent;
import com.api.applications.boxer.events.OthUIModeListener;
import com.api.applications.boxer.events.PclPlateMapEvent;
import com.api.applications.boxer.events.PclPlateMapListener;
import com.api.applications.boxer.managers.PlateViewerManager;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.applications.boxer.ui.actions.MiniScanAction;
import com.api.applications.boxer.ui.actions.MoveStageAction;
import com.api.applications.boxer.ui.actions.SnapshotChannelAction;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.plateviewer.IPlateViewerCurrentOperation.OperationStatus;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.FieldSetupModel;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.WellInfoModel;
import com.api.icsconnector.data.ScanSetupInfo;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.hardware.ICSlide;
import com.api.image.FiveDImage;
import com.api.image.processing.dataprocessors.ICustomImageAutoScaler;
import com.api.tools.displayscaling.AutoScale;
import com.api.tools.displayscaling.DisplayScalingEvent;
import com.api.tools.displayscaling.DisplayScalingListener;
import com.api.tools.displayscaling.DisplayScalingModel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

public class PlateViewerFramePanel extends JPanel implements ICustomImageAutoScaler, IPlateViewerUI, AncestorListener, OthPlateViewListener, OthPixelSizeListener, OthUIModeListener {
  
  /**
   * Static, so it is shared by every instance; ancestorAdded sets it the first time any instance
   * gains an ancestor, and the home action never runs again after that.
   */
  static boolean s_Init = false;

  private BoxerAppWindow m_MainFrame;
	private PlateViewerFrameToolBar_TopLeft m_PlateViewerFrameToolBar_TopLeft;
	private PlateViewerFrameToolBar_TopRight m_PlateViewerFrameToolBar_TopRight;
	private PlateViewerFrameToolBar_Right m_PlateViewerFrameToolBar_Right;
	private JLayeredPane m_WorkingPanel;
	private PlateViewerPanel m_PlateViewerPanel;
	private CurrentWellPanel m_CurrentWellPanel;
  private	ModePanel m_ModePanel;

  /**
   * Set only through setPreviewBinning and copied into ScanSetupInfo for both X and Y binning; it
   * stays 0 until the setter is called.
   */
  private int m_PreviewBinning;
  private float m_PreviewExposure;
  private DisplayScalingModel m_DisplayScalingModel;

  /**
   * Stored by setRolePermissions; m_Role reads "Default" until that method runs.
   */
  private String m_User;
  private String m_Role = "Default";

	/**
	 * Read by the plate viewer panel, the toolbars and the key listener; change it only through
	 * setCurrentOperation so the plate viewer panel is told.
	 */
	private OperationStatus m_CurrentStatus = OperationStatus.OPERATION_NONE;

  //Modifier key state for keyboard input
  private boolean m_CtrlKeyIsOn;
  /**
   * Together with m_CtrlKeyIsOn, set only by the global key listener on Shift and Control press
   * and release; the two flags decide when the well-selection operation is entered and left.
   */
  private boolean m_ShiftKeyIsOn;

  //Remembers whether the current well panel was shown, so that it is restored
  //when switching display modes
  private boolean m_CurrentWellShown=false;

  /**
   * Order matters here: the plate viewer panel must exist before _initDisplayScalingModel, whose
   * listener uses it, and every subpanel must exist before the global key listener is installed.
   */
  public PlateViewerFramePanel(BoxerAppWindow mainFrame) {
    super();

    // Needed so that requestFocusInWindow in the mouse adapter can give this panel focus when the
    // pointer enters.
    setFocusable(true);

		addMouseListener(new PlateViewerMouseAdapter());
		
		// Registers itself so ancestorAdded can run the home action when the panel is first placed
		// in a visible hierarchy.
		addAncestorListener(this);

		m_MainFrame = mainFrame;

		setLayout(new BorderLayout());

		m_WorkingPanel = new JLayeredPane();
		m_WorkingPanel.setLayout( new GridBagLayout() );
		this.add( m_WorkingPanel, BorderLayout.CENTER );

		ICSlide slide = ICScanner.getSharedInstance().getSlide();
		double slideWidth_um = slide.getSlideWidth_um();
		double slideHeight_um = slide.getSlideHeight_um();

		// Slide size in micrometres divided by 100 and truncated, e.g. a width of 25,050 um gives
		// 250; these values size the plate viewer panel.
		int slideWidth = (int) (slideWidth_um / 100.0);
		int slideHeight = (int) (slideHeight_um / 100.0);
		
		// The insets of this border are read later by _setCurrentWellDisplayPosition, so the
		// overlay sits just inside the etched edge.
		CompoundBorder plateViewPanelBorder = new CompoundBorder(new EtchedBorder(EtchedBorder.LOWERED), new EmptyBorder(0,0,0,0));

	 	m_PlateViewerPanel = new PlateViewerPanel(m_MainFrame, this, slideWidth,  slideHeight );
	 	m_PlateViewerPanel.setBorder( plateViewPanelBorder );
	 		
	 	_initDisplayScalingModel();

	 	m_PlateViewerFrameToolBar_TopLeft = new PlateViewerFrameToolBar_TopLeft(this);
		m_PlateViewerFrameToolBar_TopRight = new PlateViewerFrameToolBar_TopRight( m_MainFrame, this);
	  m_PlateViewerFrameToolBar_Right = new PlateViewerFrameToolBar_Right(m_MainFrame);
    
    m_CurrentWellPanel = new CurrentWellPanel(m_MainFrame, this);
    // Whenever the user picks another corner in the position selector, the overlay is moved to
    // that corner straight away.
    m_PlateViewerFrameToolBar_TopRight.getCurrentWellPositionPanel().addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent ce) {
        _setCurrentWellDisplayPosition();
      }
    });

    // The current well panel shares grid cell (0,0) with the plate viewer, but with no fill and
    // zero weight, so it floats in a corner and the layer decides which one paints on top.
    m_WorkingPanel.add( m_CurrentWellPanel, new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.LAST_LINE_END,GridBagConstraints.NONE,new Insets(1,1,24,24),0,0));
    m_CurrentWellPanel.setVisible(false);
    // Starts one layer below the plate viewer and hidden; toggleCurrentWellPanel and
    // setDisplayMode raise it to DEFAULT_LAYER+1 when shown.
    m_WorkingPanel.setLayer(m_CurrentWellPanel, JLayeredPane.DEFAULT_LAYER.intValue()-1);

		 // The plate viewer takes all spare space in the cell through weights of 1.0 and BOTH
		 // fill.
		 m_WorkingPanel.add( m_PlateViewerPanel, new GridBagConstraints(0,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0));
		 m_WorkingPanel.setLayer(m_PlateViewerPanel, JLayeredPane.DEFAULT_LAYER.intValue());

		 JPanel topPanel = new JPanel();
		 topPanel.setLayout(new BorderLayout());
		 topPanel.add(m_PlateViewerFrameToolBar_TopLeft,BorderLayout.WEST);
		 m_ModePanel=new ModePanel();
		 topPanel.add(m_ModePanel, BorderLayout.CENTER);

		 topPanel.add(m_PlateViewerFrameToolBar_Right,BorderLayout.EAST);
		 this.add(topPanel,BorderLayout.PAGE_START);
		 // This toolbar takes the east side of the whole panel, beside both the working area and
		 // the top strip.
		 this.add(m_PlateViewerFrameToolBar_TopRight,BorderLayout.EAST);

		 // Installed last because the listener reads the plate viewer panel and all toolbars when
		 // events arrive.
		 _addKeyListener();

		 //Status changed after objective changed
     EventNotifier.addOthPixelSizeEventListener(this);
     // UI mode events are mapped to the current operation in evtOthUiMode; pixel size events
     // refresh the overlays after an objective change.
     EventNotifier.addOthUIModeEventListener(this);

     EventNotifier.addOthPlateViewEventListener(this);

	}
  
  public void setScannerAvailable()
  {
  	// While the robotics socket manager is active the toolbars are left in their current state,
  	// although setScannerBusy below has no such check.
  	if( RoboticsServerSocketManager.isActive() )
  		return;
 	
    getPlateViewerFrameToolBar_Right().setScannerAvailable();
    getPlateViewerFrameToolBar_TopRight().setScannerAvailable();
  }
  
  public void setScannerBusy()
  {
  	getPlateViewerFrameToolBar_Right().setScannerBusy();
  	getPlateViewerFrameToolBar_TopRight().setScannerBusy();
  }
  
	/**
	 * Returns a fixed 50 by 100 pixels instead of a size computed from the children, so a parent
	 * layout can shrink this panel that far.
	 */
	public Dimension getMinimumSize() {
		return new Dimension(50,100);
	}
	
	/**
	 * Runs the top-left toolbar's home action once, on the first ancestor added to any instance,
	 * guarded by the static s_Init.
	 */
	public void ancestorAdded(AncestorEvent arg0)
	{
		if( !s_Init )
		{
			m_PlateViewerFrameToolBar_TopLeft.actionHome();
			s_Init = true;
		}
	}
	
	public void ancestorMoved(AncestorEvent arg0)
	{
		
	}

	public void ancestorRemoved(AncestorEvent arg0)
	{

	}

  public OperationStatus getCurrentOperation()
  {
  	return m_CurrentStatus;
  }

  public CurrentWellPanel getCurrentWellPanel()
  {
    return m_CurrentWellPanel;
  }

  public FineTuningPanel getFineTuningPanel() {
    return m_PlateViewerFrameToolBar_TopRight.getFineTuningPanel();
  }

  public PlateViewerFrameToolBar_TopLeft getPlateViewerFrameToolBar_TopLeft() {
		return m_PlateViewerFrameToolBar_TopLeft;
	}
  
	public PlateViewerFrameToolBar_TopRight getPlateViewerFrameToolBar_TopRight() {
		return m_PlateViewerFrameToolBar_TopRight;
	}
  
	public PlateViewerFrameToolBar_Right getPlateViewerFrameToolBar_Right()
	{
		return m_PlateViewerFrameToolBar_Right;
	}
	
	public PlateViewerPanel getPlateViewerPanel() {
		return m_PlateViewerPanel;
	}

  /**
   * Only channel 0 is used; the listener reacts to scaling, colour map and new-image events and
   * ignores all events while the model is not actionable.
   */
  private void _initDisplayScalingModel()
  {
    m_DisplayScalingModel = new DisplayScalingModel("PlateViewerDisplayScalingModel");

    m_DisplayScalingModel.setSelectedChannel(0);

    m_DisplayScalingModel.addDisplayScalingListener(new DisplayScalingListener() {

      public void handleDisplayScalingEvent(DisplayScalingEvent e) {

        // If this event is from the model when only an update is needed, do nothing.
      	if (!m_DisplayScalingModel.isActionable() ) {
          return;
        }

      	DisplayScalingEvent.DisplayScalingEventType evtType = e.getEventType();

      	// A min, max or gamma change and an auto-scaling change are handled alike, since both can
      	// change the display range.
      	if( evtType == DisplayScalingEvent.DisplayScalingEventType.EVENT_SCALING_MIN_MAX_GAMMA_CHANGE || evtType == DisplayScalingEvent.DisplayScalingEventType.EVENT_AUTO_SCALING_CHANGE )
      	{

          // Forces channel 0 again so the range is always read from channel 0, whatever channel
          // another listener may have selected.
          m_DisplayScalingModel.setSelectedChannel(0);

          double scalingMin = m_DisplayScalingModel.getDisplayMin(m_DisplayScalingModel.getSelectedChannel());
          double scalingMax = m_DisplayScalingModel.getDisplayMax(m_DisplayScalingModel.getSelectedChannel());

          double scaleRatio = 1.0;

          // Rounds to the nearest integer for non-negative values, e.g. min 99.6 gives (int)100.1
          // = 100 and max 4095.4 gives 4095; the cast truncates toward zero, so -2.7 gives -2.
          int rangeMin = (int)(scalingMin*scaleRatio + 0.5);
          int rangeMax = (int)(scalingMax*scaleRatio + 0.5);

          // The same range goes to the preview overlay renderer and the current well panel so both
          // show the same contrast; only the plate view is redrawn here.
          m_PlateViewerPanel.getPreviewImageOverlayRenderer().setDisplayRange(rangeMin,rangeMax);
          getCurrentWellPanel().setDisplayRange(rangeMin,rangeMax);
          m_PlateViewerPanel.redrawImage();

          
      	}
      	else if( evtType == DisplayScalingEvent.DisplayScalingEventType.EVENT_COLORMAP_CHANGE )
      	{
          // The renderer takes the model's colour map, then a rebuild-and-redraw request is
          // broadcast, not just a redrawImage call, so the preview is rebuilt with the new
          // colours.
          m_PlateViewerPanel.getPreviewImageOverlayRenderer().setColorMapModel(m_DisplayScalingModel.getColorMapModel());

          EventNotifier.notifyOthMainFrameRequestListeners( OthMainFrameRequestEvent.PLATE_VIEW_REBUILD_PREVIEW_AND_REDRAW_REQUEST, null, false);


      	}
      	else if( evtType == DisplayScalingEvent.DisplayScalingEventType.EVENT_NEW_IMAGE )
      	{
      		// The null check covers events fired while the constructor is still running, because
      		// _initDisplayScalingModel runs before this toolbar is created.
      		if( m_PlateViewerFrameToolBar_TopRight != null )
      		{
        		m_PlateViewerFrameToolBar_TopRight._updateVisuals();
      		}
      	}
      }
   });
  }

  /**
   * Always tells the plate viewer panel; the toolbars are not updated here, which is why the key
   * listener calls updateUIWithNewStatus on both itself.
   */
  public void setCurrentOperation(OperationStatus newStatus)
  {
  	m_CurrentStatus = newStatus;
  	m_PlateViewerPanel.plateSetupStatusChanged();
  }

  public void setPreviewBinning(int previewBinning1) {

    m_PreviewBinning = previewBinning1;
  }

  public void setPreviewExposure(float previewExposure1) {

    m_PreviewExposure = previewExposure1;
  }

  /**
   * Forwarded to the top-right toolbar, the right toolbar and the plate viewer panel; the top-left
   * toolbar gets no permissions.
   */
  public void setRolePermissions(String user, String role) {
    m_User = user;
    m_Role = role;
    m_PlateViewerFrameToolBar_TopRight.setRolePermissions(user, role);
    m_PlateViewerFrameToolBar_Right.setRolePermissions(user, role);
    m_PlateViewerPanel.setRolePermissions(user, role);
  }

  /**
   * Before showing, the overlay is moved to the selected corner so its insets match the current
   * scroll bars; m_CurrentWellShown records the user's choice for setDisplayMode.
   */
  public void toggleCurrentWellPanel()
  {
    if (!m_CurrentWellPanel.isVisible()) {
      _setCurrentWellDisplayPosition();
      m_CurrentWellPanel.setVisible(true);
      m_WorkingPanel.setLayer(m_CurrentWellPanel, JLayeredPane.DEFAULT_LAYER.intValue()+1);
      m_CurrentWellShown=true;
    }
    else {
      m_CurrentWellPanel.setVisible(false);
      m_WorkingPanel.setLayer(m_CurrentWellPanel, JLayeredPane.DEFAULT_LAYER.intValue()-1);
      m_CurrentWellShown=false;
    }
  }
  
  public void evtOthPixelSize(OthPixelSizeEvent evt)
  {
  	updateGUIWhenPixelSizeChanged();
  }
  
  /**
   * Only NORMAL maps to no operation; any other UI mode puts the plate view into point-list point
   * selection.
   */
  public void evtOthUiMode(OthUIModeEvent evt)
  {
  	if( evt.getUIMode() == OthUIModeListener.UIMode.NORMAL )
      setCurrentOperation(OperationStatus.OPERATION_NONE);
  	else
  		setCurrentOperation(OperationStatus.OPERATION_POINTLIST_POINT_SELECTION);

  }

  /**
   * The scan area is treated as reaching outside the well only for FIXED and FIXED_CIRCULAR field
   * spacing; that flag drives the CCD overlay refresh before the redraw and the preview parameter
   * panel refresh.
   */
  public void updateGUIWhenPixelSizeChanged()
  {
    boolean scanAreaOutsideWell = FieldSetupModel.getInstance().getType()== FieldSetupModel.FieldSpacingType.FIXED
        || FieldSetupModel.getInstance().getType() == FieldSetupModel.FieldSpacingType.FIXED_CIRCULAR;
    m_PlateViewerPanel.getCCDPanelOverlayRenderer().refreshCCDPanelListAfterObjectiveChanged(scanAreaOutsideWell);
    m_PlateViewerPanel.redrawImage();
    m_PlateViewerFrameToolBar_TopRight.getPreviewParameterSetupPanel().refresh();
  }

  /**
   * Fills the caller's object in place: preview exposure and binning from the last setter values
   * (0 if never set), the preview area from PlateViewerManager, then hands the same object to the
   * current protocol's WellInfoModel.
   */
  public void updateScanSetupInfoFromGUI(ScanSetupInfo setupInfo) {

    // these settings are grabbed using the GUI
    setupInfo.setPreviewScanExposureTime(m_PreviewExposure);
    // One value is used for both axes, so a binning of 2 gives 2x2 binning.
    setupInfo.setPreviewScanBinningX(m_PreviewBinning);
    setupInfo.setPreviewScanBinningY(m_PreviewBinning);

    setupInfo.setPreviewScanArea(PlateViewerManager.getSharedInstance().getPreviewScanArea());

    // now pull in info from the Field Setup GUI
    WellInfoModel.getCurrentProtocolInstance().updateScanSetupInfoFromGUI(setupInfo);
  }

  /**
   * Installs an application wide listener for key and mouse events, used for stage movement,
   * snapshots, mode switching and leaving the zoom to ROI operation.
   */
  private void _addKeyListener()
  {
	  
  	
  	// A Toolkit-level listener sees key and mouse events for the whole application, not only those
  	// aimed at this panel, so every branch below filters by mode, pointer position or focus.
  	Toolkit t = this.getToolkit();
  	
  	t.addAWTEventListener(new AWTEventListener() {
		@Override
		public void eventDispatched(AWTEvent arg0)
		{
			// Among mouse events only MOUSE_EXITED matters; it ends the zoom-to-ROI operation when
			// the pointer leaves this panel with no button or modifier held.
			if( !( arg0 instanceof KeyEvent ) )
			{
				if( arg0 instanceof MouseEvent )
				{
					MouseEvent mevt = (MouseEvent)arg0;
					if( mevt.getID() == MouseEvent.MOUSE_EXITED )
					{
						// getLocationOnScreen throws when the component is not showing, so the
						// bounds are only computed while it is on screen.
						if( PlateViewerFramePanel.this.isShowing() )
						{
							// MOUSE_EXITED fires for every component, including children inside
							// this panel, so the screen bounds test keeps only exits that really
							// leave the panel.
							Rectangle bounds = new Rectangle( PlateViewerFramePanel.this.getLocationOnScreen(), PlateViewerFramePanel.this.getSize() );
							if( getCurrentOperation() == OperationStatus.OPERATION_ZOOM_IN_TO_ROI && mevt.getModifiers() == 0 && !bounds.contains(mevt.getLocationOnScreen()) )
							{
								m_PlateViewerFrameToolBar_TopLeft.actionZoomInRoi();
							}
						}
					}
				}

				return;
			}

			KeyEvent kevt = (KeyEvent)arg0;
			// Key events whose source is not a Swing component are ignored, and so is the modifier
			// tracking further down.
			if( !( kevt.getSource() instanceof JComponent ) )
			{
				return;
			}
		
			int id = kevt.getID();
			int keyCode = kevt.getKeyCode();

			// The screen rectangle built from the plate viewer's location and size is tested
			// against the pointer position, so arrow keys move the stage only while the pointer is
			// over the plate view.
			Point p = new Point( m_PlateViewerPanel.getLocation() );
			SwingUtilities.convertPointToScreen( p, m_PlateViewerPanel );
			
			Rectangle plateViewWindow = new Rectangle( p, m_PlateViewerPanel.getSize() );
			
			boolean isMouseOver = plateViewWindow.contains( MouseInfo.getPointerInfo().getLocation() );


			// Stage moves and snapshots are allowed only in the assay development display mode.
			boolean isInImaging = BoxerAppWindow.getSharedInstance().getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_ASSAY_DEVELOPMENT;

			// Both the main arrow keys and the keypad arrows are accepted, on key press only.
			if( isInImaging && id == KeyEvent.KEY_PRESSED && isMouseOver && 
					( keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_KP_LEFT || 
					keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_KP_RIGHT ||
					keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_KP_UP ||
					keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_KP_DOWN ) )
			{
				int mod = kevt.getModifiers();

				// Shift+Ctrl gives SMALL and Ctrl alone gives LARGE; Shift alone or no modifier
				// gives NORMAL, because only the Ctrl mask is tested after the combined case.
				MoveStageAction.MoveType mtype = MoveStageAction.MoveType.NORMAL;
				if( ( mod & InputEvent.SHIFT_MASK ) != 0 &&
						(	mod & InputEvent.CTRL_MASK ) != 0 )
				{
					mtype = MoveStageAction.MoveType.SMALL;
				}
				else if( ( mod & InputEvent.CTRL_MASK ) != 0 )
				{
					mtype = MoveStageAction.MoveType.LARGE;
				}

				// The LEFT default is always replaced, because the if above only lets the eight
				// arrow codes reach the switch.
				MoveStageAction.MoveDirection mdir = MoveStageAction.MoveDirection.LEFT;

				switch( keyCode )
				{
					case KeyEvent.VK_LEFT:
					case KeyEvent.VK_KP_LEFT:
					{
						mdir = MoveStageAction.MoveDirection.LEFT;
						break;
					}
					case KeyEvent.VK_RIGHT:
					case KeyEvent.VK_KP_RIGHT:
					{
						mdir = MoveStageAction.MoveDirection.RIGHT;
						break;
					}
					case KeyEvent.VK_UP:
					case KeyEvent.VK_KP_UP:
					{
						mdir = MoveStageAction.MoveDirection.UP;
						break;
					}
					case KeyEvent.VK_DOWN:
					case KeyEvent.VK_KP_DOWN:
					{
						mdir = MoveStageAction.MoveDirection.DOWN;
						break;
					}
				}

				MoveStageAction.exec( mdir, mtype );
				// Consumed so the focused component does not also act on the arrow, e.g. by
				// scrolling.
				kevt.consume();
				return;
			}
			else if(isInImaging && id == KeyEvent.KEY_PRESSED && keyCode == KeyEvent.VK_SPACE)
			{
				//Check that focus is not in a textcomponent
       	Component c=m_MainFrame.getFocusOwner();
        // With no focus owner or with a text component focused, space does nothing here, so typing
        // a space in a text field never takes a snapshot.
        if(c==null || c instanceof JTextComponent){
        	//We do nothing
        }
        else{
        	int mod = kevt.getModifiers();

				// Plain space takes a snapshot of the current wavelength's index in the current
				// protocol and is not consumed; space with Shift or Ctrl runs a mini scan and is
				// consumed.
				if( ( mod & InputEvent.SHIFT_MASK ) == 0 &&
						( mod & InputEvent.CTRL_MASK ) == 0 )
				{
        		Wavelength w=NonProtocolModel.getInstance().getCurrentWavelength();
        		SnapshotChannelAction.exec(ProtocolConfig.getCurrentProtocol().getWavelengthIndex(w));

				}
				else
				{
					MiniScanAction.exec();
					kevt.consume();
				}
        	
        }

			}


      // Escape returns to the normal mode
      if (keyCode == KeyEvent.VK_ESCAPE && id != KeyEvent.KEY_PRESSED) {
        // Acts only on key release, since the outer test excludes KEY_PRESSED and this one
        // excludes KEY_TYPED; it resets the operation and the UI mode, then refreshes both
        // toolbars and the plate view.
        if (id == KeyEvent.KEY_RELEASED) {

          setCurrentOperation(OperationStatus.OPERATION_NONE);
          NonProtocolModel.getInstance().setUIMode( UIMode.NORMAL);
          
          m_PlateViewerFrameToolBar_TopLeft.updateUIWithNewStatus();
          m_PlateViewerFrameToolBar_TopRight.updateUIWithNewStatus();
         	m_PlateViewerPanel.plateSetupStatusChanged(); 
        }
      }

			// The flags are updated before the mode checks below, so the Ctrl or Shift press being
			// handled right now already counts.
			if( keyCode == KeyEvent.VK_CONTROL )
			{
				if( id == KeyEvent.KEY_PRESSED )
				{
					m_CtrlKeyIsOn = true;
				}
				else if( id == KeyEvent.KEY_RELEASED )
				{
					m_CtrlKeyIsOn = false;
				}
			}

			if( keyCode == KeyEvent.VK_SHIFT )
			{
				if( id == KeyEvent.KEY_PRESSED )
				{
					m_ShiftKeyIsOn = true;
				}
				else if( id == KeyEvent.KEY_RELEASED )
				{
					m_ShiftKeyIsOn = false;
				}
			}


			// Any key press while Ctrl or Shift is held enters well selection for scanning, unless
			// the field setup is a point list or that operation is already active; the guard stops
			// repeated presses from refreshing the UI again.
			if( id == KeyEvent.KEY_PRESSED && m_CtrlKeyIsOn && !m_ShiftKeyIsOn )
			{
        if( ! FieldSetupModel.getInstance().isPointList() &&
            ( getCurrentOperation() != OperationStatus.OPERATION_SELECT_WELL_FOR_SCANNING ) )
        {
          setCurrentOperation( OperationStatus.OPERATION_SELECT_WELL_FOR_SCANNING  );
          //update
          m_PlateViewerFrameToolBar_TopLeft.updateUIWithNewStatus();
          m_PlateViewerFrameToolBar_TopRight.updateUIWithNewStatus();
         	m_PlateViewerPanel.plateSetupStatusChanged();
        }
			}
      else if( id == KeyEvent.KEY_PRESSED && ( m_CtrlKeyIsOn || m_ShiftKeyIsOn ) )
			{
        if( ! FieldSetupModel.getInstance().isPointList() &&
            ( getCurrentOperation() != OperationStatus.OPERATION_SELECT_WELL_FOR_SCANNING ) )
			  {
			    setCurrentOperation( OperationStatus.OPERATION_SELECT_WELL_FOR_SCANNING  );
			    //update
			    m_PlateViewerFrameToolBar_TopLeft.updateUIWithNewStatus();
          m_PlateViewerFrameToolBar_TopRight.updateUIWithNewStatus();
         	m_PlateViewerPanel.plateSetupStatusChanged();
			  }

			}
			else if( id == KeyEvent.KEY_RELEASED && !m_CtrlKeyIsOn && !m_ShiftKeyIsOn )
			{
        if( getCurrentOperation() == OperationStatus.OPERATION_SELECT_WELL_FOR_SCANNING )
        {
          setCurrentOperation( OperationStatus.OPERATION_NONE  );
          //update
          m_PlateViewerFrameToolBar_TopLeft.updateUIWithNewStatus();
          m_PlateViewerFrameToolBar_TopRight.updateUIWithNewStatus();
          m_PlateViewerPanel.plateSetupStatusChanged();
        }

			}
		}
	},AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
  	
  }

  /**
   * Gives this panel keyboard focus when the pointer enters, and broadcasts a status message
   * request with empty values when it leaves.
   */
  private class PlateViewerMouseAdapter extends MouseAdapter {

    @Override
		public void mouseEntered( MouseEvent e) {
			PlateViewerFramePanel.this.requestFocusInWindow();
    }

		@Override
		public void mouseExited( MouseEvent e) {
			EventNotifier.notifyOthMainFrameRequestListeners( OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "", "");
    }
  }

  /** Place the current well display panel in the correct part of the panel
   */
  private void _setCurrentWellDisplayPosition() {
    // GridBagLayout.getConstraints returns a copy, so the edited anchor and insets only take
    // effect through the setConstraints call at the end.
    GridBagLayout layout=(GridBagLayout)m_WorkingPanel.getLayout();
    GridBagConstraints gbc= layout.getConstraints(m_CurrentWellPanel);
    Dimension horzScrollBarSize=m_PlateViewerPanel.getBaseImageDisplayPanel().getHorizontalScrollBarDimensions();
    Dimension vertScrollBarSize=m_PlateViewerPanel.getBaseImageDisplayPanel().getVerticalScrollBarDimensions();

    // Positions 0 to 3 are top-left, top-right, bottom-left and bottom-right; the right and bottom
    // insets add the border and scroll bar size, e.g. a border inset of 2 and a scroll bar 15 wide
    // give a right inset of 17. Any other value keeps the current constraints.
    switch (m_PlateViewerFrameToolBar_TopRight.getCurrentWellPositionPanel().getCurrentWellPosition()) {
      case (0) :
        gbc.anchor=GridBagConstraints.FIRST_LINE_START;
        gbc.insets=new Insets(m_PlateViewerPanel.getBorder().getBorderInsets(m_PlateViewerPanel).top,
            m_PlateViewerPanel.getBorder().getBorderInsets(m_PlateViewerPanel).left,1,1);
        break;
      case (1) :
        gbc.anchor=GridBagConstraints.FIRST_LINE_END;
        gbc.insets=new Insets(m_PlateViewerPanel.getBorder().getBorderInsets(m_PlateViewerPanel).top,
            1,1,vertScrollBarSize.width + m_PlateViewerPanel.getBorder().getBorderInsets(m_PlateViewerPanel).right);
        break;
      case (2) :
        gbc.anchor=GridBagConstraints.LAST_LINE_START;
        gbc.insets=new Insets(1,
            m_PlateViewerPanel.getBorder().getBorderInsets(m_PlateViewerPanel).left,
          horzScrollBarSize.height+ m_PlateViewerPanel.getBorder().getBorderInsets(m_PlateViewerPanel).bottom,1);
        break;
      case (3) :
        gbc.anchor=GridBagConstraints.LAST_LINE_END;
        gbc.insets=new Insets(1,1,
            horzScrollBarSize.height+m_PlateViewerPanel.getBorder().getBorderInsets(m_PlateViewerPanel).bottom,
            vertScrollBarSize.width+m_PlateViewerPanel.getBorder().getBorderInsets(m_PlateViewerPanel).right);
        break;

    }
    layout.setConstraints(m_CurrentWellPanel,gbc);
    // Revalidation is needed so the layout applies the new constraints at once.
    m_WorkingPanel.revalidate();
  }

  /**
   * Shows or hides the current well panel and the toolbars for the given display mode
   * @param newDisplayMode
   */
  public void setDisplayMode(int newDisplayMode) {
    // Mode 1 always hides the overlay but keeps m_CurrentWellShown, so it comes back in other
    // modes; otherwise visibility is brought in line with that flag. Only modes 1 and 2 change the
    // toolbars: mode 1 shows the right toolbar, mode 2 hides it.
    if (newDisplayMode==1) {
      m_CurrentWellPanel.setVisible(false);
      m_WorkingPanel.setLayer(m_CurrentWellPanel,JLayeredPane.DEFAULT_LAYER.intValue()-1);
      m_ModePanel.setVisibility();
    }
    else{
      if (m_CurrentWellShown && !m_CurrentWellPanel.isVisible()) {
        _setCurrentWellDisplayPosition();
        m_CurrentWellPanel.setVisible(true);
        m_WorkingPanel.setLayer(m_CurrentWellPanel,JLayeredPane.DEFAULT_LAYER.intValue()+1);
      }
      else if (!m_CurrentWellShown && m_CurrentWellPanel.isVisible()) {
        m_CurrentWellPanel.setVisible(false);
        m_WorkingPanel.setLayer(m_CurrentWellPanel,JLayeredPane.DEFAULT_LAYER.intValue()-1);
      }
      m_ModePanel.setVisibility();
    }


    if(newDisplayMode == 1)
    {
      getPlateViewerFrameToolBar_Right().setVisible(true);
      getPlateViewerFrameToolBar_TopRight().setMode(newDisplayMode);
    }
    else if(newDisplayMode == 2)
    {
      getPlateViewerFrameToolBar_Right().setVisible(false);
      getPlateViewerFrameToolBar_TopRight().setMode(newDisplayMode);
    }
  }

  public DisplayScalingModel getDisplayScalingModel()
  {
    return m_DisplayScalingModel;
  }

	/**
	 * The auto-scaling callbacks delegate to AutoScale with this panel's scaling model; gamma is
	 * taken from the model alone, without the image.
	 */
	public float getScalingMin( FiveDImage image, int channel ) {
		return AutoScale.getScalingMinFromImage( image, m_DisplayScalingModel, channel );
	}

	public float getScalingMax( FiveDImage image, int channel ) {
		return AutoScale.getScalingMaxFromImage( image, m_DisplayScalingModel, channel );
	}

	public float getScalingGamma( FiveDImage image, int channel ) {
		return AutoScale.getScalingGammaFromImage( m_DisplayScalingModel, channel );
	}

  /**
   * Each reason carries its own payload type in getInfo, which is cast to match, so a sender must
   * pass that type or a ClassCastException follows; any other reason is ignored.
   */
  public void evtOthPlateView( OthPlateViewEvent evt ){

    if( evt.getReason() == OthPlateViewEvent.Reason.PLATE_CONFIG_INFO_UPDATE_NEEDED )
    {
      m_PlateViewerPanel._plateTypeConfigInfoChanged( (PlateTypeConfigInfo)evt.getInfo() );
    }
    else if( evt.getReason() == OthPlateViewEvent.Reason.CURRENT_SELECTED_WELLS_UPDATE_NEEDED )
    {
      m_PlateViewerPanel._updateSelectedWells( (AcquisitionProtocol)evt.getInfo() );
    }
    else if( evt.getReason() == OthPlateViewEvent.Reason.HISTOGRAM_ENABLED )
    {
      Boolean show = (Boolean)evt.getInfo();
      m_PlateViewerFrameToolBar_TopRight.getVisualsPanel().showHistogram(show);
    }
    else if( evt.getReason() == OthPlateViewEvent.Reason.UPDATE_FINE_TUNING )
    {
      getFineTuningPanel().updateUnderlyingProtocol();
    }
    else if( evt.getReason() == OthPlateViewEvent.Reason.UPDATE_FINE_TUNING_PROTOCOL )
    {
      getFineTuningPanel().updateFineTuning( (AcquisitionProtocol)evt.getInfo() );
    }
    else if (evt.getReason() == OthPlateViewEvent.Reason.DISPLAY_MODE) {
      setDisplayMode((Integer)evt.getInfo());
    }

  }

  /**
   * Two toggle buttons in one ButtonGroup, so exactly one is selected; clicking sets the UI mode
   * in NonProtocolModel, and four event sources keep the selection and the visibility in step.
   */
  private class ModePanel extends JPanel implements OthUIModeListener, PclPlateMapListener, CrtProtocolListener, OthMainFrameRequestListener{

    private JToggleButton m_NormalButton;
    private JToggleButton m_PointListButton;

    public ModePanel(){
        ButtonGroup modeGroup=new ButtonGroup();
        m_NormalButton=new JToggleButton("Imaging");
        m_NormalButton.setSelected(true);
        m_NormalButton.setToolTipText("<HTML>Only acquire an image when moving to a new position. Do not add a point.<BR>Use the right mouse button to add points.");
        m_NormalButton.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent evt) {
            if (m_NormalButton.isSelected()) NonProtocolModel.getInstance().setUIMode( UIMode.NORMAL);
          }
        });
        m_PointListButton = new JToggleButton("Point Selection");
        m_PointListButton.setToolTipText("Add a new point whenever the field position is moved.");
        m_PointListButton.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent evt) {
            if (m_PointListButton.isSelected()) NonProtocolModel.getInstance().setUIMode( UIMode.POINTLIST_SETUP_ON);
          }
        });
        // Both buttons get the point-selection button's preferred size so they line up at the same
        // width.
        m_NormalButton.setPreferredSize(m_PointListButton.getPreferredSize());
        modeGroup.add(m_NormalButton);
        modeGroup.add(m_PointListButton);
      this.setLayout(new GridBagLayout());
      this.add(m_NormalButton, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
        GridBagConstraints.BOTH, new java.awt.Insets(1, 1, 1, 1), 0, 0));
      this.add(m_PointListButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
        GridBagConstraints.BOTH, new java.awt.Insets(1, 1, 1, 1), 0, 0));
      // Hidden until setVisibility finds the right conditions.
      this.setVisible(false);

      EventNotifier.addPclPlateMapEventListener(this);
      EventNotifier.addOthUIModeEventListener(this);
      EventNotifier.addCrtProtocolEventListener(this);
      EventNotifier.addOthMainFrameRequestEventListener(this);

    }
		@Override
		public void evtCrtProtocol(CrtProtocolEvent evt) {
      setVisibility();
      if (isVisible()) NonProtocolModel.getInstance().setUIMode(UIMode.NORMAL);
		}

    public void evtOthMainFrameRequest(OthMainFrameRequestEvent evt) {
      // Leaving the "Fields" protocol page forces the NORMAL UI mode; visibility is recomputed for
      // every page change.
      if(evt.getId() == OthMainFrameRequestEvent.PROTOCOL_PAGE_CHANGED ) {
        if (!evt.getValue0().equals("Fields")) {
          NonProtocolModel.getInstance().setUIMode(UIMode.NORMAL);
        }
        setVisibility();
      }
    }

    public void evtPclPlateMap(PclPlateMapEvent evt) {
      // Only field spacing changes from the current protocol can change whether point-list mode
      // applies.
      if( evt.isFromCurrentProtocol() && evt.getReason().equals(PclPlateMapEvent.Reason.FIELD_SPACING_MODE_CHANGED) )
      {
        setVisibility();
      }

    }

    /**
     * setSelected does not fire the buttons' ActionListeners, so mirroring the model's mode here
     * never sets the UI mode again.
     */
    public void evtOthUiMode(OthUIModeEvent evt) {
      if( evt.getUIMode() == UIMode.NORMAL )
        m_NormalButton.setSelected(true);
      else
        m_PointListButton.setSelected(true);
      setVisibility();
    }
    public void setVisibility() {
      // Visible only on the "Fields" page with a point-list field setup, and outside assay
      // development mode only while the app window is not yet ready, e.g. the Fields page in assay
      // development mode with a point list shows it.
      boolean invisible = BoxerAppWindow.isReady() && (BoxerAppWindow.getSharedInstance().getCurrentDisplayMode() != BoxerAppWindow.DISPLAY_MODE_ASSAY_DEVELOPMENT);
      boolean onWrongPage = !NonProtocolModel.getInstance().getCurrentProtocolPageName().equals("Fields");
      setVisible(!invisible && !onWrongPage && FieldSetupModel.getInstance().isPointList());
    }

  }

}
