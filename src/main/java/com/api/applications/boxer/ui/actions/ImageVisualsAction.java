package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.dialogs.DisplayScalingDialog;
import com.api.applications.boxer.ui.imageviewers.IViewerImagePanelProvider;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;

import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

/**
 * ImageVisualsAction.class
 * 
 * Action for launching a viewer visuals dialog for the focused image panel.
 */
public class ImageVisualsAction extends AbstractAction
{
	// Fields // 
	private IViewerImagePanelProvider		m_CanvasHolder = null;
	
	// Construction //
	
	public ImageVisualsAction(IViewerImagePanelProvider canvasHolder){ m_CanvasHolder = canvasHolder; }
	
	// Public API //
	
	public void actionPerformed(ActionEvent evt)
	{
		// Checked only when assertions are enabled; otherwise a null provider throws on the next
		// line.
		assert m_CanvasHolder != null;
		
		ViewerImagePanel currentViewer = m_CanvasHolder.getFocusedImagePanel();
		execute(currentViewer);
	}
	
	public void execute(ViewerImagePanel viewerImagePanel )
	{
		DisplayScalingDialog dialog = viewerImagePanel.getVisualsDialog();
		
		// The position is set only while the dialog is hidden, so an open dialog stays where it
		// is.
		if (!dialog.isVisible())
		{
			Point loc = viewerImagePanel.getLocationOnScreen();
	
			if (dialog instanceof JDialog)
			{
				// Places the dialog left of the panel with a 20 px gap, clamped to the screen
				// edge. Example: panel at x=100 with a 300 wide dialog gives 100-320=-220, clamped
				// to 0.
				loc.x -= dialog.getWidth() + 20;
				if (loc.x < 0){ loc.x = 0; }
			}
			
			dialog.setLocation(loc);
		}
		
		dialog.open();
	}
	
	/**
	 * Use this method to setup the viewer panel provider dynamically
	 * to be used by this instance.
	 */
	public void setViewerPanelProvider(IViewerImagePanelProvider canvasHolder)
	{
		m_CanvasHolder = canvasHolder;
	}
}
