package com.api.icsconnector.data;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.framework.util.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base for definition of wavelength: excitation filter/polychroic, laser intensity and emission
 * filter. A concrete container class should extend this one. A definition can be written as a
 * preference string entry.
 */
public abstract class DefinedWavelengthBase {

    private String m_Name = null;
    private String m_ExFilterName = null;
    private String m_EmFilterName = null;
	private ArrayList<String> m_Polychroics = new ArrayList<String>();
    private int m_LaserPower_pct = -1;   // Default the laser power (-1) to uninitialized.
	private int m_SlitRows = 3;				// Default for 3 slit rows
	private boolean m_IsConfocal = false;	// Default for line confocal is false


    public DefinedWavelengthBase() {
    }

    public DefinedWavelengthBase( DefinedWavelengthBase inData ) {
        this.m_Name          = inData.m_Name;
        this.m_ExFilterName  = inData.m_ExFilterName;
        this.m_EmFilterName  = inData.m_EmFilterName;
		// Copies the list itself, so later changes to either object's polychroics leave the other
		// alone; the name strings are shared.
		this.m_Polychroics	 = (ArrayList<String>)inData.m_Polychroics.clone();
        this.m_LaserPower_pct = inData.m_LaserPower_pct;
		this.m_SlitRows		= inData.m_SlitRows;
		this.m_IsConfocal	= inData.m_IsConfocal;
    }

    /**
     * Polychroics stay empty, laser power stays -1, slit rows 3 and confocal off.
     */
    public DefinedWavelengthBase( String name, String exFilterName, String emFilterName) {
        this.m_Name          = name;
        this.m_ExFilterName  = exFilterName;
        this.m_EmFilterName  = emFilterName;
    }

    public String getName() {
        return m_Name;
    }

    public void setName( String name ) {
        this.m_Name = name;
    }

    public String getExFilterName() {
        return m_ExFilterName;
    }

    public void setExFilterName( String filterName ) {
        this.m_ExFilterName = filterName;
    }

    public String getEmFilterName() {
        return m_EmFilterName;
    }

    public void setEmFilterName( String filterName ) {
        this.m_EmFilterName = filterName;
    }

    public int getLaserPower_pct() {
        return m_LaserPower_pct;
    }

    public void setLaserPower_pct( int power_pct ) {
        this.m_LaserPower_pct = power_pct;
    }

    public String toString() {
        return m_Name;
    }

    /**
     * Format is name=ex|em|polychroics|power, e.g. "Blue=EX1|EM1|[P1, P2]|50". The list is written
     * in its own bracketed form, null names as "null" and an unset power as -1. Slit rows and
     * confocal are not written.
     */
    public String toPreferenceString() {
        StringBuffer sb = new StringBuffer();
        sb.append( m_Name +  "=" + m_ExFilterName + "|" + m_EmFilterName );
        // Write the polychroic list, or a blank entry if there is none.
        if ( (m_Polychroics.size() > 0) && (!m_Polychroics.get(0).trim().equals("")) ) {	// If the first polychroic is non-blank, we're cool
            sb.append("|" + m_Polychroics);
        }
        else {
            sb.append("|" + " ");
        }
        sb.append("|" + m_LaserPower_pct);

        return(sb.toString());
    }
    
	/**
	 * This method will determine if the currently applied (or wanted) polychroic mirror
	 * is supported by this channel setup.
	 * 
	 * @return  Whether the currently applied (or wanted) polychroic mirror is supported
	 * by this channel setup.
	 */
	public boolean supportsCurrentPolychroic() {
		
		// An empty list accepts any polychroic, even when there is no current protocol.
		if ( (m_Polychroics == null) || (m_Polychroics.size() == 0) ) {
			return(true);	// Any polychroic is accepted if no polychroic stated.
		} 
		
		// With a non-empty list and no protocol, the result is false.
		AcquisitionProtocol	acqProtocol = ProtocolConfig.getCurrentProtocol();
		if ( acqProtocol != null ) {
		    
			String		polychroicName = "";
			if ( acqProtocol.getPolychroic() != null ) {
			    polychroicName = acqProtocol.getPolychroic().getName();
			}

			// A protocol without a polychroic gives an empty name here, which is accepted.
			if ( polychroicName.isEmpty() ) {
				return(true); // Always allow if undefined.
			}
			
			if ( m_Polychroics.contains( polychroicName) ) {
				return(true);
			}
		}
		else {
			Debug.warn("No polychroic found. Acq protocol is currently undefined.");
		}

		return(false);
	}
	
	/**
	 * This method will determine the selected polychroic mirror that is applied to 
	 * this channel definition. If the current selected polychroic mirror does not
	 * apply to this definition, then the first in the list is used.
	 * 
	 * @return  Selected polychroic mirror to use. May be null
	 */
	public String getSelectedPolychroic() {
		
		AcquisitionProtocol	acqProtocol = ProtocolConfig.getCurrentProtocol();
		String selectedPolychroic = null;
		
		// An empty list gives null whatever the protocol holds.
		if ( m_Polychroics.size() == 0 ) {
			return(selectedPolychroic);	// Return undefined polychroic.
		} 
	
		if ( acqProtocol != null ) {
		    
			String		polychroicName = "";
			if ( acqProtocol.getPolychroic() != null ) {
			    polychroicName = acqProtocol.getPolychroic().getName();
			}

			// A protocol without a polychroic gives "", which matches only a list holding a blank
			// entry; anything unmatched falls back to the first entry.
			if ( m_Polychroics.contains(polychroicName) ) {
				selectedPolychroic = polychroicName;
			}
			else {
				// Current polychroic not in the list; use the first.
				selectedPolychroic = m_Polychroics.get(0);
				// Logged on every fallback, including when the list has one entry.
				Debug.warn("Multiple polychroics apply. Using " + selectedPolychroic);
			}
		}
		else {
			// A non-empty list with no protocol still returns null.
			Debug.warn("No polychroic applied to channel. Acq protocol is currently undefined.");
		}

		return(selectedPolychroic);
	}
	
	/**
	 * Returns the live list, so changes through it alter this object's equals, hashCode and
	 * preference string.
	 */
	public List<String> getPolychroics() {
		return(m_Polychroics);
	}
	
    /**
     * This method will set the list of polychroic mirror names that apply to this channel.
     * If the passed string is null, the list of polychroics is cleared.
     */
    public void setPolychroics( String theList ) {
        
        // Split the comma-separated list.
        m_Polychroics.clear();
        if ( theList != null ) {
            // Splits on a comma plus any following whitespace: "A, B,C" gives [A, B, C]. Leading
            // spaces of the first entry stay, trailing empty entries are dropped, and "" gives one
            // blank entry.
            m_Polychroics.addAll( Arrays.asList(theList.split(",\\s*") ) );
        }
    }
    
	public void setSlitRows( int rows ) {
		m_SlitRows = rows;
	}
	
	public void setConfocal( boolean isConfocal ) {
		m_IsConfocal = isConfocal;
	}
	
	public int getSlitRows() {
		return(m_SlitRows);
	}
	
	public boolean isConfocal() {
		return(m_IsConfocal);
	}
	
    public void showInfo() {
        System.out.println( "m_Name               = " + m_Name );
        System.out.println( "m_ExFilterName       = " + m_ExFilterName );
        System.out.println( "m_EmFilterName       = " + m_EmFilterName );
        System.out.println( "m_SelectedPolychroic = " + m_Polychroics );                
        System.out.println( "m_LaserPower_pct     = " + m_LaserPower_pct );
		System.out.println( "m_SlitRows           = " + m_SlitRows );
		System.out.println( "m_IsConfocal         = " + m_IsConfocal );		
    }

	/**
	 * Uses every field that equals compares, so equal objects hash alike. Polychroic order counts.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_EmFilterName == null) ? 0 : m_EmFilterName.hashCode());
		result = prime * result + ((m_ExFilterName == null) ? 0 : m_ExFilterName.hashCode());
		result = prime * result + (m_IsConfocal ? 1231 : 1237);
		result = prime * result + m_LaserPower_pct;
		result = prime * result + ((m_Name == null) ? 0 : m_Name.hashCode());
		result = prime * result + ((m_Polychroics == null) ? 0 : m_Polychroics.hashCode());
		result = prime * result + m_SlitRows;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so instances of different subclasses are never equal even
		// with identical fields.
		if (getClass() != obj.getClass())
			return false;
		DefinedWavelengthBase other = (DefinedWavelengthBase) obj;
		if (m_EmFilterName == null) {
			if (other.m_EmFilterName != null)
				return false;
		} else if (!m_EmFilterName.equals(other.m_EmFilterName))
			return false;
		if (m_ExFilterName == null) {
			if (other.m_ExFilterName != null)
				return false;
		} else if (!m_ExFilterName.equals(other.m_ExFilterName))
			return false;
		if (m_IsConfocal != other.m_IsConfocal)
			return false;
		if (m_LaserPower_pct != other.m_LaserPower_pct)
			return false;
		if (m_Name == null) {
			if (other.m_Name != null)
				return false;
		} else if (!m_Name.equals(other.m_Name))
			return false;
		if (m_Polychroics == null) {
			if (other.m_Polychroics != null)
				return false;
		} else if (!m_Polychroics.equals(other.m_Polychroics))
			return false;
		if (m_SlitRows != other.m_SlitRows)
			return false;
		return true;
	}

	/**
	 * equals compares classes, so a copy only equals its source if it has the same class.
	 */
	public abstract DefinedWavelengthBase copy();
	
}
