/*
 * A read-only view of a channel's filters and exposure, plus printing to the command history.
 */
package com.api.scripting;

/**
 * One channel (wavelength) of a protocol.
 */
public interface IJyChannel
{
	/**
	 * The channel name, the excitation and emission filter pair, for example "DAPI | DAPI".
	 */
	public String getName();

	public String getExcitationFilter();

	public String getEmissionFilter();

	/**
	 * Exposure time in seconds.
	 */
	public double getExposureTime_sec();

	/**
	 * Prints the channel to the command history, indented by the given number of levels.
	 */
	public void print(int indent);
}
