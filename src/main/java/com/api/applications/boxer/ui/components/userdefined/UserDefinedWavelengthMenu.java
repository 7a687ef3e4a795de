package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.ui.actions.AddChannelAction;
import com.api.applications.boxer.ui.dialogs.ChannelEditDialog;
import com.api.icsconnector.data.DefinedWavelengthBase;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Menu to select a user defined wavelength.
 */
public class UserDefinedWavelengthMenu
extends JMenu
implements MenuListener, IUserDefinedWavelengthMenuActionProvider
{
    //=========================================================================
    // data members
    //=========================================================================

    /**
     * The on-screen location of the menu when it was last selected.
     */
    protected Point m_Origin;
    
    /**
     * The manager holding the wavelength for the menu items.
     */
    protected UserDefinedWavelengthMenuItemMgr m_Data;
    
    //=========================================================================
    // constructors
    //=========================================================================

    /**
     * Construct with a name and initial wavelength.
     * 
     * @param   name        the name of the menu
     * @param   wavelength  the wavelength
     */
    public
    UserDefinedWavelengthMenu(
        String          name,
        Wavelength      wavelength)
    {
        // The menu listens to its own selection so that m_Origin is recorded before any item can
        // be chosen.
        super(name);
        this.m_Data = new UserDefinedWavelengthMenuItemMgr(wavelength);
        this.addMenuListener(this);
    }
    
    //=========================================================================
    // public methods
    //=========================================================================

    /**
     * Updates the menu items.
     */
    public void
    updateDefinedChannels()
    {
        // Each old item's action listeners are detached before the items are discarded, so the
        // dropped items stop referencing actions built for an earlier wavelength.
        for (int i = this.getItemCount() - 1; i >= 0; i--) {
            JMenuItem   mitem = this.getItem(i);
            
            // JMenu.getItem returns null for separators, and separators carry no listeners.
            if (mitem != null) {
                ActionListener[]    listeners = mitem.getActionListeners();
                
                // Listeners are removed while walking a private copy of the array, so the removal
                // cannot change the array being walked.
                listeners = listeners.clone();
                for (int j = 0; j < listeners.length; j++) {
                    mitem.removeActionListener(listeners[j]);
                }
            }
        }
        // The menu is rebuilt in a fixed order: system items, a separator, user items, then the
        // Custom entry.
        this.removeAll();
        
        this._addSystemItems();
        this.addSeparator();
        this._addUserItems();
        // A menu whose text starts with "Configure" gets neither the trailing separator nor the
        // Custom entry.
        if (!this.getText().startsWith("Configure")) {
            this.addSeparator();

            JMenuItem   customItem = new JMenuItem("Custom...");
    
            customItem.addActionListener(
                new ActionListener() {
                    public void
                    actionPerformed(
                        ActionEvent     ev)
                    {
                        // The wavelength is read when the item is clicked, not when it was built,
                        // so it follows the latest setWavelength call.
                        JDialog dialog =
                            new ChannelEditDialog(
                                UserDefinedWavelengthMenu.this.m_Data.m_Wavelength,
                                null);

                        // The dialog opens at the screen point stored by menuSelected.
                        dialog.setLocation(
                            UserDefinedWavelengthMenu.this.m_Origin);
                        dialog.setTitle("Insert a Custom Channel");
                        dialog.setVisible(true);
                    }
                });
            this.add(customItem);
        }
    }
    
    /**
     * Set the wavelength of the menu.
     * 
     * @param   wavelength  the wavelength
     */
    public void
    setWavelength(
        Wavelength      wavelength)
    {
        // This only affects items built afterwards. Existing items keep actions bound to the old
        // wavelength until updateDefinedChannels runs.
        this.m_Data.setWavelength(wavelength);
    }
    
    
    
    //-------------------------------------------------------------------------
    // menu methods
    //-------------------------------------------------------------------------

    /**
     * Records the on-screen location of the menu when it is selected.
     * 
     * @param   event   the menu event
     */
    public void
    menuSelected(
        MenuEvent   event)
    {
        // The location is in screen coordinates of the component that fired the event, which is
        // what the dialog's setLocation expects.
        this.m_Origin = ((Component)event.getSource()).getLocationOnScreen();
    }
    
    /**
     * Does nothing.
     * 
     * @param   event   the menu event
     */
    public void
    menuDeselected(
        MenuEvent   event) {}
    
    /**
     * Does nothing.
     * 
     * @param   event   the menu event
     */
    public void
    menuCanceled(
        MenuEvent   event) {}
    
    /**
     * Get an action that adds a channel for the given wavelength base.
     */
    public
    ActionListener getAction(
        DefinedWavelengthBase wavelengthBase)
    {
        // Because the menu passes itself as the action provider, its items add channels. The
        // manager's own getAction configures channels instead.
        AddChannelAction addChannelAction = new AddChannelAction(this.m_Data.m_Wavelength, 
                wavelengthBase);
        return addChannelAction;
    }
        
    //-------------------------------------------------------------------------
    // protected methods
    //-------------------------------------------------------------------------
    
    /**
     * Add the system defined channels to the menu.
     */
    protected List<JMenuItem>
    _addSystemItems()
    {
        // This menu is handed in as the action provider, so every item gets an AddChannelAction.
        List<JMenuItem>     items =
            UserDefinedWavelengthMenuItemMgr.getSystemDefinedItems(this);
        
        for (JMenuItem item : items) {
            this.add(item);
        }
        return items;
    }

    /**
     * Add the user defined channels to the menu.
     */
    protected List<JMenuItem>
    _addUserItems()
    {
        List<JMenuItem>     items =
            UserDefinedWavelengthMenuItemMgr.getUserDefinedItems(this);
        
        for (JMenuItem item : items) {
            this.add(item);
        }
        return items;
    }
    
}
