package com.api.applications.boxer.data.protocoldesign;

public class Wash extends ProtocolLiquidHandlingEvent {


    private int               volume_ul;

    public Wash(AcquisitionProtocol owner){
        super(owner);
    }

    /**
     * Goes through the private copy constructor, so a copy stays a Wash and keeps its volume.
     */
    public ProtocolLiquidHandlingEvent copyObject(AcquisitionProtocol owner) {
        return new Wash(this, owner);
    }

    private Wash(Wash org, AcquisitionProtocol owner){
        super(org, owner);
        this.volume_ul = org.volume_ul;
    }


    public int getVolume_ul() {
        return volume_ul;
    }

    public void setVolume_ul(int volume_ul) {
        if(this.volume_ul != volume_ul){
            this.volume_ul = volume_ul;
            // Wash changes are recorded under "Liquid Handling".
            addChangeCode("volume_ul", "Liquid Handling");
        }
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + volume_ul;
    }

    /**
     * The base event's equals, which also checks the class, and the volume, so that a volume
     * edited on the Liquid Handling card counts as a change.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && volume_ul == ((Wash) obj).volume_ul;
    }


}
