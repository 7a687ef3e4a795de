/*
 * Tells chart listeners that a chart changed, with the chart as source and an integer saying what
 * changed. LineChart.setChartModel sends CHART_MODEL_CHANGED.
 */
package com.api.framework.charting;

import java.util.EventObject;

/**
 * A change of a chart. Event ID 1 means that the chart's model was replaced.
 */
public class ChartEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	public static final int CHART_MODEL_CHANGED = 1;

	private final int m_EventID;

	public ChartEvent(IChart chart, int eventID)
	{
		super(chart);
		m_EventID = eventID;
	}

	public int getEventID()
	{
		return m_EventID;
	}
}
