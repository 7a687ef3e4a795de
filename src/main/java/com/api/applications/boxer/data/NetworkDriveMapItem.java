package com.api.applications.boxer.data;

import java.io.File;

/**
 * One network file system mounted on this computer: where it is mounted, what it mounts and its
 * type.
 */
public class NetworkDriveMapItem
{
	private final String m_MountPoint;
	private final String m_RemotePath;
	private final String m_Type;

	public NetworkDriveMapItem(String mountPoint, String remotePath, String type)
	{
		m_MountPoint = mountPoint;
		m_RemotePath = remotePath;
		m_Type = type;
	}

	public String getMountPoint()
	{
		return m_MountPoint;
	}

	public String getType()
	{
		return m_Type;
	}

	/**
	 * True when the mounted folder can be listed now.
	 */
	public boolean isConnected()
	{
		File dir = new File(m_MountPoint);
		return dir.isDirectory() && dir.list() != null;
	}

	@Override
	public String toString()
	{
		return m_RemotePath + " on " + m_MountPoint;
	}
}
