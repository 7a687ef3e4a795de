/*
 * A lazily created, process-wide map from names to AWT components, with every access synchronized.
 */
package com.api.applications.boxer.ui.frames;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the main window's shared panels under fixed names, so that code outside the main window
 * can reach a panel (for example the data review renderer) without holding the window.
 */
public class ComponentRepository
{
	private static ComponentRepository s_Instance = null;

	private final Map<String, Component> m_Components = new HashMap<String, Component>();

	/**
	 * Synchronized on the class, so concurrent first calls still create one instance.
	 */
	public static synchronized ComponentRepository getSharedInstance()
	{
		if (s_Instance == null) {
			s_Instance = new ComponentRepository();
		}
		return s_Instance;
	}

	private ComponentRepository()
	{
	}

	/**
	 * Returns the component registered under the name, or null when none is.
	 */
	public synchronized Component get(String name)
	{
		// A registered null and an unknown name both give null.
		return m_Components.get(name);
	}

	/**
	 * Registers the component under the name, replacing any earlier one.
	 */
	public synchronized void put(String name, Component component)
	{
		// Later registrations win, and nothing is ever removed.
		m_Components.put(name, component);
	}
}
