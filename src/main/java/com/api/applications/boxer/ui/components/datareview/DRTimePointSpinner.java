/*
 * Time point spinner on DRIndexSpinner. The base class follows the model's time index and active
 * time point count. DRTimeIndexChangeListener, set as the index listener, writes user changes
 * back, and the base class detaches it while setting values from the model.
 */
package com.api.applications.boxer.ui.components.datareview;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;

/**
 * Spinner for the time point of the data review model, shown one based over the active time
 * points. User changes reach the model through DRTimeIndexChangeListener.
 */
public class DRTimePointSpinner extends DRIndexSpinner
{
    public DRTimePointSpinner(BoxerSpinnerNumberModel spinnerModel, IDataReviewViewerModel model)
    {
        super(spinnerModel, model, IDataReviewViewerModel.T_INDEX_PROPERTY);
        setToolTipText("Time Point");
        _setIndexListener(new DRTimeIndexChangeListener(this, m_Model));
    }

    @Override
    protected int _getCount()
    {
        // The range counts active time points only.
        return m_Model.getDRNumberOfActiveTimePoints();
    }

    @Override
    protected int _getIndex()
    {
        return m_Model.getDRTimeIndex();
    }
}
