/*
 * Describes the objective lens chosen for a protocol. It holds the lens id, optical values filled
 * in from the lens configuration (name, magnification, numerical aperture, immersion index, focal
 * length) and a separate sac collar setting. setId is how the optical values change: it checks the
 * id against the scanner's lens list and, when the result differs, records a change, loads the
 * matching configuration and resets the collar to 0. If no configuration matches, it falls back to
 * a fixed default id. The collar setter notifies listeners on every call, and equality and hashing
 * use only the id and collar setting.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.DeltaVisionObjectiveLensConfigEngine;
import com.api.applications.boxer.config.DeltaVisionObjectiveLensConfigInfo;
import com.api.applications.boxer.events.EventNotifier;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.LensIdMap;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

public class ObjectiveLensInfo extends ProtocolMember implements IProtocolParameter {

	private String objective_name;
	private double magnification;
	private double numerical_aperture;
	private double immersion_index;
	private double focal_length_mm;
	private double sac_collar_setting;
	private int id;
	
	public ObjectiveLensInfo(AcquisitionProtocol protocolBelongsTo){
		super(protocolBelongsTo);
	}
	
	public ObjectiveLensInfo(ObjectiveLensInfo oldObj, AcquisitionProtocol newProtocolBelongsTo) {
		super(oldObj, newProtocolBelongsTo);
		id = oldObj.id;
		objective_name = (oldObj.objective_name!=null) ? new String(oldObj.objective_name) : null;
		magnification = oldObj.magnification;
		numerical_aperture = oldObj.numerical_aperture;
		immersion_index = oldObj.immersion_index;
		focal_length_mm = oldObj.focal_length_mm;
		sac_collar_setting = oldObj.sac_collar_setting;
	}

	public String getObjective_name() {
		return objective_name;
	}

	public double getMagnification() {
		return magnification;
	}

	public double getNumerical_aperture() {
		return numerical_aperture;
	}

	public double getObjImmersion_index() {
		return immersion_index;
	}

	public double getFocal_length_mm() {
		return focal_length_mm;
	}

	
	public int getId() {
		return id;
	}
	
	public ICLen getICLen() {
		return ICScanner.getSharedInstance().getICLenList().getLensById(id);
	}

	public void setId(int id){
		setId(id,false);
	}
	/**
	 * The stored id is whatever verifyWhetherLensExists returns, which may differ from the
	 * requested one; the one-argument overload passes false for ignoreBoxerConfig.
	 */
	public void setId(int id, boolean ignoreBoxerConfig) {
	    int verifiedId = ICScanner.getSharedInstance().getICLenList().verifyWhetherLensExists(id);
		if(this.id!=verifiedId) {
			this.id = verifiedId;
			addChangeCode("id","Objective Lens");
			//get the objective lens configuration
			DeltaVisionObjectiveLensConfigEngine dvObjLensConfigEngine = BoxerConfigEngine.getSharedInstance().getDeltaVisionObjectiveLensConfigEngine();
			DeltaVisionObjectiveLensConfigInfo opticsInfo = dvObjLensConfigEngine
					.getDeltaVisionObjectiveLensConfigInfoById(verifiedId,ignoreBoxerConfig);
			// When the fallback is used, the stored id stays verifiedId while the optical values
			// come from the default entry; the warning prints the requested id.
			if(opticsInfo==null) {
			    int defaultId = 12111;
                Debug.warn(
			        String.format("Unrecognized lens ID: %d. Setting ID to %d and continuing...", id, defaultId)
                );
			    opticsInfo = dvObjLensConfigEngine.getDeltaVisionObjectiveLensConfigInfoById(
			        defaultId,
                    ignoreBoxerConfig
                );
            }
			// If neither lookup finds a configuration, the optical fields keep their previous
			// values, but the id change and the collar reset still apply.
			if(opticsInfo!=null) {
				focal_length_mm = opticsInfo.getFocalLength_mm();
				immersion_index = opticsInfo.getObjImmersionIndex();
				numerical_aperture = opticsInfo.getNumericalAperture();
				magnification = opticsInfo.getMagnification();
				objective_name = opticsInfo.getDescription();
			}
			sac_collar_setting = 0; // the lens has changed, reset the sac collar
		}
	}

	public double getSac_collar() {
		return sac_collar_setting;
	}

	public void setSac_collar(float sac_collar) {
		// Differences of 0.001 or less count as equal; for example, 1.0004 after 1.0 is neither
		// stored nor recorded.
		if(Math.abs(this.sac_collar_setting - sac_collar) > 0.001) {
			this.sac_collar_setting = sac_collar;
			addChangeCode("sac_collar_setting","Objective Lens");
		}
		
		// Listeners are notified even when the value did not change.
		EventNotifier.notifyPclSacCollarListeners(m_Protocol,this);
	}
	
	public boolean allowsConfocalEdgeMode() {

		// The lens map is consulted only when BaseApplication reports BlueFin or Blink and the id
		// is not -1. Any other case, or a missing map entry, yields false.
		if((BaseApplication.isBlueFin()||BaseApplication.isBlink())
			&& id != -1) {
			LensIdMap lensmap = ScanManager.getSharedInstance().getLensIdMapList().get(id);
			if(lensmap != null) {
				return lensmap.allowsEdgeConfocal();
			}
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		// The int id is widened to double before its bits are folded, so equal ids hash the same;
		// this matches equals, which compares only id and sac_collar_setting.
		temp = Double.doubleToLongBits(id);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(sac_collar_setting);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ObjectiveLensInfo other = (ObjectiveLensInfo) obj;
		if (id != other.id)
			return false;
		if (sac_collar_setting != other.sac_collar_setting)
			return false;
		return true;
	}
}
