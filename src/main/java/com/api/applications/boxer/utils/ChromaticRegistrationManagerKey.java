/*
 * Identifies one registration entry by lens id and polychroic name; it is both the manager's map
 * key and the source of the .xcc file name. The constructor keeps the polychroic name only when
 * the application reports a polychroic changer and the name is not null, and stores an empty
 * string otherwise. Without a changer, all polychroics therefore share one entry per lens.
 */
package com.api.applications.boxer.utils;

import com.api.framework.applications.BaseApplication;

public class ChromaticRegistrationManagerKey { 

	private static final String REGISTRATION_FILE_PREFIX = "ChromaticCorrection";
	public static final String REGISTRATION_FILE_SUFFIX = ".xcc";
    private String m_PolyName = "";
    private Integer m_LensId = null;
    
    public Integer getLensId() {
		return m_LensId;
	}

	/**
	 * hashCode depends on both fields, so changing a key that is already in a HashMap makes its
	 * entry unreachable.
	 */
	public void setLensId(Integer lensId) {
		m_LensId = lensId;
	}

	public String getPolyName() {
		return m_PolyName;
	}

	/**
	 * Unlike the constructor, this setter stores a null name when a changer is present.
	 */
	public void setPolyName(String polyName) {
		if(BaseApplication.getInstance().hasPolychroicChanger()) {
			m_PolyName = polyName;
		}
		else {
			m_PolyName = "";
		}
	}

	public ChromaticRegistrationManagerKey(Integer lensId, String polyName) {
    	m_LensId = lensId;
    	if(BaseApplication.getInstance().hasPolychroicChanger() && polyName != null) {
    		m_PolyName = polyName;
    	}
    	else {
    		m_PolyName = "";
    	}
    }
    public String XccFileName()
    {
    	String polyChar = "";
    	String polyName = "";
    	if(m_PolyName != null && !m_PolyName.isEmpty()) {
    		polyChar = "_";
    		polyName = m_PolyName;
    	}
    	// For example, lens 3 with polychroic "P1" gives ChromaticCorrection_3_P1.xcc, and an
    	// empty name gives ChromaticCorrection_3.xcc. A null lens id is formatted as "null".
    	String retVal = String.format("%s_%d%s%s%s", REGISTRATION_FILE_PREFIX, m_LensId, polyChar, polyName, REGISTRATION_FILE_SUFFIX);
        return retVal;
    }
    
	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_LensId == null) ? 0 : m_LensId.hashCode());
		result = prime * result
				+ ((m_PolyName == null) ? 0 : m_PolyName.hashCode());
		return result;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ChromaticRegistrationManagerKey other = (ChromaticRegistrationManagerKey) obj;
		if (m_LensId == null) {
			if (other.m_LensId != null)
				return false;
		} else if (!m_LensId.equals(other.m_LensId))
			return false;
		if (m_PolyName == null) {
			if (other.m_PolyName != null)
				return false;
		} else if (!m_PolyName.equals(other.m_PolyName))
			return false;
		return true;
	}
}
