/*
 * Keeps the state behind a volume viewer: the current image stack, raw per-channel Z data,
 * per-frame projected planes, cached RGB renderings and per-channel display scaling. It composes
 * these into coloured images. Changes come from the data review model's property events, from the
 * ROI, Z-clip and channel setters, and from image stack loading. Each change goes through reset
 * with a ResetReason that decides which caches to drop, and then a background loader or frame
 * creator is started to refill them. getBufferedImage and getNavigationImage render lazily from
 * the cached data and keep each result until the next reset. Listeners receive events through a
 * PropertyChangeSupport that delivers them on the Swing event thread.
 */
package com.api.applications.boxer.data.volumeviewer;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerResources.DisplayMode;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerResources.ResetReason;
import com.api.applications.boxer.data.volumeviewer.VolumeViewerResources.State;
import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.applications.boxer.ui.datareview.models.DataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.utils.SaveAviMovieUtility;
import com.api.framework.util.Debug;
import com.api.framework.util.RunnableWithArgs;
import com.api.image.FiveDImage;
import com.api.iwl.util.PerfUtil;
import com.api.scripting.IJyImageStack;
import com.api.scripting.IJyImageStackImage;
import com.api.scripting.impl_p.JyImageStack;
import com.api.tools.displayscaling.DisplayScalingModel;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

public class VolumeViewerDataModel implements PropertyChangeListener {
    /**
     * Listeners registered here are called on the Swing event thread even when the event is fired
     * from another thread.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupportEDT(this);

    /**
     * Used only until setJyImageStack replaces it with a quarter-size ROI centred on the first
     * image.
     */
    private Rectangle m_ROI = new Rectangle(0, 0, 64, 64);
    private IJyImageStack m_IJyImageStack;
    private IDataReviewViewerModel m_DRModel = new DataReviewViewerModel();

    /**
     * Raw data keyed by channel index; getNavigationImage treats each entry's first index as the Z
     * plane.
     */
    private _VolumeViewerChannelData m_ChannelDataMap = new _VolumeViewerChannelData();
    /**
     * One projected data per frame, each mapping a channel index to a 2D short plane indexed
     * [x][y]; an entry stays null until it is computed. Frame indices wrap modulo this fixed count
     * of 36.
     */
    private _VolumeViewerProjectedData[] m_Frames = new _VolumeViewerProjectedData[36];
    /**
     * Rendered RGB images parallel to m_Frames; reset clears the whole array for every reason.
     */
    private BufferedImage[] m_BufferedFrames = new BufferedImage[36];
    /**
     * Downscaled maximum projection built from the raw channel data; it does not depend on the ROI
     * or the Z clip.
     */
    private BufferedImage m_NavigationImage = null;

    /**
     * Selected channels in selection order; this list object is handed out live by
     * getChannelIndices, so outside changes alter the selection without any reset.
     */
    private List<Integer> m_ChannelIndices = new ArrayList<Integer>();
    /**
     * Per-channel projected intensity range, with x as the minimum and y as the maximum; it is the
     * input for autoScale.
     */
    private Map<Integer, Point2D> m_ProjectedDataMinMaxMap = new HashMap<Integer, Point2D>();
    /**
     * true if the channel data should be automatically scaled to the projected data stored in m_ProjectedDataMinMaxMap
     * Once set to false, this channel will not automatically be scaled until a call to resumeAutoScale(int) is made
     */
    private boolean[] m_ShouldAutoScale = new boolean[15];
    /**
     * Holds the per-channel display min/max used for rendering and the separate UI slider min/max.
     */
    private DisplayScalingModel m_ScalingModel = new DisplayScalingModel("VolumeViewer");
    /** Colors explicitly assigned to channels */
    private Map<Integer, Color> m_AssignedColors = new HashMap<Integer, Color>();

    /**
     * Read directly by _stopFrameCreation and loadData; changed through setState, which also
     * broadcasts "VV.state".
     */
    private State m_State = State.INIT_NO_IMAGE_STACK;
    private int m_CurrentFrame = 0;
    private _VolumeViewerThread_FrameCreator m_FrameCreator;
    private DisplayMode m_DisplayMode = DisplayMode.RENDER;
    private List<String> m_Warnings = new ArrayList<String>();

    /**
     * Both the clip and its allowed range start at 0 until setZClip and setZClipRange store
     * values.
     */
    private int m_ZClipMin;
    private int m_ZClipMax;
    private int m_ZClipRangeMin = 0;
    private int m_ZClipRangeMax;

    /**
     * Registering with the data review model makes well, field, time and wavelength changes reload
     * data. All 15 auto-scale flags start enabled.
     */
    public VolumeViewerDataModel() {
        m_DRModel.addPropertyChangeListener(this);
        Arrays.fill(m_ShouldAutoScale, true);
    }

    /**
     * Every event name handled below leads to a full DATA_CHANGE reload. Other property names are
     * ignored.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        String pname = evt.getPropertyName();
        if (pname.equals("DataReview.wv_change")) {
            loadData(ResetReason.DATA_CHANGE, null);
        }
        else if (pname.equals("DataReview.wellid_change") ||
                pname.equals("DataReview.f_change") ||
                pname.equals("DataReview.t_change")) {
            m_ChannelDataMap.clear();
            loadData(ResetReason.DATA_CHANGE, null);
        }
    }

    /**
     * PropertyChangeSupport drops an event whose old and new values are equal and non-null, so
     * callers that pass two equal values send nothing.
     */
    public void notifyPropertyChange(String propertyName, Object oldValue, Object newValue) {
        pcs.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * Resets appropriate cached image data (bufferedFrames, navigationImage, frames, channel data, mininmum / maximum)
     *
     * @param reason         the reason for the reset
     * @param extraArguments array of extra arguments; the first one is the list of affected channel indices, if needed
     */
    public void reset(ResetReason reason, Object... extraArguments) {
        // Stopping any running frame creator first means it is halted before the frame arrays are
        // cleared below.
        _stopFrameCreation();

        // A new stack drops colours, raw data, projections and min/max, and leaves only channel 0
        // selected.
        if (reason == ResetReason.IMAGE_STACK_CHANGE) {
            m_AssignedColors.clear();
            m_ChannelDataMap.clear();
            m_ChannelIndices.clear();
            m_ChannelIndices.add(0);
            Point2D.Double autoScaleMinMax = new Point2D.Double(0, 0);
            for (int i = 0; i < 15; i++) {
                // Scaling is set without notification for all 15 channel slots. Each call also
                // turns that channel's auto-scale flag off.
                setScalingMinMax(i, autoScaleMinMax, false);
            }
            // Must come after the loop above, because setScalingMinMax disabled auto-scaling for
            // every channel.
            Arrays.fill(m_ShouldAutoScale, true);
            Arrays.fill(m_Frames, null);
            m_ProjectedDataMinMaxMap.clear();
        }
        else if (reason == ResetReason.DATA_CHANGE) {
            m_ChannelDataMap.clear();
            Arrays.fill(m_Frames, null);
            m_ProjectedDataMinMaxMap.clear();
            Arrays.fill(m_ShouldAutoScale, true);
        }
        else if (reason == ResetReason.ROI_CHANGE || reason == ResetReason.ZCLIP_CHANGE) {
            Arrays.fill(m_Frames, null);
            m_ProjectedDataMinMaxMap.clear();
        }
        else if (reason == ResetReason.CHANNEL_DATA_CHANGED) {
            // Precondition: extraArguments[0] is a List<Integer>. For these channels only the
            // projected planes in every frame and their min/max are dropped; the raw data is kept.
            assert extraArguments.length > 0;
            List<Integer> indices = (List<Integer>) extraArguments[0];
            for (Integer idx : indices) {
                for (_VolumeViewerProjectedData proj : m_Frames) {
                    if (proj != null)
                        proj.remove(idx);
                }
                m_ProjectedDataMinMaxMap.remove(idx);
            }
        }
        else if (reason == ResetReason.CHANNEL_ADDED) {
            assert extraArguments.length > 0;
            List<Integer> indices = (List<Integer>) extraArguments[0];
            // Only the first index is appended, and there is no duplicate check;
            // toggleChannelIndex adds an index only when it is absent.
            m_ChannelIndices.add(indices.get(0));
        }
        else if (reason == ResetReason.CHANNEL_REMOVED) {
            assert extraArguments.length > 0;
            // Kept as an Integer object on purpose; see the remove call below.
            Integer indices = ((List<Integer>) extraArguments[0]).get(0);

            // Because the argument is an Integer, List.remove(Object) removes that value. Passing
            // an int would remove the element at that position instead.
            m_ChannelIndices.remove(indices);
            m_ChannelDataMap.remove(indices);

            for (_VolumeViewerProjectedData proj : m_Frames) {
                if (proj != null)
                    proj.remove(indices);
            }
            m_ProjectedDataMinMaxMap.remove(indices);
        }

        // The navigation image is built from the raw data only, so ROI and Z-clip changes keep it.
        if (!reason.equals(ResetReason.ROI_CHANGE) && !reason.equals(ResetReason.ZCLIP_CHANGE))
            m_NavigationImage = null;

        // Any reason can change what a rendered frame shows, so all cached frames are always
        // dropped.
        Arrays.fill(m_BufferedFrames, null);
    }

    /**
     * Toggle the given channel index in the current channel index list. If the channel index is removed, the associated
     * channel data will no longer be held in memory.
     *
     * @param channelIndex the channel index to toggle
     */
    public void toggleChannelIndex(Integer channelIndex) {
        // Adds the index when it is absent and removes it when present. Both go through loadData,
        // which resets and starts the data loader, and the matching event is then fired with the
        // index as its new value. While the state is LOADING_IMAGE_STACK_START, loadData returns
        // at once, so the selection stays unchanged but the event is still fired.
        ResetReason reason = null;
        String property = null;
        List<Integer> extraList = null;
        if (m_ChannelIndices.contains(channelIndex)) {
            reason = ResetReason.CHANNEL_REMOVED;
            property = "VV.channel_removed";
        } else {
            reason = ResetReason.CHANNEL_ADDED;
            property = "VV.channel_added";
        }
        extraList = new ArrayList<Integer>();
        extraList.add(channelIndex);
        loadData(reason, extraList);

        notifyPropertyChange(property, null, channelIndex);
    }

    /**
     * This method has no effect on the current DisplayMode.
     *
     * @param index the channel number
     * @param color the assigned color
     */
    public void setAssignedColor(Integer index, Color color) {
        // The old value -1 differs from any non-negative index, so the event is not suppressed as
        // an unchanged value.
        m_AssignedColors.put(index, color);
        notifyPropertyChange("VV.assigned_color", -1, (int) index);
    }

    /**
     * This method has no effect on the current DisplayMode.
     *
     * @param index the channel number
     * @return the assigned color
     */
    public Color getAssignedColor(Integer index) {
        // Resolution order: an explicitly assigned colour, then the colour of the emission
        // wavelength that the data review stack's protocol gives for this index, then white. The
        // wavelength is used only when the protocol lists a non-null wavelength at the index and
        // the filter lookup returns a positive value.
        if (m_AssignedColors.containsKey(index))
            return m_AssignedColors.get(index);
        else if (m_DRModel != null && m_DRModel.getDRImageStack() != null && m_DRModel.getDRImageStack().getProtocol() != null) {
            List<Wavelength> drwavelengths = m_DRModel.getDRImageStack().getProtocol().getWavelengths();
            if (drwavelengths != null && index >= 0 && drwavelengths.size() > index && drwavelengths.get(index) != null) {
                int wavelength = m_DRModel.getDRImageStack().findEmissionFilterByWavelengthIndex(index);
                if (wavelength > 0)
                    return FiveDImage.wavelength2RGB(wavelength);
            }
        }
        return Color.white;
    }

    /**
     * @param index the channel number
     * @return true if the channel at the given index is currently selected for display
     */
    public boolean isSelectedChannelIndex(Integer index) {
        return m_ChannelIndices.contains(index);
    }

    /**
     * Replaces the list of currently selected channel indices.
     *
     * @param channelIndices the channel numbers that are currently selected
     */
    public void setChannelIndices(List<Integer> channelIndices) {
        // The existing list object is refilled rather than replaced, so earlier references from
        // getChannelIndices see the new contents. No reset is done and no event is fired.
        m_ChannelIndices.clear();
        m_ChannelIndices.addAll(channelIndices);
    }

    public List<Integer> getChannelIndices() {
        return m_ChannelIndices;
    }

    /**
     * @return the current zero-based frame index
     * @see #setCurrentFrame(int)
     * @see #getBufferedImage(int)
     */
    public int getCurrentFrame() {
        return m_CurrentFrame;
    }

    /**
     * Sets the current frame for the volume viewer module.
     *
     * @param frame the zero-based frame index
     * @see #getCurrentFrame()
     * @see #getBufferedImage(int)
     */
    public void setCurrentFrame(int frame) {
        // No range check is done here. getBufferedImage wraps the index modulo 36, so 37 renders
        // frame 1.
        m_CurrentFrame = frame;
    }

    public State getState() {
        return m_State;
    }

    /**
     * m_State is updated at once, so code that polls getState sees the change immediately.
     * Listeners may receive the event later when this is called off the event thread.
     */
    public void setState(State state) {
        State oldState = m_State;
        m_State = state;
        pcs.firePropertyChange("VV.state", oldState, m_State);
    }

    /**
     * @param index the channel index
     * @return whether channel data has been loaded
     * @see #getChannelData(int)
     */
    public boolean isChannelDataLoaded(int index) {
        // Channel data may be absent even for selected channels, because DATA_CHANGE and
        // IMAGE_STACK_CHANGE clear the map and the loader refills it.
        return m_ChannelDataMap.containsKey(index);
    }

    /**
     * @param index the channel index
     * @return raw channel data
     * @see #isChannelDataLoaded(int)
     */
    public short[][][] getChannelData(int index) {
        return m_ChannelDataMap.get(index);
    }

    /**
     * Adds a given {@code short[platesZ][rows][columns]} array to a channel. If channel data already exists, it will be
     * overwritten. No warning about overwriting will be given.
     * 
     * @param index the channel index
     * @param data the channel data
     */
    public void addChannelData(int index, short[][][] data) {
        // The array is stored as given.
        m_ChannelDataMap.put(index, data);
    }
    
    /**
     * Automatically scales the minimum and maximum intensity values for a given channel if it should be automatically
     * scaled (as determined by {@link #_isAutoScale(int)}). If scaling a channel, the uiMin and uiMax values will be
     * set to {@code uiMinimum = 0.25 * minimum, uiMaximum = 1.5 * maximum}.
     * 
     * @param index the channel index
     */
    public void autoScale(int index) {
        
        // Example: a projected range of 100..2100 gives a display range of 102..1100 and a UI
        // range of 25.5..1650. Without projected data the display range is 100..1000 and the UI
        // range 25..1500. setScalingMinMax turns the flag off, so a channel is auto-scaled once,
        // until resumeAutoScale or a reset turns its flag back on.
        if (_isAutoScale(index)) {
            Point2D minmax = new Point2D.Double(_getAutoScalingMin(index), _getAutoScalingMax(index));
            setScalingMinMax(index, minmax);
            setScalingUiMinMax(index, new Point2D.Double(0.25 * minmax.getX(), 1.5 * minmax.getY()));
        }
    }
    
    /**
     * Places the minimum 0.1% of the way from the projected minimum to the projected maximum, or
     * returns 100 when the channel has no projected range yet.
     */
    private float _getAutoScalingMin(int index) {
        
        double default_min = 0;
        double scaled_min = 0.001;
        
        Point2D projectedMinMax = getProjectedDataMinMax(index);
        return projectedMinMax == null ? 100 : (float) (projectedMinMax.getX() + scaled_min * (projectedMinMax.getY() - projectedMinMax.getX()));
    }
    
    /**
     * Places the maximum halfway between the projected minimum and maximum, or returns 1000 when
     * no projected range exists yet.
     */
    private float _getAutoScalingMax(int index) {
        
        double default_max = (1 << 16) - 1;
        double scaled_max = 0.5;
        
        Point2D projectedMinMax = getProjectedDataMinMax(index);
        return projectedMinMax == null ? 1000 : (float) (projectedMinMax.getX() + scaled_max * (projectedMinMax.getY() - projectedMinMax.getX()));
    }
    
    /**
     * Re-enables automatic scaling of a channel. When a channel is scaled through
     * {@link #setScalingMinMax(int, Point2D)}, automatic scaling for the channel is turned off.
     *
     * @param index the channel index
     */
    public void resumeAutoScale(int index) {
        
        // index must lie in 0..14, the size of the flag array.
        m_ShouldAutoScale[index] = true;
    }
    
    private Boolean _isAutoScale(int index) {
        
        return m_ShouldAutoScale[index];
    }
    
    private void _setAutoScale(int index, boolean autoScale) {
        
        m_ShouldAutoScale[index] = autoScale;
    }
    
    /**
     * @return the projected min/max intensity data
     */
    public Map<Integer, Point2D> getProjectedDataMinMaxMap() {
        // Returns the live map, so reading it reflects later resets and setProjectedDataMinMax
        // calls.
        return m_ProjectedDataMinMaxMap;
    }
    
    /**
     * @param index the channel index
     * @return the minimum and maximum values for the projected data for a given channel
     * @see #setProjectedDataMinMax(int, Point2D)
     */
    public Point2D getProjectedDataMinMax(int index) {
        return m_ProjectedDataMinMaxMap.get(index);
    }
    
    /**
     * Sets the minimum and maximum values for the projected data for a given channel. Setting the projected data
     * min/max will result in a property change event with the following values: <ul> <li>Property =
     * {@code "VV.min_max"}</li> <li>Old Value = <code>Integer(index)</code></li> <li>New Value =
     * <code>null</code></li> </ul>
     *
     * @param index         the channel index
     * @param minimumMaximum the minimum and maximum intensity values for the calculated projected data
     * @see #getProjectedDataMinMax(int)
     */
    public void setProjectedDataMinMax(int index, Point2D minimumMaximum) {
        
        m_ProjectedDataMinMaxMap.put(index, minimumMaximum);
        // The new value is null, so this event is never suppressed; listeners read the channel
        // index from the old value.
        pcs.firePropertyChange("VV.min_max", index, null);
    }

    public DisplayScalingModel getDisplayScalingModel() {
        return m_ScalingModel;
    }

    public Point2D getScalingMinMax(int index) {
        // Returns a new point on each call, so changing it does not affect the scaling model.
        return new Point2D.Double(m_ScalingModel.getDisplayMin(index), m_ScalingModel.getDisplayMax(index));
    }

    public void setScalingMinMax(int index, Point2D minmax) {
        setScalingMinMax(index, minmax, true);
    }

    public void setScalingMinMax(int index, Point2D minmax, boolean notifyChange) {
        // Every explicit display range turns auto-scaling off for the channel. This includes the
        // calls made from autoScale and from reset.
        m_ScalingModel.setDisplayMinMax(index, (float) minmax.getX(), (float) minmax.getY(), notifyChange);
        _setAutoScale(index, false);
    }

    public Point2D getScalingUiMinMax(int index) {
        return new Point2D.Double(m_ScalingModel.getUiMin(index), m_ScalingModel.getUiMax(index));
    }

    public void setScalingUiMinMax(int index, Point2D uiMinMax) {
        // Unlike setScalingMinMax, this leaves the auto-scale flag unchanged.
        m_ScalingModel.setUIMinMax(index, (float) uiMinMax.getX(), (float) uiMinMax.getY());
    }

    public void loadImageStack(File file, boolean loadData, boolean createFrames) {
        // All caches are cleared before the reader is started, so the reader begins from an empty
        // model.
        reset(ResetReason.IMAGE_STACK_CHANGE);
        new _VolumeViewerThread_ImageStackReader(this, file, loadData, createFrames).execute();
    }

    /**
     * This method should be used when an image stack with a possible valid DRWellId/DRFieldIndex/DRTimeIndex is passed to the volume viewer. Passing
     * an IDataReviewViewerModel is better than setting the image stack alone, because it will fill in the DRWellId, DRFieldIndex and DRTimeIndex values
     * and then load the correct data.
     *
     * @param model model containing an image stack and some other parameters
     */
    public void setImageStack(IDataReviewViewerModel model) {
        try {
            final ImageStack temp = model.getDRImageStack();
            VolumeViewerUtils.validateImageStack(temp);
            // The state goes START, then either FAILED and IDLE when the stack has warnings, or
            // END followed by a data reload.
            setState(State.LOADING_IMAGE_STACK_START);

            // validate the image stack
            List<String> warnings = VolumeViewerUtils.validateImageStack(temp);
            setWarnings(warnings);
            if (warnings.size() > 0) {
                setState(State.LOADING_IMAGE_STACK_FAILED);
                // The old value carries the message and the new value is null, so the event is
                // always delivered.
                notifyPropertyChange("VV.status", "Image stack load failed: " + temp.getFile().getName(), null);
                setState(State.IDLE);
                return;
            }

            setJyImageStack(new JyImageStack(temp));

            // set IWL/F/Z/T and channel index
            getDRModel().setDRIWFZTIndices(temp, model.getDRWellId(), model.getDRFieldIndex(), 0, model.getDRTimeIndex());
            // The first protocol wavelength becomes channel 0. A protocol with no wavelengths
            // throws here and ends in the catch below.
            final String firstChannel = temp.getProtocol().getWavelengths().get(0).wavelengthPairAsStrings();
            getDRModel().setDRChannelIndex(0, firstChannel);

            // This must come before loadData, which does nothing while the state is still
            // LOADING_IMAGE_STACK_START.
            setState(State.LOADING_IMAGE_STACK_END);

            loadData(ResetReason.DATA_CHANGE, null);

        } catch (Exception e) {
            Debug.warn("Image stack read failed", e);
            // Failed and Idle are set only when the exception occurred after loading started. An
            // earlier failure leaves the state unchanged.
            if (getState() == State.LOADING_IMAGE_STACK_START) {
                setState(State.LOADING_IMAGE_STACK_FAILED);
                setState(State.IDLE);
            }
        }
    }

    public void loadData(final ResetReason reason, final List<Integer> extraArguments) {
        // Ignored while a stack is being loaded, so no reset or loader runs during that phase.
        if (getState() == State.LOADING_IMAGE_STACK_START)
            return;

        // The list is passed as a single varargs element, which is why reset reads it as
        // extraArguments[0].
        reset(reason, extraArguments);
        new _VolumeViewerThread_DataLoader(this, true).execute();
    }

    /**
     * Stops any running frame creation, resets the cached data for the given reason and starts a new frame creator
     * on the thread pool.
     */
    public synchronized void updateFrames(ResetReason reason, List<Integer> extraArguments) {
        _stopFrameCreation();
        reset(reason, extraArguments);
        m_FrameCreator = new _VolumeViewerThread_FrameCreator(this);
        ConcurrencyManager.s_ThreadPool.execute(m_FrameCreator);
    }

    private void _stopFrameCreation() {
        // Blocks the calling thread, polling every 50 ms, and returns only after m_State has
        // become IDLE. An interrupt ends the inner wait, and the outer loop then checks the state
        // again and repeats the stop request.
        while (m_State == State.CREATING_FRAMES && m_FrameCreator != null) {
            m_FrameCreator.stop();
            try {
                while (m_State != State.IDLE)
                    Thread.sleep(50);
            } catch (InterruptedException e) {}
        }
    }

    public IJyImageStack getJyImageStack() {
        return m_IJyImageStack;
    }

    public void setJyImageStack(IJyImageStack jyimagestack) {
        m_IJyImageStack = jyimagestack;

        // A null or empty stack leaves the previous ROI in place.
        if (m_IJyImageStack != null && m_IJyImageStack.getImages() != null && m_IJyImageStack.getImages().size() > 0) {
            IJyImageStackImage temp = getJyImageStack().getImages().get(0);
            int columns = temp.getColumns();
            int rows = temp.getRows();
            // Centres a quarter-size ROI on the first image. For example, 1024x768 gives x=384,
            // y=288, width 256 and height 192.
            m_ROI = new Rectangle((3 * columns) / 8, (3 * rows) / 8, columns / 4, rows / 4);
        }
    }

    public DisplayMode getDisplayMode() {
        return m_DisplayMode;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        m_DisplayMode = displayMode;
        // The old value is null, so the event fires even when the mode is unchanged.
        notifyPropertyChange("VV.mode", null, m_DisplayMode);
    }

    public Rectangle getROI() {
        // A copy is returned, so callers cannot move the stored ROI without going through the
        // setters.
        return (Rectangle) m_ROI.clone();
    }

    public boolean setROI(Rectangle roi) {
        // Returns false without an event when there is no stack or the request equals the current
        // ROI. The request is compared before clipping.
        if (getJyImageStack() == null)
            return false;
        if (roi.equals(m_ROI))
            return false;
        // The stored ROI is the part of the request inside the image, as a new rectangle, so the
        // caller's object is not kept.
        m_ROI = roi.intersection(getFullSize());
        notifyPropertyChange("VV.roi", null, m_ROI);
        updateFrames(ResetReason.ROI_CHANGE, m_ChannelIndices);
        return true;
    }

    public int getZClipMin() {
        return m_ZClipMin;
    }

    public int getZClipMax() {
        return m_ZClipMax;
    }

    public int getZClipRangeMin() {
        return m_ZClipRangeMin;
    }

    public int getZClipRangeMax() {
        return m_ZClipRangeMax;
    }

    public void setZClipRange(int min, int max) {
        m_ZClipRangeMin = min;
        m_ZClipRangeMax = max;
        // The minimum travels as the old value and the maximum as the new. When they are equal,
        // PropertyChangeSupport drops the event.
        notifyPropertyChange("VV.z_clip_range", m_ZClipRangeMin, m_ZClipRangeMax);
    }

    /**
     * With doUpdateFrames false the clip is only stored and announced, and existing frames keep
     * their old clip until the next updateFrames. As in setZClipRange, equal min and max suppress
     * the event.
     */
    public void setZClip(int min, int max, boolean doUpdateFrames) {
        m_ZClipMin = min;
        m_ZClipMax = max;
        notifyPropertyChange("VV.z_clip", m_ZClipMin, m_ZClipMax);
        if (doUpdateFrames)
            updateFrames(ResetReason.ZCLIP_CHANGE, m_ChannelIndices);
    }

    public Rectangle getFullSize() {
        // Uses the size of the first image in the stack.
        assert getJyImageStack() != null;
        IJyImageStackImage temp = getJyImageStack().getImages().get(0);
        int columns = temp.getColumns();
        int rows = temp.getRows();
        return new Rectangle(0, 0, columns, rows);
    }

    public void setROICenterX(int x) {
        if (getJyImageStack() == null)
            return;
        // Moves the ROI so that its centre lands on x with the same width, then clips it. Example:
        // width 256 centred on x=100 gives x=-28, which clipping turns into x=0 and width 228, so
        // the ROI shrinks near an edge.
        m_ROI.x = x - m_ROI.width / 2;
        m_ROI = m_ROI.intersection(getFullSize());
        notifyPropertyChange("VV.roi", null, m_ROI);
        updateFrames(ResetReason.ROI_CHANGE, m_ChannelIndices);
    }

    public void setROICenterY(int y) {
        if (getJyImageStack() == null)
            return;
        // Same as setROICenterX but on the vertical axis; clipping at the top or bottom reduces
        // the height.
        m_ROI.y = y - m_ROI.height / 2;
        m_ROI = m_ROI.intersection(getFullSize());
        notifyPropertyChange("VV.roi", null, m_ROI);
        updateFrames(ResetReason.ROI_CHANGE, m_ChannelIndices);
    }

    public void setROIWidth(int width) {
        if (getJyImageStack() == null)
            return;
        // The ROI grows or shrinks symmetrically about its centre. Example: 100 to 140 gives dw=40
        // and moves x left by 20. Integer division truncates toward zero, so dw=-5 moves x right
        // by 2.
        int dw = width - m_ROI.width;
        m_ROI.width = width;
        m_ROI.x -= dw / 2;
        m_ROI = m_ROI.intersection(getFullSize());
        notifyPropertyChange("VV.roi", null, m_ROI);
        updateFrames(ResetReason.ROI_CHANGE, m_ChannelIndices);
    }

    public void setROIHeight(int height) {
        if (getJyImageStack() == null)
            return;
        // Height counterpart of setROIWidth; an odd change splits unevenly after truncation and
        // clipping.
        int dh = height - m_ROI.height;
        m_ROI.height = height;
        m_ROI.y -= dh / 2;
        m_ROI = m_ROI.intersection(getFullSize());
        notifyPropertyChange("VV.roi", null, m_ROI);
        updateFrames(ResetReason.ROI_CHANGE, m_ChannelIndices);
    }

    public FiveDImage getROIImage() {
        return m_IJyImageStack.getImages().get(0).asScannerImage();
    }

    public IDataReviewViewerModel getDRModel() {
        return m_DRModel;
    }

    /**
     * Access to the instance of frames data.
     *
     * @return an instance of the internal frames data
     */
    protected _VolumeViewerProjectedData[] getFrames() {
        // Returns the live array; makeMovie uses its length as the frame count.
        return m_Frames;
    }

    /**
     * Access to the instance of buffered frames data.
     *
     * @return an instance of the internal buffered frames data
     */
    protected BufferedImage[] getBufferedFrames() {
        return m_BufferedFrames;
    }

    /**
     * @param frame the zero-based frame index to access
     * @return the buffered image
     * @see #getCurrentFrame()
     * @see #setCurrentFrame(int)
     */
    public BufferedImage getBufferedImage(int frame) {
        // The index wraps modulo 36 before the cache is read.
        frame = frame % 36;

        final PerfUtil.PerfMark mark = PerfUtil.getMark(this);
        // Only a non-null cached image counts as a hit, so a frame that could not be rendered is
        // attempted again on the next call.
        if (m_BufferedFrames[frame] != null)
            return (m_BufferedFrames[frame]);

        Debug.debug("      Calculating buffered frame " + frame);
        final _VolumeViewerProjectedData projectedData = m_Frames[frame % 36];
        BufferedImage imageToReturn = null;

        // Rendering waits until the frame holds as many channel planes as there are selected
        // channels.
        if (projectedData != null && projectedData.size() == m_ChannelIndices.size() && projectedData.values().iterator().hasNext()) {

            int value;
            int red;
            int green;
            int blue;

            final short[][] oneProjectedDataPlane = projectedData.values().iterator().next();
            // The plane is indexed [x][y]: its first dimension becomes the image width.
            final int w = oneProjectedDataPlane.length;
            final int h = oneProjectedDataPlane[0].length;

            final int[][] redPlane = new int[w][h];
            final int[][] greenPlane = new int[w][h];
            final int[][] bluePlane = new int[w][h];
            final int[] redLookup = new int[256];
            final int[] grnLookup = new int[256];
            final int[] bluLookup = new int[256];

            for (Map.Entry<Integer, short[][]> entry : projectedData.entrySet()) {

                int channel = entry.getKey();

                final short[][] channelDataPlane = entry.getValue();
                if (channelDataPlane != null && channelDataPlane[0] != null) {
                    if (imageToReturn == null)
                        imageToReturn = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

                    final Point2D minMax = getScalingMinMax(channel);
                    // Reciprocal of the display range. Example: range 100..1100 maps a raw value
                    // of 600 to 0.5, which becomes 127 on the 0..255 scale.
                    final double temp = 1 / (minMax.getY() - minMax.getX());

                    final Color color = getAssignedColor(channel);
                    final float[] components = color.getRGBColorComponents(null);
                    // Tables scale an 8-bit intensity by each colour component. With a component
                    // of 0.5, entry 200 becomes 100.
                    for (int i = 0; i < 256; i++) {
                        redLookup[i] = (int) (components[0] * i);
                        grnLookup[i] = (int) (components[1] * i);
                        bluLookup[i] = (int) (components[2] * i);
                    }

                    mark.mark("Start Buffered Frame Creation");
                    final double min = minMax.getX();
                    for (int i = 0; i < w; i++) {
                        final short[] dataPlane = channelDataPlane[i];
                        final int[] destRedLine = redPlane[i];
                        final int[] destGrnLine = greenPlane[i];
                        final int[] destBluLine = bluePlane[i];
                        for (int j = 0; j < h; j++) {
                            assert (j < dataPlane.length);
                            // Masking reads the short as unsigned, 0..65535, so values above 32767
                            // do not become negative.
                            value = 0xFFFF & dataPlane[j];
                            double diff = value - min;
                            diff *= temp;
                            diff = Math.min(1, diff);
                            diff = Math.max(0, diff);
                            value = (int) (255 * diff);
                            red = redLookup[value];
                            green = grnLookup[value];
                            blue = bluLookup[value];

                            // Channel contributions add up per pixel and are clamped to 255
                            // afterwards, so overlapping red and green appear yellow.
                            destRedLine[j] += red;
                            destGrnLine[j] += green;
                            destBluLine[j] += blue;
                        }
                    }
                    mark.mark("blended");
                }
            }
            final WritableRaster raster = imageToReturn.getRaster();
            final int[] p = new int[1];
            for (int i = 0; i < w; i++) {
                final int[] rdata = redPlane[i];
                final int[] gdata = greenPlane[i];
                final int[] bdata = bluePlane[i];
                for (int j = 0; j < h; j++) {
                    red = rdata[j];
                    green = gdata[j];
                    blue = bdata[j];
                    if (red > 255)
                        red = 255;
                    if (green > 255)
                        green = 255;
                    if (blue > 255)
                        blue = 255;
                    // Packs the clamped sums as 0xRRGGBB for TYPE_INT_RGB.
                    p[0] = ((red << 16) | (green << 8) | blue);
                    raster.setDataElements(i, j, p);
                }
            }
            mark.mark("clip");
        }

        // The result is cached until the next reset clears m_BufferedFrames.
        m_BufferedFrames[frame] = imageToReturn;
        return imageToReturn;
    }

    public BufferedImage getNavigationImage() {
        final PerfUtil.PerfMark mark = PerfUtil.getMark(this);
        if (m_NavigationImage != null)
            return (m_NavigationImage);

        Debug.debug("      Calculating navigation frame ");
        BufferedImage imageToReturn = null;
        // An image is created whenever any channel data is loaded, even when no selected channel
        // has data, in which case it stays black.
        if (m_ChannelDataMap != null && m_ChannelDataMap.values() != null && m_ChannelDataMap.values().iterator() != null && m_ChannelDataMap.values().iterator().hasNext()) {
            int value;
            int red;
            int green;
            int blue;

            final short[][][] oneChannelData = m_ChannelDataMap.values().iterator().next();
            int d = oneChannelData.length;
            short[][] oneDataPlane = oneChannelData[0];
            // Quarter resolution: every fourth row and column is sampled, so a 1024x768 plane
            // gives a 256x192 image.
            int w = oneDataPlane.length / 4;
            int h = oneDataPlane[0].length / 4;

            int[][] redPlane = new int[w][h];
            int[][] greenPlane = new int[w][h];
            int[][] bluePlane = new int[w][h];
            int[] redLookup = new int[256];
            int[] grnLookup = new int[256];
            int[] bluLookup = new int[256];
            short[][] maxPlane = new short[w][h];
            imageToReturn = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

            for (Integer index : m_ChannelIndices) {
                // The max plane is shared between channels, so it is zeroed before each channel's
                // projection.
                for (short[] foo : maxPlane) {
                    Arrays.fill(foo, (short) 0);
                }
                final short[][][] channelData = m_ChannelDataMap.get(index);
                if (channelData != null) {
                    // refill the maxPlane with the maximum intensity values
                    for (int i = 0; i < d; i++) {
                        oneDataPlane = channelData[i];
                        for (int j = 0; j < w; j++) {
                            final short[] dataPlane = oneDataPlane[j * 4];
                            final short[] maxDataPlane = maxPlane[j];
                            for (int k = 0; k < h; k++) {
                                // The comparison is unsigned on the masked values. The loop keeps
                                // the brightest sample through all d Z planes, which makes a
                                // maximum intensity projection.
                                if ((0xFFFF & dataPlane[k * 4]) > (0xFFFF & maxDataPlane[k]))
                                    maxDataPlane[k] = dataPlane[4 * k];
                            }
                        }
                    }

                    // The projection's own range is used only as a fallback below.
                    int max = 0;
                    int min = 0x7FFFFFFF;
                    for (int i = 0; i < w; i++) {
                        for (int j = 0; j < h; j++) {
                            value = 0xFFFF & maxPlane[i][j];
                            if (value > max)
                                max = value;
                            if (value < min)
                                min = value;
                        }
                    }

                    final Point2D minMax = getScalingMinMax(index);
                    Double denominator = minMax.getY() - minMax.getX();
                    // When the display range is empty or inverted, the projection's spread is used
                    // instead. The offset stays the display minimum.
                    if (denominator < 0.00000001)
                        denominator = (double) (max - min);
                    denominator = 1 / denominator;

                    final Color color = getAssignedColor(index);
                    final float[] components = color.getRGBColorComponents(null);
                    for (int i = 0; i < 256; i++) {
                        redLookup[i] = (int) (components[0] * i);
                        grnLookup[i] = (int) (components[1] * i);
                        bluLookup[i] = (int) (components[2] * i);
                    }

                    mark.mark("Start Navigation Frame Creation");
                    final double minimum = minMax.getX();
                    for (int i = 0; i < w; i++) {
                        final short[] dataPlane = maxPlane[i];
                        final int[] destRedLine = redPlane[i];
                        final int[] destGrnLine = greenPlane[i];
                        final int[] destBluLine = bluePlane[i];
                        for (int j = 0; j < h; j++) {
                            value = 0xFFFF & dataPlane[j];
                            double diff = value - minimum;

                            diff *= denominator;
                            diff = Math.min(1, diff);
                            diff = Math.max(0, diff);

                            value = (int) (255 * diff);
                            red = redLookup[value];
                            green = grnLookup[value];
                            blue = bluLookup[value];

                            destRedLine[j] += red;
                            destGrnLine[j] += green;
                            destBluLine[j] += blue;
                        }
                    }
                    mark.mark("blended");
                }
            }

            final WritableRaster raster = imageToReturn.getRaster();
            final int[] p = new int[1];
            for (int i = 0; i < w; i++) {
                final int[] rdata = redPlane[i];
                final int[] gdata = greenPlane[i];
                final int[] bdata = bluePlane[i];
                for (int j = 0; j < h; j++) {
                    red = rdata[j];
                    green = gdata[j];
                    blue = bdata[j];
                    if (red > 255)
                        red = 255;
                    if (green > 255)
                        green = 255;
                    if (blue > 255)
                        blue = 255;
                    p[0] = (red << 16) | (green << 8) | blue;
                    raster.setDataElements(i, j, p);
                }
            }
            mark.mark("clip");
        }

        // Cached until a reset for a reason other than an ROI or Z-clip change.
        m_NavigationImage = imageToReturn;
        return imageToReturn;
    }

    public List<String> getWarnings() {
        return m_Warnings;
    }

    public void setWarnings(List<String> warnings) {
        // Stores the caller's list itself.
        this.m_Warnings = warnings;
    }

    public void makeMovie(File locationFile, double fps) {
        final long startTime = System.currentTimeMillis();

        // Frame 0 is rendered first only to size the movie, so all frames take its width and
        // height.
        BufferedImage currentBufferedImage = getBufferedImage(0);
        final int w = currentBufferedImage.getWidth();
        final int h = currentBufferedImage.getHeight();
        final int numFrames = getFrames().length;
        int c = 0;

        // A non-positive rate is replaced by 0.1 frames per second.
        if (fps <= 0)
            fps = 0.1;

        try {
            final SaveAviMovieUtility avi;
            // Forward then backward playback: frames 0..35 and then 34..0 give 71 images, which is
            // numFrames*2-1.
            avi = new SaveAviMovieUtility(locationFile, w, h, fps, numFrames * 2 - 1);
            for (c = 0; c < numFrames; c++)
                avi.addImage(getBufferedImage(c));
            if (numFrames > 1) {
                // Starts at numFrames-2 so that the last frame is not written twice at the turning
                // point.
                for (c = numFrames - 2; c > -1; c--)
                    avi.addImage(getBufferedImage(c));
            }
            avi.finishAVI();
            currentBufferedImage = null;
        } catch (Exception e) {
            // Writing errors are logged with the frame reached and not rethrown, so callers get no
            // signal of failure. The elapsed time is logged in either case.
            final StringBuilder loggingString = new StringBuilder();
            loggingString.append("Error making AVI movie to \"").append(locationFile.getAbsolutePath()).append("\", ");
            loggingString.append("frame=").append(c).append("/").append(numFrames).append(", ");
            loggingString.append("size=").append(w).append("x").append(h).append(", ");
            loggingString.append("fps=").append(fps).append(", error=").append(e.toString());
            Debug.debug(loggingString.toString());
        }

        Debug.info("AVI Movie Gen: dt=" + (System.currentTimeMillis() - startTime));
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    /**
     * Guarantees all callbacks will be run on the Swing EDT, so listeners will not have to pay attention to thread
     * contention.
     */
    private class PropertyChangeSupportEDT extends PropertyChangeSupport {
        public PropertyChangeSupportEDT(Object sourceBean) {
            super(sourceBean);
        }

        @Override
        public void firePropertyChange(final String propertyName, final Object oldValue, final Object newValue) {
            // The arguments are captured in the runnable, which then calls the original
            // PropertyChangeSupport fire method on the event thread.
            final Runnable r = new RunnableWithArgs(propertyName, oldValue, newValue) {
                public void run() {
                    PropertyChangeSupportEDT.super.firePropertyChange((String) getArgs()[0], getArgs()[1], getArgs()[2]);
                }
            };
            if (SwingUtilities.isEventDispatchThread()) {
                // On the event thread listeners run synchronously, before this call returns.
                // Otherwise the event is queued behind earlier invokeLater tasks, which keeps the
                // firing order.
                r.run();
            } else {
                SwingUtilities.invokeLater(r);
            }
        }
    }
}
