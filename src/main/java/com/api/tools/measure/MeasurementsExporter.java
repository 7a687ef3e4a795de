/*
 * Writes measurement data to CSV files in three layouts: the current measurement table, a
 * multi-channel line intensity profile, and a list of captured measurement sets. Each layout has a
 * public entry point that opens a save dialog and one that writes straight to a given file. The
 * dialog entry points suggest a name built from the image filename plus a suffix, and write only
 * when a file was selected and the dialog returned 0. All writing happens in the private save
 * methods, which add ".csv" when needed, end every line with CR LF, and log any exception instead
 * of throwing it.
 */
package com.api.tools.measure;

import com.api.framework.charting.model.IChartModel;
import com.api.framework.file.FileUtility;
import com.api.framework.file.filters.CSVFilter;
import com.api.framework.util.Debug;
import com.api.image.FiveDImage;
import com.api.image.formats.CompositeImage;
import com.api.ui.dialogs.FileChooserDialogFactory;
import com.api.ui.dialogs.FileChooserDialogInterface;

import java.awt.Window;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MeasurementsExporter {
	
	
	
	
	/**
	 * The suggested name is the image filename run through FileUtility.getFilenameNoSuffix plus
	 * "_measurements". A null selection returns before the dialog state is checked.
	 */
	public static void exportMeasurementsToCSVFile(Window owner, MeasureModel model) {	
		FileChooserDialogInterface saveDialog = FileChooserDialogFactory.getInstance(owner);
        saveDialog.setFileFilter(new CSVFilter());
        String fullFileName = model.get5DImage().getFilename();
        String baseFilename = FileUtility.getFilenameNoSuffix(fullFileName);
        saveDialog.setBaseSaveFilename(baseFilename + "_measurements");
        int state = saveDialog.showSaveDialog(owner, "Save Measurements As CSV File.", "csv");
        File selectedFile = saveDialog.getSelectedFile();
        if (selectedFile == null) {
        	return;
        }

        // 0 = file approved in the save dialog
        if (state == 0) {
        	_saveMeasureModelAsCSVFile(selectedFile, model);
        }
	}
	
	
	
	
	/**
	 * Same dialog flow as the measurement export, with a "_line" suffix; the chart model supplies
	 * the profile data.
	 */
	public static void exportLineProfileToCSVFile(Window owner, MeasureModel model, IChartModel chartModel) {
		FileChooserDialogInterface saveDialog = FileChooserDialogFactory.getInstance(owner);
        saveDialog.setFileFilter(new CSVFilter());
        String fullFileName = model.get5DImage().getFilename();
        String baseFilename = FileUtility.getFilenameNoSuffix(fullFileName);
        saveDialog.setBaseSaveFilename(baseFilename + "_line");
        int state = saveDialog.showSaveDialog(owner, "Save Line Profile As CSV File.", "csv");
        File selectedFile = saveDialog.getSelectedFile();
        if (selectedFile == null) {
        	return;
        }
        if (state == 0) {
        	_saveLineProfileAsCSVFile(selectedFile, model, chartModel);
        }
	}
	
	
	
	/**
	 * Skips the dialog; the given file still gets ".csv" appended when its path lacks it.
	 */
	public static void exportLineProfileToSpecifiedCSVFile(File file, MeasureModel model, IChartModel chartModel) {
		_saveLineProfileAsCSVFile(file, model, chartModel);
	}
	
	
	public static void exportMeasurementsToSpecifiedCSVFile(File file, MeasureModel model) {	
		_saveMeasureModelAsCSVFile(file, model);
	}
	
	
	/**
	 * With zero captures nothing happens, not even the dialog. The guard matters because the
	 * suggested name is read from the capture at index 0.
	 */
	public static void exportCapturedMeasurementsToCSVFile(Window owner, CapturedMeasurementsManager capturedMeasurementsManager) {		
		if (capturedMeasurementsManager.getNumCapturedMeasurements() > 0) {
			FileChooserDialogInterface saveDialog = FileChooserDialogFactory.getInstance(owner);
	        saveDialog.setFileFilter(new CSVFilter());
	        String fullFileName = capturedMeasurementsManager.getCapturedMeasurementAtIndex(0).getImageFilename();
	        String baseFilename = FileUtility.getFilenameNoSuffix(fullFileName);
	        saveDialog.setBaseSaveFilename(baseFilename + "_captured_measurements");
	        int state = saveDialog.showSaveDialog(owner, "Save Captured Measurements As CSV File.", "csv");
	        File selectedFile = saveDialog.getSelectedFile();
	        if (selectedFile == null) {
	        	return;
	        }
	        if (state == 0) {
	        	_saveCapturedMeasurementsAsCSVFile(selectedFile, capturedMeasurementsManager);
	        }
		}        
	}
	
	
	public static void exportCapturedMeasurementsToSpecifiedCSVFile(File file, CapturedMeasurementsManager capturedMeasurementsManager) {
		_saveCapturedMeasurementsAsCSVFile(file, capturedMeasurementsManager);
	}
	
	
	
	

	/**
	 * Output is a File line and a Date line, then for each capture a blank line, its label, its
	 * method, a header and one row per value. The File line comes from capture 0, so at least one
	 * capture is expected.
	 */
	private static void _saveCapturedMeasurementsAsCSVFile(File file, CapturedMeasurementsManager capturedMeasurementsManager) {
		char[] newline = {(char) 0x0D, (char) 0x0A};	// Carriage Return & Line Feed
		
		try {
			String fileName = file.getAbsolutePath();
			// The check only asks whether ".csv" occurs anywhere in the path. For example
			// "/data/run.csv.bak" is kept unchanged rather than becoming "/data/run.csv.bak.csv".
			if (fileName.lastIndexOf(".csv") == -1) {
				fileName += ".csv";
			}
			
			
			BufferedWriter out = new BufferedWriter(new FileWriter(fileName));
			String filename = capturedMeasurementsManager.getCapturedMeasurementAtIndex(0).getImageFilename();
			out.write("File:" + filename + String.valueOf(newline));
			
			// The pattern gives the full month name, a two-digit day, the year and a 12-hour time
			// with an AM/PM marker.
			String dateString = "Date:" + (new SimpleDateFormat("MMMMM dd yyyy 'at' hh:mm:ss aaa")).format(new Date()) + String.valueOf(newline);
			out.write(dateString);
			
			int numMeasurements = capturedMeasurementsManager.getNumCapturedMeasurements();
			for (int k = 0; k < numMeasurements; k++) {
				CapturedMeasurements measurements = capturedMeasurementsManager.getCapturedMeasurementAtIndex(k);
				out.write(String.valueOf(newline));
				String captureLabel = "Capture Label:" + measurements.getLabel() + String.valueOf(newline);
				out.write(captureLabel);
				
				String measureMethod = "Measure Method:";
				int method = measurements.getMeasurementMethod();
				// Codes 0 to 3 map to method names. Any other code replaces the whole string with
				// an empty one, so even the "Measure Method:" prefix is dropped and only the CR LF
				// is written.
				switch (method) {
					case 0: measureMethod += "Standard Two Point"; break;
					case 1: measureMethod += "Single Reference"; break;
					case 2: measureMethod += "Leap Frog"; break;
					case 3: measureMethod += "Multiple Segment"; break;	
					default: measureMethod = ""; break;
				}
				
				out.write(measureMethod);
				out.write(newline, 0, 2);
				out.write(" , Line #, Distance" + String.valueOf(newline));
				
				float[] values = measurements.getDataValues();
				int length = values.length;
				for (int i = 0; i < length; i++) {	
					// The leading " ," leaves the first column blank and line numbers start at 1.
					// For example i = 0 with value 2.5 writes " ,1,2.5".
					String line = " ," + (i + 1) + "," + values[i] + String.valueOf(newline);
					out.write(line);
				}
			}
			
			out.close();
			
		} catch (Exception e) {			
			Debug.warn("Failed to save measurements CSV file!", e);
		}
	}
	
	
	
	

	  
	/**
	 * Writes the File and Date lines and the method line, then the model's column names and every
	 * row. Each table line starts with a blank first column, matching the captured-measurements
	 * layout.
	 */
	private static void _saveMeasureModelAsCSVFile(File file, MeasureModel data) {
		char[] newline = {(char) 0x0D, (char) 0x0A};	// Carriage Return & Line Feed
		
		try {
			String fileName = file.getAbsolutePath();
			if (fileName.lastIndexOf(".csv") == -1) {
				fileName += ".csv";
			}
			
			BufferedWriter out = new BufferedWriter(new FileWriter(fileName));
			FiveDImage img = data.get5DImage();
			String fullFilename = img.getFullFilename();
			// a composite of the channels (data review) has no file of its own: the file of its first channel
			if (fullFilename == null && img instanceof CompositeImage && !((CompositeImage) img).getImages().isEmpty())
				fullFilename = ((CompositeImage) img).getImages().iterator().next().getFullFilename();
			// If no filename was found, string concatenation writes the literal "File:null".
			String fileLine = "File:" + fullFilename + String.valueOf(newline);
			out.write(fileLine);
			
			String dateString = "Date:" + (new SimpleDateFormat("MMMMM dd yyyy 'at' hh:mm:ss aaa")).format(new Date()) + String.valueOf(newline);
			out.write(dateString);
			
			int method = data.getMeasureMethod();
			String measureMethod = "Measure Method:";
			switch (method) {
				case 0: measureMethod += "Standard Two Point"; break;
				case 1: measureMethod += "Single Reference"; break;
				case 2: measureMethod += "Leap Frog"; break;
				case 3: measureMethod += "Multiple Segment"; break;	
				default: measureMethod = ""; break;
			}
			
			out.write(measureMethod);
			out.write(newline, 0, 2);
			
			int columnCount = data.getColumnCount();
			int rowCount = data.getRowCount();
			
			// Write column names
			out.write(" ,");
			// Commas go between names and CR LF follows the last one. With zero columns no newline
			// is written after the " ," prefix.
			for (int c = 0; c < columnCount; c++) {
				String columnName = data.getColumnName(c);
				out.write(columnName);
				if (c < columnCount - 1) {
					out.write(",");
				}
				else {
					out.write(newline, 0, 2);
				}				
			}
			
			// Write row data
			for (int r = 0; r < rowCount; r++) {
				out.write(" ,");
				for (int c = 0; c < columnCount; c++) {
					// Each cell is cast to String. A non-String value raises ClassCastException,
					// which the catch below logs, leaving the file cut short.
					String value = (String) data.getValueAt(r, c);
					out.write(value);
					if (c < columnCount - 1) {
						out.write(",");
					}
					else {
						out.write(newline, 0, 2);
					}	
				}
			}
			
			out.close();

		}
		catch (Exception e) {
			Debug.warn("Unable to save measurements in CSV file.", e);
		}
		
	}
	
	
	  
	/**
	 * Header block: an optional image-file line, a date, then point count, channel count, line
	 * width and spacing. After a blank line comes a header and one row per sample point.
	 */
	private static void _saveLineProfileAsCSVFile(File file, MeasureModel model, IChartModel chartModel) {
		char[] newline = {(char) 0x0D, (char) 0x0A};	// Carriage Return & Line Feed
		
		try {
			String fileName = file.getAbsolutePath();
			if (fileName.lastIndexOf(".csv") == -1) {
				fileName += ".csv";
			}
			
			BufferedWriter out = new BufferedWriter(new FileWriter(fileName));
			FiveDImage img = model.get5DImage();
			String fullFilename = img.getFullFilename();
			if (fullFilename != null) {
				String fileLine = "Image File: " + fullFilename + String.valueOf(newline);
				out.write(fileLine);
			}
			
			String dateString = "Date, " + (new SimpleDateFormat("dd MMMMM yyyy',' hh:mm:ss aaa")).format(new Date()) 
			        + String.valueOf(newline);
			out.write(dateString);
						
			out.write(String.valueOf(newline));
			
			// capture data to write
			float[][][] lineProfiles = chartModel.getLineProfiles();
			
			// write data set meta data and capture parameters
			out.write(String.format("Num Points,%d", lineProfiles[0][0].length) + String.valueOf(newline));
			int numChannels = lineProfiles.length;
			out.write(String.format("Num Channels,%d", numChannels) + String.valueOf(newline));
			// Two decimals, so a width of 3 is written as "3.00".
			out.write(String.format("Line Width,%.2f", chartModel.getLineWidth()) + String.valueOf(newline));
			out.write(String.format("Data Spacing,%.2f", chartModel.getDataSpacing()) + String.valueOf(newline));
			
			out.write(String.valueOf(newline));


			// write column headers
			out.write("point, i, j");
			numChannels = lineProfiles.length;
			for (int i = 0; i < numChannels; i++) {
				out.write(", intensity_ch" + i);
			}			
			out.write(String.valueOf(newline));
			
			// write data for each point							
			for (int ip = 0; ip < lineProfiles[0][0].length; ip++) {
				// Points are numbered from 0, unlike the 1-based line numbers of the other
				// layouts. Coordinates are rounded to whole numbers, so 12.6 is written as "13".
				out.write(String.format("%d,%.0f,%.0f", ip, 
						lineProfiles[0][1][ip], lineProfiles[0][2][ip]));
				for (int iw = 0; iw < lineProfiles.length; iw++) {
					// One intensity column per channel, each with one decimal, in the same order
					// as the intensity_ch headers.
					out.write(String.format(",%.1f", lineProfiles[iw][0][ip]));
				}						
				out.write(String.valueOf(newline));				
			}

			out.close();
		}
		catch (Exception e) {
			Debug.warn("Unable to save measurements in CSV file.", e);
		}
		
	}	
	
}
