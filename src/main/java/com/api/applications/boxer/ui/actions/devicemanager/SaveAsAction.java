/*
 * Saves a copy of the plate or slide holder selected in the device-manager tree to a file the user
 * picks, and can also write a device straight into the user repository under a unique name.
 * actionPerformed finds the device through DeviceCache by the leaf's label and shows a save
 * dialog. It then encodes illegal characters in the chosen base name, appends the .xplt extension
 * when needed, creates the file and serialises the device to XML through _writeDevice. When the
 * file lands directly in the repository folder, the tree is refreshed, the new node is selected
 * and scrolled into view, and an EditAction is run on it. _name and _encodeFileName both split a
 * path at the last separator and the last dot.
 */
package com.api.applications.boxer.ui.actions.devicemanager;

import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.applications.boxer.config.devicemanager.PlateConfig;
import com.api.applications.boxer.config.devicemanager.Slide;
import com.api.applications.boxer.data.xml.XmlWriter;
import com.api.applications.boxer.ui.dialogs.BugFixFileChooser;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.devicemanager.DeviceCache;
import com.api.applications.boxer.ui.frames.devicemanager.IDeviceManagerUI;
import com.api.applications.boxer.utils.Unicode;
import com.api.applications.boxer.utils.WellPlatelFileChooserFilter;
import com.api.framework.util.Debug;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;

@SuppressWarnings("serial")
public class SaveAsAction extends AbstractAction
{
	/*
	 * Member Variables.
	 */

	private final IDeviceManagerUI m_DeviceManagerUI;
	/**
	 * Labels of the tree's category nodes; a leaf's parent label decides whether it is handled as
	 * a plate or a slide holder.
	 */
	private static final String SUBNODE_PLATES = "Plates";
	private static final String SUBNODE_SLIDES = "Slide Holders";

	public SaveAsAction(IDeviceManagerUI deviceManagerUI)
	{
		super();
		m_DeviceManagerUI = deviceManagerUI;
	}
	
	/*
	 * Overridden methods.
	 */
	
	@Override
	public void actionPerformed(final ActionEvent e)
	{
		// Blank defaults: if the selection is not a leaf under one of the two category nodes,
		// these stay as they are and plateFile stays null.
		Plate plate = new Plate(null);
		Slide slide = new Slide(null);
		File plateFile = null;
		File rootRepository = null;
		boolean fileCreated = false;

		DefaultMutableTreeNode selectedNode = m_DeviceManagerUI.getDeviceManagerTreePanel().getM_CurrentSelectedNode();
		rootRepository = new File(PlateConfig.getUserRepositoryPath());
		if (selectedNode != null)
		{
			if(selectedNode.isLeaf() )
			{
				DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) selectedNode.getParent();				
				String selectedNodeString  = (String)selectedNode.getUserObject();
				if (parentNode.getUserObject().equals(SUBNODE_PLATES))
				{
					// Builds a new Plate from the cached plate found by the leaf's label; slide is
					// set to null so only the plate branch runs later.
					plate = new Plate(DeviceCache.getInstance().findSelectedPlateByName(selectedNodeString), null);
					plateFile = new File(plate.getFileConfiguration());
					slide = null;
				}
				else if(parentNode.getUserObject().equals(SUBNODE_SLIDES))
				{
					slide = new Slide(DeviceCache.getInstance().findSelectedSlideByName(selectedNodeString), null);
					plateFile = new File(slide.getFileConfiguration());
					plate = null;
				}				
			}

			// Create a file chooser to save the serialized plate
			JFileChooser fc = new BugFixFileChooser(
					rootRepository.exists() ? rootRepository : FileSystemView.getFileSystemView().getDefaultDirectory(),
					FileSystemView.getFileSystemView());
			
			// Show either files or directories for this menu operation
			fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			fc.setDialogTitle("Save As");
			
			WellPlatelFileChooserFilter ft = new WellPlatelFileChooserFilter();
			fc.addChoosableFileFilter(ft);
			fc.setFileFilter(ft);
			// Preselects the device's current file, as mapped by PlateConfig.asUserFile, so the
			// dialog opens on its existing name.
			fc.setSelectedFile(PlateConfig.asUserFile(plateFile));
			
			String saveDir;

			int returnValue = fc.showSaveDialog((Component) m_DeviceManagerUI);
			if (returnValue == JFileChooser.APPROVE_OPTION)
			{
				// Encode the file name if it contains illegal characters
				File newFile = null;
				if (fc.getSelectedFile() != null)
				{
					File selectedFile = fc.getSelectedFile();
					String encodedFile = null;
					// Only the base name, without folder or extension, is tested; when it has
					// illegal characters only that base name is encoded and the folder and
					// extension are kept.
					if (Unicode.containsIllegalCharacters(_name(selectedFile)))
					{
						encodedFile = _encodeFileName(selectedFile.getPath());
					}
					else
					{
						encodedFile = selectedFile.getPath();
					}
					
					File dFile = new File(encodedFile);
					Debug.info(this, "FILE before extension appended = " + dFile);
					
					// Adds .xplt when the chooser's current filter rejects the path.
					newFile = this._appendExtension(dFile, fc);
					Debug.info(this, "FILE after  extension appended = " + newFile);
					
					// An existing file is never overwritten: that case only logs, and nothing is
					// written.
					if (!newFile.exists())
					{
						try
						{
							// createNewFile returns false if the file appeared in the meantime;
							// fileCreated then stays false and the finally block writes nothing,
							// as it also does after an IOException.
							fileCreated = newFile.createNewFile();
						}
						catch (IOException ioe)
						{
							Debug.warn("Could not create temporary plate flie for rename action");
							BoxerAppWindow.getSharedInstance().displayStatus("Could not create the file " + newFile.getPath());
						}
						finally
						{
							if (fileCreated)
							{
								boolean deviceWritten = false;
								try
								{
									if(plate != null)
									{
										// The device takes its name from the decoded base name of
										// the new file; _name yields null for a path with no
										// separator, and if the decoded name is null the old name
										// is kept.
										String plateName = Unicode.decode(_name(newFile));
										plate.setName( (plateName != null) ? plateName : plate.getName() );
										plate.setFileConfiguration(newFile.getPath());
										// deviceWritten is set only after the write returns, so a
										// failure in the tree updates that follow does not delete
										// the saved file.
										_writeDevice(plate, newFile);
										deviceWritten = true;
										saveDir = newFile.getParent();
										// Plain string comparison: only a parent path spelled
										// exactly like the repository path counts as the
										// repository, and only then is the tree refreshed and the
										// new node selected.
										if (saveDir.equals(rootRepository.getPath()))
										{
											m_DeviceManagerUI.refresh(newFile, 0);
											m_DeviceManagerUI.getDeviceManagerTreePanel().setSelectedNodeByName(plate.getName());										
										}
									}
									else if ( slide != null)
									{
										String slideName = Unicode.decode(_name(newFile));
										slide.setName((slideName != null) ? slideName : slide.getName() );
										slide.setFileConfiguration(newFile.getPath());
										_writeDevice(slide, newFile);
										deviceWritten = true;
										saveDir = newFile.getParent();
										if (saveDir.equals(rootRepository.getPath()))
										{
											m_DeviceManagerUI.refresh(newFile, 3);
											m_DeviceManagerUI.getDeviceManagerTreePanel().setSelectedNodeByName(slide.getName());										
										}
										
									}
									
									// Runs for either device type: the panel's valueChanged
									// handler is called directly with the tree's current selection
									// path, the node is scrolled into view and the editor is
									// opened for it through EditAction.
									saveDir = newFile.getParent();
									if (saveDir.equals(rootRepository.getPath()))
									{
										m_DeviceManagerUI.getDeviceManagerTreePanel().valueChanged(new TreeSelectionEvent(m_DeviceManagerUI.getDeviceManagerTreePanel().getM_Tree(), 
												m_DeviceManagerUI.getDeviceManagerTreePanel().getM_Tree().getSelectionPath(), true, null, null));
										m_DeviceManagerUI.getDeviceManagerTreePanel().scrollRectToVisible(m_DeviceManagerUI.getDeviceManagerTreePanel().getM_Tree().getPathBounds(
												m_DeviceManagerUI.getDeviceManagerTreePanel().getM_Tree().getSelectionPath()));
										new EditAction(m_DeviceManagerUI).actionPerformed(e);
									}
								}
								catch (Exception ex)
								{
									Debug.info(this, "Exception writing new file...");
									if (!deviceWritten)
									{
										// Removes the empty file created above, so a save that
										// failed before writing leaves no file behind.
										_cleanup(newFile.getPath());
										BoxerAppWindow.getSharedInstance().displayStatus("Could not save the file " + newFile.getPath());
									}
								}
							}
						}
					}
					else
					{
						Debug.info(this, "Saving a file that already exists");
					}
				}
				Debug.info(this, "The saved file is " + newFile.getPath());							
			}
		}
		else
		{
			Debug.warn("A plate or slide must be selected before saving.");
			BoxerAppWindow.getSharedInstance().displayStatus("Select a plate/slide before saving.");
		}
	}

	/**
	 * Convenience for encoding the file name part of a path.
	 */
	private String _encodeFileName(final String path)
	{
		
		String name = null;
		String ext = "";
		String plateFileName = null;
		String encodedFileName = null;
		String dest = null;



		// Example: '/repo/My Plate.xplt' splits into folder '/repo', base 'My Plate' and extension
		// '.xplt'; only the base is encoded. A path with no separator returns null.
		int pos = path.lastIndexOf(File.separator);
		if (pos > -1)
		{
			name = path.substring(0, pos);
			plateFileName = path.substring(pos + 1, path.length());
			int idx = plateFileName.lastIndexOf(".");
			if (idx > -1)
			{
				ext  = plateFileName.substring(idx, plateFileName.length());
				plateFileName = plateFileName.substring(0, idx);
			}
			else
			{
				plateFileName = plateFileName.substring(0, plateFileName.length());
			}
			encodedFileName = Unicode.encode(plateFileName, false);
			dest = name + File.separator
					+ encodedFileName + ext;
		}

		return dest;
	}

	/**
	 * Convenience for creating a device file to the root repository.
	 */
	public void writeDevice(final IDevice device)
	{
		File rootRepository = new File(PlateConfig.getUserRepositoryPath());
		// The name is built from the device name and encoded the same way as a chosen file, then
		// made unique in the loop below.
		String deviceName = device.getName() + "." + "xplt";
		String path = _encodeFileName(rootRepository.getAbsolutePath() + File.separator + deviceName);
				


		String workingPath = path;
		File deviceFile = new File(workingPath);
		int i = 0;
		// Tries the plain name first, then inserts a counter before the extension: with 'A.xplt'
		// taken, 'A0.xplt', then 'A1.xplt', and so on.
		while (i < 100 && deviceFile.exists())
		{
			workingPath = path.substring(0, path.length() - ".xplt".length()) + String.format("%d" , i) + ".xplt";
			deviceFile = new File(workingPath);
			i++;
		}
		// When the counter reaches 100 the device is not written, and nothing reports it.
		if (i < 100)
		{
			_writeDevice(device, deviceFile);
		}
	}

	/*
	 * Private methods.
	 */

	private void _writeDevice(final IDevice device, final File file)
	{
		// Wraps the single device in a PlateList root element with version 1.0 and writes the
		// document to the file.
		XmlWriter writer = new XmlWriter();
		writer.
			element("PlateList").
				attribute("version", "1.0").
				elementDevice(device, false).
			end();
		writer.write(file);
	}

	private File _appendExtension(File f, JFileChooser fc)
	{
		String path = f.getPath();

		// Uses the filter selected in the chooser when the dialog closed, which can differ from
		// the one set in actionPerformed if the user switched filters.
		if (!fc.getFileFilter().accept(f))
		{
			path += ".xplt";
		}
		return new File(path);
	}

	/**
	 * Returns the last path component without its last extension, e.g. '/a/b.c.xplt' gives 'b.c';
	 * returns null when the path has no separator.
	 */
	private String _name(File f)
	{
		String path = f.getPath();
		String path1 = null;
		String name = null;
		int pos = path.lastIndexOf(File.separator);
		if (pos > -1)
		{
			path1 = path.substring(pos + 1, path.length());
			int idx = path1.lastIndexOf(".");
			if (idx > -1)
			{
				name = path1.substring(0, idx);
			}
			else
			{
				name = path1.substring(0, path1.length());
			}
		}
		return name;
	}

	private void _cleanup(final String fileNameFull )
	{
		File f = new File(fileNameFull);
		// The result of delete is ignored.
		f.delete();
	}


}
