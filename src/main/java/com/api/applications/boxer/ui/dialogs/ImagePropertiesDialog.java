/*
 * Shows image metadata as a tree in a FiveDInfoPanel inside a resizable, centred dialog. The
 * constructor installs an empty "General Properties" root. updateImageInfoForSnapshot then
 * replaces the tree with one node for each image given. A ScannerImage gets size, filter or
 * channel, position and count lines. A CompositeImage gets a titled node with size, position,
 * enabled channels and, when a data-review model with a protocol is set, protocol and per-channel
 * image details. Any other image type gets a placeholder line. The model is optional and comes
 * only through setDataReviewModel, so it should be set before the update for protocol lines to
 * appear.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.image.FiveDImage;
import com.api.image.formats.CompositeImage;
import com.api.image.formats.ScannerImage;
import com.api.image.formats.TiffImage;
import com.api.iwl.util.GuiUtil;
import com.api.ui.panels.FiveDInfoPanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class ImagePropertiesDialog extends JDialog
{
    /**
     * Fixed starting size handed to GuiUtil.centerWindow; the dialog stays resizable afterwards.
     */
    private final int         m_DialogWidth    = 700;
    private final int         m_DialogHeight   = 520;
    private final Container   m_Container;
    private FiveDInfoPanel 					  m_MetadataTabPanel;
    private IDataReviewViewerModel m_Model;
    
    public IDataReviewViewerModel getDataReviewModel()
    {
        return m_Model;
    }
    
    public void setDataReviewModel( IDataReviewViewerModel model )
    {
        m_Model = model;
    }
    
    public ImagePropertiesDialog( JComponent comp )
    {
        // The owner is the frame that contains the component; JOptionPane falls back to its shared
        // root frame when there is none.
        super(JOptionPane.getFrameForComponent(comp));
        
        setTitle("Image Properties");
        
        setIconImage(null);
        setResizable(true);
        
        GuiUtil.centerWindow(this, m_DialogWidth, m_DialogHeight);
        
        m_Container = getContentPane();
        
        _createUI(true);
    }
    
    // ----------------------------------------------------------------------------------------------
    
    private void _createUI( boolean createPanels )
    {
        // Clears the content pane first, so a rebuild replaces the old panel instead of adding a
        // second one.
        m_Container.removeAll();
        
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        topPanel.setBorder(GuiUtil.etchedBorder);
        m_Container.add(topPanel, BorderLayout.CENTER);
        
        m_MetadataTabPanel = new FiveDInfoPanel("Image Properties");
        topPanel.add(m_MetadataTabPanel,BorderLayout.CENTER);
    
        DefaultMutableTreeNode metadata = new DefaultMutableTreeNode("General Properties");
        metadata.setAllowsChildren(true);
        
        // Starts with a single empty root until updateImageInfoForSnapshot supplies real nodes.
        m_MetadataTabPanel.setMetadata(metadata,false);
       }
    
    // ----------------------------------------------------------------------------------------------
    
    /**
     * Refresh current image property information.
     */
    public void updateImageInfoForSnapshot( Collection<FiveDImage> desImages )
    {
        DefaultMutableTreeNode gen = null;
        // Collects one top-level node per input image, in the collection's iteration order.
        Collection<TreeNode> nodes = new ArrayList<TreeNode>();
        
        // A null collection passes an empty node list to the panel.
        if (desImages != null)
        {
            for (FiveDImage fid : desImages)
            {
                // Each image starts with a "SNAPSHOT" node; the composite branch replaces it with
                // a titled node.
                gen = new DefaultMutableTreeNode("SNAPSHOT");
                gen.setAllowsChildren(true);
                
                String str;
                
                if (fid instanceof ScannerImage)
                {
                    ScannerImage image = (ScannerImage) fid;
                    boolean hasFilters = false;
                    
                    gen.add(new DefaultMutableTreeNode("" + "Image Width: " + image.getImageWidth()));
                    gen.add(new DefaultMutableTreeNode("" + "Image Height: " + image.getImageHeight()));
                    
                    // Filter lines need both the excitation and the emission names to be non-null,
                    // and when they are, both names are always listed.
                    hasFilters = ((image.getExFilterName() != null) && (image.getEmFilterName() != null));
                    
                    if (hasFilters)
                    {
                        if (image.getExFilterName() != null)
                        {
                            str = "Excitation Filter: " + image.getExFilterName();
                            gen.add(new DefaultMutableTreeNode("" + str));
                        }
                        
                        if (image.getEmFilterName() != null)
                        {
                            str = "Emission Filter: " + image.getEmFilterName();
                            gen.add(new DefaultMutableTreeNode("" + str));
                        }
                    }
                    else if (image.getChannelLabel(image.getChannelIndex()) != null)
                    {
                        // Without both filter names, well and channel lines are added only when
                        // the current channel has a label; with neither, the node has no well or
                        // channel lines.
                        gen.add(new DefaultMutableTreeNode("" + "Well: " + image.getWellID()));
                        str = "Channel: " + image.getChannelLabel(image.getChannelIndex());
                        gen.add(new DefaultMutableTreeNode("" + str));
                    }
                        
                    if ( hasFilters )
                    {
                        // Exposure time is shown only for images that have both filter names.
                        gen.add(new DefaultMutableTreeNode("" + "Exposure Time (s): " + image.getExposureTime_sec()));
                    }
                    // Indices are zero-based and shown one-based, so field index 0 is displayed as
                    // "Field Number: 1".
                    gen.add(new DefaultMutableTreeNode("" + "Field Number: " + (image.getFieldIndex() + 1)));
                    if ( hasFilters )
                    {
                        gen.add(new DefaultMutableTreeNode("" + "Current Time Point Number: " + (image.getCurrentTimePoint() + 1)));
                        gen.add(new DefaultMutableTreeNode("" + "Current Z Section Number: " + (image.getCurrentZSection() + 1)));
                    }
                    else
                    {
                        // Images without both filter names show their dummy time-point and
                        // Z-section indices, also one-based.
                        gen.add(new DefaultMutableTreeNode("" + "Current Time Point Number: " + (image.getDummyTimePointIndex() + 1)));
                        gen.add(new DefaultMutableTreeNode("" + "Current Z Section Number: " + (image.getDummyZSectionIndex() + 1)));
                    }
                    if (hasFilters)
                    {
                        // Counts and stage positions are listed only for images that have both
                        // filter names.
                        gen.add(new DefaultMutableTreeNode("" + "Number of Channels: " + image.getNumChannels()));
                        gen.add(new DefaultMutableTreeNode("" + "Number of Time Points: " + image.getNumTimePoints()));
                        gen.add(new DefaultMutableTreeNode("" + "Number of Z Sections: " + image.getNumZSections()));
                        gen.add(new DefaultMutableTreeNode("" + "Stage X Position: " + image.getStagePositionX_cc()));
                        gen.add(new DefaultMutableTreeNode("" + "Stage Y Position: " + image.getStagePositionY_cc()));
                        gen.add(new DefaultMutableTreeNode("" + "Stage Z Position: " + image.getStagePositionZ_cc()));
                    }
                }
                else if (fid instanceof CompositeImage)
                {
                    // The title comes from the image's "Title" user data when that key is present.
                    String title = "FUSED IMAGE";
                    if (fid.getUserData().containsKey("Title"))
                    {
                        title = fid.getUserData("Title").toString();
                    }
                    // Replaces the "SNAPSHOT" node built above, so only the titled node reaches
                    // the list.
                    gen = new DefaultMutableTreeNode(title);
                    gen.setAllowsChildren(true);
                    
                    AcquisitionProtocol p = null;
                    ImageStack stack = null;
                    // With no model there is no stack and so no protocol, and the protocol section
                    // below is skipped.
                    if ( m_Model != null )
                    {
                        stack = m_Model.getDRImageStack();
                    }
                    
                    CompositeImage image = (CompositeImage) fid;
                    gen.add(new DefaultMutableTreeNode("" + "Image Width: " + image.getImageWidth()));
                    gen.add(new DefaultMutableTreeNode("" + "Image Height: " + image.getImageHeight()));
                    if (image.getUserData().containsKey("Well"))
                    {
                        gen.add(new DefaultMutableTreeNode("" + "Current Well: " + image.getUserData().get("Well").toString()));
                    }
                    if (image.getUserData().containsKey("Field Index"))
                    {
                        gen.add(new DefaultMutableTreeNode("" + "Current Field Index: " + image.getUserData().get("Field Index").toString()));
                    }
                    gen.add(new DefaultMutableTreeNode("" + "Current Time Point Number: " + (image.getCurrentTimePoint() + 1)));
                    gen.add(new DefaultMutableTreeNode("" + "Current Z Section Number: " + (image.getCurrentZSection() + 1)));
                    gen.add(new DefaultMutableTreeNode("" + "Number of Channels: " + image.getNumChannels()));
                    gen.add(new DefaultMutableTreeNode("" + "Number of Time Points: " + image.getNumTimePoints()));
                    gen.add(new DefaultMutableTreeNode("" + "Number of Z Sections: " + image.getNumZSections()));
                    // The enabled array only sets how many channels to check; isChannelEnabled
                    // decides each one. Channel indices are shown zero-based here, as in
                    // "Channel[0]", unlike the one-based time and Z numbers.
                    boolean[] selectedChannels = image.getChannelEnabledArray();
                    
                    for (int c = 0; c < selectedChannels.length; c++)
                    {
                        if (image.isChannelEnabled(c))
                        {
                            gen.add(new DefaultMutableTreeNode("" + "Channel[" + c + "]: " + image.getChannelLabel(c)));
                        }
                    }
                    if ( stack != null )
                    {
                        p = stack.getProtocol();
                    }
                    if (p != null)
                    {
                        gen.add(new DefaultMutableTreeNode("" + "Protocol name: " + p.getNameP()));
                        // Apart from the device, the microscopy, camera, objective and plate-map
                        // chains are dereferenced without null checks, so the protocol must supply
                        // all of them.
                        gen.add(new DefaultMutableTreeNode("" + "Microscopy: " + p.getMicroscopy().getType()));
                        IDevice scanningDevice = p.getDevice();
                        if (scanningDevice != null)
                        {
                            str = scanningDevice.getDeviceTypeLabel() + ": " + scanningDevice.getName();
                            gen.add(new DefaultMutableTreeNode("" + str));
                        }
                        gen.add(new DefaultMutableTreeNode("" + "Camera: " + p.getCamera().getName()));
                        gen.add(new DefaultMutableTreeNode("" + "Objective: " + p.getObjectiveLensInfo().getObjective_name()));
                        // The field count is read as a String and shown as it is.
                        String fieldPerWell = p.getPlateMap().getAcquisitionMode().getFieldOffsets().getNumber_of_fields();
                        gen.add(new DefaultMutableTreeNode("" + "Fields per Well: " + fieldPerWell));
                        
                        // add the image info of each enabled channel
                        for (int c = 0; c < selectedChannels.length; c++)
                        {
                            if (image.isChannelEnabled(c))
                            {
                                // For each enabled channel, the image at the composite's current Z
                                // section and time point is looked up and cast to TiffImage; a
                                // missing image is skipped, and a found one appends its own info
                                // nodes under gen.
                                TiffImage chImage = (TiffImage) image.findInMap(c, image.getCurrentZSection(), image.getCurrentTimePoint());
                                if (chImage != null)
                                {
                                    chImage.retrieveImageInfo(gen);
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Image types other than scanner and composite images get only a placeholder
                    // line.
                    gen.add(new DefaultMutableTreeNode("" + "NOTHING AVAILABLE: "));
                }
                
                nodes.add(gen);
            }
        }
        
        // Replaces the panel's whole tree with the new nodes, including when the list is empty.
        m_MetadataTabPanel.setMetadata(nodes,false);
       }
    
    
    public void windowGainedFocus( java.awt.event.WindowEvent e )
    {
    }

    public void windowLostFocus( java.awt.event.WindowEvent e )
    {
		dispose();
    }
    
}
