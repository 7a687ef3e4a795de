/*
 * Holds the scan data for one well: its id and label, how many channels, time points, z sections
 * and fields it has, a five-dimensional thumbnail, the indices of the scanned fields and a control
 * well type. It also holds which field, time point and z section are currently selected. Equality
 * and hashing look only at the well id, the three selection indices and the contents of the
 * scanned field array, so the counts, label, thumbnail and control type never affect them.
 */
package com.api.applications.boxer.data;

import com.api.icsconnector.data.ControlWellType;
import com.api.image.FiveDImage;

import java.util.Arrays;

public class ScannedWellInfo implements Cloneable
{
    private String  m_WellId = null;
    private String  m_WellLabel;
    private int 	m_NumberOfChannels = 0;
    private int 	m_NumberOfTimePoints = 0;
    private int 	m_NumberOfZSections  = 0;
    private int 	m_NumberOfFields  = 0;

    private FiveDImage m_5DThumbnailImage = null;

    /**
     * Kept by reference: the getter and setter hand out and take in the caller's array itself.
     * Changing its elements later changes this object's equality and hash code.
     */
    private int scannedFields[] = null;
    private int m_CurrentSelectedFieldIndex = 0;
    private int m_CurrentSelectedTimePoint = 0;
    private int m_CurrentSelectedZSection = 0;

    private ControlWellType m_ControlWellType;


    /**
     * Uses the same five fields as equals, so equal objects get equal hashes. A null id or null
     * array adds 0. With all indices 0, a null id and a null array, the result is 31^5 = 28629151.
     * Because a setter can change any of these fields, an instance must not be changed while it
     * sits in a hash-based collection.
     */
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + m_CurrentSelectedFieldIndex;
        result = prime * result + m_CurrentSelectedTimePoint;
        result = prime * result + m_CurrentSelectedZSection;
        result = prime * result +
            ((m_WellId == null) ? 0 : m_WellId.hashCode());
        result = prime * result + Arrays.hashCode(scannedFields);
        return result;
    }

    /**
     * Requires the exact same class, so a subclass instance never equals a ScannedWellInfo. Two
     * null ids count as equal. Arrays are compared element by element, and two null arrays also
     * count as equal.
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ScannedWellInfo other = (ScannedWellInfo)obj;
        if (m_CurrentSelectedFieldIndex != other.m_CurrentSelectedFieldIndex)
            return false;
        if (m_CurrentSelectedTimePoint != other.m_CurrentSelectedTimePoint)
            return false;
        if (m_CurrentSelectedZSection != other.m_CurrentSelectedZSection)
            return false;
        if (m_WellId == null)
        {
            if (other.m_WellId != null)
                return false;
        }
        else
            if (!m_WellId.equals(other.m_WellId))
                return false;
        if (!Arrays.equals(scannedFields, other.scannedFields))
            return false;
        return true;
    }


    public String getWellId()
    {
        return this.m_WellId;
    }

    public void setWellId(String a_WellId)
    {
        this.m_WellId = a_WellId;
    }

    public int getNumberOfChannels()
    {
        return m_NumberOfChannels;
    }

    public void setNumberOfChannels(int a_Channels)
    {
        this.m_NumberOfChannels = a_Channels;
    }

    public int getNumberOfTimePoints()
    {
        return this.m_NumberOfTimePoints;
    }

    public void setNumberOfTimePoints(int a_NumberOfTimePoints)
    {
        this.m_NumberOfTimePoints = a_NumberOfTimePoints;
    }

    public int getNumberOfZSections()
    {
        return this.m_NumberOfZSections;
    }

    public void setNumberOfZSections(int a_ZSection)
    {
        this.m_NumberOfZSections = a_ZSection;
    }

    public int getNumberOfFields()
    {
        return m_NumberOfFields;
    }

    public void setNumberOfFields(int m_NumberOfFields)
    {
        this.m_NumberOfFields = m_NumberOfFields;
    }


    public int getCurrentSelectedFieldIndex()
    {
        return m_CurrentSelectedFieldIndex;
    }

    public void setCurrentSelectedFieldIndex(int a_CurrentSelectedFieldIndex)
    {
        m_CurrentSelectedFieldIndex = a_CurrentSelectedFieldIndex;
    }

    public int getCurrentSelectedTimePoint()
    {
        return m_CurrentSelectedTimePoint;
    }

    public void setCurrentSelectedTimePoint(int a_CurrentSelectedTimePoint)
    {
        m_CurrentSelectedTimePoint = a_CurrentSelectedTimePoint;
    }

    /**
     * Returns the selected z section; it pairs with setCurrentSelectedZSection.
     */
    public int getCurrentSelectedZIndex()
    {
        return m_CurrentSelectedZSection;
    }

    public void setCurrentSelectedZSection(int a_CurrentSelectedZSection)
    {
        m_CurrentSelectedZSection = a_CurrentSelectedZSection;
    }

    /**
     * Prints to standard output. It leaves out the thumbnail, the scanned fields and the control
     * well type.
     */
    public void showInfo()
    {
        System.out.println("m_WellId                    = " + m_WellId);
        System.out.println("m_WellLabel                 = " + m_WellLabel);
        System.out.println("m_NumberOfChannels          = " + m_NumberOfChannels);
        System.out.println("m_NumberOfTimePoints        = " + m_NumberOfTimePoints);
        System.out.println("m_NumberOfZSections         = " + m_NumberOfZSections);
        System.out.println("m_NumberOfFields            = " + m_NumberOfFields);
        System.out.println("m_CurrentSelectedFieldIndex = " + m_CurrentSelectedFieldIndex);
        System.out.println("m_CurrentSelectedTimePoint  = " + m_CurrentSelectedTimePoint);
        System.out.println("m_CurrentSelectedZSection   = " + m_CurrentSelectedZSection);
    }

    public String getWellLabel()
    {
        return m_WellLabel;
    }

    public void setWellLabel(String a_WellLabel)
    {
        m_WellLabel = a_WellLabel;
    }

    public FiveDImage get5DThumbnailImage()
    {
        return m_5DThumbnailImage;
    }

    public void set5DThumbnailImage(FiveDImage a_5DThumbnailImage)
    {
        m_5DThumbnailImage = a_5DThumbnailImage;
    }


    public int [] getScannedFields()
    {
        return scannedFields;
    }

    public void setScannedFields(int[] scannedFields)
    {
        this.scannedFields = scannedFields;
    }


    public ControlWellType getControlWellType()
    {
        return m_ControlWellType;
    }

    public void setContolWellType(ControlWellType a_ControlWellType)
    {
        m_ControlWellType = a_ControlWellType;
    }


    /**
     * Object.clone makes a shallow copy, so the copy and the original share the same thumbnail and
     * scanned field array. The class implements Cloneable, so the exception branch is not reached
     * and the method does not return null.
     */
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            return null;
        }
    }
}
