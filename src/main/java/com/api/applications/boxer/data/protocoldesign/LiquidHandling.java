/*
 * Holds a protocol's liquid-handling settings: an array of operations, a plate name and a
 * from-bottle flag. Setters record a change code under "Liquid Handling" only when the value
 * changes. equals and hashCode compare the three fields, the array element by element.
 */
package com.api.applications.boxer.data.protocoldesign;

import java.util.Arrays;

public class LiquidHandling extends ProtocolMember implements IProtocolParameter {
	private Operation[] operations;
	private String plate_name;
	private boolean from_bottle;

	public LiquidHandling(AcquisitionProtocol protocol) {
		super(protocol);
		
		this.operations = null;
	}
	
	public LiquidHandling(LiquidHandling src, AcquisitionProtocol protocol) {
		super(src,protocol);
		// clone gives the copy its own array, but the Operation elements are shared with the
		// source, since an array clone is shallow.
		this.operations = (src.operations != null ? src.operations.clone() : null);
		this.plate_name = (src.plate_name != null ? new String(src.plate_name) : null);
		this.from_bottle = src.from_bottle;		
	}

	/**
	 * Returns the stored array itself, so writing into it changes this object without a change
	 * code.
	 */
	public Operation[] getOperations() {
		return operations;
	}

	public void setOperations(Operation[] operations) {
		// Arrays.equals compares element by element, so an equal new array records no change. An
		// empty array is no operations, stored as null like the card's, so a protocol read without
		// operations is unchanged by the card. The array is stored by reference.
		operations = (operations != null && operations.length == 0) ? null : operations;
		if((this.operations == null && operations != null) || (this.operations != null && !Arrays.equals(this.operations, operations))) {
			this.operations = operations;
			this.addChangeCode("operations", "Liquid Handling");
		}
	}

	public boolean isFrom_bottle() {
		return(this.from_bottle);
	}

	public void setFrom_bottle(boolean from_bottle) {
		if(this.from_bottle != from_bottle) {
			this.from_bottle = from_bottle;
			this.addChangeCode("from_bottle", "Liquid Handling");
		}
	}

	public String getPlate_name() {
		return(this.plate_name);
	}

	public void setPlate_name(String plate_name) {
		// Null to a value, a value to null and different text count as changes; null to null does
		// not.
		if((this.plate_name == null && plate_name != null) || (this.plate_name != null && this.plate_name.equals(plate_name) == false)) {
			this.plate_name = plate_name;
			this.addChangeCode("plate_name", "Liquid Handling");
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (from_bottle ? 1231 : 1237);
		// Arrays.hashCode gives 0 for null and combines element hashes in order, matching
		// Arrays.equals in equals.
		result = prime * result + Arrays.hashCode(operations);
		result = prime * result + ((plate_name == null) ? 0 : plate_name.hashCode());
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
		if (getClass() != obj.getClass()) {
			return false;
		}
		LiquidHandling other = (LiquidHandling) obj;
		if (from_bottle != other.from_bottle) {
			return false;
		}
		if (!Arrays.equals(operations, other.operations)) {
			return false;
		}
		if (plate_name == null) {
			if (other.plate_name != null) {
				return false;
			}
		} else if (!plate_name.equals(other.plate_name)) {
			return false;
		}
		return true;
	}
}
