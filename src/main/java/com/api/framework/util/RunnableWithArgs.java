/*
 * Stores the constructor arguments so that the subclass's run method can read them back later.
 */
package com.api.framework.util;

/**
 * A Runnable that carries the arguments it was created with, so that an anonymous subclass run
 * later, for example on the event dispatch thread, reads them back with getArgs() in the order
 * they were given.
 */
public abstract class RunnableWithArgs implements Runnable
{
	private final Object[] m_Args;

	public RunnableWithArgs(Object... args)
	{
		// A null array becomes an empty one, so getArgs never returns null. Otherwise the given
		// array itself is kept and returned.
		m_Args = (args != null) ? args : new Object[0];
	}

	public Object[] getArgs()
	{
		return m_Args;
	}
}
