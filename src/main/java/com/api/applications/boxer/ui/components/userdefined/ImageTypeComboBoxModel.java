/*
 * Filters a fixed list of imaging mode indexes into a combo box model of their names. Each index
 * is turned into a name, 3D deconvolution is dropped without its licence, and only names that
 * ImageModeConfig reports as matching and valid are kept. getToolTipText builds its text from the
 * current selection.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.icsconnector.managers.ScanManager;
import com.api.ui.components.ComboBoxItemModel;

/**
 * Holds the names of the imaging modes that are valid on this instrument, in a fixed order; 3D
 * deconvolution only when it is licensed. The list is read once at construction.
 */
public class ImageTypeComboBoxModel extends ComboBoxItemModel {

	/** The imaging modes a channel may take, in the order they are offered. */
	private static final Integer[] IMAGE_TYPES = {
		ImageModeConfig.IMAGE_TYPE_2D,
		ImageModeConfig.IMAGE_TYPE_2_AND_HALF_D,
		ImageModeConfig.IMAGE_TYPE_3D,
		ImageModeConfig.IMAGE_TYPE_MAX_INTENSITY,
		ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION,
		ImageModeConfig.IMAGE_TYPE_ADV_2DD,
		ImageModeConfig.IMAGE_TYPE_2D_PSF_DECON,
		ImageModeConfig.IMAGE_TYPE_2D_REFL_DECON,
		ImageModeConfig.IMAGE_TYPE_DIC,
		ImageModeConfig.IMAGE_TYPE_PHASE_CONTRAST,
		ImageModeConfig.IMAGE_TYPE_FLAT_PHASE,
	};

	public ImageTypeComboBoxModel() {
		for (Integer type : IMAGE_TYPES) {
			// A null name is skipped by the check below, and so is any name that
			// isMatchingAndValid rejects.
			String name = ImageModeConfig.getImageTypeNameByIndex(type);
			// 3D deconvolution only with its licence
			if (type.equals(ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION) && !ScanManager.getSharedInstance().is3DDeconvolutionFeatureLicensed()) {
				// The licence check comes before the validity check, so an unlicensed 3D
				// deconvolution is left out whatever its configuration says.
				continue;
			}
			if (name != null && ImageModeConfig.isMatchingAndValid(name, type)) {
				this.addElement(name);
			}
		}
	}

	/**
	 * The tooltip of the box: the selected imaging mode, or "Imaging Mode" when none is selected.
	 */
	public String getToolTipText() {
		Object selected = getSelectedItem();
		if (selected == null) {
			return "Imaging Mode";
		}
		// The text uses the selected item's toString, which for these entries is the mode name
		// added above.
		return "Imaging Mode: " + selected.toString();
	}

}
