/*
 * Puts the device manager panel into a dialog owned by the application window and passes the
 * IDeviceManagerUI calls on to that panel. The open method adds one step: on the first open only,
 * it selects the card of the current protocol's device. It then shows the dialog. The dialog is a
 * single shared instance, built on first request.
 */
package com.api.applications.boxer.ui.frames.devicemanager;

import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.LclDeviceManagerEvent;
import com.api.applications.boxer.events.LclDeviceManagerListener;
import com.api.applications.boxer.events.LocalEventNotifier;
import com.api.applications.boxer.ui.components.DeviceManagerToolBar;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.devicemanager.DeviceCard;
import com.api.applications.boxer.ui.panels.devicemanager.DeviceManagerTreePanel;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JDialog;

/**
 * DeviceManagerDialog
 */
public class DeviceManagerDialog extends JDialog implements IDeviceManagerUI
{
    private static DeviceManagerDialog s_Instance = null;

    /**
     * The first call builds the dialog with that call's frame as owner. Later calls return the
     * same dialog and ignore their frame argument. Synchronized, so concurrent first calls still
     * build only one dialog.
     */
    public static synchronized DeviceManagerDialog getSharedInstance(BoxerAppWindow frame)
    {
        if (s_Instance == null)
        {
            s_Instance = new DeviceManagerDialog(frame);
        }
        
        return(s_Instance);
    }
    
    /**
     * Declare a member variable for main frame
     */
    private BoxerAppWindow m_MainFrame = null;

    /**
     * Internal frame panel
     */
    private DeviceManagerInternalFramePanel m_InternalProxy = null;
    
    //boolean use to set selected node
    private boolean m_Set = false;
    
    /**
     * Static and not final, but nothing shown assigns it again; it is read only in the
     * constructor.
     */
    private static String DEVICE_MANAGER_FRAME_TITLE = "Plate/Slide Manager";

	/**
	 * Constructor
	 * 
	 * @param frame the parent
	 */
	private DeviceManagerDialog(BoxerAppWindow frame)
	{
		super(frame);
		setTitle(DEVICE_MANAGER_FRAME_TITLE);
		setLayout( new BorderLayout() );
		m_MainFrame = frame;
        // Building the panel calls DeviceCache.getInstance, which waits until the background cache
        // load has released its lock, so this constructor can block.
        m_InternalProxy = new DeviceManagerInternalFramePanel(frame);
		add(m_InternalProxy);
		// Packing after the add sizes the dialog to the panel, including its 350 by 450 card area.
		pack();
	}

	@Override
	public void showWizardCard(String cardName)
	{
		m_InternalProxy.showWizardCard(cardName);
	}

	@Override
	public DeviceCard findCardByName(String name)
	{
		return m_InternalProxy.findCardByName(name);
	}

	@Override
	public void open()
	{
        // on first open, show the card of the current protocol's device
        if(!m_Set)
        {
            // The flag is set before the lookup, so the automatic selection is tried only once,
            // even when there is no current protocol or device.
            m_Set = true;
	        AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol();
	        if(currentProtocol!=null)
	        {
	        	IDevice currentDevice = currentProtocol.getDevice();
	        	if ( currentDevice != null )
	        	{
	        		// The device name is the card key. If no card has that name, showWizardCard
	        		// changes nothing.
	        		showWizardCard( currentDevice.getName() );
	        	}
	        }
        }
        // This runs on every open, not only the first one.
        m_InternalProxy.getDeviceManagerTreePanel().setItemVisible();
		setVisible(true);
	}

	@Override
	public DeviceManagerToolBar getDeviceManagerToolBar()
	{
		return m_InternalProxy.getDeviceManagerToolBar();
	}

	@Override
	public DeviceManagerTreePanel getDeviceManagerTreePanel()
	{
		return m_InternalProxy.getDeviceManagerTreePanel();
	}

	@Override
	public void refresh(File pathFile, int eventName)
	{
		// eventName becomes the id of the event the panel fires after it reloads.
		m_InternalProxy.refresh(pathFile, eventName);
	}

	@Override
	public void refreshToolbar()
	{
		m_InternalProxy.refreshToolbar();
	}

	@Override
	public void reloadTree()
	{
		m_InternalProxy.reloadTree();
	}

	@Override
	public synchronized LocalEventNotifier<LclDeviceManagerEvent, LclDeviceManagerListener> getLocalEvents()
	{
		// Returns the panel's notifier, so listeners added here receive the panel's refresh
		// events.
		return m_InternalProxy.getLocalEvents();
	}
}
