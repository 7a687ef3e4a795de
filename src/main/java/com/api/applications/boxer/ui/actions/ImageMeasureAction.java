/*
 * Opens the measure-distance tool dialog for a renderer provider. The dialog is fetched from
 * ToolDialogManager on first need and kept; setRendererProvider rebinds it only for a different
 * provider instance, creating it if absent, and execute rebinds it before every open.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.datareview.renderers.IImageRendererProvider;
import com.api.applications.boxer.ui.frames.ToolDialogBase;
import com.api.applications.boxer.ui.frames.ToolDialogManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
public class ImageMeasureAction
				extends AbstractAction
{
	private ToolDialogBase m_MeasureDistanceUI;
	private IImageRendererProvider m_RendererProvider;
	
	public ImageMeasureAction(IImageRendererProvider rendererProvider)
	{
		m_RendererProvider = rendererProvider;
	}

	public void setRendererProvider(IImageRendererProvider formPanel)
	{
		if (formPanel != m_RendererProvider)
		{
			m_RendererProvider = formPanel;

			if (m_MeasureDistanceUI == null)
				m_MeasureDistanceUI = ToolDialogManager.getMeasureDistanceDialog(m_RendererProvider);

			m_MeasureDistanceUI.setRendererProvider(m_RendererProvider);
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		assert(m_RendererProvider != null);
		execute();
	}

	public void execute()
	{
		// With a null provider nothing opens; actionPerformed only asserts, so with assertions
		// disabled it returns quietly as well.
		if (m_RendererProvider == null)
			return;

		if (m_MeasureDistanceUI == null)
			m_MeasureDistanceUI = ToolDialogManager.getMeasureDistanceDialog(m_RendererProvider);

		m_MeasureDistanceUI.setRendererProvider(m_RendererProvider);
		m_MeasureDistanceUI.open();
	}
}
