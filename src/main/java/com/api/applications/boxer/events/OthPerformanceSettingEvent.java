package com.api.applications.boxer.events;

/**
 * The property is one of the string keys below. The value is an untyped Object, so listeners must
 * cast it based on the property.
 */
public class OthPerformanceSettingEvent extends PclBaseEvent {
    private String m_Property;
    private Object m_Value;

    public static final String REFRESH_RATE_PROPERTY = "refresh_rate";
    public static final String DEBUG_LEVEL_PROPERTY = "debug_level";
    public static final String ACQUISITION_THUMBNAIL_RESOLUTION = "acq_thumbnails";
    public static final String DATAREVIEW_THUMBNAIL_RESOLUTION = "dr_thumbnails";
    public static final String PERF_MARKS = "perf_marks";

    // The following are related to the protocol,
    // but don't naturally fit with the other sort of protocol/design events above.
    public static final String XDCE_WRITE_INTERVAL_PROPERTY = "xdce_write_interval";

    /**
     * There is no protocol, so isFromCurrentProtocol is true only while the current protocol is
     * null.
     */
    public OthPerformanceSettingEvent(String property, Object value) {
        super(new Boolean(true), null);
        m_Property = property;
        m_Value = value;
    }
    public Object getValue() {
        return m_Value;
    }
    public String getProperty() {
        return m_Property;
    }
}
