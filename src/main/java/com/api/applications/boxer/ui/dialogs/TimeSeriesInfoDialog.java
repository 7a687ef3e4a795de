/*
 * Keeps one lazily created log window for time-series scans. During setup it subscribes to image
 * acquisition events. It writes a start line when an event with the time-series T0 ID arrives, and
 * it appends warning text passed to addMessage. A stored preference, set through three radio
 * buttons, decides whether a new message shows the window on every message, only on the first
 * message after a scan start, or never. The scan-started flag and the "No messages" placeholder
 * flag are shared by the event handler and addMessage, so whichever writes first clears the
 * placeholder.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.events.ImgAcquisitionListener;
import com.api.applications.boxer.ui.components.userdefined.ActionButton;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.framework.util.RunnableWithArgs;
import com.api.iwl.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class TimeSeriesInfoDialog extends JDialog implements ImgAcquisitionListener
{
    // --------------------------------------------------------------------
    // [Inner Class]
    // --------------------------------------------------------------------
    /**
     * An inner enum providing a type-safe way of defining configuration options.
     */
    private enum Visibility
    {
    		/**
    		 * Each constant's string is what is written to and read back from the preferences;
    		 * since fromString maps unknown strings to ONCE, changing a string here makes
    		 * previously stored values fall back to ONCE.
    		 */
    		AUTO("auto"),
        	ONCE("once"),
        	NEVER("never")
        	;

        	// --------------------------------------------------------------------
        	// [Constructor]
        	// --------------------------------------------------------------------
        	private Visibility(String type)
        	{
        		m_Type = type;
        	}
        	// --------------------------------------------------------------------
        	// [Methods]
        	// --------------------------------------------------------------------
        	public String toString()
        	{
        		return m_Type;
        	}
        	// --------------------------------------------------------------------
        	public static final Visibility fromString(String s)
        	{
        		if(AUTO.m_Type.equals(s))
        		{
        			return AUTO;
        		}
        		else if(ONCE.m_Type.equals(s))
        		{
            		return ONCE;
        		}
        		else if(NEVER.m_Type.equals(s))
        		{
            		return NEVER;
        		}
        		else
        		{
        			// Any unrecognized or null string, such as an unset preference, falls back to
        			// ONCE; calling equals on the constant's string keeps a null argument from
        			// throwing.
        			return ONCE;
        		}
        	}
        	// --------------------------------------------------------------------
        	// [Member Data]
        	// --------------------------------------------------------------------
        	/** Setting. */
        	private final String m_Type;
    }

    /**
     * A radio button that stores its visibility option in the preferences
     * when selected.
     */
    private class VisibilityButton extends JRadioButton implements ActionListener
    {
        	/**
        	 * Compared by identity against the parsed preference in _init to choose which button
        	 * starts selected.
        	 */
        	public Visibility m_Vis;
        	// --------------------------------------------------------------------
        	// [Constructor]
        	// --------------------------------------------------------------------
        	public VisibilityButton(String label, Visibility vis)
        	{
        		super(label);
        		m_Vis = vis;
        		addActionListener(this);
        	}
        	/**
        	 * {@InheritDoc}
        	 */
        	public void actionPerformed(ActionEvent e)
        	{
        		// Runs when the user clicks the button, so the chosen option is stored at once
        		// with no OK step; the stored text is the enum's toString value.
        		BoxerConfigEngine.getSharedInstance().getBoxerPreferences().setTimeSeriesInfoDlgSetting(m_Vis.toString());
        	}
    }

    /**
     * The single shared instance, created by initInstance; until then getInstance returns null.
     */
    private static TimeSeriesInfoDialog m_TimeSeriesInfoDialog = null;
    private JTextArea m_InfoArea;

    /**
     * Set when a time-series scan starts and cleared once the dialog is shown in ONCE mode, so
     * only the first warning of each scan brings the window up.
     */
    private boolean m_StartedScan = false;
    // --------------------------------------------------------------------
    // [Member Data]
    // --------------------------------------------------------------------
    /** The set of property button instances.. */
    List<VisibilityButton> m_VisButtons = new ArrayList<VisibilityButton>();
	// --------------------------------------------------------------------
	private boolean m_NoMsgs;

	// ====================================================================
	// [Singleton Definition]
	// ====================================================================
    public static TimeSeriesInfoDialog initInstance(BoxerAppWindow parent)
    {
        // Later calls return the existing dialog and ignore their parent argument, so the first
        // caller's window stays the owner.
        if (m_TimeSeriesInfoDialog==null)
        {
            m_TimeSeriesInfoDialog = new TimeSeriesInfoDialog(parent);
        }
        return m_TimeSeriesInfoDialog;
    }
    // --------------------------------------------------------------------
    public static TimeSeriesInfoDialog getInstance()
    {
        // Returns null if initInstance has not run yet.
        return m_TimeSeriesInfoDialog;
    }

    // --------------------------------------------------------------------
    // [Constructor]
    // the constructor is private in the Singleton Pattern
    // --------------------------------------------------------------------
    private TimeSeriesInfoDialog(BoxerAppWindow parent)
    {
        super(parent);
        init();
        setLocation(200, 200);
        setResizable(true); }
    // ====================================================================
    // [Methods]
    // ====================================================================
    private void init()
    {
        // An exception while building the UI is only logged, so the constructor still returns a
        // dialog that may be partly built.
        try
        {
            setLayout(new BorderLayout());
            setTitle("Time Series Scan Log");

            // Add etched boarder to the data display
            Container displayContainer = getContentPane();
            JPanel dataPanel = new JPanel();
            dataPanel.setBorder( GuiUtil.etchedBorder );
            dataPanel.setLayout( new BorderLayout( ));
            displayContainer.add( dataPanel, BorderLayout.CENTER );

            m_InfoArea = new JTextArea();
            m_InfoArea.setEditable( false );
            m_InfoArea.setLineWrap( true );
            JScrollPane scrollPane = new JScrollPane( m_InfoArea );
            scrollPane.setPreferredSize( new Dimension( 450, 150 ));
            dataPanel.add( scrollPane, BorderLayout.CENTER );

            ButtonGroup visGroup = new ButtonGroup();

            // Buttons are added to m_VisButtons in this order, which is also their top-to-bottom
            // order in the option panel.
            VisibilityButton visOnceButton = new VisibilityButton("The first time a warning occurs in a scan.", Visibility.ONCE);
            m_VisButtons.add( visOnceButton );
            VisibilityButton visAutoButton = new VisibilityButton("Each time a warning occurs.", Visibility.AUTO);
            m_VisButtons.add( visAutoButton );
            VisibilityButton visNeverButton = new VisibilityButton("Never", Visibility.NEVER);
            m_VisButtons.add( visNeverButton );

            JPanel optionPanel = new JPanel();
            optionPanel.setLayout(new GridLayout(0, 1));
            optionPanel.add(new JLabel( "Automatically display this dialog:" ));
            for (VisibilityButton vb : m_VisButtons)
            {
                // The shared ButtonGroup keeps at most one option selected at a time.
                visGroup.add( vb );
                optionPanel.add( vb );
            }
            optionPanel.add(new JLabel( "<html><I>To open this dialog manually at any time, select 'Time Series Scan Log...' from the Applications menu."));

            // Must run after the buttons are in m_VisButtons and after m_InfoArea exists, because
            // it selects the stored option and writes the placeholder text.
            _init();

            dataPanel.add( optionPanel, BorderLayout.SOUTH );

            // Add END button
            JPanel endPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT ));
            ActionButton clearButton = new ActionButton("Clear");
            clearButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // Empties the area without restoring the "No messages" placeholder.
                    m_InfoArea.setText("");
                }
            });
            endPanel.add( clearButton );
            ActionButton endButton = new ActionButton("Close");
            endButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // Hides rather than disposes, so the singleton keeps its text and listener and
                    // can be shown again.
                    setVisible(false);
                }
            });
            endPanel.add( endButton );
            add( endPanel, BorderLayout.SOUTH );

            pack();
            // Registered only if every earlier step succeeded, and only after m_InfoArea has been
            // created.
            EventNotifier.addImgAcquisitionEventListener(this);
        }
        catch( Exception e )
        {
            Debug.warn("bad", e);
        }
    }
    public void addMessage(String msg)
    {
    	// The message is handed to the runnable as an argument and read back with getArgs()[0]
    	// when it runs.
    	Runnable runnable = new RunnableWithArgs(msg)
		{
    		public void run()
			{
	            // The first real message replaces the placeholder instead of being appended after
	            // it.
	            if( m_NoMsgs )
	            {
            		m_NoMsgs = false;
	            	m_InfoArea.setText("");
	            }
	            // The preference is read on every message, so a changed option applies to the next
	            // warning without reopening the dialog.
	            final Visibility vis = Visibility.fromString(BoxerConfigEngine.getSharedInstance().getBoxerPreferences().getTimeInfoWarningDlgSetting());
	            m_InfoArea.append("   " + getArgs()[0] + "\n");
	            // Example: in ONCE mode after a scan start, the first warning shows the dialog and
	            // clears m_StartedScan, so a second warning in the same scan only appends; in
	            // NEVER mode messages are appended but the dialog is never shown.
	            if(vis == Visibility.AUTO || (vis == Visibility.ONCE && m_StartedScan))
	            {
	            	setVisible(true);
		            m_StartedScan = false;
	            }
			}
		};
		// Run on the event dispatch thread
		if(!SwingUtilities.isEventDispatchThread())
		{
			// From any other thread the update is queued on the event dispatch thread, so it
			// happens later but in call order.
			SwingUtilities.invokeLater(runnable);
		}
		else
		{
			// Already on the event dispatch thread, the update runs at once.
			runnable.run();
		}
    }
	@Override
	public void evtImgAcqusition(ImgAcquisitionEvent event)
	{
        // Only the time-series T0 event ID is handled; all other acquisition events are ignored.
        if(event.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_TIME_SERIES_T0)
        {
            // Arms ONCE mode so that the next warning in this scan shows the dialog.
            m_StartedScan = true;
            if( m_NoMsgs )
            {
            	m_NoMsgs = false;
            	m_InfoArea.setText("");
            }
            Date date = new Date();
            String time;
            // Debug.DEBUG_DATE_FORMAT is a shared formatter, so formatting is done while holding
            // its lock.
            synchronized (Debug.DEBUG_DATE_FORMAT)
            {
                time = Debug.DEBUG_DATE_FORMAT.format(date);
            }
            // The line carries its own trailing newline and names the current protocol and the
            // formatted time.
            String msg = String.format("Started Time Series Protocol %s (%s)\n",
            							ProtocolConfig.getCurrentProtocol().getNameP(),
            							time);
            m_InfoArea.append( msg );
        }
	}

	private void _init()
	{
        // Because fromString never returns null, one of the three buttons always ends up selected.
        Visibility vis = Visibility.fromString(BoxerConfigEngine.getSharedInstance().getBoxerPreferences().getTimeInfoWarningDlgSetting());
        for (VisibilityButton vb : m_VisButtons)
        {
            if ( vb.m_Vis == vis)
            {
            	vb.setSelected( true );
                break;
            }
        }
        
    	// m_NoMsgs marks this placeholder so that the first scan start or message clears it.
    	m_InfoArea.setText("No messages");
        m_NoMsgs = true;
	}
}
