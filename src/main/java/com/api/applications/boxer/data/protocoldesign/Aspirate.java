/*
 * A liquid handling step that stores three integer settings: volume, flow rate and delay. Each
 * setter records a change code in the "Liquid Handling" group only when the value really changes.
 * Copies are made through copyObject, which calls the private copy constructor, so a caller
 * holding only the base type still gets an Aspirate bound to the target protocol. equals and
 * hashCode first defer to the base class and then add the three fields.
 */
package com.api.applications.boxer.data.protocoldesign;

/**
 * 	<code>Aspirate</code> is a liquid handling event of the protocol that
 * 		aspirates a volume at a given flow rate, followed by a delay.
 *
 */
public class Aspirate extends ProtocolLiquidHandlingEvent {

	private	int			volume_ul;
	private	int			flow_rate_ul_psec;
	private	int			delay_sec;

	public Aspirate(AcquisitionProtocol owner) {
		super(owner);
	}
	
	/* (non-Javadoc)
	 * @see com.api.applications.boxer.data.protocoldesign.ProtocolLiquidHandlingEvent#copyObject(com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol)
	 */
	@Override
	public ProtocolLiquidHandlingEvent copyObject(AcquisitionProtocol protocol) {
		// Overriding here is what lets protocol-wide copying duplicate an event list without
		// knowing each concrete event type.
		return new Aspirate(this, protocol);
	}

	// Copy constructor
	private Aspirate(Aspirate aspirate, AcquisitionProtocol protocol) {
		super(aspirate, protocol);
		volume_ul = aspirate.volume_ul;
		flow_rate_ul_psec = aspirate.flow_rate_ul_psec;
		delay_sec = aspirate.delay_sec;
	}


	public int getVolume_ul() {return volume_ul;}
	public void setVolume_ul(int volume_ul) {
		if (this.volume_ul != volume_ul) {
			this.volume_ul = volume_ul;
			this.addChangeCode("volume_ul", "Liquid Handling");
		}
	}
	
	public int getFlowRate_ul_psec() {return flow_rate_ul_psec;}
	public void setFlowRate_ul_psec(int flow_rate_ul_psec) {
		if (this.flow_rate_ul_psec != flow_rate_ul_psec) {
			this.flow_rate_ul_psec = flow_rate_ul_psec;
			this.addChangeCode("flow_rate_ul_psec", "Liquid Handling");
		}
	}
	
	public int getDelay_sec() {return delay_sec;}
	public void setDelay_sec(int delay_sec) {
		if (this.delay_sec != delay_sec) {
			this.delay_sec = delay_sec;
			this.addChangeCode("delay_sec", "Liquid Handling");
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		// Starting from super.hashCode() keeps inherited state in the hash, matching equals, which
		// also checks super.equals before its own fields.
		int result = super.hashCode();
		result = prime * result + delay_sec;
		result = prime * result + flow_rate_ul_psec;
		result = prime * result + volume_ul;
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The base equals runs first; the class check after it rejects other event types that have
		// equal base state.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		Aspirate other = (Aspirate) obj;
		if (delay_sec != other.delay_sec)
			return false;
		if (flow_rate_ul_psec != other.flow_rate_ul_psec)
			return false;
		if (volume_ul != other.volume_ul)
			return false;
		return true;
	}

}
