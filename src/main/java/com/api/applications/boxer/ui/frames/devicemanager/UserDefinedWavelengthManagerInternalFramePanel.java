/*
 * Builds the editor body for user-defined channels: a tree of wavelengths with New, Delete and
 * Refresh buttons on the left, and a card area on the right showing either a blank card or a
 * wavelength definition editor. The tree panel receives this panel at construction; the buttons
 * act on the tree, and showEditor, saveEditor and setActiveButtons drive the editor card and
 * button states. Refresh reloads the channel configuration from the shared config engine, rebuilds
 * the tree and blanks the editor.
 */
package com.api.applications.boxer.ui.frames.devicemanager;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.DefinedWavelengthConfigInfo;
import com.api.applications.boxer.ui.panels.devicemanager.UserDefinedWavelengthManagerTreePanel;
import com.api.icsconnector.data.DefinedWavelengthBase;
import com.api.icsconnector.ui.panels.WavelengthDefinitionPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class UserDefinedWavelengthManagerInternalFramePanel extends JPanel implements IUserDefinedWavelengthManagerUI
{
    /**
     * Holds two cards, "EMPTY" and "EDITOR"; the names used in show calls must match these.
     */
    private JPanel m_WorkingPanel = null;
    private WavelengthDefinitionPanel m_DefinitionPanel = null;
    private DefinedWavelengthConfigInfo m_UserDefinedWavelengthConfigInfo = null;
    private UserDefinedWavelengthManagerTreePanel m_TreePanel = null;
    private JButton m_DeleteButton;
    private JButton m_AddButton;
    private JButton m_SaveButton;
    private JButton m_RefreshButton;

    public UserDefinedWavelengthManagerInternalFramePanel()
    {
        setLayout(new BorderLayout());

        JPanel westPanel = new JPanel();
        westPanel.setLayout(new BorderLayout());
        // The tree is given this panel so it can reach the IUserDefinedWavelengthManagerUI methods
        // implemented here.
        m_TreePanel = new UserDefinedWavelengthManagerTreePanel(this);
        m_TreePanel.setPreferredSize(new Dimension(180,250));

        JPanel buttonPanel = new JPanel();
        m_AddButton = new JButton("New");
        // All three buttons start disabled and stay so until setActiveButtons enables them.
        m_AddButton.setEnabled(false);
        m_DeleteButton = new JButton("Delete");
        m_DeleteButton.setEnabled(false);
        m_RefreshButton = new JButton("Refresh");
        m_RefreshButton.setEnabled(false);

        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        buttonPanel.add(m_AddButton);
        buttonPanel.add(m_DeleteButton);
        buttonPanel.add(m_RefreshButton);

        westPanel.add(buttonPanel, BorderLayout.SOUTH);
        westPanel.add(m_TreePanel, BorderLayout.CENTER);
        add(westPanel, BorderLayout.CENTER);

        m_WorkingPanel = new JPanel();
        m_WorkingPanel.setLayout(new CardLayout());
        // Added first, so the blank card is what CardLayout shows initially.
        m_WorkingPanel.add("EMPTY", new JPanel());

        m_DefinitionPanel = new WavelengthDefinitionPanel();
        m_WorkingPanel.add("EDITOR", m_DefinitionPanel);

        add(m_WorkingPanel, BorderLayout.EAST);

        m_UserDefinedWavelengthConfigInfo = BoxerConfigEngine.getSharedInstance().getDefinedWavelengthConfigInfo();

        m_AddButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_TreePanel.addNewWavelength();
            }
        });
        m_DeleteButton.addActionListener(new ActionListener()
        {
           public void actionPerformed(ActionEvent e)
           {
               m_TreePanel.deleteWavelength();
           }
        });
        m_RefreshButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Order matters: the engine reloads first so the re-fetched config info and the
                // reloaded tree both see the new data.
                BoxerConfigEngine.getSharedInstance().refreshUserDefinedWavelengths();
                m_UserDefinedWavelengthConfigInfo = BoxerConfigEngine.getSharedInstance().getDefinedWavelengthConfigInfo();
                m_TreePanel.reload();
                // Blanks the editor so it does not keep showing an item the reload may have
                // removed.
                eraseWorkingPanel();
            }
        });
    }
    public UserDefinedWavelengthManagerTreePanel getTreePanel()
    {
        return m_TreePanel;
    }
    /**
     * Nothing to do; this panel has no window of its own to show.
     */
    public void open ()
    {
    }
    public void showEditor(DefinedWavelengthBase baseInfo)
    {
        // Null means nothing is selected, so the blank card is shown instead of the editor.
        if (baseInfo == null)
        {
            ((CardLayout)m_WorkingPanel.getLayout()).show(m_WorkingPanel, "EMPTY");
        }
        else
        {
            ((CardLayout)m_WorkingPanel.getLayout()).show(m_WorkingPanel, "EDITOR");
            // Fills the editor with the chosen wavelength's values after switching to its card.
            m_DefinitionPanel.update(baseInfo);
        }
    }
    public void saveEditor()
    {
        // Returns quietly if the editor panel does not exist.
        if (m_DefinitionPanel == null)
            return;

        m_DefinitionPanel.commitNameEdit();
    }
    public void setActiveButtons(boolean addEnable, boolean otherEnable)
    {
        // New has its own flag, while Delete and Refresh are always enabled or disabled together
        // by the second flag.
        m_AddButton.setEnabled(addEnable);
        m_DeleteButton.setEnabled(otherEnable);
        m_RefreshButton.setEnabled(otherEnable);
    }
    public void eraseWorkingPanel()
    {
        ((CardLayout)m_WorkingPanel.getLayout()).show(m_WorkingPanel, "EMPTY");
    }
}
