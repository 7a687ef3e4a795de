/*
 * Holds the microscopy type of an acquisition protocol, which defaults to "Fluorescence". Each
 * real change is reported through addChangeCode, and copying, hashing and equality all use that
 * one value.
 */
package com.api.applications.boxer.data.protocoldesign;

public class Microscopy extends ProtocolMember implements IProtocolParameter {

	private String type = "Fluorescence";
	
	public Microscopy(AcquisitionProtocol protocolBelongsTo){
		super(protocolBelongsTo);
	}

	public Microscopy(Microscopy oldObj, AcquisitionProtocol newProtocolBelongsTo) {
		super(oldObj, newProtocolBelongsTo);
		
		// A source with a null type gives a copy with a null type, not the default.
		type = (oldObj.type!=null) ? new String(oldObj.type) : null;
		
	}
	public String getType() {
		return type;
	}

	public void setType(String type) {
		// The field is stored and recorded only when the value differs, so null over null or an
		// equal string changes nothing.
		if((this.type==null && type!=null) || (this.type!=null && this.type.equals(type)==false)){
			this.type = type;
			addChangeCode("type");
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Microscopy other = (Microscopy) obj;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}
}
