package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ObjectiveLensInfo;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.events.PclDeviceEvent;
import com.api.applications.boxer.events.PclDeviceListener;
import com.api.applications.boxer.events.PclObjectiveLensEvent;
import com.api.applications.boxer.events.PclObjectiveLensListener;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.synth.SynthSliderUI;
import javax.swing.text.NumberFormatter;
import com.api.applications.boxer.IncellConstants;

/**
 * The static value manager is shared by every slider. It registers its listeners once, when the
 * class is initialised.
 */
public class SacSlider extends JPanel implements PclObjectiveLensListener {

	// nominal SAC Collar values as read from the current device
	private static final SacValueManager s_SacPlateManager = new SacValueManager();
	
	
	// GUI variables
	private SacSliderControl m_SACSlider;	// SAC Correction Collar Slider
	private JLabel m_SACValueLabel;			// SAC Collar currently selected collar setting
	private JLabel m_SACTitleLabel;			
	
	// constants
	private final int m_SliderMaxValue = 200;
	/**
	 * This 0..2 default is the same range used as the fallback for lenses without a defined collar
	 * range.
	 */
	private static final float s_MinSACCollarDefault = (float)0.0;
	private static final float s_MaxSACCollarDefault = (float)2.0;
	
	// variables
	private float m_MinSACCollar = s_MinSACCollarDefault;
	private float m_MaxSACCollar = s_MaxSACCollarDefault;
	private float m_SACCollarValue = 0.00f;
	
	// formatters
	private final NumberFormatter m_SACSliderLabelFormatter;
	private final NumberFormatter m_SACSliderValueDisplayFormatter;
	
	// Plate manager value and flag
	private boolean m_NotifyOtherGuy;
	
	// Show if we are listening to the event based off of protocol change
	private boolean m_IsListening = true;
	
	// Optional SAC collar button enabled together with the slider
	JComponent m_SacButton = null;
	

	/**
	 * length is the slider width in pixels; the height is fixed at 60.
	 */
	public SacSlider(JComponent sacButton, int length){
		
		super();
		
		// formatter
		m_SACSliderLabelFormatter = new NumberFormatter( new DecimalFormat("###########0.00"));
		m_SACSliderLabelFormatter.setValueClass(Float.TYPE);
		m_SACSliderValueDisplayFormatter = new NumberFormatter( new DecimalFormat("###########0.00"));
		m_SACSliderValueDisplayFormatter.setValueClass(Float.TYPE);
		
		//Sac Collar button
		m_SacButton = sacButton;
		
		// UI layout
		this.setLayout(new GridBagLayout());
		// Must run before the add calls below, because it creates the slider and labels.
		_initGUI(length);
		this.add(m_SACTitleLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		this.add(m_SACSlider, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		this.add(m_SACValueLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		JPanel pnlRedDot = new JPanel();
		pnlRedDot.add(new RedDot());
		pnlRedDot.add(new JLabel(" = Nominal position (bottom thickness)"));
		this.add(pnlRedDot, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
	
		
		// starting state
		setSACCollarEnabled(false);
		
		// add listeners
		EventNotifier.addPclObjectiveLensEventListener(this);
	}
	
	
	/**
	 * Helper method to regroup graphical element initializations
	 */
	private void _initGUI(int length){
		
		// SAC collar slider
		m_SACSlider = new SacSliderControl(JSlider.HORIZONTAL, 0, m_SliderMaxValue, 2);
		m_SACSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Programmatic setValue calls also fire this listener. The flag is false during
				// them, so only user changes reach the protocol and hardware.
				if (m_NotifyOtherGuy) {
					ICLen lens = ScanManager.getSharedInstance().getCurrentLens();
					// If the current lens has no collar range, the user change is dropped and the
					// controls are disabled.
					if(lens == null || !lens.isSACCollarRangeDefined()){
						setSACCollarEnabled(false);
						return;
					}
					int v = m_SACSlider.getValue();
					boolean clickInTrack = m_SACSlider.isClickInTrack();
					// The track-click flag is consumed here so that a later drag is not mistaken
					// for a click.
					m_SACSlider.setClickInTrack(false);	
					// Maps slider steps 0..200 onto the collar range. For example, v=150 with
					// range 0..2 gives 150*2/200+0 = 1.5.
					float sliderValisFloat = v * (m_MaxSACCollar - m_MinSACCollar) / m_SliderMaxValue + m_MinSACCollar;
					m_SACCollarValue = sliderValisFloat;
					_updateSACCollarValueLabel();
					
					AcquisitionProtocol proto = ProtocolConfig.getCurrentProtocol();
					if (proto != null) {
						ObjectiveLensInfo objectiveInfo = proto.getObjectiveLensInfo();
						if (objectiveInfo != null) {
							// Cleared while writing the collar into the protocol so that a
							// NEW_SAC_COLLAR event echoed back is ignored by evtPclObjectiveLens.
							// The finally block restores it, including on the early return below.
							m_IsListening = false;
							try {
								objectiveInfo.setSac_collar(getSACCollarValue());
								// While the thumb is dragged, or after a track click, only the
								// protocol is updated. The hardware is moved only once the value
								// settles.
								if (clickInTrack ||	((JSlider) e.getSource()).getValueIsAdjusting()) {
									return;
								}
								
								ScanManager.getSharedInstance().setCorrectionCollarPosition(getSelectedLensId(), getSACCollarValue(),true);
							} finally {
								m_IsListening = true;
							}
						}
					}
				}
			}

		});
		// With 200 steps this gives 10 major ticks. In the default 0..2 range each major tick is
		// 0.2.
		m_SACSlider.setMajorTickSpacing(20);
		m_SACSlider.setMinorTickSpacing(10);
		m_SACSlider.setPaintTicks(true);
		m_SACSlider.setPaintLabels(true);
		m_SACSlider.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		Dimension sliderSize = new Dimension(length, 60);
		m_SACSlider.setMaximumSize(sliderSize);
		m_SACSlider.setMinimumSize(sliderSize);
		m_SACSlider.setPreferredSize(sliderSize);
		
		// labels and value
		m_SACTitleLabel= new JLabel("<HTML>SAC Collar:<BR><P align=\"right\">mm<P> ", JLabel.RIGHT);
		m_SACTitleLabel.setToolTipText("Spherical aberration correction collar setting. Corresponds to thickness of the imaging substrate (plate/slide bottom thickness).");
		// The initial text is replaced at once by setSACCollarValue below, which shows 0.00.
		m_SACValueLabel = new JLabel("1.00", JLabel.LEFT);
		Font fntT = IUIResources.getStandardFont(IUIResources.StandardFont.MONOSPACE);
		m_SACValueLabel.setFont(fntT);
		m_SACValueLabel.setForeground(IUIResources.getStandardColor(IUIResources.StandardColor.BLUE_FOREGROUND));
		
		// Set labels based on range
		_setSACCollarRange(m_MinSACCollar, m_MaxSACCollar);
		setSACCollarValue(m_SACCollarValue);
	}

	@Override
	public void evtPclObjectiveLens(PclObjectiveLensEvent e) {
		// Reacts only to collar changes of the current protocol, and not while this slider is
		// writing the value itself.
		if (m_IsListening && e.isFromCurrentProtocol() && e.getReason() == PclObjectiveLensEvent.Reason.NEW_SAC_COLLAR){
			// Stored without clamping, unlike setSACCollarValue.
			m_SACCollarValue = (float)e.getObjectiveLensInfo().getSac_collar();
			_objectiveUpdated();
		}
	}
	
	/**
	 * Set the Min and Max SAC Collar Range
	 * @param min
	 * @param max
	 */
	private void _setSACCollarRange(float min, float max){
		// Listener suppressed while labels and the dot are rebuilt. It is re-enabled at the end.
		m_NotifyOtherGuy = false;
		
		// Set and check the range
		m_MinSACCollar = min;		// Values based on units of calling method
		m_MaxSACCollar = max;		// Values based on units of calling method
		
		// Set the labels on the slider
		try{
			// Table of labels to be placed on the slider
			Hashtable<Integer, JLabel> labels = new Hashtable<Integer, JLabel>();
			
			String minstr = m_SACSliderLabelFormatter.valueToString(m_MinSACCollar);
			String maxstr = m_SACSliderLabelFormatter.valueToString(m_MaxSACCollar);	
			// Labels are shown only at the two ends, steps 0 and 200.
			labels.put(new Integer(0), new JLabel(minstr));
			labels.put(new Integer(m_SliderMaxValue), new JLabel(maxstr));
			m_SACSlider.setLabelTable(labels);
			m_SACSlider.revalidate();		// needed because slider may be already displayed before the new labels are set up
			m_SACSlider.repaint();			// dto.
		}catch(Exception ex){
			Debug.warn(this, "Unable to set correction collar range: ", ex);
		}
		
		// Set the red position dot in the slider
		
		if (ProtocolConfig.getCurrentProtocol() != null) {
			AtomicBoolean bReplacePclWithDefault = new AtomicBoolean(false);
			// Unclipped nominal, so the dot shows the true plate value even outside the lens
			// range.
			float nominal = s_SacPlateManager.getNominal(false, bReplacePclWithDefault);
			// Position of the nominal value as a fraction of the track. For example, nominal 1.0
			// in range 0..2 gives 0.5. The value is not clipped, so an out-of-range nominal falls
			// below 0 or above 1.
			float nominalRelPos = (nominal - m_MinSACCollar) / (m_MaxSACCollar - m_MinSACCollar);
			// A relative position of zero is moved to -10000, i.e. the dot is not shown
			if (nominalRelPos == (float)0.0) {
				// A fraction of exactly zero also covers the 0 that getNominal returns when there
				// is no lens range. Moving it far left keeps the dot off the visible track.
				nominalRelPos = -10000.0f;
			}
			m_SACSlider.setDotRelativePosition(nominalRelPos);
		}
		
		// Re-enabled only after the labels and dot reflect the new range.
		m_NotifyOtherGuy = true;
	}
	
	/**
	 * Set the SAC Correction Collar Value
	 * @param value	
	 */
	public void setSACCollarValue(float value){
		// Suppresses the change listener while the slider is moved programmatically. It must be
		// set back to true on every path.
		m_NotifyOtherGuy = false;
		
		m_SACCollarValue = value;		// Values based on units of calling method
		
		// check range against values set by _setSACCollarRange
		if( m_SACCollarValue < m_MinSACCollar)
			m_SACCollarValue = m_MinSACCollar;
		
		if( m_SACCollarValue > m_MaxSACCollar)
			m_SACCollarValue = m_MaxSACCollar;
		
		if(m_MinSACCollar != m_MaxSACCollar){
			// Inverse of the listener mapping, applied after clamping. For example, 1.5 in range
			// 0..2 gives round(200*1.5/2) = 150. With min equal to max nothing is moved, which
			// avoids dividing by zero.
			int sliderVal = Math.round(m_SliderMaxValue * (m_SACCollarValue - m_MinSACCollar) / (m_MaxSACCollar - m_MinSACCollar));
			m_SACSlider.setValue(sliderVal);
			_updateSACCollarValueLabel();
		}
		
		m_NotifyOtherGuy = true;
	}
	
	
	/**
	 * Update the slider value label when slider values change
	 */
	private void _updateSACCollarValueLabel(){
		
		try{
			// Set the SAC collar value in the label
			String valstr = m_SACSliderValueDisplayFormatter.valueToString(m_SACCollarValue);
			m_SACValueLabel.setText(valstr);
		}catch(Exception ex){
			Debug.warn(this, "Unable to display current SAC Collar value: ", ex);
		}
	}
	
	/**
	 * Code to run on event notification about objective changing.
	 */
	private void _objectiveUpdated(){	
		
		// Skipped while a programmatic slider update is in progress.
		if (m_NotifyOtherGuy) {
			String units = " ";
			int id = getSelectedLensId();
			if (id != -1) {
				ICLen l = ICScanner.getSharedInstance().getICLenList().getLensById(id);
								
				if (l != null && l.isSACCollarRangeDefined()) {

					// Get the units for the SAC collar
					units = getSacUnits(false);
				
					// Set the slider range labels and red position "dot" for the range
					_setSACCollarRange(l.getSACCollarRangeMin(), l.getSACCollarRangeMax());
					
					// Move enabled slider to the collar value
					_updateSACCollarSliderValue();
					
					// Enable SAC Collar View Controls
					setSACCollarEnabled(true);
					
				} else {
					// Fall back to the default range
					_setSACCollarRange(0, 2);
					
					// Disable SAC Collar View Controls
					setSACCollarEnabled(false);
				}	
			} else {
				// Disable SAC Collar View Controls
				setSACCollarEnabled(false);
			}
			
			// Set the title with the correct units
			m_SACTitleLabel.setText(String.format("<HTML>SAC Collar:<BR><P align=\"right\">%s<P> ", units));	
		}
    }
	
	/**
	 * Select the SAC slider based on the SAC Collar Value
	 */
	private void _updateSACCollarSliderValue() {
		m_NotifyOtherGuy = false;
		if (m_MinSACCollar != m_MaxSACCollar) {
			int sliderVal = Math.round(m_SliderMaxValue * (m_SACCollarValue - m_MinSACCollar)
					/ (m_MaxSACCollar - m_MinSACCollar));
			m_SACSlider.setValue(sliderVal);
			_updateSACCollarValueLabel();
		}
		m_NotifyOtherGuy = true;
	}
	
	/**
	 * Set HW Correction Collar UI controls enabled or disabled
	 * @param enabled
	 */
	public void setSACCollarEnabled(boolean enabled){
		
		if(m_SacButton != null)
			m_SacButton.setEnabled(enabled);
		m_SACSlider.setEnabled(enabled);
		m_SACValueLabel.setEnabled(enabled);
		m_SACTitleLabel.setEnabled(enabled);
	}
	
	/**
	 * Check if the HW Correction Collar is enabled
	 * @return true if sliders are enabled
	 */
	public boolean isSACCollarEnabled(){
		
		return m_SACSlider.isEnabled();
	}
	
	/**
	 * Get the SAC Collar Value
	 * @return current value
	 */
	public float getSACCollarValue(){
		
		return m_SACCollarValue;
	}

	/**
	 * Called to lock the UI controls
	 */
	public void lockUI() {
		m_SACValueLabel.setEnabled(false);
		m_SACTitleLabel.setEnabled(false);
		// Protocol type 1 always disables the collar controls, whatever the lens.
		if(BoxerAppWindow.getSharedInstance().getCurrentProtocolType() == IncellConstants.CURRENT_PROTOCOL_TYPE_LOCKED_BY_ADMIN){
			setSACCollarEnabled(false);
		}else{
			int id = getSelectedLensId();
			if(id != -1){
				ICLen l = ICScanner.getSharedInstance().getICLenList().getLensById(id);				
				if(l != null && l.isSACCollarRangeDefined()){
					setSACCollarEnabled(true);
				}else{
					setSACCollarEnabled(false);
				}
			}else{
				setSACCollarEnabled(false);
			}
		}
	}
	
	/**
	 * Get the selected lens id, or -1 if no lens is selected
	 * @return the selected lens id
	 */
	public int getSelectedLensId() {
		int id = -1;
		// Requires a current protocol with objective info. Ids of zero or below are reported as
		// -1.
		int temp = ProtocolConfig.getCurrentProtocol().getObjectiveLensInfo().getId();
		if (temp > 0) {
			id = temp;
		}
		return id;
	}
	
	/**
	 * Called to unlock the UI controls
	 */
	public void unlockUI(){
		int id = getSelectedLensId();
		if(id != -1){
			ICLen l = ICScanner.getSharedInstance().getICLenList().getLensById(id);
			if(l != null && l.isSACCollarRangeDefined()){
				setSACCollarEnabled(true);
			}else{
				setSACCollarEnabled(false);
			}
		}else{
			setSACCollarEnabled(false);
		}
	}
	
	public String getSacUnits(boolean appendParens){
		int id = getSelectedLensId();
		ICLen l = ICScanner.getSharedInstance().getICLenList().getLensById(id);
		String units = " "; 
		//default to user interface HTML codes
		if(l != null)
		{		
	    	// Multipliers other than 1000, 100 or 10 leave the unit blank. The micro sign is an
	    	// HTML entity, which only renders in HTML label text.
	    	if(l.getSACCollarUnitMultiplier() == 1000){
	    		units = "mm";
	    	}else if(l.getSACCollarUnitMultiplier() == 100){
				units = "*100&micro;m";
			}else if(l.getSACCollarUnitMultiplier() == 10){
				units = "*10&micro;m";
			} 
			
	    	if(appendParens)
	    		units = "(" + units + ")";
		}
		return units;
	}
	
	////////////////////////////////////////////////////////////////
	// Helper classes
	////////////////////////////////////////////////////////////////
	
	/**
	 * Red dot marking the nominal position
	 */
	private class RedDot extends JPanel {
		/**
		 * Shared by the legend dot and the dot drawn on the slider, so both match.
		 */
		public static final int DotSize = 10;

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			Graphics2D g2 = (Graphics2D) g;
			g.setColor(Color.RED.darker());
			g.fillOval(0, 0, DotSize, DotSize);
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(DotSize, DotSize);
		}
	}

	private class SacSliderControl extends JSlider {

		private float m_Nominal = 0f;
		private boolean m_ClickedInTrack;

		public SacSliderControl(int i, int j, int sliderMaxValue, int k) {
			super(i, j, sliderMaxValue, k);
			// The override is installed only under a Synth-based look and feel. Otherwise track
			// clicks never set the flag.
			if (this.getUI() instanceof SynthSliderUI) {
				setUI(new SynthSliderUI(this) {

					@Override
					protected void scrollDueToClickInTrack(int direction) {
						// Replaces the default track-click handling and only records the click.
						// The change listener reads the flag and clears it.
						m_ClickedInTrack = true;
					}

				});
			}
		}

		public boolean isClickInTrack() {
			return m_ClickedInTrack;
		}

		public void setClickInTrack(boolean b) {
			m_ClickedInTrack = b;
		}

		public void setDotRelativePosition(float nominal) {
			this.m_Nominal = nominal;
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			Graphics2D g2 = (Graphics2D) g;
			g.setColor(Color.RED.darker());
			int width = UIManager.getDefaults().getInt("Slider.thumbWidth");
			// Centre of the dot along the track, offset by half a thumb width and rounded. For
			// example, width 300, thumb 10 and fraction 0.5 give 0.5+5+290*0.5 = 150.5, which
			// becomes 150.
			int x = (int)(.5 + .5  * width + (this.getSize().width - width) * this.m_Nominal);
			g.fillOval(x - RedDot.DotSize / 2, this.getSize().height / 2, RedDot.DotSize, RedDot.DotSize);
		}
	}
	
	/**
	 * Manages the nominal values retrieved from the different plate profile reader event
	 *
	 */
	private static class SacValueManager implements CrtProtocolListener, PclObjectiveLensListener, PclDeviceListener{
		
		/**
		 * Constructor
		 */
		public SacValueManager(){
			
			// Registered here and never removed, so the manager receives events for the whole run.
			EventNotifier.addPclDeviceEventListener(this);
			EventNotifier.addCrtProtocolEventListener(this);
			EventNotifier.addPclObjectiveLensEventListener(this);
		}
		
		////////////////////////////////////////////////////////////////
		// Event Handlers
		////////////////////////////////////////////////////////////////
		
		/*
		 * @see com.api.applications.boxer.events.PclDeviceListener#evtPclDevice(com.api.applications.boxer.events.PclDeviceEvent)
		 */
		@Override
		public void evtPclDevice(PclDeviceEvent o) {
			if(!o.isFromCurrentProtocol() )
				return;
			AcquisitionProtocol protocol = o.getProtocol();
			
			ICLen l = protocol.getObjectiveLensInfo().getICLen();
			if(l == null)
				return;
			
			// If the default value is out of range of the correction collar, alert the user.
			AtomicBoolean bOutOfRange = new AtomicBoolean(false);
			float sacCollar = this.getNominal(true,bOutOfRange);
			
			// When out of range, neither the protocol nor the hardware is changed; the user is
			// only warned.
			if (bOutOfRange.get()) {
				_notifyNoSACAdjust();
				return;
				
			}
			// Now set the sac collar
			// Set the collar position for the objective
			if(protocol.getProtocolState() != AcquisitionProtocol.ProtocolState.LOADING) {
				
				// Protocol and hardware are only set when the protocol is not being loaded.
				protocol.getObjectiveLensInfo().setSac_collar(sacCollar);
				ScanManager.getSharedInstance().setCorrectionCollarPosition(l.getId(), sacCollar,false);
				
				// A zero collar, which getNominal also returns when there is no lens range,
				// produces no message.
				if( sacCollar != 0){
					// Needed to display in mm
					float notifyValue = 0.001f * l.getSACCollarUnitMultiplier();
					EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "SAC Collar Adjusted", String.format("The SAC collar has been set to %.2fmm for the new device.", notifyValue * sacCollar));
				}
			}	
		}
		
		/**
		 * @see com.api.applications.boxer.events.CrtProtocolListener#evtCrtProtocol(com.api.applications.boxer.events.CrtProtocolEvent)
		 */
		@Override
		public void evtCrtProtocol(CrtProtocolEvent o) {
			AcquisitionProtocol protocol = o.getProtocol();
			if(protocol != null) {
				// With unsaved changes the plate nominal replaces the stored collar. Otherwise the
				// stored value is written back unchanged.
				if (protocol.hasUnsavedChanges()) {
					// Grab the SAC collar value and set it to the objective lens info
					AtomicBoolean bOutOfRange = new AtomicBoolean(false);
					float collarVal = this.getNominal(true, bOutOfRange);
					
					if (bOutOfRange.get()) {
						_notifyNoSACAdjust();
						return;
					}
					
					protocol.getObjectiveLensInfo().setSac_collar(collarVal);
				} else {
					// Reset the SAC collar
					protocol.getObjectiveLensInfo().setSac_collar((float) protocol.getObjectiveLensInfo().getSac_collar());
				}
			}
		}
		
		@Override
		public void evtPclObjectiveLens(PclObjectiveLensEvent o) {
			// Only a new objective on the current protocol triggers repositioning.
			if(!o.isFromCurrentProtocol() || o.getReason() != PclObjectiveLensEvent.Reason.NEW_OBJECTIVE)
				return;
			
			AcquisitionProtocol protocol = o.getProtocol();
			ICLen l = protocol.getObjectiveLensInfo().getICLen();
			if(l == null)
				return;
			
			// If the default value is out of range of the correction collar, alert the user.
			AtomicBoolean bOutOfRange = new AtomicBoolean(false);
			float sacCollar = this.getNominal(true, bOutOfRange);
			
			if (bOutOfRange.get()) {
				_notifyNoSACAdjust();
				return;
			}
			
			// Now set the sac collar
			protocol.getObjectiveLensInfo().setSac_collar(sacCollar);
			ScanManager.getSharedInstance().setCorrectionCollarPosition(l.getId(), sacCollar,false);
			
			if( sacCollar != 0.0){
				// Needed to display in mm
				float notifyValue = 0.001f * l.getSACCollarUnitMultiplier();
				EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "SAC Collar Adjusted", String.format("The SAC collar has been set to %.2fmm for the new objective.", notifyValue * sacCollar));
			}
		}
		
		/**
		 * Get the value for the SAC collar.
		 * <ul>
		 * <li>The collar will be replicanted to the objective lens of the protocol</li>
		 * <li>The SAC collar will therefore be stored in the objective lens</li>
		 * </ul>
		 * @param clipToRange clamp the value to the collar range of the current lens
		 * @param outOfRange set to true when the value had to be clamped
		 */
		float getNominal(boolean clipToRange, AtomicBoolean outOfRange) {
			
			// Returns 0 when there is no protocol, no lens or no collar range, and leaves
			// outOfRange untouched in that case.
			float sacVal = 0f;
			AcquisitionProtocol p = ProtocolConfig.getCurrentProtocol();
			if(p != null){
				
				ICLen lens = p.getObjectiveLensInfo().getICLen();
				if(lens == null || !lens.isSACCollarRangeDefined()){
					return sacVal;
				}
				
				double minCollarValue = lens.getSACCollarRangeMin();
				double maxCollarValue = lens.getSACCollarRangeMax();
				
				// Get the nominal value from the protocol
				sacVal = p.getDefaultSACCollarValue();
				
				// For example, range 0.1..0.5 with default 0.7 sets the flag and returns 0.5.
				// Callers that see the flag discard the clamped value.
				if (clipToRange) {
					// If sacVal is outside the collar range this should alert the
					// user to select another objective lens
					if( sacVal < minCollarValue || sacVal > maxCollarValue){
						// Flag the value as out of range
						outOfRange.set(true);
					}
				
					// Clamp the collar value on the current lens range
					sacVal = (float)Math.max(minCollarValue, Math.min(maxCollarValue, sacVal));
				}
				
			}
			
			return sacVal;
		}	
		
		/**
		 * Code to run when the plate/slide bottom thickness is outside the collar range of the current objective.
		 */
		private void _notifyNoSACAdjust(){
			// Deferred to the event thread. The current protocol is read when the runnable runs,
			// not when it is queued.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					AcquisitionProtocol p = ProtocolConfig.getCurrentProtocol();
					p.getObjectiveLensInfo().setSac_collar((float) p.getObjectiveLensInfo().getSac_collar());
					Debug.warn("The plate bottom thickness is outside the adjustment range of the SAC collar of the current objective lens.");
					EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Can't Adjust SAC Collar",
							"The plate bottom thickness is outside the adjustment range of the SAC collar of the current objective lens.");	
				}
			});
		}

	}

}
