package com.api.applications.boxer.ui.frames;

import com.api.applications.boxer.ui.frames.panels.ToolPanelLineChart;

/**
 * Dialog containing Tool for taking line charts
 */
public class ToolDialogLineChart extends ToolDialogBase
{

	/**
	 * Each dialog gets its own new line chart panel.
	 */
	public ToolDialogLineChart()
	{
		super(new ToolPanelLineChart());
	}

	@Override
	public String getTitleBase()
	{
		return "Intensity Profile";
	}

}
