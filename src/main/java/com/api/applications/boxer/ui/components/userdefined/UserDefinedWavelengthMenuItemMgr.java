package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.ui.actions.ConfigureChannelAction;
import com.api.icsconnector.data.DefinedWavelengthBase;
import com.api.icsconnector.hardware.ICFilter;
import com.api.icsconnector.hardware.ICFilterSet;
import com.api.icsconnector.hardware.ICScanner;
import com.api.image.FiveDImage;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;

/**
 * Builds the menu items for the system and user defined wavelengths.
 */
public class UserDefinedWavelengthMenuItemMgr
implements
    IUserDefinedWavelengthMenuActionProvider
{
   
    //=========================================================================
    // data members
    //=========================================================================
    
    /**
     * The wavelength.
     */
    protected Wavelength        m_Wavelength;
    
    //=========================================================================
    // constructors
    //=========================================================================
    
    /**
     * Construct with wavelength.
     * 
     * @param   wavelength  the wavelength
     */
    public
    UserDefinedWavelengthMenuItemMgr(
        Wavelength      wavelength)
    {
        // This wavelength is captured by each ConfigureChannelAction that getAction creates.
        this.m_Wavelength = wavelength;
    }

    //=========================================================================
    // public methods
    //=========================================================================
    
    /**
     * Return the menu items for the system defined wavelengths.
     * 
     * @param   actionProvider  to handle actions for the wavelength base entries.
     */
    public static List<JMenuItem>
    getSystemDefinedItems(
            IUserDefinedWavelengthMenuActionProvider actionProvider)
    {
        // The static builders do not use m_Wavelength. What an item does when selected is decided
        // entirely by actionProvider.
        return UserDefinedWavelengthMenuItemMgr.getItems(
            actionProvider,
            BoxerConfigEngine.getSharedInstance().
                getDefinedWavelengthConfigInfo().getSystemDefinedWavelengthList());
    }
    
    /**
     * Return the menu items for the user defined wavelengths.
     * 
     * @param   actionProvider  to handle actions for the wavelength base entries.
     */
    public static List<JMenuItem>
    getUserDefinedItems(
            IUserDefinedWavelengthMenuActionProvider actionProvider)
    {
        return UserDefinedWavelengthMenuItemMgr.getItems(
            actionProvider, 
            BoxerConfigEngine.getSharedInstance().
                getDefinedWavelengthConfigInfo().
                getUserDefinedWavelengthList());
    }

    /**
     * Build a list of menu items from a list of wavelength base items.
     * Disable menu items that relate to polychroics that are not set in the current protocol.
     * 
     * @param   actionProvider  to handle actions for the entries.
     * @param   list            of system or user defined entries
     */
    private static List<JMenuItem>
    getItems(
            IUserDefinedWavelengthMenuActionProvider actionProvider, 
            List<? extends DefinedWavelengthBase>     list)
    {
        // The protocol is read once per build. If it is null, only entries without a polychroic
        // list are enabled.
        AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol();
        
        List<JMenuItem> wavelengthMenuItems = new ArrayList<JMenuItem>();
        
        for (DefinedWavelengthBase base : list) {
            Color   exColor = null;
            Color   emColor = null;
            ICFilter exFilter = null;
            ICFilter emFilter = null;
            String emissionTip = "";
            String excitationTip = "";
            
            // The filter set is fetched again for every entry.
            ICFilterSet filterSet = ICScanner.getSharedInstance().getFilterSet();

            // get color for excitation wavelength
            exFilter =
                    filterSet.getExFilterWheel().getFilterByName(base.getExFilterName());
            // If the filter name is not on the wheel, the color stays null and the tip stays
            // empty, so the icon gets no color for that side.
            if (exFilter != null) {
                exColor =
                    FiveDImage.wavelength2RGB((int) exFilter.getWaveLength_nm());
                // The html wrappers are stripped so the tip can be embedded inside the single HTML
                // tooltip built below.
                excitationTip = exFilter.getToolTipsHtmlString().replace("<html>", "").replace("</html>", "");
            }
            base.getExFilterName().equals("Brightfield");

            emFilter =
                    filterSet.getEmFilterWheel().getFilterByName(base.getEmFilterName());
            if (emFilter != null) {
                // get color for emission wavelength
                emColor =
                    FiveDImage.wavelength2RGB((int) emFilter.getWaveLength_nm());
                emissionTip = emFilter.getToolTipsHtmlString().replace("<html>", "").replace("</html>", "");
            }
    
            JMenuItem mitem =
                new JMenuItem(
                    base.getName(),
                    new ChannelFilterIcon(exColor, emColor));
    
            mitem.addActionListener(actionProvider.getAction(base));
            // An entry with a null or empty polychroic list is always enabled. For example, a list
            // of "A" and "B" is enabled when the protocol's polychroic is named "B" and disabled
            // when it is named "C".
            boolean isEnabledChannel =     (base.getPolychroics() == null || 
                                            base.getPolychroics().isEmpty());
            if (currentProtocol != null && currentProtocol.getPolychroic() != null && currentProtocol.getPolychroic().getName() != null) {
                // getPolychroics() is reached here only when isEnabledChannel is false, which
                // means the list is non-null, because of the short-circuit ||.
                isEnabledChannel = (isEnabledChannel || base.getPolychroics().contains(currentProtocol.getPolychroic().getName()));
            }
            // Only one HTML marker opens the tooltip, which is why the filter tips had theirs
            // removed.
            mitem.setToolTipText("<HTML>"
                    +"Excitation: "+base.getExFilterName()+"<BR><BR>" +
                    "<small>" + excitationTip + "</small>" + 
                    "<BR><BR>" + 
                    "Emission: "+base.getEmFilterName()+
                    "<BR><BR><small>" + emissionTip + "</small>");
            // A disabled item stays in the menu but is shown greyed and cannot be chosen.
            mitem.setEnabled(isEnabledChannel);
            
            wavelengthMenuItems.add(mitem);
        }
        
        return wavelengthMenuItems;
    }        
    
    /**
     * Set the wavelength for the manager.
     * 
     * @param   wavelength  the wavelength
     */
    public void
    setWavelength(
        Wavelength      wavelength)
    {
        // This only applies to actions created by later getAction calls.
        this.m_Wavelength = wavelength;
    }

    /**
     * Get an action that configures a channel for the given wavelength base.
     */
    public
    ActionListener getAction(
        DefinedWavelengthBase wavelengthBase)
    {
        ConfigureChannelAction configureChannelAction = new ConfigureChannelAction(this.m_Wavelength, 
                wavelengthBase);
        return configureChannelAction;
    }

    
    
   
}
