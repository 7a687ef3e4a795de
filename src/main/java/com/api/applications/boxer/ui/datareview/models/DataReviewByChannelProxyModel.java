/*
 * Gives one view its own channel selection while sharing every other data review setting with a
 * common viewer model. Field, time, z, well, image stack, counts and window flags are read from
 * and written to the shared model, while the channel index and name live only in this object. The
 * proxy listens to the shared model from construction until release and re-fires its events from
 * its own PropertyChangeSupport. The shared model's channel change events are dropped, and the
 * proxy raises its own when its local channel changes.
 */
package com.api.applications.boxer.ui.datareview.models;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.scripting.IJyWell;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.Objects;

/**
 *  A proxy model for the DataReview chain of models that intercepts 
 *  requests/events that are specific to a single channel.
 *  
 */
public class DataReviewByChannelProxyModel implements IDataReviewByChannelModel, PropertyChangeListener {

	/**
	 * Local channel, -1 until one is set; getDRChannelIndex and getDRChannel return these fields,
	 * not the shared model's channel.
	 */
	protected int m_DRChannelIndex = -1;
	protected String m_DRChannel;
	
	/**
	 * Listeners registered on the proxy; both its own events and forwarded shared-model events are
	 * fired from here with the proxy as source.
	 */
	protected final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	
	private IDataReviewViewerModel m_SharedModel;
	
	/**
	 * Constructor
	 * @param model The shared model
	 */
	public DataReviewByChannelProxyModel(final IDataReviewViewerModel model) {
		m_SharedModel = model;
		// This registration stays until release is called, so the shared model holds a reference
		// to the proxy and keeps delivering events to it until then.
		m_SharedModel.addPropertyChangeListener(this);
	}
	
	@Override
	public void release(){
		if( m_SharedModel != null ){
			m_SharedModel.removePropertyChangeListener(this);
		}
	}
	
	@Override
	public ImageStack getDRImageStack() {
		return m_SharedModel.getDRImageStack();
	}

	@Override
	public void setDRImageStack(ImageStack imageStack) {
		m_SharedModel.setDRImageStack(imageStack);
 	}

	@Override
	public int getDRFieldIndex() {
		return m_SharedModel.getDRFieldIndex();
	}

	@Override
	public void setDRFieldIndex(int index) {
		m_SharedModel.setDRFieldIndex(index);

	}

	@Override
	public int getDRTimeIndex() {
		return m_SharedModel.getDRTimeIndex();
	}
	
	@Override
	public double getDRTimeValue_sec(){
		return m_SharedModel.getDRTimeValue_sec();
	}	

	@Override
	public void setDRTimeIndex(int index) {
		m_SharedModel.setDRTimeIndex(index);
	}
	
	@Override	
	public int getDRZIndex(){
		return m_SharedModel.getDRZIndex();
	}

	@Override
	public void setDRZIndex(int zIndex) {
		m_SharedModel.setDRZIndex(zIndex);
	}	
	
	@Override
	public int getDRChannelIndex() {
		return m_DRChannelIndex;
	}
	
	@Override
	public String getDRChannel() {
		return m_DRChannel;
	}	
	
	@Override
	public String toString(){
		// Shared model state comes first, then the local channel is appended, e.g.
		// "...ChannelIndex=0ProxyChannel=2, C2".
		String rs = m_SharedModel.toString();
		rs += "ProxyChannel=" + m_DRChannelIndex + ", " + m_DRChannel;
		return rs;
	}	

	@Override
	public void setDRChannelIndex(int channelIndex, String channel) {
		setDRChannelIndex( channelIndex, channel, true);
	}
	
	@Override
	public void setDRChannelIndex(int channelIndex, String channel, boolean notify) {
		// Objects.equals treats two null names as equal, so setting index -1 with a null name on a
		// fresh proxy changes nothing and fires nothing.
		if( m_DRChannelIndex != channelIndex || !Objects.equals(m_DRChannel, channel) ){
			m_DRChannelIndex = channelIndex;
			m_DRChannel = channel;
			/* Notify interested parties */
			if( notify ){
				// With a null old value PropertyChangeSupport always delivers the event; listeners
				// read the new channel from the proxy passed as new value.
				pcs.firePropertyChange( "DataReview.wv_change", null, this);
			}
		}
	}

	@Override
	public void setDRFTCZIndices(int fieldIndex, int timeIndex, int channelIdex, int zIndex) {
		// The shared model's own channel is passed back in, so only field, time and z change there
		// and the requested channel stays local to this proxy.
		m_SharedModel.setDRFTCZIndices(fieldIndex, timeIndex, m_SharedModel.getDRChannelIndex(), zIndex);
		// Listeners may get two iwfctz events: one forwarded from the shared model if field, time
		// or z changed, and this one if the local channel index changed.
		if (channelIdex != m_DRChannelIndex) {
			m_DRChannelIndex = channelIdex;
			pcs.firePropertyChange("DataReview.iwfctz_change", null, this);
		}
	}
	
	@Override
	public void setDRIWFZTIndices(ImageStack imageStack, String wellId, int fieldIndex, int zIndex, int timeIndex) {
		m_SharedModel.setDRIWFZTIndices(imageStack, wellId, fieldIndex, zIndex, timeIndex);
	}
	
	@Override
	public String getDRWellId() {
		return m_SharedModel.getDRWellId();
	}

	@Override
	public void setDRWellId(String wellId) {
		m_SharedModel.setDRWellId(wellId);
	}

	@Override
	public List<IJyWell> getDRScannedWells(){
		return m_SharedModel.getDRScannedWells();
	}
	
	@Override
	public int getDRNumberOfChannels(){
		return m_SharedModel.getDRNumberOfChannels();
	}

	@Override
	public int getDRNumberOfFields(){
		return m_SharedModel.getDRNumberOfFields();
	}
	
	@Override
	public int getDRNumberOfTimePoints(){
		return m_SharedModel.getDRNumberOfTimePoints();		
	}

	@Override
	public int getDRNumberOfActiveTimePoints(){
		return m_SharedModel.getDRNumberOfActiveTimePoints();		
	}	
	
	@Override
	public int getDRNumberOfZSections(){
		return m_SharedModel.getDRNumberOfZSections();
	}	

	@Override
	public int getDRMaxNumberOfZSections() {
		return m_SharedModel.getDRMaxNumberOfZSections();
	}
	
	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
	    pcs.addPropertyChangeListener(listener);
	}
	
	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
	    pcs.removePropertyChangeListener(listener);
	}	

	@Override
	public boolean setDRModel(IDataReviewViewerModel model) {
		return setDRModel( model, true);
	}	
	
	@Override
	public boolean setDRModel(IDataReviewViewerModel model, boolean notify) {
		boolean rc = false;
		if( model == null){
			return rc;
		}
		/* Create a copy that keeps the shared model's channel */
		DataReviewViewerModel newModel = new DataReviewViewerModel();
		newModel.setDRModel(model);
		// The copy carries the shared model's channel, so pushing it changes image stack, well,
		// field, z and time there but not the channel other views see.
		newModel.setDRChannelIndex( m_SharedModel.getDRChannelIndex(), m_SharedModel.getDRChannel());
		/* Set the new model in the shared model */
		rc = m_SharedModel.setDRModel(newModel);
		/* Set the channel of the new model in the proxy */
		final String channel  = model.getDRChannel(); 
		final int channelIndex =  model.getDRChannelIndex();  
		// The incoming model's channel is adopted locally, and rc also becomes true here. Example:
		// the shared update returns false but the incoming index 2 differs from local 1, so the
		// result is true.
		if( m_DRChannelIndex != channelIndex || m_DRChannel != channel ){
			m_DRChannelIndex = channelIndex;
			m_DRChannel = channel;
			if( notify ){
				pcs.firePropertyChange("DataReview.iwfctz_change", null, this);	        
			}
			rc = true;
		}
		return rc;
	}
	
	@Override
    public void propertyChange(PropertyChangeEvent evt) {
		/* Channel changes of the shared model are not forwarded */
		if( !evt.getPropertyName().equals("DataReview.wv_change")){
	        // Name, old and new values are kept, but the event is re-fired with the proxy as its
	        // source.
	        pcs.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
		}
	}

	@Override
	public boolean isSlaved() {
		return m_SharedModel.isSlaved();
	}

	@Override
	public void setSlaved(boolean isSlaved) {
		m_SharedModel.setSlaved(true);
	}

	@Override
	public void setAllSlaved(boolean isSlaved) {
		m_SharedModel.setAllSlaved(true);
	}

	@Override
	public boolean isFocusWindow() {
		return m_SharedModel.isFocusWindow();
	}

	@Override
	public void setFocusWindow(boolean isFocusWindow) {
		m_SharedModel.setFocusWindow(isFocusWindow);
	}	
	
	@Override
	public void setNoPropagation(boolean noActions){
		m_SharedModel.setNoPropagation(noActions);
	}
	
	
	/**
	 * @return the noActions
	 */
	@Override
	public boolean isNoActions() {
		return m_SharedModel.isNoActions();
	}
	
	@Override
	public void notifyCurrentChanged() {
		m_SharedModel.notifyCurrentChanged();
	}

	@Override
	public void notifyFileChanged() {
		m_SharedModel.notifyFileChanged();
	}
}
