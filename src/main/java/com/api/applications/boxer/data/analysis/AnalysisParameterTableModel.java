/*
 * Shows a parameter map as a two-column Swing table, name then value, where only the value column
 * can be edited. Each row is the map entry at that position in the entry set's iteration order,
 * and a name is replaced by its entry in the labels map when one exists. Editing writes the new
 * value back through the entry's setValue and sets the change code, which setParams resets to 0.
 */
package com.api.applications.boxer.data.analysis;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class AnalysisParameterTableModel extends AbstractTableModel {
    private Map<String, Object> m_Params = null;
    private Vector<String> m_Columns = new Vector<>();
    /**
     * 0 means no edit since the last setParams; any edit sets it to m_BaseCode + 1, i.e. 3401.
     */
    private int m_ChangeCode = 0;
    private int m_BaseCode = 3400;
    private Map<String, String> m_Labels;

    public AnalysisParameterTableModel() {
        m_Columns.add("Parameter");
        m_Columns.add("Value");
    }

    public int getChangeCode() {
        return this.m_ChangeCode;
    }

    public void setChangeCode(int changeCode) {
        this.m_ChangeCode = changeCode;
    }

    public void setParams(Map<String, Object> params) {
        // With an empty label map, every key is shown as-is.
        this.setParams(params, new HashMap());
    }

    public void setParams(Map<String, Object> params, Map<String, String> labels) {
        this.m_Params = params;
        this.m_Labels = labels;
        this.m_ChangeCode = 0;
        this.fireTableDataChanged();
    }

    public Map<String, Object> getParams() {
        return this.m_Params;
    }

    public int getRowCount() {
        // setParams must be called before the table asks for rows, because m_Params starts as
        // null.
        return this.m_Params.size();
    }

    public int getColumnCount() {
        return this.m_Columns.size();
    }

    public Object getValueAt(int row, int column) {
        // The entry set is copied to an array on every call, so row numbers follow the map's
        // iteration order and only line up between calls while the map is not changed
        // structurally.
        Map.Entry entry = (Map.Entry)this.m_Params.entrySet().toArray()[row];
        if (column == 0) {
            String key = (String)entry.getKey();
            if (this.m_Labels.containsKey(key)) {
                key = this.m_Labels.get(key);
            }

            return key;
        } else {
            return entry.getValue();
        }
    }

    @Override
    public String getColumnName(int column) {
        return this.m_Columns.elementAt(column);
    }

    public boolean isCellEditable(int row, int column) {
        return column != 1 ? false : true;
    }

    public void setValueAt(Object value, int row, int column) {
        if (column != 0) {
            Map.Entry entry = (Map.Entry)this.m_Params.entrySet().toArray()[row];
            entry.setValue(value);
            this.m_ChangeCode = this.m_BaseCode + 1;
            this.fireTableCellUpdated(row, column);
        }
    }
}
