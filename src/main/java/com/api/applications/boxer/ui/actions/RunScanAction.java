/*
 * Validates a scan request from an IRunScanSource, works out the destination folder, prepares the
 * acquisition image stack and then hands the actual session start to a SwingWorker. execute runs
 * the checks on the calling thread and stops at the first failed one with a message dialog; only
 * after every check passes does it set the started flag and launch ScanWorker, whose done()
 * re-enables the run button. When local caching applies to a network base folder, images are
 * redirected to a temp folder, and a SavingToNetworkDriveTask built by the shared
 * SavingToNetworkDriveManager is attached to the current experiment for the later transfer.
 * NetworkDriveDialog is a separate modal dialog for the temp-file deletion policy and local disk
 * limit.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigConstants;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.NetworkDriveMapItem;
import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.SavingToNetworkDriveTask;
import com.api.applications.boxer.data.imagestack.AcquisitionSessionManager;
import com.api.applications.boxer.data.imagestack.Experiment;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.events.LclWorkingEvent;
import com.api.applications.boxer.events.LclWorkingListener;
import com.api.applications.boxer.events.LocalEventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.managers.NetworkDriveManager;
import com.api.applications.boxer.managers.PerformanceManager;
import com.api.applications.boxer.managers.ReviewScanManager;
import com.api.applications.boxer.managers.SavingToNetworkDriveManager;
import com.api.applications.boxer.ui.components.userdefined.IRunScanSource;
import com.api.applications.boxer.ui.components.userdefined.IRunScanSource.ScanSource;
import com.api.applications.boxer.ui.dialogs.AcquisitionSessionDialog;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.panels.IProtocolEditorWizardUI;
import com.api.applications.boxer.utils.AnnotationValidation;
import com.api.applications.boxer.utils.BoxerNumberSpinner;
import com.api.applications.boxer.utils.BoxerSpinnerNumberModel;
import com.api.framework.file.FileUtility;
import com.api.framework.util.Debug;
import com.api.icsconnector.managers.ScanManager;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class RunScanAction extends AbstractAction {
    /**
     * The main frame, protocol editor and scan manager references start null, are filled from
     * shared instances on the first execute call, and are then reused by later calls on the same
     * instance.
     */
    private BoxerAppWindow m_MainFrame = null;
    private IProtocolEditorWizardUI m_ProtocolEditor = null;
    private ScanManager m_ScanManager = null;
    /**
     * Set only once every check in execute has passed and ScanWorker is about to run; it does not
     * reflect whether the background session start later succeeds.
     */
    private boolean m_ScanStarted = false;
    /**
     * Listeners receive WORKING before and COMPLETE after execute in actionPerformed; the static
     * exec path calls execute directly, so it fires neither event.
     */
    public LocalEventNotifier<LclWorkingEvent<Void>, LclWorkingListener<Void>> LocalWorkingEvents =
    	new LocalEventNotifier<LclWorkingEvent<Void>, LclWorkingListener<Void>>(LclWorkingListener.class);
    
    /**
     * Executes the run scan action and returns true iff
     *  the scan was started.  
     * @param source source of the request to run the scan
     * @return true if and only if scan started
     */
    public static boolean exec(IRunScanSource source) {
        // A fresh instance means the started flag begins false for every call.
        RunScanAction ra = new RunScanAction();
        
        // Any Throwable from execute is logged and swallowed, so the return value depends only on
        // whether execute got as far as setting the flag before failing.
        try {
            ra.execute(source);
        }
        catch (Throwable t) {
            Debug.warn("Scan execution failed", t);
        }
        
        return ra.isScanStarted();
    }
    
    /**
     * Checks run in order, and the first failure shows a dialog and returns, leaving m_ScanStarted
     * false; only the final step launches ScanWorker.
     */
    public void execute(IRunScanSource source) {
        if (m_MainFrame == null) {
            m_MainFrame = BoxerAppWindow.getSharedInstance();
        }
        
        if (m_ProtocolEditor == null) {
            m_ProtocolEditor = BoxerAppWindow.getProtocolEditorWizardUI();
        }
        
        if (m_ScanManager == null) {
            m_ScanManager = ScanManager.getSharedInstance();
        }
        
        // The source is registered with the session manager before any check, so it stays set even
        // when execute returns early.
        AcquisitionSessionManager asm = AcquisitionSessionManager.getSharedInstance();
        asm.setRunScanSource(source);

        // This is only the starting value; for USER requests, or when the source has no base
        // folder, it is replaced by the data folder below.
        String base_folder = source.getBaseFolder();
        
        NetworkDriveManager mgr = NetworkDriveManager.getSharedInstance();
        // Refreshing the drive map here lets the later isNetworkDrive and
        // findNetworkDriveMapItemByPath lookups see current connections.
        mgr.retrieveNetworkDriveMap();        

        if (!asm.validateReviewScanProtocolFolder(source.getReviewScanFolder())) {
            JOptionPane.showMessageDialog(
            		m_MainFrame, 
    	    		"If a review scan protocol is used, you must specify a review scan protocol folder name", 
    	    		"No review scan protocol folder...", 
    	    		JOptionPane.INFORMATION_MESSAGE
    	    	);
            return;
        } 
        
        StringBuffer sb = new StringBuffer();
        
        // The buffer collects the warning text that the confirm dialog shows; a true result is
        // handled as the protocol having warnings.
        if (asm.validateReviewScanProtocol(sb)) {
            // Only user-started scans ask for confirmation; other sources continue past warnings
            // without a prompt.
            if (source.getScanSource() == ScanSource.USER) {
	            int answer = 
	            	JOptionPane.showConfirmDialog(
	            			AcquisitionSessionDialog.getSharedInstance(null), 
	            			"The review scan protocol has warnings.\n\n" + sb.toString() + "\nDo you want to continue?", 
	            			"Protocol has Warnings", 
	            			JOptionPane.OK_CANCEL_OPTION
	            		);
	            
	            // Cancel or closing the dialog aborts before any folder or image stack work.
	            if (answer != JOptionPane.OK_OPTION) {
	                return;
	            }
            }
        }
        
        /*
         * Select appropriate folder for writing.
         */
        String review_scan_sub_directory = "";
        
        // Non-user sources that carry their own base folder keep it, and use the source's fixed-up
        // review scan folder as the subdirectory when that is non-null. Otherwise the data folder
        // is the root, and when the current protocol uses a review scan protocol, the subdirectory
        // is the review scan folder plus the string from fixupBaseFolder. For example, data folder
        // D:\data, review folder RS and a fixup string _1 give subdirectory RS_1 and base
        // D:\data\RS_1.
        if (source.getBaseFolder() != null && source.getScanSource() != ScanSource.USER) {
        	if (source.getFixedUpReviewScanFolder() != null) {
        		review_scan_sub_directory = source.getFixedUpReviewScanFolder();
        	}
        } else {
        	base_folder          = source.getDataFolder();
            AcquisitionProtocol p = ProtocolConfig.getCurrentProtocol();
            
            // With no current protocol, or no review scan protocol in use, the data folder is used
            // as is and the subdirectory stays empty.
            if (p != null) {
                if (p.getReviewScanProtocol() != null) {
                    if (p.getReviewScanProtocol().isUseReviewScanProtocol()) {
        	            review_scan_sub_directory  = source.getReviewScanFolder() + asm.fixupBaseFolder();                
        	            base_folder                = base_folder + File.separator + review_scan_sub_directory;
                    }
                } 
            }
        }
        
        // nd holds the network path only when caching to a temp folder is chosen; otherwise the
        // task stays null and is passed to ScanWorker as null.
        boolean        save_locally = false;
        String         nd           = null;
        SavingToNetworkDriveTask possible_saving_to_network_drive_task = null;
        
        // An empty base folder is rejected here; validateBaseFolder must then report that the
        // folder exists or could be created.
        if (base_folder.length() > 0) {            
            if (asm.validateBaseFolder(base_folder)) {
            	// Null or empty annotations skip validation; only a too-long annotation or one
            	// with special characters stops the scan.
            	if (source.getAnnotation() != null && source.getAnnotation().length() > 0) {
            		String anno = source.getAnnotation();
            		AnnotationValidation av =  new AnnotationValidation(anno, false);
            		
            		if (av.hasIssues()) {
            			if (av.isTooLong()) {
            				JOptionPane.showMessageDialog(m_MainFrame, 
            						"The annotation may not exceed " + av.getMaxLength() + " characters. ", 
            						"Annotation too long.", 
            						JOptionPane.INFORMATION_MESSAGE);
            				
            				return;
            			} else if (av.containsSpecialChars()) {
            	            JOptionPane.showMessageDialog(null, 
            	            			"<HTML>Annotations may not contain special characters.", 
            	            			"Invalid annotation.", 
            	            			JOptionPane.INFORMATION_MESSAGE
            	            		);
            				
            				return;
            			}
            			
            			av.getModifiedAnnotation();
            		}
            	}
            	
            	// The annotation is stored exactly as the source gives it, and time points are
            	// cleared so none carry over from an earlier session.
            	asm.setAnnotation(source.getAnnotation());
            	asm.setTimePoints(null);
           
                // The result says whether an image stack was set up; it gates creating the network
                // transfer task below but does not stop the scan when false.
                boolean is_image_stack = asm.initializeImageStack(
                		base_folder, 
                		review_scan_sub_directory, 
                		source.getFolderStyle(), 
                		source.getOrigination(),
                		source.getAnnotation(),
                        source.shouldDisplayReviewMode());
                
                // check whether we need to save locally
                if (BoxerConfigEngine.getSharedInstance().getAppConfig().shouldCacheFilesLocally() && mgr.isNetworkDrive(base_folder) && !NonProtocolModel.getInstance().isMiniScanInProgress() && !NonProtocolModel.getInstance().isMiniScanInProgressWithSave()) {
                	//check whether the network drive is available
                	NetworkDriveMapItem nditem = mgr.findNetworkDriveMapItemByPath(base_folder);
                	
                	// Caching applies only when the config enables it, the base folder is on a
                	// network drive and neither kind of mini scan is running; a path missing from
                	// the drive map, or a disconnected one, aborts the run.
                	if (nditem == null || !nditem.isConnected()) {
                    	Debug.warn(this, base_folder + " is not available on the network.\nPlease check the network connection.");
                    	JOptionPane.showMessageDialog(this.m_MainFrame, base_folder + " is not available on the network.\nPlease check the network connection." , base_folder + " Not Available", JOptionPane.INFORMATION_MESSAGE);
                		return;
                	}
                	
                	// From here images go to the session's temp folder, and nd remembers the
                	// network destination for the transfer task.
                	save_locally = true;
                	nd = base_folder;
                    
                    File tmp = asm.getImageStackTempFolder();
                    
                    // The info dialog, and the removal of ReviewScanProtocolChain.xfpc from the
                    // temp folder's grandparent, happen only when no review scan is running; a
                    // null grandparent skips the delete.
                    if (!ReviewScanManager.getInstance().isReviewScanInProcess()) {
	                    JOptionPane.showMessageDialog(
	                        m_MainFrame,
	                        "<html><body><table><tr><td>Network folder:</td><td>" + nd + "</td></tr><tr><td>Temp folder:</td><td>" + tmp.getAbsolutePath() + "</td></tr></table></body></html>",
	                        "Base folder on Network drive",
	                        JOptionPane.INFORMATION_MESSAGE
	                    );
	                    
	                    if (FileUtility.getGrandparentFolder(tmp) != null) {
	                    	File f = new File(FileUtility.getGrandparentFolder(tmp), "ReviewScanProtocolChain.xfpc");
	                    	
	                    	if (f.exists()) {
	                    		f.delete();
	                    	}
	                    }
                    }
                    
                    // Redirects the image stack to the temp folder; the transfer setup below reads
                    // this same folder back as its local source.
                    asm.setImageStackDestinationFolder(tmp);
                }
                
                // save image stack data for transferring to network drive
                
                SavingToNetworkDriveManager ntman =
                    SavingToNetworkDriveManager.getSharedInstance(m_MainFrame);
                
                // Cleared on every run, so settings from a previous scan are not kept when this
                // run does not cache locally.
                ntman.reset();
                
                // Both conditions are needed. The manager receives the stack, XDCE file, temp
                // folder and network path, and ScanWorker attaches the task it creates to the
                // current experiment.
                if (is_image_stack && save_locally) {
                	ImageStack     imgstack = asm.getImageStack();
                    File           xdce     = asm.getXdceFile();
                    File           tmp      = asm.getImageStackDestinationFolder();
                    
                    ntman.setShouldSavingToNetworkDrive(true);
                    ntman.setImageStack(imgstack);
                    ntman.setLocalImageStackDestinationFolder(tmp);
                    ntman.setXdceFile(xdce);
                    ntman.setRemoteNetworkDrivePath(nd);
                    possible_saving_to_network_drive_task = ntman.createTask();
                }
                
                //make sure scanning is ready
                if (!m_MainFrame.isPlateScanSetupOK()) {
                    // Read before the scan state is reset, so that a failed review scan start can
                    // still be reported. The started flag stays false, so exec returns false, and
                    // no worker receives the transfer task created above.
                    boolean is_review_scan_in_process = ReviewScanManager.getInstance().isReviewScanInProcess();
                    m_ScanManager.setScanInProcess(false);
                    AcquisitionSessionDialog.getSharedInstance(null).setVisible(false);
                    
                    if (is_review_scan_in_process) {
                        ImgAcquisitionEvent ie =
                        	new ImgAcquisitionEvent(ImgAcquisitionEvent.EID_REVIEW_SCAN_START_FAILED, 3);
                        m_ScanManager.notifyImageAcquisitionEvent(ie);
                    }
                    
                    return;
                }
                
                // Only save-enabled mini scans post a status message naming the folder the stack
                // will be written to.
                if (source.getScanSource() == ScanSource.MINIWITHSAVE) {
                	ImageStack imageStack = asm.getImageStack();
                	EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Scan Saved", String.format("The scan will be saved in %s", imageStack.getImageStackDestinationFolder().toString()));
                }
                
                // Set before the worker starts, so a failure inside ScanWorker still leaves exec
                // returning true.
                m_ScanStarted = true;
                
                ScanWorker w = new ScanWorker(source, possible_saving_to_network_drive_task);
                // Returns without waiting; the session start and any error reporting continue on
                // the worker thread.
                w.execute();
            }
            else {
                JOptionPane.showMessageDialog(
                    m_MainFrame,
                    "The base folder \"" + base_folder + "\" is missing and could not be created... ",
                    "Could not create destination folder...",
                    JOptionPane.INFORMATION_MESSAGE
                );
            }
        }
        else {
            JOptionPane.showMessageDialog(
            	m_MainFrame,
            	"Specify the base folder...",
            	"Base folder must be specified",
            	JOptionPane.INFORMATION_MESSAGE
            );
        }
    }

    /**
     * @return the scanStarted
     */
    private boolean isScanStarted() {
        return m_ScanStarted;
    }
    
    /**
     * The background part of a run. It starts the acquisition session off the event thread and
     * links the network transfer task to the current experiment. doInBackground catches
     * everything, so done() follows on success or failure and re-enables the run button disabled
     * at the start.
     */
    private class ScanWorker extends SwingWorker<Void, Void> {
        private IRunScanSource m_Source;
        private SavingToNetworkDriveTask m_Task;
        
        public ScanWorker(IRunScanSource source, SavingToNetworkDriveTask task) {
            m_Source = source;
            m_Task   = task;
        }
        
        @Override
        protected Void doInBackground() throws Exception {
            try {
                Thread.currentThread().setName("RunScanActionBThread");
                AcquisitionSessionDialog.getSharedInstance(null).getRunButton().setEnabled(false);
                
                BoxerApplicationConfigInfo boxAppCfgInfo = BoxerConfigEngine.getSharedInstance().getAppConfig();
                Dimension dim = new Dimension(boxAppCfgInfo.getAcqThumbnailDefWidth(), boxAppCfgInfo.getAcqThumbnailDefHeight());
                
                // reset the thumbnail resolution to the default if the current width exceeds it
                if (PerformanceManager.getSharedInstance().getAcquisitionThumbnailResolution().width > dim.width) {
                    // Only a width above the configured default triggers the reset; height is not
                    // compared, and the whole default dimension replaces the current one. For
                    // example, a current width of 512 against a default of 256 resets to the
                    // default, while 256 or less is left alone.
                    PerformanceManager.getSharedInstance().setAcquisitionThumbnailResolution(dim);
                    EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST,
                    		"Acquistition Thumbnail Resolution Adjusted", 
                    		"Acquisition thumbnail resolution reset to default to improve performance");
                }
                
                // Uses the source's data folder rather than the base folder computed in execute.
                boolean acquisitionSessionStarted = AcquisitionSessionManager.getSharedInstance().startAcquisitionSession(
                		m_Source.getDataFolder(), 
                		m_Source.getFolderStyle(), 
                		m_Source.getOrigination());
                
                Experiment e = m_MainFrame.getScanManager().getDeconvolutionManager().getCurrentExperiment();
                
                // The task, which may be null, is attached whenever an experiment exists, even if
                // the session did not start.
                if (e != null) {                	
                	e.setPossibleSavingToNetworkDriveTask(m_Task);
                }
                
                // The session dialog is hidden only on a successful start; otherwise it stays
                // open.
                if (acquisitionSessionStarted) {
                	AcquisitionSessionDialog l = AcquisitionSessionDialog.getSharedInstance(null);
                	l.setVisible(false);
                }
            }
            catch (Throwable t) {
                // Catching Throwable makes any error produce a dialog and a failed-to-start event
                // instead of ending the worker silently.
                Debug.warn("Run Scan failed", t);
                
                JOptionPane.showMessageDialog(
            		m_MainFrame, 
            		"The scan failed to start due to " + t.getClass() + ". See log file for details.",
            		"Scan failed to start...", 
            		JOptionPane.WARNING_MESSAGE
            	);
                
                // The event carries the message and, for Exception subclasses, the exception
                // itself; any failure while notifying is ignored so the method still returns
                // normally.
                try {
                	ImgAcquisitionEvent ae = new ImgAcquisitionEvent(ImgAcquisitionEvent.EID_PLATE_SCAN_FAILED_TO_START, 3);
                	ae.setDescription(t.getMessage());
                	if (t instanceof Exception) {
                		ae.setLastException((Exception)t);
                	}
                	ScanManager.getSharedInstance().notifyImageAcquisitionEvent(ae);
                } catch (Throwable t2) {
                	//ignore
                }
            }
            
            return null;
        }
        
        @Override
        protected void done() {
        	// Runs on the event dispatch thread after doInBackground returns, whichever path it
        	// took.
        	AcquisitionSessionDialog.getSharedInstance(null).getRunButton().setEnabled(true);
        }
    }
    
    /**
     * A modal dialog showing a message with OK, Cancel and an Options toggle that reveals file
     * management settings for saving to a network drive. The deletion-policy radios start from the
     * configured policy and decide which other controls are enabled, and isOk tells the caller
     * which button closed the dialog.
     */
    @SuppressWarnings("serial")
    public class NetworkDriveDialog extends JDialog implements ActionListener, ItemListener {
        private JToggleButton m_OptionsButton;
        private JButton m_CancelButton;
        private JButton m_OkButton;
        /**
         * Stays false unless OK closed the dialog; Cancel sets it back to false.
         */
        private boolean m_IsOk = false;
        private JPanel m_OptionsPanel;
        private BoxerNumberSpinner m_FieldSpinner;
        private JCheckBox m_LimitDiskUsageCheckBox;
        private JCheckBox m_PauseUntilPlateCompleteCheckBox;
        private JRadioButton m_DeleteOnCopy;
        private JRadioButton m_DeleteOnScanCompletion;
        private JLabel m_LocalDiskUsageLabel;
        
        public NetworkDriveDialog(BoxerAppWindow mf, String message) {
            super(mf, "Base folder on network drive", true);
            
            Container container = getContentPane();
            
            container.setLayout(new BorderLayout());
            
            if (container instanceof JPanel) {
                ((JPanel)container).setBorder(
            		new EmptyBorder(
            			new Insets(10, 10, 10, 10)
            		)
            	);
            }
            
            JPanel content_panel = new JPanel();            
            content_panel.setLayout(new BorderLayout());            
            final JLabel label = new JLabel(message);            
            content_panel.add(label, BorderLayout.CENTER);
            
            // If the configured policy matches neither constant, both radios start unselected, and
            // _setEnabled treats that like batch delete.
            BoxerConfigConstants.SaveToNetworkDeletePolicy od = BoxerConfigEngine.getSharedInstance().getAppConfig().getDeletePolicy();
            
            // options panel for the save to network drive feature
            final JPanel network_drive_options = new JPanel();
            network_drive_options.setBorder(new TitledBorder("File Management Options"));
            network_drive_options.setLayout(new GridBagLayout());
            m_DeleteOnCopy = new JRadioButton("Delete each temp image file after successful copy", od == BoxerConfigConstants.SaveToNetworkDeletePolicy.DELETE_ON_COPY);
            m_DeleteOnScanCompletion = new JRadioButton("Batch delete all temp image files when plate complete", od == BoxerConfigConstants.SaveToNetworkDeletePolicy.DELETE_ON_PLATE_COMPLETION);
            m_DeleteOnCopy.addItemListener(this);
            m_DeleteOnScanCompletion.addItemListener(this);
            ButtonGroup deletion_policy = new ButtonGroup();
            deletion_policy.add(m_DeleteOnCopy);
            deletion_policy.add(m_DeleteOnScanCompletion);
            m_FieldSpinner = new BoxerNumberSpinner(new BoxerSpinnerNumberModel(10000, 10, Integer.MAX_VALUE, 1));
            // Fixes the spinner width at 50 pixels while keeping its preferred height.
            m_FieldSpinner.setPreferredSize(new Dimension(50, m_FieldSpinner.getPreferredSize().height));
            network_drive_options.add(m_DeleteOnCopy, new GridBagConstraints( 0, 0, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1,
                                                                                1,1, 1), 0, 0));
            network_drive_options.add(m_DeleteOnScanCompletion, new GridBagConstraints( 2, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1,
                                                                                    15,1, 1), 0, 0));
            m_LimitDiskUsageCheckBox = new JCheckBox("Limit local disk usage");
            m_LimitDiskUsageCheckBox.addItemListener(this);
            m_PauseUntilPlateCompleteCheckBox = new JCheckBox("Pause before next plate");
            network_drive_options.add(m_LimitDiskUsageCheckBox, new GridBagConstraints( 0, 1, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1,
                                                                                    20,1, 1), 0, 0));
            network_drive_options.add(m_PauseUntilPlateCompleteCheckBox, new GridBagConstraints( 2, 1, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1,
                                                                                35,1, 1), 0, 0));
            m_LocalDiskUsageLabel = new JLabel("Max. Local Disk Usage (MB):", SwingConstants.RIGHT);
            network_drive_options.add(m_LocalDiskUsageLabel, new GridBagConstraints( 0, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1,
                                                                                    1,1, 1), 0, 0));
            network_drive_options.add(m_FieldSpinner, new GridBagConstraints( 1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1,
                                                                                   1,1, 1), 0, 0));
            m_OptionsPanel = new JPanel();
            m_OptionsPanel.add(network_drive_options);
            // The options start hidden, so the first pack sizes the dialog for the message and
            // buttons only.
            m_OptionsPanel.setVisible(false);
            content_panel.add(m_OptionsPanel, BorderLayout.SOUTH);
            
            JPanel button_panel = new JPanel();
            button_panel.setLayout(new FlowLayout(FlowLayout.TRAILING));
            m_OptionsButton = new JToggleButton("Options");
            m_OptionsButton.addActionListener(this);            
            m_CancelButton = new JButton("Cancel");
            m_CancelButton.addActionListener(this);            
            m_OkButton = new JButton("OK");
            m_OkButton.addActionListener(this);
            button_panel.add(m_OptionsButton);
            button_panel.add(m_CancelButton);
            button_panel.add(m_OkButton);
            
            container.add(new JLabel(UIManager.getIcon("OptionPane.informationIcon")), BorderLayout.WEST);
            container.add(content_panel, BorderLayout.CENTER);
            container.add(button_panel, BorderLayout.SOUTH);            
            pack();
            // _setEnabled reads the radio and checkbox states, so it can only run after all of
            // them are created.
            _setEnabled();
        }
        
        public boolean isOk() {
            return m_IsOk;
        }
        
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == m_CancelButton) {
                m_IsOk = false;
                setVisible(false);
            }
            else if (e.getSource() == m_OkButton) {
                m_IsOk = true;
                setVisible(false);
            }
            else if (e.getSource() == m_OptionsButton) {
                // The toggle shows or hides the options panel, and pack resizes the dialog to fit
                // the new content.
                m_OptionsPanel.setVisible(m_OptionsButton.isSelected());
                pack();
            }
        }
        
        public void itemStateChanged(ItemEvent ie) {
            // Any change of the limit checkbox recomputes enablement, but for the radios only
            // SELECTED events do. Switching between the grouped radios fires a DESELECTED event
            // for one and a SELECTED event for the other, and the SELECTED one covers the change.
            if (ie.getSource() == m_LimitDiskUsageCheckBox || ie.getStateChange() == ItemEvent.SELECTED) {
                _setEnabled();
            }
        }
        
        private void _setEnabled() {
            
            // Delete-on-copy enables the disk limit checkbox, and the size label and spinner also
            // need that checkbox ticked; the pause option is available only when delete-on-copy is
            // not selected. For example, delete-on-copy with the limit unticked enables just the
            // checkbox and leaves the spinner disabled.
            boolean is_delete_on_copy = m_DeleteOnCopy.isSelected();
            boolean is_limit_disk_usage = m_LimitDiskUsageCheckBox.isSelected();
            
            m_LimitDiskUsageCheckBox.setEnabled(is_delete_on_copy);
            m_LocalDiskUsageLabel.setEnabled(is_delete_on_copy && is_limit_disk_usage);
            m_FieldSpinner.setEnabled(is_delete_on_copy && is_limit_disk_usage);
            m_PauseUntilPlateCompleteCheckBox.setEnabled(!is_delete_on_copy);
        }
    }
    
    public void actionPerformed(ActionEvent e) {
    	// This check applies only when assertions are enabled; otherwise a wrong source fails at
    	// the cast below with ClassCastException.
    	assert e.getSource() instanceof IRunScanSource;
    	
    	LocalWorkingEvents.notifyListeners(new LclWorkingEvent<Void>(LclWorkingEvent.State.WORKING, null));
	    execute((IRunScanSource) e.getSource());
	                
	    // COMPLETE is sent as soon as execute returns, which is before ScanWorker finishes,
	    // because execute only launches it.
	    LocalWorkingEvents.notifyListeners(new LclWorkingEvent<Void>(LclWorkingEvent.State.COMPLETE, null));
    }
}
