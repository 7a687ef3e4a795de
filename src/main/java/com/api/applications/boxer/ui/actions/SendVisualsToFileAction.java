/*
 * Saves the per-channel display range of a viewer's display scaling model to an XML file with the
 * .visx extension. Each constructor reads the scaling model from the viewer once: the colour model
 * of a composite viewer, or the model of a single-channel viewer's focused panel. actionPerformed
 * checks that the model has an image, asks for a file through the chooser from getFileChooser,
 * adds the extension when it is missing, then calls write and reports the result in a dialog.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.data.xml.XmlWriter;
import com.api.applications.boxer.ui.datareview.renderers.CompositeViewer;
import com.api.applications.boxer.ui.datareview.renderers.SingleChannelViewer;
import com.api.applications.boxer.ui.dialogs.BugFixFileChooser;
import com.api.framework.util.Debug;
import com.api.image.FiveDImage;
import com.api.tools.displayscaling.DisplayScalingModel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Send Visuals To / File: writes the display settings of a viewer (the display range of each
 * channel, with the channel's label) to a visual settings file, which "Load Visual Settings From
 * File" applies to another viewer.
 * <pre>
 * &lt;visual_settings&gt;
 *   &lt;channel index="0" label="DAPI" min="120.0" max="3400.0"/&gt;
 * &lt;/visual_settings&gt;
 * </pre>
 */
@SuppressWarnings("serial")
public class SendVisualsToFileAction extends AbstractAction
{
	/**
	 * The chosen file name is compared with this in lower case, so "a.VISX" is kept as it is.
	 */
	static final String FILE_EXTENSION = "visx";
	static final String ROOT_ELEMENT = "visual_settings";
	static final String CHANNEL_ELEMENT = "channel";

	private static JFileChooser s_FileChooser = null;

	private final Component m_Viewer;
	private final DisplayScalingModel m_DisplayScalingModel;

	public SendVisualsToFileAction(CompositeViewer viewer)
	{
		// A viewer that is not an AWT component leaves m_Viewer null, and the dialogs then open
		// with no parent component.
		m_Viewer = (viewer instanceof Component) ? (Component) viewer : null;
		// The model is read once here, so this action always saves the model the viewer held at
		// construction.
		m_DisplayScalingModel = viewer.getColorDisplayScalingModel();
	}

	public SendVisualsToFileAction(SingleChannelViewer viewer)
	{
		m_Viewer = (viewer instanceof Component) ? (Component) viewer : null;
		// The focused panel is taken at construction, so the settings saved come from the panel
		// that had focus then, even if focus moves later.
		m_DisplayScalingModel = viewer.getFocusedImagePanel().getDisplayScalingModel();
	}

	/**
	 * The chooser shared by the send and load actions, so both open in the folder used last.
	 */
	static synchronized JFileChooser getFileChooser()
	{
		// Built on the first call only; its filter and files-only mode are set then and never
		// reset.
		if (s_FileChooser == null)
		{
			s_FileChooser = new BugFixFileChooser();
			s_FileChooser.setFileFilter(new FileNameExtensionFilter("Visual Settings (*." + FILE_EXTENSION + ")", FILE_EXTENSION));
			s_FileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		}
		return s_FileChooser;
	}

	public void actionPerformed(ActionEvent e)
	{
		FiveDImage image = (m_DisplayScalingModel != null) ? m_DisplayScalingModel.get5DImage() : null;
		if (image == null)
		{
			JOptionPane.showMessageDialog(m_Viewer, "There is no image to take the visual settings from.",
					"Visuals", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		JFileChooser chooser = getFileChooser();
		chooser.setDialogTitle("Send Visual Settings To File");
		if (chooser.showDialog(m_Viewer, "Save") != JFileChooser.APPROVE_OPTION)
		{
			return;
		}
		File file = chooser.getSelectedFile();
		// For "plate1" the file becomes "plate1.visx"; "plate1.VISX" is kept as it is.
		if (!file.getName().toLowerCase().endsWith("." + FILE_EXTENSION))
		{
			file = new File(file.getPath() + "." + FILE_EXTENSION);
		}
		if (write(m_DisplayScalingModel, file))
		{
			JOptionPane.showMessageDialog(m_Viewer, "Saved the visual settings to " + file.getAbsolutePath(),
					"Visuals", JOptionPane.INFORMATION_MESSAGE);
		}
		else
		{
			JOptionPane.showMessageDialog(m_Viewer, "Failed to save the visual settings to " + file.getAbsolutePath(),
					"Visuals", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Writes one channel entry per channel of the model's image. Returns whether the file was
	 * written.
	 */
	static boolean write(DisplayScalingModel model, File file)
	{
		// The image is checked again here because write is also reachable within the package
		// without actionPerformed's check.
		FiveDImage image = model.get5DImage();
		if (image == null)
		{
			return false;
		}
		XmlWriter writer = new XmlWriter();
		writer.element(ROOT_ELEMENT);
		// Channel indexes run from 0 to getNumChannels() - 1. A null label is written as an empty
		// string, and min and max use Java's double text form, for example 120.0.
		for (int c = 0; c < image.getNumChannels(); c++)
		{
			String label = image.getChannelLabel(c);
			writer.element(CHANNEL_ELEMENT)
				.attribute("index", String.valueOf(c))
				.attribute("label", (label != null) ? label : "")
				.attribute("min", String.valueOf(model.getDisplayMin(c)))
				.attribute("max", String.valueOf(model.getDisplayMax(c)))
				.end();
		}
		writer.end();
		writer.write(file);
		// Success is judged after writing: the path must be a regular file of non-zero length.
		if (!file.isFile() || file.length() == 0)
		{
			Debug.warn("Failed to write the visual settings file " + file.getAbsolutePath());
			return false;
		}
		return true;
	}
}
