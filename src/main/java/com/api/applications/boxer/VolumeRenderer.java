/*
 * Standalone launcher for the volume viewer dialog. main validates a product name, maps it to a
 * preference node and applies Nimbus when it is available. It then builds a BaseApplication
 * subclass that obtains the shared ScanManager and registers the image modes and the TIFF and JPEG
 * file formats. The dialog is created afterwards on the Swing event thread, and closing it exits
 * the process.
 */
package com.api.applications.boxer;

import com.api.applications.boxer.config.ImageModeConfig;
import com.api.applications.boxer.ui.dialogs.volumeviewer.VolumeViewerDialog;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.framework.util.RunnableWithArgs;
import com.api.icsconnector.managers.ScanManager;
import com.api.image.formats.JpegImage;
import com.api.image.formats.TiffImage;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class VolumeRenderer {
	public static void main(String[] args) {
		if (args.length < 1) {
			System.out.println("Usage: VolumeRenderer [product name]");
			System.exit(0);
		}
		
		String productName = args[0];
		// Replaced in every accepted branch; unknown names exit before this default is used.
		String prefNode = "incell_analyzer_2000";
		
		if (productName.equals("IN Cell Analyzer 2000")) 
			prefNode = "incell_analyzer_2000";
		else if (productName.equals("IN Cell Analyzer 2200")) 
			prefNode = "incell_analyzer_2200";
		else if (productName.equals("IN Cell Analyzer 6000")) 
			prefNode = "incell_analyzer_6000";
		else if (productName.equals("Cytell Utility")) 
			prefNode = "cytell_utility";	
		else if (productName.equals("IN Cell Analyzer 2500")) 
			prefNode = "incell_analyzer_2500";
		else if (productName.equals("Cell DIVE")) 
			prefNode = "cell_dive";
		else if (productName.equals("IN Cell Analyzer 6500")) 
			prefNode = "incell_analyzer_6500";
		else if (productName.equals("Cytell Analyzer")) 
			prefNode = "cytell_analyzer";		
		else {
			System.out.println("Unknown product name: " + productName);
			System.exit(0);
		}

		// Platform look and feel
		try {
			// Test if Nimbus is available
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
				}
			}
		} 
		catch (Exception e) {
			// Keep default look and feel
		}

		
		// Required for using the ICS
		VolumeRendererApplication	app = new VolumeRendererApplication(productName, prefNode);	
		
		Debug.setDebugMode(4);

		// Only queuing is guarded here; an exception while building the dialog is thrown on the
		// event thread instead.
		try {
		   SwingUtilities.invokeLater(new RunnableWithArgs(app) {
			   public void run() {
				   // The dialog has no owner frame, and its closing handler ends the JVM.
				   VolumeViewerDialog dlg = new VolumeViewerDialog(null);
				   dlg.addWindowListener(new WindowAdapter() {
					   @Override
					   public void windowClosing(WindowEvent e) {
						   System.exit(0);
					   }
				   });
				   dlg.setVisible(true);
			   }
		   });
	   } 
	   catch (Throwable e) {
		   e.printStackTrace();
	   }				
	}
	
	
	/**
	 * Class for initializing the ICS and creating the singleton ScanManager
	 */
	public static class VolumeRendererApplication extends BaseApplication {
		public VolumeRendererApplication(String productName, String prefNode) {
			super(productName, prefNode);
			// The steps run in order inside one try: if any throws, the trace is printed, the
			// later registrations are skipped and construction still completes.
			try {
				ScanManager.getSharedInstance(null);
				ImageModeConfig.registerImageModes(this);
				TiffImage.registerFileFormat();
				JpegImage.registerFileFormat();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}	
}
