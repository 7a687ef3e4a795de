/*
 * Gives each test its own controller folder. useCopyIn mirrors the stubs/instrument tree into the
 * given folder and then publishes the folder's absolute path in the instrument.controller.folder
 * system property. readValue reads one value back from a file in such a copy. The property is only
 * set after the copy finishes, so call useCopyIn before anything connects.
 */
package com.api.icsconnector.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * For tests: a copy of the stand-in controller folder (stubs/instrument) that the SSH stand-in
 * then plays, so that a test changes only its own copy.
 */
public final class StandInController
{
	private StandInController()
	{
	}

	/**
	 * Copies stubs/instrument into the folder and points the SSH stand-in at it.
	 */
	public static File useCopyIn(File folder) throws IOException
	{
		// The path is relative, so it resolves against the working directory the tests run in.
		Path source = new File("stubs/instrument").toPath();
		try (Stream<Path> paths = Files.walk(source))
		{
			// Files.walk yields the root first and each directory before its contents, so every
			// target directory exists before files are copied into it; try-with-resources closes
			// the walk.
			for (Path p : (Iterable<Path>) paths::iterator)
			{
				// For the root itself the relative path is empty, so it resolves to the target
				// folder.
				Path target = folder.toPath().resolve(source.relativize(p).toString());
				// REPLACE_EXISTING lets the same folder be filled twice without failing, and
				// COPY_ATTRIBUTES keeps the files' time stamps and attributes.
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		System.setProperty("instrument.controller.folder", folder.getAbsolutePath());
		return folder;
	}

	/** A value file of the controller, without its comment lines. */
	public static String readValue(File controller, String path) throws IOException
	{
		// Returns the first line not starting with '#', trimmed. A missing file throws from
		// readAllLines.
		for (String line : Files.readAllLines(new File(controller, path).toPath()))
			if (!line.startsWith("#"))
				return line.trim();
		// A file that is empty or holds only comment lines gives null.
		return null;
	}
}
