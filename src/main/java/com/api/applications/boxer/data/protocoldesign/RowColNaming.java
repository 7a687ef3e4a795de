/*
 * Holds a protocol's row and column naming settings as four optional strings: type, prefix, begin
 * and format. Each setter compares null-safely and records a change code named after its field
 * only when the value differs. equals and hashCode both cover all four fields.
 */
package com.api.applications.boxer.data.protocoldesign;

public class RowColNaming extends ProtocolMember implements IProtocolParameter {
	private String type;
	private String prefix;
	private String begin;
	private String format;
	
	public RowColNaming(AcquisitionProtocol ap) {
		super(ap);
	}
	
	public RowColNaming(RowColNaming rhs, AcquisitionProtocol ap) {
		super(rhs, ap);
		// Each value is copied into a new String, and null stays null.
		this.type = rhs.type != null ? new String(rhs.type) : null;
		this.prefix = rhs.prefix != null ? new String(rhs.prefix) : null;
		this.begin = rhs.begin != null ? new String(rhs.begin) : null;
		this.format = rhs.format != null ? new String(rhs.format) : null;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		// True when going from null to a value, between different values, or from a value back to
		// null; setting the same value records nothing.
		if ((this.type == null && type != null) ||
			(this.type != null && !this.type.equals(type))) {
			this.type = type;
			addChangeCode("type");
		}
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		if ((this.prefix == null && prefix != null) ||
			(this.prefix != null && !this.prefix.equals(prefix))) {
			this.prefix = prefix;
			addChangeCode("prefix");
		}
	}

	public String getBegin() {
		return begin;
	}

	public void setBegin(String begin) {
		if ((this.begin == null && begin != null) ||
			(this.begin != null && !this.begin.equals(begin))) {
			this.begin = begin;
			addChangeCode("begin");
		}
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		if ((this.format == null && format != null) ||
			(this.format != null && !this.format.equals(format))) {
			this.format = format;
			addChangeCode("format");
		}
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the same four fields that equals compares, so equal objects hash alike.
		result = prime * result + ((begin == null) ? 0 : begin.hashCode());
		result = prime * result + ((format == null) ? 0 : format.hashCode());
		result = prime * result + ((prefix == null) ? 0 : prefix.hashCode());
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
		RowColNaming other = (RowColNaming) obj;
		if (begin == null) {
			if (other.begin != null)
				return false;
		} else if (!begin.equals(other.begin))
			return false;
		if (format == null) {
			if (other.format != null)
				return false;
		} else if (!format.equals(other.format))
			return false;
		if (prefix == null) {
			if (other.prefix != null)
				return false;
		} else if (!prefix.equals(other.prefix))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}
}
