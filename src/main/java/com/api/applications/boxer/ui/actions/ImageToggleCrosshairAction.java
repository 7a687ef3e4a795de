package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.datareview.renderers.IImageRendererProvider;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.applications.boxer.ui.imageviewers.ViewerToolBar;
import com.api.tools.CrosshairTool;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JMenuItem;

/**
 * Shows or hides the crosshair of the focused image viewer of a renderer provider.
 * The new state is the selection of the button or menu item that fired, or the opposite of the
 * focused viewer's state when the source is not a button.
 */
@SuppressWarnings("serial")
public class ImageToggleCrosshairAction extends AbstractAction
{
	private final IImageRendererProvider m_RendererProvider;

	public ImageToggleCrosshairAction(IImageRendererProvider rendererProvider)
	{
		m_RendererProvider = rendererProvider;
	}

	public void actionPerformed(ActionEvent e)
	{
		assert(m_RendererProvider != null);
		ViewerImagePanel focused = m_RendererProvider.getFocusedImagePanel();
		boolean enable;
		if ((e != null) && (e.getSource() instanceof AbstractButton))
		{
			enable = ((AbstractButton) e.getSource()).isSelected();
		}
		else
		{
			enable = (focused == null) || (focused.getCrosshairTool() == null) || !focused.getCrosshairTool().isEnabled();
		}

		execute(focused, enable);

		// A tool bar button shows the state in its icon; a menu item keeps its own icon.
		if ((e != null) && (e.getSource() instanceof AbstractButton) && !(e.getSource() instanceof JMenuItem))
		{
			((AbstractButton) e.getSource()).setIcon(enable ? ViewerToolBar.getCrosshairOnIcon() : ViewerToolBar.getCrosshairOffIcon());
		}
	}

	/**
	 * The tool tells its listeners (the tool bars and menus showing its state) of the change.
	 */
	public void execute(ViewerImagePanel panel, boolean enable)
	{
		if (panel == null)
		{
			return;
		}
		CrosshairTool tool = panel.getCrosshairTool();
		if ((tool != null) && (tool.isEnabled() != enable))
		{
			tool.setEnabled(enable);
			panel.repaint();
		}
	}
}
