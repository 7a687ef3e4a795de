package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.ImageModeConfig;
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
import com.api.applications.boxer.events.PclChannelModifiedEvent;
import com.api.applications.boxer.events.PclChannelModifiedListener;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

/**
 * Imaging mode selector for the current channel. User selections write into the channel, and
 * protocol or channel events move the selection back to the channel's mode.
 */
public class ImageTypeComboBox extends ImageTypeBaseComboBox
		implements ItemListener, CrtProtocolListener, CrtChannelListener,
		PclChannelModifiedListener, PclChannelListListener
{

	//
	// Attributes
	//
	private boolean m_IsListening = true;

	/**
	 * True while _update() sets the selection in code, so itemStateChanged does not apply it to
	 * the channel.
	 */
	private boolean m_Passive     = false;

	/** Construct the ImageTypeComboBox */
	public ImageTypeComboBox()
	{
		super();

		//
		// Handle the GUI events
		//
		addItemListener(this);

		//
		// Register for event changes (to update the GUI)

		EventNotifier.addCrtProtocolEventListener(this);
		EventNotifier.addCrtChannelEventListener(this);
		EventNotifier.addPclChannelModifiedEventListener(this);
		EventNotifier.addPclChannelListEventListener(this);
	}

	///////////////////////////////////////////////////////////////////////////
	// GUI EVENTS....
	///////////////////////////////////////////////////////////////////////////
	/** Handle user interface events for the image type combo box.
	    
	Called when the item state changed.
	@param e the item event
	 */
	public void itemStateChanged(ItemEvent e)
	{
		// With m_IsListening false, _update() ignores the notifications this method sends. The
		// finally block restores it on every return.
		m_IsListening = false;
		try
		{
			// A change fires DESELECTED for the old item and SELECTED for the new one; only the
			// new one is handled.
			if (e.getStateChange() == ItemEvent.DESELECTED)
				// Only handle the "selected" items
				return;

			if (m_Passive)
				return;

			final Wavelength wavelength =
					NonProtocolModel.getInstance().getCurrentWavelength();
			if (wavelength == null)
				return; // Nothing to do

			final String possibleImageMode = e.getItem().toString();
			// For a mode not allowed on this channel, listening must be on again first, because
			// _update() does nothing while it is off. _update() then restores the channel's own
			// mode.
			if (!Wavelength.isImagingModeValid(possibleImageMode,
																				NonProtocolModel.getInstance().getCurrentWavelength()))
			{
				// Mode not allowed for this channel: restore the selection
				m_IsListening = true;
				_update();
				return;
			}

			//
			// Set the new image mode on the channel

			wavelength.setImageModeName(e.getItem().toString());
			final String imageModeName = wavelength.getImageModeName();

			if (ImageModeConfig.isMatchingAndValid(imageModeName,
																						ImageModeConfig.IMAGE_TYPE_DIC) ||
					ImageModeConfig.isMatchingAndValid(imageModeName,
																							ImageModeConfig.IMAGE_TYPE_PHASE_CONTRAST) ||
					ImageModeConfig.isMatchingAndValid(imageModeName,
																							ImageModeConfig.IMAGE_TYPE_ADV_2DD))
			{
				// Set Z-steps to 3 for DIC, phase contrast and 2DD
				wavelength.setNumZ_steps(3);
				wavelength.setFramesToAvg(1);
			}
			else
			{
				// 3D or projection keeps a larger Z count and raises smaller ones to 3. A zero Z
				// step is only logged.
				if (wavelength.is3DorProjection())
				{
					int nZSteps = 3;
					if (wavelength.getNumZ_steps() < nZSteps)
						// Set Z-steps to minimum when user selects 3D
						wavelength.setNumZ_steps(nZSteps);
					if (wavelength.getZ_step_um() == 0)
						Debug.info(
							"Warning: 3D sectioning Z step size is zero. Continuing...");

					wavelength.setFramesToAvg(1);
				}
				else if (ImageModeConfig.isMatchingAndValid(imageModeName,
																										ImageModeConfig.IMAGE_TYPE_FLAT_PHASE))
				{
					// For flat phase images, re-set the depth of field factor to 8
					wavelength.setDOF_Factor(8.0);
				}
				else
				{
					// All other modes use a single plane.
					wavelength.setNumZ_steps(1);
					wavelength.setFramesToAvg(1); // Default for non-3D or non-2DD
				}
			}

			final AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
			EventNotifier.notifyPclChannelModifiedListeners(ProtocolConfig.
					getCurrentProtocol(),
																											wavelength);
			// The 3D link parameters are updated only after the listeners have been notified.
			BoxerAppWindow.getProtocolEditorWizardUI().
					getMicroscopyCardPanel().
					updateLink3DParameters(protocol);
		}
		finally
		{
			m_IsListening = true;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	@Override
	public void evtCrtProtocol(CrtProtocolEvent evt)
	{
		_update();
	}

	///////////////////////////////////////////////////////////////////////////
	/** Update the selection to the current channel's imaging mode.
	    
	Called when the current channel changed.
	@param evt the channel event
	 */
	@Override
	public void evtCrtChannel(CrtChannelEvent evt)
	{
		_update();
	}

	/**
	 * Called when the current channel modified.
	 */
	@Override
	public void evtPclChannelModified(PclChannelModifiedEvent evt)
	{
		_update();
	}

	/**
	 * Called when the protocol list has changed...
	 */
	@Override
	public void evtPclChannelList(PclChannelListEvent evt)
	{
		_update();
	}

	@Override
	public String getToolTipText(MouseEvent event)
	{
		// Convenience method to get current item's tooltip.
		String tip = "Imaging Mode"; // Default

		// Assumes the model is an ImageTypeComboBoxModel; "Imaging Mode" is used when there is no
		// model.
		final ImageTypeComboBoxModel model =
				(ImageTypeComboBoxModel) getModel();
		if (model != null)
			tip = model.getToolTipText();
		return tip;
	}

	private void _update()
	{
		if (m_IsListening)
		{
			m_Passive = true;
			try
			{
				final Wavelength wavelength =
						NonProtocolModel.getInstance().getCurrentWavelength();
				if (wavelength != null)
					getModel().setSelectedItem(wavelength.getImageModeName());
			}
			finally
			{
				m_Passive = false;
			}
		}
	}
}
