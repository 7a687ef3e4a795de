package com.api.applications.boxer.utils;

import com.api.framework.util.Debug;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * just a class to extract the dlls from the jar and set the jna.library.path
 * to it
 */
public class NativeUtils
{
	public final static String NATIVE_FOLDER_PATH_PREFIX = "nativeutils";

	private static File temporaryDir;

	private NativeUtils()
	{
	}

	/**
	 * The temp directory is resolved once per JVM and reused. jna.library.path is set before
	 * extraction.
	 */
	public static void ExtractDLLsFromJar(String jarToExtractFrom) throws IOException
	{
		if (temporaryDir == null)
			temporaryDir = createTempDirectory(NATIVE_FOLDER_PATH_PREFIX);

		Debug.info("Extracting files from jar:");
		Debug.info("   Jar file: " + jarToExtractFrom);
		Debug.info("   Temp dir: " + temporaryDir.getAbsolutePath());

		System.setProperty("jna.library.path", temporaryDir.getAbsolutePath());
		Debug.info("jna.library.path set to " + temporaryDir.getAbsolutePath());
		// extract all the dlls from the jar file
		ExtractFromJar(jarToExtractFrom, temporaryDir.getAbsolutePath());
		Debug.info("Done extracting jar files");
	}

	/**
	 * Creates a new directory with a unique name under java.io.tmpdir, starting with the given
	 * prefix.
	 */
	private static File createTempDirectory(String prefix) throws IOException
	{
		String tempDir = System.getProperty("java.io.tmpdir");
		return Files.createTempDirectory(new File(tempDir).toPath(), prefix).toFile();
	}

	/** Only dll files are extracted */
	private static void ExtractFromJar(String jarPath, String destDir) throws IOException
	{
		JarFile jarFile = new JarFile(jarPath);
		Enumeration<JarEntry> enumEntries = jarFile.entries();

		while (enumEntries.hasMoreElements())
		{
			JarEntry file = enumEntries.nextElement();
			// The suffix match is case-sensitive, so entries ending in ".DLL" are skipped.
			if (!file.toString().endsWith(".dll"))
			{
				Debug.info("    Skipping " + file.toString());
				continue;
			}

			// extract only dlls
			File f = new File(destDir + File.separator + file.getName());
			Debug.info("    Extracting " + f.getAbsolutePath());
			f.getParentFile().mkdirs();
			InputStream is = jarFile.getInputStream(file);
			// REPLACE_EXISTING overwrites copies left by earlier runs.
			Files.copy(is, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			is.close();
		}
		jarFile.close();
	}
}
