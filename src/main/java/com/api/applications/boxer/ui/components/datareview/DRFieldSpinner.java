/*
 * Field spinner built on DRIndexSpinner. The base class keeps it in step with the model's field
 * index and field count. This class adds the listener that writes user changes back, and the
 * enabling rule for overview models. The listener is attached through _setIndexListener so that
 * the base class can detach it while it sets values taken from the model.
 */
package com.api.applications.boxer.ui.components.datareview;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthDataReviewRequestEvent;
import com.api.applications.boxer.ui.datareview.models.DataReviewSyncModel;
import com.api.applications.boxer.ui.datareview.models.IDataReviewOverviewModel;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;

import java.beans.PropertyChangeEvent;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Spinner for the field of the data review model, shown one based. A user change selects the
 * field in the model and, when viewers are synced, in the others. On an overview model it is
 * enabled only while the model does not display all fields.
 */
public class DRFieldSpinner extends DRIndexSpinner
{
    public DRFieldSpinner(BoxerSpinnerNumberModel spinnerModel, IDataReviewViewerModel model)
    {
        super(spinnerModel, model, IDataReviewViewerModel.F_INDEX_PROPERTY);
        setToolTipText("Field");
        _setIndexListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                // The spinner shows fields from 1, while the model counts from 0: a spinner value
                // of 3 selects field index 2.
                int index = ((Number) getValue()).intValue() - 1;
                // An unchanged index is neither written to the model nor sent to the other
                // viewers.
                if (index != m_Model.getDRFieldIndex())
                {
                    m_Model.setDRFieldIndex(index);
                    if (DataReviewSyncModel.getInstance().isSynced())
                    {
                        EventNotifier.notifyOthDataReviewRequestListeners(OthDataReviewRequestEvent.SYNC_FIELD_INDEX_CHANGE, -1, Integer.valueOf(index));
                    }
                }
            }
        });
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // only an overview model fires this property
        if (event.getPropertyName().equals(IDataReviewOverviewModel.DISPLAY_ALL_FIELDS_PROPERTY))
        {
            // While all fields are displayed the spinner is disabled; when that setting is turned
            // off, it is enabled again.
            setEnabled(!((IDataReviewOverviewModel) m_Model).isDisplayAllFields());
        }
        // Passed on so the base class still handles resets and field index changes.
        super.propertyChange(event);
    }

    @Override
    protected int _getCount()
    {
        return m_Model.getDRNumberOfFields();
    }

    @Override
    protected int _getIndex()
    {
        return m_Model.getDRFieldIndex();
    }
}
