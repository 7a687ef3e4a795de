package com.api.applications.boxer.robotics.messages;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.robotics.messages.jaxb.CopyProtocol;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Copies a stored acquisition protocol file to a new name in the protocol directory. Both names
 * are checked to resolve inside that directory, then the source is loaded, renamed, pointed at the
 * target file, given a fresh UUID and saved through the inherited save(). Problems come back as
 * strings in the returned list; exceptions are caught and added as text.
 */
public class CopyProtocolCmd extends ProtocolCreationExt<CopyProtocol> {

	public CopyProtocolCmd(CopyProtocol protocol) {
		super(protocol);
	}

	@Override
	public List<String> DoAction() {
		List<String> errors = new ArrayList<String>();
		try
		{
			String path = PreferenceConfigInfo.getSharedInstance().getApplicationAcquisitionProtocolDir();
			Path sourcePath = Paths.get(path, data().getSource() + ".xaqp");
			// A name such as "../x" normalizes outside the directory; with dir /p, source
			// "../etc/a" gives /etc/a.xaqp, which fails the check.
			if (!_isInsideDir(path, sourcePath)) {
				errors.add("Invalid protocol name: " + data().getSource());
				return errors;
			}
			Path targetPath = Paths.get(path, data().getProtocolName() + ".xaqp");
			if (!_isInsideDir(path, targetPath)) {
				errors.add("Invalid protocol name: " + data().getProtocolName());
				return errors;
			}
			File source = sourcePath.toFile();
			AcquisitionProtocol protocol = ProtocolConfig.loadFile(source, false);
			protocol.setNameP(data().getProtocolName());
			protocol.setFileP(targetPath.toFile());
			m_Protocol = protocol;
			// A new UUID keeps the copy distinct from its source.
			m_Protocol.setUuid(UUID.randomUUID());
			// The list is replaced by whatever save() reports.
			errors = save();
		}
		catch (Exception ex)
		{
			errors.add(ex.toString());
		}
		return errors;
	}

	/**
	 * Path.startsWith compares whole name elements, so /p2/x is not inside /p; the equals test
	 * rejects a name that resolves to the directory itself.
	 */
	private static boolean _isInsideDir(String dir, Path file) {
		Path base = Paths.get(dir).toAbsolutePath().normalize();
		Path target = file.toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}
	
}
