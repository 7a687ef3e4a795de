/*
 * In test mode, names components after their class so tests can find them by name. The class holds
 * only that static helper and cannot be instantiated.
 */
package com.api.applications.boxer.ui.test;

import com.api.framework.applications.BaseApplication;

import java.awt.Component;

/**
 * Helps tests of the running application find the components they drive.
 */
public class IncellTestUtils {

	private IncellTestUtils() {
	}

	/**
	 * In test mode, gives a component without a name the simple name of its class, so a test can
	 * look it up by name. Outside test mode nothing changes.
	 */
	public static void setTestable(Component component) {
		// A name already set is kept. An anonymous class has an empty simple name, and all
		// components of one class get the same name.
		if (component != null && BaseApplication.isTestMode() && component.getName() == null) {
			component.setName(component.getClass().getSimpleName());
		}
	}
}
