/*
 * Base for spinners that show one zero based index of a data review model as a one based value.
 * Subclasses supply the count and the index through _getCount and _getIndex, and set their writer
 * with _setIndexListener. propertyChange detaches that writer, moves the value and the range, and
 * attaches it again. The reattach is in a finally block, so the writer is restored even if setting
 * a value fails.
 */
package com.api.applications.boxer.ui.components.datareview;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.ChangeListener;

/**
 * Base of the spinners that show one index of a data review model (field, time point, Z), one
 * based. A new image stack or data reset sets the spinner's range to the model's count; a change
 * of the index moves the spinner. Values set from the model are not written back.
 */
abstract class DRIndexSpinner extends BoxerNumberSpinner implements PropertyChangeListener
{
    protected final IDataReviewViewerModel m_Model;

    /** the property name of the index this spinner shows */
    private final String m_IndexProperty;

    /** the listener that writes user changes into the model */
    private ChangeListener m_IndexListener = null;

    DRIndexSpinner(BoxerSpinnerNumberModel spinnerModel, IDataReviewViewerModel model, String indexProperty)
    {
        super(spinnerModel);
        enforceLimits(true);
        m_Model = model;
        m_IndexProperty = indexProperty;
        // Registered last, after the fields that propertyChange reads are set.
        m_Model.addPropertyChangeListener(this);
    }

    /** Sets the listener that writes user changes into the model. */
    protected void _setIndexListener(ChangeListener listener)
    {
        m_IndexListener = listener;
        addChangeListener(listener);
    }

    /** the number of indices the model has now */
    protected abstract int _getCount();

    /** the model's index, zero based */
    protected abstract int _getIndex();

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        String name = event.getPropertyName();
        boolean reset = name.equals(IDataReviewViewerModel.DATA_RESET_PROPERTY)
                || name.equals(IDataReviewViewerModel.IMAGE_STACK_PROPERTY);
        // Other model properties are ignored.
        if (!reset && !name.equals(m_IndexProperty))
        {
            return;
        }
        // The index listener is detached so values coming from the model are not sent back.
        if (m_IndexListener != null)
        {
            removeChangeListener(m_IndexListener);
        }
        try
        {
            BoxerSpinnerNumberModel numberModel = (BoxerSpinnerNumberModel) getModel();
            // An empty model still gets a range of 1 to 1.
            int count = Math.max(1, _getCount());
            // Clamped to the range: count 5 with index 7 shows 5, and index -1 shows 1.
            int value = Math.max(1, Math.min(count, _getIndex() + 1));
            if (reset)
            {
                // The value drops to 1 before the maximum is set, so it is never above a maximum
                // that has just shrunk; after that it is moved to the model's index.
                numberModel.setValue(Integer.valueOf(1));
                numberModel.setMaximum(Integer.valueOf(count));
            }
            numberModel.setValue(Integer.valueOf(value));
        }
        finally
        {
            if (m_IndexListener != null)
            {
                addChangeListener(m_IndexListener);
            }
        }
    }
}
