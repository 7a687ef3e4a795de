package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.managers.ScanManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 *
 * This class allows the user to control the bottom and lid heaters.  It implements a radio button group with 3 possible settings.
 */
public class PlateHeatingSelectionPanel extends JPanel implements ActionListener
{
	private static final String s_BOTH_HEATERS_TOOL_TIP                	 = "Turn on both the bottom heater and the lid heater (top side)";
	private static final String s_NO_HEATER_TOOL_TIP                   	 = "Turn off both the bottom heater and the lid heater (top side) ";
	private static final String s_BOTTOM_HEATER_ONLY_TOOL_TIP        	 = "Turn on only the bottom heater";
	private static final String s_DURING_ACQ                            = " at the start of acquisition";
	
	public static final String PLATE_HEATER_STATUS_PROP_STR = "PlateHeatingSelectionPanel.status_changed"; 

	private ButtonGroup m_ButtonGroup;
	
	private JRadioButton  m_BothOffButton;
	private JRadioButton  m_BottomHeaterOnlyButton;
	private JRadioButton  m_BothOnButton;
	
	private boolean m_IsListening = true;

    private JLabel 		m_IconLabel = null;
    private ImageIcon   m_HeaterOffIcon;
    private ImageIcon   m_HeaterOnIcon;

    private static int m_UseOldPlateHeatingControls = -1;

    /**
     * Constructor
     * @param stand_alone if true the heater icon is shown and the tool tips omit the acquisition note
     */
	public PlateHeatingSelectionPanel(boolean stand_alone)
	{
		super();
		
		setLayout(new BorderLayout());
		
		m_HeaterOnIcon = SimpleImageIcon.loadImageIcon("/images/heater_on.gif");
		m_HeaterOffIcon = SimpleImageIcon.loadImageIcon("/images/heater_off.gif");
		
		// The label is always created, even when it is not shown, because setState and
		// actionPerformed update its icon unconditionally.
		m_IconLabel = new JLabel(m_HeaterOnIcon);
		
		JPanel radio_panel = new JPanel();
		radio_panel.setBorder(new TitledBorder(" "));
		
    	// When not stand-alone, the tip reads, for example, "Turn on only the bottom heater at the
    	// start of acquisition".
    	String no_heater_tool_str              = (stand_alone) ? s_NO_HEATER_TOOL_TIP                : s_NO_HEATER_TOOL_TIP + s_DURING_ACQ;
    	String only_bottom_heater_tool_str     = (stand_alone) ? s_BOTTOM_HEATER_ONLY_TOOL_TIP       : s_BOTTOM_HEATER_ONLY_TOOL_TIP + s_DURING_ACQ;
    	String both_heaters_tool_str           = (stand_alone) ? s_BOTH_HEATERS_TOOL_TIP              : s_BOTH_HEATERS_TOOL_TIP + s_DURING_ACQ;
		
		radio_panel.setLayout(new BoxLayout(radio_panel, BoxLayout.Y_AXIS));

		m_ButtonGroup = new ButtonGroup();
		
    	m_BothOffButton = new JRadioButton("Both Heaters Off");
    	m_BothOffButton.setToolTipText(no_heater_tool_str);
    	
    	m_BottomHeaterOnlyButton = new JRadioButton("Bottom Heater On / Lid Heater Off");
    	m_BottomHeaterOnlyButton.setToolTipText(only_bottom_heater_tool_str);

    	m_BothOnButton = new JRadioButton("Both Heaters On");
    	m_BothOnButton.setToolTipText(both_heaters_tool_str);
    
    	// The group keeps at most one of the three buttons selected, so getState sees a single
    	// state.
    	m_ButtonGroup.add(m_BothOffButton);
    	m_ButtonGroup.add(m_BottomHeaterOnlyButton);
    	m_ButtonGroup.add(m_BothOnButton);
 
    	m_BothOffButton.addActionListener(this);
    	m_BottomHeaterOnlyButton.addActionListener(this);
    	m_BothOnButton.addActionListener(this);

    	radio_panel.add(m_BothOffButton);
    	radio_panel.add(m_BottomHeaterOnlyButton);
    	radio_panel.add(m_BothOnButton);

		this.add(radio_panel, BorderLayout.CENTER);

        m_IconLabel.setBorder(BorderFactory.createEmptyBorder(2,10,2,25));

        if (stand_alone)
        { 	        	
        	this.add(m_IconLabel, BorderLayout.WEST);
        }
	}
	
	/**
	 * Determines if plate heating is on.
	 * @return true if plate heating is on
	 */
	public boolean isPlateHeatingOn()
	{
		return (getState() != 0);
	}
	
	/**
	 * Determines if the lid heater is ON
	 * @return true if the lid heater is on
	 */
	public boolean isLidHeaterOn()
	{
		return getState() == 2;
	}
	
    /**
     * Disables or enables the buttons in this panel.
     * The "both off" button is enabled only when the old plate heating controls are in use;
     * the other buttons additionally require the panel not to be locked.
     *
     * @param is_disabled if this is true the heater-on buttons are disabled
     */
	public void setLocked(boolean is_disabled)
	{
		// Without the old controls every button is disabled, whatever is_disabled says. With them,
		// only the two heater-on buttons follow is_disabled.
		boolean locked = is_disabled || !useOldPlateHeatingControls();
		m_BothOffButton.setEnabled(useOldPlateHeatingControls());
		m_BottomHeaterOnlyButton.setEnabled(!locked);
		m_BothOnButton.setEnabled(!locked);
	}
	
	/**
	 * Returns an int indicating the state of the heaters.
	 * 
	 * @return an integer indicating which state the heaters are in.  0 is none, 1 is bottom only, 2 is both
	 */
	public int getState()
	{
		// With no button selected, as after construction, the state reads as 0, the same as both
		// heaters off.
		int ret_val = 0;
		
		if(m_BottomHeaterOnlyButton.isSelected())
		{
			ret_val = 1;
		}
		else if(m_BothOnButton.isSelected())
		{
			ret_val = 2;
		}
		
		return ret_val;
	}
	
	/**
	 * Sets the state of the heaters using an integer.
	 * 
	 * @param state the state of the heaters where 0 is none on, 1 bottom on only, and 2 is both on
	 */
	public void setState(int state)
	{
		// Listeners are not notified while the selection is set from code; only user clicks fire
		// PLATE_HEATER_STATUS_PROP_STR.
		m_IsListening = false;
		
		switch(state)
		{
			case 0:
				m_BothOffButton.setSelected(true);
				break;
			case 1:
				m_BottomHeaterOnlyButton.setSelected(true);
				break;
			case 2:
				m_BothOnButton.setSelected(true);
				break;
				
			// A state outside 0 to 2 leaves the selection unchanged, but the icon is still
			// refreshed to match it.
			default:
				break;
		}
		
		m_IconLabel.setIcon(isPlateHeatingOn() ? m_HeaterOnIcon : m_HeaterOffIcon);
		
		m_IsListening = true;
	}
	
	/**
	 * This static method returns true if plate heating is licensed and IncellEC is not installed,
	 * otherwise false. The result is computed once and cached.
	 */
    public static boolean  useOldPlateHeatingControls()
    {
    	// -1 means not yet computed. The result is static, so it is shared by all panels and later
    	// licence or config changes are not seen.
    	if (m_UseOldPlateHeatingControls < 0)
    	{
    		
    		BoxerConfigEngine bce = BoxerConfigEngine.getSharedInstance();
    		BoxerApplicationConfigInfo aci = bce.getAppConfig();
    	
	        // Check whether plate heating is licensed and IncellEC is not installed
	        if(ScanManager.getSharedInstance().isPlateHeatingLicensed() && !aci.isIncellECInstalled())
	        {
	        	m_UseOldPlateHeatingControls = 1;
	        }
	        else
	        {
	        	m_UseOldPlateHeatingControls = 0;
	        }
    	}
    	return m_UseOldPlateHeatingControls == 1;
    }

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The selected check skips events from a button that ends up unselected; the icon is
		// refreshed either way.
		if(m_IsListening && ((JRadioButton)e.getSource()).isSelected())
		{
			// The old value -1 never equals a state of 0 to 2, so firePropertyChange always
			// delivers the event, even when the same state is picked again.
			firePropertyChange(PLATE_HEATER_STATUS_PROP_STR, -1, getState());
		}
		
		m_IconLabel.setIcon(isPlateHeatingOn() ? m_HeaterOnIcon : m_HeaterOffIcon);
	}
}
