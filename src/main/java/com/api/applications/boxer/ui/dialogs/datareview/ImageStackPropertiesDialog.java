/*
 * Shows a modal dialog with three tabs for one image stack: an HTML summary, a report panel loaded
 * from the stack's file, and a property tree that Parser builds from that file. refresh fills all
 * three from an ImageStack. It must run before any tree node is expanded, because the lazy TIFF
 * lookup reads the stored stack. Each GUIDNode gets its TIFF metadata when it is first about to
 * expand. The set of loaded nodes is cleared on every refresh.
 */
package com.api.applications.boxer.ui.dialogs.datareview;

import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.PerformanceEvent;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.ui.panels.ReportPanel;
import com.api.applications.boxer.utils.BoxerUtil;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.image.ImageUtil;
import com.api.image.formats.FileFormat;
import com.api.image.formats.TiffImage;
import com.api.image.formats.codecs.IDecoder;
import com.api.iwl.util.GuiUtil;
import com.api.ui.panels.FiveDInfoPanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class ImageStackPropertiesDialog extends JDialog implements TreeWillExpandListener
{
    private final Frame m_Parent;
	/**
	 * This fixed size is used both to centre the window and as its preferred size.
	 */
	private final int m_DialogWidth = 900, m_DialogHeight = 720;
    private final Container m_Container;
    private FiveDInfoPanel m_MetadataTabPanel;
    private final Parser parser;
    private final JTree m_Tree = new JTree();
    private DefaultTreeModel defaultTreeModel;
    private ReportPanel m_DataExporter;
    private JTabbedPane m_TabbedPane;
    private JEditorPane m_SummaryEditorPane;
	private ImageStack m_ImageStack;
	/**
	 * Holds the GUID nodes whose TIFF attributes have already been added, so a node is filled only
	 * on its first expansion after a refresh.
	 */
	private final Set<Object> m_LoadedGuidNodes = new HashSet<Object>();

    public ImageStackPropertiesDialog(Frame parent)
    {
        // Passing true makes the dialog modal.
        super(parent, true);
        setTitle("Image Stack Properties");
        setResizable(true);
        GuiUtil.centerWindow(this, m_DialogWidth, m_DialogHeight);
        // The icon is set on the parent frame, not on this dialog.
        parent.setIconImage(SimpleImageIcon.loadImageIcon("/images/data_review_mode20.png").getImage());
        m_Parent = parent;
        parser = new Parser();
        m_Container = getContentPane();
        _createUI();
        // Expansion events from the tree drive the lazy loading of attributes.
        m_Tree.addTreeWillExpandListener(this);
    }

    @Override
    public Dimension getPreferredSize()
    {
        return new Dimension (m_DialogWidth, m_DialogHeight);
    }

    private void _createUI()
    {
    	m_TabbedPane = new JTabbedPane();
    	m_Container.add(m_TabbedPane, BorderLayout.CENTER);

    	m_SummaryEditorPane = new JEditorPane();
    	m_SummaryEditorPane.setEditable(false);
    	HTMLEditorKit htmlKit = new HTMLEditorKit();
    	m_SummaryEditorPane.setEditorKit(htmlKit);
    	JScrollPane scrollPane = new JScrollPane(m_SummaryEditorPane);
    	m_TabbedPane.addTab("Summary", scrollPane);

    	m_DataExporter = new ReportPanel(ReportPanel.ReportPanelUsage.DATA_REVIEW);
    	m_TabbedPane.addTab("Reports", m_DataExporter);

        JPanel propertyTreePanel = new JPanel();
        propertyTreePanel.setLayout(new BorderLayout());
        propertyTreePanel.setBorder(GuiUtil.etchedBorder);
        JScrollPane treeScrollPane = new JScrollPane(m_Tree);
        propertyTreePanel.add(treeScrollPane);
        m_TabbedPane.addTab("Properties", propertyTreePanel);
    }

	@SuppressWarnings( "deprecation" )
	public void refresh(ImageStack imageStack)
	{
    	AcquisitionProtocol ap = imageStack.getProtocol();
    	// This check runs only when assertions are enabled.
    	assert(ap != null);
    	int imageCount = imageStack.getImagesElement().getImageSet().size();
    	int timeSeriesCount = ap.getPlateMap().getTimeSchedule().findNumberOfTimePoints();
    	// Example: an enabled schedule with 12 points gives "12 points"; a disabled schedule or 0
    	// points gives "None".
    	String timePoints = (ap.getPlateMap().getTimeSchedule().isEnabled() && timeSeriesCount > 0) ? 
				String.format("%d points", timeSeriesCount) : "None";
    	final Image[] images = imageStack.getImagesElement().getImageSet().toArray(new Image[0]);
    	// Sorting by timestamp makes images[0] the earliest image and the last element the latest.
    	Arrays.sort(images, new Comparator<Image>()
		{
			@Override
			public int compare(Image o1, Image o2)
			{
				// Taking the signum of the difference keeps a fractional gap such as 0.4 s from
				// being cast to 0, which would make the two images compare as equal.
				return (int)Math.signum(o1.getTimestamp_sec() - o2.getTimestamp_sec());
			}
		});
    	// The log's shared format is copied under its lock, as logging threads format with it too.
    	DateFormat dateFormat;
    	synchronized (Debug.DEBUG_DATE_FORMAT) {
    		dateFormat = (DateFormat)Debug.DEBUG_DATE_FORMAT.clone();
    	}
    	Date imageStackCreationDate = imageStack.getCreation().getCreationDate();
    	double firstImageTimestamp_sec = images[0].getTimestamp_sec();
    	double lastImageTimestamp_sec = images[images.length-1].getTimestamp_sec();
    	// The value returned by BoxerUtil.timeZoneCorrection serves as a base in milliseconds, and
    	// each image's own timestamp in milliseconds is added to it to build the first and last
    	// image dates.
    	long firstImageTimestamp_msec = BoxerUtil.timeZoneCorrection(Math.round(firstImageTimestamp_sec*1000), imageStackCreationDate.getTime());
        Date firstImageDate = new Date(firstImageTimestamp_msec + (long)(1000*firstImageTimestamp_sec));
        Date lastImageDate = new Date(firstImageTimestamp_msec + (long)(1000*lastImageTimestamp_sec));

        // Falls back to "Unknown" when there is no device or the device has no name; the objective
        // name below is handled the same way.
        String deviceName = null;
        if (ap.getDevice() != null)
        	deviceName = ap.getDevice().getName();
        if (deviceName == null)
        	deviceName = "Unknown";

        String objectiveName = null;
        if (ap.getObjectiveLensInfo() != null)
        	objectiveName = ap.getObjectiveLensInfo().getObjective_name();
        if (objectiveName == null)
        	objectiveName = "Unknown";
    	// Slashes in the date and in the objective name are written as the HTML entity &#x2F;.
    	String infoHeadingText = String.format(
        		"<HTML>" +
				"<H2>Image Stack: %s</H2>" +
				"<div style=\"text-indent: 12px\"/>" +
				"Creation Date: %s<BR><BR>" +
				"<div style=\"text-indent: 12px\"/>" +
				"Plate&#x2F;Slide: %s<BR>" +
				"<div style=\"text-indent: 12px\"/>" +
				"Objective: %s<BR>",
    	        imageStack.getFile().getName(),
    	        dateFormat.format(imageStackCreationDate).replaceAll("/", "&#x2F;"),
    	        deviceName,
    	        objectiveName.replaceAll("/", "&#x2F;"));
    	String infoChannelText = "<div style=\"text-indent: 12px\"/>Channel Information: <BR>";
    	for(Wavelength wavelength : ap.getWavelengths())
    	{
    		// One line per wavelength: the wavelength pair text, the exposure in seconds to five
    		// decimals, and the image mode name.
    		infoChannelText += String.format("<div style=\"text-indent: 24px\"/>%s;  %.5fs;  %s" + "</div>", 
    		                                 wavelength.wavelengthPairAsStrings1(false),
    				                         wavelength.getExposure_sec(),
    				                         wavelength.getImageModeName());
    	}
    	infoChannelText += "</div>";
    	String infoText = infoHeadingText + infoChannelText;

        String scanStartAsText = "Not Available",
        	   scanEndAsText = "Not Available",
        	   totalScanTime = "Not Available",
        	   scanRate_imagesPerSec = "Not Available";
        Map<String, PerformanceEvent> performanceEvents;
        // Scan times are filled in only when both the start and the finish events exist; otherwise
        // all four values stay "Not Available".
        if ((performanceEvents=imageStack.getPerformanceEvents()) != null
        	    && performanceEvents.get("PLATE_SCAN_STARTED") != null
                && performanceEvents.get("PLATE_SCAN_FINISHED") != null)
        {
        	long scanStart = performanceEvents.get("PLATE_SCAN_STARTED").m_Time,
        		 scanEnd = performanceEvents.get("PLATE_SCAN_FINISHED").m_Time;

        	scanStartAsText = dateFormat.format(new Date(scanStart));
        	scanEndAsText = dateFormat.format(new Date(scanEnd));
        	// Event times are in milliseconds. For example, start 0 and end 12500 give "12.5"
        	// seconds, and with 26 images the rate is 1000*25/12500 = "2.0" images per second.
        	totalScanTime = String.format("%.1f", (scanEnd - scanStart)*0.001);
        	// The rate needs at least two images and a positive time span, so it never divides by
        	// zero.
        	if(imageCount > 1 && (scanEnd - scanStart) > 0)
        	{
        		scanRate_imagesPerSec = String.format("%.1f", 1000.0*(imageCount-1)/(scanEnd - scanStart));
        	}
        }
    	String infoSummaryText = infoText + String.format(
    			"<BR><div style=\"text-indent: 12px\"/>" +
				"Number of Images Collected: %d<BR><BR>" +
				"<div style=\"text-indent: 12px\"/>" +
                "Scan Start Time: %s<BR>" +
				"<div style=\"text-indent: 12px\"/>" +
		        "Scan End Time: %s<BR>" +
				"<div style=\"text-indent: 12px\"/>" +
		        "Total Scan Time: %ss<BR>" +
				"<div style=\"text-indent: 12px\"/>" +
		        "Overall scan rate (images&#x2F;sec): %s<BR><BR>" +
				"<div style=\"text-indent: 12px\"/>" +
		        "Time Series: %s<BR><BR>" +
				"<div style=\"text-indent: 12px\"/>" +
				"First image acquisition time: %s<BR>" +
				"<div style=\"text-indent: 12px\"/>" +
				"Last image acquisition time: %s<BR>" +
				"<div style=\"text-indent: 12px\"/>" +
				"Average acquisition rate (images&#x2F;sec): %.1f<BR>" +
		        "</HTML>",
		        imageCount,
		        scanStartAsText.replaceAll("/", "&#x2F;"),
		        scanEndAsText.replaceAll("/", "&#x2F;"),
		        totalScanTime,
		        scanRate_imagesPerSec,
        		timePoints,
		        dateFormat.format(firstImageDate).replaceAll("/", "&#x2F;"),
		        dateFormat.format(lastImageDate).replaceAll("/", "&#x2F;"),
		        _plateFrameRate(images));
    	// Replaces the whole summary text.
    	m_SummaryEditorPane.setText(infoSummaryText);

        // Cleared so that nodes from the previous stack no longer count as loaded.
        m_LoadedGuidNodes.clear();
        parser.parse(imageStack.getFile(), m_Tree);
        // Stored after parsing; treeWillExpand reads it through _addAttributesNode.
        m_ImageStack = imageStack;
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) m_Tree.getModel().getRoot();
        _visitAllNodes(root);
        // Only the root is expanded, so GUID nodes load their attributes when the user opens them.
        m_Tree.expandPath(new TreePath(root.getPath()));

        m_DataExporter.loadXdceFile(m_ImageStack.getFile());
	}
	private double _plateFrameRate(Image[] images)
	{
		double frameRate = 0;
		// Computes frames per second across the sorted images: for example, 11 images spanning 5 s
		// give 10/5 = 2.0, while a single image or a zero span gives 0.
		double delta_sec = images[images.length-1].getTimestamp_sec() - images[0].getTimestamp_sec();
		if (images.length > 1 && delta_sec > 0)
		{
			frameRate = (images.length-1) / delta_sec;
		}
		return frameRate;
	}
    /**
     * A depth-first walk that calls _process on each node before visiting its children.
     */
    private void _visitAllNodes(DefaultMutableTreeNode node)
    {
        _process(node);
        if (node.getChildCount() >= 0)
        {
            for (Enumeration e=node.children(); e.hasMoreElements(); )
            {
                DefaultMutableTreeNode n =                    (DefaultMutableTreeNode)e.nextElement();
                _visitAllNodes(n);
            }
        }
    }
    private void _process(DefaultMutableTreeNode node)
    {
    }

    private void _addAttributesNode(String guid, DefaultMutableTreeNode node)
    {
        TiffImage tiffImg = null;
        // The GUID is looked up in the stack's path table; a missing or empty path adds nothing to
        // the node.
        String filepath = m_ImageStack.getImagePathFromPathTable(guid);
        if (filepath != null && filepath.length() > 0)
        {
            FileFormat format;
	        try
	        {
	        	if((format=ImageUtil.determineImageFileFormat(filepath)) != null)
	        	{
	        		// If the detected format does not produce a TiffImage, the cast throws and the
	        		// catch below logs it.
	        		tiffImg = (TiffImage)ImageUtil.createImage(format);
	        		tiffImg.setMultiFileImagesSupported(false);
	        		tiffImg.initializeDecoder(IDecoder.DECODER_TYPE.URI_DECODER, filepath);
	        		tiffImg.readMetaData();
	        	}
			}
	        catch (Exception e)
	        {
	            // If this occurs, we simply won't add a child node to the tree for this image.
	            Debug.warn("Exception extracting TIFF properties ");
			}
        }
        // If readMetaData throws after the image was created, tiffImg is still set, so this block
        // still runs.
        if( tiffImg != null )
        {
            tiffImg.retrieveImageInfo(node);
	        tiffImg.close();
        }
    }
	@Override
	public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException
	{
		Object treeNode = event.getPath().getLastPathComponent();
		// Set.add returns false for a node that is already loaded, so each GUID node is filled
		// only once per refresh.
		if (treeNode instanceof GUIDNode && m_LoadedGuidNodes.add(treeNode))
		{
			DefaultMutableTreeNode guidNode = (DefaultMutableTreeNode)treeNode;
			String objName = guidNode.getUserObject().toString().trim();
			// Strips the "GUID: " prefix from the trimmed node text; for example, "GUID: abc"
			// gives "abc".
			String guid = objName.substring("GUID: ".length(), objName.length());
			if (guid != null && guid.length() > 0)
				_addAttributesNode(guid, guidNode);
		}
	}
	/**
	 * Collapsing does nothing, and the node stays in m_LoadedGuidNodes.
	 */
	@Override
	public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException
	{
	}
}
