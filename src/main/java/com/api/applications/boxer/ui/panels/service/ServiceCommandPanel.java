/*
 * Builds a Swing panel that sends free-text commands to the scanner and shows each reply. Pressing
 * Enter in the editable combo box or clicking Send starts a SwingWorker, and that worker runs
 * _sendCommand on a background thread while holding m_SendLock. _sendCommand reads the editor text
 * and adds any new text to the combo box history. It then sends the text through the shared
 * window's ICCommands and writes the command and the response or error into the Response tab. For
 * certain commands it then asks the shared ICSController to query the camera position again. A
 * second tab holds a ScanLogPanel for the scanner host.
 */
package com.api.applications.boxer.ui.panels.service;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IServiceConsoleUI;
import com.api.icsconnector.ICSController;
import com.api.icsconnector.communications.ICCommandStrings;
import com.api.icsconnector.communications.ICCommands;
import com.api.icsconnector.exception.ErrorMessageException;
import com.api.icsconnector.exception.UnknownResponseException;
import com.api.icsconnector.ui.panels.ScanLogPanel;
import com.api.ui.UIUtility;

import java.awt.BorderLayout;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

public class ServiceCommandPanel extends javax.swing.JPanel
{   
    /**
     * Read only in the constructor, to get the scanner host name for the log tab.
     */
    private final BoxerAppWindow m_MainFrame;
    private final IServiceConsoleUI m_Parent; // The parent that contains this panel

    // Private member fields

    private JComboBox m_ICCommandField = null;
    private JButton m_SendButton = null;
    private JTextArea m_ResponseArea = null;
    private ScanLogPanel m_LogArea = null;

    /**
     * True from mouse press to mouse release on Send; while it is set, the combo box listener
     * ignores its own action events, so a click on Send starts one send rather than two.
     */
    private boolean m_SendButtonPressed = false;

    /**
     * Timestamp of the last combo box action event that started a send; a later event with the
     * same timestamp is treated as a repeat and dropped.
     */
    long m_When = 0;

    /**
     * Lock held while a send runs, so sends started close together run one after another.
     */
    private final Object m_SendLock = new Object();
    
    /**
     * Creates a new instance of ServiceCommandPanel
     * @param mainFrame
     * @param parent
     */
    public ServiceCommandPanel(BoxerAppWindow mainFrame, IServiceConsoleUI parent)
    {
        m_MainFrame = mainFrame;
        m_Parent = parent;

        // Create the commands panel
        javax.swing.JPanel cmdPanel = new javax.swing.JPanel();
        cmdPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER));
        javax.swing.JLabel args = new javax.swing.JLabel("Command: ", javax.swing.SwingConstants.RIGHT);
        cmdPanel.add(args);
        m_ICCommandField = new javax.swing.JComboBox();
        // Setting the minimum, maximum and preferred sizes to the same 400-pixel width fixes the
        // field's size under the FlowLayout.
        java.awt.Dimension size = new java.awt.Dimension(400, UIUtility.getDefaultWidgetHeight());
        m_ICCommandField.setEditable(true);
        m_ICCommandField.setMinimumSize(size);
        m_ICCommandField.setMaximumSize(size);
        m_ICCommandField.setPreferredSize(size);
        cmdPanel.add(m_ICCommandField);
        m_ICCommandField.addActionListener(new java.awt.event.ActionListener() {
            // Fires when the user commits an edit or picks a history item; each event that passes
            // the checks below queues one background send and then records its timestamp.
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                // Test for the same event coming again...
                if ((m_When == e.getWhen()) || (m_SendButtonPressed))
                {
                    // Same event...don't process.
                    return;
                }

                // Sequence the ACTION
                SwingWorker worker = new SwingWorker() {

                    @Override
                    protected Object doInBackground() throws Exception
                    {
                        // SwingWorker runs on pooled threads, so this name stays on the pooled
                        // thread after the task ends.
                        Thread.currentThread().setName("ServiceCommandBThread-0");
                        // Both listeners lock the same object, so two sends started close together
                        // do not interleave their text in the response area.
                        synchronized (m_SendLock)
                        {
                            _sendCommand();
                        }

                        return null; // done
                    }
                };
                // Run the processing thread.
                worker.execute();

                // Set the event
                m_When = e.getWhen();
            }
        });
        m_SendButton = new javax.swing.JButton("Send");
        // Tracks the press and release directly because the press can make the combo box fire an
        // action event before the button's own action event arrives.
        m_SendButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent e)
            {
                m_SendButtonPressed = true;
            }

            public void mouseReleased(java.awt.event.MouseEvent e)
            {
                m_SendButtonPressed = false;
            }
        });
        // Starts the same locked send as the combo box, but without the timestamp or
        // pressed-button checks.
        m_SendButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                SwingWorker worker = new SwingWorker() {

                    @Override
                    protected Object doInBackground() throws Exception
                    {
                        Thread.currentThread().setName("ServicePanelSendThread");
                        synchronized (m_SendLock)
                        {
                            _sendCommand();
                        }

                        return null; // done
                    }
                };
                // Run the processing thread.
                worker.execute();


            }
        });
        cmdPanel.add(m_SendButton);

        // Response Area
        javax.swing.JTabbedPane tabs = new javax.swing.JTabbedPane(javax.swing.SwingConstants.BOTTOM);
        javax.swing.JPanel panel = new javax.swing.JPanel();
        panel.setLayout(new java.awt.BorderLayout());
        m_ResponseArea = new javax.swing.JTextArea();


        panel.add(new javax.swing.JScrollPane(m_ResponseArea), java.awt.BorderLayout.CENTER);
        // Create the log panel
        javax.swing.JPanel logPanel = new javax.swing.JPanel();
        logPanel.setLayout(new java.awt.BorderLayout());
        // The host name is read once here, so the log tab stays bound to the scanner known at
        // construction.
        String hostName = m_MainFrame.getScanManager().getScannerHostname();
        m_LogArea = new ScanLogPanel(hostName, "ICS Log", "showlog");
        logPanel.add(m_LogArea, java.awt.BorderLayout.CENTER);

        // Establish the tab layout
        tabs.add(panel, "Response");
        tabs.add(logPanel, "Log");

        // Now setup this layout itself
        setLayout(new java.awt.BorderLayout());
        add(cmdPanel, BorderLayout.NORTH);
        add(tabs, BorderLayout.CENTER);
    }

    private void _sendCommand()
    {
        // Fetched on every send from the shared window instance.
        ICCommands icCommands = BoxerAppWindow.getSharedInstance().getScanManager().getICCommands();
            
        // Clearing first leaves only this command's exchange in the area.
        m_ResponseArea.setText("");
        // If the editor or its item is null, this placeholder is still echoed and passed to
        // sendDirectCommand below.
        String command = "No command entered";
        if (m_ICCommandField.getEditor() == null || m_ICCommandField.getEditor().getItem() == null)
        {
            // do nothing
        } else
        {
            // Uses the editor's text rather than the selected item, so the text exactly as typed
            // is what gets sent.
            command = m_ICCommandField.getEditor().getItem().toString();
            // Test if we want to add the item to the history.
            // Do we have this item in the list?
            int index = ((DefaultComboBoxModel) m_ICCommandField.getModel()).getIndexOf(command);
            // getIndexOf compares with equals, so an identical string is not added twice, but
            // "az,1" and "AZ,1" are stored as separate entries; the cast relies on the default
            // model that the no-argument JComboBox constructor creates.
            if (index == -1)
            {
                ((DefaultComboBoxModel) m_ICCommandField.getModel()).addElement(command);
            }

        }
        m_ResponseArea.append("Command: " + command + "\nResponse:\n");
        try
        {             
            // The three catch branches show, in order, the scanner's error text, the unexpected
            // reply, or a generic failure message; after any of them the code goes on to the caret
            // move and the position check.
            String response = icCommands.sendDirectCommand(command);
            m_ResponseArea.append(response);
            
        } catch (ErrorMessageException e)
        {
            m_ResponseArea.append("Error Received:\n" + e.getICSResponseErrorMessage());
        } catch (UnknownResponseException e)
        {
            m_ResponseArea.append("Unknown Response Received:\n" + e.getMessage());
        } catch (Exception e)
        {
            m_ResponseArea.append("Error sending command to scanner.\n" + e.getMessage());
        }
        
        // Bring insertion point to bottom
        this.m_ResponseArea.setCaretPosition(this.m_ResponseArea.getText().length());
        
        // If this was a query command then get the new position
        if ((command.regionMatches(true, 0, ICCommandStrings.AX + ",", 0, 3)) ||
                (command.regionMatches(true, 0, ICCommandStrings.AY + ",", 0, 3)) ||
                (command.regionMatches(true, 0, "AZ,", 0, 3)) ||
                (command.regionMatches(true, 0, ICCommandStrings.AXY + ",", 0, 4)) ||                
                (command.regionMatches(true, 0, "AXYZ,", 0, 5)) ||                
                (command.regionMatches(true, 0, ICCommandStrings.RX + ",", 0, 3)) ||
                (command.regionMatches(true, 0, ICCommandStrings.RY + ",", 0, 3)) ||
                (command.regionMatches(true, 0, ICCommandStrings.RZ + ",", 0, 3)) ||
                (command.regionMatches(true, 0, ICCommandStrings.RXY + ",", 0, 4)) ||         
                (command.regionMatches(true, 0, "RXYZ,", 0, 5)) ||         
                command.equalsIgnoreCase("C") ||
                command.equalsIgnoreCase("STANDBY") ||
                command.equalsIgnoreCase("UNLOAD"))
        {
            // Reached for the prefixes above, compared case-insensitively over the given length,
            // or for an exact C, STANDBY or UNLOAD; for example "az,10" matches "AZ," over 3
            // characters, while "AZ10" and "AZ" do not, because the comma is inside the compared
            // region and a command shorter than the region never matches.
            try
            {
                // Any failure of this position query is swallowed, so the response already shown
                // stays unchanged.
                ICSController.getSharedInstance().queryCameraPosition();
            } catch (Exception e)
            {
                // Do nothing; such is life.
            }
        }         

    }
}
