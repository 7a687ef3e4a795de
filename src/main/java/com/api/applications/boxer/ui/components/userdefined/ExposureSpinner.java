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
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

// Exposure spinner for the current channel; a passive spinner does not
// write changes back to the channel.
public class ExposureSpinner extends BoxerNumberSpinner
		implements PclChannelListListener, CrtChannelListener,
		PclChannelModifiedListener
{
	//
	// Attributes
	//
	private JFormattedTextField m_ExposureField;

	/**
	 * False while this spinner writes the exposure back, so the channel events raised by that
	 * write do not reset the spinner.
	 */
	private boolean             m_IsListening = true;

	/**
	 * A passive spinner gets no change listener and no channel listeners, so it never follows or
	 * writes a channel.
	 */
	private boolean             m_IsPassive   = false;

	private Wavelength          m_Wavelength  = null;

	private BoxerApplicationConfigInfo
			m_AppInfo;

	// Optionally limit the minimum exposure to 0.035 secs
	private boolean m_Use35msMin = false;

	//
	// Constructors
	//

	/**
	 * Constructs and initializes a pre-configured Exposure Spinner.
	 */
	public ExposureSpinner(boolean use35msMinimum)
	{
		m_Use35msMin = use35msMinimum;
		_init(null);
	}

	/**
	 * Constructs and initializes a pre-configured Exposure Spinner.
	 */
	public ExposureSpinner(boolean passive, boolean use35msMinimum)
	{
		m_IsPassive = passive;
		m_Use35msMin = use35msMinimum;
		_init(null);
	}

	//
	// Public Methods
	//

	/**
	 * Override for setEnabled: disable the text entry field
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// The text field's enabled state follows the spinner's.
		m_ExposureField.setEnabled(enabled);
	}

	///////////////////////////////////////////////////////////////////////////
	/**
	 * Event triggered when m_EventSource needs to process a PclChannelListEvent.
	 */
	@Override
	public void evtPclChannelList(PclChannelListEvent evt)
	{
		if (m_IsListening)
		{
			m_Wavelength = NonProtocolModel.getInstance().getCurrentWavelength();
			_updateValue(NonProtocolModel.getInstance().getCurrentWavelength());
		}
	}

	/**
	 * Event triggered when m_EventSource needs to process a
	 * CrtChannelEvent.
	 */
	@Override
	public void evtCrtChannel(CrtChannelEvent evt)
	{
		if (m_IsListening)
		{
			m_Wavelength = evt.getChannel();
			_updateValue(evt.getChannel());
		}
	}

	/**
	 * Event triggered when m_EventSource needs to process a
	 * PclChannelModifiedEvent.
	 */
	@Override
	public void evtPclChannelModified(PclChannelModifiedEvent evt)
	{
		if (m_IsListening && evt.isFromCurrentProtocol())
		{
			// Reacts only when the modified channel is the same object already shown (reference
			// comparison).
			if (m_Wavelength == evt.getChannel())
				_updateValue(m_Wavelength);
		}
	}

	//
	// WARNING: Non-Public methods...
	//
	private void _updateValue(final Wavelength wavelength)
	{
		m_Wavelength = wavelength;
		if (m_Wavelength != null)
		{
			double value = m_Wavelength.getExposure_sec();
			double MinTimeInSec =
					m_AppInfo.getMinExposureTime_secs(m_Wavelength.getExFilterName());
			// Optionally limit the minimum exposure to 0.035 secs
			if (m_Use35msMin)
				MinTimeInSec = Math.min(MinTimeInSec, 0.035);
			if (value < MinTimeInSec)
				value = MinTimeInSec;

			// On an active spinner, a raised value here fires the change listener, which writes it
			// back to the channel.
			setValue(value);
			setMinimum(MinTimeInSec);
		}
	}

	private void _init(BoxerSpinnerNumberModel model)
	{
		m_AppInfo = BoxerConfigEngine.getSharedInstance().getAppConfig();

		setToolTipText("<HTML>Set the exposure time of the channel." + "<BR>"
										+ "<Table cellpadding=\"0\">"
										+ "<TR><TD><I>Hint:</I></TD><TD>CTRL+arrow = 10 x Increment</TD></TR>"
										+ "<TR><TD></TD><TD>SHIFT+arrow=Increment/10</TD></TR>"
										+ "</TABLE>");

		final NumberFormatter
				expTimeFormatter =
				BaseApplication.getInstance().getExpTimeFormatter();

		if (model == null)
		{
			// Create a default model

			double minExposure = m_AppInfo.getMinExposureTime_secs();
			// Optionally limit the minimum exposure to 0.035 secs
			if (m_Use35msMin)
				minExposure = Math.min(minExposure, 0.035);

			//
			// Use a maximum of twice the minimum exposure if the maximum is not above the minimum.
			double maxExposure = m_AppInfo.getMaxExposureTime_secs();
			//
			if (maxExposure <= minExposure)
			{
				// E.g. a minimum of 0.01 with a maximum of 0.005 gives a maximum of 0.02.
				maxExposure = 2 * minExposure;
			}

			// The 0.1 s default is clamped into the range; e.g. a maximum of 0.05 gives a default
			// of 0.05.
			double defaultExp = 0.1;
			if (defaultExp > maxExposure)
				defaultExp = maxExposure;
			if (defaultExp < minExposure)
				defaultExp = minExposure;
			double incrementExp = m_AppInfo.getStepExposureTime_secs();
			model = new BoxerSpinnerNumberModel(defaultExp, minExposure,
																					maxExposure, incrementExp);
			setModel(model);
		}
		enforceLimits(true);

		// Assumes the editor is a JSpinner.DefaultEditor.
		m_ExposureField = ((JSpinner.DefaultEditor) getEditor()).getTextField();
		m_ExposureField.setFont(IUIResources.getStandardFont(IUIResources.StandardFont.DEFAULT));
		m_ExposureField.setEditable(true);
		final DefaultFormatterFactory
				dftf =
				new DefaultFormatterFactory(expTimeFormatter,
																		expTimeFormatter,
																		expTimeFormatter);
		m_ExposureField.setFormatterFactory(dftf);

		if (!m_IsPassive)
		{
			//
			// Listen to change events (on the model or new user input...)
			//
			addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent evt)
				{
					try
					{
						m_IsListening = false;
						if (m_Wavelength != null)
						{
							final double current_sec = m_Wavelength.getExposure_sec();

							final double spinner_value =
									(Double) getModel().getValue();
							// Check for different values...
							if (Math.abs(current_sec - spinner_value) > 1E-6)
							{
								//
								// Values are different... need to adjust protocol...
								final double validValue =
										m_Wavelength.
												validateExposure(spinner_value);

								// Check to see if need to adjust the spinner
								if (validValue != spinner_value)
									setValue(validValue);

								// Now set the new channel exposure
								m_Wavelength.setExposure_sec(validValue);

								// This spinner's own evtPclChannelList is ignored here because
								// m_IsListening is still false.
								EventNotifier.notifyPclChannelListListeners();
								return;
							}
						}
					}
					catch (Exception ex)
					{
						// Failures are only logged; the finally block restores listening on every
						// path.
						Debug.warn(this, "Unable to set exposure: " +
										ex.getMessage());
					}
					finally
					{
						m_IsListening = true;
					}
				}
			});

			//
			// Listen for protocol changes
			//
			EventNotifier.addCrtChannelEventListener(this);
			EventNotifier.addPclChannelModifiedEventListener(this);
			EventNotifier.addPclChannelListEventListener(this);
		}
	}
}
