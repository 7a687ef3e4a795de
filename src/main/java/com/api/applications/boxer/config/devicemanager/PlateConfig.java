/*
 * Holds every known plate and slide in two static maps keyed by device name, filled by parsing
 * definition files with the acquisition protocol's SAX handler. Each file yields a copied device
 * that replaces any entry of the same name, so the last file read wins; loadConfig relies on this
 * by reading the factory folder before the user folder. The sorted views build new vectors from
 * the maps on each call.
 */
package com.api.applications.boxer.config.devicemanager;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.xml.AcquisitionProtocolSAXContentHandler;
import com.api.applications.boxer.data.xml.EndOfProtocolException;
import com.api.framework.util.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

/**
 * The plate and slide definitions, by name. Each definition is a file (".xplt") holding a
 * PlateList element with one Plate element, as SaveAsAction writes it and the protocol reader
 * reads it; a Plate element whose SampleHolderType is the slide holder is a slide.
 * <p>
 * loadConfig reads the factory definitions of the application folder, then the user's
 * definitions, which replace factory definitions of the same name. The factory definitions that
 * ship with the application (class path folder {@value #FACTORY_RESOURCE_FOLDER}) are copied into
 * the application folder when missing.
 */
public class PlateConfig
{
	public static final String FILE_EXTENSION = ".xplt";
	public static final String FACTORY_RESOURCE_FOLDER = "/plates/";
	/** The definitions that ship with the application. */
	private static final String[] FACTORY_DEFINITIONS = { "96-Well Plate.xplt", "Standard Slide.xplt" };

	/**
	 * Insertion-ordered maps: putting a name that already exists keeps its original position but
	 * swaps in the new device.
	 */
	private static final LinkedHashMap<String, Plate> s_Plates = new LinkedHashMap<String, Plate>();
	private static final LinkedHashMap<String, Slide> s_Slides = new LinkedHashMap<String, Slide>();

	private PlateConfig()
	{
	}

	public static HashMap<String, Plate> getPlates()
	{
		// The live map is returned, not a copy, so callers see later loads, and their changes
		// reach every other caller.
		return s_Plates;
	}

	public static HashMap<String, Slide> getSlides()
	{
		return s_Slides;
	}

	/**
	 * Null names compare as empty strings, so such devices sort first; case is ignored.
	 */
	private static final Comparator<Device> BY_NAME = new Comparator<Device>()
	{
		@Override
		public int compare(Device a, Device b)
		{
			String na = (a.getName() == null) ? "" : a.getName();
			String nb = (b.getName() == null) ? "" : b.getName();
			return na.compareToIgnoreCase(nb);
		}
	};

	/**
	 * The plates ordered by name, ignoring case.
	 */
	public static Vector<Plate> getSortedPlates()
	{
		Vector<Plate> plates = new Vector<Plate>(s_Plates.values());
		Collections.sort(plates, BY_NAME);
		return plates;
	}

	/**
	 * The plates with that number of wells, ordered by name.
	 */
	public static Vector<Plate> getSortedPlates(Integer numberOfWells)
	{
		Vector<Plate> plates = new Vector<Plate>();
		for (Plate plate : getSortedPlates())
		{
			// The argument must not be null, since it is unboxed. An argument of 96 keeps plates
			// of 8 by 12 and also plates of 12 by 8.
			if (plate.getRows() * plate.getColumns() == numberOfWells.intValue())
				plates.add(plate);
		}
		return plates;
	}

	/**
	 * The slides ordered by name, ignoring case.
	 */
	public static Vector<Slide> getSortedSlides()
	{
		Vector<Slide> slides = new Vector<Slide>(s_Slides.values());
		Collections.sort(slides, BY_NAME);
		return slides;
	}

	/**
	 * The numbers of wells that the plates have, ascending, each once.
	 */
	public static List<Integer> getWellArrays()
	{
		TreeSet<Integer> counts = new TreeSet<Integer>();
		for (Plate plate : s_Plates.values())
			counts.add(plate.getRows() * plate.getColumns());
		// Plates of 8 by 12, 16 by 24 and another 8 by 12 give [96, 384].
		return new ArrayList<Integer>(counts);
	}

	/**
	 * The folder of the user's own definitions.
	 */
	public static String getUserRepositoryPath()
	{
		return PreferenceConfigInfo.getSharedInstance().getUserPlateDefinitionDir();
	}

	/**
	 * The file of that name in the user's folder, or the file itself when it has no name.
	 */
	public static File asUserFile(File file)
	{
		// A file "/tmp/My Plate.xplt" maps to "My Plate.xplt" in the user folder; its source
		// folder is dropped.
		if (file == null || file.getName().isEmpty())
			return file;
		return new File(getUserRepositoryPath(), file.getName());
	}

	/**
	 * Copies each definition that ships with the application into the folder when the folder
	 * lacks it; definitions already there are kept.
	 */
	public static void installFactoryDefinitions(File dir)
	{
		for (String name : FACTORY_DEFINITIONS)
			BoxerConfigEngine.copyResourceIfMissing(FACTORY_RESOURCE_FOLDER + name, new File(dir, name));
	}

	/**
	 * Forgets the definitions and reads them again from the application and user folders.
	 */
	public static synchronized void loadConfig() throws Exception
	{
		// Clearing first drops devices whose files were removed since the last load, including
		// devices added by loadFile.
		s_Plates.clear();
		s_Slides.clear();
		PreferenceConfigInfo prefs = PreferenceConfigInfo.getSharedInstance();
		File factoryDir = new File(prefs.getApplicationPlateDefinitionDir());
		// Copying runs before reading, so a freshly installed application already lists its
		// shipped definitions.
		installFactoryDefinitions(factoryDir);
		_loadFolder(factoryDir, false);
		// User files are read second, so for a shared name the user's device replaces the factory
		// one and is marked local.
		_loadFolder(new File(prefs.getUserPlateDefinitionDir()), true);
	}

	/**
	 * Reads every definition of the folder; a file that cannot be read is logged and skipped.
	 */
	private static void _loadFolder(File dir, boolean local)
	{
		File[] files = dir.listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File d, String name)
			{
				// The extension test ignores case, so ".XPLT" files are read too.
				return name.toLowerCase().endsWith(FILE_EXTENSION);
			}
		});
		// listFiles returns null when the folder is missing or is not a directory, and such a
		// folder then adds nothing.
		if (files == null)
			return;
		// Sorting fixes the read order by path, so when several files in one folder name the same
		// device, the last in that order wins.
		java.util.Arrays.sort(files);
		for (File file : files)
		{
			try
			{
				_load(file).setLocal(local);
			}
			catch (Exception e)
			{
				Debug.warn("Failed to read the plate definition " + file.getAbsolutePath(), e);
			}
		}
	}

	/**
	 * Reads one definition and adds it, replacing a plate or slide of the same name; the device
	 * counts as the user's own. Returns the device.
	 */
	public static synchronized Device loadFile(File file) throws Exception
	{
		Device device = _load(file);
		device.setLocal(true);
		return device;
	}

	private static Device _load(File file) throws Exception
	{
		if (!file.isFile())
			throw new FileNotFoundException(file.getAbsolutePath());
		AcquisitionProtocolSAXContentHandler handler = new AcquisitionProtocolSAXContentHandler(file);
		// The device from before parsing is kept, so if the device is unchanged afterwards, the
		// file set none.
		Object before = handler.getProtocol().getDevice();
		try
		{
			SAXParserFactory.newInstance().newSAXParser().parse(file, handler);
		}
		catch (EndOfProtocolException e)
		{
			// a protocol file: its device is taken
		}
		Object read = handler.getProtocol().getDevice();
		Device device;
		if (read == before)
		{
			throw new IllegalArgumentException("No plate or slide definition in " + file.getAbsolutePath());
		}
		else if (read instanceof Slide)
		{
			// The parsed device is copied rather than kept, and the copy is what the map holds and
			// the caller receives.
			device = new Slide((Slide) read, null);
			s_Slides.put(device.getName(), (Slide) device);
		}
		else if (read instanceof Plate)
		{
			device = new Plate((Plate) read, null);
			s_Plates.put(device.getName(), (Plate) device);
		}
		else
		{
			throw new IllegalArgumentException("No plate or slide definition in " + file.getAbsolutePath());
		}
		// The absolute path records where the device came from. Clearing the change codes
		// afterwards makes the freshly read device count as unchanged.
		device.setFileConfiguration(file.getAbsolutePath());
		device.clearChangeCodes();
		return device;
	}
}
