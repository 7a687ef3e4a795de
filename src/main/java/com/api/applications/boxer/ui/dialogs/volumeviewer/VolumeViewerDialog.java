/*
 * Builds a volume viewer window that loads an image stack through a shared data model, lets the
 * user choose well, field, time point, channels, a region of interest and a z range, and shows the
 * rendered volume from 72 viewing angles. Every component listens to the one VolumeViewerDataModel
 * for named property changes ("VV.*" and "DataReview.*") and refreshes itself from the model, so
 * the model is the single source of state. The outer constructor must build the model, image
 * panels, card panel and renderer before the controls, because each inner class reads those outer
 * fields when it is constructed. Animation runs on a background thread that loads frames and posts
 * slider and repaint updates back to the Swing event thread.
 */
package com.api.applications.boxer.ui.dialogs.volumeviewer;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerDataModel;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerResources;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerUtils;
import com.api.applications.boxer.events.LclRangeSliderEvent;
import com.api.applications.boxer.events.LclRangeSliderListener;
import com.api.applications.boxer.ui.actions.ImageSaveAsAction;
import com.api.applications.boxer.ui.components.DataReviewInternalFrameToolBar;
import com.api.applications.boxer.ui.components.datareview.DRFieldSpinner;
import com.api.applications.boxer.ui.components.datareview.DRTimePointSpinner;
import com.api.applications.boxer.ui.components.datareview.DRWellListComboBox;
import com.api.applications.boxer.ui.components.userdefined.BoxerBalloonTip;
import com.api.applications.boxer.ui.components.userdefined.BoxerBalloonTipRoundedStyle;
import com.api.applications.boxer.ui.components.userdefined.BoxerBalloonTipTimingUtil;
import com.api.applications.boxer.ui.components.userdefined.DropDownButton;
import com.api.applications.boxer.ui.components.userdefined.SplitButton;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.dialogs.BugFixFileChooser;
import com.api.applications.boxer.ui.dialogs.explorer.MovieSetupDialog;
import com.api.applications.boxer.ui.imageviewers.MultiImageMasterToolBar;
import com.api.applications.boxer.ui.imageviewers.ViewerToolBar;
import com.api.applications.boxer.ui.lookandfeel.IUIActionButton;
import com.api.applications.boxer.ui.lookandfeel.IUISplitPane;
import com.api.applications.boxer.ui.panels.utils.RangeSlider;
import com.api.applications.boxer.utils.AVIMovieFileChooserFilter;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.file.filters.JpgFileFilter;
import com.api.framework.file.filters.SuffixAwareFilter;
import com.api.framework.file.filters.XDCEFileFilter;
import com.api.framework.util.Debug;
import com.api.framework.util.RunnableWithArgs;
import com.api.framework.util.SimpleImageIcon;
import com.api.tools.displayscaling.DisplayScalingEvent;
import com.api.tools.displayscaling.DisplayScalingListener;
import com.api.ui.dialogs.FileChooser;
import com.api.ui.dialogs.impl.ImageFileChooserImpl;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Top-level dialog that owns the model, wires every inner panel to it, and turns model state
 * changes into cursor, title, status and mode changes on the event thread.
 */
public class VolumeViewerDialog extends JDialog implements ActionListener, PropertyChangeListener
{
	// Constants
	private static final String VOLUME_VIEWER_TITLE = "Volume Viewer";

	// Data Fields
	private VolumeViewerNavigationImagePanel	m_NavigationPanel;

	/**
	 * Render view of the current frame; also carries the m_Stop flag that the animation thread
	 * polls to end playback.
	 */
	private VolumeViewerImagePanel				m_DrawingPanel;

	private JToolBar							m_ToolBar;

	private IUIActionButton						m_OpenButton;
	
	private ImageFileChooserImpl  				m_FileChooser;

	private JLabel								m_StatusLabel;
	
	/**
	 * Left-hand controls; its m_FrameSlider is updated by both frame stepping and the animator so
	 * the angle shown stays in sync with the image.
	 */
	private _VolumeViewerControls				m_ControlsPanel;
	
	/**
	 * Created first in the constructor, because every inner panel registers on it or reads it
	 * while being built.
	 */
	private VolumeViewerDataModel				m_Model;
	
	/**
	 * Animation speed in the 0 to 100 range of the frame rate slider; read by the animator to pick
	 * its sleep time and by movie export to pick frames per second.
	 */
	private int									m_FrameRate = 50;

	/**
	 * Right-hand side of the split pane: the toolbar plus the card panel that switches between
	 * render and navigate views.
	 */
	private _VolumeImageRenderer				m_VolumeImageRenderer;

	private BoxerBalloonTip						m_StatusTip;

	/**
	 * Holds the render and navigation panels as CardLayout cards keyed by the DisplayMode names,
	 * so both panels must exist before this is created.
	 */
	private _ViewerCardPanel					m_CardPanel;

	private Container							m_LeftPanel;
	
	/**
	 * Set when an image stack finishes loading and consumed by the next LOADING_DATA_DONE, so only
	 * a load that follows a stack load switches the controls into navigate mode.
	 */
	private boolean								m_LoadedImageStack = false;

	/**
	 * Identifies the one animator allowed to run; an older animator thread sees it is no longer
	 * current and leaves its loop. Volatile because the animation thread reads it while the event
	 * thread replaces it.
	 */
	private volatile _Animator					m_CurrentAnimator;

	// end data fields

	/**
	 * Create a new volume viewer dialog.
	 * @param owner The parent window of this dialog.
	 */
	public VolumeViewerDialog(Window owner)
	{
		// The owner can be null, giving an ownerless dialog.
		super(owner);
		
		setTitle(VOLUME_VIEWER_TITLE);
		
		// Create the data model.
		m_Model = new VolumeViewerDataModel();
		// Registering before any panel exists means state and status events reach this dialog
		// first among the listeners added here.
		m_Model.addPropertyChangeListener(this);
		
		// Create the main components of the dialog and initialize the layout.
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		
		// The two image panels are built before the card panel and renderer, which add or
		// reference them in their own constructors.
		m_DrawingPanel = new VolumeViewerImagePanel(m_Model);
		m_NavigationPanel = new VolumeViewerNavigationImagePanel(m_Model);
		// Must follow both image panels, since its constructor adds them as cards.
		m_CardPanel = new _ViewerCardPanel();
		// Must follow the card panel, which it places in its centre.
		m_VolumeImageRenderer = new _VolumeImageRenderer();
		
		// The left panel must exist before _addToolBar, which adds the toolbar to its north side.
		m_LeftPanel = new JPanel();
		m_LeftPanel.setLayout(new BorderLayout());
		m_ControlsPanel = new _VolumeViewerControls();
		m_ControlsPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
		// Controls are built before this call but added to the centre afterwards; BorderLayout
		// positions do not depend on the order of adds.
		_addToolBar();
		m_LeftPanel.add(m_ControlsPanel, BorderLayout.CENTER);

		// A single space keeps the label at one text line of height while no status has been set.
		m_StatusLabel = new JLabel(" ");

		// The controls go on the left side of the split pane, the rendered
		// image on the right.
		contentPane.add(new IUISplitPane(JSplitPane.HORIZONTAL_SPLIT, m_LeftPanel, m_VolumeImageRenderer), BorderLayout.CENTER);
		contentPane.add(m_StatusLabel, BorderLayout.SOUTH);

		// Status balloon tip
		BoxerBalloonTipRoundedStyle tipStyle = 
			new BoxerBalloonTipRoundedStyle(10,10,3,
					new Color(254,255,221), Color.BLACK);
			
		// Balloon anchored to the status label; _setStatus fills its caption and shows it only
		// when asked to.
		m_StatusTip = 
			new BoxerBalloonTip(
					m_StatusLabel,"","",
					tipStyle, 
					BoxerBalloonTip.Orientation.ABOVE_RIGHT, 
					BoxerBalloonTip.AttachLocation.ALIGNED, 
					10, 15, false);
		
		m_StatusTip.setIcon(SimpleImageIcon.loadImageIcon("/images/info.png"));
		m_StatusTip.setIconTextGap(10);

		// Sizes the dialog to the preferred sizes of the split pane and status label.
		pack();
		
		// A glass pane with a mouse listener receives mouse events instead of the components
		// beneath it, so while _propertyChangeEDT shows the glass pane during loading, clicks on
		// the dialog are swallowed.
		getGlassPane().addMouseListener(new _GlassPaneAdapter());
	}

	/**
	 * Handles only the open button; events from any other source fall through with no effect.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if( e.getSource() == m_OpenButton )
		{
			// The chooser is created once and reused, so later opens start from the state it kept.
			if( null == m_FileChooser )
				m_FileChooser = new ImageFileChooserImpl(this);

			SuffixAwareFilter[] filters = new SuffixAwareFilter[1];
			filters[0] = new XDCEFileFilter();
				
			// Only XDCE files are offered; a return of 0 is taken as approval, and anything else
			// leaves the model unchanged.
			if( 0 == m_FileChooser.showLoadDialog(this, "Open Image Stack File", 1, filters) )
			{
				File file = m_FileChooser.getSelectedFile();
				
				// Read in the image stack.
				m_Model.loadImageStack(file, true, true);
			}
		}
	}

	/**
	 * Model events may arrive from loading threads, so each is wrapped and run on the event
	 * dispatch thread: directly when already on it, otherwise queued with invokeLater.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent evt)
	{
		Runnable runnable = new RunnableWithArgs(evt)
        {
            public void run()
            {
        		_propertyChangeEDT((PropertyChangeEvent)getArgs()[0]);
            }
        };
        
        // Running inline on the event thread keeps the handling synchronous for events raised by
        // UI actions, rather than deferring them behind other queued work.
        if (SwingUtilities.isEventDispatchThread())
        {
            runnable.run();
        }
        else
        {
            SwingUtilities.invokeLater(runnable);
        }
	}
	
	/**
	 * Set up the dialog.
	 * @param dataModel Data review model providing the image stack.
	 */
	public void setImageStack(IDataReviewViewerModel dataModel)
	{
		m_Model.setImageStack(dataModel);
	}
	
	/**
	 * Shows a status message on the label and in the debug log, and optionally in the balloon tip.
	 * The balloon appears only when showTip is a Boolean equal to true; null or any other object
	 * just updates the label. For example, _setStatus("Saved", Boolean.TRUE) shows the balloon
	 * with caption "Saved" for 3000 time units, while _setStatus("Saved", null) only changes the
	 * label. Like propertyChange, it moves the work onto the event thread when called from
	 * elsewhere.
	 */
	private void _setStatus(final String statusMsg, final Object showTip)
	{
		Runnable runnable = new RunnableWithArgs(statusMsg, showTip)
        {
            public void run()
            {
            	// The length check guards the cast; RunnableWithArgs carries both arguments, and
            	// only a Boolean second argument counts.
            	if (getArgs().length > 1 && getArgs()[1] instanceof Boolean)
            	{
            		Boolean show = (Boolean)getArgs()[1];
            		if (show)
            		{
            			m_StatusTip.setCaption(statusMsg);
            			BoxerBalloonTipTimingUtil.showTimedBalloon(m_StatusTip, 3000, false);
            		}
            	}

        		// The label and log are updated whether or not the balloon is shown.
        		m_StatusLabel.setText(statusMsg);
            	Debug.info(statusMsg);
            }
        };
        
        if (SwingUtilities.isEventDispatchThread())
        {
            runnable.run();
        }
        else
        {
            SwingUtilities.invokeLater(runnable);
        }
	}

	/**
	 * Builds the non-floating toolbar with the open button; it needs m_LeftPanel already created
	 * and routes clicks to actionPerformed on this dialog.
	 */
	private void _addToolBar() {

		m_ToolBar = new JToolBar();
		m_ToolBar.setFloatable(false);
		
		m_OpenButton = new IUIActionButton(DataReviewInternalFrameToolBar.s_OpenImageStackIcon);
		m_OpenButton.setToolTipText("Open an image stack (XDCE file) from a previous scan...");
		m_OpenButton.addActionListener(this);
		
		m_ToolBar.add(m_OpenButton);
		
		m_LeftPanel.add(m_ToolBar, BorderLayout.NORTH);
	}
	
	/**
	 * Runs only on the event thread. "VV.state" drives the busy cursor, title, failure warnings
	 * and the switch to navigate mode; "VV.status" carries the message in the old value and the
	 * show-balloon flag in the new value.
	 */
	private void _propertyChangeEDT(PropertyChangeEvent evt)
	{
		String propertyName = evt.getPropertyName();
		
		if (propertyName.equals("VV.state"))
		{
			VolumeViewerResources.State state = (VolumeViewerResources.State)evt.getNewValue();
			// Only the two loading states count as busy; every other state restores the default
			// cursor and hides the glass pane, which unblocks mouse input.
			boolean busy = state == VolumeViewerResources.State.LOADING_DATA || state == VolumeViewerResources.State.LOADING_IMAGE_STACK_START;
			int crsr = (busy) ? (java.awt.Cursor.WAIT_CURSOR) : (java.awt.Cursor.DEFAULT_CURSOR);
			setCursor(new Cursor(crsr));
			getGlassPane().setVisible(busy);
			
			// The title takes the loaded stack's filename, for example "Volume Viewer: scan.xdce".
			if (state == VolumeViewerResources.State.LOADING_IMAGE_STACK_END)
			{
				String title = String.format("%s: %s", VOLUME_VIEWER_TITLE, m_Model.getJyImageStack().getFilename());
				setTitle(title);
				m_LoadedImageStack = true;
			}
			else if (state == VolumeViewerResources.State.LOADING_IMAGE_STACK_FAILED)
			{
				// Warnings are shown only if the model collected some; an empty list produces no
				// dialog.
				_displayWarningsDialog();
			}
			else if (state == VolumeViewerResources.State.LOADING_DATA_DONE)
			{
				// Set the mode to NAVIGATE.
				if(m_LoadedImageStack)
				{
					// Sends the user to region selection first after a fresh stack load, so an ROI
					// can be chosen before rendering.
					m_ControlsPanel.setNavigateMode();
				}

				// Cleared on every LOADING_DATA_DONE so a later data reload without a new stack
				// stays in its current mode.
				m_LoadedImageStack = false;
			}
		}
		else if (propertyName.equals("VV.status"))
		{
			// The model packs the message into the old value and the balloon flag into the new
			// value of the event.
			_setStatus((String)evt.getOldValue(), evt.getNewValue());
		}
	}
	
	/**
	 * Joins the model's warnings into one dialog with a "- " bullet per warning; does nothing for
	 * an empty list.
	 */
	private void _displayWarningsDialog()
	{
		List<String> warnings = m_Model.getWarnings();
		if (warnings.size() > 0)
		{
			StringBuffer msg = new StringBuffer("The image stack cannot be viewed in Volume Viewer:\n\n");
			for (String warning : warnings)
				msg.append("- " + warning + "\n");
			JOptionPane.showMessageDialog(this, msg.toString(), "Warnings", JOptionPane.WARNING_MESSAGE);
		}
	}
	
	// ---------------------------------------------------------------------
	// INNER CLASSES
	// ---------------------------------------------------------------------

	
	
	// Glass Pane to consume all mouse events.
	private class _GlassPaneAdapter extends MouseAdapter{ }
	
	/**
	 * Dialog to display movie playback controls.
	 */
	private class _AnimationDialog extends JDialog implements PropertyChangeListener
	{
		/**
		 * Non-modal window with play, stop, step, save and a speed slider. Start creates a new
		 * _Animator on its own thread; stop, hiding the window, and a newer start all end the
		 * running animator. Step buttons move one frame with wrap-around, and save exports the
		 * whole rotation as an AVI at a rate derived from the speed slider.
		 */
		private VolumeViewerToolbarActionButton m_PlayMovieButton;
		private VolumeViewerToolbarActionButton m_StopMovieButton;
		private JSlider 						m_FrameRateSlider;
		private IUIActionButton					m_SaveButton;
		private VolumeViewerToolbarActionButton m_StepBackwardButton;
		private VolumeViewerToolbarActionButton m_StepForwardButton;
		private FileChooser						m_AVISaveFileChooser;
		
		/**
		 * The model argument is read only for the save button's initial state; every other access
		 * goes through the outer m_Model.
		 */
		public _AnimationDialog(Window owner, VolumeViewerDataModel model)
		{
			super(owner, "Animation Controls");
			setModal(false);
			setLayout(new GridBagLayout());

			// -----------------------------------------------------------------
			// Create the panel buttons
			// -----------------------------------------------------------------
			m_SaveButton = new VolumeViewerToolbarActionButton(MovieSetupDialog.s_SaveMovieIcon, "VV.save_movie");
			m_SaveButton.setToolTipText("Save as AVI movie...");
			m_SaveButton.addPropertyChangeListener(this);
			// Saving is allowed only while the model is IDLE; later "VV.state" events keep the
			// button in step.
			m_SaveButton.setEnabled(model.getState() == VolumeViewerResources.State.IDLE);
			
			// Listening to the model lets propertyChange react to "VV.state" changes alongside the
			// button events.
			m_Model.addPropertyChangeListener(this);
			
			m_StepForwardButton = new VolumeViewerToolbarActionButton(MovieSetupDialog.s_StepForwardIcon, "VV.movie_step_foreward");
			m_StepForwardButton.setToolTipText("Step one frame forward");
			m_StepForwardButton.addPropertyChangeListener(this);
			m_StepBackwardButton = new VolumeViewerToolbarActionButton(MovieSetupDialog.s_StepBackwardIcon, "VV.movie_step_backward");
			m_StepBackwardButton.setToolTipText("Step one frame backward");
			m_StepBackwardButton.addPropertyChangeListener(this);
			m_PlayMovieButton = new VolumeViewerToolbarActionButton(MovieSetupDialog.s_PlayMovieIcon, "VV.start_animate");
			m_PlayMovieButton.setToolTipText("Start animation");
			m_PlayMovieButton.addPropertyChangeListener(this);

			m_StopMovieButton = new VolumeViewerToolbarActionButton(MovieSetupDialog.s_StopMovieIcon, "VV.stop_animate");
			m_StopMovieButton.setToolTipText("Stop animation");
			m_StopMovieButton.addPropertyChangeListener(this);
			// Nothing is playing yet, so only stop starts disabled.
			m_StopMovieButton.setEnabled(false);

			// -----------------------------------------------------------------
			// Create the speed control slider
			// -----------------------------------------------------------------
			m_FrameRateSlider = new JSlider();
			m_FrameRateSlider.setToolTipText("Adjust the animation speed");
			// Starts at the shared speed, 50 by default, so reopening after a change shows the
			// current value; the slider keeps its default 0 to 100 range.
			m_FrameRateSlider.setValue(m_FrameRate);
			Hashtable labelTable = new Hashtable();
			labelTable.put(new Integer(0), new JLabel("Slow"));
			labelTable.put(new Integer(50), new JLabel("<HTML><B>Frame Rate"));
			labelTable.put(new Integer(100), new JLabel("Fast"));
			m_FrameRateSlider.setLabelTable(labelTable);
			m_FrameRateSlider.setMinorTickSpacing(10);
			m_FrameRateSlider.setPaintTicks(true);
			m_FrameRateSlider.setPaintLabels(true);
			m_FrameRateSlider.addChangeListener(new ChangeListener()
			{
				@Override
				public void stateChanged(ChangeEvent e)
				{
					// Writes straight to the outer field, so a running animator picks up the new
					// speed on its next sleep.
					m_FrameRate = m_FrameRateSlider.getValue();
				}
			});
			
			// -----------------------------------------------------------------
			// Layout the components
			// -----------------------------------------------------------------
			int i = 0;
			// The slider spans all seven grid columns of the first row.
			add(m_FrameRateSlider, new GridBagConstraints(0, i, 7, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(20, 20, 20, 20),
					0, 0));
			++i;

			// Equal-weight glue in columns 0 and 6 centres the five buttons between them.
			add(Box.createHorizontalGlue(), new GridBagConstraints(0, i, 1, 1, 2, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0,
					0));
			add(m_SaveButton, new GridBagConstraints(1, i, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			add(m_StopMovieButton, new GridBagConstraints(2, i, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			add(m_StepBackwardButton, new GridBagConstraints(3, i, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			add(m_StepForwardButton, new GridBagConstraints(4, i, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			add(m_PlayMovieButton, new GridBagConstraints(5, i, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			add(Box.createHorizontalGlue(), new GridBagConstraints(6, i, 1, 1, 2, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0,
					0));

			++i;
			add(Box.createVerticalStrut(10), new GridBagConstraints(0, i, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0,
					0));

			pack();

		}

		/**
		 * Hiding the window always stops playback first, so an animation never keeps running with
		 * no visible stop button.
		 */
		@Override
		public void setVisible(boolean visible)
		{
			// _animating(false) sets the drawing panel's stop flag, which the animator checks
			// after each sleep.
			if (!visible)
				_animating(false);
			super.setVisible(visible);
		}

		
		/**
		 * Button presses arrive as property changes named after each button's event string; model
		 * state changes arrive under "VV.state".
		 */
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			String propertyName = evt.getPropertyName();

			if (propertyName.equals("VV.state"))
			{
				VolumeViewerResources.State state = (VolumeViewerResources.State)evt.getNewValue();
				
				m_SaveButton.setEnabled(state == VolumeViewerResources.State.IDLE);
			}
			else if (propertyName.equals("VV.start_animate"))
			{
				// Disables play and the step and save buttons and clears the stop flag before the
				// thread starts, so the new animator does not exit on its first check.
				_animating(true);
				// Replacing m_CurrentAnimator makes any earlier animator leave its loop at its
				// next check, so at most one keeps drawing.
				_Animator animator = new _Animator();
				// Assigned before the thread starts so the new animator sees itself as current
				// from its first pass.
				m_CurrentAnimator = animator;
				new Thread(animator).start();
			}
			else if (propertyName.equals("VV.stop_animate"))
			{
				_animating(false);
			}
			else if (propertyName.equals("VV.movie_step_foreward"))
			{
				// Step foreward 1 frame
				_step(m_Model.getCurrentFrame() + 1);
			}
			else if (propertyName.equals("VV.movie_step_backward"))
			{
				// Step backward (-1) 1 frame
				_step(m_Model.getCurrentFrame() - 1);
			}
			else if (propertyName.equals("VV.save_movie"))
			{
				// Prompt the user for a file name, then create an AVI movie at that location
				if (m_AVISaveFileChooser == null)
				{
					m_AVISaveFileChooser = new FileChooser();
					m_AVISaveFileChooser.setDialogTitle("Save AVI Movie");
					m_AVISaveFileChooser.setFileFilter(new AVIMovieFileChooserFilter());
				}

				// A return of 0 is taken as approval; cancelling leaves nothing written.
				if( 0 == m_AVISaveFileChooser.showSaveDialog(VolumeViewerDialog.this) )
				{
					File file = m_AVISaveFileChooser.getSelectedFile();
					// Only a name ending exactly in ".avi" is kept; otherwise the suffix is
					// appended, for example "spin" becomes "spin.avi".
					if( !file.getName().endsWith(".avi") ) {
						file = new File(file.getAbsolutePath() + ".avi");
					}
					// Map the frame rate slider value to frames per second, at least 0.5 fps.
					double fps = 0.04 * m_FrameRate * 2; 
					// fps is 0.08 times the slider value: 50 gives 4 fps and 100 gives 8 fps,
					// while values below about 6.25, such as 0, would fall under 0.5 and are
					// raised to 0.5.
					if( fps < 0.5 )
						fps = 0.5;
					m_Model.makeMovie(file, fps);
				}
			}
		}

		/**
		 * Shows frame i after wrapping it into 0..71, so stepping forward from 71 shows 0 and
		 * stepping back from 0 shows 71. The image is set immediately, while the slider move and
		 * repaint are posted to the event thread.
		 */
		private void _step(int i)
		{
			// There are 72 frames, one per 5 degrees of rotation, numbered 0 to 71.
			if (i >= 72)
				i = 0;
			if( i < 0 )
				i = 71;
			// The frame image is fetched on the calling thread; only the slider and repaint are
			// deferred.
			BufferedImage image = m_Model.getBufferedImage(i);
			m_DrawingPanel.setImage(i, image);
			// Moving the frame slider also fires its change listener, which redraws the same
			// frame.
			SwingUtilities.invokeLater(new RunnableWithArgs(Integer.valueOf(i))
			{
				@Override
				public void run()
				{
					int frameNumber = ((Integer) getArgs()[0]).intValue();
					m_ControlsPanel.m_FrameSlider.setValue(frameNumber);
					m_DrawingPanel.repaint();
				}
			}
			);
		}

		/**
		 * Keeps buttons and the stop flag consistent: while animating only stop is enabled;
		 * otherwise play and the step buttons are enabled and save also needs the model to be
		 * IDLE.
		 */
		private void _animating(boolean animating)
		{
			// The animator reads this flag after each sleep, so clearing playback takes effect
			// within one frame delay.
			m_DrawingPanel.m_Stop = !animating;
			m_PlayMovieButton.setEnabled(!animating);
			m_StopMovieButton.setEnabled(animating);
			m_StepForwardButton.setEnabled(!animating);
			m_StepBackwardButton.setEnabled(!animating);
			// Save stays disabled during playback even when the model is IDLE.
			m_SaveButton.setEnabled(!animating && m_Model.getState() == VolumeViewerResources.State.IDLE);
		}
	}

	

	/**
	 * Draws a 16 by 16 square in the channel's assigned colour, centred in the panel; the colour
	 * is read from the model on every paint, so a repaint is enough to show a new assignment.
	 */
	private class _ColorSwatchPanel extends JPanel
	{
		Dimension 	m_Dims = new Dimension(16,16);
		private int m_Index = 0;
		
		/**
		 * Channel renderers start with -1, and _ChannelRenderer._update sets the real channel
		 * index.
		 */
		public _ColorSwatchPanel(int startingIndex)
		{
			super();
			m_Index = startingIndex;
		}
		
		private void _setIndex(int index)
		{
			m_Index = index;
			repaint();
		}
		
		private int _getIndex()
		{
			return m_Index;
		}
		
		/**
		 * Clears the whole panel, then fills the square, so the colour always reflects the model
		 * at the time of painting.
		 */
		@Override
		public void paintComponent(Graphics g)
		{
			Color c = m_Model.getAssignedColor(m_Index);
			
			Graphics2D g2 = (Graphics2D) g;
			g2.clearRect(0,0, getWidth(), getHeight());
			g2.setColor(c);
			// Offsetting by 8 on each axis centres the 16 pixel square; for a 30 by 20 panel it is
			// drawn from (7, 2).
			g2.fillRect(getWidth()/2 - 8, getHeight()/2 - 8, 16, 16);
		}
		
		@Override
		public Dimension getPreferredSize()
		{
			return m_Dims;
		}
		
		@Override
		public Dimension getMaximumSize()
		{
			return m_Dims;
		}
	}
	
	/**
	 * One row of the channel list: a checkbox to include the channel, a colour swatch that opens a
	 * colour chooser, a range slider for contrast min and max, and a drop-down with detailed
	 * contrast controls. Every user edit is written to the model for channel m_Index, and _update
	 * pulls the row's state back from the model.
	 */
	private class _ChannelRenderer implements
	LclRangeSliderListener,
	ActionListener, 
	MouseListener,
	PopupMenuListener
	{
		private JCheckBox 						m_CheckBox;
		
		// Fields related to contrast scaling
		private int                             m_RangeSliderDivisions = 1000;
		/**
		 * When a channel is active its range is the channel's UI min and max and its thumbs are
		 * the scaling min and max; otherwise it is reset to 0..1000 and disabled.
		 */
		private RangeSlider 					m_MinMaxSlider;
		/**
		 * Channel index into the protocol's wavelength list; set by _update, and used by every
		 * listener here to address the model.
		 */
		private int 							m_Index;
		private _ColorSwatchPanel 				m_ColorSwatch;
		private DropDownButton					m_SliderDetails;
		private VolumeViewerContrastScalingPanel m_DetailsPanel;

		/**
		 * Builds the components without an index; _ChannelList places them in its grid and calls
		 * _update to bind them to a channel.
		 */
		public _ChannelRenderer()
		{
			// -----------------------------------------------
			// Color Swatch
			// -----------------------------------------------
			m_ColorSwatch = new _ColorSwatchPanel(-1);
			m_ColorSwatch.addMouseListener(this);
			
			// -----------------------------------------------
			// Checkbox
			// -----------------------------------------------
			m_CheckBox = new JCheckBox();
			m_CheckBox.setOpaque(false);
			m_CheckBox.addActionListener(this);
			
			// -----------------------------------------------
			// Min/Max slider
			// -----------------------------------------------
			m_MinMaxSlider = new RangeSlider(0, m_RangeSliderDivisions, Color.black, Color.white, 11);
			// Starts at the full 0..1000 span until _update applies the channel's values.
			m_MinMaxSlider.setCurrentMinValue(0);
			m_MinMaxSlider.setCurrentMaxValue(m_RangeSliderDivisions);
			m_MinMaxSlider.LocalRangeSliderEvents.addEventListener(this);

			// -----------------------------------------------
			// Slider Details button
			// -----------------------------------------------
			Dimension d = new Dimension(22,22);
			m_SliderDetails = new DropDownButton("");
			m_SliderDetails.setMinimumSize(d);
			m_SliderDetails.setMaximumSize(d);
			m_SliderDetails.setPreferredSize(d);
			// The menu opens just below the 22 pixel high button.
			m_SliderDetails.setDropDownLocation(new Point(0, Double.valueOf(d.getHeight()).intValue()));
			m_SliderDetails.setTriangleSize(8);
			m_SliderDetails.setTriangleOffset(7, 0);
			m_SliderDetails.setToolTipText("Show detailed contrast controls");
			// The details panel is built once per row and refreshed from the model each time its
			// menu opens.
			m_DetailsPanel = new VolumeViewerContrastScalingPanel(m_Model);
			m_SliderDetails.getMenu().add(m_DetailsPanel);
			m_SliderDetails.getMenu().addPopupMenuListener(this);
		}
		
		/**
		 * Fires only for checkbox clicks, toggling this channel in the model's selection.
		 */
		@Override
		public void actionPerformed(ActionEvent e) 
		{
			m_Model.toggleChannelIndex(m_Index);
		}
		
		/**
		 * Stores the new contrast range for this channel and asks the model to regenerate frames
		 * for a blending change, with an empty list as its second argument.
		 */
		@Override
		public void evtLclRangeSlider(LclRangeSliderEvent evt) 
		{
			Point2D.Double minMax = new Point2D.Double(evt.getRangeMinValue(), evt.getRangeMaxValue());
			
			m_Model.setScalingMinMax(m_Index, minMax);
			
			// Contrast changes alter the blended output, so the frames must be rebuilt.
			m_Model.updateFrames(
					VolumeViewerResources.ResetReason.BLENDING_CHANGE, 
					new ArrayList<>());
		}

		/**
		 * Only the colour swatch registers this listener, so the event source is always a
		 * _ColorSwatchPanel.
		 */
		@Override
		public void mouseClicked(MouseEvent e) 
		{
			// Reads the index from the clicked panel rather than m_Index, which _update keeps
			// equal to it.
			final _ColorSwatchPanel panel = (_ColorSwatchPanel)e.getSource();
			final JColorChooser chooser = new JColorChooser();
			chooser.setColor(m_Model.getAssignedColor(Integer.valueOf(panel.m_Index)));
			// The chooser dialog is modal, so setVisible returns only after it closes. The color
			// is assigned only when the user presses OK.
			JColorChooser.createDialog(
					panel, 
					"Choose a Color", true, chooser, new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent ev)
						{
							m_Model.setAssignedColor(panel._getIndex(), chooser.getColor());
						}
					}, null).setVisible(true);
			// Runs after the modal dialog closes, showing the new colour if OK assigned one or
			// repainting the old one otherwise.
			panel.repaint();
		}

		@Override
		public void mousePressed(MouseEvent e) 
		{
		}

		@Override
		public void mouseReleased(MouseEvent e) 
		{
		}

		@Override
		public void mouseEntered(MouseEvent e) 
		{
		}

		@Override
		public void mouseExited(MouseEvent e) 
		{
		}
		
		/**
		 * Binds the row to channel index and sets its enabled state. A channel is usable only if
		 * its image mode fits: with a mixed stack (allMode THREE_D_MIXED), a selection of mode
		 * NONE allows any 3D or 3D deconvolution channel, otherwise only channels of the selected
		 * kind; with an unmixed stack only channels matching allMode. For example, in a mixed
		 * stack with a 3D channel already selected, a deconvolution channel is greyed out.
		 */
		private void _update(int index, VolumeViewerResources.ThreeDMode allMode, VolumeViewerResources.ThreeDMode selectedMode)
		{
			m_Index = index;
			
			// Assumes index is within the protocol's wavelength list; _ChannelList passes 0 to
			// count-1 for the channel count the model reports.
			Wavelength wl = m_Model.getDRModel().getDRImageStack().getProtocol().getWavelengths().get(index);
			String imageModeName = wl.getImageModeName();
			
			// A channel may be 3D, 3D deconvolution, or neither; only the first two can ever be
			// enabled.
			boolean is3D = ImageModeConfig.isMatchingAndValid(imageModeName, ImageModeConfig.IMAGE_TYPE_3D);
			boolean is3DD = ImageModeConfig.isMatchingAndValid(imageModeName, ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION);
			
			m_ColorSwatch._setIndex(index);
			m_CheckBox.setSelected(m_Model.isSelectedChannelIndex(index));
			m_CheckBox.setText(wl.wavelengthPairAsStrings1(false));
			Point2D sMinMax  = m_Model.getScalingMinMax(index);
			Point2D sUiMinMax= m_Model.getScalingUiMinMax(index);
			
			// Check if the given channel should be enabled.
			boolean enabled = false;
			
			// Mixed stacks let the first selected channel decide which kind of channel may be
			// added next.
			if (allMode == VolumeViewerResources.ThreeDMode.THREE_D_MIXED)
			{
				enabled =
						(selectedMode == VolumeViewerResources.ThreeDMode.NONE && (is3D || is3DD)) 
						|| 
						(selectedMode == VolumeViewerResources.ThreeDMode.THREE_D &&  is3D) 
						|| 
						(selectedMode == VolumeViewerResources.ThreeDMode.THREE_D_DECON && is3DD);
			}
			else
			{
				// Without a mixed stack the stack's single mode decides; any other allMode leaves
				// every channel disabled.
				enabled =
						(allMode == VolumeViewerResources.ThreeDMode.THREE_D &&  is3D) 
								|| 
								(allMode == VolumeViewerResources.ThreeDMode.THREE_D_DECON && is3DD);
			}

			
			// Unusable channel: every control is disabled and the slider reset so stale values are
			// not shown.
			if (enabled == false)
			{
				m_MinMaxSlider.setRange(0, m_RangeSliderDivisions);
				m_MinMaxSlider.setCurrentMinValue(0);
				m_MinMaxSlider.setCurrentMaxValue(m_RangeSliderDivisions);
				m_MinMaxSlider.setEnabled(false);
				m_SliderDetails.setEnabled(false);
				m_CheckBox.setEnabled(false);
				m_ColorSwatch.setEnabled(false);
			}
			else if (m_CheckBox.isSelected() == false || sMinMax == null || (sMinMax.getY() == 0 && sMinMax.getX() == 0))
			{
				// Usable but unselected, or without scaling values (null or both zero): the
				// checkbox and swatch stay active so it can be selected, but contrast controls
				// stay off.
				m_MinMaxSlider.setRange(0, m_RangeSliderDivisions);
				m_MinMaxSlider.setCurrentMinValue(0);
				m_MinMaxSlider.setCurrentMaxValue(m_RangeSliderDivisions);
				m_MinMaxSlider.setEnabled(false);
				m_SliderDetails.setEnabled(false);
				m_CheckBox.setEnabled(true);
				m_ColorSwatch.setEnabled(true);
			}
			else {
				// The slider's range comes from the UI min and max and its thumbs from the scaling
				// min and max, all truncated to int.
				double v1 = sUiMinMax.getX();
				double v2 = sUiMinMax.getY();
				m_MinMaxSlider.setRange((int) v1, (int) v2);
				v1 = sMinMax.getX();
				v2 = sMinMax.getY();
				m_MinMaxSlider.setCurrentMinValue((int) v1);
				m_MinMaxSlider.setCurrentMaxValue((int) v2);
				m_MinMaxSlider.setEnabled(true);
				m_SliderDetails.setEnabled(true);
				m_CheckBox.setEnabled(true);
				m_ColorSwatch.setEnabled(true);
			}

		}

		/**
		 * Refreshes the details panel from the model for this channel just before it is shown, so
		 * it reflects changes made since it last opened.
		 */
		@Override // PopupMenuListener
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) 
		{
			m_DetailsPanel.updateAllFromModel(m_Index);
		}
		
		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

		@Override
		public void popupMenuCanceled(PopupMenuEvent e) {}
	}
	
	/**
	 * Grid of channel rows, one _ChannelRenderer per channel in the current stack; rows are added
	 * or removed to match the channel count and then refreshed from the model.
	 */
	private class _ChannelList extends JPanel
	{
		private ArrayList<_ChannelRenderer> 	m_Items;
		
		public _ChannelList()
		{
			super();
			setLayout(new GridBagLayout());
			m_Items = new ArrayList<_ChannelRenderer>();
		}
		
		/**
		 * The fixed 10 by 100 minimum and preferred sizes let the enclosing scroll pane decide the
		 * visible size instead of the full list height.
		 */
		@Override
		public Dimension getMinimumSize()
		{
			return new Dimension(10, 100);
		}
		
		@Override
		public Dimension getPreferredSize()
		{
			return new Dimension(10, 100);
		}
		
		/**
		 * Grows or shrinks the rows to the model's channel count, then refreshes all of them. With
		 * 2 rows and 4 channels, rows 2 and 3 are added; with 4 rows and 1 channel, rows 3, 2 and
		 * 1 are removed from the end.
		 */
		private void _setNumberOfChannels()
		{
			int count = m_Model.getDRModel().getDRNumberOfChannels();
			
			// New rows take grid row i, so existing rows keep their positions.
			if (count > m_Items.size())
			{
				for (int i = m_Items.size(); i < count; ++i)
				{
					_ChannelRenderer item = new _ChannelRenderer();
					
					m_Items.add(item);
					
					// Add the checkbox
					add(item.m_CheckBox, new GridBagConstraints(0, i, 1, 1, 1, 1, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
					// Add the color swatch
					add(item.m_ColorSwatch, new GridBagConstraints(1, i, 1, 1, 1, 1, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
					// Add the min/max slider
					add(item.m_MinMaxSlider, new GridBagConstraints(2, i, 1, 1, 25, 1, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
					// Add the details button
					add(item.m_SliderDetails, new GridBagConstraints(3, i, 1, 1, .1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
				}
			}
			else if (count < m_Items.size())
			{
				// Removing from the end keeps the grid rows of the remaining channels intact.
				for (int i = m_Items.size() - 1; i >= count; --i)
				{
					_ChannelRenderer item = m_Items.get(i);
					remove(item.m_CheckBox);
					remove(item.m_ColorSwatch);
					remove(item.m_MinMaxSlider);
					remove(item.m_SliderDetails);
					
					m_Items.remove(item);
				}
			}
			
			// Runs even when the count is unchanged, so a new stack with the same channel count
			// still refreshes every row.
			_update();
		}
		
		/**
		 * Recomputes the stack's overall 3D mode and the mode of the selected channels, then
		 * passes both to every row along with its index; rows are numbered in list order from 0.
		 */
		private void _update()
		{
			int index = 0;
			List<Wavelength> wls = m_Model.getDRModel().getDRImageStack().getProtocol().getWavelengths();
			// allMode describes every wavelength in the protocol, for example THREE_D_MIXED when
			// the stack holds both kinds.
			VolumeViewerResources.ThreeDMode allMode = VolumeViewerUtils.get3DMode(wls);
			
			// Each selected index must be within the wavelength list for the lookup below.
			List<Integer> indices = m_Model.getChannelIndices();
			List<Wavelength> selectedWLs = new ArrayList<Wavelength>();
			for (Integer i : indices)
			{
				selectedWLs.add(wls.get(i.intValue()));
			}
			// An empty selection gives the mode of an empty list, which the row logic handles as
			// NONE when the stack is mixed.
			VolumeViewerResources.ThreeDMode selectedMode = VolumeViewerUtils.get3DMode(selectedWLs);
			
			// The row index and the wavelength index match because rows are created in channel
			// order.
			for (_ChannelRenderer item : m_Items)
			{
				item._update(index++, allMode, selectedMode);
			}
		}
	}

	/**
	 * Background loop that plays the rotation: it shows one frame, posts the slider and repaint to
	 * the event thread, waits according to m_FrameRate, and stops once the stop flag is set or a
	 * newer animator replaces it.
	 */
	private class _Animator extends RunnableWithArgs
	{
		public _Animator()
		{
			super();
		}

		/**
		 * Runs on its own thread, started by the animation dialog; the model fetch and setImage
		 * happen on this thread.
		 */
		public void run()
		{
			// Starts from the model's current frame, so playback resumes where stepping or the
			// slider left off.
			int frame = m_Model.getCurrentFrame();
			while (true)
			{
				// The frame counter is at most 71 here, because it wraps after each increment
				// check below.
				BufferedImage bi = m_Model.getBufferedImage(frame);
				m_DrawingPanel.setImage(frame, bi);
				// Moving the frame slider fires its change listener, which redraws the same frame
				// on the event thread.
				SwingUtilities.invokeLater(new RunnableWithArgs(Integer.valueOf(frame))
				{
					@Override
					public void run()
					{
						int frameNumber = ((Integer) getArgs()[0]).intValue();
						m_ControlsPanel.m_FrameSlider.setValue(frameNumber);
						m_DrawingPanel.repaint();
					}
				}
				);
				// Incremented before the sleep, and wrapped only after the stop check, so an exit
				// leaves no out-of-range frame in use.
				++frame;

				try
				{
					// Delay in milliseconds is 10 plus 20 times (100 - m_FrameRate): 100 gives 10
					// ms, 50 gives 1010 ms and 0 gives 2010 ms. An interrupt only cuts the wait
					// short.
					Thread.sleep(10 + (int) (1000 * (100 - m_FrameRate) / 50d));
				}
				catch (InterruptedException ie)
				{}

				// Stop is honoured at most one delay after it is requested; a replaced animator
				// exits even when the stop flag is clear.
				if (m_DrawingPanel.m_Stop || m_CurrentAnimator != this)
					break;

				// Wraps after frame 71 back to 0 for a continuous rotation.
				if (frame >= 72)
					frame = 0;
			}
		}
	}
	
	/**
	 * Left-hand control panel: well, field and time point pickers, the region setup button with
	 * its ROI and z range drop-down, the channel list and the viewing angle slider. It listens to
	 * both models and to display scaling, updates its widgets from them, and sends user edits back
	 * to the model unless m_IsListening is false.
	 */
	private class _VolumeViewerControls extends JPanel implements PropertyChangeListener, DisplayScalingListener
	{
		private JLabel                              m_WellListLabel;
		private DRWellListComboBox                  m_WellListComboBox;
		private DRFieldSpinner                      m_FieldSpinner;
		private JLabel                              m_FieldLabel;
		private DRTimePointSpinner                  m_TimePointSpinner;
		private JLabel                              m_TimePointLabel;
		private JLabel 								m_RoiXLabel;
		private JLabel 								m_RoiYLabel;
		private JLabel 								m_RoiWLabel;
		private JSpinner 							m_RoiXSpinner;
		private JSpinner 							m_RoiYSpinner;
		private JSpinner 							m_RoiWSpinner;
		private JSpinner 							m_RoiHSpinner;
		private JSlider 							m_FrameSlider;
		private JLabel 								m_RoiHLabel;
		private _ChannelList               			m_ChannelList;
		/**
		 * Cleared while this panel writes model values into its own widgets, so their listeners do
		 * not send those values straight back to the model.
		 */
		private boolean 							m_IsListening = true;
		private SplitButton 						m_RoiButton;
		private JLabel 								m_RoiLabel;
		private RangeSlider 						m_ZClipSlider;
		private JLabel 								m_ZRangeLabel;
		
		/**
		 * Needs m_Model and its data review model to exist, and registers itself as a listener
		 * only after all widgets are built.
		 */
		public _VolumeViewerControls()
		{
			setLayout(new GridBagLayout());

			// The well, field and time point widgets are built against the data review model
			// rather than the volume viewer model.
			IDataReviewViewerModel model = m_Model.getDRModel();
			
			// Create the well selection list
			m_WellListLabel = new JLabel("   Well: ", SwingConstants.RIGHT);
			m_WellListLabel.setToolTipText("Select the well to view.");
			m_WellListComboBox = new DRWellListComboBox(model);
			
			// ---------------------------------------
			// Create the field number spinner
			// ---------------------------------------
			int value = 1;
			int minimum = 1;
			int maximum = 1;
			int step = 1;

			// Field and time point start at 1 with a maximum of 1; later updates from the data
			// review model are expected to widen the range.
			BoxerSpinnerNumberModel spinnerModel = new BoxerSpinnerNumberModel(value, minimum, maximum, step);
			m_FieldSpinner = new DRFieldSpinner(spinnerModel,model);
			m_FieldSpinner.setMaximum(1);
			m_FieldLabel = new JLabel("   Field: ", SwingConstants.RIGHT);
			m_FieldLabel.setToolTipText("Select the field number to view.");

			// ---------------------------------------
			// Create the time point spinner
			// ---------------------------------------
			value = 1;
			minimum = 1;
			maximum = 1;
			step = 1;
			spinnerModel = new BoxerSpinnerNumberModel(value, minimum, maximum, step);
			m_TimePointSpinner = new DRTimePointSpinner(spinnerModel, model);
			m_TimePointLabel = new JLabel("   Time Point: ", SwingConstants.RIGHT);
			m_TimePointLabel.setToolTipText("Select the time point to view.");

			// ---------------------------------------
			// ROI Controls
			// ---------------------------------------
			m_RoiLabel = new JLabel("Region: ", SwingConstants.RIGHT);
			m_RoiLabel.setToolTipText("Select a sub-region within the image. Use small regions to avoid obscuration.");
			
			// ROI - Controls for X and Y of the center.
			m_RoiXLabel = new JLabel("<HTML>X<sub>center:", SwingConstants.RIGHT);
			m_RoiYLabel = new JLabel("<HTML>Y<sub>center:", SwingConstants.RIGHT);

			// ROI - Controls for Width and Height
			m_RoiWLabel = new JLabel("Width:", SwingConstants.RIGHT);
			m_RoiHLabel = new JLabel("Height:", SwingConstants.RIGHT);
			
			// ROI - Z range - clip values for rendering.
			m_ZRangeLabel = new JLabel("Z Range:", SwingConstants.RIGHT);
			
			// Spinners show the ROI centre and size; for a rectangle at (100, 200) of size 64 by
			// 32, X shows 132 and Y shows 216.
			Rectangle roi = m_Model.getROI();
			// All four ROI spinners are limited to 0..2048.
			BoxerSpinnerNumberModel snmX = new BoxerSpinnerNumberModel((int) roi.getCenterX(), 0, 2048, 1);
			BoxerSpinnerNumberModel snmW = new BoxerSpinnerNumberModel(roi.width, 0, 2048, 1);
			BoxerSpinnerNumberModel snmY = new BoxerSpinnerNumberModel((int) roi.getCenterY(), 0, 2048, 1);
			BoxerSpinnerNumberModel snmH = new BoxerSpinnerNumberModel(roi.height, 0, 2048, 1);
			
			
			m_RoiXSpinner = new BoxerNumberSpinner(snmX);
			m_RoiYSpinner = new BoxerNumberSpinner(snmY);
			m_RoiWSpinner = new BoxerNumberSpinner(snmW);
			m_RoiHSpinner = new BoxerNumberSpinner(snmH);

			// z range controls
			m_ZClipSlider = 
				new RangeSlider(
						0, 3, 
						Color.black, Color.black, 
						11, true);
			m_ZClipSlider.setCurrentMinValue(0);
			m_ZClipSlider.setCurrentMaxValue(3);
			m_ZClipSlider.setPreferredSize(new Dimension(220, 100));
			
			// ROI - Setup button
			m_RoiButton = new SplitButton("Setup...");
			m_RoiButton.setPreferredSize(new Dimension(120, 28));
			m_RoiButton.setToolTipText("<HTML>Select a rectangular sub-region within the image.<BR>Press the left side to select the region with the mouse.<BR>Press the right side to view/adjust the cropping values.");
			
			// ChannelList for rendering
			m_ChannelList = new _ChannelList();
			
			// 72 frames cover a full turn, 5 degrees each. The slider runs 0..72 so its right end
			// can be labelled 360; its listener shows 72 as frame 0.
			int nFrames = 72;
			// Labels sit at 18, 36 and 54 for 90, 180 and 270 degrees.
			m_FrameSlider = new JSlider(0, nFrames, 0);
			Hashtable labelTable = new Hashtable();

			labelTable.put(new Integer(0), new JLabel("0"));
			labelTable.put(new Integer(nFrames / 4), new JLabel("90"));
			labelTable.put(new Integer(nFrames / 2), new JLabel("180"));
			labelTable.put(new Integer(3 * nFrames / 4), new JLabel("270"));
			labelTable.put(new Integer(nFrames), new JLabel("360"));
			m_FrameSlider.setLabelTable(labelTable);
			// A minor tick every 9 frames marks each 45 degrees.
			m_FrameSlider.setMinorTickSpacing(nFrames / 8);
			m_FrameSlider.setPaintTicks(true);
			m_FrameSlider.setPaintLabels(true);
			m_FrameSlider.setToolTipText("Slide the bar to view different orientations about the axis of rotation.");

			// ---------------------------------------
			// Draw the components.
			// ---------------------------------------
			// Roi setup panel

			JPanel roiSetupPanel = new JPanel();
			

			// The drop-down content is a small grid: X and Y centre on row 0, width and height on
			// row 1, and the z range slider across three columns on row 2.
			int row = 0;
			roiSetupPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			roiSetupPanel.setLayout(new GridBagLayout());
			
			roiSetupPanel.add(m_RoiXLabel, 
					new GridBagConstraints(0, row, 1, 1, 
							1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
							new Insets(0,0,0,0), 0, 0));
			
			roiSetupPanel.add(m_RoiXSpinner, 
					new GridBagConstraints(1, row, 1, 1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
			
			roiSetupPanel.add(m_RoiYLabel, 
					new GridBagConstraints(2, row, 1, 1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
							new Insets(0,20,0,0), 0, 0));
			
			roiSetupPanel.add(m_RoiYSpinner, 
					new GridBagConstraints(3, row, 1, 1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
			
			++row;
			roiSetupPanel.add(m_RoiWLabel, 
					new GridBagConstraints(0, row, 1, 1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
			roiSetupPanel.add(m_RoiWSpinner, 
					new GridBagConstraints(1, row, 1, 1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
			roiSetupPanel.add(m_RoiHLabel, 
					new GridBagConstraints(2, row, 1, 1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,20,0,0), 0, 0));
			roiSetupPanel.add(m_RoiHSpinner, 
					new GridBagConstraints(3, row, 1, 1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));

			++row;

			roiSetupPanel.add(m_ZRangeLabel, 
					new GridBagConstraints(0, row, 1, 1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
				
			roiSetupPanel.add(
					m_ZClipSlider, 
					new GridBagConstraints(1, row, 3, 1, 1, 1, 
										   GridBagConstraints.CENTER, GridBagConstraints.BOTH,
										   new Insets(0,0,0,0), 0, 0));
			
			// The ROI and z range editors live in the split button's menu, opened from its right
			// side.
			m_RoiButton.getMenu().add(roiSetupPanel);
			
			// ---------------------------------------
			// Well selection.
			// ---------------------------------------
			row = 0;
			// The main panel's rows: well, field, time point, region button, channels heading,
			// channel list, angle heading and angle slider.
			add(m_WellListLabel, new GridBagConstraints(0, row, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			add(m_WellListComboBox, new GridBagConstraints(1, row, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			++row;
			
			// ---------------------------------------
			// Create the field number spinner.
			// ---------------------------------------
			add(m_FieldLabel, new GridBagConstraints(0, row, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			add(m_FieldSpinner, new GridBagConstraints(1, row, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			++row;

			// ---------------------------------------
			// Create the time point spinner.
			// ---------------------------------------
			add(m_TimePointLabel, new GridBagConstraints(0, row, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,0));
			add(m_TimePointSpinner, new GridBagConstraints(1, row, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			++row;

			// ---------------------------------------
			// Create the ROI control.
			// ---------------------------------------
			add(m_RoiLabel,  new GridBagConstraints(0, row, 1, 1, .1, .1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
			add(m_RoiButton, new GridBagConstraints(1, row, 1, 1, .1, .1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
			// The strut keeps the region row at least 100 pixels wide beyond the button.
			add(Box.createHorizontalStrut(100), new GridBagConstraints(2, row, 2, 1, .1, .1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));

			++row;
			
			// ---------------------------------------
			// Create the scroll region for the channel list
			// ---------------------------------------
			JScrollPane channelScrollPane = new JScrollPane();
			// The list's small fixed preferred size lets this scroll pane, with vertical weight 5,
			// take most of the spare height.
			channelScrollPane.setViewportView(m_ChannelList);
			add(new JLabel("<HTML><U>Channels"), new GridBagConstraints(0, row, 4, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
			++row;
			
			// Weight 5 gives the channel list most of the extra vertical space.
			add(channelScrollPane, new GridBagConstraints(0, row, 4, 1, 1, 5, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
			++row;
			
			// Add the viewing angle label
			add(new JLabel("<HTML><U>Viewing Angle"), new GridBagConstraints(0, row, 4, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(20,0,0,0), 0, 0));
			++row;
			// Insets keep the slider's end labels from touching the panel edges.
			add(m_FrameSlider, new GridBagConstraints(0, row, 4, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0,20,0,20), 0, 0));

			// Add ourselves as listener to model changes.
			m_Model.addPropertyChangeListener(this);
			// Add ourselves as listener to data model changes.
			m_Model.getDRModel().addPropertyChangeListener(this);
			// Listen for display scaling changes, which require the frames to be regenerated.
			m_Model.getDisplayScalingModel().addDisplayScalingListener(this);
			
			// Widget listeners are attached last, so setting initial values above triggers no
			// model updates.
			_addListeners();
		}

		/**
		 * Switches to region selection: the split button's main side becomes "Done", the
		 * navigation panel gets a copy of the model's ROI, the NAVIGATE card is shown, and the
		 * model's mode is set so other listeners follow.
		 */
		public void setNavigateMode()
		{
			m_RoiButton.getMainButton().setText("Done");
			// Seeding the navigation panel's local ROI lets the user edit it without touching the
			// model until Done.
			m_NavigationPanel.setLocalRoi(m_Model.getROI());
			((CardLayout) m_CardPanel.getLayout()).show(m_CardPanel, VolumeViewerResources.DisplayMode.NAVIGATE.toString());
			m_Model.setDisplayMode(VolumeViewerResources.DisplayMode.NAVIGATE);
		}
		
		/**
		 * Reacts to a new image stack or well, field, channel, time or z change by resetting the
		 * channel selection; to "VV.min_max" by auto-scaling; to ROI, z clip and frame creation by
		 * syncing its widgets with m_IsListening cleared.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			String propertyName = evt.getPropertyName();
						
			// Both a new stack and a change of position within the data reset the channel list.
			if (propertyName.equals("DataReview.image_stack_change")
					|| propertyName.equals("DataReview.iwfctz_change"))
			{
				assert m_Model != null && m_Model.getDRModel() != null && m_Model.getDRModel().getDRImageStack() != null;
				List<Wavelength> wavelengths = m_Model.getDRModel().getDRImageStack().getProtocol().getWavelengths();
				
				// Initialize the list of channels to be rendered to include only the first channel that
				// has a linked 3d or 3dd image mode.
				Integer[] list = new Integer[]{VolumeViewerUtils.findFirstValidChannel(wavelengths)};
				
				// The selection is reset to one channel, the first valid one in the wavelength
				// list, before rows are rebuilt.
				m_Model.setChannelIndices(Arrays.asList(list));
				
				// Rebuilding rows after the selection change lets each row read its checkbox state
				// from the new selection.
				m_ChannelList._setNumberOfChannels();
				m_FieldSpinner.setEnabled(true);
			}
			else if (propertyName.equals("VV.min_max"))
			{
				// Auto-scale the channel given by the old value.
				int index = (Integer)evt.getOldValue();
				
				// The channel index travels in the event's old value; rows are refreshed
				// afterwards to show the new scaling.
				m_Model.autoScale(index);
				
				m_ChannelList._update();
			}
			else if (propertyName.equals("VV.channel_removed"))
			{
				// A channel has been removed, so we need to reset the list
				m_ChannelList._update();
			}
			else if (propertyName.equals("VV.state"))
			{
				// Frame creation is the point where the model's ROI and z clip values are final,
				// so the widgets are synced then.
				VolumeViewerResources.State state = (VolumeViewerResources.State)evt.getNewValue();
				if (state == VolumeViewerResources.State.CREATING_FRAMES)
				{
					// Sync the ROI and z clip controls with the model without
					// triggering their listeners.
					m_IsListening = false;
					// The ROI is set as width and height first, then centre X and Y, all truncated
					// to int.
					Rectangle r = m_Model.getROI();
					
					m_RoiWSpinner.setValue((int)r.getWidth());
					m_RoiHSpinner.setValue((int)r.getHeight());
					m_RoiXSpinner.setValue((int)r.getCenterX());
					m_RoiYSpinner.setValue((int)r.getCenterY());
					
					// The slider range is [getZClipRangeMin(); getZClipRangeMax()].
					m_ZClipSlider.setRange(m_Model.getZClipRangeMin(), m_Model.getZClipRangeMax());
					// The selected clip values are [getZClipMin(); getZClipMax()].
					m_ZClipSlider.setCurrentMinValue(m_Model.getZClipMin());
					m_ZClipSlider.setCurrentMaxValue(m_Model.getZClipMax());
					
					// Restored after syncing so later user edits reach the model again.
					m_IsListening = true;
				}
			}
			else if (propertyName.equals("VV.roi"))
			{
				// Same sync as frame creation, for ROI changes made elsewhere such as by the
				// navigation panel.
				m_IsListening = false;
				
				Rectangle r = m_Model.getROI();
				
				m_RoiWSpinner.setValue((int)r.getWidth());
				m_RoiHSpinner.setValue((int)r.getHeight());
				m_RoiXSpinner.setValue((int)r.getCenterX());
				m_RoiYSpinner.setValue((int)r.getCenterY());
				
				m_IsListening = true;
			}
			else if (propertyName.equals("VV.z_clip"))
			{
				// Sets the range before the thumbs, so the thumbs can take values outside the
				// previous range.
				m_IsListening = false;
				// A new z clip range is being defined. Reset the slider to match.
				m_ZClipSlider.setRange(m_Model.getZClipRangeMin(), m_Model.getZClipRangeMax());
				// The selected clip values are [getZClipMin(); getZClipMax()].
				m_ZClipSlider.setCurrentMinValue(m_Model.getZClipMin());
				m_ZClipSlider.setCurrentMaxValue(m_Model.getZClipMax());
				m_IsListening = true;
			}
		}

		/**
		 * Attaches the widget listeners: the frame slider redraws the chosen frame, the four ROI
		 * spinners and the z range slider write to the model unless m_IsListening is false, and
		 * the split button toggles between render and navigate modes.
		 */
		private void _addListeners()
		{
			// -------------------------------------------------
			// Frame slider
			// -------------------------------------------------
			m_FrameSlider.addChangeListener(new ChangeListener()
			{
				// Fires for user drags and for programmatic moves by the animator and stepping
				// alike.
				public void stateChanged(ChangeEvent ce)
				{
					int frame = m_FrameSlider.getValue();
					// Slider position 72 is the same angle as 0, so it shows frame 0.
					if (frame == 72)
						frame = 0;
					m_DrawingPanel.setImage(frame, m_Model.getBufferedImage(frame));
					m_DrawingPanel.repaint();
				}
			});
			
			// -------------------------------------------------
			// ROI: The listening variable is for cases when the
			// model changes and the code wants to change a 
			// spinner value without causing a recursive nightmare
			// -------------------------------------------------
			m_RoiXSpinner.addChangeListener(new ChangeListener()
			{
				@Override
				public void stateChanged(ChangeEvent event)
				{
					// Skipped while the panel syncs from the model, otherwise each synced value
					// would be written back and trigger another change event.
					if (!m_IsListening)
						return;
					
					Integer value = (Integer)m_RoiXSpinner.getValue();
					m_Model.setROICenterX(value);
				}
			});
			
			m_RoiWSpinner.addChangeListener(new ChangeListener()
			{

				@Override
				public void stateChanged(ChangeEvent event)
				{
					if (!m_IsListening)
						return;
					
					Integer value = (Integer)m_RoiWSpinner.getValue();
					m_Model.setROIWidth(value);
				}
				
			});
			
			m_RoiYSpinner.addChangeListener(new ChangeListener()
			{

				@Override
				public void stateChanged(ChangeEvent event)
				{
					if (!m_IsListening)
						return;
					
					Integer value = (Integer)m_RoiYSpinner.getValue();
					m_Model.setROICenterY(value);
				}
			});
			
			m_RoiHSpinner.addChangeListener(new ChangeListener()
			{

				@Override
				public void stateChanged(ChangeEvent event)
				{
					if (!m_IsListening)
						return;
					
					Integer value = (Integer)m_RoiHSpinner.getValue();
					m_Model.setROIHeight(value);
				}
			});

			// -------------------------------------------------
			// Define the action listener that responds to ROI button
			// -------------------------------------------------
			m_RoiButton.addActionListener(new ActionListener()
			{
				// Pressing the main side in render mode starts region selection; pressing it in
				// navigate mode ("Done") applies the edited ROI and returns to rendering.
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Any display mode other than RENDER is treated as navigate, so the else
					// branch applies the ROI.
					if (m_Model.getDisplayMode() == VolumeViewerResources.DisplayMode.RENDER)
					{
						setNavigateMode();
					}
					else
					{
						// Done region selection: apply the ROI and switch
						// back to the render view.
						m_RoiButton.getMainButton().setText("Setup...");
						// The current image is cleared only when the model accepts a changed ROI,
						// since the old frame no longer matches the region.
						if (m_Model.setROI(m_NavigationPanel.getLocalRoi()))
						{
							// Clear the current image
							m_DrawingPanel.setImage(m_Model.getCurrentFrame(), null);
						}
						
						((CardLayout) m_CardPanel.getLayout()).show(m_CardPanel, VolumeViewerResources.DisplayMode.RENDER.toString());
						m_Model.setDisplayMode(VolumeViewerResources.DisplayMode.RENDER);
					}
				}
				
			});
			
			// Keeps the z clip range at least smallestRange wide before
			// passing it to the model.
			m_ZClipSlider.LocalRangeSliderEvents.addEventListener(new LclRangeSliderListener()
			{
				// Makes the z range at least 3 wide by pushing the other thumb away from the one
				// moved, then clamps to the model's z range. With z range 0..10: moving min to 8
				// with max at 9 gives 8..11, clamped to 7..10; moving max to 2 with min at 1 gives
				// -1..2, clamped to 0..3.
				@Override
				public void evtLclRangeSlider(LclRangeSliderEvent evt)
				{
					// Ignored while the panel itself is setting the slider from the model.
					if (!m_IsListening)
						return;
					
					LclRangeSliderEvent.Reason reason = evt.getReason();
					// Minimum width of the z clip window, in slider units.
					int smallestRange = 3;
					int minClip = evt.getRangeMinValue();
					int maxClip = evt.getRangeMaxValue();
					
					int range = maxClip - minClip;
					
					// Widths of 3 or more pass through unchanged.
					if (range < smallestRange)
					{
						// The difference is too small, so widen the range
						// from the end that was moved, staying within the
						// model's z clip range.
						if (reason == LclRangeSliderEvent.Reason.MIN_CHANGED)
						{
							// The moved min thumb stays put and max is set 3 above it; if that
							// passes the range maximum, the window is moved down to end there.
							minClip = Math.max(m_Model.getZClipRangeMin(), minClip--);
							maxClip = minClip + smallestRange;
							if (maxClip > m_Model.getZClipRangeMax())
							{
								maxClip = m_Model.getZClipRangeMax();
								minClip = maxClip - smallestRange;
							}
						}
						else 
						{
							// Any reason other than MIN_CHANGED is treated as the max thumb
							// moving.
							maxClip = Math.min(m_Model.getZClipRangeMax(), maxClip++);
							minClip = maxClip - smallestRange;
							if (minClip < m_Model.getZClipRangeMin())
							{
								minClip = m_Model.getZClipRangeMin();
								maxClip = minClip + smallestRange;
							}
						}
					}
					
					// The final value is passed even when unchanged, and the model's z clip change
					// event resyncs the slider.
					m_Model.setZClip(minClip, maxClip, true);
				}
			});
		}

		/**
		 * Display scaling changes to UI min and max or to scaling min, max and gamma alter
		 * contrast, so the rows are refreshed and the frames rebuilt; other event types are
		 * ignored.
		 */
		@Override
		public void handleDisplayScalingEvent(DisplayScalingEvent event)
		{
			
			// Only these two event types affect the rendered blend.
			if (event.getEventType() == DisplayScalingEvent.DisplayScalingEventType.EVENT_UI_MIN_MAX_CHANGE
					|| event.getEventType() == DisplayScalingEvent.DisplayScalingEventType.EVENT_SCALING_MIN_MAX_GAMMA_CHANGE)
			{
				m_ChannelList._update();
				
				// Uses the same reset reason as a contrast slider edit.
				m_Model.updateFrames(
						VolumeViewerResources.ResetReason.BLENDING_CHANGE, 
						new ArrayList<>());
			}
		}
	}
	
	/**
	 * Holds the render and navigation panels as two cards named after DisplayMode RENDER and
	 * NAVIGATE; the controls switch cards with CardLayout.show using the same names.
	 */
	private class _ViewerCardPanel extends JPanel
	{
		/**
		 * Uses the outer image panels, so both must exist before this constructor runs.
		 */
		public _ViewerCardPanel()
		{
			setLayout(new CardLayout());
			
			add(m_DrawingPanel, VolumeViewerResources.DisplayMode.RENDER.toString());
			
			add(m_NavigationPanel, VolumeViewerResources.DisplayMode.NAVIGATE.toString());

		}
	}
	
	/**
	 * Right-hand panel: a toolbar above the card panel. Zoom and clip buttons send their events to
	 * both image panels, fill only to the render panel, while save-image and movie are handled
	 * here; it also tracks the panels' clip state and the model's mode to set icons and enabled
	 * states.
	 */
	private class _VolumeImageRenderer extends JPanel implements PropertyChangeListener
	{
		private VolumeViewerToolbarActionButton 	m_ZoomInButton;
		
		private IUIActionButton 	m_ZoomOutButton;
		
		private IUIActionButton 	m_ZoomHomeButton;
		
		private VolumeViewerToolbarActionButton 	m_ClipButton;
		
		private VolumeViewerToolbarActionButton 	m_FillButton;
		
		private VolumeViewerToolbarActionButton 	m_SaveImageButton;
		
		private VolumeViewerToolbarActionButton 	m_MovieButton;
		
		private _AnimationDialog 					m_AnimationDialog;
		
		/**
		 * Needs m_DrawingPanel, m_NavigationPanel and m_CardPanel to exist.
		 */
		public _VolumeImageRenderer()
		{
			super();
			setLayout(new BorderLayout());
			
			JToolBar toolBar = new JToolBar();
			toolBar.setFloatable(false);
			
			// ---------------------------------------------------------------------------------
			// Create the buttons
			// ---------------------------------------------------------------------------------
			// Zoom home
			m_ZoomHomeButton = new VolumeViewerToolbarActionButton(ViewerToolBar.getHomeIcon(), "VV.zoom_home");
			m_ZoomHomeButton.setToolTipText("Reset the zoom level within the ROI view. Use the region selection mode to modify the sub-region.");
			// Each button sends its named property change to whichever panels are registered; both
			// image panels receive zoom events.
			m_ZoomHomeButton.addPropertyChangeListener(m_DrawingPanel);
			m_ZoomHomeButton.addPropertyChangeListener(m_NavigationPanel);
			
			// Zoom in
			m_ZoomInButton = new VolumeViewerToolbarActionButton(ViewerToolBar.getZoomInIcon(), "VV.zoom_in");
			m_ZoomInButton.setToolTipText("Zoom in for a closer view of specific structures within the current sub-region.");
			m_ZoomInButton.addPropertyChangeListener(m_DrawingPanel);
			m_ZoomInButton.addPropertyChangeListener(m_NavigationPanel);
			
			// Zoom out
			m_ZoomOutButton = new VolumeViewerToolbarActionButton(ViewerToolBar.getZoomOutIcon(), "VV.zoom_out");
			m_ZoomOutButton.setToolTipText("Zoom out to view more of the current sub-region. Use the region selection mode to enlarge the sub-region.");
			m_ZoomOutButton.addPropertyChangeListener(m_DrawingPanel);
			m_ZoomOutButton.addPropertyChangeListener(m_NavigationPanel);
			
			// Clip
			m_ClipButton = new VolumeViewerToolbarActionButton(ViewerToolBar.getZoomToRoiOffIcon(), "VV.clip_start");
			m_ClipButton.setToolTipText("Crop the existing sub-region to create a smaller sub-region. Use the region selection mode to enlarge the sub-region.");
			m_ClipButton.addPropertyChangeListener(m_DrawingPanel);
			m_ClipButton.addPropertyChangeListener(m_NavigationPanel);
			// Listening to both image panels lets the clip button icon follow "VV.clip_start" and
			// "VV.clip_end" from either of them.
			m_DrawingPanel.addPropertyChangeListener(this);
			m_NavigationPanel.addPropertyChangeListener(this);
			
			// Receives "VV.mode" changes so save and movie can be limited to render mode.
			m_Model.addPropertyChangeListener(this);
			
			// Fill Glyph
			m_FillButton = new VolumeViewerToolbarActionButton(VolumeViewerResources.s_FillIcon, "VV.fill");
			m_FillButton.setToolTipText("Zoom the current sub-region to fill the display window.");
			// Only the render panel receives fill events.
			m_FillButton.addPropertyChangeListener(m_DrawingPanel);
			
			// Save image
			m_SaveImageButton = new VolumeViewerToolbarActionButton(ViewerToolBar.getSaveAsIcon(), "VV.save_as_jpeg");
			m_SaveImageButton.setToolTipText(ViewerToolBar.getSaveAsJpgString());
			m_SaveImageButton.addPropertyChangeListener(this);
			// Stays disabled until a "VV.image_drawn" event reports a drawn image in render mode.
			m_SaveImageButton.setEnabled(false);
			
			// Movie
			m_MovieButton = new VolumeViewerToolbarActionButton(MultiImageMasterToolBar.s_MovieIcon, "VV.open_movie_dialog");
			m_MovieButton.setToolTipText("Display a set of control buttons for viewing the images like a movie. Export the movie to an AVI formatted file.");
			m_MovieButton.addPropertyChangeListener(this);

			
			toolBar.add(m_ZoomHomeButton);
			toolBar.add(m_ZoomInButton);
			toolBar.add(m_ZoomOutButton);
			toolBar.add(Box.createHorizontalStrut(30));
			toolBar.add(m_ClipButton);
			toolBar.add(m_FillButton);
			toolBar.add(Box.createHorizontalStrut(30));
			toolBar.add(m_SaveImageButton);
			toolBar.add(m_MovieButton);

			add(toolBar, BorderLayout.NORTH);
			add(m_CardPanel, BorderLayout.CENTER);
		}

		/**
		 * Dispatches on the property name: clip icon toggling, JPEG save, opening the animation
		 * dialog, and enabling buttons on mode or drawn-image changes.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			String propertyName = evt.getPropertyName();
			
			// The icon switches on while clipping is under way and back off when a panel reports
			// "VV.clip_end".
			if (propertyName.equals("VV.clip_start"))
			{
				m_ClipButton.setIcon(ViewerToolBar.getZoomToRoiOnIcon());
			}
			else if (propertyName.equals("VV.clip_end"))
			{
				// Sent by an image panel when clipping finishes.
				m_ClipButton.setIcon(ViewerToolBar.getZoomToRoiOffIcon());

			}
			else if (propertyName.equals("VV.save_as_jpeg"))
			{
				// A fresh chooser each time, limited to single JPEG files.
				JFileChooser chooser = new BugFixFileChooser();
				chooser.setDialogTitle("Save Image As");
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooser.setMultiSelectionEnabled(false);
				chooser.setAcceptAllFileFilterUsed(false);

				// Starts in the user's saved-images directory when the preferences hold one;
				// otherwise the chooser's default is used.
				String lastSaveDir = PreferenceConfigInfo.getSharedInstance().getUserSavedImagesDir();
				if (lastSaveDir != null)
					chooser.setCurrentDirectory(new File(lastSaveDir));

				chooser.resetChoosableFileFilters();
				chooser.addChoosableFileFilter(new JpgFileFilter());

				int retVal = chooser.showDialog(this, "Save");
				if (retVal == JFileChooser.APPROVE_OPTION)
				{
					// The file name is passed through the shared extension helper before use.
					File fsFile = ImageSaveAsAction.appendJpgOrTifExtension(chooser.getSelectedFile(), chooser);
					
					// Starts at 0, equal to JOptionPane.OK_OPTION, so a new file is saved without
					// asking; only an existing file needs confirmation.
					int choice = 0;
					if (fsFile.exists())
					{
						choice = JOptionPane.showConfirmDialog(
								this, 
								"Overwrite existing file?", 
								"Confirm Overwrite", 
								JOptionPane.OK_CANCEL_OPTION, 
								JOptionPane.QUESTION_MESSAGE);
					}
					
					// Cancel or closing the confirm dialog skips the save.
					if (choice == JOptionPane.OK_OPTION)
					{
		        		try
		        		{
		        			// Saves the full current frame image; a null image reports "No current
		        			// image." instead.
		        			BufferedImage bi = m_Model.getBufferedImage(m_Model.getCurrentFrame());
		        			if (bi != null)
		        			{
			        			ImageSaveAsAction.saveBufferedImageAsJpeg(
			        					fsFile,
			        					bi,
			        					new Rectangle(0,0,bi.getWidth(),bi.getHeight()));

								// A null flag updates the status label without showing the
								// balloon.
								_setStatus("Image saved as JPEG: " + fsFile.getAbsolutePath(),null);

		        			}
		        			else
		        			{
		        				JOptionPane.showMessageDialog(this, "No current image.", "Error", JOptionPane.ERROR_MESSAGE);
		        			}
		        		}
		        		catch (IllegalArgumentException iae)
		        		{
		        			// An IllegalArgumentException from the save is reported as a path
		        			// problem; any other exception shows its message.
		        			JOptionPane.showMessageDialog(this, "Unable to find the destination file path.", "Error", JOptionPane.ERROR_MESSAGE);
		        		}
		        		catch (Exception e)
		        		{
		        			JOptionPane.showMessageDialog(this, "<HTML>Failed to save image<BR><BR>" + e.getMessage() , "Error", JOptionPane.ERROR_MESSAGE);
		        		}
					}
				}
			}
			else if (propertyName.equals("VV.open_movie_dialog"))
			{
				// Open the movie window.
				if (m_AnimationDialog == null)
				{
					// Created once on first use and reused, so its speed setting and save chooser
					// persist between openings.
					m_AnimationDialog = new _AnimationDialog(VolumeViewerDialog.this, m_Model);
					// Placed 120 pixels right of and 20 below the movie button's position added to
					// this panel's position.
					m_AnimationDialog.setLocation(
							m_VolumeImageRenderer.getLocation().x + m_MovieButton.getLocation().x + 120, 
							m_VolumeImageRenderer.getLocation().y + m_MovieButton.getLocation().y + 20);
				}
				// Showing an already visible dialog leaves playback as it is.
				m_AnimationDialog.setVisible(true);

			}
			else if (propertyName.equals("VV.mode"))
			{
				// Save and movie are available only in render mode; entering navigate mode
				// disables both.
				m_SaveImageButton.setEnabled(m_Model.getDisplayMode() == VolumeViewerResources.DisplayMode.RENDER);
				m_MovieButton.setEnabled(m_Model.getDisplayMode() == VolumeViewerResources.DisplayMode.RENDER);

			}
			else if (propertyName.equals("VV.image_drawn"))
			{
				// The new value carries the drawn image; null means nothing is shown, so saving is
				// disabled.
				m_SaveImageButton.setEnabled(
						evt.getNewValue() != null && m_Model.getDisplayMode() == VolumeViewerResources.DisplayMode.RENDER);
			}
				
		}
		
	}
}
