/*
 * Copies the objective ID from a SetObjective message into the protocol's objective lens info,
 * then returns whatever save() reports.
 */
package com.api.applications.boxer.robotics.messages;

import com.api.applications.boxer.robotics.messages.jaxb.SetObjective;

import java.util.ArrayList;
import java.util.List;

public class SetObjectiveCmd extends ProtocolCreationExt<SetObjective>  {

	public SetObjectiveCmd(SetObjective data) {
		super(data);
	}

	@Override
	public List<String> DoAction() {
		List<String> ret = new ArrayList<String>();
		try {
			// A null objective ID makes intValue() throw, and the catch turns that into one error
			// string.
			this.getProtocol().getObjectiveLensInfo().setId(this.data().getObjectiveID().intValue());
			ret = save();
		} catch (Exception ex) {
			ret.add(ex.toString());
		}
		return ret;
	}
}
