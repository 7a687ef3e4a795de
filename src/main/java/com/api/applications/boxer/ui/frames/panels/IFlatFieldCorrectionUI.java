package com.api.applications.boxer.ui.frames.panels;

/**
 * The flat-field correction tool of the main window.
 */
public interface IFlatFieldCorrectionUI
{
	/**
	 * Shows the tool with its state brought up to date.
	 */
	void open();

	/**
	 * Brings the tool's state up to date with the current protocol and correction files.
	 */
	void refresh();

	/**
	 * Lets the user start measurements again.
	 */
	void setScannerAvailable();

	/**
	 * Stops the user from starting a measurement while the scanner is busy.
	 */
	void setScannerBusy();
}
