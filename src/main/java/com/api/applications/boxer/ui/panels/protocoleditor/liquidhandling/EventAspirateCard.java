/*
 * Three spinners show and edit one aspirate event: volume, flow rate and delay. Selecting a tree
 * node stores its event and loads its values, each clamped into its spinner's range, with
 * write-back off. After that, every spinner change is written to the stored event as an int. The
 * flow-rate range is read from the application configuration when the card is built; the other two
 * ranges are fixed.
 */
package com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.LiquidHandlingAspirateEvent;
import com.api.applications.boxer.ui.panels.protocoleditor.LiquidHandingCardPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Aspirate card for the properties panel: the volume taken up, the flow rate and the delay after
 * the aspiration. Edits go straight to the event of the chosen tree node.
 */
@SuppressWarnings("serial")
public class EventAspirateCard extends LiquidHandlingCard
{
	/**
	 * The volume runs from 10 to 100 ul in steps of 10 and starts at 10.
	 */
	private static final int MIN_VOLUME_UL = 10;
	private static final int MAX_VOLUME_UL = 100;
	private static final int VOLUME_INCREMENT_UL = 10;
	/**
	 * 60*60*24 = 86400 seconds, the upper bound of the delay spinner, which runs from 0 in steps
	 * of 1.
	 */
	private static final int MAX_DELAY_SEC = 60 * 60 * 24;

	private final JSpinner m_VolumeSpinner = new JSpinner(new SpinnerNumberModel(MIN_VOLUME_UL, MIN_VOLUME_UL, MAX_VOLUME_UL, VOLUME_INCREMENT_UL));
	private final JSpinner m_FlowRateSpinner;
	private final JSpinner m_DelaySpinner = new JSpinner(new SpinnerNumberModel(0, 0, MAX_DELAY_SEC, 1));
	/**
	 * Null until a node is shown; the listeners skip their writes while it is null.
	 */
	private LiquidHandlingAspirateEvent m_Event = null;
	/** Off while the card shows an event, so that showing it writes nothing back. */
	private boolean m_NotifyOtherGuy = false;

	public EventAspirateCard(LiquidHandingCardPanel parent)
	{
		super(parent);
		// The configured bounds are narrowed to int for the spinner model.
		int minFlowRate = (int) BoxerConfigEngine.getSharedInstance().getAppConfig().getLiquidHandlingMinFlowRate();
		// The maximum is raised to at least the minimum, because SpinnerNumberModel throws
		// IllegalArgumentException when the minimum is above the maximum. A minimum of 50 with a
		// maximum of 30 gives the fixed range 50 to 50.
		int maxFlowRate = Math.max(minFlowRate, (int) BoxerConfigEngine.getSharedInstance().getAppConfig().getLiquidHandlingMaxFlowRate());
		// Starts at the minimum and steps by 10.
		m_FlowRateSpinner = new JSpinner(new SpinnerNumberModel(minFlowRate, minFlowRate, maxFlowRate, 10));

		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Aspirate Parameters"), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		setLayout(new GridBagLayout());
		_addRow(0, "Volume (ul):", m_VolumeSpinner);
		_addRow(1, "Flow rate (ul/sec):", m_FlowRateSpinner);
		_addRow(2, "Delay (sec):", m_DelaySpinner);

		m_VolumeSpinner.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				if (m_NotifyOtherGuy && m_Event != null)
					m_Event.setVolume_ul(((Number) m_VolumeSpinner.getValue()).intValue());
			}
		});
		m_FlowRateSpinner.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				if (m_NotifyOtherGuy && m_Event != null)
					m_Event.setFlowRate(((Number) m_FlowRateSpinner.getValue()).intValue());
			}
		});
		m_DelaySpinner.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				if (m_NotifyOtherGuy && m_Event != null)
					m_Event.setDelay_sec(((Number) m_DelaySpinner.getValue()).intValue());
			}
		});
		// Turned on only after all three listeners are wired, so building the card writes nothing.
		m_NotifyOtherGuy = true;
	}

	private void _addRow(int y, String label, JSpinner spinner)
	{
		add(new JLabel(label), new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		add(spinner, new GridBagConstraints(1, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
	}

	/** value clamped into the range of the spinner's model */
	private static int _clamp(JSpinner spinner, int value)
	{
		SpinnerNumberModel model = (SpinnerNumberModel) spinner.getModel();
		int min = ((Number) model.getMinimum()).intValue();
		int max = ((Number) model.getMaximum()).intValue();
		// Volume values of 250 and 5, for example, come out as 100 and 10.
		return Math.max(min, Math.min(max, value));
	}

	@Override
	public void updateGuiInfoFromIndexTreeNode(LiquidHandingIndexTreeNode node)
	{
		// Write-back goes off before m_Event is replaced; otherwise each setValue below would
		// write its clamped value into the new event.
		m_NotifyOtherGuy = false;
		try
		{
			m_Event = (LiquidHandlingAspirateEvent) node.getValue();
			// Clamping keeps setValue inside the model's range. The event keeps its own stored
			// value until the user edits the spinner.
			m_VolumeSpinner.setValue(_clamp(m_VolumeSpinner, m_Event.getVolume_ul()));
			m_FlowRateSpinner.setValue(_clamp(m_FlowRateSpinner, m_Event.getFlowRate()));
			m_DelaySpinner.setValue(_clamp(m_DelaySpinner, m_Event.getDelay_sec()));
		}
		finally
		{
			// The finally block turns write-back on again even if the cast or a getter throws.
			m_NotifyOtherGuy = true;
		}
	}

	public void lockUI()
	{
		m_VolumeSpinner.setEnabled(false);
		m_FlowRateSpinner.setEnabled(false);
		m_DelaySpinner.setEnabled(false);
	}

	public void unlockUI()
	{
		m_VolumeSpinner.setEnabled(true);
		m_FlowRateSpinner.setEnabled(true);
		m_DelaySpinner.setEnabled(true);
	}
}
