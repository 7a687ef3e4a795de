/*
 * Overlays per-panel thumbnails of a data-review image stack onto the plate canvas. When the
 * review model reports a stack or index change, propertyChange re-indexes the stack's images. It
 * then asks the model to generate thumbnails for every field at the current time, z and channel,
 * behind a wait cursor and a progress dialog. On each paint, drawOverlay fits the plate into the
 * given area at the plate's aspect ratio and maps every well's CCD panels to square screen boxes.
 * It skips boxes outside the clip, requests thumbnails of the box size and draws the ones already
 * available; if any request reported new work, a queued _RedrawRequest later asks the main frame
 * to rebuild and redraw.
 */
package com.api.applications.boxer.ui.overlays;

import com.api.applications.boxer.data.ThumbnailInfo;
import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.applications.boxer.ui.datareview.models.IDataReviewOverviewModel;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.CCDPanelInfo;
import com.api.icsconnector.data.WellInfo;
import com.api.icsconnector.hardware.ICScanner;
import com.api.icsconnector.hardware.ICSlide;
import com.api.iwl.interfacedef.IImageOverlayRenderer;
import com.api.iwl.util.AbstractBackgroundQueueConsumer;
import com.api.iwl.util.GuiUtil;
import com.api.tools.displayscaling.DisplayScalingModel;
import com.api.ui.dialogs.ProgressBarDialog;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Draw thumbnails on top of captured images. Only shown in data review mode.
 */
public class ImageStackThumbnailOverlayRenderer implements IImageOverlayRenderer, PropertyChangeListener {

	/**
	 * Set only through setModels; propertyChange dereferences it without a check, which holds
	 * because this renderer is added as a listener only in that same call.
	 */
	private IDataReviewOverviewModel m_DrModel;
	/**
	 * Display range for the current channel, reread from the scaling model on each paint and
	 * truncated to int; it feeds both the color model and the thumbnail scaling.
	 */
	private int m_DisplayMin = 0;
	private int m_DisplayMax = 100;
	/**
	 * Frame size and origin are recomputed on every drawOverlay call from the current area and
	 * slide size.
	 */
	private int m_FrameWidth = 0;
	private float m_PlateWidth = 0;
	private int m_FrameHeight = 0;
	private float m_PlateHeight = 0;
	private double m_OriginalStartX = 0;
	private double m_OriginalStartY = 0;
	private DisplayScalingModel m_DsModel;
	/**
	 * Rebuilt on each qualifying change, keyed as column.row.field.time.z, e.g. "3.2.0.1.4"; a
	 * later image with the same key replaces an earlier one.
	 */
	private HashMap<String, Image> m_ImagesMap = new HashMap<String, Image>();
	private JComponent m_Parent;
	
	public ImageStackThumbnailOverlayRenderer(JComponent _parent) {
		m_Parent = _parent;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Acts only on the two named properties and only when the model has a stack with an images
		// element; every other event is ignored.
		if((evt.getPropertyName().equals("DataReview.image_stack_change") || evt.getPropertyName().equals("DataReview.iwfctz_change")) && m_DrModel.getDRImageStack() != null && m_DrModel.getDRImageStack().getImagesElement() != null) {
			Set imageSet = m_DrModel.getDRImageStack().getImagesElement().getImageSet();
			if(imageSet != null) {
				// Cleared only when the new set is non-null, so a null set keeps the previous
				// entries.
				m_ImagesMap.clear();
				for (Iterator it = imageSet.iterator(); it.hasNext();) {
					Image image = (Image) it.next();
					String key = ""+image.getWellColNum()+"."+image.getWellRowNum()+"."+image.getFieldIndex()+"."+image.getTimeIndex()+"."+image.getZIndex();
					m_ImagesMap.put(key, image);
				}
			}
			
			EventNotifier.notifyOthCursorWaitListeners();
			ProgressBarDialog progressBar = new ProgressBarDialog(BoxerAppWindow.getSharedInstance(), "Generating Thumbnails", "Please wait. This may take a few moments.", false, true);
			try {
				// Collects guids for every field at the model's current time, z and channel;
				// ArrayUtils.addAll returns a new combined array on each pass, starting from this
				// empty one.
				String[] guids = new String[0];
				
				for(int i = 0; i < m_DrModel.getDRNumberOfFields(); i ++) {
					guids = ArrayUtils.addAll(guids, m_DrModel.getDRImageStack().findAllGuidsForFTZC(i, m_DrModel.getDRTimeIndex(), 
							m_DrModel.getDRZIndex(), m_DrModel.getDRChannelIndex()));
				}
				// The dialog becomes visible only for more than ten guids, so small batches
				// generate without a popup.
				if(guids.length > 10) progressBar.display(true);
				m_DrModel.generateThumbnails(guids, m_DrModel.getDRChannelIndex(), 0, m_DrModel.getDRTimeIndex(), m_DrModel.getDRZIndex(), progressBar);
				
			} finally {
				// Runs even if guid lookup or generation throws, so the cursor is restored and the
				// dialog closed in every case.
				EventNotifier.notifyOthCursorDefaultListeners();
				progressBar.setDone();
				progressBar.display(false);
			}
		}
		
	}

	/**
	 * Until this is called drawOverlay draws nothing; it also subscribes this renderer to the
	 * review model's property changes.
	 */
	public void setModels(IDataReviewOverviewModel _drModel, DisplayScalingModel _dsModel) {
		m_DrModel = _drModel;
		m_DsModel = _dsModel;
		m_DrModel.addPropertyChangeListener(this);
	}
	
	
	/**
	 * @return draw priority
	 */
	@Override
	public int getZPriority() {
		return 1;
	}


	/**
	 * Draw thumbnails on top of image frames 
	 * @param _graphics2D graphics object
	 * @param _vclip current viewport
	 * @param _offset in screen pixels
	 * @param _fullBounds size in screen pixels
	 * @param _zoomFactor current zoom factor
	 */
	@Override
	public void drawOverlay(Graphics2D _graphics2D, Rectangle _vclip, Rectangle _offset, Rectangle _fullBounds, double _zoomFactor) {
		
		// Returns only when the window is ready and in assay development mode; while the window is
		// not ready, drawing continues.
		if(BoxerAppWindow.isReady()?!(BoxerAppWindow.getSharedInstance().getCurrentDisplayMode() == BoxerAppWindow.DISPLAY_MODE_ASSAY_DEVELOPMENT):false) return; //only shown in Data Review mode
		if(m_DrModel == null || m_DsModel == null || m_DrModel.getDRImageStack() == null) return; //no image stack chosen yet
		if(m_DsModel.getSelectedChannel() < 0) return; //selected channel does not apply to this image stack
		m_DrModel.makeThumbDir();
		
		ICSlide slide = ICScanner.getSharedInstance().getSlide();
		m_PlateWidth = slide.getSlideWidth_um();
		m_PlateHeight = slide.getSlideHeight_um();
		m_DisplayMin = (int)m_DsModel.getDisplayMin(m_DrModel.getDRChannelIndex());
		m_DisplayMax = (int)m_DsModel.getDisplayMax(m_DrModel.getDRChannelIndex());
		
		Debug.debug("TH: ImageStackThumbnailoverlayRenderer::drawOverlay " + m_DisplayMin + ", " + m_DisplayMax);
		
		int _width = _offset.width;
		int _height = _offset.height;
		
		GuiUtil.antiAlias(_graphics2D);
		//use nearest neighbor interpolation in screen rendering
		_graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		
		
		//Calculate the size of the background image frame
		if(_width != 0) {
			// Fits the plate into the area at its aspect ratio: a 120 x 80 um plate gives 0.667,
			// and a 600 x 600 area gives 1.0, which is at least 0.667, so the frame is 600 x 400.
			// A zero width gives an empty frame.
			float _screenWHRatio = m_PlateHeight / m_PlateWidth;
			float _displayWHRatio = _height/(float)_width;
			if(_displayWHRatio >= _screenWHRatio) {
				m_FrameWidth = _width;
				m_FrameHeight = (int)(m_FrameWidth * _screenWHRatio);
			} else {
				m_FrameHeight = _height;
				m_FrameWidth = (int)(m_FrameHeight / _screenWHRatio);
			}
		} else {
			m_FrameWidth = 0;
			m_FrameHeight = 0;
		}

		// Centers the frame in the area; in that example startY = y + 0.5*(600-400) = y + 100.
		m_OriginalStartX = _offset.x + 0.5*(_width-m_FrameWidth);
		m_OriginalStartY = _offset.y + 0.5*(_height-m_FrameHeight);
		
		//Get bounding box info for thumbnails
		Vector _wellInfoList = m_DrModel.getWellInfoList();
		if(_wellInfoList == null) return;
		
		// Turns true if any visible panel's generation request reports work, so at most one redraw
		// request is queued per paint.
		boolean _neededNotified = false;
		
		// Color model for the current display range
		ColorModel _cm = ThumbnailInfo.getColorModel(m_DsModel.getColorMapModel(), m_DisplayMin, m_DisplayMax);

		//Flush thumbnail resizing queue
		ConcurrencyManager.s_ThumbnailResizingQueue.flushQueue();
		
		for(int i = 0; i < _wellInfoList.size(); i ++) {
			WellInfo _curWell = (WellInfo) _wellInfoList.elementAt(i);
			Vector<CCDPanelInfo> _ccdInfo = _curWell.getCCDPanelVector();
			
			for(CCDPanelInfo _panelInfo : _ccdInfo) {
				//calculate one thumbnail's bounding box
				double _thWidth = _panelInfo.getCCDPanelWidth() * m_FrameWidth / m_PlateWidth;
				double _thHeight = _panelInfo.getCCDPanelHeight() * m_FrameHeight / m_PlateHeight;
				double _thX = m_OriginalStartX + (_panelInfo.getPanelCenterPositionX() - 0.5*_panelInfo.getCCDPanelWidth()) * m_FrameHeight / m_PlateHeight;
				double _thY = m_OriginalStartY + (_panelInfo.getPanelCenterPositionY() - 0.5*_panelInfo.getCCDPanelHeight()) * m_FrameHeight / m_PlateHeight; 
				
				// Adding 0.5 before truncating rounds to the nearest pixel.
				int _iw = (int)(_thWidth + 0.5);
				//just use same width and height, whatever the panel shape is 
				int _ih = _iw;
				int _ix = (int)(_thX + 0.5);
				// Centers the square vertically in the panel box: a box height of 30 and a side of
				// 20 add (int)(0.5+5) = 5 pixels.
				int _iy = (int)(_thY + 0.5) + (int)(0.5 + 0.5*(_thHeight - _ih));
				Rectangle _thRecangle = new Rectangle(_ix, _iy, _iw, _ih);
				// Panels wholly outside the visible part of the canvas are skipped and request no
				// thumbnail generation.
				if(!_thRecangle.intersects(_vclip)) {
					continue;
				}
				
				//request thumbnail generation
				_neededNotified |= m_DrModel.generateNewThumbnail(_iw, _ih, _curWell.getGEWellLabel(), _panelInfo);
				
				//Draw thumbnail
				BufferedImage _thb = _panelInfo.getScaledThumbnail(_cm, m_DisplayMin, m_DisplayMax);

				// A null thumbnail is not ready yet, so that panel stays blank on this pass.
				if(_thb != null) {
					Debug.debug("TH: Draw thumbnail to " + _ix + ", " + _iy + ", " + _iw + ", " + _ih);
					_graphics2D.drawImage(_thb, _ix, _iy, _iw, _ih, null);
				} 
			}
		}
		
		// Put on the same queue as the thumbnail resizing work, only when this paint requested new
		// thumbnails.
		if(_neededNotified)
			ConcurrencyManager.s_ThumbnailResizingQueue.put(new _RedrawRequest());
	}

	
	/**
	 * Queue item whose processing posts a plate-view rebuild-and-redraw request through
	 * SwingUtilities.invokeLater, so the listeners are notified on the Swing event thread.
	 */
	private class _RedrawRequest extends AbstractBackgroundQueueConsumer {

		@Override
		public boolean process() throws Exception {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.PLATE_VIEW_REBUILD_PREVIEW_AND_REDRAW_REQUEST, null, false);
				}
				
			});
			return true;
		}
	}
}
