package com.api.applications.boxer.ui.dialogs.explorer;

import com.api.applications.boxer.BoxerPreferences;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.LclRangeSliderEvent;
import com.api.applications.boxer.events.LclRangeSliderListener;
import com.api.applications.boxer.events.OthDataReviewRequestEvent;
import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.renderers.CompositeViewer;
import com.api.applications.boxer.ui.dialogs.BugFixFileChooser;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.applications.boxer.ui.panels.utils.RangeSlider;
import com.api.applications.boxer.utils.AVIMovieFileChooserFilter;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.applications.boxer.utils.SaveAviMovieUtility;
import com.api.framework.file.filters.AviFilenameFilter;
import com.api.framework.swing.ProgressBarInterface;
import com.api.framework.util.Cursors;
import com.api.framework.util.Debug;
import com.api.framework.util.RunnableWithArgs;
import com.api.image.FiveDImage;
import com.api.iwl.util.GuiUtil;
import com.api.tools.AnimationToolModel;
import com.api.ui.UIUtility;
import com.api.ui.components.ImageCanvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows dialog that allows users to save current data review tool images
 * to a movie.  This dialog is used in the boxer-based data review package.
 */
public class SaveMovieDialog extends JDialog
	implements LclRangeSliderListener, ProgressBarInterface {
	// the image panel where we pull out images to compose the movie
	protected ViewerImagePanel m_ViewerImagePanel;

	// constants
	// dialog size
	protected final int m_DialogWidth = 400;
	protected final int m_DialogHeight = 545;

	// default title
	protected final String m_DefaultTitle = "Save Movie";

	// title for caching individual images.
	protected final String m_CachingImageTitle = "Save Movie : Caching Image...";

	// title for creating movie.
	protected final String m_CreatingMovieTitle = "Save Movie : Creating Movie... ";

	// the current z-slice index value
	protected int m_CurrentZIndex = 0;

	// the current time point index value
	protected int m_CurrentTimePointIndex = 0;

	// this controls the range of time points to be saved to a movie
	protected RangeSlider m_TimePointRangeSlider = null;

	// this controls the increment indicating the step size between time
	// points to be saved to a movie
	protected BoxerNumberSpinner m_TimePointIncrementSpinner = null;

	// this controls the range of z-slices to be saved to a movie
	protected RangeSlider m_ZSectionRangeSlider = null;

	// this controls the increment indicating the step size between
	// z-slices to be saved to a movie
	protected BoxerNumberSpinner m_ZSectionIncrementSpinner = null;

	// this controls should we save all of the time points or all of the
	// z-sections
	protected ButtonGroup m_RangeGroup = null;

	// the radio button indicating that user wants to save the selected
	// time points for the current z-slice
	protected JRadioButton m_TimePointRadioButton = null;

	// the radio button indicating that user wants to save the selected
	// z-slices for the current time point
	protected JRadioButton m_ZSectionRadioButton = null;

	// the label for the compression quality slider
	protected JLabel m_CompressionQualityLabel = null;

	// the label for the movie frame rate slider
	protected JLabel m_FrameRateLabel = null;

	// the slider control for indicating the frame rate
	protected JSlider m_FrameRateSlider = null;

	// the slider control for indicating the image compression quality
	protected JSlider m_CompressionQualitySlider = null;

	// width of slider controls
	protected int m_SliderWidth = 300;
	
	// height of slider controls
	protected int m_SliderHeight = 66;

	// the button indicating that the user wants to close the dialog and
	// save the movie
	protected JButton m_SaveButton = null;

	// the button indicating that the user wants to close the dialog and
	// don't save the movie
	protected JButton m_CancelButton = null;

	// may be supplied to let us know the current animation tool
	// model attributes
	protected AnimationToolModel m_Model = null;

	// the image to be saved to movie
	protected FiveDImage m_Image = null;

	// indicates if the user has cancelled the movie creation process
	protected boolean m_ProcessCancelled = false;

	// the current data review viewer model
	protected IDataReviewViewerModel m_DrModel = null;

	// viewer's main renderer
	protected CompositeViewer m_Renderer;

	// current well folders and fields (used for saving movies)
	protected List<MovieWellFieldData> m_WellFields = new ArrayList<MovieWellFieldData>();
	
	/**
	 * file chooser for multiple movie file save operations
	 */
	private BugFixFileChooser m_SaveMultiMovieFileChooser;

	/**
	 * file chooser for single movie file save operations
	 */
	private BugFixFileChooser m_SaveSingleMovieFileChooser;
	
	/**
	 * Constructor.
	 * Initialize SaveMovieDialog.
	 */
	public SaveMovieDialog(JDialog frame) {
		super(frame);

		// indicate to the framework that this dialog is going to support modality
		setModal(true);

		// to initialize/layout the various components 
		m_TimePointRangeSlider = new RangeSlider(1, 10, Color.black,
			Color.black, 11);

		// set the size of the range slider
		Dimension size = new Dimension(90, 46);
		m_TimePointRangeSlider.setMaximumSize(size);
		m_TimePointRangeSlider.setMinimumSize(size);
		m_TimePointRangeSlider.setPreferredSize(size);

		// set the listener for this control
		m_TimePointRangeSlider.LocalRangeSliderEvents.addEventListener(this);

		BoxerSpinnerNumberModel spinnerModel = new BoxerSpinnerNumberModel(1, 1,
			10, 1);
		m_TimePointIncrementSpinner = new BoxerNumberSpinner(spinnerModel);
		m_TimePointIncrementSpinner.enforceLimits(true);

		m_ZSectionRangeSlider = new RangeSlider(1, 10, Color.black,
			Color.black, 11);

		// The Z controls start disabled; updateImageStatusInfo enables them when the image has Z
		// slices.
		m_ZSectionRangeSlider.setEnabled(false);

		// set the size of the range slider
		m_ZSectionRangeSlider.setMaximumSize(size);
		m_ZSectionRangeSlider.setMinimumSize(size);
		m_ZSectionRangeSlider.setPreferredSize(size);

		// set the listener for this control
		m_ZSectionRangeSlider.LocalRangeSliderEvents.addEventListener(this);

		// set the size of the spinner controls
		size = new Dimension(60, UIUtility.getDefaultWidgetHeight());
		m_TimePointIncrementSpinner.setMaximumSize(size);
		m_TimePointIncrementSpinner.setMinimumSize(size);
		m_TimePointIncrementSpinner.setPreferredSize(size);

		spinnerModel = new BoxerSpinnerNumberModel(1, 1, 10, 1);
		m_ZSectionIncrementSpinner = new BoxerNumberSpinner(spinnerModel);

		// set the size of the spinner controls
		m_ZSectionIncrementSpinner.setMaximumSize(size);
		m_ZSectionIncrementSpinner.setMinimumSize(size);
		m_ZSectionIncrementSpinner.setPreferredSize(size);
		m_ZSectionIncrementSpinner.setEnabled(false);
		m_ZSectionIncrementSpinner.enforceLimits(true);

		m_RangeGroup = new ButtonGroup();
		m_TimePointRadioButton = new JRadioButton();

		// The time point is the default axis.
		m_TimePointRadioButton.setSelected(true);

		m_ZSectionRadioButton = new JRadioButton();

		m_RangeGroup.add(m_TimePointRadioButton);
		m_RangeGroup.add(m_ZSectionRadioButton);

		m_FrameRateLabel = new JLabel("Frame Rate", JLabel.CENTER);
		m_CompressionQualityLabel = new JLabel("Compression Quality: 100",
			JLabel.CENTER);
		m_CompressionQualityLabel.setToolTipText(
			"Larger values correspond to less compression and higher quality.");

		m_FrameRateSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 1);

		m_FrameRateSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent ce) {
				int currentValue = m_FrameRateSlider.getValue();

				if (currentValue < 1)
					currentValue = 1;
			}
		});

		Hashtable labelTable = new Hashtable();
		// Keys 1 and 99 place the end labels just inside the 0..100 range.
		labelTable.put(1, new JLabel("Slower"));
		labelTable.put(99, new JLabel("Faster"));
		m_FrameRateSlider.setMajorTickSpacing(20);
		m_FrameRateSlider.setMinorTickSpacing(10);
		m_FrameRateSlider.setPaintTicks(true);
		m_FrameRateSlider.setLabelTable(labelTable);
		m_FrameRateSlider.setPaintLabels(true);
		m_FrameRateSlider.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		Dimension preferredSize = new Dimension(m_SliderWidth, m_SliderHeight);
		m_FrameRateSlider.setMaximumSize(preferredSize);
		m_FrameRateSlider.setMinimumSize(preferredSize);
		m_FrameRateSlider.setPreferredSize(preferredSize);
		m_CompressionQualitySlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);
		m_CompressionQualitySlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent ce) {
				int currentValue = m_CompressionQualitySlider.getValue();

				if (currentValue < 1)
					currentValue = 1;

				// Shows the same floor of 1 that _saveMovie applies, so the label never reads 0.
				m_CompressionQualityLabel.setText(String.format(
					"Compression Quality: %3d", currentValue));
			}
		});
		labelTable = new Hashtable();
		labelTable.put(1, new JLabel("Low"));
		labelTable.put(99, new JLabel("High"));
		m_CompressionQualitySlider.setMajorTickSpacing(20);
		m_CompressionQualitySlider.setMinorTickSpacing(10);
		m_CompressionQualitySlider.setPaintTicks(true);
		m_CompressionQualitySlider.setLabelTable(labelTable);
		m_CompressionQualitySlider.setPaintLabels(true);
		preferredSize = new Dimension(m_SliderWidth, m_SliderHeight);
		m_CompressionQualitySlider.setMaximumSize(preferredSize);
		m_CompressionQualitySlider.setMinimumSize(preferredSize);
		m_CompressionQualitySlider.setPreferredSize(preferredSize);
		m_SaveButton = new JButton("Save");

		m_SaveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				
				// Exactly one entry uses a file chooser; any other count uses a directory chooser.
				// Both paths read entry 0, so setup must have given at least one entry.
				if (m_WellFields.size() == 1) {
					_saveSingleMovieAction();
				}
				else {
					_saveMultiMovieAction();					
				}
			}
		});

		m_CancelButton = new JButton("Cancel");

		m_CancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// try and cancel the movie creation process
				// called via the save method
				m_ProcessCancelled = true;
				
				// Disposing does not stop a running save thread; that thread sees the flag set
				// just above and stops after its current frame.
				SaveMovieDialog.this.dispose();
			}
		});

		// provide default title
		Container cont = getContentPane();

		super.setTitle(m_DefaultTitle);
		GuiUtil.centerWindow(this, m_DialogWidth, m_DialogHeight);
		// The layout is sized for the fixed 400 x 545 window.
		setResizable(false);

		JPanel panel = new JPanel();
		cont.add(panel, BorderLayout.CENTER);

		panel.setLayout(new BorderLayout());
		panel.setBorder(GuiUtil.emptyBorder5);

		JPanel rangePanel = new JPanel();
		rangePanel.setLayout(new GridLayout(2, 1));
		rangePanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder("Range"),
			BorderFactory.createEmptyBorder(2, 2, 2, 2)));

		JPanel movieControlPanel = new JPanel();
		movieControlPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder("Movie Control"),
			BorderFactory.createEmptyBorder(2, 2, 2, 2)));

		panel.add(rangePanel, BorderLayout.NORTH);
		panel.add(movieControlPanel, BorderLayout.CENTER);

		JPanel timePointPanel = new JPanel();
		timePointPanel.setLayout(new BorderLayout());
		timePointPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder("Time Point"),
			BorderFactory.createEmptyBorder(0, 2, 0, 2)));

		JPanel rangeSliderPanel = new JPanel();
		rangeSliderPanel.setLayout(new BorderLayout());
		rangeSliderPanel.setBorder(new EmptyBorder(0, 30, 0, 20));
		rangeSliderPanel.add(m_TimePointRangeSlider, BorderLayout.CENTER);

		timePointPanel.add(rangeSliderPanel, BorderLayout.CENTER);

		JPanel incrementPanel = new JPanel();
		incrementPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		incrementPanel.add(new JLabel("Increment:", JLabel.RIGHT));
		incrementPanel.add(m_TimePointIncrementSpinner);
		timePointPanel.add(incrementPanel, BorderLayout.SOUTH);
		timePointPanel.add(m_TimePointRadioButton, BorderLayout.WEST);

		JPanel zSlicePanel = new JPanel();
		zSlicePanel.setLayout(new BorderLayout());
		zSlicePanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder("Z Slice"),
			BorderFactory.createEmptyBorder(0, 2, 0, 2)));

		rangeSliderPanel = new JPanel();
		rangeSliderPanel.setLayout(new BorderLayout());
		rangeSliderPanel.setBorder(new EmptyBorder(0, 30, 0, 20));
		rangeSliderPanel.add(m_ZSectionRangeSlider, BorderLayout.CENTER);

		zSlicePanel.add(rangeSliderPanel, BorderLayout.CENTER);
		incrementPanel = new JPanel();
		incrementPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		incrementPanel.add(new JLabel("Increment:", JLabel.RIGHT));
		incrementPanel.add(m_ZSectionIncrementSpinner);
		zSlicePanel.add(incrementPanel, BorderLayout.SOUTH);
		zSlicePanel.add(m_ZSectionRadioButton, BorderLayout.WEST);
		rangePanel.add(timePointPanel);
		rangePanel.add(zSlicePanel);

		// set the layout for the movie control panel
		movieControlPanel.setLayout(new GridBagLayout());

		/////////////////////////////////////////////////////////////////////////////
		int currentRow = 0;
		// The negative bottom inset pulls the slider in the next row 15 pixels closer to its
		// label.
		movieControlPanel.add(m_CompressionQualityLabel,
			new GridBagConstraints(0, currentRow, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(1, 1, -15, 1), 0, 0));

		++currentRow;
		movieControlPanel.add(m_CompressionQualitySlider,
			new GridBagConstraints(0, currentRow, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(1, 1, 1, 1), 0, 0));
		++currentRow;
		movieControlPanel.add(m_FrameRateLabel,
			new GridBagConstraints(0, currentRow, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(1, 1, -15, 1), 0, 0));
		++currentRow;
		movieControlPanel.add(m_FrameRateSlider,
			new GridBagConstraints(0, currentRow, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(1, 1, 1, 1), 0, 0));
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(m_SaveButton);
		buttonPanel.add(m_CancelButton);

		panel.add(buttonPanel, BorderLayout.SOUTH);

		m_SaveMultiMovieFileChooser = new BugFixFileChooser();
		// Multi-well saves pick a directory, and each movie takes its own name inside it.
		m_SaveMultiMovieFileChooser
				.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		m_SaveMultiMovieFileChooser
				.setAcceptAllFileFilterUsed(false);
		m_SaveSingleMovieFileChooser = new BugFixFileChooser();
		// Single saves pick a file and offer only the AVI filter.
		m_SaveSingleMovieFileChooser
				.setFileFilter(new AVIMovieFileChooserFilter());
		m_SaveSingleMovieFileChooser
				.setFileSelectionMode(JFileChooser.FILES_ONLY);
		m_SaveSingleMovieFileChooser
				.setAcceptAllFileFilterUsed(false);
	}	

	protected void _saveSingleMovieAction() {
		BoxerPreferences appPrefs = BoxerConfigEngine.getSharedInstance()
				.getBoxerPreferences();
		String lastWorkingFolder = appPrefs.getMovieResultFolderPath();
		if (lastWorkingFolder != null && !lastWorkingFolder.trim().equals("")) {
			File wdFile = new File(lastWorkingFolder);
			if (wdFile.exists()) {
				m_SaveSingleMovieFileChooser.setCurrentDirectory(wdFile);
			}
		}
		m_SaveSingleMovieFileChooser.setDialogTitle(m_DefaultTitle);

		MovieWellFieldData movieData = m_WellFields.get(0);
		m_SaveSingleMovieFileChooser.setCurrentDirectory(movieData.m_DestDir);
		File currentFile = new File(movieData.m_FileName);
		m_SaveSingleMovieFileChooser.setSelectedFile(currentFile);
		int ret = m_SaveSingleMovieFileChooser.showDialog(this,
				"Save");
		if (ret == JFileChooser.APPROVE_OPTION) {
			// get the selected file
			File selFile = m_SaveSingleMovieFileChooser.getSelectedFile();

			appPrefs.setMovieResultFolderPath(selFile.getParentFile()
					.getAbsolutePath());
			String selFilename = selFile.getAbsolutePath();
			// Checked case-insensitively: "clip.AVI" keeps its name and "clip" becomes "clip.avi".
			if (!selFilename.toLowerCase().endsWith(".avi")) {
				selFilename += ".avi";
			}

			boolean ok2Save = true;

			File destFile = new File(selFilename);
			// Check if this file already exists and confirm overwriting it
			if (destFile.isDirectory()) {
				File[] oldAviFiles = destFile
						.listFiles(new AviFilenameFilter());
				int numExisting = oldAviFiles.length;
				if (numExisting > 0) {
					int confirmedOverwrite = JOptionPane
							.showConfirmDialog(
									this,
									"<HTML>The selected directory already contains AVI files."
											+ "If you save a movie with a <BR>"
											+ "well/field combination that already exists, the file will be overwritten."
											+ "<BR><BR>Continue?",
									"AVI Files Already Exists",
									JOptionPane.YES_NO_OPTION);
					if (confirmedOverwrite != JOptionPane.YES_OPTION) {
						ok2Save = false;
					}
				}
			} else if (destFile.exists()) {
				Object myMessage = "<HTML>A file called \""
						+ destFile.getPath() + "\" already exists."
						+ "<BR><BR>Overwrite the file?";
				int confirmedOverwrite = JOptionPane
						.showConfirmDialog(this, myMessage,
								"Overwrite existing file",
								JOptionPane.YES_NO_OPTION);

				if (confirmedOverwrite != JOptionPane.YES_OPTION) {
					ok2Save = false;
				}
			}
			
			// Written back even when overwrite is declined, so the next Save opens at this
			// directory and file name.
			m_WellFields.get(0).m_DestDir = destFile.getParentFile();
			m_WellFields.get(0).m_FileName = destFile.getName();			

			if (ok2Save) {
				_saveMovie(m_WellFields);
			}
		}
	}

	protected void _saveMultiMovieAction() {
		BoxerPreferences appPrefs = BoxerConfigEngine.getSharedInstance()
				.getBoxerPreferences();
		
		// open dest dir chooser
		MovieWellFieldData movieData = m_WellFields.get(0);
		m_SaveMultiMovieFileChooser.setCurrentDirectory(movieData.m_DestDir);
		
		if (m_SaveMultiMovieFileChooser.showDialog(this,
				"Save To Directory") == JFileChooser.APPROVE_OPTION) {
			// get the selected directory and save it
			File selectedFile = m_SaveMultiMovieFileChooser.getSelectedFile();
			String selectedDirectory = selectedFile.getAbsolutePath();
			appPrefs.setMovieResultFolderPath(selectedDirectory);

			boolean ok2Save = true;
			File saveDirectory = new File(selectedDirectory);
			// Check if this directory already contains movies and confirm
			// overwriting them
			if (saveDirectory.isDirectory()) {
				File[] oldAviFiles = saveDirectory
						.listFiles(new AviFilenameFilter());
				int numExisting = oldAviFiles.length;
				if (numExisting > 0) {
					int confirmedOverwrite = JOptionPane
							.showConfirmDialog(
									this,
									"<HTML>The selected directory already contains AVI files."
											+ "If you save a movie with a <BR>"
											+ "well/field combination that already exists, the file will be overwritten."
											+ "<BR><BR>Continue?",
									"AVI Files Already Exists",
									JOptionPane.YES_NO_OPTION);
					if (confirmedOverwrite != JOptionPane.YES_OPTION) {
						ok2Save = false;
					}
				}
			} else if (saveDirectory.exists()) {
				Object myMessage = "<HTML>A file called \""
						+ saveDirectory.getPath() + "\" already exists."
						+ "<BR><BR>Overwrite the file?";
				int confirmedOverwrite = JOptionPane
						.showConfirmDialog(this, myMessage,
								"Overwrite existing file",
								JOptionPane.YES_NO_OPTION);

				if (confirmedOverwrite != JOptionPane.YES_OPTION) {
					ok2Save = false;
				}
			}
			
			// Only the directory is replaced; each entry keeps its own file name. These are the
			// caller's objects, so the change is visible outside the dialog.
			for (MovieWellFieldData md : m_WellFields) {
				md.m_DestDir = saveDirectory;
			}

			if (ok2Save) {
				_saveMovie(m_WellFields);
			}
		}

	}

	/**
	 * Set max z-slice to work with.
	 * 
	 * @param _MaxZ
	 *            Max z-slice index
	 */
	public void setMaxZ(int _MaxZ) {
		m_ZSectionRangeSlider.setRange(1, _MaxZ);

		// The two radio buttons share a group. Calling setMaxZ and then setMaxT with both above 1
		// leaves the time point selected. A maximum of 1 disables the button and leaves the
		// current selection in place.
		if (_MaxZ > 1)
			m_ZSectionRadioButton.setSelected(true);
		else
			m_ZSectionRadioButton.setEnabled(false);
	}

	/**
	 * Set max time-slice to work with.
	 * 
	 * @param _MaxT
	 *            Max time-slice index
	 */
	public void setMaxT(int _MaxT) {
		m_TimePointRangeSlider.setRange(1, _MaxT);

		if (_MaxT > 1)
			m_TimePointRadioButton.setSelected(true);
		else
			m_TimePointRadioButton.setEnabled(false);
	}

	/**
	 * Set a reference to the animation tool model.
	 */
	public void setAnimationToolModel(AnimationToolModel _Model) {
		m_Model = _Model;
	}

	/**
	 * Set reference to 5D image.
	 */
	public void setFiveDImage(FiveDImage _Image) {
		m_Image = _Image;
	}

	/**
	 * Set flag allowing to enable/disable the dialog.
	 */
	public void setEnableSaveMovie(boolean _IsEnabled) {
		// Both buttons are switched together.
		m_SaveButton.setEnabled(_IsEnabled);
		m_CancelButton.setEnabled(_IsEnabled);
	}

	/**
	 * Set frame rate.
	 */
	public void setFrameRate(int _NewFrameRate) {
		m_FrameRateSlider.setValue(_NewFrameRate);
	}

	/**
	 * Allows dialog rendering based on current viewer panel (that represents either
	 * ImageCanvas or MultiImageCanvas).
	 */
	public void setViewerPanel(CompositeViewer renderer,
			ViewerImagePanel vip, IDataReviewViewerModel _DrModel) {
		m_Renderer = renderer;
		m_ViewerImagePanel = vip;
		m_DrModel = _DrModel;
	}

	/**
	 * Display the specified title.
	 */
	public void showTitle(String title) {
		// Goes to the JDialog title directly, bypassing the empty setTitle override below.
		super.setTitle(title);
	}

	/**
	 * Implemented interface method. Handles local range slider.
	 * 
	 * @param _Evt
	 *            RangeSlider Event object
	 */
	@Override
	public void evtLclRangeSlider(LclRangeSliderEvent _Evt) {
	}

	/**
	 * Update movie status information.
	 * 
	 * @param _CurrentZIndex
	 *            Current z-slice index (1-based)
	 * @param _CurrentTimePointIndex
	 *            Current time point index (1-based)
	 * @param _HasZ
	 *            True if z-slices are available
	 * @param _HasT
	 *            True if time points are available
	 */
	public void updateImageStatusInfo(int _CurrentZIndex, int _CurrentTimePointIndex, boolean _HasZ, boolean _HasT) {
    
	  // Callers pass 1-based indices; they are stored 0-based, matching the loop indices in
	  // _saveMovie.
	  this.m_CurrentZIndex = _CurrentZIndex - 1;
		m_CurrentTimePointIndex = _CurrentTimePointIndex - 1;

		if (_HasZ) {
			m_ZSectionRadioButton.setEnabled(true);
			m_ZSectionRangeSlider.setEnabled(true);
			m_ZSectionIncrementSpinner.setEnabled(true);
		} else {
			m_ZSectionRadioButton.setEnabled(false);
			m_ZSectionRangeSlider.setEnabled(false);
			m_ZSectionIncrementSpinner.setEnabled(false);
		}

		if (_HasT) {
			m_TimePointRadioButton.setEnabled(true);
			m_TimePointRangeSlider.setEnabled(true);
			m_TimePointIncrementSpinner.setEnabled(true);
		} else {
			m_TimePointRadioButton.setEnabled(false);
			m_TimePointRangeSlider.setEnabled(false);
			m_TimePointIncrementSpinner.setEnabled(false);
		}

		// if there is no Z, make sure we don't use it in render
		if (!_HasZ && m_ZSectionRadioButton.isSelected())
			m_TimePointRadioButton.setSelected(true);
	}

	/**
	 * Called by ProgressBarInterface .getProgressBar(). Modified for
	 * SaveMovieDialog, use the title bar to show progress.
	 * 
	 * @param _Percent
	 *            Percent completed
	 */
	@Override
	public void setPercentDone(int _Percent) {
		// Uses super.setTitle because this class overrides setTitle with an empty body; calls to
		// setTitle on this dialog change nothing.
		if (_Percent >= 100)
			super.setTitle(m_DefaultTitle);
		else {
			String title = m_CachingImageTitle + _Percent + "%";

			super.setTitle(title);
		}
	}

	/**
	 * Empty implementation.
	 */
	@Override
	public void setDone() {
	}

	/**
	 * Empty implementation.
	 */
	@Override
	public void setBusy(boolean _IsBusy) {
	}

	/**
	 * Empty implementation.
	 */
	@Override
	public void setBusy(boolean _IsBusy, String _Title) {
	}

	/**
	 * Empty implementation.
	 */
	@Override
	public void toFront() {
	}

	/**
	 * Empty implementation.
	 */
	@Override
	public void toBack() {
	}

	/**
	 * Empty implementation.
	 */
	@Override
	public void setTitle(String _Title) {
	}

	/**
	 * Save movie file(s) to destinations specified in wellsFields parameter.
	 */
	public void _saveMovie(List<MovieWellFieldData> wellsFields) {
		// Only m_Image gates the save; the frames themselves are taken from the viewer panel's
		// canvas, not from m_Image.
		if (m_Image == null) {
			return;
		}

		// this indicates the range values that we'll iterate over to
		// produce the movie
		int minT = 0;
		int maxT = 0;
		int minZ = 0;
		int maxZ = 0;

		if (m_TimePointRadioButton.isSelected()) {
			minZ = maxZ = this.m_CurrentZIndex;
			// Sliders are 1-based and the frame loops are 0-based, so slider 1..10 becomes 0..9.
			// The other axis stays at the index stored by updateImageStatusInfo, which is already
			// 0-based.
			minT = m_TimePointRangeSlider.getCurrentMinValue() - 1;
			maxT = m_TimePointRangeSlider.getCurrentMaxValue() - 1;
		} else {
			minZ = m_ZSectionRangeSlider.getCurrentMinValue() - 1;
			maxZ = m_ZSectionRangeSlider.getCurrentMaxValue() - 1;
			minT = m_CurrentTimePointIndex;
			maxT = m_CurrentTimePointIndex;
		}

		int imageCompressionQuality = m_CompressionQualitySlider.getValue();

		if (imageCompressionQuality < 1)
			imageCompressionQuality = 1;

		// Slider 0..100 is clamped to at least 1, then scaled to 0.01..1.0; a slider value of 75
		// gives 0.75.
		float quality = (float)imageCompressionQuality / 100.0f;

		int frameRate = m_FrameRateSlider.getValue();

		// A slider at 0 would give 0 frames per second; the floor makes it 1.
		if (frameRate < 1)
			frameRate = 1;

		float framePerSecond = (float) frameRate;

		// Reset per run, so a Cancel from an earlier run does not stop this one. Cancel sets it
		// again, and the frame loops check it before each frame.
		m_ProcessCancelled = false;

		SaveAviMovieWithBoxerToolOnlyThread movieThread = new SaveAviMovieWithBoxerToolOnlyThread(
			wellsFields, minT, maxT, minZ, maxZ, quality, framePerSecond);

		// Work runs on its own thread. The Save listener returns at once, and the per-frame steps
		// can use invokeAndWait without running on the event thread themselves.
		movieThread.start();

	}

	/**
	 * Set the current well and field index for the one movie that we'll create.
	 * 
	 * @param aImageStack
	 * @param wellId
	 * @param fieldIndex
	 */
	public void setup(ImageStack aImageStack, String wellId, int fieldIndex) {
		// The movie goes beside the stack's file by default. The list is replaced with this single
		// entry, so Save takes the single-file path.
		File destDir = aImageStack.getFile().getParentFile();
		MovieWellFieldData md = new MovieWellFieldData(wellId, fieldIndex,
				destDir);
		m_WellFields.clear();
		m_WellFields.add(md);
	}

	/**
	 * Call this method to setup current movie wells and fields.
	 * 
	 * @param movieFiles
	 */
	public void setup(List<MovieWellFieldData> movieFiles) {
		m_WellFields.clear();
		// Copies the references, not the entries. The save actions later set m_DestDir on these
		// same objects.
		m_WellFields.addAll(movieFiles);
	}

	/**
	 * Used to save the currently selected AVI movie (using the BoxerTool)
	 */
	protected class SaveAviMovieWithBoxerToolOnlyThread extends Thread {
		protected List<MovieWellFieldData> m_WellFields = null;
		
		protected final float m_Quality; // indicates the image compression
											// quality

		protected float m_FramePerSecond = 1; // indicates the frame rate in
												// seconds

		protected java.awt.image.BufferedImage m_BufferedImage = null;

		protected int m_minT;

		protected int m_maxT;

		protected int m_minZ;

		protected int m_maxZ;

		/**
		 * Constructor. Creates the movie
		 * 
		 * @param wellFields
		 * @param minT
		 * @param maxT
		 * @param minZ
		 * @param maxZ
		 * @param quality
		 * @param framePerSecond
		 */
		public SaveAviMovieWithBoxerToolOnlyThread(List<MovieWellFieldData> wellFields, int minT,
				int maxT, int minZ, int maxZ, float quality,
				float framePerSecond) {
			super("SaveAviMovieWithBoxerToolOnlyThread");

			m_WellFields = wellFields;
			m_minT = minT;
			m_maxT = maxT;
			m_minZ = minZ;
			m_maxZ = maxZ;
			m_Quality = quality;
			m_FramePerSecond = framePerSecond;
		}

		/**
		 * Movie saving thread.
		 */
		@Override
		public void run() {
			// disable buttons right away
			m_SaveButton.setEnabled(false);

			// update the cursor
			BoxerAppWindow.getSharedInstance().setCurrentCursor(
				Cursors.WAIT_CURSOR);

			try {
				FiveDImage image = m_ViewerImagePanel.get5DImage();
				
				// remember params that we'll need to reset post-movie creation
				String currentWell = m_DrModel.getDRWellId();
				int currentField = m_DrModel.getDRFieldIndex();
				int currentZ = image.getCurrentZSection();
				int currentT = image.getCurrentTimePoint();
				
				// use current display image dimension as movie image dimension
				try {
					// block derez operations while we've got a movieRequest out
					// there (under controlled env, we're setting this directly
					// instead of via "setBusy")
					if (m_Renderer != null) {
						m_Renderer.setMovieMode(true);
						// Movie mode is switched on before the lock pass-through and switched off
						// again only after all wells are written, near the end of run().
						ConcurrencyManager.s_MovieLock.lock(getClass()
								.getSimpleName() + ".run");
						ConcurrencyManager.s_MovieLock.unlock(getClass()
								.getSimpleName() + ".run");
					}
				} catch (Exception e) {
					e.printStackTrace();
					Debug.warn(this, "Unable to save the AVI movie ", e);
					BoxerAppWindow.getSharedInstance().resetCurrentCursor();
					m_SaveButton.setEnabled(true);
					return;
				}
				
				for (MovieWellFieldData dd : m_WellFields) {
					Debug.info(this, "Creating AVI movie (A) " + dd.m_WellId
							+ " (f=" + dd.m_FieldIndex + ")...");
					try {
						// this will change W/F using EDT
						_updateWF(dd.m_WellId, dd.m_FieldIndex);
						
						BufferedImage bi = _getPanelBufferredImage();
						if (bi != null) {
							SaveMovieDialog.this.showTitle("Creating Movie...");
							
							int currentEndZ = m_maxZ;
							int currentStartZ = m_minZ;
							int currentEndT = m_maxT;
							int currentStartT = m_minT;
							int currentImageCount = 0;
							int incrementZ = ((Number) m_ZSectionIncrementSpinner.getValue()).intValue();
							int incrementT = ((Number) m_TimePointIncrementSpinner.getValue()).intValue();
							// Frames expected in this file. One of the two spans is always a
							// single index, so with T slider 3..7 and increment 1 in time mode,
							// minT = 2 and maxT = 6, giving 1 * 5 = 5 frames (3 with increment 2).
							int movieSize = ((currentEndZ-currentStartZ)/incrementZ+1)*((currentEndT-currentStartT)/incrementT+1);
							
							// We will need to start a new movie file for this
							// well/field.
							SaveAviMovieUtility saveMovie = new SaveAviMovieUtility(
									new File(dd.getFilePath()), bi.getWidth(),
									bi.getHeight(), m_FramePerSecond, movieSize);

							int nextPercentDone = 0;
							// Z is the outer loop and T the inner. In either mode one of them
							// covers a single index, so frames follow the selected axis in order.
							for (int z = currentStartZ; z <= currentEndZ
									&& !m_ProcessCancelled; z += incrementZ) {
								// this will change Z using EDT
								_updateZ(z);
								
								for (int t = currentStartT; t <= currentEndT
										&& !m_ProcessCancelled; t += incrementT) {
									// this will change T using EDT
									_updateT(t);
									
									// send current image to AVI file
									saveMovie.addImage(_getPanelBufferredImage());
									currentImageCount++;
									
									// Integer percent of frames written. With 5 frames it steps
									// 20, 40, 60, 80, 100, and the title changes only when the
									// value moves. At 100 it falls back to the plain title.
									int percentMovie = currentImageCount*100/movieSize;
									if (percentMovie != nextPercentDone) {
										nextPercentDone = percentMovie;
										//
										// Update the GUI
										//
										String title;
										if (nextPercentDone >= 100)
											title = "Save Movie";
										else
											title = "Save Movie : Creating"
													+ " Movie... "
													+ nextPercentDone + "%";
										SaveMovieDialog.this.showTitle(title);
									}
								}
							}

							// On cancel the stream is closed before the partly written file is
							// deleted; if the delete fails, only a log line records it.
							if (m_ProcessCancelled) {
								// close the stream and remove the partially
								// written file
								saveMovie.closeFileIOStream();

								// only delete recently created file
								File moviefile = new File(
										dd.getFilePath());

								if (moviefile.delete()) {
									Debug.info(
											this,
											"Movie creation was cancelled."
													+ " Movie file "
													+ m_WellFields
													+ " has been deleted");
								} else {
									Debug.info(this,
											"Movie creation was cancelled.");
								}
							}
							else {
								saveMovie.finishAVI();
								Debug.info(this, "Finished creating movie "
										+ m_WellFields);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Debug.warn(this, "Unable to save the AVI movie ", e);
					}

					// After a cancel, the wells still left in the list are not attempted.
					if (m_ProcessCancelled) {
						break;
					}
				}
				
				try {
					// reset title bar
					SaveMovieDialog.this.showTitle("Save Movie");
					
					// reset movie mode
					if (m_Renderer != null) {
						m_Renderer.setMovieMode(false);
					}

					SaveMovieDialog.this.dispose();
					// reset the image to show the W/F/Z/T from before the movie
					SwingUtilities.invokeLater(new RunnableWithArgs(currentWell, currentField, currentZ, currentT, m_DrModel.getDRImageStack()) {
						@Override
			            public void run() {
							// getArgs() indices follow the order the values were passed above:
							// well, field, Z, T, then the image stack at index 4.
							ImageStack afImageStack = (ImageStack)getArgs()[4];
							String afWell = (String)getArgs()[0];
							int afField = (Integer)getArgs()[1];
							int afZ = (Integer)getArgs()[2];
							int afT = (Integer)getArgs()[3];
							m_DrModel.setDRIWFZTIndices(afImageStack, afWell, afField, afZ, afT);
							EventNotifier.notifyOthDataReviewRequestListeners(
									OthDataReviewRequestEvent.SYNC_INIT, null, m_DrModel);
			            }
					});
				} catch (Exception e) {
					e.printStackTrace();
					Debug.warn(this, "Can't reset viewer state ", e);
				}
			} finally {
				// update the cursor
				BoxerAppWindow.getSharedInstance().resetCurrentCursor();
	
				// Runs on every exit from run(), including the early return after a movie-mode
				// failure, so the button and the cursor are always restored.
				m_SaveButton.setEnabled(true);
			}
		}

		/**
		 * Update W/F and image canvas.
		 * 
		 * @param wellId
		 * @param fieldIndex
		 */
		protected void _updateWF(String wellId, int fieldIndex) {
			Debug.debug("_updateWF: START");
			Runnable r = new RunnableWithArgs(wellId, fieldIndex) {
				@Override
				public void run() {
					String wellId = (String)getArgs()[0];
					int fieldIndex = (Integer)getArgs()[1];
					Debug.debug("Set well/field: W=" + wellId + "; F="
							+ fieldIndex);
					m_DrModel.setDRWellId(wellId);
					m_DrModel.setDRFieldIndex(fieldIndex);
				}
			};

			// The model change must finish before the frame is captured. On the event thread it
			// runs inline; elsewhere invokeAndWait blocks this thread until the event thread has
			// applied it.
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				try {
					SwingUtilities.invokeAndWait(r);
	
					// Nothing runs between lock and unlock, so the movie lock is never held across
					// the next frame step; the pair only passes through it once the model change
					// has been handed over.
					ConcurrencyManager.s_MovieLock
							.lock(getClass().getSimpleName() + "._updateT");
	
					ConcurrencyManager.s_MovieLock
							.unlock(getClass().getSimpleName() + "._updateT");
	
				} catch (Exception e) {
					Debug.warn("Failed to update T in movie");
				}
			}
		}

		/**
		 * Update image canvas.
		 * 
		 * @param t
		 */
		protected void _updateT(int t) {
			Debug.debug("_updateT: START");
			Runnable r = new RunnableWithArgs(t) {
				@Override
				public void run() {
					Debug.debug("Set time index: T="+getArgs()[0]);
					m_DrModel.setDRTimeIndex((Integer)getArgs()[0]);
				}
			};

			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				try {
					SwingUtilities.invokeAndWait(r);

					ConcurrencyManager.s_MovieLock
							.lock(getClass().getSimpleName() + "._updateT");

					ConcurrencyManager.s_MovieLock
							.unlock(getClass().getSimpleName() + "._updateT");

				} catch (Exception e) {
					Debug.warn("Failed to update T in movie");
				}
			}
		}

		/**
		 * Update image canvas
		 * 
		 * @param z
		 */
		protected void _updateZ(int z) {
			Runnable r = new RunnableWithArgs(z) {
				@Override
				public void run() {
					Debug.debug("Set Z index: Z="+getArgs()[0]);
					m_DrModel.setDRZIndex((Integer)getArgs()[0]);
				}
			};

			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				try {
					SwingUtilities.invokeAndWait(r);

					ConcurrencyManager.s_MovieLock
							.lock(getClass().getSimpleName() + "._updateZ");

					ConcurrencyManager.s_MovieLock
							.unlock(getClass().getSimpleName() + "._updateZ");

				} catch (Exception e) {
					Debug.warn("Failed to update Z in movie.");
				}
			}
		}

		/**
		 * Capture canvas image.
		 * 
		 * @return Buffered image
		 * @throws Exception
		 */
		protected java.awt.image.BufferedImage _getPanelBufferredImage()
				throws Exception {
			Runnable runBody = new Runnable() {
				@Override
				public void run() {
					Debug.debug("_getPanelBufferedImage - GET IMAGE START");
					// we'll be expecting a buffered image from the
					// viewer panel here
					BufferedImage bi = m_ViewerImagePanel
							.getCopyOfCanvasImage();

					ImageCanvas ic = m_ViewerImagePanel
							.getImageCanvas();
					// The JAI crop needs a PlanarImage, so the canvas copy is wrapped before
					// cropping.
					PlanarImage pi = PlanarImage.wrapRenderedImage(bi);

					int desiredWidth = ic.getViewWidth();
					int desiredHeight = ic.getViewHeight();
					int bufferedWidth = pi.getWidth();
					int bufferedHeight = pi.getHeight();

					desiredWidth = Math.min(desiredWidth, bufferedWidth);
					desiredHeight = Math.min(desiredHeight, bufferedHeight);

					// crop to the image pixel bounds shown on the canvas
					Rectangle cropBounds = ic.getImagePixelBounds();

					int cropStartX = cropBounds.x;
					int cropStartY = cropBounds.y;
					// Clamps are applied in order. First the width is capped by the view and by
					// the buffer. Then, if the crop bounds run past the buffer, the width is
					// recomputed from the buffer edge alone. Example: buffer 512 wide, x = 100,
					// bounds width 450; 550 exceeds 512, so the width becomes 512 - 100 - 1 = 411.
					int cropWidth = Math.min(cropBounds.width, desiredWidth);
					int cropHeight = Math.min(cropBounds.height, desiredHeight);

					// make sure we don't exceed image extent
					if (cropStartX + cropBounds.width > bufferedWidth) {
						cropBounds.width = bufferedWidth - cropStartX - 1;
						cropWidth = cropBounds.width;
					}

					if (cropStartY + cropBounds.height > bufferedHeight) {
						cropBounds.height = bufferedHeight - cropStartY - 1;
						cropHeight = cropBounds.height;
					}
					
					float x = (float) cropStartX;
					float y = (float) cropStartY;
					float w = (float) cropWidth;
					float h = (float) cropHeight;
					

					ParameterBlock params = new ParameterBlock();
					params.addSource(pi);
					params.add(x); // X offset
					params.add(y); // Y offset
					params.add(w); // Width
					params.add(h); // Height
					pi = JAI.create("crop", params);
	
				    // When the crop gives nothing, m_BufferedImage stays null from the reset
				    // before the capture.
				    if (pi != null) {
						m_BufferedImage = pi.getAsBufferedImage();
				    }
					
					Debug.debug("_getPanelBufferedImage - GET IMAGE END");
				}
			};

			{
				// Cleared before each capture so a capture that yields no crop returns null
				// instead of the previous frame; a null first frame makes the loop skip that well.
				m_BufferedImage = null;
				if (!SwingUtilities.isEventDispatchThread()) {
					SwingUtilities.invokeAndWait(runBody);
				} else {
					runBody.run();
				}
			}
			return m_BufferedImage;
		}
	}
}
