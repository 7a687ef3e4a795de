/*
 * Concrete ImageToggleToolAction for the annotation overlay: it maps each panel to its annotation
 * tool and picks the on or off annotation icon, leaving the toggling and the choice of panels to
 * the base classes.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.datareview.renderers.IImageRendererProvider;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.applications.boxer.ui.imageviewers.ViewerToolBar;
import com.api.tools.OverlayTool;

import javax.swing.Icon;

/**
 * Shows or hides the annotations of the image viewers of a renderer provider.
 */
@SuppressWarnings("serial")
public class ImageToggleAnnotationAction extends ImageToggleToolAction
{
	public ImageToggleAnnotationAction(IImageRendererProvider rendererProvider)
	{
		// The one-argument form acts on the focused viewer only.
		this(rendererProvider, false);
	}

	/**
	 * @param allActionable when true, every viewer that may act follows, not only the focused one
	 */
	public ImageToggleAnnotationAction(IImageRendererProvider rendererProvider, boolean allActionable)
	{
		super(rendererProvider, allActionable);
	}

	protected OverlayTool getTool(ViewerImagePanel panel)
	{
		// A null panel yields no tool, which execute then skips.
		return (panel == null) ? null : panel.getAnnotationTool();
	}

	protected Icon getIcon(boolean enabled)
	{
		return enabled ? ViewerToolBar.getAnnotationOnIcon() : ViewerToolBar.getAnnotationOffIcon();
	}
}
