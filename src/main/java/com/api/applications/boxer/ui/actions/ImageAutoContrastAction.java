/*
 * Sets the display range of the selected channel to that channel's minimum and maximum intensity
 * over all Z planes. The static exec methods build a throwaway action with no panel provider, so
 * only execute is usable from them; actionPerformed instead takes the model of the focused panel.
 * With a custom scaler on the canvas, auto-scaling is switched on and gamma comes from the scaler;
 * without one only min and max are set.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.ui.imageviewers.IViewerImagePanelProvider;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.image.FiveDImage;
import com.api.image.processing.dataprocessors.ICustomImageAutoScaler;
import com.api.iwl.util.PerfUtil;
import com.api.tools.displayscaling.DisplayScalingModel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
public class ImageAutoContrastAction
				extends AbstractAction
{
	private IViewerImagePanelProvider m_CanvasHolder;
	
	public static void exec(ViewerImagePanel viewerImagePanel)
	{
		exec(viewerImagePanel.getDisplayScalingModel());
	}
	
	public static void exec(DisplayScalingModel displayScalingModel)
	{
		new ImageAutoContrastAction(null).execute(displayScalingModel);
	}
	
	public ImageAutoContrastAction(IViewerImagePanelProvider canvasHolder)
	{
		m_CanvasHolder = canvasHolder;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		assert(m_CanvasHolder != null);
		execute(m_CanvasHolder.getFocusedImagePanel().getDisplayScalingModel());
	}
	
	public void execute(DisplayScalingModel displayScalingModel)
	{
		// A null model does nothing and shows no wait cursor; a model without an image only
		// toggles the cursor.
		if (displayScalingModel != null)
		{
			EventNotifier.notifyOthCursorWaitListeners();
			PerfUtil.PerfMark mark = PerfUtil.getMark(this);
			// The finally block restores the default cursor even if scaling throws; in that case
			// the last perf mark is skipped.
			try
			{
				FiveDImage img = displayScalingModel.get5DImage();
				if (img != null)
				{
					int curChan = displayScalingModel.getSelectedChannel();
					ICustomImageAutoScaler customImageScaler = displayScalingModel.getImageCanvas().getCustomImageScaler();
					if (customImageScaler != null)
					{
						displayScalingModel.setAutoScaling(true);
						
						mark.mark("setAutoScaling done");
						
						customImageScaler.getScalingMin(img, curChan);
						customImageScaler.getScalingMax(img, curChan);
						
						displayScalingModel.setDisplayMinMaxGamma(curChan, img.getChannelAllZsMinInten(curChan),
																		   img.getChannelAllZsMaxInten(curChan),
																		   customImageScaler.getScalingGamma(img, curChan));
	
						mark.mark("setDisplayMinMaxGamma done");
						
						// Selects each channel in turn and then restores the original; with three
						// channels and channel 1 selected, the selections go 0, 1, 2, then 1.
						for (int cc=0; cc<img.getNumChannels(); cc++)
						{
							displayScalingModel.setSelectedChannel(cc);
						}
					
						displayScalingModel.setSelectedChannel(curChan);
						
						mark.mark("setSelectedChannel done");
					}
					else
					{
						img.getChannelMinInten(curChan);
						img.getChannelMaxInten(curChan);
						displayScalingModel.setDisplayMinMax(curChan, img.getChannelAllZsMinInten(curChan),
								 								img.getChannelAllZsMaxInten(curChan));
					}
				}
			}
			finally
			{
				EventNotifier.notifyOthCursorDefaultListeners();
			}
			
			mark.mark("auto contrast done");
		}
	}

}
