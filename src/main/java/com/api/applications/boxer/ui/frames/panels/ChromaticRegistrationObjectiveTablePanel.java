/*
 * Shows, for each objective lens known to the scanner, whether chromatic registration data exists
 * for the current polychroic and when it was last measured. refresh() reads the objective selected
 * in the protocol editor, rebuilds one read-only row per lens from the shared
 * ChromaticRegistrationManager, and keeps the previous row selected when it still exists. Protocol
 * changes and finished or failed chromatic correction runs arrive as events; the correction events
 * make the manager re-read its files before the table is rebuilt. Column positions live in static
 * fields set by the constructor, and the table is only filled while the panel is showing.
 */
package com.api.applications.boxer.ui.frames.panels;

import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgProcessEvent;
import com.api.applications.boxer.events.ImgProcessListener;
import com.api.applications.boxer.events.OthImageTransformRefreshEvent;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.utils.ChromaticRegistrationManager;
import com.api.applications.boxer.utils.ChromaticRegistrationManagerKey;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.ChromaticRegistrationData;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Implements the wizard UI plus listeners for protocol changes, table model changes and
 * image-processing events.
 */
public class ChromaticRegistrationObjectiveTablePanel extends JPanel implements IChromaticRegistrationWizardUI, CrtProtocolListener, TableModelListener, ImgProcessListener
{
    private static final int TABLE_CELL_HEIGHT = 22;
    private static final int OBJECTIVE_CELL_WIDTH=250;

    /**
     * Static and set by each constructor; -1 means the column is absent, and refresh skips columns
     * with that value.
     */
    private static int OBJECTIVE_COL_INDEX = -1;
    private static int DATE_COL_INDEX = -1;

    private static String OBJECTIVE_STR	= "Objective";
    private static String DATE_COL_STR	= "Last Date";

    /**
     * Placeholder for lenses with no registration data for the current polychroic.
     */
    private final String NOT_MEASURED = "Not Measured";
    private final String NOT_AVAILABLE= "N/A";

    private BoxerAppWindow m_MainFrame = null;
    private ChromaticRegistrationManager m_ChromaticRegistrationManager = null;

    // GUI Components
    private JTextField m_ObjectiveTextField = null;

    // Lens table
    private String[]    m_TableColumnNames;
    private JTable      m_LensTable = null;
    private _LensTableModel m_LensTableModel = null;

    public static String CHROMATIC_REGISTRATION_FRAME_TITLE = "Chromatic Correction";

    private ICLen   m_CurrentSelectedLen = null;
    private String  m_CurrentPolyName;



    public ChromaticRegistrationObjectiveTablePanel(BoxerAppWindow mainFramePassed)
    {
        setLayout(new BorderLayout());

        m_MainFrame = mainFramePassed;

        // Set table column names
        List headerList = new ArrayList();
        headerList.add(OBJECTIVE_STR);
        headerList.add(DATE_COL_STR);

        // With the two headers added above, the loop below sets OBJECTIVE_COL_INDEX to 0 and
        // DATE_COL_INDEX to 1.
        m_TableColumnNames = ((String[])headerList.toArray(new String[0]));
        // Find each table column index from column names
        for (int i = 0; i < m_TableColumnNames.length; i++)
        {
            if (m_TableColumnNames[i].equals(OBJECTIVE_STR))
                OBJECTIVE_COL_INDEX = i;
            if (m_TableColumnNames[i].equals(DATE_COL_STR))
                DATE_COL_INDEX = i;
        }
        // Obtain ChromaticRegistrationManager object
        m_ChromaticRegistrationManager = ChromaticRegistrationManager.getSharedInstance();

        JPanel centralPanel = new JPanel();
        centralPanel.setLayout(new BorderLayout());
        add(centralPanel, BorderLayout.CENTER);

        //
        // Objective Panel
        //
        JPanel objectivePanel = new JPanel();
        objectivePanel.setLayout(new BorderLayout());
        objectivePanel.setBorder(new EmptyBorder(20, 10, 16, 2));

        String tooltip = "<HTML>Chromatic corrections are needed for each type of objective lens. To use a different objective lens, close the ChromaticRegistration tool, <BR>change objective lenses, and restart the tool.";
        m_ObjectiveTextField = new JTextField(" ", 60);
        m_ObjectiveTextField.setEditable(false);
        m_ObjectiveTextField.setToolTipText(tooltip);

        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BorderLayout());
        innerPanel.add(objectivePanel, BorderLayout.CENTER);

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        topPanel.add(innerPanel, BorderLayout.NORTH);

        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());

        centralPanel.add(bottomPanel, BorderLayout.CENTER);

        //
        // Bottom panel
        //
        m_LensTableModel = new _LensTableModel();
        m_LensTable = new JTable(m_LensTableModel);
        m_LensTable.setRowHeight(TABLE_CELL_HEIGHT);
        m_LensTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_LensTable.getTableHeader().setReorderingAllowed(false);

        // Must run before the column lookup below, because it is the step that adds the columns to
        // the model.
        _initializeTable();
        // Unregistering the table and header turns off tooltips for them.
        ToolTipManager.sharedInstance().unregisterComponent(m_LensTable);
        ToolTipManager.sharedInstance().unregisterComponent(m_LensTable.getTableHeader());
        ((DefaultTableCellRenderer)m_LensTable.getTableHeader().getDefaultRenderer()).setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        // The listener method is empty, so registering here has no visible effect on table edits.
        m_LensTableModel.addTableModelListener(this);
        m_LensTable.getColumnModel().getColumn(OBJECTIVE_COL_INDEX).setPreferredWidth(OBJECTIVE_CELL_WIDTH);
        
        bottomPanel.add(new JScrollPane(m_LensTable), BorderLayout.CENTER);

        // From here on, protocol and image-processing events trigger refresh on this panel.
        EventNotifier.addCrtProtocolEventListener(this);
        EventNotifier.addImgProcessEventListener(this);

        // Add prompt message to Debug window
        Debug.info(this, "Finished creating InternalFrame "+ this.getClass().getName());
    }
    /**
     * A fixed size is reported regardless of the table's contents.
     */
    public Dimension getPreferredSize()
    {
    	return (new Dimension(860, 400));
    }
    public void open()
    {
        // Visibility comes first because refresh returns early while the panel is not showing; the
        // files are then re-read so the table reflects the data on disk.
        setVisible(true);
        m_ChromaticRegistrationManager.ReadAllChromaticRegistrationFiles();
        refresh();
    }
    public void setPolychroic(String polyChroicName)
    {
        // The polychroic name is part of every lookup key, so changing it requires rebuilding the
        // rows.
        m_CurrentPolyName = polyChroicName;
        refresh();
    }
    public void refresh()
    {
        // A hidden panel is left stale; open() and later events rebuild it once the panel is
        // visible.
        if(!isShowing())
            return;

        // The lens id comes from the objective card in the protocol editor, not from a selection
        // in this table.
        int objectiveId = BoxerAppWindow.getProtocolEditorWizardUI().getObjectiveCardPanel().getSelectedLensId();
        m_CurrentSelectedLen =  ICScanner.getSharedInstance().getICLenList().getLensById(objectiveId);

        if(m_CurrentSelectedLen != null)
        {
            m_ObjectiveTextField.setText(m_CurrentSelectedLen.getName());
            m_MainFrame.updateScanSetupInfo(null);
            Vector lensList = ICScanner.getSharedInstance().getICLenList().getLensList();
            // Taken before the rows are cleared, so the selection can be restored after the
            // rebuild.
            int selectedRow = m_LensTable.getSelectedRow();

            // Empty Table
            m_LensTableModel.getDataVector().removeAllElements();

            for(int i =0; i < lensList.size(); i++)
            {
                Boolean flisConfigured = true;
                if(BaseApplication.getInstance().isConfocal())
                    if(i != 0)
                        flisConfigured = false;


                ICLen aIcLen = (ICLen)lensList.elementAt(i);
                String tempName  = aIcLen.getName();
                // Registration data is keyed by lens id plus polychroic name; with no entry, the
                // date cell reads "Not Measured".
                ChromaticRegistrationManagerKey tempKey= new ChromaticRegistrationManagerKey(aIcLen.getId(), m_CurrentPolyName);
                ChromaticRegistrationData  curData = ChromaticRegistrationManager.getSharedInstance().getRegistrationData(tempKey);

                // The 20-slot array is wider than the model; DefaultTableModel trims each added
                // row to the current column count of two.
                Object rowVector[] = new Object[20];
                if(OBJECTIVE_COL_INDEX !=-1)
                    rowVector[OBJECTIVE_COL_INDEX] = tempName;

                if(DATE_COL_INDEX !=-1) {
                    rowVector[DATE_COL_INDEX] = (curData==null) ? new String(NOT_MEASURED):curData.getTimeStampStr();
                } 
                m_LensTableModel.addRow(rowVector);
            }

            // Make row select for lsit model changes
            if((selectedRow < 0)||(selectedRow >= m_LensTableModel.getRowCount()))
                selectedRow=0;
            m_LensTable.getSelectionModel().setSelectionInterval(selectedRow,selectedRow);
            m_LensTable.revalidate();
            m_LensTable.repaint();
        }
        else
        {
            // No lens matched the id, so the field shows "N/A" and existing rows are blanked in
            // place rather than removed.
            if(m_CurrentSelectedLen == null)
                m_ObjectiveTextField.setText(NOT_AVAILABLE);
            else
                m_ObjectiveTextField.setText(m_CurrentSelectedLen.getName());

            // Empty Table
            int maxRowCount = m_LensTableModel.getRowCount();
            int maxColCount = m_LensTableModel.getColumnCount();
            for(int i=0 ; i < maxRowCount; i++ )
            {
                for(int j=0 ;j< maxColCount; j++)
                {
                    if(j == OBJECTIVE_COL_INDEX)
                        m_LensTableModel.setValueAt(new String(""), i, j);
                    else if (j == DATE_COL_INDEX)
                        m_LensTableModel.setValueAt(new String(NOT_MEASURED),i,j);
                    else
                        m_LensTableModel.setValueAt(null, i ,j);
                }
            }
        }
    }

    public void evtCrtProtocol(CrtProtocolEvent event)
    {
        refresh();
    }
    public void evtImgProcess(ImgProcessEvent imgEvt)
    {
        // Only completion or error of a chromatic correction reloads; other image-processing
        // events are ignored.
        if((imgEvt.getEventID() == ImgProcessEvent.EID_CHROMATIC_CORRECTION_COMPLETE)||(imgEvt.getEventID() == ImgProcessEvent.EID_CHROMATIC_CORRECTION_ERROR))
        {
            m_ChromaticRegistrationManager.ReadAllChromaticRegistrationFiles();
            refresh();
            // Other views are told the chromatic registration data changed only after this panel
            // has re-read and redrawn it.
            EventNotifier.notifyOthImageTransformRefreshListeners(OthImageTransformRefreshEvent.EID_CR_REFRESHED);
            BoxerAppWindow.getProtocolEditorWizardUI().getMicroscopyCardPanel().updateUI();
        }
    }
    public void release()
    {
        // Removes listeners by property name; the constructor registered through the type-specific
        // EventNotifier methods.
        EventNotifier.removePropertyListener("current.protocol", this);
        EventNotifier.removePropertyListener("img.process", this);
    }
    public void setScannerAvailable()
    {
        // The lens table is enabled while the scanner is free and disabled while it is busy.
        m_LensTable.setEnabled(true);
    }
    public void setScannerBusy()
    {
        m_LensTable.setEnabled(false);
    }
    public int GetSelectedLensId()
    {
        // Row index maps directly to the lens list index because refresh adds rows in lens list
        // order; a row must be selected, since -1 is passed straight to the list.
        return ICScanner.getSharedInstance().getICLenList().getLensList().get(m_LensTable.getSelectedRow()).getId();
    }
    /**
     * No reaction to model changes; the model is only changed by refresh.
     */
    public void tableChanged(TableModelEvent e)
    {
    }
    private void _initializeTable()
    {
        for (int i = 0; i < m_TableColumnNames.length; i++)
        {
            // A column named "Acquire" keeps an empty header label.
            String styledColumnLabel = "";
            if (!m_TableColumnNames[i].equals("Acquire"))
            {
                // Splits the name on line breaks so each line can be joined with <br> in an HTML
                // label.
                BufferedReader r = new BufferedReader(new StringReader(m_TableColumnNames[i]));
                Vector vtr = new Vector();
                try
                {
                    String line;
                    while ((line = r.readLine()) != null)
                        vtr.addElement(line);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                // Example: "Last Date" becomes "<html><body><center>Last
                // Date</center></body></html>".
                StringBuffer tableColumnLabel = new StringBuffer("<html><body><center>");
                for (int j = 0; j < vtr.size(); j++)
                {
                    tableColumnLabel.append((String) vtr.elementAt(j));
                    if (j < vtr.size() - 1)
                        tableColumnLabel.append("<br>");
                }
                tableColumnLabel.append("</center></body></html>");
                styledColumnLabel = tableColumnLabel.toString();
            }
            m_LensTableModel.addColumn(styledColumnLabel, (Vector)null);
        }
        // A taller header leaves room for two-line labels; the width comes from the header's
        // current width.
        m_LensTable.getTableHeader().setPreferredSize(new Dimension(m_LensTable.getTableHeader().getWidth(), 35));
    }

    /**
     * Every cell is read-only, so the table can be selected but never edited.
     */
    private class _LensTableModel extends DefaultTableModel
    {
        public _LensTableModel()
        {
            super();
        }
        public boolean isCellEditable(int row, int column)
        {
            return (false);
        }
    }
}
