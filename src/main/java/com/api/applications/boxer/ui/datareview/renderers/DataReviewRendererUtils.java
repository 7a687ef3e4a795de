/*
 * Loads a TIFF image file into a FiveDImage for data review and manages a single pending "open in
 * explorer" request for renderers that are not yet on screen. The read methods look up the image
 * record in an ImageStack, read the file's metadata, and compute channel 0 statistics when the
 * file does not carry them. They then set the channel label and pixel size, and can generate a
 * thumbnail; one family also pads the result to a fixed size. A request to open an image in a
 * hidden explorer is kept in one static slot. A later no-argument OpenImageInExplorer call replays
 * it with the loading flag set, so it is applied instead of stored again.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.managers.PerformanceManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.utils.ThumbnailUtils;
import com.api.framework.file.FileUtility;
import com.api.framework.util.Debug;
import com.api.icsconnector.managers.ScanManager;
import com.api.image.FiveDImage;
import com.api.image.ImageUtil;
import com.api.image.analysis.MinMaxMean;
import com.api.image.formats.FileFormat;
import com.api.image.formats.PaddedImage;
import com.api.image.formats.TiffImage;
import com.api.image.formats.TiffImage_RandomAccess;
import com.api.image.formats.attributes.FiveDImageCompositeAttributes;
import com.api.image.formats.codecs.IDecoder;
import com.api.image.formats.tiff.IFDEntry;

import java.awt.Dimension;
import java.awt.image.DataBuffer;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;

public class DataReviewRendererUtils
{	
	/**
	 * Holds the arguments of one deferred open request so they can be replayed once the explorer
	 * becomes visible; only one such request exists at a time, in m_ExplorerData.
	 */
	private static class _ExplorerData
	{
		/**
		 * Set just before a stored request is replayed; while it is true, the store branches in
		 * OpenImageInExplorer and saveExplorerData leave the slot unchanged, which lets the replay
		 * reach setDRIWFZTIndices.
		 */
		public boolean loading = false;
		public ImageStack			imageStack;
		public IBaseCompositeRenderer	imageExplorer;
		public String				explorerKey;
		public String				wellId;
		public int					fieldIndex;
		public int					zIndex;
		public int					tIndex;
	}
	
	
	/**
	 * Null when no request is pending; created lazily by the store paths and reset to null by
	 * OpenImageInExplorer() after each replay attempt.
	 */
	private static _ExplorerData m_ExplorerData = null;

	/**
	 * Passes -1 for both MT thumbnail sizes, so any thumbnail generated uses the acquisition
	 * thumbnail resolution from PerformanceManager.
	 */
	public static FiveDImage readPadded5DImage(ImageStack imageStack,
			String path,
			String imageGuid,
			String thumbnailGuid,
			int thumbWidth,
			int thumbHeight) {
		return readPadded5DImage(imageStack, path, imageGuid, thumbnailGuid, thumbWidth, thumbHeight, -1, -1);
	}

	/**
	 * Non-padding counterpart of the overload above; the -1 MT sizes again select the
	 * PerformanceManager thumbnail resolution.
	 */
	public static FiveDImage read5DImage(ImageStack imageStack,
			String path,
			String imageGuid,
			String thumbnailGuid) {
		return read5DImage(imageStack, path, imageGuid, thumbnailGuid, -1, -1);
	}

	/**
	 * Defaults to single-threaded thumbnail generation with regenerate off.
	 */
	public static FiveDImage readPadded5DImage(ImageStack imageStack,
			String path,
			String imageGuid,
			String thumbnailGuid,
			int thumbWidth,
			int thumbHeight,
			int thumbWidthMT,
			int thumbHeightMT) {
		return readPadded5DImage(imageStack, path, imageGuid, thumbnailGuid, thumbWidth, thumbHeight, thumbWidthMT, thumbHeightMT, false, false);

	}

	/**
	 * Defaults to single-threaded thumbnail generation with regenerate off.
	 */
	public static FiveDImage read5DImage(ImageStack imageStack,
			String path,
			String imageGuid,
			String thumbnailGuid,
			int thumbWidthMT,
			int thumbHeightMT) {
		return read5DImage(imageStack, path, imageGuid, thumbnailGuid, thumbWidthMT, thumbHeightMT, false, false);

	}

	/**
	 * Returns null if the format is unknown or an exception occurs before the loaded image is
	 * assigned. Once assigned, a later exception still returns that unpadded image. A positive
	 * thumbWidth and thumbHeight that differ from the image size wrap the result in a float
	 * PaddedImage of that size. thumbWidthMT and thumbHeightMT only size a generated thumbnail.
	 */
	public static FiveDImage readPadded5DImage(ImageStack imageStack,
			String path,
			String imageGuid,
			String thumbnailGuid,
			int thumbWidth,
			int thumbHeight,
			int thumbWidthMT,
			int thumbHeightMT,
			boolean multiThreadThumbnail,
			boolean regenerate) {
		// A null stack is resolved here: the acquired stack while a scan runs, otherwise the
		// current stack.
		if (imageStack == null) {
			imageStack = ScanManager.getSharedInstance().isScanInProcess() ? ImageStackConfig.getAcquiredImageStack() : ImageStackConfig.getCurrentImageStack();
		}
		FiveDImage image = null;
		// The record is used for the channel label (its wave index) and the thumbnail file name,
		// so a guid absent from the stack ends in the catch block.
		Image is_image = imageStack.findImageByGuid(imageGuid);
		long dt = 0;
		long dtLoad = 0;
		long dtThumb = 0;
		long dtPad = 0;
		long dtTot = 0;
		long dtStat = 0;
		try {
			dt = System.currentTimeMillis();
			String guid = imageGuid;
			FileFormat format = ImageUtil.determineImageFileFormat(path);
			if (format != null) {
				// Every format the factory returns as a TiffImage is swapped for a
				// TiffImage_RandomAccess before the decoder is set up.
				FiveDImage loaded = ImageUtil.createImage(format);
				//use random access for TIF images
				if (loaded instanceof TiffImage) {
					loaded = new TiffImage_RandomAccess();
				}
				if (loaded instanceof TiffImage) {
					((TiffImage) loaded).setMultiFileImagesSupported(false);
				}
				loaded.initializeDecoder(IDecoder.DECODER_TYPE.URI_DECODER, path);
				loaded.readMetaData();

				//retrieve min max average tags for mean and max projection
				IFDEntry minTag = ((TiffImage)loaded).findTag(65400, ((TiffImage)loaded).getTiffFrame(0, 0, 0).getIFDArray());
				if (minTag == null) { 
					//may need to retieve the pixel info manually
					if ((thumbnailGuid != null) && (thumbnailGuid.length() > 0) && (thumbnailGuid.equals(guid))) {
						dtStat = System.currentTimeMillis();
						MinMaxMean minMaxMean = new MinMaxMean(1,1,1);
						minMaxMean.computeMinMaxMeanValues(loaded);
						dtStat = System.currentTimeMillis() - dtStat;
						Debug.debug("_read5DImage :: minMaxMean compute time =  " + dtStat + " ms.");
						// Only channel 0 receives the computed min, max and mean.
						loaded.setChannelMinInten(0, minMaxMean.getChannelMin(0));
						loaded.setChannelMaxInten(0, minMaxMean.getChannelMax(0));
						loaded.setChannelMeanInten(0, minMaxMean.getChannelMean(0));
					}
				}

				loaded.setChannelLabel(0, imageStack.getProtocol().getChannelLabel(is_image.getWaveIndex()));
				// Assigning image here decides what the catch block returns: any failure from this
				// point on still yields this image.
				image = loaded;
				// The code below gets the pixel dimensions of the image to be padded
				// (TIFF tags 282 and 283: X and Y resolution)
				IFDEntry xRes = ((TiffImage)loaded).findTag(282, ((TiffImage)loaded).getTiffFrame(0, 0, 0).getIFDArray());
				IFDEntry yRes = ((TiffImage)loaded).findTag(283, ((TiffImage)loaded).getTiffFrame(0, 0, 0).getIFDArray());
				float pixelDimX = 1.0f;
				float pixelDimY = 1.0f;
				// Only the numerator is read: a numerator of 20000 gives 10000 / 20000 = 0.5 um
				// per pixel, and a missing or non-positive value keeps 1.0.
				if (xRes != null && xRes.getRationalNumeratorValue() > 0) {
					pixelDimX = 10000.0f/(float)xRes.getRationalNumeratorValue(); // 10000.0 um per cm (10000 um x 1 pixel / 10000 samples) = um
				}
				if (yRes != null && yRes.getRationalNumeratorValue() > 0) {
					pixelDimY = 10000.0f/(float)yRes.getRationalNumeratorValue(); // 10000.0 um per cm (10000 um x 1 pixel / 10000 samples) = um
				}
				image.setPixelDimension_um(0, pixelDimX);
				image.setPixelDimension_um(1, pixelDimY);
				dtTot = System.currentTimeMillis() - dt;
				Debug.debug("_read5DImage :: total time loading the tiff image: =  " + (dtTot) + " ms.");
				Debug.debug("_read5DImage :: difference  =  " + (dtTot - dtStat) + " ms.");

				// A null or empty thumbnail guid skips thumbnail handling entirely.
				if ((thumbnailGuid != null) && (thumbnailGuid.length() > 0)) {	
					if (thumbnailGuid.contains(imageGuid)) {
						 // generate a thumbnail if none is registered yet
						 Dimension thumbResolution = PerformanceManager.getSharedInstance().getAcquisitionThumbnailResolution();
						 // An existing path-table entry means a thumbnail is already registered,
						 // and nothing is generated for it here.
						 String thumbPath = imageStack.getThumbnailPathFromPathTable(thumbnailGuid, false);
						 if (thumbPath == null || thumbPath.length() <= 0) {
							// Thumbnails are written to a "thumbs" folder beside the source file,
							// named after the image record's file name without its suffix.
							String tpath = new File(path).getParent() + File.separator + "thumbs";
							if (multiThreadThumbnail) {
								// The MT size is used only when both values are positive;
								// otherwise the acquisition resolution applies, e.g. the -1
								// defaults.
								if ((thumbWidthMT > 0) && (thumbHeightMT > 0)) {
									ThumbnailUtils.generateThumbnailMT(thumbWidthMT, thumbHeightMT, loaded, tpath, FileUtility.getFilenameNoSuffix(is_image.getFilename()), thumbnailGuid, regenerate, imageStack);
								} else {
									ThumbnailUtils.generateThumbnailMT(thumbResolution.width, thumbResolution.height, loaded, tpath, FileUtility.getFilenameNoSuffix(is_image.getFilename()), thumbnailGuid, regenerate, imageStack);
								}
							} else {
								if ((thumbWidthMT > 0) && (thumbHeightMT > 0)) {
									ThumbnailUtils.generateThumbnail(thumbWidthMT, thumbHeightMT, loaded, tpath, FileUtility.getFilenameNoSuffix(is_image.getFilename()), thumbnailGuid, regenerate, imageStack);
								} else {
									ThumbnailUtils.generateThumbnail(thumbResolution.width, thumbResolution.height, loaded, tpath, FileUtility.getFilenameNoSuffix(is_image.getFilename()), thumbnailGuid, regenerate, imageStack);
								}
							}
						 }
					} else {
						Debug.debug("Thumbguid was null ... that is odd");
					}
				}
				// Example: thumbWidth 512, thumbHeight 512 on a 500x400 image gives a 512x512
				// float PaddedImage holding the source at offset (0, 0, 0); a 512x512 source or a
				// non-positive size is returned unpadded.
				if (image != null && thumbWidth > 0 && thumbHeight > 0 && (image.getImageHeight() != thumbHeight || image.getImageWidth() != thumbWidth)) {
					PaddedImage thumbnail = new PaddedImage(image, thumbWidth, thumbHeight);
					thumbnail.setDestinationDataType(DataBuffer.TYPE_FLOAT);
					thumbnail.addImage(image, new FiveDImageCompositeAttributes(null, 0, 0, 0), true, true);
					image = thumbnail;
				}
			}
		} catch (Exception ex) {
			// Errors are logged and swallowed, so callers must check for a null or partly prepared
			// result.
			Debug.warn("Exception creating a 5DImage from the .tif from ImageStack", ex);
		}
		return image;
	}

	/**
	 * Follows the same steps as the full readPadded5DImage except the padding, so the result keeps
	 * the file's own size.
	 */
	public static FiveDImage read5DImage(ImageStack imageStack,
			String path,
			String imageGuid,
			String thumbnailGuid,
			int thumbWidthMT,
			int thumbHeightMT,
			boolean multiThreadThumbnail,
			boolean regenerate) {
		if (imageStack == null) {
			imageStack = ScanManager.getSharedInstance().isScanInProcess() ? ImageStackConfig.getAcquiredImageStack() : ImageStackConfig.getCurrentImageStack();
		}
		FiveDImage image = null;
		Image is_image = imageStack.findImageByGuid(imageGuid);
		long dt = 0;
		long dtLoad = 0;
		long dtThumb = 0;
		long dtPad = 0;
		long dtTot = 0;
		long dtStat = 0;
		try {
			dt = System.currentTimeMillis();
			String guid = imageGuid;
			FileFormat format = ImageUtil.determineImageFileFormat(path);
			if (format != null) {
				FiveDImage loaded = ImageUtil.createImage(format);
				//use random access for TIF images
				if (loaded instanceof TiffImage) {
					loaded = new TiffImage_RandomAccess();
				}
				if (loaded instanceof TiffImage) {
					((TiffImage) loaded).setMultiFileImagesSupported(false);
				}
				loaded.initializeDecoder(IDecoder.DECODER_TYPE.URI_DECODER, path);
				loaded.readMetaData();

				//retrieve min max average tags for mean and max projection
				IFDEntry minTag = ((TiffImage)loaded).findTag(65400, ((TiffImage)loaded).getTiffFrame(0, 0, 0).getIFDArray());
				if (minTag == null) { 
					//may need to retieve the pixel info manually
					if ((thumbnailGuid != null) && (thumbnailGuid.length() > 0) && (thumbnailGuid.equals(guid))) {
						dtStat = System.currentTimeMillis();
						MinMaxMean minMaxMean = new MinMaxMean(1,1,1);
						minMaxMean.computeMinMaxMeanValues(loaded);
						dtStat = System.currentTimeMillis() - dtStat;
						Debug.debug("_read5DImage :: minMaxMean compute time =  " + dtStat + " ms.");
						loaded.setChannelMinInten(0, minMaxMean.getChannelMin(0));
						loaded.setChannelMaxInten(0, minMaxMean.getChannelMax(0));
						loaded.setChannelMeanInten(0, minMaxMean.getChannelMean(0));
					}
				}

				loaded.setChannelLabel(0, imageStack.getProtocol().getChannelLabel(is_image.getWaveIndex()));
				image = loaded;
				// The code below gets the pixel dimensions of the image
				// (TIFF tags 282 and 283: X and Y resolution)
				IFDEntry xRes = ((TiffImage)loaded).findTag(282, ((TiffImage)loaded).getTiffFrame(0, 0, 0).getIFDArray());
				IFDEntry yRes = ((TiffImage)loaded).findTag(283, ((TiffImage)loaded).getTiffFrame(0, 0, 0).getIFDArray());
				float pixelDimX = 1.0f;
				float pixelDimY = 1.0f;
				if (xRes != null && xRes.getRationalNumeratorValue() > 0) {
					pixelDimX = 10000.0f/(float)xRes.getRationalNumeratorValue(); // 10000.0 um per cm (10000 um x 1 pixel / 10000 samples) = um
				}
				if (yRes != null && yRes.getRationalNumeratorValue() > 0) {
					pixelDimY = 10000.0f/(float)yRes.getRationalNumeratorValue(); // 10000.0 um per cm (10000 um x 1 pixel / 10000 samples) = um
				}
				image.setPixelDimension_um(0, pixelDimX);
				image.setPixelDimension_um(1, pixelDimY);
				dtTot = System.currentTimeMillis() - dt;
				Debug.debug("_read5DImage :: total time loading the tiff image: =  " + (dtTot) + " ms.");
				Debug.debug("_read5DImage :: difference  =  " + (dtTot - dtStat) + " ms.");

				if ((thumbnailGuid != null) && (thumbnailGuid.length() > 0)) {	
					if (thumbnailGuid.contains(imageGuid)) {
						 // generate a thumbnail if none is registered yet
						 Dimension thumbResolution = PerformanceManager.getSharedInstance().getAcquisitionThumbnailResolution();
						 String thumbPath = imageStack.getThumbnailPathFromPathTable(thumbnailGuid, false);
						 if (thumbPath == null || thumbPath.length() <= 0) {
							String tpath = new File(path).getParent() + File.separator + "thumbs";
							if (multiThreadThumbnail) {
								if ((thumbWidthMT > 0) && (thumbHeightMT > 0)) {
									ThumbnailUtils.generateThumbnailMT(thumbWidthMT, thumbHeightMT, loaded, tpath, FileUtility.getFilenameNoSuffix(is_image.getFilename()), thumbnailGuid, regenerate, imageStack);
								} else {
									ThumbnailUtils.generateThumbnailMT(thumbResolution.width, thumbResolution.height, loaded, tpath, FileUtility.getFilenameNoSuffix(is_image.getFilename()), thumbnailGuid, regenerate, imageStack);
								}
							} else {
								if ((thumbWidthMT > 0) && (thumbHeightMT > 0)) {
									ThumbnailUtils.generateThumbnail(thumbWidthMT, thumbHeightMT, loaded, tpath, FileUtility.getFilenameNoSuffix(is_image.getFilename()), thumbnailGuid, regenerate, imageStack);
								} else {
									ThumbnailUtils.generateThumbnail(thumbResolution.width, thumbResolution.height, loaded, tpath, FileUtility.getFilenameNoSuffix(is_image.getFilename()), thumbnailGuid, regenerate, imageStack);
								}
							}
						 }
					} else {
						Debug.debug("Thumbguid was null ... that is odd");
					}
				}
			}
		} catch (Exception ex) {
			Debug.warn("Exception creating a 5DImage from the .tif from ImageStack", ex);
		}
		return image;
	}

	/**
	 * Applies the indices at once, with no deferral, and ties the warning for a null stack to the
	 * main application window.
	 */
	public static void RebuildImageExplorer(ImageStack imageStack, IBaseCompositeRenderer imageExplorer, String _wellId, int _fieldIndex, int _zIndex, int _tIndex) {
		BoxerAppWindow dlg = BoxerAppWindow.getSharedInstance();
				
		if( null != imageStack ) {
			imageExplorer.getDataReviewModel().setDRIWFZTIndices(imageStack, _wellId, _fieldIndex, _zIndex, _tIndex);
		}
		else {
			Debug.warn(dlg, "handle() - Attempted to open image with a null image stack");
		}
	}
	
	/**
	 * Replays the stored request with now false. Because loading is set first, the store branch is
	 * skipped and the indices are applied even if the explorer is still hidden.
	 */
	public static void OpenImageInExplorer()
	{
		if( null != m_ExplorerData )
		{
			m_ExplorerData.loading = true;
			OpenImageInExplorer(false,
						 m_ExplorerData.imageStack,
						 m_ExplorerData.imageExplorer,
						 m_ExplorerData.explorerKey,
						 m_ExplorerData.wellId,
						 m_ExplorerData.fieldIndex,
						 m_ExplorerData.zIndex,
						 m_ExplorerData.tIndex);
		}
		
		// The slot is cleared whether or not a request was pending, so each stored request is
		// replayed at most once.
		m_ExplorerData = null;
	}
	
	public static _ExplorerData getExplorerData()
	{
		return m_ExplorerData;
	}
	
	/**
	 * Replaces the pending request outright; passing null discards it.
	 */
	public static void setExplorerData(_ExplorerData _m_ExplorerData)
	{
		m_ExplorerData = _m_ExplorerData;
	}
	
	
	/**
	 * With now false and the explorer not showing, the request is stored and nothing is displayed;
	 * a later call overwrites an earlier one. imageExplorer must be a JComponent for the
	 * visibility check.
	 */
	public static void OpenImageInExplorer(boolean now, ImageStack imageStack, IBaseCompositeRenderer imageExplorer, String eKey, String wellId, int fieldIndex, int zIndex, int tIndex) {
		if (!now && !((JComponent) imageExplorer).isShowing()) {
			if( null == m_ExplorerData )
			{
				m_ExplorerData = new _ExplorerData();
			}
			
			// While a replay is in progress the arguments are not stored and control falls through
			// to apply them directly.
			if( !m_ExplorerData.loading )
			{
				m_ExplorerData.imageStack = imageStack;
				m_ExplorerData.imageExplorer = imageExplorer;
				m_ExplorerData.explorerKey = eKey;
				m_ExplorerData.wellId = wellId;
				m_ExplorerData.fieldIndex = fieldIndex;
				m_ExplorerData.tIndex = tIndex;
				m_ExplorerData.zIndex = zIndex;
				return;
			}
		}
		
		if( null != imageStack ) {
			imageExplorer.getDataReviewModel().setDRIWFZTIndices(imageStack, wellId, fieldIndex, zIndex, tIndex);
		} else {
			Debug.warn("OpenImageInExplorer2() - Attempted to open image with a null image stack");
		}
	}

	/**
	 * Stores a request without applying it. The given key goes into the wellId slot, explorerKey
	 * is left as it was, and nothing is stored while loading is true.
	 */
	public static void saveExplorerData(DataReviewCompositeRenderer imageExplorer, String eKey, int fieldIndex, int zIndex, int tIndex, ImageStack imageStack)
	{
		if( null == m_ExplorerData )
		{
			m_ExplorerData = new _ExplorerData();
		}
		
		if( !m_ExplorerData.loading )
		{
			m_ExplorerData.imageStack = imageStack;
			m_ExplorerData.imageExplorer = imageExplorer;
			m_ExplorerData.wellId = eKey;
			m_ExplorerData.fieldIndex = fieldIndex;
			m_ExplorerData.tIndex = tIndex;
			m_ExplorerData.zIndex = zIndex;
			return;
		}
	}
	
	/**
	 * Decides whether a change from iiep may be applied. A panel without a model always may, and
	 * any container in no-actions mode blocks everything. The focus window may act, an unslaved
	 * panel may not, and a slaved panel follows the slaved state of the focus window. Every
	 * container in iieps must have a model.
	 */
	public static boolean isActionable(ISingleRendererContainer iiep, List<? extends ISingleRendererContainer> iieps) {		
		assert(null != iiep);
		if (iiep.getFocusedImagePanel().getDataReviewModel() == null) {
			return true;
		}
		// first test to make sure we don't have any view object in no 
		// actions mode - No actions are invoked.
		for (ISingleRendererContainer cIiep : iieps) {
			if (cIiep.getFocusedImagePanel().getDataReviewModel().isNoActions()) {
				return false;
			}
		}
		// invoking the change (component, selection, invoke, ...) when the current view is
		// from the focus window is ok
		if (iiep.getFocusedImagePanel().getDataReviewModel().isFocusWindow()) {
			return true;
		}
		// if we are in and unslaved focus window and cause a change like changing a 
		// zoom or pan window from the toolbar aka pressing and release a toolbar button
		// is bad and nothing should be done
		if (!iiep.getFocusedImagePanel().getDataReviewModel().isSlaved()) {
			return false;
		}
		// test to see if the focus window is slaved
		boolean isSlaved = false;
		// Only the first focus window found counts; if iieps has none, isSlaved stays false and
		// the change is refused.
		for (ISingleRendererContainer cIiep : iieps) {
			if (cIiep.getFocusedImagePanel().getDataReviewModel().isFocusWindow()) {
				isSlaved = cIiep.getFocusedImagePanel().getDataReviewModel().isSlaved();
				break;
			}
		}
		return isSlaved;
	}

}
