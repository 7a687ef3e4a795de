/*
 * Merges several image stacks into one, driven either by this panel or by calling mergeImageStacks
 * directly. The panel collects .xdce files in a list model, a destination folder and a name, then
 * _startMerge copies those values on the event thread and runs mergeImageStacks in a SwingWorker,
 * so the slow file copying stays off the event thread. mergeImageStacks checks that the protocols
 * are compatible, then rebuilds the first stack's XML around the images of every stack. Each image
 * is copied by _copyImage, which resolves its path and picks a free name; the XML is then written.
 * Results and failures are appended to the result area.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.xml.XmlWriter;
import com.api.applications.boxer.ui.dialogs.BugFixFileChooser;
import com.api.framework.util.Debug;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Merges several image stacks (.xdce files with their images) into one. The stacks must have been
 * acquired with merge-compatible protocols (AcquisitionProtocol.isMergeCompatible). The merged
 * stack is the first stack's description with the images of all the stacks, a new UUID and a
 * MergeHistory element that lists the merged stacks; it and copies of all the images are written
 * into the destination folder. An image whose name is already taken there gets a number added.
 */
public class MergeImageStacksPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * The stacks in the order they were added; the first one supplies the merged description,
	 * protocol and default destination.
	 */
	private final DefaultListModel<File> m_Stacks = new DefaultListModel<File>();
	private final JList<File> m_StackList = new JList<File>(m_Stacks);
	private final JTextField m_DestinationField = new JTextField(30);
	private final JTextField m_NameField = new JTextField("Merged", 20);
	private final JButton m_MergeButton = new JButton("Merge");
	private final JButton m_CancelButton = new JButton("Cancel");
	private final JTextArea m_ResultArea = new JTextArea(5, 50);
	/**
	 * Made on first use and then kept, so later Add clicks reuse the same chooser and its
	 * settings.
	 */
	private BugFixFileChooser m_StackChooser = null;

	public MergeImageStacksPanel()
	{
		super(new BorderLayout(5, 5));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JPanel stacksPanel = new JPanel(new BorderLayout());
		stacksPanel.setBorder(BorderFactory.createTitledBorder("Image stacks to merge"));
		m_StackList.setVisibleRowCount(8);
		stacksPanel.add(new JScrollPane(m_StackList), BorderLayout.CENTER);
		JButton addButton = new JButton("Add Image Stacks...");
		JButton removeButton = new JButton("Remove");
		addButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_addImageStacks();
			}
		});
		removeButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				for (File f : m_StackList.getSelectedValuesList())
					m_Stacks.removeElement(f);
			}
		});
		JPanel stackButtons = new JPanel(new FlowLayout(FlowLayout.LEADING));
		stackButtons.add(addButton);
		stackButtons.add(removeButton);
		stacksPanel.add(stackButtons, BorderLayout.SOUTH);

		JPanel destinationPanel = new JPanel(new GridBagLayout());
		destinationPanel.setBorder(BorderFactory.createTitledBorder("Merged image stack"));
		JButton browseButton = new JButton("Browse...");
		browseButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_chooseDestination();
			}
		});
		Insets insets = new Insets(2, 2, 2, 2);
		destinationPanel.add(new JLabel("Destination folder:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		destinationPanel.add(m_DestinationField, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		destinationPanel.add(browseButton, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		destinationPanel.add(new JLabel("Name:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		destinationPanel.add(m_NameField, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		m_ResultArea.setEditable(false);
		m_MergeButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_startMerge();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		buttons.add(m_MergeButton);
		buttons.add(m_CancelButton);
		JPanel south = new JPanel(new BorderLayout());
		south.add(destinationPanel, BorderLayout.NORTH);
		south.add(new JScrollPane(m_ResultArea), BorderLayout.CENTER);
		south.add(buttons, BorderLayout.SOUTH);

		add(stacksPanel, BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);
	}

	/**
	 * The button that the frame or dialog holding the panel closes it with.
	 */
	public JButton getCancelButton()
	{
		return m_CancelButton;
	}

	/**
	 * Merges the image stacks into destinationFolder/name.xdce.
	 *
	 * @return the merged image stack file
	 */
	public static File mergeImageStacks(List<File> stacks, File destinationFolder, String name) throws Exception
	{
		// Only the count is checked here; two entries for the same file pass this check.
		if (stacks.size() < 2)
			throw new IllegalArgumentException("Choose at least two image stacks to merge.");
		// The name gets ".xdce" only when it does not already end with it, and the test is
		// case-sensitive: "Merged" gives "Merged.xdce", while "Plate.XDCE" gives
		// "Plate.XDCE.xdce".
		File merged = new File(destinationFolder, name.endsWith(".xdce") ? name : name + ".xdce");
		for (File stack : stacks)
		{
			// Absolute paths are compared so that a relative and an absolute path to the same file
			// still match; the output file is written last and would otherwise replace one of its
			// own sources.
			if (stack.getAbsoluteFile().equals(merged.getAbsoluteFile()))
				throw new IllegalArgumentException("The merged image stack would replace " + stack);
		}

		// the acquisition settings must agree
		AcquisitionProtocol first = ProtocolConfig.loadFile(stacks.get(0), false);
		// Every other stack is tested against the first one only, so compatibility among the later
		// stacks is not checked pairwise.
		for (File stack : stacks.subList(1, stacks.size()))
		{
			if (!first.isMergeCompatible(ProtocolConfig.loadFile(stack, false)))
				throw new IllegalArgumentException(stack.getName() + " was not acquired with settings compatible with " + stacks.get(0).getName() + ".");
		}

		// The folder must exist before _copyImage runs, because the image copies go into it before
		// the XML is written.
		if (!destinationFolder.isDirectory() && !destinationFolder.mkdirs())
			throw new IOException("Cannot create the folder " + destinationFolder);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// The first stack's document is the target; its Image elements are detached here and
		// appended again in the loop below, so all images end up in stack order with their
		// filename attributes rewritten.
		Document target = factory.newDocumentBuilder().parse(stacks.get(0));
		List<Element> firstImages = _images(target);
		if (firstImages.isEmpty())
			throw new IOException(stacks.get(0).getName() + " holds no images.");
		// The first image's parent receives the images of all stacks; a first stack with no images
		// is rejected above, since this container could not be found.
		Node imagesElement = firstImages.get(0).getParentNode();
		for (Element image : firstImages)
			imagesElement.removeChild(image);

		int count = 0;
		for (File stack : stacks)
		{
			// The first stack reuses the parsed target and its detached image list, because those
			// Image elements are no longer in the tree for _images to find; later stacks are
			// parsed fresh.
			Document source = (stack == stacks.get(0)) ? target : factory.newDocumentBuilder().parse(stack);
			List<Element> images = (stack == stacks.get(0)) ? firstImages : _images(source);
			for (Element image : images)
			{
				// The filename is rewritten before importNode so the deep copy carries the new
				// name; for a clash, the copy of "a.tif" may be recorded as "a (2).tif".
				image.setAttribute("filename", _copyImage(stack, image.getAttribute("filename"), destinationFolder));
				imagesElement.appendChild(target.importNode(image, true));
				count++;
			}
		}
		// The attribute is updated only when the first stack's Images element already had it;
		// count includes the images of every stack.
		if (imagesElement instanceof Element && ((Element) imagesElement).hasAttribute("number_of_images"))
			((Element) imagesElement).setAttribute("number_of_images", XmlWriter.formatNumberOfImages(count));

		Element root = target.getDocumentElement();
		NodeList uuids = root.getElementsByTagName("UUID");
		// Only the first UUID element in document order gets a new random value, so the merged
		// stack is not identified with the first source.
		if (uuids.getLength() > 0)
			((Element) uuids.item(0)).setAttribute("value", UUID.randomUUID().toString());

		Element history = target.createElement("MergeHistory");
		// Local time, second precision; one Source child per input follows, in the order the
		// stacks were given.
		history.setAttribute("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		for (File stack : stacks)
		{
			Element source = target.createElement("Source");
			source.setAttribute("file", stack.getAbsolutePath());
			history.appendChild(source);
		}
		root.appendChild(history);

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		// The transformer writes the whole target document, replacing any existing file of that
		// name.
		transformer.transform(new DOMSource(target), new StreamResult(merged));
		Debug.info("Merged " + stacks.size() + " image stacks (" + count + " images) into " + merged.getAbsolutePath());
		return merged;
	}

	/** The Image elements of an image stack: the children of its Images element. */
	private static List<Element> _images(Document doc)
	{
		// getElementsByTagName searches the whole document in order; the parent-name test keeps
		// only direct children of an element named exactly "Images", so Image elements nested
		// elsewhere are ignored.
		List<Element> images = new ArrayList<Element>();
		NodeList all = doc.getElementsByTagName("Image");
		for (int i = 0; i < all.getLength(); i++)
		{
			Node parent = all.item(i).getParentNode();
			if (parent != null && "Images".equals(parent.getNodeName()))
				images.add((Element) all.item(i));
		}
		return images;
	}

	/**
	 * Copies an image of a stack into the folder under a name not yet taken there.
	 *
	 * @return the name of the copy
	 */
	private static String _copyImage(File stack, String fileName, File folder) throws IOException
	{
		File source = new File(fileName);
		// A relative filename is taken as relative to the folder of the .xdce file, not to the
		// working directory.
		if (!source.isAbsolute())
			source = new File(stack.getAbsoluteFile().getParentFile(), fileName);
		String name = source.getName();
		int dot = name.lastIndexOf('.');
		// The split is at the last dot, and only when dot > 0: "a.b.tif" gives "a.b" and ".tif",
		// while ".hidden" has no suffix and becomes ".hidden (2)".
		String base = (dot > 0) ? name.substring(0, dot) : name;
		String suffix = (dot > 0) ? name.substring(dot) : "";
		File copy = new File(folder, name);
		// Numbering starts at 2 and rises until a name is free; images from different stacks with
		// the same name therefore become "x.tif", "x (2).tif", "x (3).tif" in merge order.
		for (int n = 2; copy.exists(); n++)
			copy = new File(folder, base + " (" + n + ")" + suffix);
		Files.copy(source.toPath(), copy.toPath());
		return copy.getName();
	}

	private void _addImageStacks()
	{
		if (m_StackChooser == null)
		{
			m_StackChooser = new BugFixFileChooser("Add Image Stacks");
			m_StackChooser.setMultiSelectionEnabled(true);
			m_StackChooser.setFileFilter(new FileNameExtensionFilter("Image Stacks (*.xdce)", "xdce"));
		}
		if (m_StackChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			for (File f : m_StackChooser.getSelectedFiles())
			{
				// File.equals decides duplicates, so the same file chosen twice is listed once.
				if (!m_Stacks.contains(f))
					m_Stacks.addElement(f);
			}
			// The default destination is a "Merged" folder beside the first stack's folder:
			// "/data/run1/plate.xdce" gives "/data/Merged". It is filled in only while the field
			// is blank.
			if (m_DestinationField.getText().trim().isEmpty() && !m_Stacks.isEmpty())
				m_DestinationField.setText(new File(m_Stacks.get(0).getAbsoluteFile().getParentFile().getParentFile(), "Merged").getAbsolutePath());
		}
	}

	private void _chooseDestination()
	{
		BugFixFileChooser chooser = new BugFixFileChooser("Destination Folder");
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showDialog(this, "Select") == JFileChooser.APPROVE_OPTION)
			m_DestinationField.setText(chooser.getSelectedFile().getAbsolutePath());
	}

	private void _startMerge()
	{
		// The list model and text fields are read here on the event thread; the worker only sees
		// these copies.
		final List<File> stacks = new ArrayList<File>();
		for (int i = 0; i < m_Stacks.size(); i++)
			stacks.add(m_Stacks.get(i));
		final String destination = m_DestinationField.getText().trim();
		final String name = m_NameField.getText().trim();
		// Only blank fields are caught here; the stack count and the compatibility errors come
		// back from mergeImageStacks through done.
		if (destination.isEmpty() || name.isEmpty())
		{
			m_ResultArea.append("Choose the destination folder and the name of the merged image stack.\n");
			return;
		}
		// The button stays disabled until done runs, whether the merge succeeded or failed, so
		// that a second merge is not started on top of this one.
		m_MergeButton.setEnabled(false);
		m_ResultArea.append("Merging " + stacks.size() + " image stacks...\n");
		new SwingWorker<File, Void>()
		{
			@Override
			protected File doInBackground() throws Exception
			{
				return mergeImageStacks(stacks, new File(destination), name);
			}

			@Override
			protected void done()
			{
				m_MergeButton.setEnabled(true);
				try
				{
					m_ResultArea.append("Wrote the merged image stack " + get().getAbsolutePath() + "\n");
				}
				catch (Exception e)
				{
					// get() wraps a failure of doInBackground in an ExecutionException, so the
					// cause holds the message meant for the user.
					Throwable cause = (e.getCause() != null) ? e.getCause() : e;
					Debug.warn(MergeImageStacksPanel.this, "Merging the image stacks failed", cause);
					m_ResultArea.append("Merging failed: " + cause.getMessage() + "\n");
				}
			}
		}.execute();
	}
}
