/*
 * A JFileChooser whose constructors each call the matching JFileChooser constructor and then pass
 * the chooser to customize. The String constructor also sets the dialog title, and customize has
 * an empty body here.
 */
package com.api.applications.boxer.ui.dialogs;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

public class BugFixFileChooser extends JFileChooser
{
	public BugFixFileChooser()
	{
		super();
		customize(this);
	}

	public BugFixFileChooser(File currentDirectory)
	{
		super(currentDirectory);
		customize(this);
	}

	public BugFixFileChooser(File currentDirectory,
	  FileSystemView fsv)
	{
		super(currentDirectory, fsv);
		customize(this);
	}

	public BugFixFileChooser(String title)
	{
		super();
		setDialogTitle(title);
		customize(this);
	}

	public BugFixFileChooser(FileSystemView fsv)
	{
		super(fsv);
		customize(this);
	}

	/**
	 * Runs from every constructor, after the superclass constructor has finished.
	 */
	public void customize(JComponent parent)
	{
	}
}
