/*
 * Loads an XDCE image stack file, either one picked in a file chooser or one passed in, and moves
 * the application's views onto it. execute first reads the scan mode and picks the renderer whose
 * model gets the stack. Outside analysis mode, and in analysis mode when not in scan mode, with
 * m_ChangeMode set it switches views before loading. It then turns off data review syncing, parses
 * the file through ImageStackConfig and warns when the file came from another application.
 * Afterwards it makes the stack current, switches views again, updates the data review or
 * mini-scan panels, and restores the saved sync state at the very end. m_ChangeMode decides
 * whether views follow the loaded stack.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.ui.datareview.models.DataReviewSyncModel;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.renderers.CompositeViewer;
import com.api.applications.boxer.ui.datareview.renderers.DataReviewCompositeRenderer;
import com.api.applications.boxer.ui.datareview.renderers.DataReviewOverviewRenderer;
import com.api.applications.boxer.ui.datareview.renderers.IDataReviewRenderer;
import com.api.applications.boxer.ui.datareview.renderers.MiniScanCompositeRenderer;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.ComponentRepository;
import com.api.framework.applications.BaseApplication;
import com.api.framework.file.filters.SuffixAwareFilter;
import com.api.framework.file.filters.XDCEFileFilter;
import com.api.framework.util.Debug;
import com.api.icsconnector.managers.ScanManager;
import com.api.tools.displayscaling.ColorDisplayScalingModel;
import com.api.ui.dialogs.FileChooserDialogInterface;
import com.api.ui.dialogs.impl.ImageFileChooserImpl;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.xml.xpath.XPathExpressionException;

public class OpenImageStackFileAction extends AbstractAction
{
	private static final long serialVersionUID = -2661012096845217845L;

	private final BoxerAppWindow m_MainFrame;
  /**
   * Created lazily by _getFileChooser; left null if creation fails.
   */
  private FileChooserDialogInterface m_FileChooser;
  /**
   * The file execute loads; set by the three-argument constructor or by actionPerformed from the
   * chooser, and dereferenced by execute for the status text.
   */
  private java.io.File m_File;
  /**
   * Load time in milliseconds; if loadFile throws, it keeps its previous value, 0 on a new
   * instance, and that is what setParsingTime receives.
   */
  private long elapsed;
  /**
   * When false, the stack is loaded but the review and analysis views are not switched to it, and
   * a status message explains why.
   */
  private boolean m_ChangeMode = true;
  /**
   * Preferred renderer for the loaded stack; if null, execute falls back to the "DataReview"
   * component, and scan mode overrides both.
   */
  private IDataReviewRenderer m_Renderer;
  /**
   * Every constructor sets this to true, which enables the panel updates and messages at the end
   * of execute.
   */
  private boolean m_NotifyDataReview = false;

  /**
   * Channel count of the preview explorer's model before the load; compared afterwards to decide
   * whether the mini-scan view needs a refresh.
   */
  private int m_PreviousNumberOfWavelengths = 0;

  /**
   * Execute the OpenImageStackFileAction
   */
  public static void exec(File file, boolean change)
  {
    // Uses the shared main window and the overview renderer, and loads the given file without
    // showing a chooser.
    new OpenImageStackFileAction(BoxerAppWindow.getSharedInstance(), file, change).execute();
  }


  public OpenImageStackFileAction(BoxerAppWindow mainFrame)
  {
    m_NotifyDataReview = true;
    m_MainFrame = mainFrame;
    m_Renderer = BoxerAppWindow.getDataReviewOverviewRenderer();
  }


  public OpenImageStackFileAction(BoxerAppWindow mainFrame, IDataReviewRenderer renderer)
  {
    m_NotifyDataReview = true;
    m_MainFrame = mainFrame;
    m_Renderer = renderer;
  }


  public OpenImageStackFileAction(BoxerAppWindow mainFrame, File imageFile, boolean change)
  {
    m_NotifyDataReview = true;
    m_ChangeMode = change;
    m_MainFrame = mainFrame;
    m_Renderer = BoxerAppWindow.getDataReviewOverviewRenderer();
    m_File = imageFile;
  }


  /**
   * Creates the chooser at most once per action; if construction throws, the field stays null and
   * _showOpenChooser reports a cancel.
   */
  private FileChooserDialogInterface _getFileChooser()
  {

    if (m_FileChooser == null)
    {
      try
      {
        m_FileChooser = new ImageFileChooserImpl(BoxerAppWindow.getSharedInstance());
      }
      catch (Exception e)
      {
        Debug.warn(this, "_getFileChooser() - Failed to open file chooser.");
        m_FileChooser = null;
      }
    }

    return m_FileChooser;
  }


  /**
   * Returns CANCEL_OPTION when no chooser exists, so actionPerformed then does nothing; otherwise
   * shows a load dialog limited to the XDCE filter.
   */
  private int _showOpenChooser()
  {
    int response = JFileChooser.CANCEL_OPTION;

    if (m_FileChooser != null)
    {
      // Open the chooser and read the selected file.
      SuffixAwareFilter[] filters = new SuffixAwareFilter[1];
      filters[0] = new XDCEFileFilter();
      response = m_FileChooser.showLoadDialog(BoxerAppWindow.getSharedInstance(), "Open Image Stack File", 1, filters);
    }
    
    return response;
  }

  @Override
  public void actionPerformed(ActionEvent event)
  {
    // Must run before _showOpenChooser, which reads m_FileChooser rather than taking the chooser
    // as an argument.
    FileChooserDialogInterface chooser = _getFileChooser();
    int chooserResponse = _showOpenChooser();

    if (chooserResponse == JFileChooser.APPROVE_OPTION)
    {
      // chooser cannot be null here, because APPROVE_OPTION is only returned when a chooser was
      // shown.
      m_File = chooser.getSelectedFile();

      execute();
    }
  }


  /**
   * Loads the image stack file and switches the application view as needed.
   */
  public void execute()
  {
    // A scan mode of 2 sends the load down the mini-scan preview path; the mode is set back to 0
    // after such a load outside analysis mode.
    boolean isScanMode =
      (ScanManager.getSharedInstance().getScanMode() == 2);

    // If we are currently in image display mode, then clear the display before
    // loading the alternative file.
    if ((m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_DATA_REVIEW) || (m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_ANALYSIS))
    {
      // Clears the current stack and the review display so the old images do not remain while the
      // new file loads.
      ImageStackConfig.setCurrentImageStack(null);
      m_MainFrame.clearImageDataReviewMode();
    }

    // Check for scanning mode instead of snapshot mode
    MiniScanCompositeRenderer panelMiniScanPreviewExplorer =
      (MiniScanCompositeRenderer)ComponentRepository.getSharedInstance().get("PreviewExplorer");
    
    // Each panel is looked up by its repository key and may be null; later uses check for null
    // before touching them.
    DataReviewOverviewRenderer panelDataReviewOverviewRender =
        (DataReviewOverviewRenderer) ComponentRepository.getSharedInstance().get("DataReview");
    
    DataReviewCompositeRenderer panelDataReviewComposite =
        (DataReviewCompositeRenderer) ComponentRepository.getSharedInstance().get("DataReviewTopLevelPanel");
    
    IDataReviewRenderer currentRenderer = null;

    // Picks the renderer: m_Renderer first, then the overview panel; in scan mode the preview
    // explorer replaces both, even if it is null.
    currentRenderer = m_Renderer;
    
    if (currentRenderer == null)
    {
      currentRenderer = panelDataReviewOverviewRender;
    }
    
    if (isScanMode)
    {
      currentRenderer = panelMiniScanPreviewExplorer;
    }
    
    if (isScanMode 
        && (panelMiniScanPreviewExplorer != null)
        && (panelMiniScanPreviewExplorer.getDataReviewModel() != null))
    {
      // Records the channel count before the load so the end of execute can detect a change, for
      // example from 2 to 3 channels.
      m_PreviousNumberOfWavelengths = panelMiniScanPreviewExplorer.getDataReviewModel().getDRNumberOfChannels();
    }
    
    // At this point ImageStackConfig still holds the stack opened before this load, so the views
    // are pointed at that stack before the new one is parsed.
    if (m_MainFrame.getCurrentDisplayMode() != BoxerAppWindow.DISPLAY_MODE_ANALYSIS)
    {
      if (m_ChangeMode)
      {
        if (! isScanMode)
        {
          BoxerAppWindow.getAnalysisUI().setCurrentImageStack(ImageStackConfig.getOpenedImageStack());
        }
        else
        {
          if (ImageStackConfig.getOpenedImageStack() != null)
          {
            // In scan mode the previously opened stack only has its image path tables refreshed
            // instead of being handed to the analysis UI.
            ImageStackConfig.getOpenedImageStack().updateImagePathTables();
          }
        }
        if (currentRenderer != null)
        {
          currentRenderer.getDataReviewModel().setDRImageStack(ImageStackConfig.getOpenedImageStack());
        }

        m_MainFrame.displayDataReviewModeUI();
      }
    }
    else if (m_ChangeMode && (! isScanMode))
    {
      // In analysis mode, the pre-load switch happens only with change mode on and outside scan
      // mode.
      BoxerAppWindow.getAnalysisUI().setCurrentImageStack(ImageStackConfig.getOpenedImageStack());
      m_MainFrame.displayAnalysisModeUI();
    }

    //-- Show user that the file is being processed.
    m_MainFrame.displayStatus("Parsing image stack... " + m_File.getAbsolutePath());
    // Reset in the finally block below, so the wait cursor does not stay on after a failed or
    // cancelled load.
    m_MainFrame.setCurrentCursor(new Cursor(Cursor.WAIT_CURSOR));
    //-- Disable the sync model while the image stack is being processed.
    boolean syncStatus = DataReviewSyncModel.getInstance().isSynced();
    // Syncing is off for the whole load, and the earlier state is restored on the last line of
    // execute.
    DataReviewSyncModel.getInstance().setSynced(false);
    
    try
    {
      long start = System.currentTimeMillis();
      // After this returns, the rest of the method reads the result through
      // ImageStackConfig.getOpenedImageStack().
      ImageStackConfig.loadFile(m_File);
      // For example, a start of 1000 and an end of 1450 give 450 ms.
      elapsed = System.currentTimeMillis() - start;
      Debug.info("Loaded XDCE file: " + m_File.getAbsolutePath() + " in " + elapsed + " ms.\n");
      if(ImageStackConfig.getOpenedImageStack() != null)
      {
        if(ImageStackConfig.getOpenedImageStack().getAppName() != null)
        {
          // An exact, case-sensitive string comparison; any difference from the running
          // application's name produces the mismatch dialog.
          if (ImageStackConfig.getOpenedImageStack().getAppName().equals(BaseApplication.getInstance().getApplicationName()) == false)
          {
            JOptionPane.showMessageDialog(null, "<HTML>The XDCE file was generated on a " + ImageStackConfig.getOpenedImageStack().getAppName() + ".<BR><BR>Certain display features"
              + " may not function when viewed with the " +  BaseApplication.getInstance().getApplicationName() + " software.", "XDCE Mismatch", JOptionPane.WARNING_MESSAGE);
            Debug.warn("XDCE file mismatch. XDCE File: \"" + ImageStackConfig.getOpenedImageStack().getAppName() + "\",  SW: \"" + BaseApplication.getInstance().getApplicationName() + "\"");
          }
        }
        else
        {
          Debug.warn("XDCE file does not specify an application name");
        }
      }
      m_MainFrame.displayStatus(null);
    }

    catch (XPathExpressionException e)
    {
      Debug.warn("XPath evaluation expression " + e.getMessage());
      // Clearing the opened stack makes the later steps see null, so no stack is made current from
      // a failed parse.
      ImageStackConfig.setOpenedImageStack(null);
      m_MainFrame.displayStatus("Error reading image stack file", "Invalid");
    }
    catch (InterruptedException e)
    {
      // Unlike the two failure cases, a cancel does not clear the opened stack.
      m_MainFrame.displayStatus("Image Stack load", "canceled");
      Debug.info(this, "Image Stack load canceled");
    }
    catch (Throwable e)
    {
      // Catches Errors as well as Exceptions from the load, so execute goes on to the view updates
      // and the sync restore.
      Debug.warn("Exception reading image stack file", e);
      ImageStackConfig.setOpenedImageStack(null);
      m_MainFrame.displayStatus("Error reading image stack file", e.getMessage());
    }
    finally
    {
      m_MainFrame.resetCurrentCursor();
    }

    // Make the loaded image stack current and change application view mode
    // as necessary.
    ImageStack imageStack = ImageStackConfig.getOpenedImageStack();
    // The current stack is only replaced when a stack is open; after a failed load the current
    // stack stays as before.
    if (imageStack != null)
    {
      ImageStackConfig.setCurrentImageStack(imageStack);
    }
    
    m_MainFrame.setParsingTime(elapsed);

    // Repeats the pre-load view logic, now with the newly opened stack.
    if (m_MainFrame.getCurrentDisplayMode() != BoxerAppWindow.DISPLAY_MODE_ANALYSIS)
    {
      if (! isScanMode)
      {
        if (m_ChangeMode)
        {
          BoxerAppWindow.getAnalysisUI().setCurrentImageStack(ImageStackConfig.getOpenedImageStack());

          if (currentRenderer != null)
          {
            currentRenderer.getDataReviewModel().setDRImageStack(ImageStackConfig.getOpenedImageStack());
          }
          
          m_MainFrame.displayDataReviewModeUI();
        }
      }
      else
      {
        m_MainFrame.displayAssayDevelopmentModeUI();
        m_MainFrame.displayMiniScanImageExplorer(true);
        
        // Sets the scan mode to 0, so a later execute takes the non-scan path unless the mode is
        // set to 2 again.
        ScanManager.getSharedInstance().setScanMode(0);
      }
    }
    else
    {
      if (m_ChangeMode)
      {
        if (! isScanMode)
        {
          BoxerAppWindow.getAnalysisUI().setCurrentImageStack(ImageStackConfig.getOpenedImageStack());

          if (currentRenderer != null)
          {
            currentRenderer.getDataReviewModel().setDRImageStack(ImageStackConfig.getOpenedImageStack());
          }

          // Only this branch asks the analysis UI to retrieve its analysis information before the
          // analysis view is shown.
          BoxerAppWindow.getAnalysisUI().retrieveAnalysisInfo(true);
          m_MainFrame.displayAnalysisModeUI();
        }
      }
    }

    if (m_NotifyDataReview)
    {
      boolean isLocalFile = false;
      ImageStack imageStk = ImageStackConfig.getOpenedImageStack();
      //If the image stack is valid
      //and contains a valid ImagesElement
      //return the path of the images element
      //else return an empty string
      String pathToImages = (imageStk == null)
          ? ("")
          : ((imageStk.getImagesElement() == null)
             ? ("")
             : (imageStk.getImagesElement().getPath()));
      
      // True only when change mode is on and the opened stack has a file; when false in change
      // mode outside scan mode, the network-destination message below is shown.
      isLocalFile = ((m_ChangeMode) && (ImageStackConfig.getOpenedImageStack() != null)
                  && (ImageStackConfig.getOpenedImageStack().getFile() != null));
      
      if (! isScanMode)
      {
        //Load Image Stacking window
        if(panelDataReviewOverviewRender != null)
        {
          if ((m_ChangeMode) && (isLocalFile) )
          {
            // The overview panel builds its stacking display only in change mode and only when the
            // stack has a file.
            panelDataReviewOverviewRender.initImageStackDisplay();
          }
        }
      }
      else
      {
        if ((panelMiniScanPreviewExplorer != null)
           && (panelMiniScanPreviewExplorer.getFocusedRenderer() != null))
        {
          IDataReviewViewerModel viewerModel =  panelMiniScanPreviewExplorer.getFocusedRenderer().getDataReviewModel();
          // Sets the focused renderer's focus window flag off and then on.
          viewerModel.setFocusWindow(false);
          viewerModel.setFocusWindow(true);
        }
        // If the number of channels changed, refresh the view and switch to blended mode.
        if ((panelMiniScanPreviewExplorer != null)
          && (panelMiniScanPreviewExplorer.getDataReviewModel() != null)
          && (panelMiniScanPreviewExplorer.getDataReviewModel().getDRNumberOfChannels() != m_PreviousNumberOfWavelengths))
        {
          // Runs only when the channel count differs from the one recorded before the load; the
          // focused renderer is cast to CompositeViewer and switched to its colour main renderer
          // in blended mode.
          m_MainFrame.displayMiniScanImageExplorer(true);
          
          CompositeViewer viewer  = (CompositeViewer) panelMiniScanPreviewExplorer.getFocusedRenderer();
          if (viewer != null)
          {
            viewer.setColorMainRenderer();
            viewer.getColorDisplayScalingModel().setMode(ColorDisplayScalingModel.MODE.BLENDED_MODE);
          }
        }
      }

      if (! isScanMode)
      {
        // With change mode off, the message depends on whether the opened stack's protocol uses
        // deconvolution; the title also changes when the view is not data review.
        if (! m_ChangeMode)
        {
          // This path reads the protocol of the opened stack when a stack is open.
          String message = ((imageStk != null) && imageStk.getProtocol().usesDeconvolution()) ? "Review Mode is not displayed when using Adv. 2D or 3D deconvolution"
                                                                        : "Automatic Review Mode display is OFF";
          String title = "Review Mode Not Displayed";

          if (m_MainFrame.getCurrentDisplayMode() != BoxerAppWindow.DISPLAY_MODE_DATA_REVIEW)
          {
            title = "Review Mode Data Not Loaded";
          }

          EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, title, message);

          // In acquisition mode the view is moved to assay development after the message.
          if (m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_ACQUISITION)
          {
            m_MainFrame.displayAssayDevelopmentModeUI();
          }
        }
        else
        {
          // In change mode, a stack without a file gets the message that its images were not
          // displayed automatically.
          if (! isLocalFile)
          {
            EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Image not Displayed", "Images are not " +
            "automatically displayed when using a network destination. Manually open an image");
          }
        }
      }
    }
    
    //Re-enable the sync model after the image stack has finished processing.
    DataReviewSyncModel.getInstance().setSynced(syncStatus);
  }
}
