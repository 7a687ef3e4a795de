/*
 * Applies the binning value and the apply-FFC flag from a SetCamera message to the current
 * protocol's camera, then saves the protocol.
 */
package com.api.applications.boxer.robotics.messages;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.robotics.messages.jaxb.SetCamera;

import java.util.ArrayList;
import java.util.List;

//set camera 
public class SetCameraCmd extends ProtocolCreationExt<SetCamera> {


	public SetCameraCmd(SetCamera dataSetCamera) {
		super(dataSetCamera);
	}

	@Override
	public List<String> DoAction() {
		List<String> errs=new ArrayList<>();
		try {

			AcquisitionProtocol prot=getProtocol();
			prot.getCamera().setBinningValue(data().getBinning());
			prot.getCamera().setApply_ffc(data().isApplyFFC());
			
			// Any exception, whether from reading the protocol or from save(), becomes one string
			// in the returned list instead of propagating.
			errs=save();

		}catch(Exception e) {
			errs.add(e.toString());
		}
		return errs;
	}
	

}
