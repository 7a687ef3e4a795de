/*
 * A data review viewer panel, built on the base composite renderer, that keeps viewers in step
 * through application-wide events. When its model reports a time, z, field or well change while
 * the shared sync model is on, it broadcasts the new value. Incoming sync requests are applied to
 * its own model. It also opens the save-movie dialog on request and copies indices from an
 * overview model on SYNC_INIT. When an acquired image stack is created it locks its toolbar; clear
 * unlocks it.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.events.CrtImageStackEvent;
import com.api.applications.boxer.events.CrtImageStackListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthDataReviewRequestEvent;
import com.api.applications.boxer.events.OthDataReviewRequestListener;
import com.api.applications.boxer.ui.datareview.models.DataReviewSyncModel;
import com.api.applications.boxer.ui.datareview.models.IDataReviewOverviewModel;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.dialogs.explorer.MovieWellFieldData;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.util.List;

import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

public class DataReviewCompositeRenderer extends BaseCompositeRenderer implements OthDataReviewRequestListener, CrtImageStackListener {

	protected DataReviewCompositeRenderer(BoxerAppWindow win) {
		
		super(win,true,true);
		// Registers at construction, so each instance hears data review requests and stack
		// creation events from then on.
		EventNotifier.addOthDataReviewRequestEventListener(this);
		EventNotifier.addCrtImageStackEventListener(this);
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		
		// Base handling runs first; the sync broadcasts below come after it.
		super.propertyChange(evt);
		
		// Only the time, z, field and well id properties are broadcast, and only while syncing is
		// on; each sends the model's current value with -1 beside it.
		if (DataReviewSyncModel.getInstance().isSynced()) {
		
			if (evt.getPropertyName().equals(IDataReviewViewerModel.T_INDEX_PROPERTY)) {
			
				EventNotifier.notifyOthDataReviewRequestListeners(OthDataReviewRequestEvent.SYNC_TIME_INDEX_CHANGE,-1,getDataReviewModel().getDRTimeIndex());
		
			} else
				if (evt.getPropertyName().equals(IDataReviewViewerModel.Z_INDEX_PROPERTY)) {
					
					EventNotifier.notifyOthDataReviewRequestListeners(OthDataReviewRequestEvent.SYNC_Z_INDEX_CHANGE,-1,getDataReviewModel().getDRZIndex());	
		
				} else
					if (evt.getPropertyName().equals(IDataReviewViewerModel.F_INDEX_PROPERTY)) {
				
						EventNotifier.notifyOthDataReviewRequestListeners(OthDataReviewRequestEvent.SYNC_FIELD_INDEX_CHANGE,-1,getDataReviewModel().getDRFieldIndex());	
		
					} else
						if (evt.getPropertyName().equals(IDataReviewViewerModel.WELLID_PROPERTY)) {
							
							EventNotifier.notifyOthDataReviewRequestListeners(OthDataReviewRequestEvent.SYNC_WELLID_CHANGE,-1,getDataReviewModel().getDRWellId());	
						}
		
		}
		
		//should fire for any event
		EventNotifier.notifyOthDataReviewRequestListeners(OthDataReviewRequestEvent.DATA_REVIEW_IMAGE_CHANGED, null, (Object)getDataReviewModel());
		
	}

	
	/* (non-Javadoc)
	 * @see com.api.applications.boxer.ui.datareview.renderers.BaseCompositeRenderer#getRendererTypeName()
	 */
	@Override
	public String getRendererTypeName() {
		return "Data Review";
	}
	
	
	/* (non-Javadoc)
	 * @see com.api.applications.boxer.ui.datareview.renderers.BaseCompositeRenderer#getNoImageText()
	 */
	@Override
	public String getNoImageText() {
		return "No Image.\nDouble click or drag-n-drop a field from the\nPlate Overview to display an image.";
	}

	
	@Override
	public void evtOthDataReviewRequest(OthDataReviewRequestEvent evt) {
		
		// The sync ids carry their value in getValue1: a boxed Integer for time, z and field, a
		// String for the well id; any other type throws ClassCastException at the cast.
		if (evt.getId() == OthDataReviewRequestEvent.SYNC_TIME_INDEX_CHANGE) {
			
			getDataReviewModel().setDRTimeIndex(((Integer)evt.getValue1()).intValue());
		} else if (evt.getId() == OthDataReviewRequestEvent.SYNC_Z_INDEX_CHANGE) {
				
				getDataReviewModel().setDRZIndex(((Integer)evt.getValue1()).intValue());
			} else if (evt.getId() == OthDataReviewRequestEvent.SYNC_FIELD_INDEX_CHANGE) {
				
					getDataReviewModel().setDRFieldIndex(((Integer)evt.getValue1()).intValue());
				} else if (evt.getId() == OthDataReviewRequestEvent.SYNC_WELLID_CHANGE) {

					getDataReviewModel().setDRWellId(((String)evt.getValue1()));
				} else if (evt.getId() == OthDataReviewRequestEvent.SYNC_INIT) {

					// Any value that is not an overview model is ignored; note that
					// setDRFTCZIndices takes field, time, channel and z in that order.
					if (evt.getValue1() instanceof IDataReviewOverviewModel) {
						
						IDataReviewOverviewModel overViewModel = (IDataReviewOverviewModel)evt.getValue1();
						
						getDataReviewModel().setDRFTCZIndices(overViewModel.getDRFieldIndex(), overViewModel.getDRTimeIndex(), overViewModel.getDRChannelIndex(), overViewModel.getDRZIndex());
					}
				} else if (evt.getId() == OthDataReviewRequestEvent.OPEN_MOVIE_DIALOG) {

					// Unlike the sync events, the movie request carries its list in getValue0; the
					// dialog opens at a fixed point.
					List<MovieWellFieldData> filenames = (List<MovieWellFieldData>)evt.getValue0();
					m_MasterToolBar.displaySaveMovieDialog(new Point(100,100),filenames);
				}
	}

	/**
	 * Ends the display of an acquisition: the tool bar locked when the data review stack was
	 * created is unlocked. With resetImages the focused viewer also goes back to no image, as at
	 * the start of an acquisition shown in review mode.
	 */
	public void clear(boolean resetImages) {

		if (resetImages) {
			// The same reset that evtCrtImageStack applies in review mode: a null stack, well A01
			// and -1 for field, time and z.
			getDataReviewModel().setDRIWFZTIndices(null, "A01", -1, -1, -1);
		}
		// Unlocking happens whether or not images are reset.
		getToolbar().unlockUI();
	}

	/**
	 * Shows the title on the frame that holds this renderer: its internal frame, else its window
	 * (the main window shows it after the application name).
	 */
	public void updateFrameTitle(String title) {

		// The nearest internal frame wins even when the renderer sits inside a window; with no
		// window, or one that is neither a Frame nor a Dialog, the title stays unchanged.
		Container frame = SwingUtilities.getAncestorOfClass(JInternalFrame.class, this);
		if (frame != null) {
			((JInternalFrame) frame).setTitle(title);
		} else {
			Window window = SwingUtilities.getWindowAncestor(this);
			if (window instanceof Frame) {
				((Frame) window).setTitle(title);
			} else if (window instanceof Dialog) {
				((Dialog) window).setTitle(title);
			}
		}
	}

	@Override
	public void evtCrtImageStack(CrtImageStackEvent evt) {

		// stack key 2 is the data review image stack
		if (evt.getStackKey() == CrtImageStackEvent.ACQUIRED_STACK) {
			
			// In review mode the viewer is reset before the toolbar is locked.
			if (ImageStackConfig.getAcquiredImageStack().shouldDisplayReviewMode())
			{
				
				getDataReviewModel().setDRIWFZTIndices(null, "A01", -1, -1, -1);
				
					
			} 
			
				// Sits outside the review-mode check, so every acquired-stack event locks the
				// toolbar; other stack keys change nothing.
				getToolbar().lockUI();
				
		}
	}

}
