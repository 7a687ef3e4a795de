package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.CrtChannelEvent;
import com.api.applications.boxer.events.CrtChannelListener;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclChannelListEvent;
import com.api.applications.boxer.events.PclChannelListListener;
import com.api.applications.boxer.events.PclChannelModifiedEvent;
import com.api.applications.boxer.events.PclChannelModifiedListener;
import com.api.applications.boxer.events.PclObjectiveLensEvent;
import com.api.applications.boxer.events.PclObjectiveLensListener;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.protocoleditor.MicroscopyCardPanel;
import com.api.applications.boxer.utils.BoxerSpinnerNumberEditor;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.icsconnector.data.LensIdMap;
import com.api.icsconnector.hardware.ICFilterWheel;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;


/**
 * BoxerAperturespinner customized to be used with
 * the new Experiment Panel and protocol model.
 */
public class ExApertureSpinner extends ApertureSpinner
		implements PclObjectiveLensListener, ChangeListener, FocusListener,
		CrtProtocolListener, CrtChannelListener,
		PclChannelListListener, PclChannelModifiedListener
{
	// +---------------+
	// | ATTRIBUTE(S) |
	// +---------------+
	/** Support for listening first */
	private boolean m_IsListening1 = true;

	/** Support for listening #2 (changeListener needs to be separate) */
	private boolean m_IsListening2 = true;

	/**
	 * Construct a ExApertureSpinner and listen to the appropriate Events.
	 */
	public ExApertureSpinner()
	{
		//
		// Set the default
		this.setModel(new BoxerSpinnerNumberModel(3.0, 0.0, 5000.0, 0.1));

		// Values show with two decimals, e.g. 3.0 shows as "3.00". The value class is Double, and
		// one formatter serves the default, display and edit cases.
		final NumberFormatter apertureFormatter =
				new NumberFormatter(new DecimalFormat("#0.00"));
		apertureFormatter.setValueClass(Double.class);
		this.setNumberFormatter(new DefaultFormatterFactory(apertureFormatter, apertureFormatter, apertureFormatter));

		// Spinner changes and focus loss both go through _updateProtocol() to write the aperture
		// into the current channel.
		this.addChangeListener(this);
		((BoxerSpinnerNumberEditor) this.getEditor()).getTextField().addFocusListener(this);

		EventNotifier.addCrtProtocolEventListener(this);
		EventNotifier.addPclChannelModifiedEventListener(this);
		EventNotifier.addPclChannelListEventListener(this);
		EventNotifier.addCrtChannelEventListener(this);
		EventNotifier.addPclObjectiveLensEventListener(this);
	}

	///////////////////////////////////////////////////////////////////////////
	/**
	 * Event triggered when m_EventSource needs to process a CrtChannelEvent.
	 */
	public void evtCrtChannel(CrtChannelEvent evt)
	{
		_updateAperture();
	}

	/**
	 * Event triggered when m_EventSource needs to process a PclChannelModifiedEvent.
	 */
	public void evtPclChannelModified(PclChannelModifiedEvent evt)
	{
		_updateAperture();
	}

	/**
	 * Event triggered when m_EventSource needs to process a PclChannelListEvent.
	 */
	public void evtPclChannelList(PclChannelListEvent evt)
	{
		_updateAperture();
	}

	/**
	 * Event triggered when m_EventSource needs to process a CrtProtocolEvent.
	 */
	public void evtCrtProtocol(CrtProtocolEvent evt)
	{
		_updateAperture();
	}

	/**
	 * Event triggered when m_EventSource needs to process a PclObjectiveLensEvent.
	 */
	public void evtPclObjectiveLens(PclObjectiveLensEvent evt)
	{
		// Turning m_IsListening2 off makes stateChanged ignore the spinner values set from the
		// lens, so a lens change does not write back into the channel.
		m_IsListening2 = false;
		_updateAperture(evt.getObjectiveLensInfo().getId());
		m_IsListening2 = true;
	}

	/// /////////////////////////////////////////////////////////////////////////
	// STATE CHANGED
	/// /////////////////////////////////////////////////////////////////////////
	/**
	 * Invoked when the target of the listener has changed its state.
	 * 
	 * @param e  a ChangeEvent object
	 */
	@Override
	public void stateChanged(ChangeEvent e)
	{
		if (!m_IsListening2)
			return;

		_updateProtocol();
	}

	public void focusGained(FocusEvent event)
	{
	}

	/**
	 * Relies on the focus event's cause (FocusEvent#getCause). Only focus changes not caused by keyboard
	 * traversal commit the value; Tab-style moves are skipped.
	 */
	public void focusLost(FocusEvent event)
	{
		// Do not run the corrective action when the focus is changed
		// due to TAB keys be pressed.
		if (!event.getCause().equals(FocusEvent.Cause.TRAVERSAL) &&
				!event.getCause().equals(FocusEvent.Cause.TRAVERSAL_UP) &&
				!event.getCause().equals(FocusEvent.Cause.TRAVERSAL_DOWN) &&
				!event.getCause().equals(FocusEvent.Cause.TRAVERSAL_FORWARD) &&
				!event.getCause().equals(FocusEvent.Cause.TRAVERSAL_BACKWARD))
			_updateProtocol();
	}

	//
	// Private methods
	//
	private void _updateProtocol()
	{
		// With m_IsListening1 false, _updateAperture() does nothing while this spinner's own
		// channel-modified notification comes back. The finally block restores it even if the
		// conversion throws.
		m_IsListening1 = false;
		try
		{
			final Double aperturefromGUI = MicroscopyCardPanel.Dbl(getValue());

			final Wavelength wavelength = NonProtocolModel.getInstance().getCurrentWavelength();
			if (wavelength != null)
			{
				// The displayed aperture is converted to a row count for the channel's excitation
				// filter. The channel is changed, and listeners notified, only when that count
				// differs.
				final int rows = apertureToRows(wavelength.getOpenAperture(),
																				wavelength.getExFilterName(),
																				MicroscopyCardPanel.Dbl(aperturefromGUI));
				if (rows != wavelength.getAperture_rows())
				{
					wavelength.setAperture_rows(rows);
					EventNotifier.notifyPclChannelModifiedListeners(ProtocolConfig.getCurrentProtocol(),
																													wavelength,
																													PclChannelModifiedEvent.Reason.APERTURE_SETTING);
				}
			}
		}
		finally
		{
			m_IsListening1 = true;
		}
	}

	private void _updateAperture()
	{
		// A selected lens ID of -1 means no lens, and the overload then changes nothing.
		_updateAperture(BoxerAppWindow.getProtocolEditorWizardUI().getObjectiveCardPanel().getSelectedLensId());
	}

	private void _updateAperture(int lensID)
	{
		final Wavelength wavelength = NonProtocolModel.getInstance().getCurrentWavelength();
		// Skipped when there is no current channel, while this spinner is writing the channel, or
		// when no lens is selected.
		if (wavelength != null && m_IsListening1 &&
				lensID != -1)
		{
			final LensIdMap
					lensIdMap =
					ScanManager.getSharedInstance().getLensIdMapList().get(lensID);
			// With no lens map entry for this ID, nothing is updated.
			if (lensIdMap != null)
			{
				final ICScanner sharedInstance = ICScanner.getSharedInstance();
				final ICLen
						lens =
						sharedInstance.getICLenList().getLensById(lensID);

				final String exFilterName = wavelength.getExFilterName();
				setWavelength(ICFilterWheel.getFilterWavelength_nm(exFilterName, true));
				// Without a lens object, NA and pixel size keep their previous values; the row
				// limits, open aperture and rows are still set.
				if (lens != null)
				{
					setNA(lens.getNA());
					// Pixel size at the sample is the camera pixel size divided by magnification,
					// e.g. 6.5 µm / 20 = 0.325 µm.
					setPixelSize(sharedInstance.getCamera().getCCDPixelSizeX_um() / lens.getMagnification());
				}
				setMinRows(lensIdMap.getLineConfocalRowsMin());
				setMaxRows(lensIdMap.getLineConfocalRowsMax());
				setOpenAperture(wavelength.getOpenAperture());
				setRowsValue(wavelength.getAperture_rows());

			}
		}
	}
}
