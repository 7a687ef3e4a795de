/*
 * Writes the project, user and screen from a SetProjectInfo message into the protocol's metadata,
 * then returns save()'s messages; any exception becomes a single error string instead.
 */
package com.api.applications.boxer.robotics.messages;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.robotics.messages.jaxb.SetProjectInfo;

import java.util.ArrayList;
import java.util.List;

public class SetProjectInfoCmd extends ProtocolCreationExt<SetProjectInfo> {

	public SetProjectInfoCmd(SetProjectInfo data) {
		super(data);
	}

	@Override
	public List<String> DoAction() {
		List<String> ret = new ArrayList<String>();
		try {
			// The protocol is fetched once and reused for all three setters.
			AcquisitionProtocol acqProtocol = this.getProtocol();
			acqProtocol.getMetaData().setProject(this.data().getProject());
			acqProtocol.getMetaData().setUser(this.data().getUser());
			acqProtocol.getMetaData().setScreen(this.data().getScreen());
			ret = save();
		} catch (Exception ex) {
			ret.add(ex.toString());
		}
		return ret;
	}
}
