/*
 * What the user-defined wavelength manager offers: open it, edit or save a wavelength, and set its
 * save buttons.
 */
package com.api.applications.boxer.ui.frames.devicemanager;

import com.api.icsconnector.data.DefinedWavelengthBase;

public interface IUserDefinedWavelengthManagerUI
{
	void open();
	void showEditor(DefinedWavelengthBase deviceName);
	void saveEditor();
	void setActiveButtons(boolean saveNew, boolean saveAndClose);
}
