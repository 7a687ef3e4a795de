/*
 * Wraps one SSH shell session: it opens the connection with a password or a key file, writes
 * command lines to the shell, and optionally collects everything the server sends so that it can
 * be searched. The library calls back into connected, dataReceived and disconnected, which set
 * m_Connected and append to m_OutputInfoBuffer. sendCommand writes only after the connected
 * callback has fired, and syncCommand, getCommandResponse and the log methods read only what was
 * collected. setCollectOutputInfo(true) must therefore be called before connecting, or before the
 * output of interest arrives, or those readers see nothing.
 */
package com.api.icsconnector.utils;

import com.api.framework.util.Debug;
import com.jscape.inet.ssh.Ssh;
import com.jscape.inet.ssh.SshConnectedEvent;
import com.jscape.inet.ssh.SshDataReceivedEvent;
import com.jscape.inet.ssh.SshDisconnectedEvent;
import com.jscape.inet.ssh.SshException;
import com.jscape.inet.ssh.SshListener;
import com.jscape.inet.ssh.util.SshParameters;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;

public class SshHandler implements SshListener
{

	private String  m_HostName = null;
    private String  m_UserName = null;
    private String  m_Password = null;
    private String  m_PrivateKeyFilePath = null;
    private Ssh     m_Ssh = null;
    /**
     * This is converted to milliseconds for Ssh.setTimeout (300 gives 300000); a value of zero or
     * less leaves the library's timeout unset.
     */
    private int     m_CommTimeOut_sec = 300;
    
    /**
     * This switch and m_OutputInfoBuffer are set together by setCollectOutputInfo, which keeps the
     * buffer non-null exactly while collection is on.
     */
    private boolean m_CollectOutputInfo = false;
    private StringBuffer m_OutputInfoBuffer = null;
    
    
    /**
     * Changed only by the connected and disconnected callbacks; it controls whether sendCommand
     * writes anything.
     */
    private boolean m_Connected = false;

    /**
     * Turns on echo for the remote shell.
     */
    private void _configureConnection ()
    {
    	try
    	{
    		// sendCommand does nothing unless the connected callback has already fired, so echo is
    		// enabled only if connect() reported the connection before returning. A failure is
    		// logged and not thrown, so setup still completes.
    		sendCommand("stty echo");
    		
    	}catch(Exception ex)
    	{
    		Debug.warn("Problem configuring SSH connection: " + ex);
    	}
    }
    /**
     * Attempts to connect using the specified user name and password.
     * If the connection is successful the connected method will be called.
     */
    public void setupSSHConnectionWithPasswordAuthentication(String host, String userName, String password) 
    		throws IOException, SshException
    {
    	m_HostName = host;
    	m_UserName = userName;
    	m_Password = password;

        SshParameters parameters = new SshParameters(m_HostName, m_UserName, m_Password);
        // The connection timeout is fixed here and is separate from the command timeout that
        // m_CommTimeOut_sec sets below.
        parameters.setConnectionTimeout(2000);
        m_Ssh = new Ssh( parameters );
        if (m_CommTimeOut_sec > 0)
        	m_Ssh.setTimeout(m_CommTimeOut_sec * 1000);
        // The listener is registered before connect() so that the connected callback, and any
        // early output, are not missed.
        m_Ssh.addSshListener( this );
       
        Debug.info("Connecting please wait...");
        m_Ssh.connect();
        
        _configureConnection();
    }

    /**
     * Attempts to connect using the specified private key file.
     * If the connection is successful the connected method will be called.
     */
    public void setupSSHConnectionWithPublicKeyAuthentication(String host, String userName, String privateKeyFilePath) 
    		throws IOException, SshException
    {
    	m_HostName = host;
    	m_UserName = userName;
    	m_PrivateKeyFilePath = privateKeyFilePath;
		
        File keyFile = new File(m_PrivateKeyFilePath);
        
        SshParameters parameters = new SshParameters(m_HostName, m_UserName, keyFile );
        parameters.setConnectionTimeout(2000);
        m_Ssh = new Ssh( parameters );
        
        if (m_CommTimeOut_sec > 0)
        	m_Ssh.setTimeout(m_CommTimeOut_sec * 1000);
        m_Ssh.addSshListener( this );
       
        Debug.info("Connecting please wait...");
        m_Ssh.connect();
        
        _configureConnection();
        
        Debug.info("Finished connecting to " + m_HostName);
    }
    
    
    public boolean sendCommand(String commandStr) throws Exception
    {
    	boolean success = false;
    	
    	// A null command, or a call made before connection or after disconnection, writes nothing.
    	if (!m_Connected || commandStr == null)
    		return success;
    	
    	OutputStream out = m_Ssh.getOutputStream();
    	// The trailing newline makes the remote shell run the line, and the flush sends it at once
    	// instead of leaving it buffered.
    	out.write((commandStr + "\n").getBytes());
    	out.flush();
    	
    	return success;
    }
    
    /**
     * Sends an echo of the marker, then checks the collected output every 10 ms for a line
     * containing it. Returns false once the marker is found and true on timeout. The poll count is
     * timeOutInSeconds divided by 0.01, so 5 seconds allows 500 polls. If collection is off, no
     * output is ever seen and the call always waits the full time.
     */
    public boolean syncCommand(String waitTillThisStr, double timeOutInSeconds, JComponent msgLabel)
    {
    	boolean timeOut = true;
    	
    	long intervals = 0;
    	long sleepTime = 10; //millisecond
    	StringTokenizer strTok = null;
    	
		try
		{
			sendCommand("echo \"" + waitTillThisStr +"\"");
			
		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
    	
    	boolean isGotResponse = false;
    	int timeOutCount = (int) ((timeOutInSeconds) / (sleepTime * 0.001));
    	
    	while(!isGotResponse && intervals < timeOutCount)
    	{		
			String outputInfo = getOutputInfo();
			strTok = new StringTokenizer(outputInfo == null ? "" : outputInfo, "\n");
			String token = null;
			while(strTok.hasMoreTokens()) 
			{
				token = strTok.nextToken().trim();
				token = token.trim();
				// Lines containing "echo" are skipped so that the shell's echo of the command
				// itself does not match, only the printed result. The whole collected buffer is
				// scanned again on each poll, so any earlier line holding the marker also counts.
				if (token.contains(waitTillThisStr) && !token.contains("echo"))
				{
					isGotResponse = true;
					timeOut = false;
					break;
				}
			}
			
			try
			{
				 Thread.sleep(sleepTime);
			} catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			
		 	intervals++;
    	}
    	
    	if (msgLabel != null)
    	{
    		if (intervals >= timeOutCount)
    		{
    			// A JTextArea gets the message appended and is scrolled to the end, a JLabel has
    			// its text replaced, and any other component type is left unchanged.
    			if (msgLabel instanceof JTextArea)
    			{
    				((JTextArea) msgLabel).append("Timed-out while waiting for: " + "\"" + waitTillThisStr + "\"");
    				((JTextArea) msgLabel).setCaretPosition(((JTextArea) msgLabel).getText().length());
    			}
    			else if (msgLabel instanceof JLabel)
    			{
    				((JLabel) msgLabel).setText("Time-out while waiting for: " + "\"" + waitTillThisStr + "\"");
    			}
    			
    			timeOut = true;
    		}
    	}
    	
    	return timeOut;
    }
    
    /**
     * Finds the first line containing both commandStr and "root@", takes the next non-empty line
     * as the answer and strips any prompt prefix from it. Returns "Response_Not_Found" when no
     * line matches and "blank" when nothing has been collected.
     */
    public String getCommandResponse(String commandStr)
    {
    	String result = null;
    	Debug.info("getCommandResponse looking for response from: " + "\"" + commandStr + "\"");
    	
    	String outputInfo = getOutputInfo();
    	
    	if (outputInfo != null && outputInfo.length() >= 1)
    	{
    		StringTokenizer strTok = new StringTokenizer(outputInfo, "\n");
    		String token = null;
    		
    		result = "Response_Not_Found";
    		
    		while(strTok.hasMoreTokens()) 
    		{
    			token = strTok.nextToken();
    			if (token == null)
    				continue;
    			Debug.info(token);
    			
    			if (token.trim().contains(commandStr) && token.trim().contains("root@") )
    			{
    				if (!strTok.hasMoreTokens())
    					break;
    				String tmpStr = strTok.nextToken().trim();
    				if (tmpStr.isEmpty())
    				{
    					if (!strTok.hasMoreTokens())
    						break;
    					tmpStr = strTok.nextToken().trim();
    				}
    				
    				// Each substring skips both the prompt character and the one after it, usually
    				// a space. For example, "root@h:~# 42" has '#' at index 8, so substring(10)
    				// gives "42". The same rule applies to '%' and '>' below.
    				int promptIndex = tmpStr.indexOf("#") + 1;
    				if (promptIndex > 0 && tmpStr.length() > promptIndex)
    				{
    					tmpStr = tmpStr.substring(promptIndex + 1);
    				}
    				
    				int percentIndex = tmpStr.indexOf("%") + 1;
    				if (percentIndex > 0 && tmpStr.length() > percentIndex)
    				{
    					//Strip off the % prompt
    					tmpStr = tmpStr.substring(percentIndex + 1);
    				}
    				
    				int arrowIndex = tmpStr.indexOf(">") + 1;
    				if (arrowIndex > 0 && tmpStr.length() > arrowIndex)
    				{
    					//Strip off the > prompt
    					tmpStr = tmpStr.substring(arrowIndex + 1);
    				}
    				
    				result = tmpStr.trim();
    				break;
    			}
    		}
    		
    		Debug.info("Found: " + result + " -----------------------------------------");
    	}else
    	{
    		result = "blank";
    		Debug.info("ERROR: RESPONSE INFO IS NULL OR BLANK...");
    	}
    	
    	return result;
    }
 
    public void logEntireSession()
    {
    	Debug.info("SSH Session Log:");
    	Debug.info("-----------------------------------------------------------------------------");
    	String outputInfo = getOutputInfo();
    	
    	if (outputInfo != null && outputInfo.length() >= 1)
    	{
    		// StringTokenizer drops empty lines, so blank lines from the session do not appear in
    		// the log.
    		StringTokenizer strTok = new StringTokenizer(outputInfo, "\n");
    		String token = null;
    		
    		while(strTok.hasMoreTokens()) 
    		{
    			token = strTok.nextToken();
    			if (token == null)
    				continue;
    			Debug.info(token);
    		}
    		
    		Debug.info("-----------------------------------------------------------------------------");
    	}else
    	{
    		Debug.info("ERROR: RESPONSE INFO IS NULL OR BLANK...");
    	}
    }
    
    public boolean isConnected()
    {
    	return m_Connected;
    }

    /**
     * Setting m_Ssh to null makes a second call do nothing. m_Connected is cleared by the
     * disconnected callback, not here.
     */
    public void disconnectSSH() throws IOException
    {
    	if (m_Ssh != null)
    	{
    		m_Ssh.disconnect();
    		
    		// The collected transcript is logged after the disconnect, so it includes any output
    		// received up to that point.
    		if (m_CollectOutputInfo)
    		{
    			if (m_OutputInfoBuffer != null)
    			{
    				Debug.info(m_OutputInfoBuffer.toString());
    			}
    		}
    		
    		m_Ssh = null;
    	}

    }

	public String getHostName()
	{
		return m_HostName;
	}

	/**
	 * Changing the host, user, password or key path after setup does not affect the open session,
	 * because the connection was built from the values given at setup time.
	 */
	public void setHostName(String hostName)
	{
		m_HostName = hostName;
	}

	public String getUserName()
	{
		return m_UserName;
	}

	public void setUserName(String userName)
	{
		m_UserName = userName;
	}

	public String getPassword()
	{
		return m_Password;
	}

	public void setPassword(String password)
	{
		m_Password = password;
	}

	public String getPrivateKeyFilePath()
	{
		return m_PrivateKeyFilePath;
	}

	public void setPrivateKeyFilePath(String privateKeyFilePath)
	{
		m_PrivateKeyFilePath = privateKeyFilePath;
	}
    

	public boolean isCollectOutputInfo()
	{
		return m_CollectOutputInfo;
	}

	/**
	 * Turning collection on replaces the buffer with a new empty one, which discards earlier
	 * output. Turning it off discards the buffer, so getOutputInfo then returns null.
	 */
	public void setCollectOutputInfo(boolean collectOutputInfo)
	{
		m_CollectOutputInfo = collectOutputInfo;
		if (m_CollectOutputInfo)
			m_OutputInfoBuffer = new StringBuffer();
		else
			m_OutputInfoBuffer = null;
	}
	
	public String getOutputInfo()
	{
		
		if (m_OutputInfoBuffer != null)
		{
			return m_OutputInfoBuffer.toString();
		}
		
		return null;
	}
	
	public String getLastLineOutputInfo()
	{
		
		if (m_OutputInfoBuffer != null)
		{
			String outputInfo = null;
			synchronized(this)
			{
				outputInfo = m_OutputInfoBuffer.toString();
			}
			
			if (outputInfo != null)
			{
				 int lastNewLineIndex = outputInfo.lastIndexOf("\n");
				 // The substring starts at the newline itself, so "a\nb" returns "\nb"; output
				 // with no newline is returned whole.
				 outputInfo = outputInfo.substring(lastNewLineIndex < 0 ? 0 : lastNewLineIndex, outputInfo.length());
				 return outputInfo;
			}	
		}
		
		return null;
	}
	
	@Override
	public void connected(SshConnectedEvent sshConnectedEvent)
	{
		Debug.info("Connected: " + sshConnectedEvent.getHost());
		
		m_Connected = true;
	}

	@Override
	public void dataReceived(SshDataReceivedEvent sshDataReceivedEvent)
	{
		// Data arriving while collection is off is dropped and cannot be recovered later.
		String data = sshDataReceivedEvent.getData();
		
		if (m_CollectOutputInfo && m_OutputInfoBuffer != null)
			m_OutputInfoBuffer.append(data);
	}

	@Override
	public void disconnected(SshDisconnectedEvent sshDisconnectedEvent)
	{
		Debug.info("Disconnected: " + sshDisconnectedEvent.getHost());
		
		m_Connected = false;
	}

}
