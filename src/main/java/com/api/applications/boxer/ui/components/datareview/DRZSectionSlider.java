/*
 * Z section slider that shows the model's Z index as a one based value and the model's Z section
 * count as its maximum. Model events arrive through propertyChange, and the user's moves go out
 * through m_IndexListener. That listener is removed while the slider sets values taken from the
 * model, and added back in finally blocks. The ticks and the visibility are reset with each new
 * count.
 */
package com.api.applications.boxer.ui.components.datareview;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JSlider;
import javax.swing.event.ChangeListener;

/**
 * Slider for the Z section, shown one based. User changes reach the model through
 * DRZSectionChangeListener, and model changes come back through propertyChange. With one Z
 * section or none there is nothing to choose and the slider is hidden.
 */
public class DRZSectionSlider extends JSlider implements PropertyChangeListener
{
    /** the data review viewer model associated to this component */
    private final IDataReviewViewerModel m_Model;

    /** writes user changes into the model; detached while the slider follows the model */
    private final ChangeListener m_IndexListener;

    public DRZSectionSlider(IDataReviewViewerModel model, int orientation)
    {
        // Range 1 to 1 with value 1 until the model's count is applied below.
        super(orientation, 1, 1, 1);
        m_Model = model;
        setToolTipText("Z Section");
        m_IndexListener = new DRZSectionChangeListener(this, m_Model);
        addChangeListener(m_IndexListener);
        _setNumberOfZSections(m_Model.getDRNumberOfZSections());
        // Registered after the first count is applied, so that first setup does not depend on an
        // event.
        m_Model.addPropertyChangeListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        String name = event.getPropertyName();
        if (name.equals(IDataReviewViewerModel.DATA_RESET_PROPERTY) || name.equals(IDataReviewViewerModel.IMAGE_STACK_PROPERTY))
        {
            _setNumberOfZSections(m_Model.getDRNumberOfZSections());
        }
        else if (name.equals(IDataReviewViewerModel.Z_INDEX_PROPERTY))
        {
            _setValueQuietly(m_Model.getDRZIndex() + 1);
        }
    }

    /** Sets the value without telling the model, which it came from. */
    private void _setValueQuietly(int value)
    {
        removeChangeListener(m_IndexListener);
        try
        {
            // Clamped to the current range: with 10 sections, a model index of 12 shows 10.
            setValue(Math.max(getMinimum(), Math.min(getMaximum(), value)));
        }
        finally
        {
            addChangeListener(m_IndexListener);
        }
    }

    private void _setNumberOfZSections(int count)
    {
        int max = Math.max(1, count);
        removeChangeListener(m_IndexListener);
        try
        {
            // The value goes to 1 before the maximum is set, so lowering the maximum never leaves
            // the value above it; then the model's index is applied.
            setValue(1);
            setMaximum(max);
            setValue(Math.max(1, Math.min(max, m_Model.getDRZIndex() + 1)));
            // 60 sections give a major tick every 10, and 12 sections give one every 5; minor
            // ticks mark each section.
            setMajorTickSpacing(max > 50 ? 10 : 5);
            setMinorTickSpacing(1);
            setPaintTicks(true);
        }
        finally
        {
            addChangeListener(m_IndexListener);
        }
        setVisible(count > 1);
    }
}
