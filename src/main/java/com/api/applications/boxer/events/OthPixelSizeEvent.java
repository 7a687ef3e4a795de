package com.api.applications.boxer.events;

public class OthPixelSizeEvent extends PclBaseEvent {
    private Double m_PixelSize;
    /**
     * A Double is used rather than a double, so pixelSize may be null.
     */
    public OthPixelSizeEvent(Double pixelSize) {
        super(new Boolean(true), null);
        m_PixelSize = pixelSize;
    }
    /**
     * Gets the pixelSize attribute of the OthPixelSizeEvent object
     * @return java.lang.Double
     */
    public Double getPixelSize() {
        return m_PixelSize;
    }
}
