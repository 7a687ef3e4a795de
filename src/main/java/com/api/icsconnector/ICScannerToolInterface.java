package com.api.icsconnector;

import com.api.icsconnector.data.ScanSetupInfo;

/**
 * These are callbacks the scanner code uses to drive a tool's display. The displayStatus overloads
 * differ only in whether a sub-status and an error flag are passed.
 */
public interface ICScannerToolInterface
{
	// Forward status messages to the tool for display
	public void displayStatus(String sStatus);
	
	public void displayStatus(String sStatus, boolean bError);
	
	public void displayStatus(String sStatus, String sSubStatus);
	
	public void displayStatus(String sStatus, String sSubStatus, boolean bError);
	
	// Update position displays with latest info
	public void updateScanSetupInfo(ScanSetupInfo scanSetupInfo);
	
	// Clear buffer and plot displays
	public void clear(boolean offLineMode);
	
	public void setHistogramEnabled(boolean bEnable);
	
	// Support for offline mode operation
	public void switchToOffLineMode(boolean waitDialog, String userMessage);
}
