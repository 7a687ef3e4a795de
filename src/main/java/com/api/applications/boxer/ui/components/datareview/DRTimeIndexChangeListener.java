/*
 * Change listener that carries a spinner's or slider's value into a data review model's time
 * index. It wraps the work between the wait cursor and default cursor notifications. It reads the
 * field according to its type, converts the value to zero based, and writes only an index that has
 * changed, sending it on to synced viewers. DRTimePointSpinner installs it as its index listener.
 */
package com.api.applications.boxer.ui.components.datareview;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthDataReviewRequestEvent;
import com.api.applications.boxer.ui.datareview.models.DataReviewSyncModel;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;

import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Maps a one based JSpinner or JSlider value to the model's zero based time index. For any other
 * field type the index stays 0.
 */
public class DRTimeIndexChangeListener implements ChangeListener
{
    /** the control field (associated with the ui component) */
    Object field = null;

    /** the reference to the model which is updated on state changes */
    IDataReviewViewerModel m_Model = null;

    public DRTimeIndexChangeListener(Object field, IDataReviewViewerModel model)
    {
        super();
        this.field = field;
        m_Model = model;
    }

    /**
     * Writes the field's time index into the model and, when viewers are synced, sends it to the
     * others. A slider being dragged is written only on release; an index the model already has
     * is neither written nor sent.
     */
    @Override
    public void stateChanged(ChangeEvent event)
    {
        // The default cursor is restored in the finally block, so every path ends with it,
        // including the early return for a slider being dragged.
        EventNotifier.notifyOthCursorWaitListeners();
        try
        {
            int currentIndex = m_Model.getDRTimeIndex();
            int index = 0;
            if (field instanceof JSpinner)
            {
                // A spinner value of 1 becomes time index 0.
                index = ((Number) ((JSpinner) field).getModel().getValue()).intValue() - 1;
            }
            else if (field instanceof JSlider)
            {
                // JSlider fires one more change when the drag ends, with getValueIsAdjusting
                // false, and that is the change that gets written.
                if (((JSlider) field).getValueIsAdjusting())
                {
                    return;
                }
                index = ((JSlider) field).getValue() - 1;
            }

            if (currentIndex != index)
            {
                m_Model.setDRTimeIndex(index);
                if (DataReviewSyncModel.getInstance().isSynced())
                {
                    EventNotifier.notifyOthDataReviewRequestListeners(OthDataReviewRequestEvent.SYNC_TIME_INDEX_CHANGE, -1, Integer.valueOf(index));
                }
            }
        }
        finally
        {
            EventNotifier.notifyOthCursorDefaultListeners();
        }
    }
}
