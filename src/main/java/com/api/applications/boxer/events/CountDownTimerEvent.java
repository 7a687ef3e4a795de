/*
 * Holds a timer event's ID, source object and untyped value for CountDownTimerListener callbacks.
 * All three are set once in the constructor and only read back through getters.
 */
package com.api.applications.boxer.events;

public class CountDownTimerEvent 
{
	/**
	 * Event ID values for getEventID; the constructor stores any int without checking it against
	 * these.
	 */
	public static final int EID_TIMER_TICK     =0;
	public static final int EID_TIMER_FINISHED =1;
	//---------------------------------------------------------------------
	private Object m_SourceObject;
	private int    m_EventID;
	/**
	 * Payload with no fixed type, so listeners must cast it themselves.
	 */
	private Object m_Value;
	//---------------------------------------------------------------------
	public CountDownTimerEvent(int eventID,Object srcObject,Object value)
	{
		m_EventID      = eventID;
		m_SourceObject = srcObject;
		m_Value        = value;
	}
	//---------------------------------------------------------------------
	public Object getSourceObject() 
	{
		return(m_SourceObject);
	}
	//---------------------------------------------------------------------
	public int getEventID()
	{
		return(m_EventID);
	}
	//---------------------------------------------------------------------
	public Object getValue()
	{
		return(m_Value);
	}
	//---------------------------------------------------------------------
}
