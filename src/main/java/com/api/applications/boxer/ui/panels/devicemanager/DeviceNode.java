/*
 * Tree leaf that keeps an IDevice and uses the device's name as its user object, which the tree
 * displays and searches by.
 */
package com.api.applications.boxer.ui.panels.devicemanager;

import com.api.applications.boxer.config.devicemanager.IDevice;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A leaf of the device manager's tree: one plate or slide type, shown by its name.
 */
@SuppressWarnings("serial")
public class DeviceNode extends DefaultMutableTreeNode
{
	private final IDevice m_Device;

	public DeviceNode(IDevice device)
	{
		// false disallows children, so the node is always a leaf and DefaultMutableTreeNode.add on
		// it throws IllegalStateException.
		super(device.getName(), false);
		m_Device = device;
	}

	public IDevice getDevice()
	{
		return m_Device;
	}
}
