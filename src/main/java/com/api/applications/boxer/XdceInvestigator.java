/*
 * Builds and launches a Swing window that hosts a report panel in investigator mode, with a Help
 * menu that opens an HTML help page. main takes the product name from the first argument, tries to
 * switch to the Nimbus look and feel, then creates the frame on the event dispatch thread. The
 * constructor wires the close box to end the JVM, builds the menu, adds the panel, has it build
 * its report list, and packs the frame. The help dialog is built on the first Help click and
 * reused afterwards.
 */
package com.api.applications.boxer;

import com.api.applications.boxer.ui.panels.ReportPanel;
import com.api.framework.util.Debug;
import com.api.framework.util.Platform;
import com.api.framework.util.SimpleImageIcon;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLEditorKit;

/**
 * The Report Generator dialog.
 * 
 */
public class XdceInvestigator extends JFrame
{
    /** Report panel. */
    private ReportPanel m_Panel;

    /**
     * Create the Report Generator dialog.
     */
    public XdceInvestigator(final String productName)
    {
        super();
        setTitle("Report Generator");
        setIconImage(SimpleImageIcon.loadImageIcon("/images/data_inspection.gif").getImage());

        // exit the JVM if the user clicks the TOP X
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt)
            {
                System.exit(0);
            }
        });

        // create the main layout panel
        m_Panel = new ReportPanel(productName, ReportPanel.ReportPanelUsage.INVESTIGATOR);

        // add a help menu
        JMenu helpMenu = new JMenu("Help");
        JMenuItem helpMI = new JMenuItem("Help");
        helpMI.addActionListener(new ActionListener()
        {
            // Kept in the listener so the dialog is built once. Later clicks only show the same
            // instance again, with its page already loaded.
            private XdceInvestigatorHelpDialog m_HelpDlg;
    
            public void actionPerformed(ActionEvent e)
            {
                if (m_HelpDlg == null)
                {
                    m_HelpDlg = new XdceInvestigatorHelpDialog();
                }
                m_HelpDlg.setVisible(true);
            }
        });
        helpMenu.add(helpMI);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);

        getContentPane().add(m_Panel);
        // The list is built before pack, so pack measures the panel with its list already filled.
        m_Panel.buildReportList();
        pack();
    }
	
    /**
     * Launch the application.
     *
     * @param args Command line arguments - the first one is the product name
     */
    public static void main(String[] args)
    {
        // No other check of the argument count is made, so running with no arguments throws
        // ArrayIndexOutOfBoundsException before any window appears.
        final String productName = args[0];
        
        try
        {
            // setup Nimbus LAF if available
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
            {
                // The loop does not break, so the last entry named Nimbus wins. An exception from
                // setLookAndFeel ends the loop, and the default look and feel stays.
                if ("Nimbus".equals(info.getName()))
                {
                    UIManager.setLookAndFeel(info.getClassName());
                }
            }
        }
        catch (final Exception e)
        {
            // just use the default Java LAF
        }
        // The frame is built and shown on the event dispatch thread, as Swing requires.
        // productName is final so the anonymous Runnable can capture it.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                new XdceInvestigator(productName).setVisible(true);
            }
        });
    }
    
    /**
     * Help display.
     */
    private class XdceInvestigatorHelpDialog extends JDialog
    {

        public XdceInvestigatorHelpDialog()
        {
            JEditorPane helpPane = new JEditorPane();
            helpPane.setEditable(false);

            setTitle("Report Generator Help");
            // This size is what pack below uses, so the dialog opens at 900 by 600 pixels whatever
            // the page holds.
            setPreferredSize(new Dimension(900, 600));
            JScrollPane helpPaneScrollPane = new JScrollPane(helpPane);
            helpPane.setEditorKit(new HTMLEditorKit());
            String helpFilePath = Platform.getApplicationDir() + File.separator
                    + "DataExport.htm";
            try
            {
                helpPane.setPage(new File(helpFilePath).toURI().toURL());
            }
            catch (Exception ex)
            {
                // A load failure is only logged, and the dialog still opens with an empty pane.
                Debug.warn(this, "Failed to load help file:" + helpFilePath, ex);
            }
            getContentPane().add(helpPaneScrollPane);
            pack();
        }
    }
}
