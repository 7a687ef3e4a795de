/*
 * Contract through which a composite renderer exposes its name, its keyed single-renderer
 * containers and which of them has focus or may act, plus the focused image panel.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IImageRendererProvider
{
	public String getRendererTypeName();
	public Set< Map.Entry<String, ISingleRendererContainer> > getEntrySet();
	public ISingleRendererContainer getRenderer(String aKey);
	public ISingleRendererContainer getFocusedRenderer();
	public List<ISingleRendererContainer> getActionableRenderers();
	public List<ISingleRendererContainer> getAllRenderers();
	public ViewerImagePanel getFocusedImagePanel();
}
