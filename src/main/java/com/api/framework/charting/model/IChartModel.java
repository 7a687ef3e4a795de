package com.api.framework.charting.model;

/**
 * The IChartModel interface defines the minimal set of capabilities
 * necessary for a class to be used as a Chart model.
 */
public interface IChartModel
{
    /**
     * Set the line profiles on this model. The array works like this:
     * float[channel][0] = the line profile data for a channel.
     *
     * @param lines A 3D array of floats representing the line
     * profiles for this model.
     */
    public void setLineProfiles(float lines[][][]);

    /**
     * Get the line profiles on this model. Each line profile is represented
     * by a float array in the 3D array. The array works like this:
     * float[channel][0] = the line profile data for a channel.
     *
     * @return A 3D array of floats representing the line profiles
     * for this model.
     */
    public float[][][] getLineProfiles();

    /**
     * Stored as given. The default model starts at 1.0 and derives nothing from it, and setting it
     * sends no event.
     */
    public void setDataSpacing(double spacing);
    
    /**
     * Returns the value last passed to setDataSpacing, or the implementation's default.
     */
    public double getDataSpacing();
    
    /**
     * Stored as given. The default model starts at 1.0, and setting it neither fires an event nor
     * recomputes the min/max.
     */
    public void setLineWidth(double width);
    
    /**
     * Returns the value last passed to setLineWidth, or the implementation's default.
     */
    public double getLineWidth();

    /**
     * Return the number of data points on all channels/series.
     *
     * @return The number of data points on all channels/series.
     */
    public int getNumDataPoints();

    /**
     * Return the number of channels/series on this model.
     *
     * @return The number of channels/series on this model.
     */
    public int getNumChannels();
    
    /**
     * Return the min value for the entire data set.
     * 
     * @return  The min value for the entire data set.
     */
    public float getDataSetMinValue();
    
    /**
     * Return the max value for the entire data set.
     * 
     * @return  The max value for the entire data set.
     */
    public float getDataSetMaxValue();    
    

    /**
     * Return the min value for the given channel/series. This value can
     * be used to readjust the channel's rectangle based on the data it contains.
     *
     * @param channel The index of the channel/series to get the minimum value for.
     *
     * @return The min value for this channel/series.
     */
    public float getMinValue(int channel);

    /**
     * Return the max value for the given channel/series. This value can
     * be used to readjust the channel's rectangle based on the data it contains.
     *
     * @param channel The index of the channel/series to get the maximum value for.
     *
     * @return The max value for this channel/series.
     */
    public float getMaxValue(int channel);

    /**
     * Add the given listener to this instance of IChartModel.
     *
     * @param listener The ChartModelListener to add to this model.
     */
    public void addChartModelListener(ChartModelListener listener);

    /**
     * Remove the given listener from this instance of IChartModel.
     *
     * @param listener The ChartModelListener to remove from this model.
     */
    public void removeChartModelListener(ChartModelListener listener);

    /**
     * Remove all listeners from this instance of IChartModel.
     */
    public void removeAllListeners();
}
