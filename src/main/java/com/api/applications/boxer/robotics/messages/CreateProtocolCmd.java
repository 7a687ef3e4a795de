/*
 * Creates a new empty acquisition protocol, named by the request, in the protocol directory. It
 * assigns a fresh UUID, checks that the file path stays inside the directory, unlinks the Z
 * dimension parameters, validates the name through SaveProtocolFileAction.verifyName and only then
 * saves. Each failure returns early with its messages; an exception becomes a single string.
 */
package com.api.applications.boxer.robotics.messages;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.robotics.messages.jaxb.CreateProtocol;
import com.api.applications.boxer.ui.actions.SaveProtocolFileAction;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CreateProtocolCmd extends ProtocolCreationExt<CreateProtocol> {

	public CreateProtocolCmd(CreateProtocol protocol) {
		super(protocol);
	}

	@Override
	public List<String> DoAction() {
		List<String> errors = new ArrayList<String>();
		try
		{
			m_Protocol = new AcquisitionProtocol(true);
			m_Protocol.setUuid(UUID.randomUUID());
			String path = PreferenceConfigInfo.getSharedInstance().getApplicationAcquisitionProtocolDir();
			m_Protocol.setNameP(data().getProtocolName());
			Path filePath = Paths.get(path, data().getProtocolName() + ".xaqp");
			// The check comes before setFileP, so a path outside the directory is never assigned
			// to the protocol.
			if (!_isInsideDir(path, filePath)) {
				errors.add("Invalid protocol name: " + data().getProtocolName());
				return errors;
			}
			m_Protocol.setFileP(filePath.toFile());
			m_Protocol.getPlateMap().getZdimensionsParameters().setLinked(false);
			List<String> delimiter = new ArrayList<String>();
			// verifyName appends any problems to the list passed in; a non-empty list stops the
			// command before anything is saved.
			SaveProtocolFileAction.verifyName(m_Protocol.getNameP(), m_Protocol.getFileP().getName(), delimiter);
			if(delimiter.size() > 0) {
				errors.addAll(delimiter);
				return errors;
			}
			errors = save();
		}
		catch (Exception ex)
		{
			// The list is replaced, so only the exception text is returned and earlier messages
			// are dropped.
			errors = new ArrayList<String>();
			errors.add(ex.toString());
		}
		return errors;
	}

	private static boolean _isInsideDir(String dir, Path file) {
		Path base = Paths.get(dir).toAbsolutePath().normalize();
		Path target = file.toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}
}
