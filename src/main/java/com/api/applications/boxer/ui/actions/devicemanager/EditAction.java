/*
 * Opens the card of the device selected in the device manager tree. actionPerformed reads the
 * current selection from the tree panel and accepts only a leaf whose user object is a String. It
 * looks up the card by that name, and only after the card is found does it show it and refresh the
 * tool bar, so the tool bar matches the card now shown. Focus is requested last, after the card
 * has been made visible.
 */
package com.api.applications.boxer.ui.actions.devicemanager;

import com.api.applications.boxer.ui.frames.devicemanager.IDeviceManagerUI;
import com.api.applications.boxer.ui.panels.devicemanager.DeviceCard;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Swing action that opens the card of the plate or slide selected in the device manager tree, so
 * its definition can be edited there, and brings the tool bar in line with it.
 */
@SuppressWarnings("serial")
public class EditAction extends AbstractAction
{
	private final IDeviceManagerUI m_DeviceManagerUI;

	public EditAction(IDeviceManagerUI deviceManagerUI)
	{
		super();
		m_DeviceManagerUI = deviceManagerUI;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		DefaultMutableTreeNode selectedNode = m_DeviceManagerUI.getDeviceManagerTreePanel().getM_CurrentSelectedNode();
		// Only a device (a leaf under Plates or Slide Holders) has a card; group nodes are ignored.
		if ((selectedNode == null) || !selectedNode.isLeaf() || !(selectedNode.getUserObject() instanceof String))
		{
			return;
		}
		String deviceName = (String) selectedNode.getUserObject();
		// A name with no matching card ends the action without changing the view.
		DeviceCard card = m_DeviceManagerUI.findCardByName(deviceName);
		if (card == null)
		{
			return;
		}
		m_DeviceManagerUI.showWizardCard(deviceName);
		m_DeviceManagerUI.refreshToolbar();
		card.requestFocusInWindow();
	}
}
