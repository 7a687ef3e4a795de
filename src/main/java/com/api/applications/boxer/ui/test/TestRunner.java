/*
 * Wraps one test in a SwingWorker. doInBackground renames the worker thread and calls exec; done,
 * back on the event dispatch thread, reads the outcome with get() and logs success or the
 * exception the test threw.
 */
package com.api.applications.boxer.ui.test;

import com.api.framework.util.Debug;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Runs one test in the background; a failure of the test is logged.
 */
public class TestRunner extends SwingWorker<Void, Void> {

	private final IIncellTest m_Test;

	public TestRunner(IIncellTest test) {
		m_Test = test;
	}

	@Override
	protected Void doInBackground() throws Exception {
		// Names the pool thread after the test's toString, so log lines show which test the thread
		// runs.
		Thread.currentThread().setName("IncellTest " + m_Test);
		m_Test.exec();
		return null;
	}

	@Override
	protected void done() {
		try {
			get();
			Debug.info("TEST: " + m_Test + " ran");
		} catch (InterruptedException e) {
			Debug.warn("TEST: " + m_Test + " was interrupted", e);
		} catch (ExecutionException e) {
			// get() wraps whatever exec threw, so the cause is logged.
			Debug.warn("TEST: " + m_Test + " failed", e.getCause());
		}
	}
}
