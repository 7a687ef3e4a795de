/*
 * Deletes one protocol file, the requested name plus ".xaqp", from the protocol directory after
 * checking that the path stays inside it. Failures are returned as strings in the list rather than
 * thrown.
 */
package com.api.applications.boxer.robotics.messages;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.robotics.messages.jaxb.DeleteProtocol;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class DeleteProtocolCmd extends ProtocolCreationExt<DeleteProtocol> {

	public DeleteProtocolCmd(DeleteProtocol protocol) {
		super(protocol);
	}

	@Override
	public List<String> DoAction() {
		List<String> errors = new ArrayList<String>();
		try
        {
			String path = PreferenceConfigInfo.getSharedInstance().getApplicationAcquisitionProtocolDir();
			// The resolved path names a single .xaqp file in the protocol directory.
			Path folderPath = Paths.get(path, data().getProtocolName() + ".xaqp");
			if (!_isInsideDir(path, folderPath)) {
				errors.add("Invalid protocol name: " + data().getProtocolName());
				return errors;
			}
			File f = folderPath.toFile();
			// File.delete returns false instead of throwing when the file is missing or cannot be
			// removed, so the boolean is the only failure signal here.
			boolean deleted = f.delete();
			if(!deleted) {
				errors.add("Failed to delete directory");
			}
		}
		catch (Exception ex)
		{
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
