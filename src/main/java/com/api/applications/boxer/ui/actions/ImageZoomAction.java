/*
 * Steps the zoom of viewers in or out. actionPerformed walks getTargetPanels, always with
 * allActionable on. execute doubles or halves each panel's integer scale, lets the zoom model
 * adjust it, and applies it with fit mode off.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.datareview.renderers.IImageRendererProvider;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;

import java.awt.event.ActionEvent;

/**
 * Zooms the image viewers of a renderer provider in or out by one step: the scale is doubled or
 * halved. Every viewer that may act (the focused one and those slaved to it) follows.
 */
@SuppressWarnings("serial")
public class ImageZoomAction extends ImageViewersAction
{
	private final boolean m_ZoomIn;

	public ImageZoomAction(IImageRendererProvider rendererProvider, boolean zoomIn)
	{
		super(rendererProvider, true);
		m_ZoomIn = zoomIn;
	}

	public void actionPerformed(ActionEvent e)
	{
		assert(m_RendererProvider != null);
		for (ViewerImagePanel panel : getTargetPanels())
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
		// Panels without an image are skipped.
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
			// The model's return value replaces the computed one, so the panel shows the value as
			// the model adjusted it.
			zoom = panel.getZoomModel().setZoom(zoom);
		}
		panel.setScaleToFit(false);
		panel.setScale(zoom);
	}
}
