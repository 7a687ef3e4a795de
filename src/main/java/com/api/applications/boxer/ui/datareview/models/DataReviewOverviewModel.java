package com.api.applications.boxer.ui.datareview.models;

import com.api.applications.boxer.config.BoxerApplicationConfigInfo;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.HeatMapConfigEntry;
import com.api.applications.boxer.config.HeatMapConfigList;
import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.Images;
import com.api.applications.boxer.data.imagestack.PerformanceEvent;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Camera;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.applications.boxer.managers.PerformanceManager;
import com.api.applications.boxer.ui.datareview.renderers.DataReviewPlateOverviewRenderer;
import com.api.applications.boxer.ui.datareview.renderers.DataReviewRendererUtils;
import com.api.applications.boxer.ui.datareview.renderers.ThumbnailMasterCache;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.panels.plateviewer.IPlateViewerCurrentOperation;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.WellInfoModel;
import com.api.applications.boxer.utils.ThumbnailUtils;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.CCDPanelInfo;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.managers.ScanManager;
import com.api.image.FiveDImage;
import com.api.iwl.util.AbstractBackgroundQueueConsumer;
import com.api.iwl.util.PerfUtil;
import com.api.tools.displayscaling.AutoScale;
import com.api.ui.dialogs.ProgressBarDialog;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.tuple.MutablePair;

public class DataReviewOverviewModel extends DataReviewViewerModel implements IDataReviewOverviewModel {
    // property name constants
    public static final String THUMBNAIL_PROGRESS = "thumbnail_progress";

    // member data
    private ImageStack m_SavedImageStack;
    private IPlateViewerCurrentOperation.OperationStatus m_CurrentStatus = IPlateViewerCurrentOperation.OperationStatus.OPERATION_NONE;
    private boolean m_DisplayAllFields = true;
    /**
     * This is one of the map type names _spectrumDataRange compares against.
     */
    private String m_MapType = "Mean Intensity";
    // all the well infos for displaying the plate
    private Vector<WellInfo> m_WellInfoList;
    /**
     * Keyed by well ID and rebuilt together with m_WellInfoList.
     */
    private Map<String, WellInfo> m_WellInfoMap = new HashMap<String, WellInfo>();
    public DataReviewOverviewModel() {
        super();

        EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "", "");

    }

    /**
     * Set the data review model
     * This class is used to hold the members for viewing scanned images
     *
     * @param model model to use
     * @param changeDataSource true if the data source is also being changed with this call
     * @return true if a change made, false if no change
     */
    @Override
    public boolean setDRModel(
            IDataReviewViewerModel model,
            boolean changeDataSource) {
        return super.setDRModel(model, changeDataSource);
    }

    /**
     * Set the data review indices
     *
     * @param imageStack selected image stack
     * @param waveLabel selected channel label
     * @param nField selected field
     * @param nTime selected time index
     * @param nZ selected Z index
     */
    @Override
    public void setDRIWFZTIndices(ImageStack imageStack, String waveLabel, int nField, int nTime, int nZ) {
        super.setDRIWFZTIndices(imageStack, waveLabel, nField, nTime, nZ);
    }

    /**
     * Get the currently selected z axis index.
     *
     * @return index value
     */
    @Override
    public int getDRZIndex() {
        // adjust z index if needed
        return Math.min(m_DRZIndex, getDRMaxNumberOfZSections()-1);
    }

    /**
     * Set the selected channel index
     *
     * @param nChannelIndex selected channel index
     * @param waveLabel selected channel label
     * @param bFire true or false to fire event
     */
    @Override
    public void setDRChannelIndex(int nChannelIndex, String waveLabel, boolean bFire) {

        // did anything change?
        if ((m_DRChannelIndex != nChannelIndex) || ((m_DRChannel != null) && !m_DRChannel.equals(waveLabel))) {

            // update values
            m_DRChannelIndex = nChannelIndex;
            m_DRChannel = waveLabel;

            // check the z index
            if (m_DRZIndex >= getDRMaxNumberOfZSections()) {
                // adjust the z index
                setDRZIndex(Math.max(0, getDRNumberOfZSections()-1));
            }

            if (bFire) {
                // fire notification
                pcs.firePropertyChange("DataReview.wv_change", null, this);
            }
        }
    }

    /**
     * Get the wellInfo (one entry per well).
     *
     *
     * @return m_WellInfoList the wellInfo list
     */
    @Override
    public Vector<WellInfo> getWellInfoList() {
        return m_WellInfoList;
    }

    /**
     * Set the wellInfo list of the plate
     *
     * @param wellInfoList WellInfo list
     */
    @Override
    public void setWellInfoList(Vector<WellInfo> wellInfoList) {
        // The map is rebuilt only when a different list object arrives, so changes made to the
        // same Vector in place are not reflected in it. A new list must be non-null. With
        // duplicate well IDs the later entry wins.
        if (m_WellInfoList != wellInfoList) {
            m_WellInfoList = wellInfoList;

            // rebuild hash table
            m_WellInfoMap.clear();

            for (WellInfo i : m_WellInfoList) {
                m_WellInfoMap.put(i.getWellID(), i);
            }
        }
    }

    /**
     * Get access to the well info lookup hash table
     *
     * @return m_WellInfoMap
     */
    @Override
    public Map<String, WellInfo> getWellInfoMap() {
        return m_WellInfoMap;
    }

    /**
     * Get the map type
     *
     * @return map type
     */
    @Override
    public String getMapType() { 
        return m_MapType; 
    }

    /**
     * Set the map type
     *
     * @param mapType map type
     */
    @Override
    public void setMapType(String mapType) {
        if (!m_MapType.equals(mapType)) {
            m_MapType = mapType;

            // fire notification
            pcs.firePropertyChange("DataReviewOverview.map_type", null, mapType);
        }
    }

    /**
     * Get the current operation
     *
     * @return current operation status
     */
    @Override
    public IPlateViewerCurrentOperation.OperationStatus getCurrentOperation() { 
        return m_CurrentStatus; 
    }

    /**
     * Set the current operation
     *
     * @param nCurrentOperation current operation status
     */
    @Override
    public void setCurrentOperation(IPlateViewerCurrentOperation.OperationStatus nCurrentOperation) {
        if (m_CurrentStatus != nCurrentOperation) {
            m_CurrentStatus = nCurrentOperation;

            pcs.firePropertyChange("DataReview.current_status", null, this);
        }
    }

    /**
     * Get the thumbnail display mode status
     *
     * @return true if thumbnail display mode
     */
    @Override
    public boolean isThumbnails() {
        // This string must match the one getDataSetRange uses to pick the thumbnail range.
        return getMapType().equals("Thumbnails");
    }

    /**
     * Get flag denoting whether to display all fields
     *
     * @return true if displaying all fields
     */
    @Override
    public boolean isDisplayAllFields() {
        return m_DisplayAllFields;
    }

    /**
     * Set flag denoting whether to display all fields
     *
     * @param displayAllFields true if displaying all fields, otherwise false
     */
    @Override
    public void setDisplayAllFields(boolean displayAllFields) {
        if (m_DisplayAllFields != displayAllFields) {
            m_DisplayAllFields = displayAllFields;

            pcs.firePropertyChange("DataReviewOverview.display_all_field", null, this);
        }
    }

    /**
     * Get the image stack saved for data viewer mode
     *
     * @return the saved image stack
     */
    @Override
    public ImageStack getSavedImageStack() { 
        return m_SavedImageStack; 
    }

    /**
     * Set the image stack saved for data viewer mode
     *
     * @param newTakeScanImageStack image stack to save
     */
    @Override
    public void setSavedImageStack(ImageStack newTakeScanImageStack) {
        // The saved stack is replaced without firing any event.
        if (m_SavedImageStack != newTakeScanImageStack) {
            m_SavedImageStack = newTakeScanImageStack;
        }
    }

    /**
     * Generate the thumbnails for the given field, time, z indices.  This is an expensive
     * operation that resolves the full res images for which thumbnails should exists (not these
     * thumbnails)
     *
     * @param nField the field of interest
     * @param nTime the time point of interest
     * @param nZ the z plane of interest
     * @param nChannel the channel at which to inspect
     */
    @Override
    public void generateThumbnails(int nChannel, int nField, int nTime, int nZ) {

        if (getDRImageStack() == null) {
            return;
        }

        String guids[] = getDRImageStack().findAllGuidsForFTZC(nField, nTime, nZ, nChannel);

        generateThumbnails(guids, nChannel, nField, nTime, nZ, null);
    }

    @Override
    public void generateThumbnails(String guids[], int nChannel, int nField, int nTime, int nZ, Object target) {
        // A null or empty guid array does nothing.
        if ((guids == null) || (guids.length <= 0)) {
            Debug.debug("No guids found for FTZC = " + nField + "|" + nTime + "|" + nZ + "|" + nChannel);
            return;
        }

        // make sure target thumb directory exists
        File thumbDir = new File(getDRImageStack().getImageStackDestinationFolder(), "thumbs");
        if (!thumbDir.exists()) {
            thumbDir.mkdirs();
        }

        int percentDone = 0;
        int newPercent = 0;
        for (int g = 0; g < guids.length; g++) {
            String guid = guids[g];

            // resolve full res image
            String thumbPath = getDRImageStack().getThumbnailPathFromPathTable(guid, false);
            String path = getDRImageStack().getImagePathFromPathTable(guid);
            // The full-res image is read only when no thumbnail path exists, and it is closed at
            // once. The read is done for its side effect and nothing is kept.
            if (thumbPath == null) {
                FiveDImage fiveDImage = DataReviewRendererUtils.read5DImage(getDRImageStack(), path, guid, guid);
                if (fiveDImage != null) {
                    fiveDImage.close();
                }
            }

            // With a single guid there is no progress, which avoids dividing by zero. Otherwise
            // percent = 100*g/(n-1). For example, with 5 guids, g = 2 gives 50 and the last guid
            // gives 100.
            if (guids.length > 1) {
                newPercent = (100 * g)/(guids.length-1);
                if (newPercent != percentDone) {
                    percentDone = newPercent;
                    if (target instanceof ProgressBarDialog) {
                        ((ProgressBarDialog)target).setPercentDone(percentDone);
                    } else {
                        // The percent is passed in the old-value slot and the model itself as the
                        // new value.
                        pcs.firePropertyChange(THUMBNAIL_PROGRESS, percentDone, this);
                    }


                    if (percentDone ==0) {
                        EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "Thumbnails verified.", true);
                    } else if (percentDone % 10 == 0) {
                        EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST,
                                String.format("Verifying thumbnails (fld %d)...%d%% (%d/%d)", nField, percentDone, g, guids.length-1), true);
                    }
                }
            }
        }

        // The status text is cleared once every guid has been checked.
        EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "", true);

    }

    @Override
    public void makeThumbDir() {
        // make sure target thumb directory exists
        File thumbDir = new File(getDRImageStack().getImageStackDestinationFolder(), "thumbs");
        if (!thumbDir.exists()) {
            thumbDir.mkdirs();
        }
    }
    /**
     * Generate thumbnail of requested size for design time mapping
     *
     * @param desiredWidth requested width
     * @param desiredHeight requested height
     * @param thumbFileName requested thumbnail designators
     * @param plateDesignerInfo the plate design info object
     * @return true if a thumbnail was generated, false otherwise
     */
    @Override
    public boolean generateNewThumbnail(
            int desiredWidth,
            int desiredHeight,
            String thumbFileName,
            CCDPanelInfo plateDesignerInfo) {

        if (getDRImageStack() == null) {
            return false;
        }

        // A null or empty guid returns false without touching any thumbnail.
        if ((plateDesignerInfo.getGuid() != null) && !plateDesignerInfo.getGuid().isEmpty()) {

            String guid = plateDesignerInfo.getGuid();
            String currentThumbnailFileName = getDRImageStack().getThumbnailPathFromPathTable(guid, false);

            // get a thumbnail for the current guid
            BufferedImage currentThumbnail = ThumbnailMasterCache.getInstance().get(currentThumbnailFileName);
            Dimension defaultDataReviewThumbnailResolution = PerformanceManager.getSharedInstance().getDataReviewThumbnailResolution();
            int defaultWidth = defaultDataReviewThumbnailResolution.width;
            int defaultHeight = defaultDataReviewThumbnailResolution.height;
            if (currentThumbnail != null) {
                defaultWidth = currentThumbnail.getWidth();
                defaultHeight = currentThumbnail.getHeight();
            }

            // determine the full res dims given the current Camera
            Camera camera = getDRImageStack().getProtocol().getCamera();
            Images imageElement = getDRImageStack().getImagesElement();
            Dimension imgDims = imageElement.getImageDimensions(camera.getBinning());
            int fullResWidth = (int)imgDims.getWidth();
            int fullResHeight = (int)imgDims.getHeight();

            int thumbResWidth, thumbResHeight;

            // get the thumbnail dimensions of what is asked for
            if (desiredWidth > desiredHeight) { // landscape oriented
                thumbResWidth = Math.min(desiredWidth, fullResWidth); // don't go up, just down if you have to
                float ratio = (float)fullResHeight/(float)fullResWidth;
                thumbResHeight = Math.round(thumbResWidth * ratio);
            } else { // portrait or square oriented
                thumbResHeight = Math.min(desiredHeight, fullResHeight); // don't go up, just down if you have to
                float ratio = (float)fullResWidth /(float)fullResHeight;
                thumbResWidth = Math.round(thumbResHeight *  ratio);
            }

            // Index 0 holds the smaller existing resolution, which may be null, and index 1 the
            // larger one.
            Dimension[] bestThumbRes = getDRImageStack().getBestExistingThumbnail(guid,
                                                                                  thumbResWidth,
                                                                                  thumbResHeight,
                                                                                  defaultWidth,
                                                                                  defaultHeight,
                                                                                  fullResWidth,
                                                                                  fullResHeight);
            String fullGuide = getDRImageStack().getImagePathFromPathTable(guid);
            // the smaller resolution can be null if none was found
            if (bestThumbRes[0] == null) {
                bestThumbRes[0] = new Dimension(defaultWidth, defaultHeight);
            }
            // This assert is checked only when assertions are enabled; otherwise a null entry
            // fails at the getThumbnailName call below.
            assert (bestThumbRes[1] != null); // this should never be null, even if it is below the biggest existing thumbnail

            String smallThumbNail = ThumbnailUtils.getThumbnailName(guid, bestThumbRes[0].width, bestThumbRes[0].height, defaultWidth, defaultHeight,
                                                  fullResWidth, fullResHeight);
            String biggerThumbNail = ThumbnailUtils.getThumbnailName(guid, bestThumbRes[1].width, bestThumbRes[1].height, defaultWidth, defaultHeight,
                                                  fullResWidth, fullResHeight);

            String smallThumbNailPath = getDRImageStack().getThumbnailPathFromPathTable(smallThumbNail, false);
            //load a small thumbnail if there isn't one present
            if (smallThumbNailPath == null) {
                // resolve the current thumbnail
                FiveDImage fiveDImage = DataReviewRendererUtils.read5DImage(getDRImageStack(), fullGuide, guid, smallThumbNail);
                if (fiveDImage != null) {
                    fiveDImage.close();
                }
            }
            // actually load it into the cache
            ThumbnailMasterCache.loadThumbnail(getDRImageStack(), smallThumbNail);

            Debug.debug("Using thumbnail " + smallThumbNail);


            // change the thumbnail image in the designerInfo object
            String thumbnailFileName = getDRImageStack().getThumbnailPathFromPathTable(smallThumbNail, false);
            plateDesignerInfo.setThumbnailImage(ThumbnailMasterCache.getInstance().get(thumbnailFileName));

            // While a scan is running on a stack whose file name starts with "~", only the small
            // thumbnail is applied and false is returned.
            if (ScanManager.getSharedInstance().isScanInProcess()  && getDRImageStack().getFile().getName().startsWith("~")) {
                Debug.debug("Skipping thumbnail resizing - scan in progress");
            } else if ((bestThumbRes[1].width > bestThumbRes[0].width) || (bestThumbRes[1].height > bestThumbRes[0].height)) {           //check for 1 becaues we had a bigger resolution that what was asked for
                if (!ConcurrencyManager.s_ThumbnailResizingQueue.mQueue.contains(biggerThumbNail)) {  //check for existing task for this image

                    Debug.debug("Enqueue thumbnail generation " + biggerThumbNail);

                    // generate the desired resolution image in the background
                    final _ThumbnailGenThread entry = new _ThumbnailGenThread(bestThumbRes[1].width, bestThumbRes[1].height, plateDesignerInfo,
                                                                        fullGuide,
                                                                        getDRImageStack(),
                                                                        guid,
                                                                        biggerThumbNail);
                    ConcurrencyManager.s_ThumbnailResizingQueue.put(entry);
                    // True is returned only when a background task was queued. The small thumbnail
                    // may still have been set when this method returns false.
                    return true;
                }
            }
        }

        return false;
    }

    private class _ThumbnailGenThread extends AbstractBackgroundQueueConsumer {

        // inner class to generate thumbnails to the BX design time viewer in the background

        // string where image is loaded from
        private String imgPath;

        // completed filename to place thumbnail in
        public String thumbguid;

        // thumbnail resolution
        private int width, height;

        // info associated with this thumbnail
        private CCDPanelInfo pInfo;

        private String guid;
        ImageStack stack;

        /**
         * Two tasks are equal when their thumbnail names are equal, whatever their size, guid or
         * stack.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null) {
                return false;
            }
            if (getClass() != o.getClass()) {
                return false;
            }
            _ThumbnailGenThread other = (_ThumbnailGenThread) o;

            if (thumbguid == null) {
                if (other.thumbguid != null) {
                    return false;
                }
            } else if (!thumbguid.equals(other.thumbguid)) {
                return false;
            }
            return true;
        }


        public _ThumbnailGenThread(int width,
                                   int height,
                                   CCDPanelInfo pInfo,
                                   String imgPath,
                                   ImageStack stack,
                                   String strGuid,
                                   String thumbguid) {
            this.imgPath = imgPath;
            guid = strGuid;
            this.thumbguid = thumbguid;
            this.pInfo = pInfo;
            this.width = width;
            this.height = height;
            this.stack = stack;
        }

        /**
         * Every Throwable is caught and logged here, with the error flag set, and true is always
         * returned.
         */
        @Override
        public boolean process() throws Exception {
            try {
                String thumbPath = stack.getThumbnailPathFromPathTable(thumbguid, false);  //check for existing thumbanil

                // Queue progress is reported when the queue is empty and at every multiple of 10
                // remaining entries.
                int queueLeft = ConcurrencyManager.s_ThumbnailResizingQueue.mQueue.size();
                if (queueLeft == 0) {
                    EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "Resolved " + width + "x" + height + " images.", "");
                } else if (queueLeft % 10 == 0) {
                    EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "Resolving " + width + "x" + height + " images ( " + queueLeft + " remaining)...", "");
                }

                if (thumbPath == null) {

                    // generate the thumbnail
                    FiveDImage fiveDImage = DataReviewRendererUtils.read5DImage(stack,
                                                                                imgPath,
                                                                                guid,
                                                                                thumbguid,
                                                                                width,
                                                                                height,
                                                                                true,
                                                                                true);
                    if (fiveDImage != null) {
                        fiveDImage.close();
                    }

                    // this is to signal the data review plate renderer for repaint, if needed
                    DataReviewPlateOverviewRenderer.s_NeedRedraw = true;
                }

                // actually load it into the cache
                ThumbnailMasterCache.loadThumbnail(stack, thumbguid);

                // now set the image info's thumbnail to said thumbnail
                String thumbnailFileName = stack.getThumbnailPathFromPathTable(thumbguid, false);
                pInfo.setThumbnailImage(ThumbnailMasterCache.getInstance().get(thumbnailFileName));
            } catch (Throwable e) {
                // set for error tracking
                DataReviewPlateOverviewRenderer.s_HasError = true;
                Debug.warn("Thumbnail generation failed", e);
            }

            return true;
        }

    }

    /**
     * This method is used for updating the WellInfoList of the PlateDesignerModel
     * (variable m_WellInfoList) and it also updates the plate view with the changes.
     * - No need to send an event from outside anymore to update the PlateDesigner.
     */
    @Override
    public void updateWellInfoList() {

        PerfUtil.PerfMark timer = PerfUtil.getMark(this);
        BoxerAppWindow biw = BoxerAppWindow.getSharedInstance();

        if (m_ImageStack != null) {

            AcquisitionProtocol protocol = m_ImageStack.getProtocol();
            if (protocol != null) {
                //always update the stacks image path table if we are viewing them
                m_ImageStack.updateImagePathTables();

                setWellInfoList(WellInfoModel.buildWellInfoList(
                        ProtocolConfig.mapDeviceToPlateTypeConfigInfo(protocol.getDevice()), protocol));
                biw.setParsingTime(0);
            } else {

                // no protocol - scan is in progress. Use default plate rep
                setWellInfoList(WellInfoModel.buildWellInfoList(BoxerConfigEngine.getSharedInstance().defaultPlate(), null));
                biw.setParsingTime(0);
            }

            timer.mark("updateWellInfoList: done setup");

            pcs.firePropertyChange("DataReview.well_info_change", null, this);

            timer.mark("updateWellInfoList: fired WELLINFO_PROPERTY");
            Debug.debug("updateWellInfoList : " + m_ImageStack.getFile().getName());
        }
        timer.mark("updateWellInfoList");
    }

    /**
     * Set the image stack
     */
    @Override
    public void setDRImageStack(ImageStack imageStack) {

        // Stacks are compared by identity. The well info is rebuilt before the event fires, so
        // listeners see the new wells. The old stack is passed as the old value and the model as
        // the new one.
        if (m_ImageStack != imageStack) {
            ImageStack oldModel = m_ImageStack;
            m_ImageStack = imageStack;

            // call updateWellinfoList to make sure upper level components can use it for display
            updateWellInfoList();

            pcs.firePropertyChange("DataReview.image_stack_change", oldModel, this);
        }
    }

    /**
     * Update the model with an incremental image stack update
     */
    @Override
    public void updateImageStack(ImageStack currentSemiFullImageStack, Image image, boolean bFire)
    {
        try {
            PerfUtil.PerfMark timer = PerfUtil.getMark(this);
            boolean skipUpdate = false;
            if (image != null) {
                String currentSemiFullUuid = currentSemiFullImageStack.getUuid().toString();

                // the overview model needs (at least) an associated image stack
                ImageStack localImageStack = m_ImageStack;
                // With bFire the incoming stack is the target; otherwise the model's own stack is
                // used. The image is added only when the two stacks share a UUID.
                if (bFire) {
                    localImageStack = currentSemiFullImageStack;
                }

                if (localImageStack != null) {


                    AcquisitionProtocol protocol = localImageStack.getProtocol();
                    if (protocol != null) {
                        ProtocolConfig.mapDeviceToPlateTypeConfigInfo(protocol.getDevice());
                    }

                    String localUuid = (localImageStack != null) && (localImageStack.getUuid() != null) ? localImageStack.getUuid().toString() : null;
                    if ((localUuid != null) && localUuid.equals(currentSemiFullUuid)) {
                        Images imageSet = localImageStack.getImagesElement();

                        // always update the stack when an image comes in
                        if (imageSet != null) {
                            Debug.info("Adding image to the stack...");
                            LinkedHashSet linkedImageSet = imageSet.getImageSet();
                            if (linkedImageSet == null) {
                                linkedImageSet = new LinkedHashSet();
                                imageSet.setImageSet(linkedImageSet);
                            }
                            // The LinkedHashSet keeps arrival order and ignores an image that is
                            // already present, so the count is taken from the set size, not
                            // incremented.
                            linkedImageSet.add(image);
                            imageSet.setNumberOfImages(linkedImageSet.size());

                            // only add the image to the image stack cache if this is a currentSemiFullImageStack
                            localImageStack.addImageToCache(image, bFire);

                            timer.mark("added image");

                            // TODO: make this fire the appropriate signals according to the mode being viewed
                            // if currently in DR mode and the property change involves wave, FOV, time, or z
                            if (BoxerAppWindow.getSharedInstance().getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_DATA_REVIEW) {

                                // if a new image comes in that IS not the one the user is currently looking at,
                                // don't update the GUI
                                //TODO this should respect volumetric and not just z
                                if (!isThumbnails()) {
                                    // An incoming image is skipped only with bFire and when its
                                    // field, time, z or channel differs from the current
                                    // selection.
                                    if (bFire) {
                                        skipUpdate =
                                                (image.getFieldIndex() != m_DRFieldIndex)
                                                        || (image.getTimeIndex() != m_DRTimeIndex)
                                                        || (image.getZIndex() != m_DRZIndex)
                                                        || (image.getWaveIndex() != m_DRChannelIndex);
                                    }
                                }

                                // When no refresh is needed the update is always skipped, whatever
                                // the indices.
                                if (!PerformanceManager.getSharedInstance().isRefreshNeeded()) {
                                    skipUpdate = true;
                                }

                                if (!skipUpdate) {
                                    // The old value here is always false, since this line runs
                                    // only when skipUpdate is false.
                                    pcs.firePropertyChange("DataReview.image_stack_update", new Boolean(skipUpdate), this);
                                }

                                timer.forceMark("fired property, skipUpdate = " + skipUpdate);
                            }
                        }
                    }
                }
            }
        } catch (ConcurrentModificationException e) {
            // no-op, just wait for the next image in the ic stack queue to come in
            Debug.info(this, "Concurrent modification of image stack detected");
        } catch (Exception e) {
            Debug.warn(this, "Exception adding image to image stack", e);
        }
    }

    /**
     * Get the lower and upper limits of the data given the current strand and
     * map type/well desired data type in the case of scalar mapping
     *
     * @param channel desired channel index
     * @return min and max of data in range
     */
    public MutablePair<Double, Double> getDataSetRange(int channel) {

        MutablePair<Double, Double> retVal = new MutablePair<Double, Double>(Double.MAX_VALUE, -1.0 * Double.MAX_VALUE);

        // call the appropriate method depending on the display meta type (thumbnails vs spectrum)
        if (getMapType().equals("Thumbnails")) {
            retVal = _thumbnailDataRange(channel);
        } else {
            retVal = _spectrumDataRange(channel);
        }

        return retVal;
    }

    /**
     * _thumbnailDataRange
     * Get the range of the data given the wave
     *
     * @param wave
     * @return range
     */
    private MutablePair<Double, Double> _thumbnailDataRange(int wave) {

        // When there is no stack, image element or image set, the sentinel pair is returned with
        // left > right. Callers must treat that as "no data".
        MutablePair<Double, Double> range = new MutablePair<Double, Double>(Double.MAX_VALUE, -1.0 * Double.MAX_VALUE);
        ImageStack imageStack = getDRImageStack();
        if ((imageStack != null)
                && (imageStack.getImagesElement() != null)
                && (imageStack.getImagesElement().getImageSet() != null)) {

            double min = 0;
            double max = 0;
            double avgminmin = 0;
            double avgmaxmax = 0;

            double avgofminmin = 0;
            double actualMax = 0;


            String emFilter = "";   //can't assume anything here

            int countedImages = 0;
            // find min and max meta data values
            for (Image image : imageStack.getImagesElement().getImageSet()) {

                // 2D filter
                boolean _is2d = true;
                // For a 2D channel the z index is ignored, so every z plane at the current time
                // contributes to the range.
                if (imageStack.getProtocol() != null) {
                    _is2d = imageStack.getProtocol().isWavelength2D(wave);
                }

                if (isDisplayAllFields() || (image.getFieldIndex() == getDRFieldIndex())) {
                    if ((image.getWaveIndex() == wave)
                            && ((image.getTimeIndex() == getDRTimeIndex()) && (_is2d || image.getZIndex() == getDRZIndex()))) {

                        double imgmin = image.getMinInten();
                        double imgmax = image.getMaxInten();
                        double imgmean = image.getMeanInten();
                        // The emission filter name comes from the first matching image with a
                        // non-empty name, and that name alone selects the scaling factor.
                        if (emFilter.isEmpty()) {
                            emFilter = image.getEmFilterName();
                        }
                        avgminmin += imgmin;
                        avgofminmin += imgmean;
                        avgmaxmax += imgmax;
                        actualMax = Math.max(actualMax, imgmax);
                        countedImages++;
                    }
                }

            }

            //use average to limit the effect of one bad image
            if (countedImages > 0) {
                avgofminmin /= countedImages;
                avgminmin /= countedImages;
            }

            BoxerApplicationConfigInfo appInfo = BoxerConfigEngine.getSharedInstance().getAppConfig();

            // With "avgofmax" the per-image maxima are averaged. Any other setting uses the single
            // largest maximum seen.
            if (appInfo.getAutoScalingMaxStrategy().equals("avgofmax")) {
                if (countedImages > 0) {
                    avgmaxmax /= countedImages;
                }
            } else { //actual max by default
                avgmaxmax = actualMax;
            }

            double digitalMax = ICScanner.getSharedInstance().getCamera().getMaxDigitalValue();

            //now grab the factor for the EM filter of the first image
            float autoScalingFactor = appInfo.getAutoScalingFactor(emFilter);

            //use a <mins> to <maxes>
            min = AutoScale.getAutoScaleMin(avgminmin, avgmaxmax,
                    avgofminmin, 0.0, true,
                                            autoScalingFactor);

            // the display max is limited to twice the camera's digital maximum
            max = Math.min(digitalMax * 2.0, AutoScale.getAutoScaleMax(avgminmin, avgmaxmax,
                    avgofminmin, digitalMax, true,
                                                   autoScalingFactor));

            //prevent max swamping min
            if (max <= min) {
                //flip under limit going up if we can
                if (min < (((digitalMax * 2) - 1))) {
                    max = min + 1;
                } else {
                    min = max - 1;
                }
            }

            Debug.debug("TH:_autoScale: mmm: " + avgminmin + ", " + avgmaxmax + ", " + avgofminmin);
            Debug.debug("TH:_autoScale: disp mm: " + min + ", " + max);

            range.left = min;
            range.right = max;
        }

        return range;
    }

    /**
     * _spectrumDataRange
     * Get the range of the data given the wave
     *
     * @param wave the new value
     * @return range
     */
    private MutablePair<Double, Double> _spectrumDataRange(int wave) {

        // The sentinel pair comes back unchanged for an unknown map type, a missing image set, or
        // when no image matches the indices.
        MutablePair<Double, Double> range = new MutablePair<Double, Double>(Double.MAX_VALUE, -1.0 * Double.MAX_VALUE);
        String mapType = getMapType();

        HeatMapConfigEntry h = HeatMapConfigList.getInfo(mapType);
        // return if the map type cannot be mapped to an entry in the heatmap config list
        if (h == null) {
            return range;
        }

        ImageStack imageStack = getDRImageStack();
        if ((imageStack != null)
                && (imageStack.getImagesElement() != null)
                && (imageStack.getImagesElement().getImageSet() != null)) {

            // find min and max meta data values
            Double t0 = -1.0;
            if (mapType.equals("Time Stamp")) {

                // if you can find PLATE_SCAN_TIME_SERIES_T0, use it for the time stamp offset
                // for plates, just go with the earliest image found in the collection
                if ((imageStack.getPerformanceEvents() != null)
                    && (imageStack.getPerformanceEvents().get("PLATE_SCAN_TIME_SERIES_T0") != null))
                {
                    PerformanceEvent tsEvent = imageStack.getPerformanceEvents().get("PLATE_SCAN_TIME_SERIES_T0");
                    // The event time is scaled by 0.001 to match the second-based image timestamps
                    // compared against t0 below.
                    t0 = (double)tsEvent.m_Time * 0.001;
                } else if (imageStack.getImagesElement().getImageSet().size() > 0) {
                    // Without the performance event, t0 is the smallest image timestamp. The -1.0
                    // default is used only when the set is empty.
                    t0 = Double.MAX_VALUE;
                    for (Image image : imageStack.getImagesElement().getImageSet()) {
                        double timestamp = image.getTimestamp_sec();
                        if (timestamp < t0) {
                            t0 = timestamp;
                        }
                    }
                }

                // Offset time stamp so fist time point will start at zero
                // but round the offset to the nearest multiple of 1800 seconds
                if (imageStack.getImagesElement().getImageSet().size() > 0) {
                    Image image0 = imageStack.getImagesElement().getImageSet().iterator().next();
                    double timestamp0 = image0.getTimestamp_sec();
                    long offset = 0;
                    // The offset is the gap from t0 to the first image in set order, rounded to
                    // the nearest multiple of 1800 seconds. For example, a gap of 2700 s gives
                    // 2700/1800 = 1.5, which rounds to 2, so t0 moves forward by 3600 s. When t0
                    // came from the earliest image and that image is also first in the set, the
                    // offset is 0.
                    offset += (1800 * Math.round(((timestamp0 - t0) / 1800.)));
                    t0 += offset;
                }
            }

            // A 2D channel has one slice, so Z 0 is used whatever Z is selected, as the plate
            // renderer colours its wells.
            int z = getDRZIndex();
            if ((imageStack.getProtocol() != null) && imageStack.getProtocol().isWavelength2D(wave)) {
                z = 0;
            }

            // build a hashmap copy for quick value retrieval
            HashMap<String, String> imageMetaDataMap = null;

            for (Image image : imageStack.getImagesElement().getImageSet()) {

                // attempt to find the metadata key; the last non-empty map is kept
                if (image != null) {
                    if ((image.getMetaInfoMap() != null) && !image.getMetaInfoMap().isEmpty()) {
                        imageMetaDataMap = image.getMetaInfoMap();
                    }
                    if ((image.getZIndex() == z)
                                                        && (isDisplayAllFields() || (image.getFieldIndex() == getDRFieldIndex()))
                                                        && (image.getTimeIndex() == getDRTimeIndex())
                                                        && (image.getWaveIndex() == wave)
                                                        && h.getType().equalsIgnoreCase("Spectrum")) {

                        // If no branch assigns a value, for example because the metadata key is
                        // absent, the value stays Double.MAX_VALUE and is compared like any other.
                        Double currValue = Double.MAX_VALUE;

                        if (mapType.equals("Minimum Intensity")) {
                            currValue = image.getMinInten();
                        } else if (mapType.equals("Maximum Intensity")) {
                            currValue = image.getMaxInten();
                        } else if (mapType.equals("Mean Intensity")) {
                            currValue = image.getMeanInten();
                        } else if (mapType.equals("Signal/Bkg Ratio")) {
                            currValue = image.getSBR();
                        } else if (mapType.equals("Z Focus Position")) {
                            currValue = image.getFocusPosition_cc_um();
                        } else if (mapType.equals("Cell Count")) {
                            currValue = (double) image.getCell_count();
                        } else if (mapType.equals("Time Stamp")) {
                            currValue = image.getTimestamp_sec() - t0;
                        } else {
                            if (imageMetaDataMap != null) {
                                if (imageMetaDataMap.containsKey(h.getKey())) {
                                    // Double.parseDouble throws NumberFormatException on
                                    // non-numeric text, and nothing in this method catches it.
                                    currValue = Double.parseDouble(imageMetaDataMap.get(h.getKey()));
                                }
                            }
                        }

                        // compare current value with current min and max
                        if (currValue < range.getLeft()) { // min
                            range.left = currValue;
                        }
                        if (currValue > range.getRight()) { // max
                            range.right = currValue;
                        }
                    }
                }
            }
        }

        return range;
    }
}
