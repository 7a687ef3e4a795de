/*
 * Builds a popup of channel choices for one wavelength, rebuilding its items each time it is about
 * to appear so that edits to the configured lists and to the current protocol show up. On every
 * display the listener records the mouse pointer location and then calls updateDefinedChannels.
 * That method first detaches the old actions, then adds the system defined entries, a separator,
 * the user defined entries, another separator and a Custom... item. Each defined entry gets an
 * AddChannelAction holding m_Wavelength as it was when the items were built. The Custom... item
 * reads m_Wavelength and m_Origin only when it is clicked.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.ui.actions.AddChannelAction;
import com.api.applications.boxer.ui.dialogs.ChannelEditDialog;
import com.api.framework.applications.BaseApplication;
import com.api.icsconnector.data.DefinedWavelengthBase;
import com.api.icsconnector.hardware.ICFilter;
import com.api.icsconnector.hardware.ICFilterSet;
import com.api.icsconnector.hardware.ICScanner;
import com.api.image.FiveDImage;

import java.awt.Color;
import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Popup menu to select a user defined wavelength.
 */
public class UserDefinedWavelengthPopupMenu
extends JPopupMenu
implements
    PopupMenuListener
{
    
    //=========================================================================
    // data members
    //=========================================================================
    
    /**
     * The wavelength.
     */
    protected Wavelength    m_Wavelength;
    
    /**
     * The mouse location when the menu was last displayed.
     */
    protected Point         m_Origin;
    
    //=========================================================================
    // constructors
    //=========================================================================
    
    /**
     * Construct with wavelength.
     * 
     * @param   wavelength  the wavelength
     */
    public
    UserDefinedWavelengthPopupMenu(
        Wavelength  wavelength)
    {
        // No items are built here; the listener registered below fills the menu on its first
        // display.
        this.m_Wavelength = wavelength;
        // The popup listens to itself, so popupMenuWillBecomeVisible rebuilds the contents just
        // before every display.
        this.addPopupMenuListener(this);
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
        // Takes the current children, separators included, before anything is removed.
        Component[] components =
            UserDefinedWavelengthPopupMenu.this.getComponents();
       
        for (int i = components.length-1; i >= 0; i--) {
            Component   component = components[i];
            
            // Only JMenuItem children carry action listeners; separators fail this test and are
            // skipped.
            if (component instanceof JMenuItem) {
                JMenuItem   mitem = (JMenuItem)component;
                
                ActionListener[]    listeners = mitem.getActionListeners();
                
                // The loop walks a private copy, so removing listeners from the item cannot
                // disturb the array being iterated.
                listeners = listeners.clone();
                for (int j = 0; j < listeners.length; j++) {
                    mitem.removeActionListener(listeners[j]);
                }
            }
        }
        // The old items lose their actions before they are dropped, so they no longer refer to
        // actions bound to an earlier wavelength.
        UserDefinedWavelengthPopupMenu.this.removeAll();
        
        // The order is fixed: system entries, separator, user entries, separator, Custom.... Both
        // separators are added even when a list is empty, so two empty lists give two separators
        // followed by Custom....
        UserDefinedWavelengthPopupMenu.this._addSystemItems();
        UserDefinedWavelengthPopupMenu.this.addSeparator();
        UserDefinedWavelengthPopupMenu.this._addUserItems();
        UserDefinedWavelengthPopupMenu.this.addSeparator();
        
        JMenuItem   mitem = new JMenuItem("Custom...");

        mitem.addActionListener(
            new ActionListener()
            {
                public void
                actionPerformed(
                    ActionEvent     ev)
                {
                    // The wavelength is read at click time, so a setWavelength call after the menu
                    // was built still reaches this dialog, while the defined entries keep the
                    // wavelength their actions captured when built.
                    JDialog dialog =
                        new ChannelEditDialog(
                            UserDefinedWavelengthPopupMenu.this.m_Wavelength,
                            null);

                    // Places the dialog at the screen point the mouse pointer had when the popup
                    // last became visible.
                    dialog.setLocation(
                        UserDefinedWavelengthPopupMenu.this.m_Origin);
                    dialog.setTitle("Insert a Custom Channel");
                    dialog.setVisible(true);
                }
            });
        UserDefinedWavelengthPopupMenu.this.add(mitem);
    }
    
    /**
     * Set wavelength to use when creating menu items.
     * 
     * @param   wavelength  the wavelength
     */
    public void
    setWavelength(
        Wavelength      wavelength)
    {
        // The defined entries pick this up only at the next rebuild, which happens the next time
        // the popup is shown, but the Custom... item uses it at once.
        this.m_Wavelength = wavelength;
    }

    //-------------------------------------------------------------------------
    // private UI methods
    //-------------------------------------------------------------------------

    /**
     * Add the user defined channels to the popup menu.
     */
    private void
    _addUserItems()
    {
        // The list is fetched from the shared config engine on every rebuild, so configuration
        // edits appear the next time the popup opens.
        List<? extends DefinedWavelengthBase>  entries =
            BoxerConfigEngine.getSharedInstance().
                getDefinedWavelengthConfigInfo().
                getUserDefinedWavelengthList();
       
        this._addItems(entries);
    }

    /**
     * Add the system defined channels to the popup menu.
     */
    private void
    _addSystemItems()
    {
        List<? extends DefinedWavelengthBase>  entries =
            BoxerConfigEngine.getSharedInstance().
                getDefinedWavelengthConfigInfo().
                getSystemDefinedWavelengthList();
       
        this._addItems(entries);
    }

    /**
     * Add a menu item for each of the given entries.
     */
    private void
    _addItems(
        List<? extends DefinedWavelengthBase>     entries)
    {
        // The current protocol is read once per list and used for the polychroic test of every
        // entry.
        AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol();
        for (DefinedWavelengthBase entry : entries) {
            Color   exColor = null;
            Color   emColor = null;
            ICFilter exFilter = null;
            ICFilter emFilter = null;
            String emissionTip = "";
            String excitationTip = "";
            
            ICFilterSet filterSet = ICScanner.getSharedInstance().getFilterSet();
           
            // get color for excitation wavelength
            exFilter =
                filterSet.getExFilterWheel().getFilterByName(entry.getExFilterName());
            if (exFilter != null) {
                exColor =
                    FiveDImage.wavelength2RGB((int) exFilter.getWaveLength_nm());
                // The filter's own HTML wrapper is stripped so its text can be nested inside this
                // item's single HTML tooltip.
                excitationTip = exFilter.getToolTipsHtmlString().replace("<html>", "").replace("</html>", "");
            }
            entry.getExFilterName().equals("Brightfield");
            
            // get color for emission wavelength
            emFilter =
                    filterSet.getEmFilterWheel().getFilterByName(entry.getEmFilterName());
            if (emFilter != null) {
                emColor =
                    FiveDImage.wavelength2RGB((int) emFilter.getWaveLength_nm());
                emissionTip = emFilter.getToolTipsHtmlString().replace("<html>", "").replace("</html>", "");
            }
            
            // Every entry is enabled unless the application has a polychroic changer. With a
            // changer, an entry is enabled when it lists no polychroics or its list contains the
            // name of the current protocol's polychroic. Example: an entry listing "A" and "B" is
            // enabled under a protocol whose polychroic is "B" and disabled under one whose
            // polychroic is "C" or when there is no protocol.
            boolean isEnabledChannel = true;
            if (BaseApplication.getInstance().hasPolychroicChanger()) {
                isEnabledChannel =     (entry.getPolychroics() == null || 
                          entry.getPolychroics().isEmpty());
                if (currentProtocol != null && entry.getPolychroics() != null
                        && currentProtocol.getPolychroic() != null) {
                    // The |= keeps the true result from an empty polychroic list.
                    isEnabledChannel |= entry.getPolychroics().contains(
                            currentProtocol.getPolychroic().getName());
                }
            }
            JMenuItem   mitem =
                new JMenuItem(
                    entry.getName(),
                    new ChannelFilterIcon(exColor, emColor));

            // Disabled entries stay in the menu so the user still sees them.
            mitem.setEnabled(isEnabledChannel);
            // getAction is protected and not final, so a subclass can bind a different action to
            // every entry.
            mitem.addActionListener(this.getAction(entry));
            mitem.setToolTipText("<HTML>"
                    +"Excitation: "+entry.getExFilterName()+"<BR><BR>" +
                    "<small>" + excitationTip + "</small>" + 
                    "<BR><BR>" + 
                    "Emission: "+entry.getEmFilterName()+
                    "<BR><BR><small>" + emissionTip + "</small>");
            this.add(mitem);
        }
    }

    //-------------------------------------------------------------------------
    // instance methods
    //-------------------------------------------------------------------------
    
    /**
     * Get an action that adds a channel for the given wavelength base.
     */
    protected
    ActionListener getAction(
        DefinedWavelengthBase wavelengthBase)
    {
        // The action captures the wavelength held at build time.
        return new AddChannelAction(this.m_Wavelength, wavelengthBase);
    }

    //-------------------------------------------------------------------------
    // PopupMenuListener interface methods
    //-------------------------------------------------------------------------
    
    /**
     * Updates the menu items before the menu is displayed.
     * 
     * @param   ev  the popup event to populate the current menu
     */
    public void
    popupMenuWillBecomeVisible(
        PopupMenuEvent  ev)
    {
        // The pointer location is in screen coordinates and is stored before the rebuild, so the
        // Custom... dialog opens near where the popup was requested.
        this.m_Origin = MouseInfo.getPointerInfo().getLocation();
        this.updateDefinedChannels();
    }
    
    /**
     * Does nothing.
     * 
     * @param   ev  the popup event
     */
    public void 
    popupMenuWillBecomeInvisible(
        PopupMenuEvent ev) {}
    
    /**
     * Does nothing.
     * 
     * @param   ev  the popup event
     */
    public void
    popupMenuCanceled(
        PopupMenuEvent ev) {}
    
}
