/*
 * Reads per-channel display ranges from an XML file and applies them to the display scaling model
 * set by setDestinationModels. actionPerformed asks for a file through the chooser of
 * SendVisualsToFileAction, parses it with read and matches the entries to the image's channels
 * with apply. apply reports how many channels it changed; zero brings a message instead of a
 * redraw. read and apply are static and use no UI, and any parse or format error is caught in
 * actionPerformed, logged and shown to the user.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.framework.util.Debug;
import com.api.image.FiveDImage;
import com.api.tools.displayscaling.DisplayScalingModel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Load Visual Settings From File: applies a visual settings file written by "Send Visuals To /
 * File" to the viewer the menu was opened on. Each channel of the viewer's image takes the display
 * range of the file's channel with the same label; where either side has no label, the channel
 * with the same index. Channels the file does not cover keep theirs.
 */
@SuppressWarnings("serial")
public class LoadVisualsFromFileAction extends AbstractAction
{
	private IDataReviewViewerModel m_DataReviewModel = null;
	/**
	 * Both models stay null until setDestinationModels is called; without a scaling model the
	 * action does nothing.
	 */
	private DisplayScalingModel m_DisplayScalingModel = null;

	public LoadVisualsFromFileAction()
	{
	}

	/**
	 * The data review model is given for composite viewers only, and is told to redraw after the
	 * settings are applied.
	 */
	public void setDestinationModels(IDataReviewViewerModel dataReviewModel, DisplayScalingModel displayScalingModel)
	{
		m_DataReviewModel = dataReviewModel;
		m_DisplayScalingModel = displayScalingModel;
	}

	public void actionPerformed(ActionEvent e)
	{
		if ((m_DisplayScalingModel == null) || (m_DisplayScalingModel.get5DImage() == null))
		{
			return;
		}
		JFileChooser chooser = SendVisualsToFileAction.getFileChooser();
		chooser.setDialogTitle("Load Visual Settings From File");
		// A null parent places the chooser without an owner; anything but Load, such as Cancel,
		// leaves the image unchanged.
		if (chooser.showDialog(null, "Load") != JFileChooser.APPROVE_OPTION)
		{
			return;
		}
		File file = chooser.getSelectedFile();
		try
		{
			int applied = apply(read(file), m_DisplayScalingModel);
			// Zero matched channels leaves the model untouched, so only the message is shown.
			if (applied == 0)
			{
				JOptionPane.showMessageDialog(null, "The file holds no settings for the channels of this image.",
						"Visuals", JOptionPane.INFORMATION_MESSAGE);
			}
			else if (m_DataReviewModel != null)
			{
				m_DataReviewModel.notifyCurrentChanged();
			}
		}
		catch (Exception ex)
		{
			Debug.warn(this, "Failed to read the visual settings file " + file.getAbsolutePath(), ex);
			JOptionPane.showMessageDialog(null, "The visual settings file " + file.getAbsolutePath() + " could not be read.",
					"Visuals", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * One entry of a visual settings file.
	 */
	static class ChannelSettings
	{
		final int m_Index;
		final String m_Label;
		final float m_Min;
		final float m_Max;

		ChannelSettings(int index, String label, float min, float max)
		{
			m_Index = index;
			m_Label = label;
			m_Min = min;
			m_Max = max;
		}
	}

	/**
	 * Reads the channel entries of the file.
	 *
	 * @throws Exception when the file is not a visual settings file or an entry is malformed
	 */
	static List<ChannelSettings> read(File file) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Rejects any DOCTYPE, so the parser never loads a DTD or external entities named in the
		// file.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = factory.newDocumentBuilder().parse(file);
		Element root = doc.getDocumentElement();
		if (!SendVisualsToFileAction.ROOT_ELEMENT.equals(root.getTagName()))
		{
			throw new IllegalArgumentException("Not a visual settings file: " + file.getAbsolutePath());
		}
		List<ChannelSettings> settings = new ArrayList<ChannelSettings>();
		// getElementsByTagName searches all descendants in document order, not only direct
		// children of the root.
		NodeList channels = root.getElementsByTagName(SendVisualsToFileAction.CHANNEL_ELEMENT);
		for (int i = 0; i < channels.getLength(); i++)
		{
			Element channel = (Element) channels.item(i);
			// A missing label attribute reads as an empty string, which apply treats as
			// unlabelled; a missing index, min or max makes parsing throw.
			settings.add(new ChannelSettings(Integer.parseInt(channel.getAttribute("index")),
					channel.getAttribute("label"),
					Float.parseFloat(channel.getAttribute("min")),
					Float.parseFloat(channel.getAttribute("max"))));
		}
		return settings;
	}

	/**
	 * Returns the number of channels that took a display range from the settings.
	 */
	static int apply(List<ChannelSettings> settings, DisplayScalingModel model)
	{
		FiveDImage image = model.get5DImage();
		int applied = 0;
		for (int c = 0; c < image.getNumChannels(); c++)
		{
			ChannelSettings match = null;
			String label = image.getChannelLabel(c);
			for (ChannelSettings s : settings)
			{
				// First pass matches by label; when the file repeats a label, the first entry with
				// it wins.
				if ((label != null) && !label.isEmpty() && label.equals(s.m_Label))
				{
					match = s;
					break;
				}
			}
			// The index decides only where a label is missing, so a channel is never given the
			// settings of a channel of another name.
			if (match == null)
			{
				for (ChannelSettings s : settings)
				{
					// Second pass by index, used only when either side is unlabelled: image
					// channel 2 named A takes entry 2 with an empty label, but never entry 2
					// labelled B.
					if ((s.m_Index == c) && ((label == null) || label.isEmpty() || s.m_Label.isEmpty()))
					{
						match = s;
						break;
					}
				}
			}
			if (match != null)
			{
				// min and max are passed on as read; their order is not checked here.
				model.setDisplayMinMax(c, match.m_Min, match.m_Max);
				applied++;
			}
		}
		return applied;
	}
}
