package com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup;

import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.CCDPanelInfo;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;

import javax.swing.DropMode;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

/**
 * The Field Setup editor panel which presents a table of manually specified point offsets.
 */
public class FieldSetupPointListPanel extends FieldSetupCustomPanel_Base implements PropertyChangeListener {
    private JCheckBox m_SnapCheckbox;
    /**
     * The column names are shared by all instances. Their order (field, well, X, Y) matches the
     * indices 0 to 3 used throughout.
     */
    private static Vector<String> s_ColumnNames = new Vector<String>();

    static {
        //define the column names vector
        s_ColumnNames.add(" ");
        s_ColumnNames.add("<HTML>Well");
        s_ColumnNames.add("<HTML>X<sub>offset");
        s_ColumnNames.add("<HTML>Y<sub>offset");

    }

    /**
     * Constructor
     *
     * @param model Model to which this panel is a view
     */
    public FieldSetupPointListPanel(FieldSetupModel model) {
        super(model);

        //
        // Configure table inherited from superclass to support point list specific editing and rearrangement.
        //
        m_FieldSetupDetailsTable.setDragEnabled(true);
        m_FieldSetupDetailsTable.setDropMode(DropMode.INSERT_ROWS);
        // The transfer handler drives drag reordering. INSERT_ROWS makes drops land between rows.
        m_FieldSetupDetailsTable.setTransferHandler(new OffsetPointTransferHandler(m_FieldSetupDetailsTable));
        m_FieldSetupDetailsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // Rows are sorted by the Well column; the field number column is not sortable.
        TableRowSorter<OffsetPointTableModel> sorter = new PointListSorter((OffsetPointTableModel) m_FieldSetupDetailsTable.getModel());
        // Column 0 is computed from the row position, so sorting on it is disabled.
        sorter.setSortable(0, false);
        // The table re-sorts after every data change, so edited rows stay in well order.
        sorter.setSortsOnUpdates(true);
        m_FieldSetupDetailsTable.setRowSorter(sorter);

        m_SnapCheckbox = new JCheckBox("Snap fields to standard grid locations");
        m_SnapCheckbox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (m_SnapCheckbox.isSelected() && m_Model.getPanelInfoList().size() > 0) {
                    // The dialog appears only when snap is turned on and fields already exist. The
                    // preference is stored for both answers, but only Yes moves the existing
                    // points.
                    int ans = JOptionPane.showConfirmDialog(BoxerAppWindow.getSharedInstance(),
                            "Relocate existing fields to standard grid locations?", "Snap Current Points?",
                            JOptionPane.YES_NO_OPTION);
                    m_Model.setPointListSnap(m_SnapCheckbox.isSelected());
                    if (ans == JOptionPane.YES_OPTION) {
                        m_Model.snapFieldstoGrid();
                    }
                } else {
                    // Turning snap off, or turning it on with no fields, is stored without asking.
                    m_Model.setPointListSnap(m_SnapCheckbox.isSelected());
                }

            }
        });

        //
        // Assemble panel (scrollable area has been created in superclass)
        //
        setLayout(new BorderLayout());
        add(new JLabel("<HTML><small>The table shows the offset of each field." +
                "" +
                "" +
                "" +
                "" +
                "Reposition fields by editing the table values or by moving " +
                "the fields in the Plate View below. " +
                "Delete points, export or import by right-clicking in the table"), BorderLayout.NORTH);
        add(m_FieldSetupDetailsTableScroll, BorderLayout.CENTER);
        add(m_SnapCheckbox, BorderLayout.SOUTH);
        setComponentPopupMenu(m_PopupMenu);
        m_FieldSetupDetailsTable.setComponentPopupMenu(m_PopupMenu);
        m_FieldSetupDetailsTable.addMouseListener(new CellDoubleClickedHandler());

        _finishUpConstruction();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
        if (evt.getPropertyName() == "field.model_updated" && m_IsListening) {
            _updateFromModel();
        }
    }

    /**
     * Forwards call to FieldSetup superclass type, POINTLIST
     */
    @Override
    protected FieldSetupModel.FieldSpacingType _getType() {
        return FieldSetupModel.FieldSpacingType.POINTLIST;
    }

    /**
     * Provides a new table model and its data from our data store, the model.
     *
     * @return New table model with fresh data.
     */
    @Override
    protected DefaultTableModel _getTableModel() {
        //define the table's data vector (this hosts the four columns: field, well, x offset and y offset)
        Vector<Vector<Object>> data = _buildTableData();
        return new OffsetPointTableModel(data);
    }

    @Override
    protected void _updateFromModel() {
        // Save selection (well, the indexes we think we have anyway)
        int[] selectedRows = m_FieldSetupDetailsTable.getSelectedRows();

        // Refresh model
        DefaultTableModel tableModel = (DefaultTableModel) m_FieldSetupDetailsTable.getModel();
        // Replacing the data vector fires a structure change, which makes PointListSorter re-sort.
        tableModel.setDataVector(_buildTableData(), s_ColumnNames);

        // Reapply the cell renderers after the data vector was replaced.
        _setCellRenderers();

        //
        // Restore selection (may have changed rows)
        //
        for (int row : selectedRows) {
            // Selection is restored by row index, so it may land on different points after a
            // re-sort. Indices past the new end are dropped.
            if (row < m_FieldSetupDetailsTable.getRowCount())
                m_FieldSetupDetailsTable.getSelectionModel().addSelectionInterval(row, row);
        }
        m_SnapCheckbox.setSelected(m_Model.getPointListSnap());
    }

    /**
     * Constructs the model's offset vectors (x and y) from the table data
     *
     * @return Vector of vector x and y 'data', suitable for model
     */
    private Vector<Vector<Double>> _buildModelData() {
        Vector<Vector<Double>> t = new Vector<Vector<Double>>();

        // Rows are read in model order, not sorted view order. Columns 2 and 3 must hold Double
        // values.
        for (Vector<?> row : ((OffsetPointTableModel) m_FieldSetupDetailsTable.getModel()).getDataVector()) {
            Vector<Double> data = new Vector<Double>();
            data.add((Double) row.get(2));
            data.add((Double) row.get(3));
            t.add(data);
        }
        return t;
    }

    /**
     * Builds the table rows from the current field layout
     *
     * @return Rows of field number, well ID and offsets.
     */
    private Vector<Vector<Object>> _buildTableData() {
        Map<Integer, WellInfo> wellsToFieldIdxs = m_Model.buildFieldToWellMap();
        Vector<Vector<Object>> p = new Vector<Vector<Object>>();
        int index = 0;

        for (Vector<Double> offsets : m_Model.getPanelOffsets()) {
            WellInfo wi = wellsToFieldIdxs.get(new Integer(index));
            Vector<Object> data = new Vector<Object>();
            // This is a placeholder. getValueAt replaces column 0 with the row number.
            data.add(0);
            // "??" marks a field index that has no well in the map.
            data.add(wi == null ? "??" : wi.getWellID());
            // The offsets are appended as the X and Y columns, in the model's order.
            data.addAll(offsets);
            p.add(data);

            ++index;
        }

        return p;
    }

    /**
     * Simple dispatcher that is triggered by a double click on a point's row.
     * It moves the stage to that field's location, then acquires a snapshot there.
     */
    private class CellDoubleClickedHandler extends MouseAdapter {

        @Override
        public void mouseReleased(MouseEvent evt) {
            // Clicks are ignored while the model is set to a different layout type.
            if (m_Model.getType() != _getType()) return;
            if (evt.getClickCount() == 2) {//double click detected;
                // Model updates are ignored while the stage moves, so the table is not rebuilt
                // mid-operation.
                m_IsListening = false;

                // Only the read-only field and well columns trigger a move. The offset columns are
                // editable, so a double click there edits the value instead.
                if (m_FieldSetupDetailsTable.getSelectedColumn() == 0 || m_FieldSetupDetailsTable.getSelectedColumn() == 1) //then well id or panel number has been selected
                {
                    int row = m_FieldSetupDetailsTable.getSelectedRow();
                    int col = m_FieldSetupDetailsTable.getSelectedColumn();
                    String wellID = (String) m_FieldSetupDetailsTable.getValueAt(row, 1);
                    float xOffset = ((Double) m_FieldSetupDetailsTable.getValueAt(row, 2)).floatValue();
                    float yOffset = ((Double) m_FieldSetupDetailsTable.getValueAt(row, 3)).floatValue();

                    Debug.debug(this, "You have clicked this Field, [row, col, xOffset, yOffset]: " + row + " " + col + " " + xOffset + " " + yOffset);
                    int chanNum = ScanManager.getSharedInstance().getScanSetupInfo().getPreviewChannelIndex();
                    ChannelSetupInfo csi;

                    Vector<ChannelSetupInfo> chanSetupList = ScanManager.getSharedInstance().getScanSetupInfo().getChannelSetupInfoList();
                    csi = chanSetupList.get(chanNum);

                    // Compute the plate position from the well center and the x,y offsets.
                    float xPos = 0, yPos = 0;

                    // If no well matches the ID, for example "??", xPos and yPos stay 0 and only
                    // the offsets and lens shift set the target.
                    for (WellInfo wi : ProtocolConfig.getCurrentProtocol().getDevice().getWellMap().values()) {
                        if (wellID.equals(wi.getWellID())) {
                            xPos = (float) wi.getCenterPositionX_um();
                            yPos = (float) wi.getCenterPositionY_um();
                            break;
                        }
                    }

                    // xPos, yPos returned in microns.
                    float absPlatePosX = xPos + xOffset;
                    // Subtracting the negated offset is the same as adding it. For example, a well
                    // center at 4500 um with a 200 um offset gives 4700 um.
                    float absPlatePosY = yPos - (-yOffset);

                    // Subtract the calibration shift of the current lens.
                    absPlatePosX = absPlatePosX - ScanManager.getSharedInstance().getCurrentLens().getXShift();
                    absPlatePosY = absPlatePosY - ScanManager.getSharedInstance().getCurrentLens().getYShift();

                    try {
                        // The stage moves first, then the camera position is updated, then a
                        // snapshot is taken with the preview channel.
                        ScanManager.getSharedInstance().getICCommands().moveXYTo(absPlatePosX, absPlatePosY, ScanManager.getSharedInstance().getCurrentLens());
                        ICScanner.getSharedInstance().getCamera().setCameraPosition_cc(absPlatePosX, absPlatePosY);
                        ScanManager.getSharedInstance().psSnapShot(csi);
                    } catch (Exception e) {
                        Debug.warn(this, "Failed to aquire snapshort on double click a row of the fields table" + e.toString());
                    }
                }
                m_IsListening = true;
            }
        }
    }

    /** * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * <p/>
     * A <code>PointListSorter</code> defines the sort rules for the Field Setup Point List table.
     * <p/>
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
    private class PointListSorter extends TableRowSorter<OffsetPointTableModel> {
        public PointListSorter(OffsetPointTableModel ptm) {
            super(ptm);
            // Well IDs are ordered with the model's comparator rather than by plain string order.
            setComparator(1, m_Model.getWellIdComparator());
        }

        @Override
        public void allRowsChanged() {
            _resort();
        }

        @Override
        public void modelStructureChanged() {
            _resort();
        }

        private void _resort() {
            if (m_Model.getType() == FieldSetupModel.FieldSpacingType.POINTLIST && getSortKeys() == null || getSortKeys().isEmpty()) {
                Vector<SortKey> keys = new Vector<SortKey>();
                keys.add(new SortKey(1, SortOrder.ASCENDING));
                setSortKeys(keys);
            }
            sort();
        }
    }

    /** * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * <p/>
     * A <code>OffsetPointTableModel</code> backed by the data vector of a some set of objects controls how
     * the Field Setup Point List table is displayed and changed.
     * <p/>
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
    private class OffsetPointTableModel extends DefaultTableModel implements Reorderable {
        public OffsetPointTableModel(Vector<Vector<Object>> data) {
            super(data, s_ColumnNames);
        }

        @Override
        public Class<?> getColumnClass(int col) {
            // Offset columns are Double, so edits arrive as numbers and the casts in
            // _buildModelData hold.
            return (col == 0 || col == 1) ? String.class : Double.class;
        }

        @Override
        public boolean isCellEditable(int row, int col) {

            return (col == 0 || col == 1) ? false : true;
        }

        // The field column shows the 1-based row number.
        @Override
        public Object getValueAt(int row, int column) {
            if (column == 0) {
                // Field numbers shown are 1-based, so model row 0 shows as "1".
                int fieldIndex = row + 1;
                return Integer.toString(fieldIndex);
            } else
                return super.getValueAt(row, column);
        }

        @Override
        public void reorder(int fromRow, int toRow) {
            // Row numbers here are model indices into the model's own panel list.
            Vector<CCDPanelInfo> panelInfos = m_Model.getPanelInfoList();

            if (fromRow == toRow) return;
            // A negative target row is treated as the last row
            if (toRow < 0) toRow = panelInfos.size() - 1;
            // Moving row 1 to row 4 rotates rows 1..3 left, so the moved point lands at index 3,
            // before the old row 4. Moving row 4 to row 1 rotates rows 1..4 right, so it lands at
            // index 1.
            if (fromRow < toRow)
                Collections.rotate(panelInfos.subList(fromRow, toRow), -1);
            else
                Collections.rotate(panelInfos.subList(toRow, fromRow + 1), 1);
            //Update all field indicies (for those new ordered points...)
            for (int i = 0; i < panelInfos.size(); ++i) {
                CCDPanelInfo pi = panelInfos.get(i);
                // Field indices are rewritten to match the new list order.
                pi.setFieldIndex(i);
            }
            m_Model.setPanelInfoList(panelInfos);
        }

        @Override
        public void setValueAt(Object data, int row, int column) {
            // The field number and well ID columns are read-only
            if (column == 0 || column == 1) return;

            // A null edit leaves the row and the model unchanged.
            if (data == null)
                return;

            ((Vector<Object>) getDataVector().get(row)).set(column, data);
            // Every single cell edit pushes the full offset list back to the model.
            m_Model.setPanelOffsets(_buildModelData());
        }
    }
}
