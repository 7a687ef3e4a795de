/*
 * Gathers the synchronization objects the whole program shares, as static fields made once when
 * the class loads. Code that must not overlap reaches for the same lock or queue wherever it runs.
 * Fair locks hand themselves out in arrival order, so no waiting thread is passed over
 * indefinitely; they guard the robot state and scan access. The other locks are unfair, which
 * gives more throughput.
 */
package com.api.applications.boxer.managers;

import com.api.iwl.util.BackgroundProcessingQueue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The locks, background queues and thread pool that the jobs share. Each queue runs its jobs one
 * at a time on its own thread, in the order they were put.
 */
public class ConcurrencyManager
{
	/** Held while a remote (robotics) client's state changes or a message is sent to it. */
	public static final LoggingReentrantLock s_RobotStateLock = new LoggingReentrantLock(true, "RobotStateLock");
	/** Held while a job talks to the instrument outside of a scan. */
	public static final LoggingReentrantLock s_ScanAccessLock = new LoggingReentrantLock(true, "ScanAccessLock");
	/** Held while the user pauses a scan. */
	public static final LoggingReentrantLock s_ScanPauseLock = new LoggingReentrantLock(false, "ScanPauseLock");
	/** Held while the focus finder uses the instrument. */
	public static final LoggingReentrantLock s_FocusFinderLock = new LoggingReentrantLock(false, "FocusFinderLock");
	/** Held while a TIFF file of the scan is being written. */
	public static final LoggingReentrantLock s_TiffSaveLock = new LoggingReentrantLock(false, "TiffSaveLock");
	/** Held while a thumbnail of the scan is being made. */
	public static final LoggingReentrantLock s_ThumbnailLock = new LoggingReentrantLock(false, "ThumbnailLock");
	/** Held while a movie frame is being written. */
	public static final LoggingReentrantLock s_MovieLock = new LoggingReentrantLock(false, "MovieLock");

	/** Writes the TIFF files of a scan. */
	public static final BackgroundProcessingQueue s_SaveTiffQueue = new BackgroundProcessingQueue("SaveTiffQueue");
	/** Tells the listeners about saved images, after the save. */
	public static final BackgroundProcessingQueue s_NotifyQueue = new BackgroundProcessingQueue("NotifyQueue");
	/** Makes the thumbnails of a scan's images. */
	public static final BackgroundProcessingQueue s_GenThumbnailQueue = new BackgroundProcessingQueue("GenThumbnailQueue");
	/** Writes and copies thumbnail files. */
	public static final BackgroundProcessingQueue s_ThumbnailProcessingQueue = new BackgroundProcessingQueue("ThumbnailProcessingQueue");
	/** Resizes thumbnails for the data review and redraws the views that show them. */
	public static final BackgroundProcessingQueue s_ThumbnailResizingQueue = new BackgroundProcessingQueue("ThumbnailResizingQueue");

	/** Runs the frame computations of the volume viewer, one thread per processor. */
	public static final ExecutorService s_ThreadPool = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors()), new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable r)
		{
			// Every pool thread gets the same name, so thread dumps show them together under
			// ConcurrencyManagerPool.
			Thread t = new Thread(r, "ConcurrencyManagerPool");
			// A fixed pool keeps its threads alive after their tasks end. Marking them daemon lets
			// the JVM exit even while those idle threads remain.
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Private, so the class only serves as a holder of its static fields.
	 */
	private ConcurrencyManager()
	{
	}
}
