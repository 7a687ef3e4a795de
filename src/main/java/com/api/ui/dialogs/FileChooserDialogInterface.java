package com.api.ui.dialogs;

import com.api.framework.file.filters.SuffixAwareFilter;

import java.awt.Component;
import java.awt.Window;
import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file dialog for loading and saving. The show methods return JFileChooser's answer: 0
 * (APPROVE_OPTION) when the user chose a file.
 */
public interface FileChooserDialogInterface
{
	/**
	 * Asks for files to load, showing only the given filters.
	 *
	 * @param maxFiles how many files may be chosen: 1 for one file, more for several
	 */
	public int showLoadDialog(Component parent, String title, int maxFiles, SuffixAwareFilter[] filters);

	/**
	 * Asks for a file to save to. A chosen name without the suffix gets it.
	 */
	public int showSaveDialog(Window owner, String title, String suffix);

	/**
	 * The filter of the next save dialog.
	 */
	public void setFileFilter(FileFilter filter);

	/**
	 * The file name the next save dialog proposes.
	 */
	public void setBaseSaveFilename(String baseFilename);

	/**
	 * The file chosen in the last dialog, or null when none was.
	 */
	public File getSelectedFile();
}
