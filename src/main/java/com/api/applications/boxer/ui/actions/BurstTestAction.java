package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.imagestack.AcquisitionSessionManager;
import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.ui.panels.protocoleditor.TimeSeriesCardPanel;
import com.api.framework.util.Debug;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * This MiniScanAction captures a small time series from the given image
 * position.  It then calculates the frame rate and notifies property change
 * listeners of the result.
 */
public class BurstTestAction extends MiniScanAction
{
   // Public properties and constants
   //
   public static final String BURST_FRAME_RATE_CALCULATED = "BurstTestAction.burst_frame_rate_calculated";

   /**
    * Image count written into the burst time schedule in _adjustTimeSeries.
    */
   public static final int BURST_TEST_IMAGE_COUNT = 12;

   // Private data members
   //
   private boolean m_AdjustFrames = false;
   /**
    * Kept only so listeners can read the settings in effect at construction; the rate calculation
    * does not use them.
    */
   private int m_OrigNFrames;
   private double m_OrigDuration;

   /**
    * Constructor.
    */
   public BurstTestAction(boolean adjustFrames, int origNFrames, double origDuration) {
      super();

      m_AdjustFrames = adjustFrames;
      m_OrigNFrames = origNFrames;
      m_OrigDuration = origDuration;
   }

   /**
    * Use this method to retrieve the number of frames that were in effect at the time this
    * action was constructed.
    * @return - The NFrames value.
    */
   public int getOrigNFrames() {
      return m_OrigNFrames;
   }

   /**
    * Use this method to retrieve the duration value that was in effect at the time this
    * action was constructed.
    * @return - The duration.
    */
   public double getOrigDuration() {
      return m_OrigDuration;
   }

   /**
    * Use this method to retrieve the adjust-frames flag given when this action was
    * constructed.
    * @return - The adjust-frames flag.
    */
   public boolean getAdjustFrames() {
      return m_AdjustFrames;
   }

   /*
    * (non-Javadoc)
    * @see com.api.applications.boxer.ui.actions.MiniScanAction#_adjustChannels(com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol)
    */
   @Override
   protected void _adjustChannels(AcquisitionProtocol acquisitionProtocol) {
      // Only flags the burst test as running; the channels are left unchanged.
      NonProtocolModel.getInstance().setBurstTestInProgress(true);
   }

   /*
    * (non-Javadoc)
    * @see com.api.applications.boxer.ui.actions.MiniScanAction#_adjustTimeSeries(com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol)
    */
   @Override
   protected void _adjustTimeSeries(AcquisitionProtocol acquisitionProtocol) {
      // Mode index 3 of the time series mode list. Review scan is turned off so the scan captures
      // only the burst.
      acquisitionProtocol.getPlateMap().getTimeSchedule().setModeName(TimeSeriesCardPanel.TIME_SERIES_SCAN_MODE_LIST_XML[3]);
      acquisitionProtocol.getPlateMap().getTimeSchedule().setBurstImageCount(BURST_TEST_IMAGE_COUNT);
      acquisitionProtocol.getReviewScanProtocol().setUseReviewScanProtocol(false);
   }

   /*
    * (non-Javadoc)
    * @see com.api.applications.boxer.ui.actions.MiniScanAction#evtImgAcqusition(com.api.applications.boxer.events.ImgAcquisitionEvent)
    */
   @Override
   public void evtImgAcqusition(ImgAcquisitionEvent e) {
      if (e.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_FINISHED) {
         ImageStack is = AcquisitionSessionManager.getSharedInstance().getImageStack();

         double fr = 0.0;
         if (   null != is
             && null != is.getImagesElement()
             && null != is.getImagesElement().getImageSet()) {

            List<Double> timestamps = new ArrayList<Double>();
            // count number of frames in stack
            int frameCount = 0;
            for (Image image : is.getImagesElement().getImageSet()) {
               // Only images at wave 0 and z 0 count as frames, and only their timestamps are
               // collected.
               if (   0 == image.getWaveIndex()
                   && 0 == image.getZIndex()) {
                  ++frameCount;
                  timestamps.add(image.getTimestamp_sec());
               }
            }
            // count at least one frame
            if (frameCount < 1) {
               frameCount = 1;
            }

            // Sort the timestamps in ascending order
            timestamps.sort(new Comparator<Double>() {
               public int compare(Double t1, Double t2) {
                  // Math.signum yields -1, 0 or 1, so the cast loses nothing.
                  int retVal = (int) Math.signum(t1 - t2);    // cast double to int (and lose fraction)
                  return (retVal);
               }
            });
            // Subtract the smallest timestamp from all of the list elements
            double smallestTimestamp = timestamps.isEmpty() ? 0.0 : timestamps.get(0);
            // Offsetting by the smallest value leaves the differences unchanged, so it does not
            // affect the rate.
            for (int i = 0; i < timestamps.size(); i++) {
               Double timestamp = timestamps.get(i) - smallestTimestamp;
               timestamps.set(i, timestamp);
            }
            // Calculate frame rate from the second to the last timestamp
            double totTime = timestamps.size() < 2 ? 0.0 : timestamps.get(timestamps.size() - 1) - timestamps.get(1);
            fr = (double) (frameCount - 2) / totTime;

            Debug.debug("Burst Test: Collected " + (frameCount - 1) + " frames in " + totTime + " sec");
            Debug.debug("Burst Test: Frame rate: " + fr);
         }

         // The in-progress flag is cleared on finish, cancel and failure alike, before the base
         // class handles the event.
         NonProtocolModel.getInstance().setBurstTestInProgress(false);
         super.evtImgAcqusition(e);

         // Allow any listeners to get calculation results
         if (fr > 0.0) {
            firePropertyChange(BURST_FRAME_RATE_CALCULATED, null, Double.valueOf(fr));
         }

      }
      else if (   e.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_CANCELLED
               || e.getEventID() == ImgAcquisitionEvent.EID_PLATE_SCAN_FAILED) {
         NonProtocolModel.getInstance().setBurstTestInProgress(false);
         super.evtImgAcqusition(e);
      }
   }

}
