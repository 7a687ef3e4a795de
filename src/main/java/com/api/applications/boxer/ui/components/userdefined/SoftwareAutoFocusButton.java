/*
 * Split toolbar button that runs software autofocus on the current protocol. Its drop-down menu
 * holds a SoftwareAutoFocusRangePanel, which is refreshed each time the menu opens and supplies
 * the use-offsets choice. A press first checks that the stage is in the scannable area and that Z
 * passes verifySAFReasonableZ. It then runs ScanManager.performSoftwareAutoFocus on a SwingWorker
 * background thread, reporting failures and status to the main window, and done restores the
 * cursor. itemStateChanged swaps the icon and tooltip between the offset and no-offset forms.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.robotics.RoboticsServerSocketManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.SoftwareAutoFocusRangePanel;
import com.api.framework.util.Cursors;
import com.api.framework.util.Debug;
import com.api.framework.util.SimpleImageIcon;
import com.api.icsconnector.data.result.ActionResult;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.ui.UIUtility;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class SoftwareAutoFocusButton extends SplitToolbarButton implements ItemListener {

	private static final ImageIcon icon = SimpleImageIcon.loadImageIcon("/images/r_autofocus.png");
	private static final ImageIcon withOffsetIcon = SimpleImageIcon.loadImageIcon("/images/r_autofocus_w_offset.gif");
	
	private SoftwareAutoFocusRangePanel  m_SoftwareAutoFocusRangePanel;
	
	public SoftwareAutoFocusButton() {
		super(icon);
		
		// STEP: set tooltips and build the toolbar button
		setToolTipText("Software Autofocus");
		// Preferred, minimum and maximum sizes are all set to 50 wide by the default button
		// height, so toolbar layouts cannot stretch or shrink the button.
		Dimension size = new Dimension(50, UIUtility.getDefaultButtonHeight());
		
		setDropDownSize(5);
		this.setPreferredSize(size);
		this.setMaximumSize(size);
		this.setMinimumSize(size);
		// A y value equal to the button height places the menu directly under the button.
		this.setDropDownLocation(new Point(0, Double.valueOf(size.getHeight()).intValue()));

		// ----------------------------------
		// STEP: Build and add the software autofocus options menu
		ICScanner scanner = ICScanner.getSharedInstance();
		m_SoftwareAutoFocusRangePanel = new SoftwareAutoFocusRangePanel(scanner.getSoftwareAutoFocusModel(), this);
		m_SoftwareAutoFocusRangePanel.setToolTipText("Software autofocus options.");
		this.getMenu().add(m_SoftwareAutoFocusRangePanel);
		
		this.getMenu().addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuCanceled(PopupMenuEvent e) {	}
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {	}
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// The panel is refreshed just before the menu shows, so it reflects the current
				// autofocus model.
				m_SoftwareAutoFocusRangePanel.updateInfo();
			}

		});
		
		//STEP: add action listener to the main button
		this.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				final BoxerAppWindow mainFrame = BoxerAppWindow.getSharedInstance();
				ICScanner scanner = ICScanner.getSharedInstance();
				
				// make sure we're in scanner range
				if (!scanner.isStageInScannableArea()) {
					mainFrame.displayErrorMessage("Software Autofocus Problem", 
							"The plate/slide is not within the scannable area.");
					// The early returns happen before the wait cursor is set, so no cleanup is
					// needed on these paths.
					return;
				}
				
				//make sure the current Z is near the expected focus position
				if (!verifySAFReasonableZ()) {
					return;
				}
		
				mainFrame.displayStatus("Performing software autofocus...");	
				mainFrame.setCurrentCursor(Cursors.WAIT_CURSOR);
				
				SwingWorker<Void, Void> myWorker = new SwingWorker<Void, Void>() 	{
					// Set only when the scan manager reports failure, so that done does not
					// overwrite the error status with "complete".
					boolean failed = false;

					protected Void doInBackground() throws Exception {						
						Thread.currentThread().setName("SAFThread");
						// The offsets choice is read from the panel when the worker runs, not when
						// the button was pressed.
						ActionResult result = ScanManager.getSharedInstance().performSoftwareAutoFocus(ProtocolConfig.getCurrentProtocol(), m_SoftwareAutoFocusRangePanel.isUseOffsets());
						if (!result.isSuccessful()) {
							failed = true;
							String sErrorTitle = "Software Autofocus Problem";
							String sErrorMessage = result.getFailedReason();
							
							Debug.warn(this,sErrorTitle+": "+result.getFailedReason());
							mainFrame.displayStatus(sErrorTitle+": "+sErrorMessage);
							mainFrame.displayErrorMessage(sErrorTitle, sErrorMessage);
						} else {
							mainFrame.displayStatus("Software autofocus in progress...");
						}
						
						//Update Z-position info based on first channel calibrations
						BoxerAppWindow.getProtocolEditorWizardUI().getAutofocusCardPanel().refreshFirstChannelZPositionInfo();
						
						return null;
					}

					@Override
					protected void done() {
						// The cursor is reset on every completion. The final "complete" status is
						// shown only when no failure was reported.
						mainFrame.resetCurrentCursor();
						if (!failed) {
							mainFrame.displayStatus("Software autofocus complete.");
						}
					}
				};
				myWorker.execute();
			}
		});
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// SELECTED means offsets are used, matching the icon and tooltip set here.
		if (e.getStateChange() == ItemEvent.SELECTED ) {
			 this.getMainButton().setIcon(withOffsetIcon);
			 setToolTipText("Perform a Software Autofocus using current settings and channel offsets.");
		 } else {
			 this.getMainButton().setIcon(icon);
			 setToolTipText("Perform a Software Autofocus using current settings and channel offsets = 0.");
		}
	}

	/**
	 * Compares the stored Z with the slide's min scan bound for the current lens. Within 500, the
	 * user is asked, unless a robotics session is active. For example, 1200 against 1000 gives a
	 * diff of 200, which prompts. Only Yes continues; No or closing the dialog returns false.
	 */
	public static boolean verifySAFReasonableZ() {
		double expectedFocusZ = NonProtocolModel.getInstance().getZPosition_cc();
		// Despite its name, this value is the slide's minimum scan bound for the current lens.
		double maxAbsFocusZ	= ICScanner.getSharedInstance().getSlide().getScanBoundMinZ_cc(ScanManager.getSharedInstance().getCurrentLens());
		double diff  = Math.abs(expectedFocusZ - maxAbsFocusZ);
		
		// While a robotics session is active, no dialog is shown and the method always returns
		// true.
		if (diff < 500 &&
				!RoboticsServerSocketManager.isActive()) {
			//if at the limit... these need to be close to work
			int retVal = JOptionPane.showConfirmDialog(BoxerAppWindow.createSharedInstance(), 
					"<HTML>For best results, Software Auto Focus requires a current Z position near the expected focus position."
					+"<BR>Using the current Z, Software Auto Focus may not find focus."
					+"<BR><BR><B>Recommended:</B><BR>Use Laser Auto Focus or the Focus Finder Tool to find approximate focus before using Software Auto Focus."
					+"<BR><BR>Continue with Software Auto Focus?",
					"Approximate Focus Z Position Needed", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
			if (retVal != JOptionPane.YES_OPTION) {
				return false;
			}
		}
		
		return true;
	}

	
}
