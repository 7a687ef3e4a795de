/*
 * Carries one image-processing notification as a mutable holder: an integer event ID taken from
 * the EID_ constants and an untyped primary value, set by the constructor. Optional extras (a
 * second value, a SavingToNetworkDriveTask, an ImageStack and an image path) are attached
 * afterward through setters. Listeners receive it through ImgProcessListener.evtImgProcess and
 * switch on getEventID() to decide which extras to read. Nothing ties an ID to the fields it uses,
 * so any extra whose setter was not called stays null.
 */
package com.api.applications.boxer.events;

import com.api.applications.boxer.data.SavingToNetworkDriveTask;
import com.api.applications.boxer.data.imagestack.ImageStack;

public class ImgProcessEvent
{
    /**
     * IDs run 0 through 18 with no gaps, and nothing checks that a received ID is one of them. A
     * new constant needs an unused number, otherwise listeners cannot tell the two events apart.
     */
    public static final int EID_TIFF_IMAGE_FILE_SAVED_SUCCESS                   = 0;
    public static final int EID_TIFF_IMAGE_FILE_SAVED_FAILED                    = 1;
    public static final int EID_XDCE_FILE_SAVED_SUCCESS                         = 2;
    public static final int EID_DV_IMAGE_FILE_SAVED_SUCCESS                     = 3;
    public static final int EID_D3D_LOG_CREATED                                 = 4;
    public static final int EID_REMOTE_IMAGE_COPIED                             = 5;
    public static final int EID_REVIEW_SCAN_ANALYSES_FINISHED                   = 6;
    public static final int EID_ALL_REVIEW_SCANS_FINSISHED                      = 7;
    public static final int EID_XFPC_FILE_READY                                 = 8;
    public static final int EID_REPORT_FILE_SAVED_SUCCESS                       = 9;
    public static final int EID_MINI_SCAN_IS_COMPLETE_STEP_0                    = 10;
    public static final int EID_MINI_SCAN_IS_COMPLETE                           = 11;
    public static final int EID_3DD_SCAN_FINISHED                               = 12;
    public static final int EID_XDCE_FILE_COPIED_SUCCESS                        = 13;
    public static final int EID_CHROMATIC_CORRECTION_START                      = 14;
    public static final int EID_CHROMATIC_CORRECTION_COMPLETE                   = 15;
    public static final int EID_CHROMATIC_CORRECTION_PROGRESS                   = 16;
    public static final int EID_CHROMATIC_CORRECTION_CANCELLING                 = 17;
    public static final int EID_CHROMATIC_CORRECTION_ERROR                      = 18;
    
    
    /**
     * Set by the constructor and replaceable through setEventID, so one instance can be
     * re-labelled and sent again.
     */
    private int m_EventID;
    private Object m_Value;
    /**
     * Secondary untyped payload for events that need two values; it is null until setValue1 runs.
     */
    private Object m_Value1;
    private SavingToNetworkDriveTask m_SavingToNetworkDriveTask;
    private ImageStack m_ImageStack;
    private String m_ImagePath;
    
    
    /**
     * Only the ID and primary value are assigned here; the second value, task, stack and path all
     * start null.
     */
    public ImgProcessEvent(int eventID, Object value)
    {
        m_EventID = eventID;
        m_Value = value;
    }    
    

    public int getEventID()
    {
        return m_EventID;
    }
    
    
    public void setEventID(int id)
    {
        m_EventID = id;
    }
    
    
    public Object getValue()
    {
        return m_Value;
    }
    
    
    public void setValue(Object value)
    {
        m_Value = value;
    }
    
    
    public Object getValue1()
    {
        return m_Value1;
    }
    
    
    public void setValue1(Object value)
    {
        m_Value1 = value;
    }
    
    
    public void setSavingToNetworkDriveTask(SavingToNetworkDriveTask task)
    {
        m_SavingToNetworkDriveTask = task;
    }
    
    
    public SavingToNetworkDriveTask getSavingToNetworkDriveTask()
    {
        return m_SavingToNetworkDriveTask;
    }
    
    
    public void setImageStack(ImageStack imgStack)
    {
        m_ImageStack = imgStack;
    }
    
    
    public ImageStack getImageStack()
    {
        return m_ImageStack;
    }
    
    
    public void setImagePath(String path)
    {
        m_ImagePath = path;
    }
    
    
    public String getImagePath()
    {
        return m_ImagePath;
    }
    
}
