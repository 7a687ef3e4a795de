/*
 * Holds the review-scan settings of one acquisition protocol. These cover whether a next protocol
 * file is chained, which analyses are defined, which one is active, and flags for preview, scan
 * and review-scan analysis. Setters record a change code only when the value actually differs. The
 * stored next-protocol path may be relative; it is resolved against the owning protocol's folder
 * and then the shared acquisition protocol directory. Validation runs per protocol in _validate,
 * between a protocol and its successor in validateNext, and over the whole chain in
 * validateProtocolChain, which loads each next protocol file in turn and appends to one message
 * buffer.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.data.analysis.JyAnalysisManager;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.ui.actions.BoxerActions;
import com.api.applications.boxer.ui.actions.SaveProtocolFileAction;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.FieldSetupModel;
import com.api.scripting.IJyAnalysis;
import com.api.scripting.impl.DefaultJyAnalysis;
import com.api.scripting.impl.DefaultJyAnalysisWellsToPoints;
import com.api.scripting.impl_p.JySettings;
import com.api.scripting.impl_p.JyUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JOptionPane;

public class ReviewScanProtocol extends ProtocolMember implements IProtocolParameter {
	
	/**
	 * Fallback folder for relative next-protocol paths, read once from the shared preferences when
	 * the class loads.
	 */
	private static String repositoryPath = PreferenceConfigInfo.getSharedInstance().getApplicationAcquisitionProtocolDir();
	
	/**
	 * Bit flags returned by validateNext; failures are ORed together, so both failures give 0x03.
	 */
	public static final int VALID = 0;
	public static final int INVALID_REQUIRES_POINTLIST = 0x01;
	public static final int INVALID_CELL_COUNTING = 0x02;
	private boolean m_UseReviewScanProtocol;
	private boolean m_UseReviewScanAnalysis; // run the analysis defined as the review scan analysis on the source protocol
	private boolean m_UseScanAnalysis=false; 
	private boolean m_UsePreviewAnalysis=false;
	/**
	 * Each entry is a serialized analysis parameter string that DefaultJyAnalysis.toParams splits
	 * into keys such as ClassName, InstanceName and Name.
	 */
	private HashSet<String> m_Analyses;
	/**
	 * Ids of the form ClassName.InstanceName; _validate requires exactly one when the protocol has
	 * an analysis.
	 */
	private Vector<String> m_ActiveAnalyses;
	/**
	 * Stored as entered and possibly relative; empty means no next protocol, and
	 * getNextProtocolFile() returns the resolved form.
	 */
	private String m_NextProtocolFile;
	private String m_ReviewScanFolder=null;
	private JyAnalysisManager m_JyAnalysisManager;
	
	public static final String XFPC_FILE = "ReviewScanProtocolChain.xfpc";
	
	public ReviewScanProtocol(AcquisitionProtocol ap) {
		super(ap);
		m_UseReviewScanProtocol = false;
		m_UseReviewScanAnalysis = false;
		m_Analyses = new HashSet<String>();
		m_ActiveAnalyses = new Vector<String>();
		m_NextProtocolFile = "";
		// Used to instantiate analyses by class name during validation.
		m_JyAnalysisManager = new JyAnalysisManager();
	}
	
	/**
	 * The collections are cloned so edits on the copy leave rhs's sets untouched, and the analysis
	 * manager is created fresh rather than shared.
	 */
	public ReviewScanProtocol(ReviewScanProtocol rhs, AcquisitionProtocol ap) {
		super(rhs, ap);
		
		m_UsePreviewAnalysis = rhs.m_UsePreviewAnalysis;
		m_UseScanAnalysis = rhs.m_UseScanAnalysis;
		m_UseReviewScanProtocol = rhs.m_UseReviewScanProtocol;
		m_UseReviewScanAnalysis = rhs.m_UseReviewScanAnalysis;
		
		m_Analyses = (HashSet<String>)rhs.m_Analyses.clone();
		m_ActiveAnalyses = (Vector<String>)rhs.m_ActiveAnalyses.clone();
		m_NextProtocolFile = rhs.m_NextProtocolFile;
		m_JyAnalysisManager = new JyAnalysisManager();
	}
	
	public boolean isUseReviewScanProtocol() {
		return m_UseReviewScanProtocol;
	}

	public void setUseReviewScanProtocol(boolean m_UseReviewScanProtocol) {
		// Only a real change marks the protocol as modified; setting the current value again is a
		// no-op, as in the setters below.
		if (this.m_UseReviewScanProtocol != m_UseReviewScanProtocol) {
			this.m_UseReviewScanProtocol = m_UseReviewScanProtocol;
			addChangeCode("m_UseReviewScanProtocol", "Smart Scan");
		}
	}
	
	public String getReviewScanFolder() {
		return m_ReviewScanFolder;
	}

	public void setReviewScanFolder(String s) {
		m_ReviewScanFolder = s;
	}

	public boolean isUsePreviewAnalysis() {
		return m_UsePreviewAnalysis;
	}
	
	public boolean isUseScanAnalysis() {
		return m_UseScanAnalysis;
	}
	
	public boolean isUseReviewScanAnalysis() {
		return m_UseReviewScanAnalysis;
	}

	public void setUsePreviewAnalysis(boolean v) {
		if (this.m_UsePreviewAnalysis != v) {
			this.m_UsePreviewAnalysis = v;
			addChangeCode("m_UsePreviewAnalysis", "Smart Scan");
		}
	}
	
	public void setUseScanAnalysis(boolean v) {
		if (this.m_UseScanAnalysis != v) {
			this.m_UseScanAnalysis = v;
			addChangeCode("m_UseScanAnalysis", "Smart Scan");
		}
	}

	public void setUseReviewScanAnalysis(boolean v) {
		if (this.m_UseReviewScanAnalysis != v) {
			this.m_UseReviewScanAnalysis = v;
			addChangeCode("m_UseReviewScanAnalysis", "Smart Scan");
		}
	}
	
	/**
	 * Returns the live set, so changes made through it record no change code.
	 */
	public HashSet<String> getAnalyses() {
		return m_Analyses;
	}
	
	/**
	 * Compares set contents, so passing an equal set records no change; the given set is stored
	 * itself, not copied.
	 */
	public void setAnalyses(HashSet<String> v) {
		if ((this.m_Analyses == null && v != null) ||
			(this.m_Analyses != null && !this.m_Analyses.equals(v))) {
			this.m_Analyses = v;
			addChangeCode("m_Analyses", "Smart Scan");
		}
	}
	
	public Vector<String> getActiveAnalyses() {
		return m_ActiveAnalyses;
	}
	
	/**
	 * Unlike the other setters, this one records no change code.
	 */
	public void setActiveAnalyses(Vector<String> v) {
		this.m_ActiveAnalyses = v;
	}
	
	public String getNextProtocolFile() {
		return getNextProtocolFile(false);
	}
	
	/**
	 * With raw true the stored string comes back unresolved; setNextProtocolFile uses that form
	 * for its comparison.
	 */
	public String getNextProtocolFile(boolean raw) {
		String resolvedFile = m_NextProtocolFile;
		// resolve the stored path unless the raw value is requested
		if (!raw && !resolvedFile.isEmpty()) {
			Path p = Paths.get(resolvedFile);
			resolvedFile = resolveNextProtocolFile(p, m_Protocol);
		}
		return resolvedFile;
	}
	
	/**
	 * Absolute paths are returned unchanged. For sub/next.xml with the owning protocol at
	 * /p/a.xml, this returns /p/sub/next.xml if it exists; otherwise it returns the repository
	 * folder plus sub/next.xml without checking that this exists.
	 */
	public static String resolveNextProtocolFile(Path p, AcquisitionProtocol ap) {
		Path absolutePath = p;
		if (!p.isAbsolute()) {
			// start with 'current' protocol location
			absolutePath = Paths.get(ap.getFileP().getAbsolutePath());
			// get the parent 
			absolutePath = absolutePath.getParent();
			absolutePath = absolutePath.resolve(p);
			if (!Files.exists(absolutePath)) {
				absolutePath = Paths.get(repositoryPath).resolve(p);
			}
		}
		return absolutePath.toString();
	}
	
	/**
	 * Compares against the raw stored value, so re-entering the same relative string records no
	 * change.
	 */
	public void setNextProtocolFile(String v) {
		if ((this.m_NextProtocolFile == null && v != null) ||
			(this.m_NextProtocolFile != null && !getNextProtocolFile(true).equals(v))) {
			this.m_NextProtocolFile = v;
			addChangeCode("m_NextProtocolFile", "Smart Scan");
		}
	}
	
	/**
	 * Hashes a subset of the fields that equals compares, so equal objects still get equal hash
	 * codes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_Analyses == null) ? 0 : m_Analyses.hashCode());
		result = prime * result + ((m_NextProtocolFile == null) ? 0 : m_NextProtocolFile.hashCode());
		result = prime * result + (m_UseReviewScanProtocol ? 1231 : 1237);
		result = prime * result + (m_UseReviewScanAnalysis ? 1231 : 1237);
		return result;
	}

	/**
	 * Active analyses and the review scan folder take no part in equality.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ReviewScanProtocol other = (ReviewScanProtocol) obj;
		if (m_Analyses == null) {
			if (other.m_Analyses != null)
				return false;
		} else if (!m_Analyses.equals(other.m_Analyses))
			return false;
		if (m_NextProtocolFile == null) {
			if (other.m_NextProtocolFile != null)
				return false;
		} else if (!m_NextProtocolFile.equals(other.m_NextProtocolFile))
			return false;
		if (m_UsePreviewAnalysis != other.m_UsePreviewAnalysis)
			return false;
		if (m_UseScanAnalysis != other.m_UseScanAnalysis)
			return false;
		if (m_UseReviewScanProtocol != other.m_UseReviewScanProtocol)
			return false;
		if (m_UseReviewScanAnalysis != other.m_UseReviewScanAnalysis)
			return false;
		return true;
	}
	
	/**
	 * Validate this protocol:
	 * 	If there is a review scan protocol defined, the protocol filename has been defined
	 *  If review scan or preview scan analysis defined, analysis has been defined.
	 * @param pp
	 * @param message
	 * @return true if the protocol is valid
	 */
	private boolean _validate (AcquisitionProtocol pp, StringBuffer message) {
		// Each check appends its message and carries on, so one call reports every problem it
		// finds, not just the first.
		boolean valid = true;
		String prefix = "Review Scan";
		
		if (isUseReviewScanProtocol()) {
			// The header names the protocol so messages from several chained protocols can be told
			// apart in the shared buffer.
			if (pp.getNameP() != null && pp.getNameP().length() > 0) {
				message.append("In Protocol " + pp.getNameP() + ":\n");
			}

			// Uses the resolved path, so a relative entry is checked where it will actually be
			// loaded from.
			String nextProtocolFile = getNextProtocolFile();
			
			if (nextProtocolFile == null || nextProtocolFile.isEmpty()) {
				message.append(prefix + ": select a review scan protocol.\n");
				valid = false;
			} else {
				File f = new File(nextProtocolFile);
				
				if (!f.exists() || !f.isFile()) {
					message.append(prefix + ": Protocol file (" + f.getName() + ") does not exist.\n");
					valid = false;
				} 
			}
		}
		
		// Preview analysis alone only needs some analysis defined; the activation rules below
		// apply only when the protocol itself has an analysis.
		if (isUsePreviewAnalysis() || pp.protocolHasAnalysis()) {
			if (getAnalyses().size() == 0) {
				message.append(prefix + ": define an analysis.\n");
				valid = false;
			}
		}
		
		if (pp.protocolHasAnalysis()) {
			if (getActiveAnalyses().size() < 1) {
				message.append(prefix + ": activate an analysis.\n");
				valid = false;
			} else {
				if (getActiveAnalyses().size() > 1) {
					message.append(prefix + ": only one analysis may be activated.\n");
					valid = false;
				} 
			}
			// Check each defined analysis:
			for (String params : getAnalyses()) {
				HashMap<String, String> pt = DefaultJyAnalysis.toParams(params);
				// Entries for which createAnalysis returns null are skipped without a message.
				IJyAnalysis jyAnalysis = m_JyAnalysisManager.createAnalysis(pt.get("ClassName"));
				if (jyAnalysis != null) {
					jyAnalysis.setInstanceName(pt.get("InstanceName"));
					jyAnalysis.setParams(params);
					// Each analysis validates itself against settings built from this protocol and
					// appends its own messages.
					if (!jyAnalysis.validate(new JySettings(pp), new JyUtils(), message) ) {
						valid = false;
					}
				}
			}
			
		}
		
		return valid;
	}
	
	/**
	 * Make sure we are running the proper (active) analysis that was defined from the smart scan analysis
	 * @param ap (source protocol with SmartScan and Analysis)
	 * @param ap2 (next protocol with review scan)
	 */
	public int validateNext (AcquisitionProtocol ap, AcquisitionProtocol ap2, StringBuffer message) {
		// Flags accumulate: a wells-to-points active analysis with a non-pointlist next protocol
		// and old cell-count areas gives 0x01 | 0x02 = 3.
		int flags = VALID;
		
		
		// With zero or several active analyses the pointlist check is skipped; _validate reports
		// those cases.
		if (ap.protocolHasAnalysis()) {
			// active analysis:
			Vector<String> activeAnalyses = this.getActiveAnalyses();
			if (activeAnalyses.size() == 1) {
				String activeAnalysis = activeAnalyses.get(0);
				for (String params : this.getAnalyses()) {
					HashMap<String, String> pt = DefaultJyAnalysis.toParams(params);
					String cn = pt.get("ClassName");
					String in = pt.get("InstanceName");
					String n = pt.get("Name");
					// Builds the same id format stored in m_ActiveAnalyses; class C with instance
					// 2 gives C.2.
					String id = cn + "." + in;
					if (id.equals(activeAnalysis)) {
						// check if it's a wells-to-point type of analysis (DefaultJyAnalysisWellsToPoints)
						IJyAnalysis jyAnalysis = m_JyAnalysisManager.createAnalysis(pt.get("ClassName"));
						if (jyAnalysis instanceof DefaultJyAnalysisWellsToPoints) {
							// is the cp.field spacing.type = 'pointlist'
							if (!ap2.isPointList()) {
								flags |= INVALID_REQUIRES_POINTLIST;
								// message may be null so a caller can read the flags without
								// producing text, as validateProtocolChain does on its first call.
								if (message != null) {
									message.append("The active analysis (" + n + ") is a 'wells-to-points' type analysis.\n");
									message.append("   The review scan protocol (" + ap2.getNameP() + ") Field Placement type must be set to Pointlist.\n");
								}
							}
						}
						break;
					}
				}
			}
		}
		
		// check cell counting parameters to see if they need to be updated
		if (ap2.getPlateMap().getSegmentationParameters().isOldCellCountCellAreas()) {
			if (message != null) {
				message.append("The min. and max. cell counting areas may need to be updated. Open the protocol and review.");
			}
			flags |= INVALID_CELL_COUNTING;
		}

		return flags;
	}
	
	/**
	 * Validate the entire protocol chain
	 * @param pp
	 * @param message
	 * @param validateProtocols - also run the save-protocol validation on the protocols
	 * @return true if any problems were found
	 */
	public static boolean validateProtocolChain(AcquisitionProtocol pp, StringBuffer message, boolean validateProtocols) {
		
		// Returns true when any problem is found, the reverse of what _validate returns.
		boolean invalid = false;
		AcquisitionProtocol original = pp;
		HashSet<String> protocolNames = new HashSet<String>();
		IDevice device = null;
		boolean da = false;
		boolean reportedDeviceError = false; // only report once
		
		if(pp == null) {
			return invalid;
		}
		
		ReviewScanProtocol initRSP = pp.getReviewScanProtocol();
		// da tells whether the previous protocol runs its review scan analysis; when it does, the
		// next protocol's device must equal the first protocol's.
		da = initRSP != null ? initRSP.isUseReviewScanAnalysis() : false;
		
		try {
			// Set for the whole walk and cleared in the finally block, even when an exception ends
			// the walk.
			BoxerAppWindow.getSharedInstance().setValidatingProtocolChain(true);
				while(true) {
					ReviewScanProtocol rsp = pp.getReviewScanProtocol();
					// when performing analysis need to enforce all plate type is the 
					// same among protocols
					
					if (device == null) {
						// first protocol, initialize variable
						device = pp.getDevice();
					} else {
						// currently processing protocols
						if (da) {
							if (!device.equals(pp.getDevice()) && !reportedDeviceError) {
								message.append("Review Scan Protocol: Plate Types differ between protocols\n");
								reportedDeviceError = true;
								invalid = true;
							}
						}
					}
					
					// Updated after the device check so it governs the protocol loaded next.
					da = pp.getReviewScanProtocol() != null ? pp.getReviewScanProtocol().isUseReviewScanAnalysis():false;
					
					if (rsp == null) {
						break;
					} else {
						// check for supported configuration combinations:
						if (pp.protocolHasAnalysis() || pp.protocolHasReviewScan()) {
							// check for the circular chain:
							if (pp.protocolHasReviewScan()) {
								// Protocol names are the cycle key: a name seen twice ends the
								// walk, so two distinct files with the same name are also reported
								// as circular.
								if (protocolNames.contains(pp.getNameP())) {
									invalid = true;
									message.append("Review Scan Protocol: Circular Protocol Chain Detected\n");
									break;
								} else {
									protocolNames.add(pp.getNameP());
								}
							}
							// 'validate' the protocol:
							if (!pp.getReviewScanProtocol()._validate(pp, message)) {
								invalid = true;
							}
							
							// Validate the protocol
							if (validateProtocols) {
								SaveProtocolFileAction spfa = BoxerActions.getSharedInstance(null).getSaveProtocolFileAction();
								if (spfa.validateProtocol(pp, SaveProtocolFileAction.Reason.VALIDATE_CHAIN) != 0) {
									invalid = true;
									message.append("Warnings from " + pp.getNameP() + ":\n");
									message.append(BoxerActions.getSharedInstance(null).getSaveProtocolFileAction().getReport().toString());
								}						
							}
							
							// The walk ends when this protocol has no review scan or its resolved
							// next file is empty or missing; _validate has already reported the
							// file problems.
							if (!pp.protocolHasReviewScan() || 
								(pp.getReviewScanProtocol().getNextProtocolFile() == null || pp.getReviewScanProtocol().getNextProtocolFile().isEmpty()) || 
								!(new File(pp.getReviewScanProtocol().getNextProtocolFile())).exists()) {
								break;
							}
							
							AcquisitionProtocol ap2 = null;
							try {
								// Notifications stay off while the next file is loaded and
								// checked, and the finally turns them back on even if loading
								// throws.
								EventNotifier.setNotifying(false);
								ap2 = ProtocolConfig.loadFile(new File(pp.getReviewScanProtocol().getNextProtocolFile()), false);

								// This first pass passes a null message and only reads flags. If a
								// pointlist is required, the user may convert and save ap2, and
								// the second pass then reports whatever problems remain.
								int flag = pp.getReviewScanProtocol().validateNext(pp, ap2, null);
								if ((flag & INVALID_REQUIRES_POINTLIST) != 0) {
									ap2 = _fixReviewScanFields(pp, ap2);
								}
								
								// Check validation to the next protocol
								if (pp.getReviewScanProtocol().validateNext(pp, ap2, message) != 0) {
									invalid = true;
								}
								
							} finally {
								EventNotifier.setNotifying(true);
							}
							pp = ap2;
							if (pp != null) {
								// use the matching device of the same type and name
								IDevice tmpDevice = pp.getDevice();
								if (tmpDevice != null) {
									// Swaps in the device with the same name from the same type's
									// device map, and keeps the loaded device when none matches.
									tmpDevice = tmpDevice.getDevicesOfSameType().get(tmpDevice.getName());
								}
								if (tmpDevice != null) {
									//Update the protocol with this device
									pp.setDevice(tmpDevice);
								}
							}
							
						} else {
							break;
						}
					}
				}
			}
			catch (Exception e) {
				// Any failure during loading or validation ends the walk and is reported as one
				// message instead of being propagated.
				e.printStackTrace();
				invalid = true;
				message.append("Review Scan Protocol: the protocol chain could not be validated: " + e + "\n");
			} finally {
				// Validate the protocol
				if (validateProtocols) {
					// pp is the protocol where the walk stopped, so it also gets the save-protocol
					// validation.
					if (pp != null) {
						SaveProtocolFileAction spfa = BoxerActions.getSharedInstance(null).getSaveProtocolFileAction();
						if (spfa.validateProtocol(pp, SaveProtocolFileAction.Reason.SAVE_PROTOCOL) != 0) {
							invalid = true;
							message.append("Warnings from " + pp.getNameP() + ":\n");
							message.append(BoxerActions.getSharedInstance(null).getSaveProtocolFileAction().getReport().toString());
						}						
					}					
				}
				
				// reset the current protocol
				
				ProtocolConfig.setCurrentProtocol(original);
				
				BoxerAppWindow.getSharedInstance().setValidatingProtocolChain(false);
			}
			
		return invalid;
	}

	
	/**
	 * Asks the user whether to rewrite the next protocol's field placement as an empty pointlist;
	 * on yes the field setup is cleared, switched to POINTLIST and saved. The same object is
	 * returned either way, so after a refusal the second validateNext pass still reports the
	 * pointlist failure.
	 */
	private static AcquisitionProtocol _fixReviewScanFields(AcquisitionProtocol source, AcquisitionProtocol rsp) {
		String m = String.format(
				"The protocol (%s) has a Smart Scan active analysis that is a 'wells-to-points' type analysis.\n"
					+ "To be compatible, the review scan protocol (%s) Field Placement  must be a Pointlist.\n\n"
					+ "Do you want to automatically modify and save the review scan protocol with an empty Pointlist Field Placement?",
					source.getNameP(), rsp.getNameP());
		if (JOptionPane.showConfirmDialog(BoxerAppWindow.getSharedInstance(), m, "Modify Protocol Field Type?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			FieldSetupModel fsm = new FieldSetupModel(rsp);
			fsm.clear();
			fsm.setType(FieldSetupModel.FieldSpacingType.POINTLIST);
			
			BoxerActions.getSharedInstance(null).getSaveProtocolFileAction().saveWithoutPrompt(rsp);
		}
		return rsp;
	}
	
}
