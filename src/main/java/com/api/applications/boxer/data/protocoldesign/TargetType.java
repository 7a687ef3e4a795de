package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.framework.util.Debug;

import java.util.List;

/**
 * Plain holder of a target type name and its excitation and emission filter strings. It is not a
 * ProtocolMember, so its setters record no change codes.
 */
public class TargetType {

    public static final String UNKNOWN_TARGET = "Unspecified";
    private String Type;
    private String ExFilter;
    private String EmFilter;

    public TargetType() {}

    public TargetType(String a_TargetType, String a_ExFilters, String a_EmFilters) {
        Type = a_TargetType;
        ExFilter = a_ExFilters;
        EmFilter = a_EmFilters;
    }

    /**
     * @return the Type
     */
    public String getType() {
        return Type;
    }

    /**
     * @param Type
     *         the Type to set
     */
    public void setType(String Type) {
        this.Type = Type;
    }

    /**
     * @return the ExFilter
     */
    public String getExFilter() {
        return ExFilter;
    }

    /**
     * @param ExFilter
     *         the ExFilter to set
     */
    public void setExFilter(String ExFilter) {
        this.ExFilter = ExFilter;
    }

    /**
     * @return the EmFilter
     */
    public String getEmFilter() {
        return EmFilter;
    }

    /**
     * @param EmFilter
     *         the EmFilter to set
     */
    public void setEmFilter(String EmFilter) {
        this.EmFilter = EmFilter;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // All three fields take part, with null hashing to 0, to stay consistent with equals.
        result = prime * result + ((EmFilter == null) ? 0 : EmFilter.hashCode());
        result = prime * result + ((ExFilter == null) ? 0 : ExFilter.hashCode());
        result = prime * result + ((Type == null) ? 0 : Type.hashCode());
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
        TargetType other = (TargetType) obj;
        if (EmFilter == null) {
            if (other.EmFilter != null)
                return false;
        } else if (!EmFilter.equals(other.EmFilter))
            return false;
        if (ExFilter == null) {
            if (other.ExFilter != null)
                return false;
        } else if (!ExFilter.equals(other.ExFilter))
            return false;
        if (Type == null) {
            if (other.Type != null)
                return false;
        } else if (!Type.equals(other.Type))
            return false;
        return true;
    }
    
    /**
     * Retrieves the default target type from the configuration. If the configured list of
     * target types is empty, the function returns the string "Unknown"
     * @return target, The default target type found in the configuration or "Unknown" if the list is empty.
     */
    public static String getDefaultTargetType () {
    	// The fallback is the literal "Unknown", which differs from UNKNOWN_TARGET
    	// ("Unspecified").
    	String target = "Unknown"; // Default value of the target
    	// The configured list must be non-null, since isEmpty is called on it directly.
    	List<TargetType> targets = BoxerConfigEngine.getSharedInstance().getAppConfig().getTargetTypes();
    	
    	// Fetch the first one found in the configuration
    	if (!targets.isEmpty()) {
    		// Returns the type of the first entry as it is, so a null type there gives null rather
    		// than the fallback.
    		target = targets.get(0).getType();
    	}
    	else {
    		Debug.warn("The list of target type is empty. Returning \"Unknown\"");
    	}
    	
    	return target;
    }

}
