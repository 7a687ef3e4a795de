/*
 * Copies Z dimension settings from a SetZDimensionParameters message into the plate map's Z
 * parameters: whether they are linked, the slice count, the step in µm and the start index. It
 * then returns save()'s messages.
 */
package com.api.applications.boxer.robotics.messages;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.robotics.messages.jaxb.SetZDimensionParameters;

import java.util.ArrayList;
import java.util.List;

public class SetZDimensionParametersCmd extends ProtocolCreationExt<SetZDimensionParameters>  {

	public SetZDimensionParametersCmd(SetZDimensionParameters data) {
		super(data);
	}

	@Override
	public List<String> DoAction() {
		List<String> ret = new ArrayList<String>();
		try {
			AcquisitionProtocol acqProtocol = this.getProtocol();
			acqProtocol.getPlateMap().getZdimensionsParameters().setLinked(this.data().isLinked());
			acqProtocol.getPlateMap().getZdimensionsParameters().setNumber_of_slices(this.data().getNSteps());
			acqProtocol.getPlateMap().getZdimensionsParameters().setStep_um(this.data().getZStep());
			acqProtocol.getPlateMap().getZdimensionsParameters().setStart_index(this.data().getStartIndex());
			// An exception in any setter skips save() and returns just the exception text, while
			// setters already run stay applied in memory.
			ret = save();
		} catch (Exception ex) {
			ret.add(ex.toString());
		}
		return ret;
	}
}
