/*
 * Carries a request for the main frame, such as cursor, status message, progress bar or plate view
 * updates. The request is an integer id plus two untyped arguments whose meaning depends on the
 * id.
 */
package com.api.applications.boxer.events;

import java.util.EventObject;

public class OthMainFrameRequestEvent extends EventObject {

    /**
     * Ids are fixed literals, so they are compile-time constants usable as switch case labels. The
     * values are not contiguous: 7 is unused, and later groups start at 32, 40, 50 and 60.
     */
    public static final int CURSOR_REQUEST = 1;
    public static final int STATUS_MESSAGE_REQUEST = 2;
    public static final int EX_STATUS_MESSAGE_REQUEST = 3;
    public static final int ERROR_MESSAGE_REQUEST = 4;
    public static final int DISPLAY_IMAGE_VIEWER = 5;
    public static final int ANALYSIS_TITLE_UPDATE = 6;
    public static final int APERTURE_CALIBRATIONS_UPDATE = 8;
    // analysis manager has changed
    public static final int ANALYSIS_MANAGER_UPDATE = 9;
    // progress bar actions
    public static final int SET_PROGRESS_BAR_VISIBILITY = 10;
    public static final int SET_PROGRESS_BAR_VALUE = 11;
    // log file rotation
    public static final int LOG_FILE_ROTATED = 12;
    // continuous acquisition
    public static final int CONTINUOUS_ACQUISITION_START = 13;
    public static final int CONTINUOUS_ACQUISITION_FINISH = 14;
    public static final int CONTINUOUS_ACQUISITION_IN_PROGRESS = 15;
    // protocol page menu item changed
    public static final int PROTOCOL_PAGE_CHANGED = 16;
    // special case: We don't have enough memory to do live streaming and should go into memory limited mode
    public static final int MEMORY_LIMITED_MODE = 17;
    // report list
    public static final int REPORT_LIST_CHANGED = 18;
    public final static int COLOR_SCHEME_CHANGED = 19;
    public final static int SAVE_LAF_TRACE_REQUEST = 20;
    // in protocol definition
    public final static int CHANGE_CODE_CHANGED = 21;
    public final static int CHANGE_CODE_CLEARED = 22;
    // load eject
    public final static int LOAD_EJECT_START = 32;
    public final static int LOAD_EJECT_END = 33;
    // preview thumbnails
    public final static int NEW_PREVIEW_CHANNEL = 40;
    // new plate view
    public final static int PLATE_VIEW_REDRAW_REQUEST = 41;
    public final static int PLATE_VIEW_CLEAR_PREVIEW_AND_REDRAW_REQUEST = 42;
    public final static int PLATE_VIEW_UPDATE_PREVIEW = 43;
    public final static int PLATE_VIEW_REBUILD_PREVIEW_AND_REDRAW_REQUEST = 44;
    // run console
    public final static int RC_STATUS_TABLE_ADD_ITEM = 50;
    public final static int RC_MESSAGE_TABLE_ADD_ITEM = 51;
    public final static int RC_CLEAR_UI = 52;
    public final static int RC_UPDATE_UI = 53;
    // tools
    public final static int TOOL_VISIBILITY_CHANGED = 60;
    public final static int TOOL_LINECHART_NEW_IMAGE = 61;

    private Object m_Arg0 = null;
    private Object m_Arg1 = null;
    private int m_Id = 0;

    /**
     * A new request type needs an id distinct from every constant here, since two requests sharing
     * a value cannot be told apart by getId.
     */
    public OthMainFrameRequestEvent(int id, Object arg0, Object arg1) {
        // EventObject rejects a null source, so a fresh Boolean fills it and getSource says
        // nothing about the sender.
        super(new Boolean(true));

        m_Arg0 = arg0;
        m_Arg1 = arg1;
        m_Id = id;
    }
    public int getId() {
        return m_Id;
    }
    /**
     * Arguments are untyped; the listener casts them according to the id, and either may be null.
     */
    public Object getValue0() {
        return m_Arg0;
    }
    public Object getValue1() {
        return m_Arg1;
    }
}
