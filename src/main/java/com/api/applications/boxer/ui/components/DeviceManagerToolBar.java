/*
 * Builds the plate and slide manager's tool bar. It holds two buttons wired to EditAction and
 * SaveAsAction, both given the manager UI, then a spacer and a label for the selected name. Its
 * owner calls refresh with the selected name, or with NO_DEVICE, whenever the selection changes.
 * refresh is the only place that sets the buttons' enabled state and the label's text.
 */
package com.api.applications.boxer.ui.components;

import com.api.applications.boxer.ui.actions.devicemanager.EditAction;
import com.api.applications.boxer.ui.actions.devicemanager.SaveAsAction;
import com.api.applications.boxer.ui.components.userdefined.ActionButton;
import com.api.applications.boxer.ui.frames.devicemanager.IDeviceManagerUI;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JToolBar;

/**
 * Tool bar of the plate and slide manager: edit the selected plate or slide, or save it under
 * another name. The buttons act only while a plate or slide is selected, and the tool bar names
 * it.
 */
public class DeviceManagerToolBar extends JToolBar {

    /** The name refresh is given when no plate or slide is selected. */
    public static final String NO_DEVICE = "empty";

    private final ActionButton m_EditButton;
    private final ActionButton m_SaveAsButton;
    private final JLabel m_DeviceLabel = new JLabel();

    public DeviceManagerToolBar(final IDeviceManagerUI deviceManagerUI) {
        setFloatable(false);
        m_EditButton = new ActionButton("Edit");
        m_EditButton.setToolTipText("Edit the selected plate or slide holder.");
        m_EditButton.addActionListener(new EditAction(deviceManagerUI));
        m_SaveAsButton = new ActionButton("Save As...");
        m_SaveAsButton.setToolTipText("Save the selected plate or slide holder as a new type.");
        m_SaveAsButton.addActionListener(new SaveAsAction(deviceManagerUI));
        add(m_EditButton);
        add(m_SaveAsButton);
        // A 20 pixel gap keeps the name apart from the buttons.
        add(Box.createHorizontalStrut(20));
        add(m_DeviceLabel);
        // Starts with nothing selected, so both buttons begin disabled and the label empty.
        refresh(NO_DEVICE);
    }

    /**
     * Shows the selected plate or slide by name and enables the buttons; "empty" means none is
     * selected, which disables them.
     */
    public void refresh(final String deviceName) {
        // null counts as no selection too: refresh("X") enables both buttons and shows X, while
        // refresh(null) or refresh("empty") disables them and clears the label.
        final boolean selected = deviceName != null && !deviceName.equals(NO_DEVICE);
        m_EditButton.setEnabled(selected);
        m_SaveAsButton.setEnabled(selected);
        m_DeviceLabel.setText(selected ? deviceName : "");
    }
}
