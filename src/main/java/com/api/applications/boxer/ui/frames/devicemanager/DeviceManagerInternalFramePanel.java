/*
 * Builds the plate and slide manager: a toolbar on top, a device tree on the left, and a stack of
 * cards in the center. There is one card per cached plate and slide, plus an "empty" card. Showing
 * a device name brings up its card, selects the matching tree node and updates the toolbar from
 * the tree's selection. refresh reloads the shared DeviceCache, rebuilds the tree, layout and
 * cards, and then notifies local listeners.
 */
package com.api.applications.boxer.ui.frames.devicemanager;

import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.applications.boxer.config.devicemanager.Slide;
import com.api.applications.boxer.events.LclDeviceManagerEvent;
import com.api.applications.boxer.events.LclDeviceManagerListener;
import com.api.applications.boxer.events.LocalEventNotifier;
import com.api.applications.boxer.ui.components.DeviceManagerToolBar;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.devicemanager.DeviceCard;
import com.api.applications.boxer.ui.panels.devicemanager.DeviceManagerTreePanel;
import com.api.applications.boxer.ui.panels.devicemanager.DeviceNode;
import com.api.applications.boxer.ui.panels.devicemanager.EmptyCard;
import com.api.applications.boxer.ui.panels.devicemanager.PlateCard;
import com.api.applications.boxer.ui.panels.devicemanager.SlideCard;
import com.api.framework.util.Debug;
import com.api.iwl.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.io.File;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * DeviceManagerInternalFramePanel
 */
public class DeviceManagerInternalFramePanel extends JPanel implements IDeviceManagerUI
{

	/**
	 * Declare a member variable for main frame
	 */
	private BoxerAppWindow m_MainFrame = null;

	/**
	 * Layout manager for managing cards
	 */
	private CardLayout m_CardLayout = null;

	/**
	 * Card Container
	 */
	private JPanel m_Cards = null;

	
	/**
	 * Tree panel
	 */
	private DeviceManagerTreePanel m_DeviceManagerTreePanel = null;

	/**
	 * The shared cache. Its plate and slide lists decide which cards exist. Both lists are null
	 * after a failed config load, which _addCards checks for.
	 */
	private DeviceCache m_DeviceCache = null;

	/**
	 * Every showWizardCard call with a non-blank name sets this, to null when no card matches the
	 * name.
	 */
	private DeviceCard m_CurrentCard = null;

	/**
	 * The keys are the same names used with the CardLayout, so a name finds the card the layout
	 * shows under it. If a name appears twice, the map keeps the later card.
	 */
	private HashMap< String, DeviceCard> m_CardPanelMap = null;

	/**
	 * Holds a card only while it is being added, then is set back to null.
	 */
	private PlateCard m_PlateCardPanel = null;
		
	private SlideCard m_SlideCardPanel = null;
	
	private EmptyCard m_EmptyCard = null;
	
	/**
	 * Each _createUI call creates a new toolbar and stores it here.
	 */
	private DeviceManagerToolBar m_DeviceManagerToolBar;

	/**
	 * Public notifier, fired only after refresh has reloaded the cache and the tree.
	 */
	public LocalEventNotifier<LclDeviceManagerEvent, LclDeviceManagerListener> LocalDeviceManagerEvents = new LocalEventNotifier<LclDeviceManagerEvent, LclDeviceManagerListener>(LclDeviceManagerListener.class); 
	/**
	 * Constructor
	 * 
	 * @param frame the parent
	 */
	public DeviceManagerInternalFramePanel(BoxerAppWindow frame)
	{
		setLayout(new BorderLayout());
		m_MainFrame = frame;
		// The tree panel gets this panel as its owner before the cache is looked up.
		m_DeviceManagerTreePanel = new DeviceManagerTreePanel(this);
	
        // Blocks until the background cache initialization has finished.
        m_DeviceCache = DeviceCache.getInstance();
		m_CardLayout = new CardLayout();
		 
		m_Cards = new JPanel();
		// Fixed preferred size of 350 wide by 450 high for the card area, which sets the size the
		// dialog packs to.
		Dimension panelDimension = new Dimension(350, 450);
		m_Cards.setPreferredSize(panelDimension);		
		m_Cards.setLayout(m_CardLayout);

		// The layout is built before the cards are added. The same m_Cards container is reused by
		// both steps.
		_createUI(true);
		_addCards();
		
		// Every build starts with the empty card shown.
		showWizardCard( "empty" );
	}

	/**
	 * Method to create and add user interface
	 */
	private void _createUI(boolean doCreateTree)
	{
		// Clears the previous toolbar and main panel, so a rebuild from reloadTree does not stack
		// a second copy of the UI.
		removeAll();
		// Create toolbar
		m_DeviceManagerToolBar = new DeviceManagerToolBar(this);
		add(m_DeviceManagerToolBar, BorderLayout.PAGE_START);
		
        // Create main panel featuring border
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setBorder(GuiUtil.etchedBorder);
        add(mainPanel, BorderLayout.CENTER);
		
		// Content panel featuing etchet border
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.setBorder(GuiUtil.etchedBorder);
		mainPanel.add(contentPanel, BorderLayout.CENTER);

		if(doCreateTree)
		{
			contentPanel.add(m_DeviceManagerTreePanel, BorderLayout.WEST);
		}
		// The same m_Cards panel goes into a new content panel on each rebuild. Swing takes a
		// component out of its old parent when it is added to a new one.
		contentPanel.add(m_Cards, BorderLayout.CENTER);
        JLabel customPlateLabel1 = new JLabel("<HTML>Customized Plate and Slide types are shown in <B>bold</B>." );
        contentPanel.add(customPlateLabel1, BorderLayout.SOUTH);
	}

	/**
	 * Method to add cards for device
	 */
	private void _addCards()
	{
		// A new map on each call, so lookups find only the cards for devices now in the cache.
		m_CardPanelMap = new HashMap<String, DeviceCard>();

        // Add plate cards
		if ( m_DeviceCache.getPlates() != null && !m_DeviceCache.getPlates().isEmpty() )
		{
			// Only runs after the null and empty check above, because the cache lists are null
			// when loading failed.
			for ( Plate plate : m_DeviceCache.getPlates() )
			{
				String name = plate.getName();
				m_PlateCardPanel = new PlateCard(m_MainFrame, this, name);

                m_Cards.add(name, m_PlateCardPanel);
                
                //Map contains name as key and the card as value
                m_CardPanelMap.put(name, m_PlateCardPanel);
                
                m_PlateCardPanel = null;
                    
			}
		}
	
		// Add slide cards
		if (m_DeviceCache.getSlides() != null && m_DeviceCache.getSlides().size() > 0 )
		{
			// Same null guard as for plates. Slide names share one key space with plate names.
			for ( Slide slide : m_DeviceCache.getSlides() )
			{
				String name = slide.getName();
				m_SlideCardPanel = new SlideCard(m_MainFrame, this, name);

                m_Cards.add(name, m_SlideCardPanel);
                
                //Map contains name as key and the card as value
                m_CardPanelMap.put(name, m_SlideCardPanel);
                
                m_SlideCardPanel = null;
                    
			}
		}

		// Add empty cards
		m_EmptyCard = new EmptyCard(m_MainFrame, this, "empty");
        // The "empty" card is always added, even with no plates or slides. It is the key that the
        // constructor and reloadTree show.
        m_Cards.add("empty", m_EmptyCard);
         
        //Map contains name as key and the card as value
        m_CardPanelMap.put("empty", m_EmptyCard);
	}

	/**
	 * Method to show respective card as user selects respective device from the list
	 * 
	 * @param deviceName
	 */
	@Override
	public void showWizardCard(String deviceName )
	{
		// Validate device name
		if ( deviceName != null && !deviceName.trim().equals( "" ) )
		{
            // Null or blank names are ignored, and the current view stays as it is.
            m_CurrentCard = findCardByName(deviceName);
			
            //If card is found in list by its name than show it
            if ( m_CurrentCard != null )
            {
            	// The tree node is selected by the card's own name, then the layout shows the
            	// requested key. The toolbar is refreshed last because it reads the tree's current
            	// selection.
            	m_DeviceManagerTreePanel.setSelectedNodeByName( m_CurrentCard.getCurrentCardName() );
            	m_CardLayout.show(m_Cards, deviceName);
            	refreshToolbar();
            }
		}
	}

	@Override
	public DeviceCard findCardByName(String deviceName)
	{
		DeviceCard card = null;
		// Returns null for names that have no card.
		Object o = m_CardPanelMap.get( deviceName ) ;
		if (o != null )
		{
			card =  (DeviceCard)o;
		}
		return card;
	}	
	
	@Override
	public void open()
	{
		//Nothing to be done here
	}

	@Override
	public DeviceManagerToolBar getDeviceManagerToolBar()
	{
		return m_DeviceManagerToolBar;
	}

	@Override
	public DeviceManagerTreePanel getDeviceManagerTreePanel()
	{
		return m_DeviceManagerTreePanel;
	}

	@Override
	public void refresh(File pathFile, int eventName)
	{
		// Order matters: the cache is reloaded first, then the tree and cards are rebuilt from it,
		// then listeners are told. If anything throws, the error is logged and no event is sent.
		try
		{
			// call method in cache to refresh its hash map
			m_DeviceCache.refreshCache(pathFile);
			reloadTree();
           
			LocalDeviceManagerEvents.notifyListeners( new LclDeviceManagerEvent(this, eventName));
		} catch ( Exception e )
		{
			Debug.warn( this, "Failed to read the config files for plates and slides", e );
		}
	}

	@Override
	public void refreshToolbar()
	{
		// Does nothing when no node is selected.
		DefaultMutableTreeNode selectedNode = getDeviceManagerTreePanel().getM_CurrentSelectedNode();
        // Get reference to selected device
        if ( selectedNode != null )
        {        	
            // Get reference to selected device
            if ( selectedNode.isLeaf() )
            {
            	// Any leaf node is cast to DeviceNode. A selected non-leaf node sets the toolbar
            	// to "empty".
            	DeviceNode deviceNode = (DeviceNode) selectedNode;
        	
            	IDevice device = deviceNode.getDevice();
            	if ( device != null )
	            {                   
            		// The toolbar key comes from the config file name. For example,
            		// "/cfg/MyPlate.xplt" gives "MyPlate.xplt", which becomes "MyPlate". replace
            		// removes every ".xplt" in the name.
            		String deviceName =  new File(device.getFileConfiguration()).getName().replace(".xplt", "");
                	m_DeviceManagerToolBar.refresh(deviceName);
            	}
        } 
            else
            {
            		m_DeviceManagerToolBar.refresh("empty");
            }
        }
	}

	@Override
	public void reloadTree()
	{
		// Swaps the old tree for a new one built from the reloaded cache, then rebuilds the layout
		// and cards and goes back to the empty card.
		remove(m_DeviceManagerTreePanel);
		m_DeviceManagerTreePanel = new DeviceManagerTreePanel(this);
		_createUI(true);
		_addCards();
		showWizardCard( "empty" );
	}

	@Override
	public LocalEventNotifier<LclDeviceManagerEvent, LclDeviceManagerListener> getLocalEvents()
	{
		return LocalDeviceManagerEvents;
	}
}
