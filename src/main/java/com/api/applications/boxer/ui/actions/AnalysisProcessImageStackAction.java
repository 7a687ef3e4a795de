/*
 * Runs image-stack analysis for four entry points: analysis reset, review scan, run all, and a
 * single chosen analysis. Each entry point builds a throwaway instance. Reset, run-all and
 * single-run first hand the plate and each well of the current stack to the per-well action. Each
 * entry point then starts a SwingWorker that runs either the active analyses or the one given
 * analysis off the event thread. Static state shared by all workers counts the active ones, so the
 * analysis-started and finished events and scan-mode changes fire only on the first start and the
 * last finish. A static flag makes other workers wait while a review-scan analysis runs.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.data.analysis.AnalysisModel;
import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.managers.ReviewScanManager;
import com.api.applications.boxer.managers.SavingToNetworkDriveManager;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.applications.boxer.robotics.RoboticsStateMachine;
import com.api.applications.boxer.ui.components.BoxerToolBarData;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.icsconnector.managers.ScanManager;
import com.api.scripting.IJyAnalysis;
import com.api.scripting.IJyResults;

import java.awt.Component;
import java.util.HashSet;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.python.core.PyException;

public class AnalysisProcessImageStackAction extends Component {
	private AnalysisModel			m_Model;
	private IJyAnalysis				m_Analysis;
	private IProcessingImageStackCompleteTask m_Task;
	private AnalysisModel.ProcessingReason			m_Reason;
	
	/**
	 * Number of workers that have started and not yet finished; it changes only on the event
	 * thread, in the queued start runnable and in done().
	 */
	static int m_IsListening = 0;	// client count
	/**
	 * Only feeds the worker thread names, giving each worker a distinct numbered name.
	 */
	static int	s_InstanceCount = 0;
	/**
	 * Set only by a review-scan worker while it runs; every worker polls it every 100 ms before
	 * starting, and execFromAnalysisReset drops its whole run while it is set.
	 */
	private	static	boolean	s_IsRunning = false;
	
	public	static	void	execFromAnalysisReset(AnalysisModel model) {
		AnalysisProcessImageStackAction	action = new AnalysisProcessImageStackAction();
		// A reset that arrives during a review-scan analysis is skipped, not queued for later.
		if (s_IsRunning	==	false) {
			action._executeWells(model, AnalysisModel.ProcessingReason.RELOAD);
			action._execute(model, null, null, AnalysisModel.ProcessingReason.RELOAD);
		}
	}
	
	public	static	void	execDuringReviewScan(AnalysisModel model, IProcessingImageStackCompleteTask task) {
		new AnalysisProcessImageStackAction()._execute(model,  null, task, AnalysisModel.ProcessingReason.REVIEW_SCAN);
	}
	
	public static void execFromRunAll(AnalysisModel model){
		final AnalysisProcessImageStackAction action =  new AnalysisProcessImageStackAction();
		action._executeWells(model, AnalysisModel.ProcessingReason.MANUAL_RUN_ALL);
		action._execute(model, null, null, AnalysisModel.ProcessingReason.MANUAL_RUN_ALL);
	}
	
	public static	void	execFromRun(final AnalysisModel model, final IJyAnalysis analysis) {
		final AnalysisProcessImageStackAction action = new AnalysisProcessImageStackAction();
		// The chosen analysis's results file is deleted here, and the background step deletes it
		// again before reprocessing.
		if(null != model && null != analysis){
			model.removeResultsFile(analysis.getInstanceName());
		}
		action._executeWells(model, AnalysisModel.ProcessingReason.MANUAL_RUN);
		action._execute(model, analysis, null, AnalysisModel.ProcessingReason.MANUAL_RUN);
	}

	private AnalysisProcessImageStackAction() {
	}
	
	private void	_executeWells(AnalysisModel model, final AnalysisModel.ProcessingReason reason) {
		final ImageStack	imageStack = model.getCurrentImageStack();
		boolean protocolHasAnalysis = imageStack.getProtocol().protocolHasAnalysis();
		// Manual runs always process wells; reset and review scan do so only when the protocol
		// defines analysis.
		if ((reason == AnalysisModel.ProcessingReason.MANUAL_RUN_ALL || reason == AnalysisModel.ProcessingReason.MANUAL_RUN) ||
			protocolHasAnalysis) {
			
			// A set gives one call per well however many images it has: images at A1 fields 1 and
			// 2 plus B2 give one plate-level call with a null well and two well calls.
			final HashSet<String>	wells = new HashSet<String>();
			for (final Image img : model.getCurrentImageStack().getImagesElement().getImageSet()) {
				wells.add(ImageStack.makeIdFromLabel(img.getWellLabel()));
			}
			AnalysisProcessImageStackForWellAction.exec(model, imageStack, null);		// plate level
			for (String well : wells) {
				// Each field(site) of this well should be processed together
				AnalysisProcessImageStackForWellAction.exec(model, imageStack, well);
			}
		}
	}
	
	/**
	 * The parameters shadow the fields of the same names; the worker reads the captured
	 * parameters, and the fields only keep a copy.
	 */
	private void	_execute(AnalysisModel	m_Model, IJyAnalysis	m_Analysis, IProcessingImageStackCompleteTask	m_Task,
		final AnalysisModel.ProcessingReason	m_Reason) {
		this.m_Model = m_Model;
		this.m_Analysis = m_Analysis;
		this.m_Task = m_Task;
		this.m_Reason = m_Reason;
		SwingWorker<Void,Void>	worker = new SwingWorker<Void,Void>() {
			// Stays Unknown unless the active-analyses path runs, so manual single runs and review
			// scans without analysis never reach Complete.
			IJyResults.ResultsStatus	m_Status = IJyResults.ResultsStatus.Unknown;
			protected Void doInBackground() throws Exception {
				Thread.currentThread().setName("AnalysisWorkerBThread-" + s_InstanceCount++);
				
				// Waits while a review-scan analysis is in progress; a review-scan worker also
				// waits here before claiming the flag.
				while(s_IsRunning) {
					Thread.sleep(100);
				}
				if (m_Reason == AnalysisModel.ProcessingReason.REVIEW_SCAN) {
					s_IsRunning = true;		// other workers wait until this review scan analysis is done
				}
				try {
					// Queued to the event thread before done() can be, so the counter is raised
					// before it is lowered; only the first active worker fires the started event
					// and locks the scan controls.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (m_IsListening	==	0) {
								ImgAcquisitionEvent	evt = new ImgAcquisitionEvent(ImgAcquisitionEvent.EID_ANALYSIS_STARTED,
									3);
								BoxerAppWindow.getSharedInstance().evtImgAcqusition(evt);
								ScanManager.getSharedInstance().setScanMode(4);
								//enable/un(dis)able user control GUI
								ScanManager.getSharedInstance().setScanInProcess(true);
							}
							++m_IsListening;
						}
					});
					if (m_Reason != AnalysisModel.ProcessingReason.MANUAL_RUN) {
						assert(m_Model	!=	null && m_Analysis == null);
						final ImageStack	imageStack = m_Model.getCurrentImageStack();
						final boolean	protocolHasAnalysis = imageStack.getProtocol().protocolHasAnalysis();
						// True only when the protocol has selected wells and its review-scan
						// protocol enables both the review-scan protocol and its analysis.
						boolean	analysisAfterReviewScan = imageStack.getProtocol().hasSelectedWells() &&
							imageStack.getProtocol().getReviewScanProtocol().isUseReviewScanProtocol() &&
							imageStack.getProtocol().getReviewScanProtocol().isUseReviewScanAnalysis();
						// Reset and run-all always process; a review scan does so only when the
						// protocol has analysis.
						if (m_Reason != AnalysisModel.ProcessingReason.REVIEW_SCAN ||
							(m_Reason == AnalysisModel.ProcessingReason.REVIEW_SCAN && protocolHasAnalysis)) {
							m_Status = m_Model.processImageStackUsingActiveAnalyses(m_Reason, analysisAfterReviewScan);
						}
					} else {
						if (m_Reason == AnalysisModel.ProcessingReason.MANUAL_RUN) {
							assert(m_Model	!=	null && m_Analysis != null);
							final ImageStack	imageStack = m_Model.getCurrentImageStack();
							try {
								Debug.debug("Removing existing results file");
								m_Model.removeResultsFile(m_Analysis.getInstanceName());
								m_Model.processImageStackUsingGivenAnalysis(imageStack, m_Analysis);
							} catch (PyException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (Throwable	ex) {
					// In case something unexpected happens, but know to shut off the analysis action
					Debug.debug(ex.getMessage());
				}
				return null;
			}

			// Runs on the event thread after doInBackground returns, also when processing failed,
			// because errors there are caught and logged.
			protected void done() {
				try {
					--m_IsListening;
					if (m_Reason == AnalysisModel.ProcessingReason.REVIEW_SCAN) {
						s_IsRunning = false;
					}
					// Only the last worker to finish restores scan mode 0, clears the in-process
					// flag and frees the toolbar scanner.
					if(0 == m_IsListening){
						ImgAcquisitionEvent	evt = new ImgAcquisitionEvent(ImgAcquisitionEvent.EID_ANALYSIS_FINISHED,
								3);
							BoxerAppWindow.getSharedInstance().evtImgAcqusition(evt);
						ScanManager.getSharedInstance().setScanMode(0);
						ScanManager.getSharedInstance().setScanInProcess(false);
						//enable/un(dis)able user control GUI
						BoxerToolBarData.getInstance().setScannerAvailable();
					}
					// Only execDuringReviewScan passes a task. With status Complete the
					// review-scan callback runs. With status Cancelled and the robotics server
					// active, the plate scan is finished. With Unknown, neither happens.
					if (m_Task	!=	null) {
						if (m_Status == IJyResults.ResultsStatus.Complete) {
							m_Task.processReviewScanOnAnalysisFinish();
						} else {
							if (RoboticsServerSocketManager.isActive() &&
												m_Status == IJyResults.ResultsStatus.Cancelled) {
								RoboticsStateMachine.getSharedInstance().finishPlateScan();
							}
						}
					}
				} finally {
					// Cleared again here so that a failure in the notifications above cannot leave
					// other workers waiting forever.
					if (m_Reason == AnalysisModel.ProcessingReason.REVIEW_SCAN) {
						s_IsRunning = false;
					}
					// The review-scan lock is released only for review scans while saving to a
					// network drive is on.
					if (m_Reason == AnalysisModel.ProcessingReason.REVIEW_SCAN && SavingToNetworkDriveManager.getSharedInstance(null).shouldSavingToNetworkDrive()) {
						ReviewScanManager.getInstance().unlock();
					}
				}
			}
		};
		worker.execute();
	}
	
	/**
	 * Callback a review-scan caller passes to continue its work once the analysis reports
	 * Complete.
	 */
	public interface IProcessingImageStackCompleteTask {
		public void	processReviewScanOnAnalysisFinish();
	}

}
