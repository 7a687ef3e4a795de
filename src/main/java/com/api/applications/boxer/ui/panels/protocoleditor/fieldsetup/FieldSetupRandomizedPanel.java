/*
 * Swing panel that edits the randomized-field settings of a FieldSetupModel: regenerating random
 * fields, excluding a region at the well center or border with a size in millimetres, ordering
 * fields to reduce stage movement, and allowing per-field selection in the plate view. User
 * actions write straight into the model. Model property changes and plate-map and protocol events
 * from EventNotifier flow back through _updateFromModel to refresh the controls. The model's
 * maximum exclusion size is divided by 1000 before use, so it is in micrometres while the spinner
 * shows millimetres. Editing the size clamps it to that range and tests each field rectangle
 * against the excluded zone.
 */
package com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup;

import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclPlateMapEvent;
import com.api.applications.boxer.events.PclPlateMapListener;
import com.api.applications.boxer.ui.components.userdefined.ActionButton;
import com.api.applications.boxer.ui.test.IncellTestUtils;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberEditor;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.CCDPanelInfo;
import com.api.icsconnector.data.WellInfo;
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
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Listens both to the model's property changes and to global protocol and plate-map events, so the
 * controls can be refreshed whichever side changes the settings.
 */
public class FieldSetupRandomizedPanel extends JPanel implements PropertyChangeListener, CrtProtocolListener, PclPlateMapListener
	{
	/**
	 * Shared with the rest of the field setup editor; every control reads from and writes to this
	 * one instance.
	 */
	private FieldSetupModel m_Model;		// The model we are tied to.

	private JRadioButton m_CenterRadioButton;		// Center of well.
	private JCheckBox m_ExcludeCheckBox;			// Exclude?
	private JCheckBox m_OptimizeCheckBox;	// Optimize Stage Movement?

	private AbstractButton m_BorderRadioButton;		// Border of well.
	private ButtonGroup m_ExcludeButtonGroup;		// Button group.
	private DefaultFormatter m_ExclusionZoneFormatter;
	/**
	 * Spinner value is in millimetres, while the model's maximum size is in micrometres and is
	 * divided by 1000 before being applied.
	 */
	private BoxerNumberSpinner m_ExclusionZoneSizeSpinner;
	private BoxerSpinnerNumberModel m_ExlusionZoneSpinnerModel;
	/**
	 * Replaced whenever the spinner editor is rebuilt in propertyChange, so it always refers to
	 * the text field currently shown.
	 */
	private JFormattedTextField m_ExclusionZoneSizeTextField;

	private ActionButton m_RandomizeButton;			// Randomize the fields.
	private ICCamera m_Camera;

	private JCheckBox m_AllowFieldSelectionCheckBox;

	/**
	 * Set to false while the spinner maximum is changed programmatically, so the change listener
	 * does not write that adjustment back into the model as a user edit.
	 */
	private boolean m_IsListening = true;

	//---------------------------------------------------------------------------------------------
	/**
	 * Construct a FieldSetupRandomizedPanel given its model.
	 * @param model the field setup model
	 */
	public FieldSetupRandomizedPanel(FieldSetupModel model)
		{
		m_Model = model;

		// Set up the GUI.
		m_RandomizeButton = new ActionButton("Randomize");
		m_RandomizeButton.setToolTipText("Generate a new set of randomly placed fields within the well.");
		m_RandomizeButton.addActionListener(
		new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				// Regeneration is left entirely to the model; the panel is refreshed later through
				// the model's events, not from here.
				m_Model.randomize();
				}
			});

		m_ExcludeCheckBox = new JCheckBox("Exclude A Region");
		m_ExcludeCheckBox.setToolTipText("Exclude a region from measurement.");
		m_ExcludeCheckBox.addActionListener(
		new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				// Enables or disables the radio buttons and size spinner first, so their state
				// matches the checkbox before the model is told which exclusion applies.
				_resetState();
				if (m_ExcludeCheckBox.isSelected())
					{
					// When exclusion is switched on, the currently selected radio button picks the
					// type, so an earlier Center/Border choice is restored rather than reset.
					m_Model.setExclusionType(m_CenterRadioButton.isSelected() ?
						FieldSetupModel.ExclusionType.EXCLUSION_CENTER :
							FieldSetupModel.ExclusionType.EXCLUSION_BORDER);
					}
				else
					m_Model.setExclusionType(FieldSetupModel.ExclusionType.EXCLUSION_NONE);
				}
			});

		m_CenterRadioButton = new JRadioButton("Center");
		m_CenterRadioButton.setToolTipText("Do not measure fields in the center of the well. Press \"Randomize\" to regenerate field locations.");
		// Center starts selected and disabled; the radio buttons only become usable once "Exclude
		// A Region" is ticked.
		m_CenterRadioButton.setSelected(true);
		m_CenterRadioButton.setEnabled(false);
		m_CenterRadioButton.addActionListener(
		new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				m_Model.setExclusionType(FieldSetupModel.ExclusionType.EXCLUSION_CENTER);
				}
			});

		m_BorderRadioButton = new JRadioButton("Border");
		m_BorderRadioButton.setToolTipText("Do not measure fields around the border of the well. Press \"Randomize\" to regenerate field locations.");
		m_BorderRadioButton.setEnabled(false);
		m_BorderRadioButton.addActionListener(
		new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				m_Model.setExclusionType(FieldSetupModel.ExclusionType.EXCLUSION_BORDER);
				}
			});

		// put these radio buttons in a group
		m_ExcludeButtonGroup = new ButtonGroup();
		m_ExcludeButtonGroup.add(m_CenterRadioButton);
		m_ExcludeButtonGroup.add(m_BorderRadioButton);

		// Initial 0.1, minimum 0.01, maximum 200.0 and step 0.1, all in millimetres; the maximum
		// is later narrowed from the model in propertyChange.
		m_ExlusionZoneSpinnerModel = new BoxerSpinnerNumberModel(0.1, 0.01, 200.0, 0.1);
		m_ExclusionZoneSizeSpinner = new BoxerNumberSpinner(m_ExlusionZoneSpinnerModel);
		m_ExclusionZoneSizeSpinner.setToolTipText("Width/height of the region to exclude in mm. Press \"Randomize\" to regenerate field locations.");
		m_ExclusionZoneSizeSpinner.enforceLimits(true);
		m_ExclusionZoneSizeTextField = ((JSpinner.DefaultEditor) (m_ExclusionZoneSizeSpinner.getEditor())).getTextField();

		// Shows and parses at least one integer digit and exactly two decimals, e.g. 0.5 is
		// displayed as "0.50"; setValueClass makes committed values Doubles.
		m_ExclusionZoneFormatter = new NumberFormatter(new DecimalFormat("#########0.00"));
		m_ExclusionZoneFormatter.setValueClass(Double.class);
		// The same formatter serves as default, display and edit formatter, so the text looks the
		// same whether or not the field has focus.
		DefaultFormatterFactory factory =	new DefaultFormatterFactory(m_ExclusionZoneFormatter, m_ExclusionZoneFormatter, m_ExclusionZoneFormatter);
		m_ExclusionZoneSizeTextField.setFormatterFactory(factory);
		m_ExclusionZoneSizeTextField.setToolTipText("Width/height of the region to exclude in mm. Press \"Randomize\" to regenerate field locations.");

		// Fixed 80-pixel width with the application's standard widget height, so the GridBag
		// layout neither stretches nor shrinks the spinner.
		Dimension size = new Dimension(80, UIUtility.getDefaultWidgetHeight());
		m_ExclusionZoneSizeSpinner.setMaximumSize(size);
		m_ExclusionZoneSizeSpinner.setMinimumSize(size);
		m_ExclusionZoneSizeSpinner.setPreferredSize(size);
		m_ExclusionZoneSizeSpinner.setEnabled(false);
		m_ExclusionZoneSizeSpinner.addChangeListener
			(
			new ChangeListener()
				{
				public void stateChanged(ChangeEvent ce)
					{
					// Skips the model update while propertyChange adjusts the spinner maximum.
					if (!m_IsListening)
						return;
					// Writes the raw spinner value first; _updateExclusionZoneSizeInfo then reads
					// it back, clamps it and re-applies the exclusion zone.
					m_Model.setExclusionSize(((Number)m_ExclusionZoneSizeSpinner.getModel().getValue()).doubleValue());
					_updateExclusionZoneSizeInfo();
					}
				}
			);

		m_OptimizeCheckBox = new JCheckBox("Order to Reduce Stage Movement");
		m_OptimizeCheckBox.setToolTipText("Order the randomly placed fields to minimize movement during acquisition.");
		// Optimization starts on; _updateFromModel later overwrites this with the model's own
		// flag.
		m_OptimizeCheckBox.setSelected(true);
		m_OptimizeCheckBox.addActionListener(
		new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				m_Model.setOptimize(m_OptimizeCheckBox.isSelected());
				if (m_Model.isOptimize())
					{
					// Optimize the order of the fields.
					Vector panels = m_Model.getPanelInfoList();
					// Reorders the model's list in place and then hands the same Vector back, so
					// the model sees the new order. Turning the box off leaves the current order
					// as it is.
					m_Model.reorderRandomFields(panels);
					m_Model.setPanelInfoList(panels);
					}
				}
			});

		setLayout(new BorderLayout());
		add(m_RandomizeButton, BorderLayout.NORTH);

		JPanel excludePanel = new JPanel();
		excludePanel.setLayout(new GridBagLayout());
		excludePanel.setBorder(BorderFactory.createCompoundBorder
			(
			BorderFactory.createTitledBorder(" "),
			BorderFactory.createEmptyBorder(2, 2, 2, 2)
			));
		add(excludePanel, BorderLayout.CENTER);

		// Row 0
		int row = 0;
		excludePanel.add(m_ExcludeCheckBox, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

		// Row 1
		row++;
		excludePanel.add(m_CenterRadioButton, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		JLabel sizeLabel = new JLabel("Size: ", SwingConstants.RIGHT);
		sizeLabel.setToolTipText("Width/height of the region to exclude in mm. Press \"Randomize\" to regenerate field locations.");
		excludePanel.add(sizeLabel, new GridBagConstraints(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		excludePanel.add(m_ExclusionZoneSizeSpinner, new GridBagConstraints(2, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
		excludePanel.add(new JLabel(" mm", SwingConstants.LEFT), new GridBagConstraints(3, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

		// Row 2
		row++;
		excludePanel.add(m_BorderRadioButton, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

		// Row 3
		row++;
		// The larger top inset visually separates the ordering option from the exclusion controls
		// above it.
		excludePanel.add(m_OptimizeCheckBox, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(15, 1, 1, 1), 0, 0));

		m_AllowFieldSelectionCheckBox = new JCheckBox("Allow field selection in Plate View");
		m_AllowFieldSelectionCheckBox.setToolTipText("<HTML>If enabled, allows individual fields to be selected for inclusion or exclusion from a scan. <BR>Otherwise, all fields are of a well are included/excluded.");
		m_AllowFieldSelectionCheckBox.addActionListener(
		new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				m_Model.setAllowFieldSelection(m_AllowFieldSelectionCheckBox.isSelected());
				}
			});
		add(m_AllowFieldSelectionCheckBox, BorderLayout.SOUTH);

		// Fetched from the shared scanner instance when the panel is built.
		m_Camera = ICScanner.getSharedInstance().getCamera();

		IncellTestUtils.setTestable(this);

		// Register listeners
		EventNotifier.addPclPlateMapEventListener(this);
		EventNotifier.addCrtProtocolEventListener(this);

		// Listen to property changes of the model.
		m_Model.addPropertyChangeListener(this);
		}

	//---------------------------------------------------------------------------------------------
	/**
	 * Our GUI needs to be locked.
	 */
	public void lockUI()
		{
		m_CenterRadioButton.setEnabled(false);
		m_ExcludeCheckBox.setEnabled(false);
		m_BorderRadioButton.setEnabled(false);
		m_ExclusionZoneSizeSpinner.setEnabled(false);
		m_RandomizeButton.setEnabled(false);
		m_OptimizeCheckBox.setEnabled(false);
		}

	//---------------------------------------------------------------------------------------------
	/**
	 * Our GUI needs to be unlocked.
	 */
	public void unlockUI()
		{
		m_ExcludeCheckBox.setEnabled(true);
		m_RandomizeButton.setEnabled(true);
		m_OptimizeCheckBox.setEnabled(true);
		// Radio buttons and spinner are only re-enabled if "Exclude A Region" is ticked;
		// _resetState decides this from the checkbox.
		_resetState();
		}

	//---------------------------------------------------------------------------------------------
	/**
	 * Implements <i>CrtProtocolListener.evtCrtProtocol</i>
	 * @param event the event
	 */
	public void evtCrtProtocol(CrtProtocolEvent event)
		{
		// Any protocol event triggers a full refresh of the controls from the model.
		_updateFromModel();
		}

	//---------------------------------------------------------------------------------------------
	/**
	 * Implements <i>PropertyChangeListener</i>
	 * @param event the event
	 */
	public void propertyChange(java.beans.PropertyChangeEvent event)
		{
		// Only the maximum-size property is handled here; other model properties are ignored.
		if (event.getPropertyName() == "Exclusion.max_size")
			{
			m_IsListening = false;
			// The model maximum is in micrometres; e.g. 5000 becomes a 5.0 mm spinner cap.
			// Listening is suspended because changing the spinner model's bounds can fire a change
			// event.
			m_ExlusionZoneSpinnerModel.setMaximum(new Double(m_Model.getMaxAllowedExclusionZoneSize()/1000.0));
			m_IsListening = true;

			// Release the old editor before replacing it
			if (m_ExclusionZoneSizeSpinner.getEditor() instanceof BoxerSpinnerNumberEditor)
				{
				((BoxerSpinnerNumberEditor) m_ExclusionZoneSizeSpinner.getEditor()).release();
				}

			// A fresh editor picks up the new bounds, but it brings its own text field, so the
			// field reference and the two-decimal formatter must be applied again below.
			m_ExclusionZoneSizeSpinner.setEditor(new BoxerSpinnerNumberEditor(m_ExclusionZoneSizeSpinner));
			m_ExclusionZoneSizeTextField = ((JSpinner.DefaultEditor) (m_ExclusionZoneSizeSpinner.getEditor())).getTextField();
			m_ExclusionZoneSizeTextField.setFormatterFactory(new DefaultFormatterFactory(m_ExclusionZoneFormatter, m_ExclusionZoneFormatter, m_ExclusionZoneFormatter));
			}
		}


	//---------------------------------------------------------------------------------------------
	/**
	 * Implements <i>PclPlateMapListener.evtPclPlateMap</i>
	 * @param event the event
	 */
	public void evtPclPlateMap(PclPlateMapEvent event)
		{
		// Events for other protocols are ignored, as are reasons other than exclusion size,
		// exclusion type or field-selection changes.
		if (event.isFromCurrentProtocol())
			{
			PclPlateMapEvent.Reason reason = event.getReason();
			if (reason == PclPlateMapEvent.Reason.FIELD_EXCLUSION_SIZE_CHANGED ||
					reason == PclPlateMapEvent.Reason.FIELD_EXCLUSION_TYPE_CHANGED ||
						reason == PclPlateMapEvent.Reason.ALLOW_FIELD_SELECTION_CHANGED)
				_updateFromModel();
			}
		}


	//---------------------------------------------------------------------------------------------
	/**
	 * Update the GUI with the data from the model.
	 */
	private void _updateFromModel()
		{
		// Ensure the gui is update to date
		boolean useExclusion = m_Model.isUseExclusion();
		FieldSetupModel.ExclusionType exclusionType = m_Model.getExclusionType();
		// The exclusion checkbox is driven by isUseExclusion, and the radio buttons and spinner
		// follow the same flag.
		m_ExcludeCheckBox.setSelected(useExclusion);
		m_BorderRadioButton.setEnabled(useExclusion);
		m_CenterRadioButton.setEnabled(useExclusion);
		m_ExclusionZoneSizeSpinner.setEnabled(useExclusion);
		// For any type other than border or center, the radio selection is left untouched, so the
		// last choice reappears when exclusion is turned back on.
		if (exclusionType == FieldSetupModel.ExclusionType.EXCLUSION_BORDER)
			m_BorderRadioButton.setSelected(true);
		else
			if (exclusionType == FieldSetupModel.ExclusionType.EXCLUSION_CENTER)
				m_CenterRadioButton.setSelected(true);
		// Setting the spinner value notifies its change listener, which writes the size back to
		// the model unless m_IsListening is false.
		m_ExclusionZoneSizeSpinner.setValue(m_Model.getExclusionSize());
		m_AllowFieldSelectionCheckBox.setSelected(m_Model.isAllowFieldSelection());

		m_OptimizeCheckBox.setSelected(m_Model.isOptimize());
		}


	//---------------------------------------------------------------------------------------------
	/**
	 * Called when the user has changed the width/height of the Exclusion Zone.
	 */
	private void _updateExclusionZoneSizeInfo()
		{
		try
			{
			// Update the exclusion zone size field entry
			double zoneSize = m_Model.getExclusionSize();
			// Clamps into the range 0 to max/1000 mm; e.g. a 7.5 mm entry with a 5000 um model
			// maximum becomes 5.0, and -1 becomes 0.
			if  (zoneSize < 0)
				zoneSize = 0;
			double maxZoneSize = m_Model.getMaxAllowedExclusionZoneSize();
			if (zoneSize > (maxZoneSize/1000.0))
				zoneSize = (maxZoneSize/1000.0);

			// Now make the model consistent with the UI
			m_Model.setExclusionSize(zoneSize);
			_effectExclusionZone();
			}
		catch (Exception e)
			{
			// Any failure while clamping or filtering is only logged; the spinner keeps whatever
			// value it had.
			Debug.warn(this, "Exception updating spinner", e);
			}
		}


	//---------------------------------------------------------------------------------------------
	/**
	 * Adjust Field List Display with the new Exclusion Zone values.
	 */
	private void _effectExclusionZone()
		{
		// Converts millimetres to micrometres, the unit of the field positions and well dimensions
		// below; e.g. 0.5 mm becomes 500.
		float zoneSizeMicroMeters = (float) m_Model.getExclusionSize() * 1000.0f;
		//Build new field lines based on the new exclusion zone inforation
		Vector newPanels = new Vector();
		Vector currPanels = m_Model.getPanelInfoList();
		// With no field list, nothing is tested.
		if (currPanels != null)
			{
			for (int i=0; i < currPanels.size(); i++)
				{
				CCDPanelInfo panelInfo = (CCDPanelInfo)currPanels.elementAt(i);

				// Determine the four coordinates of the field rectangle
				double panelCenterX = panelInfo.getPanelCenterPositionX() + m_Model.getShiftPositionX();
				double panelCenterY = panelInfo.getPanelCenterPositionY() + m_Model.getShiftPositionY();
				double panelHalfWidth = panelInfo.getCCDPanelWidth() / 2.0;
				double panelHalfHeight = panelInfo.getCCDPanelHeight() / 2.0;
				// Upper-left:
				double panelUpperLeftX = panelCenterX - panelHalfWidth;
				double panelUpperLeftY = panelCenterY - panelHalfHeight;
				// Upper-right:
				double panelUpperRightX = panelCenterX + panelHalfWidth;
				// Lower-left:
				double panelLowerLeftY = panelCenterY + panelHalfHeight;
				WellInfo well = m_Model.getRepresentativeWell();

				// Now Check if this field remains after applying the exclusion zone:
				if (m_Model.getExclusionType() == FieldSetupModel.ExclusionType.EXCLUSION_CENTER)
					{
					// Exclude centered zone
					if (well.getWellShape() == 0)
						{
						// First check if a corner of the field is too close to the
						// well center.
						Rectangle2D.Float rect0 = new Rectangle2D.Float(-zoneSizeMicroMeters, -zoneSizeMicroMeters, 2*zoneSizeMicroMeters, 2*zoneSizeMicroMeters);
						Rectangle2D.Float rect1 = new Rectangle2D.Float((float)panelUpperLeftX, (float)panelUpperLeftY, (float)panelInfo.getCCDPanelWidth(), (float)panelInfo.getCCDPanelHeight());
						// Each corner must lie at least zoneSize from the center; e.g. with a 500
						// um zone, a corner at (300, 400) is exactly 500 away and still counts as
						// outside.
						if ((_getDistance(panelUpperLeftX, panelUpperLeftY) >= zoneSizeMicroMeters) &&
							(_getDistance(panelUpperLeftX, panelLowerLeftY) >= zoneSizeMicroMeters) &&
							(_getDistance(panelUpperRightX, panelUpperLeftY) >= zoneSizeMicroMeters) &&
							(_getDistance(panelUpperRightX, panelLowerLeftY) >= zoneSizeMicroMeters) &&
							(!rect1.contains(rect0)))
							{
							// This field remains
							newPanels.addElement(panelInfo);
							}
						}
					else
						{
						// Rectangular well: the field remains if it does not intersect
						// the excluded center zone.
						Rectangle2D.Float zone = new Rectangle2D.Float(-zoneSizeMicroMeters, -zoneSizeMicroMeters, 2*zoneSizeMicroMeters, 2*zoneSizeMicroMeters);
						Rectangle2D.Float rect1 = new Rectangle2D.Float((float)panelUpperLeftX, (float)panelUpperLeftY, (float)panelInfo.getCCDPanelWidth(), (float)panelInfo.getCCDPanelHeight());
						// Rectangle2D.intersects needs overlapping interiors, so a field merely
						// touching the zone's edge is kept.
						if (!zone.intersects(rect1))
							{
							// This field remains
							newPanels.addElement(panelInfo);
							}
						}
					}
				else if (m_Model.getExclusionType() == FieldSetupModel.ExclusionType.EXCLUSION_BORDER)
					{
					// Exclude border zone
					if (well.getWellShape() == 0)
						{
						// Is entire field inside the remaining radius?
						double maxRad = (well.getInternalWellWidth_um() / 2.0) - zoneSizeMicroMeters;
						if ((_getDistance(panelUpperLeftX, panelUpperLeftY) <= maxRad) &&
							(_getDistance(panelUpperLeftX, panelLowerLeftY) <= maxRad) &&
							(_getDistance(panelUpperRightX, panelUpperLeftY) <= maxRad) &&
							(_getDistance(panelUpperRightX, panelLowerLeftY) <= maxRad))
							{
							// This field remains
							newPanels.addElement(panelInfo);
							}
						}
					else
						{
						// Rectangular well: if all four corners of the field lie inside
						// the region enclosed by the excluded border, this field
						// *remains*
						double w = well.getInternalWellWidth_um() - (2.0f * zoneSizeMicroMeters);
						double h = well.getInternalWellHeight_um() - (2.0f * zoneSizeMicroMeters);
						Rectangle2D.Float enclosingRect = new Rectangle2D.Float(-(float)w /2.0f, -(float)h/2.0f, (float)w, (float)h);

						// Rectangle2D.contains(x, y) includes the left and top edges but excludes
						// the right and bottom ones, so a corner lying exactly on the right or
						// bottom border drops the field.
						if (enclosingRect.contains(panelUpperLeftX, panelUpperLeftY) &&
							enclosingRect.contains(panelUpperLeftX, panelLowerLeftY) &&
							enclosingRect.contains(panelUpperRightX, panelUpperLeftY) &&
							enclosingRect.contains(panelUpperRightX, panelLowerLeftY))
							{
							// This field remains
							newPanels.addElement(panelInfo);
							}
						}
					}
				}
			}
		}


	//---------------------------------------------------------------------------------------------
	/**
	 * Returns distance of point to origin
	 */
	private double _getDistance(double x, double y)
		{
		// Points are already relative to the well center, so this is the distance from that
		// center.
		return Math.sqrt((x*x) + (y*y));
		}


	//---------------------------------------------------------------------------------------------
	/**
	 * Reset the state.
	 */
	private void _resetState()
		{
		// enable/disable the children of the exclusion check box
		if (m_ExcludeCheckBox.isSelected())
			{
			m_CenterRadioButton.setEnabled(true);
			m_BorderRadioButton.setEnabled(true);
			m_ExclusionZoneSizeSpinner.setEnabled(true);
			}
		else
			{
			m_CenterRadioButton.setEnabled(false);
			m_BorderRadioButton.setEnabled(false);
			m_ExclusionZoneSizeSpinner.setEnabled(false);
			}
		}

	}
