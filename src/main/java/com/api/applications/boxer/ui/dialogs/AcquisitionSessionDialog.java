/*
 * A modal dialog that gathers the settings for running an acquisition scan: the base image folder,
 * the folder-naming options, the review-mode display choice and any performance options, and shows
 * a note when the field layout may not suit Investigator. Each time it is shown, setVisible(true)
 * rebuilds the performance panel and the warning from the current protocol, then packs the dialog.
 * Run hands control to RunScanAction with a button that reports these settings through
 * IRunScanSource. Cancel and window closing clear the ScanManager's scan-in-process flag. Changes
 * to the destination-folder preference and cursor requests from the main frame arrive through the
 * two listener interfaces.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.BoxerPreferences;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Exclude;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.events.OthMainFrameRequestListener;
import com.api.applications.boxer.ui.actions.RunScanAction;
import com.api.applications.boxer.ui.components.userdefined.IRunScanSource;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.DataNamingFolderPanel;
import com.api.applications.boxer.ui.panels.ReviewModeDisplayBehaviorPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.FieldSetupModel;
import com.api.framework.util.Platform;
import com.api.framework.util.RunnableWithArgs;
import com.api.icsconnector.managers.ScanManager;
import com.api.iwl.util.GuiUtil;
import com.api.ui.UIUtility;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Iterator;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;

public class AcquisitionSessionDialog extends JDialog implements PreferenceChangeListener, OthMainFrameRequestListener
{
	final BoxerAppWindow m_MainFrame;
	/**
	 * Created lazily by getSharedInstance; the constructor is public, so other instances can still
	 * be built directly.
	 */
	private static AcquisitionSessionDialog s_Instance = null;
	private final ScanManager m_ScanManager;
	private PreferenceConfigInfo m_PreferenceConfigInfo = null;
	/**
	 * Used only for the first centering; pack() in setVisible later resizes the dialog to its
	 * preferred size.
	 */
	private final int m_DialogWidth = 470;
	private final int m_DialogHeight = 565;
	private final JEditorPane m_HtmlPane;
	final JTextField m_DataFolderTextField;
	private final JButton m_DataFolderBrowseButton;
	private JFileChooser m_DateFolderFileChooser = null;
	private final JLabel m_InvestigatorWarningLabel;
	public final JButton m_RunButton;
	private final JButton m_CancelButton;
	private PerformanceRecommendationPanel m_PerformancePanel;
	private DataNamingFolderPanel m_DataFolderNamingPanel;

	ReviewModeDisplayBehaviorPanel m_ReviewModeDisplayBehaviorPanel;

	/**
	 * The parent argument matters only on the first call; later calls return the existing dialog
	 * whatever parent they pass.
	 */
	public static synchronized AcquisitionSessionDialog getSharedInstance(BoxerAppWindow parent)
	{
		if (s_Instance == null)
			s_Instance = new AcquisitionSessionDialog(parent);

		return s_Instance;
	}

	public AcquisitionSessionDialog(BoxerAppWindow parent)
	{
		super(parent);

		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		m_MainFrame = parent;

		m_ScanManager = m_MainFrame.getScanManager();

		// Must be set before the base-folder text field is built, because that field's constructor
		// reads its initial text from it.
		m_PreferenceConfigInfo = BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo();

		setTitle("Acquisition Session");
		setModal(true);
		GuiUtil.centerWindow(this, m_DialogWidth, m_DialogHeight);
		setResizable(false);
		Container contentPane = getContentPane();
		JPanel mainPanel = new JPanel();
		mainPanel.setBorder(GuiUtil.etchedBorder);
		mainPanel.setLayout(new BorderLayout());
		contentPane.add(mainPanel, BorderLayout.CENTER);

		JPanel northPanel = new JPanel();
		northPanel.setLayout(new BorderLayout());

		mainPanel.add(northPanel, BorderLayout.NORTH);

		m_HtmlPane = new JEditorPane();
		m_HtmlPane.setEditable(false);
		m_HtmlPane.setContentType("text/html");

		m_HtmlPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(),
		  BorderFactory.createEmptyBorder(5, 5, 5, 2)));

		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());

		mainPanel.add(centerPanel, BorderLayout.CENTER);

		JPanel dataImageFolderPanel = new JPanel();
		dataImageFolderPanel.setLayout(new GridBagLayout());
		dataImageFolderPanel.setBorder(
		  BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Base Image Folder"),
			BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		dataImageFolderPanel.setLayout(new GridBagLayout());
		centerPanel.add(dataImageFolderPanel, BorderLayout.NORTH);

		int baseFolderY = 0;
		// The panel is created before the text field because it is passed in as the field's
		// DocumentListener, so every edit to the folder text notifies it.
		m_ReviewModeDisplayBehaviorPanel = new _ReviewModeDisplayBehaviorPanel();
		m_DataFolderTextField = new _BaseFolderTextField(m_ReviewModeDisplayBehaviorPanel);
		m_DataFolderBrowseButton = new JButton("Browse...");

		m_DataFolderBrowseButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				BoxerPreferences prefs = BoxerConfigEngine.getSharedInstance().getBoxerPreferences();
				String currentFolderString = prefs.getBaseImageFolderPath();

				// The chooser is built once and reused; it starts in the IMGSTACK folder under the
				// application directory.
				if (m_DateFolderFileChooser == null)
				{
					m_DateFolderFileChooser = new BugFixFileChooser("Choose Base Image Folder");
					m_DateFolderFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					final File imgStack = new File(Platform.getApplicationDir() + File.separator + "IMGSTACK");
					m_DateFolderFileChooser.setCurrentDirectory(imgStack);
				}

				// A stored base folder overrides the start folder, but only when it is not blank
				// and still exists on disk.
				if (currentFolderString != null && !currentFolderString.trim().equals(""))
				{
					final File currentFolder = new File(currentFolderString);
					if (currentFolder.exists())
					{
						m_DateFolderFileChooser.setCurrentDirectory(currentFolder);
					}
				}
				int result = m_DateFolderFileChooser.showOpenDialog(m_MainFrame);
				// An approved choice goes both to the text field, which also notifies the
				// review-mode panel, and to the stored base image folder preference.
				if (result == JFileChooser.APPROVE_OPTION)
				{
					File selectedFolder = m_DateFolderFileChooser.getSelectedFile();
					String selectedFolderPath = selectedFolder.getAbsolutePath();
					m_DataFolderTextField.setText(selectedFolderPath);
					prefs.setBaseImageFolderPath(selectedFolderPath);
				}
			}
		});

		JLabel baseFolderLabel = new JLabel("Base Folder: ", SwingConstants.RIGHT);
		// @formatter:off
		baseFolderLabel.setToolTipText("<html>The destination folder for the scan results.<br>Subfolders will be created according to the protocol settings and folding naming option.<br>The default base folder can be modified by selecting \"Preferences\" from the menu.</html>");
		dataImageFolderPanel.add(baseFolderLabel, new GridBagConstraints(0, baseFolderY, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		dataImageFolderPanel.add(m_DataFolderTextField, new GridBagConstraints(1, baseFolderY, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		dataImageFolderPanel.add(m_DataFolderBrowseButton, new GridBagConstraints(2, baseFolderY, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		// @formatter:on

		baseFolderY++;

		dataImageFolderPanel.add(m_ReviewModeDisplayBehaviorPanel, new GridBagConstraints(0, baseFolderY, 3, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 15, 1, 1), 0, 0));

		m_DataFolderNamingPanel = new DataNamingFolderPanel(true);
		centerPanel.add(m_DataFolderNamingPanel, BorderLayout.CENTER);

		m_PerformancePanel = new PerformanceRecommendationPanel();

		m_InvestigatorWarningLabel = new JLabel();
		m_InvestigatorWarningLabel.setVisible(false);
		m_InvestigatorWarningLabel.setText("");

		JPanel southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		southPanel.add(m_PerformancePanel, BorderLayout.CENTER);
		southPanel.add(m_InvestigatorWarningLabel, BorderLayout.SOUTH);
		centerPanel.add(southPanel, BorderLayout.SOUTH);

		JPanel buttonBarPanel = new JPanel();
		buttonBarPanel.setLayout(new BorderLayout());
		mainPanel.add(buttonBarPanel, BorderLayout.SOUTH);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		m_RunButton = new RunScanButton("Run");
		m_RunButton.setToolTipText("Run the current acquisition protocol using the run-time settings above.");

		m_RunButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// Performance options are applied only when setVisible found some for the current
				// protocol.
				if (m_PerformancePanel.isVisible())
					m_PerformancePanel.applyPerformanceOptions();

				// The checkbox state is saved as the preference before the scan starts; the event
				// is passed on unchanged, so its source is the RunScanButton with its
				// IRunScanSource getters.
				m_ReviewModeDisplayBehaviorPanel.setAutoDisplayPreference(m_ReviewModeDisplayBehaviorPanel.isAutoDisplayChecked());
				(new RunScanAction()).actionPerformed(event);
			}
		});

		m_CancelButton = new JButton("Cancel");
		m_CancelButton.setToolTipText("Return to interactive mode. Do not start a scan.");

		m_CancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// Puts the current protocol back into preview, clears the scan-in-process flag,
				// hides the dialog and returns the main frame to assay development mode.
				final BoxerAppWindow mainWindow = BoxerAppWindow.getSharedInstance();
				AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
				mainWindow.setPreviewProtocol(protocol);
				m_ScanManager.setScanInProcess(false);
				AcquisitionSessionDialog.this.setVisible(false);
				m_MainFrame.displayAssayDevelopmentModeUI();
			}
		});

		buttonPanel.add(m_RunButton);
		buttonPanel.add(m_CancelButton);
		buttonBarPanel.add(buttonPanel, BorderLayout.EAST);

		// The dialog listens to the "incell" user preferences node and to main-frame request
		// events; see preferenceChange and evtOthMainFrameRequest.
		BoxerPreferences.getSharedInstance().getApplicationPreferences().getUserPreferences("incell").addPreferenceChangeListener(this);
		EventNotifier.addOthMainFrameRequestEventListener(this);
	}

	@Override
	protected void processWindowEvent(WindowEvent e)
	{
		// Closing from the window frame clears the scan-in-process flag, as Cancel does, and then
		// lets JDialog apply HIDE_ON_CLOSE.
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
		{
			m_ScanManager.setScanInProcess(false);
			super.processWindowEvent(e);
		}
	}

	@Override
	public void preferenceChange(PreferenceChangeEvent evt)
	{
		// Only the image-stack destination key matters here; the text field is refilled from the
		// config info rather than from the event value.
		if (evt.getKey().equals("_UserImageStackDestinationDir"))
		{
			m_DataFolderTextField.setText(m_PreferenceConfigInfo.getUserImageStackDestinationDir());
		}
	}

	@Override
	public void evtOthMainFrameRequest(OthMainFrameRequestEvent evt)
	{

		if (evt.getId() == OthMainFrameRequestEvent.CURSOR_REQUEST)
		{
			Cursor cursor = (Cursor)evt.getValue0();
			// A request with no cursor resets the dialog to the default arrow.
			if (cursor == null)
			{
				cursor = new Cursor(Cursor.DEFAULT_CURSOR);
			}

			_setCursor(cursor);
		}
	}

	public void setAnnotation(String annotation)
	{
		m_DataFolderNamingPanel.setAnnotation(annotation);
	}

	public void clearAnnotation()
	{
		m_DataFolderNamingPanel.clearAnnotation();
	}

	public void setReviewScanProtocol(boolean reviewScanProtocol)
	{
		m_DataFolderNamingPanel.setReviewScanProtocol(reviewScanProtocol);
	}

	public JButton getRunButton()
	{
		return m_RunButton;
	}

	public void setEnableRunButton(boolean enable)
	{
		m_RunButton.setEnabled(enable);
	}

	public void setVisible(boolean isVisible)
	{
		// Because the dialog is modal, super.setVisible(true) blocks until it is hidden, so every
		// refresh must come before that call.
		if (isVisible)
		{
			AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();

			// configure reports whether the protocol has any performance options; the panel is
			// hidden when it has none.
			boolean hasPerformanceOptions = m_PerformancePanel.configure(protocol);
			m_PerformancePanel.setVisible(hasPerformanceOptions);

			String investigatorWarning = _getInvestigatorWarning(ProtocolConfig.getCurrentProtocol());
			m_InvestigatorWarningLabel.setText(investigatorWarning);
			// An empty warning hides the label, so no blank line takes up space.
			m_InvestigatorWarningLabel.setVisible(investigatorWarning.length() > 0);

			// pack() runs after the visibility changes so the size fits only the parts that are
			// shown.
			pack();
			m_DataFolderNamingPanel.giveAnnotationFocus();
			m_ReviewModeDisplayBehaviorPanel.init();
		}
		super.setVisible(isVisible);
	}

	public BoxerAppWindow getBoxerAppWindow()
	{
		return m_MainFrame;
	}

	/**
	 * Supplies the run settings read from this dialog's panels; the base folder and fixed-up
	 * review folder are always null, and the data folder is the trimmed text field value.
	 */
	private class RunScanButton extends JButton implements IRunScanSource
	{
		public RunScanButton(String label)
		{
			super(label);
		}

		public String getOrigination()
		{
			return "APPLICATION";
		}

		public ScanSource getScanSource()
		{
			return IRunScanSource.ScanSource.USER;
		}

		public String getAnnotation()
		{
			return m_DataFolderNamingPanel.getAnnotation();
		}

		public String getFolderStyle()
		{
			return m_DataFolderNamingPanel.getFolderStyle();
		}

		public String getDataFolder()
		{
			return m_DataFolderTextField.getText().trim();
		}

		public String getBaseFolder()
		{
			return null;
		}

		public String getReviewScanFolder()
		{
			return m_DataFolderNamingPanel.getReviewScanFolder();
		}

		public String getFixedUpReviewScanFolder()
		{
			return null;
		}

		public boolean isPrependAnnotation()
		{
			// The prepend flag is the naming panel's plate-ID option.
			return m_DataFolderNamingPanel.isPrependPlateID();
		}

		public boolean shouldDisplayReviewMode()
		{
			return m_ReviewModeDisplayBehaviorPanel.isAutoDisplayMode();
		}
	}

	/**
	 * The three checks run in order and the first match wins: Point List layout, then Custom
	 * layout, then the exclusions. An exclusion counts only when it fixes some but not all fields;
	 * with 9 fields, 3 immutable fields give the Excluded-fields note, while 0 or 9 give none. The
	 * result is empty when nothing matches. The field layout comes from the shared
	 * FieldSetupModel; the protocol is used only for its exclusions.
	 */
	private String _getInvestigatorWarning(AcquisitionProtocol protocol)
	{
		String investigatorWarning = "";
		FieldSetupModel fieldSetupModel = FieldSetupModel.getInstance();
		if (fieldSetupModel.getType() == FieldSetupModel.FieldSpacingType.POINTLIST)
		{
			investigatorWarning = "<HTML><I>Note: Results may be incompatible with Investigator due to Point List field layout.";
		}
		else if (fieldSetupModel.getType() == FieldSetupModel.FieldSpacingType.CUSTOM)
		{
			investigatorWarning = "<HTML><I>Note: Results may be incompatible with Investigator due to Custom field layout.";
		}
		else if (protocol.getPlateMap().getAcquisitionMap().getExcludes() != null)
		{
			Iterator itr = protocol.getPlateMap().getAcquisitionMap().getExcludes().iterator();
			while (itr.hasNext())
			{
				Exclude exclude = (Exclude)itr.next();
				if (exclude.getImmutableFields() != null && exclude.getImmutableFields().size() > 0 && exclude.getImmutableFields().size() < fieldSetupModel.getCurrentNumFields())
				{
					investigatorWarning = "<HTML><I>Note: Results may be incompatible with Investigator due to Excluded fields.";
					break;
				}
			}
		}
		return investigatorWarning;
	}

	/**
	 * Sets the cursor straight away on the event dispatch thread; from any other thread the change
	 * is queued with invokeLater so Swing is touched only on that thread.
	 */
	private void _setCursor(final Cursor cursor)
	{
		Runnable r = new RunnableWithArgs(cursor)
		{
			@Override
			public void run()
			{
				AcquisitionSessionDialog.this.setCursor((Cursor)getArgs()[0]);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
		{
			r.run();
		}
		else
		{
			SwingUtilities.invokeLater(r);
		}
	}

	private class _ReviewModeDisplayBehaviorPanel extends ReviewModeDisplayBehaviorPanel
	{
		@Override
		protected int _getUIState()
		{
			int state = 0;

			AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();

			// A missing protocol counts as not using deconvolution.
			boolean usesDeconvolution = (protocol != null) ? protocol.usesDeconvolution() : false;
			if (!usesDeconvolution && !this._isCachingFiles())
			{
				state |= 2;
			}

			String destinationFolder = this._getDestinationFolder();
			if (m_NDM.isNetworkDrive(destinationFolder))
			{
				state |= 1;
			}

			return state | 4;
		}

		@Override
		protected String _getDestinationFolder()
		{
			// The untrimmed text is used here, unlike RunScanButton.getDataFolder.
			return m_DataFolderTextField.getText();
		}

		@Override
		public boolean getAutoDisplayPreference()
		{
			// Reads and writes the auto-display flag stored in m_Preferences; the Run button
			// writes the checkbox state through setAutoDisplayPreference.
			return m_Preferences.getAutoDisplayReviewMode();
		}

		@Override
		public void setAutoDisplayPreference(boolean autoDisplay)
		{
			m_Preferences.setAutoDisplayReviewMode(autoDisplay);
		}
	}

	private class _BaseFolderTextField extends JTextField
	{
		public _BaseFolderTextField(DocumentListener dc)
		{
			// Starts with the configured destination folder. The width is fixed at 260 and the
			// height is the default widget height plus 3, so the grid layout cannot stretch or
			// shrink it.
			super(m_PreferenceConfigInfo.getUserImageStackDestinationDir());
			Dimension dim = new Dimension(260, UIUtility.getDefaultWidgetHeight());
			dim.height += 3;
			setMaximumSize(dim);
			setMinimumSize(dim);
			setPreferredSize(dim);

			this.getDocument().addDocumentListener(dc);
		}
	}
}
