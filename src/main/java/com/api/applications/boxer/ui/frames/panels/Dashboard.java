package com.api.applications.boxer.ui.frames.panels;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.AccessState;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfigConstants;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.CrtChannelEvent;
import com.api.applications.boxer.events.CrtChannelListener;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgProcessEvent;
import com.api.applications.boxer.events.ImgProcessListener;
import com.api.applications.boxer.events.PclChannelListEvent;
import com.api.applications.boxer.events.PclChannelListListener;
import com.api.applications.boxer.events.PclChannelModifiedEvent;
import com.api.applications.boxer.events.PclChannelModifiedListener;
import com.api.applications.boxer.events.PclLockStateEvent;
import com.api.applications.boxer.events.PclLockStateListener;
import com.api.applications.boxer.events.PclNameEvent;
import com.api.applications.boxer.events.PclNameListener;
import com.api.applications.boxer.events.PclObjectiveLensEvent;
import com.api.applications.boxer.events.PclObjectiveLensListener;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.applications.boxer.ui.actions.RemoveChannelAction;
import com.api.applications.boxer.ui.actions.SnapshotChannelAction;
import com.api.applications.boxer.ui.components.userdefined.ActionButton;
import com.api.applications.boxer.ui.components.userdefined.AutoOffsetButton;
import com.api.applications.boxer.ui.components.userdefined.AutofocusButton;
import com.api.applications.boxer.ui.components.userdefined.BinningComboBox;
import com.api.applications.boxer.ui.components.userdefined.ColorCameraButton;
import com.api.applications.boxer.ui.components.userdefined.DropDownButton;
import com.api.applications.boxer.ui.components.userdefined.ExApertureSpinner;
import com.api.applications.boxer.ui.components.userdefined.ExposureSpinner;
import com.api.applications.boxer.ui.components.userdefined.ImageTypeComboBox;
import com.api.applications.boxer.ui.components.userdefined.LaserPowerSpinner;
import com.api.applications.boxer.ui.components.userdefined.ObjectiveComboBox;
import com.api.applications.boxer.ui.components.userdefined.OffsetSpinner;
import com.api.applications.boxer.ui.components.userdefined.PlatesAndSlidesComboBox;
import com.api.applications.boxer.ui.components.userdefined.PolychroicComboBox;
import com.api.applications.boxer.ui.components.userdefined.UserDefinedWavelengthPopupMenu;
import com.api.applications.boxer.ui.components.userdefined.VerifyButton;
import com.api.applications.boxer.ui.dialogs.ChannelEditDialog;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.applications.boxer.ui.lookandfeel.IUISplitPane;
import com.api.applications.boxer.ui.panels.AdvancedButtonPanel;
import com.api.applications.boxer.ui.panels.ChannelList;
import com.api.applications.boxer.ui.panels.GeneralAutofocusPanel;
import com.api.applications.boxer.ui.panels.HardwareAutofocusPanel;
import com.api.applications.boxer.ui.panels.ImgParamsEditorPanel;
import com.api.applications.boxer.ui.panels.SoftwareAutofocusPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.MicroscopyCardPanel;
import com.api.applications.boxer.ui.panels.protocoleditor.SacSlider;
import com.api.applications.boxer.utils.BoxerUtil;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.managers.ScanManager;
import com.api.iwl.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import com.api.applications.boxer.IncellConstants;

/**
 * Protocol editor panel containing the protocol name, plate/slide type, objective, autofocus settings
 * and the channel list with the settings of the current channel.
 */
public class Dashboard extends JPanel implements ImgProcessListener,
	PclChannelListListener, PclChannelModifiedListener, PclNameListener, CrtChannelListener, CrtProtocolListener, PclLockStateListener
{
	/*
	 * Components
	 */

	// The plate/slide list view
	private PlatesAndSlidesComboBox m_PlatesAndSlides;

	/** The polychroic chooser widget.
	 */
	private PolychroicComboBox m_PolychroicChooser = null;

	// The objective lens pull-down list
	private ObjectiveComboBox m_ObjectiveChooser;

	// Binning factor
	private BinningComboBox m_BinningChooser;

	/** The current user's role
	 */
	private String	m_Role = "Default";

	/** The exposure time spinner widget.
	 */
	private ExposureSpinner	m_ExposureSpinner;

	/** The plates and slides label.
	 */
	private JLabel	m_PlatesAndSlidesLabel;

	/** The polychroic label.
	 */
	private JLabel	m_PolychroicLabel;

	/** The objective label.
	 */
	private JLabel	m_ObjectiveLabel;

	/** The binning label.
	 */
	private JLabel	m_BinningLabel;

	/** The exposure time label.
	 */
	private JLabel	m_ExposureLabel;

	/** The advanced buttons panel.
	 */
	private AdvancedButtonPanel m_AdvancedButtonPanel;

	/** The hardware autofocus parameters panel.
	 */
	private HardwareAutofocusPanel	m_HardwareAutofocusPanel = null;

	/** The general autofocus parameters panel.
	 */
	private GeneralAutofocusPanel	m_GeneralAutofocusPanel = null;

	/**
	 * Name label and field sit on row 0 of m_WestPanel. setState hides both whenever the access
	 * state is restricted, and setRolePermissions hides them for the Analyst role.
	 */
	private JLabel m_ProtocolNameLabel;
	/**
	 * Text typed here reaches the protocol only through _updateProtocolName, which runs on Enter,
	 * on focus loss or from commit.
	 */
	private JTextField m_ProtocolNameField;
	/**
	 * Cleared while _updateProtocolName is storing a name. While it is false, evtPclName and
	 * evtCrtProtocol ignore events, so they do not rewrite the field the user is editing.
	 */
	private boolean	m_IsListening=true;

	/** The add channel pop up menu.
	 */
	private UserDefinedWavelengthPopupMenu	m_PopupMenu;

	/** The insert channel drop down button.
	 */
	private DropDownButton	m_InsertButton;

	/** The remove channel button.
	 */
	private JButton	m_RemoveButton;

	/** The edit channel button.
	 */
	private JButton	m_EditButton;

	/** The snap shot button.
	 */
	private JButton	m_CameraButton;

	/** The color mini scan button.
	 */
	private ColorCameraButton	m_ColorCameraButton;

	/**
	 * Offset label and spinner are enabled only when the protocol is unrestricted and the scanner
	 * is available. The Analyst role disables them outright.
	 */
	private JLabel	m_OffsetLabel;

	private OffsetSpinner	m_OffsetSpinner;

	/**
	 * Lists the current protocol's channels below the channel toolbar. setState enables it
	 * whenever the scanner is available, even while the protocol is locked.
	 */
	private ChannelList	m_ChannelList;

	/** The SAC collar stuff.
	 */
	private DropDownButton	m_SacButton;
	/**
	 * The slider lives inside m_SacButton's drop-down menu. setState asks it whether the collar is
	 * enabled to decide whether the button can be used.
	 */
	private SacSlider		m_SacSlider;


	// Whether the scanner is available
	boolean	m_ScannerAvailable=true;

	/**
	 * Receives one of the four s_*Msg texts, chosen from the role and the access state in
	 * setRolePermissions.
	 */
	private JLabel m_PreviewMessage;
	/**
	 * Left side of the split pane, laid out on a grid. Rows 0 to 3 hold name, plate/slide,
	 * objective and binning. Rows 4 and 5 hold either the autofocus panel or, when restricted, the
	 * preview message and advanced buttons.
	 */
	private JPanel 	m_WestPanel;
	/**
	 * Not added to m_WestPanel by _init. setRolePermissions adds it at row 4 when needed, and
	 * afterwards its visibility decides whether it shows.
	 */
	private JPanel 	m_PreviewMessagePanel;

	/**
	 * Owning window. Its access state drives lockUI and evtPclLockState, and it is passed to the
	 * verify button.
	 */
	private BoxerAppWindow	m_MainFrame;

	/**
	 * Shown for the Analyst role whatever the protocol's lock state.
	 */
	private final String s_AnalystMsg =
		"<HTML><CENTER><B color=\"blue\">Analyst Preview Mode</B><BR>Changes cannot be saved.<BR>Use an existing protocol to run a scan.";
	/**
	 * Password-protection text. The Administrator, Default and Developer roles use it when the
	 * restriction is not an administrator lock, and the Service role uses it for any restriction.
	 */
	private final String s_DevMsg =
		"<HTML><CENTER><B color=\"blue\">Protocol is Password Protected</B><BR>Using Preview Mode.<BR>Protocol cannot be modified.<BR>Use Access Protocol to enter password.";
	/**
	 * Developer role's text when the protocol is locked by an administrator.
	 */
	private final String s_DevLockedMsg =
		"<HTML><CENTER><B color=\"blue\">Protocol Locked by Administrator</B><BR>Using Preview Mode.<BR>Protocol cannot be modified.<BR>Only an Administrator may access the protocol.";
	/**
	 * Administrator and Default roles' text when the protocol is administrator locked.
	 */
	private final String s_AdmMsg =
		"<HTML><CENTER><B color=\"blue\">Protocol Locked by Administrator</B><BR>Using Preview Mode.<BR>Changes cannot be saved.<BR>Use Access Protocol to unlock protocol.";


	/**
	 * Receives setRolePermissions and lockUI/unlockUI calls like the hardware panel. It sits on
	 * row 1 of m_FocusPanel, spanning all three columns.
	 */
	private  SoftwareAutofocusPanel m_SoftwareAutofocusPanel;

	/**
	 * Right-hand settings panel. _updateChannelBorderTitle replaces its titled border with one
	 * that carries the current channel's emission label.
	 */
	private JPanel m_ExposurePanel;

	/**
	 * Follows scanner busy and available changes through setScannerBusy and setScannerAvailable
	 * rather than through setState.
	 */
	private AutofocusButton	m_AFButton;

	/**
	 * Splits m_WestPanel from the channel panel. A resize weight of 1 gives all extra width to the
	 * left side.
	 */
	private JSplitPane m_DashboardSplitPane;

	/**
	 * The laser autofocus verify button.
	 */
	private ActionButton m_VerifyButton = null;
	/**
	 * The image mode widgets apply to the current channel. setState disables them under a
	 * restricted access state or while the scanner is busy.
	 */
	private JLabel m_ImageModeLabel;
	private ImageTypeComboBox	m_ImageModeComboBox;
	private JPanel	m_FocusPanel;
	/**
	 * Exists only on confocal instruments, as do the aperture spinner, the laser power spinner and
	 * their labels. Code that touches them checks isConfocal first.
	 */
	private JCheckBox	m_OpenAperture;
	private ExApertureSpinner	m_ApertureSpinner;
	private LaserPowerSpinner m_LaserPowerLevel;
	private ImgParamsButton m_ImgParamsButton;
	private JLabel m_LaserPowerLabel;
	private JLabel m_ApertureLabel;
	/**
	 * Null unless the instrument is confocal and edge confocal is licensed, so every use is
	 * null-checked.
	 */
	private EdgeConfocalModeCheckBox	m_EdgeConfocalMode;
	/**
	 * Created only when laser autofocus is present; otherwise it stays null.
	 */
	private AutoOffsetButton		m_AutoOffsetButton;


	/**
	 * Dashboard editor panel constructor.
	 *
	 * @param parent parent window
	 */
	public Dashboard(BoxerAppWindow parent)
	{
		// The frame must be stored before _init runs, because _init reads m_MainFrame when it
		// builds the verify button.
		m_MainFrame = parent;
		_init(m_MainFrame);
	}

	/**
	 * Basic initialization.
	 *
	 */
	private void _init(BoxerAppWindow parent)
	{
		// Create the main panel
		setLayout(new BorderLayout());

		// Every west-side row goes through the single constraints object gb, so values set for one
		// row carry into the next. That is why fill, gridwidth, anchor and insets are set again
		// block after block.
		m_WestPanel = new JPanel();
		m_WestPanel.setLayout(new GridBagLayout());

		GridBagConstraints gb=new GridBagConstraints();
		gb.fill=GridBagConstraints.NONE;

		/* Protocol Name
		 *
		 */
		gb.gridy=0;
		gb.gridx=0;
		gb.anchor=GridBagConstraints.EAST;
		gb.weightx=1;
		gb.insets=new Insets(2, 0, 0, 5);

		m_ProtocolNameLabel=new JLabel("Name:");
		m_ProtocolNameLabel.getFont();
		m_ProtocolNameLabel.setToolTipText(
			"<HTML>The name used while recording the scan results. " +
			"Defaults to the name of the acquisition protocol.<BR>" +
			"Avoid special characters. Limited to 64 characters." );

		m_WestPanel.add(m_ProtocolNameLabel, gb);

		/* Protocol Name Text Field
		 *
		 * The name is validated when the enter key is hit or when the focus is lost. Names that are
		 * reserved, longer than 64 characters or contain special characters are replaced by the
		 * protocol's current name.
		 */
		gb.gridx=1;
		gb.gridy=0;
		gb.anchor=GridBagConstraints.EAST;
		gb.gridwidth=5;
		gb.weightx=20;
		gb.insets=new Insets(2, 0, 0, 5);
		gb.fill=GridBagConstraints.HORIZONTAL;

		// Text in this field is not validated until _updateProtocolName runs.
		m_ProtocolNameField=new JTextField();
		m_ProtocolNameField.setToolTipText(
			"<HTML>The name used while recording the scan results. " +
			"Defaults to the name of the acquisition protocol.<BR>" +
			"Avoid special characters. Limited to 64 characters." );

		m_WestPanel.add(m_ProtocolNameField, gb);
		gb.gridx = 3;
		gb.weightx = 1;
		gb.gridwidth = 1;
		m_WestPanel.add(Box.createGlue(), gb);
		
		// Enter and focus loss both commit the name, so the text is stored even when the user
		// clicks elsewhere without pressing Enter.
		m_ProtocolNameField.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					_updateProtocolName();
				}
			} );
		m_ProtocolNameField.addFocusListener(
			new FocusListener()
			{
				public void focusGained(FocusEvent e) {}

				public void focusLost(FocusEvent e)
				{
					_updateProtocolName();
				}
			} );

		/* Plate Slide Label
		 *
		 */
		gb.gridy++;
		// Row 1 holds the plate/slide label, the chooser across columns 1 to 3 and, when laser
		// autofocus exists, the verify button in column 4.
		gb.gridx=0;
		gb.anchor=GridBagConstraints.EAST;
		gb.gridwidth=1;
		gb.weightx=1;
		gb.insets=new Insets(2, 0, 0, 5);
		gb.fill=GridBagConstraints.NONE;

		m_PlatesAndSlidesLabel=new JLabel("Plate/Slide:");
		m_PlatesAndSlidesLabel.setToolTipText(
			"<HTML>Select a plate or slide type that closely matches what you are using.<BR>" +
			"Use the Plate/Slide Manager to create new types.");
		
		m_WestPanel.add(m_PlatesAndSlidesLabel, gb);

		gb.gridx=1;
		gb.gridwidth=3;
		gb.fill=GridBagConstraints.HORIZONTAL;

		m_PlatesAndSlides = new PlatesAndSlidesComboBox();
		m_PlatesAndSlides.setPreferredSize(new Dimension(250,28));
		m_WestPanel.add(m_PlatesAndSlides, gb);

		// if this instance has a laser autofocus
		if (BaseApplication.getInstance().hasLaserAF()){
		
			gb.gridx=4;
			gb.gridwidth=1;
			gb.fill=GridBagConstraints.HORIZONTAL;

			// The verify button is built only on laser autofocus instruments. m_VerifyButton stays
			// null otherwise, which is why setState and setRolePermissions check it.
			m_VerifyButton = new VerifyButton( m_MainFrame, "Verify" );
				m_VerifyButton.setToolTipText(
					"<HTML>Use laser autofocus to check that the selected plate type matches the actual, loaded plate.<BR>" +
					"Modify the plate parameters to match the measured peaks.");
			m_WestPanel.add( m_VerifyButton, gb );
		}
		else
		{
			m_VerifyButton = null;
		}
		
		/* Objective lens
		 *
		 */
		gb.gridy++;
		// Row 2 holds the objective chooser across columns 1 to 3. Its weightx of 20 against the
		// label's 1 gives it most of the spare width.
		gb.gridx=0;
		gb.gridwidth=1;
		gb.fill=GridBagConstraints.NONE;

		m_ObjectiveLabel=new JLabel("Objective:");

		m_ObjectiveLabel.setToolTipText("Select an appropriate objective lens (i.e. magnification) for " +
				"the acquisition protocol.");
		m_WestPanel.add(m_ObjectiveLabel, gb);

		gb.gridx=1;
		gb.gridwidth=3;
		gb.fill=GridBagConstraints.HORIZONTAL;
		gb.weightx=20;

		m_ObjectiveChooser=new ObjectiveComboBox(BoxerAppWindow.getProtocolEditorWizardUI());
		// A minimum width of 100 stops the combo box from collapsing when the split pane is
		// narrowed, while keeping its natural height.
		m_ObjectiveChooser.setMinimumSize(new Dimension(100, m_ObjectiveChooser.getPreferredSize().height));

		m_WestPanel.add(m_ObjectiveChooser, gb);


		// The slider takes the button at construction and is then placed inside the button's own
		// drop-down menu, so the two refer to each other.
		m_SacButton = new SacButton();
		m_SacSlider = new SacSlider(m_SacButton, 200);
		m_SacButton.getMenu().add(m_SacSlider);

		// Add the SAC button next to the objective chooser
		gb.gridx = 4;
		// The SAC button takes columns 4 and 5 of row 2, anchored west.
		gb.anchor = GridBagConstraints.WEST;
		gb.weightx = 0.1;
		gb.gridwidth = 2;
		gb.fill = GridBagConstraints.HORIZONTAL;
		m_WestPanel.add(m_SacButton, gb);

		// Row 3 holds either binning alone or binning plus the polychroic chooser, depending on
		// the hardware.
		gb.gridy++;

		// With a polychroic changer, binning takes column 1 only and the polychroic chooser fills
		// columns 3 to 5. Without one, m_PolychroicLabel and m_PolychroicChooser stay null, so
		// setState null-checks them.
		if(BaseApplication.getInstance().hasPolychroicChanger())
		{
			/* Binning label
			 *
			 */
			gb.gridx=0;
			gb.anchor=GridBagConstraints.EAST;
			gb.fill=GridBagConstraints.NONE;
			gb.weightx=1;
			gb.gridwidth=1;

			m_BinningLabel=new JLabel("Binning:");
			m_BinningLabel.setToolTipText("<html>Camera pixel binning. The number of pixels to combine into a single, larger pixel.<br>" +
				"In the case of a sCMOS camera, the binned pixels are averaged.");
			m_WestPanel.add(m_BinningLabel, gb);

			/* Binning chooser
			 *
			 */
			gb.gridx=1;
			gb.gridwidth=1;
			gb.fill=GridBagConstraints.HORIZONTAL;

			m_BinningChooser=new BinningComboBox();
			m_WestPanel.add(m_BinningChooser, gb);

			/* Polychroic changer label
			 *
			 */
			gb.gridx=2;
			gb.gridwidth=1;
			gb.fill=GridBagConstraints.NONE;

			m_PolychroicLabel=new JLabel("Polychroic:");

			m_PolychroicLabel.setToolTipText("The current position of the polychroic changer.");
			m_WestPanel.add(m_PolychroicLabel, gb);

			/* Polychroic changer chooser
			 *
			 */
			gb.gridx=3;
			gb.gridwidth=3;
			gb.fill=GridBagConstraints.HORIZONTAL;

			m_PolychroicChooser=new PolychroicComboBox(true);

			m_WestPanel.add(m_PolychroicChooser, gb);
		}
		else
		{
			/* Binning label
			 *
			 */
			gb.gridx = 0;
			gb.anchor = GridBagConstraints.EAST;
			gb.weightx = 1;
			gb.gridwidth = 1;

			gb.fill = GridBagConstraints.NONE;
			m_BinningLabel = new JLabel("Binning:");
			m_BinningLabel.setToolTipText("<html>Camera pixel binning. The number of pixels to combine into a single, larger pixel.<br>" +
				"In the case of a sCMOS camera, the binned pixels are averaged.");
			m_WestPanel.add(m_BinningLabel, gb);

			/* Binning chooser
			 *
			 */
			gb.gridx = 1;
			gb.gridwidth = 1;
			gb.fill = GridBagConstraints.HORIZONTAL;

			m_BinningChooser = new BinningComboBox();
			m_WestPanel.add(m_BinningChooser, gb);
		}

		// Row 4 takes the autofocus panel, spanning two grid rows. setRolePermissions reuses rows
		// 4 and 5 for the preview message when restricted, and setState hides the focus panel in
		// that same case.
		gb.gridy++;

		// m_FocusPanel has its own grid, built with gb2. Row 0 holds hardware autofocus, general
		// autofocus and auto offset; row 1 holds the software autofocus panel across all three
		// columns.
		m_FocusPanel = new JPanel();
		m_FocusPanel.setToolTipText( "Autofocus settings." );
		m_FocusPanel.setLayout( new GridBagLayout() );


		/* Laser autofocus border panel
		 *
		 */
		m_HardwareAutofocusPanel = new HardwareAutofocusPanel( "" );

		/* General autofocus border panel
		 *
		 */
		GridBagConstraints gb2 = new GridBagConstraints();
		gb2.fill = GridBagConstraints.BOTH;
		// The negative top inset pulls row 0 of the focus panel up by 5 pixels. Row 1 resets the
		// insets to zero.
		gb2.insets = new Insets(-5, 0, 0, 0);

		gb2.gridx = 0;
		gb2.gridy = 0;
		gb2.weightx = 1;
		gb2.gridwidth = 1;
		gb2.gridheight = 1;
		// The hardware panel is always created, because setRolePermissions, lockUI and unlockUI
		// call it unconditionally. It is added to the layout only on laser autofocus instruments.
		if(BaseApplication.getInstance().hasLaserAF()){
			m_FocusPanel.add(m_HardwareAutofocusPanel, gb2);	}

		m_GeneralAutofocusPanel = new GeneralAutofocusPanel( "" );

		gb2.gridx = 1;
		gb2.gridy = 0;
		gb2.weightx = 1;
		gb2.gridwidth = 1;

		m_FocusPanel.add(m_GeneralAutofocusPanel, gb2);

		// if this instance has a laser autofocus
		if (BaseApplication.getInstance().hasLaserAF()){
			m_AutoOffsetButton = new AutoOffsetButton();
			
			// Fill NONE keeps the auto offset button at its natural size. Fill goes back to BOTH
			// before the software panel is added.
			gb2.fill = GridBagConstraints.NONE;
			gb2.gridx = 2;
			gb2.gridy = 0;
			gb2.weightx = 1;
			gb2.gridwidth = 1;
			
			m_FocusPanel.add(m_AutoOffsetButton, gb2);

		}

		/* Software autofocus border panel
		 *
		 */
		m_SoftwareAutofocusPanel = new SoftwareAutofocusPanel( "" );

		gb2.fill = GridBagConstraints.BOTH;

		gb2.gridx = 0;
		gb2.gridy = 1;
		gb2.weightx = 1;
		gb2.gridwidth = 3;
		gb2.insets = new Insets(0, 0, 0, 0);

		m_FocusPanel.add(m_SoftwareAutofocusPanel, gb2);

		/* Add the autofocus panel
		 *
		 */
		gb.gridx=0;
		// The focus panel spans all six columns and two rows of m_WestPanel.
		gb.gridwidth=6;
		gb.gridheight=2;
		gb.insets=new Insets(10, 0, 0, 0);
		gb.fill=GridBagConstraints.HORIZONTAL;

		m_WestPanel.add(m_FocusPanel, gb);

		/* Additional tool tips for the laser autofocus panel
		 *
		 */
		m_HardwareAutofocusPanel.setToolTipText( "Laser based autofocus settings." );

		/* Advanced button panel
		 *
		 */
		m_AdvancedButtonPanel = new AdvancedButtonPanel(parent);

		// Create the access permissions panel
		m_PreviewMessagePanel = new JPanel();
		// The preview panel is built here with the analyst text but left out of m_WestPanel;
		// setRolePermissions adds it and sets its text when a preview applies.
		m_PreviewMessagePanel.setBorder(
			new TitledBorder(" ") );
		m_PreviewMessagePanel.setLayout(new BorderLayout());
		m_PreviewMessage = new JLabel(s_AnalystMsg);
		m_PreviewMessage.setHorizontalAlignment(JLabel.CENTER);
		m_PreviewMessagePanel.add(m_PreviewMessage , BorderLayout.CENTER );

		/* Create the add, remove, edit and snapshot channel buttons
		 *
		 */
		Dimension bsize = new Dimension(32, 28);
		// axb is the right side of the split pane. Row 0 holds the channel buttons, row 1 the
		// channel list and row 2 the settings panel.
		JPanel	axb=new JPanel();

		axb.setLayout( new GridBagLayout() );
		gb = new GridBagConstraints();
		gb.fill = GridBagConstraints.NONE;
		gb.gridx = 0;
		gb.gridy = 0;
		gb.weightx = 1;

		ImageIcon imageIcon = SimpleImageIcon.loadImageIcon( "/images/channel_add20.png" );
		imageIcon.setImage(imageIcon.getImage().getScaledInstance(14, 14, Image.SCALE_SMOOTH));
		m_InsertButton = new DropDownButton( imageIcon );

		// The popup starts with no wavelength. PopupListener clears it again and refreshes its
		// channel entries on every press.
		m_PopupMenu = new UserDefinedWavelengthPopupMenu( null );
		m_InsertButton.addMouseListener( new PopupListener() );
		m_InsertButton.setMenu( m_PopupMenu );
		m_InsertButton.setToolTipText( "Add new channel" );
		// Preferred, minimum and maximum sizes are all set, so the grid can neither stretch nor
		// shrink the 42-pixel add button.
		m_InsertButton.setPreferredSize( new Dimension( 42, bsize.height ));
		m_InsertButton.setMaximumSize( new Dimension( 42, bsize.height ));
		m_InsertButton.setMinimumSize( new Dimension( 42, bsize.height ));
		m_InsertButton.setMargin( new Insets( 0, -6, 0, -6 ) );

		axb.add( m_InsertButton, gb);

		imageIcon = SimpleImageIcon.loadImageIcon( "/images/delete20.png" );
		m_RemoveButton=new JButton(imageIcon);
		m_RemoveButton.setToolTipText("Remove current channel");
		m_RemoveButton.setPreferredSize(bsize);
		m_RemoveButton.setMinimumSize(bsize);
		m_RemoveButton.setMaximumSize(bsize);
		// Remove and edit act on NonProtocolModel's current wavelength and do nothing when there
		// is none.
		m_RemoveButton.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					Wavelength wl = NonProtocolModel.getInstance().getCurrentWavelength();
					if(wl != null)
					{
						RemoveChannelAction.exec( wl );
					}
				}
			} );
		gb.gridx++;

		axb.add( m_RemoveButton, gb);

		imageIcon = SimpleImageIcon.loadImageIcon( "/images/edit20.png" );
		imageIcon.setImage(imageIcon.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
		m_EditButton = new JButton( imageIcon );
		m_EditButton.setToolTipText( "Edit current channel" );
		m_EditButton.setPreferredSize( bsize );
		m_EditButton.setMinimumSize( bsize );
		m_EditButton.setMaximumSize( bsize );
		m_EditButton.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					Wavelength wl = NonProtocolModel.getInstance().getCurrentWavelength();
					if(wl != null)
					{
						ChannelEditDialog ced = new ChannelEditDialog(null, wl);
						Point loc = m_EditButton.getLocationOnScreen();
						Dimension size = m_EditButton.getSize();

						// Places the dialog just inside the button's right edge, at its vertical
						// middle. A 32 by 28 button at screen point (100, 200) puts the dialog at
						// (122, 214).
						loc.setLocation( loc.getX()+size.width-10, loc.getY()+size.height/2 );
						ced.setLocation(loc);

						// A channel with a null name gets the title "Edit Channel " with nothing
						// after it.
						ced.setTitle(
							"Edit Channel " + (wl.getName() == null ? "" : wl.getName()) );
						// The dialog is filled from the channel before it becomes visible.
						ced.refresh( wl );
						ced.setVisible( true );
					}
				}
			} );
		gb.gridx++;
		axb.add( m_EditButton, gb);

		gb.gridx++;
		gb.weightx = 20;
		axb.add( Box.createHorizontalStrut( 10 ), gb );
		gb.weightx = 1;

		imageIcon = SimpleImageIcon.loadImageIcon( "/images/digitize24.png" );
		m_CameraButton=new JButton(imageIcon);
		m_CameraButton.setPreferredSize(bsize);
		m_CameraButton.setMinimumSize(bsize);
		m_CameraButton.setMaximumSize(bsize);
		m_CameraButton.setToolTipText("Acquire an image using the current channel.");

		m_CameraButton.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The snapshot uses the current channel's index within the current protocol. With
				// no current protocol the click does nothing.
				AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
				if(protocol != null)
				{
					SnapshotChannelAction.exec(protocol.getWavelengthIndex(NonProtocolModel.getInstance().getCurrentWavelength()));
				}
			}
		} );

		gb.gridx++;
		axb.add( m_CameraButton, gb);
		
		imageIcon = SimpleImageIcon.loadImageIcon( "/images/digitizecolor24.png" );
		imageIcon.setImage(imageIcon.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH));
		m_ColorCameraButton=new ColorCameraButton(imageIcon);

		gb.gridx++;
		axb.add( m_ColorCameraButton, gb);
		// Mouse exits are tracked on the whole right-hand panel rather than on single buttons.
		axb.addMouseListener( new DashboardMouseAdapter() );


		/* Channel chooser
		 *
		 */
		m_ChannelList=new ChannelList();
		// Five rows are visible by default. The vertical scrollbar is always shown and the
		// horizontal one never.
		m_ChannelList.setVisibleRowCount( 5 );

		JScrollPane csp = new JScrollPane(m_ChannelList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
		csp.setMinimumSize( new Dimension( 50, 32 ) );

		gb.fill = GridBagConstraints.BOTH;
		gb.anchor = GridBagConstraints.WEST;
		gb.gridx = 0;
		gb.gridy++;
		// A weighty of 20 gives the list nearly all the spare height. The settings panel added
		// below gets weighty 0.
		gb.weighty = 20;
		gb.gridwidth = 6;
		gb.insets = new Insets( 0, 2, 2, 2 );

		axb.add( csp, gb );

		/* Now the exposure panel
		 *
		 */
		m_ExposurePanel = new JPanel();
		m_ExposurePanel.setBorder( new TitledBorder( BorderFactory.createEmptyBorder(), "Settings"));
		m_ExposurePanel.setLayout( new GridBagLayout() );

		// ggb lays out the settings panel in four columns: labels take columns 0 and 1, and their
		// controls take columns 2 and 3.
		GridBagConstraints ggb = new GridBagConstraints();
		ggb.fill = GridBagConstraints.BOTH;
		ggb.gridx = 0;
		ggb.gridy = 0;
		ggb.weightx = 1;
		ggb.gridwidth = 2;

		/* Exposure label
		 *
		 */
		m_ExposureLabel=new JLabel("Exposure:");
		m_ExposureLabel.setToolTipText(BaseApplication.getInstance().getExpTimeToolTip());
		m_ExposureLabel.setHorizontalAlignment(JLabel.RIGHT);

		m_ExposurePanel.add(m_ExposureLabel, ggb);

		/* Exposure chooser
		 *
		 */
		ggb.gridx = 2;
		ggb.gridwidth = 2;

		// The exposure spinner uses a large font only when BaseApplication reports isBlueFin.
		boolean useLargeFont = false;
		if(BaseApplication.isBlueFin() )
		{
			useLargeFont = true;
		}
		m_ExposureSpinner = new ExposureSpinner(useLargeFont);
		m_ExposurePanel.add(m_ExposureSpinner, ggb);

		ggb.gridy = 1;
		ggb.gridx = 0;
		ggb.gridwidth = 2;

		/* z Offset label
		 *
		 */
		m_OffsetLabel = new JLabel("AF Offset:");
		m_OffsetLabel.setToolTipText("Autofocus Z offsets. Use Z offsets to correct for chromatic aberration.");
		m_OffsetLabel.setHorizontalAlignment(JLabel.RIGHT);

		m_ExposurePanel.add(m_OffsetLabel, ggb);

		/* z Offset
		 *
		 */
		ggb.gridy = 1;
		ggb.gridx = 2;
		ggb.gridwidth = 2;

		m_OffsetSpinner = new OffsetSpinner();
		m_ExposurePanel.add(m_OffsetSpinner, ggb);

		ggb.gridy = 2;
		ggb.gridx = 0;
		ggb.gridwidth = 2;

		m_ImageModeLabel=new JLabel("Image Mode:");
		m_ImageModeLabel.setToolTipText("Acquisition mode for the selected channel.");
		m_ImageModeLabel.setHorizontalAlignment(JLabel.RIGHT);

		m_ExposurePanel.add(m_ImageModeLabel, ggb);

		/* Image mode chooser
		 *
		 */
		ggb.gridy = 2;
		ggb.gridx = 2;
		ggb.gridwidth = 2;

		m_ImageModeComboBox = new ImageTypeComboBox();
		m_ImageModeComboBox.setMinimumSize(new Dimension(30, m_ImageModeComboBox.getPreferredSize().height));
		m_ExposurePanel.add(m_ImageModeComboBox, ggb);


		// The imaging parameters button spans all four columns of row 3, anchored east. Later rows
		// are added with gridy++ counting on from here.
		ggb.gridy = 3;
		ggb.gridx = 0;
		ggb.gridwidth = 4;
		ggb.weightx = 1;
		
		ggb.anchor = GridBagConstraints.EAST;
		ggb.insets = new Insets( 2, 0, 4, 0 );
		
		m_ImgParamsButton = new ImgParamsButton();
		m_ImgParamsButton.setHorizontalAlignment(JLabel.RIGHT);
		m_ExposurePanel.add(m_ImgParamsButton, ggb);

		/*
		 * Confocal functionality...
		 *
		 */
		if(BaseApplication.getInstance().isConfocal())
		{
			ggb.gridy++;
			ggb.gridx = 0;
			ggb.anchor = GridBagConstraints.WEST;
			ggb.fill = GridBagConstraints.BOTH;
			ggb.gridwidth = 2;
			ggb.insets = new Insets( 0, 0, 0, 0 );

			// On confocal instruments further rows follow: open aperture with an optional edge
			// confocal box, then laser power, then aperture. Elsewhere these fields remain null.
			m_OpenAperture=new  OpenApertureCheckBox();
			// The tooltip reads the open aperture row count from the app config once, here, when
			// the checkbox is built.
			m_OpenAperture.setToolTipText(
				"Simulate a wide-field image by opening the confocal aperture. " +
				"Open aperture corresponds to "+
				BoxerConfigEngine.getSharedInstance().getAppConfig().getOpenApertureNumRows() + " rows on the image sensor.");
			m_ExposurePanel.add(m_OpenAperture, ggb);
			
			
			if(ScanManager.getSharedInstance().isEdgeConfocalLicensed())
			{
				ggb.gridx = 2;
				m_EdgeConfocalMode = new EdgeConfocalModeCheckBox();
				m_ExposurePanel.add(m_EdgeConfocalMode, ggb);
			}

			ggb.gridy++;
			ggb.gridx = 0;
			ggb.anchor = GridBagConstraints.CENTER;
			ggb.fill = GridBagConstraints.BOTH;
			ggb.gridwidth = 2;
			ggb.insets = new Insets( 0, 0, 0, 0 );

			m_LaserPowerLabel = new JLabel("Laser Power:");
			m_LaserPowerLabel.setToolTipText( "Illumination laser power on a scale of 1-100%." );
			m_LaserPowerLabel.setHorizontalAlignment(JLabel.RIGHT);
			m_ExposurePanel.add(m_LaserPowerLabel, ggb);

			ggb.gridx = 2;
			m_LaserPowerLevel = new LaserPowerSpinner();
			m_ExposurePanel.add(m_LaserPowerLevel, ggb);

			ggb.gridy++;
			ggb.gridx = 0;
			ggb.anchor = GridBagConstraints.CENTER;
			ggb.fill = GridBagConstraints.BOTH;
			ggb.gridwidth = 2;
			ggb.insets = new Insets( 0, 0, 0, 0 );

			m_ApertureLabel = new JLabel("Aperture (AU):");
			m_ApertureLabel.setToolTipText(
				"Confocal aperture size as a multiple of the optical resolution (AU=Airy Disk Unit).");
			m_ApertureLabel.setHorizontalAlignment(JLabel.RIGHT);
			m_ExposurePanel.add(m_ApertureLabel, ggb);

			ggb.gridx = 2;
			m_ApertureSpinner = new ExApertureSpinner();
			m_ExposurePanel.add(m_ApertureSpinner, ggb);
		}

		// The last row holds the camera and autofocus buttons. Its gridy depends on whether the
		// confocal rows were added.
		ggb.gridy++;
		ggb.gridx = 0;
		ggb.anchor = GridBagConstraints.CENTER;
		ggb.fill = GridBagConstraints.BOTH;
		ggb.gridwidth = 1;
		ggb.insets = new Insets( 0, 0, 0, 0 );

		// A Swing component has only one parent, so adding m_CameraButton here takes it out of
		// axb. The snapshot button therefore appears in the settings panel beside the autofocus
		// button.
		m_ExposurePanel.add(m_CameraButton, ggb);

		m_AFButton = new AutofocusButton();
		ggb.gridx++;
		ggb.gridwidth = 1;
		// A weightx of 5 gives the autofocus button more spare width than the camera button.
		ggb.weightx = 5;
		m_ExposurePanel.add( m_AFButton, ggb );

		// Row 2 of axb holds the settings panel. With weighty 0 it keeps its preferred height.
		gb.gridy++;
		gb.weighty = 0;

		axb.add( m_ExposurePanel, gb );

		// Put the West and center panels into the split pane
		m_DashboardSplitPane = new IUISplitPane( JSplitPane.HORIZONTAL_SPLIT, m_WestPanel, axb );
		m_DashboardSplitPane.setBorder( GuiUtil.topMatteBorder );

		// The split pane fills the dashboard. Event listeners are registered after this point,
		// once every widget the handlers touch exists.
		this.add(m_DashboardSplitPane, BorderLayout.CENTER );

		// Listen for image processing, protocol and channel events
		EventNotifier.addImgProcessEventListener( this );
		EventNotifier.addPclNameEventListener( this );
		EventNotifier.addCrtProtocolEventListener( this );
		EventNotifier.addPclChannelModifiedEventListener( this );
		EventNotifier.addPclChannelListEventListener( this );
		EventNotifier.addCrtChannelEventListener( this );
		EventNotifier.addPclLockStateEventListener( this );

		// A minimum size of 100 by 100 limits how far the divider can squeeze the west panel, and
		// a resize weight of 1 sends all extra width to it.
		m_WestPanel.setMinimumSize( new Dimension( 100, 100 ) );

		m_DashboardSplitPane.setResizeWeight( 1 );
	}

	/**
	 * Commits any non-stored data that can safely be committed, such as a protocol name that has been
	 * typed into the text field but not yet stored in the protocol.
	 * This may be called before anything that interacts with a stored model in order to eliminate the possibility
	 * of confusion due to the model appearing not to be in sync with the user interface.
	 */
	public void commit()
	{
		// Only a focused name field can hold text that focusLost has not yet stored. In every
		// other case the name was stored when focus left the field.
		Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

		if(c == m_ProtocolNameField)
		{
			_updateProtocolName();
		}
	}

	@Override
	public void paint(Graphics g)
	{
		super.paint(g);
	}

	/**
	 * Sets the security level of the system based on the role of the user.
	 *
	 * @param username the user name passed on to the autofocus panels
	 * @param role the current role the user has signed into
	 */
	public void setRolePermissions( String username, String role )
	{
		// The role is stored so setState can reapply it on every refresh. role must not be null,
		// because equals is called on it.
		m_Role = role;
		// Administrator and Default share one branch. When restricted, the preview text depends on
		// whether the lock is an administrator lock.
		if( role.equals( "Administrator" ) || role.equals( "Default" ) )
		{
			AccessState state = BoxerAppWindow.getSharedInstance().getAccessState();
			if( state.isRestricted() )
			{
				// The preview message takes columns 0 to 3 and the advanced buttons columns 4 and
				// 5, both on rows 4 and 5 where the focus panel sits. setState hides the focus
				// panel whenever the state is restricted, so they do not show together.
				GridBagConstraints gb = new GridBagConstraints();
				gb.gridx = 0;
				gb.gridy = 4;
				gb.gridwidth = 4;
				gb.gridheight = 2;
				gb.insets = new Insets( 0, 0, 0, 0 );
				gb.fill = GridBagConstraints.BOTH;
				m_PreviewMessagePanel.setVisible(true);
				if( state.isAdminLockRestricted() )
					m_PreviewMessage.setText( s_AdmMsg );
				else
					m_PreviewMessage.setText( s_DevMsg );
				m_WestPanel.add( m_PreviewMessagePanel, gb );

				gb.gridx = 4;
				gb.gridy = 4;
				gb.gridwidth = 2;
				m_AdvancedButtonPanel.setState();
				m_AdvancedButtonPanel.setVisible(true);
				m_WestPanel.add( m_AdvancedButtonPanel, gb );
			}
			else
			{
				// When unrestricted, both panels are hidden, leaving rows 4 and 5 to the focus
				// panel.
				m_PreviewMessagePanel.setVisible( false );
				m_AdvancedButtonPanel.setVisible( false );
			}
		}

		else if( role.equals( "Analyst" ) )
		{
			// The Analyst role hides the name and plate rows and disables the per-channel editing
			// controls. Exposure, objective and binning are left to setState.
			m_ProtocolNameLabel.setVisible(false);
			m_ProtocolNameField.setVisible(false);
			m_PlatesAndSlidesLabel.setVisible(false);
			m_PlatesAndSlides.setVisible(false);
			if(m_VerifyButton != null)
				m_VerifyButton.setVisible( false );
			m_OffsetLabel.setEnabled(false);
			m_OffsetSpinner.setEnabled(false);
			m_ImageModeLabel.setEnabled(false);
			m_ImageModeComboBox.setEnabled(false);
			m_ImgParamsButton.setEnabled(false);

			// Confocal fields are touched only on confocal instruments, where they exist. Edge
			// confocal also needs a license, hence its own null check.
			if(BaseApplication.getInstance().isConfocal())
			{
				m_OpenAperture.setEnabled(false);
				if(m_EdgeConfocalMode != null)
				{
					m_EdgeConfocalMode.setEnabled(false);
				}
				m_ApertureSpinner.setEnabled(false);
				m_ApertureLabel.setEnabled(false);
				m_LaserPowerLabel.setEnabled(false);
				m_LaserPowerLevel.setEnabled(false);
			}

			m_FocusPanel.setVisible(false);
			if(m_VerifyButton != null)
				m_VerifyButton.setVisible( false );
			// For analysts the preview message spans all six columns, because the advanced button
			// panel is hidden.
			GridBagConstraints gb = new GridBagConstraints();
			gb.gridx = 0;
			gb.gridy = 4;
			gb.gridwidth = 6;
			gb.gridheight = 2;
			gb.insets = new Insets( 0, 0, 0, 0 );
			gb.fill = GridBagConstraints.BOTH;
			m_PreviewMessage.setText( s_AnalystMsg );
			m_PreviewMessagePanel.setVisible( true );
			m_WestPanel.add( m_PreviewMessagePanel, gb );

			m_AdvancedButtonPanel.setVisible( false );

			// The locked border replaces any earlier border with the analyst message and the lock
			// icon.
			m_WestPanel.setBorder( new LockedBorder("         Analyst Mode. Changes cannot be saved." ) );
		}

		else if( role.equals( "Developer" ) )
		{
			// Developer differs from Administrator only in the administrator-locked text, which
			// says that only an administrator may access the protocol.
			AccessState state = BoxerAppWindow.getSharedInstance().getAccessState();
			if( state.isRestricted() )
			{
				GridBagConstraints gb = new GridBagConstraints();
				gb.gridx = 0;
				gb.gridy = 4;
				gb.gridwidth = 4;
				gb.gridheight = 2;
				gb.insets = new Insets( 0, 0, 0, 0 );
				gb.fill = GridBagConstraints.BOTH;
				m_PreviewMessagePanel.setVisible( true );
				if( state.isAdminLockRestricted() )
					m_PreviewMessage.setText( s_DevLockedMsg );
				else
					m_PreviewMessage.setText( s_DevMsg );
				m_WestPanel.add( m_PreviewMessagePanel, gb );

				gb.gridx = 4;
				gb.gridy = 4;
				gb.gridwidth = 2;
				m_AdvancedButtonPanel.setState();
				m_AdvancedButtonPanel.setVisible( true );
				m_WestPanel.add( m_AdvancedButtonPanel, gb );
			}
			else
			{
				m_PreviewMessagePanel.setVisible( false );
				m_AdvancedButtonPanel.setVisible( false );
			}
		}

		else if( role.equals( "Service" ) )
		{
			// Service shows the password-protection text for every kind of restriction.
			AccessState state = BoxerAppWindow.getSharedInstance().getAccessState();
			if( state.isRestricted() )
			{
				GridBagConstraints gb = new GridBagConstraints();
				gb.gridx = 0;
				gb.gridy = 4;
				gb.gridwidth = 4;
				gb.gridheight = 2;
				gb.insets = new Insets( 0, 0, 0, 0 );
				gb.fill = GridBagConstraints.BOTH;
				m_PreviewMessage.setText(s_DevMsg);
				m_PreviewMessagePanel.setVisible(true);
				m_WestPanel.add( m_PreviewMessagePanel, gb );

				gb.gridx = 4;
				gb.gridy = 4;
				gb.gridwidth = 2;
				m_AdvancedButtonPanel.setState();
				m_AdvancedButtonPanel.setVisible(true);
				m_WestPanel.add( m_AdvancedButtonPanel, gb );
			}

			else
			{
				m_PreviewMessagePanel.setVisible( false );
				m_AdvancedButtonPanel.setVisible( false );
			}
		}

		// The role is forwarded to the hardware and software autofocus panels after the branches
		// above, even for a role none of them matched. setState passes a null username here.
		m_HardwareAutofocusPanel.setRolePermissions(username,  role);
		m_SoftwareAutofocusPanel.setRolePermissions(username, role);
	}

	/**
	 * Lock the UI, disabling all options.
	 */
	public void lockUI()
	{
		// The message priority is analyst, then administrator lock, then password. If none
		// applies, the existing border is kept.
		AccessState state = m_MainFrame.getAccessState();
		String msg = null;

		if( state.isAnalystRestricted() )
			msg = "         Analyst Mode. Changes cannot be saved.";
		else if( state.isAdminLockRestricted() )
			msg = "         Protocol is Administrator Locked. Changes cannot be saved";
		else if( state.isPasswordRestricted() )
			msg = "         Protocol is Password Protected. Changes cannot be saved";

		if( msg != null )
			m_WestPanel.setBorder( new LockedBorder( msg ) );

		// setState reads the access state itself, so lockUI and unlockUI differ only in the border
		// and in the autofocus panel calls.
		setState();
		m_HardwareAutofocusPanel.lockUI();
		m_SoftwareAutofocusPanel.lockUI();
		m_GeneralAutofocusPanel.lockUI();
	}
	/**
	 * Unlock the UI, re-enabling the appropriate options.
	 */
	public void unlockUI()
	{
		// Removing the border also removes the lock icon and message drawn by LockedBorder.
		m_WestPanel.setBorder(null);
		setState();
		m_HardwareAutofocusPanel.unlockUI();
		m_SoftwareAutofocusPanel.unlockUI();
		m_GeneralAutofocusPanel.unlockUI();
	}

	/**
	 * Only the mini-scan-complete event is acted on. setState then re-enables the color camera
	 * button, which stays disabled while NonProtocolModel reports a mini scan in progress.
	 */
	public void evtImgProcess(ImgProcessEvent event)
	{
		// Refresh the view for image processing event 11
		if ( event.getEventID() == ImgProcessEvent.EID_MINI_SCAN_IS_COMPLETE )
		{
			setState();
		}
	}

	/**
	 * Marks the scanner busy, so setState disables every control gated on m_ScannerAvailable. The
	 * autofocus panels and the autofocus button are locked separately, because setState does not
	 * reach them.
	 */
	public void setScannerBusy( )
	{
		m_ScannerAvailable = false;
		setState();
		m_HardwareAutofocusPanel.lockUI();
		m_SoftwareAutofocusPanel.lockUI();
		m_GeneralAutofocusPanel.lockUI();
		m_AFButton.setScannerBusy();
	}

	public void setScannerAvailable( )
	{
		// While the robotics server socket is active the call returns early, leaving the scanner
		// marked busy and the controls locked.
		if(RoboticsServerSocketManager.isActive())
		{
			return;
		}

		m_ScannerAvailable = true;
		setState();
		m_HardwareAutofocusPanel.unlockUI();
		m_SoftwareAutofocusPanel.unlockUI();
		m_GeneralAutofocusPanel.unlockUI();
		m_AFButton.setScannerAvailable();

	}

	/**
	 * Set the current state of the components, enabling or disabling them in line with the
	 * current state of the application.
	 */
	public void setState()
	{
		// Returns at once until the main window is ready, so calls made while widgets are still
		// being built have no effect.
		if(!BoxerAppWindow.isReady()) {return;}

		// isLocked covers every restricted access state. Locked controls are hidden or disabled,
		// while scanner availability only enables or disables them.
		boolean isLocked = BoxerAppWindow.getSharedInstance().getAccessState().isRestricted();

		// The name row is hidden when locked and disabled when the scanner is busy; the two flags
		// act independently.
		m_ProtocolNameLabel.setEnabled(m_ScannerAvailable);
		m_ProtocolNameField.setEnabled(m_ScannerAvailable);
		m_ProtocolNameLabel.setVisible(!isLocked);
		m_ProtocolNameField.setVisible(!isLocked);

		m_PlatesAndSlidesLabel.setEnabled(!isLocked && m_ScannerAvailable);
		m_PlatesAndSlides.setEnabled(!isLocked && m_ScannerAvailable);
		// The verify button is enabled or disabled by scanner availability alone, but it is hidden
		// when locked.
		if(m_VerifyButton != null)
			m_VerifyButton.setEnabled(m_ScannerAvailable);
		m_PlatesAndSlidesLabel.setVisible(!isLocked);
		m_PlatesAndSlides.setVisible(!isLocked);
		if(m_VerifyButton != null)
			m_VerifyButton.setVisible( !isLocked );

		if(m_PolychroicLabel != null)
			m_PolychroicLabel.setEnabled(m_ScannerAvailable);
		if( m_PolychroicChooser != null )
			m_PolychroicChooser.setEnabled(m_ScannerAvailable);

		m_ObjectiveLabel.setEnabled(m_ScannerAvailable);
		m_ObjectiveChooser.setEnabled(m_ScannerAvailable);
		// The SAC button also needs the slider to report the collar as enabled. When it is
		// disabled, its tooltip says the collar is not available for the current objective.
		m_SacButton.setEnabled(m_ScannerAvailable && m_SacSlider.isSACCollarEnabled());

		m_BinningLabel.setEnabled(m_ScannerAvailable);
		m_BinningChooser.setEnabled(m_ScannerAvailable);

		m_ExposureLabel.setEnabled(m_ScannerAvailable);
		m_ExposureSpinner.setEnabled(m_ScannerAvailable);

		m_OffsetLabel.setEnabled(!isLocked && m_ScannerAvailable);
		m_OffsetSpinner.setEnabled(!isLocked && m_ScannerAvailable);

		m_ImageModeLabel.setEnabled(!isLocked && m_ScannerAvailable);
		m_ImageModeComboBox.setEnabled(!isLocked && m_ScannerAvailable);
		m_ImgParamsButton.setEnabled(!isLocked && m_ScannerAvailable);

		if(BaseApplication.getInstance().isConfocal())
		{
			// Brightfield is detected from the current channel's excitation filter name. It
			// disables open aperture, aperture, edge confocal and laser power.
			boolean brightfieldSelected = false;
			// Set the ex-aperture
			final Wavelength wl = NonProtocolModel.getInstance().getCurrentWavelength();
			if(wl == null)
			{
				// With no current channel, the aperture controls follow only the lock and scanner
				// flags.
				m_ApertureLabel.setEnabled( !isLocked && m_ScannerAvailable);
				m_ApertureSpinner.setEnabled( !isLocked && m_ScannerAvailable);
			}
			else
			{
				String excitationFilterName = wl.getExFilterName();
				if(
					excitationFilterName != null &&
						excitationFilterName.equals( "Brightfield" ) )
				{
					brightfieldSelected = true;
				}
				// Example: unlocked, scanner available and a non-brightfield channel with open
				// aperture on still leaves the aperture label and spinner disabled.
				m_ApertureLabel.setEnabled( !isLocked && m_ScannerAvailable && !brightfieldSelected && !wl.getOpenAperture() );

				// The tooltip is set later on the event thread and reads the spinner's value at
				// that time; the value must be a Double for the cast. With a value of 1.0 and 3
				// from getRowsValue, it ends "1.00 AU corresponds to 3 row(s) on the sensor."
				SwingUtilities.invokeLater( new Runnable()
					{
						public void run()
						{
							m_ApertureLabel.setToolTipText(
								String.format("Confocal aperture size as a multiple of the optical resolution (AU=Airy Disk Unit). %.2f AU corresponds to %d row(s) on the sensor.",
								m_ApertureSpinner.getValue(),
								m_ApertureSpinner.getRowsValue(((Double) m_ApertureSpinner.getValue()).doubleValue())));
						}
					} );
				m_ApertureSpinner.setEnabled( !isLocked && m_ScannerAvailable && !brightfieldSelected && !wl.getOpenAperture() );
			}
			m_OpenAperture.setEnabled( !isLocked && m_ScannerAvailable && !brightfieldSelected );
			if(m_EdgeConfocalMode != null)
			{
				// Edge confocal also needs a current channel that allows the mode.
				m_EdgeConfocalMode.setEnabled( (wl != null) && wl.allowsEdgeConfocalMode() && !isLocked && m_ScannerAvailable && !brightfieldSelected );
			}
			m_LaserPowerLevel.setEnabled( !isLocked && m_ScannerAvailable && !brightfieldSelected );
			m_LaserPowerLabel.setEnabled( !isLocked && m_ScannerAvailable && !brightfieldSelected );
		}

		// Set the camera button
		boolean hasChannel = ProtocolConfig.getCurrentProtocol().getWavelengths().size() > 0;
		// hasChannel, worked out just above from the current protocol's wavelength count, gates
		// both snapshot buttons. The camera button ignores the lock.
		m_CameraButton.setEnabled( hasChannel && m_ScannerAvailable);

		// Set the mini scan button
		boolean colorCameraRunning = NonProtocolModel.getInstance().isMiniScanInProgress() || NonProtocolModel.getInstance().isMiniScanInProgressWithSave();
		// Example: an unlocked protocol with two channels and an idle scanner still disables the
		// color camera button while a mini scan runs, with or without save. evtImgProcess re-runs
		// this check when the scan completes.
		m_ColorCameraButton.setEnabled( !colorCameraRunning && !isLocked && hasChannel && m_ScannerAvailable);

		// The channel list and channel buttons follow only scanner availability, not the lock.
		m_ChannelList.setEnabled( m_ScannerAvailable );
		m_EditButton.setEnabled( m_ScannerAvailable );
		m_InsertButton.setEnabled( m_ScannerAvailable );
		m_RemoveButton.setEnabled( m_ScannerAvailable );

		// The focus panel is hidden when locked, because setRolePermissions puts the preview
		// message and advanced buttons in the same grid cells.
		m_FocusPanel.setVisible(!isLocked);
		// May need to reset the role permissions
		if(m_Role != null)
		{
			// Role permissions are reapplied last, so the Analyst role's hiding and disabling
			// override what setState has just set.
			setRolePermissions(null, m_Role);
		}
	}

	/*
	 * Channel changes for the combo box
	 *
	 */
	public void evtPclChannelModified( PclChannelModifiedEvent e)
	{
		// Any channel edit may change the emission label shown in the settings border.
		_updateChannelBorderTitle();
	}

	public void evtPclChannelList(PclChannelListEvent e)
	{
		// Events from other protocols are ignored. For the current one, enabled states, layout and
		// the settings title are refreshed, since the channel count read by setState may have
		// changed.
		if ( e.isFromCurrentProtocol() )
		{
			//update the gui as best we can
			setState();
			revalidate();
			repaint();

			_updateChannelBorderTitle();
		}
	}

	public void evtCrtChannel(
		CrtChannelEvent e)
	{
		// A new current channel refreshes only the settings title here.
		_updateChannelBorderTitle();
	}

	public void evtPclName(PclNameEvent e)
	{
		// Reserved names are never copied into the field. Other names from the current protocol
		// replace the field text unless a name update is in progress.
		if( m_IsListening &&
			e.isFromCurrentProtocol() &&
			!ProtocolConfigConstants.RESERVED_NAMES.contains( e.getName() ) )
		{
			m_ProtocolNameField.setText( e.getName() );
		}
	}

	public void evtCrtProtocol(CrtProtocolEvent e)
	{
		// Switching the current protocol refreshes enabled states and loads its name into the
		// field. Unlike evtPclName, this path does not filter reserved names.
		if(m_IsListening)
		{
			//if the current protocol changed then enable or disable
			if ( e.isFromCurrentProtocol() )
			{
				setState();
				m_ProtocolNameField.setText(e.getProtocol().getNameP());
			}
		}
	}

	private void _updateChannelBorderTitle()
	{
		// With no current channel the title is plain "Settings". Otherwise the emission label is
		// put in front, so a label "Green" gives "Green Settings".
		Wavelength channel = NonProtocolModel.getInstance().getCurrentWavelength();
		String txt = "Settings";

		if ( channel != null )
		{
			txt = channel.getLabel_Em() + " Settings" ;
		}

		// A new border object is set on each call, which replaces the displayed title.
		m_ExposurePanel.setBorder( new TitledBorder( BorderFactory.createEmptyBorder(), txt ) );
	}

	private void _updateProtocolName()
	{
		// Listening is turned off for the whole update and turned back on in finally, so an early
		// return or an exception still restores it.
		m_IsListening = false;
		try
		{
			AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol();

			// No current protocol or an empty field leaves the protocol untouched, and the empty
			// field is not refilled.
			if( currentProtocol == null ||
				m_ProtocolNameField.getText() == null ||
				m_ProtocolNameField.getText().length() <= 0 )
			{
				return;
			}

			// Leading and trailing spaces are dropped before the checks, so "  Name" is checked as
			// "Name".
			String text = m_ProtocolNameField.getText().trim();

			for( String reservedName : ProtocolConfigConstants.RESERVED_NAMES )
			{
				// A name is rejected when it merely starts with a reserved name, not only on an
				// exact match. The field then shows the stored name again, and nothing is saved.
				if( text.startsWith( reservedName ) )
				{
					// Found one, restore the old name

					BoxerAppWindow.getSharedInstance().displayStatus("Reserved Name", text+" is a reserved name." +
						" Please select a different protocol name.");

					m_ProtocolNameField.setText( ProtocolConfig.getCurrentProtocol().getNameP() );
					return;
				}
			}

			// Limit length
			if( text.length() > IncellConstants.MAX_XAQP_FILENAME_LEN )
			{
				// Too long
				BoxerAppWindow.getSharedInstance().displayStatus("Name too long", "Please use a name shorter than 64 characters.");

				// Unlike the reserved case, a too-long name does not return. The restored stored
				// name is trimmed and written back to the protocol below.
				m_ProtocolNameField.setText( ProtocolConfig.getCurrentProtocol().getNameP() );
			}
			// Avoid special characters
			else if( BoxerUtil.getSharedInstance().containsSpecialCharacters(text))
			{
				BoxerAppWindow.getSharedInstance().displayStatus("Invalid name","Avoid special characters.");
				// As with a too-long name, the stored name is shown again and then written back
				// unchanged below.
				m_ProtocolNameField.setText(ProtocolConfig.getCurrentProtocol().getNameP());
			}
			else
			{
				// collapse repeated spaces into single spaces
				if( text.contains("  ") )
				{
					// replaceAll works on non-overlapping pairs, so runs of three or more spaces
					// need several passes: "A   B" becomes "A  B", then "A B".
					while( text.contains("  ") )
					{
						// Remove the doubles
						text = text.replaceAll("  ", " ");
					}
					// If no double spaces were found, the field keeps its untrimmed text until the
					// final trim below.
					m_ProtocolNameField.setText(text);
				}

				// handle the underscore/whitespace file naming convention...
				PreferenceConfigInfo.FileNamingConvention naming =
					BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo().getUserFileNamingConvention();

				// ALPHANUM and FULL replace each space with an underscore, so "My Plate" is stored
				// as "My_Plate". Other conventions keep the spaces.
				if( naming == PreferenceConfigInfo.FileNamingConvention.ALPHANUM ||
					naming == PreferenceConfigInfo.FileNamingConvention.FULL )
				{
					// These naming conventions replace spaces with underscores
					String val = text.replaceAll(" ", "_");
					m_ProtocolNameField.setText(val);
				}
			}

			// Trim on exit
			m_ProtocolNameField.setText(m_ProtocolNameField.getText().trim());
			// The value stored is the field's trimmed text, so on exit the field and the protocol
			// name match.
			currentProtocol.setNameP(m_ProtocolNameField.getText());
		}
		finally
		{
			m_IsListening = true;
		}
	}

	public void evtPclLockState(PclLockStateEvent event)
	{
		// Any lock-state change rebuilds the UI from the main frame's access state rather than
		// from the event's contents.
		if(m_MainFrame.getAccessState().isUnrestricted())
		{
			unlockUI();
		}
		else
		{
			lockUI();
		}
	}

	/*
	 * INNER CLASSES
	 *
	 */
	private class DashboardMouseAdapter
		extends MouseAdapter
	{
		/**
		 * Requesting focus for the dashboard takes it away from the name field, if that field had
		 * it, and so commits a typed name through focusLost.
		 */
		public void mouseExited(MouseEvent evt)
		{
			Dashboard.this.requestFocusInWindow();
		}
	}

	/**
	 * Titled border that draws a lock icon in its top left corner.
	 */
	private class LockedBorder extends TitledBorder
	{
		public LockedBorder(String title)
		{
			super(title);
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
		{
			// The lock icon is drawn at the graphics origin after the titled border, over its top
			// left corner. The messages passed in begin with spaces, which push the title text to
			// the right of the 24-pixel icon.
			ImageIcon lockIcon = SimpleImageIcon.loadImageIcon("/images/lock.png");
			lockIcon.setImage(lockIcon.getImage().getScaledInstance(24, 24, Image.SCALE_FAST));
			super.paintBorder(c, g, x, y, width, height);
			g.drawImage(lockIcon.getImage(), 0, 0, null);
		}
	}

	private class SacButton
		extends DropDownButton
	{
		/**
		 * The drop-down menu opens from the button's bottom edge, using the preferred height as
		 * its y offset.
		 */
		SacButton()
		{
			super("SAC  ");
			// A non-null tooltip registers the button with the tooltip manager, so
			// getToolTipText(MouseEvent) is asked for the real text on each hover.
			setToolTipText(" ");
			setFont(IUIResources.getStandardFont(IUIResources.StandardFont.BOLD));
			setMargin(new Insets( 0, -10, 0, -6));
			setDropDownLocation(new Point(0, Double.valueOf(getPreferredSize().getHeight()).intValue()));
		}

		public void updateUI()
		{
			this.setForeground(IUIResources.getLinkColor(this));
			super.updateUI();
		}

		/**
		 * The link colour is reapplied whenever the enabled state changes, because getLinkColor
		 * takes the button itself and so can reflect that state.
		 */
		public void setEnabled(boolean flag)
		{
			super.setEnabled(flag);
			setForeground(IUIResources.getLinkColor(this));
		}

		/**
		 * When disabled, the text says the collar is not available. When enabled with a current
		 * protocol, it appends the objective's collar value, so 0.5 gives "Current value = 0.50"
		 * followed by the slider's units.
		 */
		public String getToolTipText(MouseEvent evt)
		{
			String txt="<HTML>Adjust the correction collar setting";
			if (!isEnabled())
			{
				txt+="<BR>&nbsp;&nbsp;(Not available for current objective.)";
			}
			else
			{
				AcquisitionProtocol protocol=ProtocolConfig.getCurrentProtocol();
				if (protocol!=null)
				{
					txt+=String.format("<BR>&nbsp;&nbsp;Current value = %.2f%s",
						protocol.getObjectiveLensInfo().getSac_collar(), m_SacSlider.getSacUnits(false));
				}
			}

			return txt;
		}

	}

	/**
	 * Popup menu handler
	 *
	 */
	private class PopupListener extends MouseAdapter
	{
		/**
		 * Each press clears the popup's wavelength, refreshes its defined channel entries and
		 * shows it at the press point.
		 */
		public void mousePressed(MouseEvent e)
		{
			m_PopupMenu.setWavelength( null );
			m_PopupMenu.updateDefinedChannels();
			m_PopupMenu.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	/**
	 * Checkbox that mirrors and edits the current channel's edge confocal flag. It keeps itself in
	 * sync through its own EventNotifier registrations and calls the enclosing Dashboard's
	 * setState after each change.
	 */
	public class EdgeConfocalModeCheckBox
		extends JCheckBox implements ActionListener,
		CrtProtocolListener, CrtChannelListener, PclChannelListListener,
		PclChannelModifiedListener, PclObjectiveLensListener
	{
		/**
		 * Separate from the Dashboard flag of the same name. It stops _update from overwriting the
		 * selection while _updateProtocol is writing it.
		 */
		private boolean	m_IsListening=true;

		public static final String EDGE_CONFOCAL_LABEL = "Edge Confocal";
		public static final String EDGE_CONF_LABEL = "Edge Conf.";
		public static final String EDGE_CONFOCAL_TOOLTIP = "Use a background removal technique to improve the confocal image.";

		/**
		 * Creates a new <code>JCheckBox</code>-object.
		 *
		 */
		public EdgeConfocalModeCheckBox()
		{
			super(EDGE_CONFOCAL_LABEL);

			setToolTipText(EDGE_CONFOCAL_TOOLTIP);
			addActionListener(this);

			// Initial sync from the current channel. Any Dashboard setState it triggers returns
			// early unless the main window reports ready.
			_update();

			EventNotifier.addCrtProtocolEventListener(this);

			EventNotifier.addPclChannelModifiedEventListener(this);
			EventNotifier.addPclChannelListEventListener(this);
			EventNotifier.addCrtChannelEventListener(this);
			EventNotifier.addPclObjectiveLensEventListener(this);
		}

		public void evtPclChannelModified(PclChannelModifiedEvent e)
		{
			_update();
		}

		public void evtPclChannelList(PclChannelListEvent e)
		{
			_update();
		}

		public void evtCrtChannel(CrtChannelEvent e)
		{
			_update();
		}

		public void evtCrtProtocol(CrtProtocolEvent event)
		{
			_update();
		}

		public void evtPclObjectiveLens(PclObjectiveLensEvent event)
		{
			_update();
		}

		public void actionPerformed(ActionEvent evt)
		{
			_updateProtocol();
		}

		private void _updateProtocol()
		{
			m_IsListening=false;
			try
			{
				final Wavelength	wavelength=
					NonProtocolModel.getInstance().getCurrentWavelength();

				if(wavelength != null)
				{
					// A channel that does not allow edge confocal is forced off whatever the
					// checkbox shows; otherwise the checkbox state is copied to it.
					if(!wavelength.allowsEdgeConfocalMode())
					{
						// If the protocol has edge confocal = true then turn it off
						wavelength.setEdgeConfocalMode(false);
					}
					else
					{
						wavelength.setEdgeConfocalMode(isSelected());
					}

					// Turning edge confocal on clears the channel's open aperture.
					// OpenApertureCheckBox picks this up from the channel-modified event sent
					// below.
					if(isSelected())
					{
						wavelength.setOpenAperture(false, true);
					}

					// setState here resolves to the enclosing Dashboard's method, since JCheckBox
					// has none. It re-evaluates controls such as the aperture spinner.
					setState();
					// This checkbox's own channel-modified handler makes no change here, because
					// m_IsListening is still false.
					EventNotifier.notifyPclChannelModifiedListeners(ProtocolConfig.getCurrentProtocol(), wavelength);
				}
			}
			finally
			{
				m_IsListening=true;
			}
		}

		private void _update()
		{
			Wavelength	wavelength=NonProtocolModel.getInstance().getCurrentWavelength();
			// Skipped while this checkbox is writing and when there is no current channel; in both
			// cases the selection keeps its last value.
			if(wavelength != null && m_IsListening)
			{
				setSelected(wavelength.getEdgeConfocalMode());
				setState();
			}
		}

	}

	/**
	 * Checkbox bound to the current channel's open aperture flag. Like EdgeConfocalModeCheckBox,
	 * it uses its own m_IsListening guard to avoid echoing its writes.
	 */
	private class OpenApertureCheckBox extends JCheckBox implements ActionListener,
		CrtProtocolListener, CrtChannelListener, PclChannelListListener,
		PclChannelModifiedListener
	{
		private boolean	m_IsListening=true;

		public OpenApertureCheckBox()
		{
			super( "Open Aperture" );

			addActionListener(this);

			EventNotifier.addCrtProtocolEventListener(this);

			EventNotifier.addPclChannelModifiedEventListener(this);
			EventNotifier.addPclChannelListEventListener(this);
			EventNotifier.addCrtChannelEventListener(this);
		}


		public void evtPclChannelModified(PclChannelModifiedEvent e)
		{
			_updateAperture();
		}


		public void evtPclChannelList(PclChannelListEvent e)
		{
			_updateAperture();
		}


		public void evtCrtChannel(
			CrtChannelEvent e)
		{
			_updateAperture();
		}


		public void evtCrtProtocol(CrtProtocolEvent e)
		{
			_updateAperture();
		}


		public void actionPerformed(ActionEvent e)
		{
			_updateProtocol();
		}


		private void _updateProtocol()
		{
			m_IsListening=false;
			try
			{
				// Set the ex-aperture according to the currently selected channel
				Wavelength w = NonProtocolModel.getInstance().getCurrentWavelength();
				if(w != null)
				{
					// The selection is copied to the channel, and then the dashboard re-evaluates
					// the aperture controls, which setState disables while open aperture is on.
					w.setOpenAperture( isSelected(), true );
					setState();

					// Other listeners, including the edge confocal box, resync from the channel.
					// This checkbox skips the update while m_IsListening is false.
					EventNotifier.notifyPclChannelModifiedListeners(ProtocolConfig.getCurrentProtocol(), w);
				}
			}
			finally
			{
				m_IsListening=true;
			}
		}
		private void _updateAperture()
		{
			Wavelength	wavelength=NonProtocolModel.getInstance().getCurrentWavelength();
			if(wavelength != null && m_IsListening)
			{
				// Reads the channel's flag back, so an open aperture cleared by the edge confocal
				// box is unticked here.
				setSelected(wavelength.getOpenAperture());
				setState();
			}
		}
	}

	/**
	 * Drop-down button whose label summarises the current channel's imaging parameters and whose
	 * menu holds an ImgParamsEditorPanel. The panel is loaded from the channel when the menu opens
	 * and written back when it closes.
	 */
	private class ImgParamsButton extends DropDownButton
		implements PopupMenuListener, CrtProtocolListener, CrtChannelListener,
		PclChannelModifiedListener, PclChannelListListener, PropertyChangeListener
	{

		private ImgParamsEditorPanel m_ImgParamsPanel;

		ImgParamsButton()
		{
			// The initial label is replaced by update whenever a current channel exists. With no
			// border, no filled content area and a zero triangle, the button shows only its
			// link-coloured text.
			super(" 3-D   ");
			setToolTipText(" ");
			setMargin( new Insets(0, -10, 0, -6));
			setDropDownLocation(new Point(0, Double.valueOf(getPreferredSize().getHeight()).intValue()));
			setBorder(null);
			setContentAreaFilled(false);
			setOpaque( false );
			setTriangleSize( 0 );

			m_ImgParamsPanel = new ImgParamsEditorPanel(true);
			// An EDITZSTACK property change from the panel hides the menu. That runs
			// popupMenuWillBecomeInvisible, which stores the edits.
			m_ImgParamsPanel.addPropertyChangeListener("EDITZSTACK", this);
			getMenu().add(m_ImgParamsPanel);
			getMenu().addPopupMenuListener(this);

			EventNotifier.addCrtProtocolEventListener(this);
			EventNotifier.addCrtChannelEventListener(this);
			EventNotifier.addPclChannelModifiedEventListener(this);
			EventNotifier.addPclChannelListEventListener(this);
		}

		public void updateUI()
		{
			this.setForeground(IUIResources.getLinkColor(this));
			super.updateUI();
		}

		public void propertyChange(PropertyChangeEvent evt)
		{
			getMenu().setVisible(false);
		}

		public void actionPerformed(ActionEvent evt)
		{
			Wavelength chnl = NonProtocolModel.getInstance().getCurrentWavelength();
			if (chnl != null)
			{
				// The panel is switched to the view for the channel's image mode before the
				// inherited DropDownButton handling runs.
				m_ImgParamsPanel.show(chnl.getImageModeName());
			}
			super.actionPerformed(evt);
		}

		/**
		 * Recolours on each enabled change so the link colour follows the state.
		 */
		public void setEnabled(boolean flag)
		{
			super.setEnabled(flag);
			setForeground(IUIResources.getLinkColor(this));
		}

		/**
		 * Used through the placeholder tooltip set in the constructor; the text returned is fixed.
		 */
		public String getToolTipText(MouseEvent evt)
		{
			String txt="<HTML>Set imaging parameters.";

			return txt;
		}

		public void evtPclChannelList(PclChannelListEvent event)
		{
			update();
		}

		public void evtPclChannelModified(PclChannelModifiedEvent event)
		{
			update();
		}

		public void evtCrtChannel(CrtChannelEvent event)
		{
			update();
		}

		public void evtCrtProtocol(CrtProtocolEvent event)
		{
			update();
		}

		/**
		 * Builds the label from the image mode and Z-stack settings through MicroscopyCardPanel.
		 * With no current channel the label and enabled state stay as they were.
		 */
		public void update()
		{
			Wavelength chnl = NonProtocolModel.getInstance().getCurrentWavelength();
			if (chnl != null)
			{
				String mode = chnl.getImageModeName();
				String lbl = MicroscopyCardPanel.formatImgParamsString(
					mode,
			        chnl.getNumZ_steps(),
			        chnl.getZ_step_um(),
			        chnl.getZ_section_um(),
			        chnl.getZ_start_index(),
			        chnl.getFramesToAvg(),
			        chnl.getDOF_Factor());

				setText(lbl);

				// Enabled only for the listed image modes, each checked with isMatchingAndValid;
				// update disables the button for any other mode.
				if (
					ImageModeConfig.isMatchingAndValid(mode, ImageModeConfig.IMAGE_TYPE_3D) ||
					ImageModeConfig.isMatchingAndValid(mode, ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION) ||
					ImageModeConfig.isMatchingAndValid(mode, ImageModeConfig.IMAGE_TYPE_MAX_INTENSITY) ||
					ImageModeConfig.isMatchingAndValid(mode, ImageModeConfig.IMAGE_TYPE_2D) ||
					ImageModeConfig.isMatchingAndValid(mode, ImageModeConfig.IMAGE_TYPE_2D_PSF_DECON) ||
					ImageModeConfig.isMatchingAndValid(mode, ImageModeConfig.IMAGE_TYPE_2D_REFL_DECON) ||
					ImageModeConfig.isMatchingAndValid(mode, ImageModeConfig.IMAGE_TYPE_2_AND_HALF_D) ||
					ImageModeConfig.isMatchingAndValid(mode, ImageModeConfig.IMAGE_TYPE_FLAT_PHASE) )
				{
					setEnabled(true);
				}
				else
				{
					setEnabled(false);
				}
			}
		}

		public void popupMenuCanceled(PopupMenuEvent event)
		{
			// ignore
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent event)
		{
			// Closing the menu validates and corrects the panel's values against the channel,
			// copies them into the channel and refreshes the label.
			Wavelength chnl = NonProtocolModel.getInstance().getCurrentWavelength();
			if (chnl != null)
			{
				m_ImgParamsPanel.validateAndCorrect(chnl);
				m_ImgParamsPanel.retrieveChannelInfoFromGui(chnl);
				update();
			}
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent event)
		{
			Wavelength chnl = NonProtocolModel.getInstance().getCurrentWavelength();
			if (chnl != null)
			{
				// Opening the menu loads the channel's values into the panel. With no current
				// channel the panel keeps what it last showed.
				m_ImgParamsPanel.updateGuiInfoFromChannel(chnl);
			}
		}
	}

}
