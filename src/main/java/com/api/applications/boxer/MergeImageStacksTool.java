/*
 * Standalone launcher for the merge-image-stacks panel. main requires a product name, maps it to a
 * preference node, exits on unknown names and applies Nimbus when it is available. It then
 * constructs a BaseApplication subclass that obtains the shared ScanManager before the frame is
 * queued on the event thread. Both the panel's cancel button and closing the window end the
 * process.
 */
package com.api.applications.boxer;

import com.api.applications.boxer.ui.panels.MergeImageStacksPanel;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.managers.ScanManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class MergeImageStacksTool extends JFrame {
	public static void main(String[] args) {
		if (args.length < 1) {
			System.out.println("Usage: MergeImageStacksTool [product name]");
			System.exit(0);
		}
		
		String productName = args[0];
		// This default is replaced in every accepted branch; unknown names exit before it is used.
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
		new MergeImageStackApplication(productName, prefNode);		
	

		// The catch covers only queuing the task; exceptions thrown later inside run occur on the
		// event thread and are not caught here.
		try {
		   SwingUtilities.invokeLater(new Runnable() {
			   public void run() {
				   new MergeImageStacksTool().setVisible(true);
			   }
		   });
	   } 
	   catch (Throwable e) {
		   e.printStackTrace();
	   }		
	}
	
	/**
	 * Constructor
	 */
	public MergeImageStacksTool() {
		super();
		setLayout(new BorderLayout());
		MergeImageStacksPanel panel = new MergeImageStacksPanel();
		// Cancel exits the whole process rather than just closing this frame.
		panel.getCancelButton().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				System.exit(0);	
			}			
		});
		add(panel, BorderLayout.CENTER);
		pack();
		setIconImage(SimpleImageIcon.loadImageIcon("/images/support_tool_icon.gif").getImage ());
		setTitle("Merge Image Stacks");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
	
	/**
	 * Class for initializing the ICS and creating the singleton ScanManager
	 */
	private static class MergeImageStackApplication extends BaseApplication {
		/**
		 * The base application is initialised with the product name and node before
		 * ScanManager.getSharedInstance is called with null. The object is not stored and is
		 * created only for these side effects.
		 */
		public MergeImageStackApplication(String productName, String prefNode) {
			super(productName, prefNode);
			ScanManager.getSharedInstance(null);
		}
	}	
}
