/*
 * Takes one camera snapshot, either at the current position or as a retake at given positions.
 * Each static exec overload and actionPerformed funnel into the twelve-argument execute. That
 * method copies its arguments into fields, returns early while a scan or robotics control is
 * active, and then runs doWork either directly or on a SwingWorker thread. doWork builds a
 * ChannelSetupInfo from the scanner's current filters and camera and from the current wavelength,
 * hands it to the plate viewer, and asks ScanManager for a plain or retake snapshot. The wait
 * cursor it sets is restored in finally.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.applications.boxer.managers.PlateViewerManager;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.exception.CameraOutsideScanableAreaException;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingWorker;

public class ImageSnapshotAction extends AbstractAction
{
	// Fields //
	private double 			m_Exposure;
	private int 			m_Binning;
	/**
	 * Chooses in doWork between justRetakePsSnapShot and justPsSnapShot.
	 */
	private boolean			m_IsRetake = false;
	/**
	 * The six position fields are passed unchanged to justRetakePsSnapShot; non-retake calls store
	 * null in all of them.
	 */
	private Double 			m_X_cc;
	private Double 			m_Y_cc;
	private Double 			m_Z_cc;
	private Double 			m_Xn_cc;
	private Double 			m_Yn_cc;
	private Double 			m_Zn_cc;
	private CameraRoiSettings m_Roi;
	/**
	 * When true, the configured open-aperture row count replaces the camera's shutter rows on the
	 * channel.
	 */
	private boolean			m_ForceOpenAperture;
	
	
	// Construction //
	
	public ImageSnapshotAction(){}
	
	// Standard execution
	public static void exec() { new ImageSnapshotAction().execute(); }
	
	// Snapshot with the given settings
	public static void exec(double exposure, 
							CameraRoiSettings roi, 
							int binning, 
							boolean forceOpenAperture,
							boolean runAsync)
	{
		// Null positions and isRetake false send doWork down the justPsSnapShot branch.
		new ImageSnapshotAction().execute(	exposure, 
											roi, 
											binning, 
											forceOpenAperture,
											runAsync,
											null, null, null,
											null, null, null,
											false);
	}
	
	// Retake at the given positions
	public static void exec( double exposure, 
							CameraRoiSettings roi, 
							int binning, 
							boolean forceOpenAperture, 
							boolean runAsync, 
							Double x_cc, Double y_cc, Double z_cc,
							Double x_wellcenter, Double y_wellcenter, Double z_wellcenter )
	{
		// isRetake true, so these six coordinates reach justRetakePsSnapShot.
		new ImageSnapshotAction().execute(	exposure, 
											roi, 
											binning,
											forceOpenAperture,
											runAsync, 
											x_cc, y_cc, z_cc, 
											x_wellcenter, y_wellcenter, z_wellcenter,
											true);
	}
	
	// Exec //
	
	public void actionPerformed( ActionEvent evt ) { execute(); }
	
	public void execute()
	{
		ICScanner scanner = ICScanner.getSharedInstance();
		
		// Snapshot with the camera's current exposure, ROI and binning, no forced open aperture,
		// run asynchronously.
		execute(scanner.getCamera().getExposure_sec(), 
				scanner.getCamera().getRoiValue(), 
				scanner.getBinning(), 
				false,
				true,
				null, null, null, 
				null, null, null,
				false);
	}
	
	public void execute( double exposure, 
							CameraRoiSettings roi, 
							int binning, 
							boolean forceOpenAperture,
							boolean runAsync,
							Double x_cc, Double y_cc, Double z_cc,
							Double xn_cc, Double yn_cc, Double zn_cc,
							boolean isRetake)
	{
		// Arguments are stored before the guards because doWork, possibly running on a worker
		// thread, reads only these fields.
		m_Exposure  	  = exposure;
		m_Roi	   		  = roi;
		m_Binning   	  = binning;
		m_ForceOpenAperture = forceOpenAperture;
		m_X_cc			  = x_cc;
		m_Y_cc			  = y_cc;
		m_Z_cc			  = z_cc;
		m_Xn_cc			  = xn_cc;
		m_Yn_cc			  = yn_cc;
		m_Zn_cc			  = zn_cc;
		m_IsRetake		  = isRetake;
		
		// Do nothing if an acquisition is in process. 
		if (ScanManager.getSharedInstance().isScanInProcess()) { return; }
		// Do nothing if we are controlled from robotics client in scanning
		if (RoboticsServerSocketManager.isActive()) { return; } 

		// In the async branch execute returns at once; failures are handled inside doWork, not by
		// the caller.
		if (runAsync)
		{	
			@SuppressWarnings({"rawtypes", "unchecked"})
			SwingWorker worker = new SwingWorker()
			{
				public Void doInBackground()
				{
					Thread.currentThread().setName("ImageSnapshotBThread");
					
					doWork();
					return null;
				}
			};
			worker.execute();
		}
		else
		{
			doWork();
		}
	}
	
	public void doWork()
	{
		ScanManager manager = ScanManager.getSharedInstance();
		
		try
		{
			EventNotifier.notifyOthCursorWaitListeners();
			
			ICScanner scanner = ICScanner.getSharedInstance();
			// The channel starts from the currently loaded emission and excitation filter names
			// and the requested exposure.
			ChannelSetupInfo channel = new ChannelSetupInfo(scanner.getCurrentEmissionFilter().getFilterName(), scanner.getCurrentExcitationFilter().getFilterName(), m_Exposure);
			
			channel.setLaserPower_frac(scanner.getCurrentExcitationFilter().getLaserPower());
			channel.setAperture_rows(scanner.getCamera().getShutterRows());
			channel.setEdgeConfocalMode(scanner.getCamera().getEdgeConfocalMode());
			// While the focus-finder lock is held, edge-confocal mode is turned off, the
			// wavelength index becomes -1 and only one frame is averaged.
			if (ConcurrencyManager.s_FocusFinderLock.isLocked())
				{ channel.setEdgeConfocalMode(false); }
			
			// Frames to average and depth of field factor come from the current wavelength
			int wavelengthIndex = -1;
			Wavelength wavelength = null;
			NonProtocolModel model = NonProtocolModel.getInstance();
			wavelength = model.getCurrentWavelength();
			wavelengthIndex = ProtocolConfig.getCurrentProtocol().getWavelengthIndex(wavelength);
			if ( ConcurrencyManager.s_FocusFinderLock.isLocked())
				{ wavelengthIndex = -1; }
			channel.setIndex(wavelengthIndex);
			if (ConcurrencyManager.s_FocusFinderLock.isLocked())
				{ channel.setFramesToAvg(1); }
			else
				{ channel.setFramesToAvg(wavelength.getFramesToAvg()); }
			// Unlike the frame count, the depth-of-field factor comes from the wavelength even
			// while the focus-finder lock is held.
			double DOF_Factor = wavelength.getDOF_Factor();
			channel.setDOF_Factor(DOF_Factor);
			
			CameraRoiSettings roi = m_Roi;
			int binning  = m_Binning;
			// Applied after the camera's shutter rows were set, so it overrides them.
			if (m_ForceOpenAperture)
			{
				channel.setAperture_rows(BoxerConfigEngine.getSharedInstance().getAppConfig().getOpenApertureNumRows());
			}
			
			// Set the channel information in the Plate Viewer Panel
			PlateViewerManager.getSharedInstance().setPreviewChannel(channel);
			
			// Retake at the stored positions
			if (m_IsRetake)
			{
				// The same binning value fills both binning arguments, and the ROI field is not
				// used on retakes.
				manager.justRetakePsSnapShot(channel, binning, binning, m_X_cc, m_Y_cc, m_Z_cc, m_Xn_cc, m_Yn_cc, m_Zn_cc);
			}
			else
			{
				manager.justPsSnapShot(channel, roi, binning, binning);
			}
		}
		catch (CameraOutsideScanableAreaException e)
		{
			// Ignored
		} 
		catch (Exception e)
		{
			// Any other failure is logged and handed to ScanManager for recovery; an
			// outside-scannable-area failure skips both.
			Debug.warn("Snapshot failed : ", e);
			manager.recoverFromException(e);
		}
		finally
		{
			// Runs on success and on both caught paths, balancing the wait cursor set at the start
			// of doWork.
			EventNotifier.notifyOthCursorDefaultListeners();
		}
	}
}
