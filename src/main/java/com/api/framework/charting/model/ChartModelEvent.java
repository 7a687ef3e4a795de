/*
 * Carries a change of a model to chart model listeners, with the model as source. LineChart
 * repaints on any such event and ignores its ID.
 */
package com.api.framework.charting.model;

import java.util.EventObject;

/**
 * A change of a chart model. Event ID 0 means that its data changed.
 */
public class ChartModelEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private final int m_EventID;

	public ChartModelEvent(IChartModel model, int eventID)
	{
		super(model);
		m_EventID = eventID;
	}

	public int getEvenetID()
	{
		return m_EventID;
	}
}
