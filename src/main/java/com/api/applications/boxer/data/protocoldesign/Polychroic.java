/*
 * Pairs a name with an id for one protocol entry and compares instances by value on both fields.
 * There are no setters, so both values are fixed once the object is constructed.
 */
package com.api.applications.boxer.data.protocoldesign;

public class Polychroic extends ProtocolMember implements IProtocolParameter {
	private String name;
	private String id;

	/**
	 * Leaves name and id null. Equals and hashCode handle the nulls, so two such objects compare
	 * equal.
	 */
	public Polychroic(AcquisitionProtocol p) {
		super(p);
	}

	public Polychroic(AcquisitionProtocol p, String name, String id) {
		super(p);

		this.name = name;
		this.id = id;
	}

	public Polychroic(Polychroic other, AcquisitionProtocol p) {
		super(other, p);
		// new String makes a distinct String object with the same text. Equality still holds
		// because equals compares content.
		name = other.name != null ? new String(other.name) : null;
		id = other.id != null ? new String(other.id) : null;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses id then name, the same two fields that equals checks, so equal objects hash alike.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Polychroic other = (Polychroic) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		}
		else if (!id.equals(other.id))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		}
		else if (!name.equals(other.name))
			return false;
		return true;
	}

}
