package com.api.icsconnector.hardware;

import com.api.framework.util.Debug;

import java.util.Comparator;
import java.util.Vector;

/**
 * The lenses of the instrument. Lookups skip null entries and return the first match.
 */
public class ICLenList 
{
    private Vector<ICLen> m_LensList = null;
    
    public ICLenList()
    {
        m_LensList = new Vector<ICLen>();
    }
    
    public void addLens(ICLen lens)
    {
        m_LensList.addElement(lens);
    }
    
    public void removeLens(ICLen lens)
    {
        m_LensList.removeElement(lens);
    }
    
    public void cleanLensList()
    {
        m_LensList.removeAllElements();
    }
    
    public Vector<ICLen> getLensList()
    {
        return m_LensList;
    }

    /**
     * Replaces the list reference itself, not its contents. The lookups tolerate a null list, but
     * add, remove, sort and showInfo would throw on one.
     */
    public void setLensList(Vector<ICLen> lensList)
    {
        m_LensList = lensList;
    }    
    
    public void sortByMag()
    {
        m_LensList.sort(new Comparator() 
        { 
            public int compare(Object obj1, Object obj2) 
            { 
                ICLen lens1 = (ICLen)obj1; 
                ICLen lens2 = (ICLen)obj2; 
                // Uses signum rather than casting the float difference directly. For
                // magnifications 10 and 10.5, a direct cast of -0.5 gives 0 and the two would
                // compare equal. Vector.sort is stable, so lenses with equal magnification keep
                // their order.
                return (int)Math.signum(lens1.getMagnification() - lens2.getMagnification());
            } 
        }); 
    }
    
    
    /** Returns the lens located at index <code>lensChangerIndex</code> in the lens changer.
     * 
     * @param lensChangerIndex The index of the desired lens.
     * @return The lens located at index <code>lensChangerIndex</code>.
     */
    public ICLen getLensByChangerIndex(int lensChangerIndex)
    {
        ICLen  tmpLens = null;

        if (m_LensList != null)
        {
            for (int i = 0; i < m_LensList.size(); i++)
            {
                ICLen lens = m_LensList.elementAt(i);

                if (lens != null)
                {
                    if (lens.getLensChangerIndex() == lensChangerIndex)
                    {
                        tmpLens = lens;
                        break;
                    }
                }
            }
        }

        return tmpLens;
    }

    public int numWaterImmersionLenses()
    {
        int  numberOfWaterLenses = 0;

        if (m_LensList != null)
        {
            for (int i = 0; i < m_LensList.size(); i++)
            {
                ICLen lens = m_LensList.elementAt(i);

                if (lens != null)
                {
                    // This is an exact, case-sensitive match on "water", unlike getImmersionIndex,
                    // which ignores case. A null immersion type throws here.
                    if (lens.getImmersionType().equals("water"))
                    {
                        numberOfWaterLenses++;
                    }
                }
            }
        }

        return numberOfWaterLenses;
    }
    
    /**
     * Returns id unchanged when it is found or when the list is null. Otherwise the replacement is
     * 12111 if any lens has that id, else the id of the lens at index 0, else 12111. Example: with
     * ids 20 and 40, a request for 60 gives 20. With ids 20 and 12111 it gives 12111, and an empty
     * list also gives 12111.
     */
    public int verifyWhetherLensExists(int id)
    {
        // Ensure that the lens ID is valid for the current system
        int       validLensID = id;

        if (m_LensList != null)
        {
            // The lens ID may come from a protocol created on another instrument, so we must
            // verify that the lens ID is valid for the connected instrument.
            boolean lensFound = false;
            int firstLensID = 12111;
            for (int i = 0; i < m_LensList.size(); i++)
            {
                ICLen lens = m_LensList.elementAt(i);
                if (null != lens)
                {
                    if (lens.getId() == id)
                    {
                        lensFound = true;
                    }

                    if (i == 0)
                    {
                        // Grab the first lens ID in case the saved ID doesn't exist
                        firstLensID = lens.getId();
                    }

                    if (lens.getId() == 12111)
                    {
                        // Prefer lens ID 12111 for the replacement in case the saved ID doesn't exist
                        firstLensID = 12111;
                    }
                }
            }

            if (!lensFound)
            {
                Debug.warn(String.format("Lens ID %d is not available on this INCell. Replacing with %d and continuing...", id, firstLensID));
                Debug.warn("The ID may have originated from an acquisition protocol that was created on a different instrument (or the Simulator)");
                validLensID = firstLensID;
            }
        }

        return validLensID;
    }

    /** Returns the lens with the location id of <code>id</code>.  This is not the lens changer position!
     * 
     * @param id The location id of the desired lens.
     * @return The lens with location id <code>id</code>
     */
    public ICLen getLensById(int id)
    {
        // The location id differs from the changer index; use getLensByChangerIndex for a changer
        // position. Returns null when no lens has this id.
        ICLen  tmpLens = null;

        if (m_LensList != null)
        {
            for (int i = 0; i < m_LensList.size(); i++)
            {
                ICLen lens = m_LensList.elementAt(i);

                if (lens != null)
                {
                    if (lens.getId() == id)
                    {
                        tmpLens = lens;
                        break;
                    }
                }
            }
        }

        return tmpLens;
    }

    //============
    // Utils
    //============
    public void showInfo()
    {
        for (int i = 0; i < m_LensList.size(); i++)
        {
            ICLen lens = m_LensList.elementAt(i);
            lens.showInfo();
            System.out.println();
        }
    }
    
}
