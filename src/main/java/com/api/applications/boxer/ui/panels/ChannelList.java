/*
 * Mirrors the current protocol's wavelengths in a single-selection list and writes the user's
 * choice to NonProtocolModel as the current wavelength. Channel list, protocol and current channel
 * events each rebuild the whole list through refresh. refresh mutes the selection listener so that
 * the rebuild does not write back to the model. Each row shows a 1-based number and the protocol's
 * label for that index, or the wavelength's own text when there is no protocol.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.CrtChannelEvent;
import com.api.applications.boxer.events.CrtChannelListener;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclChannelListEvent;
import com.api.applications.boxer.events.PclChannelListListener;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The dashboard's channel chooser: the channels of the current protocol, with the current channel
 * selected. Choosing a channel makes it the current one.
 */
@SuppressWarnings("serial")
public class ChannelList extends JList<Wavelength> implements PclChannelListListener, CrtProtocolListener, CrtChannelListener
{
	private final DefaultListModel<Wavelength> m_Model = new DefaultListModel<Wavelength>();
	/** Off while the list is filled from the protocol, so that filling it changes nothing. */
	private boolean m_IsListening = true;

	public ChannelList()
	{
		setModel(m_Model);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setCellRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
				// Labels are looked up by row index in the current protocol, so they match only
				// while the list holds that protocol's wavelengths in order.
				String label = protocol == null ? String.valueOf(value) : protocol.getChannelLabel(index);
				return super.getListCellRendererComponent(list, (index + 1) + ". " + label, index, isSelected, cellHasFocus);
			}
		});
		addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				// Only a settled, non-null selection is written; clearing the list gives null and
				// changes nothing.
				if (m_IsListening && !e.getValueIsAdjusting() && getSelectedValue() != null)
					NonProtocolModel.getInstance().setCurrentWavelength(getSelectedValue());
			}
		});
		// Filled before registering; the three events keep it current after that.
		refresh();
		EventNotifier.addPclChannelListEventListener(this);
		EventNotifier.addCrtProtocolEventListener(this);
		EventNotifier.addCrtChannelEventListener(this);
	}

	/**
	 * Lists the channels of the current protocol again and selects the current one.
	 */
	public void refresh()
	{
		// Muted first, because clear and setSelectedIndex fire selection events that would
		// otherwise set the current wavelength.
		m_IsListening = false;
		try
		{
			m_Model.clear();
			AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
			if (protocol != null && protocol.getWavelengths() != null)
			{
				for (Wavelength w : protocol.getWavelengths())
					m_Model.addElement(w);
			}
			Wavelength current = NonProtocolModel.getInstance().getCurrentWavelength();
			// A current wavelength that is not in this protocol leaves nothing selected rather
			// than picking another.
			int index = current == null ? -1 : m_Model.indexOf(current);
			if (index >= 0)
				setSelectedIndex(index);
			else
				clearSelection();
		}
		finally
		{
			// Restored in finally, so a failure while filling cannot leave the list ignoring the
			// user's choices.
			m_IsListening = true;
		}
	}

	@Override
	public void evtPclChannelList(PclChannelListEvent event)
	{
		refresh();
	}

	@Override
	public void evtCrtProtocol(CrtProtocolEvent event)
	{
		refresh();
	}

	@Override
	public void evtCrtChannel(CrtChannelEvent event)
	{
		refresh();
	}
}
