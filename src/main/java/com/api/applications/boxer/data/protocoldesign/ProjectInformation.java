/*
 * Holds protocol-level text (user, project and screen) plus a plate information transfer file path
 * and its on/off flag. The user defaults to the JVM's user.name system property and the other
 * strings default to empty. Each setter records a change code only when the value really differs,
 * and nothing here sends events itself. The transfer-file settings are gated by
 * supportPlateTransferFile, which returns false. As a result the flag always reads false and
 * transfer-file changes record no change code.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.framework.util.Debug;

public class ProjectInformation extends ProtocolMember implements IProtocolParameter {

	private String plateInfoTransferFile = new String("");
	private boolean usePlateInfoTransferFile = false;

	/**
	 * System.getProperty returns null when user.name is unset, so user may start out null. The
	 * setters and equals handle a null user.
	 */
	private String user = System.getProperty("user.name");
	private String project = new String("");
	private String screen = new String("");

	/**
	 * The processing of plate meta data transfer files is not supported right now
	 */
	public static boolean supportPlateTransferFile() {
		return false;
	}

	public ProjectInformation(AcquisitionProtocol p) {
		super(p);
	}

	public ProjectInformation(ProjectInformation other, AcquisitionProtocol p) {
		super(other, p);

		// Strings are immutable, so sharing the references gives the copy the same values. A
		// setter on either object replaces its reference rather than altering the shared text.
		plateInfoTransferFile = other.plateInfoTransferFile;
		usePlateInfoTransferFile = other.usePlateInfoTransferFile;
		user = other.user;
		project = other.project;
		screen = other.screen;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		// This is a null-aware change test. Null to null is no change, while going from a value to
		// null counts because String.equals(null) is false.
		if ((this.user == null && user != null) || (this.user != null && !this.user.equals(user))) {
			this.user = user;
			addChangeCode("user", "Protocol Info");
		}
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		if ((this.project == null && project != null) || (this.project != null && !this.project.equals(project))) {
			this.project = project;

			addChangeCode("project", "Protocol Info");
		}
	}

	public String getScreen() {
		return screen;
	}

	public void setScreen(String screen) {
		if ((this.screen == null && screen != null) || (this.screen != null && !this.screen.equals(screen))) {
			this.screen = screen;
			addChangeCode("screen", "Protocol Info");

			try {
				Debug.info("XXXXXXXXXXXxx" + getClass().getName() + "::" + getClass().getDeclaredField("screen").getName());
			}
			catch (Exception e) {
			}
		}
	}

	public boolean usePlateInfoTransferFile() {
		// While the gate returns false, the stored flag is ignored and this reports false. The
		// field's own value still takes part in equals and hashCode.
		return supportPlateTransferFile() ? usePlateInfoTransferFile : false;
	}

	public void setUsePlateInfoTransferFile(boolean usePlateInfoTransferFile) {
		// While the gate is false, the field is never changed here. It keeps its initial false or
		// whatever value the copy constructor brought over.
		if (supportPlateTransferFile() && this.usePlateInfoTransferFile != usePlateInfoTransferFile) {
			this.usePlateInfoTransferFile = usePlateInfoTransferFile;
			addChangeCode("usePlateInfoTransferFile", "Protocol Info");
		}
	}

	public String getPlateInfoTransferFile() {
		return plateInfoTransferFile;
	}

	public void setPlateInfoTransferFile(String plateInfoTransferFile) {
		if ((this.plateInfoTransferFile == null && plateInfoTransferFile != null)
				|| (this.plateInfoTransferFile != null && !this.plateInfoTransferFile.equals(plateInfoTransferFile)))

		{
			// The path is stored whether or not the feature is supported. Only the change code
			// depends on the gate, so while the gate is false a new path records no change code.
			this.plateInfoTransferFile = plateInfoTransferFile;

			if (supportPlateTransferFile()) {
				addChangeCode("plateInfoTransferFile", "Protocol Info");
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((plateInfoTransferFile == null) ? 0 : plateInfoTransferFile.hashCode());
		result = prime * result + ((project == null) ? 0 : project.hashCode());
		result = prime * result + ((screen == null) ? 0 : screen.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (usePlateInfoTransferFile ? 1231 : 1237);
		result = prime * result + ((user == null) ? 0 : user.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProjectInformation other = (ProjectInformation) obj;
		if (plateInfoTransferFile == null) {
			if (other.plateInfoTransferFile != null)
				return false;
		}
		else if (!plateInfoTransferFile.equals(other.plateInfoTransferFile))
			return false;
		if (project == null) {
			if (other.project != null)
				return false;
		}
		else if (!project.equals(other.project))
			return false;
		if (screen == null) {
			if (other.screen != null)
				return false;
		}
		else if (!screen.equals(other.screen))
			return false;
		if (usePlateInfoTransferFile != other.usePlateInfoTransferFile)
			return false;
		if (user == null) {
			if (other.user != null)
				return false;
		}
		else if (!user.equals(other.user))
			return false;
		return true;
	}

}
