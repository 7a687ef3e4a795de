package com.api.applications.boxer.robotics;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.robotics.messages.RoboticsMessage;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.framework.util.RunnableWithArgs;
import com.api.icsconnector.managers.ScanManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 
 * This class manages the ServerSocket used to communicate with 
 * RC (Robotics Control) software via the Robotics Interface.
 *
 */
public class RoboticsServerSocketManager
{
	/**
	 * Gets the one (and only) instance of this object. If it does not
	 * yet exist it is constructed which makes it available to other objects.
	 * @return The one and only instance of this object
	 */
	public static RoboticsServerSocketManager getSharedInstance()
	{
		// Lazily creates the instance on first call; every later call returns that same object.
		if (s_Instance == null)
		{
			s_Instance = new RoboticsServerSocketManager();
		}
		
		return s_Instance;
	}
	
	/**
	 * Never creates the instance, so a status check alone does not construct the manager or its
	 * message handler.
	 */
	public static boolean isActive()
	{
		if (s_Instance == null)
			return false;
		
		return s_Instance.isEnabled();
	}
	
	/**
	 * Private constructor
	 */
	private RoboticsServerSocketManager()
	{
		// One handler per manager; every client socket accepted later is given this same handler.
		m_RoboticsMessageHandler = new RoboticsMessageHandler();
	}
	
	/**
	 * Creates a ServerSocket and listens on the configured automation port for client connections.
	 * @throws IOException
	 */
	public void createServerSocket() throws IOException
	{		
		int port = BoxerConfigEngine.getSharedInstance().getAppConfig().getAutomationServerSocketPort();
        InetSocketAddress addr = new InetSocketAddress(port);
        
        m_ServerSocket = new ServerSocket();
		// Address reuse must be set before bind, since the socket options take effect at bind
		// time; it lets the port be bound again soon after a previous close.
		m_ServerSocket.setReuseAddress(true);
		m_ServerSocket.bind(addr);

		Debug.rc(this, "Creating remote control server socket on port " + m_ServerSocket.getLocalPort() + "...");

		// Reached only if bind succeeded; if bind throws, isEnabled stays false and no accept
		// thread is started.
		m_IsServerSockteAlive = true;

		// Update the Boxer App Window scanner status.
		BoxerAppWindow.getSharedInstance().setScannerBusy();

		// Create the main server socket thread for accepting new connections 
		// on a seperate thread because it is a blocking call.
		new Thread(new RunnableWithArgs(Integer.valueOf(port))
		{
			@Override
			public void run()
			{
				try
				{
					// Start accepting connection requests and responding to SOAP messages
					// from the remote control client.
					RoboticsServerSocketManager.this._setConnectionToClientSocket();
				}
				catch (Exception e)
				{
					// The port is read back from the runnable's args, which hold the Integer boxed
					// when the runnable was built.
					Integer port = (Integer)this.getArgs()[0];
					Debug.warn("Failed to setup socket connection with the remote control client on port " + port.intValue(), e);
				}
			}
		}).start();
	}
	
	/**
	 * Writes the specified soap string to the currently connected RC client Socket.
	 * @param message
	 * @param soap
	 */
	public void sendMessage(RoboticsMessage message, String soap)
	{
		try
		{
			// With no client connected the message is dropped without error and no status row is
			// posted.
			if (m_CurrentClientSocket != null)
			{
				Debug.rc("Message Sent: " + soap.replace('\n', ' '));  // normalize to single line for easy reading
				m_CurrentClientSocket.sendMessage(soap);
				
				StatusTableRowItem msg = new StatusTableRowItem("Imager");
				msg.setRoboticsMessage(message);
				EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.RC_STATUS_TABLE_ADD_ITEM, msg, null);
			}
		}
		catch (Exception e)
		{
			Debug.warn(this, "Failed to send message to robot",e);
		}
	}
	
	/**
	 * Close the ServerSocket.
	 * @throws IOException
	 */
	public void closeServerSocket() throws IOException
	{
		// The finally block resets state and refreshes the scanner status even if a close throws;
		// the IOException still reaches the caller.
		try
		{
			Debug.warn("Closing remote control server...");

			// Terminate the server socket thread process if it exists.
			if (m_WorkingThread != null)
				m_WorkingThread.terminateProcess();

			if (m_CurrentClientSocket != null)
				m_CurrentClientSocket.closeSocket();

			if (m_ServerSocket != null)
			{
				Debug.warn("Closing remote control socket on port " + m_ServerSocket.getLocalPort());
				// Closing the server socket makes a blocked accept() in the worker thread throw,
				// which ends its loop.
				m_ServerSocket.close();
				// Cleared so that a second close call skips this block.
				m_ServerSocket = null;
			}
		}
		finally
		{
			m_IsServerSockteAlive = false;
			m_CurrentClientSocket = null;

			// The scanner stays shown as busy while a scan is still running, even though remote
			// control has stopped.
			if (ScanManager.getSharedInstance().isScanInProcess())
				BoxerAppWindow.getSharedInstance().setScannerBusy();			// Update the Boxer App Window scanner status.
			else
				BoxerAppWindow.getSharedInstance().setScannerAvailable();		// Update the Boxer App Window scanner status.
		}
	}
	
	/**
	 * Returns true if the ServerSocket is available and accepting connections
	 * from the client, false otherwise.
	 * @return
	 */
	public boolean isEnabled()
	{
		return m_IsServerSockteAlive;
	}
	
	public RoboticsMessageHandler getRoboticsMessageHandler()
	{
		return m_RoboticsMessageHandler;
	}
	
	/**
	 * Accepts a remote control client connection request and sets up the socket
	 * connection to begin communication from the client to the server and vice versa.
	 * @throws IOException
	 */
	private void _setConnectionToClientSocket() throws IOException
	{
		// Terminate the server socket thread process if it exists.
		if (m_WorkingThread != null)
		{
			// Only one accept loop should run; the old thread sees the flag only after its current
			// accept() returns or fails.
			Debug.warn("Terminating existing remote control socket working thread");
			m_WorkingThread.terminateProcess();
		}
		
		// Called from the thread started in createServerSocket; it starts the accept thread and
		// returns at once.
		m_WorkingThread = new _SocketCreateThread();
		m_WorkingThread.start();
	}

	// Class/Static Class Instance Members

	/** The one and only Singleton instance of this class */
	private static RoboticsServerSocketManager s_Instance = null;

	// Non-Static Class Instance Members

	/** The server side of the ServerSocket connection to the remote control client */
	private ServerSocket m_ServerSocket = null;

	/** The actual client side of the socket connection to the remote control client */
	private RoboticsClientSocket m_CurrentClientSocket = null;
	
	private RoboticsMessageHandler m_RoboticsMessageHandler = null;

	/** True if the server socket is available and accepting connections, false otherwise. */
	private boolean m_IsServerSockteAlive = false;

	/** The working thread instance object */
	private _SocketCreateThread m_WorkingThread = null;
	
	// Inner-class helper classes

	/**
	 * This Thread class handles the task of accepting the connection calls from
	 * the remote control client devices.
	 * 
	 * Since the Socket.accept() is a blocking call then it cannot be called from
	 * the EDT GUI thread.
	 *
	 */
	private class _SocketCreateThread extends Thread
	{
		private boolean m_KeepRunning = true;

		public _SocketCreateThread()
		{
			super("RoboticsCreateSocketThread");
		}

		/**
		 * Kicks off the process of waiting for the remote control client to connect
		 * to the server socket.
		 */
		@Override
		public void run()
		{
			Debug.rc(this, "Remote control socket is ready for client connection on port " + m_ServerSocket.getLocalPort() + "...");

			// Each pass waits for one client; a new connection replaces the current one, so only
			// one client is served at a time.
			while (m_KeepRunning)
			{
				try
				{
					// This line blocks until there is a connection from a client device to the socket.
					Socket conn = m_ServerSocket.accept();

					// The earlier client is closed first, and the new peer's address and local
					// port are recorded as a reconnection.
					if (m_CurrentClientSocket != null)
					{
						Debug.warn("Accepted new remote control socket connection on port " + m_ServerSocket.getLocalPort() + ". Closing previous connection...");
						m_CurrentClientSocket.closeSocket();
						
						RoboticsClientSocket.setReconnectedMessage(conn.getInetAddress().toString(), conn.getLocalPort());
					}

					m_CurrentClientSocket = new RoboticsClientSocket(conn, m_RoboticsMessageHandler);
				}
				catch (Exception e)
				{
					// Any failure, including the server socket being closed, ends the loop for
					// good; createServerSocket must run again to accept new clients.
					m_KeepRunning = false;
					int port = BoxerConfigEngine.getSharedInstance().getAppConfig().getAutomationServerSocketPort();
					Debug.warn("Failed to setup socket connection with the remote client on port " + port, e);
				}
			}

			Debug.warn("Remote control server socket thread is exiting...");
		}

		/**
		 * Terminates the while() loop that accepts new connections.
		 * Note: use this to exit the idle thread waiting for the next
		 *       client connection after the SocketServer.close() has
		 *       been called.
		 */
		public void terminateProcess()
		{
			m_KeepRunning = false;
		}
	}
}
