package com.api.applications.boxer.ui.frames;

import com.api.applications.boxer.utils.BoxerUtil;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.utils.ScpHandler;
import com.api.icsconnector.utils.SshHandler;
import com.api.iwl.util.CommonUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.SoftBevelBorder;

public class IncellICServerInstaller extends JFrame
{
	public static Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
	public static final Border emptyBorder20 = new EmptyBorder(20, 20, 20, 20);
	public static final Border emptyBorder10 = new EmptyBorder(10, 10, 10, 10);
	public static final Border space = new EmptyBorder(5, 5, 5, 5);
	public static final Border etchedBorder10 = new CompoundBorder(new EtchedBorder(), emptyBorder10);
	public static final Border etchedBorder = new CompoundBorder(new EtchedBorder(), new EmptyBorder(5, 5, 5, 5));
	public static final Border raisedBorder = new BevelBorder(BevelBorder.RAISED);
	public static final Border lightLoweredBorder = new BevelBorder(BevelBorder.LOWERED, Color.white, Color.gray);
	public static final Border loweredBorder = new SoftBevelBorder(BevelBorder.LOWERED);
	private static final int PREFERRED_WIDTH = 680;
	private static final int PREFERRED_HEIGHT = 200;
	
	// current product name for application
	private String m_ProductName = null;
	
	private String m_InstrumentNameQuery = "Enter the instrument name (or IP address).";
	/** The auxiliary controller RPMs to be installed on the instrument */
	private static File [] m_AuxRPMList = null;
	
	/** The Scanner software location on client PC */
	private final String m_ScannerSoftwareFolderPath = System.getProperty("user.dir") +
			File.separator + "scanner_software";
	
	/** The Scanner software location on the client PC */
	private final File m_ScannerSoftwareFolder = new File(m_ScannerSoftwareFolderPath);
	
	/** The controller software to be installed on the instrument */
	private File m_ControllerRPM = null;
	
	/** The serial number of the system being updated */
	private String m_SerialNum = null;
	
	/** Start time of the installation */
	private long m_StartTime = 0;
	
	// Various image icons
	private final ImageIcon m_PointIcon;
	private final ImageIcon m_PassIcon;
	private final ImageIcon m_FailIcon;
	
	// various labels
	private final JLabel m_ConnectIconLabel;
	private final JLabel m_InstallingIconLabel;
	private final JLabel m_CompleteIconLabel;
	private final JLabel m_ConnectLabel;
	private final JLabel m_InstallingLabel;
	private final JLabel m_CompleteLabel;
	
	// main buttons
	private final JButton m_CancelButton;
	private final JButton m_NextButton;
	
	// various components
	private final JPanel m_ConnectPanel;
	private final JPanel m_InstallPanel;
	private final JPanel m_CompletePanel;
	
	/**
	 * These strings are the CardLayout keys passed to showCard, and m_CurrentCardName is compared
	 * against them to decide what Next does.
	 */
	private final String m_ConnectPanelName = "ConnectPanelName";
	private final String m_InstallPanelName = "InstallPanelName";
	private final String m_CompletePanelName = "CompletePanel";
	
	// Initially, the connect panel is displayed
	private String m_CurrentCardName = m_ConnectPanelName;
		
	// default font for labels, textfields, and buttons
	private final Font m_DefaultFont = new Font("Dialog", Font.BOLD, 12);
	
	// default bold italic font for labels, textfields, and buttons
	private final Font m_DefaultItalicFont = new Font("Dialog", Font.BOLD | Font.ITALIC, 12);
	
	// The card layout to step through the various dialogs
	private CardLayout m_CardLayout = null;
	
	// The Main panel with the card layout 
	private JPanel m_Cards = null;
	
	/** The scanner name (DNS name or IP address) */
	private JTextField m_ScannerNameField;
	
	private String m_ScannerName;
		
	// Layout labels
	private final JLabel m_StdConnectInfoLabel;
	private final JLabel m_RPM_NameLabel;
	private final JLabel m_InstallInfoLabel;
	private final JTextArea m_CompleteInfoArea;
	
	/** provides support for SCP file transfer */
	private ScpHandler m_ScpHandler;
	
	/** provides support for sending SSH commands */
	private SshHandler m_SshHandler;
			
	/**
	 * Constructor
	 * @param productName  the product (instrument type) to install the software for
	 */
	public IncellICServerInstaller(String productName)
	{	
		m_ProductName = productName;
				
		// This only logs. The equals calls below still need a non-null product name.
		if (m_ProductName == null) Debug.warn("NULL product name. No RPMS installed. Programming Error.");
		
		if (!m_ScannerSoftwareFolder.exists())
		{
		}
		
		// get the controller RPM and system update file
		_determineRPMS();

		// Set Nimbus Look and Feel
		try
		{
		    // Set before any component is created so the components pick it up. The loop does not
		    // stop early; a failure to load leaves the default look and feel.
		    for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
		    {
		        if ("Nimbus".equals(info.getName()))
		        {
		            UIManager.setLookAndFeel(info.getClassName());
		        }
		    }
		}
		catch (Exception e)
		{ // Nimbus is not available. Resort to default.
		}
		
		// set the output to the console as well
		Debug.logToStdOut(true);

		// Control number of rotating log files
		Debug.setMaxNumberRotatingLogFiles(10);

		// Turn on rotation behavior. We will overwrite log files in a window.
		Debug.setUseRotatingLogFiles(true);
		
		// Each product logs to its own folder, which is created if it is missing.
		String inCellICSLogFolder = BoxerUtil.getSharedInstance().getLogFolder(m_ProductName);
		String logFilePath = inCellICSLogFolder + File.separator + "server_installer_log.txt";
		File logFolder = new File(inCellICSLogFolder);
		if (!logFolder.exists()) CommonUtil.createFolder(logFolder);
		// Console output and rotation settings are applied before the log file is opened, so they
		// already hold for the first entry.
		Debug.logToFile(true, logFilePath);
		
		m_PointIcon = SimpleImageIcon.loadImageIcon("/images/finger.gif");
		m_PassIcon = SimpleImageIcon.loadImageIcon("/images/pass20.gif");
		m_FailIcon = SimpleImageIcon.loadImageIcon("/images/cross.gif");
		
		// The same timestamp is used for the start message in the log.
		m_StartTime = System.currentTimeMillis();
		Date date = new Date(m_StartTime);
		Debug.info("Beginning instrument control software installation procedure. " + date.toString());
		
		// Set the Frame's properties.
		setTitle(m_ProductName + " - Instrument Control Software Installer");
		// The icon file name is built from the product name. If it cannot be loaded, the shared
		// fallback icon is used, and if that also fails the frame keeps its default icon.
		Image image = SimpleImageIcon.loadImage("/images/" + m_ProductName + " icon 64.gif");
		if (image == null) image = SimpleImageIcon.loadImage("/images/app_fallback_icon.gif");
		if (image != null) setIconImage(image);
		setResizable(false);
		
		// Set preferred size
		int prefWidth = screen.width > PREFERRED_WIDTH ? PREFERRED_WIDTH : screen.width;
		int prefHeight = screen.height > PREFERRED_HEIGHT ? PREFERRED_HEIGHT : screen.height;
		
		// Set location 
		int prefX = (screen.width - prefWidth) / 2;
		int prefY = (screen.height - prefHeight) / 2;
		
		// Set size and location
		setSize(prefWidth, prefHeight);
		setBounds(prefX, prefY, prefWidth, prefHeight);
		
		Container contentPane;
		contentPane = getContentPane();
		JPanel mainPanel = new JPanel();
		mainPanel.setBorder(etchedBorder);
		mainPanel.setLayout(new BorderLayout());
		contentPane.add(mainPanel, BorderLayout.CENTER);
				
		JPanel stepsPanel = new JPanel();
		stepsPanel.setLayout(new GridBagLayout());
		stepsPanel.setBorder(etchedBorder10);
		
		// --------- Steps Panel ---------
		// Initial Icons
		m_ConnectIconLabel = new JLabel();
        m_ConnectIconLabel.setIcon(m_PointIcon);
        m_InstallingIconLabel = new JLabel();
        m_CompleteIconLabel = new JLabel();
        
        m_ConnectLabel = new JLabel("Find Instrument", SwingConstants.LEFT);
        m_ConnectLabel.setFont(m_DefaultFont);
        
        m_InstallingLabel = new JLabel("Install Software", SwingConstants.LEFT);
        m_InstallingLabel.setFont(m_DefaultFont);
        
        m_CompleteLabel = new JLabel("Complete", SwingConstants.LEFT);
        m_CompleteLabel.setFont(m_DefaultFont);
				
		int rowIndex = 0;
        // Steps use rows 0, 2 and 4 (icon in column 0, text in column 1); rows 1 and 3 hold blank
        // spacer labels.
        stepsPanel.add(m_ConnectIconLabel, new GridBagConstraints(0, rowIndex, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));           
        stepsPanel.add(m_ConnectLabel, new GridBagConstraints(1, rowIndex, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        rowIndex++;
        stepsPanel.add(new JLabel("   "), new GridBagConstraints(0, rowIndex, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        rowIndex++;
        stepsPanel.add(m_InstallingIconLabel, new GridBagConstraints(0, rowIndex, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));           
        stepsPanel.add(m_InstallingLabel, new GridBagConstraints(1, rowIndex, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        rowIndex++;
        stepsPanel.add(new JLabel("   "), new GridBagConstraints(0, rowIndex, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        rowIndex++;
        stepsPanel.add(m_CompleteIconLabel, new GridBagConstraints(0, rowIndex, 1, 1, 0, 0, GridBagConstraints.WEST,	GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));           
        stepsPanel.add(m_CompleteLabel, new GridBagConstraints(1, rowIndex, 1, 1, 0, 0, GridBagConstraints.WEST,	GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
                
		// --------- the card component ---------
		// Create the card layout components 
		m_CardLayout = new CardLayout();
		m_Cards = new JPanel();
		m_Cards.setBorder(etchedBorder);
		m_Cards.setLayout(m_CardLayout);
		 		
		// --------- Connect Panel ---------
		m_ConnectPanel = new JPanel();
		m_ConnectPanel.setLayout(new GridBagLayout());
		
		m_ScannerNameField = new JTextField(BaseApplication.DefaultIP_1);
		m_ScannerNameField.setColumns(16);
		
		if (m_ProductName.equals("Cytell Utility") ||
				 m_ProductName.equals("Cytell Analyzer"))
			m_StdConnectInfoLabel = new JLabel(BaseApplication.DefaultIP_1 + " is the standard IP address for Cytell instruments.", SwingConstants.LEFT);
		else m_StdConnectInfoLabel = new JLabel(BaseApplication.DefaultIP_1 + " is the standard IP address for IN Cell instruments.", SwingConstants.LEFT);
		// productName must be one of the names handled in _determineRPMS; for any other name
		// m_ControllerRPM is still null here.
		m_RPM_NameLabel = new JLabel("Controller software package: " + m_ControllerRPM.getName(), SwingConstants.LEFT);
		
		// GridBagLayout gives empty rows no height, so starting at row 2 and skipping row 4 adds
		// no space. Only the spacer label creates a gap.
		int row = 2;		
		m_ConnectPanel.add(new JLabel("    "), new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		row++;
		m_ConnectPanel.add(m_ScannerNameField, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		row += 2;		
		m_ConnectPanel.add(m_StdConnectInfoLabel, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		row++;
		m_ConnectPanel.add(m_RPM_NameLabel, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		m_Cards.add(m_ConnectPanelName, m_ConnectPanel);
				
		// --------- Installation Panel ---------
		m_InstallPanel = new JPanel();
		m_InstallPanel.setBorder(lightLoweredBorder);
		m_InstallPanel.setLayout(new BorderLayout());
		
		m_InstallInfoLabel = new JLabel("Instrument found. Press \"Next\" to begin the installation.", SwingConstants.LEFT);
		m_InstallInfoLabel.setBorder(new EmptyBorder(5, 10, 5, 10));
		m_InstallInfoLabel.setFont(m_DefaultFont);
		
        ImageCanvas iCanvas = new ImageCanvas();
        m_InstallPanel.add(iCanvas, BorderLayout.CENTER);
        m_InstallPanel.add(m_InstallInfoLabel, BorderLayout.SOUTH);
		
        // add the install panel to the card panel
		m_Cards.add(m_InstallPanelName, m_InstallPanel);
				
		// --------- Complete Panel ---------
		m_CompletePanel = new JPanel();
		m_CompletePanel.setLayout(new BorderLayout());
		m_CompletePanel.setBorder(lightLoweredBorder);
		
		m_CompleteInfoArea = new JTextArea();
		m_CompleteInfoArea.setEditable(false);
		JScrollPane completeScroller = new JScrollPane(m_CompleteInfoArea);
		m_CompletePanel.add(completeScroller, BorderLayout.CENTER);
		
		// add the complete panel to the card panel
		m_Cards.add(m_CompletePanelName, m_CompletePanel);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BorderLayout());
		
		// Cancel button
		m_CancelButton = new JButton("Cancel");
		m_CancelButton.addActionListener
		(
				new ActionListener()
				{public void actionPerformed(ActionEvent e) {_quit();}}
		);
		
		// Next or action button
		m_NextButton = new JButton("Next");
		m_NextButton.setEnabled(true);
		m_NextButton.addActionListener
		(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// The current card name decides what Next does: connect and verify, start
						// the installation thread, or quit.
						if (m_CurrentCardName.equals(m_ConnectPanelName))
						{							
							m_ScpHandler = new ScpHandler();
							m_SshHandler = new SshHandler();
							// Output collection is turned on because the install steps later read
							// and log getOutputInfo().
							m_SshHandler.setCollectOutputInfo(true);
							
							try
							{
								// Both handlers connect to the trimmed field text. m_ScannerName
								// is stored only after both connections succeed, and the reconnect
								// before icrestart reuses it.
								m_ScpHandler.setupScpConnectionWithPasswordAuthentication(m_ScannerNameField.getText().trim(), "root", "ROOT_PASSWORD");
								m_SshHandler.setupSSHConnectionWithPasswordAuthentication(m_ScannerNameField.getText().trim(), "root", "ROOT_PASSWORD");
								m_ScannerName = m_ScannerNameField.getText().trim();
																
								// verify the instrument type
								if (_verifyInstrumentType())
								{
									// get the controller RPM and system update file
									_determineRPMS();																
									
									m_ConnectIconLabel.setIcon(m_PassIcon);								
									m_InstallingIconLabel.setIcon(m_PointIcon);								
									m_CompleteIconLabel.setIcon(null);
									
									if (m_ScannerName.equals(BaseApplication.DefaultIP_1))
									{
										// From here the field no longer holds the address, which
										// is why the reconnect uses m_ScannerName rather than the
										// field text.
										m_ScannerNameField.setText("Connected. Ready for installation.");
										m_StdConnectInfoLabel.setText("");
									}
									
									m_CompleteIconLabel.setIcon(null);
									showCard(m_InstallPanelName);
								}
							}
							catch (Exception exc)
							{
								exc.printStackTrace();
								// The message text tells an unreachable address apart from other
								// failures: the first gets a warning dialog, the rest an error
								// dialog.
								if (exc.getMessage().contains("Could not connect for"))
								{
									JOptionPane.showMessageDialog(IncellICServerInstaller.this,
									    	"<HTML>Unable to find an instrument with address/name \"" +
									    	m_ScannerNameField.getText().trim() + "\"<BR><BR>" +
									    	"Press \"OK\" and then \"Cancel\" if only the Simulator is required.<BR><BR>" +
											"Alternatively, resolve the connnection issue and then proceed.<BR>",
									    	"Instrument Not Found",
									    	JOptionPane.WARNING_MESSAGE);
								}
								else
								{
									JOptionPane.showMessageDialog(IncellICServerInstaller.this,
									    	"<HTML>Unable to connect to instrument " + m_ScannerNameField.getText().trim() + "\n" + exc.getMessage(),
									    	"Instrument Not Found",
									    	JOptionPane.ERROR_MESSAGE);
								}
								Debug.warn(this, exc.getMessage());
							}
						}
						else if (m_CurrentCardName.equals(m_InstallPanelName))
						{
							// spawn a separate thread to perform the time-consuming installation
							new InstallationThread().start();
						}
						else if (m_CurrentCardName.equals(m_CompletePanelName))
						{
							_quit();
						}
					}}
		);
		
		JPanel helpPanel = new JPanel();
		helpPanel.add(m_CancelButton);
		buttonPanel.add(helpPanel, BorderLayout.WEST);
		
		JPanel navigationPanel = new JPanel();
		navigationPanel.add(m_NextButton);
		buttonPanel.add(navigationPanel, BorderLayout.EAST);
		
		mainPanel.add(stepsPanel, BorderLayout.WEST);
		mainPanel.add(m_Cards, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);		
		
		addWindowListener
		(
				new WindowAdapter()
				{public void windowClosing(WindowEvent e) {_quit();}}
		);
		
		// show the connect panel and simulate the "next" button click
		showCard(m_ConnectPanelName);
		// Runs the Next handler during construction, so a connection to the default address is
		// tried before main makes the frame visible, and any dialog from that attempt appears
		// first.
		m_NextButton.doClick();
	}
	
	/**
	 * Show the specified view (panel)
	 * @param cardName the view to be displayed 
	 */
	public void showCard(String cardName)
	{
		m_CurrentCardName = cardName;
		m_CardLayout.show(m_Cards, m_CurrentCardName);
	}
	
	/**
	 * Get the instrument type from the serial number
	 * 
	 * @return the instrument type, or "Unknown"
	 * @throws Exception
	 */
	protected String _getTypeFromSerialNumber() throws Exception
	{
		// Also returned unchanged when no SSH session is connected.
		String instrumentType = "Unknown";
		
		if ((m_SshHandler != null) && m_SshHandler.isConnected())
		{
			String command = "get_system_serial_num.sh";
			m_SshHandler.sendCommand(command);
			
			// give the scanner a chance to get the info back 
			Thread.sleep(2000);
        	   		
			m_SshHandler.syncCommand("Verifying serial number", 10.0, m_InstallInfoLabel);

			// get the serial number
			m_SerialNum = m_SshHandler.getCommandResponse(command).trim().toLowerCase();

			if (m_SerialNum.startsWith("lx"))
			{
				instrumentType = "Cytell Utility";
			}
			else if (m_SerialNum.startsWith("bc"))
			{
				instrumentType = "Cytell Analyzer";
			}
			else if (m_SerialNum.startsWith("bx"))
			{
				instrumentType = "IN Cell Analyzer 2000";
			}
			else if (m_SerialNum.startsWith("bk"))
			{
				instrumentType = "IN Cell Analyzer 6000";
			}
			else if (m_SerialNum.startsWith("bf"))
			{
				instrumentType = "IN Cell Analyzer 6500";
			}
			else if (m_SerialNum.startsWith("mk"))
			{
				instrumentType = "IN Cell Analyzer 2200";
			}
			else if (m_SerialNum.startsWith("mh"))
			{
				instrumentType = "IN Cell Analyzer 2500";
			}
			else if (m_SerialNum.startsWith("cd"))
			{
				instrumentType = "Cell DIVE";
			}
			
			else
			{
				JOptionPane.showMessageDialog(null, "Unable to determine the instrument type from " + m_SerialNum);
				m_SshHandler.logEntireSession();
			}
		}
		
		return instrumentType;
	}
	
	/**
	 * Check the instrument type
	 */
	private boolean _verifyInstrumentType()
	{
		// Stays true when there is no session or when an exception is caught, so the caller still
		// advances. Only a declined confirmation returns false.
		boolean cont = true;
		
		if ((m_SshHandler != null) && m_SshHandler.isConnected())
		{
			Debug.info("Verifying instrument type...\n");	

			try
			{
				String instrumentType = _getTypeFromSerialNumber();
				if (!instrumentType.equals(m_ProductName))
				{
					int option = JOptionPane.showConfirmDialog(null,
						String.format("<HTML>The '%s' package should not be used to update the '%s' instrument (SN " + m_SerialNum + ").<BR><BR>Are you sure you want to install the package on this instrument?", m_ProductName, instrumentType),
						"Incorrect Instrument Type",
						JOptionPane.YES_NO_OPTION);
					
					cont = (option == JOptionPane.YES_OPTION);
					Debug.info("Mismatched instrument type. Continue = " + cont);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				
				// Disable the next button, but leave the cancel button so the user can exit
				m_NextButton.setEnabled(false);
				JOptionPane.showMessageDialog(IncellICServerInstaller.this, "Failed to install the instrument control software (RPM): \n" + e.getMessage(), "Error ", JOptionPane.ERROR_MESSAGE);
				Debug.warn(this, e.getMessage());
			}
		}
		
		return cont;
	}

	/**
	 * Based on the product (instrument type), determine the RPMs
	 */
	private boolean _determineRPMS()
	{
		boolean exists = true;
		boolean is64Bit = false;
		
		// get the controller OS info (determine whether it's 64-bit)
		if ((m_SshHandler != null) && m_SshHandler.isConnected())
		{		
			String command = "uname -a";
			try
			{
				m_SshHandler.sendCommand(command);
				Debug.info(command);		

				m_SshHandler.syncCommand("Determining controller OS...", 5.0, m_InstallInfoLabel);

				String commandResponse = m_SshHandler.getCommandResponse(command);
				
				// Only the Cytell products use is64Bit; every other model has one fixed package.
				if (commandResponse.contains("x86_64"))
				{
					is64Bit = true;
				}
				else is64Bit = false;			
			}
			catch (Exception e) {Debug.warn(this, e.getMessage());}
		}
		
		// get the controller RPM and system update files from the
		// local software folder according to the scanner model.
		if (m_ProductName.equals("IN Cell Analyzer 2000"))
		{
			m_ControllerRPM = new File(m_ScannerSoftwareFolder, "controller-bx-7.4-28238.i686.rpm");
			m_AuxRPMList = new File[3];
			m_AuxRPMList[0] = new File(m_ScannerSoftwareFolder, "libblas3-3.3.1-10.1.i386.rpm");
			m_AuxRPMList[1] = new File(m_ScannerSoftwareFolder, "liblapack3-3.3.1-10.1.i386.rpm");
			m_AuxRPMList[2] = new File(m_ScannerSoftwareFolder, "python-numpy-1.6.1-15.1.i386.rpm");
		}
		else if (m_ProductName.equals("IN Cell Analyzer 6000"))
		{
			m_ControllerRPM = new File(m_ScannerSoftwareFolder, "controller-bk-7.4-28238.i686.rpm");
			m_AuxRPMList = null;
		}
		else if (m_ProductName.equals("IN Cell Analyzer 6500"))
		{
			m_ControllerRPM = new File(m_ScannerSoftwareFolder, "controller-bf-7.4-28238.x86_64.rpm");
			m_AuxRPMList = null;
		}
		else if (m_ProductName.equals("IN Cell Analyzer 2200"))
		{
			m_ControllerRPM = new File(m_ScannerSoftwareFolder, "controller-mk2-7.4-28238.i686.rpm");
			m_AuxRPMList = null;
		}
		else if (m_ProductName.equals("IN Cell Analyzer 2500"))
		{
			m_ControllerRPM = new File(m_ScannerSoftwareFolder, "controller-mh-7.4-28238.x86_64.rpm");
			m_AuxRPMList = null;
		}
		else if (m_ProductName.equals("Cell DIVE"))
		{
			m_ControllerRPM = new File(m_ScannerSoftwareFolder, "controller-cd-7.4-28238.x86_64.rpm");
			m_AuxRPMList = null;
		}		
		else if (m_ProductName.equals("Cytell Utility"))
		{
			if (is64Bit)
			{
				m_ControllerRPM = new File(m_ScannerSoftwareFolder, "controller-lynx-6.2-25576.x86_64.rpm");
				m_AuxRPMList = new File[1];
				m_AuxRPMList[0] = new File(m_ScannerSoftwareFolder, "libglademm24-2.6.7-10.el7.nux.x86_64.rpm");
			}
			else
			{
				m_ControllerRPM = new File(m_ScannerSoftwareFolder, "controller-lynx-6.2-25576.i686.rpm");
				m_AuxRPMList = new File[1];
				m_AuxRPMList[0] = new File(m_ScannerSoftwareFolder, "libglademm24-2.6.7-3.1.el6.i686.rpm");
			}			
		}
		else if (m_ProductName.equals("Cytell Analyzer"))
		{
			if (is64Bit)
			{
				m_ControllerRPM = new File(m_ScannerSoftwareFolder, "controller-lynx-6.2-25576.x86_64.rpm");
				m_AuxRPMList = new File[1];
				m_AuxRPMList[0] = new File(m_ScannerSoftwareFolder, "libglademm24-2.6.7-10.el7.nux.x86_64.rpm");
			}			
			else
			{
				m_ControllerRPM = new File(m_ScannerSoftwareFolder, "controller-lynx-6.2-25576.i686.rpm");
				m_AuxRPMList = new File[1];
				m_AuxRPMList[0] = new File(m_ScannerSoftwareFolder, "libglademm24-2.6.7-3.1.el6.i686.rpm");
			}
		}
		else
		{
			Debug.warn("Unrecognized product name. No RPMS installed. Programming Error.\n");	
			exists = false;
		}
		
		// A missing file only clears the return value; m_ControllerRPM keeps the path and is still
		// shown and used later.
		if ((m_ControllerRPM == null) || !m_ControllerRPM.exists())
		{
			exists = false;
		}
		
		// Update the display if we have changed the package name
		if (m_RPM_NameLabel != null) m_RPM_NameLabel.setText("Controller software package: " + m_ControllerRPM.getName());
		
		return exists;
	}
	
	/**
	 * Terminate the application
	 */
	private void _quit()
	{
		// Cancel, Done and closing the window all end the whole JVM here.
		System.exit(0);
	}
	
	/**
	 * Clear the response
	 */
	private void _clearResponse()
	{
		// Only counts the lines of the collected output, stopping at 10000. The handler's output
		// itself is not changed here.
		String text = m_SshHandler.getOutputInfo();

		StringTokenizer tknizer = new StringTokenizer(text, "\n");

		int loops = 0;
		int maxLoops = 10000;

		String currentLine = null;
		while (tknizer.hasMoreTokens() && loops < maxLoops)
		{
			currentLine = tknizer.nextToken().trim();
			loops++;
		}

		if (loops >= maxLoops)
		{
			m_InstallInfoLabel.setText("Error while clearing the ssh handler response. Too many loops " + loops);
		}
	}
	
	/**
	 * Checking the result of an event. 
	 * @param expectedResponse
	 * @param message the message to be displayed in the label during waiting
	 * @return whether the operation was a success or not.
	 */
	private boolean _checkInstallationResult(String expectedResponse, String message)
	{
		// Polls the collected output once a second for at most 40 rounds. A round succeeds on any
		// trimmed line equal to "0" (the status printed by "; echo $?") or to expectedResponse.
		// The whole output is rescanned each round, so a matching line from an earlier command
		// also counts.
		boolean success = false;
		
		boolean tryAgain = true;
		int loops = 0;
		int maxLoops = 40;

		while (tryAgain && loops < maxLoops)
		{
			try
			{
				Thread.sleep(1000);
				
				// wait indicator
				message += ".";
				// One dot is appended per round as a wait indicator, so the label text grows by
				// one character each second.
				m_InstallInfoLabel.setText(message);
			}
			catch (InterruptedException e){}
			
			String text = m_SshHandler.getOutputInfo();

			String currentLine = null;
			StringTokenizer tknizer = new StringTokenizer(text, "\n");

			while (tknizer.hasMoreTokens())
			{
				currentLine = tknizer.nextToken().trim().trim();
				
				if (currentLine.equals("0") || currentLine.equals(expectedResponse))
				{
					success = true;
					tryAgain = false;
					break;
				}				
			}
				
			loops++;
		}

		if (loops >= maxLoops)
		{
			m_InstallInfoLabel.setText("RPM installation may have failed. Installation procedure timed-out.");
		}

		return success;
	}	
	
	/**
	 * RPM installation step
	 * @return whether the operation was a success or not.
	 */
	public boolean _startInstallation() throws Exception
	{
		boolean success = false; // to be used by the rest of the script
		
		// disable the next button so that the user can't click multiple times and confuse the situation
		m_NextButton.setEnabled(false);
		
	 	String infoText = "Stopping the instrument control program...";
		m_InstallInfoLabel.setText(infoText);
		Debug.info(infoText); 
		
 		// Stop the instrument control program
		m_SshHandler.sendCommand("icstop");
		Debug.info("icstop");	
		// icstop gets no sync call; this fixed 15 second pause is the only wait before the
		// directory is created and files are uploaded.
		Thread.sleep(15*1000);

		// create a rpms directory if it doesn't already exist		
		String command = "mkdir -p /usr/local/rpms";  // '-p' does not return an error if the folder already exists
		m_SshHandler.sendCommand(command);
		Debug.info(command);		
		m_SshHandler.syncCommand("Confirming directory creation.", 5, m_InstallInfoLabel); 

		// upload the new rpms to the desired directory
		String filePath = m_ControllerRPM.getAbsolutePath();
		
		infoText = "Downloading " + m_ControllerRPM.getName() + "...";
		Debug.info(infoText);
		m_InstallInfoLabel.setText(infoText);
		// The controller package is uploaded first, then each auxiliary package, all into
		// /usr/local/rpms/. The rpm commands below build their paths from these same file names.
		m_ScpHandler.uploadFile(filePath, "/usr/local/rpms/");

		if ((m_AuxRPMList != null) && (m_AuxRPMList.length > 0))
		{
			for (int i = 0; i < m_AuxRPMList.length; i++)
			{
				filePath = m_AuxRPMList[i].getAbsolutePath();
				
				infoText = "Downloading " + m_AuxRPMList[i].getName() + "...";
				m_InstallInfoLabel.setText(infoText);
				Debug.info(infoText);
				m_ScpHandler.uploadFile(filePath, "/usr/local/rpms/");
			}
		}		

		// Check for an existing installation. Special case for BX-2000: do an uninstall first, and then an install.
		infoText = "Checking the environment...";
		m_InstallInfoLabel.setText(infoText);
		Debug.info(infoText);
        
        command = null;
		if (m_ProductName.equals("IN Cell Analyzer 2000"))
		{
	        // The paths are relative, so they resolve against the SSH shell's working directory.
	        // Only the 2000 goes through this removal and the rpm -e step before the new install.
	        command = "rm -rf awparifb ics Boxer EEProm-2249.hex nmpy SamsungEC16 ScannerSoftware";
	        Debug.info(command);
	        m_SshHandler.sendCommand(command);
	        m_SshHandler.syncCommand("Confirming old file removal.", 60, m_InstallInfoLabel);
	        
	        infoText = "Removing pre-existing software...";
			m_InstallInfoLabel.setText(infoText);
			Debug.info(infoText);

	        command = "rpm -e softWoRx-BX-ICS softWoRx-BX-ScanServer softWoRx-BX-ICS-photometrics";
	        Debug.info(command);
	        m_SshHandler.sendCommand(command);
	        m_SshHandler.syncCommand("Confirming old RPM removal.", 480, m_InstallInfoLabel);
		}
		
		// Install any aux. RPMS
		if ((m_AuxRPMList != null) && (m_AuxRPMList.length > 0))
		{
			infoText = "Installing support software... Please wait...";
			m_InstallInfoLabel.setText(infoText);
			Debug.info(infoText);
			// All auxiliary packages go into one rpm command, so rpm handles them together, and
			// they are in place before the controller package is installed.
			command = "rpm -U --force ";
			for (int i=0; i<m_AuxRPMList.length; i++)
				command += "/usr/local/rpms/" + m_AuxRPMList[i].getName() + " ";
			// Prints rpm's exit status once it finishes, so "0" in the output marks success.
			command += "; echo $?";
	        Debug.info(command);
			// The wait after this scales with the package count: the three 2000 packages give
			// 300.0 * 3 = 900.0.
			m_SshHandler.sendCommand(command);
			// Wait for installation to complete
			m_SshHandler.syncCommand("Confirming auxiliary RPM installation.", (300.0 * m_AuxRPMList.length), m_InstallInfoLabel);
		}
				
		infoText = "Installing the new software...";
		m_InstallInfoLabel.setText(infoText);
		Debug.info(infoText);
		// install the new rpm
		command = "rpm -U --force ";
		// Special condition for these packages: skip the dependency checks
		if (m_ProductName.equals("IN Cell Analyzer 6500") ||
				m_ProductName.equals("IN Cell Analyzer 2500") ||
					m_ProductName.equals("Cell DIVE"))
			command +=  " --nodeps ";
		command += "/usr/local/rpms/" + m_ControllerRPM.getName() + " ";		
		command = command + "; echo $?";
		Debug.info(command);
		m_SshHandler.sendCommand(command);

		// Wait for installation to complete
		m_SshHandler.syncCommand("Confirming new RPM installation.", 240, m_InstallInfoLabel);

		// the installation is complete only if rpm echoed a zero exit status
		String response = m_SshHandler.getCommandResponse(command).trim();
		success = response.equals("0") || response.endsWith("\n0");
		// The whole collected output is also written to the log.
		String output = m_SshHandler.getOutputInfo();
		Debug.info(output);
		
		infoText = "Restarting the instrument...";
		m_InstallInfoLabel.setText(infoText);
		Debug.info(infoText);

		// Confirm everything is ready
		m_SshHandler.syncCommand("Confirming ready to start.", 10, m_InstallInfoLabel);
			        
        // Make a new connection to the instrument before restarting.
		m_SshHandler.disconnectSSH();
		// The old session is closed and a new one opened to the same address; icrestart is sent
		// only over the new session.
		Debug.info("Reconnecting to root@" + m_ScannerName + "...");
		m_SshHandler.setupSSHConnectionWithPasswordAuthentication(m_ScannerName, "root", "ROOT_PASSWORD");
		m_SshHandler.sendCommand("icrestart");
		Thread.sleep(10*1000);
		
		// Allow some time for ICS to finish its installation procedures
		if (m_SshHandler.syncCommand("Confirming final ICS installation procedures.", 240, m_InstallInfoLabel))
		{
			// A true result from syncCommand is treated as a time-out here. The 10 second pause
			// keeps the message visible before the thread continues.
			infoText = "Time-out error during confirmation of the final installation procedures.";
			m_InstallInfoLabel.setText(infoText);
			Thread.sleep(10*1000);
		}
		
		return success;
	}
	
	/**
	 * Launch the installer for the default product
	 */
	public static void main(String[] args)
	{
		// With no argument handling, the installer always starts for this product.
		String productName = "IN Cell Analyzer 2200";
		IncellICServerInstaller server = new IncellICServerInstaller(productName);
		server.setVisible(true);
	}
	
	/**
	 * Special thread to do the long update installation without affecting the user interface
	 */
	private class InstallationThread extends Thread
	{
		public InstallationThread()
		{
			super();
		}
		
		@Override
		public void run()
		{
			try
			{
				if (_startInstallation())
				{
					// the installation is complete. 
					showCard(m_CompletePanelName);
					m_NextButton.setText("Done");
					m_NextButton.setEnabled(true);
					// On success Cancel is disabled, and Next, now labelled "Done", reaches _quit
					// through the complete-card branch.
					m_CancelButton.setEnabled(false);
					
					m_ConnectIconLabel.setIcon(m_PassIcon);
					m_InstallingIconLabel.setIcon(m_PassIcon);
					m_CompleteIconLabel.setIcon(m_PointIcon);
					
					String text = "The installation is finished.\n" + m_ControllerRPM.getName() + "\nhas been installed on the instrument.";
					m_CompleteInfoArea.setText(text);
				}
				else
				{
					String errorMsg = "Unable to install the instrument control software.\nPlease review the log file for details.";
					JOptionPane.showMessageDialog(IncellICServerInstaller.this, errorMsg, "Error ", JOptionPane.ERROR_MESSAGE);
        			Debug.warn(this, errorMsg);
				}
			}			
			catch (Exception e)
			{
				// Next is not re-enabled on this path (it was disabled when the installation
				// started), while Cancel stays enabled, so Cancel or closing the window ends the
				// program.
				showCard(m_CompletePanelName);
				e.printStackTrace();
				String errorMsg = "Installation failed: \n" + e.getMessage();
				JOptionPane.showMessageDialog(IncellICServerInstaller.this, errorMsg, "Error ", JOptionPane.ERROR_MESSAGE);
    			Debug.warn(this, e.getMessage());
    			
    			m_CompleteInfoArea.setText(errorMsg);
    			m_InstallingIconLabel.setIcon(m_FailIcon);
    			m_CompleteIconLabel.setIcon(m_FailIcon);
    			m_NextButton.setText("Done");
			}
		}
	}
	
	/**
	 * Empty placeholder component shown in the installation panel.
	 */
	private class ImageCanvas extends JComponent
	{
		/**
		 * paint is overridden to draw nothing, so the component only fills the centre of the
		 * install panel above the status label.
		 */
		public void paint(Graphics g) { ;} // do nothing panel
	} // end-of-class ImageCanvas
}
