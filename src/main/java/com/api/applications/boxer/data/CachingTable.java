package com.api.applications.boxer.data;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.events.LclCachingTableModelEvent;
import com.api.applications.boxer.events.LclCachingTableModelListener;
import com.api.applications.boxer.events.LocalEventNotifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/******************************************************************************************************************************************************
 * *********************************************************  CLASS CachingTable   ********************************************************************
 ******************************************************************************************************************************************************/
public class CachingTable {
	
	/** ******************************************************************************************************************************************* */
	//                                               PRIVATE MEMBER DATA	
	/** ******************************************************************************************************************************************* */
	private ArrayList<ArrayList<Object> > m_ChannelInfoTable=null;        // Holds the current channel specific settings info (eg. Filter Names, EM, Ex, Xpos, Ypos, Zpos, ...).
	/**
	 * Count of rows in use. The backing table keeps its physical rows (15 after construction), so
	 * this count, not m_ChannelInfoTable.size(), is the number of channels.
	 */
	private int                           m_CurrentNumberOfRows=0;        // Tracks the current 'official' number of 'rows'

	/**
	 * Listeners get event ID 0 for a changed cell, 1 when the count grows, 2 when it shrinks, 3
	 * for a move and 4 for a removed line.
	 */
	public LocalEventNotifier<LclCachingTableModelEvent, LclCachingTableModelListener> LocalCachingTableModelEvents =
			new LocalEventNotifier<LclCachingTableModelEvent, LclCachingTableModelListener>( LclCachingTableModelListener.class );

	/** ******************************************************************************************************************************************* */
	//                                             PUBLIC METHODS	
	/** ******************************************************************************************************************************************* */
	
	/**  -------------------------------------------------------------------------------------------------------------------------------------------- */
	/**  Constructor                                                                                                                                  */
	/**  -------------------------------------------------------------------------------------------------------------------------------------------- */
	public CachingTable()
	{
		// Allocate space for the channel specific info for channels 0-14
		m_ChannelInfoTable = new ArrayList< ArrayList<Object> >(15);
		// Each row is its own resizable ArrayList copied from an 11-element array, so set() works
		// per cell and no two rows share storage.
		for(int index=0; index < 15; index++)
			m_ChannelInfoTable.add( new ArrayList<Object>( Arrays.asList( new Object[11] ) ) );
		
		// Initialize/populate the 'table'
		for(ArrayList<Object> row : m_ChannelInfoTable)
		{
			// These column defaults go into every row. The row count stays 0, so the rows exist
			// without being in use.
			for(int idx=0; idx < 11; idx++)
			{
 				// Channel number and name stay null until addLine replaces the row.
 				if(idx == 0)       // (0 = Channel # - hidden)
					row.set(idx, null);
 				else if(idx == 1)  // (1 = Channel Name - hidden)
					row.set(idx, null);
 				else if(idx == 2)  // (2 = Image Type - visible)
					row.set(idx, ImageModeConfig.getImageTypeNameByIndex(ImageModeConfig.IMAGE_TYPE_2D));
				else if(idx == 3)  // (3 = Extract Channel - visible)
					row.set(idx, true);
				else if(idx == 4)  // (4 = Z Range (um) - hidden)
					row.set(idx, 0.1);    // default = 0.1 um
				else if(idx == 5)  // (5 = Z Slice Separation - visible)
					row.set(idx, 100.0);  // default = 0.1 um (100 nm) separation between slices
				else if(idx == 6)  // (6 = Duration (ms) - visible)
					row.set(idx, 3.0);    // default = 3 ms
				else if(idx == 7)  // (7 = Image Count)
					row.set(idx, 1);      // default = 1
				else if(idx == 8)  // (8 = Delay (ms) - hidden)
					row.set(idx, 0.0);
				else if(idx == 9)  // (9 = 3D Mask Time (ms) - fixed)
					row.set(idx, 0.0);
				else if(idx == 10) // (10 = Frequency in Hz - hidden)
					row.set(idx, 0.0);
			}
		}
		
		// Initialize the active # of channels to 0
		m_CurrentNumberOfRows = 0;
	}
	
	/**  ============================================================================================================================================ */
	/**                                        *** ADMINISTRATIVE ***                                                                                 *** */
	/**  ============================================================================================================================================ */
	/**  -------------------------------------------------------------------------------------------------------------------------------------------- */
	/**  setCurrentNumberOfRows(int number_of_rows)                                                                                                   */
	/**                                                                                                                                               */
	/**  Method is used to specify the current number of active/available 'rows' (channels).  This is needed to 'separate' our internal technical      */
	/**  table (we always have fixed number of rows) from the 'visible' table where the number of rows fluctuates dynamically based on the number      */
	/**  of channels a user has added/specified to their experiment/(primary/secondary) acquisition(s). Must be updated any time channels are added   */
	/**  or removed from the datagrid/table.                                                                                                          */
	/**  -------------------------------------------------------------------------------------------------------------------------------------------- */
	public void setCurrentNumberOfRows(int number_of_rows)
	{
		// If the # of rows is being decreased
		if(number_of_rows < m_CurrentNumberOfRows)
		{
			// Apply the specified new current number of rows & notify all listeners that the channel count was changed (REMOVED)
			m_CurrentNumberOfRows = number_of_rows;
			
			// The event's row is the new count, which is the first index no longer in use;
			// lowering 5 to 3 reports row 3.
			LclCachingTableModelEvent modelEvent = new LclCachingTableModelEvent(number_of_rows, -1, null);
			modelEvent.setEventID(2);

			LocalCachingTableModelEvents.notifyListeners(modelEvent);
		}
        
		// If # of rows is being increased
		else if(number_of_rows > m_CurrentNumberOfRows)
		{
			// Apply the specified new current number of rows & notify all listeners that the channel count was changed (ADDED)
			m_CurrentNumberOfRows = number_of_rows;
			
			// The event's row is the last index now in use; raising 3 to 5 reports row 4. Setting
			// the count it already has sends no event.
			LclCachingTableModelEvent modelEvent = new LclCachingTableModelEvent(number_of_rows-1, -1, null);
			modelEvent.setEventID(1);

			LocalCachingTableModelEvents.notifyListeners(modelEvent);
		}	
	}
	
	/**  -------------------------------------------------------------------------------------------------------------------------------------------- */
	/**  getCurrentNumberOfRows()                                                                                                                     */
	/**  -------------------------------------------------------------------------------------------------------------------------------------------- */
	public int getCurrentNumberOfRows()
	{
		return m_CurrentNumberOfRows;
	}
	
	/**  ============================================================================================================================================ */
	/**                                         *** ADD OR DELETE ROW METHODS ***                                                                     *** */
	/**  ============================================================================================================================================ */
	/**  -------------------------------------------------------------------------------------------------------------------------------------------- */
	/**  addLine(int index_to_add_line, Object[] values_to_put_on_the_new_line)                                                                       */
	/**  -------------------------------------------------------------------------------------------------------------------------------------------- */
	public void addLine(int index_to_add_line, Object[] values_to_put_on_the_new_line)
	{
		// Insert the new line at the specified location
		if(m_ChannelInfoTable != null)
		{
			// Just replace new channel setting(s) for the existing row
			if(m_ChannelInfoTable.size() >= (index_to_add_line+1) )
				m_ChannelInfoTable.set(index_to_add_line, new ArrayList<Object>( Arrays.asList(values_to_put_on_the_new_line) ) );
			else  // extend list/table and append new channel setting(s)
				m_ChannelInfoTable.add(index_to_add_line, new ArrayList<Object>( Arrays.asList(values_to_put_on_the_new_line) ) );
		}
        
        // notify all listeners that the channel count was changed (ADDED)
		setCurrentNumberOfRows(m_CurrentNumberOfRows+1);
	}
	
	/**  -------------------------------------------------------------------------------------------------------------------------------------------- */
	/**  removeLine(int line_to_remove)                                                                                                               */
	/**  -------------------------------------------------------------------------------------------------------------------------------------------- */
	public void removeLine(int line_to_remove)
	{
		if(m_ChannelInfoTable != null)
		{
			// Removing the row shrinks the backing list below its preallocated size and shifts
			// later rows up by one. An out-of-range index throws before the count changes.
			m_ChannelInfoTable.remove(line_to_remove);
			// The count is lowered directly rather than through setCurrentNumberOfRows, so
			// listeners get only the ID 4 event naming the removed line, never an ID 2 event.
			m_CurrentNumberOfRows--;
			
			LclCachingTableModelEvent modelEvent = new LclCachingTableModelEvent(line_to_remove, -1, null);
			modelEvent.setEventID(4);

			LocalCachingTableModelEvents.notifyListeners(modelEvent);
		}
	}
	
	/**  -------------------------------------------------------------------------------------------------------------------------------------------- */
	/**  moveLine(int from_line, int to_line)                                                                                                         */
	/**  -------------------------------------------------------------------------------------------------------------------------------------------- */
	public void moveLine(int from_line, int to_line)
	{
		// Targets past the row count are clamped to it, so a row can be moved to the end but never
		// into the unused preallocated rows.
		int gotoLine = to_line;
		
		if(gotoLine > m_CurrentNumberOfRows)
			gotoLine = m_CurrentNumberOfRows;

		// Moving down, the row lands at gotoLine-1: moving from 1 to 4 turns rows 1,2,3 into
		// 2,3,1. Moving up, it lands at gotoLine: moving from 4 to 1 turns rows 1..4 into 4,1,2,3.
		// Equal indexes change nothing but still notify.
		if(from_line < gotoLine)
			Collections.rotate(m_ChannelInfoTable.subList(from_line, gotoLine), -1);
		else
			Collections.rotate(m_ChannelInfoTable.subList(gotoLine, from_line+1), 1);
		
		// The event carries the clamped target, not to_line.
		LclCachingTableModelEvent modelEvent = new LclCachingTableModelEvent(from_line, gotoLine, null);
		modelEvent.setEventID(3);

		LocalCachingTableModelEvents.notifyListeners(modelEvent);        
	}
	
	/**  ============================================================================================================================================ */
	/**                                                       *** GET/SET METHODS ***                                                                 *** */
	/**  ============================================================================================================================================ */
	/**  -------------------------------------------------------------------------------------------------------------------------------------------- */
	/**  getValueAt(int row, int column)                                                                                                              */
	/**  -------------------------------------------------------------------------------------------------------------------------------------------- */
	public Object getValueAt(int row, int column) 
	{
		// Rows at or past the row count can still be read; only indexes outside the backing list
		// throw.
		Object result=m_ChannelInfoTable.get(row).get(column);
		return result;
	}
	
	/**  -------------------------------------------------------------------------------------------------------------------------------------------- */
	/**  setValueAt(Object result, int row, int column)                                                                                               */
	/**  -------------------------------------------------------------------------------------------------------------------------------------------- */
	public void setValueAt(Object result, int row, int column) 
	{
		// An unchanged value, by reference or by equals(), returns without an event. Integer 100
		// and Double 100.0 are not equal, so a change of type counts as a change.
		if(m_ChannelInfoTable.get(row).get(column) == result || (m_ChannelInfoTable.get(row).get(column) != null &&
				m_ChannelInfoTable.get(row).get(column).equals(result)) )
            return;
		
		m_ChannelInfoTable.get(row).set(column, result);
        
		// The ID 0 event carries the cell's row, column and new value.
		LclCachingTableModelEvent modelEvent = new LclCachingTableModelEvent(row, column, result);
		modelEvent.setEventID(0);

		LocalCachingTableModelEvents.notifyListeners(modelEvent);
	}
}
