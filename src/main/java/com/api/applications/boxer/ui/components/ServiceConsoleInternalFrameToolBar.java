/*
 * Builds the service console's tool bar: an EjectButton at the left and a Close button at the
 * right end. Close only hides the console window given to the constructor. setVisible(false) does
 * not dispose the window, so the console can be shown again with its state.
 */
package com.api.applications.boxer.ui.components;

import com.api.applications.boxer.ui.components.userdefined.EjectButton;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIActionButton;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JToolBar;

/**
 * Tool bar of the service console: load or eject the plate, and close the console.
 */
public class ServiceConsoleInternalFrameToolBar extends JToolBar {

    public ServiceConsoleInternalFrameToolBar(final BoxerAppWindow mainFrame, final Window console) {
        setFloatable(false);
        add(new EjectButton());
        // Horizontal glue takes all spare width, so the Close button stays at the right end
        // however wide the bar is.
        add(Box.createHorizontalGlue());
        final IUIActionButton closeButton = new IUIActionButton("Close");
        closeButton.setToolTipText("Close the service console.");
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                console.setVisible(false);
            }
        });
        add(closeButton);
    }
}
