package com.api.icsconnector;

import com.api.applications.boxer.data.GalvoCoords;
import com.api.applications.boxer.data.GalvoKey;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.icsconnector.communications.ICCommands;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.hardware.ICSlide;
import com.api.icsconnector.managers.ScanManager;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * The ICSController is responsible for receiving, processing, and sending ICS instructions
 *
 */
public class ICSController
{
	//**********************************************************************************
	// INSTANCE VARIABLES
	//**********************************************************************************
	private BaseApplication m_App = null;
	
	
	//**********************************************************************************
	// PRIVATE STATIC VARIABLES
	//**********************************************************************************
	// instance variable
	private static ICSController s_Instance = null;
	
	// reference to the scan manager
	private static ScanManager s_ScanManager = null;
	
	// reference to the scanner model
	private static ICScanner s_ScannerModel = null;
	
	// reference to the IC Commands 
	private static ICCommands s_ICCommands = null;
	
	
	//**********************************************************************************
	// CONSTRUCTORS
	//**********************************************************************************
	/**
	 * ICSController() - constructor made private for singleton pattern
	 */
	private ICSController()
	{
		// m_App is set here but none of the methods below read it.
		this.m_App = BaseApplication.getInstance();
		
		s_ScanManager = ScanManager.getSharedInstance();
		s_ScannerModel = ICScanner.getSharedInstance();
		// This needs s_ScanManager from the line above. These statics stay null until the first
		// getSharedInstance call, and every instance method dereferences them.
		s_ICCommands = s_ScanManager.getICCommands();
	}// end ICSController() constructor
	
	
	//**********************************************************************************
	// PUBLIC STATIC METHODS
	//**********************************************************************************
	/**
	 * getSharedInstance() - returns the shared instance of this class
	 * @return ICSController - returns the ICSController instance
	 */
	public static synchronized ICSController getSharedInstance()
	{
		// synchronized stops two threads from both seeing null and each building an instance,
		// which would reassign the shared static references.
		if (s_Instance == null)
			s_Instance = new ICSController();
		
		return s_Instance;
	}// end getSharedInstance() method
	
	
	//**********************************************************************************
	// PUBLIC INSTANCE METHODS
	//**********************************************************************************
	/**
	 * queryCameraPosition() - queries the ICS for the current position 
	 * @return true if able to query for the position, false otherwise
	 */
	public boolean queryCameraPosition()
	{
		// Any failure returns false and goes to recoverFromException. That includes a null
		// position array or one shorter than three elements. The three arguments are read before
		// setStagePosition_cc runs, so a short array leaves the model untouched.
		boolean bResult = false;
		
		try
		{
			// query for the current position
			float[] fNewPos = s_ICCommands.getCurrentStagePosition(s_ScanManager.getCurrentLens(), false);
			
			// set the new stage position
			s_ScannerModel.setStagePosition_cc(fNewPos[0], fNewPos[1], fNewPos[2]);
			
			bResult = true;
		}// end try
		catch (Exception e)
		{
			Debug.warn(this, "Exception querying the camera position",e);
			s_ScanManager.recoverFromException(e);
		}// end catch
		
		return bResult;
	}// end queryCameraPosition() method
	
	
	/**
	 * queryFilters() - queries the ICS for the current ex and em filter settings
	 * @return true if able to query for the filters, false otherwise
	 */
	public boolean queryFilters()
	{
		boolean bResult = false;
		
		try
		{
			// query for the current filters
			int[] iFilterSet = s_ICCommands.getCurrentFilterIndices();
			
			// A null reply returns false with no warning and no recovery, and leaves the model
			// unchanged. Element 0 of the reply is not used here: 1 is EX and 2 is EM.
			if (iFilterSet != null)
			{
				// in case the IC returns bad filter set values (e.g. ex=-1 or em=-1),
				// check to make sure it is valid and if not then set to zero
				if (iFilterSet[1] < 0)
				{
					Debug.warn(this, "Invalid EX filter index (" + iFilterSet[1] + "). Check IC configuration. Setting to 0.\n");
					iFilterSet[1] = 0;
				}// end if
				
				if (iFilterSet[2] < 0 )
				{
					Debug.warn(this, "Invalid EM filter index (" + iFilterSet[2] + "). Check IC configuration. Setting to 0.\n");
					iFilterSet[2] = 0;
				}// end if
				// update the scanner model's filter settings
				s_ScannerModel.setFilters(iFilterSet[1], iFilterSet[2]);
				
				// This is still true when an index was clamped to 0, so callers cannot tell a
				// clamped reply from a real index of 0.
				bResult = true;
			}
		}// end try
		catch (Exception e)
		{
			Debug.warn(this, "Exception querying the current filters",e);
			s_ScanManager.recoverFromException(e);
		}// end catch
		
		return bResult;
	}// end queryFilters() method
	
	
	/**
	 * moveToZ() - Move the z stage to the the specified position
	 * @param dZ double - new Z position 
	 * @return boolean - true if the Z stage was move
	 */
	public boolean moveToZ(double dZ)
	{
		boolean bResult = false;
		
		// The move is refused while a scan is in progress or the robotics server is active; that
		// returns false with no warning and no recovery. The result comes from the follow-up
		// position query, so a move that completed still returns false if the query fails.
		try
		{
			// check to see if a scan is in progress
			if (!s_ScanManager.isScanInProcess() &&  !RoboticsServerSocketManager.isActive())
			{
				// move to the new position
				s_ICCommands.moveZTo(dZ, s_ScanManager.getCurrentLens(),true);
				// return the new camera position
				bResult = queryCameraPosition();
			}// end if
		}// end try
		catch (Exception e)
		{
			Debug.warn(this, "Exception moving to the new Z position:" + dZ,e);
			s_ScanManager.recoverFromException(e);
		}// end catch
		
		return bResult;
	}// end moveToZ() method
	
	
	/**
	 * moveToZ() - Move the z stage to the the specified position, considering the slide
	 * dimensions
	 * @param dZ double - new Z position 
	 * @param slide ICSlide - slide dims
	 * @return boolean - true if the Z stage was move
	 */
	public boolean moveToZ(double dZ, ICSlide slide)
	{
		boolean bResult = false;
		
		// A null slide throws below and returns false. The busy check here is repeated inside the
		// single-argument moveToZ.
		try
		{
			double dMinZ = slide.getScanBoundMinZ_sc();
			double dMaxZ = slide.getScanBoundMaxZ_sc();
			
			// force new Z to be within scan limits
			float fZShift = 0;
			// With no current lens the shift stays 0, so the bounds apply to dZ directly.
			ICLen len = s_ScanManager.getCurrentLens();
			if (len != null)
				fZShift = len.getZShift();
			
			// The bounds apply to the shifted value, and dZ is adjusted so that dZ plus the shift
			// lands on the bound. Example: bounds 100 to 500, shift 20, dZ 600 gives 620, so dZ
			// becomes 480.
			double dNewZ = dZ + fZShift;
			
			if (dNewZ < dMinZ)
				dZ = dMinZ - fZShift;
			
			// Both checks test dNewZ as computed once. If min exceeds max, both fire and the max
			// check, running last, decides dZ.
			if (dNewZ > dMaxZ)
				dZ = dMaxZ - fZShift;
			
			
			// check to see if a scan is in progress
			if (!s_ScanManager.isScanInProcess() &&  !RoboticsServerSocketManager.isActive())
			{
				// move to the new position
				bResult = moveToZ(dZ);
			}// end if
		}// end try
		catch (Exception e)
		{
			// dZ in this message is the clamped value whenever clamping applied.
			Debug.warn(this, "Exception moving to the new Z position:" + dZ,e);
			s_ScanManager.recoverFromException(e);
		}// end catch
		
		return bResult;
	}// end moveToZ() method
	
	
	/**
	 * moveToZTakeSnapshot() - Move the Z stage to the specified position, and
	 * then take a snapshot
	 * @param dZ double - new Z position
	 * @param slide ICSlide - slide dims
	 * @param setup ChannelSetupInfo - channel setup
	 * @param roi CameraRoiSettings - ROI
	 * @param iBinning int - binning
	 * @return boolean - true if the snapshot was taken
	 */
	public boolean moveToZTakeSnapshot(double dZ, ICSlide slide, ChannelSetupInfo setup, 
											CameraRoiSettings roi, int iBinning)
	{
		// A snapshot is attempted only if the move and its position read-back both succeed.
		boolean bResult = false;
		
		try
		{
			// move to new Z
			if (moveToZ(dZ, slide))
			{
				// take snapshot image
				bResult = acquireSnapshotImage(setup, roi, iBinning);
			}// end if
		}// end try
		catch (Exception e)
		{
			Debug.warn(this, "Exception moving to the new Z position and taking snapshot:" + dZ,e);
			s_ScanManager.recoverFromException(e);
		}// end catch
		
		return bResult;
	}// end moveToZTakeSnapshot() method
	
	
	/**
	 * acquireSnapshotImage() - Take a snapshot image on the ICS
	 * @param channelConfig ChannelSetupInfo - the channel configuration
	 * @param roi CameraRoiSettings - the camera region of interest
	 * @param iBinning int - binning
	 * @return boolean - true if the snapshot was taken
	 */
	public boolean acquireSnapshotImage(ChannelSetupInfo channelConfig, 
												CameraRoiSettings roi, int iBinning)
	{
		boolean bResult = false;
		
		// The position is read before and after the snapshot whatever happens in between, and both
		// results are ignored. channelConfig is updated from the model even when the snapshot is
		// refused, so the caller sees the new laser, aperture and edge values either way.
		try
		{
			// make sure the positions are up to date
			queryCameraPosition();
			
			// make sure the channel info is up to date
			channelConfig.setLaserPower_frac(s_ScannerModel.getCurrentExcitationFilter().getLaserPower());
			channelConfig.setAperture_rows(s_ScannerModel.getCamera().getShutterRows());
			channelConfig.setEdgeConfocalMode(s_ScannerModel.getCamera().getEdgeConfocalMode());
			
			// check to see if a scan is in progress
			if (!s_ScanManager.isScanInProcess() && !RoboticsServerSocketManager.isActive())
			{
				// The inner try lets a failed snapshot still reach the trailing position query.
				// The same binning value is passed for both binning arguments.
				try
				{
					// take snapshot over ICS
					s_ScanManager.justPsSnapShot(channelConfig, roi, iBinning, iBinning);
					// set the result to success
					bResult = true;
				}// end try
				catch (Exception e)
				{
					Debug.warn(this, "Exception taking a snapshot",e);
					s_ScanManager.recoverFromException(e);
				}// end catch
			}// end if
			
			// query the curent position
			queryCameraPosition();
		}// end try
		catch (Exception e)
		{
			// This is reached when channelConfig or a model lookup is null, among other failures;
			// it returns false.
			Debug.warn(this, "acquireSnapshotImage() - Exception attempting to take snapshot image",e);
			s_ScanManager.recoverFromException(e);
		}// end catch
		
		return bResult;
	}// end acquireSnapshotImage() method
	
	
	/**
	 * performGalvoId() - This will pass the galvo location to the ICS
	 * over the object lens list
	 * @param galvos - list galvo coordinates
	 * @param lens ICLen - the current object lens
	 * @param channel ChannelSetupInfo - the channel configuration 
	 */
	public void performGalvoId(HashMap<String, GalvoCoords> galvos, ICLen lens, ChannelSetupInfo channel)
	{
		// getGalvoIds takes a channel list, so the single channel is wrapped. This overload sends
		// false as the psGalvoId flag and the Vector overload sends true.
		Vector<ChannelSetupInfo> vChannels = new Vector<ChannelSetupInfo>();
		vChannels.add(channel);
		
		try
		{
			// update the new galvo keys
			List<String> oGalvoList = GalvoKey.getGalvoIds(galvos, lens.getId(), vChannels);
			// send the galvo id to the ICs
			s_ICCommands.psGalvoId(oGalvoList, false);
		}// end try
		catch (Exception e)
		{
			// Failures are only printed: there is no Debug.warn and no recoverFromException, and
			// the caller is not told because nothing is returned.
			e.printStackTrace();
		}// end catch
	}// end performGalvoId() method
	
	
	/**
	 * performGalvoId() - This will pass the galvo location, along with
	 * all of the channel configurations, to the ICS
	 * @param galvos - list galvo coordinates
	 * @param lens ICLen - the current object lens
	 * @param configs Vector<ChannelSetupInfo> - list of the channel configurations 
	 */
	public void performGalvoId(HashMap<String, GalvoCoords> galvos, ICLen lens, Vector<ChannelSetupInfo> configs)
	{
		try
		{
			// update the new galvo keys
			List<String> oGalvoList = GalvoKey.getGalvoIds(galvos, lens.getId(), configs);
			// send the galvo id to the ICs
			s_ICCommands.psGalvoId(oGalvoList, true);
		}// end try
		catch (Exception e)
		{
			// As in the single-channel overload, a failure is printed only and not reported to the
			// caller.
			e.printStackTrace();
		}// end catch
	}// end performGalvoId() method
	
	
	/**
	 * performPanelScan() - This will scan the panel
	 * @param x double - Scan X min position in cabinet coordinates. Units are in microns. 
	 * @param y double - Scan Y min position in cabinet coordinates. Units are in microns.
	 * @param z double - Scan Z min position in cabinet coordinates. Units are in microns. 
	 * @param dx double - Scan X max position in cabinet coordinates. Units are in microns.
	 * @param dy double - Scan Y max position in cabinet coordinates. Units are in microns.
	 * @param dz double - Scan Z max position in cabinet coordinates. Units are in microns.
	 * @param lens ICLen - the current object lens
	 * @return true if the panel scan ended successfully, false otherwise
	 */
	public boolean performPanelScan(double x, double y, double z, double dx, double dy, double dz, ICLen lens)
	{
		// true only means psScan returned without an exception. The arguments are passed through
		// in order with no range checks.
		boolean bResult = false;
		
		try
		{
			// send the scan start coordinates to the ICCommands
			s_ICCommands.psScan(x, y, z, dx, dy, dz, lens);
			
			// set the result to true
			bResult = true;
		}// end try
		catch (Exception e)
		{
			Debug.warn(this, "performPanelScan() - Exception performing panel scan",e);
			s_ScanManager.recoverFromException(e);
		}// end catch
		
		return bResult;
	}// end performPanelScan() method
	
	
	/**
	 * performPanelScanCleanup() - This calls the ICS scan clean up commands
	 * @return true if the panel scan clean up completed successfully, false otherwise
	 */
	public boolean performPanelScanCleanup()
	{
		// This defaults to online cleanup.
		return performPanelScanCleanup(false);
	}// end performPanelScanCleanup() method
	
	
	/**
	 * performPanelScanCleanup() - This calls the ICS scan clean up commands
	 * @param bOffline boolean - true if running application offline, false otherwise
	 * @return true if the panel scan clean up completed successfully, false otherwise
	 */
	public boolean performPanelScanCleanup(boolean bOffline)
	{
		boolean bResult = false;
		
		try
		{
			// send the scan clean commands to the ICS
			s_ICCommands.psScanFinished(bOffline);
			
			// set the result to true
			bResult = true;
		}// end try
		catch (Exception e)
		{
			Debug.warn(this, "performPanelScan() - Exception performing panel scan",e);
			s_ScanManager.recoverFromException(e);
		}// end catch
		
		return bResult;
	}// end performPanelScanCleanup() method
	
	
	/**
	 * performPanelScanCleanup() - This calls the ICS scan clean up commands
	 * @param dX double - current X coordinate
	 * @param dY double - current Y coordinate
	 * @param dZ double - current Z coordinate
	 * @return true if the panel scan clean up completed successfully, false otherwise
	 */
	public boolean performPanelScanCleanup(double dX, double dY, double dZ)
	{
		// This defaults to online cleanup.
		return performPanelScanCleanup(dX, dY, dZ, false);
	}// end performPanelScanCleanup() method
	
	
	/**
	 * performPanelScanCleanup() - This calls the ICS scan clean up commands
	 * @param bOffline boolean - true if running application offline, false otherwise
	 * @param dX double - current X coordinate
	 * @param dY double - current Y coordinate
	 * @param dZ double - current Z coordinate
	 * @return true if the panel scan clean up completed successfully, false otherwise
	 */
	public boolean performPanelScanCleanup(double dX, double dY, double dZ, boolean bOffline)
	{
		// set the result to the scan clean up results
		boolean bResult = performPanelScanCleanup(bOffline);
		
		// set the camera position
		s_ScannerModel.setStagePosition_cc(dX, dY, dZ);
		
		// The model position is set to the given coordinates even when the cleanup command failed;
		// only the return value reports that.
		return bResult;
	}// end performPanelScanCleanup() method
	
	
	/**
	 * setFilterSet() - sets the filter set with the given indices
	 * @param iEx integer - the index of the excitation fitler
	 * @param iEm integer - the index of the emission filter
	 * @return true is the filter was set, false otherwise
	 */
	public synchronized boolean setFilterSet(int iEx, int iEm)
	{
		// The result comes from reading the filters back, not from the command itself. The model
		// takes the reported indices, which may differ from iEx and iEm or be clamped to 0.
		// synchronized serialises callers of this method only, not other queries through the same
		// commands object.
		boolean bResult = false;
		
		try
		{
			// send ics command to set the filter set
			s_ICCommands.setFilterSet(iEx, iEm);
			
			// read the filters from the ICC
			bResult = queryFilters();
		}// end try
		catch (Exception e)
		{
			Debug.warn(this, "setFilterSet() - Exception in setting the new filter",e);
			s_ScanManager.recoverFromException(e);
		}// end catch
		
		return bResult;
	}// end setFilterSet() method
	
	
	/**
	 * performCameraSetup() - Configures the camera on the ICS over the server
	 * @param iSpeedIndex int - the speed index
	 * @param iPGain int - the pgain
	 * @param iBinning int - the binning
	 * @param iShutterMode int - the global or rolling shutter mode
	 * @return boolean - true if camera was successfully setup
	 */
	public boolean performCameraSetup(int iSpeedIndex, int iPGain, int iBinning, 
											int iShutterMode)
	{
		// This defaults to not waiting for the ICS to finish.
		return performCameraSetup(iSpeedIndex, iPGain, iBinning, iShutterMode, false);
	}// end performCameraSetup() method
	
	
	/**
	 * performCameraSetup() - Configures the camera on the ICS over the server
	 * @param iSpeedIndex int - the speed index
	 * @param iPGain int - the pgain
	 * @param iBinning int - the binning
	 * @param iShutterMode int - the global or rolling shutter mode
	 * @param bWaitToFinish boolean - true to wait until all of the bin changes has
	 * 									finished on the ICS, false otherwise
	 * @return boolean - true if camera was successfully setup
	 */
	public boolean performCameraSetup(int iSpeedIndex, int iPGain, int iBinning, 
											int iShutterMode, boolean bWaitToFinish)
	{
		// Binning is stored in the model only after psCam returns without an exception, so a
		// failed setup keeps the previous value.
		boolean bResult = false;
		
		try
		{
			// send the camera commands to the ICS
			s_ICCommands.psCam(iSpeedIndex, iPGain, iBinning, iShutterMode, bWaitToFinish);
			
			// update the bin value
			s_ScannerModel.setBinning(iBinning);
			
			// set the restult to true
			bResult = true;
		}// end try
		catch (Exception e)
		{
			Debug.warn(this, "performCameraSetup() - Exception in configuring the camera",e);
			s_ScanManager.recoverFromException(e);
		}// end catch
		
		return bResult;
	}// end performCameraSetup() method
	
}// end ICSController class
