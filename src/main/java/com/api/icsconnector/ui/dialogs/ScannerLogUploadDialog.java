/*
 * Declares a dialog type that adds nothing to JDialog beyond a serialization version.
 */
package com.api.icsconnector.ui.dialogs;

import javax.swing.JDialog;

/**
 * The type of the main menu bar's instrument log dialog field. Nothing opens one: the service
 * console's command panel shows the instrument log (ScanLogPanel).
 */
public class ScannerLogUploadDialog extends JDialog
{
	private static final long serialVersionUID = 1L;
}
