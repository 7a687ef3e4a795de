/*
 * Holds the cell segmentation settings of an acquisition protocol: cell count, filter set, minimum
 * and maximum cell area, sensitivity, method, forced count and wave index. Each setter stores a
 * value only when it differs from the current one, then records a change code under "Acquisition
 * Options" through the inherited addChangeCode. The static checkCellCounting works on a whole
 * protocol. It reads the flag set through setOldCellCountCellAreas and rescales the two area
 * limits to match the camera frame. It asks the user first unless the robotics server is active.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.applications.boxer.ui.actions.BoxerActions;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import javax.swing.JOptionPane;

public class SegmentationParameters extends ProtocolMember implements IProtocolParameter {
    private int number_of_cells;
    private String filterset;
    private int min_cell_area_um2;
    private int max_cell_area_um2;
    private int sensitivity;
    private String segmentation_method;
    private boolean force_cell_count;
    private int wave_index;
    
    private boolean old_cell_count_areas = false; // When loading protocols from V7.2 or earlier, we need this flag to determine whether or not
                                      // the min/max areas should be interpreted as PRE-V7.2 or POST-V7.2 cell areas for cell counting.
    
    public SegmentationParameters(AcquisitionProtocol parent) {
        super(parent);
        _init();
    }

    /**
     * Copies every setting field, duplicating Strings and keeping nulls as null.
     * old_cell_count_areas is not copied, so the new object starts with its initializer value of
     * false.
     */
    public SegmentationParameters(SegmentationParameters copy, AcquisitionProtocol perent) {
        super(copy, perent);
        number_of_cells = copy.number_of_cells;
        filterset = copy.filterset != null ? new String(copy.filterset) : null;
        min_cell_area_um2 = copy.min_cell_area_um2;
        max_cell_area_um2 = copy.max_cell_area_um2;
        sensitivity = copy.sensitivity;
        segmentation_method = copy.segmentation_method != null ? new String(copy.segmentation_method) : null;
        force_cell_count = copy.force_cell_count;
        wave_index = copy.wave_index;
    }

    /**
     * Called only from the parent-only constructor. It assigns fields directly rather than through
     * the setters, so the defaults record no change codes.
     */
    private void _init() {
        filterset = null;
        segmentation_method = "Enhanced";
        force_cell_count = true;
        wave_index = -1;
        number_of_cells = 1000;
        min_cell_area_um2 = 100;
        old_cell_count_areas = false;
        max_cell_area_um2 = 1000000;
        sensitivity = 3;
    }

    public int getNumber_of_cells() {
        return number_of_cells;
    }

    public void setNumber_of_cells(int number_of_cells) {
        // Only a real change records a change code, so setting the current value again leaves the
        // protocol's change record untouched; the other int and boolean setters here follow the
        // same rule.
        if (this.number_of_cells != number_of_cells) {
            this.number_of_cells = number_of_cells;
            addChangeCode("number_of_cells", "Acquisition Options");
        }
    }

    public String getFilterset() {
        return filterset;
    }

    public void setFilterset(String filterset) {
        // Null-safe inequality test. Null to null is no change, while value to null or null to
        // value counts as a change and is recorded.
        if ((this.filterset == null && filterset != null)
                || (this.filterset != null && !this.filterset.equals(filterset))) {
            this.filterset = filterset;
            addChangeCode("filterset", "Acquisition Options");
        }
    }

    public boolean isOldCellCountCellAreas() {
        return old_cell_count_areas;
    }

    /**
     * checkCellCounting reads this flag; equals and hashCode ignore it, so two objects differing
     * only here compare equal.
     */
    public void setOldCellCountCellAreas(boolean b) {
    	if (b != old_cell_count_areas) {
    		old_cell_count_areas = b;
    		// No change code is added for this flag.
    	}
    }
    
    public int getMinCellArea_um2() {
        return min_cell_area_um2;
    }

    public void setMinCellArea_um2(int min_cell_area_um2) {
        if (this.min_cell_area_um2 != min_cell_area_um2) {
            this.min_cell_area_um2 = min_cell_area_um2;
            addChangeCode("min_cell_area_um2", "Acquisition Options");
        }
    }

    public int getMaxCellArea_um2() {
        return max_cell_area_um2;
    }

    public void setMaxCellArea_um2(int max_cell_area_um2) {
        if (this.max_cell_area_um2 != max_cell_area_um2) {
            this.max_cell_area_um2 = max_cell_area_um2;
            addChangeCode("max_cell_area_um2", "Acquisition Options");
        }
    }

    public int getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(int sensitivity) {
        if (this.sensitivity != sensitivity) {
            this.sensitivity = sensitivity;
            addChangeCode("sensitivity", "Acquisition Options");
        }
    }

    public String getSegmentation_method() {
        return segmentation_method;
    }

    public void setSegmentation_method(String segmentation_method) {
        if ((this.segmentation_method == null && segmentation_method != null)
                || (this.segmentation_method != null && !this.segmentation_method.equals(segmentation_method))) {
            this.segmentation_method = segmentation_method;
            addChangeCode("segmentation_method", "Acquisition Options");
        }
    }

    public boolean isForce_cell_count() {
        return force_cell_count;
    }

    public void setForce_cell_count(boolean force_cell_count) {
        if (this.force_cell_count != force_cell_count) {
            this.force_cell_count = force_cell_count;
            addChangeCode("force_cell_count", "Acquisition Options");
        }
    }

    public int getWave_index() {
        return wave_index;
    }

    public void setWave_index(int wave_index) {
        if (this.wave_index != wave_index) {
            this.wave_index = wave_index;
            addChangeCode("wave_index", "Acquisition Options");
        }
    }

    /**
     * Combines every setting field except old_cell_count_areas, matching the fields equals
     * compares. 1231 and 1237 are the Boolean.hashCode values for true and false.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((filterset == null) ? 0 : filterset.hashCode());
        result = prime * result + (force_cell_count ? 1231 : 1237);
        result = prime * result + min_cell_area_um2;
        result = prime * result + max_cell_area_um2;
        result = prime * result + number_of_cells;
        result = prime * result + ((segmentation_method == null) ? 0 : segmentation_method.hashCode());
        result = prime * result + sensitivity;
        result = prime * result + wave_index;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Requires an exact class match, so a subclass instance never equals a plain
        // SegmentationParameters.
        if (getClass() != obj.getClass()) return false;
        SegmentationParameters other = (SegmentationParameters)obj;
        if (filterset == null) {
            if (other.filterset != null) return false;
        } else if (!filterset.equals(other.filterset)) return false;
        if (force_cell_count != other.force_cell_count) return false;
        if (min_cell_area_um2 != other.min_cell_area_um2) return false;
        if (max_cell_area_um2 != other.max_cell_area_um2) return false;
        if (number_of_cells != other.number_of_cells) return false;
        if (segmentation_method == null) {
            if (other.segmentation_method != null) return false;
        } else if (!segmentation_method.equals(other.segmentation_method)) return false;
        if (sensitivity != other.sensitivity) return false;
        if (wave_index != other.wave_index) return false;
        return true;
    }
    
    /**
     * Does nothing when the plate map has no segmentation parameters or their old-areas flag is
     * clear.
     */
    static public void checkCellCounting(AcquisitionProtocol protocol) {
		SegmentationParameters segmentationParameters = protocol.getPlateMap().getSegmentationParameters();
		
		if (segmentationParameters != null && segmentationParameters.isOldCellCountCellAreas()) {
			/*-
			 ** Only images with a scale factor greater than 1 need their cell areas adjusted.
			 */
			int scaleFactor = Math.max(protocol.getCamera().getAdjustedRows(), protocol.getCamera().getAdjustedCols()) / protocol.getCamera().getBinning() / 512;
				// scaleFactor uses integer division at each step: the larger adjusted camera
				// dimension, divided by binning, then by 512. For example, 2048 x 2048 with
				// binning 1 gives 4, and with binning 2 gives 2. Results of 1 or 0 leave the areas
				// alone.
				if (scaleFactor > 1) {
				// Areas scale with the square of the factor. At factor 4, a minimum of 100 becomes
				// 1600 and a maximum of 1000000 becomes 16000000.
				int newMinArea = Math.round(scaleFactor * scaleFactor * segmentationParameters.getMinCellArea_um2());
				int newMaxArea = Math.round(scaleFactor * scaleFactor * segmentationParameters.getMaxCellArea_um2());

				// The caps keep both results in range: the 16000000 above becomes 1000000, and the
				// minimum is held at 999999, one below the maximum's cap.
				newMinArea = Math.min(newMinArea, 999999);
				newMaxArea = Math.min(newMaxArea, 1000000);
				
				// Starts at 0, which is JOptionPane.YES_OPTION, so when no dialog is shown the new
				// areas are applied without asking.
				int result = 0;
				
				if (!RoboticsServerSocketManager.isActive()) { // Don't ask if we are running a scripted protocol....
    				// Option type 0 is YES_NO_OPTION, and the message shows old and new values for
    				// both limits. Closing the dialog returns CLOSED_OPTION, which takes the same
    				// path as No.
    				result =
                    		JOptionPane.showOptionDialog (BoxerAppWindow.getSharedInstance(),
    										String.format("<HTML>The method of determining cell area for cell counting was improved in INCell V7.2."
											+ "<BR>The current protocol is using pre-V7.2 cell area values for cell counting. To be consistent with the<BR>"
											+ "new method, the cell area values should be updated:" +
											"<TABLE>" +
											"<TH></TH>" +
											"<TH>Old Value</TH>" +
											"<TH>New Value</TH>" +
											"<TR>" +
											"<TD>Min. Cell Area (%s)</TD>" +
											"<TD>%d</TD>" +
											"<TD>%d</TD>" +
											"</TR>" +
											"<TR>" +
											"<TD>Max. Cell Area (%s)</TD>" +
											"<TD>%d</TD>" +
											"<TD>%d</TD>" +
											"</TR>" +
											"</TABLE>" +
										"<BR>Do you want to use the new cell areas?" +
										"<BR><BR><CENTER><I>(Once you save the protocol, you will not receive this message again.)",
										"\u00b5m<SUP>2</SUP>", segmentationParameters.getMinCellArea_um2(), newMinArea, "\u00b5m<SUP>2</SUP>",
										segmentationParameters.getMaxCellArea_um2(), newMaxArea),
                    					"Segmentation Cell Areas",0,
                    					JOptionPane.INFORMATION_MESSAGE,
                    					null,
                    					null,
                    					null);
				}
				
                // Only Yes, or the robotics default, writes the new limits. The setters record
                // their own change codes only if the values actually differ.
                if (result == JOptionPane.YES_OPTION) {
                	segmentationParameters.setMinCellArea_um2(newMinArea);
                	segmentationParameters.setMaxCellArea_um2(newMaxArea);
        		} 
                
        		// Recorded whether the user accepted or declined, so the protocol carries this
        		// change code even after a No.
        		segmentationParameters.addChangeCode("old_cell_counting_areas", "Acquisition Options");

                // With robotics active no user is present to save, so the protocol is saved at
                // once through the shared save action without a prompt.
                if (RoboticsServerSocketManager.isActive()) {
                    BoxerActions.getSharedInstance(null).getSaveProtocolFileAction().saveWithoutPrompt(protocol);
        		}
                
			}
		}
    }
}
