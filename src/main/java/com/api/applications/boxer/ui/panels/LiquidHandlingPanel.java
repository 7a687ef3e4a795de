/*
 * Builds a Swing panel that drives a liquid handling module with two bottles, wash at position 0
 * and reagent at position 1, plus optional immersion fluid controls for the objective lens. All
 * starting widget values are read from the shared ICLiquidHandling object, which holds volumes in
 * microliters; the panel shows them as whole milliliters. Set and Refill run their commands
 * directly on the event thread. The longer operations each start a LiquidHandlingOpHandler
 * subclass, which runs a fixed command sequence on a SwingWorker thread, disables the controls
 * through setScannerBusy and re-enables them through setScannerAvailable when done runs. Current
 * volumes are redrawn by evtIcsScannerStatus, which rereads ICLiquidHandling whenever a status
 * event with ID 11 names a bottle position.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.IcsScannerStatusEvent;
import com.api.applications.boxer.events.IcsScannerStatusListener;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.applications.boxer.ui.components.userdefined.ActionButton;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICLiquidHandling;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.iwl.util.Cursors;
import com.api.iwl.util.GuiUtil;
import com.api.ui.UIUtility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

/**
 * Acts as the IcsScannerStatusListener for bottle volume events. _init registers it with
 * EventNotifier as its last step, after every widget the handler touches has been built.
 */
public class LiquidHandlingPanel extends JPanel implements IcsScannerStatusListener {

	/** The maximum initial volume (inclusive) for the wash bottle. */
	public static final int WASH_BOTTLE_MAX_VOLUME = 10000;

	/** The maximum initial volume (inclusive) for the compound bottle. */
	public static final int REAGENT_BOTTLE_MAX_VOLUME = 10000;

	/** The maximum value of the progress bar widgets. */
	public static final int MAX_PROGRESS_BAR_VALUE = 100;

	/**
	 * Main window. Every command reaches the instrument through its ScanManager, and the workers
	 * write their start, finish and error text to its status line. It is assigned in the
	 * constructor before _init runs.
	 */
	private BoxerAppWindow m_MainFrame = null;

	/** Spinners for determining the volumes of the various operations */
	private BoxerNumberSpinner m_WashBottleInitialVolumeSpinner = null;
	/**
	 * Sanitize volume in ml, from 0 to 16, starting at 0 each time the panel is built.
	 * SanitizingOpHandler multiplies it by 1000 and uses it for both the flush and the optional
	 * air-dry pass.
	 */
	private BoxerNumberSpinner m_SanitizeVolumeSpinner = null;
	/**
	 * Immersion volume, from 10 to 100 in steps of 10 with a default of 50. It is passed to the
	 * immersion commands without the ×1000 scaling used for bottle volumes. Removal multiplies it
	 * by 1.2.
	 */
	private BoxerNumberSpinner m_ImmersionVolumeSpinner = null;
	/**
	 * Tip wash volume in ml, from 1 to 25 with a default of 1. WashOpHandler converts it to
	 * microliters for a prime on position 0.
	 */
	private BoxerNumberSpinner m_TipWashVolumeSpinner = null;
	/**
	 * Reagent bottle initial volume in ml, bounded by REAGENT_BOTTLE_MAX_VOLUME.
	 * evtIcsScannerStatus overwrites it from the module on each position 1 volume event.
	 */
	private BoxerNumberSpinner m_CompoundBottleInitialVolumeSpinner = null;

	/** Read-only fields for displaying the volumes */
	private JTextField m_WashBottleCurrentVolumeTextField = null;
	/**
	 * Disabled fields that hold a whole ml count as text. The code only writes them, at build time
	 * and on each volume event, and never parses them back.
	 */
	private JTextField m_CompoundBottleCurrentVolumeTextField = null;

	/** Wash bottle operation buttons */
	private ActionButton m_WashBottleSetButton = null;
	/**
	 * Refill resets the bottle to the configured standard volume on the event thread. Pump, Prime,
	 * Sanitize and Wash Tip each start a new background worker.
	 */
	private ActionButton m_WashBottleRefillButton = null;
	private ActionButton m_WashBottlePumpButton = null;
	private ActionButton m_WashBottlePrimeButton = null;
	private ActionButton m_WashBottleSanitizeButton = null;
	private ActionButton m_WashBottleTipWashButton = null; 

	/**
	 * These are laid out only when the module reports immersion access. They are enabled only for
	 * a lens whose immersion type is "water".
	 */
	private ActionButton m_ApplyImmersionButton = null;
	private ActionButton m_RemoveImmersionButton = null;

	/** Counters to keep track of the number of additions and removals of immersion fluid */
	private int m_NumApplications = 0;       // Number of applications of immersion fluid
	/**
	 * Both counters start at zero for each panel instance and are only ever incremented. Each
	 * immersion worker bumps its counter after its apply or remove command has returned without an
	 * exception.
	 */
	private int m_NumRemovals = 0;           // Number of removals of immersion fluid

	/** Labels to show the values of the counters for the number of additions and removals of immersion fluid */
	private JLabel m_NumApplicationsLabel = null;
	/**
	 * Zero-padded to three digits by the immersion workers, so 7 shows as "007" and 1000 shows as
	 * "1000".
	 */
	private JLabel m_NumRemovalsLabel = null;

	/** Reagent bottle operation buttons */
	private ActionButton m_CompoundBottleSetButton = null;
	/**
	 * The reagent bottle buttons send the same commands as the wash bottle ones, but with bottle
	 * position 1 instead of 0.
	 */
	private ActionButton m_CompoundBottleRefillButton = null;
	private ActionButton m_CompoundBottlePumpButton = null;
	private ActionButton m_CompoundBottlePrimeButton = null;

	/** Progress bar widgets to indicate the level of fluid in the vessels */
	private javax.swing.JProgressBar m_WashBottleProgressBar = null;
	/**
	 * Vertical bars that run from 0 to MAX_PROGRESS_BAR_VALUE. Each shows the current volume as an
	 * integer percent of the initial volume.
	 */
	private javax.swing.JProgressBar m_CompoundBottleProgressBar = null;
	
    /** object encapsulating access to routines for manipulating the LH module */
    private ICLiquidHandling m_ICLiquidHandling = null;

	/** Tool tip messages */
	private String m_SanitizeToolTip = "<HTML>Sanitize the tubes and needle by pumping fluid from the wash bottle to the waste port.<BR>Recommendation: flush with 15ml of isopropanol to remove air bubbles and optimize pump performance.";
	private String m_TipWashToolTip = "<HTML>Clean the tip by moving the needle to the wash station and then pumping the requested amount of fluid from the wash bottle.";

    /**
	 * Constructor
	 * @param frame the main frame application window
	 */
	public LiquidHandlingPanel(BoxerAppWindow frame) {
		super();

		// Stored before _init runs, because the listeners created there and every worker reach the
		// ScanManager through this field.
		m_MainFrame = frame;

		_init();
	}

	/**
	 * Private initializer
     */
	private void _init() {

		// This must come first, since every initial spinner, text field and progress bar value
		// below is read from this object.
		m_ICLiquidHandling = ICScanner.getSharedInstance().getICLiquidHandling();
		
		Dimension dimension;
		setBorder(GuiUtil.etchedBorder);
		setLayout(new BorderLayout());

		//************ Widgets for the wash bottle groupbox

		int volume;

		// Wash bottle: initial volume
		volume = Math.round(m_ICLiquidHandling.getWashBottleInitialVol_ul()/1000.0F);
		// Converts microliters to whole milliliters, rounding half up: 1499 µl gives 1 and 1500 µl
		// gives 2. A negative reading is shown as 0 so the value stays within the spinner's
		// minimum.
		if( volume < 0 ) volume = 0;

		// Value, minimum 0, maximum WASH_BOTTLE_MAX_VOLUME and step 1, all in ml.
		BoxerSpinnerNumberModel washBottleInitialVolumeNumberModel = new BoxerSpinnerNumberModel(volume, 0,
				WASH_BOTTLE_MAX_VOLUME, 1);

		m_WashBottleInitialVolumeSpinner = new BoxerNumberSpinner(washBottleInitialVolumeNumberModel);
		m_WashBottleInitialVolumeSpinner.enforceLimits(true);
		// One 80-pixel-wide size, with the library's default widget height, is reused for all five
		// spinners. Setting the minimum, maximum and preferred sizes together stops any layout
		// from stretching or shrinking them.
		dimension = new Dimension(80, UIUtility.getDefaultWidgetHeight());
		m_WashBottleInitialVolumeSpinner.setMaximumSize(dimension);
		m_WashBottleInitialVolumeSpinner.setMinimumSize(dimension);
		m_WashBottleInitialVolumeSpinner.setPreferredSize(dimension);
		m_WashBottleInitialVolumeSpinner.setToolTipText("Initial volume of the wash source bottle in ml.");

		// Wash bottle: volume for sanitation
		BoxerSpinnerNumberModel sanitizeVolumeNumberModel = new BoxerSpinnerNumberModel(0, 0, 16, 1);

		// Starts at 0 ml and is not loaded from the module, so a value the user entered earlier is
		// lost when the panel is rebuilt.
		m_SanitizeVolumeSpinner = new BoxerNumberSpinner(sanitizeVolumeNumberModel);
		m_SanitizeVolumeSpinner.enforceLimits(true);
		m_SanitizeVolumeSpinner.setMaximumSize(dimension);
		m_SanitizeVolumeSpinner.setMinimumSize(dimension);
		m_SanitizeVolumeSpinner.setPreferredSize(dimension);
		m_SanitizeVolumeSpinner.setToolTipText(m_SanitizeToolTip);

		// Volume of immersion fluid
		BoxerSpinnerNumberModel immersionVolumeNumberModel = new BoxerSpinnerNumberModel(50, 10, 100, 10);

		// Starts at 50 and moves in steps of 10 between 10 and 100.
		m_ImmersionVolumeSpinner = new BoxerNumberSpinner(immersionVolumeNumberModel);
		m_ImmersionVolumeSpinner.enforceLimits(true);
		m_ImmersionVolumeSpinner.setMaximumSize(dimension);
		m_ImmersionVolumeSpinner.setMinimumSize(dimension);
		m_ImmersionVolumeSpinner.setPreferredSize(dimension);
		m_ImmersionVolumeSpinner.setToolTipText(m_SanitizeToolTip);

		// Wash bottle: tip washing volume
		BoxerSpinnerNumberModel tipWashVolumeNumberModel = new BoxerSpinnerNumberModel(1, 1, 25, 1);

		// The minimum of 1 ml means a tip wash always sends at least 1000 µl.
		m_TipWashVolumeSpinner = new BoxerNumberSpinner(tipWashVolumeNumberModel);
		m_TipWashVolumeSpinner.enforceLimits(true);
		m_TipWashVolumeSpinner.setMaximumSize(dimension);
		m_TipWashVolumeSpinner.setMinimumSize(dimension);
		m_TipWashVolumeSpinner.setPreferredSize(dimension);
		m_TipWashVolumeSpinner.setToolTipText(m_TipWashToolTip);

		// Reagent bottle: initial volume
		volume = Math.round(m_ICLiquidHandling.getReagentBottleInitialVol_ul()/1000.0F);
		// Same µl-to-ml rounding and negative clamp as the wash bottle, applied to the reagent
		// bottle's initial volume.
		if( volume < 0 ) volume = 0;

		BoxerSpinnerNumberModel reagentBottleInitialVolumeNumberModel = new BoxerSpinnerNumberModel(volume, 0,
				REAGENT_BOTTLE_MAX_VOLUME, 1);
		m_CompoundBottleInitialVolumeSpinner = new BoxerNumberSpinner(reagentBottleInitialVolumeNumberModel);
		m_CompoundBottleInitialVolumeSpinner.enforceLimits(true);
		m_CompoundBottleInitialVolumeSpinner.setMaximumSize(dimension);
		m_CompoundBottleInitialVolumeSpinner.setMinimumSize(dimension);
		m_CompoundBottleInitialVolumeSpinner.setPreferredSize(dimension);
		m_CompoundBottleInitialVolumeSpinner.setToolTipText("Initial volume of the compound source bottle in ml.");

		// Wash bottle: current volume
		volume = Math.round(m_ICLiquidHandling.getWashBottleCurrentVol_ul()/1000.0F);
		// Current volume uses the same rounding, so the field can read 0 while the module still
		// reports a few hundred microliters.
		if( volume < 0 ) volume = 0;

		// The anonymous subclass returns fixed insets, 18 px on the right and none elsewhere, no
		// matter what border is installed. This keeps the right-aligned number away from the
		// field's right edge. The same Insets object is returned on every call.
		m_WashBottleCurrentVolumeTextField = new JTextField(Integer.toString(volume)) {
			
			private Insets inset = new Insets(0, 0, 0, 18);
			
			@Override
			public Insets getInsets() {
				return inset;
			}
		};
		
		m_WashBottleCurrentVolumeTextField.setHorizontalAlignment(SwingConstants.RIGHT);
		// Disabled so the user cannot type into it. Only the code changes its text.
		m_WashBottleCurrentVolumeTextField.setEnabled(false);
		m_WashBottleCurrentVolumeTextField.setToolTipText("Current volume of the wash source bottle in ml.");

		// Reagent bottle: current volume
		volume = Math.round(m_ICLiquidHandling.getReagentBottleCurrentVol_ul()/1000.0F);
		if( volume < 0 ) volume = 0;

		// Same fixed-inset text field as the wash bottle, for the reagent bottle's current volume.
		m_CompoundBottleCurrentVolumeTextField = new JTextField(Integer.toString(volume)) {
			
			private Insets inset = new Insets(0, 0, 0, 18);
 
			@Override
			public Insets getInsets() {
				return inset;
			}
		};
		
		m_CompoundBottleCurrentVolumeTextField.setHorizontalAlignment(SwingConstants.RIGHT);
		m_CompoundBottleCurrentVolumeTextField.setEnabled(false);
		m_CompoundBottleCurrentVolumeTextField.setToolTipText("Current volume of the compound source bottle in ml.");
	
		// Wash bottle: action buttons
		m_WashBottleSetButton = new ActionButton("Set");
		m_WashBottleSetButton.setToolTipText("Set the current volume of fluid in the wash bottle.");
		// Pushes the spinner's value to the module as the wash bottle's volume, then asks for the
		// volume back.
		m_WashBottleSetButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {

				// Every button listener in this panel first returns silently when the instrument
				// reports no liquid handling module.
				if( m_ICLiquidHandling.hasLiquidHandling() == false ) {
					return;
				}

				int volume = 0;
				Object obj = m_WashBottleInitialVolumeSpinner.getValue();
				if( obj != null ) {
					// The spinner holds ml, so multiplying by 1000 gives microliters: 500 ml
					// becomes 500000. A null spinner value skips both commands.
					volume = ((Integer)obj).intValue();
					volume *= 1000;

					try {
						// Position 0 is the wash bottle. The get-volume request follows the set,
						// so the module reports the value it now holds. A failure in either call
						// is only logged and is never shown to the user.
						m_MainFrame.getScanManager().getICCommands().liquidHandlingSetVolume(0, volume, false);
						m_MainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(0, true, false);
					}
					catch( Exception ex ) {
						Debug.warn(this, "Unable to set wash bottle volume: " + ex.getMessage());
					}
				}
			}
		});

		m_WashBottleRefillButton = new ActionButton("Refill");
		m_WashBottleRefillButton.setToolTipText("Reset the volume of the wash bottle to the standard volume.");
		m_WashBottleRefillButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {

				if( m_ICLiquidHandling.hasLiquidHandling() == false ) {
					return;
				}

				// The outer try covers the config lookup and the inner one covers the two
				// commands, so each kind of failure gets its own log message.
				try {
					float stdVolume; 
					int volume;

					// The standard volume comes from the app config as a float in ml and is
					// rounded to whole microliters: 250.5 ml becomes 250500.
					stdVolume = BoxerConfigEngine.getSharedInstance().getAppConfig().getWashBottleVol_ml();
					volume = Math.round(stdVolume*1000.0F);

					try {
						m_MainFrame.getScanManager().getICCommands().liquidHandlingSetVolume(0, volume, false);
						m_MainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(0, true, false);
					}
					catch( Exception ex ) {
						Debug.warn(this, "Unable to reset wash bottle volume: " + ex.getMessage());
					}
				}
				catch( Exception ex ) {
					Debug.warn(this, "Unable to run wash bottle refill: " + ex.getMessage());
				}
			}
		});

		m_WashBottlePumpButton = new ActionButton("Pump");
		m_WashBottlePumpButton.setToolTipText("<HTML>Pump fluid from the wash bottle to the LH needle.<BR>" + 
				"Run the pump for the amount of time required to move fluid from the wash/reagent selection valve to the LH needle.<BR>" +
				"Position the LH needle over the waste port.");
		m_WashBottlePumpButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {

				if( m_ICLiquidHandling.hasLiquidHandling() == false ) {
					return;
				}

				// A new worker is created on each click because a SwingWorker instance can run
				// only once.
				new PumpingOpHandler().execute();
			}
		});

		m_WashBottlePrimeButton = new ActionButton("Prime");
		m_WashBottlePrimeButton.setToolTipText("<HTML>Prime the fluid flow from the wash bottle.<BR>" +
				"Run the pump for the amount of time required to move fluid from the wash bottle to the LH needle.<BR>" +
				"Position the LH needle over the waste port.<BR><BR>" +
				"For best results, prime with isopropanol (>90%) to remove air bubbles and then flush with a bulk reagent like water.<BR>" +
				"If the pump has not been used for several days, a second priming may be needed.");
		m_WashBottlePrimeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {

				if( m_ICLiquidHandling.hasLiquidHandling() == false ) {
					return;
				}

				// Priming runs on a worker thread so the event thread stays free while the module
				// works.
				new PrimingOpHandler().execute();
			}
		});

		m_WashBottleSanitizeButton = new ActionButton("Sanitize");
		m_WashBottleSanitizeButton.setToolTipText(m_SanitizeToolTip);
		m_WashBottleSanitizeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {

				if( m_ICLiquidHandling.hasLiquidHandling() == false ) {
					return;
				}

				// Sanitizing may show two confirm dialogs from its worker thread, using _confirm.
				new SanitizingOpHandler().execute();
			}
		});

		m_WashBottleTipWashButton = new ActionButton("Wash Tip");
		m_WashBottleTipWashButton.setToolTipText(m_TipWashToolTip);
		m_WashBottleTipWashButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {

				if( m_ICLiquidHandling.hasLiquidHandling() == false ) {
					return;
				}

				// Tip washing reads the tip wash spinner on the worker thread when the worker
				// starts.
				new WashOpHandler().execute();
			}
		});

		//********** Widgets for the reagent bottle groupbox

		// Reagent bottle: action buttons
		m_CompoundBottleSetButton = new ActionButton("Set");
		m_CompoundBottleSetButton.setToolTipText("Set the current volume of fluid in the reagent bottle.");
		// Same as the wash bottle Set button, but uses position 1, so the value goes to the
		// reagent bottle.
		m_CompoundBottleSetButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {

				if( m_ICLiquidHandling.hasLiquidHandling() == false ) {
					return;
				}

				int volume = 0;
				Object obj = m_CompoundBottleInitialVolumeSpinner.getValue();
				if( obj != null ) {
					volume = ((Integer)obj).intValue();
					volume *= 1000;

					try {
						// Position 1 is the reagent bottle. A failure in either call is logged and
						// the panel is left as it was.
						m_MainFrame.getScanManager().getICCommands().liquidHandlingSetVolume(1, volume, false);
						m_MainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(1, true, false);
					}
					catch( Exception ex ) {
						Debug.warn(this, "Unable to set reagent bottle volume: " + ex.getMessage());
					}
				}
			}
		});

		m_CompoundBottleRefillButton = new ActionButton("Refill");
		m_CompoundBottleRefillButton.setToolTipText("Reset the volume of the reagent bottle to the standard volume.");
		m_CompoundBottleRefillButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {

				if( m_ICLiquidHandling.hasLiquidHandling() == false ) {
					return;
				}

				// A single try covers both the config lookup and the two commands, so all failures
				// share one log message.
				try {
					float stdVolume; 
					int volume;

					stdVolume = BoxerConfigEngine.getSharedInstance().getAppConfig().getReagentBottleVol_ml();
					// The configured ml value is rounded to whole microliters, in the same way as
					// the wash bottle refill.
					volume = Math.round(stdVolume*1000.0F);

					m_MainFrame.getScanManager().getICCommands().liquidHandlingSetVolume(1, volume, false);
					m_MainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(1, true, false);
				}
				catch( Exception ex ) {
					Debug.warn(this, "Unable to run Refill: " + ex.getMessage());
				}
			}
		});

		m_CompoundBottlePumpButton = new ActionButton("Pump");
		m_CompoundBottlePumpButton.setToolTipText("<HTML>Pump fluid from the reagent bottle to the LH needle.<BR>" + 
				"Run the pump for the amount of time required to move fluid from the wash/reagent selection valve to the LH needle.<BR>" +
				"Position the LH needle over the waste port.");
		m_CompoundBottlePumpButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {

				if( m_ICLiquidHandling.hasLiquidHandling() == false ) {
					return;
				}

				// Runs the pump sequence for the reagent bottle on a worker thread.
				new PumpingCompoundOpHandler().execute();
			}
		});

		m_CompoundBottlePrimeButton = new ActionButton("Prime");
		m_CompoundBottlePrimeButton.setToolTipText("<HTML>Prime the fluid flow from the reagent bottle.<BR>" +
				"Run the pump for the amount of time required to move fluid from the reagent bottle to the LH needle.<BR>" +
				"Position the LH needle over the waste port.<BR><BR>" +
				"For best results, prime with isopropanol (>90%) to remove air bubbles and then flush with a bulk reagent like water.<BR>" +
				"If the pump has not been used for several days, a second priming may be needed.");
		m_CompoundBottlePrimeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {

				if( m_ICLiquidHandling.hasLiquidHandling() == false ) {
					return;
				}

				// Runs the prime sequence for the reagent bottle on a worker thread.
				new PrimingCompoundOpHandler().execute();
			}
		});

		//************* Widgets for the immersion groupbox

		m_ApplyImmersionButton = new ActionButton("Apply Fluid");
		m_ApplyImmersionButton.setToolTipText("<HTML>Apply immersion fluid to the objective lens using fluid from the reagent bottle.<BR>" +
				"Remove pre-existing fluid if appropriate.<BR>" +
				"Also, load the plate before proceeding.");
		m_ApplyImmersionButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {

				// Applying needs both a liquid handling module and immersion access. If either is
				// missing, the click is ignored.
				if( m_ICLiquidHandling.hasLiquidHandling() == false || m_ICLiquidHandling.hasImmersionAccess() == false ) {
					return;
				}

				// The worker removes any fluid already on the lens before it applies new fluid.
				new ApplyImmersionOpHandler().execute();
			}
		});

		// Starts at "000". ApplyImmersionOpHandler rewrites it with %03d after each application
		// that succeeds.
		m_NumApplicationsLabel = new javax.swing.JLabel("000", SwingConstants.LEFT);
		m_NumApplicationsLabel.setToolTipText("<HTML>The number of times that immersion fluid has been applied to the objective lens.<BR>" +
				"Remove fluid if the value is larger than the counter below.<BR>" +
				"If in doubt, remove fluid before applying more.");

		m_RemoveImmersionButton = new ActionButton("Remove Fluid");
		m_RemoveImmersionButton.setToolTipText("<HTML>Remove immersion fluid from the objective lens and then discard into the waste port.<BR>" +
				"Load the plate before proceeding, if necessary.");
		m_RemoveImmersionButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {

				if( m_ICLiquidHandling.hasLiquidHandling() == false || m_ICLiquidHandling.hasImmersionAccess() == false ) {
					return;
				}

				// Removal uses 1.2 times the immersion spinner value.
				new RemoveImmersionOpHandler().execute();
			}
		});

		// Starts at "000". RemoveImmersionOpHandler rewrites it after each removal that succeeds.
		m_NumRemovalsLabel = new javax.swing.JLabel("000", SwingConstants.LEFT);
		m_NumRemovalsLabel.setToolTipText("<HTML>The number of times that immersion fluid has been removed from the objective lens.<BR>" +
				"Remove fluid if the value is smaller than the counter above.<BR>" +
				"If in doubt, remove fluid before applying more.");

		// Create the progress bars
		int percentage;
		// The progress bars are 20 px wide and 100 px tall, all three sizes fixed.
		dimension = new Dimension(20, 100);

		// Wash bottle: refill state

		percentage = 0;
		// Skipping the division when the initial volume is 0 avoids an integer division by zero.
		// The bar then shows 0.
		if( m_ICLiquidHandling.getWashBottleInitialVol_ul() != 0 ) {
			// The code multiplies before dividing so integer division keeps the percent: 250000 µl
			// of 1000000 µl gives 100*250000/1000000 = 25, while dividing first would give 0. The
			// bar's default range model pins values outside 0–100 to the nearest end.
			percentage = 100*m_ICLiquidHandling.getWashBottleCurrentVol_ul()/m_ICLiquidHandling.getWashBottleInitialVol_ul();
		}

		m_WashBottleProgressBar = new JProgressBar(SwingConstants.VERTICAL, 0, MAX_PROGRESS_BAR_VALUE); 
		m_WashBottleProgressBar.setValue(percentage);
		m_WashBottleProgressBar.setPreferredSize(dimension);
		m_WashBottleProgressBar.setMinimumSize(dimension);
		m_WashBottleProgressBar.setMaximumSize(dimension);

		// Reagent bottle: refill state

		percentage = 0;
		if( m_ICLiquidHandling.getReagentBottleInitialVol_ul() != 0 ) {
			// The same percent calculation as the wash bottle, using the reagent bottle's volumes.
			percentage = 100*m_ICLiquidHandling.getReagentBottleCurrentVol_ul()/m_ICLiquidHandling.getReagentBottleInitialVol_ul();
		}

		// Built like the wash bottle bar and shown to the left of the reagent grid.
		m_CompoundBottleProgressBar = new JProgressBar(SwingConstants.VERTICAL, 0, MAX_PROGRESS_BAR_VALUE); 
		m_CompoundBottleProgressBar.setValue(percentage);
		m_CompoundBottleProgressBar.setPreferredSize(dimension);
		m_CompoundBottleProgressBar.setMinimumSize(dimension);
		m_CompoundBottleProgressBar.setMaximumSize(dimension);
		
		// Border shared by the wash bottle subpanels

		CompoundBorder bottleBorder = new CompoundBorder(new EtchedBorder(), new EmptyBorder(20, 0, 20, 0));

		// ****** WIDGET HIERARCHICAL SETUP ********************************************************
		
		JPanel panel = null;

	    //
	    // The main panel
	    //

        JPanel mainPanel = new JPanel();
        mainPanel.setBorder(GuiUtil.etchedBorder);
        mainPanel.setLayout(new BorderLayout());
        // The main panel's BorderLayout holds the wash bottle group at NORTH, the reagent group at
        // CENTER and, when there is immersion access, the immersion group at SOUTH.
        add(mainPanel, BorderLayout.CENTER);

        //
        // The wash bottle panel
        //
        
        JPanel washBottlePanel = new JPanel();
        washBottlePanel.setLayout(new BorderLayout());
        washBottlePanel.setToolTipText("Wash bottle fluid control and settings.");
        washBottlePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Wash Bottle"), 
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        // NORTH gives the wash bottle group its preferred height at the top of the main panel.
        mainPanel.add(washBottlePanel, BorderLayout.NORTH);

        // Wash bottle Center panel

        panel = new JPanel();
        panel.setLayout(new BorderLayout());
        // The same compound border object, an etch with 20 px of top and bottom padding, is set on
        // both wash bottle subpanels.
        panel.setBorder(bottleBorder);
        washBottlePanel.add(panel, BorderLayout.CENTER);

        JPanel washBottleProgressBarPanel = new JPanel();
        washBottleProgressBarPanel.add(m_WashBottleProgressBar);
        washBottleProgressBarPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        // The progress bar sits in a centered FlowLayout cell to the west, so it keeps its fixed
        // 20×100 size.
        panel.add(washBottleProgressBarPanel, BorderLayout.WEST);

        JPanel washBottleSpinnerPanel = new JPanel();
        washBottleSpinnerPanel.setLayout(new GridBagLayout());
        panel.add(washBottleSpinnerPanel, BorderLayout.CENTER);

        // Initial volume

        int row = 0;

        JLabel label = new JLabel("Initial Volume: ", SwingConstants.RIGHT);
        label.setToolTipText("<HTML>The initial volume of fluid in the wash bottle.<BR>Enter the correct value, or use the \"Refill\" button.");
        // Grid columns are 0 for the label, 1 for the spinner or field, 2 for the unit and 3 for
        // the button. Each cell fills its slot with 1 px insets and zero weight, so extra space is
        // not shared out.
        washBottleSpinnerPanel.add(label, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        washBottleSpinnerPanel.add(m_WashBottleInitialVolumeSpinner, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        washBottleSpinnerPanel.add(new JLabel(" mL ", SwingConstants.LEFT), new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        washBottleSpinnerPanel.add(m_WashBottleSetButton, new GridBagConstraints(3, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

        // Current volume

        ++row;

        label = new JLabel("Current Volume: ", SwingConstants.RIGHT);
        label.setToolTipText("The volume of fluid remaining in the wash bottle, as estimated from the initial volume and the amount of fluid pumped.");
        washBottleSpinnerPanel.add(label, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        washBottleSpinnerPanel.add(m_WashBottleCurrentVolumeTextField, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        washBottleSpinnerPanel.add(new JLabel(" mL ", SwingConstants.LEFT), new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        washBottleSpinnerPanel.add(m_WashBottleRefillButton, new GridBagConstraints(3, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

        // Prime / Pump 

        ++row;
        // Prime and Pump sit alone in column 3 on rows 2 and 3, under the Set and Refill buttons.
        washBottleSpinnerPanel.add(m_WashBottlePrimeButton, new GridBagConstraints(3, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        
        ++row;
        washBottleSpinnerPanel.add(m_WashBottlePumpButton, new GridBagConstraints(3, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

        // Wash bottle South panel

        panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(bottleBorder);
        // The south subpanel holds the sanitize and tip wash rows, below the volume grid.
        washBottlePanel.add(panel, BorderLayout.SOUTH);

        JPanel washBottleButtonsPanel = new JPanel();
        panel.add(washBottleButtonsPanel, BorderLayout.SOUTH);
        // A 40 px left indent sets the sanitize and tip wash rows in from the bar above.
        washBottleButtonsPanel.setBorder(new EmptyBorder(0, 40, 0, 0));
        washBottleButtonsPanel.setLayout(new GridBagLayout());

        row = 0;

        label = new JLabel("Sanitize Volume: ", SwingConstants.RIGHT);
        label.setToolTipText("<HTML>Volume of fluid (in addition to the priming volume) to use when flushing the tubes and the needle.<BR>" +
        		"Recommendation: flush with 15ml of isopropanol to remove air bubbles and optimize pump performance.");
        washBottleButtonsPanel.add(label, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        washBottleButtonsPanel.add(m_SanitizeVolumeSpinner, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        washBottleButtonsPanel.add(new JLabel(" mL ", SwingConstants.LEFT), new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        // The Sanitize button runs the flush with the volume shown beside it in the same row.
        washBottleButtonsPanel.add(m_WashBottleSanitizeButton, new GridBagConstraints(3, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

        ++row;

        label = new JLabel("Tip Washing Volume: ", SwingConstants.RIGHT);
        label.setToolTipText("<HTML>Volume of fluid to use when washing the needle.");
        washBottleButtonsPanel.add(label, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        washBottleButtonsPanel.add(m_TipWashVolumeSpinner, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        washBottleButtonsPanel.add(new JLabel(" mL ", SwingConstants.LEFT), new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        // The Wash Tip button runs with the tip washing volume shown beside it in the same row.
        washBottleButtonsPanel.add(m_WashBottleTipWashButton, new GridBagConstraints(3, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        //
        // The reagent bottle panel
        //

        JPanel compoundBottlePanel = new JPanel();
        compoundBottlePanel.setLayout(new BorderLayout());
        compoundBottlePanel.setToolTipText("Reagent bottle fluid control and settings.");
        compoundBottlePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Reagent Bottle"), 
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        // The reagent group fills the CENTER slot, so it takes the height left between the wash
        // group and the immersion group.
        mainPanel.add(compoundBottlePanel, BorderLayout.CENTER);

        // Reagent bottle Center panel

        JPanel compoundBottleProgressBarPanel = new JPanel();
        compoundBottleProgressBarPanel.add(m_CompoundBottleProgressBar);
        compoundBottleProgressBarPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        // Unlike the wash bottle group, the reagent bar and grid are added straight to the titled
        // panel, without the padded center subpanel or a south subpanel.
        compoundBottlePanel.add(compoundBottleProgressBarPanel, BorderLayout.WEST);

        JPanel compoundBottleSpinnerPanel = new JPanel();
        compoundBottleSpinnerPanel.setLayout(new GridBagLayout());
        compoundBottlePanel.add(compoundBottleSpinnerPanel, BorderLayout.CENTER);

        // Initial volume

        row = 0;

        label = new JLabel("Initial Volume: ", SwingConstants.RIGHT);
        label.setToolTipText("<HTML>The initial volume of fluid in the reagent bottle.<BR>Enter the correct value, or use the \"Refill\" button.");
        // Same four-column grid as the wash bottle: label, spinner or field, unit, then button.
        compoundBottleSpinnerPanel.add(label, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        compoundBottleSpinnerPanel.add(m_CompoundBottleInitialVolumeSpinner, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        compoundBottleSpinnerPanel.add(new JLabel(" mL ", SwingConstants.LEFT), new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        compoundBottleSpinnerPanel.add(m_CompoundBottleSetButton, new GridBagConstraints(3, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

        // Current volume

        ++row;

        label = new JLabel("Current Volume: ", SwingConstants.RIGHT);
        label.setToolTipText("The volume of fluid remaining in the reagent bottle, as estimated from the initial volume and the amount of fluid pumped.");
        compoundBottleSpinnerPanel.add(label, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        compoundBottleSpinnerPanel.add(m_CompoundBottleCurrentVolumeTextField, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        compoundBottleSpinnerPanel.add(new JLabel(" mL ", SwingConstants.LEFT), new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        compoundBottleSpinnerPanel.add(m_CompoundBottleRefillButton, new GridBagConstraints(3, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));


        // Prime Pump 

        ++row;
        // The reagent Prime and Pump buttons sit in column 3 on rows 2 and 3, in the same places
        // as the wash bottle ones.
        compoundBottleSpinnerPanel.add(m_CompoundBottlePrimeButton, new GridBagConstraints(3, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

        ++row;
        compoundBottleSpinnerPanel.add(m_CompoundBottlePumpButton, new GridBagConstraints(3, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

        //
        // The immersion series groupbox
        //

		if( m_ICLiquidHandling.hasImmersionAccess() ) {

			// The whole immersion group is built only when the module reports immersion access.
			// Otherwise its buttons are never shown.
			JPanel immersionPanel = new JPanel();
			immersionPanel.setLayout(new BorderLayout());
	        immersionPanel.setToolTipText("Immersion fluid control and settings.");
	        immersionPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Immersion Optics"), 
	                        BorderFactory.createEmptyBorder(2, 2, 2, 2)));
			mainPanel.add(immersionPanel, BorderLayout.SOUTH);

	        // Subpanel for immersion fluid application and removal buttons
	        JPanel immersionButtonsPanel = new JPanel();
	        immersionPanel.add(immersionButtonsPanel, BorderLayout.SOUTH);
	        immersionButtonsPanel.setBorder(new EmptyBorder(0, 40, 0, 0));
	        immersionButtonsPanel.setLayout(new GridBagLayout());

	        row = 0;

	        // The buttons sit in columns 1 and 4. The columns between them hold no components, so
	        // GridBagLayout gives them no width.
	        immersionButtonsPanel.add(m_ApplyImmersionButton, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
	                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
	        immersionButtonsPanel.add(m_RemoveImmersionButton, new GridBagConstraints(4, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
	                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

			// The exact, case-sensitive string "water" enables the buttons. Any other immersion
			// type leaves both disabled.
			boolean enable = ScanManager.getSharedInstance().getCurrentLens().getImmersionType().equals("water");
			m_ApplyImmersionButton.setEnabled(enable);
			m_RemoveImmersionButton.setEnabled(enable);
		}

		// This is registered last, so evtIcsScannerStatus can only be called once all its widgets
		// exist.
		EventNotifier.addIcsScannerStatusEventListener(this);
	}

	/**
     * Implementation method for {@link IcsScannerStatusListener}.
     * 
     * @param evt the event object
     */
    @Override
    public void evtIcsScannerStatus( IcsScannerStatusEvent evt ) {
		
        int volume;
        int percentage;

	    // Only event ID 11 is handled. Every other ID falls to default and changes nothing.
	    switch(evt.getEventID()) {

	    // Bottle volume update; the source object is the bottle position (0 wash, 1 reagent)
	    case 11:
	    	
	    	Object obj = evt.getSourceObject();
	    	if( obj != null ) {
	    		
	    		// The cast assumes the source object is an Integer. A status of 0 refreshes the
	    		// wash bottle widgets, 1 refreshes the reagent bottle widgets, and any other value
	    		// leaves both unchanged.
	    		int status = ((Integer) obj).intValue();

				if( status == 0 ) {

					if( m_ICLiquidHandling.getWashBottleInitialVol_ul() != 0 ) {

						// Same multiply-first percent as in _init. For example, 600000 of 1200000
						// µl gives 50.
						percentage = 100*m_ICLiquidHandling.getWashBottleCurrentVol_ul()/m_ICLiquidHandling.getWashBottleInitialVol_ul();
					}
					else {

						percentage = 0;
					}

					m_WashBottleProgressBar.setValue(percentage);
					
					// Both volumes are rounded from µl to whole ml and negatives are clamped to 0,
					// in the same way as when the widgets were built.
					volume = Math.round(m_ICLiquidHandling.getWashBottleInitialVol_ul()/1000.0F);
					if( volume < 0 ) volume = 0;

					int volume2 = Math.round(m_ICLiquidHandling.getWashBottleCurrentVol_ul()/1000.0F);
					if( volume2 < 0 ) volume2 = 0;

					// Rewriting the spinner keeps it matched to the module's value after a Set, a
					// Refill or an operation.
					m_WashBottleInitialVolumeSpinner.setValue(new Integer(volume));
					m_WashBottleCurrentVolumeTextField.setText("" + volume2);
				}
				else if( status == 1 ) {

					if( m_ICLiquidHandling.getReagentBottleInitialVol_ul() != 0 ) {

						// Reagent percent, guarded the same way against a zero initial volume.
						percentage = 100*m_ICLiquidHandling.getReagentBottleCurrentVol_ul()/m_ICLiquidHandling.getReagentBottleInitialVol_ul();
					}
					else {

						percentage = 0;
					}

					m_CompoundBottleProgressBar.setValue(percentage);

					volume = Math.round(m_ICLiquidHandling.getReagentBottleInitialVol_ul()/1000.0F);
					if( volume < 0 ) volume = 0;

					int volume2 = Math.round(m_ICLiquidHandling.getReagentBottleCurrentVol_ul()/1000.0F);
					if( volume2 < 0 ) volume2 = 0;

					// The reagent spinner and field are refreshed together from the same module
					// read.
					m_CompoundBottleInitialVolumeSpinner.setValue(new Integer(volume));
					m_CompoundBottleCurrentVolumeTextField.setText("" + volume2);
				}
	    	}

	        break;

	    default:
    		break;
	    }
	}

	/**
	 * Re-enables every spinner and button. Each worker's done method calls it on the event thread.
	 * While the robotics server is active it returns at once, so the controls stay disabled.
	 */
	public void setScannerAvailable() {

		// widgets stay disabled while the robotics server is active
		if( RoboticsServerSocketManager.isActive() ) return;

		m_WashBottleInitialVolumeSpinner.setEnabled(true);
		m_SanitizeVolumeSpinner.setEnabled(true);
		m_CompoundBottleInitialVolumeSpinner.setEnabled(true);
		m_TipWashVolumeSpinner.setEnabled(true);
		m_WashBottleSetButton.setEnabled(true);
		m_WashBottleRefillButton.setEnabled(true);
		m_WashBottlePumpButton.setEnabled(true);
		m_WashBottlePrimeButton.setEnabled(true);
		m_WashBottleSanitizeButton.setEnabled(true);
		m_WashBottleTipWashButton.setEnabled(true);
		m_CompoundBottleSetButton.setEnabled(true);
		m_CompoundBottleRefillButton.setEnabled(true);
		m_CompoundBottlePumpButton.setEnabled(true);
		m_CompoundBottlePrimeButton.setEnabled(true);

		// enable the buttons only if the lens offers water immersion
		boolean enable = ScanManager.getSharedInstance().getCurrentLens().getImmersionType().equals("water");
		// The immersion buttons are enabled with the same "water" lens test used when the panel
		// was built.
		m_ApplyImmersionButton.setEnabled(enable);
		m_RemoveImmersionButton.setEnabled(enable);
	}
	
	/**
	 * Disables every spinner and button, including the two immersion buttons, so no second command
	 * can start while a worker runs. The START_OP status triggers it.
	 */
	public void setScannerBusy() {

		m_WashBottleInitialVolumeSpinner.setEnabled(false);
		m_SanitizeVolumeSpinner.setEnabled(false);
		m_CompoundBottleInitialVolumeSpinner.setEnabled(false);
		m_TipWashVolumeSpinner.setEnabled(false);
		m_WashBottleTipWashButton.setEnabled(false); 
		m_WashBottleSetButton.setEnabled(false);
		m_WashBottleRefillButton.setEnabled(false);
		m_WashBottlePumpButton.setEnabled(false);
		m_WashBottlePrimeButton.setEnabled(false);
		m_WashBottleSanitizeButton.setEnabled(false);
		m_CompoundBottleSetButton.setEnabled(false);
		m_CompoundBottleRefillButton.setEnabled(false);
		m_CompoundBottlePumpButton.setEnabled(false);
		m_CompoundBottlePrimeButton.setEnabled(false);
		m_ApplyImmersionButton.setEnabled(false);
		m_RemoveImmersionButton.setEnabled(false);
	}

	/**
	 * Steps that a worker publishes from its own thread and that process handles on the event
	 * thread. START_OP comes once at the beginning, followed by exactly one of FINISH_OP or
	 * NOTIFY_ERROR_OP.
	 */
	private enum BackgroundOpStatus {START_OP, NOTIFY_ERROR_OP, FINISH_OP};
	
	/**
	 * Base worker for all the background operations. Subclasses override doCommands with a command
	 * sequence, and this class handles the thread name, the status messages, the cursor and
	 * disabling the controls. Used without an override, it publishes START_OP and then FINISH_OP.
	 */
	public class LiquidHandlingOpHandler extends SwingWorker<Void, BackgroundOpStatus> {
		private String m_StartMsg;
		private String m_FinishMsg;
		private String m_ErrorMsg;
		private String m_ThreadName;
		
	    /**
	     * Constructor
	     * 
	     * @param threadName the thread name to assign to the spawned thread
	     * @param startMsg the message to display upon the start of the background task
	     * @param finishMsg the message to display upon the completion of the background task
	     * @param errorMsg the default error message to display upon error
	     */
		public LiquidHandlingOpHandler(String threadName, String startMsg, String finishMsg, String errorMsg) {
			// The thread name and all three messages are fixed when the worker is built. The error
			// text does not depend on the exception that is thrown.
			m_ThreadName = threadName;
			m_StartMsg = startMsg;
			m_FinishMsg = finishMsg;
			m_ErrorMsg = errorMsg;
		}
		
		/**
		 * Execute the commands for the LH operation
		 * 
		 * @throws Exception if an error occurs during the command execution
		 */
		protected void doCommands() throws Exception { }
		    
		/**
		 * Runs on the worker thread. It names the thread, publishes START_OP, runs doCommands,
		 * then publishes FINISH_OP or NOTIFY_ERROR_OP.
		 */
		@Override
		protected Void doInBackground() throws Exception {
	         
        	// Assign a name to the worker thread.
            Thread.currentThread().setName(m_ThreadName);
            // Publishing before any command lets process disable the controls and show the wait
            // cursor as early as possible.
            publish(BackgroundOpStatus.START_OP); 
		    
            try {
            	// An exception from a command stops the subclass's sequence at that command, and
            	// the commands after it are skipped.
            	doCommands();
        		publish(BackgroundOpStatus.FINISH_OP);
            }
            catch( Exception ex ) {
        		// The exception is logged and swallowed, so the worker completes normally and done
        		// runs the same cleanup as on success.
        		publish(BackgroundOpStatus.NOTIFY_ERROR_OP);
            	Debug.warn(this, "Error performing LH operation: " + ex.getMessage());
            }
            
            // The Void result is always null, and no caller reads it.
            return null;
		}

	   /**
         * Process the published status updates on the GUI.
         * 
         * @param chunks the list of status elements to process
         */
        @Override
	    protected void process(List<BackgroundOpStatus> chunks) {
        	// Several publish calls can be merged into one process call, so the statuses are
        	// handled in the order they were published.
        	for( BackgroundOpStatus inMsg : chunks ) {
        		switch( inMsg ) {
        		case START_OP:
        			// Disables the controls, tells other listeners to show a wait cursor, and sets
        			// the panel's own wait cursor.
        			setScannerBusy();
        			EventNotifier.notifyOthCursorWaitListeners();
        			LiquidHandlingPanel.this.setCursor(Cursors.WAIT_CURSOR);
    				m_MainFrame.displayStatus(m_StartMsg);
        			break;
        		case NOTIFY_ERROR_OP:
    				// Shows the fixed error text under an "Error" heading. The exception's own
    				// message goes only to the log.
    				m_MainFrame.displayStatus("Error", m_ErrorMsg);
        			break;
        		case FINISH_OP:
    				m_MainFrame.displayStatus(m_FinishMsg);
        			break;
        		}
        	}
	    }
        
        /** 
         * Performs cleanup process after completion or an error event.
         */ 
        @Override
        public void done() {
			// Runs on the event thread after doInBackground returns, whether it succeeded or
			// failed. It restores the default cursor everywhere and re-enables the controls.
			EventNotifier.notifyOthCursorDefaultListeners();
			LiquidHandlingPanel.this.setCursor(Cursors.DEFAULT_CURSOR);
			setScannerAvailable();
        }
	}
	
	/**
	 * Background worker to pump fluid from the wash bottle
	 */
	class PumpingOpHandler extends LiquidHandlingOpHandler {
	    /**
	     * Default constructor
	     */
		public PumpingOpHandler() {
			// Pump worker for the wash bottle, with its thread name and three status messages.
			super("LiquidHandlingInitBThread", 
					"Pumping fluid from the wash bottle...",
			        "Finished pumping fluid from the wash bottle.",
			        "Pump failed");
		}
	  
		/**
		 * Execute the commands for the pump operation
		 * 
		 * @throws Exception if an error occurs during the command execution
		 */
		@Override
		protected void doCommands() throws Exception {

			// The commands run in a fixed order: move for flushing, pump, needle to its safe
			// position, then the volume request. A failure stops the rest of the sequence.
			m_MainFrame.getScanManager().getICCommands().liquidHandlingMoveFlush(false);   

			int volume = 0;
			// The pump command is sent with volume 0 for position 0, so this code does not choose
			// the amount pumped.
			m_MainFrame.getScanManager().getICCommands().liquidHandlingPump(0, volume, false);	   // Wash bottle

			m_MainFrame.getScanManager().getICCommands().moveLiquidHandlingNeedleToSafePosition(false);
			// The volume of position 0 is requested last, after the needle is parked.
			m_MainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(0, true, false);	      
		}
	}
	
	/**
	 * Background worker to prime the wash bottle fluid flow
	 */
	public class PrimingOpHandler extends LiquidHandlingOpHandler {
	    /**
	     * Default constructor
	     */
		PrimingOpHandler() {
			// Prime worker for the wash bottle.
			super("LiquidHandlingWashThread", 
					"Priming the wash bottle fluid flow...",
			        "Finished priming the wash bottle fluid flow.",
			        "Priming failed");
		}
	  
		/**
		 * Execute the commands for the priming operation
		 * 
		 * @throws Exception if an error occurs during the command execution
		 */
		@Override
		protected void doCommands() throws Exception {

	        m_MainFrame.getScanManager().getICCommands().liquidHandlingMoveFlush(false);   

			int volume = 0;
			// The prime command is sent for position 0 with volume 0.
			m_MainFrame.getScanManager().getICCommands().liquidHandlingPrime(0, volume, false);
	          
			m_MainFrame.getScanManager().getICCommands().moveLiquidHandlingNeedleToSafePosition(false);

			m_MainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(0, true, false);
		}
	}
	
	/**
	 * Background worker to prime the reagent bottle fluid flow
	 */
	class PrimingCompoundOpHandler extends LiquidHandlingOpHandler {
	    /**
	     * Default constructor
	     */
		PrimingCompoundOpHandler() {
			// Prime worker for the reagent bottle.
			super("LiquidHandlingCompoundBottlePrimeThread", 
					"Priming the fluid flow from the reagent bottle...",
			        "Finished priming fluid flow from the reagent bottle.",
			        "Priming failed");
		}
	  
		/**
		 * Execute the commands for the priming operation
		 * 
		 * @throws Exception if an error occurs during the command execution
		 */
		@Override
		protected void doCommands() throws Exception {
			
	        m_MainFrame.getScanManager().getICCommands().liquidHandlingMoveFlush(false);   

			int volume = 0;
			// Same sequence as the wash bottle prime, but for position 1.
			m_MainFrame.getScanManager().getICCommands().liquidHandlingPrime(1, volume, false);

			m_MainFrame.getScanManager().getICCommands().moveLiquidHandlingNeedleToSafePosition(false);

			m_MainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(1, true, false);
		}
	}
	
	/**
	 * Background worker to pump fluid from the reagent bottle
	 */
	class PumpingCompoundOpHandler extends LiquidHandlingOpHandler {
	    /**
	     * Default constructor
	     */
		PumpingCompoundOpHandler() {
			// Pump worker for the reagent bottle.
			super("LiquidHandlingCompoundBottlePumpThread", 
					"Pumping fluid from the reagent bottle...",
			        "Finished pumping fluid from the reagent bottle.",
			        "Pump failed");
		}
	  
		/**
		 * Execute the commands for the pump operation
		 * 
		 * @throws Exception if an error occurs during the command execution
		 */
		@Override
		protected void doCommands() throws Exception {

	        m_MainFrame.getScanManager().getICCommands().liquidHandlingMoveFlush(false);   

			int volume = 0;
			// The pump command is sent for position 1 with volume 0.
			m_MainFrame.getScanManager().getICCommands().liquidHandlingPump(1, volume, false);	   // Reagent bottle

	        m_MainFrame.getScanManager().getICCommands().moveLiquidHandlingNeedleToSafePosition(false);
			m_MainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(1, true, false);	      
		}
	}
	
	/**
	 * Background worker to wash the needle tip
	 */
	class WashOpHandler extends LiquidHandlingOpHandler {
	    /**
	     * Default constructor
	     */
		public WashOpHandler() {
			// Tip wash worker. It primes from the wash bottle at the wash station instead of the
			// flush position.
			super("LiquidHandlingTipWashThread", 
					"Cleaning the tip with fluid from the wash bottle. Please wait...",
			        "Tip wash complete.",
			        "Tip Washing Failed");
		}
	  
		/**
		 * Execute the commands for the tip wash operation
		 * 
		 * @throws Exception if an error occurs during the command execution
		 */
		@Override
		protected void doCommands() throws Exception {

			// Converts the spinner's ml value to microliters: 5 ml becomes 5000.
			int volume = ((Integer)m_TipWashVolumeSpinner.getValue()).intValue();
			volume *= 1000;
			     
			// The needle moves to the wash station first, and then position 0 is primed with the
			// chosen volume.
			m_MainFrame.getScanManager().getICCommands().liquidHandlingMoveWash(false);
			m_MainFrame.getScanManager().getICCommands().liquidHandlingPrime(0, volume, false);

			m_MainFrame.getScanManager().getICCommands().moveLiquidHandlingNeedleToSafePosition(false);
			// Requesting position 0's volume afterward covers the fluid used by the wash.
			m_MainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(0, true, false);			  
		}
	}
	
	/**
	 * Background worker to handle immersion application operations
	 */
	class ApplyImmersionOpHandler extends LiquidHandlingOpHandler {
	    /**
	     * Default constructor
	     */
		public ApplyImmersionOpHandler() {
			// Apply worker for immersion fluid. It applies fluid from the reagent bottle to the
			// lens.
			super("LiquidHandlingApplyImmersionThread", 
					"Applying immersion fluid to the objective lens from the reagent bottle...",
			        "Immersion fluid applied.",
			        "Immersion fluid not applied.");
		}
	  
		/**
		 * Execute the commands for the immersion application operation
		 * 
		 * @throws Exception if an error occurs during the command execution
		 */
		@Override
		protected void doCommands() throws Exception {

			// The immersion volume is used as read, without the ×1000 conversion applied to bottle
			// volumes.
			int volume = ((Integer)m_ImmersionVolumeSpinner.getValue()).intValue();
			
			// First, check if there is already fluid on the lens
			if( m_MainFrame.getScanManager().getICCommands().liquidHandlingGetImmersionStatus(false) != 0) {

				// Since there is already fluid on the lens, remove it first.
				m_MainFrame.getScanManager().getICCommands().liquidHandlingRemoveImmersion(1, volume, false);
			}
			  
			// Apply fluid to the lens
			m_MainFrame.getScanManager().getICCommands().liquidHandlingApplyImmersion(1, volume, false);
			// The needle is parked after applying, and then the stage position is refreshed.
			m_MainFrame.getScanManager().getICCommands().moveLiquidHandlingNeedleToSafePosition(false);

			// Refresh the stage position
			m_MainFrame.getScanManager().getICCommands().getCurrentStagePosition(true);

			// Increment the application counter
			++m_NumApplications;
			// Reached only when every command above returned without an exception, so a failed
			// apply does not change the count.
			m_NumApplicationsLabel.setText(String.format("%03d", m_NumApplications));

			// The reagent bottle is the source, so its volume at position 1 is requested.
			m_MainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(1, true, false);			  
		}
	}
	
	/**
	 * Background worker to handle immersion removal operations
	 */
	class RemoveImmersionOpHandler extends LiquidHandlingOpHandler {
	    /**
	     * Default constructor
	     */
		public RemoveImmersionOpHandler() {
			// Removal worker for immersion fluid. It takes fluid off the lens and discards it into
			// the waste port.
			super("LiquidHandlingRemoveImmersionThread", 
					"Removing immersion fluid from the objective lens...",
			        "Immersion fluid removed.",
			        "Immersion fluid not removed.");
		}
	  
		/**
		 * Execute the commands for the immersion removal operation
		 * 
		 * @throws Exception if an error occurs during the command execution
		 */
		@Override
		protected void doCommands() throws Exception {

			// Removal uses 1.2 times the spinner value, truncated to an int: 50 gives 60 and 10
			// gives 12.
			int volume = (int) ((double)((Integer)m_ImmersionVolumeSpinner.getValue()).intValue() * 1.2);
			   
			// Remove fluid from the lens and then discard it in the waste port.
			m_MainFrame.getScanManager().getICCommands().liquidHandlingRemoveImmersion(1, volume, false);
			// The needle is parked after removal, and then the stage position is refreshed.
			m_MainFrame.getScanManager().getICCommands().moveLiquidHandlingNeedleToSafePosition(false);

			// Refresh the stage position
			m_MainFrame.getScanManager().getICCommands().getCurrentStagePosition(true);

			// Increment the removal counter
			++m_NumRemovals;
			// Incremented only when the removal commands all succeed, with the same %03d format as
			// the application counter.
			m_NumRemovalsLabel.setText(String.format("%03d", m_NumRemovals));

			// The volume requested after removal is that of position 0.
			m_MainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(0, true, false);		  
		}
	}

	/**
	 * Background worker to handle sanitize operations
	 */
	class SanitizingOpHandler extends LiquidHandlingOpHandler {
	    /**
	     * Default constructor
	     */
		public SanitizingOpHandler() {
			// Sanitize worker. It flushes with the chosen volume and can then run a second air-dry
			// pass after two confirmations.
			super("LiquidHandlingSanitizeThread", 
					"Flushing tubes and needle with fluid from the wash bottle. Please wait...",
			        "Sanitization complete.",
			        "Sanitize failed");
		}
	  
		/**
		 * Execute the commands for the sanitize operation
		 * 
		 * @throws Exception if an error occurs during the command execution
		 */
		@Override
		protected void doCommands() throws Exception {

		    int confirm;
			int volume = 0;
			volume = ((Integer)m_SanitizeVolumeSpinner.getValue()).intValue();
			// Converts the spinner's ml value to microliters: the recommended 15 ml becomes 15000.
			// A value of 0 sends a prime with volume 0.
			volume *= 1000;
			
			// The first pass runs flush positioning, prime, needle parking and a volume request
			// before any question is asked.
			m_MainFrame.getScanManager().getICCommands().liquidHandlingMoveFlush(false);		    
			m_MainFrame.getScanManager().getICCommands().liquidHandlingPrime(0, volume, false);

			m_MainFrame.getScanManager().getICCommands().moveLiquidHandlingNeedleToSafePosition(false);
			m_MainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(0, true, false);

			// The dialog is shown on the event thread through _confirm while this worker thread
			// waits. Answering No or closing the dialog ends the operation.
			confirm = _confirm("Air dry wash bottle tubing?",
					"Confirmation", JOptionPane.YES_NO_OPTION);                   
			if( confirm == JOptionPane.YES_OPTION ) {
				// The second dialog asks the user to disconnect the tube. Cancel or closing the
				// dialog skips the air-dry pass.
				confirm = _confirm(
						"<HTML>Disconnect wash bottle tube from wash bottle.<BR>Press OK to continue.",
						"Air Dry", JOptionPane.OK_CANCEL_OPTION);
				// The air-dry pass repeats the flush positioning and prime with the same volume as
				// the first pass.
				if( confirm == JOptionPane.OK_OPTION ) {
					m_MainFrame.getScanManager().getICCommands().liquidHandlingMoveFlush(false);
					m_MainFrame.getScanManager().getICCommands().liquidHandlingPrime(0, volume, false);
					m_MainFrame.getScanManager().getICCommands().liquidHandlingGetVolume(0, true, false);
				}
			}

		}

		/**
		 * Shows a confirm dialog on the event dispatch thread and waits for the answer.
		 * 
		 * @return the option the user chose
		 * @throws Exception if the dialog cannot be shown
		 */
		private int _confirm(final String message, final String title, final int optionType) throws Exception {
			// A one-element array carries the answer out of the Runnable, because an anonymous
			// class cannot assign to a local variable.
			final int[] answer = new int[1];
			// invokeAndWait blocks the worker thread until the dialog closes on the event thread.
			// It cannot be called from the event thread itself, so it is only used from
			// doCommands. Interruption or a failure inside the dialog is thrown from here, and the
			// worker then reports an error.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// The dialog is centered on this panel and returns the JOptionPane option that
					// the user chose.
					answer[0] = JOptionPane.showConfirmDialog(LiquidHandlingPanel.this, message, title, optionType);
				}
			});
			// Read only after invokeAndWait has returned, so the event thread has already written
			// the answer.
			return answer[0];
		}
	}
	
} // LiquidHandlingPanel
