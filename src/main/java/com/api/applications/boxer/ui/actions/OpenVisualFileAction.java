/*
 * Reads a colormap from an XML file the user picks and applies it to one image panel, which is
 * chosen by the window's current display mode. actionPerformed uses the window's visual file
 * chooser, turns the file into an int array with readColorMap, then finds the target with
 * _getTargetPanel and gives it the array. The file is read before the panel is looked up, so a bad
 * file is reported even when there is no viewer. Every failure ends the action with a dialog and
 * leaves the panel's colormap unchanged.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.datareview.renderers.DataReviewCompositeRenderer;
import com.api.applications.boxer.ui.datareview.renderers.ProtocolByChannelRenderer;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.framework.util.Debug;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Opens a visual file (a colormap saved by SaveVisualFileAction) and shows the image of the
 * current mode with it: the focused viewer of the image explorer in Review mode, otherwise the
 * channel viewer of the Setup mode.
 */
@SuppressWarnings("serial")
public class OpenVisualFileAction extends AbstractAction
{
	private final BoxerAppWindow m_MainFrame;

	public OpenVisualFileAction(BoxerAppWindow mainFrame)
	{
		m_MainFrame = mainFrame;
	}

	public void actionPerformed(ActionEvent event)
	{
		JFileChooser chooser = m_MainFrame.getVisualFileChooser();
		// The title is set on every call because the chooser object belongs to the window, not to
		// this action.
		chooser.setDialogTitle("Open Visual File");
		if (chooser.showDialog(m_MainFrame, "Open") != JFileChooser.APPROVE_OPTION)
		{
			return;
		}
		File file = chooser.getSelectedFile();
		int[] colormap;
		try
		{
			colormap = readColorMap(file);
		}
		catch (Exception ex)
		{
			// Any exception from reading is caught here, including parser errors, malformed
			// numbers and bad indexes, and is reported with a single dialog.
			Debug.warn(this, "Failed to read the visual file " + file.getAbsolutePath(), ex);
			JOptionPane.showMessageDialog(m_MainFrame, "The visual file " + file.getAbsolutePath() + " could not be read.",
					"Visuals", JOptionPane.ERROR_MESSAGE);
			return;
		}

		ViewerImagePanel panel = _getTargetPanel();
		if (panel == null)
		{
			JOptionPane.showMessageDialog(m_MainFrame, "There is no image viewer to show the colormap in.",
					"Visuals", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		panel.setColormap(colormap);
		m_MainFrame.displayStatus("Visuals", "Opened colormap " + file.getName());
	}

	/**
	 * In Review mode the target is the focused panel of the active explorer; in any other mode it
	 * is the viewer panel of the channel renderer. The result is null when that source has no
	 * panel.
	 */
	private ViewerImagePanel _getTargetPanel()
	{
		if (m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_DATA_REVIEW)
		{
			DataReviewCompositeRenderer explorer = m_MainFrame.getActiveImageExplorer();
			return (explorer != null) ? explorer.getFocusedImagePanel() : null;
		}
		ProtocolByChannelRenderer renderer = BoxerAppWindow.getProtocolByChannelRenderer();
		return (renderer != null) ? renderer.getViewerPanel() : null;
	}

	/**
	 * Reads the colormap element of a visual file: one inflection point per colormap index, each
	 * packed as red, green and blue bytes (0xRRGGBB). Indexes the file skips stay black.
	 *
	 * @throws Exception when the file holds no colormap or a point is malformed
	 */
	static int[] readColorMap(File file) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// The parser is set to refuse any document that has a DOCTYPE declaration, so such a file
		// fails to parse and the caller reports it as unreadable.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = factory.newDocumentBuilder().parse(file);
		Element root = doc.getDocumentElement();
		if (!"colormap".equals(root.getTagName()))
		{
			throw new IllegalArgumentException("Not a visual file: " + file.getAbsolutePath());
		}
		NodeList points = root.getElementsByTagName("inflection_point");
		if (points.getLength() == 0)
		{
			throw new IllegalArgumentException("The visual file has no colormap points: " + file.getAbsolutePath());
		}
		// The array is sized to the highest point index plus one: points 0, 5 and 2 give a length
		// of 6, and indexes 1, 3 and 4 stay 0.
		int size = 0;
		for (int i = 0; i < points.getLength(); i++)
		{
			size = Math.max(size, Integer.parseInt(((Element) points.item(i)).getAttribute("point")) + 1);
		}
		int[] colormap = new int[size];
		for (int i = 0; i < points.getLength(); i++)
		{
			Element point = (Element) points.item(i);
			// Each component keeps only its low 8 bits, so red 300 is stored as 44; red 255, green
			// 128 and blue 0 pack to 0xFF8000.
			int r = Integer.parseInt(point.getAttribute("red")) & 0xFF;
			int g = Integer.parseInt(point.getAttribute("green")) & 0xFF;
			int b = Integer.parseInt(point.getAttribute("blue")) & 0xFF;
			// When a point index appears twice, the later entry wins. A negative index throws, and
			// the caller reports the file as unreadable.
			colormap[Integer.parseInt(point.getAttribute("point"))] = (r << 16) | (g << 8) | b;
		}
		return colormap;
	}
}
