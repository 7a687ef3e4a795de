/*
 * The constructor builds the message panel, queues the dialog to be shown on the Swing thread and
 * starts a daemon worker that runs the whole snapshot. The worker reports through three volatile
 * fields that the getters read, and through label updates that _showMessage posts back to the
 * Swing thread. The SSH session is closed before the SCP session opens, and closed again in a
 * finally block in case an earlier step threw.
 */
package com.api.icsconnector.ui.dialogs;

import com.api.framework.util.Debug;
import com.api.icsconnector.utils.ScpHandler;
import com.api.icsconnector.utils.SshHandler;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Takes a snapshot of the instrument: over SSH the controller packs its logs, configuration and
 * firmware versions into one archive, which is then copied over SCP into the target folder. The
 * work starts at once on its own thread; the dialog shows the progress, closes when the copy is
 * done and stays open with the reason when it fails. Callers poll isDownloadComplete and
 * downloadFailed.
 */
public class ScannerSnapshotDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	/** The controller command that makes the archive and prints its path on the controller. */
	private static final String SNAPSHOT_COMMAND = "get_system_snapshot.sh";
	/**
	 * Longest wait, in seconds, for the controller to report that the snapshot is finished.
	 */
	private static final double SNAPSHOT_TIMEOUT_SEC = 120;
	private static final String USER_NAME = "root";
	private static final String PASSWORD = "<password>";

	private final String m_HostName;
	private final File m_TargetFolder;
	private final JLabel m_MessageLabel = new JLabel();
	private volatile String m_ResultFileName = null;
	private volatile boolean m_DownloadComplete = false;
	private volatile boolean m_DownloadFailed = false;

	/**
	 * @param owner         the frame the dialog belongs to
	 * @param hostName      the instrument's name or address
	 * @param targetFolder  the local folder the snapshot archive is copied into
	 */
	public ScannerSnapshotDialog(Frame owner, String hostName, File targetFolder)
	{
		super(owner, "Scanner Snapshot", false);
		m_HostName = hostName;
		m_TargetFolder = targetFolder;

		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		m_MessageLabel.setText("Generating the scanner snapshot on " + m_HostName + "... Please wait...");
		panel.add(m_MessageLabel, BorderLayout.CENTER);
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(closeButton);
		panel.add(buttonPanel, BorderLayout.SOUTH);
		setContentPane(panel);
		pack();
		setLocationRelativeTo(owner);

		// Showing is queued on the Swing thread, so the constructor can run off that thread and
		// returns before the dialog appears.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				setVisible(true);
			}
		});
		Thread worker = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				_takeSnapshot();
			}
		}, "ScannerSnapshotThread");
		// As a daemon, the worker does not keep the JVM alive if the application exits
		// mid-transfer.
		worker.setDaemon(true);
		worker.start();
	}

	public boolean isDownloadComplete()
	{
		return m_DownloadComplete;
	}

	public boolean downloadFailed()
	{
		return m_DownloadFailed;
	}

	/** The name of the archive in the target folder, once the download is complete. */
	public String getResultFileName()
	{
		return m_ResultFileName;
	}

	public String getTargetFolderName()
	{
		return m_TargetFolder.getAbsolutePath();
	}

	private void _takeSnapshot()
	{
		SshHandler sshHandler = new SshHandler();
		sshHandler.setCollectOutputInfo(true);
		try
		{
			sshHandler.setupSSHConnectionWithPasswordAuthentication(m_HostName, USER_NAME, PASSWORD);
			if (!sshHandler.isConnected())
				throw new Exception("Unable to connect to " + m_HostName);

			sshHandler.sendCommand(SNAPSHOT_COMMAND);
			// A true result from syncCommand is treated as a timeout while waiting for the finish
			// text.
			if (sshHandler.syncCommand("Scanner snapshot finished", SNAPSHOT_TIMEOUT_SEC, null))
				throw new Exception("The scanner snapshot timed out");
			String remotePath = sshHandler.getCommandResponse(SNAPSHOT_COMMAND);
			// The reply must be an absolute path that names a file. "/tmp/snap.tgz" gives slash 4,
			// folder "/tmp/" and file "snap.tgz". A reply that ends in "/" or does not start with
			// "/" is rejected.
			int slash = remotePath.lastIndexOf('/');
			if (!remotePath.startsWith("/") || slash == remotePath.length() - 1)
				throw new Exception("The instrument made no snapshot: " + remotePath);
			// Closes the shell before the copy, so the two connections are never held at once. The
			// second close in the finally block is tolerated.
			sshHandler.disconnectSSH();

			_showMessage("Copying the scanner snapshot from " + m_HostName + "...");
			String fileName = remotePath.substring(slash + 1);
			ScpHandler scpHandler = new ScpHandler();
			scpHandler.setupScpConnectionWithPasswordAuthentication(m_HostName, USER_NAME, PASSWORD);
			try
			{
				scpHandler.downloadFile(remotePath.substring(0, slash + 1), fileName, m_TargetFolder.getAbsolutePath());
			}
			finally
			{
				// Closes the SCP session whether or not the download threw.
				scpHandler.disconnect();
			}

			// The name is written before the volatile completion flag, so a poller that sees the
			// flag set also sees the name.
			m_ResultFileName = fileName;
			m_DownloadComplete = true;
			Debug.info(this, "Scanner snapshot copied to " + new File(m_TargetFolder, fileName));
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					dispose();
				}
			});
		}
		catch (Exception e)
		{
			// On failure the dialog is not disposed, so the reason stays in view until the user
			// closes it.
			Debug.warn(this, "Scanner snapshot failed", e);
			_showMessage("The scanner snapshot failed: " + e.getMessage());
			m_DownloadFailed = true;
		}
		finally
		{
			try
			{
				sshHandler.disconnectSSH();
			}
			catch (Exception e)
			{
				// already closed
			}
		}
	}

	/**
	 * Label changes are posted to the Swing thread because this method is called from the worker.
	 * pack resizes the dialog to fit the new text.
	 */
	private void _showMessage(final String message)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				m_MessageLabel.setText(message);
				pack();
			}
		});
	}
}
