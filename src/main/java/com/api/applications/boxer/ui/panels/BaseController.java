package com.api.applications.boxer.ui.panels;

import com.api.image.FiveDImage;
import com.api.tools.displayscaling.ColorDisplayScalingModel;
import com.api.ui.components.ImageCanvas;

import javax.swing.JTable;

abstract class BaseController {
    protected JTable m_Table;
    protected ImageCanvas m_ImageCanvas;
    /**
     * Must be set before changeEnabledChannels runs.
     */
    protected FiveDImage m_5DImage;
    protected ColorDisplayScalingModel m_SetupModel;

    public BaseController(JTable parent, ColorDisplayScalingModel setupModel) {
        m_Table = parent;
        m_SetupModel = setupModel;
    }

    public void setSetupModel(ColorDisplayScalingModel setupModel) {
        this.m_SetupModel = setupModel;
    }
	
    public abstract void updateFromImageCanvas(ImageCanvas imCanvas, boolean force);
    
    public abstract void updateTableModel(ImageCanvas imCanvas);


    /**
     * Turn a channel on or off
     * @param row the row of the Table whose channel is changed
     * @param newState the new state "true" or "false"
     * @return true if the enabled channels were changed
     */
    protected boolean changeEnabledChannels(int row, boolean newState){
        boolean result = false;
        // A negative row changes nothing and returns false.
        if (row >= 0) {
            boolean[] chanEnabled = m_5DImage.getChannelEnabledArray();
            // Counted before this change, so 1 means the row being turned off may be the last one.
            int numChannelsEnabled = m_5DImage.getNumEnabledChannels();

            /* Make sure we dont let the user disable all channels */
            if ((numChannelsEnabled >= 2) || (newState == true)) {
                /* Update the case where already 5 channels are selected */
                if ((newState == true) && (numChannelsEnabled == 5)) {
                    // At most five channels stay on: turning on a sixth switches off the first
                    // enabled one, in table column 0 and in the array. With channels 0 to 4 on,
                    // enabling 6 turns 0 off.
                    int firstChannelEnabledNum = m_5DImage.getFirstEnabledChannel();
                    /* set the table model to be off */
                    m_Table.getModel().setValueAt(new Boolean(false),
                                firstChannelEnabledNum, 0);
                    chanEnabled[firstChannelEnabledNum] = false;
                }

                /*
                 * If the channel has unknown intensity, then we cannot let it come on;
                 * Instead we will simply keep it off
                 */
                chanEnabled[row] = newState & ! Float.isNaN(m_5DImage.getChannelMaxInten(row));

                /* Push these enabled states back to the data structure */
                m_5DImage.setChannelsEnabled( chanEnabled);
                // True even when an unknown maximum intensity kept the channel off.
                result = true;
            } else {
                /* reset the enabling back to already disabled state */
                m_Table.getModel().setValueAt(new Boolean(true), row, 0);
            }
        }
        return result;
    }

}
