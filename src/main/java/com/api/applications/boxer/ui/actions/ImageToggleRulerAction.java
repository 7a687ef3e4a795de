package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.datareview.renderers.IImageRendererProvider;
import com.api.applications.boxer.ui.datareview.renderers.ISingleRendererContainer;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.applications.boxer.ui.imageviewers.ViewerToolBar;
import com.api.tools.ScaleBarTool;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JMenuItem;

/**
 * Shows or hides the scale bar of the image viewers of a renderer provider.
 * The new state is the selection of the button or menu item that fired, or the opposite of the
 * focused viewer's state when the source is not a button.
 */
@SuppressWarnings("serial")
public class ImageToggleRulerAction extends AbstractAction
{
	private final IImageRendererProvider m_RendererProvider;
	private final boolean m_AllActionable;

	public ImageToggleRulerAction(IImageRendererProvider rendererProvider)
	{
		this(rendererProvider, false);
	}

	/**
	 * @param allActionable when true, every viewer that may act follows, not only the focused one
	 */
	public ImageToggleRulerAction(IImageRendererProvider rendererProvider, boolean allActionable)
	{
		m_RendererProvider = rendererProvider;
		m_AllActionable = allActionable;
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
			enable = (focused == null) || (focused.getScaleBarTool() == null) || !focused.getScaleBarTool().isEnabled();
		}

		for (ViewerImagePanel panel : _getTargetPanels(focused))
		{
			execute(panel, enable);
		}

		// A tool bar button shows the state in its icon; a menu item keeps its own icon.
		if ((e != null) && (e.getSource() instanceof AbstractButton) && !(e.getSource() instanceof JMenuItem))
		{
			((AbstractButton) e.getSource()).setIcon(enable ? ViewerToolBar.getScaleBarOnIcon() : ViewerToolBar.getScaleBarOffIcon());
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
		ScaleBarTool tool = panel.getScaleBarTool();
		if ((tool != null) && (tool.isEnabled() != enable))
		{
			tool.setEnabled(enable);
			panel.repaint();
		}
	}

	/**
	 * The focused viewer only, or with m_AllActionable every viewer that may act (the focused one
	 * and those slaved to it).
	 */
	private List<ViewerImagePanel> _getTargetPanels(ViewerImagePanel focused)
	{
		List<ViewerImagePanel> panels = new ArrayList<ViewerImagePanel>();
		if (m_AllActionable && m_RendererProvider.getActionableRenderers() != null)
		{
			for (ISingleRendererContainer renderer : m_RendererProvider.getActionableRenderers())
			{
				if (renderer != null && renderer.getFocusedImagePanel() != null)
				{
					panels.add(renderer.getFocusedImagePanel());
				}
			}
		}
		if (panels.isEmpty() && focused != null)
		{
			panels.add(focused);
		}
		return panels;
	}
}
