/*
 * Builds the entries straight from the shared ICScanner instance, so the scanner must be available
 * when the model is constructed. Each name is added as getEmFilterNameList returns it.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.icsconnector.hardware.ICScanner;
import com.api.ui.components.ComboBoxItemModel;

/**
 * Holds the names of the instrument's emission filters in wheel order. The list is read once at
 * construction.
 */
public class EmFilterComboBoxModel extends ComboBoxItemModel {

	public EmFilterComboBoxModel() {
		for (String name : ICScanner.getSharedInstance().getEmFilterNameList()) {
			this.addElement(name);
		}
	}

}
