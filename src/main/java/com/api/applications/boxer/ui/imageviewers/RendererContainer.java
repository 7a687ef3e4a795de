/*
 * Keeps renderer containers keyed by string in insertion order and answers which one is focused
 * and which may take actions, by reading each container's data review model. The focus lookup
 * returns the first container whose model is flagged as the focus window. If none is flagged, it
 * falls back to the first inserted container and sets that container's flag, so a read can change
 * state. Actionability depends on the other entries: any entry with no-actions set blocks every
 * container that has a model, and a slaved, non-focused entry takes its answer from whether the
 * focused entry is slaved.
 */
package com.api.applications.boxer.ui.imageviewers;

import com.api.applications.boxer.ui.datareview.renderers.IDataReviewRenderer;
import com.api.applications.boxer.ui.datareview.renderers.IImageRendererProvider;
import com.api.applications.boxer.ui.datareview.renderers.ISingleRendererContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RendererContainer extends LinkedHashMap<String,ISingleRendererContainer> implements IImageRendererProvider
{

	/**
	 * Collects each container's focused image panel in map order; whatever a container returns,
	 * null included, is added as it is.
	 */
	public List<ViewerImagePanel> asListOfViewerPanels(){
		
		List<ViewerImagePanel> plist = new ArrayList<ViewerImagePanel>();
		for (Iterator<ISingleRendererContainer> iterator = this.values().iterator(); iterator.hasNext();) {
			ISingleRendererContainer ni = iterator.next();
			plist.add(ni.getFocusedImagePanel());
		}
		return plist;
	}
	
	public String getRendererTypeName()
	{
		return "Base Channel Renderer";
	}

	public boolean isActionable(ISingleRendererContainer irc) {
		assert( irc != null );

		
		// A container without a model counts as actionable even when another entry has no-actions
		// set, because this return comes before the scan.
		if ( irc.getDataReviewModel() == null) {
			return true;
		}
		
		// if there is any renderer that says "no actions" then don't allow it:

		
		for (Iterator<ISingleRendererContainer> iterator = this.values().iterator(); iterator
				.hasNext();) {
			ISingleRendererContainer rc = iterator.next();
			
			// A no-actions flag on any entry, irc itself included, vetoes every container that has
			// a model.
			if (rc.getDataReviewModel() != null && rc.getDataReviewModel().isNoActions() ) {
				return false;
			}
		}

			// if this one is focused, sure, allow it

			if (irc.getDataReviewModel().isFocusWindow() ) {
				return true;
			}

		
		
			// a non-focused panel that isn't slaved is not actionable

					if(irc.getDataReviewModel().isSlaved())
					{
						// if we are slaved get the answer back for the master

						boolean bb = false;

						// Example: irc is slaved and the focused entry is slaved, giving true; if
						// the focused entry is not slaved, or no entry is focused, bb stays false.
						for (Iterator<ISingleRendererContainer> iterator = this.values()
						.iterator(); iterator.hasNext();) {
							ISingleRendererContainer rc = iterator.next();

							if (rc.getDataReviewModel() != null && rc.getDataReviewModel().isFocusWindow()) {

								bb = rc.getDataReviewModel().isSlaved();
								break;
							}
						}

                        return bb;

					}


		// Reached only by a container that is neither focused nor slaved.
		return false;
	}

	public ISingleRendererContainer getFocusedRenderer() {
		for (Iterator<ISingleRendererContainer> iterator = this.values().iterator(); iterator.hasNext();) {
			ISingleRendererContainer rc = iterator.next();
			
			if (rc.getDataReviewModel() != null && rc.getDataReviewModel().isFocusWindow()) {
				return rc;
			}
		}
		
		// Fallback when no model is flagged: the first inserted container gets its focus flag set,
		// so later calls find it in the loop above. An empty map returns null.
		if (this.values() != null && this.values().size() > 0) {
			ISingleRendererContainer irc = this.values().iterator().next();
			
			if (irc != null && irc.getDataReviewModel() != null) {
				irc.getDataReviewModel().setFocusWindow(true);
			}
			return irc;			
		}
		return null;
		
	}

	public List<ISingleRendererContainer> getActionableRenderers() {
		
		List<ISingleRendererContainer> actionable = new ArrayList<ISingleRendererContainer>();
	
		
		for (Iterator<ISingleRendererContainer> iterator = this.values().iterator(); iterator.hasNext();) {
			ISingleRendererContainer irc = iterator.next();
			
			if (isActionable(irc)) {
				actionable.add(irc);
			}
		}
		
		return actionable;
	}

	public List<ISingleRendererContainer> getAllRenderers() {
		List<ISingleRendererContainer> actionable = new ArrayList<ISingleRendererContainer>();
		actionable.addAll(this.values());
		return actionable;
	}

	public ISingleRendererContainer getRenderer(String guid) {
		return this.get(guid);
	}
	
	public Set<Map.Entry<String, ISingleRendererContainer>> getEntrySet() {
		return this.entrySet();
	}

    public ViewerImagePanel getFocusedImagePanel()  {
        // getFocusedRenderer runs twice here, and the first call may set the focus flag.
        if (getFocusedRenderer() == null) return null;
        return this.getFocusedRenderer().getFocusedImagePanel();
    }
}
