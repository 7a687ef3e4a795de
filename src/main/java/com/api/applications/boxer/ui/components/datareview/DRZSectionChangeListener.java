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
 * Maps a one based JSpinner or JSlider value to the model's zero based z index. For any other
 * field type the index stays 0.
 */
public class DRZSectionChangeListener implements ChangeListener
{

    /*************************************/
    /** MEMBER DECLARATIONS             **/
    /*************************************/

    /** the control field (associated with the ui component) */
    Object field = null;

    /** the reference to the model which is updated on state changes */
    IDataReviewViewerModel m_Model = null;

    /*************************************/
    /** CONSTRUCTION / INITIALIZATION   **/
    /*************************************/

    /**
     * Public constructor
     */
    public DRZSectionChangeListener(Object field, IDataReviewViewerModel model)
    {
        super();
        this.field = field;
        m_Model = model;
    }

    /*************************************/
    /** IMPLEMENTED METHODS             **/
    /*************************************/

    /**
     * Method associated with the listener.
     */
    @Override
    public void stateChanged(ChangeEvent event)
    {
        // Wait cursor on entry. The finally block restores the default cursor on every exit,
        // including the early return while the slider is adjusting.
        EventNotifier.notifyOthCursorWaitListeners();
        try
        {
            int currentIndex = m_Model.getDRZIndex(); //z zero based
            int index = 0;
            if (field instanceof JSpinner)
            {
                Object val = ((JSpinner) field).getModel().getValue();
                // adjust the integral value, JSpinners are 1 based
                index = ((Integer) val).intValue() - 1;
            }
            else if (field instanceof JSlider)
            {
                // While the slider is being dragged nothing happens. The model is updated once, on
                // release.
                if (((JSlider) field).getValueIsAdjusting())
                {
                    return; // no state changed, until adjusting is finished
                }
                // adjust the integral value, the slider is 1 based
                index = ((JSlider) field).getValue() - 1;
            }

            // An index equal to the model's current value is neither written nor sent to synced
            // viewers. So a value that already came from the model is not sent out again.
            if (currentIndex != index)
            {
                // update the model
                m_Model.setDRZIndex(index);

                // notify the synced viewers
                if (DataReviewSyncModel.getInstance().isSynced())
                {
                    // Synced viewers receive the same zero based index.
                    EventNotifier.notifyOthDataReviewRequestListeners(OthDataReviewRequestEvent.SYNC_Z_INDEX_CHANGE, -1, new Integer(index));
                }
            }
        }
        finally
        {
            EventNotifier.notifyOthCursorDefaultListeners();
        }
    }
}
