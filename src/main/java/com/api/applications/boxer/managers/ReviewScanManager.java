/*
 * Runs image analysis while a plate is being scanned, and once the scan finishes it decides
 * whether a follow-up review scan starts with a next protocol or the run is wrapped up. A single
 * instance is built on a background SwingWorker; getInstance waits on the init lock until that
 * construction ends. processReviewScanOnScanFinish reloads the saved XDCE file, appends it to the
 * protocol chain file and stores the named protocols "WorkingProtocol" and "NextProtocol".
 * processReviewScanOnAnalysisFinish reads those two names later, either starting the next scan or
 * calling _scanIsDone. The review scan lock is released in _scanIsDone, or earlier on failure and
 * deconvolution paths when saving to a network drive.
 */
package com.api.applications.boxer.managers;

import com.api.applications.boxer.data.analysis.AnalysisModel;
import com.api.applications.boxer.data.imagestack.AcquisitionSessionManager;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.ReviewScanProtocol;
import com.api.applications.boxer.data.xml.XmlWriter;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.events.ImgAcquisitionListener;
import com.api.applications.boxer.events.ImgProcessEvent;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.events.OthPlateViewEvent;
import com.api.applications.boxer.robotics.RoboticsStateMachine;
import com.api.applications.boxer.ui.actions.AnalysisProcessImageStackAction;
import com.api.applications.boxer.ui.actions.AnalysisProcessImageStackForWellAction;
import com.api.applications.boxer.ui.actions.OpenImageStackFileAction;
import com.api.applications.boxer.ui.components.userdefined.IRunScanSource;
import com.api.applications.boxer.ui.datareview.models.IDataReviewOverviewModel;
import com.api.applications.boxer.ui.datareview.renderers.DataReviewOverviewRenderer;
import com.api.applications.boxer.ui.dialogs.AcquisitionSessionDialog;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.ComponentRepository;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.WellInfoModel;
import com.api.framework.file.FileUtility;
import com.api.framework.util.Debug;
import com.api.framework.util.RunnableWithArgs;
import com.api.icsconnector.managers.ScanManager;
import com.api.scripting.impl.DefaultJyAnalysisWellsToPoints;
import com.api.ui.dialogs.FileChooserPreferences;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implements the acquisition listener so the constructor can register itself with EventNotifier,
 * and the completion-task interface so it can be handed to
 * AnalysisProcessImageStackAction.execDuringReviewScan as the object whose
 * processReviewScanOnAnalysisFinish is run.
 */
public class ReviewScanManager implements	AnalysisProcessImageStackAction.IProcessingImageStackCompleteTask,
											ImgAcquisitionListener
{
	/**
	 * Null until the background initializer runs; it is written only while
	 * s_ReviewScanManagerInitLock is held.
	 */
	private static ReviewScanManager s_ReviewScanManager = null;
    /**
     * Held by the initializer for the whole construction, so taking and releasing it in
     * getInstance blocks callers until the instance exists.
     */
    private static ReentrantLock s_ReviewScanManagerInitLock = new ReentrantLock();
	
    /**
     * Built in ANALYZE_BETWEEN_PROTOCOLS mode and shared by per-well analysis during the scan,
     * whole-stack analysis afterwards, and the copy from the working protocol before the next
     * scan.
     */
    private AnalysisModel m_AnalysisPanelModel;
	private BoxerAppWindow m_MainFrame;
	/**
	 * Set to true when a review scan is started from processReviewScanOnAnalysisFinish; no method
	 * here sets it back to false.
	 */
	private boolean m_ReviewScanInProcess = false;
    /**
     * Spans a whole review scan across threads and callbacks: callers take it through lock(), and
     * unlock() releases it from _scanIsDone or from the failure and deconvolution paths.
     */
    private LoggingReentrantLock m_ReviewScanLock = new LoggingReentrantLock(true, "ReviewScanLock");
    /**
     * Cleared at every non-fine-tune plate scan start; only the getter and setter here read or
     * write it afterwards.
     */
    private boolean m_AnalysisStopRequested = false;
    /**
     * Receives the folder of the finished scan's XDCE file under "last_load_path" after each
     * successful reload.
     */
    private FileChooserPreferences m_FileChooserPreferences = new FileChooserPreferences();

    /**
     * Builds the singleton on a SwingWorker thread so the caller, often the UI thread, does not
     * run the constructor itself.
     */
    private static class _Initializer extends SwingWorker<Void, Void>
    {
        /**
         * Set only after the init lock is taken, so the caller's wait loop ends only when the lock
         * is already held and any later getInstance really blocks.
         */
        public boolean m_IsStarted = false;
        private BoxerAppWindow m_MainFrame = null;
        
        public _Initializer(BoxerAppWindow mainFrame)
        {
            m_MainFrame = mainFrame;
        }
        
        @Override
        protected Void doInBackground() throws Exception
        {
            // Names the worker thread so it can be recognised in thread dumps and logs.
            Thread.currentThread().setName("ReviewScanManager_Initializer");

            // The lock must be taken before m_IsStarted is set; the reverse order would let
            // getInstance pass the lock before construction begins.
            s_ReviewScanManagerInitLock.lock();
            
            m_IsStarted = true;
            
            // The null check keeps the instance single if initialization is requested more than
            // once.
            if (s_ReviewScanManager == null)
            {
                s_ReviewScanManager = new ReviewScanManager(m_MainFrame);
            }
            
            s_ReviewScanManagerInitLock.unlock();
            
            return null;
        }
        
    }
    
    /**
     * Non-blocking check for callers that must not wait; it reports true only after construction
     * has finished.
     */
    public static boolean isReady()
    {
        return (s_ReviewScanManager != null);
    }
    
	/**
	 * Uses an immediate lock and unlock as a barrier: it returns only after any construction in
	 * progress has released the init lock. If initialization was never requested, it does not wait
	 * and the instance may still be null.
	 */
	public static ReviewScanManager getInstance()
	{
        Debug.info("Waiting for review scan manager...");
        s_ReviewScanManagerInitLock.lock();
        s_ReviewScanManagerInitLock.unlock();
        Debug.info("...ready.");
        
        assert s_ReviewScanManager != null;
		return s_ReviewScanManager;
	}
    
    /**
     * Starts the initializer and polls every 25 ms until the worker holds the init lock, so a
     * getInstance call made after this returns always waits for the finished instance. Sleep
     * interruptions are ignored and polling continues.
     */
    public static void initReviewScanManagerInBackground(BoxerAppWindow mainFrame)
    {
        if (true)
        {
            _Initializer initer = new _Initializer(mainFrame);
            initer.execute();
            while (!initer.m_IsStarted)
            {
                try
                {
                    Thread.sleep(25);
                }
                catch (Exception ex) {}
            }
        }
        else
        {
            if (s_ReviewScanManager == null)
            {
                s_ReviewScanManager = new ReviewScanManager(mainFrame);
            }
        }
    }

    /**
     * Registering as an acquisition listener here means events are received from construction on,
     * and this runs on the initializer's worker thread.
     */
    private ReviewScanManager(BoxerAppWindow mainFrame)
    {
		m_AnalysisPanelModel = new AnalysisModel(AnalysisModel.Mode.ANALYZE_BETWEEN_PROTOCOLS);
        m_MainFrame = mainFrame;
		EventNotifier.addImgAcquisitionEventListener(this);
	}

    public AnalysisModel getAnalysisModel()
    {
        return m_AnalysisPanelModel;
    }
    public boolean isAnalysisStopRequested()
    {
        return m_AnalysisStopRequested;
    }
    public void setAnalysisStopRequested(boolean stopRequest)
    {
        m_AnalysisStopRequested = stopRequest;
    }
	
    /**
     * Passes the class simple name as the label the logging lock records for this owner.
     */
    public void lock()
    {
        m_ReviewScanLock.lock(this.getClass().getSimpleName());
    }
	
	/**
	 * Releases only when the calling thread owns the lock; otherwise it logs info when nothing
	 * holds it, or a warning when another thread holds it, and throws nothing. This lets several
	 * end-of-scan paths call unlock without checking first.
	 */
	public void unlock()
	{
		if (m_ReviewScanLock.isHeldByCurrentThread())
		{
			m_ReviewScanLock.unlock(this.getClass().getSimpleName());
		}
        else
        {
            if (!m_ReviewScanLock.isLocked())
            {
                Debug.info("Request to release review scan lock, but it is not locked");
            }
            else
            {
                Debug.warn("Attempt to release review scan lock, but it is not held by this thread");
            }
        }
	}

	public boolean isReviewScanInProcess()
	{
		return m_ReviewScanInProcess;
	}

	public void setReviewScanInProcess(boolean bState)
	{
		m_ReviewScanInProcess = bState;
	}

	/**
	 * Reacts to three acquisition events: scan start runs all active analyses, each finished well
	 * runs analysis for that well, and failure or cancel may release the review scan lock. Other
	 * event IDs are ignored.
	 */
	@Override
	public void evtImgAcqusition(ImgAcquisitionEvent e) 
	{
		if (e.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_STARTED)
		{
            
            // Scan mode 2 is treated as fine-tune throughout this class, and no analysis runs in
            // that mode.
            boolean fineTune = (ScanManager.getSharedInstance().getScanMode() == 2);
            if (!fineTune)
            {
                // A new plate scan clears any stop request left from an earlier run before
                // analysis starts.
                setAnalysisStopRequested(false);
                
                ImageStack is = AcquisitionSessionManager.getSharedInstance().getImageStack();
                
                AnalysisProcessImageStackForWellAction.exec(m_AnalysisPanelModel, is, null);    //  null WellID implies all active analyses
            }
		}
        else if (e.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_FAILED
                 ||
                 e.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_CANCELLED)
        {
            // Only when saving to a network drive is the lock released here; in other
            // configurations a failed or cancelled scan leaves the lock state unchanged.
            SavingToNetworkDriveManager netMgr = SavingToNetworkDriveManager.getSharedInstance(m_MainFrame);
            if (netMgr.shouldSavingToNetworkDrive())
            {
                this.unlock();
            }
        }
        else if (e.getEventID() == ImgAcquisitionEvent.EID_FINISH_SCAN_NEW_WELL)
        {
            // Per-well analysis is skipped in fine-tune mode, and also when the session's image
            // stack protocol defines no analysis.
            boolean fineTune = (ScanManager.getSharedInstance().getScanMode() == 2);
            if (!fineTune)
            {
                Debug.debug("ReviewScanManager processing AnalysisProcessImageStackForWellAction for " + e.getCurrentWellInfo().getWellID());
                String wellID = e.getCurrentWellInfo().getWellID();
                
                ImageStack imageStack = AcquisitionSessionManager.getSharedInstance().getImageStack();
                if (imageStack.getProtocol().protocolHasAnalysis())
                {
                    AnalysisProcessImageStackForWellAction.exec(m_AnalysisPanelModel, imageStack, wellID);
                }
            }
        }
	}

    /**
     * Handles the end of a scan. A deconScanStatus of 0 follows the normal review scan path; any
     * other value only reports a deconvolution result (2 Canceled, 3 Failed, any other value
     * Finished). The work always runs on the event dispatch thread.
     */
    public void processReviewScanOnScanFinish(final String deconJobTitle, final int deconScanStatus)
    {
        final boolean fineTune = (ScanManager.getSharedInstance().getScanMode() == 2);
        // Fine-tune mode and the current protocol are captured now, at call time, so a deferred
        // run still sees the values from when the scan finished.
        Runnable runnable = new RunnableWithArgs(fineTune, ProtocolConfig.getCurrentProtocol())
        {
            @Override
            public void run()
            {
                assert SwingUtilities.isEventDispatchThread();
                
                AcquisitionProtocol reviewScanAcquisitionProtocol = null;
                AcquisitionProtocol currentProtocol = null;
                
                Object[] args = this.getArgs();
                
                boolean fineTune = (Boolean)args[0];
                currentProtocol = (AcquisitionProtocol)args[1];
                
                if (deconScanStatus == 0)
                {
                    // With no current protocol or no review scan protocol, the normal path does
                    // nothing, so neither _scanIsDone nor the lock release runs.
                    if (currentProtocol != null)
                    {
                        ReviewScanProtocol reviewScanProtocol = currentProtocol.getReviewScanProtocol();
                        if (reviewScanProtocol != null)
                        {
                            boolean useReviewScanProtocol = reviewScanProtocol.isUseReviewScanProtocol();
                            boolean useReviewScanAnalysis = reviewScanProtocol.isUseReviewScanAnalysis();
                            boolean useScanAnalysis = reviewScanProtocol.isUseScanAnalysis();
                            
                            AcquisitionSessionManager acquisitionSessionManager = AcquisitionSessionManager.getSharedInstance();
                            
                            try
                            {
                                // The chain file is updated before loading, so the protocol chain
                                // already lists this scan when _queryXfpcForAnalysesInChain reads
                                // it later.
                                if (acquisitionSessionManager.getXdceDestinationFile().exists())
                                {
                                    /*
                                     * update the review scan protocol chain file to reflect the latest review scan protocol with or without analysis
                                     */
                                    _updateProtocolChainFile(currentProtocol, acquisitionSessionManager.getXdceDestinationFile());
                                    // loadFile opens the XDCE file, and getOpenedImageStack then
                                    // returns the stack it produced.
                                    ImageStackConfig.loadFile(acquisitionSessionManager.getXdceDestinationFile(), fineTune);
                                    
                                    ImageStack newImageStack = ImageStackConfig.getOpenedImageStack();
                                    newImageStack.setShouldDisplayReviewMode(shouldDisplayReviewMode());
                                    if (newImageStack != null)
                                    {
                                        // Stores the folder holding the new XDCE file as the file
                                        // chooser's last load path.
                                        m_FileChooserPreferences.setAttribute("last_load_path", acquisitionSessionManager.getXdceDestinationFile().getParentFile().toString());
                                        if (newImageStack.shouldDisplayReviewMode()) // When using deconvolution, Data Review will not display the new scan.
                                        {
                                            // Makes the new stack current and, outside fine-tune
                                            // mode, also pushes it into the analysis UI and the
                                            // data review model, then signals that the file
                                            // changed.
                                            ImageStackConfig.setCurrentImageStack(newImageStack);
                                            if (!fineTune)
                                            {
                                                BoxerAppWindow.getAnalysisUI().setCurrentImageStack(newImageStack);
                                                DataReviewOverviewRenderer dataReviewRenderer = BoxerAppWindow.getDataReviewOverviewRenderer();
                                                if (dataReviewRenderer != null)
                                                {
                                                    dataReviewRenderer.getDataReviewModel().setDRImageStack(newImageStack);
                                                    dataReviewRenderer.getDataReviewModel().notifyFileChanged();
                                                }
                                            }
                                        }
                                    }                                
                                }
                            }
                            catch(Exception e)
                            {
                                // Any failure while updating the chain or loading the stack is
                                // only logged, and the finish processing below still runs.
                                Debug.info(String.format("Image stack not available:  %s.", acquisitionSessionManager.getXdceDestinationFile()));
                            }

                            // Data review is reset to the "Mean Intensity" map for every finished
                            // scan on this path.
                            DataReviewOverviewRenderer dataReviewRenderer = (DataReviewOverviewRenderer)ComponentRepository.getSharedInstance().get("DataReview");
                            if (dataReviewRenderer != null)
                            {
                                ((IDataReviewOverviewModel)dataReviewRenderer.getDataReviewModel()).setMapType("Mean Intensity");
                            }

                            boolean showReviewMode = shouldDisplayReviewMode();
                            if (acquisitionSessionManager.getXdceDestinationFile().exists())
                            {
                                // Reopens the destination file through the file-open action,
                                // passing whether review mode should be shown.
                                OpenImageStackFileAction.exec(acquisitionSessionManager.getXdceDestinationFile(), showReviewMode);
                            }

                            reviewScanAcquisitionProtocol = null;
                            // These named protocols are the only way
                            // processReviewScanOnAnalysisFinish learns the working and next
                            // protocol. They must be set before analysis starts or the finish step
                            // is called, and NextProtocol is cleared so a stale one is never
                            // reused.
                            ProtocolConfig.setProtocolByName("WorkingProtocol", currentProtocol);
                            ProtocolConfig.setProtocolByName("NextProtocol", null);

                            // Ends immediately in fine-tune mode, or when neither a next protocol
                            // nor scan analysis is requested. For example, with
                            // useReviewScanProtocol false and useScanAnalysis false, _scanIsDone
                            // runs with performReviewScan true.
                            if (fineTune || (!useReviewScanProtocol && !useScanAnalysis))
                            {
                                _scanIsDone(fineTune, true, shouldDisplayReviewMode(), AcquisitionSessionManager.isCachingFiles(), currentProtocol.protocolHasAnalysis(), currentProtocol.isPointList());
                            }
                            else
                            {
                                if (useReviewScanProtocol)
                                {
                                    // Loads the next protocol from the configured file. If loading
                                    // fails, the error is logged and NextProtocol stays null,
                                    // which later produces the "next protocol is null" error
                                    // instead of a scan.
                                    File nextProtocolFile = new File(reviewScanProtocol.getNextProtocolFile());

                                    try
                                    {
                                        ProtocolConfig.setProtocolByName("NextProtocol", ProtocolConfig.loadFile(nextProtocolFile, false));
                                    }
                                    catch(XPathExpressionException xee)                                    
                                    {
                                        Debug.info(this, "XPath evaluation expression " + xee.getMessage());
                                    }                                
                                    catch(Exception e)                                    
                                    {
                                        Debug.info(this, "Exception reading protocol file " + e.getMessage());
                                    }
                                }
                                
                                if (useReviewScanAnalysis || useScanAnalysis)
                                {
                                    // Whole-stack analysis runs only with at least one active
                                    // analysis, and this manager is passed as the completion task;
                                    // with none, the user is told and the fallback below
                                    // continues.
                                    if (m_AnalysisPanelModel.getActiveAnalyses().size() > 0)
                                    {
                                        AnalysisProcessImageStackAction.execDuringReviewScan(m_AnalysisPanelModel, ReviewScanManager.this);
                                    }
                                    else
                                    {
                                        JOptionPane.showMessageDialog(null, "You have not defined an active analysis.");
                                    }
                                }
                                // && binds tighter than ||, so this means (no scan analysis and no
                                // review scan analysis) or (no active analyses). Example: review
                                // protocol only, both analysis flags false, so the finish step is
                                // called directly without analysis.
                                if (!useScanAnalysis && !useReviewScanAnalysis || m_AnalysisPanelModel.getActiveAnalyses().size() <= 0)
                                {
                                    SavingToNetworkDriveManager netMgr = SavingToNetworkDriveManager.getSharedInstance(m_MainFrame);
                                    if (netMgr.shouldSavingToNetworkDrive())
                                    {
                                        // Before finishing directly, the lock is released only in
                                        // network-drive mode, matching the failure path in
                                        // evtImgAcqusition.
                                        ReviewScanManager.getInstance().unlock();
                                    }
                                    processReviewScanOnAnalysisFinish();
                                }
                            }
                        }                        
                    }
                }
                else
                {
                    String deconStatusMessage = new String("Finished");

                    // Maps the deconvolution status to the word shown in the status bar; statuses
                    // other than 2 and 3 keep "Finished".
                    if (deconScanStatus == 2)
                    {
                        deconStatusMessage = "Canceled";
                    }
                    if (deconScanStatus == 3)
                    {
                        deconStatusMessage = "Failed";
                    }

                    SavingToNetworkDriveManager netMgr = SavingToNetworkDriveManager.getSharedInstance(m_MainFrame);
                    if (netMgr.shouldSavingToNetworkDrive())
                    {
                        ReviewScanManager.getInstance().unlock();
                    }
                    // Turns the job title into a scan name, for example "~Plate1.xdce" becomes
                    // "Plate1", by dropping one leading tilde and every ".xdce".
                    String deconTitle = deconJobTitle;
                    if (deconTitle.startsWith("~"))
                    {
                        deconTitle = deconTitle.substring(1);
                    }
                    deconTitle = deconTitle.replace(".xdce", "");

                    m_MainFrame.displayStatus(String.format("Deconvolution Job(s) %s", deconStatusMessage), String.format("Scan: %s", deconTitle));
                    // Tells image-process listeners that the deconvolution scan has finished, with
                    // no payload.
                    EventNotifier.notifyImgProcessListeners(new ImgProcessEvent(ImgProcessEvent.EID_3DD_SCAN_FINISHED, null));
                }
            }
        };
        
        // Runs inline when already on the event dispatch thread, so the assertion inside holds;
        // otherwise it queues the work there.
        if (SwingUtilities.isEventDispatchThread())
        {
            runnable.run();
        }
        else
        {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Defaults to true when there is no session or the session has no image stack; otherwise it
     * follows that stack's setting.
     */
    public boolean shouldDisplayReviewMode()
    {
        boolean retval = true;
        
        AcquisitionSessionManager acquisitionSessionManager = AcquisitionSessionManager.getSharedInstance();
        if (acquisitionSessionManager != null && acquisitionSessionManager.getImageStack() != null)
        {
            retval = acquisitionSessionManager.getImageStack().shouldDisplayReviewMode();
        }
        return retval;
    }

    /**
     * Decides, after analysis or directly after the scan, whether to start the next review scan or
     * end the run. It requires "WorkingProtocol" to be set to a protocol with a review scan
     * protocol, and reads "NextProtocol", which may be null.
     */
    @Override
	public void processReviewScanOnAnalysisFinish()
	{
        AcquisitionProtocol workingAcquisitionProtocol = ProtocolConfig.findProtocolByName("WorkingProtocol");
		AcquisitionProtocol reviewScanAcquisitionProtocol = null;
        reviewScanAcquisitionProtocol = ProtocolConfig.findProtocolByName("NextProtocol");
		
        boolean useReviewScanProtocol = workingAcquisitionProtocol.getReviewScanProtocol().isUseReviewScanProtocol();
        boolean useScanAnalysis = workingAcquisitionProtocol.getReviewScanProtocol().isUseScanAnalysis();
        boolean useReviewScanAnalysis = workingAcquisitionProtocol.getReviewScanProtocol().isUseReviewScanAnalysis();
        
		// When scan analysis was requested, it queues the network-drive analyses-finished event
		// before deciding anything else.
		if (useScanAnalysis)
		{
			_analysisIsDone();
		}
		
		boolean performReviewScan = true;
		
		// When the review protocol also uses review scan analysis, the analysis is expected to
		// select wells on the next protocol. A next protocol with no selected wells cancels the
		// scan and shows a status message, while a null one still counts as go.
		if (useReviewScanProtocol && useReviewScanAnalysis)
		{
	        performReviewScan = (reviewScanAcquisitionProtocol == null || reviewScanAcquisitionProtocol.hasSelectedWells());
		    if (!performReviewScan)
			{
	            EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "No wells selected", "The analysis did not select any wells. The review scan will not be run.");
			}
		}
			
		// Example: useScanAnalysis true with useReviewScanProtocol false goes to the finishing
		// branch; useReviewScanProtocol true with performReviewScan true starts the next scan.
		if (performReviewScan && (!useScanAnalysis || useReviewScanProtocol))
		{
			ImageStack newImageStack = ImageStackConfig.getOpenedImageStack();
			
			if (workingAcquisitionProtocol != null && newImageStack != null)
			{
				setReviewScanInProcess(true);
				
				// Copies the working protocol's analyses into the shared model, then writes them
				// into the opened stack's XDCE file before the protocol switch.
				m_AnalysisPanelModel.copyFromProtocol(workingAcquisitionProtocol, true);
				
				AnalysisModel.SaveStatus saveAnalysisPADStatus = m_AnalysisPanelModel.updateXDCE(newImageStack);
				
				// notify listeners that the XDCE file has been updated
				EventNotifier.notifyImgProcessListeners(new ImgProcessEvent(ImgProcessEvent.EID_XDCE_FILE_SAVED_SUCCESS, AcquisitionSessionManager.getSharedInstance().getXdceFile().getAbsolutePath()));
				
				if (saveAnalysisPADStatus == AnalysisModel.SaveStatus.NO_IMAGE_STACK)
				{
		        	JOptionPane.showMessageDialog(null, "Open an image stack before running analyses.");
		        }
				else if (saveAnalysisPADStatus == AnalysisModel.SaveStatus.FAILED_TO_WRITE) 
				{
		        	JOptionPane.showMessageDialog(null, "Failed to write the image stack.");

				}
				
				// Asks plate views to refresh their fine-tuning state before the protocol changes.
				EventNotifier.notifyOthPlateViewListeners(null, OthPlateViewEvent.Reason.UPDATE_FINE_TUNING, null);
				
				AcquisitionProtocol oldProtocol = workingAcquisitionProtocol;
				AcquisitionProtocol newProtocol = reviewScanAcquisitionProtocol;
				if (newProtocol != null)
				{
					ProtocolConfig.setCurrentProtocol(reviewScanAcquisitionProtocol);
					newProtocol.clearChangeCodes();
					
					ProtocolConfig.setCurrentProtocol(newProtocol);

	                // Clears the well list and refreshes plate configuration and liquid-handling
	                // controls for the new protocol's device, so the UI matches the next scan.
	                WellInfoModel.getCurrentProtocolInstance().clearWellInfoList();
	                EventNotifier.notifyOthPlateViewListeners(null, OthPlateViewEvent.Reason.PLATE_CONFIG_INFO_UPDATE_NEEDED, ProtocolConfig.mapDeviceToPlateTypeConfigInfo(newProtocol.getDevice()));
					BoxerAppWindow.getProtocolEditorWizardUI().getLiquidHandingCardPanel().mapProtocolToUserControls(newProtocol);
					AcquisitionSessionDialog dialog = AcquisitionSessionDialog.getSharedInstance(m_MainFrame);

	                AcquisitionSessionManager acquisitionSessionManager = AcquisitionSessionManager.getSharedInstance();
	                // The session annotation carries into the next scan only when the current run
	                // source asks for it to be prepended.
	                String comment = "";
	                if (acquisitionSessionManager.getRunScanSource().isPrependAnnotation())
	                {
	                    comment = acquisitionSessionManager.getRunScanSource().getAnnotation();
	                }                

					m_MainFrame.updateUI(false);
					
					m_MainFrame.displayAcquisitionModeUI();
	                
	                //  schedule this event to occur _after_ all current UI events--including the display acquisition UI event
	                final AcquisitionProtocol prevProtocol = oldProtocol;
	                SwingUtilities.invokeLater(new Runnable() {
	                    @Override
	                    public void run() {
	                        EventNotifier.notifyOthPlateViewListeners(null, OthPlateViewEvent.Reason.UPDATE_FINE_TUNING_PROTOCOL, prevProtocol);
	                    }
	                });
					// Marks the scan as in process before the next scan is triggered by either
					// branch below.
					m_MainFrame.getScanManager().setScanInProcess(true);
					
					// For scans started from the application, it simulates a Run button press,
					// passing a ReviewScanScanSource as the event source; any other origin hands
					// off to the robotics state machine instead.
					if (acquisitionSessionManager.getLastSessionStartOrigin().equals("APPLICATION")) 
					{
						// The base folder is the stack file's great-grandparent, or in
						// network-drive mode the grandparent of the remote job folder. A null
						// folder becomes an empty string.
						File reviewScanBaseFolderAsFile = FileUtility.getGreatGrandparentFolder(newImageStack.getFile());
						
						SavingToNetworkDriveManager netMgr = SavingToNetworkDriveManager.getSharedInstance(m_MainFrame);
			            if (netMgr.shouldSavingToNetworkDrive())
			            {
			            	reviewScanBaseFolderAsFile = FileUtility.getGrandparentFolder(netMgr.getCurrentTask().getRemoteUncJobFolder());
			            }
						
						String reviewScanBaseFolder = (reviewScanBaseFolderAsFile != null ? reviewScanBaseFolderAsFile.getAbsolutePath() : "");
						
						ReviewScanScanSource source = new ReviewScanScanSource((IRunScanSource)dialog.m_RunButton, comment, reviewScanBaseFolder);
						// Invokes the first registered action listener of the dialog's Run button
						// directly, so the button needs at least one listener.
						dialog.m_RunButton.getActionListeners()[0].actionPerformed(new ActionEvent(source, 0, ""));
					}
					else
					{
		                ReviewScanProtocol nextRevScanProtocol = newProtocol.getReviewScanProtocol();
						// On the robotics path, the next protocol inherits the current review scan
						// folder so its output goes to the same place.
						nextRevScanProtocol.setReviewScanFolder(oldProtocol.getReviewScanProtocol().getReviewScanFolder());
		
						RoboticsStateMachine.getSharedInstance().startScanning();
			                    
					}
				}
				else
				{
					EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.ERROR_MESSAGE_REQUEST, "A review scan is requested, but the next protocol is null. No review scan will be run.", null);
				}
			}
		}
		else
		{
            // Finishing branch: it still saves analyses into the opened stack's XDCE file, then
            // copies from the working protocol with the performReviewScan flag.
            ImageStack newImageStack = ImageStackConfig.getOpenedImageStack();

			AnalysisModel.SaveStatus saveAnalysisPADStatus = m_AnalysisPanelModel.updateXDCE(newImageStack);

            EventNotifier.notifyImgProcessListeners(new ImgProcessEvent(ImgProcessEvent.EID_XDCE_FILE_SAVED_SUCCESS, AcquisitionSessionManager.getSharedInstance().getXdceFile().getAbsolutePath()));

			
			m_AnalysisPanelModel.copyFromProtocol(workingAcquisitionProtocol, performReviewScan);
			
			if (saveAnalysisPADStatus == AnalysisModel.SaveStatus.NO_IMAGE_STACK)
			{
	        	JOptionPane.showMessageDialog(null, "Open an image stack before running analyses.");
	        }
			else if (saveAnalysisPADStatus == AnalysisModel.SaveStatus.FAILED_TO_WRITE) 
			{
	        	JOptionPane.showMessageDialog(null, "Failed to write the image stack.");

			}                   
            
            boolean fineTune = (ScanManager.getSharedInstance().getScanMode() == 2);

            DataReviewOverviewRenderer dataReviewRenderer = (DataReviewOverviewRenderer)ComponentRepository.getSharedInstance().get("DataReview");
            if (dataReviewRenderer != null)
            {
                ((IDataReviewOverviewModel)dataReviewRenderer.getDataReviewModel()).setMapType("Mean Intensity");
            }
            
            // Only the first active analysis is checked; when it is a wells-to-points analysis,
            // the run is treated like a point-list chain.
            boolean hasLinePlotAnalysis = false;
            List analyses = m_AnalysisPanelModel.getActiveAnalyses();
            if (analyses != null && analyses.size() > 0)
            {
                hasLinePlotAnalysis = (analyses.get(0) instanceof DefaultJyAnalysisWellsToPoints);
            }                        
                        
			// The line-plot flag passed on is true for either a wells-to-points first analysis or
			// a point-list working protocol.
			_scanIsDone(fineTune, performReviewScan, shouldDisplayReviewMode(), AcquisitionSessionManager.isCachingFiles(), workingAcquisitionProtocol.protocolHasAnalysis(), hasLinePlotAnalysis || workingAcquisitionProtocol.isPointList());
		}
	}

    /**
     * Captures the job folder and mount path now, then on the event dispatch thread sends an
     * analyses-finished event only when NetworkDriveManager reports the mount path as a network
     * drive. The event value is the job folder and value1 is the mount path.
     */
    private void _analysisIsDone()
	{
        AcquisitionSessionManager currentAcqSession = AcquisitionSessionManager.getSharedInstance();
        final File reviewScanBaseFolder = currentAcqSession.getXdceDestinationFile().getParentFile();
        
        final String mountPath = currentAcqSession.getImageStack().getImageStackDestinationFolder();

        SwingUtilities.invokeLater(new RunnableWithArgs(reviewScanBaseFolder, mountPath) 
        {
            @Override
            public void run()
            {
                File jobFolder = (File)this.getArgs()[0];
                String mountPath = (String)this.getArgs()[1];

                if (NetworkDriveManager.getSharedInstance().isNetworkDrive(mountPath))
                {
                    ImgProcessEvent event = new ImgProcessEvent(ImgProcessEvent.EID_REVIEW_SCAN_ANALYSES_FINISHED, null);
                    event.setValue(jobFolder);
                    event.setValue1(new File(mountPath));
                    EventNotifier.notifyImgProcessListeners(event);
                }
            }
        });
        
	}

    /**
     * Ends a run. It clears the session temp folder setting and chain viewer selection; outside
     * fine-tune mode it releases the lock on the event dispatch thread, checks the chain file and
     * picks a completion message. In fine-tune mode it sends the two mini-scan events in order.
     */
    private void _scanIsDone(boolean fineTune, boolean performReviewScan, boolean shouldDisplayReviewMode, boolean bCachingImageStackFiles, boolean bChainHasAnalysis, boolean bLinePlotChain)
    {
        AcquisitionSessionManager acquisitionSessionManager = AcquisitionSessionManager.getSharedInstance();
        acquisitionSessionManager.setImageStackTempFolder(new File("__Ignore__"));
        
        BoxerAppWindow.getAnalysisUI().setChainViewerSelection(null, !fineTune && shouldDisplayReviewMode);
        if (!fineTune)
        {
            // Boxes the flags into an array so the deferred runnable reads the values from this
            // call.
            final Object[] args =   {Boolean.valueOf(performReviewScan)
                                     , Boolean.valueOf(bChainHasAnalysis)
                                     , Boolean.valueOf(shouldDisplayReviewMode)
                                     , Boolean.valueOf(bCachingImageStackFiles)
                                     , Boolean.valueOf(bLinePlotChain)
                                    };

            SwingUtilities.invokeLater(new RunnableWithArgs(args)
            {
                @Override
                public void run()
                {
                    Object[] args = getArgs();
                    
                    boolean performReviewScan = (Boolean)args[0];
                    boolean bChainHasAnalysis = (Boolean)args[1];
                    boolean shouldDisplayReviewMode = (Boolean)args[2];
                    boolean bCachingImageStackFiles = (Boolean)args[3];
                    boolean bLinePlotChain = (Boolean)args[4];

                    // The lock is released first, before any file reading or UI change, and unlock
                    // tolerates a lock not held by this thread.
                    ReviewScanManager.this.unlock();
                    
                    AcquisitionSessionManager acquisitionSessionManager = AcquisitionSessionManager.getSharedInstance();

                    XfpcStatus status = _queryXfpcForAnalysesInChain(acquisitionSessionManager.getXdceDestinationFile());
                    
                    EventNotifier.notifyImgProcessListeners(new ImgProcessEvent(ImgProcessEvent.EID_ALL_REVIEW_SCANS_FINSISHED, null));

                    // If the chain has analysis and review mode is to be displayed
                    if ((status == XfpcStatus.HAS_ANALYSIS || bChainHasAnalysis) && shouldDisplayReviewMode)
                    {
                        // Example: the chain file marks a protocol with analysis and review mode
                        // is on, so analysis mode is shown unless the chain is a line plot, and a
                        // status message names the stack and current protocol.
                        ImageStack newImageStack = ImageStackConfig.getCurrentImageStack();

                        if (!bLinePlotChain)
                        {
                            m_MainFrame.displayAnalysisModeUI();
                        }
                        EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Review Scans Complete", "Reviewing " + newImageStack.getFile().getName().replace(".xdce", "") + "; Current protocol is " + ProtocolConfig.getCurrentProtocol().getNameP());
                    }
                    else
                    {
                        // Otherwise a message appears only when a chain file was found and a
                        // review scan was requested: a status message outside acquisition mode, or
                        // the no-review-mode notice inside it.
                        if (status != XfpcStatus.NO_XFPC && performReviewScan)
                        {
                            ImageStack newImageStack = ImageStackConfig.getCurrentImageStack();
                             
                            if (m_MainFrame.getCurrentDisplayMode() != BoxerAppWindow.DISPLAY_MODE_ACQUISITION)
                            {
                                EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Review Scans Complete", "Data Review loaded " + newImageStack.getFile().getName().replace(".xdce", "") + "; Current protocol is " + ProtocolConfig.getCurrentProtocol().getNameP());
                            }
                            else
                            {
                                boolean usesDeconvolution = newImageStack.getProtocol().usesDeconvolution();
                                showNoReviewModeMessage(usesDeconvolution);
                            }
                        }
                    }
                }
            });
        }
        else
        {
            EventNotifier.notifyImgProcessListeners(new ImgProcessEvent(ImgProcessEvent.EID_MINI_SCAN_IS_COMPLETE_STEP_0, null));
            EventNotifier.notifyImgProcessListeners(new ImgProcessEvent(ImgProcessEvent.EID_MINI_SCAN_IS_COMPLETE, null));
        }
    }
    
    /**
     * Picks the message by deconvolution use, and the title by whether data review is showing.
     * Example: in acquisition mode the title is "Review Mode Data Not Loaded", and the window then
     * switches to assay development mode.
     */
    public void showNoReviewModeMessage(boolean usesDeconvolution)
    {
        String message = null;
        String title = null;
        if (usesDeconvolution)
        {
            message = "Review Mode is not displayed when using Adv. 2D or 3D deconvolution";
        }
        else
        {
            message = "Automatic Review Mode display is OFF";
        }

        title = "Review Mode Not Displayed";

        if (m_MainFrame.getCurrentDisplayMode() != BoxerAppWindow.DISPLAY_MODE_DATA_REVIEW)
        {
            title = "Review Mode Data Not Loaded";
        }            
        EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, title, message);

        if (m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_ACQUISITION)
        {
            m_MainFrame.displayAssayDevelopmentModeUI();
        }
    }
	
	/**
	 * Looks for ReviewScanProtocolChain.xfpc in the XDCE file's great-grandparent folder and
	 * returns HAS_ANALYSIS at the first Protocol whose hasAnalysis attribute parses as true. Every
	 * other outcome, including a missing file and caught parse errors, returns NO_XFPC.
	 */
	protected XfpcStatus _queryXfpcForAnalysesInChain(File xdceDestinationFile)
	{
		XfpcStatus retval = XfpcStatus.NO_XFPC;
		
		final File XFPC_NAME = new File("ReviewScanProtocolChain.xfpc"); 
		
		File grandparent = FileUtility.getGreatGrandparentFolder(xdceDestinationFile);
		if (grandparent != null)
		{
			try
			{
				// Return on the first protocol that has an analysis.
				File protocolChainFile = new File(grandparent.getAbsolutePath() + File.separator + XFPC_NAME);
				
				if (!protocolChainFile.exists())
				{
					return XfpcStatus.NO_XFPC;
				}

				
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Makes the parser reject any DOCTYPE declaration, so such a chain file fails with
				// a SAXException that is logged here.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder db = factory.newDocumentBuilder();
				Document doc = null;
				if (protocolChainFile.exists())
				{
					doc = db.parse(protocolChainFile);
				}
				else
				{
					doc = db.newDocument();
				}
				
				XPathFactory xPathFactory = XPathFactory.newInstance();
				XPath xPath = xPathFactory.newXPath();
				
				// Get the list of all protocols.
				String xPathExpression = "//Protocol";
				
				NodeList nl = (NodeList)xPath.evaluate(xPathExpression, doc, XPathConstants.NODESET);
				if (nl != null)
				{
					for (int i = 0; i < nl.getLength(); ++i)
					{
						// Reads the attribute as a string; Boolean.parseBoolean treats only
						// "true", in any case, as true, so a missing attribute counts as no
						// analysis.
						String bHasAnalysisNode = (String)xPath.evaluate("@hasAnalysis", nl.item(i), XPathConstants.STRING);
						
						if (Boolean.parseBoolean(bHasAnalysisNode))
						{
							return XfpcStatus.HAS_ANALYSIS;
						}
					}
				}
				
			}
			catch (XPathExpressionException e)
			{
				e.printStackTrace();
				Debug.warn(e.getStackTrace().toString());
			}
			catch (ParserConfigurationException e)
			{
				e.printStackTrace();
				Debug.warn(e.getStackTrace().toString());
			}
			catch (SAXException e)
			{
				e.printStackTrace();
				Debug.warn(e.getStackTrace().toString());
			}
			catch (IOException e)
			{
				e.printStackTrace();
				Debug.warn(e.getStackTrace().toString());
			}
		}
		else
		{
			return XfpcStatus.NO_XFPC;
		}
		
		return retval;
	}

    /**
     * Outcome of reading the chain file; _scanIsDone compares it with HAS_ANALYSIS and NO_XFPC.
     */
    private enum XfpcStatus
	{
		NO_XFPC,
		NO_ANALYSIS,
		HAS_ANALYSIS;
	}
	
	/**
	 * Appends one Protocol entry (path relative to the chain folder, plus hasAnalysis) to the
	 * chain file beside the run folders. A new chain file is started only for a protocol that uses
	 * a review scan protocol; once the file exists, every later scan is appended.
	 */
	private void _updateProtocolChainFile(AcquisitionProtocol protocol, File xdceDestinationFile)
	{
		final File XFPC_NAME = new File("ReviewScanProtocolChain.xfpc"); 
		
		File grandparent = FileUtility.getGreatGrandparentFolder(xdceDestinationFile);
		if (grandparent == null)
		{
			Debug.warn("XDCE Destination folder does not exist. The Protocol Chain File will not be updated.");
			return;
		}
		
		try
		{
			File protocolChainFile = new File(grandparent.getAbsolutePath() + File.separator + XFPC_NAME);
	
			if (!protocol.getReviewScanProtocol().isUseReviewScanProtocol() && !protocolChainFile.exists())
			{
				return;
			}
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = factory.newDocumentBuilder();
			Document doc = null;
			if (protocolChainFile.exists())
			{
				doc = db.parse(protocolChainFile);
			}
			else
			{
				doc = db.newDocument();
			}
			
			XPathFactory xPathFactory = XPathFactory.newInstance();
			XPath xPath = xPathFactory.newXPath();
			
			// Find the root chain element.
			String xPathExpression = "/ReviewScanProtocolChain";
			
			Element xfpcElement = (Element)xPath.evaluate(xPathExpression, doc, XPathConstants.NODE);
			// Strips the chain folder prefix. For example, a chain folder "/data/run" and XDCE
			// "/data/run/A/B/scan.xdce" give "A/B/scan.xdce".
			String relativePath = xdceDestinationFile.getAbsolutePath().replace(grandparent.getAbsolutePath() + File.separator , "");
			
			// When the root element is found, the entry is added to the parsed document and
			// written back. Otherwise a new document holding only the root and this entry replaces
			// the file.
			if (xfpcElement != null)
			{
				XmlWriter xmlWriter = new XmlWriter(doc, xfpcElement);
				
				xmlWriter.element("Protocol")
				.attribute("protocol", relativePath)
				.attribute("hasAnalysis", new Boolean(protocol.protocolHasAnalysis()).toString())
				.end();

				xmlWriter.write(protocolChainFile);
			}
			else
			{
				XmlWriter xmlWriter = new XmlWriter();
				
				xmlWriter.element("ReviewScanProtocolChain")
				.element("Protocol")
				.attribute("protocol", relativePath)
				.attribute("hasAnalysis", new Boolean(protocol.protocolHasAnalysis()).toString())
				.end().end();

				xmlWriter.write(protocolChainFile);
			}

		}
		catch (XPathExpressionException e)
		{
			e.printStackTrace();
			Debug.warn(e.getStackTrace().toString());
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
			Debug.warn(e.getStackTrace().toString());
		}
		catch (SAXException e)
		{
			e.printStackTrace();
			Debug.warn(e.getStackTrace().toString());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Debug.warn(e.getStackTrace().toString());
		}
	}

    /**
     * Run source given to the acquisition dialog for a chained review scan. It reports REVIEWSCAN
     * as the source and supplies its own annotation, base folder and fixed-up folder; every other
     * value comes from the dialog's Run button source.
     */
    private class ReviewScanScanSource implements IRunScanSource
    {
        IRunScanSource m_AcqDialogSource = null;
        String m_BaseFolder = "";
        
        public ReviewScanScanSource(IRunScanSource origSource, String initialComment, String baseFolder)
        {
            m_AcqDialogSource = origSource;
            m_BaseFolder = baseFolder;
            
            File f = new File(m_BaseFolder);
            // The fixed-up folder is the last name in the base folder path: "/data/Run1" gives
            // "Run1", and an empty base folder gives an empty name.
            m_FixedUpReviewScanFolder = f.getName();
            
            m_Annotation = initialComment;
        }
        
        @Override
        public String getOrigination() 
        {
            return m_AcqDialogSource.getOrigination();
        }

        @Override
        public ScanSource getScanSource() 
        {
            return ScanSource.REVIEWSCAN;
        }

        @Override
        public String getAnnotation() 
        {
            return m_Annotation;
        }

        @Override
        public String getFolderStyle() 
        {
            return m_AcqDialogSource.getFolderStyle();
        }

        @Override
        public String getDataFolder() 
        {
            return m_AcqDialogSource.getDataFolder();
        }

        @Override
        public String getBaseFolder() 
        {
            return m_BaseFolder;
        }

        @Override
        public String getReviewScanFolder() 
        {
            return m_AcqDialogSource.getReviewScanFolder();
        }

        @Override
        public boolean isPrependAnnotation() 
        {
            return m_AcqDialogSource.isPrependAnnotation();
        }

        @Override
        public boolean shouldDisplayReviewMode() 
        {
            return m_AcqDialogSource.shouldDisplayReviewMode();
        }
        
        String m_FixedUpReviewScanFolder; 
        @Override 
        public String getFixedUpReviewScanFolder() 
        {
            return m_FixedUpReviewScanFolder;
        }
        private String m_Annotation;
    }

}
