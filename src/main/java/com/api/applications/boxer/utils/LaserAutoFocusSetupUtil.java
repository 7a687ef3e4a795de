package com.api.applications.boxer.utils;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.applications.boxer.config.devicemanager.Slide;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.LclLAFEvent;
import com.api.applications.boxer.events.LclLAFListener;
import com.api.applications.boxer.events.LocalEventNotifier;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.LensIdMap;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared holder of the laser auto focus scan and peak parameters.
 */
public class LaserAutoFocusSetupUtil
{
	private static LaserAutoFocusSetupUtil s_Instance = null;
	
	private double m_StartZ_cc = 0.0;
	private double m_EndZ_cc = 0.0;
	private double m_SubstrateThickness_um = 0.0;
	private double m_BottomHeight_um = 0.0;
	private double m_ZOffset_um = 0.0;
	private double m_RefractiveIndex = 1.58;
	private double m_ImmersionIndex = 1.0; // Assume it is an air immersion by default
	
	private int m_ExpectedPeakNum = 1;
	private double m_MinPeakSeparationFactor = 0.8;
	private int m_ExpectedNumPeaks = 2;
	private double m_ExpectedPeakSelectionRatio = 34.0;
	
	private double m_Power_frac = 0.1;
	private double m_ObjectiveWorkingDistance_um = 1000.0;
	private double m_ObjectiveDepthOfField_um = 2.0;
	
	/** Local LAF events fired upon change to this object. */
	public LocalEventNotifier<LclLAFEvent, LclLAFListener> LocalLAFEvents = new LocalEventNotifier<LclLAFEvent, LclLAFListener>(LclLAFListener.class);

	private ArrayList<Double> m_Offsets = new ArrayList<Double>();

	public static synchronized LaserAutoFocusSetupUtil getSharedInstance()
	{
		if (s_Instance == null)
			s_Instance = new LaserAutoFocusSetupUtil();
		return s_Instance;
	}
	
	private LaserAutoFocusSetupUtil()
	{ 
	}

	/**
	 * Clamps start and end each on its own to the slide scan bounds for the current lens. Their
	 * order is not checked, so start may remain above end.
	 */
	private void _checkLAFScanRange()
	{
		double minZ = ICScanner.getSharedInstance().getSlide().getScanBoundMinZ_cc(ScanManager.getSharedInstance().getCurrentLens());
		double maxZ = ICScanner.getSharedInstance().getSlide().getScanBoundMaxZ_cc(ScanManager.getSharedInstance().getCurrentLens());
		
		if (m_StartZ_cc < minZ) m_StartZ_cc = minZ;
		if (m_StartZ_cc > maxZ) m_StartZ_cc = maxZ;
		if (m_EndZ_cc < minZ) m_EndZ_cc = minZ;
		if (m_EndZ_cc > maxZ) m_EndZ_cc = maxZ;
	}

	/** @return Z scan start position in cc */
	public double getStartZ_cc() { return m_StartZ_cc; }
	/** @return Z scan end position in cc */
	public double getEndZ_cc() { return  m_EndZ_cc; }
	/** @return Approximate minimum peak separation. */
	public double getMinPeakSeparation_um()
	{
		// Example: thickness 1000, immersion 1.0, index 1.58 and factor 0.8 give about 506.3.
		// Returns 0 until a device sets the thickness.
		return m_SubstrateThickness_um
				* m_ImmersionIndex
				/ m_RefractiveIndex
				* m_MinPeakSeparationFactor;
	}
	
	/** @return Z shift in um for positions which are expected to contain no peaks. Set to 0 when no peaks are expected! */
	public double getZOffset_um() { return m_ZOffset_um; }
	
	/** @return Expected number of LFA peaks. Set to 1 if objective auto-lock is either not available or not required. */
	public int getExpectedNumPeaks() { return m_ExpectedNumPeaks; }
	/** @return Expected peak number to be used for objective auto-lock. 
	 * Set to 0, if one does not expect to see both peaks in the LFA plot. Always 0 when no peaks are expected to be found! */
	public int getExpectedPeakNum() { return m_ExpectedPeakNum; }
	/** @return Laser power used for LFA, float(0.0 to 1.0) */
	public double getPower_frac() { return m_Power_frac; }
	/** Sets laser power used for LFA. */
	public void setPower_frac(double value)
	{ 
		m_Power_frac = value;
		// Negative values become 0.01, exactly 0 stays 0, and values above 1 become 1.0. Listeners
		// are notified on every call.
		if (m_Power_frac < 0.00) m_Power_frac = 0.01;
		else if (m_Power_frac > 1.00) m_Power_frac = 1.0;
		LocalLAFEvents.notifyListeners(new LclLAFEvent(this, LclLAFEvent.LAF_POWER_CHANGED));
	}
	/** @return Objective fine focus offset for each channel */
	public List<Double> getChannelOffsets() { return m_Offsets; }
	/** Sets objective fine focus offset for each channel */
	public void setChannelOffsets(List<Double> offsets) 
	{ 
		// Copies the elements, so later changes to the caller's list are not seen.
		// getChannelOffsets hands out this internal list itself.
		m_Offsets.clear();
		if (offsets != null)
			m_Offsets.addAll(offsets); 
	}
	
	public double getObjectiveWorkingDistance_um() { return m_ObjectiveWorkingDistance_um; }

	/**
	 * Sets default LAF diagnostics parameters including Z scan range parameters.
	 * @param currentDevice the current device used for scanning, can be null
	 */
	public void setDefaultParameters(IDevice currentDevice)
	{
		BoxerConfigEngine cfgEngine = BoxerConfigEngine.getSharedInstance();
		BoxerApplicationConfigInfo appConfig = cfgEngine.getAppConfig();
		cfgEngine.getDeltaVisionObjectiveLensConfigEngine();

		// These two are updated even when the method returns early for a missing lens. All other
		// fields then keep their previous values.
		m_MinPeakSeparationFactor = appConfig.getLAF_MinPeakSeparationFactor();
		m_ExpectedPeakSelectionRatio = appConfig.getLAF_ExpectedPeakSelectionRatio();

		ICLen objective = ScanManager.getSharedInstance().getCurrentLens();
		// check objective
		if (objective == null)
		{
			Debug.warn(this, "Unable to determine the current objective lens.");
			return;
		}
		
		m_ObjectiveWorkingDistance_um = objective.getWorkingDistance_um();
		m_ObjectiveDepthOfField_um = objective.getDepthOfField_um(); 
		// Keeps the plate ratio test below from dividing by zero or a tiny depth of field.
		if (m_ObjectiveDepthOfField_um < 0.1) m_ObjectiveDepthOfField_um = 1.0;
		m_ImmersionIndex = ScanManager.getSharedInstance().getCurrentLens().getImmersionIndex();
		// Defaults to the second peak. The device branches below may override this.
		m_ExpectedPeakNum = 1; // by default use the second peak
		m_ExpectedNumPeaks = m_ExpectedPeakNum + 1;

		// A missing lens map only produces a warning.
		if (ScanManager.getSharedInstance().getLensIdMapList().get(objective.getId()) == null)
		{
			Debug.warn(this, "Unable to find predefined map for lens ID " + objective.getId());
		}

		// Set up plate/slide parameters
		if (currentDevice == null)
		{
			// With no device given, falls back to the current protocol's device, if any.
			AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
			if (protocol != null)
				currentDevice = protocol.getDevice();
		}

		// check selected device
		if (currentDevice != null)
		{
			m_SubstrateThickness_um = currentDevice.getSubstrateThickness_um();
			m_BottomHeight_um = currentDevice.getBottomHeight_um();
			m_RefractiveIndex = currentDevice.getRefractiveIndex();
			// A refractive index below 0.1 is treated as unset.
			if (m_RefractiveIndex < 0.1) m_RefractiveIndex = 1.5914;

			if (currentDevice instanceof Plate)
			{
				// Decide whether such plate can be used with auto-lock:
				// two peaks are expected only if the optical bottom thickness is wider than
				// the configured peak selection ratio times the depth of field
				if ((currentDevice.getOpticalBottomThickness_um() / m_ObjectiveDepthOfField_um) > m_ExpectedPeakSelectionRatio)
				{
					m_ExpectedPeakNum = 1;  // select second laser peak
					m_ExpectedNumPeaks = 2; // two peaks will be found
				}
				else
				{
					m_ExpectedPeakNum = 0; // select first laser peak
					m_ExpectedNumPeaks = 1; // only one peak will be found
				}
			}
			else if (currentDevice instanceof Slide)
			{
				// A bottom height of -1.0 means the slide has none, so the holder height from the
				// application config is used.
				double holderBottomUM = 0.0;

				// get the slide heights
				if (currentDevice.getBottomHeight_um() != -1.0)
					holderBottomUM = currentDevice.getBottomHeight_um();
				else
					holderBottomUM = appConfig.getSlideHolderBottomHeight();
				// save the slide heights
				m_BottomHeight_um = holderBottomUM;
				// there will be one LAF peak
				m_ExpectedNumPeaks = 1;
				// there's a LAF peak at position 0
				m_ExpectedPeakNum = 0;
			}	

			// set default scan range
			double objWDistInScanableUnits_um = m_ObjectiveWorkingDistance_um; // This is used to establish the scan range below  

			// start looking for peaks below the holder/slide bottom for a given objective
			m_StartZ_cc = m_BottomHeight_um - (Math.min(objWDistInScanableUnits_um > 400.0 ? objWDistInScanableUnits_um : 400.0, 1000.0));

			// Start is the bottom minus the working distance held between 400 and 1000. End is the
			// bottom plus the working distance capped at 1000. For example, bottom 500 with a
			// distance of 200 gives 100 to 700.
			m_EndZ_cc = m_BottomHeight_um + Math.min(objWDistInScanableUnits_um, 1000.0);

			// let's not go beyond the slide ends
			_checkLAFScanRange();
		}

		// When only the first peak is used, the offset is the optical substrate thickness, e.g.
		// 1000 * 1.0 / 1.58 ≈ 632.9. Without a device, it uses the values left from earlier calls.
		if (m_ExpectedPeakNum == 0)
			m_ZOffset_um = m_SubstrateThickness_um * m_ImmersionIndex / m_RefractiveIndex;
		else
			m_ZOffset_um = 0.0;
	}

	/**
	 * Resets to the default LAF diagnostics parameters, then applies the given values.
	 *
	 * @param startZ Z scan start position.
	 * @param endZ Z scan end position.
	 * @param zOffset Objective fine focus offset (in um) for the channels.
	 * @param peakNum Peak number used for objective auto-lock. Set to 0 to use the same Z offset for all channels.
	 * @param numPeaks Expected number of LFA peaks. Set to 1 if objective auto-lock is not available or not required.
	 * @param power Laser power.
	 */
	public void setParameters(double startZ, double endZ, double zOffset, int peakNum, int numPeaks, double power)
	{
		// Defaults must be set first, because the values below overwrite them. Here power is not
		// clamped and no event is fired, unlike setPower_frac.
		setDefaultParameters(null);

		// redefine custom values
		m_StartZ_cc = startZ;
		m_EndZ_cc = endZ;
		_checkLAFScanRange();

		m_ExpectedPeakNum = peakNum;
		m_ExpectedNumPeaks = numPeaks;
		m_ZOffset_um = zOffset;
		m_Power_frac = power;
	}

	public void showInfo()
	{
		System.out.println("m_StartZ_cc          = " + m_StartZ_cc);
		System.out.println("m_EndZ_cc            = " + m_EndZ_cc);
		System.out.println("m_SubstrateThickness_um = " + m_SubstrateThickness_um);
		System.out.println("m_RefractiveIndex    = " + m_RefractiveIndex);
		System.out.println("m_ImmersionIndex     = " + m_ImmersionIndex);
		System.out.println("m_BottomHeight_um    = " + m_BottomHeight_um);
		System.out.println("m_ExpectedNumPeaks   = " + m_ExpectedNumPeaks);
		System.out.println("m_ExpectedPeakNum    = " + m_ExpectedPeakNum);
		System.out.println("m_Power_frac         = " + m_Power_frac);
		System.out.println("m_ObjectiveWorkingDistance_um = " + m_ObjectiveWorkingDistance_um);
	}
}
