package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.ui.datareview.models.ColorImageWavelengthColorMapSetupCachedState;
import com.api.applications.boxer.ui.datareview.models.RGBColorTableModel;
import com.api.tools.displayscaling.ColorDisplayScalingModel;
import com.api.ui.components.ImageCanvas;

import java.awt.Color;

import javax.swing.CellEditor;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

/**
 * Maps a red, green or blue color to each enabled channel.
 *
 */
class RGBColorController extends BaseController {

	/**
	 * Keeps red, green and blue each on at most one enabled channel. The enabled checkbox is
	 * column 0. Columns 2, 3 and 4 are blue, green and red. The listener on the editor at (0,4)
	 * handles all three, dispatching on the selected column.
	 */
	public RGBColorController(JTable table, ColorDisplayScalingModel setupModel) {
		super(table, setupModel);

		// enabled checkbox
        m_Table.getCellEditor(0, 0).addCellEditorListener(new CellEditorListener() {
            public void editingStopped(ChangeEvent e) {
                boolean checked = ((Boolean)((CellEditor)e.getSource()).getCellEditorValue()).booleanValue();
                // The selected row is used as the edited row. With no selection it is -1 and the
                // edit is ignored.
                int rowNum = m_Table.getSelectedRow();
                if (rowNum >= 0) {
                	ColorImageWavelengthColorMapSetupCachedState csets[] = m_SetupModel.getRGBCachedState();
                	// if exiting editing mode and there is a channel that was previously red, blue or green
                	// and that channel was disabled but now is going to be enabled then
                	// save state of red, blue or green color
                	boolean redColorAssigned = false;
                	boolean greenColorAssigned = false;
                	boolean blueColorAssigned = false;
                	// Records which primaries enabled channels hold before the enabled set
                	// changes, so the row being enabled is not counted against itself. Null
                	// entries are skipped.
                	for (int cnt=0; cnt < csets.length; cnt++) {
                		if (csets[cnt] == null) {
                			// skip over null channels
                			continue;
                		}
                		if (csets[cnt].getEnabled()) {
	                		// == matches only the Color.red, Color.blue and Color.green constants
	                		// themselves, not equal colors built elsewhere.
	                		if (csets[cnt].getColor() == Color.red) {
	                			redColorAssigned = true;
	                		}
	                		if (csets[cnt].getColor() == Color.blue) {
	                			blueColorAssigned = true;
	                		}
	                		if (csets[cnt].getColor() == Color.green) {
	                			greenColorAssigned = true;
	                		}
                		}
                	}
                	// checkbox "enables" or "disables"
                	boolean channelsChanged = changeEnabledChannels(rowNum, checked);
                	if (channelsChanged) {
                		// Fetched again after changeEnabledChannels so the edits below go to the
                		// state array as it is now.
                		csets = m_SetupModel.getRGBCachedState();
                        // Runs only when enabling and at least one primary is free. The order is:
                        // keep the row's own color if it is free, else its wavelength default if
                        // that is free, else the first free of red, green, blue. Example: red and
                        // green taken, row is red, default green, so it gets blue.
                        if (checked && (!redColorAssigned || !blueColorAssigned || !greenColorAssigned)) {
                            // get color of channel that is going to be enabled
                            Color selectedChannelColor = csets[rowNum].getColor();
                            // get channel's default color
                            Color selectedChannelDefaultColor = ColorDisplayScalingModel.getRedGreenOrBlueForWavelength(rowNum, m_5DImage.getChannelWavelength(rowNum));
                            // if channel color is not assigned to another channel then do nothing
                            if (((selectedChannelColor == Color.red) && !redColorAssigned)
                                    || ((selectedChannelColor == Color.blue) && !blueColorAssigned)
                                    || ((selectedChannelColor == Color.green) && !greenColorAssigned)) {
                                // do nothing
                            } // if channel's default color is not assigned to another channel, then assign it inc case it was white
                            else if (((selectedChannelDefaultColor == Color.red) && !redColorAssigned)
                                    || ((selectedChannelDefaultColor == Color.blue) && !blueColorAssigned)
                                    || ((selectedChannelDefaultColor == Color.green) && !greenColorAssigned)) {
                                csets[rowNum].setColor(selectedChannelDefaultColor);
                            } // otherwise assign a color that is not assigned to another channel
                            else if (!redColorAssigned) {
                                csets[rowNum].setColor(Color.red);
                            } else if (!greenColorAssigned) {
                                csets[rowNum].setColor(Color.green);
                            } else if (!blueColorAssigned) {
                                csets[rowNum].setColor(Color.blue);
                            }
                        }
	                	// The enabled flag and refresh are applied only when changeEnabledChannels
	                	// reports a change. A refused toggle leaves the cached state untouched.
	                	csets[rowNum].setEnabled(checked);
	                	m_SetupModel.refresh();
                	}
                }
            }
            // not used
            public void editingCanceled(ChangeEvent e) {
            };
        });
        
        // radio buttons
        m_Table.getCellEditor(0, 4).addCellEditorListener(new CellEditorListener() {
            public void editingStopped(ChangeEvent e) {
            	int rowNum = m_Table.getSelectedRow();
                int colNum = m_Table.getSelectedColumn();
                // Does nothing until an image is loaded.
                if (m_5DImage != null) {
                    switch (colNum) {
                        case 2: // blue
                            _setChannelToColor(rowNum, Color.blue);
                            break;
                        case 3: // green
                            _setChannelToColor(rowNum, Color.green);
                            break;
                        case 4: // red
                            _setChannelToColor(rowNum, Color.red);
                            break;
                    }
                    // Copies enabled flags and colors back from the image for every channel, so
                    // swaps made on the image show in the cached state. This assumes the state
                    // array holds a non-null entry per channel.
                    int noChans = m_5DImage.getNumChannels();
                    for (int cnt = 0; cnt < noChans; cnt++) {
                        m_SetupModel.getRGBCachedState()[cnt].setEnabled(m_5DImage.isChannelEnabled(cnt));
                        m_SetupModel.getRGBCachedState()[cnt].setColor(m_5DImage.getAssignedChannelColor(cnt));
                    }
                }
            }
            // not used
            public void editingCanceled(ChangeEvent e) {
            };
        });
	}
	
	/**
	 * Sets the channel at channelIndex to the specified color.
	 * If the chosen color is assigned to another channel, the colors are swapped.
	 * @param channelIndex
	 * @param color
	 */
    private void _setChannelToColor(int channelIndex, Color color) {
        // prevent user from changing a disabled channel
        if (m_5DImage.isChannelEnabled(channelIndex)) {
            // Example: channel 0 is red and channel 2 is green. Choosing green on channel 0 gives
            // 0 green and 2 red. Row 0 gets green in column 3 and white in column 4. Row 2 gets
            // red in column 4 and white in column 3.
            int assignedChanIndex = _findChannelWithColor(color);
            if (assignedChanIndex != -1) {
            	// if the new color is assigned to another (index) then swap colors
                if (assignedChanIndex != channelIndex) {
                    Color currentColor = m_5DImage.getAssignedChannelColor(channelIndex);
                    m_5DImage.setAssignedChannelColor(channelIndex, color);
                    m_5DImage.setAssignedChannelColor(assignedChanIndex, currentColor);
                    // Fired once, after both channels have their new colors.
                    m_5DImage.triggerChannelColorChange();
    
                    int columnColor = _getColumnForColor(color);
                    int oldCol = _getColumnForColor(currentColor);
    
                    m_Table.getModel().setValueAt(color, channelIndex, columnColor);
                    // uncheck this channel's previous color
                    m_Table.getModel().setValueAt(Color.white, channelIndex, oldCol);
                    m_Table.getModel().setValueAt(currentColor, assignedChanIndex, oldCol);
                    // uncheck the other channel's previous color
                    m_Table.getModel().setValueAt(Color.white, assignedChanIndex, columnColor);
                    m_ImageCanvas.refresh(false);
                }
            } else {
                int chanNumPrevVis = channelIndex;
                Color currentColor = m_5DImage.getAssignedChannelColor(channelIndex);
                m_5DImage.setAssignedChannelColor(channelIndex, color);
                m_5DImage.triggerChannelColorChange();
    
                int columnColor = _getColumnForColor(color);
    
                m_Table.getModel().setValueAt(color, channelIndex, columnColor);
                int oldCol = _getColumnForColor(currentColor);
    
                m_Table.getModel().setValueAt(Color.white, chanNumPrevVis, oldCol);
                m_ImageCanvas.refresh(false);
            }
        }
    }
    
    /**
     * Returns the lowest enabled channel whose color equals color, or -1. A disabled channel
     * holding the color is never returned, so it is never swapped.
     */
    private int _findChannelWithColor(Color color) {
        int assignedChanIndex = -1;
        int noChans = m_5DImage.getNumChannels();
        boolean[] enableArray = m_5DImage.getChannelEnabledArray();
        
        for (int cnt = 0; cnt < noChans; cnt++) {
            if (enableArray[cnt] && m_5DImage.getAssignedChannelColor(cnt).equals(color)) {
                assignedChanIndex = cnt;
                break;
            }
        }
        return assignedChanIndex;
    }
    
    /**
     * Must agree with the column switch in the radio-button listener: 4 red, 3 green, 2 blue. Any
     * other color gives -1.
     */
    private int _getColumnForColor(Color color) {
        int ret = -1;
        if (color.equals(Color.red)) {
            ret = 4;
        } else if (color.equals(Color.green)) {
            ret = 3;
        } else if (color.equals(Color.blue)) {
            ret = 2;
        }
        return ret;
    }
    /**
     * Assigns a new color to an enabled channel.
     * @param channelIndex
     */
    private void _setNewEnabledChannelColor(int channelIndex) {
        boolean redAssigned = false;
        boolean greenAssigned = false;
        boolean blueAssigned = false;
        int noChans = m_5DImage.getNumChannels();
        boolean[] enableArray = m_5DImage.getChannelEnabledArray();
        for (int cnt = 0; cnt < noChans; cnt++) {
            if (cnt == channelIndex) {
                continue; // skip this channel
            }
            if (enableArray[cnt]) {
                if (m_5DImage.getAssignedChannelColor(cnt).equals(Color.red)) {
                    redAssigned = true;
                } else if (m_5DImage.getAssignedChannelColor(cnt).equals(Color.green)) {
                    greenAssigned = true;
                } else if (m_5DImage.getAssignedChannelColor(cnt).equals(Color.blue)) {
                    blueAssigned = true;
                }
            }
        }
        // Reset first, so with all three primaries held by other enabled channels the channel
        // stays white.
        m_5DImage.setAssignedChannelColor(channelIndex, Color.white);
        if (!redAssigned) {
            _setChannelToColor(channelIndex, Color.red);
        } else if (!greenAssigned) {
            _setChannelToColor(channelIndex, Color.green);
        } else if (!blueAssigned) {
            _setChannelToColor(channelIndex, Color.blue);
        }
    }
    
    @Override
    protected boolean changeEnabledChannels(int newActiveChannel, boolean makeActive) {
        boolean channelSelectionChanged = false;
        if (newActiveChannel >= 0) {
            //if we're added a new channel, may need to deal with max channel issue
            boolean[] origEnableArray = m_5DImage.getChannelEnabledArray();
            boolean[] currentEnableArray = origEnableArray;
            int noEnabledChans = m_5DImage.getNumEnabledChannels();
            if ((noEnabledChans < 2) && !makeActive) {
                // don't change selected channel, since that will cause too few enabled channels
                m_Table.getModel().setValueAt(new Boolean(true), newActiveChannel, 0);
            } else if ((noEnabledChans > 2) && makeActive) {
                // don't change selected channel, since that will cause too many enabled channels
                m_Table.getModel().setValueAt(new Boolean(false), newActiveChannel, 0);
            } else {
                if (makeActive && (noEnabledChans == 5)) {
                    // de-activate the lowest enabled channel
                    int firstEnabledCh = m_5DImage.getFirstEnabledChannel();
                    // uncheck first channel
                    m_Table.getModel().setValueAt(new Boolean(false), firstEnabledCh, 0);
                    currentEnableArray[firstEnabledCh] = false;
                }
                // can't enable a channel with no info
                currentEnableArray[newActiveChannel] = false | makeActive & !Float
                        .isNaN(m_5DImage.getChannelMaxInten(newActiveChannel));
                // Stored even when a NaN max intensity left the row disabled. The method then
                // still returns true.
                m_5DImage.setChannelsEnabled(currentEnableArray);
                channelSelectionChanged = true;
            }
        }
        return channelSelectionChanged;
    }
    
    //
    // BaseController
    //
    @Override
    public void updateFromImageCanvas(ImageCanvas is, boolean updateRangeLevel) {
        m_ImageCanvas = is;
        // A null canvas keeps the previous image, but the table model is still updated with null.
        if (m_ImageCanvas != null) {
            m_5DImage = m_ImageCanvas.get5DImage();
            m_SetupModel.updateRGBFromImageCanvas(updateRangeLevel);
        }
        updateTableModel(is);
    }
    
    @Override
    public void updateTableModel(ImageCanvas is) {
        ((RGBColorTableModel)m_Table.getModel()).updateFromImageCanvas(is);
    }

}
