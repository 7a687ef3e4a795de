/*
 * Holds the grid of fields per well as a row count and a column count, each starting at 1. Each
 * setter stores its count, records a change code on the Fields card and notifies plate map
 * listeners, but only when the count differs. Rows and columns are set separately, so changing
 * both sends two notifications, and a listener woken by the first sees the new rows with the old
 * columns. The setters accept any int, including zero or negative values.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclPlateMapEvent;

/**
 * The rows and columns of fields that the acquisition mode takes in each well; one by one until
 * set. A new count records a "Fields" change code and sends
 * NUMBER_OF_FIELD_ROWS_OR_COLUMNS_CHANGED to plate map listeners.
 */
public class AcqModeLayout extends ProtocolMember implements IProtocolParameter {

    private int rows;
    private int columns;

    public AcqModeLayout(AcquisitionProtocol protocol) {
        super(protocol);
        rows = columns = 1;
    }

    public AcqModeLayout(AcqModeLayout copy, AcquisitionProtocol protocol) {
        super(copy, protocol);
        rows = copy.rows;
        columns = copy.columns;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        if (this.rows != rows) {
            this.rows = rows;
            addChangeCode("rows", "Fields");
            EventNotifier.notifyPclPlateMapListeners(m_Protocol, PclPlateMapEvent.Reason.NUMBER_OF_FIELD_ROWS_OR_COLUMNS_CHANGED);
        }
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        if (this.columns != columns) {
            this.columns = columns;
            addChangeCode("columns", "Fields");
            EventNotifier.notifyPclPlateMapListeners(m_Protocol, PclPlateMapEvent.Reason.NUMBER_OF_FIELD_ROWS_OR_COLUMNS_CHANGED);
        }
    }

    @Override
    public int hashCode() {
        // Example: 2 rows and 3 columns hash to 31*2+3 = 65. 1 row and 34 columns also give 65,
        // but equals still tells the two apart.
        return 31 * rows + columns;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        AcqModeLayout other = (AcqModeLayout) obj;
        return rows == other.rows && columns == other.columns;
    }
}
