/*
 * Holds four intervals for applying immersion fluid: a well count, a time in minutes and two
 * distances in millimetres, all zero at construction. The setters record a change code under
 * "Liquid Handling" only when the value really moves, with a tolerance for the doubles, while
 * equals and hashCode compare exact values.
 */
package com.api.applications.boxer.data.protocoldesign;

public class ImmersionFluidApplicationIntervals extends ProtocolMember implements IProtocolParameter {
	private int m_WellInterval;
	private double m_TimeInterval_min;
	private double m_LastDistanceInterval_mm;
	private double m_TotalDistanceInterval_mm;

	public ImmersionFluidApplicationIntervals(AcquisitionProtocol protocol) {
		super(protocol);
		
		this.m_WellInterval = 0;
		this.m_TimeInterval_min = 0.0;
		this.m_LastDistanceInterval_mm = 0.0;
		this.m_TotalDistanceInterval_mm = 0.0;
	}

	public ImmersionFluidApplicationIntervals(ImmersionFluidApplicationIntervals src,
			AcquisitionProtocol protocol) {
		super(src, protocol);
		
		this.m_WellInterval = src.m_WellInterval;
		this.m_TimeInterval_min = src.m_TimeInterval_min;
		this.m_LastDistanceInterval_mm = src.m_LastDistanceInterval_mm;
		this.m_TotalDistanceInterval_mm = src.m_TotalDistanceInterval_mm;
	}				
	
	public int getWellInterval() {
		return (this.m_WellInterval);
	}
	
	public void setWellInterval(int well_int) {
		if(this.m_WellInterval != well_int) {
			this.m_WellInterval = well_int;
			this.addChangeCode("well interval", "Liquid Handling");
		}
	}

	public double getTimeInterval_min() {
		return (this.m_TimeInterval_min);
	}
	
	public void setTimeInterval_min(double min) {
		// Changes of 0.01 min or less are ignored: from 5.0, setting 5.005 keeps 5.0 and records
		// nothing. A NaN argument makes the comparison false, so NaN is never stored.
		if(Math.abs(this.m_TimeInterval_min - min) > 0.01) {
			this.m_TimeInterval_min = min;
			this.addChangeCode("time interval", "Liquid Handling");
		}
	}
	
	public double getLastDistanceInterval_mm() {
		return(this.m_LastDistanceInterval_mm);
	}
	
	public void setLastDistanceInterval_mm(double last_mm) {
		// The tolerance here is 0.001 mm; from 2.0, for example, 2.0005 is ignored while 2.002 is
		// stored.
		if(Math.abs(this.m_LastDistanceInterval_mm - last_mm) > 0.001) {
			this.m_LastDistanceInterval_mm = last_mm;
			this.addChangeCode("distance interval last", "Liquid Handling");
		}
	}
	
	public double getTotalDistanceInterval_mm() {
		return(this.m_TotalDistanceInterval_mm);
	}
	
	public void setTotalDistanceInterval_mm(double total_mm) {
		// Uses the same 0.001 mm tolerance as the last-distance setter.
		if(Math.abs(this.m_TotalDistanceInterval_mm - total_mm) > 0.001) {
			this.m_TotalDistanceInterval_mm = total_mm;
			this.addChangeCode("distance interval total", "Liquid Handling");
		}
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + m_WellInterval;
		long temp;
		temp = Double.doubleToLongBits(m_TimeInterval_min);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(m_LastDistanceInterval_mm);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(m_TotalDistanceInterval_mm);
		result = prime * result + (int) (temp ^ (temp >>> 32));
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
		ImmersionFluidApplicationIntervals other = (ImmersionFluidApplicationIntervals) obj;
		if (m_WellInterval != other.m_WellInterval)
			return false;
		// This is an exact bit comparison, not the setters' tolerance, so 0.0 and -0.0 differ.
		if (Double.doubleToLongBits(m_TimeInterval_min) != Double.doubleToLongBits(other.m_TimeInterval_min))
			return false;
		if (Double.doubleToLongBits(m_LastDistanceInterval_mm) != Double.doubleToLongBits(other.m_LastDistanceInterval_mm))
			return false;
		if (Double.doubleToLongBits(m_TotalDistanceInterval_mm) != Double.doubleToLongBits(other.m_TotalDistanceInterval_mm))
			return false;
		return true;
	}
}
