/*
 * Stores one offset position among a protocol's fields: x, y, an optional z and an index. The
 * coordinate setters always store the new value but report a change only when it moves beyond a
 * small tolerance, so tiny adjustments update the point silently. Equality and hashing compare the
 * exact bit patterns of the doubles.
 */
package com.api.applications.boxer.data.protocoldesign;

public class OffsetPoint extends ProtocolMember implements IProtocolParameter {

	private double x;
	private double y;
	private Double z = null;
	private int index;
	
	public OffsetPoint(AcquisitionProtocol protocolBelongsTo){
		super(protocolBelongsTo);
	}

	public OffsetPoint(OffsetPoint oldObj, AcquisitionProtocol newProtocolBelongsTo) {
		super(oldObj, newProtocolBelongsTo);
		
		this.x = oldObj.x;
		this.y = oldObj.y;
		this.index = oldObj.index;
		this.z = oldObj.z;
		
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		if(this.index!=index){
			this.index = index;
			addChangeCode("index","Fields");
		}
	}
	public double getX() {
		return x;
	}

	public void setX(double x) {
		// Example: with x at 10.00, setting 10.04 stores 10.04 with no change code, while setting
		// 10.06 also records "x".
		if(Math.abs(this.x - x)>0.05) {
			addChangeCode("x","Fields");	
		}
		this.x = x;	
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		if(Math.abs(this.y - y)>0.05) {
			addChangeCode("y","Fields");	
		}
		this.y = y;
	}

	public Double getZ() {
		return z;
	}

	public void setZ(Double z) {
		// A non-null z is recorded as a change when the old z was null or differs by more than
		// 0.01. Going from a value to null is recorded; null to null is not.
		if(z!=null) {
			if(this.z == null || Math.abs(this.z - z) > 0.01) {
				addChangeCode("z","Fields");
			}
		} else if(this.z!=z){
			addChangeCode("z","Fields");
		}

		this.z = z;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + index;
		long temp;
		temp = Double.doubleToLongBits(x);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(y);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		// A null z adds nothing to the hash, and equals treats two null z values as equal and one
		// null as different.
		if(z != null){
			temp = Double.doubleToLongBits(z);
			result = prime * result + (int) (temp ^ (temp >>> 32));
		}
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
		OffsetPoint other = (OffsetPoint) obj;
		if (index != other.index)
			return false;
		if (Double.doubleToLongBits(x) != Double.doubleToLongBits(other.x))
			return false;
		if (Double.doubleToLongBits(y) != Double.doubleToLongBits(other.y))
			return false;
		if(z != null || other.z != null){
			//if only one is null, they differ
			if((z==null && other.z != null) || (z != null && other.z == null)){
				return false;
			}
			//both not null, compare
			if(Double.doubleToLongBits(z) != Double.doubleToLongBits(other.z))
				return false;
		}
			
				
		return true;
	}
}
