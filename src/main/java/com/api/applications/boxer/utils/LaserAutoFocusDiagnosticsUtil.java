package com.api.applications.boxer.utils;

import com.api.applications.boxer.data.imagestack.AcquisitionSessionManager;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.events.ImgAcquisitionListener;
import com.api.framework.util.Debug;
import com.api.icsconnector.managers.ScanManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the last laser auto focus trace to a CSV file next to the LAF image name.
 */
public class LaserAutoFocusDiagnosticsUtil implements ImgAcquisitionListener
{
	public static String LAF_DIAGNOSTICS_FILENAME = "LAFDiagnostics.csv";
	private static LaserAutoFocusDiagnosticsUtil s_LafDiagnostics = null;
	
	/**
	 * Prevent creation of the single instance of this class except when inside this class 
	 * and creating the shared instance.  This also prevents other classes 
	 * from being derived from this one.
	 */
	private LaserAutoFocusDiagnosticsUtil()
	{
	}

	public static LaserAutoFocusDiagnosticsUtil getSharedInstance()
	{
		if (s_LafDiagnostics == null)
			s_LafDiagnostics = new LaserAutoFocusDiagnosticsUtil();
		return s_LafDiagnostics;
	}
	
	@Override
	public void evtImgAcqusition(ImgAcquisitionEvent evt)
	{
		// Write the last LAF trace to a CSV file when a laser auto focus finishes with reason 6
		if (evt.getEventID() == ImgAcquisitionEvent.EID_FINISH_LASER_AUTO_FOCUS && evt.getReason() == 6)
		{
			FileOutputStream opstream = null;
			String strFileName = "";

			try
			{
				ScanManager sm = ScanManager.getSharedInstance();
				// The trace bytes are decoded, and later re-encoded, with the platform default
				// charset.
				String traceStr = new String(sm.getICCommands().getLastLafTrace());
				
				String dataStr = 
					"\nWellId," + evt.getCurrentWellInfo().getWellID() +
					"\nField," + String.format("%d", evt.getCurrentFieldIndex()) + 
					"\nTimePoint,"+ String.format("%d", evt.getTimePointIndex()) + "\n" +
					traceStr;
			
				AcquisitionSessionManager asm = AcquisitionSessionManager.getSharedInstance();
				strFileName = asm.generateLAFTiffName(evt.getCurrentWellInfo(), ScanManager.getSharedInstance().getScannerImage());
				// Opened with append=false, so an earlier trace for the same name is overwritten.
				strFileName += ".laf_trace.csv";
			
				opstream = new FileOutputStream(strFileName, false);
				opstream.write(dataStr.getBytes());
				// Setting the stream to null after closing keeps the finally block from closing it
				// again.
				opstream.close(); opstream = null; 
			}
			catch (Exception e)
			{
				// Failures are only logged. strFileName is still empty if the failure happened
				// before the name was built.
				Debug.warn(this, "Failed to write data LAF diagnostics: " + strFileName, e);
				
			}
			finally
			{
				try
				{
					if (opstream != null)
						opstream.close();
				}
				catch (IOException exp)
				{
				}
			}
		}
	}
}
