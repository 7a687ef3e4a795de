/*
 * Reports an action on a plate index, carrying the source, one of the EID_ codes and the
 * ScannedWellInfo involved. All three are fixed by the constructor and returned as given by the
 * getters.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.data.ScannedWellInfo;

import java.awt.Point;

public class LclPlateIndexEvent
{
    /**
     * The codes run 0 to 10 without gaps. The constructor accepts any int, so listeners receive
     * whatever code was passed.
     */
    public final static int EID_EXPLORE_IMAGE                = 0;
    public final static int EID_SAVE_FUSED_IMAGE             = 1;
    public final static int EID_WELL_DOUBLE_CLICKED          = 2;
    public final static int EID_WELL_SINGLE_CLICK            = 3;
    public final static int EID_WELLS_SELECTED_FOR_FUSING    = 4;
    public final static int EID_WELLS_DESELECTED_FOR_FUSING  = 5;
    public final static int EID_DISPLAY_TIME_SERIES_POINT_CHART = 6;
    public final static int EID_EXPLORE_IMAGE_BY_CHANNEL     = 7;
    public final static int EID_WELL_MOUSE_MOVE              = 8;
    public final static int EID_WELL_ZT_CHANGED              = 9;
    public final static int EID_EXPORT_HEATMAP_AS_CSV        = 10;

     
    
    private Object m_Source                    = null;
    /**
     * The -1 initializer is always overwritten, because the only constructor assigns the ID.
     */
    private int    m_EventID                   = -1;
    private ScannedWellInfo m_ScannedWellInfo  = null;
    private Point  m_EventTriggerLocation      = null;
    
    
    public LclPlateIndexEvent(Object source, int eventID, ScannedWellInfo well)
    {
        m_Source          = source;
        m_EventID         = eventID;
        m_ScannedWellInfo = well;
    }


    public int getEventID()
    {
        return m_EventID;
    }
    
    
    public Object getSourceObject()
    {
        return m_Source;
    }
    
    
    public ScannedWellInfo getScannedWellInfo()
    {
        return m_ScannedWellInfo;
    }    
}
