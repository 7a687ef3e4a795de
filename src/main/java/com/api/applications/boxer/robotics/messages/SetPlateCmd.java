/*
 * Looks up the plate named in a SetPlate message in the plate configuration, sets it as the
 * protocol's device, and returns save()'s messages.
 */
package com.api.applications.boxer.robotics.messages;

import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.config.devicemanager.PlateConfig;
import com.api.applications.boxer.robotics.messages.jaxb.SetPlate;

import java.util.ArrayList;
import java.util.List;

public class SetPlateCmd extends ProtocolCreationExt<SetPlate>  {

	public SetPlateCmd(SetPlate data) {
		super(data);
	}

	@Override
	public List<String> DoAction() {
		List<String> ret = new ArrayList<String>();
		try {
			this.getProtocol().setDevice((IDevice) PlateConfig.getPlates().get(this.data().getPlateName()));
			ret = save();
		} catch (Exception ex) {
			// If any step throws, save() never ran, so ret is still the fresh empty list and holds
			// just the exception text.
			ret.add(ex.toString());
		}
		return ret;
	}
}
