/*
 * Hands out file dialogs as FileChooserDialogInterface, so callers never name the image chooser
 * class.
 */
package com.api.ui.dialogs;

import com.api.ui.dialogs.impl.ImageFileChooserImpl;

import java.awt.Window;

/**
 * Makes the file dialogs of the user interface.
 */
public class FileChooserDialogFactory
{
	/**
	 * A new file dialog over the owner window.
	 */
	public static FileChooserDialogInterface getInstance(Window owner)
	{
		// Each call builds a new chooser, so the save filter and base name set on one never carry
		// over to the next.
		return new ImageFileChooserImpl(owner);
	}
}
