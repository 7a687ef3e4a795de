/*
 * Runs the load and save dialogs and keeps the last chosen file until the next dialog. Each show
 * method builds a new FileChooser, starts it in the folder stored under its preference key, and
 * after approval records the chosen file's parent folder under that key. The save filter and base
 * file name come from their setters and stay set for every later save dialog, not just the next
 * one.
 */
package com.api.ui.dialogs.impl;

import com.api.framework.file.filters.SuffixAwareFilter;
import com.api.ui.dialogs.FileChooser;
import com.api.ui.dialogs.FileChooserDialogInterface;
import com.api.ui.dialogs.FileChooserPreferences;

import java.awt.Component;
import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * File dialog for image files. A load dialog opens in the folder of the last load (the
 * preference "last_load_path") and a save dialog in the folder of the last save; each dialog
 * remembers the folder of the file chosen in it.
 */
public class ImageFileChooserImpl implements FileChooserDialogInterface
{
	/**
	 * Used as the dialog's parent whenever a show method is given null.
	 */
	private final Component m_Parent;
	private final FileChooserPreferences m_Preferences = new FileChooserPreferences();
	private FileFilter m_SaveFileFilter;
	private String m_BaseSaveFilename;
	private File m_SelectedFile;

	public ImageFileChooserImpl(Component parent)
	{
		m_Parent = parent;
	}

	@Override
	public int showLoadDialog(Component parent, String title, int maxFiles, SuffixAwareFilter[] filters)
	{
		JFileChooser chooser = new FileChooser();
		chooser.setDialogTitle(title);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(maxFiles > 1);
		if (filters != null && filters.length > 0)
		{
			// The "all files" entry is removed only when filters are given, and the first filter
			// is selected at the start.
			chooser.setAcceptAllFileFilterUsed(false);
			for (SuffixAwareFilter filter : filters)
			{
				chooser.addChoosableFileFilter(filter);
			}
			chooser.setFileFilter(filters[0]);
		}
		_setStartFolder(chooser, FileChooserPreferences.ATTRIBUTE_LAST_LOAD_PATH);

		int result = chooser.showOpenDialog(parent != null ? parent : m_Parent);
		// Cleared before the result is checked, so a cancelled dialog makes getSelectedFile return
		// null and not an earlier choice.
		m_SelectedFile = null;
		if (result == JFileChooser.APPROVE_OPTION)
		{
			m_SelectedFile = chooser.getSelectedFile();
			_rememberFolder(m_SelectedFile, FileChooserPreferences.ATTRIBUTE_LAST_LOAD_PATH);
		}
		return result;
	}

	@Override
	public int showSaveDialog(Window owner, String title, String suffix)
	{
		JFileChooser chooser = new FileChooser();
		chooser.setDialogTitle(title);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (m_SaveFileFilter != null)
		{
			chooser.setFileFilter(m_SaveFileFilter);
		}
		// Must come before setSelectedFile, whose path is built from the current directory set
		// here.
		_setStartFolder(chooser, FileChooserPreferences.ATTRIBUTE_LAST_SAVE_PATH);
		if (m_BaseSaveFilename != null && m_BaseSaveFilename.length() > 0)
		{
			String name = m_BaseSaveFilename;
			// The suffix check ignores case: "scan" with "png" becomes "scan.png", and "Scan.PNG"
			// stays as it is.
			if (suffix != null && suffix.length() > 0 && !name.toLowerCase().endsWith("." + suffix.toLowerCase()))
			{
				name += "." + suffix;
			}
			// getName drops any folder in the base name, so "out/scan" is proposed as "scan.png"
			// inside the start folder.
			chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), new File(name).getName()));
		}

		int result = chooser.showSaveDialog(owner != null ? owner : m_Parent);
		m_SelectedFile = null;
		if (result == JFileChooser.APPROVE_OPTION)
		{
			File file = chooser.getSelectedFile();
			if (file != null && suffix != null && suffix.length() > 0
				&& !file.getName().toLowerCase().endsWith("." + suffix.toLowerCase()))
			{
				// A typed "a" becomes "a.png", and "a.jpg" becomes "a.jpg.png", since only the
				// given suffix counts.
				file = new File(file.getPath() + "." + suffix);
			}
			m_SelectedFile = file;
			_rememberFolder(file, FileChooserPreferences.ATTRIBUTE_LAST_SAVE_PATH);
		}
		return result;
	}

	@Override
	public void setFileFilter(FileFilter filter)
	{
		m_SaveFileFilter = filter;
	}

	@Override
	public void setBaseSaveFilename(String baseFilename)
	{
		m_BaseSaveFilename = baseFilename;
	}

	@Override
	public File getSelectedFile()
	{
		return m_SelectedFile;
	}

	private void _setStartFolder(JFileChooser chooser, String key)
	{
		String path = m_Preferences.getAttribute(key);
		// An empty preference, or a path that is no longer a folder, leaves the chooser on its
		// default folder.
		if (path != null && path.length() > 0)
		{
			File folder = new File(path);
			if (folder.isDirectory())
			{
				chooser.setCurrentDirectory(folder);
			}
		}
	}

	private void _rememberFolder(File file, String key)
	{
		// The absolute form lets a bare relative name still yield a parent folder; a file with no
		// parent stores nothing.
		if (file != null && file.getAbsoluteFile().getParentFile() != null)
		{
			m_Preferences.setAttribute(key, file.getAbsoluteFile().getParent());
		}
	}
}
