/*
 * Builds the Visuals menu from two items wired to the open and save visual file actions of the
 * shared BoxerActions. The items hold no state; the actions do the file work. Only the save-as
 * item is handed out, through its getter, to callers that need it after the menu is built.
 */
package com.api.applications.boxer.ui.components;

import com.api.applications.boxer.ui.actions.BoxerActions;
import com.api.applications.boxer.ui.lookandfeel.IUIMenuItem;
import com.api.applications.boxer.ui.lookandfeel.IUITopLevelMenu;

import javax.swing.JMenuItem;

/**
 * The Visuals menu of the menu bar: open a visual file (a saved colormap) for the displayed image,
 * and save the displayed visuals to a file. The actions are those of BoxerActions, which the main
 * window has made before its menu bar.
 */
public class VisualsMenu extends IUITopLevelMenu {

    private final JMenuItem m_VisualsOpenMenuItem;
    private final JMenuItem m_VisualsSaveAsMenuItem;

    public VisualsMenu(final String title) {
        super(title);
        // The frame is passed as null, so this relies on that shared instance already existing
        // when the menu is made.
        final BoxerActions actions = BoxerActions.getSharedInstance(null);
        m_VisualsOpenMenuItem = new IUIMenuItem("Open...");
        m_VisualsOpenMenuItem.addActionListener(actions.getOpenVisualFileAction());
        add(m_VisualsOpenMenuItem);
        m_VisualsSaveAsMenuItem = new IUIMenuItem("Save As...");
        m_VisualsSaveAsMenuItem.addActionListener(actions.getSaveVisualFileAction());
        add(m_VisualsSaveAsMenuItem);
    }

    /**
     * The open item has no getter; only this one is reachable from outside.
     */
    public JMenuItem getVisualsSaveAsMenuItem() {
        return m_VisualsSaveAsMenuItem;
    }
}
