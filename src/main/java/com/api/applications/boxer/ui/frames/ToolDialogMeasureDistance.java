/*
 * Puts a new measure-distance tool panel into the base tool dialog and supplies the dialog's base
 * title.
 */
package com.api.applications.boxer.ui.frames;

import com.api.applications.boxer.ui.frames.panels.ToolPanelMeasureDistance;

public class ToolDialogMeasureDistance extends ToolDialogBase
{
	ToolPanelMeasureDistance m_InternalProxy = null;

	public ToolDialogMeasureDistance()
	{
		super( new ToolPanelMeasureDistance());
	}

	@Override
	public String getTitleBase()
	{
		return "Measure Distances";
	}
}
