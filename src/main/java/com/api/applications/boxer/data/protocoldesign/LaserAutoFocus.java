/*
 * Holds a protocol's laser autofocus settings: an on/off flag, false at construction, and a power
 * level fraction starting at 0.01. Each setter acts only on a real change. It notifies autofocus
 * listeners with a normal call reason, then records a change code under "Focus Options".
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclHwafEvent;

public class LaserAutoFocus extends ProtocolMember implements IProtocolParameter {
	private boolean enabled;
	private double power_level_frac;

	public LaserAutoFocus(AcquisitionProtocol protocol) {
		super(protocol);
		// enabled keeps Java's default of false.
		this.power_level_frac = 0.01;
	}
	
	public LaserAutoFocus(LaserAutoFocus src, AcquisitionProtocol protocol) {
		super(src, protocol);
		this.enabled = src.enabled;
		this.power_level_frac = src.power_level_frac;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		if(this.enabled != enabled) {
			this.enabled = enabled;
			
			EventNotifier.notifyPclHwafListeners(this.m_Protocol, this, PclHwafEvent.CallReason.NORMAL, PclHwafEvent.DisabledReason.NONE);
			
			this.addChangeCode("enabled", "Focus Options");
		}
	}

	public double getPowerLevel_frac() {
		return(this.power_level_frac);
	}

	public void setPowerLevel_frac(double power_level_frac) {
		// A threshold just below 0.01 lets a step of 0.01, such as 0.02 to 0.03, pass even when
		// floating-point rounding makes the difference slightly less than 0.01. Smaller steps,
		// such as 0.01 to 0.015, are ignored.
		if(Math.abs(power_level_frac - this.power_level_frac) > 0.0099999) {
			this.power_level_frac = power_level_frac;
			EventNotifier.notifyPclHwafListeners(this.m_Protocol, this, PclHwafEvent.CallReason.NORMAL, PclHwafEvent.DisabledReason.NONE);
			this.addChangeCode("power_level_frac", "Focus Options");
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (enabled ? 1231 : 1237);
		long temp;
		temp = Double.doubleToLongBits(this.power_level_frac);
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
		LaserAutoFocus other = (LaserAutoFocus) obj;
		if (enabled != other.enabled)
			return false;
		if(this.power_level_frac != other.power_level_frac)
			return(false);
		return true;
	}
}
