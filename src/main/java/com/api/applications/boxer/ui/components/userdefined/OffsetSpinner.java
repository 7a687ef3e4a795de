/*
 * Keeps a focus-offset spinner in step with the current channel's focus offset, in micrometres.
 * Channel events put the channel's value into the spinner. Edits made by the user are written back
 * to that channel, and a channel-list notification is then fired. The m_IsListening flag stops
 * that notification from feeding back into the spinner. A passive instance only shows values: it
 * neither writes back nor subscribes to events. Both constructors run _init, which builds the
 * model from the application config and installs the shared z-offset formatter.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.CrtChannelEvent;
import com.api.applications.boxer.events.CrtChannelListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclChannelListEvent;
import com.api.applications.boxer.events.PclChannelListListener;
import com.api.applications.boxer.events.PclChannelModifiedEvent;
import com.api.applications.boxer.events.PclChannelModifiedListener;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.applications.boxer.ui.panels.utils.ProtocolFormatters;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.util.Debug;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class OffsetSpinner extends BoxerNumberSpinner implements PclChannelListListener, CrtChannelListener, PclChannelModifiedListener {
	/**
	 * False only while the change listener writes a value back, so events that the write itself
	 * raises are ignored.
	 */
	private boolean m_IsListening = true;
	private NumberFormatter m_OffsetFormatter;
	private JFormattedTextField m_OffsetField;
	/**
	 * The channel whose offset is shown and edited; it is replaced by each list or current-channel
	 * event and may be null, in which case edits are not stored anywhere.
	 */
	private Wavelength m_Wavelength = null;
	private boolean m_IsPassive = false;

	public OffsetSpinner() {
		_init(null);
	}

	public OffsetSpinner(boolean passive) {
		m_IsPassive = passive;
		_init(null);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The editor's text field is enabled separately so that typing is blocked together with
		// the arrows.
		m_OffsetField.setEnabled(enabled);
	}

	@Override
	public void evtPclChannelList(PclChannelListEvent evt) {
		if (m_IsListening) {
			// A list event carries no channel, so the current wavelength is read from the shared
			// model instead.
			m_Wavelength = NonProtocolModel.getInstance().getCurrentWavelength();
			if (m_Wavelength != null) {
				setValue(m_Wavelength.getFocusOffset_um());
			}
		}
	}

	@Override
	public void evtCrtChannel(CrtChannelEvent evt) {
		if (m_IsListening) {
			m_Wavelength = evt.getChannel();
			if (m_Wavelength != null) {
				setValue(m_Wavelength.getFocusOffset_um());
			}
		}
	}

	@Override
	public void evtPclChannelModified(PclChannelModifiedEvent evt) {
		// The channel is compared by reference, so a modification to any other channel object
		// leaves the spinner unchanged.
		if (m_IsListening && evt.isFromCurrentProtocol() && m_Wavelength == evt.getChannel()) {
			if (m_Wavelength != null) {
				setValue(m_Wavelength.getFocusOffset_um());
			}
		}
	}

	private void _init(BoxerSpinnerNumberModel model) {
		this
				.setToolTipText("<HTML>Set the focus offset of the channel.<BR><Table cellpadding=\"0\"><TR><TD><I>Hint:</I></TD><TD>CTRL+arrow = 10 x Increment</TD></TR><TR><TD></TD><TD>SHIFT+arrow=Increment/10</TD></TR></TABLE>");
		// The formatter is a shared static instance, so setting its value class here also affects
		// every other user of it.
		m_OffsetFormatter = ProtocolFormatters.ZOffsetFormatter;
		m_OffsetFormatter.setValueClass(Double.class);

		if (model == null) {
			BoxerApplicationConfigInfo config = BoxerConfigEngine.getSharedInstance().getAppConfig();
			double value = 0;
			double min = config.getMinZOffset();
			double max = config.getMaxZOffset();
			// A degenerate range is widened; for example, min 5 and max 5 become min 5 and max
			// 5.1.
			if (max <= min) {
				//---- Make sure that min < max
				max = min + 0.1;
			}
			// This raises the upper bound so the initial value 0 is not above it; for example, min
			// -20 and max -10 give max 0.
			max = Math.max(max, value);
			double stepSize = config.getZOffsetIncreaseStep();
			model = new BoxerSpinnerNumberModel(value, min, max, stepSize);

			setModel(model);
		}

		JSpinner.DefaultEditor ed = (JSpinner.DefaultEditor) getEditor();
		m_OffsetField = ed.getTextField();
		m_OffsetField.setFont(IUIResources.getStandardFont(IUIResources.StandardFont.DEFAULT));
		m_OffsetField.setEditable(true);
		// The same formatter is used for the default, display and edit states, so text looks the
		// same whether or not the field has focus.
		DefaultFormatterFactory factory = new DefaultFormatterFactory(m_OffsetFormatter, m_OffsetFormatter, m_OffsetFormatter);
		m_OffsetField.setFormatterFactory(factory);

		if (!m_IsPassive) {
			addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent changeEvent) {
					try {
						m_IsListening = false;
						if (m_Wavelength != null) {
							double currentOffset = m_Wavelength.getFocusOffset_um();
							double newOffset = ((Number) getModel().getValue()).doubleValue();
							// Differences at or below 1e-6 are treated as equal, so rounding noise
							// from the formatter does not rewrite the channel or fire a
							// notification.
							if (Math.abs(currentOffset - newOffset) > 0.000001) {
								setValue(newOffset);
								m_Wavelength.setFocusOffset_um(newOffset);
								// This notification reaches evtPclChannelList on this spinner,
								// which ignores it because m_IsListening is still false.
								EventNotifier.notifyPclChannelListListeners();
							}
						}
					} catch (Exception ex) {
						Debug.warn(this, "Unable to set exposure: " + ex.getMessage());
					} finally {
						// The flag is reset in finally, so a failed write never leaves the spinner
						// deaf to later events.
						m_IsListening = true;
					}
				}
			});
			EventNotifier.addCrtChannelEventListener(this);
			EventNotifier.addPclChannelModifiedEventListener(this);
			EventNotifier.addPclChannelListEventListener(this);
		}
	}

}
