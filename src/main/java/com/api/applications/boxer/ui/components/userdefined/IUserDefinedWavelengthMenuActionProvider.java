package com.api.applications.boxer.ui.components.userdefined;

import com.api.icsconnector.data.DefinedWavelengthBase;

import java.awt.event.ActionListener;

/** Interface to provide an ActionListener for use with the user
			 defined wavelength menu buttons. */
public interface IUserDefinedWavelengthMenuActionProvider
{
	/**
	 * Returns the listener run by the menu button for the given wavelength.
	 */
	ActionListener getAction(DefinedWavelengthBase udb);
}
