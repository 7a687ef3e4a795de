/*
 * Lets the user pick a TIFF file, loads it as a five-dimensional image, and shows it in the
 * focused panel of the Review mode's image explorer as a composite holding one clone of the image
 * per channel. The file chooser is kept in a field between calls and first opens in the image
 * stack destination folder from the preferences. The steps run in a fixed order: Review mode is
 * displayed before the explorer is looked up, the composite is filled before it is handed to the
 * panel, and the zoom is fitted to the loaded image. A file that fails to load ends with an error
 * dialog, while a missing panel or a memory failure only logs a warning.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.ui.datareview.renderers.DataReviewCompositeRenderer;
import com.api.applications.boxer.ui.dialogs.BugFixFileChooser;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.applications.boxer.utils.TiffFileChooserFilter;
import com.api.framework.util.Debug;
import com.api.image.FiveDImage;
import com.api.image.ImageUtil;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.exception.InvalidFileFormatException;
import com.api.image.formats.CompositeImage;
import com.api.image.formats.TiffImage;
import com.api.image.formats.attributes.FiveDImageCompositeAttributes;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Opens a TIFF image file and shows it in the image explorer of the Review mode, one composite
 * channel per channel of the file, as "Load Image from .TIFF File" does for a viewer.
 */
@SuppressWarnings("serial")
public class OpenImageAction extends AbstractAction
{
	private final BoxerAppWindow m_MainFrame;
	private JFileChooser m_Chooser = null;

	public OpenImageAction(BoxerAppWindow mainFrame)
	{
		m_MainFrame = mainFrame;
	}

	public void actionPerformed(ActionEvent event)
	{
		// Built on first use and kept, so the next open starts where this one ended.
		if (m_Chooser == null)
		{
			m_Chooser = new BugFixFileChooser("Open Image");
			m_Chooser.setCurrentDirectory(new File(PreferenceConfigInfo.getSharedInstance().getUserImageStackDestinationDir()));
			m_Chooser.setFileFilter(new TiffFileChooserFilter());
		}
		if (m_Chooser.showOpenDialog(m_MainFrame) != JFileChooser.APPROVE_OPTION)
		{
			return;
		}
		File file = m_Chooser.getSelectedFile();
		// A null result is the only load failure this method checks for.
		FiveDImage image = ImageUtil.loadImageFromFile(file.getAbsolutePath(), "DAPI | DAPI");
		if (image == null)
		{
			JOptionPane.showMessageDialog(m_MainFrame, "The image " + file.getAbsolutePath() + " could not be opened.",
					"Open Image", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Review mode is displayed before the explorer is looked up, so the image is placed in the
		// mode that is being shown; a null explorer or panel then ends the action with only a log
		// entry.
		m_MainFrame.displayDataReviewModeUI();
		DataReviewCompositeRenderer explorer = m_MainFrame.getActiveImageExplorer();
		ViewerImagePanel panel = (explorer != null) ? explorer.getFocusedImagePanel() : null;
		if (panel == null)
		{
			Debug.warn(this, "No image explorer to show " + file.getAbsolutePath());
			return;
		}

		CompositeImage composite;
		try
		{
			composite = new CompositeImage();
		}
		catch (FailedToAllocateMemoryException e)
		{
			Debug.warn(this, "Failed to allocate memory for composite image");
			return;
		}
		// Each channel of the file becomes its own clone of the loaded image, pointed at that
		// channel. A channel that fails is logged and skipped.
		for (int i = 0; i < image.getNumChannels(); i++)
		{
			try
			{
				// The clone must be a TiffImage so that a TIFF channel can be selected on it; each
				// clone gets one channel index i, from 0 to getNumChannels() - 1, which is also
				// passed to the composite attributes.
				TiffImage channel = (TiffImage) image.clone();
				channel.setCurrentTiffChannel(i);
				channel.setColorFromChannelWavelength(i);
				composite.addImage(channel, new FiveDImageCompositeAttributes(null, i, 0, 0), false, true);
			}
			catch (InvalidFileFormatException e)
			{
				Debug.warn(this, "Failed to add image to composite", e);
			}
		}
		// The zoom is computed from the loaded image, which every channel clone was cloned from,
		// and it is marked as set before the composite is shown.
		panel.determineZoomToFitScale(image);
		panel.setZoomSet(true);
		panel.set5DImage(composite);
		// replace removes every ".tif" and is case-sensitive: "scan.tif" gives "TIFF Image: scan",
		// while "scan.TIF" keeps its extension.
		String title = "TIFF Image: " + file.getName().replace(".tif", "");
		if (explorer.getFocusedRenderer() != null)
		{
			explorer.getFocusedRenderer().setTitle(title);
		}
		explorer.updateFrameTitle(title);
	}
}
