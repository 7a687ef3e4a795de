package com.api.applications.boxer.events;

import com.api.iwl.util.CommonUtil;

/**
 * The IcsScannerFaultEvent class represents a fault code sent by the IcsServer.
 */
public class IcsScannerFaultEvent {
	/**
	 * Null severity level.
	 */
	public static final int SEVERITY_LEVEL_NULL = -1;
	
	/**
	 * Unknown status code.
	 */
	public static final int STATUS_CODE_UNKNOWN = -1;
	
	/**
	 * Scanner quit or terminate signal received (Signal error)
	 */
	public static final int SC_SIG_QUIT_OR_SIG_TERM = 1400;
	
	/**
	 * Scanner signal interrupt received (Signal Error)
	 */
	public static final int SC_SIG_INTERRUPT = 1401;
	
	/**
	 * Inappropriate INI file
	 */
	public static final int SC_INI_FILE_INVALID = 1502; 
	
	public static final int SC_OS_REQUESTED_SHUTDOWN = 1; // OS requested ics shutdown
	
	private String m_SourceCommand;
	private String m_ErrorMessage;
	
	/**
	 * Both codes stay -1 unless anErrorMessage starts with "!!" and yields at least two numeric
	 * tokens.
	 */
	private int    m_SeverityCode = SEVERITY_LEVEL_NULL; // error level
	private int    m_StatusCode = STATUS_CODE_UNKNOWN; // error code
	private String m_Reason;   // additinal comment
	
	
	/**
	 * Constructs a IcsScannerFaultEvent.
	 * @param aSourceCommand a source command.
	 * @param anErrorMessage an error message
	 */
	public IcsScannerFaultEvent(String aSourceCommand, String anErrorMessage) {
		m_SourceCommand = aSourceCommand;
		m_ErrorMessage = anErrorMessage;
		// Messages without the "!!" prefix, including null, keep only the raw text. For tokens
		// "1502", "2" and "bad ini", the status becomes 1502, the severity 2 and the reason "bad
		// ini".
		if (anErrorMessage != null && anErrorMessage.startsWith("!!")) {
			String[] errTokens = CommonUtil.getResponseTokens(anErrorMessage, "!,");
			if (errTokens != null && errTokens.length >= 2) {
				try {
					m_StatusCode   = Integer.parseInt(errTokens[0]);
					m_SeverityCode = Integer.parseInt(errTokens[1]);
					if (errTokens.length >= 3) {
						m_Reason = errTokens[2];
					}
				} catch (Exception ex) {
					// Both codes are reset so that a bad severity does not leave a parsed status
					// behind. m_Reason is set only after both parse, so it stays null here.
					m_SeverityCode = SEVERITY_LEVEL_NULL;
					m_StatusCode = STATUS_CODE_UNKNOWN;
				}
			}
		}
	}
	
	/**
	 * Returns a source command from which this event is notified.
	 * @return a source command.
	 */
	public String getSourceCommand() {
		return m_SourceCommand;
	}
	
	/**
	 * Returns an error message.
	 * @return an error message.
	 */
	public String getErrorMessage() {
		return m_ErrorMessage;
	}
	
	/**
	 * Returns a severity code.
	 * @return a severity code.
	 */
	public int getServityCode() {
		return m_SeverityCode;
	}
	
	/**
	 * Returns a status code.
	 * @return a status code.
	 */
	public int getStatusCode() {
		return m_StatusCode;
	}
	
	/**
	 * Returns a reason.
	 * @return a reason.
	 */
	public String getReason() {
		return m_Reason;
	}
	
	/**
	 * Returns a clone of this object.
	 */
	@Override
	public IcsScannerFaultEvent clone() {
		// The clone is rebuilt from the two raw strings, so its codes and reason are parsed again
		// from the same input.
		IcsScannerFaultEvent cloned =
			new IcsScannerFaultEvent(m_SourceCommand, m_ErrorMessage);
		return cloned;
	}
    
	/**
	 * Print message fields to console.
	 */
	public void showInfo() {
		System.out.println(" m_SourceCommand = " + m_SourceCommand);
		System.out.println(" m_ErrorMessage  = " + m_ErrorMessage);
		System.out.println(" m_SeverityCode  = " + m_SeverityCode);
		System.out.println(" m_StatusCode    = " + m_StatusCode);
		System.out.println(" m_Reason        = " + m_Reason);
	}
}
