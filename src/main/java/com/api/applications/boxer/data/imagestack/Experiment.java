/*
 * Holds the file locations and wavelength list of one experiment and turns per-image indices into
 * output file paths. Both path builders ask TiffNamer for a base name, using the user's naming
 * convention from the preference config, the scan setup from the application window's scan manager
 * and the stored wavelengths. They then add an extension and prefix the destination folder. The
 * job title reuses the TIFF path builder, and attaching a tree node also passes it to the saving
 * task if one is already set.
 */
package com.api.applications.boxer.data.imagestack;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.SavingToNetworkDriveTask;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.icsconnector.data.ScanSetupInfo;

import java.io.File;
import java.util.List;
import java.util.UUID;

import javax.swing.tree.DefaultMutableTreeNode;

public class Experiment {

	private String xdceFilePath;
	private UUID xdceUUID;
	
	private List<Wavelength> wavelengths = null;
	private String imageStackDestinationFolder;
	private String tiffFileName; 
	private ImageStack imageStack;
	private String xdceName;
	private File xdceFile;
	private SavingToNetworkDriveTask m_PossibleSavingToNetworkDriveTask = null;
	private DefaultMutableTreeNode m_ExpermentNode = null;

	public File getXdceFile() {
		return xdceFile;
	}

	public void setXdceFile(File xdceFile) {
		this.xdceFile = xdceFile;
	}

	public String getXdceName() {
		return xdceName;
	}

	public void setXdceName(String xdceName) {
		this.xdceName = xdceName;
	}

	public ImageStack getImageStack() {
		return imageStack;
	}

	public void setImageStack(ImageStack imageStack) {
		this.imageStack = imageStack;
	}

	public SavingToNetworkDriveTask getPossibleSavingToNetworkDriveTask() {
		return m_PossibleSavingToNetworkDriveTask;
	}

	public void setPossibleSavingToNetworkDriveTask(SavingToNetworkDriveTask task) {
		m_PossibleSavingToNetworkDriveTask = task;
	}

	public DefaultMutableTreeNode getExpermentNode() {
		return m_ExpermentNode;
	}

	public void setExpermentNode(DefaultMutableTreeNode experimentNode) {
		m_ExpermentNode = experimentNode;
		// Only a task that is already present gets the node; a task set after this call is not
		// updated.
		if (m_PossibleSavingToNetworkDriveTask != null) {
			m_PossibleSavingToNetworkDriveTask.setExperimentRootTreeNode(experimentNode);
		}
	}
	
	public synchronized void finishGenerateOutputImageFile(Image imageModel) {
	}
	
	public synchronized void finishGenerateOutputImageFile(String wellLabel, boolean bIsWVImageGeneratioNInProgress, final String modeName, final int fieldIndex, final int waveIndex, final int timeIndex, 
			final int zIndex, final int yIndex, final int timelapse_h, final int timelapse_m,  
			final String exFilter2, final String emFilter2, final float pixelSizeX, final float pixelSizeY, final float pixelSizeZ, final float originX, final float originY, final float originZ,
			final float timeIntervalInSec ) {
		
	}

	/**
	 * Returns the full .tif path, or null when no destination folder is set; in both cases the
	 * generated file name is stored in tiffFileName, and each call overwrites it.
	 */
	public String getOutputImageFilePath(final String wellLabel,final boolean bIsWVImageGenerationInProgress,
			final int fieldIndex, final int waveIndex, final int timeIndex, 
			final int zIndex, final int yIndex, final long timelapse_h, 
			final long timelapse_m, final int channelIndex, final int temperatureIndex, 
			final String modeName, final String wvname, final int systemIndex) {
		
		String fullOutputImageName = null;
		String filePathBase = null;

		filePathBase = TiffNamer.buildTiffName(BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo().getUserFileNamingConvention(),
				bIsWVImageGenerationInProgress,
				BoxerAppWindow.getSharedInstance().getScanManager().getScanSetupInfo(),
				channelIndex,
				temperatureIndex,
				wavelengths,
				wellLabel,
				fieldIndex,
				false,
				"", // acquisition name is left empty here
				modeName,
				wvname,
				systemIndex,
				waveIndex,
				timeIndex,
				zIndex,
				yIndex,
				timelapse_m,
				timelapse_h);

		// Example: a base name of "B02_fld1" gives the file name "B02_fld1.tif", and with folder
		// "out" the result is "out" + separator + "B02_fld1.tif".
		tiffFileName = filePathBase + ".tif";

		if(imageStackDestinationFolder != null)
			fullOutputImageName = imageStackDestinationFolder + File.separator + tiffFileName;
		

		return fullOutputImageName;
	}
	
	/**
	 * Builds the .dv path with the in-progress flag true, temperature index 1 and fixed zero
	 * values for several naming inputs. Unlike the TIFF builder, it returns an empty string
	 * instead of null when no destination folder is set.
	 */
	public String getOriginalDVImageFilePath(final String wellLabel,
	final int fieldIndex, final int waveIndex, final int timeIndex,
	final int zIndex, final long timelapse_h,
	final int channelIndex,
	final String modeName, final String wavelengthName,  final int systemIndex ) {

		ScanSetupInfo scanSetup = BoxerAppWindow.getSharedInstance().getScanManager().getScanSetupInfo();
		//get the file base name
		String filePathBase = TiffNamer.buildTiffName(BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo().getUserFileNamingConvention(),
				true,
				scanSetup,
				channelIndex,
				1,
				wavelengths,
				wellLabel,
				fieldIndex,
				false,
				"", // acquisition name is left empty here
				modeName,
				wavelengthName,
				systemIndex,
				waveIndex,
				timeIndex,
				0,
				zIndex,
				0L,
				0L);
		String filePathName = filePathBase.toString() + ".dv";
		String fullOriginalImageName = "";
		if(imageStackDestinationFolder != null)
			fullOriginalImageName = imageStackDestinationFolder + File.separator + filePathName;
		return fullOriginalImageName;
	}
	
	public String getJobTitle(String wellLabel, final int fieldIndex, final int waveIndex, final int timeIndex,
	final int channelIndex,
	final long timelapse_h,
	final long timelapse_m,
	final int temperatureIndex,
	String modeName, String emFilterName, int systemIndex) {
		String jobtitle = "";
		// The title is just the file-name part of a TIFF path built with the in-progress flag true
		// and z index 0. Building it also overwrites tiffFileName.
		jobtitle =  new File(getOutputImageFilePath(wellLabel, true, fieldIndex, waveIndex, timeIndex, 0, channelIndex, timelapse_h, timelapse_m, temperatureIndex, 1, modeName, emFilterName, systemIndex)).getName();

		return jobtitle;
	}


	public void jobCancelled(final String wellLabel, final int fieldIndex, final int waveIndex, final int timeIndex,
			 								final int zIndex, final int channelIndex, final String modeName, final String wavelengthName ) {
		
	}

	public void jobFailed(final String wellLabel, final int fieldIndex, final int waveIndex, final int timeIndex,
			 								final int zIndex, final int channelIndex, final String modeName, final String wavelengthName ) {

	}

	/**
	 * Returns " wix " followed by index when the candidate label for the wavelength at index
	 * matches two or more wavelength labels. Otherwise it returns null, including when the
	 * wavelength list is null or empty.
	 */
	private String _appendIndexForNonUniqueWavelength(final String onGoingNamingResultBase, String fullName, final int index) {
		
		String ret = null;
		String displayName = null;
		boolean isUserdefined = false;
		String bfimage = null;
		if ( wavelengths != null && wavelengths.size() > 0) {
			Wavelength wv = wavelengths.get(index);
			if ( (wv != null) ) {
				bfimage = wv.getImageModeName();
				if ( (wv.isUser_defined() ) ) {
					isUserdefined = wv.isUser_defined();
					if (wv.getName() != null &&  wv.getName().length() > 0)
						displayName =  wv.getName();
					else
						isUserdefined = false;	
				}
			}	
		}
		// By default the candidate is the base + " - " + fullName. A user-defined wavelength with
		// a non-empty name replaces the base with that name, and a non-user-defined one with base
		// "Brightfield" becomes "TL-" + image mode + fullName, with no separator.
		String candidateName = onGoingNamingResultBase + " - " + fullName;
		
		if (isUserdefined) {
			if ( displayName != null && displayName.length() > 0)
				candidateName = displayName + " - " + fullName;
		} else {
			if (onGoingNamingResultBase.equals( "Brightfield")) {
				candidateName = "TL-" + bfimage + fullName;
			}
		}
		

		String str = null;
		if ( wavelengths != null && wavelengths.size() > 0) {
			// Starting at -1 means one match leaves the counter at 0. Example: two matching labels
			// take it from -1 to 0 to 1, so index 3 gives " wix 3".
			int nonUniqueCounter = -1; // set the first one to 0
		    // A named wavelength's label is its name + " - " + emission filter. An unnamed
		    // non-user-defined one uses its excitation filter, or "TL-" + image mode for
		    // Brightfield, followed by " - " + emission filter. Labels are compared ignoring case.
		    for (Wavelength wv : wavelengths) {
		    	if ( (wv.isUser_defined() )) {
		    		if (wv.getName() != null &&  wv.getName().length() > 0)
		    			str = wv.getName()  + " - " + wv.getEmFilterName();
		    	} else {
		    		if (wv.getName() != null && wv.getName().length() > 0)
	    				str = wv.getName() + " - " + wv.getEmFilterName();
	    			else {
	    				if ( wv.getExFilterName().equals("Brightfield")) {
	    					bfimage = wv.getImageModeName();
	    					str = "TL-"+bfimage +" - " + wv.getEmFilterName();
	    				}
	    				else
	    					str = wv.getExFilterName() + " - " + wv.getEmFilterName();
	    			}
		    	}
		    	if ( str != null )
		    		if (str.equalsIgnoreCase(candidateName))
		    			nonUniqueCounter ++;
		    }
		    
		    if (nonUniqueCounter > 0)
		    	ret =  " wix " + Integer.toString(index);
		    else ret = null; // even when idex is 0.
		}	

		return ret;	

	}	
	
	
	public String getXdceFilePath() {
		return xdceFilePath;
	}

	public void setXdceFilePath(String xdceFilePath) {
		this.xdceFilePath = xdceFilePath;
	}

	public UUID getXdceUUID() {
		return xdceUUID;
	}

	public void setXdceUUID(UUID xdceUUID) {
		this.xdceUUID = xdceUUID;
	}

	public void setWavelengths(List<Wavelength> wavelengths) {
		this.wavelengths = wavelengths;
	}

	public List<Wavelength> getWavelengths() {
		return wavelengths;
	}

	public String getImageStackDestinationFolder() {
		return imageStackDestinationFolder;
	}

	public void setImageStackDestinationFolder(String imageStackDestinationFolder) {
		this.imageStackDestinationFolder = imageStackDestinationFolder;
	}
	
	
}
