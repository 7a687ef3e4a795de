/*
 * Builds a frame that collects a host and a firmware file, then runs the update on a SwingWorker
 * thread. _updateFirmware drives an SSH session through the serial number, the version, the SCP
 * upload, the update command and the version read-back. It decides success from a time-out, a
 * known confirmation string or a version change. Subclasses supply every product-specific detail
 * through the abstract methods. Progress goes to the log and, through the Swing event thread, to
 * the report area; the worker's result or exception sets the status line.
 */
package com.api.applications.boxer.ui.frames;

import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.icsconnector.utils.ScpHandler;
import com.api.icsconnector.utils.SshHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;

/**
 * Updates the firmware of one component of an instrument over SSH: the user picks a firmware file
 * that the component's filter accepts and the instrument's name or address; the file is copied
 * to the component's folder on the instrument controller, the component's update command is run
 * there, and the result and the firmware version read back afterwards are reported.
 */
public abstract class BaseFirmwareUpdater extends JFrame
{
	/** The controller command that prints the instrument's serial number. */
	private static final String SERIAL_NUMBER_COMMAND = "get_system_serial_num.sh";

	private static final String USER_NAME = "root";
	private static final String PASSWORD = "ROOT_PASSWORD";

	/** The product (instrument type) named on the command line. */
	protected final String m_ProductName;

	/** The chosen firmware file; null until one is chosen. */
	protected File m_FirmwareFile = null;

	private final JTextField m_HostField;
	private final JLabel m_FileLabel;
	private final JButton m_SelectButton;
	private final JButton m_UpdateButton;
	private final JTextArea m_ReportArea;
	private final JLabel m_StatusLabel;

	/**
	 * @param productName  the product name, which picks the firmware file filter
	 */
	protected BaseFirmwareUpdater(final String productName)
	{
		m_ProductName = productName;

		setTitle(m_ProductName + " - " + _getDescriptor() + " Firmware Updater");
		// Closing disposes the frame rather than hiding it.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		m_HostField = new JTextField(BaseApplication.DefaultIP_1, 16);
		m_FileLabel = new JLabel("No firmware file selected");
		m_SelectButton = new JButton("Select Firmware File...");
		m_UpdateButton = new JButton("Update Firmware");
		// Stays disabled until _setFirmwareFile accepts a file, so an update never starts without
		// one.
		m_UpdateButton.setEnabled(false);
		m_ReportArea = new JTextArea(12, 60);
		m_ReportArea.setEditable(false);
		m_StatusLabel = new JLabel(" ");

		m_SelectButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_selectFirmwareFile();
			}
		});
		m_UpdateButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_startUpdate();
			}
		});

		JPanel inputPanel = new JPanel(new GridBagLayout());
		inputPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		Insets insets = new Insets(2, 2, 2, 2);
		inputPanel.add(new JLabel("Instrument name (or IP address):"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		inputPanel.add(m_HostField, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		inputPanel.add(m_SelectButton, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		inputPanel.add(m_FileLabel, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		buttonPanel.add(m_UpdateButton);

		JPanel southPanel = new JPanel(new BorderLayout());
		southPanel.add(m_StatusLabel, BorderLayout.CENTER);
		southPanel.add(buttonPanel, BorderLayout.EAST);
		southPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 5));

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(inputPanel, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(m_ReportArea), BorderLayout.CENTER);
		getContentPane().add(southPanel, BorderLayout.SOUTH);
		// pack sizes the frame from the 12-row, 60-column report area and the input rows.
		pack();
		setLocationRelativeTo(null);
	}

	/** The component's name, such as "sCMOS Camera". */
	protected abstract String _getDescriptor();

	/** Whether the instrument must be powered off and restarted after an update. */
	protected abstract boolean _isRestartNeeded();

	/** The longest time the update command may take, in seconds. */
	protected abstract int _expectedDuration_secs();

	/** The controller folder that the firmware file is copied to and the update runs in. */
	protected abstract String _getFirmwareDestinationDir();

	/** The controller command that updates the firmware from m_FirmwareFile. */
	protected abstract String _getFirmwareUpdateCommand();

	/** Whether the update command prints a known confirmation when it succeeds. */
	protected abstract boolean _isUpdateConfirmationResponseKnown();

	/** The confirmation that a successful update prints, when it is known. */
	protected abstract String _getFirmwareUpdateConfirmation();

	/** The wait after the update before the installed version is read back, in seconds. */
	protected abstract double _getFirmwareRetrievalDelayTime_secs();

	/** The filter of the firmware files allowed for the product. */
	protected abstract FileFilter _getFirmwareFileFilter();

	/** The controller command that prints the installed firmware version. */
	protected abstract String _getCurrentlyInstalledFirmwareCommand();

	/**
	 * Reads the instrument's serial number over a connected session that collects its output.
	 *
	 * @param sshHandler  the connected session
	 * @param msgLabel    where a time-out is shown, or null
	 * @return the serial number, or "Response_Not_Found" / "blank" as getCommandResponse gives
	 */
	public static String getSerialNumber(SshHandler sshHandler, JComponent msgLabel) throws Exception
	{
		// The response is looked up by the command text, so the same string is sent and searched
		// for; the wait allows 10 seconds.
		sshHandler.sendCommand(SERIAL_NUMBER_COMMAND);
		sshHandler.syncCommand("Reading the serial number", 10.0, msgLabel);
		// Trimmed so that line breaks around the number don't reach the report.
		return sshHandler.getCommandResponse(SERIAL_NUMBER_COMMAND).trim();
	}

	private void _selectFirmwareFile()
	{
		// The chooser opens in the last chosen file's folder, or in the working directory at
		// first.
		File dir = (m_FirmwareFile != null) ? m_FirmwareFile.getParentFile() : new File(System.getProperty("user.dir"));
		JFileChooser chooser = new JFileChooser(dir);
		chooser.setDialogTitle("Select the " + _getDescriptor() + " firmware file");
		// Only the product filter is offered; _setFirmwareFile still checks the file, since a
		// typed name bypasses the filter.
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileFilter(_getFirmwareFileFilter());
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			_setFirmwareFile(chooser.getSelectedFile());
		}
	}

	/**
	 * Takes the file as the firmware to install when the product's filter accepts it.
	 *
	 * @return whether the file was taken
	 */
	boolean _setFirmwareFile(File file)
	{
		FileFilter filter = _getFirmwareFileFilter();
		// A rejected file is reported and leaves the earlier choice and the button state as they
		// were; a directory or a missing file fails isFile.
		if (file == null || !file.isFile() || !filter.accept(file))
		{
			// For example, a rejected "notes.txt" is reported as not being a firmware file of the
			// component for the product, with the filter's description.
			_report((file == null ? "No file" : file.getName()) + " is not a " + _getDescriptor()
				+ " firmware file for the " + m_ProductName + " (" + filter.getDescription() + ").");
			return false;
		}
		m_FirmwareFile = file;
		m_FileLabel.setText(file.getAbsolutePath());
		m_UpdateButton.setEnabled(true);
		return true;
	}

	private void _startUpdate()
	{
		// The host is read here, on the event thread, before the background work starts.
		final String host = m_HostField.getText().trim();
		// Both buttons stay disabled while the worker runs, so the file can't change under it and
		// a second update can't start.
		m_UpdateButton.setEnabled(false);
		m_SelectButton.setEnabled(false);
		new SwingWorker<Boolean, Void>()
		{
			@Override
			protected Boolean doInBackground() throws Exception
			{
				Thread.currentThread().setName("FirmwareUpdateThread");
				return _updateFirmware(host);
			}

			@Override
			protected void done()
			{
				// done runs on the event thread; the buttons come back whatever the outcome.
				m_UpdateButton.setEnabled(true);
				m_SelectButton.setEnabled(true);
				try
				{
					// get rethrows a failure of doInBackground wrapped in an ExecutionException,
					// which the catch unwraps to report the real cause.
					m_StatusLabel.setText(get() ? "The firmware update finished." : "The firmware update failed.");
				}
				catch (Exception e)
				{
					// get may also throw without a cause, and then the exception itself is
					// reported.
					Throwable cause = (e.getCause() != null) ? e.getCause() : e;
					Debug.warn(BaseFirmwareUpdater.this, "Firmware update failed", cause);
					_report("The firmware update failed: " + cause.getMessage());
					m_StatusLabel.setText("The firmware update failed.");
				}
			}
		}.execute();
	}

	/**
	 * The update: connects, reads the serial number and the installed version, copies the firmware
	 * file to the controller, runs the update command and reads the version back. The update succeeds
	 * when its confirmation is printed or, where none is known, when the version read back changed.
	 *
	 * @return whether the update succeeded
	 */
	boolean _updateFirmware(String host) throws Exception
	{
		SshHandler sshHandler = new SshHandler();
		// Output collection is on from the start so getSerialNumber can find its response.
		sshHandler.setCollectOutputInfo(true);
		try
		{
			_report("Connecting to " + host + "...");
			sshHandler.setupSSHConnectionWithPasswordAuthentication(host, USER_NAME, PASSWORD);
			// This early return still runs the finally block below, which disconnects.
			if (!sshHandler.isConnected())
			{
				_report("Unable to connect to " + host + ".");
				return false;
			}
			// m_StatusLabel receives any time-out message from the serial number wait.
			_report("Instrument serial number: " + getSerialNumber(sshHandler, m_StatusLabel));
			// The version is read before the upload so it can be compared with the one read after
			// the update.
			String versionBefore = _readInstalledVersion(sshHandler);
			_report("Installed " + _getDescriptor() + " firmware: " + versionBefore);

			// the update command looks for the file in the destination folder
			_report("Copying " + m_FirmwareFile.getName() + " to " + _getFirmwareDestinationDir() + "...");
			ScpHandler scpHandler = new ScpHandler();
			// The copy uses its own SCP connection, closed in the finally even when the upload
			// throws; the SSH session stays open meanwhile.
			scpHandler.setupScpConnectionWithPasswordAuthentication(host, USER_NAME, PASSWORD);
			try
			{
				scpHandler.uploadFile(m_FirmwareFile.getAbsolutePath(), _getFirmwareDestinationDir());
			}
			finally
			{
				scpHandler.disconnect();
			}

			String command = _getFirmwareUpdateCommand();
			_report("Updating the " + _getDescriptor() + " firmware (up to " + _expectedDuration_secs() + " s): " + command);
			// Collection is switched on again after the version read so the update command's
			// output is gathered.
			sshHandler.setCollectOutputInfo(true);
			sshHandler.sendCommand(command);
			// The result is treated as a time-out flag; the wait is bounded by
			// _expectedDuration_secs.
			boolean timedOut = sshHandler.syncCommand("Firmware update finished", _expectedDuration_secs(), m_StatusLabel);
			// The output is taken now, before _readInstalledVersion restarts the collection.
			String output = sshHandler.getOutputInfo();
			Debug.info(output);

			// For example, a delay of 2.5 seconds sleeps 2500 ms; the version is read back even
			// after a time-out, so it is always reported.
			Thread.sleep(Math.round(_getFirmwareRetrievalDelayTime_secs() * 1000));
			String versionAfter = _readInstalledVersion(sshHandler);
			_report("Installed " + _getDescriptor() + " firmware now: " + versionAfter);

			boolean success;
			if (timedOut)
			{
				_report("The update did not finish within " + _expectedDuration_secs() + " s.");
				success = false;
			}
			else if (_isUpdateConfirmationResponseKnown())
			{
				// A plain substring test on the whole output of the update command.
				success = output.contains(_getFirmwareUpdateConfirmation());
				_report(success ? "The " + _getDescriptor() + " confirmed the update." : "The " + _getDescriptor() + " did not confirm the update.");
			}
			else
			{
				// no confirmation is known: the update took when the version read back changed
				success = !versionAfter.equals(versionBefore);
				_report(success ? "The " + _getDescriptor() + " firmware version changed." : "The " + _getDescriptor() + " firmware version did not change: the update failed.");
			}
			// The restart notice is shown only after a successful update.
			if (success && _isRestartNeeded())
			{
				_report("Turn the instrument's power off and restart it to complete the update.");
			}
			return success;
		}
		finally
		{
			// Runs on every exit, including exceptions, which reach done through get.
			sshHandler.disconnectSSH();
		}
	}

	/**
	 * Runs the version command on a fresh output buffer, so that the answer is this command's. The
	 * buffer is started before a first marker, so that the prompt in front of the command is in it.
	 */
	private String _readInstalledVersion(SshHandler sshHandler) throws Exception
	{
		String command = _getCurrentlyInstalledFirmwareCommand();
		sshHandler.setCollectOutputInfo(true);
		sshHandler.syncCommand("Ready to read the firmware version", 10.0, m_StatusLabel);
		sshHandler.sendCommand(command);
		sshHandler.syncCommand("Reading the firmware version", 10.0, m_StatusLabel);
		return sshHandler.getCommandResponse(command);
	}

	/**
	 * Adds a line to the report on the screen and to the log.
	 */
	private void _report(final String line)
	{
		Debug.info(this, line);
		// Called from the worker thread, so the text area is touched only through invokeLater on
		// the event thread, where the lines keep their order.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				m_ReportArea.append(line + "\n");
			}
		});
	}

}
