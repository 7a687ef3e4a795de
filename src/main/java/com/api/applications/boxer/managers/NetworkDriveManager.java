/*
 * A single instance, made on first use, reads the mount table once and keeps a list of network
 * mounts. Lookups normalize both the path and each mount point to absolute form with a trailing
 * separator, then pick the longest matching mount. The list is replaced whole on each reread, and
 * every access to it is synchronized. Where /proc/mounts does not exist the list stays empty, so
 * only UNC paths count as network paths.
 */
package com.api.applications.boxer.managers;

import com.api.applications.boxer.data.NetworkDriveMapItem;
import com.api.framework.util.Debug;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Knows which folders are on network storage. retrieveNetworkDriveMap reads the file systems of
 * network types (NFS, SMB/CIFS, SSHFS, ...) that the system mounts (/proc/mounts); a path counts as
 * a network path when it lies under one of their mount points or is a UNC path
 * (\\server\share or //server/share).
 */
public class NetworkDriveManager
{
	/**
	 * Checked against the lowercased type field; a type not listed here counts as local storage.
	 */
	private static final Set<String> NETWORK_FS_TYPES = new HashSet<String>(Arrays.asList(
			"nfs", "nfs4", "cifs", "smbfs", "smb3", "fuse.sshfs", "sshfs", "afs", "9p", "ncpfs", "davfs", "fuse.davfs2", "glusterfs", "ceph"));
	private static final String MOUNTS_FILE = "/proc/mounts";

	private static NetworkDriveManager s_Instance = null;

	private List<NetworkDriveMapItem> m_Items = new ArrayList<NetworkDriveMapItem>();

	public static synchronized NetworkDriveManager getSharedInstance()
	{
		if (s_Instance == null)
		{
			s_Instance = new NetworkDriveManager();
			s_Instance.retrieveNetworkDriveMap();
		}
		return s_Instance;
	}

	private NetworkDriveManager()
	{
	}

	/**
	 * Reads the network mounts again. Without a mount table the map is empty.
	 */
	public synchronized void retrieveNetworkDriveMap()
	{
		List<NetworkDriveMapItem> items = new ArrayList<NetworkDriveMapItem>();
		if (new File(MOUNTS_FILE).isFile())
		{
			try
			{
				for (String line : Files.readAllLines(Paths.get(MOUNTS_FILE), StandardCharsets.UTF_8))
				{
					// /proc/mounts lines hold the device, mount point, type and options separated
					// by whitespace. So fields[1] is the mount point and fields[2] the type, and
					// lines with fewer than three fields are skipped.
					String[] fields = line.trim().split("\\s+");
					if (fields.length >= 3 && NETWORK_FS_TYPES.contains(fields[2].toLowerCase()))
						items.add(new NetworkDriveMapItem(_unescape(fields[1]), _unescape(fields[0])));
				}
			}
			catch (IOException e)
			{
				Debug.warn("Failed to read the mount table", e);
			}
		}
		// Assigned even after a failed read. readAllLines fails before any line is handled, so the
		// map is then replaced by an empty one.
		m_Items = items;
	}

	/**
	 * The mount table writes spaces and some other characters as octal escapes (\040).
	 */
	private static String _unescape(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// The length check keeps substring in range, since an escape needs three digits after
			// the backslash; a backslash without them is copied as is.
			if (c == '\\' && i + 3 < s.length() && s.substring(i + 1, i + 4).matches("[0-7]{3}"))
			{
				// Example: "/mnt/my\040share" becomes "/mnt/my share", since octal 040 is 32, a
				// space.
				sb.append((char) Integer.parseInt(s.substring(i + 1, i + 4), 8));
				i += 3;
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String _normalize(String path)
	{
		String p = new File(path).getAbsolutePath();
		// The trailing separator keeps "/mnt/data" from matching "/mnt/database/x", because
		// "/mnt/database/x/" does not start with "/mnt/data/".
		return p.endsWith(File.separator) ? p : p + File.separator;
	}

	/**
	 * The network mount that holds the path (the one with the longest mount point), or null.
	 */
	public synchronized NetworkDriveMapItem findNetworkDriveMapItemByPath(String path)
	{
		if (path == null || path.isEmpty())
			return null;
		String p = _normalize(path);
		NetworkDriveMapItem best = null;
		for (NetworkDriveMapItem item : m_Items)
		{
			String mount = _normalize(item.getMountPoint());
			// Example: with the mounts "/mnt" and "/mnt/share", the path "/mnt/share/a" matches
			// both, and the longer "/mnt/share/" wins.
			if (p.startsWith(mount) && (best == null || mount.length() > _normalize(best.getMountPoint()).length()))
				best = item;
		}
		return best;
	}

	/**
	 * True for a UNC path or a path under a network mount.
	 */
	public boolean isNetworkDrive(String path)
	{
		if (path == null || path.isEmpty())
			return false;
		// Checked before the lookup because UNC paths need no mount entry. The Java literal "\\\\"
		// is two backslashes.
		if (path.startsWith("\\\\") || path.startsWith("//"))
			return true;
		return findNetworkDriveMapItemByPath(path) != null;
	}
}
