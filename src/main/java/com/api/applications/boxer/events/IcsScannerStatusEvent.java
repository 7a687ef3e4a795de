/*
 * Holds one scanner status change for the scanner status listeners. The ID is fixed at
 * construction, together with an optional sender and new value. Two filter names can be set after
 * the event is made.
 */
package com.api.applications.boxer.events;

/**
 * The IcsScannerStatusEvent class represents a status change of the scanner. The event ID tells
 * what changed (for example 0 the camera position, 8 the filters, 9 the binning, 12 a laser power,
 * 13 the exposure, 14 the shutter rows, 16 the edge confocal mode); the source and value are
 * filled only by the constructors that take them.
 */
public class IcsScannerStatusEvent {
	private int m_EventID;
	private Object m_SourceObject;
	private Object m_Value;
	private String m_ExFilterName;
	private String m_EmFilterName;

	/**
	 * Constructs an event that carries only its ID.
	 * @param anEventID the event ID.
	 */
	public IcsScannerStatusEvent(int anEventID) {
		// An event built with only an ID leaves the sender and the value null, so listeners must
		// not assume either is set.
		this(anEventID, null, null);
	}

	/**
	 * Constructs an event with the object that sent it and the new value.
	 * @param anEventID the event ID.
	 * @param aSource the object that sent the event.
	 * @param aValue the new value; its type depends on the event ID.
	 */
	public IcsScannerStatusEvent(int anEventID, Object aSource, Object aValue) {
		m_EventID = anEventID;
		m_SourceObject = aSource;
		m_Value = aValue;
	}

	public int getEventID() {
		return m_EventID;
	}

	public Object getSourceObject() {
		return m_SourceObject;
	}

	/**
	 * The filter names can be set at any time after construction, so an event is not fixed once it
	 * is made.
	 */
	public void setExFilterName(String exFilterName) {
		m_ExFilterName = exFilterName;
	}

	public void setEmFilterName(String emFilterName) {
		m_EmFilterName = emFilterName;
	}
}
