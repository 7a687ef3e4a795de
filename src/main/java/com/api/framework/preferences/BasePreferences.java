/*
 * Gives subclasses access to user preference strings. Each getter and setter first finds the
 * shared ApplicationPreferences for the current root name. It then reads or writes the key under
 * the named node through that object.
 */
package com.api.framework.preferences;

import com.api.framework.applications.BaseApplication;

/**
 * Base of a program's user preferences: string attributes of named nodes below the root
 * preference node of the application instance, or below the node "default" while there is no
 * application instance.
 */
public class BasePreferences
{
	private static final String DEFAULT_ROOT_PREFERENCE_NAME = "default";

	protected BasePreferences()
	{
	}

	/**
	 * The preferences of the root preference node.
	 */
	public ApplicationPreferences getApplicationPreferences()
	{
		BaseApplication app = BaseApplication.getInstance();
		// The application is looked up on every call. Calls made before an instance exists use the
		// "default" root, and later calls switch to the application's root.
		String root = (app != null) ? app.getRootPreferenceName() : DEFAULT_ROOT_PREFERENCE_NAME;
		// getSharedInstance takes the root name, so every preferences object that uses the same
		// root reaches the same store.
		return ApplicationPreferences.getSharedInstance(root);
	}

	public void setUserPreferenceAttribute(String nodeName, String key, String value)
	{
		getApplicationPreferences().setUserStringAttribute(nodeName, key, value);
	}

	/**
	 * The stored value, or "" when there is none.
	 */
	public String getUserPreferenceAttribute(String nodeName, String key)
	{
		return getApplicationPreferences().getUserStringAttribute(nodeName, key);
	}

	/**
	 * The stored value, or defValue when there is none or it is empty.
	 */
	public String getUserPreferenceAttribute(String nodeName, String key, String defValue)
	{
		return getApplicationPreferences().getUserStringAttribute(nodeName, key, defValue);
	}
}
