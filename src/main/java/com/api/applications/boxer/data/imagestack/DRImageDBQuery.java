package com.api.applications.boxer.data.imagestack;

import java.util.List;

/**
 * Immutable selector passed to DRImageDB.queryImages, one spec per array level.
 */
public class DRImageDBQuery {
                                        // type hints
                                        //
    public final Object m_WellSpec;     //    String or List<String>
    public final Object m_FieldSpec;    //    Integer or List<Integer>
    public final Object m_ChannelSpec;  //    Integer or list<Integer>
    public final Object m_TimeSpec;     //    Integer or list<Integer>
    public final Object m_ZSpec;        //    Integer or list<Integer>

    /**
     * Matched by int value, not by reference.
     */
    public static Integer STAR = new Integer(-99);  // -99 indicates all attached objects should be fetched


    // Ctor
    //
    public DRImageDBQuery(Object wellSpec, Object fieldSpec, Object channelSpec, Object timeSpec, Object zSpec) {
        // These type checks run only when assertions are enabled.
        assert(wellSpec instanceof String || wellSpec instanceof List);
        assert(fieldSpec instanceof Integer || fieldSpec instanceof List);
        assert(channelSpec instanceof Integer || channelSpec instanceof List);
        assert(timeSpec instanceof Integer || timeSpec instanceof List);
        assert(zSpec instanceof Integer || zSpec instanceof List);

        m_WellSpec = wellSpec;
        m_FieldSpec = fieldSpec;
        m_ChannelSpec = channelSpec;
        m_TimeSpec = timeSpec;
        m_ZSpec = zSpec;
    }



}
