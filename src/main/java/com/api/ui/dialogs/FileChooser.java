/*
 * Gives the user interface layer its own name for BugFixFileChooser, adding no behaviour.
 */
package com.api.ui.dialogs;

import com.api.applications.boxer.ui.dialogs.BugFixFileChooser;

/**
 * The shared file chooser under the name the user interface layer gives it.
 */
public class FileChooser extends BugFixFileChooser
{
	private static final long serialVersionUID = 1L;

	public FileChooser()
	{
		super();
	}
}
