/*
 * Callback that a chart registers on its model to hear of data changes.
 */
package com.api.framework.charting.model;

/**
 * Told of the changes of a chart model.
 */
public interface ChartModelListener
{
	public void chartModelEventOccurred(ChartModelEvent event);
}
