/*
 * Hands out tool dialogs lazily, keyed by image renderer provider. Each provider gets at most one
 * measure-distance dialog and one line-chart dialog, created on the first request and reused after
 * that. Both maps are static, so all callers share them.
 */
package com.api.applications.boxer.ui.frames;

import com.api.applications.boxer.ui.datareview.renderers.IImageRendererProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one measure distance dialog and one line chart dialog per image renderer provider
 */
public class ToolDialogManager
{
	private static Map<IImageRendererProvider,ToolDialogMeasureDistance> s_MeasureMap = new HashMap<IImageRendererProvider,ToolDialogMeasureDistance>();
	private static Map<IImageRendererProvider,ToolDialogLineChart> s_LineChartMap = new HashMap<IImageRendererProvider,ToolDialogLineChart>();
	
	/**
	 * True if any dialog in either map is showing right now; false when both maps are empty.
	 */
	public static boolean isToolOpen()
	{
		boolean open = false;
		for( ToolDialogBase dlg : s_MeasureMap.values() )
		{
			open |= dlg.isShowing();
		}
		for( ToolDialogBase dlg : s_LineChartMap.values() )
		{
			open |= dlg.isShowing();
		}
		return open;
	}
	
	public static ToolDialogMeasureDistance getMeasureDistanceDialog(IImageRendererProvider renderer)
	{
		if( ! s_MeasureMap.containsKey(renderer) )
		{
			s_MeasureMap.put(renderer, new ToolDialogMeasureDistance());
		}
		return s_MeasureMap.get(renderer);
	}
	
	public static ToolDialogLineChart getLineChartDialog(IImageRendererProvider renderer)
	{
		if( ! s_LineChartMap.containsKey(renderer))
		{
			s_LineChartMap.put(renderer, new ToolDialogLineChart());
		}
		return s_LineChartMap.get(renderer);
	}

}
