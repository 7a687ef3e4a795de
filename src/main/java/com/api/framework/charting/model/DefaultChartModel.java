/*
 * Holds a chart's line profiles as float[channel][0][point] and derives from them the channel
 * count, the longest profile length and the min and max values, both overall and per channel.
 * setLineProfiles stores the array, recomputes all derived fields and then notifies every
 * registered listener with event ID 0. The sizing pass must run before the min/max pass, because
 * it allocates the per-channel arrays that the min/max pass fills. Data spacing and line width are
 * stored and returned as they are and affect nothing else. The copy constructor resets state
 * first, so a copy starts with no listeners.
 */
package com.api.framework.charting.model;

import com.api.framework.util.Debug;

import java.util.Vector;

public class DefaultChartModel implements IChartModel
{   
    // The total number of data points for this profile.
    private int m_NumDataPoints;
    /**
     * Equals the outer length of m_LineProfiles and bounds the valid channel indexes for
     * getMinValue and getMaxValue.
     */
    private int m_NumChannels;
    
    /**
     * Not copied by the copy constructor, so each model notifies only its own listeners.
     */
    private Vector<ChartModelListener> m_Listeners;    
    
    // The min and max value for the entire data set.
    private float m_DataSetMinValue;        
    /**
     * Both stay NaN while there is no data, or no channel has any points.
     */
    private float m_DataSetMaxValue;   
    
    // The line profiles for this model.
    private float[][][] m_LineProfiles;

    // The min and max value for each individual cannel/series.
    private float[] m_SeriesMin;
    /**
     * Both arrays have length m_NumChannels and are null when there are no channels.
     */
    private float[] m_SeriesMax;

    private double m_DataSpacing;
    private double m_LineWidth;
              
    /**
     * Create a new DefaultChartModel instance.
     */
    public DefaultChartModel()
    {
        _init();
    }

    /**
     * Create  a new DefaultChartModel from the given model. The arrays are
     * shallow cloned.
     *
     * @param model All fields are cloned from this model.
     */
    public DefaultChartModel(DefaultChartModel model)
    {
        _init();
        // This runs after _init, so the copy keeps the fresh empty listener Vector instead of the
        // source's.
        _copyAttributes(model);
    }

    // Initalize the state of this model.
    private void _init()
    {
        m_NumDataPoints = 0;
        m_NumChannels = 0;
        m_Listeners = new Vector<ChartModelListener>();
        m_DataSetMinValue = Float.NaN;
        m_DataSetMaxValue = Float.NaN;
        m_LineProfiles = null;
        m_SeriesMin = null;
        m_SeriesMax = null;
        m_DataSpacing = 1.0;
        m_LineWidth = 1.0;
    }

    // Clone the fields from the given model.
    private void _copyAttributes(DefaultChartModel model)
    {
        m_NumDataPoints = model.m_NumDataPoints;
        m_NumChannels = model.m_NumChannels;
        m_DataSetMinValue = model.m_DataSetMinValue;
        m_DataSetMaxValue = model.m_DataSetMaxValue;
        m_DataSpacing = model.m_DataSpacing;
        m_LineWidth = model.m_LineWidth;
        if (model.m_LineProfiles != null)
        {
            // Cloning a 3D array copies only its outer level, so both models share the same
            // channel arrays and see each other's edits to values.
            m_LineProfiles = model.m_LineProfiles.clone();
        }
        else
        {
            m_LineProfiles = null;
        }
        if (model.m_SeriesMin != null)
        {
            // A float[] clone is a full copy, so later recalculation in one model does not change
            // the other's per-channel limits.
            m_SeriesMin = model.m_SeriesMin.clone();
        }
        else
        {
            m_SeriesMin = null;
        }
        if (model.m_SeriesMax != null)
        {
            m_SeriesMax = model.m_SeriesMax.clone();
        }
        else
        {
            m_SeriesMax = null;
        }
    } 

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDataSpacing(double spacing)
    {
        m_DataSpacing = spacing;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public double getDataSpacing()
    {
        return m_DataSpacing;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setLineWidth(double width)
    {
        m_LineWidth = width;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public double getLineWidth()
    {
        return m_LineWidth;
    }    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setLineProfiles(float lineProfiles[][][])
    {
        // The caller's array is kept by reference, so later edits to its values are not reflected
        // in the counts or limits until this is called again.
        m_LineProfiles = lineProfiles;        
        _calculate2DArraySize();
        _calculateMinMax();
        // Event ID 0: the data was updated.
        _generateEvent(0);
    }

    // Calculate the max size for the 2D array. Each series may not have the
    // same number of data points.
    private void _calculate2DArraySize()
    {
        // Resetting first means a null or empty array leaves zero counts and null per-channel
        // arrays.
        m_NumDataPoints = 0;
        m_NumChannels = 0;
        m_SeriesMin = null;
        m_SeriesMax = null;
        
        if (m_LineProfiles != null)
        {
            m_NumChannels = m_LineProfiles.length;
            if (m_NumChannels > 0)
            {
                m_SeriesMin = new float[m_NumChannels];
                m_SeriesMax = new float[m_NumChannels];
                for (int i = 0; i < m_NumChannels; i++)
                {
                    // Each channel must have a non-null row at index 0. The longest row wins: rows
                    // of length 5 and 8 give m_NumDataPoints = 8.
                    if (m_NumDataPoints < m_LineProfiles[i][0].length)
                    {
                        m_NumDataPoints = m_LineProfiles[i][0].length;
                    }
                }
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public float[][][] getLineProfiles()
    {
        return m_LineProfiles;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public float getDataSetMinValue()
    {
        return m_DataSetMinValue;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public float getDataSetMaxValue()
    {
        return m_DataSetMaxValue;
    }    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public float getMinValue(int channel)
    {
        // This also covers the empty model, where m_NumChannels is 0 and every index falls through
        // to the default.
        if (channel >= 0 && channel < m_NumChannels)
        {
            return m_SeriesMin[channel];
        }
        else
        {
            Debug.info(String.format("Invalid channel %d/%d requested for line profile min value. Returning 0.",
                                     channel, m_NumChannels));
            // With the default of 1 from getMaxValue, a bad channel index yields the range 0 to 1.
            return 0.0f;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getMaxValue(int channel)
    {
        if (channel >= 0 && channel < m_NumChannels)
        {
            return m_SeriesMax[channel];
        }
        else
        {
            Debug.info(String.format("Invalid channel %d/%d requested for line profile max value. Returning 1.",
                                     channel, m_NumChannels));
            return 1.0f;
        }
    }    

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNumDataPoints()
    {
        return m_NumDataPoints;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNumChannels()
    {
        return m_NumChannels;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addChartModelListener(ChartModelListener listener)
    {
        m_Listeners.add(listener);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void removeChartModelListener(ChartModelListener listener)
    {
        m_Listeners.remove(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeAllListeners()
    {
        m_Listeners.removeAllElements();
    }
    
    // Calculate the min and max values for the data set as well as the
    // min and max value for each channel.
    private void _calculateMinMax()
    {
        m_DataSetMinValue = Float.NaN;
        m_DataSetMaxValue = Float.NaN;

        // If any check fails, the NaN values set above remain and the per-channel arrays keep
        // their zeros.
        if (m_LineProfiles != null && m_NumDataPoints > 0 && m_NumChannels > 0)
        {
            // -Float.MAX_VALUE is the most negative finite float. A channel with no points keeps
            // these values as its own min and max, so its min ends up greater than its max.
            float dataSetMin = Float.MAX_VALUE;
            float dataSetMax = -Float.MAX_VALUE;

            for (int i = 0; i < m_NumChannels; i++)
            {
                float seriesMin = Float.MAX_VALUE;
                float seriesMax = -Float.MAX_VALUE;
                int len = m_LineProfiles[i][0].length;
                for (int j = 0; j < len; j++)
                {
                    // NaN values fail every comparison and are skipped. For values {3, -1, 7}, the
                    // loop gives a min of -1 and a max of 7.
                    float value = m_LineProfiles[i][0][j];
                    if (value < dataSetMin)
                    {
                        dataSetMin = value;
                    }
                    if (value > dataSetMax)
                    {
                        dataSetMax = value;
                    }
                    if (value < seriesMin)
                    {
                        seriesMin = value;
                    }
                    if (value > seriesMax)
                    {
                        seriesMax = value;
                    }
                }
                m_SeriesMin[i] = seriesMin;
                m_SeriesMax[i] = seriesMax;
            }
            m_DataSetMinValue = dataSetMin;
            m_DataSetMaxValue = dataSetMax;
        }
    }
    
    // Generate ChartModelEvents for all ome listeners.
    private void _generateEvent(int eventID)
    {
        ChartModelEvent event = new ChartModelEvent(this, eventID);
        Vector<ChartModelListener> listeners;
        synchronized(this)
        {
            // Dispatch iterates over a snapshot, so a listener that adds or removes listeners
            // during its callback does not shift the indexes of this loop.
            listeners = (Vector<ChartModelListener>)m_Listeners.clone();
        }
        for (int i = 0, size = listeners.size(); i < size; i++)
        {
            listeners.elementAt(i).chartModelEventOccurred(event);
        }
    }    
}
