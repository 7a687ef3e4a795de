/*
 * Each box gets its own ImageTypeComboBoxModel, so it lists the modes that are valid when the box
 * is created, and it carries a fixed tooltip.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.ui.components.ComboBoxItem;

import javax.swing.JComboBox;

/**
 * Base of the imaging mode selectors: a combo box over the imaging modes valid on this
 * instrument. Subclasses decide what a selection does.
 */
public class ImageTypeBaseComboBox extends JComboBox<ComboBoxItem> {

	public ImageTypeBaseComboBox() {
		super(new ImageTypeComboBoxModel());
		setToolTipText("Imaging Mode");
	}

}
