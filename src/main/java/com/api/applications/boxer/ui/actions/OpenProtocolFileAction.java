package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.config.DeltaVisionObjectiveLensConfigEngine;
import com.api.applications.boxer.config.DeltaVisionObjectiveLensConfigInfo;
import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.applications.boxer.config.devicemanager.PlateConfig;
import com.api.applications.boxer.config.devicemanager.Slide;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Camera;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.data.protocoldesign.LiquidHandling;
import com.api.applications.boxer.data.protocoldesign.Polychroic;
import com.api.applications.boxer.data.protocoldesign.ProtocolChange;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.ReviewScanProtocol;
import com.api.applications.boxer.data.protocoldesign.SegmentationParameters;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.events.OthPlateViewEvent;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.applications.boxer.ui.components.userdefined.ReportPathWrapper;
import com.api.applications.boxer.ui.components.userdefined.SaveConfirmWithDetailsDialog;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.WellInfoModel;
import com.api.applications.boxer.utils.CameraNameUtility;
import com.api.framework.applications.BaseApplication;
import com.api.framework.file.FileUtility;
import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICPolychroicMirror;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.xml.xpath.XPathExpressionException;
import com.api.applications.boxer.IncellConstants;

/**
 * File open action for loading an XAQP file.
 *
 */
public class OpenProtocolFileAction extends AbstractAction
{

	// -------------
	// Data members
	// -------------

	private final BoxerAppWindow m_MainFrame;
	private final ICScanner m_Scanner;
	private final DeltaVisionObjectiveLensConfigEngine m_LensConfigEngine;
	private StringBuffer m_Report = null;
	private StringBuffer m_WarningsReport = null;
	private AcquisitionProtocol m_Protocol;
	private String m_FilePath;

	
	// -------------------------

	/**
	 * Constructor.
	 * 
	 * @param mainController
	 * a BoxerAppWindow object representing the main frame of the application.
	 */
	public OpenProtocolFileAction(BoxerAppWindow mainController)
	{
		m_MainFrame = mainController;
		m_Scanner = ICScanner.getSharedInstance();
		m_LensConfigEngine = DeltaVisionObjectiveLensConfigEngine.getInstance();
	}


	/**
	 * Constructor to supply the appWindow and the xaqp file path.
	 * @param mainController
	 * @param xaqpPath
	 */
	public OpenProtocolFileAction(BoxerAppWindow mainController, String xaqpPath)
	{
		m_MainFrame = mainController;
		m_FilePath = xaqpPath;
		m_Scanner = ICScanner.getSharedInstance();
		m_LensConfigEngine = DeltaVisionObjectiveLensConfigEngine.getInstance();
	}


	/**
	 * Provides the action performed method for this class.
	 * 
	 * @param ae
	 * an ActionEvent object representing the action that just happened.
	 */
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		m_Report = new StringBuffer();
		m_WarningsReport = new StringBuffer();
		m_Protocol = ProtocolConfig.getCurrentProtocol();
		if (m_Protocol != null)
		{
			BoxerActions.getSharedInstance(m_MainFrame).getSaveProtocolFileAction().applyExcludedFieldsToProtocol(m_Protocol);
			BoxerAppWindow.getProtocolEditorWizardUI().retrieveProtocolInfoFromGui();

			// The Analyst role never gets the save prompt, so any unsaved changes to the current
			// protocol are dropped when another protocol is opened.
			if (m_Protocol.hasChangeCode() && !BoxerAppWindow.getSharedInstance().getRole().equals("Analyst"))
			{
				Debug.info("Current protocol has change code " + m_Protocol.getChangeCodes(false).get(0).m_Name + " (A).");
				if (Debug.getDebugMode() == 4)
				{
					for (ProtocolChange change : m_Protocol.getChangeCodes(true))
					{
						Debug.debug("    Additional change code: " + change.m_Name);
					}
				}
				int choice = SaveConfirmWithDetailsDialog.showDialog(
						m_MainFrame, 
						"Open Protocol", 
						"Save changes made to the current protocol" + 
									((m_Protocol.getNameP() != null) ? (", \"" + m_Protocol.getNameP() + "\" ?") : "?"),
								m_Protocol.getChangeCodeDetailsText(),
								JOptionPane.YES_NO_CANCEL_OPTION);
				if (choice == JOptionPane.CANCEL_OPTION) {
					// Do nothing.
					return;
				} else if (choice == JOptionPane.YES_OPTION) {
					// Check that the protocol is complete. If it is, then
					// save it. If it is not, then report the problem.
					int protocolStatus = BoxerActions.getSharedInstance(m_MainFrame).getSaveProtocolFileAction().validateProtocol(m_Protocol, SaveProtocolFileAction.Reason.NEW_PROTOCOL);
					// A status of 0 means valid, 1 means incomplete, and any other value is
					// reported as invalid.
					if (protocolStatus == 0) {
						boolean saved;
						if (m_Protocol.hasUnsavedChanges()) {
							saved = BoxerActions.getSharedInstance(m_MainFrame).getSaveProtocolFileAction().saveProtocolToFile(m_Protocol, false, false);
						} else {
							saved = BoxerActions.getSharedInstance(m_MainFrame).getSaveProtocolFileAction().saveWithoutPrompt(m_Protocol);
						}
						// If the save fails, the open is abandoned and the current protocol stays
						// loaded.
						if(saved)
						{
							_open();
						}
					} else {
						String issueStr;
						if (protocolStatus == 1) {
							issueStr = "Protocol is incomplete.";
						} else {
							issueStr = "Protocol is invalid.";
						}
						JOptionPane.showMessageDialog(
								m_MainFrame, 
								BoxerActions.getSharedInstance(m_MainFrame).getSaveProtocolFileAction().getReport().toString(),
								issueStr,
								JOptionPane.INFORMATION_MESSAGE);
					}
				} else if (choice == JOptionPane.NO_OPTION) {
					_open();
				}
			}
			else
			{
				_open();
			}
		}
		else
		{
			_open();
		}
	}


	/**
	 * Perform the open file actions.
	 */
	private void _open()
	{
		JFileChooser m_XAQPFileChooser = m_MainFrame.getOpenProtocolFileChooser();
		m_XAQPFileChooser.setDialogTitle("Open Protocol File");
		// A preset file path skips the file chooser dialog.
		if(m_FilePath != null || m_XAQPFileChooser.showDialog(m_MainFrame, "Open" ) == JFileChooser.APPROVE_OPTION)
		{ 
			// When a path was given to the constructor, it is reused every time this action fires
			// and the chooser's selection is ignored.
			File selectedFile = (m_FilePath != null) ? new File(m_FilePath) : m_XAQPFileChooser.getSelectedFile(); 
			m_Protocol = null;

			String inputFileName = selectedFile.getPath();
			int dot = inputFileName.lastIndexOf(".");
			int length = inputFileName.length();
			String extension = null;

			// A dot at index 0 does not count as an extension. A path with no dot goes through
			// _appendExtension, which may add ".xaqp".
			if(dot > 0)
			{
				if(dot < length)
				{
					extension = selectedFile.getPath().substring(dot + 1, selectedFile.getPath().length());
				}
			}
			else
			{
				selectedFile = _appendExtension(selectedFile, m_XAQPFileChooser);
				inputFileName = selectedFile.getPath();
				dot = inputFileName.lastIndexOf(".");
				if(dot > 0 && dot < inputFileName.length())
				{
					extension = selectedFile.getPath().substring(dot + 1, selectedFile.getPath().length());
				}
			}

			// Files with any other extension leave m_Protocol null, so _validateBasicSettings
			// fails and the invalid-protocol dialog is shown.
			if(extension != null && extension.length() > 0)
			{

				if(extension.equalsIgnoreCase("xaqp") || extension.equalsIgnoreCase("xdce"))
				{

					/*
					 * Check for the existence of the file.
					 */
					if(!selectedFile.exists())
					{
						Debug.warn(this,"The acquisition protocol file \"" + selectedFile.getAbsolutePath() + "\" was not found.");
						JOptionPane.showMessageDialog(m_MainFrame, "The protocol \"" + selectedFile.getAbsolutePath() + "\" was not found.", "File Not Found", JOptionPane.ERROR_MESSAGE);
						m_Protocol = null;
						return;
					}

					try
					{
						// The wait cursor is restored in the finally block, so a failed load does
						// not leave it busy.
						EventNotifier.notifyOthCursorWaitListeners();
						ProtocolConfig.loadFile(selectedFile);
						m_Protocol = ProtocolConfig.getCurrentProtocol();
					}
					catch(XPathExpressionException e)
					{
						Debug.warn(this,"XPath evaluation expression ", e);
						// On a parse failure, a new AcquisitionProtocol(true) replaces the current
						// protocol and m_Protocol is null, so the invalid branch below runs.
						ProtocolConfig.setCurrentProtocol(new AcquisitionProtocol(true));
						m_Protocol = null;
					}
					catch(Exception e2)
					{
						Debug.warn(this,"Exception reading protocol file ", e2);
						ProtocolConfig.setCurrentProtocol(new AcquisitionProtocol(true));
						m_Protocol = null;
					}
					finally
					{
						EventNotifier.notifyOthCursorDefaultListeners();
					}
				}
				else
				{
					m_Protocol = null;
				}
			}


			// m_Protocol can only be non-null here after an xaqp or xdce file loaded, so extension
			// is known to be non-null inside this branch.
			if(this._validateBasicSettings())
			{
				if (extension.equals("xdce")) {
					ScanManager.getSharedInstance().addLogNote("\"XDCE FILE:" + selectedFile.getAbsolutePath() + "\"");
				}
				// The protocol is set as current before listeners are notified, so listeners that
				// read ProtocolConfig see the new protocol.
				ProtocolConfig.setCurrentProtocol(m_Protocol);
				EventNotifier.notifyOthProtocolLoadedListeners(m_Protocol);

				// Well info built for the previous protocol is discarded, and the plate view builds
				// the wells of this protocol's plate or slide again, as for a new protocol.
				WellInfoModel.getCurrentProtocolInstance().clearWellInfoList();
				EventNotifier.notifyOthPlateViewListeners(this, OthPlateViewEvent.Reason.PLATE_CONFIG_INFO_UPDATE_NEEDED, ProtocolConfig.mapDeviceToPlateTypeConfigInfo(m_Protocol.getDevice()));

				BoxerAppWindow.getProtocolEditorWizardUI().getLiquidHandingCardPanel().mapProtocolToUserControls(m_Protocol);

				// Keep the user on the current panel.
				if(m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_ASSAY_DEVELOPMENT
						|| m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_ACQUISITION
						|| m_MainFrame.getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_SERVICE)
				{
					m_MainFrame.updateGUI();
				}
				else if(m_MainFrame.getRole().equals("Administrator") ||
						m_MainFrame.getRole().equals("Developer") ||
						m_MainFrame.getRole().equals("Default"))
				{
					m_MainFrame.updateGUI();
					m_MainFrame.displayAssayDevelopmentModeUI();
				}
				else
				{
					m_MainFrame.updateGUI();
					m_MainFrame.displayAcquisitionModeUI();
				}

				// The Default role never sees the fingerprint warning. Any other role sees it when
				// the protocol type is 0.
				if(!(m_MainFrame.getRole().equals("Default")))
				{
					if(m_MainFrame.getCurrentProtocolType() == IncellConstants.CURRENT_PROTOCOL_TYPE_UNKNOWN)
					{
						JOptionPane.showMessageDialog(m_MainFrame, "The protocol is either an older version or has been modified by an unauthorized user.", "Fingerprint mismatch", JOptionPane.ERROR_MESSAGE);
					}
				}
				// Change codes are cleared after the GUI has been filled, so the newly opened
				// protocol starts with no change codes.
				m_Protocol.clearChangeCodes();

				SegmentationParameters.checkCellCounting(m_Protocol);
			}
			else
			{
				String report = "The acquisition protocol ";
				if ("xdce".equals(extension)) {
					report += " within";
				}
				report += " \"" + selectedFile.getName() + "\" appears to be invalid.";
				Debug.info(this, report);

				m_Report.append(report);

				JOptionPane.showMessageDialog(null, m_Report.toString(),"Invalid protocol",JOptionPane.INFORMATION_MESSAGE);

				// An invalid file leaves a new protocol as the current protocol, shown as File/New
				// shows it.
				m_MainFrame.createNewProtocol();
			}

			// This runs even after the invalid branch. With no protocol loaded it returns true, so
			// a warning dialog follows the invalid-protocol dialog.
			if(this._validateProtocolForWarnings())
			{
				String report = "The acquisition protocol ";
				if ("xdce".equals(extension)) {
					report += " within";
				}
				report += " \"" + selectedFile.getName() + "\" may be invalid.";
				Debug.info(this, report);

				// The heading is inserted at the front so it comes before the warnings collected
				// during validation.
				m_WarningsReport.insert(0, report + "\n");

				JOptionPane.showMessageDialog(null, m_WarningsReport.toString(),"Protocol warning",JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}


	/**
	 * Append the file extension .xaqp if not currently present.
	 * @param protocolFile
	 * @return the appended file
	 */
	private File _appendExtension(File protocolFile, JFileChooser xaqpFileChooser) {
		String xaqpPath = protocolFile.getPath();
		// ".xaqp" is added only when the chooser's current filter rejects the file as named. A
		// name the filter already accepts is kept unchanged.
		if (!xaqpFileChooser.getFileFilter().accept(protocolFile)) {
			xaqpPath = xaqpPath + ".xaqp";
		}
		return new File(xaqpPath);
	}


	/**
	 * Validate the protocol enough to create an object.
	 * This method aligns the protocol camera with the scanner camera and
	 * accommodates some older XAQPs that might not have all values initialized.
	 * @return ret
	 * true, if the protocol could be instantiated; false if there is no protocol.
	 */
	private boolean _validateBasicSettings()
	{
		// This returns false only when there is no protocol. The lens and mirror lookups below
		// only log or set true.
		boolean ret = true;
		boolean is3DDLicensed = ScanManager.getSharedInstance().is3DDeconvolutionFeatureLicensed();
		if (m_Protocol == null)
		{
			ret = false;
			Debug.info(this, "The protocol is null - cannot validate basic settings.");
		}
		else
		{
			ICCamera iCamera = m_Scanner.getCamera();
			String cameraName = CameraNameUtility.findCameraNameFromScanner(false);
			Camera protoCamera = m_Protocol.getCamera();
			// A protocol saved with a different camera is renamed to this scanner's camera and
			// given that camera's full column and row counts.
			if ((protoCamera != null) && !protoCamera.getName().equalsIgnoreCase(cameraName))
			{
				protoCamera.setName(cameraName);
				protoCamera.setCols(iCamera.getColumns());
				protoCamera.setRows(iCamera.getRows());
				m_Protocol.setCamera(protoCamera);
			}
			DeltaVisionObjectiveLensConfigInfo lensConfigId = (m_Protocol.getObjectiveLensInfo() == null) ? null :
					m_LensConfigEngine.getDeltaVisionObjectiveLensConfigInfoById(m_Protocol.getObjectiveLensInfo().getId());
			if(lensConfigId == null)
			{
				// An unknown lens id does not fail basic validation. _validateProtocolForWarnings
				// reports it instead.
				ret = true;
			}
			else
			{
				ret = true;
				Debug.info(this, "The id from the lens database is = " + lensConfigId.getId());
			}
			
			
			// polychromic.name is the ID (alphanumeric), not the clear-text NAME.
			Vector polyMirrList = ICScanner.getSharedInstance().getICPolychroicMirrorList().getPolychroicMirrorList();
			Polychroic protoPoly = m_Protocol.getPolychroic();
			if(protoPoly != null)
			{
				String polychromicId = protoPoly.getId();
				for(int i = 0; i < polyMirrList.size(); i++)
				{
					ICPolychroicMirror nextPol = (ICPolychroicMirror)polyMirrList.elementAt(i);
					try
					{
						if(nextPol.getName().equals(polychromicId))
						{
							ret = true;
						}
						// Only the first mirror with a name is compared.
						break;
					}
					catch(NullPointerException npe)
					{
						// A mirror whose name lookup throws is skipped, and the loop moves on to
						// the next mirror.
						ret = true;
					}
				}
			}
			else
			{
				ret = true;
			}

			// Without the 3D Deconvolution licence, each 3DD channel is switched to plain 3D and
			// the user is told which channel changed. The channel number shown is the index plus
			// 1.
			if ( !is3DDLicensed )
			{
				List<Wavelength> wavelengthList = m_Protocol.getWavelengths();
				if ( wavelengthList != null && wavelengthList.size() > 0 )
				{
					for ( Wavelength w : wavelengthList)
					{
						if ( ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION_STR.equals(w.getImageModeName()))
						{
							EventNotifier.notifyOthMainFrameRequestListeners(
									OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST,
									"3D Deconvolution Not Licensed",
									String.format("Channel %d (%s) is a 3D Deconvolution channel, but 3DD is not licensed. The imaging mode has been set to 3D",w.getIndex()+1, w.getLabel()));
							
							w.setImageModeName(ImageModeConfig.getImageTypeNameByIndex(ImageModeConfig.IMAGE_TYPE_3D));
						}
					}
				}
			}

			
			// Finally, validate() each of the wavelength objects. If any had to
			// be corrected, refresh the GUI.
			boolean channelsChanged = false;
			if (m_Protocol.getWavelengths() != null)
				for (Wavelength w : m_Protocol.getWavelengths())
			{
				// The |= operator is not short-circuiting, so validateExposure runs on every
				// wavelength even after one has already reported a correction.
				channelsChanged |= w.validateExposure();
			}
			if (channelsChanged)
			{
				EventNotifier.notifyPclChannelListListeners();
			}
		}
		return ret;
	}  // end _validateBasicSettings(), a private method


	/**
	 * Open the protocol and put it in the system. The current protocol is
	 * saved first if it has changes and is valid.
	 */
	public boolean openingProtocolAction(String filePath)
	{
		boolean ret = false;   // Don't know if it will fail or not yet.
		m_Report = new StringBuffer();
		m_Protocol = ProtocolConfig.getCurrentProtocol();
		if (m_Protocol != null)   // There already is a current protocol
		{
			BoxerActions.getSharedInstance(m_MainFrame).getSaveProtocolFileAction().applyExcludedFieldsToProtocol(m_Protocol);
			BoxerAppWindow.getProtocolEditorWizardUI().retrieveProtocolInfoFromGui();

			if (m_Protocol.hasChangeCode())
			{
				Debug.info("Current protocol has change code " + m_Protocol.getChangeCodes(false).get(0).m_Name + " (B).");
				if (Debug.getDebugMode() == 4)
				{
					for (ProtocolChange change : m_Protocol.getChangeCodes(true))
					{
						Debug.debug("    Additional change code: " + change.m_Name);
					}
				}
				int protocolStatus = 
						BoxerActions.getSharedInstance(m_MainFrame).getSaveProtocolFileAction().validateProtocol(m_Protocol, SaveProtocolFileAction.Reason.NEW_PROTOCOL);
				if (protocolStatus == 0)
				{
					if (m_Protocol.hasUnsavedChanges())
					{
						BoxerActions.getSharedInstance(m_MainFrame).getSaveProtocolFileAction().saveProtocolToFile(m_Protocol, false, false);
					}
					else
					{
						BoxerActions.getSharedInstance(m_MainFrame).getSaveProtocolFileAction().saveWithoutPrompt(m_Protocol);
					}
				}   // end if protocol is valid and needs to be saved

				// Provided that the previous current protocol was either saved or valid enough
				// to be discarded, we can open the new chosen one.
				if ((protocolStatus == 0) || RoboticsServerSocketManager.isActive())
				{
					ret = _open(filePath);
				}
			}   // if there's a change code on the current protocol
			else
			{
				ret = _open(filePath);
			}
		}   // if there is a current working protocol
		else
		{
			ret = _open(filePath);
		}
		// The 5D image is cleared whether or not the open succeeded.
		BoxerAppWindow.getProtocolByChannelRenderer().set5DImage(null);

		return ret;
	}  // end openingProtocolAction(), a public method


	/**
	 * Actually open the protocol and note whether it was possible to do so.
	 * A private method.
	 * @param protocolPath
	 * @return ret
	 * True if the protocol's enough validness was successfully determined and it
	 * was made ACTIVE.
	 */
	private boolean _open(String protocolPath)
	{
		boolean ret = false;
		if ((protocolPath != null) && (protocolPath.length() > 0))
		{
			// Create a File handle and then call the actual open method.

			File selectedFile = new File(protocolPath);
			// A relative path is resolved against the protocol repository. For example,
			// "plate.xaqp" becomes the repository path + File.separator + "plate.xaqp".
			if(!selectedFile.isAbsolute())
				selectedFile = new File(ProtocolConfig.getRepositoryPath() + File.separator + protocolPath);
			if (selectedFile.exists())
			{
				m_Protocol = null;
				try
				{
					if (FileUtility.hasSuffix(selectedFile.getName(), "xdce")) {
						ScanManager.getSharedInstance().addLogNote("\"XDCE FILE:" + selectedFile.getAbsolutePath() + "\"");
					}
					ProtocolConfig.loadFile(selectedFile);
					m_Protocol = ProtocolConfig.getCurrentProtocol();
				}
				catch(XPathExpressionException e)
				{
					Debug.info(this, "Robotics: XPath evaluation expression " + e.getMessage());
					ProtocolConfig.setCurrentProtocol(new AcquisitionProtocol(true));
					ret = false;
				}
				catch(Exception e2)
				{
					Debug.info(this, "Robotics: Exception reading protocol file " + e2.getMessage());
					ProtocolConfig.setCurrentProtocol(new AcquisitionProtocol(true));
					ret = false;
				}

				// This is skipped after a load exception, which leaves m_Protocol null.
				if (m_Protocol != null)
					SegmentationParameters.checkCellCounting(m_Protocol);

				if(_validateProtocolIsRunnable())
				{
					ret = true;
				}
				else
				{
					Debug.warn("The requested acquisition protocol is invalid: \"" + selectedFile.getAbsolutePath() + "\"");
					ProtocolConfig.setCurrentProtocol(new AcquisitionProtocol(true));
					ret = false;
				}
			}
			else   // The path led to a non-existent file
			{
				Debug.warn("The requested XAQP file does not exist: \"" + selectedFile.getAbsolutePath() + "\"");
				ret = false;
			}
		}
		Debug.warn("before exiting the _open() succeeded = " + ret);
		if(ret)
		{
			// Protocol-loaded listeners are notified only when the protocol proved runnable.
			EventNotifier.notifyOthProtocolLoadedListeners(m_Protocol);
		}
		return ret;
	}  // end _open(), a private method


	/**
	 *  Validate the protocol completely. This checks for readiness to be
	 *  run, not for change codes or anything else as some other methods do.
	 * @return ret
	 *  True if all is ok; false means the protocol cannot be run.
	 */
	private boolean _validateProtocolIsRunnable()   
	{
		boolean ret = true;
		if (m_Protocol == null)
		{
			Debug.warn(this, "the protocol is null and therefore not runnable.");
			return false;
		}
		// Every check below runs even after an earlier one fails, so the report lists all missing
		// elements, not just the first.
		ret = _validateBasicSettings();

		if ((m_Protocol.getXAQP_Version() == null) || m_Protocol.getXAQP_Version().equals(""))
		{
			m_Report.append("Protocol must have a a version \n");
			ret = false;
		}

		if(m_Protocol.getNameP() == null || m_Protocol.getNameP().trim().equalsIgnoreCase(""))
		{
			m_Report.append("Protocol must have a name \n");
			ret = false;
		}

		if(m_Protocol.getMicroscopy() == null)
		{
			m_Report.append("Protocol must have a Microscopy element \n");
			ret = false;
		}

		if(m_Protocol.getObjectiveLensInfo() == null)
		{
			m_Report.append("Objective must be configured for the protocol \n");
			ret = false;
		}
		else if(m_Protocol.getObjectiveLensInfo().getObjective_name() == null)
		{
			m_Report.append("Objective must be configured for the protocol \n");
			ret = false;
		}

		if(m_Protocol.getCamera() == null)
		{
			m_Report.append("Camera must be defined for a protocol \n");
			ret = false;
		}
		if(m_Protocol.getWavelengths() == null || m_Protocol.getWavelengths().size() <= 0)
		{
			m_Report.append("At least one channel must be defined for a protocol \n");
			ret = false;
		}

		if(m_Protocol.getDevice() == null)
		{
			m_Report.append("Plate must be defined for a protocol \n");
			ret = false;
		}

		if(m_Protocol.getPlateMap() == null)
		{
			m_Report.append("PlateMap must be defined for a protocol \n");
			ret = false;
		}
		if(m_Protocol.getOutput() == null)
		{
			m_Report.append("Output must be defined for a protocol \n");
			ret = false;
		}

		return ret;
	}  // end _validateProtocolIsRunnable(), a private method


	/**
	 * Returns true if warnings were detected
	 * @return boolean
	 */
	private boolean _validateProtocolForWarnings()   
	{
		boolean ret = false;
		if (m_Protocol == null)
		{
			Debug.warn(this, "the protocol is null - cannot validate.");
			ret = true;
		}
		else {

			String app = m_Protocol.getApplication();
			// "Unspecified" is exempt from the foreign-application warning.
			if (!app.equals("Unspecified") && !app.equals(BaseApplication.getInstance().getApplicationName())) {
				ret = true;
				m_WarningsReport.append(String.format("\nThe protocol was generated by %s and may not be loadable by this instrument.\n", app));
			}

			if (m_Protocol.getInvalidWavelengths().size() > 0) {
				ret = true;
				m_WarningsReport.append(String.format("\nInvalid wavelengths were removed:", app));
				for (String wavelength: m_Protocol.getInvalidWavelengths()) {
					m_WarningsReport.append(String.format("\n    %s", wavelength));
				}
				if (app.equals("Unspecified")) {
					m_WarningsReport.append(String.format("\nCould the protocol be from a different instrument?\n", app));
				}
			}
			
			// Check Z steps on 3D channels.
			for(Wavelength wavelength : m_Protocol.getWavelengths())
			{
				// Only an exact Z step of 0.0 is flagged.
				if(wavelength.is3DorProjection() && wavelength.getZ_step_um() == 0.0)
				{
					ret = true;
					m_WarningsReport.append(String.format("\nChannel %s is 3D but has Z step size = 0.\n", wavelength.getLabel()));
				}
			}

			if ( m_Protocol.getCamera() != null ) {
				CameraRoiSettings settings = m_Protocol.getCamera().getRoiValue();
				if(settings.getColumns() > ICScanner.getSharedInstance().getCamera().getColumns() ||
						settings.getRows() > ICScanner.getSharedInstance().getCamera().getRows()){
					ret = true;
					// Setting rows and columns to -1 resets the ROI to full size, which the
					// warning text tells the user. The ROI is changed in the protocol itself, not
					// just reported.
					settings.setRowsColumns(-1, -1);
					m_WarningsReport.append(String.format("\nProtocol's Image Size (%s) is not supported by the camera. " +
							"The Image Size has been reset to Full Size.\n", settings.toString()));
					Debug.warn(m_Protocol.getCamera().getRoiValue().toString());
				}
			}

			// Report unrecognized lenses
			if ( (m_Protocol.getObjectiveLensInfo() != null) &&
					(m_LensConfigEngine.getDeltaVisionObjectiveLensConfigInfoById(m_Protocol.getObjectiveLensInfo().getId()) == null) ) {
				ret = true;
				m_WarningsReport.append(String.format("Objective ID %d is not supported by the instrument.\n",m_Protocol.getObjectiveLensInfo().getId()));
			}
			
			if (m_Protocol.getReviewScanProtocol() != null && (m_Protocol.protocolHasAnalysis() || m_Protocol.protocolHasReviewScan()))
			{
				// A true result from the chain check counts as a warning. Its details are written
				// into m_WarningsReport.
				if(ReviewScanProtocol.validateProtocolChain(m_Protocol, m_WarningsReport, false))
				{
					ret = true;
				}
			}
			if(m_Protocol != null && m_Protocol.getOutput() != null)
			{
				for(ReportPathWrapper reportInfo : m_Protocol.getOutput().getReports())
				{
					// Each missing report file adds its own line, and all of them are listed.
					if (!Files.exists(reportInfo.getPath()))
					{
						m_WarningsReport.append("The report '" + reportInfo.getPath().toString() + "' is missing.");
						ret = true;
					}
				}
			}
				
			// Without a plate map there is no liquid-handling check. The liquid-handling plate check
			// applies only when the liquid does not come from a bottle and a plate name is set.
			LiquidHandling lh = (m_Protocol.getPlateMap() == null) ? null : m_Protocol.getPlateMap().getLiquidHandling();
			if(lh != null && ! lh.isFrom_bottle() && (lh.getPlate_name() != null))
			{
				//there is a matching plate/slide set up, check to see if it has the same dimensions
				IDevice matchingDevice = null;
				String lhPlateName = lh.getPlate_name();
				// Plates are searched before slides, and the first exact name match wins.
				for(Plate plate : PlateConfig.getSortedPlates())
				{
					if(plate.getName().equals(lhPlateName))
					{
						matchingDevice = (IDevice) plate;
						break;
					}
				}
				if(matchingDevice == null)
				{
					for(Slide slide : PlateConfig.getSortedSlides())
					{
						if(slide.getName().equals(lhPlateName))
						{
							matchingDevice = (IDevice) slide;
							break;
						}
					}
				}
				if(matchingDevice != null)
				{
					IDevice proDevice = m_Protocol.getDevice();
					if ((proDevice != null)&&(matchingDevice != null))
					{
						// A mismatch in either rows or columns is enough to raise the warning.
						if((proDevice.getRows() != matchingDevice.getRows()) ||
								(proDevice.getColumns() != matchingDevice.getColumns()))
						{
							m_WarningsReport.append("The LH Compound Plate rows/columns do not match the protocol plate.\n");
							ret = true;
						}
					}
				}
			}
		}

		
		return ret;
	}

}  // end class OpenProtocolFileAction
