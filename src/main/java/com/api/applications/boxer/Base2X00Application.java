/*
 * Starts the acquisition program in a fixed order. The command line sets the developer, test and
 * simulator modes; then _init turns on rotating logs, builds the splash screen, reads the
 * configuration, validates the preference folders and opens the main window with the user's role
 * permissions. Each window step goes through _runOnEventThread, which blocks until the step has
 * finished, so m_SplashScreen is set before the later steps use it. Any failure in this chain
 * shows a dialog and ends the process with exit code 1.
 */
package com.api.applications.boxer;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.ui.BoxerSplashScreen;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.utils.BoxerUtil;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;

import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Base of the acquisition program of an instrument. The program's constructor stores its
 * arguments in m_Args, then calls _parseArgs and _init, which start the program: the log file,
 * the look and feel, the splash screen, the configuration, the preference folders and then the
 * main window, which connects to the instrument (or goes offline) and opens with a new protocol.
 * <p>
 * Arguments: {@value #ARG_DEV_MODE} (developer mode), {@value #ARG_TEST_MODE} (test mode) and
 * {@value #ARG_INST_SIMULATED} (the instrument is the instrument simulator). The user name and
 * access level (role) come from the user's environment variables
 * {@value IncellConstants#GE_USER_NAME} and {@value IncellConstants#GE_ACCESS_NAME}; without them
 * the user is the login name and the role is {@value IncellConstants#GE_ACCESS_ROLE_DEFAULT}.
 */
public class Base2X00Application extends BaseApplication
{
	public static final String ARG_DEV_MODE = "-dev";
	public static final String ARG_TEST_MODE = "-test";
	public static final String ARG_INST_SIMULATED = "-sim";

	/** Rotated log files kept beside the log file. */
	private static final int MAX_ROTATING_LOG_FILES = 10;

	/** The command line, as the program was started with it. */
	protected String[] m_Args = null;

	/**
	 * Built on the event thread by the first step of _init and disposed once the main window is
	 * visible or start-up fails; it is still null if the first step itself fails.
	 */
	private BoxerSplashScreen m_SplashScreen = null;

	public Base2X00Application(String applicationName, String rootPreferenceName)
	{
		super(applicationName, rootPreferenceName);
	}

	/**
	 * Sets the modes named on the command line. Other arguments are logged and ignored.
	 */
	protected void _parseArgs(String[] args)
	{
		// A null command line leaves every mode at its default.
		if (args == null)
		{
			return;
		}
		for (String arg : args)
		{
			// Matching ignores case, so "-DEV" also turns on developer mode, and an argument given
			// twice just sets the same mode again.
			if (ARG_DEV_MODE.equalsIgnoreCase(arg))
			{
				setDevMode(true);
			}
			else if (ARG_TEST_MODE.equalsIgnoreCase(arg))
			{
				setTestMode(true);
			}
			else if (ARG_INST_SIMULATED.equalsIgnoreCase(arg))
			{
				setInstSimulated(true);
			}
			else
			{
				Debug.warn(this, "Unknown argument ignored: " + arg);
			}
		}
	}

	/**
	 * Starts the program and returns once the main window is shown. A start that fails is
	 * reported and ends the program.
	 */
	protected void _init()
	{
		// The count of kept files is set before rotation is switched on.
		Debug.setMaxNumberRotatingLogFiles(MAX_ROTATING_LOG_FILES);
		Debug.setUseRotatingLogFiles(true);
		logProperties(BoxerUtil.getSharedInstance().getFullLogFileName());

		try
		{
			_runOnEventThread(new Runnable()
			{
				public void run()
				{
					PreferenceConfigInfo prefs = PreferenceConfigInfo.getSharedInstance();
					// The saved color scheme is applied before the splash screen is created, so it
					// comes before every window the program builds.
					prefs.setColorScheme(null, prefs.getColorScheme(), true);
					m_SplashScreen = new BoxerSplashScreen(Base2X00Application.this);
				}
			});

			m_SplashScreen.setText("Reading the configuration");
			// The first getSharedInstance call reads the configuration files, and image modes are
			// registered only after that. Both run on the calling thread, not the event thread.
			BoxerConfigEngine.getSharedInstance();
			ImageModeConfig.registerImageModes(this);

			m_SplashScreen.setText("Checking the folders");
			_runOnEventThread(new Runnable()
			{
				public void run()
				{
					// Runs on the event thread and finishes before the main window is created in
					// the next step.
					PreferenceConfigInfo.getSharedInstance().validate();
				}
			});

			m_SplashScreen.setText("Connecting to the instrument");
			_runOnEventThread(new Runnable()
			{
				public void run()
				{
					// Permissions are set before the window is shown. The splash screen is
					// disposed in the same event-thread step, only after the window is visible.
					BoxerAppWindow window = BoxerAppWindow.createSharedInstance();
					window.setRolePermissions(_getUser(), _getRole());
					window.setVisible(true);
					m_SplashScreen.dispose();
				}
			});
		}
		catch (Throwable t)
		{
			// invokeAndWait wraps an exception thrown inside a step in InvocationTargetException.
			// Unwrapping it makes the log and dialog show the step's own error instead of the
			// wrapper.
			Throwable cause = (t instanceof InvocationTargetException && t.getCause() != null) ? t.getCause() : t;
			Debug.fatal("Failed to start " + getApplicationName(), cause);
			// Null when the failure happened before the first step had built the splash screen.
			if (m_SplashScreen != null)
			{
				m_SplashScreen.dispose();
			}
			JOptionPane.showMessageDialog(null, getApplicationName() + " could not start:\n" + cause,
					"Start-up Error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}

	/**
	 * The user's name from the environment, else the login name.
	 */
	private static String _getUser()
	{
		String user = System.getenv(IncellConstants.GE_USER_NAME);
		// A value that is blank after trimming counts as missing, so a name of only spaces falls
		// back to the user.name system property.
		return (user != null && !user.trim().isEmpty()) ? user.trim() : System.getProperty("user.name");
	}

	/**
	 * The user's access level from the environment, else the default role.
	 */
	private static String _getRole()
	{
		String role = System.getenv(IncellConstants.GE_ACCESS_NAME);
		// Same rule as the user name: a blank value gives GE_ACCESS_ROLE_DEFAULT.
		return (role != null && !role.trim().isEmpty()) ? role.trim() : IncellConstants.GE_ACCESS_ROLE_DEFAULT;
	}

	/**
	 * Runs the task directly when already on the event thread, because invokeAndWait throws an
	 * Error when called from that thread. Otherwise it blocks until the task is done, and an
	 * exception from the task arrives wrapped in InvocationTargetException.
	 */
	private static void _runOnEventThread(Runnable runnable) throws InterruptedException, InvocationTargetException
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			runnable.run();
		}
		else
		{
			SwingUtilities.invokeAndWait(runnable);
		}
	}
}
