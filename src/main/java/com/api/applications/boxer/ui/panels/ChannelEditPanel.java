/*
 * A Swing form for editing one imaging channel (a Wavelength): filters, target type, exposure,
 * autofocus offset, image mode with its parameter sub-panel and, on confocal systems, laser power,
 * aperture and edge confocal settings. updateGuiInfoFromChannel pushes a channel into the widgets
 * with m_IsListening turned off, and _retrieveChannelInfoFromGui reads the widgets back into
 * either a caller's channel or a fresh default one. Most listeners build such a scratch channel
 * from the current widgets to validate a choice, revert it or re-derive dependent controls.
 * Confocal widgets exist only when the application is confocal, and edge confocal widgets only
 * when that mode is licensed, so those fields may be null.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.data.protocoldesign.Polychroic;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.ui.components.userdefined.ApertureSpinner;
import com.api.applications.boxer.ui.components.userdefined.EmFilterComboBoxModel;
import com.api.applications.boxer.ui.components.userdefined.ExFilterComboBoxModel;
import com.api.applications.boxer.ui.components.userdefined.ExposureSpinner;
import com.api.applications.boxer.ui.components.userdefined.ImageTypeBaseComboBox;
import com.api.applications.boxer.ui.components.userdefined.TargetTypeComboBoxModel;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.utils.ProtocolFormatters;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberEditor;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.applications.BaseApplication;
import com.api.icsconnector.data.DefinedWavelengthBase;
import com.api.icsconnector.data.LensIdMap;
import com.api.icsconnector.hardware.ICFilterWheel;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.ui.components.ComboBoxItem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Implements PropertyChangeListener only to relay the image-parameter sub-panel's "EDITZSTACK"
 * events as this panel's own property changes.
 */
public class ChannelEditPanel extends JPanel implements PropertyChangeListener
{
	//
	// VARIABLES
	//
	private JTextField 					m_LabelField;
	private JComboBox<ComboBoxItem>		m_EmComboBox;
	private JComboBox<ComboBoxItem>		m_ExComboBox;
	private JComboBox<ComboBoxItem>		m_TargetTypeComboBox;
	private ExposureSpinner				m_ExpSpinner;
	private JComboBox<ComboBoxItem>		m_ImageTypeComboBox;
	private ImgParamsEditorPanel 		m_ImgParamsPanel;
	private JCheckBox 					m_OpenAperture;
	private BoxerNumberSpinner 			m_LaserPowerSpinner;
	private ApertureSpinner 			m_ApertureSpinner;
	private JLabel				 		m_ApertureSpinnerLabel;
	private BoxerNumberSpinner 			m_AFOffsetSpinner;
    private JCheckBox					m_EdgeConfocalMode;
    private JLabel						m_EdgeConfocalRowsLabel;
    private BoxerNumberSpinner 			m_EdgeConfocalRows;

	/**
	 * Turned off while code writes values into widgets; each listener that checks it returns
	 * early, so programmatic updates do not trigger validation, reverts or edge width resets.
	 */
	private boolean						m_IsListening				= true;
	/**
	 * Set to true once a closed-aperture channel is loaded or the user toggles Open Aperture, and
	 * never set back to false here; until then _updateAperture shows 3.0 AU instead of converting
	 * stored rows.
	 */
	private boolean						m_IsInitialized 			= false;
	/**
	 * Recomputed from chan.allowsEdgeConfocalMode() on every call to _retrieveChannelInfoFromGui,
	 * after first being cleared when a default channel is built; it gates enabling the edge
	 * confocal controls.
	 */
	private boolean						m_EdgeConfocalIsAllowed		= false;
	
	//if not -1, this is a user-defined edge width that overrides the default value
	private int 						m_Edge_width_rows	= -1;	

	//
	// CONSTRUCTORS
	//
	public ChannelEditPanel()
	{
		// All widgets are built here; the confocal and edge confocal ones only when the
		// application and license allow them.
		_init();
	}
	
	//
	// OVERRIDDEN METHODS - PropertyChangeListener
	//
	public void propertyChange(PropertyChangeEvent aEvent)
	{
		// The same name and values are re-fired, so listeners of this panel see sub-panel edits;
		// it is registered only for "EDITZSTACK".
		firePropertyChange(aEvent.getPropertyName(), 
				aEvent.getOldValue(), aEvent.getNewValue());
	}
	
	//
	// ACCESSORS
	//
	/**
	 * Adjust the value of the confocal rows so it is within the reasonable range
	 * and update the value in the gui.
	 * 
	 * @param row
	 */
	private void setConfocalRowsDisplayValue(int row)
	{
		// A scratch default channel built from the current widgets supplies the filter and
		// aperture, so the channel, not this panel, derives the width actually shown for the
		// requested row count.
		Wavelength wave = _retrieveChannelInfoFromGui(null, false);
		wave.setEdgeConfocalWidth(row);
		int rows = wave.getAdjustedEdgeConfocalWidth();
				
		// Muted so the rows spinner listener does not store the adjusted value back into
		// m_Edge_width_rows and call this method again.
		m_IsListening = false;
		try
		{
			m_EdgeConfocalRows.setValue(rows);			
		}
		finally
		{
			m_IsListening = true;
		}
	}
	
	/**
	 * Copies a channel into the widgets; a null channel is ignored and leaves the form unchanged.
	 */
	public void updateGuiInfoFromChannel(Wavelength aChan)
	{
		if(aChan == null)
			return;
		
		m_IsListening = false;
		
		try
		{
			
			// A closed aperture means the stored aperture rows are meaningful, so later aperture
			// updates convert them instead of showing the 3.0 AU default.
			if(aChan.getOpenAperture() == false)
				m_IsInitialized = true;
			
			// retrieve the excitation filter name before the gui is updated
			String xFilterName = aChan.getExFilterName();	
			
			// update label
			m_LabelField.setText(aChan.getLabel_Em());
			
			// update em filter
			m_EmComboBox.getModel().setSelectedItem(new ComboBoxItem(aChan.getEmFilterName()));
			
			// update ex filter
			m_ExComboBox.getModel().setSelectedItem(new ComboBoxItem(xFilterName));
			
			// update target type
			m_TargetTypeComboBox.getModel().setSelectedItem(aChan.getTargetType());
			
			// update exposure
			m_ExpSpinner.setValue(aChan.getExposure_sec());
	
			// show panel
			String imageMode = aChan.getImageModeName();
	
			//Set the image mode
			m_ImageTypeComboBox.getModel().setSelectedItem(imageMode);
			
			// update image params panel gui
			m_ImgParamsPanel.show(imageMode);
			// The sub-panel is switched to the channel's mode first so that the matching parameter
			// editor receives the channel's values.
			m_ImgParamsPanel.updateGuiInfoFromChannel(aChan);
			
			// update AF Offset
			m_AFOffsetSpinner.setValue(Double.valueOf(aChan.getFocusOffset_um()));
			
			// Laser power, aperture and edge confocal widgets exist only on confocal systems, so
			// they are touched only here.
			if(BaseApplication.getInstance().isConfocal())
			{
				// update laser power
				m_LaserPowerSpinner.setValue(new Double(aChan.getLaser_power_pct()));
				
				// update open aperture
				m_OpenAperture.setSelected(aChan.getOpenAperture());
				
				// update aperture
				_adjustForBrightfield();
				// _adjustForBrightfield reads the filters and Open Aperture state just written, so
				// it must follow them; it enables or disables controls and raises exposure to the
				// filter's minimum before the aperture spinner is set from the channel's rows.
				_updateAperture(aChan, aChan.getAperture_rows());
	
                //update edge confocal rows
                m_Edge_width_rows = aChan.getEdgeConfocalWidth();
                // m_Edge_width_rows is assigned just before because this call displays that stored
                // width.
                _updateEdgeConfocalRows(aChan);
			}
		}
		finally
		{
			m_IsListening = true;
		}
	}

    /**
     * Update the edge confocal check box and rows spinner from the channel.
     * 
     * @param aChannel
     */
    private void _updateEdgeConfocalRows(Wavelength aChannel)
    {
        // Null when edge confocal is not licensed.
        if(m_EdgeConfocalMode != null)
        {
            m_EdgeConfocalMode.setSelected(aChannel.getEdgeConfocalMode());
            setConfocalRowsDisplayValue(m_Edge_width_rows);
            // The rows spinner and its label are editable only when the aperture is closed and
            // edge mode is on.
            boolean enabled = ((!aChannel.getOpenAperture()) && m_EdgeConfocalMode.isSelected());
            m_EdgeConfocalRows.setEnabled(enabled);
            m_EdgeConfocalRowsLabel.setEnabled(enabled);            
        }
    }
    
	/**
	 * Returns the user width, or the channel's aperture rows while the width is -1; for example -1
	 * with 12 aperture rows gives 12.
	 */
	private int _getEdgeConfocalRows(Wavelength aChannel)
    {
        int rows = m_Edge_width_rows;
        if(rows < 0)
            rows = aChannel.getAperture_rows();
        return rows;
    }
	   
	/**
	 * Enables or disables controls for the selected excitation filter and enforces its minimum
	 * exposure; an exact "Brightfield" name disables laser power, Open Aperture, edge confocal and
	 * the aperture spinner.
	 */
	private void _adjustForBrightfield()
	{
	    Wavelength wave = _retrieveChannelInfoFromGui(null, false);
	    String xName = wave.getExFilterName();
	    boolean brightfield = ((xName != null) && xName.equals("Brightfield"));
		m_LaserPowerSpinner.setEnabled(! brightfield);
		m_OpenAperture.setEnabled(! brightfield);
		
		if(m_EdgeConfocalMode != null)
		{
	        m_EdgeConfocalMode.setEnabled((m_EdgeConfocalIsAllowed && (! brightfield)));
		}
		
		// The aperture spinner needs a lens found in the lens map, a non-brightfield filter and a
		// closed aperture.
		boolean apertureEnable = _lensIsValid() && (! brightfield) && (! m_OpenAperture.isSelected());
		
		m_ApertureSpinner.setEnabled(apertureEnable);
		m_ApertureSpinnerLabel.setEnabled(apertureEnable);
		
		// The minimum exposure is configured per excitation filter name.
		final double min_value = BoxerConfigEngine.getSharedInstance().getAppConfig().getMinExposureTime_secs(xName);
		// Min exposure for BlueFin systems may be lower than the configured value.
		double min_exp=min_value;
		if(BaseApplication.isBlueFin())
		{
			// Any minimum between .035(35ms)- config value is allowed 
			min_exp=Math.min(0.035, min_value);
		}
		final double cur_exposure = ((Double)m_ExpSpinner.getValue()).doubleValue();
		// The current value is raised before the minimum is lowered or raised, so the spinner
		// never holds a value below its limit; 0.010 s with a 0.035 s minimum becomes 0.035 s.
		double new_exposure = Math.max(min_exp, cur_exposure);
		m_ExpSpinner.setValue(Double.valueOf(new_exposure));
		m_ExpSpinner.setMinimum(min_exp);	
	}
	
	/**
	 * Fills the given channel from the widgets, including the user edge width; a null argument
	 * yields a new default channel with no edge width written.
	 */
	public Wavelength retrieveChannelInfoFromGui(Wavelength aChannel)
	{
		return _retrieveChannelInfoFromGui(aChannel, true);
	}
	
	//
	// METHODS
	//	
	private Wavelength _retrieveChannelInfoFromGui(Wavelength aChannel, boolean updateEdgeConfocalRadius)
	{
		Wavelength chan;
		if(aChannel != null)
		{
			chan = aChannel;
		}
		else
		{
			// A default channel starts with an open aperture and edge mode off, and the allowance
			// flag is cleared until it is recomputed below.
			chan = Wavelength.getDefaultWavelength();
			chan.setOpenAperture(true);
            chan.setEdgeConfocalMode(false);
			m_EdgeConfocalIsAllowed = false;
		}

		chan.getIndex();
		// The defined-wavelength name is captured before the widgets overwrite the channel, and it
		// is used both for the override check and for the polychroic lookup.
		String chan_label = chan.getName();
		String ex_filter = m_ExComboBox.getModel().getSelectedItem().toString();
		String em_filter = m_EmComboBox.getModel().getSelectedItem().toString();
		
		boolean user_override = false;
		if(chan_label != null)
		{
			DefinedWavelengthBase dwl = BoxerConfigEngine.getSharedInstance().getDefinedWavelengthConfigInfo().getDefinedWavelengthByName(chan_label);
			if(dwl != null)
			{
				// If the channel came from a defined wavelength whose excitation and emission
				// filters differ from the selected ones, it is treated as an override.
				boolean filtersMatch = (ex_filter.equals(dwl.getExFilterName()) &&
										em_filter.equals(dwl.getEmFilterName()));
				
				user_override = ! filtersMatch;
			}
		}
		
		// Name
		chan.setLabel(m_LabelField.getText());
		
		// User Defined
		if(user_override)
		{
			// An overridden channel is detached from its defined wavelength by clearing its name.
			chan.setUser_defined(false);
			chan.setName(null);			
			
			// append asterisk to the former name if no label exists
			if(((chan.getLabel(false) == null) || chan.getLabel(false).isEmpty()) &&
					(chan_label != null))
			{
				// For example, a former name "X" with an empty label becomes label "X*".
				String label = chan_label + "*";
				chan.setLabel(label);
			}
		}
		
		// EX filter
		chan.setExFilterName(ex_filter);
		// The filter wheel supplies each wavelength; the boolean selects the excitation (true) or
		// emission (false) wheel.
		chan.setExFilterWavelength_nm(ICFilterWheel.getFilterWavelength_nm(ex_filter, true));
		
		// EM filter
		chan.setEmFilterName(em_filter);
		chan.setEmFilterWavelength_nm(ICFilterWheel.getFilterWavelength_nm(em_filter, false));				
		
		// target type
		chan.setTargetType(m_TargetTypeComboBox.getSelectedItem().toString());
		
		// set exposure time
		chan.setExposure_sec(((Double)m_ExpSpinner.getValue()).doubleValue());
		
		// update imaging mode
		chan.setImageModeName(m_ImageTypeComboBox.getModel().getSelectedItem().toString());		
		
		// update image params
		m_ImgParamsPanel.validateAndCorrect(chan);
		// The sub-panel first corrects the channel, then copies its own values into it.
		m_ImgParamsPanel.retrieveChannelInfoFromGui(chan);
		
		// new channel index is reset to 0
		chan.setIndex(0);
		
		// update AF offset
		chan.setFocusOffset_um(((Double)m_AFOffsetSpinner.getValue()).doubleValue());
		
		// update aperture and open aperture
		if((m_OpenAperture != null) && (m_ApertureSpinner != null))
		{
			// set open aperture
			chan.setOpenAperture(m_OpenAperture.isSelected());
            // An open aperture rules out edge confocal mode.
            if(chan.getOpenAperture())
                chan.setEdgeConfocalMode(false);
			
			// set the aperture rows from the aperture spinner value
			chan.setAperture_rows(ApertureSpinner.apertureToRows(
										false, ex_filter, 
										(Double)m_ApertureSpinner.getValue()));
		}
		else
		{
		    //For those instruments that do not have the aperture spinner.
			chan.setOpenAperture(true);
			chan.setEdgeConfocalMode(false);
			chan.setAperture_rows(BoxerConfigEngine.getSharedInstance().getAppConfig().getOpenApertureNumRows());
		}

		// The allowance is taken from the assembled channel, so it reflects the filters and
		// aperture just set.
		m_EdgeConfocalIsAllowed = chan.allowsEdgeConfocalMode();
		if(m_EdgeConfocalMode != null)
		{
	        // The checkbox has the last word: edge mode on forces the aperture closed even if Open
	        // Aperture was copied as selected above.
	        chan.setEdgeConfocalMode(m_EdgeConfocalMode.isSelected());
	        if(chan.getEdgeConfocalMode())
	            chan.setOpenAperture(false);	 
	        // Only a caller's channel receives the user edge width, and only when asked; scratch
	        // channels used for validation keep their own width.
	        if(aChannel != null && updateEdgeConfocalRadius)
	        {
	            chan.setEdgeConfocalWidth(m_Edge_width_rows);
	        }
		}
		// update laser power
		if(m_LaserPowerSpinner != null)
		{
			// The spinner holds a Double that is truncated to whole percent; 49.9 becomes 49.
			chan.setLaser_power_pct(((Double)m_LaserPowerSpinner.getValue()).intValue());
		}
		else
		{
			// Without a laser power control, 50 percent is stored.
			chan.setLaser_power_pct(50);
		}
		
		// The lookup uses the captured former name, so an overridden channel still gets its
		// defined wavelength's polychroic.
		DefinedWavelengthBase dwl = BoxerConfigEngine.getSharedInstance().getDefinedWavelengthConfigInfo().getDefinedWavelengthByName(chan_label);
		if(dwl != null)
		{
			if(dwl.getSelectedPolychroic() == null)
			{
				chan.setWave_polychroic(null);
			}
			else
			{
				// A new Polychroic owned by the channel's protocol member wraps the defined
				// wavelength's selected polychroic.
				chan.setWave_polychroic(new Polychroic(chan.getProtocolMemberOwner(),dwl.getSelectedPolychroic(),null));
			}
		}
		else
		{
			chan.setWave_polychroic(null);
		}
		
		return chan;
	}	

	/**
	 * Lays out rows of label and control in a GridBagLayout, moving gridy down one row per
	 * setting.
	 */
	private void _init()
	{
		setLayout(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.BOTH;
		
		JLabel label;
		
		// set up label box
		label = new JLabel("Name:");
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setToolTipText("Channel name");
		gbc.gridx = 0;
		add(label, gbc);
		
		m_LabelField = new JTextField();
		gbc.gridx = 1;
		add(m_LabelField, gbc);

		// set up ex filter combo box
		label = new JLabel("Excitation:");
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setToolTipText("The excitation/illumination channel.");
		gbc.gridx = 0;
		++gbc.gridy;
		add(label, gbc);
		
		m_ExComboBox = new JComboBox<ComboBoxItem>(new ExFilterComboBoxModel());
		gbc.gridx = 1;
		add(m_ExComboBox, gbc);

		// set up em filter combo box
		label = new JLabel("Emission:");
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setToolTipText("The emission channel.");
		gbc.gridx = 0;
		++gbc.gridy;
		add(label, gbc);
		
		m_EmComboBox = new JComboBox<ComboBoxItem>(new EmFilterComboBoxModel());
		gbc.gridx = 1;
		add(m_EmComboBox, gbc);
	
		// set up target type combo box
		label = new JLabel("Target Type:");
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setToolTipText("The expected target of the fluorescent probe.");
		gbc.gridx = 0;
		++gbc.gridy;
		add(label, gbc);
		
		m_TargetTypeComboBox = new JComboBox<ComboBoxItem>(new TargetTypeComboBoxModel());
		gbc.gridx = 1;
		add(m_TargetTypeComboBox, gbc);
		
		// exposure label & spinner
		label = new JLabel("Exposure:");
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setToolTipText(BaseApplication.getInstance().getExpTimeToolTip());
		gbc.gridx = 0;
		++gbc.gridy;
		add(label, gbc);
		

		m_ExpSpinner = new ExposureSpinner(true,BaseApplication.isBlueFin());
		gbc.gridx = 1;
		add(m_ExpSpinner, gbc);
		// Set the z stacks if we are in 2.5d when exposure is changed 
		m_ExpSpinner.addChangeListener(new ChangeListener()
  	    {
              // In 2.5D mode each exposure change is run through the channel's exposure validation
              // and the result is written back to the spinner.
              public void stateChanged(ChangeEvent e)
              {
            	  if(m_IsListening == false) return;
            	  String curImageType = (m_ImageTypeComboBox.getSelectedItem().toString());
                  if(curImageType!=null && ImageModeConfig.isMatchingAndValid(curImageType, ImageModeConfig.IMAGE_TYPE_2_AND_HALF_D))
                  {
                	  Wavelength chan = _retrieveChannelInfoFromGui(null, false);  
            		  chan.validateExposure();
            		  m_ExpSpinner.setValue(chan.getExposure_sec());
                  }
              }
  	     });
		
		// AF Offset label and spinner
		label = new JLabel("AF Offset:");
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setToolTipText("Z offset in um between the AF result and the desired focal plane.");
		gbc.gridx = 0;
		++gbc.gridy;
		add(label, gbc);
		
		// The offset range and step come from the application config.
		m_AFOffsetSpinner = createEditor(EditorType.OFFSET);
		gbc.gridx = 1;
		add(m_AFOffsetSpinner, gbc);
		
		// set up image type combo box
		label = new JLabel("Image Mode:");
		label.setToolTipText("Imaging mode for this channel. \"2-D\" is the most common selection.");
		label.setHorizontalAlignment(SwingConstants.LEFT);
		gbc.gridx = 0;
		++gbc.gridy;
		add(label, gbc);
		
		m_ImageTypeComboBox = new ImageModeComboBox();
		gbc.gridx = 1;
		add(m_ImageTypeComboBox, gbc);
		
		// set up image params panel
		boolean compact = true;
		m_ImgParamsPanel = new ImgParamsEditorPanel(compact);
		// Using the maximum size as the preferred size keeps the layout from resizing when the
		// shown mode changes.
		m_ImgParamsPanel.setPreferredSize(m_ImgParamsPanel.getMaxSize());
		m_ImgParamsPanel.addPropertyChangeListener("EDITZSTACK", this);
		gbc.gridx = 0;
		++gbc.gridy;
		gbc.gridwidth = 2;
		// The sub-panel spans both columns and takes the extra vertical space.
		gbc.weighty = 10;
		add(m_ImgParamsPanel, gbc);				
	
		// revert the ex filter if the new selection makes the imaging mode invalid
		m_ExComboBox.addItemListener(
				new ItemListener()
				{
					// Holds the item deselected just before the next selection event, which is the
					// value restored on revert.
					private Object m_OldItem = null;
					
					public void itemStateChanged(ItemEvent e)
					{
						if(m_IsListening == false)
							return;
						
						if(e.getStateChange() == ItemEvent.DESELECTED)
						{
							m_OldItem = e.getItem();	
						}
						else
						{
							//User may have selected an invalid imaging mode
					    	Wavelength chan = _retrieveChannelInfoFromGui(null, false);  
					    	// Reverting fires this listener again, so the restored filter is
					    	// validated the same way.
					    	if(Wavelength.isImagingModeValid(chan.getImageModeName(), chan) == false)
					    	{
					    		// revert to previous value
					    		m_ExComboBox.setSelectedItem(m_OldItem);
					    		return;
					    	}			
						}
					}
				});
		
		// ------------------------
		// CONFOCAL PARAMS
		// ------------------------
		if(BaseApplication.getInstance().isConfocal())
		{
		    // listen to changes in ex filter to adjust aperture spinner
            m_ExComboBox.addItemListener(
                    new ItemListener()
                    {
                        private int m_OldRows;
                        
                        public void itemStateChanged(ItemEvent e)
                        {
                            if(m_IsListening == false)
                                return;
                            
                            if(e.getStateChange() == ItemEvent.DESELECTED)
                            {
                                // On deselection the current Airy-unit value is converted to rows
                                // with the old filter, so the same physical rows can be kept.
                                m_OldRows = ApertureSpinner.apertureToRows(
                                        false, e.getItem().toString(), 
                                        (Double)m_ApertureSpinner.getValue());
                            }
                            if(e.getStateChange() == ItemEvent.SELECTED)
                            {
                                // On selection a throwaway channel with the new filter and the
                                // kept rows drives the aperture spinner, so its Airy-unit display
                                // is recomputed for the new wavelength.
                                Wavelength fakeChan = new Wavelength(null);
                                String filter = e.getItem().toString();
                                fakeChan.setExFilterName(filter);
                                fakeChan.setExFilterWavelength_nm(ICFilterWheel.getFilterWavelength_nm(filter, true));
                                
                                fakeChan.setAperture_rows(m_OldRows);
                                _updateAperture(fakeChan, fakeChan.getAperture_rows());
                                
                                // The new filter may be brightfield or have a different minimum
                                // exposure, so controls and exposure are adjusted again.
                                _adjustForBrightfield();
                            }							
                        }
                    });

			// open aperture
			
			// label
			m_OpenAperture = new JCheckBox("Open Aperture");
			m_OpenAperture.setToolTipText("Simulate a wide-field image by opening the confocal aperture. " +
					"Open aperture corresponds to "+
					BoxerConfigEngine.getSharedInstance().getAppConfig().getOpenApertureNumRows() +
					" rows on the image sensor.");
			// New channels start with an open aperture.
			m_OpenAperture.setSelected(true);
			
			// listener
			m_OpenAperture.addItemListener(
					new ItemListener()
					{
						public void itemStateChanged(ItemEvent e)
						{
							if(m_IsListening == false)
								return;
							
							// A user toggle means the aperture rows are now meaningful for
							// _updateAperture.
							m_IsInitialized = true;
							
							if(_lensIsValid())
							{
							    // The channel rebuilt from the widgets carries the new open or
							    // closed state and the spinner's rows.
							    Wavelength chan = _retrieveChannelInfoFromGui(null, false);
	                            _updateAperture(chan, chan.getAperture_rows());
	                            _adjustForBrightfield();
							}
							else
							{
								m_ApertureSpinner.setEnabled(false);
								m_ApertureSpinnerLabel.setEnabled(false);				
								
								// The status message is shown only when the box is cleared, that
								// is when the user expects the aperture spinner to become usable.
								if(e.getStateChange() != ItemEvent.SELECTED)
								{
									int lensId = BoxerAppWindow.getProtocolEditorWizardUI().getObjectiveCardPanel().getSelectedLensId();
									String msg = "Aperture spinner is disabled because lens ID " + 
												lensId + " cannot be found in lens map";
									BoxerAppWindow app = BoxerAppWindow.getSharedInstance();
									app.displayStatus(msg);
								}
							}
							
							//Disable edge confocal
							if(m_OpenAperture.isSelected() && m_EdgeConfocalMode != null)
							{	
							    // Opening the aperture clears edge mode, and that checkbox's
							    // listener then disables the rows controls.
							    m_EdgeConfocalMode.setSelected(false);
							}	
							if (!m_OpenAperture.isSelected() && m_EdgeConfocalMode != null)
							{
							    // Closing the aperture re-evaluates whether the edge rows controls
							    // may be enabled.
							    Wavelength chan = _retrieveChannelInfoFromGui(null, false);
							    _updateEdgeConfocalRows(chan);
							}
						}
					});
			
			// layout
			gbc.gridx = 0;
			++gbc.gridy;
			gbc.gridwidth = 2;
			add(m_OpenAperture, gbc);

			
			// laser power label and spinner
			gbc.gridx = 0;
			++gbc.gridy;
			gbc.gridwidth = 1;
			
			label = new JLabel("Laser Power:");
			label.setToolTipText("Illumination laser power on a scale of 1-100%.");
			add(label, gbc);
			
			// Laser power starts at 100 percent within 1 to 100, stepping by 2.
			double laser_power = 100.0;
			double min_laser_power = 1.0;
			double max_laser_power = 100.0;
			double laser_power_step = 2.0;
			NumberFormatter nf = ProtocolFormatters.LaserPowerFormatter;
			
			m_LaserPowerSpinner = new BoxerNumberSpinner (
					new BoxerSpinnerNumberModel(
						laser_power, min_laser_power, max_laser_power, laser_power_step));
			
			m_LaserPowerSpinner.enforceLimits(true);
			((BoxerSpinnerNumberEditor)m_LaserPowerSpinner.getEditor()).getTextField().setEditable(true);
			m_LaserPowerSpinner.setNumberFormatter(new DefaultFormatterFactory(nf, nf, nf));
			m_LaserPowerSpinner.setSmallIncrement(laser_power_step);
				
			gbc.gridx = 1;
			add(m_LaserPowerSpinner, gbc);
						
			// aperture label and spinner
			gbc.gridx = 0;
			++gbc.gridy;
			m_ApertureSpinnerLabel = new JLabel("Aperture (AU):");
			m_ApertureSpinnerLabel.setToolTipText("Confocal aperture size as a multiple of " +
					"the optical resolution (AU=Airy Disk Unit).");
			m_ApertureSpinnerLabel.setEnabled(false);
			add(m_ApertureSpinnerLabel, gbc);
			
			m_ApertureSpinner = new ApertureSpinner();
			// The aperture starts at 3.0 AU within 0 to 5 AU, stepping by 0.1.
			m_ApertureSpinner.setModel(new BoxerSpinnerNumberModel(3.0, 0.0, 5.0, 0.1));	
			NumberFormatter fmt = new NumberFormatter(new DecimalFormat("#0.00"));
            fmt.setValueClass(Double.class);
			m_ApertureSpinner.setNumberFormatter(new DefaultFormatterFactory(fmt, fmt, fmt));

			gbc.gridx = 1;
			m_ApertureSpinner.setEnabled(false);
			add(m_ApertureSpinner, gbc);
			
			m_ApertureSpinner.addChangeListener(
					new ChangeListener()
					{
						public void stateChanged(ChangeEvent arg0)
						{
							// Any aperture change discards a user edge width and posts a status
							// message telling the user.
							if(m_Edge_width_rows != -1 )
							{
								m_Edge_width_rows = -1;
								String title = "Using Default Edge Width";
								String msg = "The edge width has been reset to the default due to a change in the aperture setting.";
	                            EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, title, msg);
							}
							// The rows spinner then shows the width derived for the new aperture.
							if(m_EdgeConfocalRows != null)
								setConfocalRowsDisplayValue(m_Edge_width_rows);
						
						}
					});
			
			Wavelength chan = new Wavelength(null);
			String ex_filter = m_ExComboBox.getModel().getSelectedItem().toString();
			chan.setExFilterName(ex_filter);
			chan.setExFilterWavelength_nm(ICFilterWheel.getFilterWavelength_nm(ex_filter, true));
			// The initial aperture spinner is set up for the current excitation filter with 3.0 AU
			// converted to rows, muted so no listener runs during construction.
			chan.setAperture_rows(ApertureSpinner.apertureToRows(false, ex_filter, Double.valueOf(3.0)));
			m_IsListening = false;
			try
			{
				_updateAperture(chan, chan.getAperture_rows());				
			}
			finally
			{
				m_IsListening = true;
			}
			// Edge confocal widgets are created only when licensed, leaving the fields null
			// otherwise, which is why other methods check m_EdgeConfocalMode for null.
			if(ScanManager.getSharedInstance().isEdgeConfocalLicensed())
			{
				m_EdgeConfocalMode = new JCheckBox("Edge Confocal");
				m_EdgeConfocalMode.setToolTipText("Use a background removal technique to improve the confocal image.");
				m_EdgeConfocalMode.setSelected(false);
				m_EdgeConfocalMode.setEnabled(false);
				m_EdgeConfocalMode.addItemListener(
						new ItemListener()
						{
							public void itemStateChanged(ItemEvent arg0)
							{	
								if(m_OpenAperture != null)
								{
									if(m_EdgeConfocalMode.isSelected())
									{
										// user selects the edge confocal mode
										int edgeRows = (Integer) m_EdgeConfocalRows.getValue();
										
										setConfocalRowsDisplayValue(edgeRows);
	
										m_OpenAperture.setSelected(false);
										m_EdgeConfocalRows.setEnabled(true);
										m_EdgeConfocalRowsLabel.setEnabled(true);					
									}
									else
									{
										// user turn off the edge confocal mode
										m_EdgeConfocalRows.setEnabled(false);
										m_EdgeConfocalRowsLabel.setEnabled(false);
									}
								}
							}
						});
				gbc.gridx = 0;
				// Advances two rows, past the aperture row and one more.
				gbc.gridy += 2;
				gbc.gridwidth = 2;
				add(m_EdgeConfocalMode, gbc);

				m_EdgeConfocalRowsLabel = new JLabel("Edge Width:");
				m_EdgeConfocalRowsLabel.setToolTipText("<HTML>The distance in rows between the laser line and the center of the readout aperture during<BR>background image collection.  Enter -1 to reset the value to the default.");
				gbc.gridx = 0;
				gbc.gridy++;
				gbc.gridwidth = 1;
				add(m_EdgeConfocalRowsLabel, gbc);

				int max_edge_rows = 20;
				
				int edge_rows = 10;
				int edge_rows_step = 1;
				// The edge width spinner starts at 10 and ranges from 0 to 20 in steps of 1.
				m_EdgeConfocalRows = new BoxerNumberSpinner (new BoxerSpinnerNumberModel(edge_rows, 0, max_edge_rows, edge_rows_step));
				gbc.gridx = 1;
				gbc.gridwidth = 2;
				add(m_EdgeConfocalRows, gbc);
				m_EdgeConfocalRows.addChangeListener(new ChangeListener()
				{
					public void stateChanged(ChangeEvent aEvent)
					{
						if(m_IsListening == false)
							return;
						// A user edit is stored as the override width, and the display is replaced
						// by the channel-adjusted value without re-firing this listener.
						m_Edge_width_rows = (Integer) m_EdgeConfocalRows.getValue();
						setConfocalRowsDisplayValue(m_Edge_width_rows);
					}
				});
			}
		}
	}

	/**
	 * Selects the default value, range, step and formatter used by createEditor.
	 */
	public enum EditorType
	{ZSLICE, ZSTEP, ZSECTION, OFFSET, FRAME_AVG, DOF_FACTOR};
	
	/**
	 * Builds an editable numeric spinner that enforces its limits, with per-type settings partly
	 * read from the application config.
	 */
	public static BoxerNumberSpinner createEditor(EditorType aType)
	{
		BoxerNumberSpinner spinner;
		double value = 0.0;
		double min = 0.0;
		double max = 1.0;
		double step = 0.1;
		NumberFormatter nf = null;
		
		
		BoxerApplicationConfigInfo boxerConfig = BoxerConfigEngine.getSharedInstance().getAppConfig();
		
		switch(aType)
		{
			case ZSLICE:
				value = 3.0;
				min = boxerConfig.getMinZScan();
				max = boxerConfig.getMaxZScan();
				step = 2.0;
				nf = ProtocolFormatters.ZSliceFormatter;
				break;
				
			case ZSTEP:
				value = 0.5;
				min = boxerConfig.getMinZStep_um();
				max = boxerConfig.getMaxZStep_um();
				step = boxerConfig.getZOffsetIncreaseStep();
				nf = ProtocolFormatters.ZStepFormatter;
				break;
			case ZSECTION:
				value = 1.0;
				min = 0;
				// The section range is the largest step times the largest slice count.
				max = boxerConfig.getMaxZStep_um() * boxerConfig.getMaxZScan();
				step = boxerConfig.getZOffsetIncreaseStep();
				nf = ProtocolFormatters.ZSectionFormatter;
				break;
			case OFFSET:
				value = 0.0;
				min = boxerConfig.getMinZOffset();
				max = boxerConfig.getMaxZOffset();
				step = boxerConfig.getZOffsetIncreaseStep();
				nf = ProtocolFormatters.ZOffsetFormatter;
				break;
			case FRAME_AVG:
				value = 1.0;
				min = 1.0;
				max = 128.0;
				step = 1.0;
				nf = ProtocolFormatters.ZSliceFormatter;
				break;
			case DOF_FACTOR:
				value = 4.0;
				min = 0.1;
				max = 40.0;
				step = 1.0;
				nf = ProtocolFormatters.ZStepFormatter;
				break;
			default:				
		}
		
		spinner = new BoxerNumberSpinner (new BoxerSpinnerNumberModel(value, min, max, step));
		spinner.enforceLimits(true);
		((BoxerSpinnerNumberEditor)spinner.getEditor()).getTextField().setEditable(true);
		spinner.setNumberFormatter(new DefaultFormatterFactory(nf, nf, nf));

		return spinner;
	}
	
	/**
	 * Sets the aperture spinner's optics from the selected lens and the channel's excitation
	 * filter, then its value; with no lens selected or a lens missing from the lens map, the
	 * spinner is left unchanged.
	 */
	private void _updateAperture(Wavelength aChannel, int aperture_rows)
	{
		// get lens id
		int lensId = BoxerAppWindow.getProtocolEditorWizardUI().getObjectiveCardPanel().getSelectedLensId();
		
		// update aperture spinner
		if(lensId > 0)
		{
			LensIdMap lim = ScanManager.getSharedInstance().getLensIdMapList().get(lensId);
			
			if(lim != null)
			{
				// get lens
				ICScanner ic = ICScanner.getSharedInstance();
				ICLen lens = ic.getICLenList().getLensById(lensId);
				
				// update aperture spinner
				int wavelength_nm = ICFilterWheel.getFilterWavelength_nm(aChannel.getExFilterName(), true);
				m_ApertureSpinner.setWavelength(wavelength_nm);
				m_ApertureSpinner.setNA(lens.getNA());
				// The sample pixel size is the camera pixel size divided by magnification; 6.5 um
				// at 20x gives 0.325 um.
				m_ApertureSpinner.setPixelSize(ic.getCamera().getCCDPixelSizeX_um() / lens.getMagnification());
				m_ApertureSpinner.setMinRows(lim.getLineConfocalRowsMin());
				m_ApertureSpinner.setMaxRows(lim.getLineConfocalRowsMax());
				m_ApertureSpinner.setOpenAperture(aChannel.getOpenAperture());

				// Once initialized the stored rows are shown converted to Airy units; before that
				// the spinner shows 3.0 AU directly.
				if(m_IsInitialized == true)
				{
					// open aperture is not set
					// so adjust QNUM accordingly
					m_ApertureSpinner.setRowsValue(aperture_rows);
				}
				else
				{
				    m_ApertureSpinner.setDirectValue(3.0);
				}
			}
		}
		if(m_EdgeConfocalMode != null)
		{
	        // The edge rows controls need a closed aperture, edge mode selected and a channel that
	        // allows it.
	        boolean ecEnable = (!m_OpenAperture.isSelected()) && m_EdgeConfocalMode.isSelected() && m_EdgeConfocalIsAllowed;
	        m_EdgeConfocalRows.setEnabled(ecEnable);
	        m_EdgeConfocalRowsLabel.setEnabled(ecEnable);
		}
	}

	/**
	 * An image mode combo box that validates each new mode against the current channel and
	 * restores the previous mode when it is invalid.
	 */
	private class ImageModeComboBox extends ImageTypeBaseComboBox implements ItemListener
	{		
		/**
		 * Holds the last deselected item, which is restored when a new mode is rejected.
		 */
		Object m_PreviousItem = 0;
		
		public ImageModeComboBox()
		{
			super();
			addItemListener(this);
		}
		
		public void itemStateChanged(ItemEvent e)
		{		
			if(m_IsListening == false)
				return;
			
			
			if(e.getStateChange() == ItemEvent.DESELECTED)
			{
				m_PreviousItem = e.getItem();	
			}
			if(e.getStateChange() == ItemEvent.SELECTED)
			{
		    	Wavelength chan = _retrieveChannelInfoFromGui(null, false);  
		    	//User may have selected an invalid imaging mode
		    	if(Wavelength.isImagingModeValid(chan.getImageModeName(), chan) == false)
		    	{
		    		// revert to previous value
		    		
		    		try
		    		{
		    			getModel().setSelectedItem(m_PreviousItem);
		    		}
		    		catch(Exception aEx)
		    		{
		    			
		    		}
		    		return;
		    	}
		    	
		    	String newImgMode = e.getItem().toString();
		    	
		    	//Reset the exposure time to the minimum if needed
		    	if(ImageModeConfig.isMatchingAndValid(newImgMode, ImageModeConfig.IMAGE_TYPE_2_AND_HALF_D))
		    	{
		    		chan.validateExposure();
		    		m_ExpSpinner.setValue(chan.getExposure_sec());
		    	}
				
		    	// The parameter sub-panel receives a freshly read channel before it is switched to
		    	// the new mode's editor.
		    	m_ImgParamsPanel.retrieveChannelInfoFromGui(_retrieveChannelInfoFromGui(null, false));
				m_ImgParamsPanel.show(newImgMode);
			}
		}
	}
	
	/**
	 * A lens is valid when the selected ID is positive and present in the scan manager's lens map.
	 */
	private boolean _lensIsValid()
	{
		boolean valid = false;
		
		int lensId = BoxerAppWindow.getProtocolEditorWizardUI().getObjectiveCardPanel().getSelectedLensId();
		if(lensId > 0)
		{
			// if the lens id cannot be found in the lens map,
			// lens should be disabled
			LensIdMap lim = ScanManager.getSharedInstance().getLensIdMapList().get(lensId);
			if(lim != null)
				valid = true;			
		}		
		
		return valid;
	}	
}
