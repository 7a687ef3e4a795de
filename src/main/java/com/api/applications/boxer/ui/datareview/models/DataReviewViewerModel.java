package com.api.applications.boxer.ui.datareview.models;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthDataReviewRequestEvent;
import com.api.applications.boxer.ui.components.DataReviewInternalFrameToolBar;
import com.api.scripting.IJySettings;
import com.api.scripting.IJyTimePoint;
import com.api.scripting.IJyTimeSchedule;
import com.api.scripting.IJyWell;
import com.api.scripting.impl_p.JyImageStack;
import com.api.scripting.impl_p.JySettings;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

/**
 * The data review viewer model is a coordinator   
 * between the property and the view.  It is now using and maintaining a single ImageStack
 * for all the data review views to use.
 *  
 */
public class DataReviewViewerModel implements IDataReviewViewerModel {

	/** IWFZT indices  */
	protected ImageStack m_ImageStack;
	protected String m_WellId;
	protected int m_DRFieldIndex;
	protected int m_DRTimeIndex;
	protected int m_DRZIndex;
	protected int m_DRChannelIndex;
	protected String m_DRChannel;
	
	/* Window slaved on the focus (current) window */	
	protected boolean m_IsSlaved;
	/* Ths window is the focus (current) window */	
	protected boolean m_IsFocusWindow;
	
	protected final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	
	private boolean m_NoActions = false;

	
	

	/**
	 * Constructor
	 */
	public DataReviewViewerModel(){
		/* Default values */
		m_ImageStack = null;
		// An empty id, not null, lets setDRWellId accept a first value. It makes no change while
		// the id is null.
		m_WellId = "";
		m_DRFieldIndex = 0;
		m_DRTimeIndex = 0;
		m_DRZIndex = 0;
		// -1 means no channel, and z section counts then use the maximum over all channels.
		m_DRChannelIndex = -1;
		m_DRChannel = null;
		
		m_IsSlaved = false;
		m_IsFocusWindow = false;
	}
	
	
	@Override
	public void release(){
		/* Nothing */
	}
	
	@Override
	public ImageStack getDRImageStack() {
		return m_ImageStack;
	}

	@Override
	public void setDRImageStack(ImageStack imageStack) {
		if( m_ImageStack != imageStack ){
			ImageStack oldImageStack = m_ImageStack;
			m_ImageStack = imageStack;
			// The old value is the previous stack, but the new value is this model, so listeners
			// read the new stack from the model.
			pcs.firePropertyChange( "DataReview.image_stack_change", oldImageStack, this );		
 		}
	}

	@Override
	public int getDRFieldIndex() {
		return m_DRFieldIndex;
	}

	@Override
	public void setDRFieldIndex( int fieldIndex ) {
		if( m_DRFieldIndex != fieldIndex ){
			// A null old value makes PropertyChangeSupport fire every time. Only the check above
			// stops repeated events.
			m_DRFieldIndex = fieldIndex;
			/* Notify interested parties */
			pcs.firePropertyChange( "DataReview.f_change", null, this );		
		}
	}

	@Override
	public int getDRTimeIndex() {
		return m_DRTimeIndex;
	}
	
	@Override
	public double getDRTimeValue_sec(){
		double timePoint = -1.0;
		/* Extract value from image stack */
		if( m_ImageStack != null && m_ImageStack.getProtocol() != null ){
			final AcquisitionProtocol protocol = m_ImageStack.getProtocol();
			final IJySettings settings = new JySettings(protocol); 
			if( settings.getTimeSchedule() != null ){
				// The result stays -1 when there is no stack, protocol or schedule, when the mode
				// matches TIME_SERIES_SCAN_MODES[2], or when the index is outside the active time
				// points.
				if( !settings.getTimeSchedule().getModeName().equalsIgnoreCase(IJyTimeSchedule.TIME_SERIES_SCAN_MODES[2])) {
					final List timePoints = settings.getTimeSchedule().getActiveTimePoints();
					if( m_DRTimeIndex >= 0 && m_DRTimeIndex < timePoints.size() ){
						// Milliseconds to seconds: 12123 ms gives 12.123.
						timePoint = ((IJyTimePoint) timePoints.get( m_DRTimeIndex )).getTime_msec()/1000.0;
					}
				}
			}
		}
		
		return timePoint;
	}	

	@Override
	public void setDRTimeIndex(int timeIndex) {
		if( m_DRTimeIndex != timeIndex ){
			m_DRTimeIndex = timeIndex;
			/* Notify interested parties */
			pcs.firePropertyChange( "DataReview.t_change", null, this );		
		}
	}
	
	/**
	 * Only the returned value is clamped; the stored index is kept. Switching back to a channel
	 * with more sections restores it. With z at 7 and 5 sections this returns 4.
	 */
	@Override	
	public int getDRZIndex(){
		/* Some images don't have a uniform number of z sections for all 
		 * channels. So the model needs to catch the case where the user
		 * selects a higher channel with more z steps than an adjacent channel 
		 * but the displayed images show a z position beyond the number of 
		 * images. 
		 */
		return Math.min(m_DRZIndex, getDRNumberOfZSections()-1);
	}

	@Override
	public void setDRZIndex(int zIndex) {
		if( m_DRZIndex != zIndex ){
			m_DRZIndex = zIndex;
			/* Notify interested parties */
			pcs.firePropertyChange( "DataReview.z_change", null, this );		
		}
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
	public void setDRChannelIndex(int channelIndex, String channel) {
		setDRChannelIndex(channelIndex, channel, true);
	}
	
	@Override
	public void setDRChannelIndex(int channelIndex, String channel, boolean notify ) {
		// A change of name alone counts only when the current name is non-null.
		if( m_DRChannelIndex != channelIndex || ( m_DRChannel != null && !m_DRChannel.equals(channel) ) ){
			// The channel must be stored before the z check, because the section count is read for
			// the new channel.
			m_DRChannelIndex = channelIndex;
			m_DRChannel = channel;
			if( m_DRZIndex >= getDRNumberOfZSections() ){
				// This clamps the stored z index and fires z_change before wv_change, even when
				// notify is false. Math.max keeps it at 0 when the count is 0. With z at 7 and 5
				// sections, z becomes 4.
				setDRZIndex(Math.max(0, getDRNumberOfZSections()-1));
			}
			/* Notify interested parties */					
			if(notify){
				pcs.firePropertyChange( "DataReview.wv_change", null, this );		
			}	
		}
	}	
	
	@Override
	public void setDRFTCZIndices(int fieldIndex, int timeIndex, int channelIndex, int zIndex) {
		// All four indices are set without clamping z and reported as one iwfctz_change event.
		if( fieldIndex != m_DRFieldIndex || timeIndex != m_DRTimeIndex || 
			channelIndex != m_DRChannelIndex || zIndex != m_DRZIndex ){
			/* Updates */
			m_DRFieldIndex = fieldIndex;
			m_DRTimeIndex = timeIndex;
			m_DRChannelIndex = channelIndex;
			m_DRZIndex = zIndex;
			/* Notify interested parties */
			pcs.firePropertyChange( "DataReview.iwfctz_change", null, this );		
		}
	}
	
	@Override
	public void setDRIWFZTIndices( ImageStack imageStack, String wellId, int fieldIndex, int zIndex, int timeIndex) {
		// The channel is not touched. The stack and well id are compared by reference, so an equal
		// id in another String object counts as a change.
		if(m_ImageStack != imageStack || m_WellId != wellId || m_DRFieldIndex != fieldIndex || 
			m_DRZIndex != zIndex || m_DRTimeIndex != timeIndex  ){
			/* Updates */
			m_ImageStack = imageStack;
			m_WellId = wellId;
			m_DRFieldIndex = fieldIndex;
			m_DRZIndex = zIndex;
			m_DRTimeIndex = timeIndex;
			/* Notify interested parties */
			pcs.firePropertyChange( "DataReview.iwfctz_change", null, this );		
		}
	}
	
	@Override	
	public String getDRWellId() {
		return m_WellId;
	}
	
	@Override
	public void setDRWellId(String wellId) {
		// No update happens while the current id is null.
		if( m_WellId != null && !m_WellId.equals(wellId) ){		
			m_WellId = wellId;	
			/* Notify interested parties */
			pcs.firePropertyChange( "DataReview.wellid_change", null, this );		
		}
	}
		
	@Override
	public List<IJyWell> getDRScannedWells(){
		List<IJyWell> wellList = new ArrayList<IJyWell>();
		if( m_ImageStack != null ){
			wellList = new JyImageStack(m_ImageStack).getScannedWells();
		}
		return wellList;
	}

	@Override
	public int getDRNumberOfChannels(){
		/* Return the number of channels */
		int rc = 0;
		/* Extract value from image stack */
		if( m_ImageStack != null ){
			final AcquisitionProtocol protocol = m_ImageStack.getProtocol();
			if( protocol != null ){
				final IJySettings settings = new JySettings(protocol); 
				rc = settings.getChannels().size();
			}
		}
		return rc;
	}	

	@Override
	public int getDRNumberOfFields(){
		/* Return the number of fields */
		int rc = 1;
		/* Extract value from image stack */
		if( m_ImageStack != null ){
			final AcquisitionProtocol protocol = m_ImageStack.getProtocol();
			if( protocol != null ){
				final IJySettings settings = new JySettings(protocol); 
				rc = settings.getFields().size();
			}
		}
		return rc;
	}	

	@Override
	public int getDRNumberOfActiveTimePoints() {
		/* Return the number of time points or 1 */
		int rc = 1;
		/* Extract value from image stack */
		if( m_ImageStack != null ){
			final AcquisitionProtocol protocol = m_ImageStack.getProtocol();
			if( protocol != null ){
				final IJySettings settings = new JySettings(protocol); 
				/* Check if the time schedule is enabled */
				if( settings.getTimeSchedule().isEnabled() ){
					rc = settings.getTimeSchedule().getActiveTimePoints().size();
				}
			}
		}
		return rc;
	}
	
	@Override
	public int getDRNumberOfTimePoints() {
		/* Return the number of time points or 1 */
		int rc = 1;
		/* Extract value from image stack */
		if( m_ImageStack != null ){
			final AcquisitionProtocol protocol = m_ImageStack.getProtocol();
			if( protocol != null ){
				final IJySettings settings = new JySettings(protocol); 
				rc = settings.getTimeSchedule().getTimePoints().size();
			}
		}
		return rc;
	}

	@Override
	public int getDRNumberOfZSections() {
		/* Return the number of z sections for the specific wavelength or 1 */
		int rc = 1;
		/* Extract value from image stack */
		if( m_ImageStack != null ){
			// A negative index means no channel, and the maximum over all channels is used. A
			// missing stack, or a channel without a protocol, gives 1.
			if( m_DRChannelIndex >= 0 ){
				/* Check the channel number of zSections */
				final AcquisitionProtocol protocol = m_ImageStack.getProtocol();
				if( protocol != null ){
					rc = DataReviewInternalFrameToolBar.findZSliceByWavlengthIndex( m_DRChannelIndex, protocol); 
				}
			}
			else{
				/* Check the max number of zSections from all channels */
				rc = _getMaxNumberOfZSections();
			}
		}
		return rc;
	}	
	
	@Override
	public int getDRMaxNumberOfZSections(){
		/* Return the max number of z sections across all wavelengths */
		int rc = 1;
		/* Extract value from image stack */
		if( m_ImageStack != null ){
			/* Get the max number of zSections from all channels */
			rc = m_ImageStack.findLargestZOfAllWavelengths();
		}
		return rc;
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
	    pcs.addPropertyChangeListener(listener);
	}
	
	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
	    pcs.removePropertyChangeListener(listener);
	}

	protected int _getMaxNumberOfZSections() {
		int rc = 1;
		/* Extract value from image stack */
		if( m_ImageStack != null ){
			/* Check the max number of zSections from all channels */
			final AcquisitionProtocol protocol = m_ImageStack.getProtocol();
			if( protocol != null ){
				// Starting from 1 keeps the result at least 1 even with no channels.
				for( int idx = 0; idx < this.getDRNumberOfChannels(); ++idx ){
					final int zSlices = DataReviewInternalFrameToolBar.findZSliceByWavlengthIndex( idx, protocol);
					rc = Math.max(rc, zSlices);
				}
			}
		}
		return rc;
	}

	@Override
	public boolean setDRModel(IDataReviewViewerModel model) {
		return setDRModel(model, true);
	}
	
	@Override
	public boolean setDRModel(IDataReviewViewerModel model, boolean notify) {
		boolean rc = false;
		if( model == null){
			return rc;
		}
		final ImageStack imageStack    = model.getDRImageStack(); 
		final String wellId            = model.getDRWellId(); 
		final int fieldIndex           = model.getDRFieldIndex();
		// A DataReviewViewerModel source returns its clamped z index here, so the clamped value is
		// copied.
		final int zIndex               = model.getDRZIndex(); 
		final int timeIndex            = model.getDRTimeIndex();
		final String channel           = model.getDRChannel();
		final int channelIndex         = model.getDRChannelIndex();
		// References are compared, so distinct but equal strings count as a change. True is
		// returned only when values were copied.
		if( m_ImageStack != imageStack || m_WellId != wellId || m_DRFieldIndex != fieldIndex || 
			m_DRZIndex != zIndex || m_DRTimeIndex != timeIndex || m_DRChannelIndex != channelIndex || m_DRChannel != channel ){
			m_ImageStack = imageStack;
			m_WellId = wellId;
			m_DRFieldIndex = fieldIndex;
			m_DRChannelIndex = channelIndex;
			m_DRChannel = channel;
			m_DRZIndex = zIndex;
			m_DRTimeIndex = timeIndex;
			rc = true;
			if( notify ){
				pcs.firePropertyChange( "DataReview.iwfctz_change", null, this);
			}
		}
		return rc;
	}

	@Override
	public boolean isSlaved() {
		return m_IsSlaved;
	}

	@Override
	public void setSlaved(boolean isSlaved) {
		if( m_IsSlaved != isSlaved ){
			m_IsSlaved = isSlaved;
			// The old value is the negation of the new one, so PropertyChangeSupport never drops
			// the event as unchanged.
			pcs.firePropertyChange( "DataReview.slave_state", !m_IsSlaved, m_IsSlaved );
		}
	}
	
	@Override
	public void setAllSlaved(boolean isSlaved) {
		// This fires on every call whether or not anything changed. The model keeps no all-slaved
		// flag.
		pcs.firePropertyChange( "DataReview.slave_all", !isSlaved, isSlaved );
	}
		
	
	@Override
	public boolean isFocusWindow() {
		return m_IsFocusWindow;
	}

	@Override
	public void setFocusWindow(boolean isFocusWindow) {
		if( m_IsFocusWindow != isFocusWindow ){
			m_IsFocusWindow = isFocusWindow;
			pcs.firePropertyChange( "DataReview.focus", !m_IsFocusWindow, m_IsFocusWindow );
			// Local listeners are told first, then the application-wide notifier.
			EventNotifier.notifyOthDataReviewRequestListeners(OthDataReviewRequestEvent.DATA_REVIEW_FOCUS_WINDOW_CHANGED, this, null);
		}
	}
	

	@Override
	public void notifyCurrentChanged(){
		// Listeners must match this event name exactly as spelled here.
		pcs.firePropertyChange( "DataReivew.current_changed", this, null);
	}
	
	@Override
	public void notifyFileChanged(){
		pcs.firePropertyChange( "DataReivew.file_changed", this, null);
	}

	@Override
	public void setNoPropagation(boolean noActions){
		m_NoActions = noActions;
	}
	
	
	/**
	 * @return the noActions
	 */
	@Override
	public boolean isNoActions() {
		return m_NoActions;
	}	
	
	
	@Override
	public String toString(){
		
		String rs = "ImageStack=" + (m_ImageStack != null?  m_ImageStack.toString() : "Null");
		rs += "; WellId=" + (m_WellId != null ? m_WellId : "Null");
		rs += "; FieldIndex=" + m_DRFieldIndex;
		rs += "; ChannelIndex=" + m_DRChannelIndex;
    	return rs;
	}	
	
	/**
	 * Get the time value in seconds at the time point of interest.  
	 * @param timePointNumber The 0-based time point index
	 * @param protocol The acquisition protocol containing settings to use 
	 * @return The time value in seconds, or -1 if not available 
	 */
	private static double _getTimeValue_sec(int timePointNumber, final AcquisitionProtocol protocol) {
		double timePoint = -1.0;
		/* Extract value from the protocol settings */
		final IJySettings settings = new JySettings(protocol); 
		if( settings.getTimeSchedule() != null ){
			if( !settings.getTimeSchedule().getModeName().equalsIgnoreCase(IJyTimeSchedule.TIME_SERIES_SCAN_MODES[2])) {
				final List timePoints = settings.getTimeSchedule().getActiveTimePoints();
				if( timePointNumber >= 0 && timePointNumber < timePoints.size() ){
					timePoint = ((IJyTimePoint) timePoints.get( timePointNumber )).getTime_msec()/1000.0;
				}
			}
		}
		/* Return the result */
		return timePoint;
	}
	
	/**
	 * Utility to convert time point number and time value into a label
	 * The format is different for burst mode versus non.
	 * - For non burst mode, the time is formatted as Time Point 001 (12.123s)
	 * - For burst mode, the time is formatted as Time Point 001
	 * @public
	 * @param model The data review viewer model
	 * @return A formatted string
	 */
	public static String formattedTimeLabel(IDataReviewViewerModel model){
		/* Get the time indexes */
		int timePointNumber = model.getDRTimeIndex() + 1;
		// The number is 1-based: index 0 shows as Time Point 001.
		double timeValue_sec = -1;
		if( model != null ){
			timeValue_sec = model.getDRTimeValue_sec();
		}
		boolean isBurstMode = model.getDRImageStack() != null && model.getDRImageStack().getProtocol() != null
				&& model.getDRImageStack().getProtocol().getPlateMap().getTimeSchedule().isBurstMode();
		
		String text = "Time Point %03d";
		// Burst mode, or -1 for no time value, shows only the number.
		if( isBurstMode || timeValue_sec < 0 ){
			text = String.format(text, timePointNumber );
		}
		else{
			text += " (%.3fs)";
			text = String.format(text, timePointNumber, timeValue_sec );
		}
		
		// Exactly 60 s keeps the seconds format here. The protocol overload switches at 60 s.
		if(isBurstMode==false && timeValue_sec > 60){
			text = convertToHrMinSec(timePointNumber, timeValue_sec);
		}
	
		return text;
	}
	
	/**
	 * Utility to convert time point number and time value into a label.
	 * The format is different for burst mode versus non.
	 * - For non burst mode, the time is formatted as Time Point 001 (12.123s)
	 * - For burst mode, the time is formatted as Time Point 001
	 * @public
	 * @param model The data review viewer model current index
	 * @param protocol The protocol to use as the reference
	 * @return A formatted string
	 */
	public static String formattedTimeLabel(IDataReviewViewerModel model, final AcquisitionProtocol protocol){
		
		/* Get the time indexes */
		int timePointIndex = model.getDRTimeIndex();
		// The time comes from the given protocol, not from the model's image stack. Only the index
		// comes from the model.
		double timeValue_sec = _getTimeValue_sec(timePointIndex, protocol);
		boolean isBurstMode = protocol.getPlateMap().getTimeSchedule().isBurstMode();
		
		String text = "Time Point %03d";
		if( isBurstMode || timeValue_sec < 0 ){
			text = String.format(text, (timePointIndex + 1) );
		}
		else{
			text += " (%.3fs)";
			text = String.format(text, (timePointIndex + 1), timeValue_sec );
		}
			
		if( isBurstMode == false && timeValue_sec >= 60 ){
			text = convertToHrMinSec((timePointIndex+1), timeValue_sec);
		}
		
		return text;
	}	
	
	
	/**
	 * Creates a time message in hh:mm:ss format. 
	 * Rolls the seconds over into the next minute when they round to 60.000
	 * @param timePointNumber The 1-based time point number
	 * @param timeValue_sec The time value in seconds
	 * @return The formatted time label
	 */
	private static String convertToHrMinSec(int timePointNumber, double timeValue_sec) {
		// Times below 60 s keep this plain seconds label.
		String text = String.format("Time Point %03d (%.3fs)", timePointNumber, timeValue_sec);
		long hr = 0;
		long min = 0;
		double sec = 0;
		
		// 3725.5 s gives 1 h, 2 min and 5.5 s, shown as Time Point 001 (01h:02m:5.500s). Seconds
		// are not zero-padded.
		if(timeValue_sec >= 3600){
			 //  hours 
			hr = (long)(timeValue_sec / 3600);
			timeValue_sec -= (hr*3600);
			
			min = (int)(timeValue_sec / 60);
			timeValue_sec -= (min*60);
	        
			// Seconds such as 59.9996 print as 60.000, so they roll into the next minute.
			// 7199.9996 s ends as 02h:00m:0.000s.
			sec = timeValue_sec;
			//check for rounding
			if("60.000".equals(String.format("%.3f", sec))){
				//increase the min and reset the seconds
				sec = 0;
				min += 1;
				    // increase the hour and reset minutes 
				if(min ==60){
					min = 0;
					hr += 1;
				}
			}
			
			text = String.format("%s %03d (%02dh:%02dm:%.3fs)",
            		"Time Point", timePointNumber,hr, min, sec);
		}
		else if(timeValue_sec >= 60){
            
			  //minutes
			min = (int)(timeValue_sec / 60);
			timeValue_sec -= (min*60);
			
			
			// Rolling over reaches 60 minutes only just below 3600 s. For example, 3599.9996 s
			// shows as 01h:00m:0.000s.
			sec = timeValue_sec;
			//check for rounding
			if("60.000".equals(String.format("%.3f", sec))){
				//increase the min and reset the seconds
				sec = 0;
				min += 1;
				if(min ==60){
					min = 0;
					hr = 1;
				}
			}
			if(hr==0){
				text = String.format("%s %03d (%02dm:%.3fs)",
	            		"Time Point", timePointNumber ,min ,sec);
			}
			else{
				text = String.format("%s %03d (%02dh:%02dm:%.3fs)",
						"Time Point", timePointNumber ,hr,min ,sec);			
			}
		}
	
		return text;
	}	
}
