/*
 * Lets the user set how many fields to acquire per well, either as a count in a spinner or as rows
 * and columns in a drop-down panel, and keeps both widgets and the shared FieldSetupModel in step.
 * A user edit runs through the fields limit check and then into the model, which derives the other
 * dimension, resets CCD panel positions, clears the selection and rebuilds either the point list
 * or the excludes. Protocol and plate-map events run the other way, copying model values back into
 * the widgets. m_IsListening is cleared around every programmatic widget update so the change
 * listeners do not feed those updates back into the model.
 */
package com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclPlateMapEvent;
import com.api.applications.boxer.events.PclPlateMapListener;
import com.api.applications.boxer.ui.components.userdefined.DropDownButton;
import com.api.applications.boxer.ui.test.IncellTestUtils;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.ui.UIUtility;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FieldSetupRowColumnPanel extends JPanel implements PclPlateMapListener, CrtProtocolListener
{
	private BoxerNumberSpinner m_FieldSpinner;
	private DropDownButton m_SetupRowColButton;
	private RowColumnSetUpPanel m_RowColumnSetUpPanel;
	public boolean m_IsListening = true;  // Turn off when we update the dialog so we don't recurse updating whenever the value is changed.
	private boolean m_NotifyOtherGuy = true;
	
	private FieldSetupModel m_Model;

	
	private final static String MAX_FIELDS_WARN_AT_TAG = "number_of_fields_warn_at";  // we warn of too many fields
	private final static int MAX_FIELDS_WARN_AT = 90000;  // default

	
	public FieldSetupRowColumnPanel(FieldSetupModel model)
	{
	m_Model = model;

        setBorder(BorderFactory.createEmptyBorder(12, 2, 2, 2));
        setLayout(new GridBagLayout());

        // [field spinner]
              
        BoxerSpinnerNumberModel spinnerModel = new BoxerSpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1);
        // Starts at 1 with a minimum of 1 and step 1; the minimum is lowered to 0 later when the
        // model is in point-list mode.
        m_FieldSpinner = new BoxerNumberSpinner(spinnerModel);
        m_FieldSpinner.enforceLimits(true);
		m_FieldSpinner.setSmallIncrement(1.0);
		Dimension fsSize = new Dimension(80, UIUtility.getDefaultWidgetHeight());
		m_FieldSpinner.setMaximumSize(fsSize);
		m_FieldSpinner.setMinimumSize(fsSize);
		m_FieldSpinner.setPreferredSize(fsSize);
		m_FieldSpinner.setToolTipText("Select the number of fields to acquire per well.");
        m_FieldSpinner.addChangeListener(
			new ChangeListener()
			{
	            @Override
				public void stateChanged(ChangeEvent e)
				{
				// Ignores changes made by this panel's own code, such as the revert in
				// _setRowColFromFieldSpinner, so they do not trigger a second model update.
				if (!m_NotifyOtherGuy || !m_IsListening) return;
				Debug.info(this, " FIELD spinner stateChanged executed with resetting of the CCD panels");
				// On a rejected count the spinner has already been put back, so the current
				// selection is left as it was.
				if (!_setRowColFromFieldSpinner()) return;
				m_Model.setSelectedPanelIndices(new ArrayList<Integer>()); // nothing is selected
				}
			}
		);

        // buttons (img level)
   				
		ImageIcon spacingIcon = SimpleImageIcon.loadImageIcon("/images/field_spacing.png");
		m_SetupRowColButton = new DropDownButton(spacingIcon);
		m_SetupRowColButton.setToolTipText("Set up rows and columns");
		m_SetupRowColButton.setMargin(new Insets(0, 5, 0,6));
		Dimension ss = new Dimension(50, UIUtility.getDefaultWidgetHeight());
		m_SetupRowColButton.setSize(ss);
		m_SetupRowColButton.setPreferredSize(ss);
		m_SetupRowColButton.setMinimumSize(ss);
		m_SetupRowColButton.setMaximumSize(ss);
		// Opens the menu directly under the button by offsetting it by the button height, so a
		// height h gives the point (0, h).
		m_SetupRowColButton.setDropDownLocation(new Point(0, Double.valueOf(ss.getHeight()).intValue()));
		m_SetupRowColButton.setTriangleSize(5);
		
	// actions	
	
		m_RowColumnSetUpPanel = new RowColumnSetUpPanel();
		// Hosts the row/column editor inside the button's drop-down menu.
		m_SetupRowColButton.getMenu().add(m_RowColumnSetUpPanel);
		m_RowColumnSetUpPanel.addChangeListener( new ChangeListener() 
			{
				public void stateChanged(ChangeEvent changeEvent)
				{
				if (!m_IsListening) return;				
				int rows = m_RowColumnSetUpPanel.getRows();
				int cols = m_RowColumnSetUpPanel.getColumns();
				// The rows × columns product is only checked against the limit when the panel
				// reports it is validating, so a 300 × 300 grid is tested as 90000 fields.
				if (m_RowColumnSetUpPanel.isValidating()) 
				{
					int oldRows = m_Model.getCurrentNumRows();
					int oldCols = m_Model.getCurrentNumCols();
					boolean shouldSet = _validateNumberOfFields(rows * cols);
					if (!shouldSet) 
					{
					// Listening is switched off while the old rows and columns are restored, so
					// these setters do not re-enter this listener.
					m_IsListening = false;
					m_RowColumnSetUpPanel.setRows(oldRows);
					m_RowColumnSetUpPanel.setColumns(oldCols);
					m_IsListening = true;
					return;
					}
             	}


				m_Model.setCurrentNumRows(rows);
				m_Model.setCurrentNumCols(cols);
				// The new field count comes from the model's count of fixed positions for this
				// rectangle, not from rows × columns directly.
				int fieldsInRect = m_Model.getNumFixedPanelPositions(rows, cols);
				// The previous count is read before it is overwritten, because rebuildExcludes
				// needs both the old and the new count.
				int numFields = m_Model.getCurrentNumFields();
				m_Model.setCurrentNumFields(fieldsInRect);
				m_Model.resetCCDPanelPositions(true);
				m_Model.setSelectedPanelIndices(new ArrayList<Integer>()); // nothing is selected
				// Point-list mode rebuilds its points from absolute coordinates; other modes
				// adjust the excludes from the old count to the new one.
				if (m_Model.getType() == FieldSetupModel.FieldSpacingType.POINTLIST)
					{
					m_Model.rebuildPointList(m_Model.getFieldsInAbsoluteCoordinates());
					}
				else m_Model.rebuildExcludes(numFields, fieldsInRect);
				}
			}
		);

   		int y = 0;
        add(new JLabel("Fields: ", SwingConstants.RIGHT), new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        add(m_FieldSpinner, new GridBagConstraints(1, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
        add(m_SetupRowColButton, new GridBagConstraints(2, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));

        IncellTestUtils.setTestable(this);
        EventNotifier.addPclPlateMapEventListener(this);
        EventNotifier.addCrtProtocolEventListener(this);
		}


	public void lockUI()
	{
		m_FieldSpinner.setEnabled(false);
		m_SetupRowColButton.setEnabled(false);
	}
	
	
	/**
	 * The spinner is always re-enabled, but the row/column button only in FIXED or FIXED_CIRCULAR
	 * spacing.
	 */
	public void unlockUI()
	{
		m_FieldSpinner.setEnabled(true);
		m_SetupRowColButton.setEnabled(m_Model.getType() == FieldSetupModel.FieldSpacingType.FIXED || m_Model.getType() == FieldSetupModel.FieldSpacingType.FIXED_CIRCULAR);
	}
	
	
    @Override
	public void evtCrtProtocol(CrtProtocolEvent e)
	{
	// Reloads every widget from the model for the current protocol with listening off, so none of
	// these setters writes back to the model.
	m_IsListening = false;
	m_SetupRowColButton.setEnabled(m_Model.getType() == FieldSetupModel.FieldSpacingType.FIXED || m_Model.getType() == FieldSetupModel.FieldSpacingType.FIXED_CIRCULAR);
	// Point-list mode allows zero fields, and zero rows and columns; the other modes need at least
	// one.
	int min = m_Model.getType() == FieldSetupModel.FieldSpacingType.POINTLIST ? 0 : 1;
	m_FieldSpinner.setMinimum(min);
	m_RowColumnSetUpPanel.setMinimumRowsCols(min);
	m_FieldSpinner.setValue(new Integer(m_Model.getCurrentNumFields()));
	m_RowColumnSetUpPanel.setRows(m_Model.getCurrentNumRows());
	m_RowColumnSetUpPanel.setColumns(m_Model.getCurrentNumCols());
	m_IsListening = true;

	}


    @Override
	public void evtPclPlateMap(PclPlateMapEvent event)
		{
		// Drops events that arrive while this panel is itself changing the model or the widgets.
		if (!m_IsListening) return;
		m_IsListening = false;
    	// The flag is restored before this early return, otherwise the panel would stop reacting
    	// to every later edit.
    	if (!event.isFromCurrentProtocol()) 
			{
			m_IsListening = true;
    		return;
			}

		if (event.getReason() == PclPlateMapEvent.Reason.FIELD_SPACING_MODE_CHANGED)
			{
			m_SetupRowColButton.setEnabled(m_Model.getType() == FieldSetupModel.FieldSpacingType.FIXED || m_Model.getType() == FieldSetupModel.FieldSpacingType.FIXED_CIRCULAR);	
			int min = m_Model.getType() == FieldSetupModel.FieldSpacingType.POINTLIST ? 0 : 1;
			m_FieldSpinner.setMinimum(min);
 			m_RowColumnSetUpPanel.setMinimumRowsCols(min);
			}
    	else if (event.getReason() == PclPlateMapEvent.Reason.NUMBER_OF_FIELD_ROWS_OR_COLUMNS_CHANGED 
    		|| event.getReason() == PclPlateMapEvent.Reason.NUMBER_OF_FIELDS_CHANGED) 
    		{
    		// A change to the count or to the grid reloads all three widgets, since each one
    		// affects the others.
    		int val = new Integer(m_Model.getCurrentNumFields());
            m_FieldSpinner.setValue(val);
			m_RowColumnSetUpPanel.setRows(m_Model.getCurrentNumRows());
			m_RowColumnSetUpPanel.setColumns(m_Model.getCurrentNumCols());
    		}
	m_IsListening = true;
	}


	
// [private methods]


	private boolean _setRowColFromFieldSpinner()
		{
        int min = 1;
        int numFields = (Integer)m_FieldSpinner.getValue();  // the desired number of fields
        int oldNumFields = m_Model.getCurrentNumFields(); 
        int oldRows = m_Model.getCurrentNumRows();
		int oldCols = m_Model.getCurrentNumCols();
		// The model turns the requested count into a grid, returned as rows then columns.
		int [] rowsCols = m_Model.getNumRowsColsFixedPanelPositions(numFields);
		int fieldRows = rowsCols[0];
		int fieldCols = rowsCols[1];
		// On rejection the spinner and the row/column panel are put back to the model's old
		// values, and false tells the spinner listener to skip clearing the selection.
		boolean ok_to_change = _validateNumberOfFields(numFields);
		if (!ok_to_change )
			{
			m_IsListening = false;
			m_FieldSpinner.setValue(oldNumFields);
			m_RowColumnSetUpPanel.setRows(oldRows);
			m_RowColumnSetUpPanel.setColumns(oldCols);
			m_IsListening = true;
			return ok_to_change;
			}
		// Shows a wait cursor during the rebuild; the finally block restores the default cursor
		// even if a model call throws.
		EventNotifier.notifyOthCursorWaitListeners();
		try
			{
			// The model's rows and columns are set before the field count and the rebuild, and the
			// panel is updated with listening off so its listener does not recompute the count.
			m_Model.setCurrentNumCols(fieldCols);
			m_Model.setCurrentNumRows(fieldRows);
            m_IsListening = false;
            m_RowColumnSetUpPanel.setRows(fieldRows);
			m_RowColumnSetUpPanel.setColumns(fieldCols);
			m_IsListening = true;
			m_Model.setCurrentNumFields(numFields);
			m_Model.resetCCDPanelPositions(true);
			if (m_Model.getType() == FieldSetupModel.FieldSpacingType.POINTLIST)
				{
				m_Model.rebuildPointList(m_Model.getFieldsInAbsoluteCoordinates());
				}
			else m_Model.rebuildExcludes(oldNumFields, numFields);
			}
		finally
			{
			EventNotifier.notifyOthCursorDefaultListeners();
			}
		Debug.info("number of fields = " + numFields);
    	return ok_to_change;
		}
		


	private boolean _validateNumberOfFields(int nFields)
		{
		// Allows the change only when the optional limits check for the tag returns 0, passing
		// 90000 as the default and "Fields" as the label.
		boolean ok_to_change = BoxerConfigEngine.getSharedInstance().getAppConfig().getOptionalLimitsMap().testMaxAsInteger(nFields, MAX_FIELDS_WARN_AT_TAG, MAX_FIELDS_WARN_AT, 
    		"Fields", true) == 0;
    	return ok_to_change;
		}
   
   }
