/*
 * Combo box model filled once, at construction, with each target type string from the application
 * config, in config order. Later config changes are not reflected.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.protocoldesign.TargetType;
import com.api.ui.components.ComboBoxItemModel;

public class TargetTypeComboBoxModel extends ComboBoxItemModel {

	public TargetTypeComboBoxModel() {
		for (TargetType type : BoxerConfigEngine.getSharedInstance().getAppConfig().getTargetTypes()) {
			this.addElement(type.getType());
		}
	}
	
}
