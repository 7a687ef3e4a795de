/*
 * Opens an ImagePropertiesDialog for the focused viewer of the renderer provider. The dialog is
 * built on the panel and gets the focused renderer's data review model when a renderer is focused.
 * It then receives the panel's image as a one-element list before it is shown. A new dialog is
 * created on every call, and nothing is kept between calls.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.datareview.renderers.IImageRendererProvider;
import com.api.applications.boxer.ui.datareview.renderers.ISingleRendererContainer;
import com.api.applications.boxer.ui.dialogs.ImagePropertiesDialog;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.framework.util.Debug;
import com.api.image.FiveDImage;

import java.awt.event.ActionEvent;
import java.util.Collections;

import javax.swing.AbstractAction;

/**
 * Shows the properties of the image in the focused viewer of a renderer provider, with the image
 * stack of the viewer's data review model where it has one.
 */
@SuppressWarnings("serial")
public class ImagePropertiesAction extends AbstractAction
{
	private final IImageRendererProvider m_RendererProvider;

	public ImagePropertiesAction(IImageRendererProvider rendererProvider)
	{
		m_RendererProvider = rendererProvider;
	}

	public void actionPerformed(ActionEvent e)
	{
		assert(m_RendererProvider != null);
		ViewerImagePanel panel = m_RendererProvider.getFocusedImagePanel();
		if (panel == null)
		{
			Debug.warn(this, "null panel");
			return;
		}
		FiveDImage image = panel.get5DImage();
		ImagePropertiesDialog dialog = new ImagePropertiesDialog(panel);
		ISingleRendererContainer renderer = m_RendererProvider.getFocusedRenderer();
		// Without a focused renderer, setDataReviewModel is skipped and the dialog gets only the
		// image list.
		if (renderer != null)
		{
			dialog.setDataReviewModel(renderer.getDataReviewModel());
		}
		// Without an image the dialog lists nothing.
		dialog.updateImageInfoForSnapshot((image != null) ? Collections.singletonList(image) : null);
		dialog.setVisible(true);
	}
}
