/*
 * Sets the protocol's user comment to the comment in a SetUserComment message and returns save()'s
 * messages, or the exception text if setting or saving throws.
 */
package com.api.applications.boxer.robotics.messages;

import com.api.applications.boxer.robotics.messages.jaxb.SetUserComment;

import java.util.ArrayList;
import java.util.List;

public class SetUserCommentCmd extends ProtocolCreationExt<SetUserComment> {

	public SetUserCommentCmd(SetUserComment data) {
		super(data);
	}

	@Override
	public List<String> DoAction() {
		List<String> ret = new ArrayList<String>();
		try {
			this.getProtocol().setUserComment(this.data().getComment());
			ret = save();
		} catch (Exception ex) {
			ret.add(ex.toString());
		}
		return ret;
	}
}
