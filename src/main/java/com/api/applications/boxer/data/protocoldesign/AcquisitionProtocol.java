/*
 * Holds every setting for one scan: the plate or slide, channels, camera, focus, plate map,
 * output, liquid handling and review-scan options, each kept in a sub-object that points back to
 * this protocol. The public constructor builds default sub-objects and picks a device from the
 * saved preferences, then from the configured default plate, then from a built-in plate; with
 * scanner settings enabled it also copies binning, lens, polychroic and a default channel from the
 * live scanner. Setters store a value only when it differs, record a change code with a category,
 * and many also notify listeners through EventNotifier. The estimate methods combine device rows
 * and columns, plate-map excludes, fields per well, time points, channel Z steps and camera size
 * into image counts, data sizes and scan times.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.BoxerPreferences;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.DeltaVisionObjectiveLensConfigEngine;
import com.api.applications.boxer.config.DeltaVisionObjectiveLensConfigInfo;
import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.config.devicemanager.DefaultPlate;
import com.api.applications.boxer.config.devicemanager.Device;
import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.config.devicemanager.PlateConfig;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.events.PclHwafEvent;
import com.api.applications.boxer.ui.actions.ChangeObjectiveAction;
import com.api.applications.boxer.ui.actions.ChangePolychroicAction;
import com.api.applications.boxer.utils.CameraNameUtility;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.scripting.IJyTimeSchedule;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**Defines all the characteristics of a Scan 
*/
public class AcquisitionProtocol extends ProtocolMember {
    /**
     * Returned by getXAQP_Version and included in both hashCode and equals.
     */
    private final String m_Version = "17241.0";
    /**
     * Added once for each immersion fluid application in getEstimatedMinScanTime_ms: 30 × 1000 =
     * 30,000 ms.
     */
    private final int TIME_TO_REMOVE_WI_APPLY_WI = 30 * 1000; // 30 seconds
    /**
     * Neither constructor sets this and the copy constructor does not copy it, so it stays null
     * until setUuid; it is not part of equals or hashCode.
     */
    private UUID uuid=null;
	private IDevice device;
	private Specimen specimen;
	private Deconvolution deconvolution;
	private PlateMap plateMap;
	/**
	 * Order matters: equals compares the lists element by element, and setWavelengths renumbers
	 * each entry's index from its position.
	 */
	private ArrayList<Wavelength> wavelengths;
	private String userComment;
	private ProjectInformation metadata;
	private Microscopy microscopy;
	private ObjectiveLensInfo objectiveLensInfo;
	private Camera camera;
	private Polychroic polychroic;
	private SoftwareAutoFocus softwareAutofocus;
	private LaserAutoFocus laserAutoFocus;
	private Combining combining;
	private PlateHeater plateHeater;
	private boolean m_ApplyAtStartOfScan = true;
	private ImmersionFluidApplicationIntervals applicationIntervals;
	private ReviewScanProtocol reviewScanProtocol;
	private Output output;
	private StackDestination stackDestination;
	private AddTopBatchAnalysisQueue addToBatchAnalysisQueue;

	private String password;
	private String verifyPassword; // not included in hashCode() or equals()
	private String encryptedPassword;
	private String fingerPrint;
	/**
	 * The public constructor overwrites this with its useCurrentScannerSettings argument.
	 */
	private boolean hasUnsavedChanges = true;
	private File file;
	private String name;
	private boolean useSubFolders = true;
	/**
	 * Changed only through setProtocolState, which records no change code; the copy constructor
	 * copies it.
	 */
	private ProtocolState m_ProtocolState = ProtocolState.UNLOADED;
	/**
	 * Read from the running application each time an instance is created, including in the copy
	 * constructor, which does not copy it from the original.
	 */
	private String app = BaseApplication.getInstance().getApplicationName();

	/**
	 * Filled only by addInvalidWavelength and never cleared here; a copy starts with a new empty
	 * list, and the list takes no part in equals.
	 */
	private List<String> invalidWavelengths = new ArrayList<String>();

	/**
	 * The order of steps matters: name must be set to an empty string before setNameP is called,
	 * because setNameP calls equals on the current name, and device must still be null when
	 * setDevice runs so that the call counts as a change and fires the device event.
	 */
	public AcquisitionProtocol(
			boolean useCurrentScannerSettings)
	{
		super(null);
		this.wavelengths = new ArrayList<Wavelength>();
		this.userComment = new String("");
		this.metadata = new ProjectInformation(this);
		this.specimen = new Specimen(this);
		this.deconvolution = new Deconvolution(this);
		this.plateMap = new PlateMap(this);
		this.microscopy = new Microscopy(this);
		this.objectiveLensInfo = new ObjectiveLensInfo(this);

		// create basic camera object

		String cameraName = CameraNameUtility.findCameraNameFromScanner(false); 
		ICScanner scanner = ICScanner.getSharedInstance();
		ICCamera cam = scanner.getCamera();
		this.camera = new Camera(this);
		this.camera.setName(cameraName);
		// Bias 100.0, gain 1.0 and binning 1 are fixed starting values; only binning is taken from
		// the scanner later, and only when useCurrentScannerSettings is true.
		this.camera.setBias(100.0);
		this.camera.setGain(1.0);
		// Columns and rows come from the camera's full-size values, not its current readout size.
		this.camera.setCols(cam.getColumns_FullSize());
		this.camera.setRows(cam.getRows_FullSize());

		this.camera.setRoiValue(new CameraRoiSettings());
		this.camera.setBinning(1);

		this.softwareAutofocus = new SoftwareAutoFocus(this);
		this.laserAutoFocus = new LaserAutoFocus(this);
		this.output = new Output(this, "TIFF");

		this.combining = new Combining(this);
		this.plateHeater = new PlateHeater(this);
        this.m_ApplyAtStartOfScan = true;
		this.applicationIntervals = new ImmersionFluidApplicationIntervals(this);
		this.addToBatchAnalysisQueue = new AddTopBatchAnalysisQueue(this);
		this.reviewScanProtocol = new ReviewScanProtocol(this);
		this.stackDestination = new StackDestination(this);

 	    // A protocol built from live scanner settings starts out flagged as unsaved; one built
 	    // without them starts flagged as saved.
 	    this.hasUnsavedChanges = useCurrentScannerSettings;
		this.file = null;
		this.name = "";
		this.useSubFolders = true;

		// set the device to last saved plate or slide
		IDevice device = null;
		BoxerPreferences preferences = BoxerConfigEngine.getSharedInstance().getBoxerPreferences();
		// Without preferences, or with an empty name or type, the saved device is skipped and the
		// default-plate lookup below decides.
		if (preferences!=null)
		{
			String lastDeviceType = preferences.getLastDeviceType();
			String lastDeviceName = preferences.getLastDeviceName();
			if (lastDeviceName != null && !lastDeviceName.isEmpty() && lastDeviceType != null && !lastDeviceType.isEmpty())
			{
				// Only the exact type strings "Plate" and "Slide" are matched; any other type
				// leaves the device null so the fallbacks run.
				if (lastDeviceType.equals("Plate"))
				{
					device = PlateConfig.getPlates().get(lastDeviceName);
				} else if (lastDeviceType.equals("Slide"))
				{
					device = PlateConfig.getSlides().get(lastDeviceName);
				}
			}
		}

		if (device==null)
		{
			// last saved plate or slide has issues, 
			// grab the default plate name and try using that
			device =	PlateConfig.getPlates().get(BoxerConfigEngine.getSharedInstance().defaultPlate().getPlateName());  

		}

		// if still null, fall back to the built-in default plate
		if (device==null)
		{
			// Reached when neither the saved device nor the configured default plate name resolves
			// to an entry in the plate table.
			Debug.warn("No default plate/slide definition found. Please check the SW configuration. Verify Plate Definition files are correct.");
			Debug.warn("Using default plate information.");
			device = new DefaultPlate();
		}

		assert(device != null);
		if (device == null)
		{
			// should not get to this point. There is something wrong in the configuration.
			Debug.fatal("Can't get default device. Please check the SW configuration. Verify Plate Definition files are correct.");
		}

		((Device) device).m_Protocol = this;
		// Because the device field is null at this point, setDevice reports the previous device as
		// null with sameName false and records a "Plate/Slide" change.
		this.setDevice(device);
		
		if (useCurrentScannerSettings)
		{			
			// The name is chosen from files already on disk, and setNameP also notifies the name
			// listeners.
			String defaultName =_uniqueNewName();
			setNameP(defaultName);

			int bin = 1;
			ICScanner scannerInst = ICScanner.getSharedInstance(); 
			// Binning is copied from the scanner into the camera settings; the same scanner value
			// is read again below for the phase-image pixel size.
			this.camera.setBinningValue(scannerInst.getBinning());
			
			// The current lens may be null; every lens-dependent step below is guarded by a null
			// check on it or on its config entry.
			ICLen curLens = ScanManager.getSharedInstance().getCurrentLens();

			// set objective
			DeltaVisionObjectiveLensConfigInfo objConfigInfo = (curLens == null) ? null : DeltaVisionObjectiveLensConfigEngine.getInstance().getDeltaVisionObjectiveLensConfigInfoById(curLens.getId());
			// Null when there is no current lens or when the lens id has no config entry; in both
			// cases the objective change and the laser power default are skipped.
			if (objConfigInfo != null)
			{
				ChangeObjectiveAction.exec_obj_change(this, objConfigInfo);
				getLaserAutoFocus().setPowerLevel_frac	(ScanManager.getSharedInstance().getDefaultLaserPowerLevel_frac(curLens.getId()));
			}
			
			// Without a polychroic changer the polychroic field stays null, a case the copy
			// constructor handles with its null check.
			if (BaseApplication.getInstance().hasPolychroicChanger())
				ChangePolychroicAction.exec(this, ScanManager.getSharedInstance().getCurrentPolychroicMirror());
			
			if (curLens != null)
			{
				// The default channel is added straight to the list, so setWavelengths is
				// bypassed: no index renumbering, no channel-list event and no change code happen
				// for it.
				Wavelength defaultWavelength = Wavelength.getDefaultWavelength(curLens.getId());
				defaultWavelength.m_Protocol = this;
				this.wavelengths.add(defaultWavelength);
			}
				
			// Without a current lens the depth of field is taken as 1.0 um, as for the default Z step.
			double dof_um = (curLens == null) ? 1.0 : this.getObjectiveLensInfo().getICLen().getDepthOfField_um();

			// The scanner binning multiplies the CCD pixel size: for example a 6.45 µm pixel at
			// binning 2 gives 12.9 µm per image pixel.
			bin = scannerInst.getBinning();
			ICCamera camera = ICScanner.getSharedInstance().getCamera();
			// This local camera is the scanner's hardware camera, not the protocol's Camera field,
			// and its current columns and rows are used rather than the full-size ones.
			if (this.getCombining() != null && this.getCombining().getPhaseImage() != null)
			{
				this.getCombining().getPhaseImage().setImageGeometry
				(
						camera.getColumns(),
						camera.getRows(),
						camera.getBitsPerPixel(),
						camera.getCCDPixelSizeX_um() * bin,
						getObjectiveLensInfo().getMagnification(),
						dof_um
						);
			}
				
		}
		
	}


	/**
	 * Returns a deep copy built by the copy constructor, with every sub-object reattached to the
	 * new protocol.
	 */
	public AcquisitionProtocol copyObject()
	{
		return new AcquisitionProtocol(this);
	}

	/**
	 * Each sub-object is rebuilt with this protocol as its owner; uuid is not copied, app is
	 * re-read from the running application and invalidWavelengths starts empty. Only polychroic
	 * and applicationIntervals are null-checked, so the original's other sub-objects, its device
	 * included, must be non-null.
	 */
	protected AcquisitionProtocol(AcquisitionProtocol orig) {
		super(null);

		this.device = orig.device.copyObject(this);
		this.specimen = new Specimen(orig.specimen, this);
		this.deconvolution = new Deconvolution(orig.deconvolution, this);
		this.plateMap = new PlateMap(orig.plateMap, this);
		this.wavelengths = new ArrayList<Wavelength>();
		// Each channel is copied in order with this protocol as owner, which keeps the list equal
		// element by element under equals.
		Iterator it = orig.wavelengths.iterator();
		while(it.hasNext()) {
			this.wavelengths.add(new Wavelength((Wavelength)it.next(), this));
		}
		this.userComment = (orig.userComment == null) ? null : new String(orig.userComment);
		this.metadata = new ProjectInformation(orig.metadata, this);
		this.microscopy = new Microscopy(orig.microscopy, this);
		this.objectiveLensInfo = new ObjectiveLensInfo(orig.objectiveLensInfo, this);
		this.camera = new Camera(orig.camera, this);
		if (orig.polychroic != null)this.polychroic = new Polychroic(orig.polychroic, this);
		this.softwareAutofocus = new SoftwareAutoFocus(orig.softwareAutofocus, this);
		this.laserAutoFocus = new LaserAutoFocus(orig.laserAutoFocus, this);
		this.combining = new Combining(orig.combining, this);
		this.plateHeater = new PlateHeater(orig.plateHeater, this);
		this.applicationIntervals = (orig.applicationIntervals == null) ? null : new ImmersionFluidApplicationIntervals(orig.applicationIntervals, this);
		this.reviewScanProtocol = new ReviewScanProtocol(orig.reviewScanProtocol, this);
		this.output = new Output(orig.output, this);
		this.stackDestination = new StackDestination(orig.stackDestination, this);
		this.addToBatchAnalysisQueue = new AddTopBatchAnalysisQueue(orig.addToBatchAnalysisQueue, this);
		this.password = (orig.password == null) ? null : new String(orig.password);
		this.verifyPassword = (orig.verifyPassword == null) ? null : new String(orig.verifyPassword);
		this.encryptedPassword = (orig.encryptedPassword == null) ? null : new String(orig.encryptedPassword);
		this.fingerPrint = (orig.fingerPrint == null) ? null : new String(orig.fingerPrint);
		this.hasUnsavedChanges = orig.hasUnsavedChanges;
		// The copy holds a File built from the absolute form of the original's path.
		this.file = (orig.file == null) ? null : new File(orig.file.getAbsolutePath());
		this.name = (orig.name == null) ? null : new String(orig.name);
		this.useSubFolders = orig.useSubFolders;
		this.m_ProtocolState = orig.m_ProtocolState;
		this.m_ApplyAtStartOfScan = orig.m_ApplyAtStartOfScan;

		
		
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}
	
	public boolean hasUnsavedChanges() {
		return hasUnsavedChanges;
	}
	/**
	 * Only a real change records a code; the single-argument addChangeCode form is used, so no
	 * category is given.
	 */
	public void setHasUnsavedChanges(boolean hasUnsavedChanges) {
		if (this.hasUnsavedChanges != hasUnsavedChanges) {
			addChangeCode("hasUnsavedChanges");
			this.hasUnsavedChanges = hasUnsavedChanges;
		}
	}
	public ProtocolState getProtocolState() {
		return m_ProtocolState;
	}
	public void setProtocolState(ProtocolState protocolState) {
		m_ProtocolState = protocolState;
	}
	public boolean getUseSubFolders() {
		return useSubFolders;
	}
	/**
	 * Records the change under the "Protocol Info" category, as the name, comment and metadata
	 * setters do.
	 */
	public void setUseSubFolders(boolean useSubFolders) {
        if (this.useSubFolders != useSubFolders) {
			addChangeCode("useSubFolders", "Protocol Info");
			this.useSubFolders = useSubFolders;
		}
	}
	public String getNameP() {
		return name;
	}
	/**
	 * Requires the current name to be non-null, since equals is called on it; the public
	 * constructor guarantees this by setting it to an empty string first.
	 */
	public void setNameP(String name) {
		if (!this.name.equals(name)) {
			this.name = name;
			addChangeCode("name", "Protocol Info");
			// Listeners run after the field is updated, so a listener that calls getNameP sees the
			// new name.
			EventNotifier.notifyPclNameListeners(this, name);
		}
	}
	/**
	 * Stores the value with no change code or event, unlike the tracked setters.
	 */
	public void setApplication(String app) {
		this.app = app;
	}

	public String getApplication() {
		return this.app;
	}

	/**
	 * Appends without checking for duplicates, and getInvalidWavelengths returns this same list,
	 * so callers see and can alter its contents.
	 */
	public void addInvalidWavelength(String waveDisplayString) {
		this.invalidWavelengths.add(waveDisplayString);
	}
	public List<String> getInvalidWavelengths() {
	    return this.invalidWavelengths;
	}

	public File getFileP() {
		return file;
	}

	/**
	 * Compares references, so a different File object with the same path still counts as a change
	 * and records "file".
	 */
	public void setFileP(File file) {
		if (this.file != file) {
			this.file = file;
			addChangeCode("file");
		}
	}

	public String getEncryptedPassword() {
		return encryptedPassword;
	}
	public void setEncryptedPassword(String encryptedPassword) {
		// A change is detected when the value goes from null to non-null, or from non-null to
		// anything unequal, null included; null to null is no change. The other sub-object setters
		// follow the same rule.
		if ((this.encryptedPassword == null && encryptedPassword != null) ||
				(this.encryptedPassword != null && !this.encryptedPassword.equals(encryptedPassword))) {
			this.encryptedPassword = encryptedPassword;
			addChangeCode("encryptedPassword");
		}
	}

	public String getVerifyPassword() {
		return verifyPassword;
	}

	/**
	 * Stored with no change code; this value is also kept out of equals and hashCode.
	 */
	public void setVerifyPassword(String verifyPassword) {
		this.verifyPassword = verifyPassword;
	}

	public String getFingerPrint() {
		return fingerPrint;
	}
	/**
	 * Updates the value on a real change but records no change code, even though fingerPrint is
	 * part of equals.
	 */
	public void setfingerPrint(String fingerPrint) {
		if ((this.fingerPrint == null && fingerPrint != null) ||
				(this.fingerPrint != null && !this.fingerPrint.equals(fingerPrint))) {
			this.fingerPrint = fingerPrint;
		}
	}

	public String getXAQP_Version() {
		return m_Version;
	}

	public PlateMap getPlateMap() {
		return plateMap;
	}
	/**
	 * Recorded with the single-argument change code, so no category is attached.
	 */
	public void setPlateMap(PlateMap plateMap) {
		if ((this.plateMap == null && plateMap != null) ||
				(this.plateMap != null && !this.plateMap.equals(plateMap))) {
			this.plateMap = plateMap;
			addChangeCode("plateMap");
		}
	}
	public String getUserComment() {
		return userComment;
	}
	public void setUserComment(String userComment) {
		if ((this.userComment == null && userComment != null) ||
				(this.userComment != null && !this.userComment.equals(userComment))) {
			this.userComment = userComment;
			addChangeCode("userComment", "Protocol Info");
		}
	}

	public Microscopy getMicroscopy() {
		return microscopy;
	}
	public void setMicroscopy(Microscopy microscopy) {
		if ((this.microscopy == null && microscopy != null) ||
				(this.microscopy != null && !this.microscopy.equals(microscopy))) {
			this.microscopy = microscopy;
			addChangeCode("microscopy");
		}
	}
	public ObjectiveLensInfo getObjectiveLensInfo() {
		return objectiveLensInfo;
	}
	/**
	 * Listeners are told about the new lens info before the change code is recorded.
	 */
	public void setObjectiveLensInfo(ObjectiveLensInfo objectiveLensInfo) {
		if ((this.objectiveLensInfo == null && objectiveLensInfo != null) ||
				(this.objectiveLensInfo != null && !this.objectiveLensInfo.equals(objectiveLensInfo))) {
			this.objectiveLensInfo = objectiveLensInfo;
			EventNotifier.notifyPclObjectiveLensListeners(this,this.objectiveLensInfo);
			addChangeCode("objectiveLensInfo", "Objective Lens");
		}
	}
	public ProjectInformation getMetaData() {
		return metadata;
	}
	public void setMetaData(ProjectInformation metadata) {
		if ((this.metadata == null && metadata != null) ||
				(this.metadata != null && !this.metadata.equals(metadata))) {
			this.metadata = metadata;
			addChangeCode("metadata", "Protocol Info");
		}
	}

	public Camera getCamera() {
		return camera;
	}
	public void setCamera(Camera camera) {
		if ((this.camera == null && camera != null) ||
				(this.camera != null && !this.camera.equals(camera))) {
			this.camera = camera;
			addChangeCode("camera");
		}
	}
	public SoftwareAutoFocus getSoftwareAutofocus() {
		return softwareAutofocus;
	}
	/**
	 * Listeners receive the new software autofocus object, then the change is filed under "Focus
	 * Options".
	 */
	public void setSoftwareAutofocus(SoftwareAutoFocus softwareAutofocus) {
		if ((this.softwareAutofocus == null && softwareAutofocus != null) ||
				(this.softwareAutofocus != null && !this.softwareAutofocus.equals(softwareAutofocus))) {
			this.softwareAutofocus = softwareAutofocus;
			EventNotifier.notifyPclSwafListeners(this, this.softwareAutofocus);
			addChangeCode("softwareAutoFocus", "Focus Options");
		}
	}
	public Combining getCombining() {
		return combining;
	}
	public void setCombining(Combining combining) {
		if ((this.combining == null && combining != null) ||
				(this.combining != null && !this.combining.equals(combining))) {
			this.combining = combining;
			addChangeCode("combining");
		}
	}

	public boolean isApplyAtStartOfScan()
	{ return m_ApplyAtStartOfScan; }

	public ImmersionFluidApplicationIntervals getImmersionFluidApplicationIntervals()
	{ return applicationIntervals; }

	public PlateHeater getPlateHeater()
	{ return plateHeater; }
	public void setPlateHeater(PlateHeater plateHeater)
	{
		if ((this.plateHeater == null && plateHeater != null) ||
				(this.plateHeater != null && !this.plateHeater.equals(plateHeater))) {
			this.plateHeater = plateHeater;
			addChangeCode("plateHeater", "Plate Heaters");
		}
	}

	/**
	 * Filed under "Liquid Handling", the same category as the application-interval setter below.
	 */
	public void setApplyLiquidAtStartOfScan(boolean apply_at_start_of_scan) {
		if (m_ApplyAtStartOfScan != apply_at_start_of_scan)
		{
			m_ApplyAtStartOfScan = apply_at_start_of_scan;
			addChangeCode("apply at start of scan", "Liquid Handling");
		}
	}

	public void setImmersionFluidApplicationIntervals(
			ImmersionFluidApplicationIntervals applicationIntervals)
	{
		if ((this.applicationIntervals == null && applicationIntervals != null) ||
				(this.applicationIntervals != null && !this.applicationIntervals.equals(applicationIntervals)))
		{
			this.applicationIntervals = applicationIntervals;
			addChangeCode("application intervals", "Liquid Handling");
		}
	}

	/**
	 * Starts from rows × columns and subtracts one well for each exclude whose field list is empty
	 * or holds exactly the per-well field count. Example: 96 wells, 4 fields per well, excludes
	 * with 4, 0 and 2 fields give 96 − 2 = 94. Returns 0 when there is no acquisition map.
	 */
	public int getNumberOfSelectedWells() {
		// This function will determine the user selected wells and will return the number of wells selected.
		int selscan = 0;
		if (plateMap.getAcquisitionMap() != null) {
			selscan = device.getRows() * device.getColumns();

			HashSet<Exclude> exclude = plateMap.getAcquisitionMap().getExcludes();
			if (exclude != null && exclude.size() > 0) {

				// The field count is stored as a string and parsed only when there are excludes; a
				// non-numeric value makes parseInt throw NumberFormatException.
				int numFld = Integer.parseInt(plateMap.getAcquisitionMode().getFieldOffsets().getNumber_of_fields());
				Iterator<Exclude> iterator = exclude.iterator();
				while (iterator.hasNext()) {
					Exclude element = iterator.next();
					if ((element.getImmutableFields().size() == numFld) ||
							(element.getImmutableFields().size() == 0)) {
						selscan--;
					}
				}
			}
		}
		return selscan;
	}
	/**
	 * Returns true when there are no excludes or fewer excludes than wells; otherwise it returns
	 * true only if some exclude lists fewer fields than the per-well count. Example: 96 wells with
	 * 96 excludes of 4 out of 4 fields give false, and if one of them has 3 fields the result is
	 * true. Returns false when there is no acquisition map.
	 */
	public boolean hasSelectedWells() {
		boolean hasSelected = false;
		if (plateMap.getAcquisitionMap() != null) {
			int rows = device.getRows();
			int columns = device.getColumns();
			
			HashSet<Exclude> excludeSet = plateMap.getAcquisitionMap().getExcludes();
			// The field count is parsed before the exclude set is checked, so it must be numeric
			// even when there are no excludes.
			int numFlds = Integer.parseInt(plateMap.getAcquisitionMode().getFieldOffsets().getNumber_of_fields());
			if (excludeSet != null) {
				if ((rows * columns > excludeSet.size()) || (excludeSet.size() <= 0)) {
					hasSelected = true;
				} else {
					Iterator<Exclude> it = excludeSet.iterator();
					while (it.hasNext()) {
						Exclude exclude = it.next();
						if (exclude.getImmutableFields().size() < numFlds) {
							hasSelected = true;
							break;
						}
					}
				}
				
				
				
			} else {
				hasSelected = true;
			}
		}
		return hasSelected;
	}

	/**
	 * Returns −1 when there is no plate map, when the schedule is disabled or has no time points,
	 * or when its mode matches neither listed mode name. Mode names are compared without regard to
	 * case.
	 */
	public double getEstimatedMinScanTime_ms()
	{
		double time_ms = -1;
		TimeSchedule timeSchedule = null;
		if (getPlateMap() != null)
			timeSchedule = getPlateMap().getTimeSchedule();
		if (timeSchedule != null &&
				timeSchedule.isEnabled() &&
				!timeSchedule.isEmptyTimePointsList())
		{

			if (timeSchedule.getModeName().equalsIgnoreCase(IJyTimeSchedule.TIME_SERIES_SCAN_MODES[1]))
			{
				TimePoint[] timePoints = timeSchedule.getTimes().getTimePoints();
				// The last time point's planned time is used as the total, and the empty-list
				// check above guarantees that this element exists.
				long time_i_ms = timePoints[timePoints.length-1].getPlannedAcqTime_ms();
				time_ms = time_i_ms ;
				if (applicationIntervals != null && applicationIntervals.getTimeInterval_min()>.1){
					// The interval is converted from minutes to ms. Example: last
					// planned time 3,600,000 ms and a 15 min interval give 900,000 ms, 4
					// applications, and 3,600,000 + 4 × 30,000 = 3,720,000 ms.
					long appltime_i_ms = (long)(applicationIntervals.getTimeInterval_min()*60*1000);
					// Liquid applications are added only when the last planned time is strictly
					// greater than one interval; at exactly one interval, or with an interval of
					// 0.1 min or less, none are added.
					if (time_i_ms > appltime_i_ms)
					{
						// Integer division truncates: 3,700,000 ms with a 900,000 ms interval
						// still gives 4 applications.
						int numApplications = (int)(time_i_ms / appltime_i_ms);
						time_ms = time_i_ms + numApplications * TIME_TO_REMOVE_WI_APPLY_WI;
					}

				}
			}
			else if (timeSchedule.getModeName().equalsIgnoreCase(IJyTimeSchedule.TIME_SERIES_SCAN_MODES[0]))
			{
				TimePoint[] timePoints = timeSchedule.getTimes().getTimePoints();
				int numWells = this.getNumberOfSelectedWells();
				// Scaled by the selected well count: 10 wells with a last planned time of 120,000
				// ms give 1,200,000 ms.
				time_ms = numWells * timePoints[timePoints.length-1].getPlannedAcqTime_ms();

			}

		}

		return time_ms;
	}

	/**
	 * Selected fields times the summed Z steps of all channels, ignoring time points: 20 fields
	 * with channels of 5 and 1 steps give 20 × 6 = 120.
	 */
	public int getEstimatedNumberOfImagesPerTimePoint() {
		int numZs = 0;
		int numImages = 0;


		numImages = getNumberOfSelectedFields();
		for (Iterator<Wavelength> waveIt = getWavelengths().iterator();
				waveIt.hasNext();) {
			Wavelength wavelength = waveIt.next();
			numZs += wavelength.getNumZ_steps(true);
		}

		return numImages * numZs;

	}


	/**
	 * Fields × time points × summed channel Z steps; the time count is 1 when the schedule is
	 * absent or disabled and is raised to 1 if it reports fewer. Example: 20 fields, 3 time
	 * points, channels of 5 and 1 steps give 360.
	 */
	public int getEstimatedNumberOfImages() {
		TimeSchedule timeSchedule = null;
		if (getPlateMap() != null)
			timeSchedule = getPlateMap().getTimeSchedule();

		int numLfs = 	getNumberOfSelectedFields();

		int numTimes = 1;
		if (timeSchedule != null && timeSchedule.isEnabled())
		{
			numTimes = timeSchedule.getTimes().getNumberOfTimePoints();
		}
		if (numTimes < 1)
			numTimes =1;

		int numChan = 0;
		for (Wavelength wavelength : getWavelengths())
			numChan += wavelength.getNumZ_steps(true);

		return numLfs * numTimes * numChan;

	}

	/**
	 * Same product as getEstimatedNumberOfImages without the field count: 3 time points and 6
	 * summed Z steps give 18 images per field.
	 */
	public int getNumberOfImagesPerField() {
		TimeSchedule timeSchedule = null;
		if (getPlateMap() != null)
			timeSchedule = getPlateMap().getTimeSchedule();


		int numTimes = 1;
		if (timeSchedule != null && timeSchedule.isEnabled())
		{
			numTimes = timeSchedule.getTimes().getNumberOfTimePoints();
		}
		if (numTimes < 1)
			numTimes =1;

		int numChan = 0;
		for (Wavelength wavelength : getWavelengths())
			numChan += wavelength.getNumZ_steps(true);

		return numTimes * numChan;

	}




	/**
	 * Two bytes per pixel, divided by binning squared and by 1,048,576 bytes per MB. Example: 2048
	 * × 2048 adjusted pixels at binning 2 give 2 × 4,194,304 / 4 / 1,048,576 = 2 MB per image, and
	 * 360 images give 720 MB.
	 */
	public double getEstimatedImageDataSizeMB()
	{
		double size_mb ;
		final double MB = 1024*1024;
		double size_16bit = 2.0;
		double size_per_image_mb = (size_16bit * (getCamera().getAdjustedRows() * getCamera().getAdjustedCols()))
				/ (getCamera().getBinning()* getCamera().getBinning())
				/ MB;

		size_mb = size_per_image_mb * getEstimatedNumberOfImages();
		return size_mb;
	}

	/**
	 * Uses the same per-image size as getEstimatedImageDataSizeMB, scaled by
	 * getNumberOfImagesPerField, so 2 MB per image and 18 images give 36 MB.
	 */
	public double getImageDataSizePerFieldMB()
	{
		double size_mb ;
		final double MB = 1024*1024;
		double size_16bit = 2.0;
		double size_per_image_mb = (size_16bit * (getCamera().getAdjustedRows() * getCamera().getAdjustedCols()))
				/ (getCamera().getBinning()* getCamera().getBinning())
				/ MB;

		size_mb = size_per_image_mb * getNumberOfImagesPerField();
		return size_mb;
	}


	/**
	 * Starts from wells × fields per well and subtracts each exclude's listed field count, or a
	 * whole well's fields when the list is empty. Example: 96 wells × 4 = 384; excludes with 0 and
	 * 2 fields give 384 − 4 − 2 = 378. Returns 0 without an acquisition map.
	 */
	public int getNumberOfSelectedFields() {
		int numFields = 0;
		if (plateMap.getAcquisitionMap() != null) {
			int numSelectedWells = 0;
			int rows = device.getRows();
			int columns = device.getColumns();
			numSelectedWells = rows * columns;
			
			HashSet<Exclude> excludeSet = plateMap.getAcquisitionMap().getExcludes();
			int fieldsPerWell = Integer.parseInt(plateMap.getAcquisitionMode().getFieldOffsets().getNumber_of_fields());
			numFields =  numSelectedWells * fieldsPerWell;
			if (excludeSet != null)
			{
				Iterator<Exclude> it = excludeSet.iterator();
				while (it.hasNext()) {
					Exclude exclude = it.next();
					if (exclude.getImmutableFields().size() > 0)
						numFields -= exclude.getImmutableFields().size();
					else
						numFields -= fieldsPerWell;
				}
			}
	
		}
		return numFields;
	}

	public ReviewScanProtocol getReviewScanProtocol() {
		return reviewScanProtocol;
	}
	/**
	 * Filed under the "Smart Scan" category.
	 */
	public void setReviewScanProtocol(ReviewScanProtocol reviewScanProtocol) {
		if ((this.reviewScanProtocol == null && reviewScanProtocol != null) ||
				(this.reviewScanProtocol != null && !this.reviewScanProtocol.equals(reviewScanProtocol))) {
			this.reviewScanProtocol = reviewScanProtocol;
			addChangeCode("reviewScanProtocol", "Smart Scan");
		}
	}

	public Output getOutput() {
		return output;
	}
	public void setOutput(Output output) {
		if ((this.output == null && output != null) ||
				(this.output != null && !this.output.equals(output))) {
			this.output = output;
			addChangeCode("output");
		}
	}

	public StackDestination getStackDestination() {
		return stackDestination;
	}
	public void setStackDestination(StackDestination stackDestination) {
		if ((this.stackDestination == null && stackDestination != null) ||
				(this.stackDestination != null && !this.stackDestination.equals(stackDestination))) {
			this.stackDestination = stackDestination;
			addChangeCode("stackDestination");
		}
	}

	public AddTopBatchAnalysisQueue getAddToBatchAnalysisQueue() {
		return addToBatchAnalysisQueue;
	}

	public void setAddToBatchAnalysisQueue(
			AddTopBatchAnalysisQueue addToBatchAnalysisQueue) {
		if ((this.addToBatchAnalysisQueue == null && addToBatchAnalysisQueue != null) ||
				(this.addToBatchAnalysisQueue != null && !this.addToBatchAnalysisQueue.equals(addToBatchAnalysisQueue))) {
			this.addToBatchAnalysisQueue = addToBatchAnalysisQueue;
			addChangeCode("addToBatchAnalysisQueue");
		}
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Stored with no change code and left out of equals and hashCode; only encryptedPassword takes
	 * part in them.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Returns the live list, so adding or removing through it skips index renumbering, the
	 * channel-list event and change tracking.
	 */
	public ArrayList<Wavelength> getWavelengths() {
		return wavelengths;
	}
	public void setWavelengths(ArrayList<Wavelength> wavelengths) {
		// Do not allow the input of a null pointer but this will not set the list to null.
		if ((this.wavelengths == null && wavelengths != null) ||
				(this.wavelengths != null && !this.wavelengths.equals(wavelengths))) {
			if (wavelengths == null) {
				this.wavelengths.clear();
			} else {
				int idx = 0;
				// Renumbering mutates the caller's Wavelength objects: a list of three entries
				// gets indexes 0, 1 and 2 before it replaces the field.
				for(Wavelength aWave: wavelengths)
				    aWave.setIndex(idx++);
				this.wavelengths = wavelengths;
			}

			EventNotifier.notifyPclChannelListListeners(this, this.wavelengths);
			addChangeCode("wavelengths", "Channel Settings");
		}
		assert(this.wavelengths != null);
	}

	/**
	 * Matches with equals, so the first of several equal channels is returned; −1 means no channel
	 * matched.
	 */
	public int getWavelengthIndex(Wavelength wavelength){
		for (int i = 0; i< this.wavelengths.size(); i++){
			if (this.wavelengths.get(i).equals(wavelength))
				return i;
		}
		return -1;
	}

	public IDevice getDevice() {
		return device;
	}
	public void setDevice(IDevice device) {
		if	((this.device == null && device != null) || (this.device != null && !this.device.equals(device)))
		{
			// do a manual compare here so the comparison between the plate names can be made
			boolean sameName = ((this.device != null) && (this.device.getName() != null))  && (device != null && device.getName() != null) && (this.device.getName().equals(device.getName()));
			IDevice prevDevice = this.device;
			this.device = device;
			EventNotifier.notifyPclDeviceListeners(this, prevDevice, this.device, sameName);

			addChangeCode("device", "Plate/Slide");
		}

	}
	public LaserAutoFocus getLaserAutoFocus() {
		return laserAutoFocus;
	}
	/**
	 * Listeners are notified with the NORMAL call reason and NONE as the disabled reason.
	 */
	public void setLaserAutoFocus(LaserAutoFocus laserAutoFocus) {
		if ((this.laserAutoFocus == null && laserAutoFocus != null) ||
				(this.laserAutoFocus != null && !this.laserAutoFocus.equals(laserAutoFocus))) {
			this.laserAutoFocus = laserAutoFocus;
			EventNotifier.notifyPclHwafListeners(this, this.laserAutoFocus, PclHwafEvent.CallReason.NORMAL, PclHwafEvent.DisabledReason.NONE);
			addChangeCode("laserAutoFocus");
		}
	}
	public Specimen getSpecimen() {
		return specimen;
	}
	public void setSpecimen(Specimen specimen) {
		if ((this.specimen == null && specimen != null) ||
				(this.specimen != null && !this.specimen.equals(specimen))) {
			this.specimen = specimen;
			addChangeCode("specimen", "Slide Imaging");
		}
	}
	public Deconvolution getDeconvolution() {
		return deconvolution;
	}
	public void setDeconvolution(Deconvolution deconvolution) {
		if ((this.deconvolution == null && deconvolution != null) ||
				(this.deconvolution != null && !this.deconvolution.equals(deconvolution))) {
			this.deconvolution = deconvolution;
			addChangeCode("deconvolution");
		}
	}

	public Polychroic getPolychroic() {
		return polychroic;
	}
	/**
	 * A null polychroic is allowed and is what the public constructor leaves when the application
	 * has no changer.
	 */
	public void setPolychroic(Polychroic polychroic) {
		if ((this.polychroic == null && polychroic != null) ||
				(this.polychroic != null && !this.polychroic.equals(polychroic))) {
			this.polychroic = polychroic;
			EventNotifier.notifyPclPolychroicListeners(this, this.polychroic);
			addChangeCode("polychroic", "Channel Settings");
		}
	}

	/**
	 * Divides the device substrate thickness by the lens's SAC collar unit multiplier: 170 µm with
	 * a multiplier of 10 gives 17.0. Returns 0 when there is no device, the thickness equals the
	 * −1 sentinel, the lens id is not positive, or the multiplier is zero.
	 */
	public float getDefaultSACCollarValue()
	{
		double slide_thickness_um = -1;
		float sac_value = 0;
		IDevice device = getDevice();
		if (device != null)
			slide_thickness_um = device.getSubstrateThickness_um();


		if (slide_thickness_um != -1 && getObjectiveLensInfo().getId() > 0) {
			ICLen icLen =  getObjectiveLensInfo().getICLen(); 

			int unitMulti = icLen.getSACCollarUnitMultiplier();
			if (unitMulti != 0)
			{
				sac_value = (float)(slide_thickness_um / unitMulti);
			}
		}

		return sac_value;
	}

	/**
	 * Hashes the same fields that equals compares; uuid, both plain password fields,
	 * hasUnsavedChanges, state, useSubFolders, app, invalidWavelengths, review-scan,
	 * liquid-handling settings and apply-at-start are left out. wavelengths and metadata are
	 * hashed without null checks, so both must be non-null.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((addToBatchAnalysisQueue == null) ? 0 : addToBatchAnalysisQueue.hashCode());
		result = prime * result + ((camera == null) ? 0 : camera.hashCode());
		result = prime * result + ((combining == null) ? 0 : combining.hashCode());
		result = prime * result + ((deconvolution == null) ? 0 : deconvolution.hashCode());
		result = prime * result + ((encryptedPassword == null) ? 0 : encryptedPassword.hashCode());
		result = prime * result + ((fingerPrint == null) ? 0 : fingerPrint.hashCode());
		result = prime * result + ((laserAutoFocus == null) ? 0 : laserAutoFocus.hashCode());
		result = prime * result + ((microscopy == null) ? 0 : microscopy.hashCode());
		result = prime * result + ((objectiveLensInfo == null) ? 0 : objectiveLensInfo.hashCode());
		result = prime * result + ((output == null) ? 0 : output.hashCode());
		result = prime * result + ((device == null) ? 0 : device.hashCode());
		result = prime * result + ((plateHeater == null) ? 0 : plateHeater.hashCode());
		result = prime * result + ((plateMap == null) ? 0 : plateMap.hashCode());
		result = prime * result + ((polychroic == null) ? 0 : polychroic.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((file == null) ? 0 : file.hashCode());
		result = prime * result + ((softwareAutofocus == null) ? 0 : softwareAutofocus.hashCode());
		result = prime * result + ((specimen == null) ? 0 : specimen.hashCode());
		result = prime * result + ((stackDestination == null) ? 0 : stackDestination.hashCode());
		result = prime * result + ((userComment == null) ? 0 : userComment.hashCode());
		result = prime * result + ((m_Version == null) ? 0 : m_Version.hashCode());
		result = prime * result + wavelengths.hashCode();
		result = prime * result + metadata.hashCode();
		return result;
	}

	/**
	 * Requires the exact same runtime class, then compares each field with null-safe checks,
	 * except metadata and wavelengths, which are compared directly.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AcquisitionProtocol other = (AcquisitionProtocol) obj;
		if (addToBatchAnalysisQueue == null) {
			if (other.addToBatchAnalysisQueue != null)
				return false;
		} else if (!addToBatchAnalysisQueue.equals(other.addToBatchAnalysisQueue))
			return false;
		if (camera == null) {
			if (other.camera != null)
				return false;
		} else if (!camera.equals(other.camera))
			return false;
		if (combining == null) {
			if (other.combining != null)
				return false;
		} else if (!combining.equals(other.combining))
			return false;
		if (deconvolution == null) {
			if (other.deconvolution != null)
				return false;
		} else if (!deconvolution.equals(other.deconvolution))
			return false;
		if (encryptedPassword == null) {
			if (other.encryptedPassword != null)
				return false;
		} else if (!encryptedPassword.equals(other.encryptedPassword))
			return false;
		if (fingerPrint == null) {
			if (other.fingerPrint != null)
				return false;
		} else if (!fingerPrint.equals(other.fingerPrint))
			return false;
		if (laserAutoFocus == null) {
			if (other.laserAutoFocus != null)
				return false;
		} else if (!laserAutoFocus.equals(other.laserAutoFocus))
			return false;
		if (microscopy == null) {
			if (other.microscopy != null)
				return false;
		} else if (!microscopy.equals(other.microscopy))
			return false;
		if (objectiveLensInfo == null) {
			if (other.objectiveLensInfo != null)
				return false;
		} else if (!objectiveLensInfo.equals(other.objectiveLensInfo))
			return false;
		if (output == null) {
			if (other.output != null)
				return false;
		} else if (!output.equals(other.output))
			return false;
		if (device == null) {
			if (other.device != null)
				return false;
		} else if (!device.equals(other.device))
			return false;
		if (plateHeater == null) {
			if (other.plateHeater != null)
				return false;
		} else if (!plateHeater.equals(other.plateHeater))
			return false;
		if (plateMap == null) {
			if (other.plateMap != null)
				return false;
		} else if (!plateMap.equals(other.plateMap))
			return false;
		if (polychroic == null) {
			if (other.polychroic != null)
				return false;
		} else if (!polychroic.equals(other.polychroic))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (file == null) {
			if (other.file != null)
				return false;
		} else if (!file.equals(other.file))
			return false;
		if (softwareAutofocus == null) {
			if (other.softwareAutofocus != null)
				return false;
		} else if (!softwareAutofocus.equals(other.softwareAutofocus))
			return false;
		if (specimen == null) {
			if (other.specimen != null)
				return false;
		} else if (!specimen.equals(other.specimen))
			return false;
		if (stackDestination == null) {
			if (other.stackDestination != null)
				return false;
		} else if (!stackDestination.equals(other.stackDestination))
			return false;
		if (userComment == null) {
			if (other.userComment != null)
				return false;
		} else if (!userComment.equals(other.userComment))
			return false;
		// Called on the other protocol's metadata, so that value must be non-null.
		if (!other.metadata.equals(this.metadata))
			return false;
		if (m_Version == null) {
			if (other.m_Version != null)
				return false;
		} else if (!m_Version.equals(other.m_Version))
			return false;
		// List equality is element by element, so the same channels in a different order are
		// unequal.
		if (!this.wavelengths.equals(other.wavelengths))
			return false;
		return true;
	}

	// Here we provide some query functions 

	public boolean protocolHasReviewScan() {
		// Reads the flag from reviewScanProtocol without a null check, as do the two analysis
		// queries below.
		return ( ( reviewScanProtocol.isUseReviewScanProtocol() ));
	}

	public boolean protocolHasAnalysis() {
		boolean ret = false;
		// True when scan analysis is on, or when the review scan is used with review analysis on.
		ret = ( ( reviewScanProtocol.isUseScanAnalysis() ) ||
				( ( reviewScanProtocol.isUseReviewScanProtocol() ) && ( reviewScanProtocol.isUseReviewScanAnalysis() ) ) );
		return ret;
	}

	public boolean protocolIsAnalysisOnly() {
		boolean ret = false;
		// False only when scan analysis is off, the review scan is used and review analysis is on;
		// any other combination gives true.
		ret = ( ( reviewScanProtocol.isUseScanAnalysis() ) ||
				( ! reviewScanProtocol.isUseReviewScanProtocol() ) ||
				( ! reviewScanProtocol.isUseReviewScanAnalysis() ));
		return ret;
	}

	public boolean usesDeconvolution(){
		// Returns true at the first channel whose image mode matches either deconvolution type,
		// and false for an empty list.
		for (Iterator itWaves = getWavelengths().iterator(); itWaves.hasNext();) {
			Wavelength wave =(Wavelength) itWaves.next();
			String imageModeName =wave.getImageModeName();
			if ((com.api.applications.boxer.config.ImageModeConfig.isMatchingAndValid(imageModeName,ImageModeConfig.IMAGE_TYPE_ADV_2DD)) ||
					com.api.applications.boxer.config.ImageModeConfig.isMatchingAndValid(imageModeName,ImageModeConfig.IMAGE_TYPE_3D_DECONVOLUTION) )
			{
				return true;
			}
		}
		return false;
	}

	public boolean isWavelength2D(int index)
	{
		// Negative or out-of-range indexes fall through to the default of true.
		boolean is2D = true;
		if (index >= 0)		{
			if (getWavelengths().size() > index)
			{
				Wavelength wavelength = (getWavelengths().get(index));
				is2D = wavelength.is2D();
			}
		}

		return is2D;
	}

	/**
	 * True only when the field offset mode is exactly "pointlist", compared case-sensitively; any
	 * missing plate map, mode or offsets give false.
	 */
	public boolean isPointList(){
		boolean isPointList = false;
		PlateMap aPlateMap = getPlateMap();
		if (aPlateMap != null)
		{
			PlateMapAcquisitionMode pmAcquireMode = aPlateMap.getAcquisitionMode();
			if (pmAcquireMode != null)
			{
				FieldOffsets fOffsets=pmAcquireMode.getFieldOffsets();
				if (fOffsets != null && fOffsets.getMode() != null)
					isPointList = fOffsets.getMode().equals("pointlist");
			}


		}
		return isPointList;
	}

	public String getChannelLabel(int i){
		String chanLabel = "";
		if (getWavelengths() != null && 
				getWavelengths().size() > 0) {
			List<Wavelength> waveList =
					getWavelengths();
			// Indexes outside 0 to size − 1, or an empty list, give an empty label.
			if (waveList != null && 
					waveList.size() > 0 &&
					i > -1 && i < waveList.size()){
				chanLabel = waveList.get(i).wavelengthPairAsStrings1();

			}
		}
		return chanLabel;
	}


	/**
	 * Protocols start as UNLOADED; this class changes the value only through setProtocolState.
	 */
	public enum ProtocolState {
		UNLOADED,
		LOADED,
		LOADING
	}

	/**
	 * Tries New.xaqp, then New_1.xaqp, New_2.xaqp and so on in the protocol directory, returning
	 * the first name with no existing file: with New.xaqp and New_1.xaqp present, the result is
	 * New_2. Only files on disk are checked.
	 */
	private String _uniqueNewName() {
		String applicationAcquisitionProtocolDir = PreferenceConfigInfo.getSharedInstance().getApplicationAcquisitionProtocolDir();
		String nm = "New";
		File file = new File(applicationAcquisitionProtocolDir + File.separatorChar + nm + ".xaqp");
		int cnt = 1;
		while (file.exists())
		{
			nm =	String.format("%s_%d", "New", cnt++);
			file = new File(applicationAcquisitionProtocolDir + File.separatorChar + nm + ".xaqp");
		}

		return nm;
	}

	
	/**
	 * Checks a narrower set of fields than equals: the hardware, focus, device, specimen and
	 * channel settings must match, while name, file, output, comment, metadata, combining,
	 * destination, queue and password fields are ignored.
	 */
	public boolean isMergeCompatible(AcquisitionProtocol obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AcquisitionProtocol other = obj;


		if (camera == null) {
			if (other.camera != null)
				return false;
		} else if (!camera.equals(other.camera))
			return false;
		if (deconvolution == null) {
			if (other.deconvolution != null)
				return false;
		} else if (!deconvolution.equals(other.deconvolution))
			return false;
		
		if (laserAutoFocus == null) {
			if (other.laserAutoFocus != null)
				return false;
		} else if (!laserAutoFocus.equals(other.laserAutoFocus))
			return false;
		if (microscopy == null) {
			if (other.microscopy != null)
				return false;
		} else if (!microscopy.equals(other.microscopy))
			return false;
		if (objectiveLensInfo == null) {
			if (other.objectiveLensInfo != null)
				return false;
		} else if (!objectiveLensInfo.equals(other.objectiveLensInfo))
			return false;
	
		if (device == null) {
			if (other.device != null)
				return false;
		} else if (!device.equals(other.device))
			return false;
		if (plateHeater == null) {
			if (other.plateHeater != null)
				return false;
		} else if (!plateHeater.equals(other.plateHeater))
			return false;
		// The plate maps are compared by their own merge rule rather than by equals, and this
		// plate map is used without a null check.
		if (!plateMap.isMergeCompatible(other.plateMap))
			return false;
		if (polychroic == null) {
			if (other.polychroic != null)
				return false;
		} else if (!polychroic.equals(other.polychroic))
			return false;
	
		if (softwareAutofocus == null) {
			if (other.softwareAutofocus != null)
				return false;
		} else if (!softwareAutofocus.equals(other.softwareAutofocus))
			return false;
		if (specimen == null) {
			if (other.specimen != null)
				return false;
		} else if (!specimen.equals(other.specimen))
			return false;
		if (!this.wavelengths.equals(other.wavelengths))
			return false;
		
		
		return true;
	}

    /* Always false */
    public boolean isMCMode()
    {return false;}
	
	
    
	public void resetConfocalEdgeWidths(String appPath)
	{
		// Every channel whose edge width differs from −1 is set to −1, and the flag makes sure
		// that at most one status message is sent, and only when a channel changed.
		boolean confocalEdgeWidthsReset = false;
        for (Wavelength waveObj:getWavelengths())
        {
        	if (waveObj.getEdgeConfocalWidth() != -1)
        	{	
        		waveObj.setEdgeConfocalWidth(-1);
        		confocalEdgeWidthsReset = true;
        	}
        	
        }
        
        // The message goes to the main-frame request listeners together with appPath; no change
        // code is recorded for the reset.
        if (confocalEdgeWidthsReset) 
        	EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Using Default Edge Width(s)", appPath);
        
	}

}
