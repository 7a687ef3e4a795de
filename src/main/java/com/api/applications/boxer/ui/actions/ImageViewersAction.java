/*
 * Base for viewer actions that may reach one panel or many; subclasses call getTargetPanels from
 * actionPerformed and act on each panel returned. The list is built anew on each call from the
 * renderer provider's current actionable renderers or its focused panel.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.datareview.renderers.IImageRendererProvider;
import com.api.applications.boxer.ui.datareview.renderers.ISingleRendererContainer;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * An action on the image viewers of a renderer provider: the focused viewer only, or every viewer
 * that may act (the focused one and those slaved to it).
 */
@SuppressWarnings("serial")
public abstract class ImageViewersAction extends AbstractAction
{
	protected final IImageRendererProvider m_RendererProvider;
	/**
	 * Fixed at construction; the zoom actions always pass true and the crosshair toggle always
	 * false.
	 */
	private final boolean m_AllActionable;

	/**
	 * @param allActionable when true, every viewer that may act follows, not only the focused one
	 */
	protected ImageViewersAction(IImageRendererProvider rendererProvider, boolean allActionable)
	{
		m_RendererProvider = rendererProvider;
		m_AllActionable = allActionable;
	}

	/**
	 * Without actionable renderers, the focused panel alone.
	 */
	protected List<ViewerImagePanel> getTargetPanels()
	{
		List<ViewerImagePanel> panels = new ArrayList<ViewerImagePanel>();
		// Each actionable renderer contributes its own focused panel; null renderers and renderers
		// without a panel are skipped.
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
		// Falls back to the focused panel when all-actionable is off or found nothing, so the list
		// is empty only when there is no focused panel either.
		if (panels.isEmpty() && m_RendererProvider.getFocusedImagePanel() != null)
		{
			panels.add(m_RendererProvider.getFocusedImagePanel());
		}
		return panels;
	}
}
