/*
 * Ties a DRIndexSpinner to the Z section of the data review model. It passes Z_INDEX_PROPERTY to
 * the base class and supplies the Z section count and the current Z index through the two
 * overrides below.
 */
package com.api.applications.boxer.ui.components.datareview;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;

/**
 * Spinner for the Z section of the data review model, shown one based. User changes reach the
 * model through DRZSectionChangeListener.
 */
public class DRZSpinner extends DRIndexSpinner
{
    public DRZSpinner(BoxerSpinnerNumberModel spinnerModel, IDataReviewViewerModel model)
    {
        super(spinnerModel, model, IDataReviewViewerModel.Z_INDEX_PROPERTY);
        setToolTipText("Z Section");
        // The listener is given m_Model, the base class field, so it is created only after the
        // super call.
        _setIndexListener(new DRZSectionChangeListener(this, m_Model));
    }

    @Override
    protected int _getCount()
    {
        // The number of Z sections the model reports, read again on each call.
        return m_Model.getDRNumberOfZSections();
    }

    @Override
    protected int _getIndex()
    {
        return m_Model.getDRZIndex();
    }
}
