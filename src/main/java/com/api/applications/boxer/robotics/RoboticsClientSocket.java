package com.api.applications.boxer.robotics;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.framework.util.RunnableWithArgs;
import com.api.icsconnector.exception.SocketConnectionLostException;

import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import com.api.applications.boxer.robotics.messages.RoboticsMessage;

/**
 * Robotics Client Socket manages communication from INCell to the remote control client that is 
 * currently attached to the Robotics Connector. 
 */
public class RoboticsClientSocket 
{
	private static final int DEFAULT_RECEIVE_BUFFER_SIZE = 16384;
	
	/**
	 * A listener for messages received on the socket from the remote control client. 
	 */
	private RoboticsClientSocketListener m_RoboticsClientSocketListener = null;
	
	/**
	 * The socket client INCell uses to talk to the remote control client. 
	 */
	private final Socket m_ClientSocket;
	
	/**
	 * Writer used to send data to the remote control client. 
	 */
	private final BufferedOutputStream m_SocketWriter;
	
	/**
	 * Reader used to receive data from the remote control client.  
	 */
	private final BufferedInputStream  m_SocketReader;
		
	/**
	 * Workhorse that waits on the socket for data from the remote control client.
	 */
	private _ReceiveMessageThread m_ReceiveMessageThread = null;
	
	/**
	 * Set to stop the receive message thread loop without considering it an exception. 
	 */
	private boolean m_StopReadingInfo = false;
	
	private _SocketWatcher m_SocketWatcher;
	
	/**
	 * The dialog title used for the remote client error message. 
	 */
	private static String s_ErrorDialogTitle = "Remote Control / Robotics Connection Error";
		
	/**
	 * Dialog used to notify the user of communication errors with the remote control client.  
	 */
	private static JDialog s_SendErrorDialog = null;
	
	/**
	 * The pane used to display the error message. 
	 */
	private static JOptionPane s_ErrorPane   = null;
	
	/**
	 * Set to true when the connection has reported an error. 
	 */
	private static boolean s_HasError = false;
	
	/**
	 * Instantiate the remote control client socket and corresponding manager. 
	 */
	public RoboticsClientSocket(Socket clientSocket, RoboticsMessageHandler roboticsClientSocketListener) throws UnknownHostException, IOException 
	{
		m_ClientSocket = clientSocket;
		
		Debug.rc(this, "Remote control socket info: " + m_ClientSocket.toString());
		Debug.rc(this, "Remote control socket size: " + m_ClientSocket.getSendBufferSize());

		m_SocketWriter = new BufferedOutputStream(m_ClientSocket.getOutputStream());
		
		//Use a fixed receive buffer size
		m_SocketReader = new BufferedInputStream(m_ClientSocket.getInputStream(), DEFAULT_RECEIVE_BUFFER_SIZE);
		
		m_RoboticsClientSocketListener = roboticsClientSocketListener;
		
		// The threads start last because the receive loop reads m_SocketReader and the listener,
		// and sendMessage uses m_SocketWatcher.
		m_ReceiveMessageThread = new _ReceiveMessageThread();
		m_ReceiveMessageThread.start();	
		
		m_SocketWatcher = new _SocketWatcher();
		m_SocketWatcher.execute();			
	}
		
	/**
	 * Returns the message displayed when the remote control client has reconnected after a socket exception was raised. 
	 */
	private static String _generateReconnectMessage(String hostName, int port) 
	{
		String msg = "<HTML>";
		msg += String.format("The remote control program at %s[%d] has reconnected.<BR><BR>", hostName, port);
		msg += "Review and monitor the remote control program to verify all scans are<BR>";
		msg += "successfully completed. ";
		
		return msg;
	}
	
	/**
	 * Returns the message displayed when the remote control client raises an exception on the socket.
	 */
	private static String _generateErrorMessage(String errorMessage, String direction) 
	{
		String msg = "<HTML>";
		
		// The message is upper-cased so this prefix match ignores case.
		if(errorMessage.toUpperCase().startsWith("CONNECTION RESET BY PEER") || errorMessage.toUpperCase().startsWith("BROKEN PIPE"))
		{
			msg += "The remote control / robotics client has stopped responding.<BR>";
		}
		else
		{
			msg += "An error occurred while communicating with the remote control client.<BR>";
		}
		
		msg += "The remote control program may have shutdown or been disconnected.<BR><BR>";
		msg += "The remote control program may attempt to reconnect.<BR><BR>";
		msg += "Suggested diagnostics if the remote control program does not reconnect:<BR>";
		msg += "- check the network connection between the IN Cell workstation and the robot control workstation.<BR>";
		msg += "- look for error messages on the remote control program.<BR>";
		msg += "- check whether IN Cell's remote control mode is enabled.<BR>";
		msg += "- use the \"Capture Log Files\" tool to record logs from both the IN Cell and the remote control program.<BR><BR>";
		msg += "Communication direction: " + direction + "<BR>";
		msg += "Socket error:            \"" + errorMessage + "\"";
		
		return msg;		
	}
	
	/**
	 * Updates the error dialog message to indicate the remote control client is reconnected. 
	 */
	public static void setReconnectedMessage(final String hostName, final int port)
	{
		Runnable runnable = new RunnableWithArgs(hostName, port)
			{
				public void run() 
				{
					String     hostName   = (String)     getArgs()[0];
					int        port       = (Integer)    getArgs()[1];
					
					// The pane and dialog are static and created lazily here or in _handleError,
					// and they are shared by every socket instance. Both creation paths run on the
					// event dispatch thread.
					if( s_ErrorPane == null) 
					{
						s_ErrorPane = new JOptionPane("Error", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION);
						s_SendErrorDialog = s_ErrorPane.createDialog(BoxerAppWindow.getSharedInstance(), s_ErrorDialogTitle);
						s_SendErrorDialog.setResizable(true);
						s_SendErrorDialog.setSize(new Dimension(740, 320));	
					}
					
					// A null host name is shown as "<Unknown>".
					hostName = (hostName != null) ? hostName : "<Unknown>";
					s_ErrorPane.setMessage(_generateReconnectMessage(hostName, port));
					
					//Make sure the dialog is visible
					s_SendErrorDialog.setVisible(true);
				}
			};
			
			//Only report the reconnection if an error was displayed before.
			if (s_HasError)
			{
				if(SwingUtilities.isEventDispatchThread()) 
				{
					runnable.run();
				} 
				else
				{
					SwingUtilities.invokeLater(runnable);
				}
			}
		
		// Reset after the check, so each displayed error is followed by at most one reconnect
		// message.
		s_HasError = false;
	}
		
	/**
	 * Display the error message to the IN Cell user. 
	 */
	private void _handleError(final String errorMessage, final String direction)
	{
		Runnable runnable = new RunnableWithArgs(errorMessage, direction)
		{
			public void run() 
			{
				if( s_ErrorPane == null) 
				{
					s_ErrorPane = new JOptionPane("Error", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION);
					s_SendErrorDialog = s_ErrorPane.createDialog(BoxerAppWindow.getSharedInstance(), s_ErrorDialogTitle);
					s_SendErrorDialog.setResizable(true);
					s_SendErrorDialog.setSize(new Dimension(740, 320));	
				}
				
				// While the dialog is showing, the first error message is kept and later errors do
				// not replace it.
				if(!s_SendErrorDialog.isVisible())
				{
					s_ErrorPane.setMessage(_generateErrorMessage((String) getArgs()[0], (String) getArgs()[1]));
				}
				
				//Make sure the dialog is visible
				s_SendErrorDialog.setVisible(true);
			}
		};

		//States 0 and 1 are not reported as errors
		final int currentState = RoboticsStateMachine.getSharedInstance().getCurrentState();
		if (currentState != RoboticsMessage.IMAGER_STATE_IDLE && currentState != RoboticsMessage.IMAGER_STATE_WAITING_FOR_NEXT_PLATE) 
		{
			// This flag is set only when the error is actually shown, so a reconnect message
			// appears only after a displayed error.
			s_HasError = true;
			if(SwingUtilities.isEventDispatchThread()) 
			{
				runnable.run();
			} 
			else
			{
				SwingUtilities.invokeLater(runnable);
			}
		}
	}
		
	/**
	 * Sends a message over the socket to the remote control client.   
	 * @param message the message string to send to the remote control client
	 * @throws IOException thrown if an exception occurs on the socket. 
	 */
	public void sendMessage(String message) throws IOException 
	{
		try
		{	
			Debug.debug("Robotics sendMessage: " + message.replace(System.getProperty("line.separator"), ""));
		
			ByteArrayOutputStream boas = new ByteArrayOutputStream(message.length());
			
			m_SocketWatcher.setActive(true);
			
			DataOutputStream dos = new DataOutputStream(boas);

			for(int i = 0; i < message.length(); i++)
			{
				// Each char is written as its low 8 bits, one byte per character. For example 'A'
				// (0x41) goes out as 0x41 and a char of 0x0141 also goes out as 0x41.
				dos.write((byte) message.charAt(i));
			}
			
			m_SocketWriter.write(boas.toByteArray(), 0, boas.size());
			
			// Without the flush the bytes could stay in the BufferedOutputStream and never reach
			// the client.
			m_SocketWriter.flush();
		}
		catch(IOException ex) 
		{
			_handleError(ex.getMessage(), "send");
			Debug.warn("Failed to send message to the remote control / robotics client.", ex);
			// The error is shown and logged here, and the caller still receives the exception.
			throw ex;
		}
		finally
		{
			// Clearing the flag even on failure keeps the watcher from warning about a send that
			// has already ended.
			m_SocketWatcher.setActive(false);
		}
	}
	
	/**
	 * Stops the receive message thread and closes the socket.  
	 */
	public void closeSocket() throws IOException
	{
		//Stop the receive loop so that the close is not reported as an error. 
		m_StopReadingInfo = true;
		
		Debug.warn("Closing the remote control socket");
		if(m_ClientSocket != null) 
		{
			try
			{
				m_ClientSocket.close();
			} 
			catch (Throwable ignore) 
			{
				Debug.warn("Error while closing socket writer", ignore);
			}
		}
	}

	/**
	 * Worker thread that listens for messages from the remote control client. 
	 */
	private class _ReceiveMessageThread extends Thread
	{
		public _ReceiveMessageThread()
		{
			super("RoboticsClientSocket receive message thread");
		}
		
		public void run()
		{
			try
			{
				_receiveMessage();
			}
			catch (Throwable t)
			{
				if(!m_StopReadingInfo) 
				{
					//No need to display socket error if the reading socket has been stopped. 
					_handleError(t.getMessage(), "receive");
				}
				
				Debug.warn("Failed to receive message from the remote control client.", t);
			}
		}
		
		/**
		 * Read each character in the buffer sent by the server until there are no more characters. 
		 */
		private void _receiveMessage() throws IOException, SocketConnectionLostException
		{
			// Setting m_StopReadingInfo ends this loop only after the next read returns. Closing
			// the socket wakes a blocked read with an exception, which run() then does not report.
			while (!m_StopReadingInfo)
			{
				// This method will block until there is some data available
				// to be read.
				int c = m_SocketReader.read();
				// A return of -1 means the client closed the stream. The exception is reported as
				// a receive error unless closeSocket was called first.
				if (c == -1)
				{
					Debug.warn(this, "Remote control (robotics) socket has been disconnected.");
					throw new SocketConnectionLostException("Remote control (robotics) socket has been disconnected.");
				}
				else
				{	
					// Each byte is passed on as a char in the range 0 to 255.
					char character = (char) c;
					
					if(m_RoboticsClientSocketListener != null) 
					{
						m_RoboticsClientSocketListener.newCharacterReceived(character);
					}
					else 
					{
						Debug.warn("No listener for message received from remote client.");
					}
				}
			}
		}
	}

	/**
	 * Warns the user when a send to the remote control client stays blocked for a long time.
	 */
	private class _SocketWatcher extends SwingWorker<Void, Void>
	{
		private boolean _isActive = false;
		private long _lastRead = 0l;
		
		private Thread m_Thread = null;
		
		private long m_Period_secs = 15l;
		
		protected Void doInBackground() throws Exception
		{
			m_Thread = Thread.currentThread();
			m_Thread.setName("SocketWatcher");
			
			// This loop shares the stop flag with the receive thread, so after closeSocket it
			// exits within one sleep period.
			while (!m_StopReadingInfo)
			{
				try
				{
					// The 15 second sleep sets the granularity, so a warning can come up to 15
					// seconds after the current period has elapsed.
					Thread.sleep(15000l);
				}
				catch (InterruptedException ignore)
				{
				}
				
				if (_isActive)
				{
					long diff = System.currentTimeMillis() - _lastRead;
					if (diff > (m_Period_secs * 1000l))
					{
						// The period starts at 15 and doubles while below 3600, so warnings fall
						// after about 15, 30, 60, ... 1920 and 3840 seconds of blocking. From 3840
						// it drops to 3600, then grows by 3600 each time (7200, 10800, ...), so
						// warnings come roughly hourly from then on.
						if (m_Period_secs < 3600l)
						{
							m_Period_secs = m_Period_secs * 2; 
						}
						else if (m_Period_secs == 3840)
						{
							m_Period_secs = 3600;
						}
						else
						{
							m_Period_secs = m_Period_secs + 3600;   
						}
						
						_postMessage(diff);
					}
				}
			}

			return null;
		}
		
		private void _postMessage(final long waitTime)
		{
			Runnable worker = new RunnableWithArgs(waitTime)
			{
				@Override
				public void run()
				{
					final long waitTime = ((Long) getArgs()[0]).longValue(); 
					// The wait is shown in whole seconds, for example 45000 ms shows as "45s".
					String msg = "INCell has waited " + (waitTime / 1000l) + "s for the remote control client to read data. Is the client still functioning?";
					Debug.warn(msg);

					EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.RC_MESSAGE_TABLE_ADD_ITEM, new MessageTableRowItem("WARN ", msg), null);
				}
			};
			
			
			// The notification is posted through the event dispatch thread because this runs on
			// the worker's background thread.
			SwingUtilities.invokeLater(worker);
		}
		
		public void setActive(boolean b)
		{
			_isActive = b;
			if (_isActive)
			{
				// The wait is measured from the start of the current send, and each new send
				// resets the backoff to 15 seconds.
				_lastRead = System.currentTimeMillis();
				m_Period_secs = 15l;
				try
				{
					// Interrupting restarts the watcher's sleep, so timing restarts from this
					// send. m_Thread stays null until doInBackground has run, and the catch below
					// covers a send that comes earlier.
					m_Thread.interrupt();
				}
				catch (Exception ex)
				{
					Debug.warn("oops", ex);
				}
			}
		}
	}
}
