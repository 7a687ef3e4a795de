/*
 * Describes one point in a timed plan: its number, its planned time in seconds, an optional
 * liquid-handling operation name, and parallel per-channel arrays of names, on/off status and
 * indices. It also holds estimated time figures that callers set. Names and status are matched by
 * array position, and getSelectedWavelengthNameList and showInfo rely on that. The
 * ComparableAttribute methods let a sorter order points by number or by planned time, chosen with
 * the SORT_ATTR constants. equals and hashCode look only at the planned time, so two points at the
 * same second are equal whatever their channels.
 */
package com.api.icsconnector.data;

import com.api.framework.util.ComparableAttribute;

public class TimeSeriesPoint implements ComparableAttribute
{
	/**
	 * Attribute codes for the comparison methods: SORT_ATTR_INDEX compares time point numbers and
	 * SORT_ATTR_MS compares planned acquisition times.
	 */
	public static final int SORT_ATTR_INDEX = 0;
	public static final int SORT_ATTR_MS = 1;
	
	private int m_TimePointNumber = 0;	
	private double m_PlannedAcqTime_sec = 0.0;	

	private String m_LiquidHandlingOperationName = null;
	/**
	 * The three channel arrays share one index per channel. The constructor and setters store the
	 * given arrays by reference, so later edits by the caller show through here.
	 */
	private Boolean[] m_ChannelStatusList = null;
	private String[] m_ChannelNameList = null;
	private int[] m_ChannelIndicesList = null;
	/**
	 * New points start out selected.
	 */
	private boolean m_IsSelected = true;
	
	private double m_EstimatedTimeUsed = 0.0;	// In second(s)
	private double m_EstimateAcquisitionTime = 0.0;	// In second(s)
	private double m_EstimateLiquidHandlingTime = 0.0; // In second(s)	
	
	public TimeSeriesPoint()
	{
	}
	
	/**
	 * This constructor does not set the channel name list. Until setChannelNameList is called,
	 * getSelectedWavelengthNameList returns an empty string.
	 */
	public TimeSeriesPoint(int timePointNumber, double plannedAcqTime_sec, String liquidHandlingOperationName, Boolean channelStatusList[], int[] channelIndicesList)
	{
		m_TimePointNumber = timePointNumber;
		
		m_PlannedAcqTime_sec = plannedAcqTime_sec;
		
		m_LiquidHandlingOperationName = liquidHandlingOperationName;
		m_ChannelStatusList = channelStatusList;
		m_ChannelIndicesList =  channelIndicesList;
	}
	
    public double getPlannedAcqTime_sec()
	{
		return m_PlannedAcqTime_sec;
	}
	
    public void setPlannedAcqTime_sec(double plannedAcqTime_sec)
	{
		m_PlannedAcqTime_sec = plannedAcqTime_sec;
	}
    
	public int getTimePointNumber()
	{
		return m_TimePointNumber;
	}
	
	public void setTimePointNumber(int timePointNumber)
	{
		m_TimePointNumber = timePointNumber;
	}
	
	public String getLiquidHandlingOperationName()
	{
		return m_LiquidHandlingOperationName;
	}
	
	public void setLiquidHandlingOperationName(String liquidHandlingOperationName)
	{
		m_LiquidHandlingOperationName = liquidHandlingOperationName;
	}
	
	public Boolean[] getChannelStatusList()
	{
		return m_ChannelStatusList;
	}
	
	public void setChannelStatusList(Boolean[] channelStatusList)
	{
		m_ChannelStatusList = channelStatusList;
	}
	
	public String[] getChannelNameList()
	{
		return m_ChannelNameList;
	}
	
	public void setChannelNameList(String[] channelNameList)
	{
		m_ChannelNameList = channelNameList;
	}
	
	public boolean isSelected()
	{
		return m_IsSelected;
	}
	
	public void setSelected(boolean isSelected)
	{
		m_IsSelected = isSelected;
	}
	
	public int[] getChannelIndicesList()
	{
		return m_ChannelIndicesList;
	}

	public void setChannelIndicesList(int[] channelIndicesList)
	{
		m_ChannelIndicesList = channelIndicesList;
	}

	/**
	 * Joins the names whose status entry is true, putting ", " after each one, so the trailing
	 * separator stays. For example, names {"A","B","C"} with status {true,false,true} give "A, C,
	 * ". The result is empty when either array is null or empty, and names past the end of the
	 * status array are skipped.
	 */
	public String getSelectedWavelengthNameList()
	{
		StringBuffer sb = new StringBuffer();
		
		if(m_ChannelStatusList != null && m_ChannelStatusList.length > 0)
		if(m_ChannelNameList != null && m_ChannelNameList.length > 0)
		for(int i=0;i<m_ChannelNameList.length;i++)
		{
			if(i < m_ChannelStatusList.length)
			{
				if(m_ChannelStatusList[i])
					sb.append(m_ChannelNameList[i] + ", ");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Compares channel names in order. Null and empty count as the same, so a null list matches a
	 * zero-length one. Otherwise the lengths must agree and each position must match by equals;
	 * for example, {"A","B"} against {"B","A"} gives false.
	 */
	public boolean isSameChannelNameList(String[] channelNameList)
	{
		boolean sameDefinedWavelengthList = false;

		if( (m_ChannelNameList == null || m_ChannelNameList.length == 0) && 
			(channelNameList == null || channelNameList.length == 0) )
		{
			sameDefinedWavelengthList = true;
		}
		else if( m_ChannelNameList == null || channelNameList == null)
		{
			return sameDefinedWavelengthList;
		}
		else if(m_ChannelNameList.length != channelNameList.length)
		{
			return sameDefinedWavelengthList;
		}
		else 
		{
			boolean allHasSameName = true;
			for(int i=0;i<m_ChannelNameList.length;i++)
			{
				// The assignment inside the condition keeps the result for this position, and the
				// loop stops at the first mismatch, leaving allHasSameName false.
				if( !(allHasSameName = m_ChannelNameList[i].equals(channelNameList[i])) )
					break;
			}

			if( allHasSameName )
			{
				sameDefinedWavelengthList = true;
			}
			else
			{
				return sameDefinedWavelengthList;
			}
		}
		
		return sameDefinedWavelengthList;

	}
	
	public double getEstimatedTimeUsed()
	{
		return m_EstimatedTimeUsed;
	}
	
	public void setEstimatedTimeUsed(double estTimePointTime_sec)
	{
		m_EstimatedTimeUsed = estTimePointTime_sec;
	}
	
	public double getEstimateAcquisitionTime()
	{
		return m_EstimateAcquisitionTime;
	}
	
	public void setEstimatedAcquisitionTime(double estAcqTime_sec)
	{
		m_EstimateAcquisitionTime = estAcqTime_sec;
	}
	
	public double getEstimateLiquidHandlingTime()
	{
		return m_EstimateLiquidHandlingTime;
	}
	
	public void setEstimatedLiquidHandlingTime(double estLiquidHandlingTime_sec)
	{
		m_EstimateLiquidHandlingTime = estLiquidHandlingTime_sec;
	}
	
	/**
	 * Returns true once any channel status is true. A null or empty status array means the point
	 * has no image acquisition.
	 */
	public boolean containsImageAcquisitionOperation()
	{
		// should have selected wavelength.
		
		boolean hasSelectedWavelength = false;
		if(m_ChannelStatusList != null && m_ChannelStatusList.length > 0)
		for(int i=0;i<m_ChannelStatusList.length;i++)
		{
			if(m_ChannelStatusList[i])
			{
				hasSelectedWavelength = true; break;
			}
		}
		return hasSelectedWavelength;
	}

	public boolean containsLiquidHandlingOperation()
	{
		boolean hasLiquidHandlingOperation = false;
		// The name is trimmed before the empty check, so a whitespace-only name counts as no
		// operation.
		if(m_LiquidHandlingOperationName != null && !m_LiquidHandlingOperationName.trim().equals(""))
			hasLiquidHandlingOperation = true;
		return hasLiquidHandlingOperation;
		
	}
	
	/**
	 * Prints the fields and both derived flags to standard output. The channel name and status
	 * lines appear only when their arrays are non-empty, and the time point number and channel
	 * indices are not printed.
	 */
	public void showInfo()
	{
		System.out.println("m_PlannedAcqTime_sec          = " + m_PlannedAcqTime_sec);
		System.out.println("m_IsSelected                  = " + m_IsSelected);
		System.out.println("m_EstimatedTimeUsed           = " + m_EstimatedTimeUsed);
		System.out.println("m_EstimateAcquisitionTime     = " + m_EstimateAcquisitionTime);
		System.out.println("m_EstimateLiquidHandlingTime  = " + m_EstimateLiquidHandlingTime);
		System.out.println("m_LiquidHandlingOperationName = " + m_LiquidHandlingOperationName);
		System.out.println("containsImageAcquisitionOperation = " + containsImageAcquisitionOperation());
		System.out.println("containsLiquidHandlingOperation   = " + containsLiquidHandlingOperation());

		if(m_ChannelNameList != null && m_ChannelNameList.length > 0)
		{
			System.out.print("Channels : ");
			for(int i=0;i<m_ChannelNameList.length;i++)
			{
				System.out.print( m_ChannelNameList[i] + "; ");
			}
			System.out.println();
		}
		if(m_ChannelStatusList != null && m_ChannelStatusList.length > 0)
		{
			System.out.print("Channels Status : ");
			for(int i=0;i<m_ChannelStatusList.length;i++)
			{
				System.out.print(m_ChannelStatusList[i] + "; ");
			}
			System.out.println();
		}

	}
	/**
	 * In all four comparisons, any attribute code other than the two constants gives false. An
	 * argument that is not a TimeSeriesPoint fails the cast with a ClassCastException.
	 */
	@Override
	public boolean lessThan(int attribute, Object attribute1, Object attribute2)
	{
		boolean isLessThan = false;
		
		TimeSeriesPoint obj1 = (TimeSeriesPoint)attribute1;
		TimeSeriesPoint obj2 = (TimeSeriesPoint)attribute2;
		switch(attribute)
		{
		case SORT_ATTR_INDEX:
			if(obj1.m_TimePointNumber < obj2.m_TimePointNumber) isLessThan = true;
			break;
		case SORT_ATTR_MS:
			// Planned times are compared as doubles, so a NaN time is neither less nor more than
			// any other time.
			if(obj1.m_PlannedAcqTime_sec < obj2.m_PlannedAcqTime_sec) isLessThan = true;
			break;
		}
		return isLessThan;
	}

	@Override
	public boolean moreThan(int attribute, Object attribute1, Object attribute2)
	{
		boolean isMoreThan = false;
		TimeSeriesPoint obj1 = (TimeSeriesPoint)attribute1;
		TimeSeriesPoint obj2 = (TimeSeriesPoint)attribute2;
		switch(attribute)
		{
		case SORT_ATTR_INDEX:
			if(obj1.m_TimePointNumber > obj2.m_TimePointNumber) isMoreThan = true;
			break;
		case SORT_ATTR_MS:
			if(obj1.m_PlannedAcqTime_sec > obj2.m_PlannedAcqTime_sec) isMoreThan = true;
			break;
		}
		return isMoreThan;
	}
	
	@Override
	public boolean lessThanOrEqual(int attribute, Object attribute1, Object attribute2)
	{
		boolean isLessThanOrEqual = false;
		TimeSeriesPoint obj1 = (TimeSeriesPoint)attribute1;
		TimeSeriesPoint obj2 = (TimeSeriesPoint)attribute2;
		switch(attribute)
		{
		case SORT_ATTR_INDEX:
			if(obj1.m_TimePointNumber <= obj2.m_TimePointNumber) isLessThanOrEqual = true;
			break;
		case SORT_ATTR_MS:
			if(obj1.m_PlannedAcqTime_sec <= obj2.m_PlannedAcqTime_sec) isLessThanOrEqual = true;
			break;
		}
		return isLessThanOrEqual;
	}
	
	/**
	 * Together with lessThanOrEqual, equal values pass both checks; for example, two points both
	 * numbered 3 do, while lessThan and moreThan both return false for them.
	 */
	@Override
	public boolean greaterThanOrEqual(int attribute, Object attribute1, Object attribute2)
	{
		boolean isGreaterThanOrEqual = false;
		TimeSeriesPoint obj1 = (TimeSeriesPoint)attribute1;
		TimeSeriesPoint obj2 = (TimeSeriesPoint)attribute2;
		switch(attribute)
		{
		case SORT_ATTR_INDEX:
			if(obj1.m_TimePointNumber >= obj2.m_TimePointNumber) isGreaterThanOrEqual = true;
			break;
		case SORT_ATTR_MS:
			if(obj1.m_PlannedAcqTime_sec >= obj2.m_PlannedAcqTime_sec) isGreaterThanOrEqual = true;
			break;
		}
		return isGreaterThanOrEqual;
	}
	/**
	 * The hash folds the 64-bit pattern of the planned time into 32 bits, the same value equals
	 * compares, so equal points hash alike.
	 */
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(m_PlannedAcqTime_sec);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TimeSeriesPoint other = (TimeSeriesPoint) obj;
		// Comparing raw bits makes NaN equal to NaN and 0.0 differ from -0.0, unlike the ==
		// operator.
		if (Double.doubleToLongBits(m_PlannedAcqTime_sec) != Double.doubleToLongBits(other.m_PlannedAcqTime_sec))
			return false;
		return true;
	}
}
