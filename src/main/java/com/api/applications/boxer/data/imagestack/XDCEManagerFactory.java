/*
 * Keeps one XDCE manager for the process. It takes job maps from any thread and runs them one by
 * one, in the order received, on a single daemon thread. Image jobs edit a DOM document held in
 * s_TheDocument and mark it dirty, and _flush writes that document to the current file. This
 * happens once the write interval has passed, or before a job that needs the file on disk. When
 * another file becomes current, through setTheFile or _document, the held document is dropped or
 * written first, so edits never reach the wrong file.
 */
package com.api.applications.boxer.data.imagestack;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.xml.XmlWriter;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.events.ImgProcessEvent;
import com.api.applications.boxer.managers.PerformanceManager;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.CellProfilerExportJob;
import com.api.icsconnector.data.DeconvolutionJob;
import com.api.icsconnector.data.ReportGenerationJob;
import com.api.icsconnector.data.ReviewScanProtocolJob;
import com.api.icsconnector.managers.ScanManager;
import com.api.image.FiveDImage;
import com.api.image.ImageUtil;
import com.api.image.analysis.MinMaxMean;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Gives the XDCE manager, which keeps the XDCE file of the acquisition up to date and runs the
 * work that follows an acquisition, one job at a time in the order the jobs came.
 * <p>
 * A job is a map whose keys say what to do:
 * <ul>
 * <li>"xdce_write" with "xdcepath": add the Image values of the map to the XDCE file;</li>
 * <li>"timeseries" or "performance_times" with "xdcepath": write the time series log or the
 * performance events of the scan into the XDCE file;</li>
 * <li>"copyxdce" with "xdcefile", "xdcename" and "destfolder": copy the XDCE file into the
 * destination folder, under its name without "~";</li>
 * <li>"addtobatch" with "xdcename": add the image stack to the batch analysis queue;</li>
 * <li>"runcellprofiler", "runreports", "runReviewScan": run that job;</li>
 * <li>"deconvolutionJob" or "3ddeconvolutionStack" with "currentStatus": the outcome of a
 * deconvolution, with, for each deconvolved image, a "3ddeconvolutionImage|&lt;z&gt;" map (holding
 * its "deconvolutionJob") to add to the image stack.</li>
 * </ul>
 * Images are kept in the document of the current XDCE file and written to the file at most every
 * XDCE write interval (PerformanceManager), and before any other job uses the file.
 */
public class XDCEManagerFactory
{
	private static XDCEManager s_Manager = null;
	/**
	 * The document is shared: whatever setTheDocument stores is what the manager edits and what
	 * _flush writes to m_TheFile, so it has to belong to that file.
	 */
	private static Document s_TheDocument = null;

	private XDCEManagerFactory()
	{
	}

	/**
	 * The manager is created on the first call, under the class lock.
	 */
	public static synchronized XDCEManager getXDCEManager()
	{
		if (s_Manager == null)
			s_Manager = new XDCEManager();
		return s_Manager;
	}

	/**
	 * Replaces the document of the current XDCE file; null makes the manager read the file again
	 * at its next job.
	 */
	public static synchronized void setTheDocument(Document document)
	{
		s_TheDocument = document;
	}

	static synchronized Document getTheDocument()
	{
		return s_TheDocument;
	}

	/**
	 * Runs the jobs on its own thread.
	 */
	public static class XDCEManager
	{
		/**
		 * A single thread means jobs never overlap and run in submission order; as a daemon it
		 * does not keep the JVM running.
		 */
		private final ExecutorService m_Executor = Executors.newSingleThreadExecutor(new ThreadFactory()
		{
			@Override
			public Thread newThread(Runnable r)
			{
				Thread t = new Thread(r, "XDCEManager");
				t.setDaemon(true);
				return t;
			}
		});
		private File m_TheFile = null;
		/**
		 * This flag is true while the held document has changes not yet written to m_TheFile.
		 */
		private boolean m_Dirty = false;
		/**
		 * The value stays 0 until the first write, so the first xdce_write job always flushes at
		 * once.
		 */
		private long m_LastWrite_ms = 0;

		XDCEManager()
		{
		}

		/**
		 * Makes the file the current XDCE file; null forgets it.
		 */
		public synchronized void setTheFile(File file)
		{
			// The dirty flag and the document are reset without writing, so unwritten additions to
			// the previous file are dropped, and the next job parses its file again.
			m_TheFile = file;
			m_Dirty = false;
			setTheDocument(null);
		}

		/**
		 * Queues the job.
		 */
		public void handleJob(final Map<String, Object> job)
		{
			// The call returns at once. The job runs later on the executor thread, and any
			// exception is logged with the job's keys instead of reaching the caller.
			m_Executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						_process(job);
					}
					catch (Exception e)
					{
						Debug.warn("XDCE job failed: " + job.keySet(), e);
					}
				}
			});
		}

		/**
		 * The method is synchronized with setTheFile so that the file, the document and the dirty
		 * flag change together. The first key matched in this order wins: a map holding both
		 * xdce_write and timeseries only adds images.
		 */
		private synchronized void _process(Map<String, Object> job) throws Exception
		{
			if (job.containsKey("xdce_write"))
			{
				// Every Image value in the map is written, whatever its key, and all other values
				// are ignored.
				List<Image> images = new ArrayList<Image>();
				for (Object value : job.values())
				{
					if (value instanceof Image)
						images.add((Image) value);
				}
				_addImages(new File((String) job.get("xdcepath")), images);
				// The interval is in seconds: with 10 it is 10000 ms, so images added 4 s after
				// the last write stay in the document until a later job flushes.
				long interval_ms = 1000L * PerformanceManager.getSharedInstance().getXDCEWriteInterval();
				if (System.currentTimeMillis() - m_LastWrite_ms >= interval_ms)
					_flush();
			}
			else if (job.containsKey("timeseries"))
			{
				Document doc = _document(new File((String) job.get("xdcepath")));
				// The old log element is removed first, so the new one replaces it rather than
				// adding a second, and the file is written at once.
				_removeChildren(doc.getDocumentElement(), "TimeSeriesLog");
				new XmlWriter(doc, doc.getDocumentElement()).writeTimeSeriesStatsElement(job.get("timeseries"));
				m_Dirty = true;
				_flush();
			}
			else if (job.containsKey("performance_times"))
			{
				Document doc = _document(new File((String) job.get("xdcepath")));
				_removeChildren(doc.getDocumentElement(), "PerformanceEvents");
				@SuppressWarnings("unchecked")
				ArrayList<PerformanceEvent> events = new ArrayList<PerformanceEvent>((List<PerformanceEvent>) job.get("performance_times"));
				new XmlWriter(doc, doc.getDocumentElement()).writePerfTimesElement(events);
				m_Dirty = true;
				_flush();
			}
			else if (job.containsKey("copyxdce"))
			{
				_copy((File) job.get("xdcefile"), (String) job.get("xdcename"), (File) job.get("destfolder"));
			}
			else if (job.containsKey("addtobatch"))
			{
				_addToBatch((ImageStack) job.get("addtobatch"), (String) job.get("xdcename"));
			}
			else if (job.containsKey("runcellprofiler"))
			{
				((CellProfilerExportJob) job.get("runcellprofiler")).doWork();
			}
			else if (job.containsKey("runreports"))
			{
				((ReportGenerationJob) job.get("runreports")).doWork();
			}
			else if (job.containsKey("runReviewScan"))
			{
				((ReviewScanProtocolJob) job.get("runReviewScan")).doWork();
			}
			else if (job.containsKey("deconvolutionJob") || job.containsKey("3ddeconvolutionStack"))
			{
				_deconvolution(job);
			}
			else
			{
				// A job with no known key is only logged.
				Debug.warn("Unknown XDCE job: " + job.keySet());
			}
		}

		/**
		 * The document of the file: the one held when the file is the current one, else read from
		 * the file, which then becomes the current one.
		 */
		private Document _document(File file) throws Exception
		{
			Document doc = getTheDocument();
			// The held document is reused only when it belongs to this same file, compared by
			// absolute path. For another file, the old file's pending changes are written first;
			// the new file is then parsed and becomes the current one.
			if (doc == null || m_TheFile == null || !m_TheFile.getAbsoluteFile().equals(file.getAbsoluteFile()))
			{
				if (m_Dirty)
					_flush();
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
				m_TheFile = file;
				m_Dirty = false;
				setTheDocument(doc);
			}
			return doc;
		}

		/**
		 * Returns the first direct child element with the tag, appending an empty one when there
		 * is none, so the caller always gets an element.
		 */
		private static Element _child(Element parent, String tag)
		{
			NodeList children = parent.getChildNodes();
			for (int i = 0; i < children.getLength(); i++)
			{
				Node n = children.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tag))
					return (Element) n;
			}
			Element e = parent.getOwnerDocument().createElement(tag);
			parent.appendChild(e);
			return e;
		}

		private static void _removeChildren(Element parent, String tag)
		{
			NodeList children = parent.getChildNodes();
			// The loop walks backwards because the NodeList is live: each removal shifts the later
			// indices, and a forward walk would skip the node after every removal.
			for (int i = children.getLength() - 1; i >= 0; i--)
			{
				Node n = children.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tag))
					parent.removeChild(n);
			}
		}

		/**
		 * Adds the images to the Images element of the file's document, and their auto focus meta
		 * data to its AutoFocusResults element.
		 */
		private void _addImages(File file, List<Image> images) throws Exception
		{
			Document doc = _document(file);
			Element imagesElement = _child(doc.getDocumentElement(), "Images");
			XmlWriter imageWriter = new XmlWriter(doc, imagesElement);
			XmlWriter afWriter = new XmlWriter(doc, _child(doc.getDocumentElement(), "AutoFocusResults"));
			for (Image image : images)
			{
				// The FFC flag is false when the image has no FFC.
				imageWriter.writeImage(image, image.getFFC() != null && image.getFFC().isApplied());
				afWriter.writeAFInfo(image);
			}
			// The count covers every Image element under Images, earlier ones included, not just
			// this batch.
			imagesElement.setAttribute("number_of_images", XmlWriter.formatNumberOfImages(imagesElement.getElementsByTagName("Image").getLength()));
			m_Dirty = true;
		}

		/**
		 * Writes the document to the current file when it holds changes.
		 */
		private void _flush()
		{
			Document doc = getTheDocument();
			// Nothing is written without changes, a document and a current file. Write errors are
			// only logged; the flag still clears and the interval starts again.
			if (!m_Dirty || doc == null || m_TheFile == null)
				return;
			for (String error : new XmlWriter(doc, doc).write(m_TheFile))
				Debug.warn(error);
			m_Dirty = false;
			m_LastWrite_ms = System.currentTimeMillis();
		}

		/**
		 * Copies the XDCE file, up to date, into the folder under its name without "~", and tells
		 * the listeners that it was copied and saved.
		 */
		private void _copy(File xdceFile, String xdceName, File destFolder) throws IOException
		{
			// Pending images reach the disk before the copy only when the source is the current
			// file.
			if (m_TheFile != null && m_TheFile.getAbsoluteFile().equals(xdceFile.getAbsoluteFile()))
				_flush();
			// For example, the name "scan~.xdce" is copied as "scan.xdce".
			File dest = new File(destFolder, xdceName.replace("~", ""));
			// Copying a file onto itself is skipped, but both events are still sent.
			if (!dest.getAbsoluteFile().equals(xdceFile.getAbsoluteFile()))
			{
				destFolder.mkdirs();
				Files.copy(xdceFile.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			EventNotifier.notifyImgProcessListeners(new ImgProcessEvent(ImgProcessEvent.EID_XDCE_FILE_COPIED_SUCCESS, dest.getAbsolutePath()));
			EventNotifier.notifyImgProcessListeners(new ImgProcessEvent(ImgProcessEvent.EID_XDCE_FILE_SAVED_SUCCESS, xdceFile.getAbsolutePath()));
		}

		/**
		 * Adds a line with the XDCE file and the analysis protocol to the batch analysis queue
		 * when the protocol asks for it.
		 */
		private void _addToBatch(ImageStack stack, String xdceName) throws IOException
		{
			// Nothing is queued unless the protocol exists and its add to batch analysis queue
			// check box is set.
			if (stack == null || stack.getProtocol() == null || stack.getProtocol().getAddToBatchAnalysisQueue() == null
					|| !stack.getProtocol().getAddToBatchAnalysisQueue().isAddToBatchAnalysisQueueCheckBox())
				return;
			// The queued path points into the stack's destination folder, under the same name
			// without "~" that the copy job uses.
			File xdce = new File(stack.getImageStackDestinationFolder(), xdceName.replace("~", ""));
			File queue = new File(PreferenceConfigInfo.getSharedInstance().getApplicationBatchAnalysisQueueFilePath());
			if (queue.getAbsoluteFile().getParentFile() != null)
				queue.getAbsoluteFile().getParentFile().mkdirs();
			// The queue file is opened for appending, one line per stack: the XDCE path, a tab,
			// then the analysis protocol name or nothing.
			try (PrintWriter out = new PrintWriter(new FileWriter(queue, true)))
			{
				String analysis = stack.getProtocol().getAddToBatchAnalysisQueue().getAnalysis_protocol_name();
				out.println(xdce.getAbsolutePath() + "\t" + (analysis != null ? analysis : ""));
			}
		}

		/**
		 * Adds the deconvolved images of a finished deconvolution to its image stack and XDCE
		 * file, and tells the listeners how the deconvolution ended.
		 */
		@SuppressWarnings("unchecked")
		private void _deconvolution(Map<String, Object> job) throws Exception
		{
			DeconvolutionJob decon = (DeconvolutionJob) job.get("deconvolutionJob");
			// Any status that is not an Integer becomes -1, which counts as finished below.
			int status = (job.get("currentStatus") instanceof Integer) ? (Integer) job.get("currentStatus") : -1;
			TreeMap<Integer, Map<String, Object>> planes = new TreeMap<Integer, Map<String, Object>>();
			for (Map.Entry<String, Object> e : job.entrySet())
			{
				if (e.getKey().startsWith("3ddeconvolutionImage|") && e.getValue() instanceof Map)
					planes.put(Integer.parseInt(e.getKey().substring(e.getKey().indexOf('|') + 1)), (Map<String, Object>) e.getValue());
			}
			// a finished deconvolution ("3ddeconvolutionStack") carries its job in each image's map
			if (decon == null && !planes.isEmpty())
				decon = (DeconvolutionJob) planes.firstEntry().getValue().get("deconvolutionJob");
			List<Image> images = new ArrayList<Image>();
			for (Map<String, Object> plane : planes.values())
			{
				// Planes whose success value is not Boolean TRUE are left out of the stack and the
				// file.
				if (!Boolean.TRUE.equals(plane.get("success")))
					continue;
				File tiff = new File((String) plane.get("currentTiff"));
				Image image = new Image();
				image.setGUID(UUID.randomUUID());
				image.setFilename(tiff.getName());
				image.setWellLabel(ImageStack.makeLabelFromId(decon.getWellId()));
				// The job's row and column are stored one higher, so row 0 becomes 1.
				image.setWellRowNum(decon.getWellRow() + 1);
				image.setWellColNum(decon.getWellCol() + 1);
				image.setFieldIndex(decon.getFieldIndex());
				image.setTimeIndex(decon.getTimePointIndex());
				image.setWaveIndex(decon.getChannelIndex());
				int z = (Integer) plane.get("currentZIndex");
				image.setZIndex(z);
				image.setExFilterName(decon.getExFilterName());
				image.setEmFilterName(decon.getEmFilterName());
				// the slice's Z, acquisition time and clock time, as the scan kept them
				image.setFocusPosition_cc_um(decon.getImageZ_cc(z));
				image.setAcquisitionTime_sec(decon.getAcquisitionTime(z));
				image.setTimestamp_sec(decon.getTimestamp(z));
				if (decon.getCurrentChannelSetupInfo() != null)
					image.setExposure_sec(decon.getCurrentChannelSetupInfo().getExposure_sec());
				_setIntensities(image, tiff);
				image.setPlatePosition_cc_um(decon.getPlatePositionX_cc(), decon.getPlatePositionY_cc());
				image.setAcquisitionSessionType("DECONVOLUTION");
				images.add(image);
			}
			Experiment experiment = (decon != null) ? decon.getExperiment() : null;
			if (!images.isEmpty() && experiment != null)
			{
				// An image stack given in the job is used in place of the experiment's own.
				ImageStack stack = (job.get("imagestack") instanceof ImageStack) ? (ImageStack) job.get("imagestack") : experiment.getImageStack();
				if (stack != null && stack.getImagesElement() != null)
				{
					// Images are added under the set's lock, the same lock getSortedImages holds
					// while copying the set.
					synchronized (stack.getImagesElement().getImageSet())
					{
						stack.getImagesElement().getImageSet().addAll(images);
					}
					for (Image image : images)
						stack.addImageToCache(image, true);
				}
				// This file is written at once, without waiting for the write interval.
				if (experiment.getXdceFile() != null && experiment.getXdceFile().exists())
				{
					_addImages(experiment.getXdceFile(), images);
					_flush();
				}
			}
			// Status 2 or 3 sends the failed event; every other value, -1 included, sends the
			// finished one.
			boolean failed = (status == 2 || status == 3);
			ScanManager.getSharedInstance().notifyImageAcquisitionEvent(new ImgAcquisitionEvent(
					failed ? ImgAcquisitionEvent.EID_DECONVOLUTION_FAILED : ImgAcquisitionEvent.EID_DECONVOLUTION_FINISHED, 0));
		}

		/**
		 * Sets the minimum, maximum, mean and signal to background ratio of the image from its
		 * deconvolved TIFF file.
		 */
		private void _setIntensities(Image image, File tiff)
		{
			// Nothing is set when the file cannot be loaded; once it loads, it is closed even when
			// the computation throws.
			FiveDImage file = ImageUtil.loadImageFromFile(tiff.getPath(), null);
			if (file == null)
				return;
			try
			{
				MinMaxMean mmm = new MinMaxMean(1, 1, 1);
				mmm.computeMinMaxMeanValues(file);
				// All four values are read from channel 0.
				image.setMinInten(mmm.getChannelMin(0));
				image.setMaxInten(mmm.getChannelMax(0));
				image.setMeanInten(mmm.getChannelMean(0));
				image.setSBR(mmm.getChannelSBR(0));
			}
			catch (Exception e)
			{
				Debug.warn("Cannot compute the intensities of " + tiff, e);
			}
			finally
			{
				file.close();
			}
		}
	}
}
