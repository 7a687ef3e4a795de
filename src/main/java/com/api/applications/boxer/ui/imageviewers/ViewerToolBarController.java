/*
 * Reacts to a property change whose new value is a Boolean, fired by a ScaleBarTool or a
 * CrosshairTool. It first sets the matching toggle on the tool bar. It then walks every renderer
 * of the container and sets the same kind of tool on each focused image panel to the new state.
 * Events with any other value or source are ignored, and with no container only the tool bar
 * changes.
 */
package com.api.applications.boxer.ui.imageviewers;

import com.api.applications.boxer.ui.datareview.renderers.ISingleRendererContainer;
import com.api.tools.CrosshairTool;
import com.api.tools.ScaleBarTool;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Keeps a tool bar and the viewers of a renderer container in step with a panel's scale bar or
 * crosshair tool: when the tool is turned on or off, the tool bar's toggle shows it, and the same
 * tool of every other viewer in the container follows.
 */
public class ViewerToolBarController implements PropertyChangeListener
{
	private final RendererContainer m_Container;
	private final ViewerToolBar m_ToolBar;

	public ViewerToolBarController(RendererContainer container, ViewerToolBar toolBar)
	{
		m_Container = container;
		m_ToolBar = toolBar;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// A new value that is not a Boolean, including null, carries no on/off state and is
		// dropped.
		if (!(evt.getNewValue() instanceof Boolean)) {
			return;
		}
		boolean enabled = ((Boolean) evt.getNewValue()).booleanValue();
		Object source = evt.getSource();
		if (source instanceof ScaleBarTool) {
			m_ToolBar.setScaleBarControlState(enabled);
		} else if (source instanceof CrosshairTool) {
			m_ToolBar.setCrosshairControlState(enabled);
		} else {
			// Any other source changes neither the tool bar nor the panels.
			return;
		}
		if (m_Container == null) {
			return;
		}
		for (ISingleRendererContainer renderer : m_Container.getAllRenderers()) {
			// Renderers that are null or have no focused panel are skipped.
			ViewerImagePanel panel = (renderer != null) ? renderer.getFocusedImagePanel() : null;
			if (panel == null) {
				continue;
			}
			if (source instanceof ScaleBarTool) {
				ScaleBarTool tool = panel.getScaleBarTool();
				// The source itself and tools already in the new state are left alone, so only
				// differing tools are set. If setEnabled fires a change back to this listener, the
				// matching state then ends the walk instead of looping.
				if (tool != null && tool != source && tool.isEnabled() != enabled) {
					tool.setEnabled(enabled);
				}
			} else {
				CrosshairTool tool = panel.getCrosshairTool();
				if (tool != null && tool != source && tool.isEnabled() != enabled) {
					tool.setEnabled(enabled);
				}
			}
		}
	}
}
