/*
 * Builds a Swing panel for setting the fixed spacing between fields in a well: either explicit X
 * and Y spacings in µm, or an overlap percentage that is turned into X and Y spacings from the
 * field's width and height. It also holds a circular-pattern checkbox, an acquisition pattern
 * panel and an "allow field selection" checkbox. User edits are written straight into the shared
 * FieldSetupModel. Changes come back in three ways: the model's "Field.fixed_type" property, plate
 * map events for the current protocol, and any protocol event. Each of these calls
 * _updateFromModel to refresh the controls. The m_IsListening flag makes the radio button
 * listeners and propertyChange ignore events while lockUI and unlockUI change enablement.
 */
package com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup;

import com.api.applications.boxer.data.protocoldesign.ProtocolConfigConstants;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclPlateMapEvent;
import com.api.applications.boxer.events.PclPlateMapListener;
import com.api.applications.boxer.ui.components.userdefined.AcquisitionButtonPanel;
import com.api.applications.boxer.ui.test.IncellTestUtils;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICScanner;
import com.api.ui.UIUtility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * A special control components which go into the field setup panel.
 * 
 */
public class FieldSetupFixedSpacingPanel extends JPanel implements PropertyChangeListener, CrtProtocolListener,
        PclPlateMapListener {

    /**
     * Spinners for the fixed X and Y spacing between fields.
     */
    protected BoxerNumberSpinner m_FieldSpacingXSpinner, m_FieldSpacingYSpinner;

    /**
     * Overlap percentage spinner, limited to -800 to 100 with step 1 and large increment 10. It is
     * enabled only while the overlap radio button is selected.
     */
    protected BoxerNumberSpinner m_FieldSpacingPercentageSpinner;

    /**
     * Mutually exclusive via a ButtonGroup. Selecting one sets the model's FixedSpacingType and
     * decides which spinners are enabled.
     */
    protected JRadioButton m_FixedSpacingRadioButton, m_OverlapRadioButton;

    /**
     * The JTextField which holds the fixed spacing values.
     */
    private JFormattedTextField m_SpacingXTextField;

    /**
     * The formatter which controls input to the spacing boxes.
     */
    private NumberFormatter m_SpacingFormatter;

    /**
     * The JTextField which holds the fixed spacing values.
     */
    private JFormattedTextField m_SpacingYTextField;

    /**
     * The FieldSetupModel which drives this.
     */
    private FieldSetupModel m_Model;

    /**
     * The AcquisitionButtonPanel is used instead of managing own control set.
     */
    private AcquisitionButtonPanel m_AcquisitionButtonPanel;

    /**
     * A flag indicating that changes to controls should be ignored.
     */
    private boolean m_IsListening = true;

    /**
     * Camera taken from the shared scanner instance during construction.
     */
    private ICCamera m_Camera;

    /**
     * Mirrors and sets the model's allow-field-selection flag.
     */
    private JCheckBox m_AllowFieldSelectionCheckBox;

    /**
     * When checked, the model type is FIXED_CIRCULAR; otherwise it is FIXED.
     */
    private JCheckBox m_CircularPattern;

    /**
     * Create a new instance with a FieldSetupModel to drive it.
     * 
     * @param model
     */
    public FieldSetupFixedSpacingPanel(FieldSetupModel model) {
        // The model must be assigned first because every listener built below reads m_Model when
        // it fires.
        m_Model = model;

        // Locals.
        int labelHeight;
        // Width of 80 pixels at the default widget height, used as the min, max and preferred size
        // so the X and Y spinners never stretch in the layout.
        final Dimension thinControlSize = new Dimension(80, UIUtility.getDefaultWidgetHeight());
        double initXValue, minXValue, maxXValue, xValueLargeIncrement;
        double initYValue, minYValue, maxYValue, yValueLargeIncrement;
        int n;

        // Set default values
        initXValue = 0.0;
        // X and Y spacing both range from -10000 to 10000 µm, with a large increment of 100.
        minXValue = -10000.0;
        maxXValue = 10000.0;
        xValueLargeIncrement = 100.0;

        initYValue = 0.0;
        minYValue = -10000.0;
        maxYValue = 10000.0;
        yValueLargeIncrement = 100.0;

        labelHeight = UIUtility.getDefaultWidgetHeight();

        // Instantiate components and lay out
        m_FixedSpacingRadioButton = new JRadioButton("Use a fixed spacing between fields");
        // Skipped while m_IsListening is false. It acts only on selection, so the deselect event
        // of the other button in the group changes nothing.
        m_FixedSpacingRadioButton.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                if (m_IsListening == false) {
                    return;
                }

                if (((JRadioButton) e.getSource()).isSelected()) {
                    // Fixed XY mode enables the X/Y spinners and disables the percentage spinner.
                    // The overlap listener below does the reverse.
                    m_Model.setFixedSpacingType(FieldSetupModel.FixedSpacingType.FIXED_SPACING_XY);

                    m_FieldSpacingXSpinner.setEnabled(true);
                    m_FieldSpacingYSpinner.setEnabled(true);

                    m_FieldSpacingPercentageSpinner.setEnabled(false);
                }
            }
        });

        m_OverlapRadioButton = new JRadioButton("Specify spacing as a percentage of field width");
        m_OverlapRadioButton.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                if (m_IsListening == false) {
                    return;
                }

                if (((JRadioButton) e.getSource()).isSelected()) {
                    m_Model.setFixedSpacingType(FieldSetupModel.FixedSpacingType.FIXED_SPACING_OVERLAP);

                    m_FieldSpacingXSpinner.setEnabled(false);
                    m_FieldSpacingYSpinner.setEnabled(false);

                    m_FieldSpacingPercentageSpinner.setEnabled(true);
                }
            }
        });

        // The group guarantees that selecting one radio button deselects the other, so each switch
        // fires a select event on one button and a deselect on the other.
        ButtonGroup bg = new ButtonGroup();
        bg.add(m_OverlapRadioButton);
        bg.add(m_FixedSpacingRadioButton);

        // x dimension spinner
        BoxerSpinnerNumberModel snm = new BoxerSpinnerNumberModel(initXValue, minXValue, maxXValue, xValueLargeIncrement);
        m_FieldSpacingXSpinner = new BoxerNumberSpinner(snm);
        m_FieldSpacingXSpinner.enforceLimits(true);
        m_FieldSpacingXSpinner.setMaximumSize(thinControlSize);
        m_FieldSpacingXSpinner.setMinimumSize(thinControlSize);
        m_FieldSpacingXSpinner.setPreferredSize(thinControlSize);

        // Unlike the radio listeners, this does not check m_IsListening. Values set
        // programmatically, for example by _updateFromModel or by the percentage listener, are
        // also written back to the model.
        m_FieldSpacingXSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                Double value = ((Number) ((JSpinner) e.getSource()).getValue()).doubleValue();
                // Any zero, including negative zero, is rewritten as 0.0. The model still receives
                // the value read before the rewrite.
                if (value == 0) {
                    ((JSpinner) e.getSource()).setValue(0.0);
                }
                m_Model.setFixedSpacingXY_X(value);
            }
        });

        // Takes the spinner's editor text field so a custom formatter can replace its default
        // number format. This assumes the editor is a JSpinner.DefaultEditor.
        m_SpacingXTextField = ((JSpinner.DefaultEditor) m_FieldSpacingXSpinner.getEditor()).getTextField();

        // Set up the text field formatting
        m_SpacingFormatter = new NumberFormatter(new DecimalFormat("#########0.00"));
        m_SpacingFormatter.setValueClass(Double.class);

        // The same formatter serves as default, display and edit formatter, and this factory is
        // shared by both the X and Y text fields.
        DefaultFormatterFactory factory = new DefaultFormatterFactory(m_SpacingFormatter, m_SpacingFormatter,
                m_SpacingFormatter);
        m_SpacingXTextField.setFormatterFactory(factory);

        // y dimension spinner
        snm = new BoxerSpinnerNumberModel(initYValue, minYValue, maxYValue, yValueLargeIncrement);
        m_FieldSpacingYSpinner = new BoxerNumberSpinner(snm);
        m_FieldSpacingYSpinner.enforceLimits(true);
        m_FieldSpacingYSpinner.setMaximumSize(thinControlSize);
        m_FieldSpacingYSpinner.setMinimumSize(thinControlSize);
        m_FieldSpacingYSpinner.setPreferredSize(thinControlSize);

        m_FieldSpacingYSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                Double value = ((Number) ((JSpinner) e.getSource()).getValue()).doubleValue();
                if (value == 0) {
                    ((JSpinner) e.getSource()).setValue(0.0);
                }
                m_Model.setFixedSpacingXY_Y(value);
            }
        });
        m_SpacingYTextField = ((JSpinner.DefaultEditor) m_FieldSpacingYSpinner.getEditor()).getTextField();
        m_SpacingYTextField.setFormatterFactory(factory);

        // Allowed overlap runs from -800% to 100%, starting at 0.
        m_FieldSpacingPercentageSpinner = new BoxerNumberSpinner(new BoxerSpinnerNumberModel(0.0, -800.0, 100.0, 1.0));
        ((BoxerSpinnerNumberModel) m_FieldSpacingPercentageSpinner.getModel()).setLargeIncrement(10.0);
        Dimension thinSize = new Dimension(72, UIUtility.getDefaultWidgetHeight());
        m_FieldSpacingPercentageSpinner.setMaximumSize(thinSize);
        m_FieldSpacingPercentageSpinner.setMinimumSize(thinSize);
        m_FieldSpacingPercentageSpinner.setPreferredSize(thinSize);
        // Does nothing unless overlap mode is selected. Because of this, the programmatic setValue
        // in _updateFromModel does not recompute X/Y while fixed mode is active.
        m_FieldSpacingPercentageSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent event) {
                if (!m_OverlapRadioButton.isSelected()) {
                    return;
                }

                // The percentage is converted to a fraction. The model stores the percentage
                // itself, as fraction times 100, and it is stored before the range check below
                // runs.
                double percentageSpinnerVal = ((Number) ((BoxerNumberSpinner) event.getSource()).getValue())
                        .doubleValue() / 100.;
                m_Model.setFixedSpacingOverlap(percentageSpinnerVal * 100.);
                // Keeps the fraction within the model's minimum and maximum divided by 100, that
                // is -8.0 to 1.0. An out-of-range value is written back to the spinner as a
                // percentage.
                if (percentageSpinnerVal < (Double) ((BoxerSpinnerNumberModel) m_FieldSpacingPercentageSpinner.getModel())
                        .getMinimum() / 100.0) {
                    percentageSpinnerVal = (Double) ((BoxerSpinnerNumberModel) m_FieldSpacingPercentageSpinner.getModel())
                            .getMinimum() / 100.0;
                    m_FieldSpacingPercentageSpinner.setValue(100.0 * percentageSpinnerVal);
                } else if (percentageSpinnerVal > (Double) ((BoxerSpinnerNumberModel) m_FieldSpacingPercentageSpinner
                        .getModel()).getMaximum() / 100.0) {
                    percentageSpinnerVal = (Double) ((BoxerSpinnerNumberModel) m_FieldSpacingPercentageSpinner.getModel())
                            .getMaximum() / 100.0;
                    m_FieldSpacingPercentageSpinner.setValue(100.0 * percentageSpinnerVal);
                }
                // Spacing is minus the field size times the fraction. With a width of 500 µm and
                // 10% overlap, X becomes 500 × 0.1 × -1 = -50 µm. At -800%, X becomes +4000 µm.
                // These setValue-free model calls do not go through the X/Y spinner listeners.
                m_Model.setFixedSpacingXY_X(m_Model.getPanelWidthInMicron() * percentageSpinnerVal * -1.0);
                m_Model.setFixedSpacingXY_Y(m_Model.getPanelHeightInMicron() * percentageSpinnerVal * -1.0);
            }
        });

        // Its "acquisition.pattern" property changes reach propertyChange, which forwards them to
        // the model.
        m_AcquisitionButtonPanel = new AcquisitionButtonPanel(true);
        m_AcquisitionButtonPanel.addPropertyChangeListener(this);

        // circular pattern checkbox
        m_CircularPattern = new JCheckBox("Arrange fields in circular pattern");
        // The field count is recomputed from the current rows and columns for the chosen type. The
        // count before the change is read first, because rebuildExcludes needs both the old and
        // the new count after setCurrentNumFields overwrites it.
        m_CircularPattern.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                FieldSetupModel.FieldSpacingType fieldspacingType = m_CircularPattern.isSelected() ? FieldSetupModel.FieldSpacingType.FIXED_CIRCULAR
                        : FieldSetupModel.FieldSpacingType.FIXED;
                FieldSetupFixedSpacingPanel.this.m_Model.setType(fieldspacingType);
                final int nPrevConfiguredFields = FieldSetupFixedSpacingPanel.this.m_Model.getCurrentNumFields();
                int nconfigured = FieldSetupFixedSpacingPanel.this.m_Model.getNumFixedPanelPositions(
                        FieldSetupFixedSpacingPanel.this.m_Model.getCurrentNumRows(),
                        FieldSetupFixedSpacingPanel.this.m_Model.getCurrentNumCols());
                FieldSetupFixedSpacingPanel.this.m_Model.setCurrentNumFields(nconfigured);
                // The panel positions are reset, with false as the argument, before the excludes
                // are rebuilt for the new field count.
                FieldSetupFixedSpacingPanel.this.m_Model.resetCCDPanelPositions(false);
                FieldSetupFixedSpacingPanel.this.m_Model.rebuildExcludes(nPrevConfiguredFields, nconfigured);
            }
        });

        // Layout
        n = 0;
        // Grid rows, top to bottom: fixed radio button, X and Y spinners, overlap radio button,
        // %Overlap label and spinner, circular checkbox, acquisition panel, field-selection
        // checkbox. n advances one row after each.
        setLayout(new GridBagLayout());
        add(m_FixedSpacingRadioButton,
                new GridBagConstraints(0, n, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                        1, 1, 1, 1), 0, 0));
        n++;

        JPanel spinnerPanel = new JPanel();
        spinnerPanel.setLayout(new BorderLayout());
        spinnerPanel.add(new JLabel("X: ", JLabel.RIGHT), BorderLayout.WEST);
        spinnerPanel.add(m_FieldSpacingXSpinner, BorderLayout.CENTER);
        spinnerPanel.add(new JLabel(" \u00b5m   ", JLabel.LEFT), BorderLayout.EAST);

        // The 30-pixel left inset indents the X spinner under its radio button. X sits in column 1
        // and Y in column 2.
        add(spinnerPanel, new GridBagConstraints(1, n, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(1, 30, 1, 1), 0, 0));

        spinnerPanel = new JPanel();
        spinnerPanel.setLayout(new BorderLayout());
        spinnerPanel.add(new JLabel("Y: ", JLabel.RIGHT), BorderLayout.WEST);
        spinnerPanel.add(m_FieldSpacingYSpinner, BorderLayout.CENTER);
        spinnerPanel.add(new JLabel(" \u00b5m", JLabel.LEFT), BorderLayout.EAST);

        add(spinnerPanel, new GridBagConstraints(2, n, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(1, 1, 1, 1), 0, 0));
        n++;

        add(m_OverlapRadioButton,
                new GridBagConstraints(0, n, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                        1, 1, 1, 1), 0, 0));
        n++;

        // The label spans columns 0–1 and is right-aligned, so it sits directly left of the
        // percentage spinner in column 2.
        add(new JLabel("%Overlap"), new GridBagConstraints(0, n, 2, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
        add(m_FieldSpacingPercentageSpinner, new GridBagConstraints(2, n, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));

        n++;

        // circular pattern
        add(m_CircularPattern, new GridBagConstraints(0, n, 3, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(10, 1, 10, 1), 0, 0));
        n++;

        // acquisition pattern selection
        add(m_AcquisitionButtonPanel, new GridBagConstraints(0, n, 3, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        n++;

        // allow field selection
        m_AllowFieldSelectionCheckBox = new JCheckBox("Allow field selection in Plate View");
        m_AllowFieldSelectionCheckBox
                .setToolTipText("<HTML>If enabled, allows individual fields to be selected for inclusion or exclusion from a scan. "
                        + "<BR>Otherwise, all fields are of a well are included/excluded.");
        m_AllowFieldSelectionCheckBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                m_Model.setAllowFieldSelection(m_AllowFieldSelectionCheckBox.isSelected());
            }
        });
        // The negative bottom inset of -5 pulls the following space up under this checkbox.
        add(m_AllowFieldSelectionCheckBox, new GridBagConstraints(0, n, 3, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(15, 1, -5, 1), 0, 0));
        n++;

        // Tie into ICSConnector
        m_Camera = ICScanner.getSharedInstance().getCamera();

        IncellTestUtils.setTestable(this);

        // Registration with the global notifier happens inside the constructor, so each new
        // instance starts receiving plate map and protocol events once it is built.
        EventNotifier.addPclPlateMapEventListener(this);
        EventNotifier.addCrtProtocolEventListener(this);

        // Model listeners
        m_Model.addPropertyChangeListener(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.api.applications.boxer.events.PclPlateMapListener#evtPclPlateMap(com.api
     * .applications.boxer.events.PclPlateMapEvent)
     */
    @Override
    public void evtPclPlateMap(PclPlateMapEvent evt) {
        // Events raised for another protocol are ignored.
        if (!evt.isFromCurrentProtocol()) {
            return;
        }

        // Only spacing, mode, acquisition pattern and field-selection changes refresh the
        // controls. Any other reason is ignored.
        if ((evt.getReason() == PclPlateMapEvent.Reason.FIELD_SPACING_OVERLAP_CHANGED)
                || (evt.getReason() == PclPlateMapEvent.Reason.FIELD_SPACING_X_CHANGED)
                || (evt.getReason() == PclPlateMapEvent.Reason.FIELD_SPACING_Y_CHANGED)
                || (evt.getReason() == PclPlateMapEvent.Reason.FIELD_SPACING_MODE_CHANGED)
                || (evt.getReason() == PclPlateMapEvent.Reason.FIELD_ACQUISITION_PATTERN_CHANGED)
                || (evt.getReason() == PclPlateMapEvent.Reason.ALLOW_FIELD_SELECTION_CHANGED)) {
            _updateFromModel();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent
     * )
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Model and acquisition-panel notifications are dropped while lockUI or unlockUI is
        // toggling controls.
        if (!m_IsListening) {
            return;
        }

        // Property names are compared by reference.
        if (evt.getPropertyName() == "Field.fixed_type") {

            // Just reflect change in FieldSetupModel.
            _updateFromModel();
        }
        // From the AcquisitionButtonPanel.
        else if (evt.getPropertyName() == "acquisition.pattern") {
            // The new value is cast to AcquisitionModeDirection, so the acquisition panel must
            // publish values of that type under this name.
            m_Model.setPattern((ProtocolConfigConstants.AcquisitionModeDirection) evt.getNewValue());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.api.applications.boxer.events.CrtProtocolListener#evtCrtProtocol(com.api
     * .applications.boxer.events.CrtProtocolEvent)
     */
    @Override
    public void evtCrtProtocol(CrtProtocolEvent evt) {
        // Any protocol event refreshes the controls, whatever its reason or source protocol.
        _updateFromModel();
    }

    /**
     * Lock the controls.
     */
    public void lockUI() {
        // The flag is cleared so that enablement changes made here are not treated as user edits
        // by the radio listeners or propertyChange. It is restored at the end.
        m_IsListening = false;

        m_FieldSpacingXSpinner.setEnabled(false);
        m_FieldSpacingYSpinner.setEnabled(false);
        m_AcquisitionButtonPanel.lockUI();
        m_FieldSpacingPercentageSpinner.setEnabled(false);
        m_CircularPattern.setEnabled(false);
        m_FixedSpacingRadioButton.setEnabled(false);
        m_OverlapRadioButton.setEnabled(false);

        m_IsListening = true;
    }

    /**
     * Unlock the controls.
     */
    public void unlockUI() {
        // Restores enablement to match the selected mode: the X/Y spinners when fixed spacing is
        // selected, the percentage spinner when overlap is selected.
        m_IsListening = false;

        m_FieldSpacingXSpinner.setEnabled(!m_OverlapRadioButton.isSelected());
        m_FieldSpacingYSpinner.setEnabled(!m_OverlapRadioButton.isSelected());
        m_FieldSpacingPercentageSpinner.setEnabled(m_OverlapRadioButton.isSelected());
        m_CircularPattern.setEnabled(true);
        m_AcquisitionButtonPanel.unlockUI();
        m_FixedSpacingRadioButton.setEnabled(true);
        m_OverlapRadioButton.setEnabled(true);

        m_IsListening = true;
    }

    /**
     * Configure for the FieldSetupModel.
     */
    private void _updateFromModel() {
        // Type
        if (m_Model.getFixedSpacingType() == FieldSetupModel.FixedSpacingType.FIXED_SPACING_OVERLAP) {
            // m_IsListening is not cleared here. Selecting a button fires its listener, which
            // writes the same type back to the model and updates which spinners are enabled.
            m_OverlapRadioButton.setSelected(true);
        } else {
            m_FixedSpacingRadioButton.setSelected(true);
        }

        // Spacing Panel
        m_FieldSpacingXSpinner.setValue(m_Model.getFixedSpacingXY_X());
        m_FieldSpacingYSpinner.setValue(m_Model.getFixedSpacingXY_Y());

        double val = m_Model.getFixedSpacingOverlap();

        // -Double.MAX_VALUE marks an unset overlap
        if (val == -Double.MAX_VALUE) {
            val = 0;
        }

        // If overlap mode is active, this setValue runs the percentage listener, which recomputes
        // the X/Y spacing from the field size. A value of 0 produces zero spacing.
        m_FieldSpacingPercentageSpinner.setValue(val);

        // Pattern Panel
        m_CircularPattern.setSelected(m_Model.getType() == FieldSetupModel.FieldSpacingType.FIXED_CIRCULAR);
        m_AcquisitionButtonPanel.setPattern(m_Model._getPattern());
        m_AllowFieldSelectionCheckBox.setSelected(m_Model.isAllowFieldSelection());
    }
}
