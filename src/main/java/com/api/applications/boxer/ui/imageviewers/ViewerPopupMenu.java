/*
 * Builds the right-click menu for an image viewer container and serves as the panel provider for
 * the actions it creates. The constructor picks which items to add from the concrete renderer type
 * passed in, wires each item to an action bound to that container or to this menu, and leaves the
 * visual-settings items disabled. setHolder must then be called with the focused single viewer: it
 * rebuilds the send-visuals submenu, points the inspect action at the viewer, and syncs the scale
 * bar, annotation and crosshair check items with that panel's tools. Change events from those
 * tools reach propertyChange and keep the check items matching the tools. The getters and the TIFF
 * loader read m_Holder, so they need setHolder to have run first.
 */
package com.api.applications.boxer.ui.imageviewers;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.ui.actions.ImageAutoContrastAction;
import com.api.applications.boxer.ui.actions.ImageInspectAction;
import com.api.applications.boxer.ui.actions.ImageLineChartAction;
import com.api.applications.boxer.ui.actions.ImageMeasureAction;
import com.api.applications.boxer.ui.actions.ImagePrintAction;
import com.api.applications.boxer.ui.actions.ImagePropertiesAction;
import com.api.applications.boxer.ui.actions.ImageSaveAsAction;
import com.api.applications.boxer.ui.actions.ImageToggleAnnotationAction;
import com.api.applications.boxer.ui.actions.ImageToggleCrosshairAction;
import com.api.applications.boxer.ui.actions.ImageToggleRulerAction;
import com.api.applications.boxer.ui.actions.ImageVisualsAction;
import com.api.applications.boxer.ui.actions.ImageZoomToFitAction;
import com.api.applications.boxer.ui.actions.LoadVisualsFromFileAction;
import com.api.applications.boxer.ui.actions.SendVisualsAction;
import com.api.applications.boxer.ui.actions.SendVisualsToFileAction;
import com.api.applications.boxer.ui.datareview.renderers.AcquisitionByChannelRenderer;
import com.api.applications.boxer.ui.datareview.renderers.BaseCompositeRenderer;
import com.api.applications.boxer.ui.datareview.renderers.CompositeViewer;
import com.api.applications.boxer.ui.datareview.renderers.DataReviewCompositeRenderer;
import com.api.applications.boxer.ui.datareview.renderers.FFCCompositeRenderer;
import com.api.applications.boxer.ui.datareview.renderers.IDataReviewRenderer;
import com.api.applications.boxer.ui.datareview.renderers.IMultipleRendererContainer;
import com.api.applications.boxer.ui.datareview.renderers.ISingleRendererContainer;
import com.api.applications.boxer.ui.datareview.renderers.MiniScanCompositeRenderer;
import com.api.applications.boxer.ui.datareview.renderers.ProtocolByChannelRenderer;
import com.api.applications.boxer.ui.datareview.renderers.SingleChannelViewer;
import com.api.applications.boxer.ui.dialogs.BugFixFileChooser;
import com.api.applications.boxer.ui.frames.ToolDialogManager;
import com.api.applications.boxer.ui.lookandfeel.IUICheckBoxMenuItem;
import com.api.applications.boxer.utils.TiffFileChooserFilter;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.image.FiveDImage;
import com.api.image.ImageUtil;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.exception.InvalidFileFormatException;
import com.api.image.formats.CompositeImage;
import com.api.image.formats.TiffImage;
import com.api.image.formats.attributes.FiveDImageCompositeAttributes;
import com.api.tools.AnnotationTool;
import com.api.tools.CrosshairTool;
import com.api.tools.ScaleBarTool;
import com.api.tools.ZoomModel;
import com.api.tools.roi.ImageRoiTool;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Menu bound to one multi-renderer container; m_Holder tracks whichever single viewer was last
 * given to setHolder.
 */
public class ViewerPopupMenu
  extends JPopupMenu
  implements IViewerImagePanelProvider, PropertyChangeListener
{
  /**
   * Container passed to the constructor; actions built there act on it, and its entry set lists
   * the targets for sending visuals.
   */
  private IMultipleRendererContainer m_MultiViewerPanelHolder = null;
  /**
   * Focused single viewer; null until setHolder is called, and every method that dereferences it
   * needs it set.
   */
  private ISingleRendererContainer m_Holder = null;
  private JMenuItem  m_CustomItem;
  private JMenuItem  m_ViewItem;

  private JMenuItem m_HomeItem;
  private JMenuItem m_VisualsItem;
  private JMenuItem m_ScaleBarButton; 
  private JMenuItem m_SaveAsItem;
  private JMenuItem m_PrintItem;
  private JMenuItem m_PropertiesItem;
  private JMenuItem m_AutoContrastItem;

  private JMenuItem m_PointValuesItem;
  private JMenuItem m_MeasureItem;
  private JMenuItem m_LineChartItem;
  /**
   * Renderer-type flags are fixed once in the constructor and decide which items exist and where
   * getImageRoiTool looks.
   */
  private boolean isProtocolByChannelRenderer = false;
  private boolean isAcquisitionByChannelRenderer = false;
  private boolean isDataReviewColorRenderer = false;
  private JMenuItem m_LoadTiffItem;
  /**
   * Created lazily on the first TIFF load and reused, so later loads reopen the directory last
   * browsed.
   */
  protected JFileChooser m_TiffFileChooser;
  private JMenu m_SendVisualsSubMenu;
  private LoadVisualsFromFileAction m_LoadVisualsFromFileAction;
  private JMenuItem m_LoadVisualsItem;
  private JCheckBoxMenuItem m_CrosshairButton;
  private boolean isMiniScanRenderer;
  private boolean isFFCRenderer;
  /**
   * Only set for renderers whose inspect item is added; setHolder passes the focused viewer to it
   * when it is non-null.
   */
  private ImageInspectAction m_ImageInspectAction;
  private JCheckBoxMenuItem m_AnnotationButton;
  

  /**
   * The instanceof tests run against the concrete container class, so a subclass of one of these
   * renderers enables the same items.
   */
  public ViewerPopupMenu(final IMultipleRendererContainer view) 
  {
    this.isProtocolByChannelRenderer = view instanceof ProtocolByChannelRenderer;
    this.isAcquisitionByChannelRenderer=view instanceof AcquisitionByChannelRenderer;
    this.isDataReviewColorRenderer = view instanceof DataReviewCompositeRenderer;
    this.isMiniScanRenderer = view instanceof MiniScanCompositeRenderer;
    this.isFFCRenderer = view instanceof FFCCompositeRenderer;
    this.m_MultiViewerPanelHolder = view; 

    // Starts unchecked; toggling it shows or hides scrollbars on every viewer in the container,
    // not just the focused one.
    m_CustomItem = new IUICheckBoxMenuItem("Show Scrollbars");
    m_CustomItem.setSelected(false);
    m_CustomItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        boolean showScrollBars = ((JCheckBoxMenuItem)e.getSource()).isSelected();
        actionShowAllViewerControls(showScrollBars);
      }
    });
    this.add(m_CustomItem);
    this.addSeparator();

    m_HomeItem = new JMenuItem(ViewerToolBar.getHomeString(), ViewerToolBar.getHomeIcon());
    m_HomeItem.addActionListener(new ImageZoomToFitAction(m_MultiViewerPanelHolder));
    this.add(m_HomeItem);

    m_VisualsItem = new JMenuItem(ViewerToolBar.getVisualsString(),ViewerToolBar.getVisualsIcon());
    // Built with this menu as its panel provider, so it acts on the panel focused at the time of
    // the click rather than the one focused at construction.
    m_VisualsItem.addActionListener(new ImageVisualsAction(this));
    this.add(m_VisualsItem);

    m_ScaleBarButton =  new IUICheckBoxMenuItem(ViewerToolBar.getScaleBarString(), ViewerToolBar.getScaleBarOffIcon());
    m_ScaleBarButton.addActionListener(new ImageToggleRulerAction(m_MultiViewerPanelHolder));
    this.add(m_ScaleBarButton);

    m_AnnotationButton =  new IUICheckBoxMenuItem(ViewerToolBar.getAnnotationString(), ViewerToolBar.getAnnotationOffIcon());
    m_AnnotationButton.addActionListener(new ImageToggleAnnotationAction(m_MultiViewerPanelHolder));
    this.add(m_AnnotationButton);

    m_CrosshairButton =  new IUICheckBoxMenuItem(ViewerToolBar.getCrosshairString(), ViewerToolBar.getCrosshairOffIcon());
    m_CrosshairButton.addActionListener(new ImageToggleCrosshairAction(m_MultiViewerPanelHolder));
    this.add(m_CrosshairButton);

    this.addSeparator();

    m_SaveAsItem = new JMenuItem("Save As...",ViewerToolBar.getSaveAsIcon());
    // The second argument is true only for protocol-by-channel and acquisition-by-channel
    // containers.
    m_SaveAsItem.addActionListener(new ImageSaveAsAction(m_MultiViewerPanelHolder, isProtocolByChannelRenderer || isAcquisitionByChannelRenderer));
    this.add(m_SaveAsItem);

    m_PrintItem = new JMenuItem(ViewerToolBar.getPrintString(),ViewerToolBar.getPrintIcon());
    m_PrintItem.addActionListener(new ImagePrintAction(m_MultiViewerPanelHolder));
    this.add(m_PrintItem);

    m_PropertiesItem = new JMenuItem(ViewerToolBar.getPropertiesString(),ViewerToolBar.getPropertiesIcon());
    m_PropertiesItem.addActionListener(new ImagePropertiesAction(m_MultiViewerPanelHolder));
    this.add(m_PropertiesItem);

    m_AutoContrastItem = new JMenuItem("Auto Contrast",ViewerToolBar.getAutoContrastOnIcon());
    m_AutoContrastItem.addActionListener(new ImageAutoContrastAction(this));
    this.add(m_AutoContrastItem);

    this.addSeparator();

    // Inspect, measure, line chart and TIFF loading are offered only for data-review composite,
    // mini-scan and protocol-by-channel containers.
    if (isDataReviewColorRenderer  || isMiniScanRenderer || isProtocolByChannelRenderer)
    {
        
        m_PointValuesItem = new JMenuItem(ViewerToolBar.getDataInspectionString(),ViewerToolBar.getDataInspectionIcon());
        // add the renderer's image inspect action to the popup menu
        if ( !isProtocolByChannelRenderer)
        {
            // The cast holds here because this branch only runs for data-review composite and
            // mini-scan containers, which are treated as BaseCompositeRenderer; the container's
            // own inspect action is reused instead of a new one.
            m_ImageInspectAction = ((BaseCompositeRenderer)m_MultiViewerPanelHolder).getDataInspectionAction();
            m_PointValuesItem.addActionListener(m_ImageInspectAction);        
            this.add(m_PointValuesItem);
        }
            
        m_MeasureItem = new JMenuItem(ViewerToolBar.getMeasureString(),ViewerToolBar.getMeasureIcon());
        m_MeasureItem.addActionListener(new  ImageMeasureAction(m_MultiViewerPanelHolder));
        this.add(m_MeasureItem);
       
        m_LineChartItem = new JMenuItem(ViewerToolBar.getLineChartString(),ViewerToolBar.getLineChartIcon());
         
        m_LineChartItem.addActionListener(new ImageLineChartAction(m_MultiViewerPanelHolder));
        this.add(m_LineChartItem);

        this.addSeparator();

        // Mini-scan containers reach this block but get no TIFF item.
        if(!isMiniScanRenderer && !isFFCRenderer){

            m_LoadTiffItem = new JMenuItem("Load Image from .TIFF File",SimpleImageIcon.loadImageIcon("/images/open.gif"));
            m_LoadTiffItem.addActionListener(new ActionListener()
            {
              public void actionPerformed(ActionEvent event)
              {
                if (m_TiffFileChooser == null)
                {
                  m_TiffFileChooser = new BugFixFileChooser();
                  m_TiffFileChooser.setCurrentDirectory(new File(PreferenceConfigInfo.getSharedInstance().getUserImageStackDestinationDir()));
                  m_TiffFileChooser.setFileFilter(new TiffFileChooserFilter());
                }
                
                // A cancelled or failed dialog returns something other than APPROVE_OPTION, and
                // nothing is loaded.
                int returnVal = m_TiffFileChooser.showOpenDialog((Component)m_MultiViewerPanelHolder);
                if (returnVal == JFileChooser.APPROVE_OPTION)
                {
                  // A null result, for example from an unreadable file, leaves the panel
                  // untouched.
                  final FiveDImage image = ImageUtil.loadImageFromFile(m_TiffFileChooser.getSelectedFile().getAbsolutePath(),
                                                                       "DAPI | DAPI");
                  if (image != null)
                  {
                    // The image goes into the panel focused in the viewer last passed to
                    // setHolder, not necessarily the one under the mouse.
                    ViewerImagePanel viewerImagePanel = m_Holder.getFocusedImagePanel();
                    if (viewerImagePanel != null)
                    {
                      int zoomValue = 100;
                      // The first load into a panel fits the image to it. Later loads keep the
                      // current scale, which is already in percent.
                      if (!viewerImagePanel.isZoomSet())
                      {
                        viewerImagePanel.determineZoomToFitScale(image);
                        viewerImagePanel.setZoomSet(true);
                      }
                      else
                      {
                        zoomValue = viewerImagePanel.getScale();
                      } 
                      
                      // The panel's existing composite is reused when present; a new one is
                      // created only if the panel has none yet.
                      CompositeImage composite = (CompositeImage) viewerImagePanel.get5DImage();
                      if (composite == null)
                      {
                        try
                        {
                          composite = new CompositeImage();
                        }
                        catch (FailedToAllocateMemoryException e)
                        {
                          Debug.warn("Failed to allocate memory for composite image");
                        }
                      }
                      composite.reinit();

                      // Each channel becomes its own layer: a clone of the loaded image is
                      // switched to channel i and colored from that channel's wavelength. For a
                      // 3-channel file, layers 0, 1 and 2 are added in channel order.
                      for (int i = 0; i < image.getNumChannels(); i++)
                      {
                        try
                        {
                          TiffImage channel = (TiffImage)image.clone(); 
                          channel.setCurrentTiffChannel(i);
                          channel.setColorFromChannelWavelength(i);
                          composite.addImage(channel, new FiveDImageCompositeAttributes(null, i, 0, 0), false, true);
                        }
                        catch (InvalidFileFormatException e)
                        {
                          // A channel that cannot be added is logged and skipped, so the remaining
                          // channels still load.
                          Debug.warn("Failed to add image to composite", e);
                        }
                      }

                      viewerImagePanel.set5DImage(composite);
                      // The file name minus ".tif" becomes the title, for example "cells.tif"
                      // gives "TIFF Image: cells".
                      m_Holder.setTitle("TIFF Image: " + m_TiffFileChooser.getSelectedFile().getName().replace(".tif", ""));
                      // Only data-review composite containers also get the outer frame title
                      // updated to match.
                      if(m_MultiViewerPanelHolder instanceof DataReviewCompositeRenderer){
                          ((DataReviewCompositeRenderer)m_MultiViewerPanelHolder).updateFrameTitle("TIFF Image: " + m_TiffFileChooser.getSelectedFile().getName().replace(".tif", ""));
                      }
                    }
                  }
                }
              }
            });

            this.add(m_LoadTiffItem);
        }
        
    } // data review color renderer...
    // These items stay disabled until setHolder gives them a viewer and targets through
    // _updateSendVisualsSubMenu.
    if (m_MultiViewerPanelHolder != null)
    {
      // send/load visual settings between viewers
      m_SendVisualsSubMenu = new JMenu("Send Visuals To...");
      this.add(m_SendVisualsSubMenu);
      
      m_LoadVisualsFromFileAction = new LoadVisualsFromFileAction();
      
      m_LoadVisualsItem = new JMenuItem("Load Visual Settings From File");
      m_LoadVisualsItem.addActionListener(m_LoadVisualsFromFileAction);
      this.add(m_LoadVisualsItem);
      
      m_SendVisualsSubMenu.setEnabled(false);
      m_LoadVisualsItem.setEnabled(false);
      
    }
    
    
    // Enablement is recomputed each time the menu opens, so a tool dialog opened or closed in
    // between is picked up.
    this.addPopupMenuListener(
      new PopupMenuListener()
      {
        public void popupMenuCanceled(PopupMenuEvent arg0) {}

        public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0) {}

        
        public void popupMenuWillBecomeVisible(PopupMenuEvent arg0)
        {
          // Measure and line chart are disabled while any tool dialog is open; the null checks
          // cover containers that never created these items.
          boolean enableMLC = !ToolDialogManager.isToolOpen();
          
          if (m_MeasureItem != null)
          {
            m_MeasureItem.setEnabled(enableMLC);
          }
          if (m_LineChartItem != null)
          {
            m_LineChartItem.setEnabled(enableMLC);
          }
        }
        
      });

  } // ctor
  
  
  /**
   * Rebuilds the visual-settings items for the current holder; called from setHolder, so the items
   * reflect whichever viewer was focused last.
   */
  private void _updateSendVisualsSubMenu()
  {
    if (m_Holder != null)
    {
      // A composite viewer loads into both its data-review model and color scaling model, while a
      // single-channel viewer loads only into its focused panel's display scaling model; any other
      // holder disables loading.
      if (m_Holder instanceof CompositeViewer)
      {
        m_LoadVisualsFromFileAction.setDestinationModels(((CompositeViewer)m_Holder).getDataReviewModel(), ((CompositeViewer)m_Holder).getColorDisplayScalingModel());
        m_LoadVisualsItem.setEnabled(true);
      }
      else if (m_Holder instanceof SingleChannelViewer)
      {
        m_LoadVisualsFromFileAction.setDestinationModels(null, ((SingleChannelViewer)m_Holder).getFocusedImagePanel().getDisplayScalingModel());
        m_LoadVisualsItem.setEnabled(true);
      }
      else
      {
        m_LoadVisualsItem.setEnabled(false);
      }
      
      // Clearing first stops items from piling up across repeated setHolder calls.
      m_SendVisualsSubMenu.removeAll();
      m_SendVisualsSubMenu.setEnabled(true);
      
      // The File entry is always added, but it gets a listener only for composite or
      // single-channel holders, so for others it does nothing.
      JMenuItem fileItem = new JMenuItem("File");
      if (m_Holder instanceof CompositeViewer)
      {
        fileItem.addActionListener(new SendVisualsToFileAction((CompositeViewer) m_Holder));
      }
      else if (m_Holder instanceof SingleChannelViewer)
      {
        fileItem.addActionListener(new SendVisualsToFileAction((SingleChannelViewer) m_Holder));
      }

      m_SendVisualsSubMenu.add(fileItem);
      
      // Only composite holders can send to other windows, and only to composite viewers in the
      // same container.
      if (m_Holder instanceof CompositeViewer)
      {

        for (Map.Entry mapEntry : m_MultiViewerPanelHolder.getEntrySet()) 
        {
          // Skips the holder itself, compared by reference, so a viewer is never offered as its
          // own target.
          if (mapEntry.getValue() == m_Holder) continue;
          if (m_Holder instanceof CompositeViewer && mapEntry.getValue() instanceof CompositeViewer)
          {
              
            String frameTitle = ((ISingleRendererContainer)mapEntry.getValue()).getTitle();
            // Viewers titled "Empty" hold no image and are not listed.
            if ("Empty".equals(frameTitle))
            {
                continue;
            }
            
            // The key is expected to be text like "KEY | 2"; stripping the prefix and trimming
            // gives "2". A non-numeric remainder leaves idInt at -1.
            String windowID = ((String)mapEntry.getKey()).replace("KEY |", "").trim();
            Integer idInt=-1;
            try{
                idInt = Integer.valueOf(windowID);
            }catch (Exception e){}
            
            // Shown numbers are one more than the key: key 2 gives "Window 3 (title)". An id of 0
            // or the -1 fallback shows no number, as in "Window  (title)".
            String  item = "Window " + (idInt>0?idInt+1:"");
            item+= " (" + (frameTitle != null ? frameTitle : "") + ")";
                   
            
            JMenuItem menuItem = new JMenuItem(item);
            menuItem.addActionListener(new SendVisualsAction((CompositeViewer) m_Holder, (CompositeViewer) mapEntry.getValue()));
            m_SendVisualsSubMenu.add(menuItem);
          }
        }
      }
      
      
    }
  }
  
  
  /**
   * Called to retarget the menu at a newly focused viewer; holder must be non-null because its
   * focused panel is dereferenced below.
   */
  public void setHolder(ISingleRendererContainer holder)
  {
    m_Holder = holder;
    _updateSendVisualsSubMenu();
    if ( m_ImageInspectAction != null) { 
        m_ImageInspectAction.setPanelProvider(m_Holder);
        
    }
    
    ScaleBarTool scaleTool = m_Holder.getFocusedImagePanel().getScaleBarTool();
    if (scaleTool != null)
    {
      // Removing before adding keeps exactly one registration on this tool, even when the same
      // viewer is passed in again.
      scaleTool.removePropertyChangeListener(this);
      
      // just in case we missed an update...
      if (scaleTool.isEnabled() != m_ScaleBarButton.isSelected())
      {
        m_ScaleBarButton.setSelected(scaleTool.isEnabled());
      }
      
      scaleTool.addPropertyChangeListener(this);
    }
    
    // Same sync-and-register pattern as the scale bar tool, for the annotation check item.
    AnnotationTool anotTool = m_Holder.getFocusedImagePanel().getAnnotationTool();
    if (anotTool != null)
    {
      anotTool.removePropertyChangeListener(this);
      
      // just in case we missed an update...
      if (anotTool.isEnabled() != m_AnnotationButton.isSelected())
      {
        m_AnnotationButton.setSelected(anotTool.isEnabled());
      }
      
      anotTool.addPropertyChangeListener(this);
    }
    
    // Same sync-and-register pattern again, for the crosshair check item.
    CrosshairTool crosshairTool = m_Holder.getFocusedImagePanel().getCrosshairTool();
    if (crosshairTool != null)
    {
      crosshairTool.removePropertyChangeListener(this);
      
      // just in case we missed an update...
      if (crosshairTool.isEnabled() != m_CrosshairButton.isSelected())
      {
        m_CrosshairButton.setSelected(crosshairTool.isEnabled());
      }
      
      crosshairTool.addPropertyChangeListener(this);
    }
  }


  /**
   * Delegates to the holder each time, so actions always see the panel focused at the moment they
   * run.
   */
  public ViewerImagePanel getFocusedImagePanel()
  {
    return m_Holder.getFocusedImagePanel();
  }
  
  public List<ViewerImagePanel> getAllImagePanels()
  {
    // Always a one-element list holding only the focused panel, even when the holder has several
    // panels.
    return new ArrayList<ViewerImagePanel>(Arrays.asList(getFocusedImagePanel()));
  }


  public ZoomModel getZoomModel()
  {
    return m_Holder.getFocusedImagePanel().getZoomModel();
  }


  /**
   * By-channel containers use the container's focused renderer for the ROI tool; all others use
   * the holder's own tool.
   */
  public ImageRoiTool getImageRoiTool()
  {
    if (!isProtocolByChannelRenderer && !isAcquisitionByChannelRenderer)
    {
      return m_Holder.getImageRoiTool();
    }
    else
    {
      return m_MultiViewerPanelHolder.getFocusedRenderer().getImageRoiTool();
    }
  }


  /**
   * Keeps the three check items in step with tool state changed elsewhere; other property names
   * are ignored.
   */
  public void propertyChange(PropertyChangeEvent event)
  {
    if(event.getPropertyName().equals("ScaleMarkerTool.enabled"))
    {
      assert event.getSource() instanceof ScaleBarTool;
      ScaleBarTool scaleTool = (ScaleBarTool) event.getSource();
      // Returns early when the item already matches, so a toggle made from this menu is not
      // applied a second time.
      if (scaleTool.isEnabled() == m_ScaleBarButton.isSelected())
      {
        return;
      }
      
      m_ScaleBarButton.setSelected(scaleTool.isEnabled());
    }
    
    else if(event.getPropertyName().equals("AnnotationTool.enabled"))
    {
      assert event.getSource() instanceof AnnotationTool;
      AnnotationTool anotTool = (AnnotationTool) event.getSource();
      if (anotTool.isEnabled() == m_AnnotationButton.isSelected())
      {
        return;
      }
      
      m_AnnotationButton.setSelected(anotTool.isEnabled());
    }
    
    else if(event.getPropertyName().equals("CrosshairTool.enabled"))
    {
      assert event.getSource() instanceof CrosshairTool;
      CrosshairTool crosshairTool = (CrosshairTool) event.getSource();
      if (crosshairTool.isEnabled() == m_CrosshairButton.isSelected())
      {
        return;
      }
      
      m_CrosshairButton.setSelected(crosshairTool.isEnabled());
    }
  }


  /**
   * Applies to every renderer in the container; each one is cast to ISingleRendererContainer.
   */
  public void actionShowAllViewerControls(boolean showTheControls)
  {
    for (IDataReviewRenderer renderer : m_MultiViewerPanelHolder.getAllRenderers())
    {
      ISingleRendererContainer viewer = (ISingleRendererContainer) renderer;
      // In acquisition-by-channel containers, viewers whose key starts with "Empty" are skipped;
      // that test casts to SingleChannelViewer, so those renderers must be single-channel viewers.
      if (viewer != null && !(isAcquisitionByChannelRenderer && ((SingleChannelViewer)viewer).getKey().startsWith("Empty")))
      {
        viewer.getFocusedImagePanel().setScrollbarsVisible(showTheControls);
      }
    }
  }

}
