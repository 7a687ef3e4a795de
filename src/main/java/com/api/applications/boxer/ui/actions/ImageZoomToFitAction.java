package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.datareview.renderers.IImageRendererProvider;
import com.api.applications.boxer.ui.datareview.renderers.ISingleRendererContainer;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.image.FiveDImage;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Resets the zoom of the image viewers of a renderer provider so the whole image fits, and
 * centres the image again. Every viewer that may act follows.
 */
@SuppressWarnings("serial")
public class ImageZoomToFitAction extends AbstractAction
{
	private final IImageRendererProvider m_RendererProvider;

	public ImageZoomToFitAction(IImageRendererProvider rendererProvider)
	{
		m_RendererProvider = rendererProvider;
	}

	public void actionPerformed(ActionEvent e)
	{
		assert(m_RendererProvider != null);
		for (ViewerImagePanel panel : _getTargetPanels())
		{
			execute(panel);
		}
	}

	/**
	 * The zoom model takes its value from the panel's fitted scale, as after a resize.
	 */
	public void execute(ViewerImagePanel panel)
	{
		if (panel == null)
		{
			return;
		}
		panel.setScaleToFit(true);
		FiveDImage image = panel.get5DImage();
		if (image != null)
		{
			panel.setImageCenterPoint(image.getCenterX(), image.getCenterY());
			panel.getImageCanvas().notifyImageCenterChanged();
		}
		if (panel.getZoomModel() != null)
		{
			panel.getZoomModel().setZoom(panel.getScale());
		}
	}

	private List<ViewerImagePanel> _getTargetPanels()
	{
		List<ViewerImagePanel> panels = new ArrayList<ViewerImagePanel>();
		List<ISingleRendererContainer> renderers = m_RendererProvider.getActionableRenderers();
		if (renderers != null)
		{
			for (ISingleRendererContainer renderer : renderers)
			{
				if (renderer != null && renderer.getFocusedImagePanel() != null)
				{
					panels.add(renderer.getFocusedImagePanel());
				}
			}
		}
		if (panels.isEmpty() && m_RendererProvider.getFocusedImagePanel() != null)
		{
			panels.add(m_RendererProvider.getFocusedImagePanel());
		}
		return panels;
	}
}
