/*
 * Builds the protocol editor's tool bar from four buttons. Each button listens to an action taken
 * from the BoxerActions shared instance, which is fetched with the main window. The buttons hold
 * no state of their own; opening, saving and starting protocols is all done by those actions, so
 * changing what a button does means changing the action, not this class.
 */
package com.api.applications.boxer.ui.components;

import com.api.applications.boxer.ui.actions.BoxerActions;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIActionButton;

import javax.swing.JToolBar;

/**
 * Tool bar of the protocol editor: start a new protocol, open one, save it, or save it under
 * another name.
 */
public class ProtocolToolBar extends JToolBar {

    public ProtocolToolBar(final BoxerAppWindow mainFrame) {
        setFloatable(false);
        // Fetched once and used for all four buttons, so every listener comes from the same
        // BoxerActions instance.
        final BoxerActions actions = BoxerActions.getSharedInstance(mainFrame);

        final IUIActionButton newButton = new IUIActionButton(BoxerToolData.s_NewIcon);
        newButton.setToolTipText("Start a new protocol...");
        newButton.addActionListener(actions.getNewProtocolFileAction());
        add(newButton);

        final IUIActionButton openButton = new IUIActionButton(BoxerToolData.s_OpenIcon);
        openButton.setToolTipText("Open an existing protocol...");
        openButton.addActionListener(actions.getOpenProtocolFileAction());
        add(openButton);

        final IUIActionButton saveButton = new IUIActionButton(BoxerToolData.s_SaveIcon);
        saveButton.setToolTipText("Save the current protocol...");
        saveButton.addActionListener(actions.getSaveProtocolFileAction());
        add(saveButton);

        // Save As has a text label, unlike the three icon buttons before it.
        final IUIActionButton saveAsButton = new IUIActionButton("Save As...");
        saveAsButton.setToolTipText("Save the current protocol under another name...");
        saveAsButton.addActionListener(actions.getSaveProtocolFileAsAction());
        add(saveAsButton);
    }
}
