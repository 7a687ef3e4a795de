/*
 * Builds IJyAnalysis objects from the Jython scripts of one folder. The static block sets Jython's
 * options once, before any interpreter exists. The constructor then copies any missing shipped
 * scripts into the folder and creates one interpreter with that folder on its module path. Each
 * createAnalysis call runs one script on that shared interpreter and calls the class named like
 * the file. Each script gets fresh locals, but modules it imports stay loaded in the interpreter
 * for later calls on the same factory.
 */
package com.api.applications.boxer.data.analysis;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.framework.util.Debug;
import com.api.scripting.IJyAnalysis;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.python.core.Options;
import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyStringMap;
import org.python.util.PythonInterpreter;

/**
 * Makes analyses from the Jython scripts of the review scan analysis folder. The script
 * "Name.py" must define a class Name that implements IJyAnalysis, usually by extending
 * DefaultJyAnalysis. The folder is on the script path, so scripts can import each other, as the
 * analyses import Threshold.py.
 */
public class JyAnalysisFactory
{
	/**
	 * The scripts that ship with the application, under this resource folder.
	 */
	private static final String RESOURCE_FOLDER = "/ReviewScanAnalysis/";
	/**
	 * Each name is both the resource under RESOURCE_FOLDER and the file name in the target folder.
	 */
	private static final String[] SHIPPED_SCRIPTS = { "Threshold.py", "ImageThresholding.py" };

	static
	{
		// Without the site module, the package cache and compiled module files, the interpreter
		// starts faster and writes nothing into the script folder or beside the application.
		Options.dont_write_bytecode = true;
		Properties properties = new Properties();
		properties.setProperty("python.import.site", "false");
		properties.setProperty("python.cachedir.skip", "true");
		// This runs when the class is loaded, so it always comes before the constructor creates an
		// interpreter. The system properties come first and the properties set above are applied
		// over them.
		PythonInterpreter.initialize(System.getProperties(), properties, new String[0]);
	}

	private final File m_Folder;
	private final PythonInterpreter m_Interpreter;

	/**
	 * Uses the review scan analysis folder of the preferences.
	 */
	public JyAnalysisFactory()
	{
		// The preference gives the folder's path as a string.
		this(new File(PreferenceConfigInfo.getSharedInstance().getApplicationReviewScanAnalysisDir()));
	}

	public JyAnalysisFactory(File folder)
	{
		m_Folder = folder;
		// The scripts are installed before the interpreter is made, so a freshly made folder
		// already holds them when the first analysis imports them.
		installScripts(folder);
		m_Interpreter = new PythonInterpreter();
		// Adding the folder to sys.path is what lets one analysis script import another script by
		// its module name.
		m_Interpreter.getSystemState().path.append(Py.newStringOrUnicode(folder.getAbsolutePath()));
	}

	/**
	 * Copies each shipped script the folder lacks into it, making the folder when needed. A
	 * script already there is kept, so edited scripts are not overwritten.
	 */
	public static void installScripts(File folder)
	{
		for (String name : SHIPPED_SCRIPTS)
		{
			File script = new File(folder, name);
			// A file already at this path, edited or not, is left as it is.
			if (!script.exists())
			{
				try (InputStream in = JyAnalysisFactory.class.getResourceAsStream(RESOURCE_FOLDER + name))
				{
					// When the resource is absent, that script is skipped with a warning and the
					// folder is not created for it.
					if (in == null)
					{
						Debug.warn("The analysis script " + name + " is missing from the application");
						continue;
					}
					// The result of mkdirs is not checked. If the folder still does not exist,
					// Files.copy throws an IOException, which is logged below.
					folder.mkdirs();
					// With no copy options, Files.copy throws FileAlreadyExistsException if the
					// file appeared after the exists check.
					Files.copy(in, script.toPath());
				}
				catch (IOException e)
				{
					// A failed copy is only logged, and the loop goes on with the next shipped
					// script.
					Debug.warn("Failed to copy the analysis script " + name + " to " + folder.getAbsolutePath(), e);
				}
			}
		}
	}

	/**
	 * Runs the script analysisName.py and returns a new instance of its class. Returns null, and
	 * logs why, when the script is missing, fails to run, has no class of that name, or the class
	 * is not an analysis.
	 */
	public IJyAnalysis createAnalysis(String analysisName)
	{
		// For example, "ImageThresholding" is looked up as ImageThresholding.py directly in the
		// factory's folder.
		File script = new File(m_Folder, analysisName + ".py");
		if (!script.isFile())
		{
			Debug.warn("No analysis script " + script.getAbsolutePath());
			return null;
		}
		try
		{
			// Each script runs in a namespace of its own, so a class of an earlier script cannot
			// stand in for a class this one lacks.
			m_Interpreter.setLocals(new PyStringMap());
			// The script runs in the fresh locals. Its import statements go through the
			// interpreter's shared module table.
			m_Interpreter.execfile(script.getAbsolutePath());
			// The name is looked up in the script's own locals, so the class must be defined under
			// exactly the analysis name.
			PyObject analysisClass = m_Interpreter.get(analysisName);
			if (analysisClass == null)
			{
				Debug.warn("The analysis script " + script.getName() + " defines no class " + analysisName);
				return null;
			}
			// The class is called with no arguments, so its constructor must accept none. A Python
			// object that cannot become an IJyAnalysis does not pass the instanceof check below,
			// so that case takes the warning path.
			Object analysis = analysisClass.__call__().__tojava__(IJyAnalysis.class);
			if (!(analysis instanceof IJyAnalysis))
			{
				Debug.warn("The class " + analysisName + " of " + script.getName() + " is not an analysis");
				return null;
			}
			return (IJyAnalysis) analysis;
		}
		catch (PyException e)
		{
			Debug.warn("Failed to load the analysis script " + script.getAbsolutePath() + ": " + e, e);
			return null;
		}
	}
}
