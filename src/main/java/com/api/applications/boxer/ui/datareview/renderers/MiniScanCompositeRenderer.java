/*
 * Composite renderer for colour images that limits its viewer grid and refuses to load when system
 * memory is low. The grid is reduced and a status message is sent before the base class lays it
 * out. configure points the focused viewer, or viewer "KEY | 0", at the requested image and makes
 * it the focus window.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.beans.PropertyChangeEvent;

import javax.swing.JOptionPane;

/*********************************************************************
 * A simple composite viewer that is intended to show only color (RGB) images.
*/
public class MiniScanCompositeRenderer extends BaseCompositeRenderer
{
	protected MiniScanCompositeRenderer(BoxerAppWindow mainFrame) {
		super(mainFrame, false, true);
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent e) {
		super.propertyChange(e);
	}
	
	@Override
	public String getRendererTypeName() { return "Color Image"; }
	
	@Override
	protected void _refreshGrid(int rows, int cols) {
		m_Rows = rows;
		m_Columns = cols;
		
		// Example: a 2x2 request under memory pressure becomes 1x2, and 1x1 if memory is still
		// limited. m_Rows and m_Columns keep the requested size and the status message is sent
		// either way.
		if( (rows > 1 || cols > 1) && isMemoryLimited(true) ) {
			if( 2 == rows) {
				m_Rows = rows;
				m_Columns = cols;
				rows = 1;
				}
			if( isMemoryLimited(true) ) {
				cols = 1;
			}
			// 3: inform-user notification
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Low Memory", "The number of image viewers has been limited due to low system memory.");
		}
		
		super._refreshGrid(rows, cols);
	}
	
	public void configure(ImageStack imageStack, String wellId, int field, int cycle, int step) {
		getDataReviewModel().setDRImageStack(imageStack);
		// The image stack is set on the model before this check, so it stays set even when loading
		// is refused.
		if( isMemoryCritical() ) {
			JOptionPane.showMessageDialog(m_MainFrame, "<HTML>The color image cannot be displayed due to insufficient memory."
														+"<BR>Reduce the number of viewers or the number of channels.",
													"Insufficient Memory", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		// Viewers "KEY | 1" to "KEY | 3" are unslaved so changes in the focused viewer do not
		// reach them.
		for (int r = 1; r < 4; r++) {
			getImageExplorerPanelHolder("KEY | " + r).getDataReviewModel().setSlaved(false);
		}
		
		ISingleRendererContainer iiep = getFocusedRenderer();
		if(null == iiep) {
			iiep = getImageExplorerPanelHolder("KEY | 0");
		}
		iiep.getDataReviewModel().setDRIWFZTIndices(imageStack, wellId, field, cycle, step);
		// The focus flag is cleared and then set, so the set call always starts from false, even
		// for a viewer that already had focus.
		iiep.getDataReviewModel().setFocusWindow(false);
		iiep.getDataReviewModel().setFocusWindow(true);
	}
	
	@Override
	public String getNoImageText() {
		
		return("No Image.\nClick in this window and acquire a color image to load.");
	}
}
