/*
 * Replaces the protocol's wavelength list with the wavelengths from a SetWavelengths message.
 * DoAction clears the list, converts each message wavelength through toProtocolWavelength, numbers
 * them in message order, then saves. toProtocolWavelength starts from the configured wavelength of
 * the same name and overrides only the settings the message supplies.
 */
package com.api.applications.boxer.robotics.messages;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.robotics.messages.jaxb.Confocal;
import com.api.applications.boxer.robotics.messages.jaxb.SetWavelengths;
import com.api.applications.boxer.robotics.messages.jaxb.Wavelength;
import com.api.applications.boxer.robotics.messages.jaxb.ZStack;
import com.api.applications.boxer.ui.actions.AddChannelAction;

import java.util.ArrayList;
import java.util.List;

public class SetWavelengthsCmd extends ProtocolCreationExt<SetWavelengths> {

	public SetWavelengthsCmd(SetWavelengths data) {
		super(data);
	}

	@Override
	public List<String> DoAction() {
		List<String> ret = new ArrayList<String>();
		try {
			AcquisitionProtocol acqProtocol = this.getProtocol();
			// Clearing first makes this a full replacement; if a conversion throws, the list is
			// left partly rebuilt and unsaved.
			acqProtocol.getWavelengths().clear();
			int ix = 0;
			for (com.api.applications.boxer.robotics.messages.jaxb.Wavelength wlRef : this.data().getWavelengths()) {
				acqProtocol.getWavelengths().add(toProtocolWavelength(acqProtocol, wlRef));
				// The entry just added is the last one, so it takes the next index: three
				// wavelengths get 0, 1 and 2.
				acqProtocol.getWavelengths().get(acqProtocol.getWavelengths().size()-1).setIndex(ix++);
			}
			ret = save();
		} catch (Exception ex) {
			ret.add(ex.toString());
		}
		return ret;
	}

	private com.api.applications.boxer.data.protocoldesign.Wavelength toProtocolWavelength(AcquisitionProtocol acqProtocol,
			Wavelength wlRef) {
		com.api.applications.boxer.data.protocoldesign.Wavelength ret;
		// The defined wavelength is found by name in the shared configuration and converted into
		// the protocol wavelength used as the base.
		ret = AddChannelAction.convertWavelength(acqProtocol,
				BoxerConfigEngine.getSharedInstance().getDefinedWavelengthConfigInfo()
						.getDefinedWavelengthByName(wlRef.getWavelengthName()));
		Confocal confocal = null;
		if ((confocal = wlRef.getConfocal()) != null) {
			ret.setAperture_rows(confocal.getAperture_Rows());
			ret.setLaser_power_pct(confocal.getLaserPower());
			ret.setOpenAperture(confocal.isOpen_Aperture());
			ret.setEdgeConfocalMode(confocal.isEdge_Confocal_Mode());
		}
		ZStack zStack = null;
		if ((zStack = wlRef.getZStack()) != null) {
			ret.setNumZ_steps(zStack.getNSteps());
			ret.setZ_step_um(zStack.getZStep_Um());
		}
		if (wlRef.getExposureTime_Ms() != null) {
			// The message gives milliseconds and the protocol stores seconds, so 250 ms becomes
			// 0.25 s.
			ret.setExposure_sec(wlRef.getExposureTime_Ms() * .001);
		}
		if (wlRef.getFocusOffset_Um() != null) {
			ret.setFocusOffset_um(wlRef.getFocusOffset_Um());
		}
		if (wlRef.getImagingMode() != null) {
			ret.setImageModeName(wlRef.getImagingMode());
		}
		return ret;
	}
}
