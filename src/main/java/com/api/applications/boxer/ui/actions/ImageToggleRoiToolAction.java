/*
 * Toggles the enabled state of the ImageRoiTool that getImageRoiTool finds, and sets an optional
 * button's icon to match. The tool comes from the panel provider when it has one, otherwise from
 * the renderer provider's focused renderer. Either provider may be null. The action only flips the
 * tool's current state and keeps no state of its own.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.datareview.renderers.IImageRendererProvider;
import com.api.applications.boxer.ui.datareview.renderers.ISingleRendererContainer;
import com.api.applications.boxer.ui.imageviewers.IViewerImagePanelProvider;
import com.api.applications.boxer.ui.imageviewers.ViewerToolBar;
import com.api.tools.roi.ImageRoiTool;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

/**
 * Zoom In to Selection: arms the ROI tool so the user can draw a box around the region to zoom to,
 * or disarms it when it is armed. The button shows the armed state in its icon; the tool bar's ROI
 * listener zooms when the box is drawn and turns the icon off again.
 */
@SuppressWarnings("serial")
public class ImageToggleRoiToolAction extends AbstractAction
{
	private final IViewerImagePanelProvider m_PanelProvider;
	private final IImageRendererProvider m_RendererProvider;
	private final AbstractButton m_RoiButton;

	public ImageToggleRoiToolAction(IViewerImagePanelProvider panelProvider, IImageRendererProvider rendererProvider, AbstractButton roiButton)
	{
		m_PanelProvider = panelProvider;
		m_RendererProvider = rendererProvider;
		m_RoiButton = roiButton;
	}

	public void actionPerformed(ActionEvent e)
	{
		ImageRoiTool tool = getImageRoiTool();
		if (tool == null)
		{
			return;
		}
		// The new state is read from the tool itself rather than from the button, so each press
		// gives the opposite of whatever state the tool is in now.
		boolean arm = !tool.isEnabled();
		tool.setEnabled(arm);
		// The button is optional; the tool is toggled whether or not there is one.
		if (m_RoiButton != null)
		{
			m_RoiButton.setIcon(arm ? ViewerToolBar.getZoomToRoiOnIcon() : ViewerToolBar.getZoomToRoiOffIcon());
		}
	}

	/**
	 * The panel provider's tool; without one, the tool of the renderer provider's focused renderer,
	 * as the by-channel viewers keep theirs.
	 */
	public ImageRoiTool getImageRoiTool()
	{
		// A panel provider whose tool is null falls through to the renderer provider.
		if ((m_PanelProvider != null) && (m_PanelProvider.getImageRoiTool() != null))
		{
			return m_PanelProvider.getImageRoiTool();
		}
		if (m_RendererProvider != null)
		{
			ISingleRendererContainer renderer = m_RendererProvider.getFocusedRenderer();
			if (renderer != null)
			{
				return renderer.getImageRoiTool();
			}
		}
		// Null when neither provider yields a tool; actionPerformed then does nothing.
		return null;
	}
}
