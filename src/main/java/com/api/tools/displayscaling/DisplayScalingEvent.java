/*
 * Event that a DisplayScalingModel hands to its listeners, carrying the model as source and the
 * kind of change.
 */
package com.api.tools.displayscaling;

import java.util.EventObject;

/**
 * Tells the listeners of a DisplayScalingModel what changed.
 */
public class DisplayScalingEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Of these kinds, only min/max/gamma, auto scaling and colour map changes make the model
	 * redraw its canvas after the listeners have run.
	 */
	public enum DisplayScalingEventType
	{
		EVENT_SCALING_MIN_MAX_GAMMA_CHANGE,
		EVENT_UI_MIN_MAX_CHANGE,
		EVENT_AUTO_SCALING_CHANGE,
		EVENT_NEW_SELECTED_CHANNEL,
		EVENT_NEW_IMAGE,
		EVENT_COLORMAP_CHANGE
	}

	private final DisplayScalingEventType m_EventType;

	public DisplayScalingEvent(DisplayScalingModel source, DisplayScalingEventType type)
	{
		super(source);
		m_EventType = type;
	}

	public DisplayScalingEventType getEventType()
	{
		return m_EventType;
	}
}
