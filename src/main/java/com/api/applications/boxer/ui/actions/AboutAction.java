/*
 * Builds and shows an About dialog in HTML: application name, build, memory use, network
 * addresses, instrument versions read from the scan manager, a grid of regional support contacts
 * and notices. The constructor takes the version strings from ScanManager once and fills the
 * contact list. Each action event builds a fresh option pane with a single OK button, and
 * getAboutMessage rebuilds the HTML on each call so memory figures are current. _buildContactTable
 * lays the contact list out column by column in a table.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.utils.BoxerUtil;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.framework.util.Platform;
import com.api.icsconnector.managers.ScanManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Implements the action needed to provide the About
 * dialog for the application.
 *
 */
public class AboutAction
    extends AbstractAction
{

    /**
     * Owner window passed to createDialog, which places the dialog relative to it.
     */
    private final BoxerAppWindow m_MainFrame;

    /**
     * Instrument strings captured once at construction; a null value is shown as "unknown" in the
     * message.
     */
    private String m_ICVersion = null;
    private String m_NanoVersion = null;
    private String m_IOBoardVersion = null;
    private String m_CameraVersion = null;
    private String m_InstSerialNum = null;

    /**
     * Kept in a field so the OK listener can dispose the dialog that the latest event opened.
     */
    private JDialog m_AboutDialog;
    private JOptionPane m_OptionPane;

    /**
     * HTML contact entries filled by _init; their order decides which table cell each entry lands
     * in.
     */
    private Vector<String> m_Model = new Vector<String>();


    /**
     * Create an AboutAction class.
     *
     * @param mainFrame      a reference the main application
     */
    public AboutAction(BoxerAppWindow mainFrame) {
        m_MainFrame = mainFrame;

        // Values are a snapshot taken here, so later changes on the instrument show only in a new
        // AboutAction.
        m_ICVersion = ScanManager.getSharedInstance().getICVersion();
        m_NanoVersion = ScanManager.getSharedInstance().getNanoVersion();
        m_IOBoardVersion = ScanManager.getSharedInstance().getIOBoardVersion();
        m_CameraVersion = ScanManager.getSharedInstance().getCameraVersion();
        m_InstSerialNum = ScanManager.getSharedInstance().getInstSerialNum();

        // Must run before any message is built, since the contact table reads m_Model.
        _init();
    }

    /**
     * Show the About dialog.
     *
     * @param actionEvent request to show dialog from the user
     *
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // A new pane per event means each dialog shows memory and addresses as of that click.
        m_OptionPane = new JOptionPane();
        m_OptionPane.setMessage(getAboutMessage());
        m_OptionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent eventObj) {
                m_AboutDialog.dispose();
            }
        });
        // The single custom OK button closes the dialog through the dispose call in its own
        // listener.
        m_OptionPane.setOptions(new Object[]{ okButton });
        m_AboutDialog = m_OptionPane.createDialog(m_MainFrame, "About");
        // createDialog returns a modal dialog, so this call blocks until OK disposes it or the
        // window is closed.
        m_AboutDialog.setVisible(true);
    }

    /**
     * Return the about message string for the application.
     *
     * @return a string containing the About message for the application.
     *
     */
    public String getAboutMessage() {

        // Set for the listed instrument kinds; only the non-Cytell branch uses it, to tag the
        // camera version.
        Boolean is_linux_platform = false;
        if (BaseApplication.isBlink() || BaseApplication.isMark2() || BaseApplication.isBlueFin()
            || BaseApplication.isMahi() || BaseApplication.isCellDive()) {
            is_linux_platform = true;
        }

        // Empty separator, so table rows are joined with nothing between them.
        final String szNewLine = "";
        String szMessage = null;
        // Count of MAC rows to add; zero adds none.
        final int numMAC_Addresses = BoxerUtil.getSharedInstance().getNumMAC_Addresses();
        // The Cytell branch differs from the other only by leaving out the I/O board row and the
        // camera tag.
        if (BaseApplication.getInstance().isCytell()) {
            // Used heap is total minus free memory, shown in whole MiB by integer division by
            // 1048576; e.g. 300 MiB total and 120 MiB free show 180, beside the heap maximum.
            szMessage = //
                // the name and version should always be first
                "<HTML> <TABLE> " + szNewLine //
                + "<TR><TD><B>Application:</B></TD><TD>" //
                + BaseApplication.getInstance().getApplicationName() + "</TD></TR>" + szNewLine //
                + "<TR><TD><B>Version:</B></TD><TD>" + "7.4" + "-"
                + "17241" + " "
                + (Platform.isRunning64BitMode() ? " (64-bit)" : "(32-bit)") + "</TD></TR>" + szNewLine //
                + "<TR><TD><B>Version Date:</B></TD><TD>" //
                + "May 28, 2020" + "</TD></TR>" + szNewLine //
                + "<TR><TD><B>Program Memory:</B></TD><TD>" //
                + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1048576)
                + " / " + (Runtime.getRuntime().maxMemory() / 1048576) + " Mb (used / max)"
                + "</TD></TR>" + szNewLine //
                + "<TR><TD><B>IP  Address:</B></TD><TD>" //
                + BoxerUtil.getSharedInstance().getIPAddress() + "</TD></TR>" + szNewLine;
            // list the MAC addresses
            for (int ii = 0; ii < numMAC_Addresses; ii++) {
                // Rows are numbered from 1 while indices start at 0; e.g. two addresses give rows
                // 1 and 2 from indices 0 and 1, each address formatted with a dash separator.
                szMessage += "<TR><TD><B>MAC Address " + (ii + 1) + ":</B></TD><TD>"
                             + BoxerUtil.getSharedInstance().getMAC_Address(ii, "-") + "</TD></TR>"
                             + szNewLine;
            }
            // Each null version falls back to "unknown" so its row is still shown; the 6 by 4
            // contact table has 24 cells, matching the 24 entries _init adds, so further entries
            // would not appear and fewer would leave blank cells.
            szMessage += "<TR><TD><B>Instrument Serial Num:</B></TD><TD>"
                         + (m_InstSerialNum != null ? m_InstSerialNum : "unknown") + "</TD></TR>" + szNewLine //
                         + "<TR><TD><B>ICS Version:</B></TD><TD>"
                         + (m_ICVersion != null ? m_ICVersion : "unknown") + "</TD></TR>" + szNewLine //
                         + "<TR><TD><B>Nanomotion Version:</B></TD><TD>"
                         + (m_NanoVersion != null ? m_NanoVersion : "unknown") + "</TD></TR>"
                         + szNewLine//
                         + "<TR><TD><B>Camera Version:</B></TD><TD>"
                         + (m_CameraVersion != null ? m_CameraVersion : "unknown") + "</TD></TR>"
                         + szNewLine //
                         + "<TR><TD></TD><TD></TD></TR>" + szNewLine //
                         + "</TABLE>" + "<B>For Technical Support, contact:</B><BR>"//
                         + _buildContactTable(6, 4) + "<BR><TABLE>" + szNewLine //
                         + "<TR><TD><small>This product includes software developed at The Apache Software Foundation (http://www.apache.org/)."
                         + "</TD></TR></TABLE><BR><TABLE>" + szNewLine //
                         + "<TR><TD><small>This product uses Jython (http://www.jython.org/).<BR><small>Jython is \"Copyright (c) 2007 Python Software Foundation; All Rights Reserved\""
                         + "</TD></TR></TABLE></HTML>";
        }
        else {
            szMessage = //
                // the name and version should always be first
                "<HTML> <TABLE> " + szNewLine //
                + "<TR><TD><B>Application:</B></TD><TD>" //
                + BaseApplication.getInstance().getApplicationName() + "</TD></TR>" + szNewLine //
                + "<TR><TD><B>Version:</B></TD><TD>" + "7.4" + "-"
                + "17241" + " "
                + (Platform.isRunning64BitMode() ? " (64-bit)" : "(32-bit)") + "</TD></TR>" + szNewLine //
                + "<TR><TD><B>Version Date:</B></TD><TD>" //
                + "May 28, 2020" + "</TD></TR>" + szNewLine //
                + "<TR><TD><B>Program Memory:</B></TD><TD>" //
                + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1048576)
                + " / " + (Runtime.getRuntime().maxMemory() / 1048576) + " Mb (used / max)"
                + "</TD></TR>" + szNewLine //
                + "<TR><TD><B>IP  Address:</B></TD><TD>" //
                + BoxerUtil.getSharedInstance().getIPAddress() + "</TD></TR>" + szNewLine;
            // list the MAC addresses
            for (int ii = 0; ii < numMAC_Addresses; ii++) {
                szMessage += "<TR><TD><B>MAC Address " + (ii + 1) + ":</B></TD><TD>"
                             + BoxerUtil.getSharedInstance().getMAC_Address(ii, "-") + "</TD></TR>"
                             + szNewLine;
            }
            // Same rows as the Cytell branch plus the I/O board version, and the camera version
            // gains a firmware/fpga tag when is_linux_platform is set.
            szMessage += "<TR><TD><B>Instrument Serial Num:</B></TD><TD>"
                         + (m_InstSerialNum != null ? m_InstSerialNum : "unknown") + "</TD></TR>" + szNewLine //
                         + "<TR><TD><B>ICS Version:</B></TD><TD>"
                         + (m_ICVersion != null ? m_ICVersion : "unknown") + "</TD></TR>" + szNewLine //
                         + "<TR><TD><B>Nanomotion Version:</B></TD><TD>"
                         + (m_NanoVersion != null ? m_NanoVersion : "unknown") + "</TD></TR>"
                         + szNewLine//
                         + "<TR><TD><B>I/O Board Version:</B></TD><TD>"
                         + (m_IOBoardVersion != null ? m_IOBoardVersion : "unknown") + "</TD></TR>"
                         + szNewLine//
                         + "<TR><TD><B>Camera Version:</B></TD><TD>"
                         + (m_CameraVersion != null ? m_CameraVersion : "unknown")
                         /* Append the appropriate verbage */
                         + (is_linux_platform ? " (firmware/fpga)" : "") //
                         + "</TD></TR>" + szNewLine //
                         + "<TR><TD></TD><TD></TD></TR>" + szNewLine //
                         + "</TABLE>" + "<B>For Technical Support, contact:</B><BR>"//
                         + _buildContactTable(6, 4) + "<BR><TABLE>" + szNewLine //
                         + "<TR><TD><small>This product includes software developed at The Apache Software Foundation (http://www.apache.org/)."
                         + "</TD></TR></TABLE><BR><TABLE>" + szNewLine //
                         + "<TR><TD><small>This product uses Jython (http://www.jython.org/).<BR><small>Jython is \"Copyright (c) 2007 Python Software Foundation; All Rights Reserved\""
                         + "</TD></TR></TABLE></HTML>";
        }
        // Each built message is logged at info level before being returned.
        Debug.info(szMessage);
        return szMessage;
    }



    /**
     * Adds 24 HTML fragments, one per region; the constructor calls it once, so a further call
     * would append duplicates.
     */
    private void _init() {
        m_Model.add("<B><small>Asia Pacific</B><BR><small>Tel: 555-0100<BR><small>Fax: 555-0101");
        m_Model.add("<B><small>Australasia</B><BR><small>Tel: 555-0102<BR><small>Fax: 555-0103");
        m_Model.add("<B><small>Austria</B><BR><small>Tel: 555-0104<BR><small>Fax: 555-0105");
        m_Model.add("<B><small>Belgium</B><BR><small>Tel: 555-0106<BR><small>Fax: 555-0107");
        m_Model.add("<B><small>Canada</B><BR><small>Tel: 555-0108<BR><small>Fax: 555-0109");
        m_Model.add("<B><small>Central, East, &<BR><small>South East Europe</B><BR><small>Tel: 555-0110<BR><small>Fax: 555-0111");
        m_Model.add("<B><small>Denmark</B><BR><small>Tel: 555-0112<BR><small>Fax: 555-0113");
        m_Model.add("<B><small>Finland & Baltics</B><BR><small>Tel: 555-0114<BR><small>Fax: 555-0115");
        m_Model.add("<B><small>France</B><BR><small>Tel: 555-0116<BR><small>Fax: 555-0117");
        m_Model.add("<B><small>Germany</B><BR><small>Tel 555-0118 <BR><small>Fax 555-0119");
        m_Model.add("<B><small>Italy</B><BR><small>Tel: 555-0120<BR><small>Fax: 555-0121");
        m_Model.add("<B><small>Japan</B><BR><small>Tel: 555-0122<BR><small>Fax: 555-0123");
        m_Model.add("<B><small>Latin America</B><BR><small>Tel: 555-0124<BR><small>Fax: 555-0125");
        m_Model.add("<B><small>Middle East & Africa</B><BR><small>Tel: 555-0126<BR><small>Fax: 555-0127");
        m_Model.add("<B><small>Netherlands</B><BR><small>Tel: 555-0128<BR><small>Fax: 555-0129");
        m_Model.add("<B><small>Norway</B><BR><small>Tel: 555-0130<BR><small>Fax: 555-0131");
        m_Model.add("<B><small>Portugal</B><BR><small>Tel: 555-0132<BR><small>Fax: 555-0133");
        m_Model.add("<B><small>Russia & Other<BR><small>C.I.S. & N.I.S</B><BR><small>Tel: 555-0134<BR><small>Tel: 555-0135<BR><small>Fax: 555-0136");
        m_Model.add("<B><small>South East Asia</B><BR><small>Tel: 555-0137<BR><small>Fax: 555-0138");
        m_Model.add("<B><small>Spain</B><BR><small>Tel: 555-0139<BR><small>Fax: 555-0140");
        m_Model.add("<B><small>Sweden</B><BR><small>Tel: 555-0141<BR><small>Fax: 555-0142");
        m_Model.add("<B><small>Switzerland</B><BR><small>Tel: 555-0143<BR><small>Fax: 555-0144");
        m_Model.add("<B><small>USA</B><BR><small>Tel: 555-0145<BR><small>Fax: 555-0146");
        m_Model.add("<B><small>UK</B><BR><small>Tel: 555-0147<BR><small>Fax: 555-0148");
    }

    // Fills the table column by column from m_Model.
    private String _buildContactTable(int rows, int cols) {
        StringBuffer contactTable = new StringBuffer();
        contactTable.append("<TABLE>");
        for (int ii = 0; ii < rows; ++ii) {
            contactTable.append("<TR>");
            for (int jj = 0; jj < cols; ++jj) {
                // Column-major index: cell (row ii, column jj) takes entry jj*rows+ii, e.g. with 6
                // rows, row 1 in column 2 takes entry 13, so each column lists consecutive entries
                // downward.
                int counter = (jj * rows) + ii;
                contactTable.append("<TD>");
                // Indices past the list end give empty cells instead of an exception.
                contactTable.append(counter < m_Model.size() ? m_Model.elementAt(counter) : "");
                contactTable.append("</TD>");
            }
            contactTable.append("</TR>");
        }
        contactTable.append("</TABLE>");
        return contactTable.toString();
    }


}
