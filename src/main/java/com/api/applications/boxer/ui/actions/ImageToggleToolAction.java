/*
 * Base for the overlay toggle actions. Subclasses supply getTool, which picks the panel's overlay,
 * and getIcon, which picks the button icon for a state. actionPerformed decides one target state
 * and applies it through execute to every panel from getTargetPanels. It then updates the icon of
 * the tool bar button that fired.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.datareview.renderers.IImageRendererProvider;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.tools.OverlayTool;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * Shows or hides one overlay tool of the image viewers of a renderer provider.
 * The new state is the selection of the button or menu item that fired, or the opposite of the
 * focused viewer's state when the source is not a button.
 */
@SuppressWarnings("serial")
public abstract class ImageToggleToolAction extends ImageViewersAction
{
	protected ImageToggleToolAction(IImageRendererProvider rendererProvider, boolean allActionable)
	{
		super(rendererProvider, allActionable);
	}

	/** The panel's tool that this action shows or hides. */
	protected abstract OverlayTool getTool(ViewerImagePanel panel);

	/** The tool bar button's icon for the state. */
	protected abstract Icon getIcon(boolean enabled);

	public void actionPerformed(ActionEvent e)
	{
		assert(m_RendererProvider != null);
		ViewerImagePanel focused = m_RendererProvider.getFocusedImagePanel();
		boolean enable;
		if ((e != null) && (e.getSource() instanceof AbstractButton))
		{
			// A toggle button has already changed its selection when the action fires, so
			// isSelected is the state wanted.
			enable = ((AbstractButton) e.getSource()).isSelected();
		}
		else
		{
			// For a null event or a source that is not a button, the focused tool is flipped; with
			// no focused panel or no tool the result is true, so the tool is turned on.
			enable = (focused == null) || (getTool(focused) == null) || !getTool(focused).isEnabled();
		}

		// Every target gets the same state, so viewers that differed beforehand end up alike.
		for (ViewerImagePanel panel : getTargetPanels())
		{
			execute(panel, enable);
		}

		// A tool bar button shows the state in its icon; a menu item keeps its own icon.
		if ((e != null) && (e.getSource() instanceof AbstractButton) && !(e.getSource() instanceof JMenuItem))
		{
			((AbstractButton) e.getSource()).setIcon(getIcon(enable));
		}
	}

	/**
	 * The tool tells its listeners (the tool bars and menus showing its state) of the change.
	 */
	public void execute(ViewerImagePanel panel, boolean enable)
	{
		OverlayTool tool = getTool(panel);
		// Panels already in the wanted state are left alone and not repainted.
		if ((tool != null) && (tool.isEnabled() != enable))
		{
			tool.setEnabled(enable);
			panel.repaint();
		}
	}
}
