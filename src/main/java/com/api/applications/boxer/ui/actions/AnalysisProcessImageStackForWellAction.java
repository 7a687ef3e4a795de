/*
 * Queues per-well analysis work on one shared executor: exec checks its inputs, wraps a new action
 * in a Runnable and submits it, and the worker thread later calls execute, which runs the model's
 * per-well processing and logs any failure. The static executor is the only state shared across
 * calls.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.data.analysis.AnalysisModel;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.framework.util.Debug;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the active analyses of a model on the images of one well of an image stack, as soon as the
 * well has been scanned, so results come in while the plate is still scanning. A null well runs
 * the plate-level part, which comes first for each plate.
 * <p>
 * The wells are processed one at a time, in the order they are handed in, on one background
 * thread, so neither the scan nor the event dispatch thread waits for them.
 */
public class AnalysisProcessImageStackForWellAction
{
	/**
	 * A daemon thread, so queued wells do not keep the JVM alive at exit; any still waiting are
	 * then never processed.
	 */
	private static final ExecutorService s_WellQueue = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r)
		{
			Thread thread = new Thread(r, "AnalysisForWellThread");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final AnalysisModel m_Model;
	private final ImageStack m_ImageStack;
	private final String m_WellId;

	/**
	 * Queues the well; nothing happens without a model or an image stack.
	 */
	public static void exec(AnalysisModel model, ImageStack imageStack, String wellId)
	{
		if ((model == null) || (imageStack == null))
		{
			return;
		}
		// Built on the caller's thread with final fields, so the worker sees them fully set.
		final AnalysisProcessImageStackForWellAction action = new AnalysisProcessImageStackForWellAction(model, imageStack, wellId);
		s_WellQueue.execute(new Runnable() {
			public void run()
			{
				action.execute();
			}
		});
	}

	private AnalysisProcessImageStackForWellAction(AnalysisModel model, ImageStack imageStack, String wellId)
	{
		m_Model = model;
		m_ImageStack = imageStack;
		m_WellId = wellId;
	}

	/**
	 * A failing analysis is logged; the wells after it are still processed.
	 */
	private void execute()
	{
		try
		{
			// A null well id is the plate-level pass, logged as "the plate".
			Debug.debug("Processing image stack analyses for " + ((m_WellId == null) ? "the plate" : "well " + m_WellId));
			m_Model.processImageStackForWell(m_ImageStack, m_WellId);
		}
		catch (Throwable ex)
		{
			// Throwable is caught so errors as well as exceptions are logged here instead of
			// escaping to the executor.
			Debug.warn(this, "Failed to process the analyses for " + ((m_WellId == null) ? "the plate" : "well " + m_WellId), ex);
		}
	}
}
