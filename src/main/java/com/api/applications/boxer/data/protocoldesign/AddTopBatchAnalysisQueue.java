/*
 * Holds two acquisition options, a flag and an analysis protocol name, as a protocol member. Each
 * setter stores its value only when it differs from the current one, and then records a change
 * code for the field under the "Acquisition Options" group, so repeating a value leaves no trace.
 * The copy constructor duplicates both values into a member owned by the given protocol. equals
 * and hashCode compare the same two fields, with null handled for the name.
 */
package com.api.applications.boxer.data.protocoldesign;

/**
 * 	<code>AddTopBatchAnalysisQueue</code> is the parameter block that holds whether
 * 		an acquisition is added to the batch analysis queue, and with which analysis protocol.
 *
 */

public class AddTopBatchAnalysisQueue extends ProtocolMember implements IProtocolParameter {

	private String 	analysis_protocol_name;
	private	boolean	addToBatchAnalysisQueueCheckBox;


	public AddTopBatchAnalysisQueue(AcquisitionProtocol owner) {
		super(owner);
	}
	
	// Copy constructor
	public AddTopBatchAnalysisQueue(AddTopBatchAnalysisQueue topBatchAnalysisQueue, AcquisitionProtocol protocol) {
		super(topBatchAnalysisQueue, protocol);
		// A null name stays null; otherwise a new String with the same characters is made.
		analysis_protocol_name = (topBatchAnalysisQueue.analysis_protocol_name != null) ? new String(topBatchAnalysisQueue.analysis_protocol_name) : null;
		addToBatchAnalysisQueueCheckBox = topBatchAnalysisQueue.addToBatchAnalysisQueueCheckBox;
	}

	public String getAnalysis_protocol_name() {return analysis_protocol_name;}

	public void setAnalysis_protocol_name(String analysis_protocol_name) {
		// The change test treats null as a value: null to "X" or "X" to null both count as
		// changes, but null to null does not.
		if ((this.analysis_protocol_name == null && analysis_protocol_name != null) || (this.analysis_protocol_name != null && !this.analysis_protocol_name.equals(analysis_protocol_name))) {
			this.analysis_protocol_name = analysis_protocol_name;
			this.addChangeCode("analysis_protocol_name", "Acquisition Options");
		}
	}

	public boolean isAddToBatchAnalysisQueueCheckBox() {return addToBatchAnalysisQueueCheckBox;}
	public void setAddToBatchAnalysisQueueCheckBox(boolean addToBatchAnalysisQueueCheckBox) {
		if (this.addToBatchAnalysisQueueCheckBox != addToBatchAnalysisQueueCheckBox) {
			this.addToBatchAnalysisQueueCheckBox = addToBatchAnalysisQueueCheckBox;
			this.addChangeCode("addToBatchAnalysisQueueCheckBox", "Acquisition Options");
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (addToBatchAnalysisQueueCheckBox ? 1231 : 1237);
		result = prime * result + ((analysis_protocol_name == null) ? 0 : analysis_protocol_name.hashCode());
		return result;
	}

	/* (non-Javadoc)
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
		AddTopBatchAnalysisQueue other = (AddTopBatchAnalysisQueue) obj;
		if (addToBatchAnalysisQueueCheckBox != other.addToBatchAnalysisQueueCheckBox)
			return false;
		if (analysis_protocol_name == null) {
			if (other.analysis_protocol_name != null)
				return false;
		} else if (!analysis_protocol_name.equals(other.analysis_protocol_name))
			return false;
		return true;
	}
}
