/*
 * Builds a CellProfiler CSV from the shared image stack when its protocol asks for that output.
 * Each image's filename is grouped into one row per plate, well, field, z and time position, with
 * one filename slot for each protocol wavelength. Rows are held in a TreeMap ordered by
 * ImageSorter, so the rows come out sorted and the comparator alone decides which images share a
 * row. The header is written first, then one line per row. Any failure is logged as a warning and
 * is not thrown.
 */
package com.api.icsconnector.data;

import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackShared;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.framework.file.FileUtility;
import com.api.framework.util.Debug;
import com.api.icsconnector.utils.PlateUtility;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class CellProfilerExportJob {

	
	// headers
	private final static String FILENAME_HEADER_STR = "Image_FileName_";
	private final static String PLATEID_HEADER_STR = "Metadata_plateID";
	private final static String WELL_HEADER_STR = "Metadata_well";
	private final static String FIELD_HEADER_STR = "Metadata_field";
	private final static String ZINDEX_HEADER_STR = "Metadata_zIndex";
	private final static String TIMEINDEX_HEADER_STR = "Metadata_timeIndex";

	/**
	 * The folder argument is not kept. The output location comes from the image stack when doWork
	 * runs.
	 */
	public CellProfilerExportJob(File _tmpFolder) {

		
	}
	
	/**
	 * Does nothing if the shared stack or its protocol is null. The info log runs whenever a
	 * protocol exists, even when CellProfiler output is off.
	 */
	public void doWork() {

		ImageStack imageStack = ImageStackShared.getSharedInstance();
		if (imageStack != null) {
			AcquisitionProtocol protocol = imageStack.getProtocol();
			if (protocol != null) {
				
				if (protocol.getOutput().shouldSaveAsCellProfiler()) {

					// we only export a cell profiler file if the user 
					// specifies it
					
					try {
					
						// figure out all the wavelengths
						int nwaves = protocol.getWavelengths().size();
						
						// prepare the export data.  some filters might not have images
						// so we'll use a treemap and keys to create the set of data.
						
						Map<Key, String []> exportData = new TreeMap<Key, String[]>(new ImageSorter());
						
						// figure out which files exist and the wavelength
						// array that they should be placed in.
						
						for (Image image : imageStack.getImagesElement().getImageSet()) {

							// the image's well numbers are 1-based, WellInfo
							// expects 0-based indices
							WellInfo wellInfo = new WellInfo();
							wellInfo.setWellCol(image.getWellColNum() - 1);
							wellInfo.setWellRowLabel(PlateUtility.getPlateRowLabel(image.getWellRowNum() - 1));

							// The plate id is the protocol name, so every row in one export
							// carries the same plate id. Only the well, field, z and time values
							// differ between rows.
							Key key = new Key(protocol.getNameP(), wellInfo.getStdWellLabel(),
									image.getFieldIndex(), image.getZIndex(), image.getTimeIndex());
							
							// The first image seen for a position creates a row of nwaves null
							// slots. A wavelength with no image keeps its null, and
							// StringUtils.join writes that as an empty cell.
							if (!exportData.containsKey(key)) {
								exportData.put(key, new String [nwaves]);  
							}

							// The wave index must lie in 0..nwaves-1. An index outside that range
							// throws, the outer catch logs it, and no file is written. A second
							// image with the same position and wave index replaces the first
							// filename.
							exportData.get(key)[image.getWaveIndex()] = image.getFilename();
						}



						// The CSV goes to the stack's destination folder, named as the protocol
						// name followed by "_CellProfiler.csv".
						File outputFile = Paths.get(imageStack.getImageStackDestinationFolder()).resolve(protocol.getNameP() + "_CellProfiler.csv").toFile();
						OutputStreamWriter writer = FileUtility.createOutputStreamFile(outputFile.toString());
						_writeHeader(writer, protocol);
						for (Map.Entry<Key, String[]> entry : exportData.entrySet()) {
							_writeEntry(writer, entry);
						}
						writer.close();
						
					} catch (Exception e) {
						Debug.warn("Failed to export to CellProfiler", e);
					}
					 
				}
				Debug.info("Export to CellProfiler doing work...");
			}
		}
	}
	
	

	
	/**
	 * The row is the filenames in wave-index order, then the five key values. With two wavelengths
	 * it reads "f1,f2,plate,well,field,z,time", which matches the header's column order.
	 */
	private void _writeEntry(OutputStreamWriter writer,
			Map.Entry<Key, String[]> entry) throws IOException {

		writer.write(StringUtils.join(entry.getValue(), ","));
		writer.write(",");
		writer.write(entry.getKey().toString());
		writer.write("\n");
	}

	/**
	 * There is one filename column per wavelength, in the protocol's list order, each with a
	 * trailing comma. Cells line up with these columns only if each image's wave index follows
	 * that same order.
	 */
	private void _writeHeader(OutputStreamWriter writer, AcquisitionProtocol protocol) throws IOException {
		// write the headers in the correct order
		for (Wavelength wavelength : protocol.getWavelengths()) {
			writer.write(FILENAME_HEADER_STR + wavelength.getEmFilterName() + ",");
		}

		String [] headers = new String[] { PLATEID_HEADER_STR,
				WELL_HEADER_STR,
				FIELD_HEADER_STR,
				ZINDEX_HEADER_STR, 
				TIMEINDEX_HEADER_STR };
		
		writer.write(StringUtils.join(headers, ","));
		writer.write("\n");
	}

	
	/**
	 * Identifies one CSV row, meaning one imaged position. Inside the TreeMap, identity is decided
	 * by ImageSorter, not by equals.
	 */
	private class Key {

		public String plateId;
		public String wellId;
		public int fieldIndex;
		public int zIndex;
		public int tIndex;
		
		public Key(String plateId, String wellId, int fieldIndex, int zIndex, int tIndex) {
			super();
			this.plateId = plateId;
			this.wellId = wellId;
			this.fieldIndex = fieldIndex;
			this.zIndex = zIndex;
			this.tIndex = tIndex;
		}

		@Override
		public String toString() {
			return plateId + "," + wellId + "," + fieldIndex
					+ "," + zIndex + "," + tIndex;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Key other = (Key) obj;
			// Keys from two different export job instances are never equal, even when all five
			// fields match.
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (fieldIndex != other.fieldIndex)
				return false;
			if (plateId == null) {
				if (other.plateId != null)
					return false;
			} else if (!plateId.equals(other.plateId))
				return false;
			if (tIndex != other.tIndex)
				return false;
			if (wellId == null) {
				if (other.wellId != null)
					return false;
			} else if (!wellId.equals(other.wellId))
				return false;
			if (zIndex != other.zIndex)
				return false;
			return true;
		}

		private CellProfilerExportJob getOuterType() {
			return CellProfilerExportJob.this;
		}

	}


	/**
	 * Orders rows by plate id, then well label (string order), then field, z and time. Two keys
	 * that compare as 0 collapse into one row. A null plate id or well label throws here.
	 */
	private class ImageSorter implements Comparator<Key> {

		@Override
		public int compare(Key key1, Key key2) {
			
			// compare plate name
			int returnKey = key1.plateId.compareTo(key2.plateId);
			if (returnKey != 0) {
				return returnKey;
			}

			// compare well name
			returnKey = key1.wellId.compareTo(key2.wellId);
			if (returnKey != 0) {
				return returnKey;
			}

			// compare fieldIndex
			if (key1.fieldIndex != key2.fieldIndex) {
				// The difference gives only the sign of the order. For example, field 1 against
				// field 3 returns -2, so the first key sorts earlier.
				return key1.fieldIndex - key2.fieldIndex;
			}

			// compare zIndex
			if (key1.zIndex != key2.zIndex) {
				return key1.zIndex - key2.zIndex;
			}

			// compare timeIndex
			if (key1.tIndex != key2.tIndex) {
				return key1.tIndex - key2.tIndex;
			}

			return 0;
		}
		
	}
}
