/*
 * Returns viewers to fit-to-window zoom. actionPerformed passes every panel from getTargetPanels
 * to execute. execute turns fit mode on and recentres a panel that shows an image. It then brings
 * the zoom model in line with the resulting scale.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.datareview.renderers.IImageRendererProvider;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.image.FiveDImage;

import java.awt.event.ActionEvent;

/**
 * Resets the zoom of the image viewers of a renderer provider so the whole image fits, and
 * centres the image again. Every viewer that may act follows.
 */
@SuppressWarnings("serial")
public class ImageZoomToFitAction extends ImageViewersAction
{
	public ImageZoomToFitAction(IImageRendererProvider rendererProvider)
	{
		super(rendererProvider, true);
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
	 * The zoom model takes its value from the panel's fitted scale, as after a resize.
	 */
	public void execute(ViewerImagePanel panel)
	{
		if (panel == null)
		{
			return;
		}
		// Fit mode is set before the scale is read below, so getScale gives the fitted value.
		panel.setScaleToFit(true);
		FiveDImage image = panel.get5DImage();
		if (image != null)
		{
			panel.setImageCenterPoint(image.getCenterX(), image.getCenterY());
			panel.getImageCanvas().notifyImageCenterChanged();
		}
		if (panel.getZoomModel() != null)
		{
			// Unlike ImageZoomAction, the model's return value is ignored; the panel keeps the
			// scale it fitted.
			panel.getZoomModel().setZoom(panel.getScale());
		}
	}
}
