/*
 * Runs the protocol editor wizard card that edits the analysis and review scan settings of the
 * current acquisition protocol. updateGuiInfoFromProtocol loads the protocol's ReviewScanProtocol
 * into the check boxes, the path field and the shared AnalysisModel. retrieveProtocolInfoFromGui
 * writes them back, creating the ReviewScanProtocol if it is absent. actionPerformed keeps the
 * check boxes consistent, refuses analysis and review scan for deconvolution channels, browses for
 * or creates a review scan protocol file, and opens the chain viewer. The m_IsUILocked flag forces
 * controls disabled in _setEnabled and _setChildrenEnabled, and acquisition events feed Setup
 * images to the analysis model when preview analysis is on.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.analysis.AnalysisModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.ReviewScanProtocol;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.events.ImgAcquisitionListener;
import com.api.applications.boxer.managers.ReviewScanManager;
import com.api.applications.boxer.ui.actions.BoxerActions;
import com.api.applications.boxer.ui.actions.SaveProtocolFileAction;
import com.api.applications.boxer.ui.components.userdefined.ActionButton;
import com.api.applications.boxer.ui.dialogs.ReviewScanProtocolChainViewerDialog;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.applications.boxer.ui.panels.AnalysisPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.FieldSetupModel;
import com.api.applications.boxer.utils.ToolTipHelper;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.data.ScanSetupInfo;
import com.api.icsconnector.managers.ScanManager;
import com.api.image.formats.ScannerImage;
import com.api.scripting.IJyAnalysis;
import com.api.ui.UIUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class ReviewScanProtocolCardPanel extends ProtocolEditorWizardCard implements ActionListener, ImgAcquisitionListener
{
	private JCheckBox				m_UseReviewScanProtocol;
	private JTextField				m_ReviewScanProtocolField;
	private ActionButton			m_ReviewScanProtocolButton;
	private ActionButton			m_CreateReviewScanProtocolButton;

	private AnalysisPanel			m_AnalysisPanel;
	private JPanel					m_ReviewScanSelectionPanel;
	private JCheckBox				m_UseReviewScanAnalysis;
	private JLabel					m_ReviewScanLabel;
	private ActionButton			m_ReviewScanViewChainButton;
	/**
	 * Taken from the ReviewScanManager singleton, so the analyses edited here are the ones that
	 * manager holds; copyToProtocol and resetData move them between the model and a protocol.
	 */
	private AnalysisModel			m_AnalysisPanelModel;

	/**
	 * Set by lockUI and cleared by unlockUI; while true, every enable decision made through
	 * _setEnabled or _setChildrenEnabled comes out false.
	 */
	private boolean					m_IsUILocked					= false;
	private JCheckBox				m_UsePreviewAnalysis;
	private JCheckBox				m_UseScanAnalysis;

	/**
	 * Shared base text for the path label and path field tooltips; _ProtocolMouseAdapter appends
	 * the resolved path to it on each mouse event.
	 */
	static private final String		s_Base							= ToolTipHelper
		.autoBreakText( "<HTML>The name of the review scan protocol that will be used after the current "
			+ "protocol is finished.<BR><BR><I>Hint:</I> You may specify an absolute or relative path to the review scan "
			+ "protocol. Relative paths will first be resolved relative to this protocol location. If not found, "
			+ "the path will be resolved relative to the standard protocol directory.", 100 );

	/**
	 * Builds a grid with preview analysis and Smart Scan in column 0 and the review scan toggle,
	 * path row with browse and create buttons, and analysis-selection row to their right, followed
	 * by the analysis panel below.
	 */
	public ReviewScanProtocolCardPanel( final BoxerAppWindow mainFrame, final IProtocolEditorWizardUI mediator, final String name )
	{
		super( mainFrame, mediator, name );

		m_Description = "Specify an analysis and parameters used to set-up and run a review scan protocol.";
		updateTitleAndDescription();

		JPanel topPanel = new JPanel();
		topPanel.setLayout( new BorderLayout() );
		topPanel.setBorder( new EmptyBorder( 10, 0, 0, 0 ) );

		add( topPanel, BorderLayout.CENTER );

		m_UsePreviewAnalysis = new JCheckBox( "Analyze Setup Images" );
		m_UsePreviewAnalysis
			.setToolTipText( "Analyze images as they are acquired during Setup mode. Present results in the Setup viewer, if appropriate." );
		m_UsePreviewAnalysis.setAlignmentY( JCheckBox.BOTTOM_ALIGNMENT );
		m_UsePreviewAnalysis.addActionListener( this );

		m_UseScanAnalysis = new JCheckBox( "Smart Scan" );
		m_UseScanAnalysis.setAlignmentY( JCheckBox.BOTTOM_ALIGNMENT );
		m_UseScanAnalysis.addActionListener( this );
		m_UseScanAnalysis
			.setToolTipText( "Use an analysis procedure to process images while running an acquisition protocol. Use the results to determine which wells or locations to scan next." );

		m_ReviewScanSelectionPanel = new JPanel();
		m_ReviewScanSelectionPanel.setBorder( new TitledBorder( "" ) );
		m_ReviewScanSelectionPanel
			.setToolTipText( "Setup the review scan protocol and analysis. The protocol below will be run after the "
				+ "current protocol has finished scanning. Analysis is optional." );
		m_ReviewScanSelectionPanel.setLayout( new GridBagLayout() );

		m_UseReviewScanProtocol = new JCheckBox( "Use a review scan protocol" );
		m_UseReviewScanProtocol.addActionListener( this );
		m_UseReviewScanProtocol.setToolTipText( "Enable the use of a review scan protocol. "
			+ "The review scan protocol will be run after the current protocol." );

		m_UseReviewScanAnalysis = new JCheckBox( "Select wells/points using active analysis" );
		m_UseReviewScanAnalysis.addActionListener( this );
		m_UseReviewScanAnalysis
			.setToolTipText( "Use the selected analysis procedure to determine which wells/points to include within "
				+ "the subsequent review scan. Some procedures are designed to find wells, others are designed to find "
				+ "points." );

		m_ReviewScanLabel = new _ProtocolLabel( "Review Scan Protocol:" );
		m_ReviewScanProtocolField = new _ProtocolTextField();

		m_ReviewScanProtocolButton = new ActionButton( ". . ." );
		m_ReviewScanProtocolButton.setToolTipText( "Browse for a review scan protocol." );
		m_ReviewScanProtocolButton.setPreferredSize( new Dimension( 24, UIUtility.getDefaultWidgetHeight() ) );
		m_ReviewScanProtocolButton.addActionListener( this );

		ImageIcon icon = SimpleImageIcon.loadImageIcon( "/images/copy20.gif" );
		m_CreateReviewScanProtocolButton = new ActionButton( icon );
		m_CreateReviewScanProtocolButton.setToolTipText( "<HTML>Create a review scan protocol based on the current protocol.<BR>"
			+ "The protocol will be the same as the current protocol, except:<BR>" + "<UL>"
			+ "<LI>The Review Scan will be turned off" + "<LI>The field type will be changed to Point List if there is an "
			+ "active analysis that requires it." );
		m_CreateReviewScanProtocolButton.setPreferredSize( new Dimension( 24, UIUtility.getDefaultWidgetHeight() ) );
		m_CreateReviewScanProtocolButton.addActionListener( this );

		m_ReviewScanLabel.setHorizontalAlignment( SwingConstants.RIGHT );

		m_ReviewScanViewChainButton = new ActionButton( "View Protocol Chain" );
		m_ReviewScanViewChainButton.addActionListener( this );
		m_ReviewScanViewChainButton
			.setToolTipText( "Display the review scan protocol chain. Useful in cases where multiple review scans are linked together." );

		// One constraints object is reused for every add, so each later add must reset any field
		// an earlier one changed (gridwidth, fill, insets, anchor), or the old value carries over.
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets( 2, 4, 2, 4 );
		c.fill = GridBagConstraints.HORIZONTAL;

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		m_ReviewScanSelectionPanel.add( m_UsePreviewAnalysis, c );

		c.gridx = 1;
		c.gridy = 0;
		// A width of 2 lets the toggle span the label and path field columns of the row below.
		c.gridwidth = 2;
		m_ReviewScanSelectionPanel.add( m_UseReviewScanProtocol, c );

		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1.0;
		c.gridwidth = 1;
		m_ReviewScanSelectionPanel.add( m_UseScanAnalysis, c );

		c.gridx = 1;
		c.gridy = 1;
		m_ReviewScanSelectionPanel.add( m_ReviewScanLabel, c );

		c.gridx = 2;
		c.gridy = 1;
		// A weight of 8 gives the path field most of the spare width, while the 0.01 weights keep
		// the two buttons near their preferred size.
		c.weightx = 8.0;
		m_ReviewScanSelectionPanel.add( m_ReviewScanProtocolField, c );

		c.gridx = 3;
		c.gridy = 1;
		c.weightx = 0.01;
		c.fill = GridBagConstraints.BOTH;
		m_ReviewScanSelectionPanel.add( m_ReviewScanProtocolButton, c );

		c.gridx = 4;
		c.gridy = 1;
		c.weightx = 0.01;
		c.fill = GridBagConstraints.BOTH;
		m_ReviewScanSelectionPanel.add( m_CreateReviewScanProtocolButton, c );

		c.gridx = 1;
		c.gridy = 2;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		// The 40-pixel left inset indents the analysis-selection box under the review scan toggle.
		c.insets = new Insets( 2, 40, 2, 4 );
		c.gridwidth = 2;
		m_ReviewScanSelectionPanel.add( m_UseReviewScanAnalysis, c );

		c.gridx = 2;
		c.gridy = 2;
		c.gridwidth = 2;
		// NONE fill with EAST anchor keeps the chain button at its preferred size at the right of
		// columns 2 and 3 instead of stretching over the check box.
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets( 2, 4, 2, 4 );
		c.gridwidth = 2;
		m_ReviewScanSelectionPanel.add( m_ReviewScanViewChainButton, c );

		topPanel.add( m_ReviewScanSelectionPanel, BorderLayout.NORTH );

		// the chain button shares a cell with the analysis check box; keep it on top.
		m_ReviewScanSelectionPanel.setComponentZOrder( m_ReviewScanViewChainButton, 0 );

		// Takes the manager's model rather than creating one.
		m_AnalysisPanelModel = ReviewScanManager.getInstance().getAnalysisModel();

		m_AnalysisPanel = new AnalysisPanel( IJyAnalysis.Mode.UI_FOR_REVIEW_SCAN_PAGE, m_AnalysisPanelModel, null );

		topPanel.add( m_AnalysisPanel, BorderLayout.CENTER );

		// Until a protocol is loaded, the path row, analysis-selection box, chain button and
		// analysis panel start disabled; since the card is not locked yet, preview and Smart Scan
		// stay enabled.
		_setEnabled( false, false );

		EventNotifier.addImgAcquisitionEventListener( this );
	}

	/**
	 * Does nothing when there is no current protocol. The lock is reapplied because _setEnabled
	 * sets the chain button and never touches the review scan toggle. Both steps post to the event
	 * thread in call order when called off it, so the lock lands after the load.
	 */
	public void updateGuiInfoFromProtocol()
	{
		final AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		if ( protocol != null )
		{
			_validationStep( protocol );
			if ( m_IsUILocked )
				lockUI();
		}
	}

	/**
	 * Touches Swing components, so the work runs on the event dispatch thread: immediately when
	 * already on it, otherwise queued.
	 */
	private void _validationStep( final AcquisitionProtocol protocol )
	{
		// Keeps the protocol passed in, so a queued run uses that protocol even if the current one
		// changes before it executes.
		final class Runner implements Runnable
		{
			private AcquisitionProtocol m_Protocol = null;

			public Runner( AcquisitionProtocol protocol )
			{
				m_Protocol = protocol;
			}

			public void run()
			{
				final ReviewScanProtocol rsProto = m_Protocol.getReviewScanProtocol();
				if ( rsProto != null )
				{
					m_UsePreviewAnalysis.setSelected( rsProto.isUsePreviewAnalysis() );
					// Smart Scan is also shown checked when both review scan and analysis
					// selection are on, matching the rule in actionPerformed that analysis
					// selection turns Smart Scan on.
					m_UseScanAnalysis.setSelected( rsProto.isUseScanAnalysis()
						|| ( rsProto.isUseReviewScanAnalysis() && rsProto.isUseReviewScanProtocol() ) );

					m_UseReviewScanProtocol.setSelected( rsProto.isUseReviewScanProtocol() );
					m_UseReviewScanAnalysis.setSelected( rsProto.isUseReviewScanAnalysis() );

					// Called only after the four check boxes are set, because useAnalysis reads
					// their states.
					_setEnabled( rsProto.isUseReviewScanProtocol(), useAnalysis() );
					m_ReviewScanProtocolField.setText( rsProto.getNextProtocolFile( true ) );
					// DefaultCaret clamps the dot to the text length, so this moves the caret to
					// the end, which keeps the tail of a long path visible in the trailing-aligned
					// field.
					m_ReviewScanProtocolField.getCaret().setDot( 999 );
					// Replaces the shared model's analyses and active set with those stored in
					// this protocol.
					m_AnalysisPanelModel.resetData( rsProto.getAnalyses(), rsProto.getActiveAnalyses(), m_Protocol );
				}
				else
				{
					// Without a review scan protocol only this toggle is cleared; the other boxes,
					// the path text and the analysis model keep their earlier values.
					m_UseReviewScanProtocol.setSelected( false );
				}
			}
		};
		if ( SwingUtilities.isEventDispatchThread() )
			new Runner( protocol ).run();
		else
			SwingUtilities.invokeLater( new Runner( protocol ) );
	}

	public void retrieveProtocolInfoFromGui()
	{
		// The commit comes first so edits in the analysis panel reach the model before
		// _updateProtocol copies the model into the protocol.
		m_AnalysisPanel.commit();

		if ( ProtocolConfig.getCurrentProtocol() != null )
		{
			_updateProtocol();
		}
	}

	@Override
	public void setVisible( boolean visible )
	{
		// Shows or hides the analysis panel along with the card.
		m_AnalysisPanel.setVisible( visible );
		super.setVisible( visible );
	}

	public void lockUI()
	{
		// Pending analysis edits are committed before the panel is disabled.
		m_AnalysisPanel.commit();
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				m_UseReviewScanProtocol.setEnabled( false );
				// The flag is already true when this runs, so _setEnabled disables everything,
				// including the preview and Smart Scan boxes.
				_setEnabled( false, false );
				// Left enabled when a review scan is selected so the chain can still be viewed
				// while locked; its handler then skips writing the GUI back.
				m_ReviewScanViewChainButton.setEnabled( m_UseReviewScanProtocol.isSelected() );
			}
		};
		// Set before the runnable executes, whether now or later, so _setEnabled inside it sees
		// the lock.
		m_IsUILocked = true;
		if ( !SwingUtilities.isEventDispatchThread() )
			SwingUtilities.invokeLater( runnable );
		else
			runnable.run();
	}

	/**
	 * Clears the flag first so _setEnabled rebuilds enable states from the current check box
	 * selections.
	 */
	public void unlockUI()
	{
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				m_UsePreviewAnalysis.setEnabled( true );
				m_UseScanAnalysis.setEnabled( true );

				m_UseReviewScanProtocol.setEnabled( true );
				_setEnabled( m_UseReviewScanProtocol.isSelected(), useAnalysis() );
			}
		};
		m_IsUILocked = false;
		if ( !SwingUtilities.isEventDispatchThread() )
			SwingUtilities.invokeLater( runnable );
		else
			runnable.run();
	}

	/**
	 * Writes the card into the current protocol, attaching a new ReviewScanProtocol when there is
	 * none. Analyses are copied first, then the four flags and the path text, which is stored as
	 * typed and may be relative.
	 */
	private void _updateProtocol()
	{
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		if ( protocol != null )
		{
			ReviewScanProtocol rsProto = protocol.getReviewScanProtocol();
			if ( rsProto == null )
				rsProto = new ReviewScanProtocol( protocol );
			protocol.setReviewScanProtocol( rsProto );
			// With more than one active analysis, the copy keeps only the first as active, and the
			// user is told in the status bar and log.
			if ( m_AnalysisPanelModel.copyToProtocol( protocol ) == AnalysisModel.ProtocolCopyStatus.MULTIPLE_ACTIVE )
			{
				String message = "Multiple active analyses detected. Only the first will be marked active in the protocol.";
				Debug.info( message );
				BoxerAppWindow.getSharedInstance().displayStatus( message );
			}
			rsProto.setUsePreviewAnalysis( m_UsePreviewAnalysis.isSelected() );
			rsProto.setUseScanAnalysis( m_UseScanAnalysis.isSelected() );
			rsProto.setUseReviewScanProtocol( m_UseReviewScanProtocol.isSelected() );
			rsProto.setUseReviewScanAnalysis( m_UseReviewScanAnalysis.isSelected() );
			rsProto.setNextProtocolFile( m_ReviewScanProtocolField.getText() );
		}
	}

	/**
	 * Returns true as soon as any wavelength's image mode matches either the Advanced 2D or the 3D
	 * deconvolution type; with no protocol or no wavelength list it returns false.
	 */
	private boolean _usesDeconQueue()
	{
		boolean result = false;
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		if ( protocol != null )
		{
			List< Wavelength > wavelengths = protocol.getWavelengths();
			if ( wavelengths != null )
			{
				for ( Wavelength wavelength : wavelengths )
				{
					if ( ImageModeConfig.isMatchingAndValid( wavelength.getImageModeName(), ImageModeConfig.IMAGE_TYPE_ADV_2DD )
						|| ImageModeConfig.isMatchingAndValid( wavelength.getImageModeName(),
							ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION ) )
					{
						return true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Decides whether the analysis panel is usable. Example: analysis selection checked but review
	 * scan, Smart Scan and preview unchecked gives false, since analysis selection counts only
	 * while the review scan toggle is on.
	 */
	public boolean useAnalysis()
	{
		return ( m_UseReviewScanProtocol.isSelected() && m_UseReviewScanAnalysis.isSelected() ) || m_UseScanAnalysis.isSelected()
			|| m_UsePreviewAnalysis.isSelected();
	}

	/**
	 * Handles each control by comparing the event source; at most one branch runs per event.
	 */
	public void actionPerformed( ActionEvent event )
	{
		if ( event.getSource() == m_UseReviewScanProtocol )
		{
			// A selection the protocol's deconvolution channels do not allow is undone before the
			// enable states are recomputed, so the reverted state is what gets applied.
			if ( m_UseReviewScanProtocol.isSelected() && _usesDeconQueue() )
			{
				m_UseReviewScanProtocol.setSelected( false );
				m_MainFrame.displayStatus( "Review Scan Not Supported",
					"Review scan is not allowed with protocols that contain Advanced 2D or 3D Deconvolution channels" );
			}
			_setEnabled( m_UseReviewScanProtocol.isSelected(), useAnalysis() );
		}
		else if ( event.getSource() == m_UsePreviewAnalysis )
		{
			if ( m_UsePreviewAnalysis.isSelected() && _usesDeconQueue() )
			{
				m_UsePreviewAnalysis.setSelected( false );
				m_MainFrame.displayStatus( "Preview Analysis Not Supported",
					"Preview analysis is not allowed with protocols that contain Advanced 2D or 3D Deconvolution channels" );
			}
			_setChildrenEnabled( m_AnalysisPanel, useAnalysis() );
		}
		else if ( event.getSource() == m_UseScanAnalysis )
		{
			if ( m_UseScanAnalysis.isSelected() && _usesDeconQueue() )
			{
				m_UseScanAnalysis.setSelected( false );
				m_MainFrame.displayStatus( "Scan Analysis Not Supported",
					"Scan analysis is not allowed with protocols that contain Advanced 2D or 3D Deconvolution channels" );
			}
			// Unchecking Smart Scan also unchecks analysis selection, and checking analysis
			// selection checks Smart Scan, so analysis selection never stays on without Smart
			// Scan.
			if ( !m_UseScanAnalysis.isSelected() )
				m_UseReviewScanAnalysis.setSelected( false );
			_setChildrenEnabled( m_AnalysisPanel, useAnalysis() );
		}
		else if ( event.getSource() == m_UseReviewScanAnalysis )
		{
			if ( m_UseReviewScanAnalysis.isSelected() )
				m_UseScanAnalysis.setSelected( true );
			_setChildrenEnabled( m_AnalysisPanel, useAnalysis() );
		}
		else if ( event.getSource() == m_ReviewScanProtocolButton )
		{
			JFileChooser fileChooser = m_MainFrame.getReviewScanProtocolFileChooser();
			fileChooser.setDialogTitle( "Select Protocol" );
			// Cancelling leaves the path field unchanged; an approved choice is stored as an
			// absolute path.
			int result = fileChooser.showDialog( m_MainFrame, "Select Protocol" );
			if ( result == JFileChooser.APPROVE_OPTION )
			{
				File selectedFile = fileChooser.getSelectedFile();
				m_ReviewScanProtocolField.setText( selectedFile.getAbsolutePath() );
			}
		}
		else if ( event.getSource() == m_CreateReviewScanProtocolButton )
		{
			// Event notification stays off for the copy and save, and the finally block turns it
			// back on even if a step throws.
			EventNotifier.setNotifying( false );
			try
			{
				// Writes the on-screen state into the current protocol so the copy matches what
				// the card shows.
				retrieveProtocolInfoFromGui();
				AcquisitionProtocol srcProtocol = ProtocolConfig.getCurrentProtocol();
				AcquisitionProtocol rsProtocol = srcProtocol.copyObject();
				// For example, a protocol named Plate1 yields a copy named Plate1_rs.
				rsProtocol.setNameP( srcProtocol.getNameP() + "_rs" );
				// The copy gets a new ReviewScanProtocol in place of the copied review scan
				// settings.
				rsProtocol.setReviewScanProtocol( new ReviewScanProtocol( rsProtocol ) );
				// bit 1 of the validation result: the new protocol needs a point list field layout
				if ( ( srcProtocol.getReviewScanProtocol().validateNext( srcProtocol, rsProtocol, null ) & 1 ) != 0 )
				{
					// Sets up the copy's field layout, cleared and switched to a point list.
					final FieldSetupModel fieldSetupModel = new FieldSetupModel( rsProtocol );
					fieldSetupModel.clear();
					fieldSetupModel.setType( FieldSetupModel.FieldSpacingType.POINTLIST );
				}
				// The path field and recent-files menu are updated only when the save reports OK.
				SaveProtocolFileAction.Response response = BoxerActions.getSharedInstance( null ).getSaveProtocolFileAction()
					.saveProtocolToFile1( rsProtocol, true, false );
				if ( response == SaveProtocolFileAction.Response.OK )
				{
					try
					{
						// A protocol not saved yet has no file: the full path is stored.
						File srcFile = ( srcProtocol.getFileP() != null ) ? srcProtocol.getFileP().getCanonicalFile() : null;
						File rsFile = rsProtocol.getFileP().getCanonicalFile();
						String path = rsFile.getAbsolutePath();
						// When both files are in the same directory only the name is stored, for
						// example Plate1_rs instead of its full path; the tooltip describes how
						// relative names resolve against this protocol's location.
						if ( srcFile != null && srcFile.getParentFile().equals( rsFile.getParentFile() ) )
							path = rsFile.getName();

						m_ReviewScanProtocolField.setText( path );
						// The recent-files list always gets the absolute path, whatever the field
						// shows.
						m_MainFrame.getBoxerMenuBar().addAndUpdateMRU( rsFile.getAbsolutePath() );
					}
					catch ( IOException e )
					{
						// The new file is already saved at this point; only the path field and the
						// recent-files update are skipped.
						Debug.warn( "Error getting path to RS file" );
					}
				}
			}
			finally
			{
				EventNotifier.setNotifying( true );
			}

		}
		else if ( event.getSource() == m_ReviewScanViewChainButton )
		{
			// the chain starts from the protocol as the card shows it
			if ( !m_IsUILocked )
				retrieveProtocolInfoFromGui();
			ReviewScanProtocolChainViewerDialog.getSharedInstance( m_MainFrame ).setVisible( true );
		}
	}

	/**
	 * value governs the chain button and the review scan path row, and valueForAnalysis governs
	 * the analysis panel. The lock forces both false and disables the preview and Smart Scan
	 * boxes, but the chain button follows value even while locked.
	 */
	private void _setEnabled( final boolean value, final boolean valueForAnalysis )
	{
		m_ReviewScanViewChainButton.setEnabled( value );
		boolean v = value;
		boolean va = valueForAnalysis;
		if ( m_IsUILocked )
		{
			v = false;
			va = false;
			m_UsePreviewAnalysis.setEnabled( false );
			m_UseScanAnalysis.setEnabled( false );
		}
		else
		{
			m_UsePreviewAnalysis.setEnabled( true );
			m_UseScanAnalysis.setEnabled( true );
		}
		m_ReviewScanLabel.setEnabled( v );
		m_ReviewScanProtocolField.setEnabled( v );
		m_ReviewScanProtocolButton.setEnabled( v );
		m_CreateReviewScanProtocolButton.setEnabled( v );
		m_UseReviewScanAnalysis.setEnabled( v );
		_setChildrenEnabled( m_AnalysisPanel, va );
	}

	/**
	 * Recurses through every nested container, applying the lock override at each level so no
	 * child is enabled while locked.
	 */
	private void _setChildrenEnabled( Component c, boolean value )
	{
		if ( m_IsUILocked )
			value = false;
		c.setEnabled( value );
		if ( c instanceof Container )
		{
			Container cont = ( Container ) c;
			for ( int i = 0; i < cont.getComponentCount(); i++ )
				_setChildrenEnabled( cont.getComponent( i ), value );
		}
	}

	public void updateScanSetupInfoFromGUI( ScanSetupInfo info )
	{
		// Passes the model's active analyses into the scan setup info.
		info.setReviewScanActive( m_AnalysisPanelModel.getActiveAnalyses() );
	}

	/**
	 * Measures how long handling takes and logs it when above 2 ms; image work is posted to the
	 * event thread, so it is not counted.
	 */
	public void evtImgAcqusition( ImgAcquisitionEvent e )
	{
		long t = System.currentTimeMillis();
		// Only panel images whose scan type is neither 3 nor 2 reach the analysis.
		if ( e.getEventID() == ImgAcquisitionEvent.EID_PANEL_IMAGE_RECEIVED && e.getScanType() != 3
			&& e.getScanType() != 2 )
		{
			SwingUtilities.invokeLater( new Runnable()
			{
				public void run()
				{
					if ( m_UsePreviewAnalysis.isSelected() )
					{
						// The whole wizard is written into the protocol before the snapshot is
						// processed, so the analysis runs on the current settings.
						BoxerAppWindow.getProtocolEditorWizardUI().retrieveProtocolInfoFromGui();
						ScannerImage image = ScanManager.getSharedInstance().getScannerImage();
						m_AnalysisPanelModel.processSnapshot( image );
					}
					else
					{
						// With preview analysis off, old results are cleared instead of being left
						// on screen.
						m_AnalysisPanelModel.clearResults();
					}
				}
			} );
		}
		else if ( e.getEventID() == ImgAcquisitionEvent.EID_REVIEW_SCAN_START_FAILED )
		{
			// Clears the chain viewer selection when a review scan fails to start.
			BoxerAppWindow.getAnalysisUI().setChainViewerSelection( null );
		}
		t = System.currentTimeMillis() - t;
		if ( t > 2 )
			Debug.info( this, " event " + e.getEventID() + ", dt=" + t );
	}

	/**
	 * Rebuilds the tooltip on every enter and move so it follows the text currently in the path
	 * field.
	 */
	private class _ProtocolMouseAdapter extends MouseAdapter
	{
		private JComponent	m_Comp;

		public _ProtocolMouseAdapter( JComponent comp )
		{
			m_Comp = comp;
		}

		@Override
		public void mouseEntered( MouseEvent event )
		{
			m_Comp.setToolTipText( formatToolTip( m_Comp ) );
		}

		@Override
		public void mouseMoved( MouseEvent event )
		{
			m_Comp.setToolTipText( formatToolTip( m_Comp ) );
		}

		/**
		 * Appends the resolved path only for an enabled component with a relative path and a
		 * current protocol; absolute paths get the base text alone. A missing file adds a bold
		 * warning.
		 */
		private String formatToolTip( JComponent c )
		{
			String toolTip = s_Base;
			if ( c.isEnabled() )
			{
				Path p = Paths.get( m_ReviewScanProtocolField.getText() );
				if ( !p.isAbsolute() )
				{
					AcquisitionProtocol proto = ProtocolConfig.getCurrentProtocol();
					if ( proto != null )
					{
						String tpstr = ReviewScanProtocol.resolveNextProtocolFile( p, proto );
						if ( tpstr != null && !tpstr.isEmpty() )
						{
							try
							{
								File tfp = new File( tpstr );
								// If canonicalization fails, the resolved path is shown as
								// returned.
								tpstr = tfp.getCanonicalPath();
							}
							catch ( IOException e )
							{
								// ignore
							}
							toolTip += "<BR><BR>The current path resolves to: " + tpstr;
							if ( !Files.exists( Paths.get( tpstr ) ) )
								toolTip += "<BR>&nbsp;&nbsp;&nbsp;<B>The file does not exist.";
						}
					}
				}
			}
			return toolTip;
		}
	}

	/**
	 * Registered with the ToolTipManager up front because its tooltip text is set only later, by
	 * the mouse adapter.
	 */
	private class _ProtocolTextField extends JTextField
	{
		public _ProtocolTextField()
		{
			setHorizontalAlignment( SwingConstants.TRAILING );
			ToolTipManager.sharedInstance().registerComponent( this );
			this.addMouseListener( new _ProtocolMouseAdapter( this ) );
		}
	}

	/**
	 * Uses the same registration and adapter as the path field, so the label shows the
	 * resolved-path tooltip too.
	 */
	private class _ProtocolLabel extends JLabel
	{
		public _ProtocolLabel( String name )
		{
			super( name );
			ToolTipManager.sharedInstance().registerComponent( this );
			this.addMouseListener( new _ProtocolMouseAdapter( this ) );
		}
	}
}
