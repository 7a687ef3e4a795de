/*
 * Stores the file dialogs' remembered folders under one preference node. The setter and getter
 * only add the node name "file_chooser", leaving storage to BasePreferences, and the attribute
 * names are the keys ImageFileChooserImpl reads and writes.
 */
package com.api.ui.dialogs;

import com.api.framework.preferences.BasePreferences;

/**
 * The file dialogs' user preferences, such as "last_load_path", the folder the next load dialog
 * opens in. They are kept in the node "file_chooser" of the application's user preferences.
 */
public class FileChooserPreferences extends BasePreferences
{
	public static final String PREF_NODE_NAME = "file_chooser";

	public static final String ATTRIBUTE_LAST_LOAD_PATH = "last_load_path";
	public static final String ATTRIBUTE_LAST_SAVE_PATH = "last_save_path";

	public FileChooserPreferences()
	{
		super();
	}

	public void setAttribute(String key, String value)
	{
		// Every key goes to the same node, so another caller using "last_load_path" overwrites the
		// same value.
		setUserPreferenceAttribute(PREF_NODE_NAME, key, value);
	}

	/**
	 * The stored value, or "" when there is none.
	 */
	public String getAttribute(String key)
	{
		return getUserPreferenceAttribute(PREF_NODE_NAME, key);
	}
}
