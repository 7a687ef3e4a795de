/*
 * Builds one step of the protocol editor wizard for image processing settings: 3D deconvolution,
 * phase contrast and DIC options. The constructor creates every control with its defaults, links
 * each slider to a text field that shows the same value at a different scale, and lays the
 * controls out in titled groups. The deconvolution group is added only when the application is not
 * confocal. updateGuiInfoFromProtocol copies the current protocol's Deconvolution and
 * PhaseContrastDIC values into the controls, retrieveProtocolInfoFromGui writes them back, and
 * retrieveDeconvolutionInfoFromGUI maps the deconvolution controls onto static
 * DeconvolutionDefaults calls. lockUI disables the controls, while unlockUI and the load path
 * re-check the 3D deconvolution and QPI licenses from ScanManager; the noise combo box and
 * correction checkboxes appear only in a modal dialog but are fields of this panel, so every
 * method reads them directly.
 */
package com.api.applications.boxer.ui.panels.protocoleditor;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Deconvolution;
import com.api.applications.boxer.data.protocoldesign.PhaseContrastDIC;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfigConstants;
import com.api.applications.boxer.ui.components.userdefined.ActionButton;
import com.api.applications.boxer.ui.components.userdefined.BoxerComboBox;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.icsconnector.managers.ScanManager;
import com.api.image.processing.actions.decon.DeconvolutionConstants;
import com.api.image.processing.actions.decon.DeconvolutionDefaults;
import com.api.iwl.util.GuiUtil;
import com.api.ui.UIUtility;
import com.api.ui.components.FloatTextFieldControl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * <p>Description: Contains GUI controls for image processing information.</p>
 */
public class ImageProcessingCardPanel extends ProtocolEditorWizardCard {
	
	// GUI Components
	private final BoxerComboBox m_DeconvolutionMethodComboBox;
	/**
	 * Integer-valued spinner bounded to 1..20 with a default of 5. It is enabled only when 3D
	 * deconvolution is licensed, and two methods read its value with an Integer cast.
	 */
	private final BoxerNumberSpinner m_NumberOfCyclesSpinner;
	/**
	 * Opens m_DeconvolutionOptionsDialog. It is placed in the layout only on non-confocal systems.
	 */
	private final ActionButton m_OptionsButton;
	/**
	 * This checkbox and the three after it start selected and are placed only inside the options
	 * dialog, not on this panel.
	 */
	private final JCheckBox m_NormalizeIntensityCheckBox;
	private final JCheckBox m_CorrectBleachingCheckBox;
	private final JCheckBox m_ReplaceZLinesCheckBox;
	private final JCheckBox m_SmoothZLinesCheckBox;
	/**
	 * Lists the ProtocolConfigConstants.NoiseFiltering names and starts on the first one. Like the
	 * checkboxes, it is shown only in the options dialog.
	 */
	private final BoxerComboBox m_NoiseFilteringComboBox;
	/**
	 * Built once in the constructor and reused each time the options button is pressed. Its OK
	 * button is the one that lockUI and unlockUI toggle.
	 */
	private DeconvolutionOptionsDialog m_DeconvolutionOptionsDialog = null;
	/**
	 * High pass pair: the slider counts tenths (0..1000) and the field holds the value itself
	 * (0..100, one decimal), so slider 105 matches field 10.5.
	 */
	private final JSlider m_PhaseHighPassSlider;
	private final FloatTextFieldControl m_PhaseHighPassField;
	private final JCheckBox m_PhaseInvertToggle;
	/**
	 * Double-valued spinner for the DIC angle: 0..360 in steps of 5, default 135.
	 */
	private final BoxerNumberSpinner m_DICContrastAngleSpinner;
	/**
	 * Choosing the SCALED option enables the absorption slider, field and label. Any other option
	 * disables them.
	 */
	private final BoxerComboBox m_DICModulationModeComboBox;
	/**
	 * Absorption pair: the slider counts hundredths (0..100) and the field holds 0..1 with two
	 * decimals, so slider 37 matches field 0.37.
	 */
	private final JSlider m_DICAbsorptionFactorSlider;
	private final FloatTextFieldControl m_DICAbsorptionFactorField;
	/**
	 * Double-valued spinner for the prism angle: -90..90 in steps of 5, default 0.
	 */
	private final BoxerNumberSpinner m_DICPrismMotionSpinner;
	/**
	 * Kept as a field, unlike the other labels, because it is enabled and disabled together with
	 * the absorption slider and field.
	 */
	private final JLabel m_AbsorptionRateLabel;

	
	/**
	 * <p>Creates a new instance of ImageProcessingCardPanel</p>
	 * @param	parent			the containing window
	 * @param	asDialog		the parent wizard dialog
	 * @param	title			the name for this step
	 */
	public ImageProcessingCardPanel(BoxerAppWindow parent, IProtocolEditorWizardUI asDialog, String title) {

		// Call the base class constructor.
		super( parent, asDialog, title);

		// Add a description to the panel.
		m_Description = "Specify image processing options";
		updateTitleAndDescription();
		
		// Declare the widget dimensions.
		Dimension widget_dimension = new Dimension( 200, UIUtility.getDefaultWidgetHeight() );

		// Create the deconvolution method combo box.
		m_DeconvolutionMethodComboBox = new BoxerComboBox( ProtocolConfigConstants.DeconvolutionMethods.methods() );
		// The same 200-pixel Dimension is used as the minimum, maximum and preferred size, so
		// GridBagLayout keeps the width fixed. The drop-down list is given 250 pixels so longer
		// method names fit.
		m_DeconvolutionMethodComboBox.setMaximumSize( widget_dimension );
		m_DeconvolutionMethodComboBox.setMinimumSize( widget_dimension );
		m_DeconvolutionMethodComboBox.setPreferredSize( widget_dimension );
		m_DeconvolutionMethodComboBox.setDropDownWidth( 250 );
		// RATIO is also the method that retrieveDeconvolutionInfoFromGUI falls back to when
		// nothing is selected.
		m_DeconvolutionMethodComboBox.setSelectedItem(ProtocolConfigConstants.DeconvolutionMethods.RATIO.value());

		// Create the number of cycles spinner.
		BoxerSpinnerNumberModel cycle_number_model = new BoxerSpinnerNumberModel(5, 1, 20, 1 );
		// Model arguments are value 5, minimum 1, maximum 20 and step 1. The small and large
		// increments of 1 and 5 are set on the same model just below.
		m_NumberOfCyclesSpinner = new BoxerNumberSpinner(cycle_number_model);
		m_NumberOfCyclesSpinner.enforceLimits( true );
		((BoxerSpinnerNumberModel) m_NumberOfCyclesSpinner.getModel()).setSmallIncrement( 1 );
		((BoxerSpinnerNumberModel) m_NumberOfCyclesSpinner.getModel()).setLargeIncrement( 5 );	
		m_NumberOfCyclesSpinner.setMaximumSize( widget_dimension );
		m_NumberOfCyclesSpinner.setMinimumSize( widget_dimension );
		m_NumberOfCyclesSpinner.setPreferredSize( widget_dimension );
				
		// Create normalize intensity checkbox.
		m_NormalizeIntensityCheckBox = new JCheckBox( "Normalize Intensity");		
		m_NormalizeIntensityCheckBox.setToolTipText( "Linearize image intensity to improve consistency and to reduce discontinuities between Z sections." );		
		// All four correction checkboxes default to selected. _validationStep overwrites them only
		// when the protocol carries a Deconvolution object.
		m_NormalizeIntensityCheckBox.setSelected( true ); // default
		
		// Create correct bleaching checkbox.
		m_CorrectBleachingCheckBox = new JCheckBox( "Correct Bleaching" );		
		m_CorrectBleachingCheckBox.setToolTipText( "Adjust the overall image intensity to correct for photobleaching during Z stack measurement." );		
		m_CorrectBleachingCheckBox.setSelected( true ); // default
		
		// Create replace Z lines checkbox.
		m_ReplaceZLinesCheckBox = new JCheckBox( "Replace Z lines" );		
		m_ReplaceZLinesCheckBox.setToolTipText( "Indentify and replace defective pixels with the average of their neighboring elements." );		
		m_ReplaceZLinesCheckBox.setSelected( true ); // default
		
		// Create smooth Z lines checkbox.
		m_SmoothZLinesCheckBox = new JCheckBox( "Smooth Z lines" );		
		m_SmoothZLinesCheckBox.setToolTipText( "Smooth image intensities along the Z axis, where high frequencies are not expected." );		
		m_SmoothZLinesCheckBox.setSelected( true ); // default
		
		
		// Create the noise filtering combo box.
		widget_dimension = new Dimension( 120, UIUtility.getDefaultWidgetHeight() );
		// The noise combo box is 120 pixels wide. widget_dimension is given a new Dimension
		// instead of having its fields changed, so the sizes already handed to the method combo
		// box and cycles spinner stay as they are.
		m_NoiseFilteringComboBox = new BoxerComboBox( ProtocolConfigConstants.NoiseFiltering.nameList() );
		m_NoiseFilteringComboBox.setMaximumSize( widget_dimension );
		m_NoiseFilteringComboBox.setMinimumSize( widget_dimension );
		m_NoiseFilteringComboBox.setPreferredSize( widget_dimension );
		// Index 0 is the default noise filtering choice until a protocol is loaded.
		m_NoiseFilteringComboBox.setSelectedIndex( 0 );
		
		// Create the dialog used to collect additional deconvolution options from the user.
		m_DeconvolutionOptionsDialog = new DeconvolutionOptionsDialog();

		// Create a button to show the deconvolution options dialog.
		m_OptionsButton = new ActionButton( "More Options...");
		// The dialog must be constructed after the noise combo box and the four checkboxes,
		// because its constructor adds those fields to its own layout. It is modal, so
		// setVisible(true) blocks here until OK or Cancel disposes it.
		m_OptionsButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent event ) {
				m_DeconvolutionOptionsDialog.setVisible(true);
			}
		});
		
		
		// Define default phase contrast settings.
		double high_pass_value = 10;
		// Phase high pass defaults: 10 within 0..100, which puts the slider at 100 within 0..1000.
		double high_pass_min = 0;
		double high_pass_max = 100;
		double high_pass_increment = 0.5;
				
		// Create the high pass filter slider (slider units are tenths of the field value).
		m_PhaseHighPassSlider = new JSlider( SwingConstants.HORIZONTAL, 0, 1000, (int) (high_pass_value * 10));
		// The change listener writes slider/10 to the field, so slider 123 shows 12.3. It runs on
		// every value change, including changes made in code, which is why the load path sets the
		// field after the slider.
		m_PhaseHighPassSlider.setPreferredSize( new Dimension( 60, UIUtility.getDefaultWidgetHeight() ) );
		m_PhaseHighPassSlider.addChangeListener( new javax.swing.event.ChangeListener() {
			public void stateChanged( javax.swing.event.ChangeEvent event ) {
				float value = ((JSlider) event.getSource()).getValue();
				m_PhaseHighPassField.setValue( value / 10 );
			}
		});
		// The mouse wheel steps from the field's current value: Ctrl+Shift by 0.1 (one slider
		// unit), Ctrl by 10 (100 units), and no modifier by 1 (10 units). A negative rotation
		// increases the value. The slider's default model clamps results to 0..1000, and the
		// change listener then updates the field.
		m_PhaseHighPassSlider.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				
				if( e.isControlDown() && e.isShiftDown() ){
					// Adding the double literal 0.1 makes the sum a double, so Math.round returns
					// a long and needs the int cast. The other branches add an int to the field's
					// float value, and Math.round of a float already returns an int.
					if(e.getWheelRotation() < 0  )
						m_PhaseHighPassSlider.setValue((int)Math.round(10*( m_PhaseHighPassField.getValue() + .1 )));
					else 
						m_PhaseHighPassSlider.setValue((int)Math.round(10*( m_PhaseHighPassField.getValue() - .1 )));

				}else if( e.isControlDown() ){
					if(e.getWheelRotation() < 0  )
						m_PhaseHighPassSlider.setValue(Math.round(10*( m_PhaseHighPassField.getValue() + 10 )));
					else 
						m_PhaseHighPassSlider.setValue(Math.round(10*( m_PhaseHighPassField.getValue() - 10 )));
				}else{
					if(e.getWheelRotation() < 0  )
						m_PhaseHighPassSlider.setValue(Math.round(10*( m_PhaseHighPassField.getValue() + 1 )));
					else 
						m_PhaseHighPassSlider.setValue(Math.round(10*( m_PhaseHighPassField.getValue() - 1 )));
				}
			}
		});
		// Create the associated text field.
		m_PhaseHighPassField = new FloatTextFieldControl( 4, (float) high_pass_min, (float) high_pass_max, (float) high_pass_value );
		// The wheel and change listeners above use this field, but only when events fire, after
		// this assignment has run. One decimal of precision matches the slider's resolution of
		// 0.1.
		m_PhaseHighPassField.setPrecision( 1 );
		// On Enter, the field value times 10 is rounded onto the slider, and the slider's listener
		// writes the rounded value back. For example, 12.34 gives slider 123 and field 12.3. If
		// the slider already held that value, no change event fires and the field keeps its text.
		m_PhaseHighPassField.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent event ) {
				m_PhaseHighPassSlider.setValue( Math.round(m_PhaseHighPassField.getValue() * 10) );
			}
		} );
		
		// Create the phase invert checkbox.
		m_PhaseInvertToggle = new JCheckBox( "Invert phase polarity" );
		m_PhaseInvertToggle.setSelected( false );
		
		// Create the DIC contrast angle.
		BoxerSpinnerNumberModel contrast_angle_model = new BoxerSpinnerNumberModel( 135.0, 0.0, 360.0, 5.0 );
		m_DICContrastAngleSpinner = new BoxerNumberSpinner( contrast_angle_model );
		m_DICContrastAngleSpinner.enforceLimits( true );
				
		// Create the combo box for selecting DIC image modulation modes.
		widget_dimension = new Dimension( 80, UIUtility.getDefaultWidgetHeight() );
		// The option order matters. _validationStep uses the protocol's integer mode as an index
		// into this array, and both the constructor and _validationStep treat index 2 as the mode
		// that enables the absorption controls.
		String modulation_mode_options[] = ProtocolConfigConstants.DICIntensityModulation.DICIntensityModulationOptions();
		m_DICModulationModeComboBox = new BoxerComboBox ( modulation_mode_options );
		m_DICModulationModeComboBox.setMaximumSize( widget_dimension );
		m_DICModulationModeComboBox.setMinimumSize( widget_dimension );
		m_DICModulationModeComboBox.setPreferredSize( widget_dimension );
		m_DICModulationModeComboBox.setSelectedItem( modulation_mode_options[ 0 ] );
		m_DICModulationModeComboBox.addItemListener( new ItemListener() {
			public void itemStateChanged( ItemEvent event) {

				// Reads the model's current selection rather than the event item, so SELECTED and
				// DESELECTED events reach the same result. The QPI license is not consulted here;
				// unlockUI and _validationStep apply it afterwards.
				String selected_item = (String) ((BoxerComboBox) event.getSource()).getModel().getSelectedItem();
				if( selected_item.equals(ProtocolConfigConstants.DICIntensityModulation.SCALED.text() ) ) {
					m_DICAbsorptionFactorSlider.setEnabled(true);
					m_DICAbsorptionFactorField.setEnabled(true);
					m_AbsorptionRateLabel.setEnabled(true);
				} else {
					m_DICAbsorptionFactorSlider.setEnabled(false);
					m_DICAbsorptionFactorField.setEnabled(false);
					m_AbsorptionRateLabel.setEnabled(false);
				}
			}
		});
		
		// Define default slider values.
		int world_transform_value = 0;
		// Absorption defaults: slider 0 within 0..100, so the field starts at 0.00 within
		// 0.00..1.00.
		int world_transform_min = 0;
		int world_transform_max = 100;
		
		// Create the slider and text field for setting the absorption factor.
		m_DICAbsorptionFactorSlider = new JSlider( SwingConstants.HORIZONTAL, world_transform_min, world_transform_max, world_transform_value );
		m_DICAbsorptionFactorSlider.setPreferredSize( new Dimension( 80, UIUtility.getDefaultWidgetHeight() ) );
		m_DICAbsorptionFactorSlider.addChangeListener( new javax.swing.event.ChangeListener() {
			public void stateChanged( javax.swing.event.ChangeEvent event ) {
				JSlider source = (JSlider) event.getSource();
				// The division is done in float, so slider 37 becomes 0.37f in the field.
				float value = (float) source.getValue() / 100.0f;
				m_DICAbsorptionFactorField.setValue( value );				
			}
		});
		// Wheel steps in field units: Ctrl+Shift by about 0.01 (one slider unit), no modifier by
		// 0.1 (10 units), and Ctrl by 1 (the whole range). For example, with the field at 0.25,
		// Ctrl+Shift scrolling up gives 100 × 0.26…, about 26.0, which rounds to 26; the model
		// clamps the result to 0..100.
		m_DICAbsorptionFactorSlider.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				
				if( e.isControlDown() && e.isShiftDown() ){
					if(e.getWheelRotation() < 0  )
						m_DICAbsorptionFactorSlider.setValue((int)Math.round(100*( m_DICAbsorptionFactorField.getValue() + .010000000000000002 )));
					else 
						m_DICAbsorptionFactorSlider.setValue((int)Math.round(100*( m_DICAbsorptionFactorField.getValue() - .010000000000000002 )));

				}else if( e.isControlDown() ){
					if(e.getWheelRotation() < 0  )
						m_DICAbsorptionFactorSlider.setValue(Math.round(100*( m_DICAbsorptionFactorField.getValue() + 1 )));
					else 
						m_DICAbsorptionFactorSlider.setValue(Math.round(100*( m_DICAbsorptionFactorField.getValue() - 1 )));
				}else{
					if(e.getWheelRotation() < 0  )
						m_DICAbsorptionFactorSlider.setValue((int)Math.round(100*( m_DICAbsorptionFactorField.getValue() + .1 )));
					else 
						m_DICAbsorptionFactorSlider.setValue((int)Math.round(100*( m_DICAbsorptionFactorField.getValue() - .1 )));
				}
			}
		});
		// The field's range and start value come from the slider's integer bounds divided by 100,
		// so the two controls cannot disagree about limits.
		m_DICAbsorptionFactorField = new FloatTextFieldControl( 4, world_transform_min / 100.0f, 
			world_transform_max / 100.0f,  world_transform_value / 100.0f);
		m_DICAbsorptionFactorField.setPrecision( 2);
		// Rounds field × 100 onto the slider. For example, 0.456 gives 46, and the slider listener
		// then writes 0.46 back into the field.
		m_DICAbsorptionFactorField.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				m_DICAbsorptionFactorSlider.setValue(Math.round(m_DICAbsorptionFactorField.getValue() * 100) );
			}
		});
		
		// Create a label for the absorption factor controls.
		m_AbsorptionRateLabel = new JLabel( "Absorption rate:", SwingConstants.RIGHT );
		m_AbsorptionRateLabel.setToolTipText("Scaling Factor used to modulate DIC with Amplitude data [0.0 - 1.0]");

		// Enable or disable the slider as needed.
		if( m_DICModulationModeComboBox.getSelectedItem().equals( modulation_mode_options[ 2 ] ) ) {
			// Initial enablement has to be set explicitly here. The first option was selected
			// before the item listener was added, so the listener never ran for it, and this block
			// compares against options[2].
			m_DICAbsorptionFactorSlider.setEnabled(true);
			m_DICAbsorptionFactorField.setEnabled(true);
			m_AbsorptionRateLabel.setEnabled(true);
		} else {
			m_DICAbsorptionFactorSlider.setEnabled(false);
			m_DICAbsorptionFactorField.setEnabled(false);
			m_AbsorptionRateLabel.setEnabled(false);
		}
		
		// Define default prism motor values.
		double prism_value = 0;
		// Prism defaults: 0 within -90..90 with a step of 5. The step is also set as the spinner's
		// small increment.
		double prism_min = -90;
		double prism_max = 90;
		double step_size = 5;
			
		BoxerSpinnerNumberModel prism_motion_model = new BoxerSpinnerNumberModel( prism_value, prism_min, prism_max, step_size );
		m_DICPrismMotionSpinner = new BoxerNumberSpinner( prism_motion_model );
		m_DICPrismMotionSpinner.setSmallIncrement(step_size);
		m_DICPrismMotionSpinner.enforceLimits( true );
				
		// Create a panel to contain all controls.
		JPanel master_panel = new JPanel();
		// In master_panel's grid, the deconvolution group spans rows 0 and 1 of column 0 when
		// present. col then moves to 1, so the phase group (row 0) and the DIC group (row 1) stack
		// beside it. On a confocal system col stays 0 and the two groups fill the first column.
		add( master_panel, BorderLayout.CENTER );
		master_panel.setLayout( new GridBagLayout() );
		master_panel.setBorder( new EmptyBorder( 20, 0, 0, 0 ) );
		int row = 0;
		int col = 0;
		
		// Confocal systems get no deconvolution group. The deconvolution controls still exist and
		// are still loaded, saved and sent to DeconvolutionDefaults by the other methods, so they
		// keep their defaults or the last loaded values.
		if( BaseApplication.getInstance().isConfocal() == false ) {
			// Identify if the 3D deconvolution feature has been licensed by the user.
			boolean is_licensed = ScanManager.getSharedInstance().is3DDeconvolutionFeatureLicensed();

			// Create the deconvolution options panel.
			JPanel deconvolution_panel = new JPanel();
			// The 3D deconvolution license read above decides enablement only at construction;
			// unlockUI reads it again.
			deconvolution_panel.setLayout( new GridBagLayout() );
			TitledBorder titled_border = BorderFactory.createTitledBorder("Deconvolution Options");
			CompoundBorder compound_border = BorderFactory.createCompoundBorder( titled_border, BorderFactory.createEmptyBorder(2,2,2,2) );
			deconvolution_panel.setBorder( compound_border );
			master_panel.add( deconvolution_panel, new GridBagConstraints( col, 0, 1, 2, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
			col++;

			// Create a lable for the method control.
			JLabel method_label = new JLabel( "Method:", SwingConstants.RIGHT );
			method_label.setEnabled(true);
			method_label.setToolTipText("Intensity adjustment method used to iteratively resolve the original intensity.");
			deconvolution_panel.add( method_label, new GridBagConstraints( 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
			
			// Add the deconvolution method combo box.
			m_DeconvolutionMethodComboBox.setEnabled(true);
			deconvolution_panel.add( m_DeconvolutionMethodComboBox, new GridBagConstraints( 1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
			
			// Increment the row.
			row++;
			// A blank label in column 0 adds vertical space, so row advances by two between
			// visible controls; the phase and DIC groups repeat this pattern.
			deconvolution_panel.add( new JLabel( "      ", SwingConstants.RIGHT), new GridBagConstraints( 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
			row++;

			// Create a label for the cycles control.
			JLabel cycles_label = new JLabel( "Cycles:", SwingConstants.RIGHT );
			// The cycles label, spinner and options button depend on the 3D deconvolution license.
			// The method label and combo box are always enabled.
			cycles_label.setEnabled(is_licensed);
			cycles_label.setToolTipText("<HTML>Maximum number of deconvolution iterations.<BR>Processing may stop sooner, though, if the deconvolution residual rises after two consecutive iterations.");
			deconvolution_panel.add( cycles_label, new GridBagConstraints( 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
			
			// Add the cycles spinner.
			m_NumberOfCyclesSpinner.setEnabled(is_licensed);
			deconvolution_panel.add( m_NumberOfCyclesSpinner, new GridBagConstraints( 1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
			
			// Increment the row.
			row++;
			deconvolution_panel.add( new JLabel( "      ", SwingConstants.RIGHT), new GridBagConstraints( 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
			row++;
			// row is not advanced after this spacer, so the options button shares its row in
			// column 1.
			deconvolution_panel.add( new JLabel( "      ", SwingConstants.RIGHT), new GridBagConstraints( 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );

			// Add the options button.
			m_OptionsButton.setEnabled(is_licensed);
			deconvolution_panel.add( m_OptionsButton, new GridBagConstraints( 1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
		}
		
		// Identify if the QPI feature has been licensed by the user.
		boolean is_licensed = ScanManager.getSharedInstance().isIatia_QPI_Licensed();
		
		// Setup the phase contrast markup panel.
		JPanel phase_panel = new JPanel();
		// From here on, is_licensed is a new variable holding the QPI license. The earlier one was
		// scoped to the confocal check, and this one drives every phase and DIC control.
		phase_panel.setLayout( new GridBagLayout() );
		master_panel.add( phase_panel, new GridBagConstraints( col, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
		TitledBorder titled_border = BorderFactory.createTitledBorder("Phase Contrast Options");
		CompoundBorder compound_border = BorderFactory.createCompoundBorder( titled_border, BorderFactory.createEmptyBorder(2,2,2,2) );
		phase_panel.setBorder( compound_border );
		row = 0;
		
		// Create a label for the high pass filter slider.
		JLabel high_pass_label = new JLabel( "High pass filter:", SwingConstants.RIGHT );
		high_pass_label.setEnabled( is_licensed );
		m_PhaseHighPassSlider.setEnabled( is_licensed );
		m_PhaseHighPassField.setEnabled( is_licensed );
		m_PhaseInvertToggle.setEnabled( is_licensed );
		high_pass_label.setToolTipText("Multiplication factor on the high pass filter used during phase image calcuation [0. - 100.]");
		
		// Add the high pass controls to the panel.
		phase_panel.add( high_pass_label, new GridBagConstraints( 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
		phase_panel.add( m_PhaseHighPassSlider, new GridBagConstraints( 1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
		phase_panel.add( m_PhaseHighPassField, new GridBagConstraints( 2, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
		
		// Add the phase invert checkbox to the GUI.
		row++;
		phase_panel.add( new JLabel( "      ", SwingConstants.RIGHT), new GridBagConstraints( 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
		row++;
		phase_panel.add( new JLabel( "     ", SwingConstants.RIGHT), new GridBagConstraints( 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
		// The invert checkbox sits in column 1 under the slider, with a blank label holding column
		// 0.
		phase_panel.add( m_PhaseInvertToggle, new GridBagConstraints( 1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
		m_PhaseInvertToggle.setToolTipText("Invert the phase");
		
		
		// Setup the DIC markup panel.
		JPanel dic_panel = new JPanel();
		dic_panel.setLayout( new GridBagLayout() );
		// The DIC group shares column col with the phase group, one grid row below it.
		master_panel.add( dic_panel, new GridBagConstraints( col, 1, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
		titled_border = BorderFactory.createTitledBorder("DIC Options");
		compound_border = BorderFactory.createCompoundBorder( titled_border, BorderFactory.createEmptyBorder(2,2,2,2) );
		dic_panel.setBorder( compound_border );
		row = 0;
		
		// Create a label for the DIC contrast control.
		JLabel contrast_label = new JLabel( "Contrast angle (degrees):", SwingConstants.RIGHT );
		contrast_label.setEnabled( is_licensed );
		m_DICContrastAngleSpinner.setEnabled(is_licensed);
		contrast_label.setToolTipText("Represents angle of illumination [0.0 - 360.0]");
		
		// Add the contrast angle controls to the panel.
		dic_panel.add( contrast_label, new GridBagConstraints( 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
		dic_panel.add( m_DICContrastAngleSpinner, new GridBagConstraints( 1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
		row++;
		dic_panel.add( new JLabel( "      ", SwingConstants.RIGHT), new GridBagConstraints( 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
		row++;
		
		// Create a label for the prism motor control.
		JLabel prism_label = new JLabel( "Combiner prism (degrees):", SwingConstants.RIGHT );
		prism_label.setEnabled( is_licensed );
		m_DICPrismMotionSpinner.setEnabled(is_licensed);
		prism_label.setToolTipText("Angle of Wollaston prism [-90.0 - 90.0]");
		
		// Add the prism motor controls to the panel.
		dic_panel.add( prism_label, new GridBagConstraints( 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
		dic_panel.add( m_DICPrismMotionSpinner, new GridBagConstraints( 1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );

		// Create the intensity modulation controls.
		row++;
		dic_panel.add( new JLabel( "      ", SwingConstants.RIGHT), new GridBagConstraints( 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
		row++;
		JLabel intensity_label = new JLabel( "Intensity modulation:", SwingConstants.RIGHT );
		intensity_label.setEnabled( is_licensed );
		// Enabling the modulation combo box does not enable the absorption controls. Those keep
		// the state chosen from the initial selection above.
		m_DICModulationModeComboBox.setEnabled( is_licensed );
		intensity_label.setToolTipText("Method of modulating DIC image with Amplitude data");
		dic_panel.add( intensity_label, new GridBagConstraints( 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
		dic_panel.add( m_DICModulationModeComboBox, new GridBagConstraints( 1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );

		// Create the scaling factor controls.
		row++;
		dic_panel.add( new JLabel( "      ", SwingConstants.RIGHT), new GridBagConstraints( 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
		row++;
		// The absorption row uses the same label, slider and field columns as the high pass row.
		dic_panel.add( m_AbsorptionRateLabel, new GridBagConstraints( 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
		dic_panel.add( m_DICAbsorptionFactorSlider, new GridBagConstraints( 1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
		dic_panel.add( m_DICAbsorptionFactorField, new GridBagConstraints( 2, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
	}


	// Methods
	/**
	 * <p>This method displays the configuration information on the GUI.</p>
	*/
	public void updateGuiInfoFromProtocol() {

		// Store a reference to the active protocol.
		AcquisitionProtocol active_protocol = ProtocolConfig.getCurrentProtocol();

		// When there is no current protocol, nothing is loaded and the controls keep their values.
		if( active_protocol != null ) {
			_validationStep( active_protocol );
		}
	}

	/**
	 * <p>This method updates the validation GUI after a change in the configuration information.</p>
	 * @param	active_protocol		The active protocol.
	 */
	private void _validationStep( AcquisitionProtocol active_protocol ) {

		// Deconvolution values are loaded only when the protocol has a Deconvolution object. A
		// null method or noise filtering string leaves that combo box on its current item.
		if( active_protocol.getDeconvolution() != null ) {
			String str_value = active_protocol.getDeconvolution().getMethod();
			if( str_value != null ) {
				m_DeconvolutionMethodComboBox.setSelectedItem( str_value );
			}

			m_NormalizeIntensityCheckBox.setSelected( active_protocol.getDeconvolution().isNormalize_intensity() );
			// The protocol's cycle count goes to the spinner as is. retrieveProtocolInfoFromGui
			// later casts the spinner value back to Integer.
			m_NumberOfCyclesSpinner.setValue( active_protocol.getDeconvolution().getNumber_cycles() );
			m_CorrectBleachingCheckBox.setSelected( active_protocol.getDeconvolution().isCorrect_bleaching() );
			m_ReplaceZLinesCheckBox.setSelected( active_protocol.getDeconvolution().isReplace_zlines() );
			m_SmoothZLinesCheckBox.setSelected( active_protocol.getDeconvolution().isSmooth_zlines() );


			str_value = active_protocol.getDeconvolution().getNoise_filtering();
			if( str_value != null ) {
				m_NoiseFilteringComboBox.setSelectedItem( str_value );
			}
		}
		
		// Update the phase contrast parameters.
		PhaseContrastDIC phase_settings = active_protocol.getCombining().getPhaseImage();
		// The phase section expects getCombining() and getPhaseImage() to be non-null. The slider
		// is set first because its listener overwrites the field with slider/10; setting the field
		// last keeps the protocol's value. For example, 10.25 puts the slider at 103, the listener
		// shows 10.3, and the field is then reset to 10.25.
		m_PhaseHighPassSlider.setValue( Math.round(phase_settings.getHighPassFilter() * 10) );
		m_PhaseHighPassField.setValue( phase_settings.getHighPassFilter() );
		m_PhaseInvertToggle.setSelected( phase_settings.getInvertPhase() );
		// The float angles are widened to double, so the spinners hold Double values that
		// retrieveProtocolInfoFromGui casts back.
		m_DICContrastAngleSpinner.setValue( Float.valueOf( phase_settings.getDICContrastAngle() ).doubleValue() );
		m_DICPrismMotionSpinner.setValue( Float.valueOf( phase_settings.getDICPrismMotion() ).doubleValue() );
		// This value is rounded to the nearest slider unit. As with the high pass controls, the
		// slider is set before the field, so the field keeps the exact protocol value even when
		// the slider value does not change.
		m_DICAbsorptionFactorSlider.setValue( (int) Math.round(phase_settings.getDICAbsorptionFactor() * 100.) );
		m_DICAbsorptionFactorField.setValue( phase_settings.getDICAbsorptionFactor() );
		
		// Set the DIC intensity modulation mode.
		String modulation_mode_options[] = ProtocolConfigConstants.DICIntensityModulation.DICIntensityModulationOptions();
		// getDICModulationMode() is used as an array index, so it must be within the option
		// array's bounds. A change of selection fires the item listener, which toggles the
		// absorption controls without checking the license; the block below then sets their final
		// state.
		m_DICModulationModeComboBox.setSelectedItem( modulation_mode_options[ phase_settings.getDICModulationMode() ] );
		
		// Enable or disable the slider as needed.
		boolean is_licensed = ScanManager.getSharedInstance().isIatia_QPI_Licensed();
		// The absorption controls are enabled only for mode 2 with a QPI license, whatever the
		// item listener just did.
		if( (phase_settings.getDICModulationMode() == 2) && is_licensed ) {
			m_DICAbsorptionFactorSlider.setEnabled(true);
			m_DICAbsorptionFactorField.setEnabled(true);
			m_AbsorptionRateLabel.setEnabled(true);
		} else {
			m_DICAbsorptionFactorSlider.setEnabled(false);
			m_DICAbsorptionFactorField.setEnabled(false);
			m_AbsorptionRateLabel.setEnabled(false);
		}
	}

	/**
	 * <p>This method populates the protocol information using data from the GUI.</p>
	*/
	public void retrieveProtocolInfoFromGui() {

		// Store a reference to the current protocol.
		AcquisitionProtocol current_protocol = ProtocolConfig.getCurrentProtocol();

		// Values are written back only when a current protocol exists. The float fields are read
		// directly, and the spinners' Double values are narrowed to float.
		if( current_protocol != null ) {
			// Set the phase contrast parameters.
			PhaseContrastDIC phase_settings = current_protocol.getCombining().getPhaseImage();
			phase_settings.setHighPassFilter( m_PhaseHighPassField.getValue() );
			phase_settings.setInvertPhase( m_PhaseInvertToggle.isSelected() );
			phase_settings.setDICContrastAngle( ((Double) m_DICContrastAngleSpinner.getValue()).floatValue() );
			// The mode is stored as the selected option's text, while _validationStep reads it
			// back as an index into the same option array.
			phase_settings.setDICModulationMode( (String) m_DICModulationModeComboBox.getSelectedItem() );
			phase_settings.setDICAbsorptionFactor( m_DICAbsorptionFactorField.getValue() );
			phase_settings.setDICPrismMotion( ((Double) m_DICPrismMotionSpinner.getValue()).floatValue() );
			
			// This path expects getDeconvolution() to be non-null. The deconvolution values are
			// written even when the deconvolution group is not shown, so a confocal protocol
			// receives this panel's defaults or the values last loaded.
			Deconvolution deconvolution = current_protocol.getDeconvolution();
			deconvolution.setMethod( (String) m_DeconvolutionMethodComboBox.getSelectedItem() );
			deconvolution.setNoise_filtering( (String) m_NoiseFilteringComboBox.getSelectedItem() );
			// The Integer cast relies on the cycles model holding Integer values, as its int
			// constructor arguments imply.
			deconvolution.setNumber_cycles( (Integer) m_NumberOfCyclesSpinner.getValue() );
			deconvolution.setReplace_zlines( m_ReplaceZLinesCheckBox.isSelected() );
			deconvolution.setSmooth_zlines( m_SmoothZLinesCheckBox.isSelected() );
			deconvolution.setNormalize_intensity( m_NormalizeIntensityCheckBox.isSelected() );
			deconvolution.setCorrect_bleaching( m_CorrectBleachingCheckBox.isSelected() );			
		}
	}


	/** 
	 * <p>Disables UI components.</p>
	*/
	public void lockUI() {
		
		// Disables each control regardless of license. In the options dialog only OK is disabled,
		// and m_OptionsButton is not changed here.
		m_DeconvolutionMethodComboBox.setEnabled( false );
		m_NumberOfCyclesSpinner.setEnabled( false );
		m_NormalizeIntensityCheckBox.setEnabled( false );
		m_CorrectBleachingCheckBox.setEnabled( false );
		m_ReplaceZLinesCheckBox.setEnabled( false );
		m_SmoothZLinesCheckBox.setEnabled( false );
		m_NoiseFilteringComboBox.setEnabled( false );
		m_DeconvolutionOptionsDialog.getOKButton().setEnabled(false);
		
		m_PhaseHighPassSlider.setEnabled( false );
		m_PhaseHighPassField.setEnabled( false );
		m_PhaseInvertToggle.setEnabled( false );
		m_DICContrastAngleSpinner.setEnabled( false );
		m_DICModulationModeComboBox.setEnabled( false );
		m_DICAbsorptionFactorSlider.setEnabled( false );
		m_DICAbsorptionFactorField.setEnabled( false );
		m_DICPrismMotionSpinner.setEnabled( false );
		m_AbsorptionRateLabel.setEnabled(false);
		
	}

	/** 
	 * <p>Enables UI components.</p>
	*/
	public void unlockUI() {

		// Re-reads both licenses. The cycles spinner needs the 3D deconvolution license, and the
		// six phase and DIC controls below need QPI. The method and noise combo boxes, the
		// checkboxes and the dialog's OK button are enabled unconditionally. Controls whose
		// license is missing are not touched, so they keep the state left by lockUI or the
		// constructor.
		boolean is_licensed = ScanManager.getSharedInstance().is3DDeconvolutionFeatureLicensed();
		boolean QPI_Licensed = ScanManager.getSharedInstance().isIatia_QPI_Licensed();
		
		if (is_licensed){
			m_NumberOfCyclesSpinner.setEnabled( true );
		}
		m_DeconvolutionMethodComboBox.setEnabled( true );
		m_NormalizeIntensityCheckBox.setEnabled( true );
		m_CorrectBleachingCheckBox.setEnabled( true );
		m_ReplaceZLinesCheckBox.setEnabled( true );
		m_SmoothZLinesCheckBox.setEnabled( true );
		m_NoiseFilteringComboBox.setEnabled( true );
		m_DeconvolutionOptionsDialog.getOKButton().setEnabled( true );
		
		if (QPI_Licensed){
			m_PhaseHighPassSlider.setEnabled( true );
			m_PhaseHighPassField.setEnabled( true );
			m_PhaseInvertToggle.setEnabled( true );
			m_DICContrastAngleSpinner.setEnabled( true );
			m_DICModulationModeComboBox.setEnabled( true );
			m_DICPrismMotionSpinner.setEnabled( true );
		}
		
		// The absorption controls follow the selected mode text here, not an index: SCALED with a
		// QPI license enables them, and anything else disables them.
		String selectedItem = (String)m_DICModulationModeComboBox.getModel().getSelectedItem();
		if( (selectedItem.equals( ProtocolConfigConstants.DICIntensityModulation.SCALED.text() )) && QPI_Licensed ) {
			m_DICAbsorptionFactorSlider.setEnabled(true);
			m_DICAbsorptionFactorField.setEnabled(true);
			m_AbsorptionRateLabel.setEnabled(true);
		} else {
			m_DICAbsorptionFactorSlider.setEnabled(false);
			m_DICAbsorptionFactorField.setEnabled(false);
			m_AbsorptionRateLabel.setEnabled(false);
		}
		
	}
	
	/**
	 * <p>Populates the deconvolution method settings using data retrieved from the GUI.</p>
	 */
	public void retrieveDeconvolutionInfoFromGUI() {

		// Maps the method text onto a DeconvolutionConstants code, starting from
		// DECON_METHOD_RATIO. A null selection logs a warning and keeps RATIO. A text that matches
		// none of the four values also keeps RATIO, but without a warning.
		String str_value = (String) m_DeconvolutionMethodComboBox.getSelectedItem();
		int option = DeconvolutionConstants.DECON_METHOD_RATIO;
		if( str_value != null ) {
			if( str_value.equals( ProtocolConfigConstants.DeconvolutionMethods.RATIO.value() ) ) {
				option = DeconvolutionConstants.DECON_METHOD_RATIO;
			} else if( str_value.equals( ProtocolConfigConstants.DeconvolutionMethods.ERATIO.value() ) ) {
				option = DeconvolutionConstants.DECON_METHOD_ENHANCED_RATIO;
			} else if( str_value.equals( ProtocolConfigConstants.DeconvolutionMethods.ADDITIVE.value() ) ) {
				option = DeconvolutionConstants.DECON_METHOD_ADDITIVE;
			} else if( str_value.equals( ProtocolConfigConstants.DeconvolutionMethods.EADDITIVE.value() ) ) {
				option = DeconvolutionConstants.DECON_METHOD_ENHANCED_ADDITIVE;
			}
		}
		else {
			Debug.warn( this, "A deconvolution method has not been defined, using the default method: " + ProtocolConfigConstants.DeconvolutionMethods.RATIO.value() );
		}

		DeconvolutionDefaults.setMethod( option );

		// Get the number of cycles from the spinner.
		int num_cycles = 10;
		// The cycle count must be positive. Otherwise a warning is logged and 10 is used, which
		// differs from the spinner's own default of 5.
		int rv =  (Integer) m_NumberOfCyclesSpinner.getValue();
		if( rv > 0 ) {
			num_cycles = rv;
		} else {
			Debug.warn( this, "The number of cycles for deconvolution should be larger then 0; The value defined '" + rv + "' is not valid. The default value " + num_cycles + " will be used" );
		}
		DeconvolutionDefaults.setNumberCycles( num_cycles );
		
		// Determine what type of noise filtering method should be performed.
		str_value = (String) m_NoiseFilteringComboBox.getSelectedItem();
		// The noise filtering method is set only for a recognised text. A null or unmatched
		// selection leaves the DeconvolutionDefaults setting unchanged and logs nothing.
		if( str_value != null ) {
			if( str_value.equals( ProtocolConfigConstants.NoiseFiltering.HIGH.text() ) ) {
				DeconvolutionDefaults.setNoiseFilteringMethod( DeconvolutionConstants.NOISE_FILTERING_HIGH );
			} else  if( str_value.equals( ProtocolConfigConstants.NoiseFiltering.MEDIUM.text() ) ) {
				DeconvolutionDefaults.setNoiseFilteringMethod( DeconvolutionConstants.NOISE_FILTERING_MEDIUM );
			} else if( str_value.equals( ProtocolConfigConstants.NoiseFiltering.LOW.text() ) ) {
				DeconvolutionDefaults.setNoiseFilteringMethod( DeconvolutionConstants.NOISE_FILTERING_LOW );
			} else if( str_value.equals( ProtocolConfigConstants.NoiseFiltering.AUTOMATIC.text() ) ) {
				DeconvolutionDefaults.setNoiseFilteringMethod( DeconvolutionConstants.NOISE_FILTERING_AUTOMATIC );
			}
		}
		
		// Apply the intensity normalization and bleach correction settings.
		DeconvolutionDefaults.setNormalizationCorrectionPerformed( m_NormalizeIntensityCheckBox.isSelected() );
		// The four correction checkboxes map one-to-one onto DeconvolutionDefaults flags, read
		// from their current selection state.
		DeconvolutionDefaults.setBleachCorrectionPerformed( m_CorrectBleachingCheckBox.isSelected() );
		
		// Apply the artefact removal settings.
		DeconvolutionDefaults.setZLineCorrectionPerformed( m_ReplaceZLinesCheckBox.isSelected() );
		DeconvolutionDefaults.setZLineSmoothingPerformed( m_SmoothZLinesCheckBox.isSelected() );
	}
	
	
	// Inner Classes
	/**
	 * <p>Dialog collecting additional deconvolution options from the user.</p>
	 */
	private class DeconvolutionOptionsDialog extends JDialog {

		// Declare the GUI components.
		private final JButton m_CancelButton;
		/**
		 * Exposed through getOKButton so lockUI and unlockUI can toggle it. The Cancel button has
		 * no accessor and stays enabled.
		 */
		private final JButton m_OKButton;

		
		/**
		 * <p>Creates a new instance of DeconvolutionOptionsDialog.</p>
		 */
		public DeconvolutionOptionsDialog() {
			// Modal dialog owned by the frame that contains m_ParentInternalFrame. Because it is
			// an inner class, it can place the outer panel's noise combo box and checkboxes in its
			// own layout, so those fields must already exist when it is built.
			super( JOptionPane.getFrameForComponent( (Component) m_ParentInternalFrame ), true );
			
			// Set the dialog size.
			int dialog_width = 250;
			int dialog_height = 250;
			
			// Center the dialog in the screen.
			setTitle( "3D Deconvolution Options" );
			// The 250 × 250 size is passed to GuiUtil.centerWindow, and resizing is then turned
			// off so the layout stays fixed.
			GuiUtil.centerWindow( this, dialog_width, dialog_height );
			setResizable( false );

			// Get the content pane.
			Container contentPane = getContentPane();

			// Add a panel to the dialog.
			JPanel main_panel = new JPanel();
			main_panel.setBorder( GuiUtil.etchedBorder );
			main_panel.setLayout( new BorderLayout() );		
			contentPane.add( main_panel, BorderLayout.CENTER );

			// Create a center panel.
			JPanel center_panel = new JPanel();
			center_panel.setLayout( new BorderLayout() );		
			main_panel.add( center_panel, BorderLayout.CENTER );

			// Add a panel to display the noise filtering.
			JPanel noise_panel = new JPanel(); 
			noise_panel.setLayout( new GridBagLayout() );
			noise_panel.setBorder( new EmptyBorder( 10, 0, 10, 0 ) );
			// The noise row sits at the top of center_panel, and the corrections group takes the
			// remaining center area.
			center_panel.add( noise_panel, BorderLayout.NORTH );
			int row = 0;

			// Add a label for the combo box.
			JLabel noise_label = new JLabel( "Noise Filtering:", SwingConstants.RIGHT );
			noise_label.setToolTipText("Amount of noise filtering to use during deconvolution. The filter is designed to reduce high frequency read-noise and shot noise.");
			noise_panel.add( noise_label, new GridBagConstraints( 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );

			// Add the combo controls.
			noise_panel.add( m_NoiseFilteringComboBox, new GridBagConstraints( 1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );

			// Add a panel to hold the corrections.
			JPanel correction_panel = new JPanel();
			correction_panel.setToolTipText("Pre-processing corrections designed to improve linearity and to compensate for measurement artifacts such as photobleaching.");
			correction_panel.setLayout( new GridBagLayout() );
			TitledBorder titled_border = BorderFactory.createTitledBorder("Correction Options");
			CompoundBorder compound_border = BorderFactory.createCompoundBorder( titled_border, BorderFactory.createEmptyBorder(2,2,2,2) );
			correction_panel.setBorder( compound_border );
			center_panel.add( correction_panel, BorderLayout.CENTER );
			row = 0;
			
			// Add the associated checkboxes.
			correction_panel.add( m_NormalizeIntensityCheckBox, new GridBagConstraints( 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
			// Each correction checkbox takes its own row in a single column.
			row++;
			correction_panel.add( m_CorrectBleachingCheckBox, new GridBagConstraints( 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
			row++;
			correction_panel.add( m_ReplaceZLinesCheckBox, new GridBagConstraints( 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );
			row++;
			correction_panel.add( m_SmoothZLinesCheckBox, new GridBagConstraints( 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 1, 1, 1, 1), 0, 0 ) );

			// Create the OK button.
			m_OKButton = new JButton( "   OK   " );
			// OK and Cancel both only dispose the dialog. The controls are the panel's own fields
			// and hold their new states as soon as they are changed, so either button keeps them;
			// they reach the protocol through retrieveProtocolInfoFromGui.
			m_OKButton.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent event ) {
					DeconvolutionOptionsDialog.this.dispose();
				}
			});

			// Create the Cancel button.
			m_CancelButton = new JButton( "Cancel" );
			m_CancelButton.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent event ) {
					DeconvolutionOptionsDialog.this.dispose();
				}
			});

			// Place the buttons in a right-justified panel.
			JPanel button_panel = new JPanel();
			// The buttons are right-aligned in a row under a horizontal separator at the bottom of
			// the dialog.
			button_panel.setLayout( new FlowLayout( FlowLayout.RIGHT ) );
			button_panel.add( m_OKButton );
			button_panel.add( m_CancelButton );
			
			// Add the button panel to a separator panel.	
			JPanel separator_panel = new JPanel();
			separator_panel.setLayout( new BorderLayout() );
			JSeparator separator = new JSeparator( SwingConstants.HORIZONTAL );
			separator_panel.add( separator, BorderLayout.NORTH );
			separator_panel.add( button_panel, BorderLayout.CENTER );
			main_panel.add( separator_panel, BorderLayout.SOUTH );
		}
		
		/** 
		 * <p>Get a reference to the OK button component.</p>
		 * @return a JButton referening to the "Ok" button.
		 */
		public JButton getOKButton() {
			// Returns the same button each time, so lockUI and unlockUI change the one shown in
			// the dialog.
			return( m_OKButton );
		}
	}
}
