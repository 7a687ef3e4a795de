/*
 * Shows a small fixed-size, non-resizable "Please Wait" dialog centred on the screen, with a
 * status message beside an hourglass icon. Both constructors call init, which builds the panel.
 * Callers then set the text with setMessage and show or hide the dialog themselves. The window's
 * close button is ignored, so only code can take the dialog off the screen.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.ui.lookandfeel.IUIStatusLabel;
import com.api.framework.util.SimpleImageIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.SoftBevelBorder;

public class WaitingDialog extends JDialog
{
	/**
	 * Ready-made message texts for setMessage.
	 */
	public static final String MESSAGE_CANCEL_SCAN  = "Canceling run, please wait...";
	public static final String MESSAGE_MEASURE_CAMERA_BIAS = "Measuring camera bias...";
	public static final String MESSAGE_LOADING_IMAGE_STACK = "Loading image stack...";
	public static final String MESSAGE_SHUTTING_DOWN_INSTRUMENT = "Shutting down the instrument...";
    public static final String MESSAGE_EJECTING_PLATE_SLIDE = "Ejecting plate/slide...";

	/**
	 * Read once when the class loads, so later changes to the screen size are not seen.
	 */
	protected static Dimension screen = Toolkit.getDefaultToolkit ().getScreenSize ();

    public static final Border emptyBorder20 = new EmptyBorder(20, 20, 20, 20);
    public static final Border emptyBorder10 = new EmptyBorder(10, 10, 10, 10);
    public static final Border etchedBorder10 = new CompoundBorder(new EtchedBorder(), emptyBorder10);
	public static final Border etchedBorder = new CompoundBorder(new EtchedBorder(), new EmptyBorder(5, 5, 5, 5));

    public final static Border raisedBorder      = new BevelBorder(BevelBorder.RAISED);
    public final static Border lightLoweredBorder= new BevelBorder(BevelBorder.LOWERED, Color.white, Color.gray);
    public final static Border loweredBorder     = new SoftBevelBorder(BevelBorder.LOWERED);
    
    protected static final int PREFERRED_WIDTH  = 320;
    protected static final int PREFERRED_HEIGHT = 100;

    private ImageIcon m_WaitingIcon;
    private JLabel m_IconLabel;
    private JLabel m_InfoLabel;
	private final Font defaultFont = new Font( "Dialog", Font.BOLD | Font.ITALIC, 12 );

	/**
	 * Protected so subclasses can add components to it after init has run.
	 */
	protected JPanel WorkingPanel;

	public WaitingDialog()
	{
		init();
	}
	public WaitingDialog(JFrame owner)
	{
		super(owner);
        init();
	}
	
	protected void init()
	{
        this.setTitle( "Please Wait" );
		// Each dimension is clamped to the screen size; for example, on a 1920x1080 screen the
		// 320x100 dialog is placed at left (1920-320)/2 = 800 and top (1080-100)/2 = 490.
		int preferredWidth = (PREFERRED_WIDTH < screen.width)? PREFERRED_WIDTH : screen.width;
		int preferredHeight = (PREFERRED_HEIGHT < screen.height)? PREFERRED_HEIGHT : screen.height;
		int left = (screen.width - preferredWidth) / 2;
		int top  = (screen.height - preferredHeight) / 2;
		this.setSize( preferredWidth, preferredHeight );
		// setBounds repeats the size and also sets the position.
		this.setBounds( left, top, preferredWidth, preferredHeight );
        this.setResizable (false);

        Container contentPane = getContentPane();
        WorkingPanel = new JPanel();
        WorkingPanel.setLayout( new BorderLayout() );
        WorkingPanel.setBorder( etchedBorder );
        contentPane.add( WorkingPanel, BorderLayout.CENTER);

        m_IconLabel = new JLabel ("");
        m_WaitingIcon = SimpleImageIcon.loadImageIcon("/images/hourglass.gif");
        m_IconLabel.setIcon(m_WaitingIcon);
        
        // Starts empty; setMessage fills it in later.
        m_InfoLabel = new IUIStatusLabel("", JLabel.CENTER);
        m_InfoLabel.setFont( defaultFont );

        WorkingPanel.add(m_InfoLabel, BorderLayout.CENTER);
        WorkingPanel.add(m_IconLabel, BorderLayout.EAST);
	}

	public void setMessage(String message)
	{
        m_InfoLabel.setText(message);
	}
	public String getMessage()
	{
	    return m_InfoLabel.getText();
	}
	// Ignore the window's close button so the dialog cannot be dismissed by the user
	protected void processWindowEvent (WindowEvent e)
	{
		// Every other window event, including WINDOW_CLOSED, is still passed to JDialog's
		// handling.
		if( e.getID() != WindowEvent.WINDOW_CLOSING )
		{
			super.processWindowEvent (e);
		}
	}
}
