/*
 * Copies plate heater settings from a SetPlateHeater message into the protocol: heater and lid
 * heater on or off, the set point in °C, and whether temperatures are recorded. It then returns
 * save()'s messages.
 */
package com.api.applications.boxer.robotics.messages;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.robotics.messages.jaxb.SetPlateHeater;

import java.util.ArrayList;
import java.util.List;

public class SetPlateHeaterCmd extends ProtocolCreationExt<SetPlateHeater> {

	public SetPlateHeaterCmd(SetPlateHeater data) {
		super(data);
	}

	@Override
	public List<String> DoAction() {
		List<String> ret = new ArrayList<String>();
		try {
			AcquisitionProtocol acqProtocol = this.getProtocol();
			acqProtocol.getPlateHeater().setUse(this.data().isUsePlateHeater());
			acqProtocol.getPlateHeater().setUse_lid_heater(this.data().isUseLidHeater());
			acqProtocol.getPlateHeater().setTemperature_C(this.data().getSetPoint());
			acqProtocol.getPlateHeater().setRecordPlateHeaterTemperatures(this.data().isRecord());
			// This is reached only when all four setters succeed; an exception part way leaves the
			// earlier settings applied in memory but unsaved.
			ret = save();
		} catch (Exception ex) {
			ret.add(ex.toString());
		}
		return ret;
	}
}
