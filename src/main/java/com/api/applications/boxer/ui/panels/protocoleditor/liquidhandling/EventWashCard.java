/*
 * Edits, through one spinner, the volume of the wash event held by the chosen tree node. The page
 * calls updateGuiInfoFromIndexTreeNode to bind the card to a node's event. From then on each
 * spinner change is written straight into that event, with no copy or apply step. The flag
 * m_NotifyOtherGuy mutes that write-back while the card sets the spinner itself.
 */
package com.api.applications.boxer.ui.panels.protocoleditor.liquidhandling;

import com.api.applications.boxer.data.LiquidHandlingWashEvent;
import com.api.applications.boxer.ui.panels.protocoleditor.LiquidHandingCardPanel;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Wash card for the properties panel: the volume of the wash. Edits go straight to the event of
 * the chosen tree node.
 */
@SuppressWarnings("serial")
public class EventWashCard extends LiquidHandlingCard
{
	/**
	 * Bounds of the spinner in microlitres; the spinner steps by 10 within them.
	 */
	private static final int MIN_VOLUME_UL = 10;
	private static final int MAX_VOLUME_UL = 1000;

	/**
	 * Starts at the minimum of 10 until a node is shown.
	 */
	private final JSpinner m_VolumeSpinner = new JSpinner(new SpinnerNumberModel(MIN_VOLUME_UL, MIN_VOLUME_UL, MAX_VOLUME_UL, 10));
	private LiquidHandlingWashEvent m_Event = null;
	private boolean m_NotifyOtherGuy = false;

	public EventWashCard(LiquidHandingCardPanel parent)
	{
		super(parent);
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Wash Parameters"), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		setLayout(new FlowLayout(FlowLayout.LEFT));
		add(new JLabel("Volume (ul):"));
		add(m_VolumeSpinner);
		m_VolumeSpinner.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				// Writes back only when not muted and bound to an event, so a change made before
				// the first node is shown goes nowhere.
				if (m_NotifyOtherGuy && m_Event != null)
					m_Event.setVolume_ul(((Number) m_VolumeSpinner.getValue()).intValue());
			}
		});
		// Turned on only after the listener is added, so construction itself writes nothing.
		m_NotifyOtherGuy = true;
	}

	@Override
	public void updateGuiInfoFromIndexTreeNode(LiquidHandingIndexTreeNode node)
	{
		// Muted so that showing the event's volume does not write a clamped value back into it: an
		// event holding 5 shows 10 but keeps 5.
		m_NotifyOtherGuy = false;
		try
		{
			// The node must hold a LiquidHandlingWashEvent, else the cast throws; the finally
			// block still turns write-back on again.
			m_Event = (LiquidHandlingWashEvent) node.getValue();
			// Clamped into the spinner's range, which the model would otherwise reject: 1500 shows
			// as 1000.
			m_VolumeSpinner.setValue(Math.max(MIN_VOLUME_UL, Math.min(MAX_VOLUME_UL, m_Event.getVolume_ul())));
		}
		finally
		{
			m_NotifyOtherGuy = true;
		}
	}

	public void lockUI()
	{
		m_VolumeSpinner.setEnabled(false);
	}

	public void unlockUI()
	{
		m_VolumeSpinner.setEnabled(true);
	}
}
