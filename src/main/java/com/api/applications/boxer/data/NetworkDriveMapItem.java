/*
 * Pairs a mount point with the remote path it mounts. isConnected checks the mount point's state
 * on the file system at each call.
 */
package com.api.applications.boxer.data;

import java.io.File;

/**
 * One network file system mounted on this computer: where it is mounted and what it mounts.
 */
public class NetworkDriveMapItem
{
	private final String m_MountPoint;
	private final String m_RemotePath;

	public NetworkDriveMapItem(String mountPoint, String remotePath)
	{
		m_MountPoint = mountPoint;
		m_RemotePath = remotePath;
	}

	public String getMountPoint()
	{
		return m_MountPoint;
	}

	/**
	 * True when the mounted folder can be listed now.
	 */
	public boolean isConnected()
	{
		File dir = new File(m_MountPoint);
		// File.list returns null on an I/O error, so a mount point that exists but cannot be read
		// counts as not connected.
		return dir.isDirectory() && dir.list() != null;
	}

	@Override
	public String toString()
	{
		return m_RemotePath + " on " + m_MountPoint;
	}
}
