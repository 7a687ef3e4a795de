/*
 * Opens the line-chart tool dialog for a renderer provider. The dialog comes from
 * ToolDialogManager on first need and is then kept; setRendererProvider rebinds it only when a
 * different provider instance is given, creating it if absent, and execute rebinds it again before
 * each open.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.datareview.renderers.IImageRendererProvider;
import com.api.applications.boxer.ui.frames.ToolDialogLineChart;
import com.api.applications.boxer.ui.frames.ToolDialogManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

@SuppressWarnings("serial")
public class ImageLineChartAction
				extends AbstractAction
{
	private ToolDialogLineChart m_ChartDlg;
	private IImageRendererProvider m_RendererProvider;
	
	public ImageLineChartAction(IImageRendererProvider rendererProvider)
	{
		m_RendererProvider = rendererProvider;
	}

	public void setRendererProvider(IImageRendererProvider formPanel)
	{
		if (formPanel != m_RendererProvider)
		{
			m_RendererProvider = formPanel;

			if (m_ChartDlg == null)
				m_ChartDlg = ToolDialogManager.getLineChartDialog(m_RendererProvider);

			m_ChartDlg.setRendererProvider(m_RendererProvider);
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		assert(m_RendererProvider != null);
		execute();
	}

	public void execute()
	{
		// A null provider makes execute return silently; actionPerformed only asserts, so with
		// assertions disabled it also just returns.
		if (m_RendererProvider == null)
			return;

		if (m_ChartDlg == null)
			m_ChartDlg = ToolDialogManager.getLineChartDialog(m_RendererProvider);

		m_ChartDlg.setRendererProvider(m_RendererProvider);
		m_ChartDlg.open();
		// The dialog is raised to the front only when it is a JDialog.
		if (m_ChartDlg instanceof JDialog)
		{
			m_ChartDlg.toFront();
		}
	}
}
