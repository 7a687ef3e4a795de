/*
 * Describes one plate exclusion by row, column and a list of field indexes, bound to a protocol.
 * Here the fields can only be read; editing them is left to the ExcludeMutable subclass.
 */
package com.api.applications.boxer.data.protocoldesign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Exclude extends ProtocolMember implements IProtocolParameter {

    protected int row, col;

    protected ArrayList<Integer> fields;

    public Exclude(AcquisitionProtocol protocol) {
        super(protocol);
        this.fields = new ArrayList<Integer>();
    }

    public Exclude(Exclude exclude, AcquisitionProtocol protocol) {
        super(exclude, protocol);

        this.row = exclude.row;
        this.col = exclude.col;
        // The list is copied so the new instance can change its fields without affecting exclude.
        this.fields = new ArrayList<Integer>(exclude.fields);
    }
    

    public int getCol() {
		return col;
	}

	   public List<Integer> getImmutableFields() {
	        // A read-only view, not a snapshot: edits made through ExcludeMutable.getFields show
	        // up in it.
	        return Collections.unmodifiableList(fields);
	    }

	public int getRow() {
		return row;
	}

	@Override
    public String toString() {
        // Example: row 2, column 3 and fields 1 and 4 give "(2,3: [1, 4])".
        return String.format("(%d,%d: %s)", row, col, fields.toString());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + col;
        result = prime * result + ((fields == null) ? 0 : fields.hashCode());
        result = prime * result + row;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The getClass test means an Exclude never equals an ExcludeMutable, even with the same
        // row, column and fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Exclude other = (Exclude) obj;
        if (col != other.col) {
            return false;
        }
        if (fields == null) {
            if (other.fields != null) {
                return false;
            }
        } else if (!fields.equals(other.fields)) {
            return false;
        }
        if (row != other.row) {
            return false;
        }
        return true;
    }

}
