package com.api.applications.boxer.data.imagestack;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.config.WellIds;
import com.api.applications.boxer.data.ScannedWellInfo;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Camera;
import com.api.applications.boxer.data.protocoldesign.FieldOffsets;
import com.api.applications.boxer.data.protocoldesign.SegmentationParameters;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.managers.PerformanceManager;
import com.api.applications.boxer.utils.ThumbnailUtils;
import com.api.framework.file.FileUtility;
import com.api.framework.util.Debug;
import com.api.framework.util.SortableVector;
import com.api.icsconnector.data.ControlWellType;
import com.api.icsconnector.data.WellInfo;
import com.api.iwl.util.PerfUtil;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ImageStack Class to handle the imagestack business logic
 * on the ux. 
 */
public class ImageStack {

	private String annotation = new String();
	private Creation creation;
	private MergeHistory	mergeHistory = new MergeHistory();
	private String m_computer_name;
	private String m_operator_login;
	private AcquisitionProtocol protocol;
	private Images imagesElement;		
	private FusedImageModel fusedImage = new FusedImageModel();
	private SortableVector<WellIds> m_WellIds = new SortableVector<WellIds>();
	/**
	 * Image count per well ID, rebuilt by retrieveScannedWellsFromImageStack2.
	 */
	private HashMap<String, Integer> wellMap;	
	/**
	 * GUID string to full TIFF path, maintained by updateImagePathTables and addImageToCache.
	 */
	private Hashtable<String, String> m_tifPathTable = new Hashtable<String, String>();
	/**
	 * GUID or thumbnail name to thumbnail path. It can be filled lazily from the thumbs folder.
	 */
	private Hashtable<String, String> m_jpgPathTable = new Hashtable<String, String>();
	
	private UUID uuid;
	private File file;
	private String imageStackDestinationFolder;
	/**
	 * _makeId key to full image path. It is filled only by refreshMap and read by doesFileExist.
	 */
	private HashMap<String, String> m_ImageIdentifierMap; 
	/**
	 * A LinkedHashMap keeps the events in insertion order.
	 */
	private Map<String, PerformanceEvent> performanceEvents = new LinkedHashMap<>();
	
	private String m_AppSerialNumber = "Unknown";
	private String m_AppLabel = "Unknown";
	String m_AppName;
	String m_AppVersion;
	
	/**
	 * Folder and timestamp of the last table rebuild, used to skip unchanged rebuilds.
	 */
	private File m_CacheLastFolder;
	private long m_CacheLastModified;
	private long last_mod_time;
	/**
	 * Whether we should display the review mode dialog or not
	 */
	private boolean m_ShouldDisplayReviewMode = true;
	
	/**
	 * Captured once in the constructor from the app config.
	 */
	private boolean m_UsesAdaptiveThumbnails;

	private DRImageDB m_ImageDB = new DRImageDB();



	/**
	 * @return the annotation
	 */
	public String getAnnotation() {
		return annotation;
	}

	/**
	 * @param annotation the annotation to set
	 */
	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}
	

	public String getAppName() {
	    return m_AppName;
	}

	public void setAppName(String udsAppName) {
	    this.m_AppName = udsAppName;
	}

	public String getAppVersion() {
	    return m_AppVersion;
	}

	public void setAppVersion(String csvAppVersion) {
	    this.m_AppVersion = csvAppVersion;
	}
	public void setAppLabel(String appLabel) {
        this.m_AppLabel = appLabel;
	}

	public String getAppLabel() {
        return m_AppLabel;
	}
	
	public String getAppSerialNumber() {
		return m_AppSerialNumber;
	}
	
	public void setAppSerialNumber(String appSerialNumber) {
	    this.m_AppSerialNumber = appSerialNumber;
	}

	public String getImageStackDestinationFolder() {
		return imageStackDestinationFolder;
	}

	public void setImageStackDestinationFolder(String imageStackDestinationFolder) {
		this.imageStackDestinationFolder = imageStackDestinationFolder;
	}

	/**
	 * The filename of the ResultsFile for this {@link ImageStack}
	 * 
	 * This ensures that if our ImageStack is in the UUID temp folder, 
	 * we only rename it when we attempt to save it
	 * @param suffix the suffix appended to the file name
	 * @return the results file name
	 */
	public String getResultsFileName(String suffix) {
		String tempFolderPrefix = PreferenceConfigInfo.getSharedInstance().getUserTempFolder() + File.separator;

		String fileName = null;
		// A file outside the user temp folder keeps its own path, and the suffix is appended to
		// it.
		if (!file.getAbsolutePath().startsWith(tempFolderPrefix)){
			fileName = file.getAbsolutePath() + "." + suffix;
		} else {
			String resultsFileName = file.getName();
			// A temp file such as "~plate" with suffix "csv" becomes "<images path>/plate.csv".
			if (resultsFileName.startsWith("~")) {
				resultsFileName = resultsFileName.substring(1);
			}
			fileName = getImagesElement().getPath() + File.separator + resultsFileName + "." + suffix;
		}
		return fileName;
	}
	
	public ImageStack() {
		// In order to compare the WellIds.toString() value, we need
		// to make sure that m_WellIds is of the right type.
		m_WellIds.setObjectType(new WellIds());
		m_ImageIdentifierMap = new HashMap<String, String>();
		
		// Whether we were using adaptive thumbnails or not when we created our temp ImageStack
		m_UsesAdaptiveThumbnails = BoxerConfigEngine.getSharedInstance().getAppConfig().isAdaptiveThumbnails();
	}

	/**
	 * @return the creation
	 */
	public Creation getCreation() {
		return creation;
	}

	/**
	 * @param creation the creation to set
	 */
	public void setCreation(Creation creation) {
		this.creation = creation;
	}

	/**
	 * @return the mergeHistory
	 */
	public MergeHistory getMergeHistory() {
		return mergeHistory;
	}

	/**
	 * @param computer_name the computer_name to set
	 */
	public void setComputerName(String computer_name) {
		this.m_computer_name = computer_name;
	}

	/**
	 * @return the computer_name
	 */
	public String getComputerName() {
		return m_computer_name;
	}

	/**
	 * @param operator_login the operator_login to set
	 */
	public void setOperatorLogin(String operator_login) {
		this.m_operator_login = operator_login;
	}

	/**
	 * @return the operator_login
	 */
	public String getOperatorLogin() {
		return m_operator_login;
	}

	/**
	 * @param protocol the protocol to set
	 */
	public void setProtocol(AcquisitionProtocol protocol) {
		this.protocol = protocol;
	}

	/**
	 * @return the protocol
	 */
	public AcquisitionProtocol getProtocol() {
		return protocol;
	}

	/**
	 * @param imagesElement the imagesElement to set
	 */
	public void setImagesElement(Images imagesElement) {
		this.imagesElement = imagesElement;
	}

	/**
	 * @return the imagesElement
	 */
	public Images getImagesElement() {
		return imagesElement;
	}

	/**
	 * @param performanceEvents the performanceEvents to set
	 */
	public void setPerformanceEvents(Map<String, PerformanceEvent> performanceEvents) {
		this.performanceEvents = performanceEvents;
	}
	
	/**
	 * @return the performanceEvents
	 */
	public Map<String, PerformanceEvent> getPerformanceEvents() {
		return performanceEvents;
	}
		
	/**
	 * Adds the Image filepath to Hashtable m_tifPathTable.
	 * 
	 * @param imagePathname imagePath
	 * @param keyGUID String guid.toString()
	 */
	public void addImagePathToPathTable(String imagePathname, String keyGUID)
	{
		// Keeps the first path per GUID; later calls for the same GUID change nothing. Hashtable
		// rejects null keys and values.
		if (m_tifPathTable.get(keyGUID) == null)
		{
			m_tifPathTable.put(keyGUID, imagePathname);
		}
	}
	
	
	/**
	 * This returns the image file path from an guid string from the Hashtable
	 * path table.
	 * 
	 * @param keyGUID
	 * @return image file path as string.
	 */
	public String getImagePathFromPathTable(String keyGUID)
	{
		return m_tifPathTable.get(keyGUID);
	}
	
	/**
	 * This method returns the size of the m_tifPathTable. It returns a -1 if the
	 * hashtable is null. Returns 0 if the hashtable is empty.
	 * 
	 * @return size of the Image path table hashtable.
	 */
	public int getImagePathTableSize()
	{
		int tableSize = -1;
		if (m_tifPathTable != null)
		{
			if (m_tifPathTable.size() > 0)
			{
				tableSize = m_tifPathTable.size();
			}
			else
			{
				tableSize = 0;
			}
		}
		return tableSize;
	}
	
	/**
	 * Clears the Image path table.
	 */
	public void clearImagePathTable()
	{
		m_tifPathTable.clear();
	}	
	
	/**
	 * Adds the thumbnail Image filepath to Hashtable m_jpgPathTable.
	 * 
	 * @param thumbnailPathname thumbnail Image path
	 * @param keyGUID String guid.toString()
	 */
	public void addThumbnailPathToPathTable(String thumbnailPathname, String keyGUID)
	{
		// Keeps the first thumbnail path per GUID, like the image path table.
		if (m_jpgPathTable.get(keyGUID) == null)
		{
			m_jpgPathTable.put(keyGUID, thumbnailPathname);
		}
	}
	
	public String getThumbnailPathFromPathTable(String keyGUID) {
		return getThumbnailPathFromPathTable(keyGUID, true);
	}	

	/**
	 * This returns the thumbnail image file path from an guid string from the Hashtable
	 * path table.
	 * 
	 * @param keyGUID
	 * @return thumbnail image file path as string.
	 */
	public String getThumbnailPathFromPathTable(String keyGUID, boolean inMemoryLookupOnly)
	{
		// With inMemoryLookupOnly true, only the table is consulted. The disk fallback below runs
		// only when the table has no non-empty entry.
		String thumbnailPath = m_jpgPathTable.get(keyGUID);
		
		if (!inMemoryLookupOnly) {
			// If we're just doing a lookup, we can't assume that this thumbnail exists in the cache
			if (thumbnailPath == null || thumbnailPath.isEmpty()) {
				String imagePath = getImagePathFromPathTable(keyGUID);
				
				if (imagePath != null && !imagePath.isEmpty()) {
					File imageFile = new File(imagePath);
					
					if (imageFile != null) {
						String imageFileName = FileUtility.getFilenameNoSuffix(imageFile.getName());
						// The fallback looks for "<image folder>/thumbs/<image name without
						// suffix><thumbnail suffix>".
						String potentialPath = imageFile.getParent() +
								File.separator + "thumbs" +
								File.separator + imageFileName + ThumbnailUtils.getThumbnailSuffix();
						
						String thumbnailCachePath = ThumbnailUtils.getThumbnailCachePath(keyGUID);
						Path thumbnailToCache = Paths.get(thumbnailCachePath);
						Path existingThumbnail = Paths.get(potentialPath);
						
						// The copy is attempted only when no cache file exists yet. One that
						// exists already (written when the image was first shown) is used.
						if (Files.exists(thumbnailToCache)) {
							m_jpgPathTable.put(keyGUID, thumbnailCachePath);
							thumbnailPath = thumbnailCachePath;
						}
						else {
							// Let's copy the thumbnail to the cache
							try {
								// A missing source throws IOException. It is logged and the method
								// returns null.
								Files.copy(existingThumbnail, thumbnailToCache);
								m_jpgPathTable.put(keyGUID, thumbnailCachePath);
								thumbnailPath = thumbnailCachePath;
							} catch (IOException e) {
								Debug.debug("Failed to copy thumbnail to cache: " + potentialPath);
							}
						}
					}
				}
			}			
		}

		
		return thumbnailPath;
	}



	/**
	 * Returns {largest existing thumbnail size found, size to display}. Either entry can be null
	 * when no thumbnail exists and adaptive thumbnails are off.
	 */
	public Dimension[] getBestExistingThumbnail(String guid, int workingWidth, int workingHeight, int origWidth, int origHeight, int scaledMaxWidth, int scaledMaxHeight) {

		List possibleSizes = ThumbnailUtils.getPossibleThumbnailSizes(origWidth, origHeight, scaledMaxWidth, scaledMaxHeight);
		
		// Find an existing thumbnail that is large enough for workingWidth x workingHeight
		Dimension largestExistingThumbnail = null;
		Dimension trueThumbnailSize = null;

		// A working area larger than the scaled maximum is clamped to that maximum, and the loop
		// no longer changes the display size.
		if (workingWidth > scaledMaxWidth || workingHeight > scaledMaxHeight) {
			trueThumbnailSize = new Dimension(scaledMaxWidth, scaledMaxHeight);
		}
		
		// Sizes are checked from the last list entry to the first. Once an existing size covers
		// the working area, no further lookups are made.
		for (int idx = possibleSizes.size() - 1; idx >= 0; --idx) {
			Dimension u = (Dimension) possibleSizes.get(idx);
			boolean largestExistingThumbnailIsLargeEnough = (largestExistingThumbnail != null)
					&& (largestExistingThumbnail.width >= workingWidth && largestExistingThumbnail.height >= workingHeight);

			if ((largestExistingThumbnail == null) || (!largestExistingThumbnailIsLargeEnough)) { 
				String thumbnailName = ThumbnailUtils.getThumbnailName(guid, u.width, u.height, origWidth, origHeight, scaledMaxWidth, scaledMaxHeight);
				// Passing false lets a lookup copy a thumbnail from the image's thumbs folder into
				// the cache.
				String thumbnailPath = getThumbnailPathFromPathTable(thumbnailName, false);
				if (thumbnailPath != null) {
					largestExistingThumbnail = u;
				}
			}
			
			// Keeps the first size in this backward order that covers both working dimensions.
			if (trueThumbnailSize == null && u.width >= workingWidth && u.height >= workingHeight) {
				trueThumbnailSize = u;
			}
		}
		
		assert trueThumbnailSize != null;
		
		// This uses the flag captured in the constructor, so later config changes do not affect
		// this instance.
		if (!m_UsesAdaptiveThumbnails) {
			// Without adaptive thumbnails, the existing thumbnail is used as the true size.
			trueThumbnailSize = largestExistingThumbnail;
		}

		return new Dimension[] { largestExistingThumbnail, trueThumbnailSize };
	}



	
	/**
	 * This method returns the size of the m_jpgPathTable. It returns a -1 if the
	 * hashtable is null. Returns 0 if the hashtable is empty.
	 * 
	 * @return size of the thumbnail path table hashtable.
	 */
	public int getThumbnailPathTableSize()
	{
		int tableSize = -1;
		if (m_jpgPathTable != null)
		{
			if (m_jpgPathTable.size() > 0)
			{
				tableSize = m_jpgPathTable.size();
			}
			else
			{
				tableSize = 0;
			}
		}
		return tableSize;
	}	
	
	/**
	 * Clears the thumbnail path table.
	 */
	public void clearThumbnailPathTable()
	{
		m_jpgPathTable.clear();
	}


	/**
	 * Rebuilds the GUID to TIFF path table from the images folder, unless the cached state still
	 * matches.
	 */
	public void updateImagePathTables() {
		PerfUtil.PerfMark mark = PerfUtil.getMark(this);
		mark.mark("populateImageCache4: clear");

		Images images = getImagesElement();
		
		if (images != null) {

			String imagesPath = images.getPath();

			File imagesFolder = new File(imagesPath);

			Image[] imageStack = null;
			// Snapshots the set under its own lock so the loops below iterate a stable array.
			if (images.getImageSet() != null && !images.getImageSet().isEmpty()) {
				synchronized(images.getImageSet()) {
					imageStack = images.getImageSet().toArray(new Image[0]);
				}
			}
			
			// Duplicate GUIDs, or files skipped as missing, leave the table smaller than the image
			// count. In that case the early return is never taken and the table is rebuilt on
			// every call.
			boolean cacheImagePathsHasAllImages = imageStack != null && getImagePathTableSize() == imageStack.length;

			// The folder's lastModified changes when entries are added or removed. A newer value
			// forces a rebuild.
			if (cacheImagePathsHasAllImages && m_CacheLastFolder != null && m_CacheLastFolder.equals(imagesFolder) && m_CacheLastModified >= imagesFolder.lastModified()) {
				return;
			}
			// If we've got here, it means either:
			// a) The path Hashtable has a different number of elements than our ImageStack,
			// b) The path Hashtable is for a different folder or we don't have a m_cacheLastFolder, or
			// c) The folder has been modified since we last updated the cache.
			
			// Let's record the cache last-modified time
			m_CacheLastFolder = imagesFolder;
			m_CacheLastModified = imagesFolder.lastModified();

			// The table keeps the first path per GUID, so it is cleared before being refilled;
			// otherwise stale paths would survive.
			clearImagePathTable();

			Debug.info("populateImageCache4: Folder = " + imagesPath);
			
			
			if (PerformanceManager.getSharedInstance().isUseFileExists()) {
				// Entries are full paths, built the same way as fullPath below, so contains() can
				// match them.
				HashSet<String> foundFiles = FileUtility.listFilesInDir(imagesPath);

				if (imageStack != null && imageStack.length > 0) {
					for (int i = 0; i < imageStack.length; i++) {
						Image im = imageStack[i];

						String fullPath = imagesPath + File.separator + im.getFilename();
						// A null listing means the directory could not be read, so each file is
						// checked on its own.
						if (foundFiles != null) {
							if (foundFiles.contains(fullPath)) {
								addImagePathToPathTable(fullPath, im.getGUID().toString());
							}
						} else {
							// Couldn't read this directory. We'll do the fallback here
							File fullImage = new File(fullPath);

							if (fullImage != null && fullImage.exists()) {
								addImagePathToPathTable(fullPath, im.getGUID().toString());
							}
						}

					}
				}
			} else {
				// Without the file check, every image path is added to the table
				if (imageStack != null && imageStack.length > 0) {
					double updatePercentage = 0.1; // 10% increment for user update messages.
					// Progress is reported every 10%. With 200 images the first threshold is 20,
					// so i = 21 posts "10%" and the next threshold is 40.
					double percentageNumberOfImages = imageStack.length * updatePercentage;
					for (int i = 0; i < imageStack.length; i++) {
						Image im = imageStack[i];
						addImagePathToPathTable(imagesPath + 
								File.separator + 
								im.getFilename(), im.getGUID().toString());

						if(i > percentageNumberOfImages) {
							EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, String.format("Loading image cache...%d%%", Math.round(updatePercentage * 100)), true);
							updatePercentage += 0.1;
							percentageNumberOfImages = imageStack.length * updatePercentage;
						}
					}
				}

				// "Done" is posted even when the stack is empty.
				EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "Loading image cache...Done", true);

			}
			mark.mark("populateImageCache4: done");

		} else {
			// With no images element the table is emptied, but the cached folder and time are
			// kept.
			clearImagePathTable();
		}
	}


	/**
	 * Method to add an image to the Image Stack cache.
	 * @param im
	 * @param forcePath
	 */
	public void addImageToCache(Image im, boolean forcePath){
		Images images = getImagesElement();
		if(images!=null)
		{
			String imagesPath = images.getPath();
			File modFolder = new File(imagesPath, im.getFilename());
			
			// forcePath adds the path even when the file is absent. An existing entry for the GUID
			// is never replaced.
			if(forcePath||modFolder.exists()){
				addImagePathToPathTable(modFolder.getAbsolutePath(),
						im.getGUID().toString());
			}
		}	
	}
		


	/**
	 * Parse the ImageSet list of the ImageStack to construct the scanned wells info
	 * to itemize what the scanned images looks like.
	 * @return scannedInfoList
	 */	
	
	public HashMap<String, ScannedWellInfo> retrieveScannedWellsFromImageStack2() {

		HashMap<String, ScannedWellInfo> scannedInfoList = new HashMap<String, ScannedWellInfo>();

		Images images = getImagesElement();
		AcquisitionProtocol protocol = getProtocol();

		Image[] imageStack = null;
		if (images != null) {
			if (images.getImageSet() != null && !images.getImageSet().isEmpty()) {
				synchronized(images.getImageSet()) {
					imageStack = images.getImageSet().toArray(new Image[0]);
				}
			}
			if(imageStack!=null&&imageStack.length>0){
				// Counts images per well ID. A new map is made only when images exist, so an empty
				// stack keeps the previous map and well list.
				wellMap = new HashMap<String,Integer>();
				for (int k = 0; k < imageStack.length; k++) {
					Image im = imageStack[k];

					// Adding the well annotation.
					String wellAnn = makeIdFromLabel(im.getWellLabel());
					
					Integer count = wellMap.get(wellAnn);
					if(count==null){
						wellMap.put(wellAnn, Integer.parseInt("1"));
					}else{
						count = count+1;
						wellMap.put(wellAnn,count);
					}
					
					// Adding the well information into the ScannedWellInfo.
					ScannedWellInfo currentWellInfo = new ScannedWellInfo();
					// Needs a non-null protocol whenever images exist. The plate map and control
					// map below must also be present.
					currentWellInfo.setNumberOfChannels(protocol.getWavelengths() == null ? 0 : protocol.getWavelengths().size());
					currentWellInfo.setNumberOfFields(_getFieldsPerWell(protocol));
					currentWellInfo.setNumberOfTimePoints(1);
					currentWellInfo.setWellId(wellAnn);
					currentWellInfo.setWellLabel(im.getWellLabel());
					
					currentWellInfo.setContolWellType(protocol.getPlateMap().getControlMap().getControlWells().get(wellAnn));
					// The array has one zero-filled slot per field, sized by the fields-per-well
					// value.
					currentWellInfo.setScannedFields(new int[_getFieldsPerWell(protocol)]);
					// Only the first image of a well fills its entry; later images of the same
					// well are ignored.
					if (scannedInfoList.get(wellAnn) == null) {
						scannedInfoList.put(wellAnn, currentWellInfo);
					}
				}
				
				_populateTheWellIds();
				
			}
		}
		return scannedInfoList;
	}
	
	private String _getChannelLabel(AcquisitionProtocol protocol, int channelIndex) {
		String channelLabel = "";

		List<Wavelength> wavelengths = protocol.getWavelengths();
		if (wavelengths != null && wavelengths.size() > 0 && channelIndex > -1 && channelIndex < wavelengths.size()) {
			Wavelength waveln = wavelengths.get(channelIndex);
			channelLabel = waveln.wavelengthPairAsStrings1();
		}

		return channelLabel;
	}
	
	/**
	 * Returns 1 when any link in the chain is null or the value cannot be parsed as an integer.
	 */
	private int _getFieldsPerWell(AcquisitionProtocol protocol) {

		int fpw = 1;
		try {
			fpw = Integer.valueOf(protocol.getPlateMap().getAcquisitionMode()
					.getFieldOffsets().getNumber_of_fields());
		} catch(NullPointerException npe) {
			fpw = 1;
		} catch(NumberFormatException nfe) {
			fpw = 1;
		}

		return fpw;
	}
	
	// Populate wellsIds with all the wellLabels for a well selection list on the ux.
	private synchronized void _populateTheWellIds()
	{		
		if (wellMap!= null && wellMap.size() > 0)
		{		
			String[] wellLabelArrays = wellMap.keySet().toArray(new String[1]);
			// Clear out the older well labels.
			m_WellIds.clear();
			
			WellIds wellId;
			
			for (int i = 0; i < wellLabelArrays.length; i++)
			{
				wellId = new WellIds();
				wellId.setName(wellLabelArrays[i]);
				m_WellIds.addElement(wellId);				
			}
		}
		else{
			m_WellIds = null;
		}
		
		// HashMap key order is arbitrary, so sorting gives the selection list a fixed order.
		m_WellIds.sort(0);
		
	}
	
	public SortableVector<WellIds> getWellIds() {
		return m_WellIds;
	}
	
	

	/**
	 * This assumes a well label looks like well letter -
	 * " - " well number. We want remove spaces and add leading
	 * zero if only 1 digit to sort letter then digit.
	 * @param wellLabel
	 * @return WellId.
	 */
	public static String makeIdFromLabel(String wellLabel)
	{
		StringBuffer wellId = new StringBuffer();
		if (wellLabel != null && wellLabel.length() > 0)
		{
			String parts[] = wellLabel.split("-");
			// Only labels with exactly one "-" give an ID; anything else returns "".
			if (parts != null && parts.length == 2)
			{
				wellId.append(parts[0].trim());
				// Pads single-digit numbers so IDs sort letter then number: "B - 3" gives "B03",
				// "B - 12" gives "B12".
				if(parts[1].trim().length()==1){
					wellId.append("0"+parts[1].trim());
				}
				else{
					wellId.append(parts[1].trim());
				}
			}
		}
		return wellId.toString();
	}
	
	
	/**
	 * This assumes the wellPosition is a letter and number.
	 * @param wellPosition
	 * @return WellLabel
	 */
	public static String makeLabelFromId(String wellPosition)
	{
		StringBuffer wellLabel = new StringBuffer();
		if (wellPosition != null && wellPosition.length() > 0)
		{
			String objectType = "A";
			int wellNumber = 1;
			Pattern pattern = null;
			String patternString = "([a-zA-Z]+)(\\d+)";
			pattern = Pattern.compile(patternString);
			try
			{
				Matcher matcher = pattern.matcher(wellPosition);
				// find() accepts the pattern anywhere in the string. Integer.valueOf drops leading
				// zeros, so "B03" gives "B - 3".
				boolean found = matcher.find();
				if (found)
				{
					objectType = matcher.group(1);
					wellNumber = Integer.valueOf(matcher.group(2));
				}
			}
			catch(Exception e)
			{
				Debug.warn("Can't form well label from " + wellPosition, e);
			}

			// Input without a letters-then-digits run yields "A - 1". Null or empty input yields
			// "".
			wellLabel.append(objectType);
			wellLabel.append(" - ");
			wellLabel.append(wellNumber);
		}
		return wellLabel.toString();
	}
	
	
	/**
	 * Arguments are matched by position to _makeId's keys: wave, field, time, z, then well label.
	 * The parameter names do not reflect this. Well labels must match exactly, including case.
	 */
	public boolean doesFileExist(int i5DIndex, int tpIndex, int zIndex, int chIndex, String wellLabel, HashSet<String> foundFiles) {
		boolean doesExist = false;
		
		String myID = _makeId(i5DIndex, tpIndex, zIndex, chIndex, wellLabel);
		
		if (m_ImageIdentifierMap.containsKey(myID)) {
			if (foundFiles != null) {
				doesExist = foundFiles.contains(m_ImageIdentifierMap.get(myID));
			} else {
				File f = new File(m_ImageIdentifierMap.get(myID));
				doesExist = f.exists();
			}
		}
		
		return doesExist;
	}
	
	
	public void refreshMap() {
		String imagesPath = null;
		Image[] imageStack = null;
		
		Images images = getImagesElement();
		if (images != null) {
			imagesPath = images.getPath();
			if (images.getImageSet() != null) {
				synchronized(images.getImageSet()) {
					imageStack = images.getImageSet().toArray(new Image[0]);
				}
			}
		}
		
		m_ImageIdentifierMap.clear();
		
		if (imageStack != null && imageStack.length > 0) {
			for (int i = 0; i < imageStack.length; i++) {
				Image im = imageStack[i];
				
				String fullPath = imagesPath + File.separator + im.getFilename();
				
				// Images that share all five indices overwrite each other, so the last one wins.
				// This differs from the path table, which keeps the first.
				m_ImageIdentifierMap.put(_makeId(im.getWaveIndex(), im.getFieldIndex(), im.getTimeIndex(), im.getZIndex(), im.getWellLabel()), fullPath);
			}
		}
		
	}
	
	/**
	 * Example key: well "B - 3", channel 0, field 1, time 0, z 2 gives "B - 3.0.1.0.2".
	 */
	private String _makeId(int channelIndex, int fieldIndex, int timeIndex, int zIndex, String wellLabel) {
		return String.format("%s.%d.%d.%d.%d", wellLabel, channelIndex, fieldIndex, timeIndex, zIndex);
	}
	


	/**
	 * @param file the file to set
	 */
	public void setFile(File file) {
		this.file = file;
		// The file must be non-null. Its timestamp is captured for sameFile.
		last_mod_time = file.lastModified();
	}
	
	/**
	 * Will we be able to re-parse this file?
	 * @param file
	 * @return
	 */
	public boolean sameFile(File file) {
		// True only for the same path with an unchanged timestamp since setFile.
		return this.file.equals(file) && file.lastModified() == last_mod_time;
	}

	/**
	 * @return the file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * @param fusedImage the fusedImage to set
	 */
	public void setFusedImageModel(FusedImageModel fusedImage) {
		this.fusedImage = fusedImage;
	}

	/**
	 * @return the fusedImage
	 */
	public FusedImageModel getFusedImageModel() {
		return fusedImage;
	}

	// given wellLabel and fieldIndex, return file name
	public String findImageFileName(String wellLabel, int fieldIndex) {
		String fileName = null;
		Images images = getImagesElement();

		Image[] imageStack = null;
		if (images.getImageSet() != null) {
			synchronized(images.getImageSet()) {
				imageStack = images.getImageSet().toArray(new Image[0]);
			}
		}
		for (int i = 0; i < imageStack.length; i++) {
			// Labels are compared exactly, including case. The images element and its set must be
			// present.
			if (imageStack[i].getWellLabel().equals(wellLabel) && imageStack[i].getFieldIndex() == fieldIndex) {
				fileName = imageStack[i].getFilename();
				break;
			}
		}

		return fileName;
	}
    
    public Map<String, Image> buildGuidToImageMap() {
        
        Map<String, Image> guidToImageMap = new HashMap<String, Image>();
        Images images = getImagesElement();
        
        if (images.getImageSet() != null) {
            for (Image img: images.getImageSet()) {
                if (img.getGUID() != null) {
                    // Images without a GUID are skipped. Duplicate GUIDs keep the last image.
                    guidToImageMap.put(img.getGUID().toString(), img);
                }
            }
        }
        
        return guidToImageMap;
    }

	/**
	 * @param guid
	 * @return image matching the guid parameter, if no image matches the guid, this method returns null
	 */
	public Image findImageByGuid(String guid) {

		Image retval = null;
		Images images = getImagesElement();

		Image[] imageStack = null;
		if (images.getImageSet() != null) {
			synchronized(images.getImageSet()) {
				imageStack = images.getImageSet().toArray(new Image[0]);
			}
		}
		if (imageStack != null) {
			for (int i = 0; i < imageStack.length; i++) {
				if (imageStack[i].getGUID().toString().equals(guid)) {
					// There is no break, so with repeated GUIDs the last image wins. A null guid
					// matches nothing.
					retval = imageStack[i];
				}
			}
		}
		return retval;
	}
        
    /**
     * <p>Find the the first matching image guid for the input well, field, etc.</p>
     * 
     * <p>This function can be optimized if we have this method to get called a lot, 
     * we should move some of this logic into the ImageSet object and have it in the
     * getSortedImages() method.</p>
     * 
     * @param waveIndex The channel wave index to search for
     * @param fieldIndex The field index to search for
     * @param timeIndex The time index to search for
     * @param zIndex The z index to search for
     * @param wellLabel The well label to search for
     * 
     * @return The guid of the first image that matches the search parameters, if none is found, null is 
     * returned.
     */
    public String findGuidByFTZC_IgnoreZIf2D(int waveIndex, int fieldIndex, int timeIndex, int zIndex, String wellLabel) {		
    	 // Which mode the wavelength has decides whether z takes part in the match. The first
    	 // image that matches wins.
    	 String guid = null;
    	 Images images = getImagesElement();
    	 if (images != null){
	        Image[] imageStack = null;
			if (images.getImageSet() != null) {
				synchronized(images.getImageSet()) {
					imageStack = images.getImageSet().toArray(new Image[0]);
				}
			}
	        if (imageStack != null && imageStack.length > 0) {
	        	for (int i = 0; i < imageStack.length; i++) {
	                Image im = imageStack[i];
	                // Gives "" for an out-of-range wave index and needs a non-null protocol. The
	                // mode depends only on waveIndex, so it is the same on every pass.
	                String imageMode = findImagingModeByWavelengthIndex(waveIndex);
	                boolean found = false;
	                // The first branch covers a null, empty or no-image mode and any mode outside
	                // the 2D-like list. All five indices must match there. Because | binds tighter
	                // than ||, the null check short-circuits before length() is reached.
	                if (imageMode == null || ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_NO_IMAGE) |
	                		imageMode.length() <= 0 || !(ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_2D) ||
	                		ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_2_AND_HALF_D) ||
	                		ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_2D_PSF_DECON) ||
	                		ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_2D_REFL_DECON) ||
	                		ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_MAX_INTENSITY) ||
	                		ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_ADV_2DD) ||
	                		ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_FLAT_PHASE) ||
	                		ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_PHASE_CONTRAST) ||
	                		ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_DIC)
	                		)
	                		) {
	                	// Well labels are compared ignoring case. Exact comparison is used
	                	// elsewhere, in findImageFileName and findImagesByWellAndField.
	                	found = im.getWellLabel().equalsIgnoreCase(wellLabel) &&
					               im.getFieldIndex() == fieldIndex &&
					               im.getTimeIndex() == timeIndex &&
					               im.getZIndex() == zIndex &&
					               im.getWaveIndex() == waveIndex;
	                } else if (ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_2D) ||
	                		ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_2_AND_HALF_D) ||
	                		ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_2D_PSF_DECON) ||
	                		ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_2D_REFL_DECON) ||
	                		ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_MAX_INTENSITY) ||
	                		ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_ADV_2DD) ||
	                		ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_FLAT_PHASE) ||
	                		ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_PHASE_CONTRAST) ||
	                		ImageModeConfig.isMatchingAndValid(imageMode, ImageModeConfig.IMAGE_TYPE_DIC)) {
	                	// 2D-like modes: the z index is ignored
	                	found = im.getWellLabel().equalsIgnoreCase(wellLabel) &&
					               im.getFieldIndex() == fieldIndex &&
					               im.getTimeIndex() == timeIndex &&
					               im.getWaveIndex() == waveIndex;
	                } else { // 3D Case
	                	 found = im.getWellLabel().equalsIgnoreCase(wellLabel) &&
	                	               im.getFieldIndex() == fieldIndex &&
	                	               im.getTimeIndex() == timeIndex &&
	                	               im.getZIndex() == zIndex &&
	                	               im.getWaveIndex() == waveIndex;
	                }
	               
	               if (found) {
	                   guid = im.getGUID().toString();
	                   break;
	               }
	        	}
	        }
    	 }
        Debug.debug("findGuidByFTZC_IgnoreZIf2D() :: for w|f|t|z|c :: " + wellLabel+"|"+fieldIndex+"|"+timeIndex+"|"+zIndex+"|"+waveIndex+ " was "+guid);
        return guid;		
    }

	public String[] findAllGuids() {
		ArrayList<String> al = new ArrayList<String>();
		Images images = getImagesElement();
		if (images != null) {
			Image[] imageStack = null;
			if (images.getImageSet() != null) {
				synchronized(images.getImageSet()) {
					imageStack = images.getImageSet().toArray(new Image[0]);
				}
			}
			if (imageStack != null && imageStack.length > 0) {
				for (int i = 0; i < imageStack.length; i++) {
					al.add(imageStack[i].getGUID().toString());
				}
			}
		}
		return al.toArray(new String[0]);
	}
	
	public static WFTZCKey wftzcKey(String wellLabel, int fieldIndex, int timeIndex, int zIndex, int waveIndex) {
		return new WFTZCKey(wellLabel, fieldIndex, timeIndex, zIndex, waveIndex);
	}
	
	public Map<WFTZCKey, String> buildWFTZC_GuidMap() {
		
		Map<WFTZCKey, String> retVal = new HashMap<WFTZCKey, String>();
		
		if (getImagesElement() != null && getImagesElement().getImageSet() != null) {
			for (Image image : getImagesElement().getImageSet()) {
				WFTZCKey key = wftzcKey(image.getWellLabel(), image.getFieldIndex(), image.getTimeIndex(), image.getZIndex(), image.getWaveIndex());
				if (image.getGUID() != null) {
					retVal.put(key, image.getGUID().toString());
				}
			}
		}
		
		return retVal;
	}
    
    /**
     * <p>Find the the first matching image guid for the input well, field, etc.</p>
     * 
     * <p>This function can be optimized if we have this method to get called a lot, 
     * we should move some of this logic into the ImageSet object and have it in the
     * getSortedImages() method.</p>
     * 
     * @param waveIndex The channel wave index to search for
     * @param fieldIndex The field index to search for
     * @param timeIndex The time index to search for
     * @param zIndex The z index to search for
     * @param wellLabel The well label to search for
     * 
     * @return The guid of the first image that matches the search parameters, if none is found, null is 
     * returned.
     */
    public String findGuidByFTZC(int waveIndex, int fieldIndex, int timeIndex, int zIndex, String wellLabel) {		
    	 String guid = null;
    	 Images images = getImagesElement();
    	 if (images != null){
	        Image[] imageStack = null;
			if (images.getImageSet() != null) {
				synchronized(images.getImageSet()) {
					imageStack = images.getImageSet().toArray(new Image[0]);
				}
			}
	        if (imageStack != null && imageStack.length > 0) {
	        	for (int i = 0; i < imageStack.length; i++) {
	                Image im = imageStack[i];
	               // Returns the first image matching all five indices, with the well label
	               // compared ignoring case.
	               if (im.getWellLabel().equalsIgnoreCase(wellLabel) &&
	                   im.getFieldIndex() == fieldIndex &&
	                   im.getTimeIndex() == timeIndex &&
	                   im.getZIndex() == zIndex &&
	                   im.getWaveIndex() == waveIndex) {
	                   
	                   return im.getGUID().toString();
	               }                    
	        	}
	        }
    	 }
        return guid;		
    }
    
    /**
     * Collects every wave at the given well, field, time and z, in the order of the set snapshot.
     */
    public List<String> findAllGuidByFTZW(int fieldIndex, int timeIndex, int zIndex, String wellLabel) {
    	List<String> guids = new ArrayList<String>();
   	 Images images = getImagesElement();
   	 if (images != null){
	        Image[] imageStack = null;
			if (images.getImageSet() != null) {
				synchronized(images.getImageSet()) {
					imageStack = images.getImageSet().toArray(new Image[0]);
				}
			}
	        if (imageStack != null && imageStack.length > 0) {
	        	for (int i = 0; i < imageStack.length; i++) {
	                Image im = imageStack[i];
	               if (im.getWellLabel().equalsIgnoreCase(wellLabel) &&
	                   im.getFieldIndex() == fieldIndex &&
	                   im.getTimeIndex() == timeIndex &&
	                   im.getZIndex() == zIndex) guids.add(im.getGUID().toString());
	               }  
	        	}
	        	
	        }
   	    return guids;
    }
    
    /**
     * <p>Find the the first matching image guid for the input well, field, etc.
     * If the wavelength has a mid z, the mid z is used instead of zIndex.</p>
     * 
     * <p>This function can be optimized if we have this method to get called a lot, 
     * we should move some of this logic into the ImageSet object and have it in the
     * getSortedImages() method.</p>
     * 
     * @param waveIndex The channel wave index to search for
     * @param fieldIndex The field index to search for
     * @param timeIndex The time index to search for
     * @param zIndex The z index to search for
     * @param wellLabel The well label to search for
     * 
     * @return The guid of the first image that matches the search parameters, if none is found, null is 
     * returned.
     */
    public String findGuidByFTMidZC(int waveIndex, int fieldIndex, int timeIndex, int zIndex,  String wellLabel) {		
    	 int midZ = findMidZByWavelengthIndex(waveIndex);
    	 String guid = null;
    	 Images images = getImagesElement();
    	 if (images != null){
	        Image[] imageStack = null;
			if (images.getImageSet() != null) {
				synchronized(images.getImageSet()) {
					imageStack = images.getImageSet().toArray(new Image[0]);
				}
			}
	        if (imageStack != null && imageStack.length > 0) {
	        	for (int i = 0; i < imageStack.length; i++) {
	                Image im = imageStack[i];
	                // A negative mid z means the wavelength has no known mid slice, so the
	                // caller's zIndex is used. Otherwise zIndex is ignored in favour of the mid z.
	                if( midZ<0 ){
		               if (im.getWellLabel().equalsIgnoreCase(wellLabel) &&
		            	   im.getFieldIndex() == fieldIndex &&
			               im.getTimeIndex() == timeIndex &&
			               im.getZIndex() == zIndex &&
			               im.getWaveIndex() == waveIndex) {
			                   
		            	   	guid = im.getGUID().toString();
		            	   	break;
		                   
			               }  
	                }
	                else 
		              if (im.getWellLabel().equalsIgnoreCase(wellLabel) &&
		                   im.getFieldIndex() == fieldIndex &&
			               im.getTimeIndex() == timeIndex &&
			               im.getZIndex() == midZ &&
			               im.getWaveIndex() == waveIndex) {
			                   
		            	   	guid = im.getGUID().toString();
		            	   	break;
		                   
			               }   
	        	}
	        }
    	 }
        
        return guid;		
    }
   
    /**
     * Returns one GUID per field for a well, time and wave, placed at the array position equal to
     * the field index. Returns null when nothing matches.
     */
    public String[] findAllGuidByTZC(int waveIndex, int fieldIndex, int timeIndex, int zIndex, String wellLabel, int numOfFields) {
    	 int midZ = findMidZByWavelengthIndex(waveIndex);
    	 HashMap<Integer, String> hm = new HashMap<Integer, String>();
    	 Images images = getImagesElement();
    	 if (images != null){
	        Image[] imageStack = null;
			if (images.getImageSet() != null) {
				synchronized(images.getImageSet()) {
					imageStack = images.getImageSet().toArray(new Image[0]);
				}
			}
	        if (imageStack != null && imageStack.length > 0) {
	        	for (int i = 0; i < imageStack.length; i++) {
	                Image im = imageStack[i];
	                if (im.getWellLabel().equalsIgnoreCase(wellLabel) )  {
		                // When no mid z is known (midZ < 0), z is not compared at all. If several
		                // planes match, the last one seen for a field wins in the map.
		                if( midZ<0 ){
			               if (im.getTimeIndex() == timeIndex &&
				               im.getWaveIndex() == waveIndex) {
			                   
				               hm.put(im.getFieldIndex(), im.getGUID().toString());
			               } 
		                }  else
			              if (im.getTimeIndex() == timeIndex &&
				               im.getZIndex() == midZ &&
				               im.getWaveIndex() == waveIndex) {
				                   
					               hm.put(im.getFieldIndex(), im.getGUID().toString());
				               }
	                }  
	        	}
	        }
    	 }
    	 
    	 String[] guids = null;
    	 if (hm != null && hm.size() > 0 ) {
    		 int hmSize = hm.size();
    		 
    		 // The length is the larger of numOfFields and the number of distinct fields. For
    		 // example, fields {0, 2} with numOfFields 4 give [g0, null, g2, null].
    		 if ( hmSize <= numOfFields ) {
    			 guids = new String [numOfFields];
    		 } else {
    			 guids = new String [hmSize];
    		 }
    		 
    		 Integer key;
    		 String value;
    		 // each guid is stored at the index of its field
    		 int i = 0;
    		 Iterator it = hm.entrySet().iterator();
    		 while ( it.hasNext() && i < hmSize ) {
    		        Map.Entry pairs = (Map.Entry) it.next();
    		        key = (Integer) pairs.getKey();
    		        value = (String) pairs.getValue();
    		        // Entries whose field index is not below the array length are dropped.
    		        if (value != null && key < guids.length) {
    		        	guids[key] = (String) pairs.getValue();
    		        }
    		        i++;
    		 } 
    	 }
		   
    	 return guids;
    }    
  

   public String[] findAllGuidsForFTZC(int fieldIndex, int timeIndex, int zIndex, int waveIndex) {
	  
	   List<String> guids = new ArrayList<String>();
	   
	   Images images = getImagesElement();
   	   if (images != null) {
   		 if (images.getImageSet() != null) {
   	        for( Image im : images.getImageSet()) {
   	        	if (im.getZIndex() == zIndex &&
   	                im.getFieldIndex() == fieldIndex &&
   	                im.getTimeIndex() == timeIndex &&
   	                im.getWaveIndex() == waveIndex ) {
   	        		guids.add(im.getGUID().toString());
   	        	}
   	        	
   	        }
   		 }
   	   }
   	return guids.toArray(new String[0]);
   }
    
    
   public String[] findAllGuidsForTZC(int timeIndex, int zIndex, int waveIndex) {
	  
	   List<String> list = new ArrayList<String>();
	   
	   Images images = getImagesElement();
   	   if (images != null) {
   		 if (images.getImageSet() != null) {
   	        for( Image im : images.getImageSet()) {
   	        	// A negative waveIndex matches every wave.
   	        	if (im.getZIndex() == zIndex &&
   	                im.getTimeIndex() == timeIndex &&
   	                (waveIndex < 0 || im.getWaveIndex() == waveIndex) ) {
   	        		list.add(im.getGUID().toString());
   	        	}
   	        	
   	        }
   		 }
   	   }
   	return list.toArray(new String[0]);
   }

    /**
     * wellIdentifier is an ID such as "B03"; it is converted to a label before matching. Returns
     * null, not an empty array, when nothing qualifies.
     */
    public Image[] findImagesByWellAndField(String wellIdentifier, int field) {
      
    
        ArrayList<Image> imageStacks = new ArrayList<Image>();
        Images imgDesc = getImagesElement();
        String imgDir = imgDesc.getPath();
        Image[] imageStack = null;
        if (imgDesc.getImageSet() != null) {
        	synchronized(imgDesc.getImageSet()) {
        		imageStack = imgDesc.getImageSet().toArray(new Image[0]);
        	}
        }
		
        HashSet<String> foundFiles = null;
        
        if (PerformanceManager.getSharedInstance().isUseFileExists()) {
            foundFiles = FileUtility.listFilesInDir(imgDir);
        }
        
        // from wellIdentifier to well label
        String wellLabel = makeLabelFromId(wellIdentifier);
        
        for (int i = 0; i < imageStack.length; i++) {
            if (imageStack[i].getWellLabel().equals(wellLabel) && imageStack[i].getFieldIndex() == field) {
                String imageName = imageStack[i].getFilename();
				String fullImagePath = imgDir + File.separator + imageName;
				if (foundFiles != null) {
					if (foundFiles.contains(fullImagePath)) {
						// setPath changes the shared Image objects in the stack, not copies.
						imageStack[i].setPath(fullImagePath);

						imageStacks.add(imageStack[i]);

					} else {
						Debug.warn("the file "+fullImagePath+" does not exist on the disk.");
					}
				} else {
					// When no listing is taken, images are returned without any disk check.
					imageStack[i].setPath(fullImagePath);

					imageStacks.add(imageStack[i]);
				}
            }
        }

		if (imageStacks.size() > 0) {
			Image[] snapImageArray = imageStacks.toArray(new Image[0]);

			return snapImageArray;
		} else {
			return null;
		}
    }
	
	
	/**
	 * getMinMaxImageSetValue finds the global min and max intensity for the imageset
	 * @param channelIndex - the channel index
	 * @param timeIndex - the time index
	 * @param zIndex - the z index
	 * @return StackMinAndMax = {minIntensity, maxIntensity}
	 */
	public double[] getMinMaxImageSetValue(int channelIndex, int timeIndex, int zIndex) {
		Images images = getImagesElement();
		// Returns {Double.MAX_VALUE, 0} when nothing matches. Because the max starts at 0, a
		// negative maximum is reported as 0.
		double[] StackMinAndMax = { Double.MAX_VALUE, 0 };
		if (images != null) {

			if (images.getImageSet() != null) {
					
				for(Image im : images.getImageSet() ) {					
					if (channelIndex == im.getWaveIndex() && timeIndex == im.getTimeIndex()) {
						if (zIndex == im.getZIndex()) {
							if (im.getMaxInten() > StackMinAndMax[1]) {
								StackMinAndMax[1] = im.getMaxInten();
							}
							if (im.getMinInten() < StackMinAndMax[0]) {
								StackMinAndMax[0] = im.getMinInten();
							}
						}
					}
				}	
			}	
		}

		return StackMinAndMax;
	}
	
	/**
	 * Gets a map of {min, max, mean} intensities over all images,
	 * where the keys are channel indices.
	 */
	public Map<Integer, Double[]> getMinMaxIntenAllZs(int timeIndex) {
       Images images = getImagesElement();
        
        // Covers every image of each channel. The mean is the unweighted average of the per-image
        // means.
        Map<Integer,Double[]> MinAndMax = new HashMap<Integer,Double[]>();
        
        Map<Integer,Integer> iMeanCt = new HashMap<Integer,Integer>();
        
        if (images != null) {
          if (images.getImageSet() != null) {       
            for (Image im : images.getImageSet() ) {
                int channelIdx = im.getWaveIndex();
                Double[] minAndMax = MinAndMax.get(channelIdx);
                double mx = im.getMaxInten();
                double mn = im.getMinInten();
                double iMean = im.getMeanInten();
                if (minAndMax == null) {
                	minAndMax = new Double[3];
                	minAndMax[0]=mn;
                	minAndMax[1]=mx;
                	minAndMax[2]=iMean;
                	MinAndMax.put(channelIdx, minAndMax);
                	iMeanCt.put(channelIdx, 1);
                } else {
                    if (mx > minAndMax[1]) {
                        minAndMax[1] = mx;
                    }
                    if (mn < minAndMax[0]) {
                        minAndMax[0] = mn;
                    }
                    minAndMax[2]=minAndMax[2]+iMean;
                	int ct = iMeanCt.get(channelIdx);
                	iMeanCt.put(channelIdx, ct+1);
                }
            }           
          }    
        }      
        
        Map<Integer, Double[]> result = new HashMap<Integer, Double[]>();
        
        for (Map.Entry<Integer, Double[]> e : MinAndMax.entrySet()) {
        	Integer k = e.getKey();
        	Double[] val = e.getValue();
        	Double[] newval = new Double[3];
        	newval[0] = val[0];
        	newval[1] = val[1];
        	// For example, image means 10 and 30 give 20.
        	newval[2] = val[2] / iMeanCt.get(k);
        	result.put(k, newval);
        }
       
        return result;
	}
    
    /**
     * Strategy: Find out which channels participate in the fusion. 
     * Collect all the images for a particular well, field and time point at the
     * mid z-slice of each channel that participates in the fusion process. 
     * 
     * @param wellIdArg The well id (for conversion to well label)
     * @param fieldIndex Field index
     * @param timeIndex Time index
     * @param fusedDefinitions Info on which channels participate in fusion
     * @return Array of images for a particular well, field and time point.
     */    
	public Image[] findFilePathsByWellFieldTime(String wellIdArg, int fieldIndex, int timeIndex, Vector<FusedDefinition> fusedDefinitions) {
		// Only the mid-z plane of each fusable channel is kept. Missing files are skipped, so the
		// result can be shorter than this count.
		int expectedNumberOfFiles = fusedDefinitions.size();
		Debug.info("expectedNumberOfFiles ...." + expectedNumberOfFiles);
		List<Image> imsList = new ArrayList<>();
		Images images = getImagesElement();
		String imgDir = images.getPath();
		Image[] imageStack = null;
		if (images.getImageSet() != null) {
			synchronized(images.getImageSet()) {
				imageStack = images.getImageSet().toArray(new Image[0]);
			}
		}


		for (int i = 0; i < imageStack.length; i++) {
			// if channels are the participants of fusion process and specific
			// well/field is encountered, then store it. The same for fusion, #channels = 1
			if (imageStack[i].getWellLabel().equals(makeLabelFromId(wellIdArg)) && imageStack[i].getFieldIndex() == (fieldIndex) && (imageStack[i].getTimeIndex() == timeIndex)
					&& _isFusableWavelength(imageStack[i].getWaveIndex(), fusedDefinitions)) {

				int  i5DIndex = findMidZByWavelengthIndex (imageStack[i].getWaveIndex());
				Debug.info("When using extreme filtering... mid z = " + i5DIndex +"\n");
				// Compares each image's z with the wavelength's zero-based mid z.
				if ( i5DIndex == imageStack[i].getZIndex()) {
	
					String imageName = imageStack[i].getFilename();
	
					String fullImagePath = imgDir + File.separator + imageName;
					File fullImage = new File(fullImagePath);
	
					if (fullImage.exists()) {
	
						String finalPath = imgDir + File.separator + imageName;
						imageStack[i].setPath(finalPath);
	
						imsList.add(imageStack[i]);
	
					} else {
						Debug.warn("the file " + fullImagePath + " does not exist on the disk.");
					}
				}
			}
		}
		// Now we have only number of files that we use for fusion
		Image[] snapImageArray = imsList.toArray(new Image[0]);
		return snapImageArray;
	}

	private boolean _isFusableWavelength(int waveIndex, Vector<FusedDefinition> fusedDefinitions) {
		boolean flag = false;
		for (int z = 0; z < fusedDefinitions.size(); z++) {
			if (waveIndex == fusedDefinitions.elementAt(z).getIndex()) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * Width of a regular image: camera columns divided by binning.
	 */
	public int findRegularImageWidth() {
		int width = -1;
		AcquisitionProtocol protocol = getProtocol();
		if (protocol != null) {
			Camera camera = protocol.getCamera();
			if (camera != null) {
				// Integer division: 2048 columns with binning 3 give 682. Returns -1 when there is
				// no protocol or camera.
				width = camera.getAdjustedCols() / camera.getBinning();
			}
		}
		return width;
	}

	/**
	 * Height of a regular image: camera rows divided by binning.
	 */
	public int findRegularImageHeight() {
		int height = -1;
		AcquisitionProtocol protocol = getProtocol();

		if (protocol != null) {
			Camera camera = protocol.getCamera();
			if (camera != null) {
				height = camera.getAdjustedRows() / camera.getBinning();
			}
		}

		return height;
	}
	
	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	
	public static enum ChannelConsistency {
		CONSISTENT, INCONSISTENT, MIXED_CONSISTENT
	}
	
	/**
	 * Compares the z-step counts of multi-plane wavelengths. Needs a non-null protocol.
	 * Single-plane wavelengths only count toward MIXED_CONSISTENT.
	 */
	public ChannelConsistency hasConsistentChannels() {
		// check wavelengths for validity
		List<Wavelength> wvList = protocol.getWavelengths();
		ChannelConsistency result = ChannelConsistency.CONSISTENT;
		if (wvList != null) {
			int numz = -1;
			boolean foundMultiChannel = false;
			boolean foundSingleChannel = false;
			for (Wavelength wv : wvList) {
				int len = wv.getNumZ_steps(true);
				
				if (len == 1) {
					foundSingleChannel = true;
				}
				if (len > 1) {
					foundMultiChannel = true;
				}

				if (len > 1) {
					// constraint on all channels having same z rows
					if (numz == -1) {
						// Counts are compared after integer halving, so 6 and 7 steps (both 3) are
						// treated as equal, while 5 and 7 (2 vs 3) are not.
						numz = wv.getNumZ_steps(true) / 2;
					} else {
						if (len / 2 != numz) {
							result = ChannelConsistency.INCONSISTENT;
							break;
						} else {
							numz = wv.getNumZ_steps(true) / 2;
						}
					}

				}
			}

			// MIXED_CONSISTENT is reported only when single- and multi-plane wavelengths coexist
			// and no mismatch was found.
			if (result == ChannelConsistency.CONSISTENT && foundSingleChannel && foundMultiChannel) {
				result = ChannelConsistency.MIXED_CONSISTENT;
			}
		}
		
		return result;
	}
    
    
    /**
	 * findImagingModeByWavelengthIndex
	 *
	 * findImagingModeByWavelengthIndex returns the imaging mode name in the
	 * imagestack protocol wavelength node by wavelength index.
	 *
	 * @param int waveIndex
	 *            Channel/Channel index location in the list.
	 *
	 * @return String Imaging mode name
	 */
	public String findImagingModeByWavelengthIndex(int waveIndex) {
		String result = "";
		AcquisitionProtocol protocol = getProtocol();
		List<Wavelength> wavelengths = protocol.getWavelengths();
		if (wavelengths != null) {
			if (wavelengths.size() > 0) {
				if (waveIndex >= 0 && waveIndex < wavelengths.size()) {
					Wavelength waveln = wavelengths.get(waveIndex);
					result = waveln.getImageModeName();
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns an Integer from Emission filter setting from ImageStack protocol
	 * of the specified wavelength.
	 * 
	 * Returns: -1 = can't get emission wavelengths, -2 = value could not be converted,
	 * otherwise: Emission wavelength
	 * 
	 * @param waveIndex
	 * @return
	 */
	public int findEmissionFilterByWavelengthIndex(int waveIndex) {
		int emissionWavelength = -1;
		AcquisitionProtocol protocol = getProtocol();
		List<Wavelength> wavelengths = protocol.getWavelengths();
		if (wavelengths != null) {
			if (wavelengths.size() > 0) {
				if (waveIndex >= 0 && waveIndex < wavelengths.size()) {
					Wavelength waveln = wavelengths.get(waveIndex);
					// Values of 0 or below leave the result at -1.
					if (waveln.getEmFilterWavelength_nm() >0) {
						try {
							// The cast drops any fractional part, so 535.7 becomes 535.
							emissionWavelength = (int) waveln.getEmFilterWavelength_nm();
						}catch(NumberFormatException nfe){
							emissionWavelength = -2;
						}
					}
				}
			}
		}
        return emissionWavelength;
	}

	/**
	 * Given a Wavelength index, return a boolean value of whether the image
	 * stack "IS" the segmentation wave or not.
	 * 
	 * @param waveIndex
	 * @return
	 */
	public boolean findIfIsSegmentationWave(int waveIndex) {		
		boolean isSegmentationWave = false;
    	AcquisitionProtocol protocol = getProtocol();
		
		FieldOffsets fields = null;
		SegmentationParameters segmentParams = null;
		// Returns true only when the plate uses a flexible field count and this is the
		// segmentation wave. Any exception, such as a missing plate map, gives false.
		try
		{
			fields = protocol.getPlateMap().getAcquisitionMode().getFieldOffsets();
			segmentParams = protocol.getPlateMap().getSegmentationParameters();
			if (fields.isFlex_num_fields())
			{
				if (segmentParams.getWave_index() == waveIndex) {								
					isSegmentationWave = true;
				}
				
			}
			else
			{
				isSegmentationWave = false;
			}
						
		}
	    catch(Exception e)
	    { 
	    	isSegmentationWave = false;
	    }
	    	
		return isSegmentationWave;
	}
	
	
	/**
	 * Z-Pixel size is Z Step. Don't divide by 2D wavelength's since they will
	 * never have Z-Slices.
	 * @param channelIndex
	 * @return
	 */
	public double findZPixSizeByChannelIndex(int channelIndex) {
		double zPixSize = 1.0;
		AcquisitionProtocol protocol = getProtocol();
		List<Wavelength> wavelengths = protocol.getWavelengths();
		if (wavelengths != null) {
			if (wavelengths.size() > 0) {
				if (channelIndex >= 0 && channelIndex < wavelengths.size()) {
					Wavelength waveln = wavelengths.get(channelIndex);
					findImagingModeByWavelengthIndex(channelIndex);
					if(waveln.is3DorProjection()){
						// A negative step is taken as its magnitude, so -0.5 gives 0.5.
						zPixSize =Math.abs(waveln.getZ_step_um());
						// A zero step falls back to 1, the same value used for 2D wavelengths and
						// out-of-range indices.
						if (zPixSize < 0.00000000000000000001) {
							zPixSize = 1;
						}
					}					
				}
			}
		}
		
		return zPixSize;
	}
	
	public int findLargestMidZOfAllWavelengths() {
		List<Wavelength> wavelengths = protocol.getWavelengths();
		// Starting at 0 means wavelengths returning -1 do not lower the result. For example, 3D
		// wavelengths with 5 and 9 steps give mid z 2 and 4, so the result is 4.
		int largestSize = 0;
		if (wavelengths != null) {
			for (int i = 0; i < wavelengths.size(); ++i) {
				largestSize = Math.max(largestSize, findMidZByWavelengthIndex(i));
			}
		}
		
		return largestSize;
	}
	
	public int findLargestZOfAllWavelengths() {
		List<Wavelength> wavelengths = protocol.getWavelengths();
		int largestSize = 0;
		if (wavelengths != null) {
			for (Wavelength wave : wavelengths) {
				// 2D wavelengths count as one plane. The check uses the wavelength's own index,
				// not its list position.
				largestSize = Math.max(largestSize, protocol.isWavelength2D(wave.getIndex()) ? 1 : wave.getNumZ_steps());
			}
		}
		
		return largestSize;
	}

    public Image findImage(String wellLabel, int fieldIndex, int timeIndex, int wavelengthIndex, int zIndex) {
        // Arguments are reordered for the callee, which takes wave, field, time, z, well. Returns
        // null when no image matches.
        String currentImageGuid = this.findGuidByFTZC_IgnoreZIf2D(wavelengthIndex, fieldIndex, timeIndex, zIndex, wellLabel);
        return this.findImageByGuid(currentImageGuid);
    }
	
	
	/**
	 * Returns the zero-based middle z slice of a wavelength, or -1 when the index is out of range
	 * or the imaging mode is empty.
	 */
	public int findMidZByWavelengthIndex(int waveIndex) {
		int rows = -1;
		AcquisitionProtocol protocol = getProtocol();
		List<Wavelength> wavelengths = protocol.getWavelengths();
		if (wavelengths != null) {
			if (wavelengths.size() > 0) {
				if (waveIndex >= 0 && waveIndex < wavelengths.size()) {
					Wavelength waveln = wavelengths.get(waveIndex);
					Integer zNumLen = waveln.getNumZ_steps();
					String imagingMode = findImagingModeByWavelengthIndex(waveIndex);
					if (imagingMode != null) {
						if (imagingMode.length() > 0) {
							if (waveln.is3D() ) {
								if( zNumLen != null) {
									// Math.round(n / 2.0) rounds half up. For 5 steps: round(2.5)
									// = 3, minus 1 gives 2, the middle of 0..4. For 4 steps: 2 - 1
									// = 1. For 1 step: 0.
									rows = Long.valueOf(Math.round(zNumLen / 2.0)).intValue();
								}
							}
							else
							{
								// Any non-3D wavelength becomes 1 here, then 0 after the decrement
								// below.
								rows = 1;
							}
						}
					}
				}
			}
		}
		// convert to a zero-based index; -1 stays as "not found"
		if (rows > -1) {
			// A 3D wavelength with 0 z steps ends at -1 here, the same value as "not found".
			--rows;
			if ( rows < 0) {
				Debug.debug("findMidZByWavelengthIndex() this is an exception case that should not have happened for a midZ: " + rows);
			}
		}
		
		return rows;
	}
	
		
	public String findWavelengthLabelByWavelengthIndex(int waveIndex) {

		StringBuffer channelLabel = new StringBuffer();

		channelLabel.append(_getChannelLabel(this.getProtocol(), waveIndex));

		return channelLabel.toString();
	}
	
	
	/**
	 * Finds the first image, in sorted order, whose file is present, and returns its well ID,
	 * field, time, z and wave. Only the first image of each run with the same wave, time, field
	 * and well label is probed. Lookups go through m_ImageIdentifierMap, so refreshMap must have
	 * run first.
	 */
	public WFTZCKey findFirstImage() {
		PerfUtil.PerfMark mark = PerfUtil.getMark(this);
		Images images = getImagesElement();
		String imgDir = images != null ? images.getPath() : null;

		EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "Searching images...", true);

		// The images element must be non-null here; imgDir above tolerates null but this call does
		// not.
		List<Image> sortedImages = getImagesElement().getSortedImages();
		String wellId = "";
		int fieldIndex = -1;
		int timeIndex = -1;
		int zIndex = -1;
		int wvIndex = -1;
		ControlWellType ctrlWellType = null;
		int maxWave = -1;
		int maxField = -1;
		int maxTime = -1;
		String maxWellLabel = "";
		int maxZ=0;
		
		HashSet<String> foundFiles = null;
		if (PerformanceManager.getSharedInstance().isUseFileExists()) {
			foundFiles = FileUtility.listFilesInDir(imgDir);
		}
		
		// This is the highest zero-based mid z over all wavelengths. Each probe below starts here
		// and counts down to 0.
		maxZ=findLargestMidZOfAllWavelengths();
		
		ChannelConsistency consistency = hasConsistentChannels();
		
		// The max* variables hold the current image's indices, not running maxima. When a probe
		// succeeds, the labeled break leaves both loops.
		aSearch_loop:
			for (Image img : sortedImages) {
				boolean increased = false;
				if (img.getWaveIndex() != maxWave) {
					maxWave = img.getWaveIndex();
					increased = true;
				}
				if (img.getTimeIndex() != maxTime) {
					maxTime = img.getTimeIndex();
					increased = true;
				}
				if (img.getFieldIndex() != maxField) {
					increased = true;
					maxField = img.getFieldIndex();
				}
				if (!maxWellLabel.equals(img.getWellLabel())) {
					increased = true;
					maxWellLabel = img.getWellLabel();
				}
				// Consecutive images sharing wave, time, field and well differ only in z. The z
				// probe below already covers them, so they are skipped.
				if (!increased) {
					// only look for the first time for every newly found field/TP/Wave
					continue;
				}
				
				// search downwards from the largest mid z for an existing image file
				for (int zIdx = maxZ; zIdx >= 0; --zIdx) {
					int uZIdx = zIdx;
					// With CONSISTENT channels the probe uses zIdx as is. The other two cases
					// remap it per wavelength. The wave index is used as a position in the
					// protocol's wavelength list.
					if (consistency == ChannelConsistency.INCONSISTENT || consistency == ChannelConsistency.MIXED_CONSISTENT) {
						// this is the case where we have an inconsistent number of z steps for the wavelengths
						// set the z slice according to the wavelength's midZ
						Wavelength wav = this.getProtocol().getWavelengths().get(maxWave);
						
						// For INCONSISTENT, the probe starts at this channel's own zsteps / 2 and
						// walks down. For example, with maxZ = 4 and a 5-step channel, it probes
						// 2, 1, 0, -1, -2. Negative indices never match a key.
						int diff = zIdx - maxZ;
						int zsteps = wav.getNumZ_steps(true);
						if (consistency == ChannelConsistency.INCONSISTENT) {
							uZIdx = (zsteps / 2) + diff;
						} else if (consistency == ChannelConsistency.MIXED_CONSISTENT) {
							// this is the case where there are both 2d and 3d files;
							// a wavelength with a single z step only has z slice 0
							if (zsteps == 1) {
								// Under MIXED_CONSISTENT, a single-step channel probes z 0 on
								// every iteration. Multi-step channels use zIdx unchanged.
								uZIdx = 0;
							}
						}
					}
					if (doesFileExist(maxWave, maxField, maxTime, uZIdx, maxWellLabel, foundFiles)) {
						wvIndex = maxWave;
						fieldIndex = maxField;
						timeIndex = maxTime;
						// This stores the loop's zIdx, not the remapped uZIdx that was probed, so
						// the two differ under INCONSISTENT.
						zIndex = zIdx;
						wellId = WellInfo.wellLabelToWellId(maxWellLabel); 
						ctrlWellType = this.getProtocol().getPlateMap().getControlMap().getControlWells().get(wellId);
						break aSearch_loop;
					}
				}
			}
		EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "Searching images...Done", true);
		mark.mark("Found initial images");
		
		// If nothing is found, the key holds an empty well ID, -1 indices and a null control well
		// type.
		return new WFTZCKey(wellId, fieldIndex, timeIndex, zIndex, wvIndex, ctrlWellType);
	}
	
	

	/**
	 * Given an Image object, this method will return the relative timestamp 
	 * in seconds
	 */
	public double getRelativeTimeStamp_sec(Image image) {
		Double returnValue = Double.MAX_VALUE;
		
		if (getImagesElement() != null && getImagesElement().getImageSet() != null) {
			List<Image> sortedImages = getImagesElement().getSortedImages();
			if (!sortedImages.isEmpty()) {
				Image firstImage = sortedImages.get(0);
				// Measured from the first image in sorted order. Returns Double.MAX_VALUE when the
				// set is empty.
				returnValue = image.getTimestamp_sec() - firstImage.getTimestamp_sec();	
			}
		}
		
		return returnValue;
	}

	public void setShouldDisplayReviewMode(boolean shouldDisplayReviewMode) {
		this.m_ShouldDisplayReviewMode = shouldDisplayReviewMode;
	}
	
	public boolean shouldDisplayReviewMode() {
		return m_ShouldDisplayReviewMode;
	}

	
	public static class WFTZCKey {
		public final String wellId;
		public final int    fieldIndex;
		public final int    timeIndex;
		public final int    zIndex;
		public final int wvIndex;
		public final ControlWellType controlWellType;
		/**
		 * Uses a fresh ControlWellType rather than null.
		 */
		public WFTZCKey(String wellId, int fieldIndex, int timeIndex, int zIndex, int wvIndex) {
			this(wellId, fieldIndex, timeIndex, zIndex, wvIndex, new ControlWellType());
		}
		public WFTZCKey(String wellId, int fieldIndex, int timeIndex, int zIndex, int wvIndex, ControlWellType ctrlWellType) {
			this.fieldIndex = fieldIndex;
			this.timeIndex = timeIndex;
			this.zIndex = zIndex;
			this.wvIndex = wvIndex;
			this.wellId = wellId;
			this.controlWellType = ctrlWellType;
		}
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// Prints well, field, time, z, wave, for example "B03 1 0 2 0". The trailing extra
			// argument is ignored by String.format.
			return String.format(
					"%s %d %d %d %d",
					wellId, fieldIndex, timeIndex, zIndex, wvIndex, wellId
			);
		}
		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			// controlWellType is not part of equality or hashCode. Keys from wftzcKey therefore
			// find entries regardless of their control type.
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			WFTZCKey other = (WFTZCKey) obj;
			if (fieldIndex != other.fieldIndex)
				return false;
			if (timeIndex != other.timeIndex)
				return false;
			if (wellId == null) {
				if (other.wellId != null)
					return false;
			} else if (!wellId.equals(other.wellId))
				return false;
			if (wvIndex != other.wvIndex) {
				return false;
			}
			if (zIndex != other.zIndex)
				return false;
			return true;
		}
		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + fieldIndex;
			result = prime * result + timeIndex;
			result = prime * result + ((wellId == null) ? 0 : wellId.hashCode());
			result = prime * result + wvIndex;
			result = prime * result + zIndex;
			return result;
		}
	}
}
