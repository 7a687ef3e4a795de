/*
 * Callback that a trend line calls for each change of its settings.
 */
package com.api.framework.charting.trendline;

/**
 * Told of the changes of a trend line's settings.
 */
public interface TrendLineListener
{
	public void trendLineEventOccurred(TrendLineEvent event);
}
