/*
 * Editable Exclude whose setters record a change code, with no category, only when the value
 * differs.
 */
package com.api.applications.boxer.data.protocoldesign;

import java.util.ArrayList;
import java.util.List;

public class ExcludeMutable extends Exclude {

    public ExcludeMutable(AcquisitionProtocol protocol) {
        super(protocol);
    }

    public ExcludeMutable(Exclude exclude, AcquisitionProtocol protocol) {
        super(exclude, protocol);
    }

    public List<Integer> getFields() {
        // Returns the live list: edits made through it are seen by equals and hashCode but record
        // no change code.
        return this.fields;
    }

    public void setRow(int row) {
        if (this.row != row) {
            this.row = row;
            super.addChangeCode("row");
        }
    }

    public void setCol(int col) {
        if (this.col != col) {
            this.col = col;
            super.addChangeCode("col");
        }
    }

    public void setFields(List<Integer> fields) {
        // A non-null list is copied, so later edits by the caller do not reach this object; a null
        // argument makes the ArrayList copy throw NullPointerException.
        if (!this.fields.equals(fields)) {
            this.fields = new ArrayList<Integer>(fields);
            super.addChangeCode("fields");
        }
    }

}
