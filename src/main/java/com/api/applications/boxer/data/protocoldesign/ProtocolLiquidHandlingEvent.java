/*
 * Base of the liquid handling events, holding a name and an int id. Subclasses supply
 * copyObject(protocol) and call the protected copy constructor, which carries both fields. Each
 * setter records a change code on the Liquid Handling card only when the value differs. equals
 * requires the same concrete class, so events of different subclasses are never equal, even with
 * the same name and id.
 */
package com.api.applications.boxer.data.protocoldesign;

/**
 * A liquid handling event of an operation (Aspirate, Dispense, Flush, Prime or Wash): its name,
 * which the file format uses as its kind, and its id, which orders the events of an operation.
 */
public abstract class ProtocolLiquidHandlingEvent extends ProtocolMember implements IProtocolParameter {

    private String name;
    private int id;

    public ProtocolLiquidHandlingEvent(AcquisitionProtocol owner) {
        super(owner);
    }

    protected ProtocolLiquidHandlingEvent(ProtocolLiquidHandlingEvent copy, AcquisitionProtocol owner) {
        super(copy, owner);
        name = copy.name;
        id = copy.id;
    }

    /**
     * A copy of this event bound to the given protocol.
     */
    public abstract ProtocolLiquidHandlingEvent copyObject(AcquisitionProtocol protocol);

    /**
     * A copy of this event bound to the same protocol.
     */
    public ProtocolLiquidHandlingEvent copyObject() {
        return copyObject(m_Protocol);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if ((this.name == null && name != null) || (this.name != null && !this.name.equals(name))) {
            this.name = name;
            addChangeCode("name", "Liquid Handling");
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        if (this.id != id) {
            this.id = id;
            addChangeCode("id", "Liquid Handling");
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The id is mixed in first, then the name. Example: id 2 with a null name gives
        // 31*(31*1+2)+0 = 1023.
        result = prime * result + id;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        ProtocolLiquidHandlingEvent other = (ProtocolLiquidHandlingEvent) obj;
        // The int id is compared first, before the string comparison.
        if (id != other.id) return false;
        return (name == null) ? other.name == null : name.equals(other.name);
    }
}
