package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.datareview.renderers.IImageRendererProvider;
import com.api.applications.boxer.ui.datareview.renderers.ISingleRendererContainer;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Zooms the image viewers of a renderer provider in or out by one step: the scale is doubled or
 * halved. Every viewer that may act (the focused one and those slaved to it) follows.
 */
@SuppressWarnings("serial")
public class ImageZoomAction extends AbstractAction
{
	private final IImageRendererProvider m_RendererProvider;
	private final boolean m_ZoomIn;

	public ImageZoomAction(IImageRendererProvider rendererProvider, boolean zoomIn)
	{
		m_RendererProvider = rendererProvider;
		m_ZoomIn = zoomIn;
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
	 * The zoom model may limit the new scale; the value it returns is the one applied, as the
	 * zoom to selection does. Fit mode is switched off so the panel keeps that explicit scale.
	 */
	public void execute(ViewerImagePanel panel)
	{
		if ((panel == null) || (panel.get5DImage() == null))
		{
			return;
		}
		int zoom = panel.getScale();
		// For example 100 gives 200 when zooming in, and 50 when zooming out. The scale never
		// drops below 1.
		zoom = m_ZoomIn ? (zoom * 2) : Math.max(1, zoom / 2);
		if (panel.getZoomModel() != null)
		{
			zoom = panel.getZoomModel().setZoom(zoom);
		}
		panel.setScaleToFit(false);
		panel.setScale(zoom);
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
		// Without actionable renderers, the focused panel alone is zoomed.
		if (panels.isEmpty() && m_RendererProvider.getFocusedImagePanel() != null)
		{
			panels.add(m_RendererProvider.getFocusedImagePanel());
		}
		return panels;
	}
}
