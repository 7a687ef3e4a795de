package com.api.applications.boxer.ui.panels.protocoleditor;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.LclWorkingEvent;
import com.api.applications.boxer.events.LclWorkingListener;
import com.api.applications.boxer.events.PclCameraRoiListener;
import com.api.applications.boxer.events.PclChannelListListener;
import com.api.applications.boxer.events.PclChannelModifiedListener;
import com.api.applications.boxer.events.PclLink3DListener;
import com.api.applications.boxer.events.PclPolychroicListener;
import com.api.applications.boxer.ui.actions.SnapshotChannelAction;
import com.api.applications.boxer.ui.components.userdefined.IApertureSpinnerTableSupport;
import com.api.applications.boxer.ui.components.userdefined.IChannelSnapshotIndex;
import com.api.applications.boxer.utils.ChromaticRegistrationManagerKey;
import com.api.framework.util.SimpleImageIcon;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataHandler;
import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * This wizard card holds the microscopy channel table. The nested column classes paint per-row
 * status and snapshot buttons from the table model, the current protocol and the correction
 * checkboxes.
 */
public class MicroscopyCardPanel extends ProtocolEditorWizardCard
                                 implements IApertureSpinnerTableSupport, TableModelListener,
                                            PclChannelListListener, PclCameraRoiListener, CrtProtocolListener, PclChannelModifiedListener, PclPolychroicListener, PclLink3DListener
{
    //index of excitation column
    private static int EXCITATION_COL_INDEX = -1;
    private static int EMISSION_COL_INDEX = -1;

    /**
     * This icon is shared by the camera column's render button and edit button.
     */
    private final ImageIcon m_CameraIcon;

    /**
     * The two flat-field checkboxes are read on every paint of the flat-field column and decide
     * whether it shows status at all.
     */
    private final JCheckBox m_SaveFlatFieldCorrectionCheckBox;
    private final JCheckBox m_ApplyFlatFieldCorrectionCheckBox;
    /**
     * This checkbox is read on every paint of the chromatic registration column and decides
     * whether it shows status at all.
     */
    private final JCheckBox m_ApplyChromaticRegistrationCheckBox;

    //table model
    final MicroscopyTableModel m_MicroscopyTableModel;

    // moves a row from one index to another
    private interface Reorderable {
        /**
         * toIndex is the drop index counted before fromIndex is removed, and it may equal the row
         * count to mean "append at the end".
         */
        void reorder(int fromIndex, int toIndex);
    }

    // drag-and-drop handler for reordering table rows
    private class TableRowTransferHandler extends TransferHandler {

        /**
         * The local object reference MIME type passes the Integer row index itself within this
         * JVM, with no serialization.
         */
        private final DataFlavor localObjectFlavor = new ActivationDataFlavor(Integer.class,
                "application/x-java-jvm-local-objectref", "Integer Row Index");
        private JTable table = null;

        public TableRowTransferHandler(JTable table) {
            this.table = table;
        }

        @Override
        protected Transferable createTransferable(JComponent component) {
            assert component == table;
            // The payload is the selected row at drag start. It is -1 when nothing is selected,
            // and importData rejects that.
            return new DataHandler(new Integer(table.getSelectedRow()), localObjectFlavor.getMimeType());
        }

        @Override
        public boolean canImport(TransferHandler.TransferSupport support) {
            // Drops are accepted only on this same table with this flavor, so the handler reorders
            // rows within one table and nothing else.
            boolean canDrop = support.getComponent() == table && support.isDrop()
                    && support.isDataFlavorSupported(localObjectFlavor);
            // The cursor is updated on every canImport call, so it tracks whether the current
            // pointer position would accept the drop.
            table.setCursor(canDrop ? DragSource.DefaultMoveDrop : DragSource.DefaultMoveNoDrop);
            return canDrop;
        }

        @Override
        public int getSourceActions(JComponent component) {
            // Both copy and move are offered as drag actions, but importData always reorders, so
            // either action moves the row.
            return TransferHandler.COPY_OR_MOVE;
        }

        @Override
        public boolean importData(TransferHandler.TransferSupport support) {
            // canImport has already required the component to be this table, so this cast holds.
            JTable target = (JTable) support.getComponent();
            int dropRow = ((JTable.DropLocation) support.getDropLocation()).getRow();
            int rowCount = table.getModel().getRowCount();
            // An out-of-range drop row becomes rowCount, the append position one past the last
            // row. So an empty table still accepts a drop at index 0.
            if (dropRow < 0 || dropRow > rowCount) {
                dropRow = rowCount;
            }
            // The cursor is reset before the transfer is read, so the failure and rejection paths
            // below also leave the default cursor.
            target.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            try {
                // Any failure reading the data or reordering is printed and reported as a failed
                // import, with no selection change.
                Integer fromRow = (Integer) support.getTransferable().getTransferData(localObjectFlavor);
                // A source row of -1 means no row was selected when the drag began. Dropping a row
                // onto its own index is also refused, so nothing is reordered.
                if (fromRow.intValue() == -1 || fromRow.intValue() == dropRow) {
                    return false;
                }
                ((Reorderable) table.getModel()).reorder(fromRow, dropRow);
                // the removed source row shifts the target index up by one
                if (dropRow > fromRow.intValue()) {
                    dropRow--;
                }
                // The adjusted index selects the row where it landed. For example, dragging row 1
                // to drop row 4 removes row 1 first, so the moved row ends up at 3 and row 3 is
                // selected.
                target.getSelectionModel().addSelectionInterval(dropRow, dropRow);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void exportDone(JComponent component, Transferable transferable, int action) {
            // Only a finished move restores the cursor here. A copy leaves whatever cursor
            // canImport last set on the table.
            if (action == TransferHandler.MOVE) {
                table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }

    /**
     * This holds per-channel frame average and Z settings as public fields, with no behavior of
     * its own.
     */
    private class ZInfoTableObject
    {
        public int frameAvg;
        public int zSlices;
        public double zSection;
        public double zStep;
        public int zStartIndex;
        public double dof_factor;
    }

   

    /**
     * One instance is both renderer and editor for its column. The same few buttons are shared by
     * every row, so each call picks one of the prebuilt buttons to match that row's state instead
     * of changing a single button.
     */
    private class ChromaticRegistrationButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, ActionListener {

        private ImageIcon m_CheckMarkIcon = null;
        private ImageIcon m_CrossIcon = null;
        private ImageIcon m_WarningIcon = null;

        JButton renderButton;
        JButton editButton;
        String text = "";

        JButton yesRenderButton;
        JButton noRenderButton;
        JButton warnRenderButton;
        JButton emptyRenderButton;

        JButton yesEditButton;
        JButton noEditButton;
        JButton warnEditButton;
        JButton emptyEditButton;

        //Constructor
        public ChromaticRegistrationButtonColumn(JTable table, int column) {
            super();

            m_CheckMarkIcon = SimpleImageIcon.loadImageIcon("/images/checkmark.gif");
            m_CrossIcon = SimpleImageIcon.loadImageIcon("/images/cross.gif");
            m_WarningIcon = SimpleImageIcon.loadImageIcon("/images/warning.png");

            Insets margin = new Insets(0, 0, 0, 0);
            
            //render buttons
            renderButton = new JButton();

            renderButton.setText(null);
            renderButton.setIcon(null);
            renderButton.setMargin(margin);
            // The blank render button is disabled so an inactive cell looks inert.
            renderButton.setEnabled(false);

            yesRenderButton = new JButton();
            yesRenderButton.setText(null);
            yesRenderButton.setIcon(m_CheckMarkIcon);
            yesRenderButton.setMargin(margin);
            noRenderButton = new JButton();
            noRenderButton.setText(null);
            noRenderButton.setIcon(m_CrossIcon);
            noRenderButton.setMargin(margin);
            warnRenderButton = new JButton();
            warnRenderButton.setText(null);
            warnRenderButton.setIcon(m_WarningIcon);
            warnRenderButton.setMargin(margin);
            emptyRenderButton = new JButton();
            emptyRenderButton.setText(null);
            emptyRenderButton.setIcon(null);
            emptyRenderButton.setMargin(margin);
            emptyRenderButton.setEnabled(false);

           
            //edit buttons
            editButton = new JButton();

            editButton.setText(null);
            editButton.setIcon(null);
            editButton.setMargin(margin);
            editButton.setEnabled(false);
            editButton.setFocusPainted(false);
            editButton.addActionListener(this);

            yesEditButton = new JButton();
            yesEditButton.setText(null);
            yesEditButton.setIcon(m_CheckMarkIcon);
            yesEditButton.setMargin(margin);
            yesEditButton.setFocusPainted(false);
            yesEditButton.addActionListener(this);
            noEditButton = new JButton();
            noEditButton.setText(null);
            noEditButton.setIcon(m_CrossIcon);
            noEditButton.setMargin(margin);
            noEditButton.setFocusPainted(false);
            noEditButton.addActionListener(this);
            warnEditButton = new JButton();
            warnEditButton.setText(null);
            warnEditButton.setIcon(m_WarningIcon);
            warnEditButton.setMargin(margin);
            warnEditButton.setFocusPainted(false);
            warnEditButton.addActionListener(this);
            emptyEditButton = new JButton();
            emptyEditButton.setText(null);
            emptyEditButton.setIcon(null);
            emptyEditButton.setMargin(margin);
            // The blank edit button is disabled, so clicking an inactive cell cannot fire an
            // action and stop editing.
            emptyEditButton.setEnabled(false);
            emptyEditButton.setFocusPainted(false);
            emptyEditButton.addActionListener(this);
            

            // setup the column table
            TableColumnModel columnModel = table.getColumnModel();
            columnModel.getColumn(column).setCellRenderer(this);
            columnModel.getColumn(column).setCellEditor(this);
            columnModel.getColumn(column).setHeaderValue("");

            // Preferred, minimum and maximum widths are all 24, so the column cannot be resized.
            int width = 24;
            columnModel.getColumn(column).setPreferredWidth(width);
            columnModel.getColumn(column).setMinWidth(width);
            columnModel.getColumn(column).setMaxWidth(width);
        }//-----------------------------------------------------------------------------

        /** returns the renderer component
         * @param table the table
         * @param value the property value
         * @param isSelected true if selected
         * @param hasFocus true if has focus
         * @param row the row
         * @param column the column
         * @return The component used for drawing the cell.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            // When registration is off, every row gets the blank, disabled button. When it is on,
            // a row with no emission gets the cross. An emission with a matching filter gets the
            // check mark, and one without a filter gets the warning.
            if (m_ApplyChromaticRegistrationCheckBox.isSelected()) {
                table.getModel();
                
                // The lookup key is the current objective's id plus the polychroic name. The name
                // is null when the protocol has no polychroic, so the key is still built rather
                // than failing.
                int objId = ProtocolConfig.getCurrentProtocol().getObjectiveLensInfo().getId();
                String polychroicName = ProtocolConfig.getCurrentProtocol().getPolychroic() == null ? null : ProtocolConfig.getCurrentProtocol().getPolychroic().getName();
                final ChromaticRegistrationManagerKey ffcMgrKey = new ChromaticRegistrationManagerKey(objId, polychroicName);
                // The emission cell must hold a String or null, or this cast throws while
                // painting.
                String emission = (String)m_MicroscopyTableModel.getValueAt(row, EMISSION_COL_INDEX);
                if (emission != null) {
                    if (m_MainFrame.getChromaticRegistrationManager().getFilter(ffcMgrKey, "", emission) != null) {
                        // The renderer also switches editButton, so a later edit starts from the
                        // same state the cell was painted with.
                        renderButton = yesRenderButton;
                        editButton = yesEditButton;
                    }
                    else {
                        renderButton = warnRenderButton;
                        editButton = warnEditButton;
                    }
                }
                else {
                    renderButton = noRenderButton;
                    editButton = noEditButton;
                }    
            }
            else {
                renderButton = emptyRenderButton;
                editButton = emptyEditButton;
            }
            // The returned button only paints this one cell. Swing reuses the same instance for
            // the next row, so per-row state must be chosen here on every call.
            return renderButton;
        }//-----------------------------------------------------------------------------

        /** returns the editor component
         * @param table the table
         * @param value the property value
         * @param isSelected true if selected
         * @param row the row
         * @param column the column
         * @return The component used for drawing the cell.
         */
        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column) {
            if (m_ApplyChromaticRegistrationCheckBox.isSelected()) {
                table.getModel();
                int objId = ProtocolConfig.getCurrentProtocol().getObjectiveLensInfo().getId();
                String polychroicName = ProtocolConfig.getCurrentProtocol().getPolychroic() == null ? null : ProtocolConfig.getCurrentProtocol().getPolychroic().getName();
                final ChromaticRegistrationManagerKey ffcMgrKey = new ChromaticRegistrationManagerKey(objId, polychroicName);
                String emission = (String)m_MicroscopyTableModel.getValueAt(row, EMISSION_COL_INDEX);
                if (emission != null) {
                    if (m_MainFrame.getChromaticRegistrationManager().getFilter(ffcMgrKey, "", emission) != null) {
                        editButton = yesEditButton;
                    }
                    else {
                        editButton = warnEditButton;
                    }
                }
                else {
                    editButton = noEditButton;
                }
            }
            else {
                editButton = emptyEditButton;
            }
            return editButton;
        }//-----------------------------------------------------------------------------

        /** overrides the getCellEditorValue method to return the text of the
         * button
         * @return The text of the button.
         */
        public Object getCellEditorValue() {
            // Editing always yields text, which nothing in this class changes from the empty
            // string.
            return text;
        }//-----------------------------------------------------------------------------

        /** fires the editing stopped event
         * @param e the action event.
         */
        public void actionPerformed(ActionEvent e) {
            // Any click on an edit button ends editing at once, so the button acts as a single
            // click rather than a held editor.
            fireEditingStopped();
        }//-----------------------------------------------------------------------------

        /** fires the editing stopped event
         */
        public void fireEditingStoppedFromOutside() {
            // This is a public way for code outside the column to close an open edit on it.
            fireEditingStopped();
        }//-----------------------------------------------------------------------------

    }////////////////////////////////////////////////////////////////////////////////


    private class FlatFieldCorrectionButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, ActionListener {

        private ImageIcon m_CheckMarkIcon = null;
        private ImageIcon m_CrossIcon = null;
        private ImageIcon m_WarningIcon = null;

        JButton renderButton;
        JButton editButton;
        String text = "";

        JButton yesRenderButton;
        JButton noRenderButton;
        JButton warnRenderButton;
        JButton emptyRenderButton;

        JButton yesEditButton;
        JButton noEditButton;
        JButton warnEditButton;
        JButton emptyEditButton;

        //Constructor
        public FlatFieldCorrectionButtonColumn(JTable table, int column) {
            super();

            m_CheckMarkIcon = SimpleImageIcon.loadImageIcon("/images/checkmark.gif");
            m_CrossIcon = SimpleImageIcon.loadImageIcon("/images/cross.gif");
            m_WarningIcon = SimpleImageIcon.loadImageIcon("/images/warning.png");

            Insets margin = new Insets(0, 0, 0, 0);
            
            //render buttons
            renderButton = new JButton();

            renderButton.setText(null);
            renderButton.setIcon(null);
            renderButton.setMargin(margin);
            renderButton.setEnabled(false);

            yesRenderButton = new JButton();
            yesRenderButton.setText(null);
            yesRenderButton.setIcon(m_CheckMarkIcon);
            yesRenderButton.setMargin(margin);
            noRenderButton = new JButton();
            noRenderButton.setText(null);
            noRenderButton.setIcon(m_CrossIcon);
            noRenderButton.setMargin(margin);
            warnRenderButton = new JButton();
            warnRenderButton.setText(null);
            warnRenderButton.setIcon(m_WarningIcon);
            warnRenderButton.setMargin(margin);
            emptyRenderButton = new JButton();
            emptyRenderButton.setText(null);
            emptyRenderButton.setIcon(null);
            emptyRenderButton.setMargin(margin);
            emptyRenderButton.setEnabled(false);

           
            //edit buttons
            editButton = new JButton();

            editButton.setText(null);
            editButton.setIcon(null);
            editButton.setMargin(margin);
            editButton.setEnabled(false);
            editButton.setFocusPainted(false);
            editButton.addActionListener(this);

            yesEditButton = new JButton();
            yesEditButton.setText(null);
            yesEditButton.setIcon(m_CheckMarkIcon);
            yesEditButton.setMargin(margin);
            yesEditButton.setFocusPainted(false);
            yesEditButton.addActionListener(this);
            noEditButton = new JButton();
            noEditButton.setText(null);
            noEditButton.setIcon(m_CrossIcon);
            noEditButton.setMargin(margin);
            noEditButton.setFocusPainted(false);
            noEditButton.addActionListener(this);
            warnEditButton = new JButton();
            warnEditButton.setText(null);
            warnEditButton.setIcon(m_WarningIcon);
            warnEditButton.setMargin(margin);
            warnEditButton.setFocusPainted(false);
            warnEditButton.addActionListener(this);
            emptyEditButton = new JButton();
            emptyEditButton.setText(null);
            emptyEditButton.setIcon(null);
            emptyEditButton.setMargin(margin);
            emptyEditButton.setEnabled(false);
            emptyEditButton.setFocusPainted(false);
            emptyEditButton.addActionListener(this);
            

            // setup the column table
            TableColumnModel columnModel = table.getColumnModel();
            columnModel.getColumn(column).setCellRenderer(this);
            columnModel.getColumn(column).setCellEditor(this);
            columnModel.getColumn(column).setHeaderValue("");

            int width = 24;
            columnModel.getColumn(column).setPreferredWidth(width);
            columnModel.getColumn(column).setMinWidth(width);
            columnModel.getColumn(column).setMaxWidth(width);
        }//-----------------------------------------------------------------------------

        /** returns the renderer component
         * @param table the table
         * @param value the property value
         * @param isSelected true if selected
         * @param hasFocus true if has focus
         * @param row the row
         * @param column the column
         * @return The component used for drawing the cell.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            // Flat-field status is shown when either the save or the apply checkbox is selected. A
            // row needs both an excitation and an emission value to be looked up. If either is
            // null, the row shows the cross, the same as having no calibration files.
            if (m_SaveFlatFieldCorrectionCheckBox.isSelected() || m_ApplyFlatFieldCorrectionCheckBox.isSelected()) {
                table.getModel();
                final String excitation = (String)m_MicroscopyTableModel.getValueAt(row, EXCITATION_COL_INDEX);
                final String emission = (String)m_MicroscopyTableModel.getValueAt(row, EMISSION_COL_INDEX);
                if (excitation != null && emission != null) {
                    if (m_MainFrame.getFlatFieldCalibrationManager().containsFFCImageFiles(excitation, emission)) {
                        // When files exist but the gain image timestamp is -1, the row shows the
                        // warning instead of the check mark.
                        if (m_MainFrame.getFlatFieldCalibrationManager().getGainImageFileTimeStamp(excitation, emission) == -1) {
                            renderButton = warnRenderButton;
                            editButton = warnEditButton;
                        }
                        else {
                            renderButton = yesRenderButton;
                            editButton = yesEditButton;
                        }
                    }
                    else {
                        renderButton = noRenderButton;
                        editButton = noEditButton;
                    }
                }
                else {
                    renderButton = noRenderButton;
                    editButton = noEditButton;
                }
            }
            else {
                renderButton = emptyRenderButton;
                editButton = emptyEditButton;
            }
            return renderButton;
        }//-----------------------------------------------------------------------------

        /** returns the editor component
         * @param table the table
         * @param value the property value
         * @param isSelected true if selected
         * @param row the row
         * @param column the column
         * @return The component used for drawing the cell.
         */
        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column) {
            if (m_SaveFlatFieldCorrectionCheckBox.isSelected() || m_ApplyFlatFieldCorrectionCheckBox.isSelected()) {
                table.getModel();
                final String excitation = (String)m_MicroscopyTableModel.getValueAt(row, EXCITATION_COL_INDEX);
                final String emission = (String)m_MicroscopyTableModel.getValueAt(row, EMISSION_COL_INDEX);
                if (excitation != null && emission != null) {
                    if (m_MainFrame.getFlatFieldCalibrationManager().containsFFCImageFiles(excitation, emission)) {
                        if (m_MainFrame.getFlatFieldCalibrationManager().getGainImageFileTimeStamp(excitation, emission) == -1) {
                            editButton = warnEditButton;
                        }
                        else {
                            editButton = yesEditButton;
                        }
                    }
                    else {
                        editButton = noEditButton;
                    }
                }
                else {
                    editButton = noEditButton;
                }
            }
            else {
                editButton = emptyEditButton;
            }
            return editButton;
        }//-----------------------------------------------------------------------------

        /** overrides the getCellEditorValue method to return the text of the
         * button
         * @return The text of the button.
         */
        public Object getCellEditorValue() {
            return text;
        }//-----------------------------------------------------------------------------

        /** fires the editing stopped event
         * @param e the action event.
         */
        public void actionPerformed(ActionEvent e) {
            // Any click on an edit button ends editing at once.
            fireEditingStopped();
        }//-----------------------------------------------------------------------------

        /** fires the editing stopped event
         */
        public void fireEditingStoppedFromOutside() {
            // This is a public way for code outside the column to close an open edit on it.
            fireEditingStopped();
        }//-----------------------------------------------------------------------------

    }////////////////////////////////////////////////////////////////////////////////


    

    /**
     * The renderer and the editor use separate buttons. Only the editor button carries the
     * snapshot action, so a painted cell cannot trigger a snapshot until editing starts.
     */
    private class CameraButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, LclWorkingListener<Void> {

        JButton renderButton;
        JButton editButton;

        //Constructor
        public CameraButtonColumn(JTable table, int column) {
            super();

            Insets margin = new Insets(0, 0, 0, 0);
            renderButton = new JButton();
            renderButton.setText(null);
            renderButton.setIcon(m_CameraIcon);
            renderButton.setMargin(margin);

            // The edit button reports the table's selected row as the channel to snapshot.
            editButton = new ChannelSnapshotButton(table);

            editButton.setText(null);
            editButton.setIcon(m_CameraIcon);
            editButton.setMargin(margin);
            editButton.setFocusPainted(false);

            // add an action listener to catch getting a snapshot
            SnapshotChannelAction ssACAction = new SnapshotChannelAction(true);

            // register this object for events from the snapshot action.
            ssACAction.LocalWorkingEvents.addEventListener(this);
            // The action is attached after the listener is registered, so no click can start a
            // snapshot before this column hears about it.
            editButton.addActionListener(ssACAction);

            // setup the column table
            TableColumnModel columnModel = table.getColumnModel();
            columnModel.getColumn(column).setCellRenderer(this);
            columnModel.getColumn(column).setCellEditor(this);
            columnModel.getColumn(column).setHeaderValue("");

            // Preferred, minimum and maximum widths are all 32, so the camera column keeps a fixed
            // size.
            int width = 32;
            columnModel.getColumn(column).setPreferredWidth(width);
            columnModel.getColumn(column).setMinWidth(width);
            columnModel.getColumn(column).setMaxWidth(width);
        }//-----------------------------------------------------------------------------

        /** returns the renderer component
         * @param table the table
         * @param value the property value
         * @param isSelected true if selected
         * @param hasFocus true if has focus
         * @param row the row
         * @param column the column
         * @return The component used for drawing the cell.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            return renderButton;
        }//-----------------------------------------------------------------------------

        /** returns the editor component
         * @param table the table
         * @param value the property value
         * @param isSelected true if selected
         * @param row the row
         * @param column the column
         * @return The component used for drawing the cell.
         */
        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column) {
            return editButton;
        }//-----------------------------------------------------------------------------

        /** returns the editor value, which this column does not have
         * @return null.
         */
        public Object getCellEditorValue() {
            // This column stores nothing in the model, so editing yields null.
            return null;
        }//-----------------------------------------------------------------------------

        /** fires the editing stopped event
         * @param e the local working event.
         */
        public void evtLclWorking(LclWorkingEvent<Void> e) {
            // Only the WORKING state ends editing. Other states from the action leave the editor
            // as it is.
            if (e.getState() == LclWorkingEvent.State.WORKING) {
                fireEditingStopped();
            }
        }//-----------------------------------------------------------------------------
    }////////////////////////////////////////////////////////////////////////////////

    /**
     * The channel index is the table's selected view row, or -1 when no row is selected.
     */
    private class ChannelSnapshotButton extends JButton implements IChannelSnapshotIndex {

        private JTable table = null;

        ChannelSnapshotButton(JTable table) {
            this.table = table;
        }

        /**
         * The channel index comes from the current selection, not from the row that owns the
         * clicked cell.
         */
        public int getChannelIndex() {
            return table.getSelectedRow();

        }

    }
}
