package com.api.icsconnector.hardware;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.icsconnector.data.DefinedWavelengthBase;
import com.api.icsconnector.data.FilterNamingMap;

import java.util.Map;
import java.util.Vector;

/**
 * One wheel's filters in list order. Positions in the list are the indices used by getFilterAt and
 * getFilterIndexByName. The type string is stored as given, usually one of the two constants
 * above.
 */
public class ICFilterWheel 
{
    public static final String FILTER_WHEEL_TYPE_EMISSION   = "Em";
    public static final String FILTER_WHEEL_TYPE_EXCITATION = "Ex";
    
    //===================
    // Instance data
    //===================
    private final String m_FilterType;
    private final Vector<ICFilter> m_FilterList;

    //========================================
    // Constructor
    //========================================
    public ICFilterWheel(String filter)
    {
        m_FilterType = filter;
        m_FilterList = new Vector<>();
    }

    //================
    // Access methods
    //================
    public String getFilterType()
    {
        return m_FilterType;
    }

    public void addFilter(ICFilter filter)
    {
        m_FilterList.add(filter);
    }

    public void removeFilter(ICFilter filter)
    {
        m_FilterList.remove(filter);
    }

    public void cleanFilterList()
    {
        m_FilterList.removeAllElements();
    }

    public int getNumberOfFilters()
    {
        return m_FilterList.size();
    }

    /**
     * Returns null when i is at or past the end. A negative i still throws from Vector.elementAt.
     */
    public ICFilter getFilterAt(int i)
    {
        ICFilter filter = null;
        if (i < m_FilterList.size())
        {
            filter = m_FilterList.elementAt(i);
        }

        return filter;
    }

    /**
     * filterName must not be null. Matching is exact and case-sensitive, and the first match wins
     * among duplicate names. A filter with a null name never matches. Returns null when nothing
     * matches.
     */
    public ICFilter getFilterByName(String filterName)
    {
        ICFilter filter = null;

        for (int i = 0; i < m_FilterList.size(); i++)
        {
            ICFilter tmpFilter = m_FilterList.elementAt(i);
            String name = tmpFilter.getFilterName();

            if (filterName.equals(name))
            {
                filter = tmpFilter;
                break;
            }
        }

        return filter;
    }

    /** Get a filter index by finding the filter <code>filterName</code> present within the
     * filter wheel list.  The index will be returned if the filter is found and -1 otherwise.
     * 
     * @param filterName The (string) name of the filter
     * @return The index (0-based) of the filter, -1 if the filter doesn't exist
     */
    public int getFilterIndexByName(String filterName)
    {
        int  index = -1;

        // Uses the same matching rules as getFilterByName, so with duplicate names the lowest
        // index is returned.
        for (int i = 0; i < m_FilterList.size(); i++)
        {
            ICFilter tmpFilter = m_FilterList.elementAt(i);
            String name = tmpFilter.getFilterName();

            if (filterName.equals(name))
            {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Returns the wheel's own vector, not a copy, so changes made through it change the wheel.
     */
    public Vector<ICFilter> getFilterList()
    {
        return m_FilterList;
    }

    public void assignAlternateFilterNames(Map<String, FilterNamingMap> altFilterNameMap)
    {
        for (int i = 0; i < m_FilterList.size(); i++)
        {
            ICFilter tmpFilter = m_FilterList.elementAt(i);
            String name = tmpFilter.getFilterName();

            if (name != null)
            {
                // Names are trimmed and lower-cased before the lookup, so the map keys must
                // already be in that form. A filter with no entry keeps whatever alternate names
                // it already had.
                name = name.trim().toLowerCase();
                FilterNamingMap map = altFilterNameMap.get(name);
                if (map != null)
                {
                    // The filter was found in the alt filter name list, so associate
                    // all these alternate names with this filter.
                    tmpFilter.setAlternateNameList(map.getAlternateNameList());
                }
            }
        }
    }

    /** Retrieves the filter wavelength in nanometers from the filter matching <code>filterName</code>.
     * 
     * @param filterName    The wavelength information is retrieved from the filter with this name
     * @param excitationFilterList <code>true</code> to search for the wavelength information in the
     * excitation filter list or <code>false</code> to search in the emission filter list.
     * @return The desired filter wavelength in nanometers or <code>-1</code> if the request could not be satisfied
     */
    static public int getFilterWavelength_nm(String filterName, boolean excitationFilterList)
    {
        int     filter_nm          = -1;

        if (filterName != null)
        {
            ICFilter filter = null;

            // The filter set comes from the shared scanner instance, which must be set up before
            // this is called.
            ICFilterSet filterSet = ICScanner.getSharedInstance().getFilterSet();

            if (excitationFilterList)
            {
                filter = filterSet.getExFilterWheel().getFilterByName(filterName);

                // There may have been a defined wavelength selected as the excitation wavelength.
                // Verify that situation here.
                if (null == filter)
                {
                    // Only the excitation side falls back to a defined wavelength; the emission
                    // lookup below has no such fallback.
                    DefinedWavelengthBase dwBase = BoxerConfigEngine.getSharedInstance().getDefinedWavelengthConfigInfo().getDefinedWavelengthByName(filterName);
                    if (null != dwBase)
                    {
                        filter = filterSet.getExFilterWheel().getFilterByName(dwBase.getExFilterName());
                    }
                }
            }
            else
            {
                filter = filterSet.getEmFilterWheel().getFilterByName(filterName);
            }

            if (null != filter)
            {
                // The cast truncates, so a wavelength of 488.9 nm is reported as 488.
                filter_nm = (int) filter.getWaveLength_nm();
            }
        }

        return filter_nm;
    }

    //=============
    // Utils methods
    //=============
    public void showInfo()
    {
        System.out.println("\n---------------- " + m_FilterType + " Filter Wheel Info ----------------------");
        for (int i = 0; i < m_FilterList.size(); i++)
        {
            ICFilter filter = m_FilterList.elementAt(i);
            filter.showInfo();
        }
    }
}
