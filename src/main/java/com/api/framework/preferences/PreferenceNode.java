/*
 * Builds an in-memory copy of a java.util.prefs node. readPreferences puts the node's keys into
 * the attribute map and, when asked, reads each child into a new PreferenceNode, recursively. The
 * getters hand out the live map and vector, so callers read and edit the copied tree directly.
 */
package com.api.framework.preferences;

import java.util.HashMap;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import com.api.framework.util.Debug;

/**
 * A copy of a preference node: its name, its key/value attributes and its child nodes.
 */
public class PreferenceNode
{
	private String m_Name = "";
	private final HashMap<String, String> m_Attributes = new HashMap<String, String>();
	private final Vector<PreferenceNode> m_Children = new Vector<PreferenceNode>();

	public PreferenceNode()
	{
	}

	public String getName()
	{
		return m_Name;
	}

	public void setName(String name)
	{
		m_Name = name;
	}

	/**
	 * The attributes by key. The map is the node's own, so changes to it change the node.
	 */
	public HashMap<String, String> getAttributes()
	{
		return m_Attributes;
	}

	public Vector<PreferenceNode> getChildren()
	{
		return m_Children;
	}

	/**
	 * Replaces this node's contents with those of the node at path below parent, named after the
	 * path's last part. With recursive, its child nodes are read too, each under its own name.
	 */
	public void readPreferences(Preferences parent, String path, boolean recursive)
	{
		// Both collections are cleared first, so reading a second time replaces the earlier
		// contents instead of merging with them.
		m_Attributes.clear();
		m_Children.clear();
		int slash = path.lastIndexOf('/');
		m_Name = (slash >= 0) ? path.substring(slash + 1) : path;
		// Preferences.node creates the node when it is missing, so an absent path reads as an
		// empty node instead of failing.
		Preferences node = parent.node(path);
		try
		{
			for (String key : node.keys())
			{
				String value = node.get(key, null);
				// A key removed after keys() was called comes back as null and is skipped.
				if (value != null)
				{
					m_Attributes.put(key, value);
				}
			}
			if (recursive)
			{
				for (String childName : node.childrenNames())
				{
					PreferenceNode child = new PreferenceNode();
					// The child's path is just its name relative to node, so its own name becomes
					// that name.
					child.readPreferences(node, childName, true);
					m_Children.add(child);
				}
			}
		}
		catch (BackingStoreException e)
		{
			// After a backing-store failure the node keeps whatever was read up to that point, and
			// the exception goes to Debug as a warning.
			Debug.warn(this, "readPreferences() - Exception reading " + node.absolutePath(), e);
		}
	}
}
