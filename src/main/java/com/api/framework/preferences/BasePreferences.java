package com.api.framework.preferences;

import com.api.framework.applications.BaseApplication;

/**
 * Base of a program's user preferences: string attributes of named nodes below the root
 * preference node of the application instance.
 */
public class BasePreferences
{
	protected BasePreferences()
	{
	}

	/**
	 * The preferences of the application instance's root preference node.
	 */
	public ApplicationPreferences getApplicationPreferences()
	{
		BaseApplication app = BaseApplication.getInstance();
		if (app == null)
		{
			throw new IllegalStateException("No application instance, so no root preference node");
		}
		return ApplicationPreferences.getSharedInstance(app.getRootPreferenceName());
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
