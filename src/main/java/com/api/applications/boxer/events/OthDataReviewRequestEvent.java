/*
 * Carries a data review request to listeners as an integer id plus two untyped arguments whose
 * meaning depends on the id.
 */
package com.api.applications.boxer.events;

import java.util.EventObject;

public class OthDataReviewRequestEvent extends EventObject {
    /**
     * Ids are handed out in declaration order starting at 1, so DELETE_TOPLEVEL_RENDERER is 1,
     * SWAP_RENDERERS is 8 and DATA_REVIEW_IMAGE_CHANGED is 28. Inserting a constant shifts every
     * later value.
     */
    private static int nextId = 1;
    // toplevel data review renderer
    public final static int DELETE_TOPLEVEL_RENDERER = nextId++;
    public final static int SPLIT_HORIZONTAL_TOPLEVEL_RENDERER = nextId++;
    public final static int SPLIT_VERTICAL_TOPLEVEL_RENDERER = nextId++;
    public final static int OVERVIEW_TOPLEVEL_RENDERER = nextId++;
    public final static int BYCHANNEL_TOPLEVEL_RENDERER = nextId++;
    public final static int COLOR_TOPLEVEL_RENDERER = nextId++;
    public final static int EMPTY_TOPLEVEL_RENDERER = nextId++;
    public final static int SWAP_RENDERERS = nextId++;
    // initial display when data review is activated for the first time
    public final static int DATA_REVIEW_FIRST_DISPLAY = nextId++;
    // request to display root wells renderer or wellrenderer when a colored renderer loses its local focus
    public final static int DATA_REVIEW_FOCUS_WINDOW_CHANGED = nextId++;
    // show single channel renderer in imager mode
    public final static int DISPLAY_SINGLE_CHANNEL_IMAGER = nextId++;
    public final static int DISPLAY_RENDERER = nextId++;
    // sync renderers
    public final static int SYNC_INIT = nextId++;
    public final static int SYNC_TIME_INDEX_CHANGE = nextId++;
    public final static int SYNC_Z_INDEX_CHANGE = nextId++;
    public final static int SYNC_FIELD_INDEX_CHANGE = nextId++;
    public final static int SYNC_WELLID_CHANGE = nextId++;
    // montage renderer
    public final static int MONTAGE_WELL_SCALE_X = nextId++;
    public final static int MONTAGE_WELL_SCALE_Y = nextId++;
    public final static int MONTAGE_FIELD_SCALE_X = nextId++;
    public final static int MONTAGE_FIELD_SCALE_Y = nextId++;
    public final static int MONTAGE_WELL_OUTLINE = nextId++;
    public final static int MONTAGE_EMPTY_FIELD = nextId++;
    public final static int MONTAGE_RESET = nextId++;
    public final static int MONTAGE_AUTO_SPACE_CALC = nextId++;
    public final static int MONTAGE_AUTO_SPACE_DONE = nextId++;
    // movie dialog
    public final static int OPEN_MOVIE_DIALOG = nextId++;
    /**
     * Like every id here, this value is assigned at class initialization and is not a compile-time
     * constant, so it cannot be used as a switch case label.
     */
    public final static int DATA_REVIEW_IMAGE_CHANGED = nextId++;

    private Object m_Arg0 = null;
    private Object m_Arg1 = null;
    private int m_Id = 0;

    public OthDataReviewRequestEvent(int id, Object arg0, Object arg1) {
        // EventObject rejects a null source, so a fresh Boolean fills that slot and getSource
        // carries no meaning; the id and arguments hold the request.
        super(new Boolean(true));

        m_Arg0 = arg0;
        m_Arg1 = arg1;
        m_Id = id;
    }
    /**
     * Returns the id given at construction, to be compared with the constants above using ==.
     */
    public int getId() {
        return m_Id;
    }
    public Object getValue0() {
        return m_Arg0;
    }
    public Object getValue1() {
        return m_Arg1;
    }
}
