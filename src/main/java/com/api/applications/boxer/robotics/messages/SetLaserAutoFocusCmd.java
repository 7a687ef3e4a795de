/*
 * Sets the enabled flag and the power level of the current protocol's laser autofocus from a
 * SetLaserAutoFocus message, then saves. Failures come back as strings in the returned list.
 */
package com.api.applications.boxer.robotics.messages;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.robotics.messages.jaxb.SetLaserAutoFocus;

import java.util.ArrayList;
import java.util.List;

//set laser auto focus 
public class SetLaserAutoFocusCmd extends ProtocolCreationExt<SetLaserAutoFocus> {


	public SetLaserAutoFocusCmd(SetLaserAutoFocus dataSetLaserAF) {
		super(dataSetLaserAF);

	}

	@Override
	public List<String> DoAction() {
		List<String> errs=new ArrayList<>();
		try {

			AcquisitionProtocol prot=getProtocol();
			prot.getLaserAutoFocus().setEnabled(data().isEnabled());
			// This scales the percent value by 0.01 into the fraction the setter takes, so 40
			// becomes 0.4.
			prot.getLaserAutoFocus().setPowerLevel_frac(
					 data().getPowerLevel_Pct()*0.01);
			
			errs=save();

		}catch(Exception e) {
			errs.add(e.toString());
		}
		return errs;
	}
	

}
