/*
 * Gives scripts a thin set of services backed by the application's shared singletons: logging
 * through Debug, folder paths from the shared preference config, status and progress updates for
 * the main window, overlay renderers for previewing contours and shapes, direct instrument
 * commands through the scan manager, and export of three channels as one 48-bit RGB TIFF. Progress
 * updates are posted to the Swing event thread with invokeLater, so the UI change runs there,
 * possibly after the call has returned. Each overlay call attaches a new renderer to the viewer
 * panel.
 */
package com.api.scripting.impl_p;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.framework.util.RunnableWithArgs;
import com.api.icsconnector.managers.CellCountingManager;
import com.api.icsconnector.managers.ScanManager;
import com.api.iwl.util.PerfUtil;
import com.api.scripting.IJyContourModel;
import com.api.scripting.IJyImageStackImage;
import com.api.scripting.IJyShapeModel;
import com.api.scripting.IJyUtils;
import com.api.tools.cellcounting.CellCountingModel;
import com.api.tools.cellcounting.CellCountingOverlayRenderer;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.TIFFEncodeParam;

import java.awt.Color;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.SwingUtilities;

public class JyUtils implements IJyUtils 
{
	public JyUtils() 
	{
	}

	public String getUserTempFolder() 
	{
		return PreferenceConfigInfo.getSharedInstance().getUserTempFolder();
	}
	
	public String getAnalysisProtocolFolder() 
	{
		return PreferenceConfigInfo.getSharedInstance().getApplicationReviewScanAnalysisDir();
	}

	public void debug(String message) 
	{
		Debug.debug(message);
	}

	public void info(String message) 
	{
		Debug.info(message);
	}

	public void warn(String message) 
	{
		Debug.warn(message);
	}
	

	public void addStatusMessage(String message) 
	{
		BoxerAppWindow.getSharedInstance().displayStatus(message);
	}

	public void addPopupStatusMessage(String message, String title) 
	{
		BoxerAppWindow.getSharedInstance().displayStatus(message,title);
	}

	/**
	 * The flag travels to the event thread inside RunnableWithArgs, which hands it back as the
	 * first element of getArgs(); the runnable then notifies main frame listeners to show or hide
	 * the progress bar.
	 */
	public void showProgressBar(boolean on) 
	{
		Runnable showProgressBarRunnable = new RunnableWithArgs(on)
		{
			public void run() 
			{
				Boolean onArg = (Boolean)getArgs()[0];		
				// 10: show/hide the progress bar
				EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.SET_PROGRESS_BAR_VISIBILITY, new Boolean(onArg), null);
			}			
		};
		SwingUtilities.invokeLater(showProgressBarRunnable);
	}
	
	/**
	 * Same pattern as showProgressBar: progress and message are stored as args 0 and 1 and
	 * unpacked on the event thread before SET_PROGRESS_BAR_VALUE is sent.
	 */
	public void setProgressBarProgress(int progress, String message) 
	{
		Runnable showProgressBarRunnable = new RunnableWithArgs(progress, message)
		{
			public void run() 
			{
				Integer progressArg = (Integer)getArgs()[0];
				String messageArg = (String)getArgs()[1];
				
				// 11: set the progress bar progress
				EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.SET_PROGRESS_BAR_VALUE, new Integer(progressArg), messageArg);
			}			
		};
		SwingUtilities.invokeLater(showProgressBarRunnable);
	}
	
	/**
	 * Draws contours from the cell counting model held by the shared CellCountingManager, not from
	 * a model given by the script; the renderer is enabled before it is attached so it draws as
	 * soon as it is added.
	 */
	public void addPreviewContours(Color cellBorderColor)
	{		
		CellCountingModel model = CellCountingManager.getSharedInstance().getCellCountingModel();
		CellCountingOverlayRenderer renderer = new JyPreviewContourOverlayRenderer(model);
		renderer.setBorderColor(cellBorderColor);
		renderer.setEnabled(true);			   
		BoxerAppWindow.getProtocolByChannelRenderer().getViewerPanel().addOverlayRenderer(renderer);		
	}
	
	public void addPreviewContours(IJyContourModel contourModel, Color cellBorderColor)
	{		
		JyPreviewContourOverlayRenderer renderer = new JyPreviewContourOverlayRenderer(contourModel);
		renderer.setBorderColor(cellBorderColor);
		renderer.setEnabled(true);			   
		BoxerAppWindow.getProtocolByChannelRenderer().getViewerPanel().addOverlayRenderer(renderer);		
	}
	
	public void addPreviewShapes(IJyShapeModel shapeModel)
	{		
		BoxerAppWindow.getProtocolByChannelRenderer().getViewerPanel().addOverlayRenderer(new JyPreviewShapeOverlayRenderer(shapeModel));		
	}
		
	/**
	 * Goes through controlworxQueryString and drops the reply, so a failed send is not visible to
	 * the caller.
	 */
	public void controlworxCommand(String commandString)
	{  	
		controlworxQueryString(commandString);
	}  
	
	/**
	 * Returns the reply of the direct command, or the string "error" when sending throws, because
	 * the exception is caught and result keeps its initial value.
	 */
	public String controlworxQueryString(String commandString)
	{
		String result = "error";
		try 
		{
			result = ScanManager.getSharedInstance().getICCommands().sendDirectCommand(commandString);
		} 
		catch (Exception e) 
		{
		}
		return result;
	}
	  
	  
	  /**
	   * Checks that all non-null channels share one size, reads their data as ints, interleaves
	   * them into a 16-bit-per-sample sRGB raster and encodes it as TIFF, optionally with deflate
	   * compression. Returns false on a size mismatch, when all three images are null, or when
	   * writing fails.
	   */
	  public boolean write48BitTiff(String filename, IJyImageStackImage redImage, IJyImageStackImage greenImage, IJyImageStackImage blueImage, boolean doCompression) 
	  {
		
		IJyImageStackImage originalImages[] = new IJyImageStackImage[3];
		originalImages[0] = redImage;
		originalImages[1] = greenImage;
		originalImages[2] = blueImage;
		// -1 means no non-null image has set the size yet; the first non-null image fixes it and
		// each later one must match.
		int height = -1;
		int width = -1;

		/* verify the images are the correct size, and find the size to make */
		for(IJyImageStackImage channel : originalImages) {
			if(channel == null) {
				Debug.info("Null channel requested in 48-bit Tiff. Blank image will be added."); 
				continue;
			}
			// Example: red at 640x480 and green at 640x512 trip this check on green, so the method
			// returns false before any pixel data is read.
			if((height != -1 && height != channel.getRows()) || (width != -1 && width != channel.getColumns())) {
				Debug.warn("write48BitTiff: image size mismatch. All images must be the same size");
				return false;
			}
			height = channel.getRows();
			width = channel.getColumns();
		}

		// Only reachable with -1 when every channel is null.
		if(height == -1 || width == -1) {
			Debug.warn("create48BitTiff: could not determine image size");
			return false;
		}

		/* unpack each of the data channels */
		PerfUtil.PerfMark marker = PerfUtil.getMark(this);
		int[][] redData = null, greenData = null, blueData = null;

		if(originalImages[0] != null) redData = originalImages[0].getRawDataInt();
		marker.mark("got raw data 0");
		if(originalImages[1] != null) greenData = originalImages[1].getRawDataInt();
		marker.mark("got raw data 1");
		if(originalImages[2] != null) blueData = originalImages[2].getRawDataInt();
		marker.mark("got raw data 2");

		/* 16 bits per sample RGB color model */
		ColorModel rgb48Model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
		WritableRaster rgb48Raster = rgb48Model.createCompatibleWritableRaster(width, height);

		for(int y = 0; y < height; y++) {
			for(int x = 0; x < width; x++) {
				/* interleave the three samples for this pixel */
				int samples[] = new int[3];
				// samples is a fresh zeroed array for each pixel, so a null channel contributes 0;
				// with red and blue present and green null each pixel becomes {r, 0, b}.
				if(redData != null) samples[0] = redData[y][x];
				if(greenData != null) samples[1] = greenData[y][x];
				if(blueData != null) samples[2] = blueData[y][x];
				rgb48Raster.setPixel(x, y, samples);
			}
		}
		marker.mark("set pixels");

		File tiffFile = new File(filename);
		boolean success = true;
		try {
			Debug.debug(  "Writing 48-bit tiff file: " + filename );
			FileOutputStream tiffStream = new FileOutputStream(tiffFile);
			// A null parameter leaves the encoder at its default settings; one is built only when
			// compression is requested.
			TIFFEncodeParam tiffParam = null;
			if(doCompression) {
				/* configure TIFFParam to use deflate compression */
				tiffParam = new TIFFEncodeParam();
				tiffParam.setCompression(TIFFEncodeParam.COMPRESSION_DEFLATE);
			}
			ImageEncoder tiffEncoder = ImageCodec.createImageEncoder("tiff", tiffStream, tiffParam);
			tiffEncoder.encode(rgb48Raster, rgb48Model);
			tiffStream.close();
			marker.mark("wrote tiff");
		}
		catch (Exception e) {
			Debug.warn( "Failed to write 48 bit TIFF", e );
			success = false;
		}

		return success;
    }
}
