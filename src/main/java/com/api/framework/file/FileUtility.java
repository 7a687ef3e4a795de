/*
 * Answers questions about file names and folders, and opens output files. getFilenameNoSuffix and
 * getSuffix both use _suffixDot. It finds the last dot that comes after the last '/' or '\', so a
 * dot inside a folder name, or at the start of a name, never marks a suffix. The two ancestor
 * getters climb the absolute path through _getAncestor. The two output openers first create
 * missing parent folders through _prepare. Every method is static, and no state is kept between
 * calls.
 */
package com.api.framework.file;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashSet;

/**
 * File name and folder helpers.
 */
public class FileUtility
{
	/**
	 * Returns the name without its last suffix: "log.txt" gives "log", "a.b.tif" gives "a.b". A
	 * name without a dot, or whose only dot is the first character, is returned unchanged. Any
	 * folder part of the name is kept.
	 */
	public static String getFilenameNoSuffix(String filename)
	{
		if (filename == null)
		{
			return null;
		}
		int dot = _suffixDot(filename);
		// Example: in "data.v2/log" the last dot is at 4 and the last slash at 7, so the dot is
		// rejected and the whole name comes back.
		return (dot < 0) ? filename : filename.substring(0, dot);
	}

	/**
	 * Returns the text after the last dot of the file's name, without the dot, or "" when the
	 * name has no suffix.
	 */
	public static String getSuffix(File file)
	{
		String name = file.getName();
		int dot = _suffixDot(name);
		// getName has no separators, so only the leading-dot rule applies here: ".bashrc" gives
		// "".
		return (dot < 0) ? "" : name.substring(dot + 1);
	}

	/**
	 * True when the name ends with "." and the suffix, ignoring case.
	 */
	public static boolean hasSuffix(String filename, String suffix)
	{
		if (filename == null || suffix == null)
		{
			return false;
		}
		// "csv" and ".csv" both test for ".csv". Unlike getSuffix, a name that is only ".csv"
		// passes.
		String s = suffix.startsWith(".") ? suffix : "." + suffix;
		return filename.toLowerCase().endsWith(s.toLowerCase());
	}

	/**
	 * Returns the parent of the file's parent folder, or null when there is none.
	 */
	public static File getGrandparentFolder(File file)
	{
		// Climbs from the absolute path, so a bare name also has parents, taken from the working
		// folder. Example: "/x/y/z/f.tif" gives "/x/y".
		return _getAncestor(file, 2);
	}

	/**
	 * Returns the folder three levels above the file, or null when there is none.
	 */
	public static File getGreatGrandparentFolder(File file)
	{
		// Example: "/x/y/z/f.tif" gives "/x".
		return _getAncestor(file, 3);
	}

	/**
	 * Returns the full paths (folder, separator, name) of the files directly in the folder, or
	 * null when the folder cannot be listed.
	 */
	public static HashSet<String> listFilesInDir(String folder)
	{
		if (folder == null)
		{
			return null;
		}
		File[] files = new File(folder).listFiles();
		// listFiles gives null when the path is not a folder or cannot be read.
		if (files == null)
		{
			return null;
		}
		HashSet<String> result = new HashSet<String>();
		for (File f : files)
		{
			// Subfolders are skipped; only plain files are listed.
			if (f.isFile())
			{
				result.add(folder + File.separator + f.getName());
			}
		}
		return result;
	}

	/**
	 * Deletes the folder with everything in it. Returns true when it is gone.
	 */
	public static boolean deleteFolderAndContents(File folder)
	{
		// A folder that does not exist counts as already deleted.
		if (folder == null || !folder.exists())
		{
			return true;
		}
		File[] children = folder.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				if (child.isDirectory())
				{
					// The results of the child deletes are ignored. If any child is left, the
					// final folder.delete() fails, so the return value still shows the whole
					// outcome.
					deleteFolderAndContents(child);
				}
				else
				{
					child.delete();
				}
			}
		}
		return folder.delete();
	}

	/**
	 * Opens a buffered stream on a new file at the path, creating its missing parent folders.
	 */
	public static BufferedOutputStream createBufferedOutputFile(String path) throws IOException
	{
		// The caller owns the stream and must close it, which also flushes the buffer.
		return new BufferedOutputStream(new FileOutputStream(_prepare(path)));
	}

	/**
	 * Opens a character writer on a new file at the path, creating its missing parent folders.
	 */
	public static OutputStreamWriter createOutputStreamFile(String path) throws IOException
	{
		// The writer uses the platform's default charset, and the caller must close it.
		return new OutputStreamWriter(new FileOutputStream(_prepare(path)));
	}

	private static File _prepare(String path)
	{
		File file = new File(path);
		// getAbsoluteFile is needed because a File made from a bare name has no parent; the
		// absolute form's parent is the working folder. The result of mkdirs is not checked, so a
		// failure shows up as the exception from FileOutputStream.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists())
		{
			parent.mkdirs();
		}
		return file;
	}

	private static int _suffixDot(String name)
	{
		int dot = name.lastIndexOf('.');
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		// The dot is rejected when it sits before the last separator or just after it. Example:
		// "dir/.hidden" has its dot at 4 and its separator at 3, and 4 <= 4 gives -1.
		if (dot <= sep + 1)
		{
			return -1;
		}
		return dot;
	}

	private static File _getAncestor(File file, int levels)
	{
		if (file == null)
		{
			return null;
		}
		File f = file.getAbsoluteFile();
		// The loop stops once a parent is null, so asking for more levels than the root has gives
		// null instead of an exception.
		for (int i = 0; i < levels && f != null; i++)
		{
			f = f.getParentFile();
		}
		return f;
	}
}
