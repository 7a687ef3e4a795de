package com.api.applications.boxer.ui.frames.panels;

/**
 * The tool that refreshes the aperture calibration of one lens and colour.
 */
public interface IRefreshApertureCalibrationUI
{
	/**
	 * Shows the tool at its first step.
	 */
	void open();

	/**
	 * Tells the user how the calibration is going.
	 */
	void setProcessInfoMessage(String message);

	/**
	 * Tells the user that the calibration failed, and why.
	 */
	void setProcessInfoErrorMessage(String message);
}
