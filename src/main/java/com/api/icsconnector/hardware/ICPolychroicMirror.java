/*
 * Models one polychroic mirror: its raw hardware name plus index, level and optimize status, each
 * unset (-1 or null) until its setter runs. The constructor fills a letter-to-display-name map,
 * with the contents chosen by application variant. setName then uses that map and the trimmed
 * letter to derive the displayed name and an HTML tooltip, and the getters expose the results.
 * setName must have run with a recognized or unrecognized non-null name before getToolTipsString,
 * which dereferences the stored tooltip.
 */
package com.api.icsconnector.hardware;

import com.api.framework.applications.BaseApplication;

import java.util.HashMap;

public class ICPolychroicMirror {

	private String m_Name = null;
	private int m_Index = -1;
	private int m_PolychroOptimizeStatus = -1;
	private int m_Level = -1;
	private String m_DisplayedName = null;
	private String m_ToolTipsString = null;
	
	/**
	 * Display names used for the Y, X and Z mirrors when the constructor takes its first branch.
	 */
	private final String m_QuadName_X = "BGRFR_2";
	private final String m_QuadName_Y = "BGOFR_1";
	private final String m_QuadName_Z = "CYRFR_3";
	
	/**
	 * Keys are the single-letter hardware names; values are what setName stores as the displayed
	 * name.
	 */
	private final HashMap<String, String> m_PolychroicNameMap = new HashMap<String, String>();
	
	public ICPolychroicMirror() {
		
		// The three-variant check here is wider than setName's Mahi/CellDive check, so the two
		// must be kept in step when variants change.
		if( BaseApplication.isBlueFin() || BaseApplication.isMahi() || BaseApplication.isCellDive() )
		{
			m_PolychroicNameMap.put("Y", m_QuadName_Y );
			m_PolychroicNameMap.put("X", m_QuadName_X );
			m_PolychroicNameMap.put("Z", m_QuadName_Z );
		}
		else
		{
				m_PolychroicNameMap.put("Y", "QUAD1" );
				m_PolychroicNameMap.put("X", "QUAD2" );
				m_PolychroicNameMap.put("Z", "QUAD3" );
				m_PolychroicNameMap.put("A", "QUAD4" );
				m_PolychroicNameMap.put("M", "QUAD5" );
		}

	}
	
	public String getName() {
		return m_Name;
	}

	/**
	 * Matching trims the name, so " X " resolves like "X"; an unmatched name is kept untrimmed as
	 * the displayed name. A null name updates only the stored name and leaves any earlier
	 * displayed name and tooltip in place.
	 */
	public void setName(String name) {
		this.m_Name = name;
		
		if ( m_Name != null )
		{
			// Mahi and CellDive recognize three letters with colour-list tooltips; every other
			// variant recognizes five letters with filter excitation/emission tooltips.
			if ( BaseApplication.isMahi() || BaseApplication.isCellDive() )
			{
				if (m_Name.trim().equals("Y")) {
					m_DisplayedName = m_PolychroicNameMap.get("Y");
					m_ToolTipsString = "<HTML>Optimized for:<BR>Blue, Green1, Orange, FarRed";
				} else if (m_Name.trim().equals("X")) {
					m_DisplayedName = m_PolychroicNameMap.get("X");
					m_ToolTipsString = "<HTML>Optimized for:<BR>Blue, Green2, Red, FarRed";
				} else if (m_Name.trim().equals("Z")) {
					m_DisplayedName = m_PolychroicNameMap.get("Z");
					m_ToolTipsString = "<HTML>Optimized for:<BR>Cyan, Yellow, Red, FarRed";
				} else {
					// Unrecognized names fall back to the raw name so the mirror still shows
					// something.
					m_DisplayedName = this.m_Name;
					m_ToolTipsString = "<HTML>Unrecognized polychroic mirror.<BR>";
				}
			}
			else
			{
				if ( m_Name.trim().equals("Y") ) {
					m_DisplayedName = m_PolychroicNameMap.get("Y");
					
					m_ToolTipsString = "<HTML>Optimized for filters:" + 
							                          "<BR>Excitation: 350/50, 490/20, 543/22, 645/30" +
							                          "<BR>Emission:   455/50, 525/36, 605/64, 705/72";
				}
				else if ( m_Name.trim().equals("X") ) {
					
					m_DisplayedName = m_PolychroicNameMap.get("X");
	
					m_ToolTipsString = "<HTML>Optimized for filters:" + 
					                          "<BR>Excitation: 350/50, 490/20, 579/24, 645/30" +
					                          "<BR>Emission:   455/50, 525/36, 624/40, 705/72";
				}
				else if ( m_Name.trim().equals("Z") ) {
					m_DisplayedName = m_PolychroicNameMap.get("Z");
	
					m_ToolTipsString = "<HTML>Optimized for filters:" + 
					                          "<BR>Excitation: 430/24, 500/20, 555/25, 645/30" +
					                          "<BR>Emission:   470/24, 535/30, 605/52, 705/72";
				}
				else if ( m_Name.trim().equals("A") ) {
					m_DisplayedName = m_PolychroicNameMap.get("A");
	
					m_ToolTipsString = "<HTML>Optimized for filters:" + 
					                          "<BR>Excitation; 350/50, 490/20, 555/25, 645/30" +
					                          "<BR>Emission;   455/50, 525/36, 605/64, 705/72";
				}
				else if ( m_Name.trim().equals("M") ) {
					m_DisplayedName = m_PolychroicNameMap.get("M");
	
					m_ToolTipsString = "<HTML>Optimized for filters:" + 
					                          "<BR>Excitation; 485/20, 579/24, 645/30" +
					                          "<BR>Emission;   525/48, 624/40, 705/72";
				}
				else {
					m_DisplayedName = this.m_Name;
					m_ToolTipsString = "<HTML>Unrecognized polychroic mirror.<BR>";
				}
			}
		}
	}

	public int getIndex() {
		return m_Index;
	}

	public void setIndex(int index) {
		this.m_Index = index;
	}

	public int getPolychroOptimizeStatus() {
		return m_PolychroOptimizeStatus;
	}

	public void setPolychroOptimizeStatus(int polychroOptimizeStatus) {
		this.m_PolychroOptimizeStatus = polychroOptimizeStatus;
	}

	public int getLevel() {
		return m_Level;
	}

	public void setLevel(int level) {
		this.m_Level = level;
	}

	public String getHtmlToolTipsString() {
		return m_ToolTipsString;
	}

	/**
	 * Strips the HTML markers, e.g. "<HTML>Optimized for:<BR>Blue, Green1" becomes "Optimized
	 * for:" and "Blue, Green1" on two lines.
	 */
	public String getToolTipsString() {
		String tooltips = m_ToolTipsString.replace("<HTML>", "");
		tooltips = tooltips.replace("<BR>", "\n");
		return tooltips;
	}
	
	/**
	 * String conversion yields the mapped display name, or null before setName has set one.
	 */
	@Override
	public String toString()
	{
		return m_DisplayedName;
	}

	public String getDisplayedName() {
		return m_DisplayedName;
	}
	
	/**
	 * Returns the live map, not a copy, so caller edits change what later setName calls look up.
	 */
	public HashMap<String, String> getPolychroicNameMap() {
		return m_PolychroicNameMap;
	}

	public void showInfo() {
		System.out.println("m_Name                   = " + this.m_Name);
		System.out.println("m_Index                  = " + this.m_Index);
		System.out.println("m_Level                  = " + this.m_Level);
		System.out.println("m_DisplayedName          = " + this.m_DisplayedName);
		System.out.println("m_ToolTipsString         = " + this.m_ToolTipsString);
		System.out.println("m_PolychroOptimizeStatus = " + this.m_PolychroOptimizeStatus);
	}


	/**
	 * A value set here is overwritten by the next non-null setName call.
	 */
	public void setDisplayedName(String displayedName) {
		this.m_DisplayedName = displayedName;
	}

}
