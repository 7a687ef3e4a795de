/*
 * Represents one liquid handling step of a protocol: a title, flags for running before or after
 * the experiment and at row or column ends, an id, and an array of ProtocolLiquidHandlingEvent
 * entries. Each setter stores a value only when it differs from the current one, then reports it
 * via addChangeCode in the "Liquid Handling" group. The copy constructor deep-copies the event
 * array element by element through copyObject, so the copy's events can be edited without touching
 * the source's. Equality and hashing include every field, with the array compared element by
 * element.
 */
package com.api.applications.boxer.data.protocoldesign;

import java.util.Arrays;

public class Operation extends ProtocolMember implements IProtocolParameter {

	private String title;
	private boolean pre_experiment;
	private boolean post_experiment;
	private boolean end_row_column;
	private int id;	//identify the entry of a liquid handling event with an ID
	private ProtocolLiquidHandlingEvent[] protocolLiquidHandlingEvents;

	public Operation(AcquisitionProtocol protocolBelongsTo){
		super(protocolBelongsTo);
	}

	public Operation(Operation oldObj, AcquisitionProtocol newProtocolBelongsTo) {
		super(oldObj, newProtocolBelongsTo);
		
		title = oldObj.title!=null ? new String(oldObj.title): null;
		pre_experiment = oldObj.pre_experiment;
		post_experiment = oldObj.post_experiment;
		end_row_column =oldObj.end_row_column;
		id = oldObj.id;
		ProtocolLiquidHandlingEvent[] oldArray = oldObj.protocolLiquidHandlingEvents;
		// A null array stays null in the copy and null slots stay null; a zero-length array gives
		// a new empty array.
		if(oldArray!=null){
			this.protocolLiquidHandlingEvents = new ProtocolLiquidHandlingEvent[oldArray.length];
			for(int k = 0; k < oldArray.length;k++){
				this.protocolLiquidHandlingEvents[k] = oldArray[k] !=null ? oldArray[k].copyObject() : null;
			}
		}
		
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		if((this.title==null && title!=null) || (this.title!=null && this.title.equals(title)==false)){
			this.title = title;
			addChangeCode("title","Liquid Handling");
		}
	}

	public boolean isPre_experiment() {
		return pre_experiment;
	}

	public void setPre_experiment(boolean pre_experiment) {
		if(this.pre_experiment!=pre_experiment){
			this.pre_experiment = pre_experiment;
			addChangeCode("pre_experiment", "Liquid Handling");
		}
	}

	public boolean isPost_experiment() {
		return post_experiment;
	}

	public void setPost_experiment(boolean post_experiment) {
		if(this.post_experiment!=post_experiment){
			this.post_experiment = post_experiment;
			addChangeCode("post_experiment","Liquid Handling");
		}
	}

	public boolean isEnd_row_column() {
		return end_row_column;
	}

	public void setEnd_row_column(boolean end_row_column) {
		if(this.end_row_column!=end_row_column){
			this.end_row_column = end_row_column;
			addChangeCode("end_row_column","Liquid Handling");
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		if(this.id!=id){
			this.id =  id;
			addChangeCode("id","Liquid Handling");
		}
	}

	public ProtocolLiquidHandlingEvent[] getProtocolLiquidHandlingEvents() {
		return protocolLiquidHandlingEvents;
	}

	public void setProtocolLiquidHandlingEvents(
			ProtocolLiquidHandlingEvent[] protocolLiquidHandlingEvents) {
		// Arrays.equals compares element by element with each event's equals, so a new array
		// holding equal events is not stored. Passing null while events are set stores null and
		// records a change; null over null does nothing. A stored array is the caller's own, not a
		// copy.
		if((this.protocolLiquidHandlingEvents==null && protocolLiquidHandlingEvents!=null) || (this.protocolLiquidHandlingEvents!=null && Arrays.equals(this.protocolLiquidHandlingEvents, protocolLiquidHandlingEvents)==false)){
			this.protocolLiquidHandlingEvents = protocolLiquidHandlingEvents;
			addChangeCode("protocolLiquidHandlingEvents","Liquid Handling");
		}	
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false, so equal flags,
		// as equals compares them, give equal hash parts.
		result = prime * result + (end_row_column ? 1231 : 1237);
		result = prime * result + id;
		result = prime * result + (post_experiment ? 1231 : 1237);
		result = prime * result + (pre_experiment ? 1231 : 1237);
		result = prime
				* result
				+ Arrays.hashCode(protocolLiquidHandlingEvents);
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Operation other = (Operation) obj;
		if (end_row_column != other.end_row_column)
			return false;
		if (id != other.id)
			return false;
		if (post_experiment != other.post_experiment)
			return false;
		if (pre_experiment != other.pre_experiment)
			return false;
		if (!Arrays.equals(protocolLiquidHandlingEvents, other.protocolLiquidHandlingEvents))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		return true;
	}
}
