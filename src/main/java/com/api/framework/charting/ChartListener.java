/*
 * Callback that a chart invokes directly for every ChartEvent it fires.
 */
package com.api.framework.charting;

/**
 * Told of the changes of a chart.
 */
public interface ChartListener
{
	public void chartEventOccurred(ChartEvent event);
}
