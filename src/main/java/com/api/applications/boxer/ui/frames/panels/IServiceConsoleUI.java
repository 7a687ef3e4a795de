package com.api.applications.boxer.ui.frames.panels;

/**
 * The service console of the main window.
 */
public interface IServiceConsoleUI
{
	/**
	 * Shows the console.
	 */
	void open();
}
