/*
 * Keeps a placement combo box and a stack of placement panels in step with the shared field model.
 * A choice the user makes in the combo box goes through _changePlacement, which converts the
 * model's fields to the new placement and then calls _updateFromModel. Protocol and plate-map
 * events also land in _updateFromModel, which shows the model's placement in the combo box and in
 * the card stack. The lock flag is shared state: while it is set, a refresh leaves every control
 * disabled.
 */
package com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup;

import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclPlateMapEvent;
import com.api.applications.boxer.events.PclPlateMapListener;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.FieldSetupModel.FieldSpacingType;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The body of the "Fields" wizard card: the number of fields, the field placement (fixed, random,
 * custom or point list) and, below, the panel of the chosen placement. All of them edit the
 * current protocol through the shared FieldSetupModel.
 */
@SuppressWarnings("serial")
public class FieldSetupPanel extends JPanel implements CrtProtocolListener, PclPlateMapListener
{
	/** The placements offered; fixed spacing stands for both fixed and circular fixed spacing. */
	private static final FieldSpacingType[] s_Placements = { FieldSpacingType.FIXED, FieldSpacingType.RANDOM,
			FieldSpacingType.CUSTOM, FieldSpacingType.POINTLIST };

	private final FieldSetupModel m_Model;
	/**
	 * Offers only the entries of s_Placements, so a model set to FIXED_CIRCULAR is shown here as
	 * FIXED.
	 */
	private final JComboBox<FieldSpacingType> m_PlacementComboBox = new JComboBox<FieldSpacingType>(s_Placements);
	private final FieldSetupRowColumnPanel m_RowColumnPanel;
	private final FieldSetupFixedSpacingPanel m_FixedSpacingPanel;
	private final FieldSetupRandomizedPanel m_RandomizedPanel;
	private final FieldSetupCustomPanel m_CustomPanel;
	private final FieldSetupPointListPanel m_PointListPanel;
	private final CardLayout m_CardLayout = new CardLayout();
	/**
	 * Cards are keyed by the enum name, and _updateFromModel shows them by the same name, so every
	 * placement it can show needs a card under exactly that key.
	 */
	private final JPanel m_Cards = new JPanel(m_CardLayout);
	/**
	 * Cleared while _updateFromModel selects the combo box item, because JComboBox.setSelectedItem
	 * fires an action event that would otherwise run _changePlacement again.
	 */
	private boolean m_IsListening = true;
	/**
	 * Set by lockUI and cleared by unlockUI; _updateFromModel re-enables the controls only while
	 * it is false, so a refresh never undoes a lock.
	 */
	private boolean m_IsUILocked = false;

	public FieldSetupPanel(BoxerAppWindow mainFrame)
	{
		m_Model = FieldSetupModel.getInstance();

		m_RowColumnPanel = new FieldSetupRowColumnPanel(m_Model);
		m_FixedSpacingPanel = new FieldSetupFixedSpacingPanel(m_Model);
		m_RandomizedPanel = new FieldSetupRandomizedPanel(m_Model);
		m_CustomPanel = new FieldSetupCustomPanel(m_Model);
		m_PointListPanel = new FieldSetupPointListPanel(m_Model);

		m_Cards.add(m_FixedSpacingPanel, FieldSpacingType.FIXED.name());
		m_Cards.add(m_RandomizedPanel, FieldSpacingType.RANDOM.name());
		m_Cards.add(m_CustomPanel, FieldSpacingType.CUSTOM.name());
		m_Cards.add(m_PointListPanel, FieldSpacingType.POINTLIST.name());

		m_PlacementComboBox.setToolTipText("Select how fields are placed within each well.");
		m_PlacementComboBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (m_IsListening)
					_changePlacement((FieldSpacingType) m_PlacementComboBox.getSelectedItem());
			}
		});

		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(new JLabel("Field placement: "));
		top.add(m_PlacementComboBox);
		top.add(m_RowColumnPanel);

		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		add(top, BorderLayout.NORTH);
		add(m_Cards, BorderLayout.CENTER);

		EventNotifier.addCrtProtocolEventListener(this);
		EventNotifier.addPclPlateMapEventListener(this);
		// Runs last, after both listeners are registered, so the combo box and the card match the
		// model's placement from the start.
		_updateFromModel();
	}

	/**
	 * Switches the protocol to another placement. A point list starts from the present fields at
	 * their plate positions; leaving a point list gives back a full grid in every well that had
	 * points, as the point list's excludes only served its points; a well left out stays out.
	 */
	private void _changePlacement(FieldSpacingType placement)
	{
		FieldSpacingType old = m_Model.getType();
		boolean wasFixed = old == FieldSpacingType.FIXED || old == FieldSpacingType.FIXED_CIRCULAR;
		// Returns when the placement is unchanged. Picking fixed while the model is circular fixed
		// also returns, so the circular variant is kept: for old FIXED_CIRCULAR and new FIXED,
		// wasFixed is true and nothing changes.
		if (placement == old || (placement == FieldSpacingType.FIXED && wasFixed))
			return;
		// The wait cursor is paired with the default cursor in the finally block, so the cursor is
		// reset even if a model call throws.
		EventNotifier.notifyOthCursorWaitListeners();
		try
		{
			// The new placement starts with no panels selected.
			m_Model.setSelectedPanelIndices(new ArrayList<Integer>());
			if (placement == FieldSpacingType.POINTLIST)
			{
				@SuppressWarnings("rawtypes")
				java.util.Vector fields = m_Model.getFieldsInAbsoluteCoordinates();
				m_Model.setType(placement);
				m_Model.rebuildPointList(fields);
			}
			else
			{
				if (old == FieldSpacingType.POINTLIST)
				{
					// Taken before the type and the field count change, because rebuildExcludes
					// needs the old number beside the new one.
					int oldNumFields = m_Model.getCurrentNumFields();
					// One field per fixed panel position of the current rows and columns, with at
					// least one. A count of 0, for example from 0 rows, which a point list allows,
					// becomes 1.
					int fields = Math.max(1, m_Model.getNumFixedPanelPositions(m_Model.getCurrentNumRows(), m_Model.getCurrentNumCols()));
					m_Model.rebuildExcludes(oldNumFields, fields);
					m_Model.setType(placement);
					m_Model.setCurrentNumFields(fields);
				}
				else
				{
					m_Model.setType(placement);
				}
				// Only non-point-list placements get their panel positions reset; a point list
				// keeps the positions rebuilt from the fields.
				m_Model.resetCCDPanelPositions(true);
			}
		}
		finally
		{
			EventNotifier.notifyOthCursorDefaultListeners();
		}
		// Sits outside the finally block, so the view is refreshed only when the switch completed
		// without an exception.
		_updateFromModel();
	}

	private void _updateFromModel()
	{
		FieldSpacingType type = m_Model.getType();
		// FIXED_CIRCULAR has neither a card nor a combo box entry, so it is shown as FIXED.
		FieldSpacingType placement = type == FieldSpacingType.FIXED_CIRCULAR ? FieldSpacingType.FIXED : type;
		m_IsListening = false;
		m_PlacementComboBox.setSelectedItem(placement);
		m_IsListening = true;
		m_CardLayout.show(m_Cards, placement.name());
		if (!m_IsUILocked)
			unlockUI();
	}

	/**
	 * The panels write to the protocol as they are edited; only the placement shown is checked
	 * against the protocol.
	 */
	public void retrieveProtocolInfoFromGui()
	{
		// Handled the same as a user choice: if the selection already matches the model,
		// _changePlacement returns without changing anything.
		_changePlacement((FieldSpacingType) m_PlacementComboBox.getSelectedItem());
	}

	public void lockUI()
	{
		m_IsUILocked = true;
		m_PlacementComboBox.setEnabled(false);
		m_RowColumnPanel.lockUI();
		m_FixedSpacingPanel.lockUI();
		m_RandomizedPanel.lockUI();
		m_CustomPanel.lockUI();
		m_PointListPanel.lockUI();
	}

	public void unlockUI()
	{
		m_IsUILocked = false;
		m_PlacementComboBox.setEnabled(true);
		m_RowColumnPanel.unlockUI();
		m_FixedSpacingPanel.unlockUI();
		m_RandomizedPanel.unlockUI();
		m_CustomPanel.unlockUI();
		m_PointListPanel.unlockUI();
	}

	@Override
	public void evtCrtProtocol(CrtProtocolEvent event)
	{
		_updateFromModel();
	}

	@Override
	public void evtPclPlateMap(PclPlateMapEvent event)
	{
		// Only a spacing-mode change of the current protocol can change the placement shown, so
		// other plate-map events are ignored.
		if (event.isFromCurrentProtocol() && event.getReason() == PclPlateMapEvent.Reason.FIELD_SPACING_MODE_CHANGED)
			_updateFromModel();
	}
}
