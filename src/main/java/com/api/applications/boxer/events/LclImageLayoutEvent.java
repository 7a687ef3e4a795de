/*
 * Reports a selected row and column in an image layout. The only constructor always overwrites the
 * zero initializers.
 */
package com.api.applications.boxer.events;

public class LclImageLayoutEvent
{
    private int m_SelectedRow = 0;
    private int m_SelectedCol = 0;
    
    
    public LclImageLayoutEvent(int row, int col)
    {
        m_SelectedRow = row;
        m_SelectedCol = col;
    }


    public int getSelectedRow()
    {
        return m_SelectedRow;
    }

    
    public int getSelectedCol()
    {
        return m_SelectedCol;
    }
}
