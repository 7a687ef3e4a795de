package com.api.applications.boxer.ui.components.datareview;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JSlider;
import javax.swing.event.ChangeListener;

/**
 * Slider for the time point, shown one based. User changes reach the model through
 * DRTimeIndexChangeListener, and model changes come back through propertyChange.
 */
public class DRTimePointSlider extends JSlider implements PropertyChangeListener
{

    /*************************************/
    /** MEMBER DECLARATIONS             **/
    /*************************************/

    /** the pixel spacing per image stack item */
    private static final int s_PixelIncrement = 50;

    /** the data review viewer model associated to this component */
    private IDataReviewViewerModel m_Model = null;

    /*************************************/
    /** CONSTRUCTION / INITIALIZATION   **/
    /*************************************/

    /**
     * Public constructor
     *
     * @param model referrence to this side item's associated model.
     */
    public DRTimePointSlider(IDataReviewViewerModel model)
    {
        // Placeholder range of 1 to 4 until the model reports its number of active time points.
        setMinimum(1);
        setMaximum(4);
        setValue(1);
        m_Model = model;
        addChangeListener(new DRTimeIndexChangeListener(this, m_Model));
        m_Model.addPropertyChangeListener(this);
    }

    /*************************************/
    /** IMPLEMENTED METHODS             **/
    /*************************************/

    /**
     * Event listener method for model change events.
     *
     * @param event the model change event which has occurred.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        int i = 0;

        if (event.getPropertyName().equals("DataReview.iwfctz_change") || event.getPropertyName().equals("DataReview.image_stack_change"))
        {
            // rebuild the slider range, then select the time index of the new model value
            _setNumberOfTimePoints(m_Model.getDRNumberOfActiveTimePoints());
            // The range is rebuilt first so the new value is not clamped to the old maximum. A
            // model time index of 0 shows as slider value 1.
            setValue(new Integer(((IDataReviewViewerModel) event.getNewValue()).getDRTimeIndex() + 1));
        }
        else if (event.getPropertyName().equals("DataReview.t_change"))
        {
            // the new value holds the time index to display (zero based)
            setValue(new Integer(((IDataReviewViewerModel) event.getNewValue()).getDRTimeIndex() + 1));
        }
    }

    /*************************************/
    /** PUBLIC METHODS                  **/
    /*************************************/

    @Override
    public Dimension getPreferredSize()
    {
        return getSize();
    }

    @Override
    public Dimension getMaximumSize()
    {
        return getSize();
    }

    @Override
    public Dimension getMinimumSize()
    {
        return getSize();
    }

    /* (non-Javadoc)
    * @see java.awt.Component#getSize()
    */
    @Override
    public Dimension getSize()
    {
        Dimension dimension = super.getSize();
        // the width grows with the number of active time points
        if (m_Model != null)
        {
            // Width is 50 px per active time point, e.g. 8 points give 400 px. Height is taken
            // from the super preferred size.
            dimension = new Dimension(s_PixelIncrement * m_Model.getDRNumberOfActiveTimePoints(), super.getPreferredSize().height);
        }
        // Clamped to 60..600 px, so 1 point gives 60 px and 20 points give 600 px.
        dimension.width = Math.max(dimension.width, 60);
        dimension.width = Math.min(dimension.width, 600);
        return dimension;
    }

    /*************************************/
    /** PRIVATE METHODS                 **/
    /*************************************/
    /** Method to refresh the number of time points that the slider is presenting on the display */
    private void _setNumberOfTimePoints(int numberOfTime)
    {
        // turn off all of the listeners
        int value = getValue();
        // Detaching listeners keeps the reset values and range changes below from being pushed
        // back into the model.
        ChangeListener cls[] = getChangeListeners();
        for (int i = 0; i < cls.length; i++)
        {
            removeChangeListener(cls[i]);
        }
        // The value is moved to 1 before the range changes so it stays within the new minimum and
        // maximum.
        setValue(new Integer(1));
        setMinimum(1);
        setMaximum(numberOfTime);
        // With zero or one time point there is nothing to choose, so the slider is hidden.
        if (numberOfTime <= 1)
        {
            setVisible(false);
        }
        else if (numberOfTime < value)
        {
            setVisible(true);
            setValue(new Integer(1));
        }
        else
        {
            setVisible(true);
            setValue(value);
        }
        // Above 200 points the major tick is the power of ten below the count, e.g. 350 gives 100.
        // From 51 to 200 it is 10, otherwise 5. Minor spacing is a fifth: 20, 2 or 1.
        int exp = numberOfTime > 1 ? (int) Math.log10(numberOfTime) : 0;
        int tick;
        if (numberOfTime > 200)
        {
            tick = (int) Math.pow(10, exp);
        }
        else if (numberOfTime > 50)
        {
            tick = 10;
        }
        else
        {
            tick = 5;
        }
        setMajorTickSpacing(tick);
        setMinorTickSpacing(tick / 5);
        setPaintTicks(true);
        setPaintLabels(false);

        // turn on the listeners
        for (int i = 0; i < cls.length; i++)
        {
            addChangeListener(cls[i]);
        }
    }
}
