/*
 * Stand-in for the SSH library's interactive session (com.jscape.inet.ssh, not served by any
 * registry). The remote side is the instrument's controller, a device, which is not rebuilt: the
 * session is a local "sh" process in the stand-in controller folder (see
 * com.jscape.inet.ssh.util.ControllerFolder: system property "instrument.controller.folder",
 * default "stubs/instrument") with the folder's bin/ first on the PATH, where one small script
 * stands in for each controller command. Absolute paths in a command line are moved under the
 * folder, so commands and scripts act only on files there. No network connection is made: the
 * host name given only has to resolve, and shows in the prompt.
 *
 * It behaves as a terminal: each line written to getOutputStream() is echoed after a prompt
 * "user@host:~# ", run, and followed by the next prompt once it has finished; the lines run one
 * after the other. Everything shown reaches the listeners as SshDataReceivedEvents.
 */
package com.jscape.inet.ssh;

import com.jscape.inet.ssh.util.ControllerFolder;
import com.jscape.inet.ssh.util.SshParameters;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public class Ssh
{
	// marks the end of each command in the shell's output
	private static final char MARK = '\u001e';
	// put in the line queue by disconnect: no more lines
	private static final String END = new String("\u0000end");

	private final SshParameters m_Parameters;
	private final List<SshListener> m_Listeners = new CopyOnWriteArrayList<SshListener>();
	private final AtomicBoolean m_Connected = new AtomicBoolean(false);
	private final BlockingQueue<String> m_Lines = new LinkedBlockingQueue<String>();
	private final Semaphore m_CommandDone = new Semaphore(0);
	private final OutputStream m_Input = new LineOutputStream();
	private int m_Timeout_ms = 0;
	private Process m_Shell;
	private Thread m_Reader;
	private Thread m_Writer;
	private String m_Prompt;
	private String m_Sentinel;

	public Ssh(SshParameters parameters)
	{
		m_Parameters = parameters;
	}

	/**
	 * The longest time a command may run before the next line is started anyway (0: no limit).
	 */
	public void setTimeout(int timeout_ms)
	{
		m_Timeout_ms = timeout_ms;
	}

	public void addSshListener(SshListener listener)
	{
		m_Listeners.add(listener);
	}

	/**
	 * Opens the session; the listeners hear of it before this returns.
	 */
	public synchronized void connect() throws SshException
	{
		if (m_Connected.get())
			return;
		File folder = ControllerFolder.open(m_Parameters);
		String host = m_Parameters.getHost().trim();

		ProcessBuilder builder = new ProcessBuilder("sh");
		builder.directory(folder);
		builder.redirectErrorStream(true);
		Map<String, String> env = builder.environment();
		env.put("PATH", new File(folder, "bin").getPath() + File.pathSeparator + env.getOrDefault("PATH", "/usr/bin:/bin"));
		env.put("CONTROLLER_ROOT", folder.getPath());
		env.put("HOME", folder.getPath());
		env.put("HOSTNAME", host);
		env.put("USER", m_Parameters.getUser());
		env.put("LOGNAME", m_Parameters.getUser());
		try
		{
			m_Shell = builder.start();
		}
		catch (IOException e)
		{
			throw new SshException("Could not connect for host " + host + ": " + e.getMessage(), e);
		}
		m_Prompt = m_Parameters.getUser() + "@" + host + ":~# ";
		m_Sentinel = MARK + UUID.randomUUID().toString() + MARK;
		m_Lines.clear();
		m_CommandDone.drainPermits();

		final Process shell = m_Shell;
		m_Reader = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				_readOutput(shell);
			}
		}, "ssh-standin-reader");
		m_Writer = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				_writeInput(shell);
			}
		}, "ssh-standin-writer");
		m_Reader.setDaemon(true);
		m_Writer.setDaemon(true);
		m_Reader.start();
		m_Writer.start();

		m_Connected.set(true);
		SshConnectedEvent event = new SshConnectedEvent(this, host);
		for (SshListener l : m_Listeners)
			l.connected(event);
		_fireData(m_Prompt);
	}

	/**
	 * What is written here is typed into the remote terminal; each complete line is run.
	 */
	public OutputStream getOutputStream() throws IOException
	{
		return m_Input;
	}

	/**
	 * Closes the session: the lines already written still reach the shell, which then ends; a
	 * command that is still running after two seconds is stopped.
	 */
	public void disconnect()
	{
		Process shell;
		synchronized (this)
		{
			shell = m_Shell;
			m_Shell = null;
		}
		if (shell == null)
			return;
		m_Lines.add(END);
		try
		{
			m_Writer.join(2000);
			// a command still runs: stop waiting for it, which ends the shell's input
			m_Writer.interrupt();
			if (!shell.waitFor(2, TimeUnit.SECONDS))
			{
				shell.descendants().forEach(new Consumer<ProcessHandle>()
				{
					@Override
					public void accept(ProcessHandle descendant)
					{
						descendant.destroy();
					}
				});
				shell.destroy();
			}
			m_Reader.join(2000);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			shell.descendants().forEach(new Consumer<ProcessHandle>()
			{
				@Override
				public void accept(ProcessHandle descendant)
				{
					descendant.destroy();
				}
			});
			shell.destroy();
		}
		_fireDisconnected();
	}

	private void _fireData(String data)
	{
		if (data.isEmpty())
			return;
		SshDataReceivedEvent event = new SshDataReceivedEvent(this, data);
		for (SshListener l : m_Listeners)
			l.dataReceived(event);
	}

	private void _fireDisconnected()
	{
		if (m_Connected.compareAndSet(true, false))
		{
			SshDisconnectedEvent event = new SshDisconnectedEvent(this, m_Parameters.getHost().trim());
			for (SshListener l : m_Listeners)
				l.disconnected(event);
		}
	}

	/**
	 * Hands the lines to the shell one at a time, each followed by a command that prints the
	 * sentinel, and waits for that sentinel before the next line.
	 */
	private void _writeInput(Process shell)
	{
		Writer in = new OutputStreamWriter(shell.getOutputStream(), Charset.defaultCharset());
		try
		{
			for (;;)
			{
				String line = m_Lines.take();
				if (line == END)
					break;
				_fireData(line + "\n");
				in.write(ControllerFolder.mapCommandLine(line) + "\n");
				in.write("printf '\\036%s\\036' " + m_Sentinel.substring(1, m_Sentinel.length() - 1) + "\n");
				in.flush();
				if (m_Timeout_ms > 0)
					m_CommandDone.tryAcquire(m_Timeout_ms, TimeUnit.MILLISECONDS);
				else
					m_CommandDone.acquire();
			}
		}
		catch (IOException e)
		{
			// the shell has ended
		}
		catch (InterruptedException e)
		{
			// disconnected
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				// already closed
			}
		}
	}

	/**
	 * Passes the shell's output on, and shows the prompt again where a sentinel ends a command.
	 */
	private void _readOutput(Process shell)
	{
		StringBuilder pending = new StringBuilder();
		char[] buffer = new char[4096];
		try (Reader out = new InputStreamReader(shell.getInputStream(), Charset.defaultCharset()))
		{
			int n;
			while ((n = out.read(buffer)) >= 0)
			{
				pending.append(buffer, 0, n);
				for (;;)
				{
					int i = pending.indexOf(m_Sentinel);
					if (i >= 0)
					{
						_fireData(pending.substring(0, i));
						pending.delete(0, i + m_Sentinel.length());
						_fireData(m_Prompt);
						m_CommandDone.release();
						continue;
					}
					// keep back a tail that may be the start of a sentinel
					int keep = pending.length();
					for (int p = Math.max(0, pending.length() - m_Sentinel.length() + 1); p < pending.length(); p++)
					{
						if (pending.charAt(p) == MARK && m_Sentinel.startsWith(pending.substring(p)))
						{
							keep = p;
							break;
						}
					}
					_fireData(pending.substring(0, keep));
					pending.delete(0, keep);
					break;
				}
			}
		}
		catch (IOException e)
		{
			// the shell has ended
		}
		_fireData(pending.toString());
		m_CommandDone.release(Integer.MAX_VALUE / 2);
		// the remote shell ended by itself (exit, poweroff); disconnect() reports its own ending
		boolean endedByItself = false;
		synchronized (this)
		{
			if (m_Shell == shell)
			{
				m_Shell = null;
				endedByItself = true;
			}
		}
		if (endedByItself)
		{
			m_Lines.add(END);
			_fireDisconnected();
		}
	}

	/**
	 * Collects the bytes typed into the terminal and queues each complete line.
	 */
	private class LineOutputStream extends OutputStream
	{
		private final java.io.ByteArrayOutputStream m_Line = new java.io.ByteArrayOutputStream();

		@Override
		public synchronized void write(int b) throws IOException
		{
			if (!m_Connected.get())
				throw new IOException("Not connected");
			if (b == '\n')
			{
				String line = new String(m_Line.toByteArray(), Charset.defaultCharset());
				m_Line.reset();
				if (line.endsWith("\r"))
					line = line.substring(0, line.length() - 1);
				m_Lines.add(line);
			}
			else
			{
				m_Line.write(b);
			}
		}
	}
}
