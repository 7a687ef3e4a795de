/*
 * Keeps one hidden desktop internal frame that hosts the user-defined channel editor panel and
 * forwards every editor call to it. getSharedInstance builds the frame on first use, and open()
 * places it on the main window's desktop pane and brings it forward. Any hide, including closing
 * the frame, first commits the pending name edit, because setVisible(false) is routed through
 * saveEditor.
 */
package com.api.applications.boxer.ui.frames.devicemanager;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.data.DefinedWavelengthBase;

import java.awt.Container;
import java.beans.PropertyVetoException;

import javax.swing.JInternalFrame;

public class UserDefinedWavelengthManagerInternalFrame extends JInternalFrame implements IUserDefinedWavelengthManagerUI
{
    private static final String s_Title = "User-Defined Channel Manager";

    /**
     * Shared by every caller; created lazily by getSharedInstance and never replaced.
     */
    private static IUserDefinedWavelengthManagerUI s_Instance = null;

    private BoxerAppWindow m_MainFrame = null;
    private Container m_Container = null;
    private UserDefinedWavelengthManagerInternalFramePanel m_InternalProxy = null;

    /**
     * The first call's main window is kept for good; later callers' arguments are ignored once the
     * instance exists.
     */
    public static IUserDefinedWavelengthManagerUI getSharedInstance(BoxerAppWindow mainFrame)
    {
        if (s_Instance == null)
            s_Instance = new UserDefinedWavelengthManagerInternalFrame(mainFrame);

        return s_Instance;
    }

    private UserDefinedWavelengthManagerInternalFrame(BoxerAppWindow mainFrame)
    {
        super(s_Title, true, true, true, true);

        m_MainFrame = mainFrame;

        setFrameIcon(SimpleImageIcon.loadImageIcon("/images/project16.gif"));
        // Closing only hides the frame, so the same instance and its editor state survive to be
        // reopened.
        setDefaultCloseOperation(HIDE_ON_CLOSE);

        m_Container = getContentPane();
        m_InternalProxy = new UserDefinedWavelengthManagerInternalFramePanel();
        m_Container.add(m_InternalProxy);
        pack();

        // Goes through the overridden setVisible, so even this first hide asks the panel to save.
        setVisible(false);
    }

    public void open ()
    {
        // Takes the frame's icon off the desktop pane if it is still there, so the restored frame
        // and a leftover icon are not shown together.
        JDesktopIcon desktopIcon = getDesktopIcon();
        if ((desktopIcon != null) && (m_MainFrame.desktopPaneContains(desktopIcon)))
        {
            m_MainFrame.getDesktopPane().remove(desktopIcon);
            m_MainFrame.getDesktopPane().validate();
            m_MainFrame.getDesktopPane().updateUI();
        }
        if (!m_MainFrame.desktopPaneContains(this))
            m_MainFrame.getDesktopPane().add(this);

        try
        {
            setVisible(true);
            moveToFront();
            // Selection can be vetoed by a listener; the veto is only logged and the frame stays
            // visible.
            setSelected(true);
        }
        catch (PropertyVetoException ex)
        {
            Debug.warn(this, "Exception showing frame", ex);
        }
    }
    public void setVisible(boolean show)
    {
        // Saving before the hide means any path that hides the frame keeps the user's name edit.
        if (show == false)
            saveEditor();

        super.setVisible(show);
    }
    public void showEditor(DefinedWavelengthBase definedWavelengthInfo)
    {
        m_InternalProxy.showEditor(definedWavelengthInfo);
    }

    public void saveEditor()
    {
        // Returns quietly if the editor panel has not been created yet.
        if (m_InternalProxy == null)
            return;

        m_InternalProxy.saveEditor();
    }

    public void setActiveButtons(boolean addEnable, boolean otherEnable)
    {
        m_InternalProxy.setActiveButtons(addEnable, otherEnable);
    }
}
