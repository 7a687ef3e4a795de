/*
 * Read-only acquisition settings for analyses: the channels as objects and as names in the same
 * protocol order, the fields of each well, an optional time schedule, and the camera with its
 * objective.
 */
package com.api.scripting;

import java.util.List;

/**
 * The acquisition settings an analysis works with.
 */
public interface IJySettings
{
	/**
	 * The channels as IJyChannel, in protocol order.
	 */
	public List<IJyChannel> getChannels();

	/**
	 * The names of the channels, in protocol order.
	 */
	public List<String> getChannelNames();

	/**
	 * One entry, the field index, for each field acquired in a well.
	 */
	public List<Integer> getFields();

	/**
	 * Null when the protocol has no time schedule.
	 */
	public IJyTimeSchedule getTimeSchedule();

	public IJyCamera getCamera();
}
