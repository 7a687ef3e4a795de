/*
 * Shows the viewer popup menu for the container's focused viewer on the popup trigger, and zooms
 * the container's viewers when the wheel turns. The one popup menu is made on first need and is
 * pointed at whichever viewer has focus each time it opens.
 */
package com.api.applications.boxer.ui.imageviewers;

import com.api.applications.boxer.ui.actions.ImageZoomAction;
import com.api.applications.boxer.ui.datareview.renderers.IMultipleRendererContainer;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * Mouse handling of the viewers of a renderer container: the popup trigger (the right button)
 * opens the viewer popup menu for the focused viewer, and the mouse wheel zooms the viewers in
 * (wheel turned away from the user) or out.
 */
public class ViewerMouseAdapter extends MouseAdapter
{
	private final IMultipleRendererContainer m_Container;
	private ViewerPopupMenu m_PopupMenu;

	public ViewerMouseAdapter(IMultipleRendererContainer container)
	{
		m_Container = container;
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		_maybeShowPopup(e);
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		_maybeShowPopup(e);
	}

	private void _maybeShowPopup(MouseEvent e)
	{
		// Checked on both press and release, since the popup trigger comes with either depending
		// on the platform.
		if (!e.isPopupTrigger() || m_Container.getFocusedRenderer() == null) {
			return;
		}
		// Made once and reused.
		if (m_PopupMenu == null) {
			m_PopupMenu = new ViewerPopupMenu(m_Container);
		}
		m_PopupMenu.setHolder(m_Container.getFocusedRenderer());
		m_PopupMenu.show(e.getComponent(), e.getX(), e.getY());
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e)
	{
		if (e.getWheelRotation() == 0 || m_Container.getFocusedImagePanel() == null) {
			return;
		}
		// Runs ImageZoomAction directly, zooming in for a negative rotation and out for a positive
		// one.
		new ImageZoomAction(m_Container, e.getWheelRotation() < 0)
			.actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "zoom"));
	}
}
