package com.api.applications.boxer.utils;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.applications.boxer.ui.datareview.renderers.ThumbnailMasterCache;
import com.api.framework.file.FileUtility;
import com.api.framework.util.Debug;
import com.api.image.FiveDImage;
import com.api.image.ImageUtil;
import com.api.image.processing.dataprocessors.ScalingProcessingAttributes;
import com.api.iwl.util.AbstractBackgroundQueueConsumer;
import com.api.iwl.util.PerfUtil;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class ThumbnailUtils
{

	public enum ThumbnailFormat { JPG_FORMAT, PNG_FORMAT }

	/**
	 * Generates a thumbnail and writes it before returning.
	 * @param thumbnailWidth
	 * @param thumbnailHeight
	 * @param image
	 * @param thumbFolder
	 * @param imageID
	 * @param thumbnailFileID
	 * @param addThumbnailToMasterCache
	 * @param imgStack
	 * @return
	 */
	public static boolean generateThumbnail(int thumbnailWidth, int thumbnailHeight, FiveDImage image, String thumbFolder, String imageID, String thumbnailFileID,
			boolean addThumbnailToMasterCache, ImageStack imgStack)
	{
		PerfUtil.PerfMark marker = PerfUtil.getMark(ThumbnailUtils.class);
		String thumbnailPath = ThumbnailUtils.getThumbnailCachePath(thumbnailFileID);
		marker.mark("generateThumbnail: getPath");
		float minInten = image.getChannelMinInten(0);
		float maxInten = image.getChannelMaxInten(0);
		// Display minimum is never below 25, even when channel 0 is darker. Only channel 0 sets
		// the range, and gamma 1 keeps the mapping linear.
		float displayMin = Math.max(25.0F, minInten);
		float displayMax = maxInten;
		float displayGamma = 1; //1 means linear

		ScalingProcessingAttributes[] processingAttributes = new ScalingProcessingAttributes[1];
		ScalingProcessingAttributes processingAttribute = new ScalingProcessingAttributes();
		processingAttribute.setDisplayGamma(displayGamma);
		processingAttribute.setDisplayMin(displayMin);
		processingAttribute.setDisplayMax(displayMax);
		processingAttributes[0] = processingAttribute;
		marker.mark("generateThumbnail: setup");

		boolean queued = false;
		boolean createdNewFile = _createFastThumbnailImage(image, thumbnailPath,
				thumbnailWidth, thumbnailHeight, 
				-1, 
				1.0F,
				processingAttributes, 
				queued,
				addThumbnailToMasterCache);
		marker.mark("generateThumbnail: generate");

		if(createdNewFile)
		{
			// imgStack must be non-null whenever a file is created here; this variant has no null
			// check.
			imgStack.addThumbnailPathToPathTable(thumbnailPath, thumbnailFileID);
			Debug.debug("Generated a new thumbnail " + thumbnailFileID);
			marker.mark("added");

			//Store an extra copy of the thumbnail in the thumbnail folder
			if(thumbFolder!=null)
			{
				// copy file
				Path s = Paths.get(thumbnailPath);
				Path t = Paths.get(thumbFolder);

				// create dir
				if (!t.toFile().exists())
					t.toFile().mkdir();
				
				// The extra copy is named by imageID, e.g. "img42.png", not by the thumbnail file
				// ID.
				Path file = Paths.get(thumbFolder).resolve(imageID + ThumbnailUtils.getThumbnailSuffix());
				try { 
					// create file
					if(!file.toFile().exists())
					{
						Files.copy(s, file);
						Debug.debug("Stored a new thumbnail " + file);
					}
					else
						Debug.debug("Keeping existing thumbnail " + file);
				} catch (IOException e) {
					// A failed copy is only logged; the method still returns true because the
					// cache file was written.
					Debug.warn("Failed to store a new thumbnail " + file);
				}
				
				marker.mark("Copied thumb nail");
			}
		}
		
		return createdNewFile;
	}
	

	/**
	 * Generates thumbnail without blocking user in a background thread
	 * 
	 * @param thumbnailWidth
	 * @param thumbnailHeight
	 * @param image
	 * @param thumbFolder
	 * @param imageID
	 * @param thumbnailFileID
	 * @param addThumbnailToMasterCache
	 * @param imgStack
	 */
	public static void generateThumbnailMT(int thumbnailWidth, int thumbnailHeight, FiveDImage image, String thumbFolder, String imageID,
			String thumbnailFileID, boolean addThumbnailToMasterCache, ImageStack imgStack)
	{
		PerfUtil.PerfMark marker = PerfUtil.getMark(ThumbnailUtils.class);
		String thumbnailPath = ThumbnailUtils.getThumbnailCachePath(thumbnailFileID);
		marker.mark("generateThumbnailMT: getPath");
		float minInten = image.getChannelMinInten(0);
		float maxInten = image.getChannelMaxInten(0);
		float displayMin = Math.max(25.0F, minInten);
		float displayMax = maxInten;
		float displayGamma = 1; //1 means linear

		ScalingProcessingAttributes[] processingAttributes = new ScalingProcessingAttributes[1];
		ScalingProcessingAttributes processingAttribute = new ScalingProcessingAttributes();
		processingAttribute.setDisplayGamma(displayGamma);
		processingAttribute.setDisplayMin(displayMin);
		processingAttribute.setDisplayMax(displayMax);
		processingAttributes[0] = processingAttribute;
		marker.mark("generateThumbnailMT: setup");

		boolean queued = true;
		
		boolean createdNewFile = _createFastThumbnailImage(image, thumbnailPath,
				thumbnailWidth, thumbnailHeight, 
				-1, 
				1.0F,
				processingAttributes,
				queued,
				addThumbnailToMasterCache);
		marker.mark("generateThumbnailMT: generate");
		
		// The path table learns the path while the write may still be queued, so the file may not
		// exist yet.
		if(createdNewFile && imgStack!=null)
		{
			imgStack.addThumbnailPathToPathTable(thumbnailPath, thumbnailFileID);
			Debug.debug("Generated a new thumbnail " + thumbnailFileID);
			marker.mark("generateThumbnailMT: added");

			//Store an extra copy of the thumbnail in the thumbnail folder
			if(thumbFolder!=null)
			{
				// copy file
				Path s = Paths.get(thumbnailPath);
				Path t = Paths.get(thumbFolder);

				// create dir
				if (!t.toFile().exists())
					t.toFile().mkdir();
			    
			    Path file = Paths.get(thumbFolder).resolve(imageID + ThumbnailUtils.getThumbnailSuffix());
				// Queued after the writer job for the same cache path; the copy needs that file to
				// exist when it runs.
				_copyFastThumbnailImage(s, file, queued);  
				marker.mark("generateThumbnailMT: Copied thumb nail");
			}
		}
	}

	/**
	 * Creates a new thumbnail file or overwrites an existing thumbnail file
	 * @param image
	 * @param thumbImgPath
	 * @param thumbnailWidth
	 * @param thumbnailHeight
	 * @param thumbnailSliceMax
	 * @param thumbnailSliceStep unused
	 * @param processingAttributes
	 * @param queued true to write the file in the background queue
	 * @param addThumbnailToMasterCache
	 */
	private static boolean _createFastThumbnailImage(FiveDImage image, String thumbImgPath, 
			int thumbnailWidth, int thumbnailHeight, 
			int thumbnailSliceMax, float thumbnailSliceStep,
			ScalingProcessingAttributes[] processingAttributes,
			boolean queued,
			boolean addThumbnailToMasterCache)
	{
		// Starts true, so a queued write reports success once the job is queued, before the file
		// exists; a synchronous write that returns false, a null downsample or an exception gives false.
		boolean retVal = true;
		try
		{
			PerfUtil.PerfMark marker = PerfUtil.getMark("createFastThumbnailImage");
			BufferedImage thumbnail = ImageUtil.downSampleImage(image, thumbnailWidth, thumbnailHeight,
					thumbnailSliceMax, processingAttributes);
			marker.mark("createThumbnailImage");
			
			if(thumbnail!=null)
			{
				if (addThumbnailToMasterCache) 
				{
					Path file = Paths.get(thumbImgPath);
					// Keyed by the Path form of the string, the same form used for lookups by
					// path.
					ThumbnailMasterCache.getInstance().put(file.toString(), thumbnail);
				}
				_WriterJob writerJob = new _WriterJob(thumbnail, thumbImgPath);
				if (queued)
					ConcurrencyManager.s_ThumbnailProcessingQueue.put( writerJob );	
				else				
					retVal = writerJob.process();
			}
			else
				retVal = false;
			
			marker.mark("thumbnail write or queue: " + thumbImgPath);
		}
		catch(Exception ex)
		{		
			retVal = false;
			Debug.warn("ThumbnailUtils::_createFastThumbnailImage() - Exception in creating thumbnail image for file:" + image, ex);
		}
		
		return retVal;
	}
	
	/**
	 * Copies an existing thumbnail file to a new name
	 * 
	 * @param src
	 * @param dest
	 * @param queued
	 */
	private static boolean _copyFastThumbnailImage(Path src, Path dest, boolean queued)
	{
		boolean copied = false;
		try
		{
			PerfUtil.PerfMark marker = PerfUtil.getMark(ThumbnailUtils.class);
			_CopyJob copyJob = new _CopyJob(src, dest);
			if (queued)
			{
				ConcurrencyManager.s_ThumbnailProcessingQueue.put( copyJob );
				// True once queued, not once copied.
				copied = true;
			}
			else				
				copied = copyJob.process();

			marker.mark("thumbnail copy or queue: " + src);
		}
		catch(Exception ex)
		{		
			Debug.warn("ThumbnailUtils::_copyFastThumbnailImage() - Exception in copying thumbnail image for file:" + src.toString());
		}
		
		return copied;
	}

	/**
	 * Writes the thumbnail image to a PNG file
	 * @param thumbnail
	 * @param thumbImgPath
	 * @return
	 */
	private static boolean _writeFastThumbnailImage(BufferedImage thumbnail, String thumbImgPath)
	{
		boolean created = false;

		PerfUtil.PerfMark marker = PerfUtil.getMark(ThumbnailUtils.class);
		try
		{
			if(thumbnail!=null)
			{
				BufferedOutputStream outStream = FileUtility.createBufferedOutputFile(thumbImgPath);
				// A null stream leaves created false without throwing.
				if(outStream!=null)
				{
					ImageIO.write(thumbnail, "png", outStream);
					outStream.flush();
					outStream.close();
					created = true;
				}
			}

			marker.mark("Thumbnail write: " + thumbImgPath);
		}
		catch(Exception ex)
		{
			Debug.warn("ThumbnailUtils::_createFastThumbnailImage() - Exception in writing thumbnail image", ex);			
		}

		return created;
	}
	
	// Used to write Thumbnails into the thread pool
	private static class _WriterJob extends AbstractBackgroundQueueConsumer
	{
		private BufferedImage m_Image;
		private String m_Path;
		
		public _WriterJob(BufferedImage th, String thumbImgPath)
		{
			m_Image = th;
			m_Path = thumbImgPath;
		}

		@Override
		public boolean process() throws Exception
		{
			boolean wrote = _writeFastThumbnailImage(m_Image, m_Path);
			if (!wrote)
				m_Message = "Failed to write thumbnail to " + m_Path;

			return wrote;
		}
	}
	
	// Used to copy Thumbnails in the thread pool
	private static class _CopyJob extends AbstractBackgroundQueueConsumer
	{
		private Path m_Src;
		private Path m_Dest;
		
		public _CopyJob(Path src, Path dest)
		{
			m_Src = src;
			m_Dest = dest;
		}

		@Override
		public boolean process() throws Exception
		{
			// create file
			int iter = 0;
			try
			{
				// Files.copy without REPLACE_EXISTING also throws if the target appears after this
				// check. That is caught below as an IOException.
				if(!m_Dest.toFile().exists())
				{
					Files.copy(m_Src, m_Dest);
					Debug.debug("Stored a new thumbnail " + m_Dest);
				}
				else
				{
					Debug.debug("Keeping existing thumbnails " + m_Dest);
				}
				return true;
			}
			catch (IOException e)
			{
				m_Message = "Failed to store a new thumbnail " + m_Dest;
				// Set m_Message before rethrowing, so the queue consumer gets both the reason and
				// the failure.
				throw e;
			}
		}
	}

	/**
	 * Thumbnails are written as PNG
	 * @return
	 */
	public static ThumbnailFormat getDefaultThumbnailFormat()
	{
		return ThumbnailFormat.PNG_FORMAT;
	}

	
	public static String getThumbnailSuffix()
	{
		// Follows the default format, so this is always ".png" while that stays PNG.
		return (getDefaultThumbnailFormat()==ThumbnailFormat.JPG_FORMAT) ? ".jpg" : ".png";
	}


	/**
	 * get thumbnails that increase in size to the maximum size specified by a user
	 * @param thumbnailWidth
	 * @param thumbnailHeight
	 * @param fullSizeWidth
	 * @param fullSizeHeight
	 * @return
	 */
	public static List<Dimension> getPossibleThumbnailSizes(int thumbnailWidth, int thumbnailHeight, int fullSizeWidth, int fullSizeHeight) 
	{
		List<Dimension> thumbnailSizes = new ArrayList<Dimension>();

		// Height over width. A zero width gives Infinity, or NaN when both are zero.
		float aspectRatio = (float)fullSizeHeight/fullSizeWidth;

		int defaultWidth = fullSizeWidth;
		int defaultHeight = fullSizeHeight;
		// The full size always comes first.
		thumbnailSizes.add( new Dimension(defaultWidth, defaultHeight) );

		//If the user specified the max and desired size to be the same, do not generate any smaller thumbnails
		boolean generateAllThumbnails = (thumbnailWidth==fullSizeWidth || thumbnailHeight==fullSizeHeight) ? false : true;

		if(generateAllThumbnails)
		{
			boolean maxUsesWidth = (fullSizeWidth > fullSizeHeight);
			int maxThumbWidth;
			int maxThumbHeight;
			if(maxUsesWidth)
			{
				// Largest power of two not above the width. For 1000x750 the log2 is 9.97,
				// truncated to 9, so 512; the height follows the aspect ratio: 512 * 0.75 = 384.
				maxThumbWidth = (int) Math.round(Math.pow(2, (int)(Math.log(fullSizeWidth) / Math.log(2))));
				maxThumbHeight = Math.round(maxThumbWidth*aspectRatio);
			}
			else
			{
				maxThumbHeight = (int) Math.round(Math.pow(2, (int)(Math.log(fullSizeHeight) / Math.log(2))));
				maxThumbWidth = Math.round(maxThumbHeight/aspectRatio);
			}

			int width = maxThumbWidth;
			int height = maxThumbHeight;
			// For 512x384 and a requested 128x128 this adds 512x384 and 256x192, then stops at
			// 128x96 because 128 is not above 128.
			while(width>thumbnailWidth && height>thumbnailHeight)
			{				
				// Skips a size equal to the full size, which is already first in the list. This
				// happens when the full width or height is a power of two.
				if(width!=fullSizeWidth || height!=fullSizeHeight)
					thumbnailSizes.add( new Dimension(width, height) );

				width /= 2;
				height /= 2;
			}

			//once the thumbnail sizes become too small, set it to the desired size and make this the smallest
			thumbnailSizes.add( new Dimension(thumbnailWidth, thumbnailHeight) );
		}

		return thumbnailSizes;
	}

	
	public static String getThumbnailName(String fileID, int imgWidth, int imgHeight, int sourceImgWidth, int sourceImgHeight, int thumbWidth, int thumbHeight)
	{
		String thumbnailName = fileID;	// default uses no image dimensions
		// Example: "abc" with a 512x384 image and a 128x128 thumbnail gives "abc#128x128". An
		// image equal to the source size keeps the bare fileID.
		if (imgWidth > thumbWidth || imgHeight > thumbHeight)
			thumbnailName = String.format("%s#%dx%d", fileID, thumbWidth, thumbHeight);
		else if (imgWidth != sourceImgWidth || imgHeight != sourceImgHeight)
			thumbnailName = String.format("%s#%dx%d", fileID, imgWidth, imgHeight);
		
		return thumbnailName;
	}
	
	
	public static String getThumbnailCachePath(String fileID)
	{
		// Example: fileID "abc#128x128" maps to "abc#128x128.png" in the user temp folder.
		String userTempFolder = PreferenceConfigInfo.getSharedInstance().getUserTempFolder();
		String thumbFilename = fileID + ThumbnailUtils.getThumbnailSuffix();
		String thumbPath = userTempFolder + File.separator + thumbFilename;
		
		return thumbPath;
	}
	
}
