/*
 * Holds the name of a time point's liquid handling operation, null until it is set; the copy
 * constructor carries the name over to the new protocol. setName compares with null checks, so
 * only a real change records a change code. equals and hashCode use only the name, so two unnamed
 * operations are equal.
 */
package com.api.applications.boxer.data.protocoldesign;

/**
 * The liquid handling operation a time point runs, by the operation's title. A new name records a
 * "Time Series" change code.
 */
public class LiquidOperation extends ProtocolMember implements IProtocolParameter {

    private String name;

    public LiquidOperation(AcquisitionProtocol protocol) {
        super(protocol);
    }

    public LiquidOperation(LiquidOperation copy, AcquisitionProtocol protocol) {
        super(copy, protocol);
        name = copy.name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Setting null over null, or the same title again, changes nothing.
        if ((this.name == null && name != null) || (this.name != null && !this.name.equals(name))) {
            this.name = name;
            addChangeCode("name", "Time Series");
        }
    }

    @Override
    public int hashCode() {
        return (name == null) ? 0 : name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        LiquidOperation other = (LiquidOperation) obj;
        return (name == null) ? other.name == null : name.equals(other.name);
    }
}
