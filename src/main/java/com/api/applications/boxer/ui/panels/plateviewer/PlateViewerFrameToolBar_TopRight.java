/*
 * Builds the vertical, fixed toolbar beside the plate viewer, with buttons for field setup,
 * preview setup, thumbnail contrast ("visuals"), current well, well-grid fine tuning and
 * overlaying an image stack; each button opens a panel or popup built once at construction. The
 * constructor builds the buttons, wires their listeners and pushes the preview panel's initial
 * binning and exposure to the parent viewer. It then registers for protocol, channel, lock-state
 * and UI-mode events through EventNotifier. Which buttons are enabled depends on the scanner-busy
 * flag, the stored role string, the protocol lock and access state, and the UI mode.
 * _updateVisuals keeps a separate contrast range for each excitation wavelength and swaps it into
 * channel 0 of the viewer's shared display scaling model.
 */
package com.api.applications.boxer.ui.panels.plateviewer;

import com.api.applications.boxer.data.AccessState;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.CrtChannelEvent;
import com.api.applications.boxer.events.CrtChannelListener;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthUIModeEvent;
import com.api.applications.boxer.events.OthUIModeListener;
import com.api.applications.boxer.events.PclChannelListEvent;
import com.api.applications.boxer.events.PclChannelListListener;
import com.api.applications.boxer.events.PclChannelModifiedEvent;
import com.api.applications.boxer.events.PclChannelModifiedListener;
import com.api.applications.boxer.events.PclLockStateEvent;
import com.api.applications.boxer.events.PclLockStateListener;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.applications.boxer.ui.components.userdefined.ActionButton;
import com.api.applications.boxer.ui.components.userdefined.DropDownButton;
import com.api.applications.boxer.ui.components.userdefined.SplitToolbarButton;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIActionButton;
import com.api.applications.boxer.ui.panels.DisplayScalingPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.WellInfoModel;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.iwl.util.GuiUtil;
import com.api.tools.displayscaling.DisplayScalingModel;
import com.api.ui.UIUtility;
import com.api.ui.components.ImageCanvas;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import com.api.applications.boxer.IncellConstants;

/**
 * Listens for protocol, channel, lock-state and UI-mode events; every handler ends up in
 * _setLockState, _updateExposure or a direct enable/disable of buttons.
 */
class PlateViewerFrameToolBar_TopRight extends JToolBar implements CrtProtocolListener, CrtChannelListener, PclChannelModifiedListener,
		PclChannelListListener, PclLockStateListener, OthUIModeListener
{
	/**
	 * The viewer this toolbar drives: it receives the current operation and the preview binning
	 * and exposure, and it supplies the display scaling model shared with the visuals panel.
	 */
	private final IPlateViewerUI m_Parent;
	private BoxerAppWindow m_MainFrame;
	/**
	 * Set by setRolePermissions and read by setScannerAvailable, where "Analyst" keeps preview
	 * setup and field setup disabled.
	 */
	private String m_Role = "Default";

	private final ImageIcon m_PreviewSetupIcon;
	private final ImageIcon m_FieldViewerIcon;
	private final ImageIcon m_ShowCurrentWellIcon;
	private final ImageIcon m_VisualsIcon;
	private final ImageIcon m_FineTuningIcon;
	private final ImageIcon m_OverlayImageStackIcon;

	private DropDownButton m_VisualsButton;
	private DisplayScalingPanel m_DisplayScalingPanel;
	private SplitToolbarButton m_PreviewSetupButton;
	private PreviewParameterSetupPanel m_PreviewParameterSetupPanel;
	private SplitToolbarButton m_ShowCurrentWellButton;
	private CurrentWellPositionPanel m_CurrentWellPositionPanel;
	private ActionButton m_FieldSetupButton;
	private DropDownButton m_FineTuningButton;
	private FineTuningPanel m_FineTuningPanel;
	private DropDownButton m_OverlayImageStackButton;
	private OverlayImageStackPanel m_OverlayImageStackPanel;
	private JDialog m_OverlayImageStackPopup;

	private boolean m_CurrentWellShown = false;
	/**
	 * Set by setScannerBusy and cleared by setScannerAvailable; _setLockState reads it so that a
	 * lock-state event cannot re-enable field setup while a scan is running.
	 */
	private boolean m_ScannerBusy = false;

	private JDialog m_VisualsPopup;
	//
	// Keeps the contrast (display min/max) per excitation wavelength channel
	//
	private DisplayScalingModel m_DsModel_Local = new DisplayScalingModel("PlateViewer_Local");

	private static final boolean s_UseFineTuning = true;

	/**
	 * The order matters: _buildToolBar creates m_PreviewParameterSetupPanel and the buttons, which
	 * the listener wiring and the preview calls below need. Event registration comes last so that
	 * no handler can run against unbuilt fields.
	 */
	public PlateViewerFrameToolBar_TopRight(
			BoxerAppWindow frame,
			IPlateViewerUI parent)
	{
		super();

		m_Parent = parent;
		m_MainFrame = frame;
		setOrientation(JToolBar.VERTICAL);
		setFloatable(false);
		setRollover(true);
		setBorder(GuiUtil.emptyBorder);

		// Icons are loaded from classpath resources before _buildToolBar, which passes them to the
		// button constructors.
		m_PreviewSetupIcon = SimpleImageIcon.loadImageIcon("/images/preview_setup20.png");
		m_FieldViewerIcon = SimpleImageIcon.loadImageIcon("/images/field_setup20.png");
		m_ShowCurrentWellIcon = SimpleImageIcon.loadImageIcon("/images/current_well20.png");
		m_VisualsIcon = SimpleImageIcon.loadImageIcon("/images/visuals20.png");
		m_FineTuningIcon = SimpleImageIcon.loadImageIcon("/images/fine_tuning20.png");
		m_OverlayImageStackIcon = SimpleImageIcon.loadImageIcon("/images/open20.png");

		_buildToolBar(frame);
		_addActionListeners();

		// Starts the viewer with the same binning and exposure the preview drop-down panel shows,
		// before the user ever opens it.
		m_Parent.setPreviewBinning(m_PreviewParameterSetupPanel.getPreviewBinning());
		m_Parent.setPreviewExposure(m_PreviewParameterSetupPanel.getPreviewExposureTime());

		// Handlers call _setLockState and _updateExposure, which touch buttons and panels, so
		// registration must follow construction of those components.
		EventNotifier.addPclLockStateEventListener(this);
		EventNotifier.addCrtProtocolEventListener(this);
		EventNotifier.addPclChannelModifiedEventListener(this);
		EventNotifier.addPclChannelListEventListener(this);
		EventNotifier.addCrtChannelEventListener(this);
		EventNotifier.addOthUIModeEventListener(this);
	}
	//
	//========================================================================
	//
	private void _buildToolBar(
			BoxerAppWindow window)
	{
		//
		// Field setup
		//
		m_FieldSetupButton = new IUIActionButton(m_FieldViewerIcon);
		m_FieldSetupButton.setToolTipText("Setup the imaging fields");
		m_FieldSetupButton.setMargin(new Insets(0, 5, 0, 6));
		// Width is 50 and height is the default button height, set as size, preferred, minimum and
		// maximum so the vertical toolbar layout can neither stretch nor shrink the button.
		Dimension buttonSize = new Dimension(50, UIUtility.getDefaultButtonHeight());
		m_FieldSetupButton.setSize(buttonSize);
		m_FieldSetupButton.setPreferredSize(buttonSize);
		m_FieldSetupButton.setMinimumSize(buttonSize);
		m_FieldSetupButton.setMaximumSize(buttonSize);
		add(m_FieldSetupButton);
		//
		// Preview setup
		//
		m_PreviewSetupButton = new SplitToolbarButton(m_PreviewSetupIcon);
		// Sticky means a left click leaves the button in an acting state; updateUIWithNewStatus
		// ends it with endStickyAction and isPreviewSetupActive reads it through isActing.
		m_PreviewSetupButton.setSticky(true);
		m_PreviewSetupButton.setToolTipText(
				"<HTML>Setup preview imaging." +
				"<BR>Press the left side to define the scan area using the cursor & left mouse button over the plate view." +
				"<BR>Press the right side to setup the exposure time & binning.");
		m_PreviewSetupButton.setBorder(GuiUtil.emptyBorder);
		buttonSize = new Dimension(50, UIUtility.getDefaultButtonHeight());
		m_PreviewSetupButton.setDropDownSize(5);
		m_PreviewSetupButton.setPreferredSize(buttonSize);
		m_PreviewSetupButton.setMaximumSize(buttonSize);
		m_PreviewSetupButton.setMinimumSize(buttonSize);
		// The drop-down location is (50, 0), taken from the button width and a zero vertical
		// offset.
		m_PreviewSetupButton.setDropDownLocation(new Point((Double.valueOf(buttonSize.getWidth())).intValue(), 0));
		//
		m_PreviewParameterSetupPanel = new PreviewParameterSetupPanel(m_Parent);
		// The popup menu listener in _addActionListeners reads binning and exposure back from this
		// same panel when the menu closes.
		m_PreviewSetupButton.getMenu().add(m_PreviewParameterSetupPanel); // add the panel to the "menu"
		m_PreviewSetupButton.setAlignmentX(0.5F);
		this.add(m_PreviewSetupButton);
		//
		// Visuals
		//
		m_VisualsButton = new _LocalDropDownButton(m_VisualsIcon);
		m_VisualsButton.setToolTipText("Adjust contrast of thumbnail images");
		m_VisualsButton.setMargin(new Insets(0, 5, 0, 6));
		buttonSize = new Dimension(50, UIUtility.getDefaultButtonHeight());
		m_VisualsButton.setSize(buttonSize);
		m_VisualsButton.setPreferredSize(buttonSize);
		m_VisualsButton.setMinimumSize(buttonSize);
		m_VisualsButton.setMaximumSize(buttonSize);
		m_VisualsButton.setDropDownLocation(new Point((Double.valueOf(buttonSize.getWidth())).intValue(), 0));
		m_VisualsButton.setTriangleSize(5);
		//
		// Attach a 1x1 monochrome ImageCanvas to the display scaling model so the
		// histogram has an image associated with it.
		//
		try
		{
			// If allocation fails, the exception is only logged, the shared model keeps no canvas,
			// and construction of the toolbar carries on.
			ImageCanvas canvas = new ImageCanvas(1, 1);
			canvas.setPhotometricInterpretation(ImageCanvas.ImageCanvasPhotometricInterp.PHOTOINTERPRETATION_MONOCHROME);
			canvas.setImageReady(false);
			// Image scaling for this canvas is delegated to the parent viewer.
			canvas.setCustomImageScaler(m_Parent);

			m_Parent.getDisplayScalingModel().setImageCanvas(canvas);
		}
		catch (FailedToAllocateMemoryException e)
		{
			Debug.warn(this, "Unable to create image canvas for plate/slide viewer display scaling", e);
		}
		//
		m_DisplayScalingPanel = new DisplayScalingPanel(
				(Container)m_Parent,
				null,
				true,
				m_Parent.getDisplayScalingModel(),
				true,
				false,
				false,
				false,
				false,
				450,
				100);
		// Configured for thumbnails, with the histogram hidden.
		m_DisplayScalingPanel.configureForThumbnails();
		m_DisplayScalingPanel.showHistogram(false);
		//
		// Setup popup now
		//
		m_VisualsButton.addDialogPopup(window, m_DisplayScalingPanel);
		m_VisualsButton.setAlignmentX(0.5f);
		this.add(m_VisualsButton);
		//
		// Show well panel
		//
		m_ShowCurrentWellButton = new SplitToolbarButton(m_ShowCurrentWellIcon);
		m_ShowCurrentWellButton.setToolTipText("Show current well");
		// This Dimension object is also reused by the fine tuning and overlay buttons below, which
		// do not create their own.
		buttonSize = new Dimension(50, UIUtility.getDefaultButtonHeight());
		m_ShowCurrentWellButton.setDropDownSize(5);
		m_ShowCurrentWellButton.setPreferredSize(buttonSize);
		m_ShowCurrentWellButton.setMaximumSize(buttonSize);
		m_ShowCurrentWellButton.setMinimumSize(buttonSize);
		m_ShowCurrentWellButton.setDropDownLocation(new Point((Double.valueOf(buttonSize.getWidth())).intValue(), 0));
		m_CurrentWellPositionPanel = new CurrentWellPositionPanel(m_Parent);
		m_ShowCurrentWellButton.getMenu().add(m_CurrentWellPositionPanel);
		m_ShowCurrentWellButton.setAlignmentX(0.5F);
		add(m_ShowCurrentWellButton);
		//
		// Fine tune
		//
		m_FineTuningButton = new DropDownButton(m_FineTuningIcon);
		m_FineTuningButton.setToolTipText("Fine tune the well grid");
		m_FineTuningButton.setMargin(new Insets(0, 5, 0, 6));
		m_FineTuningButton.setSize(buttonSize);
		m_FineTuningButton.setPreferredSize(buttonSize);
		m_FineTuningButton.setMinimumSize(buttonSize);
		m_FineTuningButton.setMaximumSize(buttonSize);
		m_FineTuningButton.setDropDownLocation(new Point((Double.valueOf(buttonSize.getWidth())).intValue(), 0));
		m_FineTuningButton.setTriangleSize(5);
		//
		m_FineTuningPanel = new FineTuningPanel(window, m_Parent, m_FineTuningButton);
		m_FineTuningButton.getMenu().add(m_FineTuningPanel);
		m_FineTuningButton.setAlignmentX(0.5F);
		this.add(m_FineTuningButton);
		//
		// Overlay image stack
		//
		m_OverlayImageStackButton = new DropDownButton(m_OverlayImageStackIcon);
		m_OverlayImageStackButton.setToolTipText("Overlay thumbnails from an existing, previously acquired image stack");
		m_OverlayImageStackButton.setMargin(new Insets(0, 5, 0, 6));
		m_OverlayImageStackButton.setSize(buttonSize);
		m_OverlayImageStackButton.setPreferredSize(buttonSize);
		m_OverlayImageStackButton.setMinimumSize(buttonSize);
		m_OverlayImageStackButton.setMaximumSize(buttonSize);
		m_OverlayImageStackButton.setDropDownLocation(new Point((Double.valueOf(buttonSize.getWidth())).intValue(), 0));
		m_OverlayImageStackButton.setTriangleSize(5);
		m_OverlayImageStackButton.setAlignmentX(0.5F);
		//
		m_OverlayImageStackPanel = new OverlayImageStackPanel(window, m_Parent.getPlateViewerPanel());
		//
		// Create a popup from the Overlay Image Stack button
		//
		m_OverlayImageStackPopup = new JDialog(JOptionPane.getFrameForComponent(this));
		m_OverlayImageStackPopup.setUndecorated(true);
		m_OverlayImageStackPopup.setLayout(new BorderLayout());
		m_OverlayImageStackPopup.add(m_OverlayImageStackPanel, BorderLayout.CENTER);
		// Sized once, here, to the panel's preferred size.
		m_OverlayImageStackPopup.pack();
		m_OverlayImageStackPopup.setFocusable(true);
		m_OverlayImageStackPopup.setEnabled(true);

		// Remove the button's own drop-down handling.
		m_OverlayImageStackButton.removeActionListener(m_OverlayImageStackButton);
		// Show the popup dialog below the button instead.
		m_OverlayImageStackButton.addActionListener(new ActionListener()
		{
			// Places the dialog flush under the button: for a button at screen (1200, 300) that is
			// 30 high, the dialog goes to (1200, 330) before adjustWindowToApp moves it back
			// inside the application if needed.
			public void actionPerformed(
					ActionEvent e)
			{
				// Only display if not already displayed
				if (m_OverlayImageStackPopup != null &&
						(! m_OverlayImageStackPopup.isVisible()))
				{
					// Move the dropdown panel relative to the button
					m_OverlayImageStackPopup.setLocation(
							m_OverlayImageStackButton.getLocationOnScreen().x,
							m_OverlayImageStackButton.getLocationOnScreen().y +
							m_OverlayImageStackButton.getHeight());
					// Check if the popup is outside the bounds of the application dimensions
					GuiUtil.adjustWindowToApp(m_OverlayImageStackPopup);
					// The visibility check above stops a second click from moving a popup that is
					// already open.
					m_OverlayImageStackPopup.setVisible(true);
				}
			}
		});

		// Hide the popup when it loses focus, unless one of its owned windows is visible.
		m_OverlayImageStackPopup.addWindowFocusListener(new WindowAdapter()
		{
			@Override
			public void windowLostFocus(
					WindowEvent we)
			{
				// A dialog opened from the popup, such as a chooser, takes focus away from it;
				// scanning the owned windows keeps the popup open while such a dialog is showing.
				boolean dialogVisible = false;

				Window ownedWindows[] = m_OverlayImageStackPopup.getOwnedWindows();
				for (int i = 0; i < m_OverlayImageStackPopup.getOwnedWindows().length; i++)
				{
					if (ownedWindows[i].isVisible())
					{
						dialogVisible = true;
						break;
					}
				}

				// Together with the windowActivated handler below, this gives
				// click-outside-to-close behaviour.
				if (m_OverlayImageStackPopup.isVisible() && (! dialogVisible))
				{
					m_OverlayImageStackPopup.setVisible(false);
				}
			}
		});

		// Deactivate the popup dropdown panel if the parent window is activated.
		window.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowActivated(
					WindowEvent evt)
			{
				// Clicking back into the main window activates it, which hides the popup.
				if (m_OverlayImageStackPopup.isVisible())
					m_OverlayImageStackPopup.setVisible(false);
			}
		});

		// The button is added only after its popup and listeners are wired.
		add(m_OverlayImageStackButton);
	}
	//
	//========================================================================
	//
	private void _addActionListeners()
	{
		//
		// Setup preview imaging button for single/left click (activate)
		//
		m_PreviewSetupButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(
					ActionEvent e)
			{
				// Only entering preview setup from another operation notifies the plate panel, so
				// repeated left clicks do not fire plateSetupStatusChanged again.
				if (m_Parent.getCurrentOperation() !=
						IPlateViewerCurrentOperation.OperationStatus.OPERATION_PREVIEW_SETUP)
				{
					m_Parent.setCurrentOperation(IPlateViewerCurrentOperation.OperationStatus.OPERATION_PREVIEW_SETUP);
					m_Parent.getPlateViewerPanel().plateSetupStatusChanged();
				}
			}
		});
		//
		// Setup preview imaging button for "drop down menu" selection
		//
		m_PreviewSetupButton.getMenu().addPopupMenuListener(new PopupMenuListener()
		{
			// Nothing is needed on opening; the values are collected on close.
			public void popupMenuWillBecomeVisible(
					PopupMenuEvent e)
			{
			}

			public void popupMenuCanceled(
					PopupMenuEvent e)
			{
				// A cancelled menu is treated like a normal close, so edits made in the panel
				// still reach the viewer.
				popupMenuWillBecomeInvisible(e);
			}

			public void popupMenuWillBecomeInvisible(
					PopupMenuEvent e)
			{
				// The viewer only learns of binning changes made in the panel here, when the
				// drop-down closes; exposure can also change through _updateExposure.
				m_Parent.setPreviewExposure(m_PreviewParameterSetupPanel.getPreviewExposureTime());
				m_Parent.setPreviewBinning(m_PreviewParameterSetupPanel.getPreviewBinning());
			}
		});
		//
		// Field setup
		//
		m_FieldSetupButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(
					ActionEvent e)
			{
				// Switches the protocol editor wizard to the card named "Fields".
				BoxerAppWindow.getProtocolEditorWizardUI().showWizardCard("Fields");
			}
		});
		//
		// Show current well
		//
		m_ShowCurrentWellButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(
					ActionEvent e)
			{
				// A plain click toggles the current-well panel; only the drop-down part refreshes
				// the well list.
				m_Parent.toggleCurrentWellPanel();
			}
		});
		//
		// Show current well drop-down
		//
		m_ShowCurrentWellButton.addDropDownActionListener(new ActionListener()
		{
			public void actionPerformed(
					ActionEvent e)
			{
				// The well list is reloaded from the current protocol's WellInfoModel each time
				// the drop-down opens, so it follows protocol changes.
				m_CurrentWellPositionPanel.updateWellInfoList(WellInfoModel.getCurrentProtocolInstance().getWellInfoList());
			}
		});
	}
	//
	//========================================================================
	//
	public void updateUIWithNewStatus()
	{
		// Any of the listed operations other than preview setup ends the sticky preview action, so
		// the button no longer shows as active; OPERATION_PREVIEW_SETUP leaves it acting.
		switch (m_Parent.getCurrentOperation())
		{
		case OPERATION_NONE:
		case OPERATION_SELECT_WELL_FOR_SCANNING:
		case OPERATION_ZOOM_IN_TO_ROI:
		case OPERATION_ZOOM_IN_TO_WELL:
		case OPERATION_POINTLIST_POINT_SELECTION:
			m_PreviewSetupButton.endStickyAction();
			break;

		case OPERATION_PREVIEW_SETUP:
			break;
		}
	}
	//
	//========================================================================
	//
	public void evtOthUiMode(OthUIModeEvent anEvent)
	{
		// Only POINTLIST_SETUP_ON disables preview setup and fine tuning; every other mode enables
		// both, and this handler does not read m_ScannerBusy or m_Role.
		boolean uiEnabled = true;

		UIMode newUIMode = anEvent.getUIMode();

		if (newUIMode == UIMode.POINTLIST_SETUP_ON)
		{
			uiEnabled = false;
		}
		m_PreviewSetupButton.setEnabled(uiEnabled);
		m_FineTuningButton.setEnabled(uiEnabled);
	}
	//
	//========================================================================
	//
	/**
	 * Resets the current operation and disables the preview setup, field setup
	 * and fine tuning buttons.
	 */
	public void setScannerBusy()
	{
		// Resets the UI mode to NORMAL first, so the buttons disabled further down end this method
		// in the disabled state.
		NonProtocolModel.getInstance().setUIMode(UIMode.NORMAL);

		// Setting OPERATION_NONE makes updateUIWithNewStatus end the sticky preview action before
		// the plate panel is told that setup status changed.
		m_Parent.setCurrentOperation(IPlateViewerCurrentOperation.OperationStatus.OPERATION_NONE);
		updateUIWithNewStatus();
		m_Parent.getPlateViewerPanel().plateSetupStatusChanged();
		m_PreviewSetupButton.setEnabled(false);
		m_FieldSetupButton.setEnabled(false);
		m_FineTuningButton.setEnabled(false);
		// Read by _setLockState so that field setup stays disabled until setScannerAvailable
		// clears it.
		m_ScannerBusy = true;
	}
	//
	//========================================================================
	//
	public void setScannerAvailable()
	{
		// Cleared before anything else so that _setLockState at the end can enable field setup
		// again.
		m_ScannerBusy = false;
		// While the robotics server is active the method returns here, leaving the buttons as
		// setScannerBusy disabled them, although the busy flag is already cleared.
		if (RoboticsServerSocketManager.isActive())
			return;

		// For "Analyst", preview and field setup stay off; for a protocol locked by admin, preview
		// is on and field setup off; otherwise both are on. Fine tuning is enabled in every case
		// that gets past the robotics check.
		if (m_Role.equals("Analyst"))
		{
			m_PreviewSetupButton.setEnabled(false);
			m_FieldSetupButton.setEnabled(false);
		}
		else
		{
			if (m_MainFrame.getCurrentProtocolType() == IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN)
			{
				m_PreviewSetupButton.setEnabled(true);
				m_FieldSetupButton.setEnabled(false);
			}
			else
			{
				m_PreviewSetupButton.setEnabled(true);
				m_FieldSetupButton.setEnabled(true);
			}
		}
		m_FineTuningButton.setEnabled(true);

		// _setLockState runs last and has the final say on field setup: a non-analyst with an
		// unlocked protocol gets it enabled above, but it is disabled again here when the access
		// state is not unrestricted.
		_setLockState();
	}
	//
	//========================================================================
	//
	public FineTuningPanel getFineTuningPanel()
	{
		return m_FineTuningPanel;
	}
	//
	//========================================================================
	//
	public PreviewParameterSetupPanel getPreviewParameterSetupPanel()
	{
		return m_PreviewParameterSetupPanel;
	}
	//
	//========================================================================
	//
	public OverlayImageStackPanel getOverlayImageStackPanel()
	{
		return m_OverlayImageStackPanel;
	}
	//
	//========================================================================
	//
	public CurrentWellPositionPanel getCurrentWellPositionPanel()
	{
		return m_CurrentWellPositionPanel;
	}
	//
	//========================================================================
	//
	public DisplayScalingPanel getVisualsPanel()
	{
		return m_DisplayScalingPanel;
	}
	//
	//========================================================================
	//
	public boolean isPreviewSetupActive()
	{
		// True from a left click on preview setup until endStickyAction is called through
		// updateUIWithNewStatus.
		boolean isActive = false;

		if (m_PreviewSetupButton.isActing())
			isActive = true;

		return isActive;
	}
	//
	//========================================================================
	//
	public void setRolePermissions(
			String userName,
			String role)
	{
		// The role is stored for setScannerAvailable. Only "Analyst" changes buttons here,
		// disabling preview and field setup; no role enables anything. A null role throws
		// NullPointerException at the equals call.
		m_Role = role;
		if (!role.equals("Administrator"))
		{
			if (role.equals("Analyst"))
			{
				m_PreviewSetupButton.setEnabled(false);
				m_FieldSetupButton.setEnabled(false);
			}
			else if (role.equals("Developer") ||
					role.equals("Service"))
			{
			}
		}
	}
	//
	//========================================================================
	//
	public void setMode(
			int aProtocolType)
	{
		// Protocol type 1 shows overlay, field setup, fine tuning and preview setup and hides
		// current well; any other value shows only current well. The visuals button is never
		// hidden here.
		m_ShowCurrentWellButton.setVisible(aProtocolType != 1);
		m_OverlayImageStackButton.setVisible(aProtocolType == 1);
		m_FieldSetupButton.setVisible(aProtocolType == 1);
		m_FineTuningButton.setVisible(aProtocolType == 1);
		m_PreviewSetupButton.setVisible(aProtocolType == 1);
	}
	//
	//========================================================================
	//
	public void evtCrtProtocol(CrtProtocolEvent anEvent)
	{
		// A new current protocol can change both the lock state and the exposure for the current
		// wavelength, so both are refreshed.
		_setLockState();
		_updateExposure();
	}
	//
	//========================================================================
	//
	public void evtPclChannelList(PclChannelListEvent anEvent)
	{
		_updateExposure();
	}
	//
	//========================================================================
	//
	public void evtCrtChannel(CrtChannelEvent anEvent)
	{
		_updateExposure();
	}
	//
	//========================================================================
	//
	public void evtPclChannelModified(PclChannelModifiedEvent anEvent)
	{
		_updateExposure();
	}
	//
	//========================================================================
	//
	public void evtPclLockState(PclLockStateEvent anEvent)
	{
		// Lock changes on other protocols do not affect this toolbar.
		if (anEvent.isFromCurrentProtocol())
			_setLockState();
	}
	//
	//========================================================================
	//
	private void _updateExposure()
	{
		// Only update when a current wavelength is set
		if (NonProtocolModel.getInstance().getCurrentWavelength() != null)
		{
			// The exposure is looked up in the preview panel by the current wavelength's
			// excitation filter name and then forwarded to the viewer.
			m_PreviewParameterSetupPanel.updateExposure(
					NonProtocolModel.getInstance().getCurrentWavelength().getExFilterName());
			m_Parent.setPreviewExposure(m_PreviewParameterSetupPanel.getPreviewExposureTime());
		}
	}
	//
	//========================================================================
	//
	public void _updateVisuals()
	{
		// Keeps one contrast range per excitation wavelength in m_DsModel_Local while the shared
		// model always shows it as channel 0. For example, with local channel 2 selected and a
		// switch to wavelength index 3, the shared model's channel 0 min/max is saved under 2,
		// channel 3 is selected, and 3's stored range is loaded into the panel and the shared
		// model.
		Wavelength currentExFilter = null;

		if (m_DisplayScalingPanel != null)
		{
			DisplayScalingModel displayScalingModel = m_DisplayScalingPanel.getDisplayScalingModel();
			if (displayScalingModel != null)
			{
				currentExFilter = NonProtocolModel.getInstance().getCurrentWavelength();

				// Update the contrast value that is displayed each time the excitation wavelength is changed.
				if (currentExFilter != null)
				{
					int idx = currentExFilter.getIndex();

					// Nothing happens if the wavelength index has not changed, so repeated calls
					// keep the user's current contrast.
					if (idx != m_DsModel_Local.getSelectedChannel())
					{
						// Save existing min/max before setting new channel
						if (m_DsModel_Local.getSelectedChannel() != -1)
						{
							m_DsModel_Local.setDisplayMinMax(m_DsModel_Local.getSelectedChannel(),
												displayScalingModel.getDisplayMin(0),
												displayScalingModel.getDisplayMax(0));
						}
						m_DsModel_Local.setSelectedChannel(idx);
						float min = m_DsModel_Local.getDisplayMin(idx);
						float max = m_DsModel_Local.getDisplayMax(idx);
						m_DisplayScalingPanel.setIntensityRange(min, max);
						// When the stored maximum is 0.0, the panel range is still set but the
						// shared model's channel 0 is left unchanged.
						if (max != 0.0f)
							displayScalingModel.setDisplayMinMax(0, min, max);
					}
				}
			}
		}
	}
	//
	//========================================================================
	//
	private class _LocalDropDownButton extends DropDownButton
	{
		public _LocalDropDownButton(
				ImageIcon anImageIcon)
		{
			super(anImageIcon);
		}

		@Override
		public void actionPerformed(ActionEvent anEvent)
		{
			// The visuals panel always works on channel 0 of the shared model, the channel
			// _updateVisuals swaps ranges in and out of, so it is selected before the popup opens.
			m_Parent.getDisplayScalingModel().setSelectedChannel(0);
			super.actionPerformed(anEvent);
		}

		private static final long serialVersionUID = -2177642144296532982L;
	}
	//
	//========================================================================
	//
	private void _setLockState()
	{
		// Field setup is enabled only when the access state is unrestricted and m_ScannerBusy is
		// false; other buttons are not touched here.
		AccessState state = m_MainFrame.getAccessState();
		// Field setup is enabled only when the access state is unrestricted and the scanner is not
		// busy.
		m_FieldSetupButton.setEnabled(state.isUnrestricted() && !m_ScannerBusy);
	}
}
