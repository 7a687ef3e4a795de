/*
 * Concrete ImageToggleToolAction for the crosshair overlay, supplying each panel's crosshair tool
 * and the matching on or off icon.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.datareview.renderers.IImageRendererProvider;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.applications.boxer.ui.imageviewers.ViewerToolBar;
import com.api.tools.OverlayTool;

import javax.swing.Icon;

/**
 * Shows or hides the crosshair of the focused image viewer of a renderer provider.
 */
@SuppressWarnings("serial")
public class ImageToggleCrosshairAction extends ImageToggleToolAction
{
	public ImageToggleCrosshairAction(IImageRendererProvider rendererProvider)
	{
		// Always false: the crosshair toggles on the focused viewer only, while annotations and
		// the scale bar can also follow every actionable viewer.
		super(rendererProvider, false);
	}

	protected OverlayTool getTool(ViewerImagePanel panel)
	{
		return (panel == null) ? null : panel.getCrosshairTool();
	}

	protected Icon getIcon(boolean enabled)
	{
		return enabled ? ViewerToolBar.getCrosshairOnIcon() : ViewerToolBar.getCrosshairOffIcon();
	}
}
