/*
 * Keeps decoded thumbnail images in one shared map keyed by thumbnail file path, and drops the
 * oldest insertions once an estimated memory total passes a configured megabyte limit.
 * updateThumbnailInfo first calls loadThumbnails to read every thumbnail for the current t, z and
 * c into the cache. It then walks each well's panels and attaches the cached image, its guid and
 * an intensity range to each panel. loadThumbnail fills the cache for a single guid. All three
 * look up paths through the image stack's path table and post progress or clearing messages to the
 * main frame listeners.
 */
package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.ui.datareview.models.IDataReviewOverviewModel;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.CCDPanelInfo;
import com.api.icsconnector.data.WellInfo;
import com.api.iwl.util.PerfUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Thumbnail cache is a hash map used to hold the BufferedImages of thumbnails
 * @see BufferedImage
 */
public class ThumbnailMasterCache extends LinkedHashMap<String, BufferedImage> {
	/**
	 * Running estimate of the cached images' memory in megabytes, counted at two bytes per pixel;
	 * put and putAll add to it, and removeEldestEntry subtracts each evicted image.
	 */
	private double m_Size_mb;
	/**
	 * Limit in megabytes checked by removeEldestEntry; it stays at 1000 unless the application
	 * config value is read successfully on the first getInstance call.
	 */
	private static int MAX_ENTRY_SIZE_MB = 1000;
	private static ThumbnailMasterCache s_ThumbnailCache = null;
	
	/**
	 * Creates the shared instance on first call and reads the configured limit only then; an
	 * exception while reading the config is swallowed, so the previous limit stays.
	 */
	public static ThumbnailMasterCache getInstance() {
		if(s_ThumbnailCache == null) {
			s_ThumbnailCache = new ThumbnailMasterCache();
			try {
				MAX_ENTRY_SIZE_MB = BoxerConfigEngine.getSharedInstance().getAppConfig().getThumbnailMaxCacheSize();
			}
			catch(Exception ex) {
			}
		}
		return s_ThumbnailCache;
	}
	private void ThumbnailMasterCache() {	
	}
	/**
	 * Adds width*height*2/1048576 to the running total before storing, so a 512x512 image counts
	 * as 0.5 MB; a null image throws NullPointerException here and nothing is stored.
	 */
	public BufferedImage put(String ID, BufferedImage Image)
	{
		m_Size_mb += ((double)(Image.getWidth() * Image.getHeight() * 2)) / 1048576;
		
		return(super.put(ID, Image));
	}
	/**
	 * Adds the estimate for every incoming image before delegating, so eviction checks during the
	 * bulk insert already see the full total.
	 */
	public void putAll(Map<? extends String, ? extends BufferedImage> Images)
	{
		Iterator<? extends BufferedImage> it = Images.values().iterator();
		
		while(it.hasNext())
		{
			BufferedImage Image = it.next();
			m_Size_mb += ((double)(Image.getWidth() * Image.getHeight() * 2)) / 1048576;
		}
		super.putAll(Images);
	}
	/**
	 * LinkedHashMap calls this after each insertion; when the estimate exceeds the limit it
	 * returns true so the oldest-inserted entry is dropped, and that entry's size is subtracted
	 * first. At most one entry goes per insertion, so after a large image the total can stay above
	 * the limit until later inserts.
	 */
	protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> EldestEntry)
	{
		boolean Remove = m_Size_mb > MAX_ENTRY_SIZE_MB;
		
		if(Remove && EldestEntry != null && EldestEntry.getValue() != null)
			m_Size_mb -= ((double)(EldestEntry.getValue().getWidth() * EldestEntry.getValue().getHeight() * 2)) / 1048576;
		
		Debug.debug("Thumbnail Master Cache size = " + m_Size_mb + "; remove = " + Remove);
			
		return(Remove);
	}
	
	/**
	 * Call to load our thumbnails into memory
	 */
	public static void updateThumbnailInfo(IDataReviewOverviewModel model, int fCurrentT, int fCurrentZ, int fCurrentC){
		// Any exception during the walk is logged once at info level and ends the update, leaving
		// later panels untouched; the performance mark still runs.
		PerfUtil.PerfMark perfMark = PerfUtil.getMark(new String());
		try {
			// get our well info and mapping stuff
			Vector<WellInfo> wellInfoList = model.getWellInfoList();
			Map<String,Image> guidToImageMap = model.getDRImageStack().buildGuidToImageMap();
			Map<ImageStack.WFTZCKey,String> wftzcGuidMap = model.getDRImageStack().buildWFTZC_GuidMap();
			
			// Read current dataReviewView t,z,c images into memory, for better performance.
			loadThumbnails(model, fCurrentT, fCurrentZ, fCurrentC);
			
			if (wellInfoList != null) {
				String thumbNailPath = "";
				Image curImage = null;
				// go through wells
				int wellIndex = 0;
				int curPercent = 0;
				int lastPercent = 0;
				// Progress is reported per well: with 40 wells the factor is 2.5, so at the end of
				// the fifth well wellIndex 4 gives 10 and a 10% (4/40) message is posted. Only
				// values on multiples of ten produce a message, and since the percentage is taken
				// before wellIndex advances, the last report stays below 100.
				double factor = 100.0 / wellInfoList.size();
				for (WellInfo wellInfo : wellInfoList) {
					
					Vector<CCDPanelInfo> panelInfoList = wellInfo.getCCDPanelVector();
					// go through panels
					for (int fov = 0; fov < panelInfoList.size(); ++fov) {
						CCDPanelInfo panelInfo = panelInfoList.get(fov);
						// look up the image guid for this panel at the current t,z,c
						String guid = wftzcGuidMap.get(ImageStack.wftzcKey(wellInfo.getGEWellLabel(), fov, fCurrentT, fCurrentZ, fCurrentC));
						if(guid != null){
							thumbNailPath = model.getDRImageStack().getThumbnailPathFromPathTable(guid, false);

							// Read our thumbnail and cache it.
							if (thumbNailPath !=null && thumbNailPath.length() > 0) {
								// Thumbnails read by loadThumbnails are usually found here; an
								// entry evicted since then falls through to a fresh disk read in
								// the else branch.
								if (getInstance().containsKey(thumbNailPath)) {
									curImage = guidToImageMap.get(guid);
									// the thumbnail writer spread max(25, image min) .. image max over its levels
									if (curImage != null) panelInfo.setThumbnailRawRange(Math.max(25, curImage.getMinInten()), curImage.getMaxInten());
									panelInfo.setThumbnailImage(getInstance().get(thumbNailPath));
									panelInfo.setGuid(guid); 
								} else {
									Debug.debug("Reading thumbnail "+thumbNailPath);
									try {
										// ImageIO.read returns null when no reader fits the file;
										// the put below then throws, the generic catch logs it,
										// and the panel keeps its previous image and guid.
										BufferedImage img = ImageIO.read(new File(thumbNailPath));
										getInstance().put(thumbNailPath, img);
										panelInfo.setThumbnailImage(img);
										panelInfo.setGuid(guid); 
										curImage = guidToImageMap.get(guid);
										if (curImage != null) panelInfo.setThumbnailRawRange(Math.max(25, curImage.getMinInten()), curImage.getMaxInten());
									} catch (IOException ioe) {
										Debug.warn("Error reading the thumbnail jpeg file from disk");
									} catch (Exception e) {
										Debug.warn("Error reading the thumbnail jpeg file from disk");
									}
								}
							} else {
								// A guid with no recorded thumbnail path is treated the same as a
								// missing guid.
								panelInfo.setThumbnailImage(null);
								panelInfo.setGuid(""); 
							}
						} else {
							panelInfo.setThumbnailImage(null);
							panelInfo.setGuid(""); 
						}
					}
					
					curPercent = (int)(wellIndex*factor);
					if ( curPercent != lastPercent ) {
						lastPercent = curPercent;
					    if ( lastPercent == 0 )
					    	// Report thumbnails refresh completed.
					    	EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "Normalized thumbnails.", true);
					    else
					    	if ( (lastPercent % 10) == 0 ) {
					    		EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, String.format("Normalizing thumbnails...%d%% (%d/%d)", lastPercent, wellIndex, wellInfoList.size()), true);
					    }
					}
					wellIndex++;
				}
			}
		} catch (Exception e) {
			Debug.info("Error updating thumbnail ");
		}
		perfMark.mark("ThumbnailMasterCache::Updated thumbnails");
	}
	
	/**
	 * Reads every thumbnail for the given t, z and c that is not already cached, and adds only the
	 * time of successful reads to the performance mark. A null guid list returns early, but the
	 * finally block still restores the ImageIO setting and clears the status message.
	 */
	private static void loadThumbnails(IDataReviewOverviewModel model, int fCurrentT, int fCurrentZ, int fCurrentC){
		PerfUtil.PerfMark perfMark = PerfUtil.getMark(new String());
		int readTimeMs = 0;
		// ImageIO disk caching is turned off while loading and restored afterwards
		boolean useCache = ImageIO.getUseCache();
		ImageIO.setUseCache(false);
		try {
			String thumbNailPath = "";
			String[] gTupleList = model.getDRImageStack().findAllGuidsForTZC(fCurrentT, fCurrentZ, fCurrentC);
			if (gTupleList == null)
				return;
			
			int curPercent = 0;
			int lastPercent = 0;
			// Uses the same progress scheme as the well walk: with 200 guids the factor is 0.5, so
			// i = 20 gives 10% and a message reading 20 of 200.
			double factor = 100.0 / gTupleList.length;   // Load increment percent, assume linear progress in the loop.
			
			int i = 0;
			// load the current display to the cache 
			for (String guid : gTupleList) {
				thumbNailPath = model.getDRImageStack().getThumbnailPathFromPathTable(guid, false);
				// Read our thumbnail and cache it.
				if (thumbNailPath !=null && thumbNailPath.length() > 0) {
					if ( !getInstance().containsKey(thumbNailPath))
						try {
							long t1 = System.currentTimeMillis();
							BufferedImage img = ImageIO.read(new File(thumbNailPath));
							getInstance().put(thumbNailPath, img);
							readTimeMs += System.currentTimeMillis()-t1; 

						} catch (IOException ioe) {
							Debug.warn("Error reading the thumbnail jpeg file from disk");
						} catch (Exception e) {
							Debug.warn("Error reading the thumbnail jpeg file from disk");
						}
				} 
				curPercent = (int) (factor*i);
				if ( curPercent != lastPercent ) {
					lastPercent = curPercent;
				    if ( lastPercent == 0 )
				    	// Report thumbnails refresh completed.
				    	EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "Thumbnails loaded.", true);
				    else
				    	if ( (lastPercent % 10) == 0 ) {
				    		EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, String.format("Loading thumbnails...%d%% (%d/%d)", lastPercent, i, gTupleList.length), true);
				    }
				}	
				i++;
			}
		} finally {
			// Runs on every exit path, including the early return and failed reads, so the global
			// ImageIO setting is put back after loading.
			ImageIO.setUseCache(useCache);
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, " ", null); // clear message
		}
		perfMark.mark("ThumbnailMasterCache::loadThumbnails, reading time = "+readTimeMs);
	}
	
	/**
	 * Caches the thumbnail of one guid if it has a path and is not cached yet; a null or empty
	 * guid returns at once, and read failures are only logged. Unlike the bulk loader it posts no
	 * progress, but it still sends the clearing status message on exit.
	 */
	public static void loadThumbnail(ImageStack stk, String guid)
	{
		PerfUtil.PerfMark perfMark = PerfUtil.getMark(new String());
		int readTimeMs = 0;
		// ImageIO disk caching is turned off while loading and restored afterwards
		boolean useCache = ImageIO.getUseCache();
		ImageIO.setUseCache(false);
		try {
			if ( guid==null || guid.isEmpty() )
				return;
	
			String thumbNailPath = "";
			// load the current display to the cache 
			thumbNailPath = stk.getThumbnailPathFromPathTable(guid, false);
			// Read our thumbnail and cache it.
			if (thumbNailPath !=null && thumbNailPath.length() > 0) {
				if ( !getInstance().containsKey(thumbNailPath))
					try {
						long t1 = System.currentTimeMillis();
						BufferedImage img = ImageIO.read(new File(thumbNailPath));
						getInstance().put(thumbNailPath, img);
						readTimeMs += System.currentTimeMillis()-t1; 

					} catch (IOException ioe) {
						Debug.warn("Error reading the thumbnail jpeg file from disk");
					} catch (Exception e) {
						Debug.warn("Error reading the thumbnail jpeg file from disk");
					}
			}
		} finally {
			ImageIO.setUseCache(useCache);
			EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, " ", null); // clear message
		}
		perfMark.mark("ThumbnailMasterCache::loadThumbnail, reading time = "+readTimeMs);
	}

}
