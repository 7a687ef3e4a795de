/*
 * Drives one image acquisition session. It builds the shared ImageStack for the current protocol,
 * lays out the destination, temporary and thumbnail folders and the temporary .xdce file, checks
 * the protocol and environment, and then starts the plate scan through the scan manager or the
 * robotics state machine. initializeImageStack must run before startAcquisitionSession, because
 * the latter uses the stack and destination folder that the former sets up. While the scan runs,
 * evtImgAcqusition receives the acquisition events: each panel image is named, queued for TIFF
 * saving and recorded as an Image entry with thumbnail and notification jobs. Per-field attribute
 * hashes and end-of-scan jobs go to the XDCE manager, and the background jobs coordinate through
 * ConcurrencyManager's locks and queues while sharing this singleton's folder, stack and naming
 * state.
 */
package com.api.applications.boxer.data.imagestack;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Camera;
import com.api.applications.boxer.data.protocoldesign.ObjectiveLensInfo;
import com.api.applications.boxer.data.protocoldesign.Polychroic;
import com.api.applications.boxer.data.protocoldesign.ProjectInformation;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.ReviewScanProtocol;
import com.api.applications.boxer.data.protocoldesign.TimePoint;
import com.api.applications.boxer.data.protocoldesign.TimeSchedule;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.data.xml.XmlWriter;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.events.ImgAcquisitionListener;
import com.api.applications.boxer.events.ImgProcessEvent;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.applications.boxer.managers.NetworkDriveManager;
import com.api.applications.boxer.managers.PerformanceManager;
import com.api.applications.boxer.managers.ReviewScanManager;
import com.api.applications.boxer.managers.SavingToNetworkDriveManager;
import com.api.applications.boxer.robotics.RoboticsStateMachine;
import com.api.applications.boxer.ui.components.userdefined.ApertureSpinner;
import com.api.applications.boxer.ui.components.userdefined.IRunScanSource;
import com.api.applications.boxer.ui.datareview.renderers.DataReviewOverviewRenderer;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.ComponentRepository;
import com.api.applications.boxer.utils.BoxerUtil;
import com.api.applications.boxer.utils.ChromaticRegistrationManager;
import com.api.applications.boxer.utils.FlatFieldCalibrationManager;
import com.api.applications.boxer.utils.ImageProcessingUtil;
import com.api.applications.boxer.utils.ThumbnailUtils;
import com.api.applications.boxer.utils.Unicode;
import com.api.framework.applications.BaseApplication;
import com.api.framework.file.FileUtility;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.CCDPanelInfo;
import com.api.icsconnector.data.CellProfilerExportJob;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.data.PanelScanResponseMetaInfo;
import com.api.icsconnector.data.ReportGenerationJob;
import com.api.icsconnector.data.ReviewScanProtocolJob;
import com.api.icsconnector.data.ScanSetupInfo;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.filters.FlatFieldCorrectionFilter;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICFilter;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.CellCountingManager;
import com.api.icsconnector.managers.ScanManager;
import com.api.image.FiveDImage;
import com.api.image.FiveDImageConstants;
import com.api.image.analysis.MinMaxMean;
import com.api.image.exception.InvalidPixelResultException;
import com.api.image.formats.DeltaVisionImage;
import com.api.image.formats.ScannerImage;
import com.api.image.formats.TiffImage;
import com.api.image.formats.attributes.TiffFileAttributesModel;
import com.api.image.formats.codecs.IDecoder;
import com.api.image.formats.tiff.IFDEntry;
import com.api.iwl.util.AbstractBackgroundQueueConsumer;
import com.api.iwl.util.PerfUtil;

import java.awt.Dimension;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.python.google.common.io.Files;

public class AcquisitionSessionManager implements ImgAcquisitionListener 
{
	/**
	 * Several methods fetch this lazily from the main frame just before using it, since the
	 * constructor only captures the main frame.
	 */
	private ScanManager m_ScanManager;
	private BoxerAppWindow m_MainFrame;
	
	/**
	 * Working .xdce file inside the temporary folder; its name comes from m_xdceName, so it starts
	 * with '~'.
	 */
	private File   m_xdceFile;
	/**
	 * Name of the .xdce file with a leading '~'. getXdceDestinationFile and the post-processing
	 * jobs strip that '~' when they refer to the copy in the destination folder.
	 */
	private String m_xdceName = null;
	/**
	 * Per-stack folder under the user temp folder. It holds the working .xdce file, and its path
	 * is written to info.txt when the plate scan starts.
	 */
	private File   m_ImageStackTempFolder;
	/**
	 * Set from ImageStackShared when a session is initialized and cleared by _resetObjects; most
	 * event handlers assume it is non-null.
	 */
	private ImageStack m_ImageStack;
	/**
	 * Well being scanned, set by the new-well event; every panel image that follows is named and
	 * recorded against it.
	 */
	private WellInfo   m_CurrentWell;
	private ScannerImage m_ScannerImage;
	/**
	 * startAcquisitionSession replaces this with an empty buffer and shows its content in the
	 * invalid-protocol dialog; _validateProtocol appends one line per failed check.
	 */
	private StringBuffer m_Report;  // validate protocol
	/**
	 * Static, so it is shared by every instance; its value is what _processThisWell writes as the
	 * image count.
	 */
	private static int eventCount = 0;
	
	private File m_ImageStackDestinationFolder = null;
	/**
	 * Cached image of channel 0 that later channels are registered against during a chromatic
	 * registration run; it is replaced each time channel 0 is saved.
	 */
	private ScannerImage m_ChromaticRegistrationReferenceFile = null;
	/**
	 * Used in folder and .xdce names by _initializeStackDestinationFolders. It is set only through
	 * setAnnotation, not from initializeImageStack's annotation argument.
	 */
	private String m_Annotation;
	/**
	 * Handed to the scan setup just before an application or minimal scan starts; may be null.
	 */
	private Vector<TimePoint> m_TimePoints = null;
	
	private static AcquisitionSessionManager s_Instance = null;
	
	// Plate scan time 
	private long m_PlateScanT0_ms;
	/**
	 * Milliseconds from the time-series T0 event to the start of the current time-point scan. Both
	 * ends have the scan manager's time zone offset removed, and the value goes into every TIFF
	 * name.
	 */
	private long m_PlateScanDT_ms;		// use this to calculate the imaging time

	/**
	 * TIFF names produced during the current plate scan. It is static, cleared when a plate scan
	 * starts, and checked by _nameTheTiff to warn about duplicates.
	 */
	private static HashSet<String> TOTAL = new HashSet<String>();
	
	/**
	 * Returned by getLastSessionStartOrigin; empty until the first start call.
	 */
	private String m_LastAcqSessionStartOrigin = "";
	
	/**
	 * Thumbs subfolder of the destination; thumbnail jobs use it as their root unless images are
	 * being saved to a network drive.
	 */
	private File m_ThumbsDestinationFolder;
	/**
	 * Set after the first chromatic registration error event so that later channels of the same
	 * run raise no more; cleared when channel 0 is saved.
	 */
	private boolean m_IsThrown = false;
	

	public AcquisitionSessionManager()
	{
		// Captures the application window singleton; initializeImageStack repeats this if it is
		// still null.
		m_MainFrame = BoxerAppWindow.getSharedInstance();
	}


	/**
	 * Synchronized so that concurrent first callers all receive one instance.
	 */
	public static synchronized AcquisitionSessionManager getSharedInstance() 
	{
		if( s_Instance == null ) 
		{
			s_Instance = new AcquisitionSessionManager();
		}
		return s_Instance;
	}
	
	public void setAnnotation(String annotation)
	{
		m_Annotation = annotation;
	}
	
	public String getLastSessionStartOrigin() { return m_LastAcqSessionStartOrigin; }
	
	
	/**
	 * Prepares a fresh session. It discards the previous stack, creates a new one with a random
	 * UUID, attaches the protocol returned by copyObject and validates it; for a valid protocol
	 * and a non-blank base folder it also builds the folders and the .xdce file. Returns false
	 * only when the protocol is invalid or the base folder can't be used. With no current
	 * protocol, or a blank base folder, it returns true without creating folders. The annotation
	 * argument only goes on the stack; folder names use m_Annotation.
	 */
	public boolean initializeImageStack(String baseFolder, 
										String stackFolder, 
										String folderCreationType,
										String folderCreationOptions, 
										String annotation, 
										boolean shouldDisplayReviewMode)
	{
		// Lazy initialization
		if( m_MainFrame == null ) {
			m_MainFrame = BoxerAppWindow.getSharedInstance();
		}
		
		boolean retVal = true;
		
		// Must come first: it clears the old stack and file references and unregisters this
		// listener, so the null check below creates a new stack every time.
		_resetObjects(); 

		if( m_ImageStack == null ) 
		{
			// Create a new ImageStack
			m_ImageStack = ImageStackShared.getSharedInstance();
			// A new UUID for each session; it is later passed to the deconvolution experiment.
			m_ImageStack.setUuid(UUID.randomUUID());
			m_ImageStack.setAnnotation(annotation);
			m_ImageStack.setShouldDisplayReviewMode(shouldDisplayReviewMode);
		}
		
		AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol() != null ? ProtocolConfig.getCurrentProtocol().copyObject() : null;
		if( currentProtocol != null )
		{
			// Set before validation, so the stack holds the protocol even when validation fails.
			m_ImageStack.setProtocol(currentProtocol);		
			retVal = _validateProtocol(currentProtocol);
			if( retVal ) 
			{
				// Trimmed so that a base folder made only of spaces counts as empty.
				baseFolder = baseFolder.trim();
				if( baseFolder.length() > 0 )
				{
					// Creates the base folder if it is missing; fails when the path names a file
					// or creation fails.
					boolean baseFolderValid = validateBaseFolder(baseFolder);
					if( baseFolderValid ) {
						_initializeStackDestinationFolders(baseFolder, stackFolder, folderCreationType, folderCreationOptions);
					} else {
						retVal = false;
					}
				}
			}
		}
		
		return retVal;
	}
	
	// The startOrigin specifies where the call to startAcquisitionSession() originated:
	//   APPLICATION : coming from a button push in the Boxer main application window
	//   MINSCAN     : a minimal scan started from the main application window
	//   ROBOTICS    : coming from a remote control command
	//
	public boolean startAcquisitionSession(
			String        baseFolder,
			String        annotationUnused,
			String        startOrigin)
	{
		// Stays true only if every check passes; how each failing branch reports depends on
		// startOrigin.
		boolean retVal = true; // if validation fails, this flag will be set to false
		
		// Recorded before any validation, so it reflects failed attempts too.
		m_LastAcqSessionStartOrigin = startOrigin;
		// A fresh buffer, so the invalid-protocol dialog lists only this attempt's failures.
		m_Report = new StringBuffer();

		AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol() != null ? ProtocolConfig.getCurrentProtocol().copyObject() : null;
		if( currentProtocol != null )
		{
			Camera camera = currentProtocol.getCamera();
			if(camera != null){
				if(m_ScanManager == null) { m_ScanManager = m_MainFrame.getScanManager(); }
				// When the scan manager says the bias should come from the instrument, the
				// camera's bias level for the protocol's binning replaces the protocol's value
				// before the protocol is stored on the stack.
				if(m_ScanManager.getBiasFromIC(camera.getBinning())) {
					ICCamera icCam = ICScanner.getSharedInstance().getCamera();
					currentProtocol.getCamera().setBias(icCam.getBiasLevel(camera.getBinning()));
				}
			}
			
			// Replaces the protocol attached by initializeImageStack; the folders and .xdce file
			// created then are kept.
			m_ImageStack.setProtocol(currentProtocol);
			if(_validateProtocol(currentProtocol) ) 
			{
				baseFolder = baseFolder.trim();
				if( baseFolder.length() > 0 )
				{
					// Re-checks the base folder and recreates it if needed. The FFC copy and the
					// experiment below use the destination folder set by initializeImageStack, not
					// baseFolder.
					boolean valid = validateBaseFolder(baseFolder);
					if( valid )	{
						// Copies the flat-field calibration files before the scan starts, so they
						// sit beside the image data.
						_copyFFCFilesToStackDestination(currentProtocol,m_ImageStackDestinationFolder.getAbsolutePath());
						// Registers the experiment with the deconvolution manager; it needs the
						// stack's file and the destination folder to be set already.
						_createExperimentForDeconvolutionQueue();
					} else {
						retVal = false;
						JOptionPane.showMessageDialog(null, "The destination folder \"" + baseFolder + "\" could not be created.", "", JOptionPane.INFORMATION_MESSAGE);
					}
				} 
				else 
				{
					retVal = false;
					// Only interactive origins get a dialog; robotics only logs.
					if( startOrigin != null && (startOrigin.equals("APPLICATION") || startOrigin.equals("MINSCAN"))) {
						JOptionPane.showMessageDialog(null, "Please specify the base folder...", "Base folder must be specified", JOptionPane.INFORMATION_MESSAGE);
					}
					if( startOrigin != null && startOrigin.equals("ROBOTICS") ) {
						Debug.info("Need to send back a message to the remote control client indicating that the base folder is undefined.");
					}
				}
			} 
			else 
			{
				retVal = false;
				if( startOrigin != null && startOrigin.equals("APPLICATION") ) {
					JOptionPane.showMessageDialog(null, "Protocol is invalid, unable to start acquisition... \n" + m_Report.toString(), "Validating Protocol... ", JOptionPane.INFORMATION_MESSAGE); 
					// Clears the scan-in-process flag so another scan can be started after the
					// dialog.
					m_MainFrame.getScanManager().setScanInProcess(false);
				}
				if( startOrigin != null && startOrigin.equals("ROBOTICS") ) {
					Debug.info("Need to send back a message to the remote control client indicating that protocol \"" + currentProtocol.getNameP() + "\" is invalid.");
				}
			}
		} 
		else 
		{
			retVal = false;
			if( startOrigin != null && startOrigin.equals("APPLICATION") ) {
				JOptionPane.showMessageDialog(null, "A protocol is not yet defined.", "Define current protocol...", JOptionPane.INFORMATION_MESSAGE);
			}
			if( startOrigin != null && startOrigin.equals("ROBOTICS") ) {
				Debug.info("Need to send back a message to the remote control client indicating that the acquisition protocol is undefined.");
			}
		}
		
		// Perform several validation checks that are only necessary if the scan originates in the main Boxer application window.
		if( retVal && startOrigin != null && startOrigin.equals("APPLICATION")) {
			// The three checks run in order, and each runs only if the one before it passed. Any
			// refusal clears the scan-in-process flag and ends the start.
			boolean result = _validateBurstMode(currentProtocol);
			if( result == false) {
				retVal = result;
				m_MainFrame.getScanManager().setScanInProcess(false);
			}
			
			if( result == true ) {
				result = _validateCellCounting(currentProtocol);
				if( result == false) {
					retVal = result;
					m_MainFrame.getScanManager().setScanInProcess(false);
				}
			}
			
			if( result == true ) {
				result = _validateDiskSpace(currentProtocol);
				if( result == false) {
					retVal = result;
					m_MainFrame.getScanManager().setScanInProcess(false);
				}
			}
		}
		
		// A failed check stops here, before any file is written or listener registered.
		if( retVal == false ) {
			return retVal;
		}
		
		// Copy the plate information transfer file next to the image data
		if( m_ImageStack.getProtocol().getMetaData().usePlateInfoTransferFile() ) {
			// The file is copied only if it exists; a failed copy is logged and the scan still
			// starts.
			File plateTransferFile = new File(m_ImageStack.getProtocol().getMetaData().getPlateInfoTransferFile());
			try {
				if( plateTransferFile.exists() ) {
					Files.copy(plateTransferFile, Paths.get(getImageStackDestinationFolder().toString(), plateTransferFile.getName()).toFile());
				}
			} catch(IOException e) {
				Debug.warn("Failed to copy plate info transfer file " + plateTransferFile.getAbsolutePath(), e);
			}
		}
		
		// prepare for jobs
		ImageStackConfig.writeFile(m_ImageStack, m_MainFrame.getUser());
		// Logs the protocol name and the stack's .xdce path for this run.
		m_ScanManager.addLogTimeStamp("Starting acquisition with protocol: " + m_ImageStack.getProtocol().getNameP() + "...");
		m_ScanManager.addLogNote("Image stack name: " + m_ImageStack.getFile().getPath());
		
		// A null origin reaches this point without the three APPLICATION-only checks and is then
		// treated as APPLICATION.
		if( startOrigin ==  null ) {
			startOrigin = "APPLICATION";
		}
		
		if( m_ScanManager == null ) {
			m_ScanManager = m_MainFrame.getScanManager();
		}

		if( startOrigin.equals("APPLICATION") || startOrigin.equals("MINSCAN") )
		{
			if( m_MainFrame != null ) {
				// Clears the per-channel acquisition panels before new images arrive.
				BoxerAppWindow.getAcquisitionByChannelRenderer().clearPanelsContent();
			}

			// Re-registers this listener, which _resetObjects removed, so the scan's events reach
			// evtImgAcqusition.
			EventNotifier.addImgAcquisitionEventListener(this, 2);
			
			// APPLICATION sets mode 0 and MINSCAN sets mode 2; _validateProtocol skips its
			// time-point check whenever the scan manager's mode is 2.
			m_ScanManager.setScanMode(startOrigin.equals("APPLICATION") ? 0 : 2);

			if(startOrigin.equals("APPLICATION") && m_ImageStack.shouldDisplayReviewMode()){
				// Only when review display was requested, points the data review view at the first
				// field, time point and z index of well A01 of the new stack.
				DataReviewOverviewRenderer drRenderer = (DataReviewOverviewRenderer)ComponentRepository.getSharedInstance().get("DataReview");			
				if(drRenderer != null){
					drRenderer.getDataReviewModel().setDRIWFZTIndices(m_ImageStack, "A01", 0, 0, 0);
				}
			}
			
			// Passes the stored time points, which may be null, to the scan setup before the scan
			// thread starts.
			m_ScanManager.getScanSetupInfo().setTimePoints(m_TimePoints);
			
			// Starts the plate scan on its own thread; the results arrive later as events.
			m_ScanManager.psPlateScanInThread();
		} 
		else if( startOrigin.equals("ROBOTICS") ) 
		{
			// Robotics runs also need the listener registered before the state machine starts its
			// scan thread.
			EventNotifier.addImgAcquisitionEventListener(this, 2);
			RoboticsStateMachine.getSharedInstance().startScanInThread();
		}

		return retVal;
	}
	
	/**
	 * Returns true without asking when there is no plate map, no time schedule, no enabled
	 * schedule or no burst mode, or when the data fits. Both sides are converted from MB to GB. A
	 * limit of 8192 MB is 8.0 GB, and 10240 MB per field is 10.0 GB, which exceeds it, so the user
	 * is asked; Yes returns true and any other answer returns false.
	 */
	private boolean _validateBurstMode(AcquisitionProtocol protocol)
	{
		TimeSchedule timeSchedule = null;
		if(protocol.getPlateMap() != null) {
			timeSchedule = protocol.getPlateMap().getTimeSchedule();
		} else {
			return true;
		}
		
		if(timeSchedule != null) {
			if(timeSchedule.isEnabled()) {
				if (timeSchedule.isBurstMode()){
					double burstModeMemLimitGB = BoxerConfigEngine.getSharedInstance().getAppConfig().burstModeMemoryLimitMB() / 1024.0;
					double dataPerWellGB = protocol.getImageDataSizePerFieldMB() / 1024.0;
					if(dataPerWellGB > burstModeMemLimitGB){
						String message = String.format("<HTML>The current protocol will collect approximately %.1fGb of data per field.<BR>" +
								                       "This exceeds the amount of data that can be buffered during Burst Mode (%.1fGb) scanning.<BR>" +
								                       "If you proceed, the scan may not complete.<BR><BR>Proceed with the scan?",
								                       dataPerWellGB, burstModeMemLimitGB);
						int response = JOptionPane.showConfirmDialog(null, message,"Burst Mode Memory Limitation", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
						if(response == JOptionPane.YES_OPTION){
							return true;
						}else{
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Warns when the flex field option is selected together with an enabled time schedule of more
	 * than one time point, and returns the user's Yes or No; every other case returns true. The
	 * plate map is read before its null check, but protocol validation has already required one.
	 */
	private boolean _validateCellCounting(AcquisitionProtocol protocol) {
		boolean cellCountingSelected = protocol.getPlateMap().getAcquisitionMode().getFieldOffsets().isFlex_num_fields();
		TimeSchedule timeSchedule = null;
		boolean timeSchedCellCounting = false;
		if(protocol.getPlateMap() != null) {
			timeSchedule = protocol.getPlateMap().getTimeSchedule();
			if(timeSchedule != null) {
				if(timeSchedule.isEnabled()) {
					if (timeSchedule.findNumberOfTimePoints() > 1){
						timeSchedCellCounting = true;
					}
				}
			}
		}

		if(cellCountingSelected && timeSchedCellCounting){
			String message = String.format("<HTML>The current protocol requests cell counting with a time series.<BR>" +
			                       		   "This is not a typical usage. Cell counts are not accumulated over time points. <BR>" +
			                       		   "Review the time series and cell counting settings before proceeding.<BR><BR>Proceed with the scan?");
			int response = JOptionPane.showConfirmDialog(null, message,"Cell Counting + Time Series", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if(response == JOptionPane.YES_OPTION){
				return true;
			}else{
				return false;
			}
		}

		return true;
	}
	
	
	/**
	 * Applies only when images are not saved to a network drive. Free space is truncated to whole
	 * GB while the estimate stays fractional, and the prompt appears when the estimate rounds to
	 * more than 90% of the free space. For example, 51200 MB is 50.0 GB; with 54 GB free,
	 * 100*50/54 rounds to 93, so the user is asked. With 0 GB free and a positive estimate the
	 * ratio is infinite, so the prompt always appears.
	 */
	private boolean _validateDiskSpace(AcquisitionProtocol protocol)
	{
		if(!SavingToNetworkDriveManager.getSharedInstance(m_MainFrame).shouldSavingToNetworkDrive()){
			double dataSizeGB = protocol.getEstimatedImageDataSizeMB() / 1024.0;
			long freeSpaceGB = this.getImageStackDestinationFolder().getFreeSpace() / 1024 / 1024 / 1024;
			
			if(Math.round(100.0 * dataSizeGB / freeSpaceGB) > 90){
				String message = String.format("<HTML>The current protocol will produce image data using about %dGB of disk space.<BR>" +
	                       		   "Currently available hard disk space is %dGB. The run will not complete if<BR>" +
	                       		   "disk space is exhausted.<BR>" +
	                       		   "Review the protocol and verify availability of hard disk space before proceeding.<BR><BR>Proceed with the scan?",
	                       			(int)dataSizeGB, freeSpaceGB);
			
				int response = JOptionPane.showConfirmDialog(null, message, "Low Disk Space", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if(response == JOptionPane.YES_OPTION){
					return true;
				}else{
					return false;
				}
			}
		}
		return true;
	}
	


	/**
	 * Returns true for an existing directory, or for one that mkdirs manages to create together
	 * with any missing parents. Returns false when the path names a file or creation fails.
	 * Creating the folder is a side effect of checking it.
	 */
	public boolean validateBaseFolder(String baseFolder)
	{
		boolean retVal = false;
		
		File       bFile;     // base folder 
		
		bFile = new File(baseFolder);
		if( bFile.exists() ) 
		{
			if( bFile.isDirectory() ) 
			{
				retVal = true;
				Debug.info("Base folder exists and appears to be valid... " + bFile.getAbsolutePath());
			} 
			else 
			{
				retVal = false;
				// The user specified a path as base folder that actually corresponds to a file. 
				Debug.info("The base folder exists, but corresponds to a file not a directory!" + bFile.getAbsolutePath());
			}
		} 
		else 
		{
			if( bFile.mkdirs() )
			{
				retVal = true;
				Debug.info("The base folder did not exist, but was successfully created. " + bFile.getAbsolutePath());
			}
			else
			{
				retVal = false;
				Debug.info("The base folder did not exist, and the attempt to create the folder failed. " + bFile.getAbsolutePath());
			}
		} 
		
		return retVal;
	}
	
	// Null and empty annotations are accepted; otherwise only letters, digits, '-', '_' and whitespace are allowed.
	public boolean validateAnnotation(String annotation)
	{
		boolean retVal = true;
		if( annotation != null && annotation.length() > 0 ) 
		{
			for( int i=0; i < annotation.length(); i++ ) 
			{
				char c = annotation.charAt(i);
				// Each character must fall in one of the allowed groups. The first character
				// outside all of them makes the annotation invalid and ends the loop. For example,
				// 'run 1_b' passes, while 'run#1' fails at '#'.
				if( ((c < 'a') || (c > 'z')) && 
					((c < 'A') || (c > 'Z')) &&
					((c < '0') || (c > '9')) &&
					(c != '-') &&
					(c != '_') &&
					!Character.isWhitespace(c) 
					) {
					retVal = false;
					Debug.debug("ANNOTATION IS GOING TO BE INVALID");
					break;
	            }
			}
		}
		return retVal;
	}

	
	
	public ImageStack getImageStack() { return m_ImageStack; }
	
	/**
	 * Source of the current run-scan request; it is only stored and read through the getter and
	 * setter.
	 */
	private IRunScanSource m_CurrentSource = null;
	
	public IRunScanSource getRunScanSource(){
		return m_CurrentSource;
	}
	
	public void setRunScanSource(IRunScanSource src){
		m_CurrentSource = src;
	}
	
	public File getXdceFile() { return m_xdceFile; }
	
	/**
	 * Turns the temporary '~'-prefixed name into the final name in the destination folder:
	 * '~Assay_3.xdce' gives <destination>/Assay_3.xdce. Needs m_xdceName, which is set only when
	 * the folders are initialized.
	 */
	public File getXdceDestinationFile() {
		String name = m_xdceName;
		if( name.startsWith("~")) {
			name = name.substring(1);
		}
		return new File(m_ImageStackDestinationFolder + File.separator + name);
	}
	
	public void setImageStackDestinationFolder(File name) { m_ImageStackDestinationFolder = name; }
	public File getImageStackDestinationFolder() { return m_ImageStackDestinationFolder; }
	
	public File getImageStackTempFolder() { return m_ImageStackTempFolder; }
	public void setImageStackTempFolder(File name) { m_ImageStackTempFolder = name; }
	
	/**
	 * When the camera uses flat-field correction, copies the gain and offset calibration images
	 * for each wavelength's excitation/emission pair into the destination folder. For each kind
	 * the calibration manager gives two paths; the second is dropped when it equals the first, so
	 * a shared file is copied once. Copies run through the command shell and are waited for, and
	 * failures are only logged.
	 */
	private boolean _copyFFCFilesToStackDestination(AcquisitionProtocol currentProtocol, String imageStackDestinationFolder)
	{
		boolean retVal = false;
		
		if(currentProtocol != null)
		{
			List<Wavelength> wavelengths = currentProtocol.getWavelengths();
			if( wavelengths != null && wavelengths.size() > 0 ) 
			{
				Camera camera = currentProtocol.getCamera();
				if( camera != null ) 
				{
					if( camera.isUse_ffc() ) 
					{
						if( m_MainFrame != null ) 
						{
							FlatFieldCalibrationManager ffcMgr = FlatFieldCalibrationManager.getSharedInstance();
							for(int i=0; i < wavelengths.size(); i++) 
							{
								String exFilterName = wavelengths.get(i).getExFilterName();
								String emFilterName = wavelengths.get(i).getEmFilterName();
								
								// Gain images
								String[] ffcFullPaths = new String[2];
								String[] ffcFileNames = new String[2];		
								ffcFullPaths[0] = ffcMgr.getGainImageFilePath(exFilterName, emFilterName);
								ffcFullPaths[1] = ffcMgr.getGainImageFilePath(exFilterName, emFilterName, true);
								if( ffcFullPaths[0] != null  &&  ffcFullPaths[0].equals(ffcFullPaths[1]) ){
									ffcFullPaths[1] = null;  // these are the same file; copy only one file.
								}
								
								for(int s=0; s < ffcFullPaths.length; s++) 
								{
									if( ffcFullPaths[s] != null ) 
									{
										File file = new File(ffcFullPaths[s]);
										if(file != null) {
											ffcFileNames[s] = file.getName();
										} else {
											ffcFileNames[s] = null;
										}
										
										// A copy also needs the primary path, so when the first
										// path is null the second one is not copied either.
										if( ffcFileNames[s] != null && ffcFullPaths[0] != null)
										{
											File dst = new File(imageStackDestinationFolder + File.separator + ffcFileNames[s]);
											String[] ffcCopyCmdArray = new String[5];
											ffcCopyCmdArray[0] = "cmd.exe";
											ffcCopyCmdArray[1] = "/c";
											ffcCopyCmdArray[2] = "copy";
											ffcCopyCmdArray[3] = ffcFullPaths[s];
											ffcCopyCmdArray[4] = dst.getAbsolutePath();
											try {
												// waitFor blocks until the shell copy finishes, so
												// the next copy, and the scan start, follow a
												// finished copy.
												java.lang.Process p = Runtime.getRuntime().exec(ffcCopyCmdArray);
												p.waitFor();
											}catch(java.io.IOException ex){
												Debug.warn("IOException happened during copying the gain image ffc file");
											}catch(java.lang.InterruptedException ex){
												Debug.warn("InterruptedException happened during copying the gain image ffc file");
											}
										}
									}
								}
								
								// Offset images
								String[] bgcFullPaths = new String[2];
								String[] bgcFileNames = new String[2];	
								bgcFullPaths[0] = ffcMgr.getOffsetImageFilePath(exFilterName, emFilterName);
								bgcFullPaths[1] = ffcMgr.getOffsetImageFilePath(exFilterName, emFilterName, true);
								if( bgcFullPaths[0] != null  &&  bgcFullPaths[0].equals(bgcFullPaths[1]) ){
									bgcFullPaths[1] = null; // these are the same file; copy only one file.
								}
								
								for(int s=0; s < bgcFullPaths.length; s++) 
								{
									if( bgcFullPaths[s] != null ) 
									{
										File file = new File(bgcFullPaths[s]);
										if(file != null) {
											bgcFileNames[s] = file.getName();
										} else {
											bgcFileNames[s] = null;
										}
										
										if( bgcFileNames[s] != null && bgcFullPaths[0] != null)
										{
											File dst = new File(imageStackDestinationFolder + File.separator + bgcFileNames[s]);
											String[] bgcCopyCmdArray = new String[5];
											bgcCopyCmdArray[0] = "cmd.exe";
											bgcCopyCmdArray[1] = "/c";
											bgcCopyCmdArray[2] = "copy";
											bgcCopyCmdArray[3] = bgcFullPaths[s];
											bgcCopyCmdArray[4] = dst.getAbsolutePath();
											java.lang.Process p = null;
											try {
												p = Runtime.getRuntime().exec(bgcCopyCmdArray);
												p.waitFor();
											}catch(java.io.IOException ex){
												Debug.warn("IOException happened during copying the offset image ffc file");
											}catch(java.lang.InterruptedException ex){
												Debug.warn("InterruptedException happened during copying the offset image ffc file");
											}
										}
									}
								}
							}
						} 
					}
				}
			}
		}
		
		return retVal;
	}
	
	
	/**
	 * Builds the Experiment describing this stack (destination folder, .xdce path and name, UUID,
	 * stack and wavelengths) and makes it the deconvolution manager's current experiment. The
	 * asserts only run when assertions are enabled.
	 */
	private void _createExperimentForDeconvolutionQueue()
	{
		if( m_ImageStack != null )
		{
			Experiment experiment = new Experiment();
			assert m_ImageStackDestinationFolder != null;
			assert m_ImageStack.getFile() != null;
			// The .xdce path comes from the stack's file, which folder initialization set to the
			// temporary m_xdceFile.
			String imageStackDestinationFolder = m_ImageStackDestinationFolder.getAbsolutePath();
			File   xdceFile                    = m_xdceFile;
			String xdceFilePath                = m_ImageStack.getFile().getAbsolutePath();
			experiment.setImageStackDestinationFolder(imageStackDestinationFolder);
			experiment.setXdceFilePath(xdceFilePath);
			experiment.setXdceUUID(m_ImageStack.getUuid());
			experiment.setImageStack(m_ImageStack);
			experiment.setXdceName(m_xdceName);
			experiment.setXdceFile(xdceFile);
			
			AcquisitionProtocol currentProtocol = m_ImageStack.getProtocol();
			if( currentProtocol != null ) {
				List<Wavelength> wavelengths = currentProtocol.getWavelengths();
				// Wavelengths are set only when the protocol has at least one.
				if( wavelengths != null && wavelengths.size() > 0 ) {
					experiment.setWavelengths(wavelengths);				
				}
			}
			if(m_ScanManager == null){ m_ScanManager = m_MainFrame.getScanManager(); }
			m_ScanManager.getDeconvolutionManager().setCurrentExperiment(experiment);

		}
		else
		{
			Debug.warn("Image Stack is not current ... Experiment needs an image stack.");
		}
	}
	
	
	/*
	 *  Use this function get the current plate scan (include the time series) running time, in milliseconds
	 * @return m_PlateScanDT_ms
	 */
	public long getPlateScanDT()
	{
		return m_PlateScanDT_ms;
	}
	
	
	/**
	 * Handles the image acquisition events of a running scan.
	 */
	@Override
	public void evtImgAcqusition(ImgAcquisitionEvent aImgAcqEvent)
	{
		// Each event runs at most one branch, chosen by its ID; several branches also require scan
		// type 3. The start time feeds the slow-handler log at the end.
		long t0 = System.currentTimeMillis(); // DEBUG
		long time;
		
	    // A panel image from a scan of type 3 that should be saved. _processThisWell needs the
	    // TIFF name that _saveTiffFile returns, so saving is queued first, and both use the well
	    // set by the last new-well event. m_PlateScanDT_ms becomes part of the name.
	    if( aImgAcqEvent.getEventID() == ImgAcquisitionEvent.EID_PANEL_IMAGE_RECEIVED && aImgAcqEvent.getScanType() == 3 && aImgAcqEvent.shouldImageFileBeSaved()) 
	    {
			if( m_ScanManager == null ) {
				m_ScanManager = m_MainFrame.getScanManager();
			}

			m_ScannerImage = m_ScanManager.getScannerImage();
			PanelScanResponseMetaInfo metaInfo = aImgAcqEvent.getPanelScanMetaInfo();
			FlatFieldCorrectionFilter ffcFilter = aImgAcqEvent.getCurrentChannelSetupInfo().getPossibleFlatFieldCorrectionFilter();
			String tiffFileName = _saveTiffFile(m_CurrentWell,m_ScannerImage,metaInfo,ffcFilter,aImgAcqEvent.getCurrentChannelSetupInfo(),m_PlateScanDT_ms);
			_processThisWell(m_CurrentWell,m_ScannerImage,metaInfo,ffcFilter,tiffFileName);
		} 
	    else if( aImgAcqEvent.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_TIME_SERIES_T0 )
		{
	    	// T0 of the time series, with the scan manager's time zone offset removed so it can be
	    	// compared with later event times; it is also recorded as a performance event.
	    	m_PlateScanT0_ms = aImgAcqEvent.getEventGenerationTime_ms();
	    	m_PlateScanT0_ms -= ScanManager.getSharedInstance().getTimeZoneOffset_ms();
			Debug.info(this,"ACQ: EID_PLATE_SCAN_TIME_SERIES_T0_PERFORMANCE_EVENT...");
			PerformanceEvent pe = new PerformanceEvent("PLATE_SCAN_TIME_SERIES_T0", m_PlateScanT0_ms, null);
			m_ImageStack.getPerformanceEvents().put("PLATE_SCAN_TIME_SERIES_T0", pe);
			perfTimePoints.add(pe);
		}
		else if( aImgAcqEvent.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_TIME_SERIES_SCAN_START )
		{
			// Elapsed time since T0 for this time point, with the same offset correction. A T0 of
			// 1000 ms and an offset-corrected start of 61000 ms give 60000 ms.
			m_PlateScanDT_ms = (aImgAcqEvent.getEventGenerationTime_ms() - ScanManager.getSharedInstance().getTimeZoneOffset_ms() - m_PlateScanT0_ms);
		}
		else if( aImgAcqEvent.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_FINISHED_PERFORMANCE_EVENT )
		{
			Debug.info(this,"ACQ: EID_PLATE_SCAN_FINISHED_PERFORMANCE_EVENT...");
			// Stamped with the local clock when the event is handled, not with the event's own
			// generation time.
			PerformanceEvent pe = new PerformanceEvent("PLATE_SCAN_FINISHED", System.currentTimeMillis(), null);
			m_ImageStack.getPerformanceEvents().put("PLATE_SCAN_FINISHED", pe);
			perfTimePoints.add(pe);
		}
		else if( aImgAcqEvent.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_FINISHED 
				 || aImgAcqEvent.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_FAILED
				 || aImgAcqEvent.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_CANCELLED
			) 
	    {
			// Finished, failed and cancelled scans share this cleanup; only a finished scan queues
			// the post-processing jobs.
			Debug.info(this,"ACQ: EID_PLATE_SCAN_FINISHED...");
			if( m_ScanManager == null ) {
				m_ScanManager = m_MainFrame.getScanManager();
			}
			
			m_ScanManager.addLogTimeStamp("Ended acquisition session for protocol: " + m_ImageStack.getProtocol().getNameP());
			
			m_ScannerImage = m_ScanManager.getScannerImage();
			
			// Without deconvolution jobs, the stack becomes the acquired stack, statistics and
			// timings are queued, the .xdce file is queued for copying to the destination, and the
			// stack is added to the batch. With deconvolution jobs, only statistics and timings
			// are queued here.
			if( !m_ScanManager.getScanSetupInfo().containsDeconvolutionJobs() ) {
				Debug.info(this,"ACQ: 2D image acquired.");
				ImageStackConfig.setAcquiredImageStack(m_ImageStack);
				if(timeSeriesStats != null){
					HashMap hash = new HashMap();
					hash.put("xdcepath", m_xdceFile.getAbsolutePath());
					hash.put("timeseries", timeSeriesStats);
					XDCEManagerFactory.getXDCEManager().handleJob(hash);
				}
				
				if(perfTimePoints != null){
					HashMap hash = new HashMap();
					hash.put("xdcepath", m_xdceFile.getAbsolutePath());
					hash.put("performance_times", perfTimePoints);
					XDCEManagerFactory.getXDCEManager().handleJob(hash);
				}
				
				// Make a backup copy of the ImageStack
				HashMap hash = new HashMap();
				hash.put("xdcefile", m_xdceFile);
				hash.put("xdcename", m_xdceName);
				hash.put("destfolder", m_ImageStackDestinationFolder);
				hash.put("copyxdce", true);
				XDCEManagerFactory.getXDCEManager().handleJob(hash);
								
				// Add the image stack to the batch
				hash = new HashMap();
				hash.put("addtobatch", m_ImageStack);
				hash.put("xdcename", m_xdceName);
				XDCEManagerFactory.getXDCEManager().handleJob(hash);

				// Post-processing jobs are queued only if the plate scan finished
				if(aImgAcqEvent.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_FINISHED ){
					Debug.info(this,"ACQ:Cell Profiler export requested. Adding to the processing queue...");

					hash = new HashMap();
					// Each post-processing job points at the final .xdce file in the destination,
					// named without the '~'.
					hash.put("runcellprofiler", new CellProfilerExportJob(new File(m_ImageStackDestinationFolder, m_xdceName.replace("~", ""))));
					XDCEManagerFactory.getXDCEManager().handleJob(hash);

					Debug.info(this,"ACQ: Report generation requested. Adding to the processing queue...");
					hash = new HashMap();
					hash.put("runreports", new ReportGenerationJob(new File(m_ImageStackDestinationFolder, m_xdceName.replace("~", ""))));
					XDCEManagerFactory.getXDCEManager().handleJob(hash);
					
					Debug.info(this,"ACQ: Review scan analysis requested. Adding to processing queue...");
					hash = new HashMap();
					hash.put("runReviewScan", new ReviewScanProtocolJob());
					XDCEManagerFactory.getXDCEManager().handleJob(hash);

				}
	
			} 
			else 
			{
				Debug.info(this,"ACQ: SIGNAL_MAX or 3DD image acquired. Adding job to processing queue...");
				
				if(timeSeriesStats != null){
					HashMap hash = new HashMap();
					hash.put("xdcepath", m_xdceFile.getAbsolutePath());
					hash.put("timeseries", timeSeriesStats);
					XDCEManagerFactory.getXDCEManager().handleJob(hash);
				}
				
				if(perfTimePoints != null){
					HashMap hash = new HashMap();
					hash.put("xdcepath", m_xdceFile.getAbsolutePath());
					hash.put("performance_times", perfTimePoints);
					XDCEManagerFactory.getXDCEManager().handleJob(hash);
				}
			}
		}
		else if( aImgAcqEvent.getEventID() == ImgAcquisitionEvent.EID_START_SCAN_NEW_FIELD )
		{
			// Create the default attribute hash
			if(m_Hash == null){
				// Created on first use and then reused. It is cleared at each field, so it holds
				// only the .xdce path until _processThisWell adds that field's images keyed by
				// GUID.
				m_Hash = new HashMap<String, Object>();
			}
			
			m_Hash.clear();
			m_Hash.put("xdcepath", m_xdceFile.getAbsolutePath());
		} 
		else if( aImgAcqEvent.getEventID() == ImgAcquisitionEvent.EID_FINISH_SCAN_NEW_FIELD)
		{
			// A size above 1 means at least one image was added after the path entry. The clone
			// lets the queued job keep this field's entries after the hash is cleared for the next
			// field.
			if(m_Hash != null && m_Hash.size() > 1)
			{
				HashMap hash = (HashMap)m_Hash.clone();
				hash.put("xdce_write", true);				
				XDCEManagerFactory.getXDCEManager().handleJob(hash);
			}
		}
		else if( aImgAcqEvent.getEventID() == ImgAcquisitionEvent.EID_START_SCAN_NEW_WELL ) 
		{
			// The event value carries the WellInfo; it stays current until the next new-well
			// event.
			m_CurrentWell = (WellInfo)aImgAcqEvent.getValue();
			Debug.info(this,"Starting well " + m_CurrentWell.getWellID() + "...");
			ImageStackConfig.setAcquiredImageStack(m_ImageStack);
			Debug.info(this,"ACQ: EID_START_SCAN_NEW_WELL");
		}
		else if( aImgAcqEvent.getEventID() == ImgAcquisitionEvent.EID_FAILED_TO_RECEIVE_FIELD_IMAGE && aImgAcqEvent.getScanType() == 3)
		{
			Debug.info(">> FAILED TO RECEIVE IMAGE: scan stopped");
			// Only shows a status message; this branch changes no state here.
			m_MainFrame.displayStatus("Image Acquisition Failed","Failed to receive an image from the scanner. Scan stopped. See log for more information.");
		}
		// Combine the 3D scan into a dv image file
		else if(aImgAcqEvent.getEventID() == ImgAcquisitionEvent.EID_FINISH_3D_SCAN_FOR_SAVING_DV_IMAGE && aImgAcqEvent.getScanType() == 3)
		{
			if(m_ImageStack.getImagesElement() != null)
			{
				// Names the .dv file with chromeOnly set and chromeCheck false, so the name is
				// recorded in TOTAL. The name is built from the event's well and m_ScannerImage,
				// the last image received.
				String dvImageName = _nameTheTiff(aImgAcqEvent.getCurrentWellInfo(), m_ScannerImage,true,false,m_PlateScanDT_ms);
				String destDvFileName = m_ImageStackDestinationFolder + File.separator + dvImageName + ".dv";
				String[][][] areaBatchWaveNames = (String[][][])aImgAcqEvent.getValue();			// actually holds areaBatches

				try
				{
					Debug.info(this, "Creating dv image file: " + destDvFileName + "...");
					TiffImage tiffImage = new TiffImage();
					
					tiffImage.setMultiFileImagesSupported(true);
					// Only the first file of the first batch is handed to the decoder, with
					// multi-file images enabled on the TIFF reader.
					String inputTiffFileName = areaBatchWaveNames[0][0][0];
					tiffImage.initializeDecoder(IDecoder.DECODER_TYPE.URI_DECODER, inputTiffFileName );
					// for deltavision images we need to supply correct wavelength to read right overlay curves, 
					// so lets read metadata and supply correct channel labels to give enough information
					tiffImage.readMetaData();
					// When the emission filter is found, its wavelength labels channel 0 so that
					// the .dv file carries it.
					ICFilter emFilter = ICScanner.getSharedInstance().getFilterSet().getEmFilterWheel().getFilterByName(aImgAcqEvent.getCurrentChannelSetupInfo().getEmFilterName());
					if(emFilter != null)
					{
						tiffImage.setChannelLabel(0, (int)emFilter.getWaveLength_nm());
					}
					DeltaVisionImage dvImage = new DeltaVisionImage();

					dvImage.copy(tiffImage);					
					
					dvImage.setDestinationDataType(4);
					dvImage.setLensID((short) m_ScanManager.getCurrentLens().getId());
					dvImage.setFrameSequenceOrdering(FiveDImage.FRAME_SEQUENCE_ORDERING.CZT_ORDERING);	// Set the DV order format to CZT

					// Generate output.
					dvImage.save5DImage(tiffImage, null, destDvFileName, null);
					 
					tiffImage.close();
					dvImage.close();
					Debug.info(this, "Created dv image file: " + destDvFileName);
					
					// After a successful save, the folder holding the TIFF inputs is deleted. An
					// exception skips both the deletion and the success event, leaving the inputs
					// in place.
					FileUtility.deleteFolderAndContents( new File(inputTiffFileName).getParentFile());
					ImgProcessEvent imgProcessEvent = new ImgProcessEvent(ImgProcessEvent.EID_DV_IMAGE_FILE_SAVED_SUCCESS,null);
			
					imgProcessEvent.setImagePath(destDvFileName);
					EventNotifier.notifyImgProcessListeners(imgProcessEvent);
				}
				catch(Exception e)
				{
					Debug.warn(this, "Unable to create dv image file: " + destDvFileName + ": " + e.getMessage());
				}
			}
		}
		else if( aImgAcqEvent.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_STARTED && aImgAcqEvent.getScanType() == 3 ) {
			// Starts a new naming scope, so names from an earlier scan don't count as duplicates.
			TOTAL.clear();
			if(SavingToNetworkDriveManager.getSharedInstance(m_MainFrame).shouldSavingToNetworkDrive()){
				// When saving to a network drive, the review scan manager is locked; the assert
				// expects this branch to run on the event dispatch thread.
				assert SwingUtilities.isEventDispatchThread();
				ReviewScanManager.getInstance().lock();
			}
			
			// First dump scan protocol in log file
			try {
				// Logs the current protocol as XML; any failure here is ignored, so logging can't
				// block the scan start.
				XmlWriter xmlWriter = new XmlWriter();
				ProtocolConfig.writeFile(ProtocolConfig.getCurrentProtocol(),null, xmlWriter,null);
				Debug.info("Current Scan Protocol :: " +xmlWriter.asLogString());
			} catch(Throwable e) {
				
			}
			
			//
			// Initialize performance event timer stack
			//
			perfTimePoints.clear();
			// The timing list restarts with this event; later events are appended in arrival
			// order.
			PerformanceEvent pe = new PerformanceEvent("PLATE_SCAN_STARTED",System.currentTimeMillis(),null);
			m_ImageStack.getPerformanceEvents().put("PLATE_SCAN_STARTED",pe);
			perfTimePoints.add(pe);
			
			
			//
			//Save the temp folder settings
			//
			StringBuffer sbTemp = new StringBuffer();
			sbTemp.append("Temp Folder Path: ");
			sbTemp.append(m_ImageStackTempFolder.getAbsolutePath());
			
			// Writes the temp folder path to info.txt in the destination folder, replacing any
			// existing file.
			File fp = new File(m_ImageStackDestinationFolder,"info.txt");
			BufferedWriter wr = null;
			try {
				wr = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fp),"UTF-8"));
				wr.write(sbTemp.toString());
				wr.close();
			} catch(FileNotFoundException ex) { 
				Debug.warn(this,"@@ filenotfound exception " + ex.getMessage());
			} catch(IOException ex) {
				Debug.warn(this,"@@ ioexception " + ex.getMessage());
			} finally {
				try { 
					if(wr != null) {
						wr.close();
					}
				} catch(IOException ex1) {}
			}
			
		} else if( (aImgAcqEvent.getEventID()    == ImgAcquisitionEvent.EID_PLATE_SCAN_TIME_SERIES_LIQUID_HANDLING_EVENT_END   ||
				    aImgAcqEvent.getEventID()    == ImgAcquisitionEvent.EID_PLATE_SCAN_TIME_SERIES_LIQUID_HANDLING_DISPENSE_EVENT_START) &&
				    aImgAcqEvent.getLiquidHandlingEventName().equals("Dispense")) {
			// Only Dispense liquid-handling events are timed. Start and end get separate tags, and
			// their times have the time zone offset removed.
			String tag = "x";
			if( aImgAcqEvent.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_TIME_SERIES_LIQUID_HANDLING_EVENT_END ) {
				tag = "LH_DISPENSE_END";
			} else {
				tag = "LH_DISPENSE_START";
			}
			long t = aImgAcqEvent.getEventGenerationTime_ms();
			t -= ScanManager.getSharedInstance().getTimeZoneOffset_ms();
			PerformanceEvent pe = new PerformanceEvent(tag,t,null);
			perfTimePoints.add(pe);
		}
		
	    // Handlers that take more than 2 ms are logged with their event ID.
	    time = System.currentTimeMillis() - t0;
	    if( time > 2 ) {
	    	Debug.info(this," event " + aImgAcqEvent.getEventID() + ", dt=" + time);
	    }
	}

	
	/**
	 * Drops the references of the previous session, cleaning a shared stack before releasing it.
	 * Because the listener is removed here, startAcquisitionSession has to register it again.
	 */
	private void _resetObjects()
	{
		// clear the old references to free up GC
		timeSeriesStats = null;
		m_xdceFile = null;
		m_xdceName = null;
		m_ImageStackDestinationFolder = null;
		if( m_ImageStack != null ) {
			if( m_ImageStack instanceof ImageStackShared ) {
				((ImageStackShared)m_ImageStack).cleanImageStack();
			}
			m_ImageStack = null;
		}
		m_CurrentWell = null;
		m_ScannerImage = null;
		
		EventNotifier.removePropertyListener("img.acquisition", this); // purge references to this object.
	}
	
	
	
	/**
	 * Runs every check instead of stopping at the first, so m_Report lists all problems. It checks
	 * version, name, microscopy, objective and objective name, camera, wavelengths, plate, plate
	 * map, time points for an enabled schedule, output, and an existing plate information transfer
	 * file when one is used. Returns true only if no check failed.
	 */
	private boolean _validateProtocol(AcquisitionProtocol currentProtocol)
	{
		boolean retVal = true;
		
		if( m_Report == null ) {
			m_Report = new StringBuffer();
		}
		
		if( currentProtocol.getXAQP_Version() == null || currentProtocol.getXAQP_Version().equals("")  ) {
			m_Report.append("Protocol must have a version \n");
			retVal = false;
		}
		
		if( currentProtocol.getNameP() == null || currentProtocol.getNameP().trim().equalsIgnoreCase("") ) {
			m_Report.append("Protocol must have a name \n");
			retVal = false;
		}
		
		if( currentProtocol.getMicroscopy() == null ) {
			m_Report.append("Protocol must have a Microscopy element defined during instantiation ... \n");
			retVal = false;
		}
		
		if( currentProtocol.getObjectiveLensInfo() == null ) {
			m_Report.append("Objective must be configured for the protocol \n");
			retVal = false;
		} 
		else 
		{
			if( currentProtocol.getObjectiveLensInfo().getObjective_name() == null ) {
				m_Report.append("Objective must be configured for the protocol \n");
				retVal = false;
			}
		}
			
		if( currentProtocol.getCamera() == null ) 
		{
			m_Report.append("Camera must be defined for a protocol \n");
			retVal = false;
		}
		
		if( currentProtocol.getWavelengths() == null || currentProtocol.getWavelengths().size() <= 0 ) 
		{
			m_Report.append("Wavelengths must be defined for a protocol \n");
			retVal = false;
		}
		
		if( currentProtocol.getDevice() == null ) 
		{
			m_Report.append("Plate must be defined for a protocol \n");
			retVal = false;
		}
		
		if( currentProtocol.getPlateMap() == null ) 
		{
			m_Report.append("PlateMap must be defined for a protocol \n");
			retVal = false;
		}
		
		// Make sure if time series is enabled there are time points defined (skipped in scan mode 2)
		TimeSchedule ts = null;
		if( ScanManager.getSharedInstance().getScanMode() != 2 ) {
			if(currentProtocol.getPlateMap() != null) {
				ts = currentProtocol.getPlateMap().getTimeSchedule();
			}
			if(ts != null){
				if(ts.isEnabled()){
					if(ts.getTimes().getNumberOfTimePoints() <= 0){
						m_Report.append("Time Series acquisition is enabled, but no time points are defined. \n");
						retVal = false;
					}
				}
			}
		}
		
		if( currentProtocol.getOutput() == null) 
		{
			m_Report.append("Output must be defined for a protocol \n");
			retVal = false;
		}
		
		ProjectInformation projInfo = currentProtocol.getMetaData();
		// plateTransferFile is null only when no path is set, and the null test below comes first,
		// so exists() is only called on a real File.
		File plateTransferFile = projInfo.getPlateInfoTransferFile() != null ? new File(projInfo.getPlateInfoTransferFile()) : null;
		
		if(	projInfo.usePlateInfoTransferFile() && (projInfo.getPlateInfoTransferFile() == null || !plateTransferFile.exists())){
			m_Report.append("The selected plate information transfer file does not exist. \n");
			retVal = false;
		}
		
		return retVal;
	}

	
	/**
	 * Fills the stack's creation, system and application tags, then derives the stack name from
	 * the encoded protocol name, m_Annotation and folderCreationType. DATETIME appends a
	 * yyyy.MM.dd.HH.mm.ss stamp, SCRATCH reuses one fixed folder after emptying it, and UNIQUE
	 * appends the next free number. Each mode creates the destination, thumbs and temp folders,
	 * creates an empty '~' .xdce file in the temp folder, and attaches that file and an empty
	 * Images element to the stack.
	 */
	private void _initializeStackDestinationFolders(String baseFolder,
													String stackFolder,
													String folderCreationType,
													String folderCreationOptions)
	{
		// One Date object drives both the creation tags and, in DATETIME mode, the folder stamp,
		// so they agree to the second.
		Date date = new Date();
		initializeCreation(m_ImageStack, date);
		initializeSystem(m_ImageStack);
		initializeApplicationTag(m_ImageStack);
		
		AcquisitionProtocol currentProtocol = m_ImageStack.getProtocol();
		
		// must check for name of protocol with (.) at the end. Will not work on file system
		String protocolName = Unicode.encode(currentProtocol.getNameP().trim());
		// For example, an encoded name "Assay." becomes "Assay&#46;".
		if(protocolName.endsWith("."))
		{
			// take name without . 
			protocolName = protocolName.substring(0,protocolName.length()-1);
			// add encoded period
			protocolName += "&#46;";
		}
		
		// Destination folder path
		String vbp = baseFolder + File.separator;
		
		// Temporary folder path in the user temp folder
		String vtfp = PreferenceConfigInfo.getSharedInstance().getUserTempFolder() + File.separator;
		// Temp path: user temp folder, then stackFolder when given, then the protocol name, then
		// the stack name. Destination path: base folder, then the protocol name when the protocol
		// uses subfolders or a stackFolder is given, then the stack name.
		if(stackFolder != null){
			vtfp += stackFolder + File.separator;
		}
		
		// A non-null stackFolder forces the protocol-name level into both paths, even when the
		// protocol disables subfolders.
		if( currentProtocol.getUseSubFolders() || (stackFolder != null) ) {
			vbp += protocolName + File.separator;
			vtfp += protocolName + File.separator;
		}

		if( folderCreationType.equals("DATETIME") ) 
		{
			String date1 = null;
			
			// The stamp has one-second resolution, so two sessions with the same name started
			// within the same second map to the same folders.
			SimpleDateFormat s = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
		    date1 = s.format(date);
		    
		    if( date1 != null ) 
			{
		    	if(m_Annotation != null && m_Annotation.length() > 0)
		    	{
		    		Debug.debug("\nAnnotation in DATE mode: " + m_Annotation + "\n");
		    		// The .xdce name repeats the folder name, with a leading '~' marking the
		    		// temporary file. For protocol Assay and annotation run it becomes
		    		// '~Assay_run_<stamp>.xdce'.
		    		m_xdceName = "~" + protocolName + "_" + Unicode.encode(m_Annotation) + "_" + date1.toString() + ".xdce";
		    		vbp += protocolName + "_" + Unicode.encode(m_Annotation) + "_" + date1.toString() + File.separator;
		    		vtfp += protocolName + "_" + Unicode.encode(m_Annotation) + "_" + date1.toString() + File.separator;
		    	} 
		    	else 
		    	{ 
		    		m_xdceName = "~" + protocolName + "_" + date1.toString() + ".xdce";
		    		vbp += protocolName + "_" + date1.toString() + File.separator;
		    		vtfp += protocolName + "_" + date1.toString() + File.separator;
		    	}
		    	
		    	m_ImageStackDestinationFolder = new File(vbp);
		    	m_ImageStackTempFolder = new File(vtfp);
		    	// The thumbs folder is created only together with a missing destination folder.
		    	m_ThumbsDestinationFolder=new File(vbp+File.separator+"thumbs"+File.separator);
		    	
		    	if( !m_ImageStackDestinationFolder.exists() ) { 
		    		m_ImageStackDestinationFolder.mkdirs();
		    		m_ThumbsDestinationFolder.mkdirs();
		    	}
		    	if( m_ImageStackDestinationFolder.exists() && m_ImageStackDestinationFolder.isDirectory() )
		    	{
		    		if( !m_ImageStackTempFolder.exists() ) {
		    			m_ImageStackTempFolder.mkdirs();
		    		}
		    		if( m_ImageStackTempFolder.exists() && m_ImageStackTempFolder.isDirectory() ) 
		    		{
		    			// Empties the temp folder before the .xdce file is created in it, so no
		    			// earlier temporary files remain.
		    			_cleanupFolder(m_ImageStackTempFolder, true);
		    			m_xdceFile = new File(m_ImageStackTempFolder + File.separator + m_xdceName);
		    		}
		    		try {
		    			m_xdceFile.createNewFile();
		    		} catch(IOException e) {
		    			Debug.warn(this, "Exception creating the xdce file.... ");
		    		}
		    		if( m_xdceFile.exists() ) 
		    		{
		    			Debug.info(this, "XDCE file: " + m_xdceFile.getName() );
		    			Debug.info(this, "XDCE path: " + m_xdceFile.getPath() );
		    			if( m_ImageStack != null ) {
		    				m_ImageStack.setFile(m_xdceFile);
		    				m_ImageStack.setImageStackDestinationFolder(m_ImageStackDestinationFolder.getPath());
		    				Images images = m_ImageStack.getImagesElement();
		    				// A new, empty Images element pointing at the destination folder is
		    				// created only when the stack has none yet.
		    				if( m_ImageStack.getImagesElement() == null ) 
		    				{
		    					images = new Images();
		    					images.setNumberOfImages(0);
		    					images.setPath(m_ImageStackDestinationFolder.getAbsolutePath());
		    					images.setVersion("1.0");
		    					images.setImageSet(new LinkedHashSet<Image>());
		    					m_ImageStack.setImagesElement(images);
		    				}
		    			} 
		    			// Publishes the stack as the acquired stack once its file exists.
		    			ImageStackConfig.setAcquiredImageStack(m_ImageStack);
		    		}
		    	}				    
			} 
		    else 
			{
		    	JOptionPane.showMessageDialog(null, "Unable to generate a date string.","", JOptionPane.INFORMATION_MESSAGE);
		    	Debug.warn("Unable to generate the date string.");
		    	return;
			}
		} 
		else if( folderCreationType.equals("SCRATCH") ) 
		{
			boolean cleanedUp = false;
			
			// Clears the XDCE manager's file and document, because the scratch folder and its
			// .xdce name are reused.
			XDCEManagerFactory.getXDCEManager().setTheFile(null);
			XDCEManagerFactory.setTheDocument(null);
			
			if(m_Annotation != null && m_Annotation.length() > 0)	{
				vbp += protocolName + "_" + Unicode.encode(m_Annotation) + File.separator;
				vtfp += protocolName + "_" + Unicode.encode(m_Annotation) + File.separator;
			} else  {
				vbp += protocolName + File.separator;
				vtfp += protocolName + File.separator;
			}

			m_ImageStackDestinationFolder = new File(vbp);
			m_ImageStackTempFolder = new File(vtfp);
			m_ThumbsDestinationFolder=new File(vbp+File.separator+"thumbs"+File.separator);
			
			if( !m_ImageStackDestinationFolder.exists() ) { 
				m_ImageStackDestinationFolder.mkdirs();
				m_ThumbsDestinationFolder.mkdirs();
			}
			if( m_ImageStackDestinationFolder.exists() && m_ImageStackDestinationFolder.isDirectory() )
			{
				// Deletes everything in the reused destination folder; only a successful cleanup
				// lets the .xdce file be created below.
				cleanedUp = _cleanupFolder(m_ImageStackDestinationFolder,true);
				if(!cleanedUp){
					Debug.info("CLEAN FAILED");
				}
				
				// The assert only fires when assertions are enabled; otherwise a failed cleanup
				// just skips creating the .xdce file.
				assert(cleanedUp);
				
				if(m_Annotation != null && m_Annotation.length() > 0)	{
					m_xdceName = "~" + protocolName + "_" + Unicode.encode(m_Annotation) + ".xdce";
				} else  {
					m_xdceName = "~" + protocolName + ".xdce";
				}
			    
				// Temporary folder operations
				if(!m_ImageStackTempFolder.exists()) { m_ImageStackTempFolder.mkdirs(); }
				else { FileUtility.deleteFolderAndContents(m_ImageStackTempFolder); if(!m_ImageStackTempFolder.exists()){ m_ImageStackTempFolder.mkdirs();} }
				
				// Recreate the temp folder and clear its contents
	    		if( m_ImageStackTempFolder.exists() && m_ImageStackTempFolder.isDirectory() ) 
	    		{
	    			_cleanupFolder(m_ImageStackTempFolder, true);
	    			m_xdceFile = new File(m_ImageStackTempFolder + File.separator + m_xdceName);
	    		}

	    		if( cleanedUp ) { // we are all good, so lets create new xdce file
		    		try {
		    			m_xdceFile.createNewFile();
		    		} catch(IOException e) {
		    			Debug.warn(this, "Exception creating the xdce file .... ");
		    		}
		    		if( m_xdceFile.exists() ) 
		    		{
		    			Debug.info(this, "XDCE file: " + m_xdceFile.getName() );
		    			Debug.info(this, "XDCE path: " + m_xdceFile.getPath() );
		    			if( m_ImageStack != null ) 
		    			{
		    				m_ImageStack.setFile(m_xdceFile);
		    				m_ImageStack.setImageStackDestinationFolder(m_ImageStackDestinationFolder.getPath());
		    				Images images = m_ImageStack.getImagesElement();
		    				if( m_ImageStack.getImagesElement() == null ) {
		    					images = new Images();
		    					images.setNumberOfImages(0);
		    					images.setPath(m_ImageStackDestinationFolder.getAbsolutePath());
		    					images.setVersion("1.0");
		    					images.setImageSet(new LinkedHashSet<Image>());
		    					m_ImageStack.setImagesElement(images);
		    				}			    				
		    			} 
		    			ImageStackConfig.setAcquiredImageStack(m_ImageStack);
		    		}
	    		}
			}  
			else 
			{
				// Shown when the destination folder could not be created; no .xdce file is made.
				JOptionPane.showMessageDialog(null, "Destination folder \n" + m_ImageStackDestinationFolder.getAbsolutePath() + "\n is missing and could not be created...", "Could not create destination folder...", JOptionPane.INFORMATION_MESSAGE);
			}
		} 
		else if( folderCreationType.equals("UNIQUE") ) 
		{
			// Indices are counted among folders whose names start with this stack name, ignoring
			// case.
			String imageStackName = protocolName;
			if(m_Annotation != null && m_Annotation.length() > 0){
				imageStackName = protocolName + "_" + Unicode.encode(m_Annotation.trim());
			}
			
			File defaultPathFile = new File(vbp);
			int maxIndex = 0;
				
			ArrayList ti = null;
			
			// Find the highest numeric index already used for this stack name
			File[] stackFolders = defaultPathFile.listFiles();
			if( stackFolders != null && stackFolders.length > 0 ) 
			{
				for(int i=0; i < stackFolders.length; i++) 
				{
					File aFolder = stackFolders[i];
					if( aFolder.isDirectory() ) 
					{
						String afn = aFolder.getName();
						
						if( afn.toLowerCase().startsWith(imageStackName.toLowerCase()) ) 
						{
							// After the stack name and an optional '_', the rest of the name is
							// classified as equal to the name, a six-group date-time stamp, or all
							// digits; only the digits count. With folders Assay_1, Assay_3 and
							// Assay_<stamp>, the indices are 1 and 3, so the next index is 4. A
							// folder named exactly Assay adds no index.
							String str = afn.substring(imageStackName.length(), afn.length());
							if( str.startsWith("_") ) {
								str = str.substring(1,str.length());
							}

							if( str.toLowerCase().matches(imageStackName.toLowerCase()) ) {
								// same name, no index
							} 
							else if( str.matches("[0-9]+.[0-9]+.[0-9]+.[0-9]+.[0-9]+.[0-9]+") ) 
							{
								// date-time component
							} 
							else if( str.matches("[0-9]+") )
							{
								if( ti == null ) {
									ti = new ArrayList();
								}
								ti.add(str);
								str = null;
							} 
						}
					} 
				}
			}
			
			if( ti != null && ti.size() > 0 ) 
			{
				for(int i=0; i < ti.size(); i++) 
				{
					// A digit run too long for an int makes parseInt throw NumberFormatException,
					// which propagates out of this method.
					int ii = Integer.parseInt((String)ti.get(i));
					if( maxIndex < ii ) {
						maxIndex = ii;
					}
				}
			}
			int nextIndex = maxIndex + 1;
			
			if(m_Annotation != null && m_Annotation.length() > 0) {
				vbp  += protocolName + "_" + Unicode.encode(m_Annotation) + "_" + nextIndex + File.separator;
				vtfp += protocolName + "_" + Unicode.encode(m_Annotation) + "_" + nextIndex + File.separator;
			} else {
				vbp  += protocolName + "_" + nextIndex + File.separator;
				vtfp += protocolName + "_" + nextIndex + File.separator;
			}

			// Unlike SCRATCH, UNIQUE does not empty the destination folder; it cleans only the
			// temp folder before creating the .xdce file.
			m_ImageStackDestinationFolder = new File(vbp);
			m_ImageStackTempFolder = new File(vtfp);
	    	m_ThumbsDestinationFolder=new File(vbp+File.separator+"thumbs"+File.separator);
			
			if( !m_ImageStackDestinationFolder.exists() ) {
				m_ImageStackDestinationFolder.mkdirs();
				m_ThumbsDestinationFolder.mkdirs();
			}
			
			if(m_Annotation != null && m_Annotation.length() > 0)	{
				m_xdceName = "~" + protocolName + "_" + Unicode.encode(m_Annotation) + "_" + nextIndex + ".xdce";
			} else  { 
				m_xdceName = "~" + protocolName + "_" + nextIndex + ".xdce";
			}
			
			if( m_ImageStackDestinationFolder.exists() && m_ImageStackDestinationFolder.isDirectory() )
			{
				if(!m_ImageStackTempFolder.exists()){ m_ImageStackTempFolder.mkdirs(); }
				if( m_ImageStackTempFolder.exists() && m_ImageStackTempFolder.isDirectory() ) 
				{
					_cleanupFolder(m_ImageStackTempFolder, true);
					m_xdceFile = new File(m_ImageStackTempFolder + File.separator + m_xdceName);
				}
				try {
					m_xdceFile.createNewFile();
				} catch(IOException e) {
					Debug.warn(this, "Exception creating the xdce file .... ");
				}
				if( m_xdceFile.exists() ) 
				{
					Debug.info(this, "XDCE file: " + m_xdceFile.getName() );
					Debug.info(this, "XDCE path: " + m_xdceFile.getPath() );
		    		
					if( m_ImageStack != null ) 
					{
						m_ImageStack.setFile(m_xdceFile);
		    			m_ImageStack.setImageStackDestinationFolder(m_ImageStackDestinationFolder.getPath());
		    			
		    			if( m_ImageStack.getImagesElement() == null) {
		    				Images images = new Images();
		    				images.setNumberOfImages(0);
		    				images.setPath(m_ImageStackDestinationFolder.getAbsolutePath());
		    				images.setVersion("1.0");
		    				images.setImageSet(new LinkedHashSet<Image>());
		    				m_ImageStack.setImagesElement(images);
		    			}
		    		}
					ImageStackConfig.setAcquiredImageStack(m_ImageStack);
				}
			} 
			else 
			{
				JOptionPane.showMessageDialog(null, "Destination folder \n" + m_ImageStackDestinationFolder.getAbsolutePath() + "\n is missing and could not be created... ", "Could not create destination folder...", JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else 
		{
			// Any other folder type only logs; no folders or .xdce file are created.
			Debug.info(this, "No radio button selected for specifying the stack destination folder... this should never happen...");
		}
		
	}


	/**
	 * Predicts the stack path, relative to baseFolder, that a session would use, without creating
	 * anything. For every mode the result has the form protocolName/stackName/, regardless of the
	 * protocol's subfolder setting. It attaches the current protocol without copyObject and
	 * creates the stack with a UUID if there is none. Returns an empty string when there is no
	 * protocol or the folder type is unknown.
	 */
	public String getImageStackDestinationFolder(String baseFolder,
												 String folderCreationType,
	 									         String folderCreationOptions,
	 									         String annotation)
	{
		String imageStackName = "";

		if( m_ImageStack == null ) {
			m_ImageStack = ImageStackShared.getSharedInstance();
			m_ImageStack.setUuid(UUID.randomUUID());
		}
		
		Debug.info("getImageStackDestinationFolder: " + m_ImageStack.getFile() + "\n and uuid=" + m_ImageStack.getUuid().toString());
		
		AcquisitionProtocol currentProtocol = ProtocolConfig.getCurrentProtocol();		
		if( currentProtocol != null ) 
		{
			m_ImageStack.setProtocol(currentProtocol);
			String protocolName = Unicode.encode(m_ImageStack.getProtocol().getNameP().trim());
		
			if( folderCreationType.equals("DATETIME") ) 
			{
				Date date = new Date();
				String date1 = null;
				
				// The stamp comes from a new Date, so it can differ from the one the session
				// itself later uses.
				SimpleDateFormat s = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
			    date1 = s.format(date);
	        
			    if( date1 != null ) 
				{
			    	if( annotation != null  &&  annotation.length() > 0 ) {
			    		imageStackName = protocolName + File.separator + protocolName + "_" + Unicode.encode(annotation.trim()) + "_" + date1.toString() + File.separator;
			    	} else { 
			    		imageStackName = protocolName + File.separator + protocolName + "_" + date1.toString() + File.separator;
			    	}			    				    
				}
			} 
			else if( folderCreationType.equals("SCRATCH") ) 
			{
				if(annotation != null && annotation.length() > 0) {
					imageStackName = protocolName + File.separator + protocolName + "_" + Unicode.encode(annotation.trim()) + File.separator;
				} else { 
					imageStackName = protocolName + File.separator + protocolName + File.separator;
				}
			} 
			else if( folderCreationType.equals("UNIQUE") ) 
			{
				imageStackName = protocolName;
				if(annotation != null && annotation.length() > 0){
					imageStackName = protocolName + "_" + Unicode.encode(annotation.trim()); 
				}
				
				// Looks for existing indices under base/protocolName, and, unlike
				// _initializeStackDestinationFolders, compares names case-sensitively.
				File defaultPathFile = new File(baseFolder + File.separator + protocolName + System.getProperty("file.separator"));
				int maxIndex = 0;
					
				ArrayList ti = null;
				
				// Find the highest numeric index already used for this stack name
				File[] stackFolders = defaultPathFile.listFiles();
				if( stackFolders != null && stackFolders.length > 0 ) 
				{
					for(int i=0; i < stackFolders.length; i++) 
					{
						File aFolder = stackFolders[i];
						if( aFolder.isDirectory() ) 
						{
							String afn = aFolder.getName();
							
							if( afn.startsWith(imageStackName) ) 
							{
								String str = afn.substring(imageStackName.length(), afn.length());
								if( str.startsWith("_") ) {
									str = str.substring(1,str.length());
								}

								if( str.matches(imageStackName) ) {
									// same name, no index
								} 
								else if( str.matches("[0-9]+.[0-9]+.[0-9]+.[0-9]+.[0-9]+.[0-9]+") ) 
								{
									// date-time component
								} 
								else if( str.matches("[0-9]+") )
								{
									if( ti == null ) {
										ti = new ArrayList();
									}
									ti.add(str);
									str = null;
								} 
							}
						} 
					}
				}
				
				if( ti != null && ti.size() > 0 ) 
				{
					for(int i=0; i < ti.size(); i++) 
					{
						int ii = Integer.parseInt((String)ti.get(i));
						if( maxIndex < ii ) {
							maxIndex = ii;
						}
					}
				}
				int nextIndex = maxIndex + 1;
				
				if(annotation != null && annotation.length() > 0) {
					imageStackName = protocolName + File.separator + protocolName + "_" + Unicode.encode(annotation.trim()) + "_" + nextIndex + File.separator;
				} else { 
					imageStackName = protocolName + File.separator + protocolName + "_" + nextIndex + File.separator;
				}
				
			}
			else 
			{
				Debug.info(this, "No folder type has been specified...");
				return "";
			}
		}
		
		return imageStackName;
	}

	
	/**
	 * Recursively deletes the folder's contents but keeps the folder itself. Returns true only
	 * when a final listing succeeds and is empty, so a path that can't be listed gives false. Only
	 * the top-level call shows the busy status and cursor; nested calls pass false, and the
	 * finally block restores both even if deletion throws.
	 */
	private boolean _cleanupFolder(File folder, boolean setCursors)
	{
		boolean retVal = false;
		
		// Show a busy notification while cleaning
		if( setCursors ) 
		{ 
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "Removing existing files from scratch folder...please wait", true);
			EventNotifier.notifyOthCursorWaitListeners();
		}
		
		// Delete existing files and folders recursively
		try {
			File[] files = folder.listFiles();
			if(files != null && files.length > 0) {
				for(int i=0; i < files.length; i++)
				{
					File file = files[i];
					if( file.isDirectory() ) {
						_cleanupFolder(file,false);
					}
					// Children are emptied first because File.delete removes a directory only when
					// it is empty; a failed delete shows up only in the check below.
					file.delete();
				}
			}
		
			// Verify the cleaning
			files = folder.listFiles();
			if(files != null && files.length == 0){
				retVal = true;
			} else {
				retVal = false;
			}
			
			if(!retVal){
				Debug.debug("clean failed");
			}
		} finally { // make sure we set cursors back.
			if( setCursors ) 
			{
				EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "Removing existing files from scratch folder...done", true);
				EventNotifier.notifyOthCursorDefaultListeners();
			}
		}

		return retVal;
	}
	
	
	
	
	/**
	 * Stores the instant and its yyyy-MM-dd and HH:mm:ss forms as the stack's creation data; a
	 * null stack is ignored after the strings are formatted.
	 */
	public static void initializeCreation(ImageStack imageStack, Date now)
	{
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
		String date = dateFormatter.format(now);
		String time = timeFormatter.format(now);
		if( imageStack != null ) {
			Creation creation = new Creation();
			creation.setCreationDate(now);
			creation.setDate(date);
			creation.setTime(time);
			imageStack.setCreation(creation);
		}
	}

	
	/**
	 * Tags the stack with the running application's name and fixed version and label strings.
	 */
	public static void initializeApplicationTag(ImageStack imageStack)
	{
		if( imageStack != null ) {
			imageStack.setAppName(BaseApplication.getInstance().getApplicationName());
			imageStack.setAppVersion("17241");
			imageStack.setAppLabel("7.4");
		}
	}
	
	
	
	/**
	 * Records the JVM's user.name property as the operator login and the host name from BoxerUtil
	 * as the computer name.
	 */
	public static void initializeSystem(ImageStack imageStack) 
	{
		if( imageStack != null ) {
			imageStack.setOperatorLogin(System.getProperty("user.name"));
			String name = BoxerUtil.getSharedInstance().getHostName(); 	
			imageStack.setComputerName(name);
		}
	}
	
	
	
	/**
	 * Names the image, which registers the name in TOTAL, and queues a _TiffSaveJob. Returns null
	 * and queues nothing when the well, image or stack is missing.
	 */
	private String _saveTiffFile(WellInfo cwi, 
			                     ScannerImage theImage, 
			                     PanelScanResponseMetaInfo panelScanMetaInfo,
			                     FlatFieldCorrectionFilter ffcFilter,
			                     ChannelSetupInfo csi, long dt)
	{
		String tiffName = null;
		
		if( cwi != null && theImage != null && m_ImageStack != null)
		{
			long t0 = System.currentTimeMillis();
			tiffName = _nameTheTiff(cwi,theImage,csi,false,false, dt);
			
			// Wait until any running TIFF save has released the lock
			ConcurrencyManager.s_TiffSaveLock.lock(this.getClass().getName() + "._saveTiffFile");
			ConcurrencyManager.s_TiffSaveLock.unlock(this.getClass().getName() + "._saveTiffFile");
			
			// process sets m_IsStarted only after taking s_TiffSaveLock. Once waitUntilStarted
			// returns, the lock is held, and the next image's lock-then-unlock above waits for
			// this save, so saves run one at a time.
			_TiffSaveJob job = new _TiffSaveJob(tiffName,theImage,csi.getIndex());
			ConcurrencyManager.s_SaveTiffQueue.put(job);
			job.waitUntilStarted();
			
			Debug.info(this, "Save Thread Started: \"" + m_ImageStackDestinationFolder + File.separator + tiffName + ".tif\", dt=" + (System.currentTimeMillis()-t0));
		}
		
		return tiffName;
	}
	
	
	/**
	 * Builds the Image record for a saved panel, adds it to the stack's image set, and queues the
	 * thumbnail and the saved-file notification. Does nothing when the well, image or stack is
	 * missing, and records nothing when the well has no CCD panels or the stack has no Images
	 * element.
	 */
	private void _processThisWell(WellInfo cwi,
								  ScannerImage theImage,
								  PanelScanResponseMetaInfo panelScanMetaInfo,
								  FlatFieldCorrectionFilter ffcFilter,
								  String tiffName)
	{
		if( cwi != null && theImage != null && m_ImageStack != null) 
		{
			Images images = m_ImageStack.getImagesElement();
			if( images == null) {
				return;
			}
			
			
			LinkedHashSet imageSet = images.getImageSet();
			if( imageSet == null ) 
			{
				imageSet = new LinkedHashSet();
				images.setImageSet(imageSet);
			}

			if( cwi.getCCDPanelVector() != null && cwi.getCCDPanelVector().size() > 0 ) 
			{
				images.setNumberOfImages(eventCount);
				
				Image image = new Image();
				image.setGUID(UUID.randomUUID());
				
				image.setFilename(tiffName + ".tif");
				
				image.setMetaInfoMap(panelScanMetaInfo.getMetaInfoMap());
				
				image.setAcquisitionTime_sec(panelScanMetaInfo.getAcquisitionTime_sec());
				image.setTimestamp_sec(panelScanMetaInfo.getTimeStamp_sec());
				
				// Only images of the segmentation wavelength get the current cell count; all
				// others get 0.
				if(m_ImageStack.findIfIsSegmentationWave(theImage.getChannelIndex())){
					image.setCell_count(CellCountingManager.getSharedInstance().getCurrentCellCount());
				}else{
					image.setCell_count(0);
				}
			
				// Row and column are stored 1-based: row label B and column index 2 give the label
				// 'B - 3' and column number 3.
				image.setWellLabel(cwi.getWellRowLabel() + " - " + (cwi.getWellCol()+1) );
				image.setWellColNum(cwi.getWellCol()+1);
				image.setWellRowNum(cwi.getWellRow()+1);
				
				Vector panels = cwi.getCCDPanelVector();
				
				for(int ii=0; ii < panels.size(); ii++) 
				{
					CCDPanelInfo cpi = (CCDPanelInfo)panels.elementAt(ii);
					
					// Only the first panel whose field index matches the image sets the offsets
					// and intensity statistics; if none matches, they stay unset.
					if( theImage.getFieldIndex() != (cpi.getFieldIndex()) ) {
						continue;
					}
					
					// The X offset is panel minus well center, while Y is well center minus panel,
					// so the Y sign is reversed relative to the stage coordinate.
					image.setOffsetFromWellCenterX_um(cpi.getPanelCenterPositionX() - cwi.getNominalCenterPositionX_um());
					image.setOffsetFromWellCenterY_um(cwi.getNominalCenterPositionY_um() - cpi.getPanelCenterPositionY());
					
					// Compute Min, Max, Mean and SBR of the image
					MinMaxMean mmm = new MinMaxMean(1, 1, 1);
					// A pixel error is only printed; min, max, mean and SBR are still read from
					// the statistics object.
					try {
						mmm.computeMinMaxMeanValues(theImage);
					} catch(InvalidPixelResultException e) {
						e.printStackTrace();
					}
					image.setMinInten(mmm.getChannelMin(0));
					image.setMaxInten(mmm.getChannelMax(0));
					image.setMeanInten(mmm.getChannelMean(0));
					image.setSBR(mmm.getChannelSBR(0));				
					break;
				}
				
				// Stage positions come from the image itself; the plate position is set only when
				// the stack has a protocol.
				image.setFocusPosition_cc_um(theImage.getStagePositionZ_cc());
				if( m_ImageStack.getProtocol() != null )
				{
					image.setPlatePosition_cc_um(theImage.getStagePositionX_cc(),
								                 theImage.getStagePositionY_cc());
					
				}
				image.setExposure_sec(theImage.getExposureTime_sec());
				
				// Confocal instruments also record laser power, aperture rows, and the aperture
				// derived from those rows, the excitation filter and the current lens.
				if( BaseApplication.getInstance().isConfocal() ) {
					ConfocalSettings cs = new ConfocalSettings();
					cs.setLaserPower_frac(theImage.getLaserPower_frac());
					cs.setApertureRows(theImage.getApertureRows());
					int lensId = m_ScanManager.getCurrentLens().getId();
					cs.setAperture(ApertureSpinner.rowsToAperture(theImage.getExFilterName(),lensId,theImage.getApertureRows()));
					image.setConfocalSettings(cs);
				}
				
				image.setFieldIndex(theImage.getFieldIndex());
				image.setTimeIndex(theImage.getTimePointIndex());
				image.setWaveIndex(theImage.getChannelIndex());
				image.setZIndex(theImage.getZSectionIndex());
				image.setExFilterName(theImage.getExFilterName());
				image.setEmFilterName(theImage.getEmFilterName());
				image.setAcquisitionSessionType("ACQUISITION");
									

				// Handle the fetching of the flat field filter settings here. 				
				FFC ffc = new FFC();
				// The FFC element is marked as applied, with its file names and calibration date
				// and time, only when a correction filter was used.
				if( ffcFilter != null )
				{
					ffc.setApplied(true);
					ffc.setGainFileName(ffcFilter.getGainImageFileName());
					ffc.setOffsetFileName(ffcFilter.getOffsetImageFileName());
					ffc.setDate(ffcFilter.getCalibrationFileCreatedDate());
					ffc.setTime(ffcFilter.getCalibrationFileCreatedTime());
				}

				image.setFFC(ffc);
				
				// The add is synchronized on the set itself, so any other code touching this set
				// must lock the same object.
				synchronized(imageSet){
					imageSet.add(image);
				}
				
				SavingToNetworkDriveManager svToNetworkManager = SavingToNetworkDriveManager.getSharedInstance(m_MainFrame);
				_generateThumbnail(theImage, tiffName, image.getGUID(), svToNetworkManager.shouldSavingToNetworkDrive());
				
				// Adds the image to the field hash keyed by its GUID; the hash must already exist,
				// created by the new-field event.
				m_Hash.put(image.getGUID().toString(), image);
				
				images.setImageSet(imageSet);
				
				ImgProcessEvent imgProcessEvent = new ImgProcessEvent(ImgProcessEvent.EID_TIFF_IMAGE_FILE_SAVED_SUCCESS,image);
				imgProcessEvent.setSavingToNetworkDriveTask(svToNetworkManager.getCurrentTask());
				imgProcessEvent.setImageStack(m_ImageStack);
				imgProcessEvent.setImagePath(m_ImageStackDestinationFolder + File.separator + tiffName + ".tif");
				// Goes through the notify queue, whose job first waits for s_TiffSaveLock, so
				// listeners hear about the image after its pending save.
				_NotifyJob notifyJob = new _NotifyJob(imgProcessEvent);
				ConcurrencyManager.s_NotifyQueue.put(notifyJob);
			}
			m_ImageStack.setImagesElement(images);
		}
		
		return;
	}
	
	
	/** 
	 *  Queues the generation of the thumbnail used to display the image during Data Review.
	 **/
	private void _generateThumbnail(ScannerImage theImage, String tiffName, UUID uuid, boolean saveToCache) {
		// Lock-then-unlock waits for any thumbnail job still generating, so thumbnails are made
		// one at a time. Nothing is queued when data review thumbnails are disabled.
		ConcurrencyManager.s_ThumbnailLock.lock(this.getClass().getName() + "._generateThumbnail");
		ConcurrencyManager.s_ThumbnailLock.unlock(this.getClass().getName() + "._generateThumbnail");
		if(PerformanceManager.getSharedInstance().isGenerateDataReviewThumbnails()){
			_GenerateThumbnailJob thumbnailJob = new _GenerateThumbnailJob(theImage,tiffName,uuid,saveToCache, m_ImageStack);
			ConcurrencyManager.s_GenThumbnailQueue.put(thumbnailJob);
			thumbnailJob.waitUntilStarted();
		}
	}
	
	
	/**
	 * Queued job that generates the data review thumbnail for one image.
	 */
	private class _GenerateThumbnailJob extends AbstractBackgroundQueueConsumer 
	{
		private String m_tiffName = "";
		private ScannerImage m_image = null;
		private java.util.UUID m_Guid;
		private boolean m_IsSavingToNetwork;
		private ImageStack m_Stack;

		_GenerateThumbnailJob(ScannerImage image, String tiffName, java.util.UUID guid, boolean savingToNetwork, ImageStack stack) {
			m_image = image;
			m_tiffName = tiffName;
			m_Guid = guid;
			m_IsSavingToNetwork = savingToNetwork;
			m_Stack = stack;
		}
		
		// Holds s_ThumbnailLock while generating
		@Override
		public boolean process() throws Exception {
			// The lock is taken before m_IsStarted is set, so the wait-for-start in
			// _generateThumbnail returns only once this job holds the lock.
			ConcurrencyManager.s_ThumbnailLock.lock(this.getClass().getName()+".process");
			m_IsStarted = true;  // we are started -- we're the consumer job thread now
			Debug.info("Start thumbnail generation for " + m_tiffName);
			try 
			{
				// A null root is passed when saving to a network drive, instead of the local
				// thumbs folder.
				String root = m_IsSavingToNetwork ? null : m_ThumbsDestinationFolder.getAbsolutePath();
				Dimension d=PerformanceManager.getSharedInstance().getDataReviewThumbnailResolution();
				PerfUtil.PerfMark mark=PerfUtil.getMark(this);
				ThumbnailUtils.generateThumbnailMT(d.width,d.height,m_image, root, m_tiffName, m_Guid.toString(),false, null);
				mark.mark("#PerfMark: Thumbnail generated for "+m_tiffName);
			} catch(Exception e) {
				// The message is kept on the job and the exception is rethrown; the finally block
				// always releases the lock.
				m_Message = e.getMessage();
				throw e;
			} finally {
				ConcurrencyManager.s_ThumbnailLock.unlock(this.getClass().getName()+".process");
			}
			return true;
		}
	}
	
	
	/**
	 * Queued job that saves one image as a TIFF file, computing the chromatic registration first when requested.
	 */
	private class _TiffSaveJob extends AbstractBackgroundQueueConsumer {

		private String m_tiffName = "";
		private ScannerImage m_image = null;
		private int m_chIndex;

		_TiffSaveJob(String tiffName, ScannerImage image, int chIndex) {
			m_tiffName = tiffName;
			m_image = image;
			m_chIndex = chIndex;
		}
		
		// Holds s_TiffSaveLock while saving
		@Override
		public boolean process() throws Exception {
			ConcurrencyManager.s_TiffSaveLock.lock(this.getClass().getName() + ".process");
			m_IsStarted = true;  // we are started -- we're the consumer job thread now
			// Lens and polychroic are read before the registration work because the anonymous
			// event lists below capture them as finals.
			final int lensId = m_ImageStack.getProtocol().getObjectiveLensInfo().getId();
			final Polychroic polychroic = m_ImageStack.getProtocol().getPolychroic();
			// Runs only for a stack whose annotation is exactly GenerateChromaticRegistration.
			// Channel 0 caches the reference image and clears the error flag. Every channel sends
			// a progress event and, unless cancelled, contributes to the registration file. The
			// last channel, index wavelengths-1, sends the completion event: with three
			// wavelengths, indices 0, 1 and 2 are first, middle and last.
			if("GenerateChromaticRegistration".equals(m_ImageStack.getAnnotation())){
				try{
					ChromaticRegistrationManager chrmgr = ChromaticRegistrationManager.getSharedInstance();
					final boolean firstCh = m_chIndex == 0;
					if(firstCh){
						m_ChromaticRegistrationReferenceFile = ImageProcessingUtil.cacheImage(m_image);
						m_IsThrown = false;
					}
					EventNotifier.notifyImgProcessListeners(new ImgProcessEvent(ImgProcessEvent.EID_CHROMATIC_CORRECTION_PROGRESS,
							new ArrayList<Object>(){{
							 add(lensId);
							 add(m_image.getEmFilterName());
							}}));
					final boolean lastCh = m_chIndex == (m_ImageStack.getProtocol().getWavelengths().size()-1);
					if(!ChromaticRegistrationManager.IsCancelRequested){
						chrmgr.ComputeChromaticRegistrationFile(m_ChromaticRegistrationReferenceFile, lensId, polychroic, m_image, firstCh, lastCh);
					}
					if(lastCh){
						EventNotifier.notifyImgProcessListeners(new ImgProcessEvent(ImgProcessEvent.EID_CHROMATIC_CORRECTION_COMPLETE,
								 new ArrayList<Object>(){{
								   add(lensId);
								 }}));
					}
				} catch(final Throwable t){
					// Only the first error of a run is reported; because errors are caught here,
					// the TIFF is still saved afterwards.
					if("GenerateChromaticRegistration".equals(m_ImageStack.getAnnotation())){
						if(!m_IsThrown){
							EventNotifier.notifyImgProcessListeners(new ImgProcessEvent(ImgProcessEvent.EID_CHROMATIC_CORRECTION_ERROR,
									 new ArrayList<Object>(){{
									   add(lensId);  
									   add(t);
									}}));
						}
						m_IsThrown = true;
					}
					m_Message = t.getMessage();
				}
				
			}
			try {
				PerfUtil.PerfMark mark = PerfUtil.getMark(this);
				// Saved into the destination folder under the queued name with a .tif extension.
				// The finally block releases s_TiffSaveLock so that the next save and any pending
				// notifications can go ahead.
				_saveImage(m_ImageStackDestinationFolder + File.separator + m_tiffName + ".tif", m_image);
				mark.mark("#PerfMark: Save TIFF File "+m_tiffName);
			} catch(java.lang.Exception e) {
				m_Message = e.getMessage();
				throw e;
			} finally {
				ConcurrencyManager.s_TiffSaveLock.unlock(this.getClass().getName() + ".process");
			}
			return true;
		}
		
	}
		
	
	/** 
	 * Queued job that waits for pending TIFF saves and then posts the image process event
	 * on the event dispatch thread.
	 */
	private class _NotifyJob extends AbstractBackgroundQueueConsumer {

		ImgProcessEvent m_Event;
		
		_NotifyJob(ImgProcessEvent evt) {
			m_Event = evt;
		}

		@Override
		public boolean process() throws Exception {
			PerfUtil.PerfMark mark = PerfUtil.getMark(this);
			// Lock-then-unlock waits for any TIFF save in progress before the event is posted on
			// the event dispatch thread.
			ConcurrencyManager.s_TiffSaveLock.lock(this.getClass().getSimpleName()+".process");
			ConcurrencyManager.s_TiffSaveLock.unlock(this.getClass().getSimpleName()+".process");
			mark.mark("TiffSaveLock acquired");
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					EventNotifier.notifyImgProcessListeners(m_Event);					
				}
			});
			return true;
		}
		
	}
	
	
	/**
	 * Passes no channel setup, so the Z-step count falls back to the image's Z-section index.
	 */
	private String _nameTheTiff(WellInfo cwi, ScannerImage scannerImage, boolean chromeOnly,
			                    boolean chromeCheck, long dt)
	{
		return _nameTheTiff(cwi, scannerImage, null, chromeOnly, chromeCheck, dt);
	}
	
	/**
	 * Returns the full path of a TIFF name for the given well and image, without registering the name as used.
	 */
	public String generateLAFTiffName(WellInfo cwi, ScannerImage scannerImage)
	{
		// Uses chromeCheck true, so the name is neither checked against nor added to TOTAL, and
		// asking for it does not affect duplicate detection.
		return m_ImageStackDestinationFolder + File.separator + this._nameTheTiff(cwi, scannerImage, false, true, m_PlateScanDT_ms);
	}
	
	/* 
	 * Create names to be used for image files when saving the image to destination volume (network drive or local disk).
	 * Unless chromeCheck is set, the name is recorded so duplicates can be reported.
	 */
	private String _nameTheTiff(	WellInfo 	cwi, 
									ScannerImage scannerImage, 
									ChannelSetupInfo csi, 
									boolean 	chromeOnly,
									boolean 	chromeCheck,
									long 		dt) 
	{ 
		// Gathers the naming inputs: the scan setup, the user's naming convention, the well's
		// field count, the Z-step count, and the image's filters and indices. TiffNamer builds the
		// name from them.
		ScanSetupInfo scanSetupInfo = m_ScanManager.getScanSetupInfo();
		PreferenceConfigInfo.FileNamingConvention conv = BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo().getUserFileNamingConvention();
		int numFields = cwi.getCCDPanelVector().size();
		int numZSteps = (csi!=null ? csi.getNumZ_steps(): scannerImage.getZSectionIndex());
		String exFilterName = scannerImage.getExFilterName();
		String emFilterName = scannerImage.getEmFilterName();
		int scannerWaveIndex = scannerImage.getChannelIndex();
		
		ArrayList<Wavelength> wavelengths = null;
		AcquisitionProtocol currentProtocol = m_ImageStack.getProtocol();
		if(currentProtocol != null)
		{
			wavelengths = currentProtocol.getWavelengths();
		}
		
		
		String tiff_name = TiffNamer.buildTiffName(conv, chromeOnly, scanSetupInfo, numFields, numZSteps, 
		          wavelengths, cwi.getWellRowLabel(), cwi.getWellCol(), scannerImage.isUserDefinedWavelength(), 
		          scannerImage.getUserDefineWavelengthName(), exFilterName, emFilterName, scannerImage.getImageType(), 
		          scannerWaveIndex, scannerImage.getFieldIndex(), scannerImage.getZSectionIndex(), scannerImage.getTimePointIndex(), dt, scannerImage.getMeasurementTime_ms());
		
		// Lets be sure that Tiff image names are unique
		if( !chromeCheck && TOTAL.contains(tiff_name) ) {
			// Outside chrome checks, a name already produced in this plate scan is warned about
			// and added again; the assert below stops it only when assertions are enabled.
			Debug.warn("DUPLICATE Tiff File Name generated ("+tiff_name+")");
		}
		
		if( !chromeCheck ) {
			assert !TOTAL.contains(tiff_name);
			TOTAL.add(tiff_name);
		}
		 
		return tiff_name;
	}
	
	
	/**
	 * Returns " wix " followed by the given index if the ex/em filter combination occurs more than once
	 * in the wavelength list, otherwise null.
	 */
	public static String appendIndexForNonUniqueWavelength(List<Wavelength> wavelengths, 
			                                        String exFilterName, 
			                                        String emFilterName,
			                                        int wix_index,
			                                        int wheelIndex)
	{
		// Builds an 'ex - em' key for the filters being tested and for each protocol wavelength,
		// replacing a Brightfield excitation with the trans channel name for wheelIndex, and
		// compares the keys ignoring case. The counter starts at -1, so it rises above 0 only with
		// two or more matches. With wavelengths A - B, A - B and C - D, testing A/B gives 1 and
		// returns ' wix ' plus wix_index; testing C/D gives 0 and returns null. Null or empty
		// lists also return null.
		String wix_signal_dynamic_range = null;
		String wavelengthModeKeyInTest = exFilterName + " - " + emFilterName;
		if (exFilterName.equals("Brightfield")){
			wavelengthModeKeyInTest = ImageModeConfig.getTransChannelName(wheelIndex) + " - " + emFilterName;
		}
		wix_signal_dynamic_range = null;
	
		if( wavelengths != null && wavelengths.size() > 0 )
		{
			String wavelengthKey;
			int match_count = -1;
			for (Wavelength wavelength : wavelengths)
			{
				if( wavelength.getExFilterName().equals("Brightfield")) {
					wavelengthKey = ImageModeConfig.getTransChannelName(wheelIndex) + " - " + wavelength.getEmFilterName();
				}
				else {
					wavelengthKey = wavelength.getExFilterName() + " - " + wavelength.getEmFilterName();
				}
				if(wavelengthKey != null && wavelengthKey.equalsIgnoreCase(wavelengthModeKeyInTest)) {
					++match_count;
				}
			}
			if(match_count > 0) {
				wix_signal_dynamic_range = " wix " + wix_index;
			}
			else {
				wix_signal_dynamic_range = null;                   // no wix index needed
			}
		}
		
		return wix_signal_dynamic_range;
	}
	
	/**
	 * Result of the latest save. _saveImage shows its error dialog only when the previous save
	 * succeeded, so a run of failures gives a single dialog.
	 */
	private boolean m_SavedSuccess = true;
	
	
	/**
	 * Copies the scanner image into a TIFF, adds resolution, sample range and unit tags, and saves
	 * it with monochrome interpretation. Any exception notifies listeners of the failed save and
	 * cancels the scan. A null image is only logged.
	 */
	private void _saveImage(String tiffPath, ScannerImage scannerImage) 
	{
		if (scannerImage == null) {
			Debug.warn("_saveImage() - The scanImage was null");
			return;
		}
		// Captured before the flag is cleared below, so the error handling can tell whether this
		// is the first failure in a row.
		boolean previousSaveSucceeded = m_SavedSuccess;

		try {
			PerfUtil.PerfMark mark = PerfUtil.getMark(this);
			String imaging_mode = m_ImageStack.findImagingModeByWavelengthIndex(scannerImage.getChannelIndex());
			
			mark.mark("Found imaging mode");
			
			TiffImage tiffImage = new TiffImage();
			
			tiffImage.copy(scannerImage);
			
			mark.mark("Copied tiff");
			
			
			AcquisitionProtocol currentProtocol = m_ImageStack.getProtocol();
			if ( currentProtocol != null ) {
				ObjectiveLensInfo objectiveInfo = currentProtocol.getObjectiveLensInfo();
				ICCamera cam = ICScanner.getSharedInstance().getCamera();
				try {
					// X and Y resolution (rational)
					int res = (int)((objectiveInfo.getMagnification() * 10000.0)/ (cam.getCCDPixelSizeX_um() * cam.getBinning()));
					IFDEntry XResStruct = new IFDEntry(282, 5, res, (long)1 );
					tiffImage.addTagEntry(XResStruct);
								
					res = (int)((objectiveInfo.getMagnification() * 10000.0)/ (cam.getCCDPixelSizeY_um() * cam.getBinning()));
					IFDEntry YResStruct = new IFDEntry(283, 5, res, (long)1 );
					tiffImage.addTagEntry(YResStruct);
									
					// Min and max sample value
					if(imaging_mode != null && imaging_mode.length() > 0 ){
						// Sample range tags are added only when the wavelength has a known imaging
						// mode. 2D and 3D modes use the camera's maximum digital value; other
						// modes use (short)-1, the all-ones 16-bit pattern.
						if( ImageModeConfig.isMatchingAndValid(imaging_mode,  ImageModeConfig.IMAGE_TYPE_2D) ||
						    ImageModeConfig.isMatchingAndValid(imaging_mode,  ImageModeConfig.IMAGE_TYPE_3D)	) {
							IFDEntry MinSampleValueStruct = new IFDEntry(280, 3, (short) 0 );
							tiffImage.addTagEntry(MinSampleValueStruct);
							IFDEntry MaxSampleValueStruct = new IFDEntry(281, 3, (short) ICScanner.getSharedInstance().getCamera().getMaxDigitalValue() );
							tiffImage.addTagEntry(MaxSampleValueStruct);
						} else {
							IFDEntry MinSampleValueStruct = new IFDEntry(280, 3, (short) 0 );
							tiffImage.addTagEntry(MinSampleValueStruct);
							IFDEntry MaxSampleValueStruct = new IFDEntry(281, 3, (short) -1 );
							tiffImage.addTagEntry(MaxSampleValueStruct);						
						}
					}
				} catch(Exception e) {
					// Tag failures are only logged; the image is still saved without the missing
					// tags.
					Debug.warn(this,"LOG:: An exception occurred here. ",e);
				}
			}
			
			// Resolution unit: centimeter
			IFDEntry resolutionUnit = new IFDEntry(296, 3, (short) 3 );
			tiffImage.addTagEntry(resolutionUnit);		
			
			
			// Set the central custom boxer image-save parameters here
			TiffFileAttributesModel saveParams = new TiffFileAttributesModel();
			saveParams.setTransformPixelType(4);
			saveParams.setPhotometricInterpretation(FiveDImageConstants.ImagePhotometricInterp.PHOTOMETRIC_INTERP_MONOCHROME);
			mark.mark("Tags updated");
			// Cleared just before the save, so the flag stays false if save5DImage throws; it is
			// set to true only after the save returns.
			m_SavedSuccess = false;
			tiffImage.save5DImage(scannerImage, null, tiffPath, saveParams);    
			mark.mark("Saved image");
			m_SavedSuccess = true;
		} 
		catch (java.io.IOException e) 
		{
			Debug.warn("_saveImage() - Exception saving image", e);
			// Listeners get the failed path, and the whole scan is cancelled even for a single
			// failed image.
			EventNotifier.notifyImgProcessListeners(new ImgProcessEvent(ImgProcessEvent.EID_TIFF_IMAGE_FILE_SAVED_FAILED,tiffPath));
			m_ScanManager.cancelScan();
			if(previousSaveSucceeded){
				m_MainFrame.displayErrorMessage("Save Image Failed", e.getMessage());
			}
			m_SavedSuccess = false;
		}
		catch (java.lang.Exception e)
		{
			Debug.warn("_saveImage() - Exception saving image", e);
			EventNotifier.notifyImgProcessListeners(new ImgProcessEvent(ImgProcessEvent.EID_TIFF_IMAGE_FILE_SAVED_FAILED,tiffPath));
			m_ScanManager.cancelScan();
			if(previousSaveSucceeded){
				m_MainFrame.displayErrorMessage("Save Image Failed", "<HTML>TIFF image not saved.<BR>" + tiffPath);
			}
			m_SavedSuccess = false;
		}
	}
	
	public boolean isSavedSuccess()
	{
		return m_SavedSuccess;
	}
	

	//
	// 	Time Series Throughput Measurement
	//
	// ArrayList to hold timeSeries stats per well
	private ArrayList<TimeSeriesStats> timeSeriesStats = null;
    /**
     * Performance events of the current plate scan in arrival order; cleared at plate scan start
     * and handed to the XDCE manager at scan end.
     */
    private ArrayList<PerformanceEvent> perfTimePoints = new ArrayList<PerformanceEvent>();

    
    
  //
  //	Timepoints
  //
  	public Vector<TimePoint> getTimePoints(){
  		return m_TimePoints;
  	}
  	
  	/**
  	 * Kept until startAcquisitionSession passes them to the scan setup; a later set affects only
  	 * the next start.
  	 */
  	public void setTimePoints(Vector<TimePoint> timePoints){
  		m_TimePoints = timePoints;
  	}
  	
	/**
	 * Returns '_' plus a yyyy.MM.dd.HH.mm.ss stamp when the current protocol uses a review scan
	 * protocol, and an empty string otherwise, for the caller to append to a base folder name.
	 */
	public String fixupBaseFolder(){
		AcquisitionProtocol currProtocol = ProtocolConfig.getCurrentProtocol();
		String base_folder = "";
		if(currProtocol.getReviewScanProtocol().isUseReviewScanProtocol()){
			Date date = new Date();
			String date1 = null;
			
			SimpleDateFormat s = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
		    date1 = s.format(date);
		    
		    if( date1 != null ) 
			{
		    	base_folder += "_"+date1;
			}
		}
		return base_folder;
	}
	
	/**
	 * Delegates the review scan chain check for the current protocol; problems are appended to
	 * err.
	 */
	public boolean validateReviewScanProtocol(StringBuffer err){
		AcquisitionProtocol currProtocol = ProtocolConfig.getCurrentProtocol();
		return ReviewScanProtocol.validateProtocolChain(currProtocol, err, true);
	}
	
	/**
	 * False only when the review scan uses scan analysis while images are being saved to a network
	 * drive.
	 */
	public boolean validateReviewScanNoNetwork(){
		AcquisitionProtocol currProtocol = ProtocolConfig.getCurrentProtocol();
		boolean valid = true;
		if(currProtocol.getReviewScanProtocol() != null){
			if(currProtocol.getReviewScanProtocol().isUseScanAnalysis()){
				if(SavingToNetworkDriveManager.getSharedInstance(m_MainFrame).shouldSavingToNetworkDrive()){
					valid = false;
				}
			}
		}
		
		return valid;
	}

	
	/**
	 * False only when the review scan protocol is in use and no folder is given.
	 */
	public boolean validateReviewScanProtocolFolder(String reviewScanProtocolFolder){
		AcquisitionProtocol currProtocol = ProtocolConfig.getCurrentProtocol();
		boolean valid = true;
		if(currProtocol.getReviewScanProtocol() != null){
			if(currProtocol.getReviewScanProtocol().isUseReviewScanProtocol()){
				if(reviewScanProtocolFolder == null || reviewScanProtocolFolder.isEmpty()){
					valid = false;
				}
			}
		}
		
		return valid;
	}
	
	
	/**
	 * Field attribute hash: reset to the .xdce path at each new field, filled with Image entries
	 * by GUID, and queued as an xdce_write job when the field finishes.
	 */
	HashMap<String, Object> m_Hash = null;
	
	/**
	 * True only when the current stack's destination is on a network drive and saving to a network
	 * drive is enabled; requires a current image stack.
	 */
	public static boolean isCachingFiles(){
		AcquisitionSessionManager mgr = AcquisitionSessionManager.getSharedInstance();
		boolean networkDrive = NetworkDriveManager.getSharedInstance().isNetworkDrive(mgr.getImageStack().getImageStackDestinationFolder());
		boolean savingToNetworkDrive = SavingToNetworkDriveManager.getSharedInstance(null).shouldSavingToNetworkDrive();
		boolean rc = networkDrive && savingToNetworkDrive;
		return rc;
	}
}
