/*
 * EventObject that names which image stack changed by an int key; its source is always a new
 * Boolean rather than the object that fired it.
 */
package com.api.applications.boxer.events;

import java.util.EventObject;

public class CrtImageStackEvent extends EventObject
{
	/**
	 * Key values returned by getStackKey; the constructor stores any int without checking it
	 * against these three.
	 */
	public static final int CURRENT_STACK  =0;
	public static final int OPENED_STACK   =1;
	public static final int ACQUIRED_STACK =2;
	//--------------------------------------------------------------------
	private int m_StackKey=0;
	//--------------------------------------------------------------------
	public CrtImageStackEvent(int key)
	{
		super(new Boolean(true));
		m_StackKey = key;
	}
	//--------------------------------------------------------------------
	public int getStackKey()
	{
		return(m_StackKey);
	}
	//--------------------------------------------------------------------
}
