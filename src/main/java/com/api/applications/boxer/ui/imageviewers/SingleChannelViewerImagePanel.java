/*
 * Shows one channel of an image stack in a viewer panel and reloads it when the data review model
 * reports a change of time, Z, field, well or combined index. refresh derives a padded frame size
 * from the protocol camera, and _loadImage then resolves the image GUID from the model's indices,
 * reads a padded five-dimensional image, applies stack-wide intensities and hands the image to the
 * canvas. Overlays for cell counting and the focus-finder ROI are added to the panel and turned on
 * or off on request. A static counter tracks live panels: every constructor path increments it
 * once and release decrements it, so release must be called once per panel.
 */
package com.api.applications.boxer.ui.imageviewers;

import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.protocoldesign.Camera;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.models.StatusBarModel;
import com.api.applications.boxer.ui.datareview.renderers.DataReviewRendererUtils;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.WellInfo;
import com.api.image.FiveDImage;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.tools.cellcounting.CellCountingModel;
import com.api.tools.cellcounting.CellCountingOverlayRenderer;
import com.api.tools.displayscaling.DisplayScalingModel;
import com.api.ui.renderers.FocusFinderROIOverlayRenderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.image.RasterFormatException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class SingleChannelViewerImagePanel extends ViewerImagePanel implements PropertyChangeListener {

	// number of live instances
	public static int InstanceCount = 0;
	
	
	private CellCountingModel m_CellCountingModel;
	private CellCountingOverlayRenderer m_CellCountingOverlayRenderer;
	private FocusFinderROIOverlayRenderer m_FocusFinderROIOverlayRenderer=null;

	/**
	 * Padded frame size in pixels; -1 until refresh computes it, and it stays -1 when the stack,
	 * protocol or camera is missing.
	 */
	private int m_PaddedWidth = -1;
	private int m_PaddedHeight = -1;
	
	/**
	 * Registers as a listener only on a non-null model, so that index changes trigger refresh; the
	 * instance count rises either way.
	 */
	public SingleChannelViewerImagePanel(BoxerAppWindow bafr, IDataReviewViewerModel irp_drm, DisplayScalingModel dsm, StatusBarModel sbm) throws IllegalArgumentException, RasterFormatException, FailedToAllocateMemoryException {
		super(bafr, irp_drm, dsm, sbm);
		this.setScaleToFit(true);
		if(irp_drm != null){
			irp_drm.addPropertyChangeListener(this);
		}

		InstanceCount++;
	}

	public SingleChannelViewerImagePanel(BoxerAppWindow bafr, IDataReviewViewerModel irp_drm) throws IllegalArgumentException, RasterFormatException, FailedToAllocateMemoryException {
		this(bafr, irp_drm, null, null);
	}

	/**
	 * Without a cell counting model a new one is created, so the overlay renderer always has a
	 * model; the overlay starts disabled with a yellow border until displayCellCountingOverlay
	 * turns it on.
	 */
	public SingleChannelViewerImagePanel(BoxerAppWindow bafr, IDataReviewViewerModel irp_drm, DisplayScalingModel dsm, StatusBarModel sbm, CellCountingModel ccm) 
			throws IllegalArgumentException, RasterFormatException, FailedToAllocateMemoryException {
		this(bafr, irp_drm, dsm, sbm);
		
		// Setup the cell counting overlay
		if (ccm==null) {
			m_CellCountingModel=new CellCountingModel();
		} else {
			m_CellCountingModel=ccm;
		}
		m_CellCountingOverlayRenderer=new CellCountingOverlayRenderer(m_CellCountingModel);
		m_CellCountingOverlayRenderer.setBorderColor(Color.yellow);
		m_CellCountingOverlayRenderer.setEnabled(false);
		this.addOverlayRenderer(m_CellCountingOverlayRenderer);	
	}

	
	public void setPaddedSize(int paddedWd, int paddedHt) {
		m_PaddedWidth=paddedWd;
		m_PaddedHeight=paddedHt;
	}

	public void propertyChange(PropertyChangeEvent pce) {
		// Only these five property names reload the image; any other change is ignored.
		if((pce.getPropertyName().equals("DataReview.t_change")) ||
				(pce.getPropertyName().equals("DataReview.z_change")) ||
				(pce.getPropertyName().equals("DataReview.f_change")) ||
				(pce.getPropertyName().equals("DataReview.wellid_change")) ||
				(pce.getPropertyName().equals("DataReview.iwfctz_change"))){

				refresh();
		}
	}

	public void displayCellCountingOverlay(boolean bDisplay) {
		displayCellCountingOverlay(bDisplay, null);
	}
	
	public void displayCellCountingOverlay(boolean bDisplay, Color ovColor) {
		// Does nothing on panels built without the cell counting constructor, since only that
		// constructor creates the overlay renderer. A null colour keeps the current border colour.
		if (m_CellCountingOverlayRenderer!=null) {
			m_CellCountingOverlayRenderer.setEnabled(bDisplay);
			if (ovColor!=null) {
				m_CellCountingOverlayRenderer.setBorderColor(ovColor);
			}
			refresh(false);
		}
	}
	
	public void displayFocusFinderROIOverlay(boolean bDisplay, CameraRoiSettings cameraRoiSettings) {
		// The ROI overlay is created on the first call, with a red stroke dashed in 8-pixel steps,
		// and added to the panel once; later calls only update its settings and visibility. Unlike
		// the cell counting overlay, no refresh follows.
		if (m_FocusFinderROIOverlayRenderer==null) {
			float dash1[] = {8.0f};
			m_FocusFinderROIOverlayRenderer=new FocusFinderROIOverlayRenderer(Color.red,new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash1, 0.0f));;
			m_FocusFinderROIOverlayRenderer.setImageCanvas(getImageCanvas());
			addOverlayRenderer(m_FocusFinderROIOverlayRenderer);
		}
		m_FocusFinderROIOverlayRenderer.setCameraRoiSettings(cameraRoiSettings);
		m_FocusFinderROIOverlayRenderer.setEnabled(bDisplay);
	}


	public void release(){
		
		 // Detaches from the model before releasing it, so the released model no longer notifies
		 // this panel; the zoom listener is removed only when a zoom model exists.
		 if(this.getDataReviewModel() != null){
			 this.getDataReviewModel().removePropertyChangeListener(this);
			 this.getDataReviewModel().release();
		 }
		 
		 if (this.getZoomModel() != null) {
			 this.getImageCanvas().removeActionListener(this.getZoomModel());
		 }	
		 super.release();
		 InstanceCount--;
	}

	
	
	public void refresh() {
		int pWd=-1;
		int pHt=-1;
		if (m_Model!=null && m_Model.getDRImageStack()!=null) {
			if (m_Model.getDRImageStack().getProtocol() != null) {
				Camera camera = m_Model.getDRImageStack().getProtocol().getCamera();
				if (camera != null) {
					// Example: 2048 adjusted columns with binning 2 give a padded width of 1024;
					// integer division drops any remainder.
					pWd =  camera.getAdjustedCols()/camera.getBinning ();
					pHt =  camera.getAdjustedRows()/camera.getBinning ();
				}
			}
		}

		// Padding is reset on every refresh, so -1 replaces an earlier size when no camera is
		// found.
		setPaddedSize(pWd,pHt);
		_loadImage();
	}

	
	protected void _loadImage() {
		 
		 IDataReviewViewerModel irp_drm = this.getDataReviewModel();
		 if(irp_drm == null){
			 return;
		 }
		 
		 
		 ImageStack iis = irp_drm.getDRImageStack();
		 
		 if(iis == null){
			 return;
		 }
		 
		 int f_ = irp_drm.getDRFieldIndex();
		 String wellID_ = irp_drm.getDRWellId();
		 // Negative Z, time and channel indices are clamped to 0; the field index and well ID are
		 // used as the model returns them.
		 int z_ = irp_drm.getDRZIndex(); 
		 if (z_ < 0) {
			 z_ = 0;
		 }
		 
		 int t_ = irp_drm.getDRTimeIndex();
		 if (t_ < 0) {
			 t_ = 0;
		 }
		 
		 int channel_ = irp_drm.getDRChannelIndex();
		 if (channel_ < 0) {
			 channel_ = 0;
		 }
		 String wellLabel_ = WellInfo.wellIdToWellLabel(irp_drm.getDRWellId());

		 ImageStack.ChannelConsistency cc = iis.hasConsistentChannels();
         if (cc == ImageStack.ChannelConsistency.INCONSISTENT || cc == ImageStack.ChannelConsistency.MIXED_CONSISTENT) {
        	// offset of the requested Z from the largest mid Z of all wavelengths (not applied)
        	int minZ = iis.findLargestMidZOfAllWavelengths();
        	Wavelength wl = (iis.getProtocol().getWavelengths()).get(channel_);
        	int midZOffset = z_ - minZ;
        	int nZ_steps = wl.getNumZ_steps(true); 
        	if (nZ_steps == 1) {
        		 z_ = 0; // single-plane wavelengths only have Z index 0
        	}
         }
		 
		 // Both the exact-Z GUID and the mid-Z GUID are looked up, and the padded reader receives
		 // both.
		 String imageGuid_ = iis.findGuidByFTZC(channel_, f_, t_, z_,wellLabel_);
		 String MidImageGuid_ = iis.findGuidByFTMidZC(channel_, f_, t_, z_,wellLabel_);
		 
		 Image im = iis.findImageByGuid(imageGuid_);
		 
		// A null or empty GUID takes the invalid-data branch. A valid GUID still needs a non-empty
		// path, taken from the path table or else from the Image object.
		if ((!((imageGuid_ == null) || (imageGuid_.length() == 0)))) {
				
			// lookup image path in the path table, falling back to the image's own path
			
			String imagePath_ = iis.getImagePathFromPathTable(imageGuid_); 
			 
			 
			 if(((imagePath_ == null)||(imagePath_.length() == 0)) && im != null){
				 imagePath_ = im.getPath();
			 }
			 
			 
			if ((imagePath_ != null) && (imagePath_.length() > 0))
			 {

				Debug.debug("Loading image :: file = " + imagePath_ + "\n");

				 
				 FiveDImage fdi = null;
				 
				 // Reads into the padded size set by refresh; when no camera was found, -1 is
				 // passed for both dimensions.
				 fdi = DataReviewRendererUtils.readPadded5DImage(this.getDataReviewModel().getDRImageStack(),imagePath_, imageGuid_, MidImageGuid_, m_PaddedWidth, m_PaddedHeight);

				 
				// min, max and mean intensities over all Zs for each channel
				 
				 Image[] allFOfWellIdField = iis.findImagesByWellAndField(wellID_,f_);
				 
				 if(allFOfWellIdField != null && allFOfWellIdField.length > 0){
				 
					 // The value of the panel's channel holds its intensities as [0] min, [1] max,
					 // [2] mean; the image read holds that one channel as its channel 0.
					 // These are applied only when the well and field have at least one image.
					 Double[] vals = iis.getMinMaxIntenAllZs(t_).get(channel_);
					 // The intensity lookup is for time point t_ only; when the channel has no
					 // entry, the image keeps the intensities it was read with.
					 if (vals != null) {
						 fdi.setChannelAllZsMaxInten(0, vals[1].floatValue()); 
						 fdi.setChannelAllZsMinInten(0, vals[0].floatValue());
						 fdi.setChannelAllZsMeanInten(0, vals[2].floatValue());
					 }				 
	
				 }
				 
				 try {

                     // The image is tagged with the requested time and the possibly adjusted Z
                     // before it is copied to the canvas.
                     fdi.setDummyTimePointIndex(t_);
                     fdi.setDummyZSectionIndex(z_);

 					 // A scale of 0 falls back to 10.
 					 int s = _getScale(fdi);
 					if (s==0) {
 						s=10;
 					}
 					// Copies the image into the panel around the current centre point. The image
 					// is closed at the end of the block, and any exception here is printed and not
 					// rethrown.
 					set5DImageCopySrcImage(fdi, getImageCenterPoint(), s);
 					this.getImageCanvas().setDrawingImage(true);
 					this.getImageCanvas().setDrawingOverlays(true);
 					
 	                 // The cached scanner image records the field and well, and the stage focus
 	                 // position only when an Image object was found.
 	                 this.getCachedScannerImage().setFieldIndex(irp_drm.getDRFieldIndex());
 	                 this.getCachedScannerImage().setWellID(irp_drm.getDRWellId());
 						
 					if(im != null){
 						this.getCachedScannerImage().setStagePositionZ_cc((float)im.getFocusPosition_cc_um());
 					}			
					 fdi.close();
					 

				} catch (Exception e) {
					e.printStackTrace();
				}
			 } else {

				  // The status message names the channel when the model has one.
				  if (getDataReviewModel()!=null && getDataReviewModel().getDRChannel()!=null) {
				      EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "The single channel image for "+getDataReviewModel().getDRChannel()+" was not loaded because the file could not be found",true);
				  } else {
				      EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "The single channel image was not loaded because the file could not be found",true);
				  }
 				this.getImageCanvas().setDrawingImage(false);
 				this.getImageCanvas().setDrawingOverlays(false);
 				
				// Setting ready to true and then false leaves the panel not ready, with its image
				// and overlays hidden.
				this.setImageReady(true);
				this.setImageReady(false);
			 }
		 } else {
			 if (getDataReviewModel()!=null && getDataReviewModel().getDRChannel()!=null) {
				 EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "The single channel image for "+getDataReviewModel().getDRChannel()+" was not loaded because the data are invalid",true);
			 } else {
				 EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "The single channel image was not loaded because the data are invalid",true);
			 }
				this.getImageCanvas().setDrawingImage(false);
				this.getImageCanvas().setDrawingOverlays(false);
				
				// Same result as the missing-file branch: drawing is off and the panel ends up not
				// ready.
				this.setImageReady(true);
				this.setImageReady(false);
		 }
	}


	
	
	
	/**
	 * The first call fits the zoom to the image and marks the zoom as set, so later loads keep the
	 * current scale instead of fitting again.
	 */
	protected int _getScale(FiveDImage fiveDImage) {

		int s;
		if (isZoomSet() == false) {
			s = determineZoomToFitScale(fiveDImage);
			setZoomSet(true);
			
		} else {
			s = getScale();
		}		
		
		return s;
		
		
	}

	

}
