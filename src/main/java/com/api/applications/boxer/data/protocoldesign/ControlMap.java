/*
 * Holds an acquisition protocol's control-well assignments as a map from a plate position key to a
 * ControlWellType. Replacing the whole map records a change code and notifies plate map listeners.
 * propagate builds a fresh map for another protocol from cloned entries, and leaves it empty for
 * point-list protocols. Equality and hashing use only the map contents.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclPlateMapEvent;
import com.api.icsconnector.data.ControlWellFunction;
import com.api.icsconnector.data.ControlWellType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * ControlMap contains a HashMap of controls where the key specifies the position in the plate.
 *
 */
public class ControlMap extends ProtocolMember implements IProtocolParameter {

    private HashMap<String, ControlWellType> controlMap = new HashMap<String, ControlWellType>();

    public ControlMap(AcquisitionProtocol protocol) {
        super(protocol);
    }

    public ControlMap(ControlMap cm, AcquisitionProtocol protocol) {
        super(cm, protocol);
        // HashMap's copy constructor copies the mappings only, so the copy gets its own map but
        // shares the ControlWellType values with cm.
        this.controlMap = cm.controlMap != null ? new HashMap<String, ControlWellType>(cm.controlMap) : null;
    }

    /**
     * Returns the live map, not a copy; propagate fills its new instance through it, and such
     * direct writes skip the change code and notification that setControlMap does.
     */
    public HashMap<String, ControlWellType> getControlWells() {
        return this.controlMap;
    }

    public Set<ControlWellType> getControlWellTypes() {
        Set<ControlWellType> controlSet = new HashSet<ControlWellType>(this.controlMap.values());
        return controlSet;
    }

    /**
     * Sets the controlMap. Notifies the plate map listeners.
     *
     * @param controlMap the controlMap to set
     */
    public void setControlMap(HashMap<String, ControlWellType> controlMap) {

        // A change counts when the map goes from null to non-null, or when Map.equals finds
        // different contents; null to null, or an equal map, does nothing.
        if ((this.controlMap == null && controlMap != null) || (this.controlMap != null && !this.controlMap.equals(controlMap))) {
            this.controlMap = controlMap;

            super.addChangeCode("controlMap");

            EventNotifier.notifyPclPlateMapListeners(m_Protocol, PclPlateMapEvent.Reason.NEW_CONTROL_MAP);
        }
    }


    public ControlMap propagate(AcquisitionProtocol acqProtocol) {
        ControlMap newProtoControlMap = new ControlMap(acqProtocol);
        if (acqProtocol.isPointList()) {
            // point list does not use controls, so only create an empty set
            return newProtoControlMap;
        }
        Iterator<String> it = controlMap.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            // Each value is cloned so edits in the new protocol do not reach this one; the string
            // keys are shared.
            ControlWellType ctrlWellToClone = (ControlWellType) controlMap.get(key).clone();
            // Example: a well whose function is NEVER here becomes NEVER_RS in the propagated map,
            // and every other function copies unchanged.
            if (ctrlWellToClone.m_Function == ControlWellFunction.NEVER) {
                // cloned value of NEVER is NEVER_RS value
                ctrlWellToClone.m_Function = ControlWellFunction.NEVER_RS;
            }
            newProtoControlMap.getControlWells().put(key, ctrlWellToClone);
        }
        return newProtoControlMap;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((controlMap == null) ? 0 : controlMap.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ControlMap other = (ControlMap) obj;
        if (controlMap == null) {
            if (other.controlMap != null) {
                return false;
            }
        } else if (!controlMap.equals(other.controlMap)) {
            return false;
        }
        return true;
    }
}
