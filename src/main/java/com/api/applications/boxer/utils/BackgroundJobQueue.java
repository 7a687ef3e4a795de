/*
 * Runs a first-in, first-out job queue on its own worker thread. put adds jobs under this object's
 * monitor and wakes the worker, which removes one job at a time and passes it to a copy of the
 * registered consumers outside the lock. A second thread, MonitorThread, is woken on every put,
 * take and flush. When a maximum size is set, it takes ConcurrencyManager.s_TiffSaveLock while the
 * queue is full and releases it once the queue drains below a set fraction. Both threads start in
 * the constructor, and queue sizes that are multiples of 25 are posted as status messages.
 */
package com.api.applications.boxer.utils;

import com.api.applications.boxer.config.BoxerConfigConstants;
import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.framework.util.Debug;
import com.api.iwl.util.IQueueConsumer;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A generic queue that hands each queued item to the registered consumers on a worker thread
 */
public class BackgroundJobQueue implements Runnable{
	private Vector<Object> mQueue;
	private Vector<IQueueConsumer> mConsumers;
	/**
	 * Assigned before it starts, so the run loop's null check always passes. The loop ends only if
	 * a Throwable escapes.
	 */
	private final Thread mWorker;
	private MonitorThread mMonitorThread;
	/**
	 * Any value of 0 or less turns the throttling off; setQueueParams sets it.
	 */
	private int m_MaxQueueSize = -1;
	private String mTitle;
	
	/*
	 * fraction of the maximum queue size below which the held Tiff save lock
	 * is released again. e.g. at 1.0 (100%), it is released as soon as the
	 * queue is below its maximum size.
	 */
	private double m_DrainPct = 1.0;
	private int m_LastQueueSize = 0;
	
	public BackgroundJobQueue(String t) {
		mTitle = t;
		mQueue = new Vector<Object>(5000);
		mConsumers = new Vector<IQueueConsumer>(5000);
		mMonitorThread = new MonitorThread();
		mMonitorThread.start();
		mWorker = new Thread(this);
		mWorker.setName("BackgroundJobQueueProcessor-" + t);
		mWorker.start();
	}
	
	public void run() {
		
		Vector<IQueueConsumer> curConsumers = null;
		Object job = null;
		
		try{
			while(mWorker != null) {
				job = null;
				synchronized (this) {
					// The while re-checks the size after every wake-up, since put and flushQueue
					// both call notifyAll. An interrupt is ignored and the wait resumes.
					while (mQueue.size() == 0)
						try { 
							Debug.debug("BackgroundJobQueue waiting");
							wait(); 
						} 
						catch (InterruptedException e){}
					Debug.debug("Taking background job from queue");
					job = mQueue.remove(0);
					Debug.debug("Took background job from queue, queue size = " + mQueue.size());
					mMonitorThread.check();
					// A size is reported only when it is a multiple of 25 and differs from the
					// last report. A queue moving 51, 50, 51, 50 reports 50 once.
					if (mQueue.size() % 25 == 0 && mQueue.size() != m_LastQueueSize) {
						m_LastQueueSize = mQueue.size();
						
						String msg = String.format("%s queue contains %d entries", mTitle, mQueue.size());
						
						if (mQueue.size() == 0)
							msg = String.format("%s queue is empty", mTitle);
								
						EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, msg, null);
					}
				}

				if (mConsumers.size() != 0 && job != null) {
					curConsumers = null;
					
					synchronized (this) {
						// Consumers are copied under the lock and called outside it, so put and
						// addConsumer do not wait while jobs are processed. An exception from one
						// consumer is dropped, so the remaining consumers still receive the job.
						curConsumers = (Vector<IQueueConsumer>) mConsumers.clone();
					}
					
					for (Enumeration<IQueueConsumer> e = curConsumers.elements(); e.hasMoreElements();) {
						try {
							IQueueConsumer consumer = e.nextElement();
							consumer.process(job);
						}
						catch (Exception ex) {}
					}
				}
			}
		}
		catch (Throwable t) {
			Debug.warn("Background job queue error", t);
		}
	}
	
	/*
	 * Helper class to monitor the queue to potentially lock or unlock the Tiff save lock, in order
	 * to drain it. Only active if a maximum queue size has been set.
	 */
	private class MonitorThread extends Thread {
		
		/**
		 * run holds this thread's own monitor except while inside wait. check therefore blocks
		 * until the loop is back in wait and then wakes it.
		 */
		public MonitorThread() {
			setName("BackgroundJobMonitorThread");
		}
		
		public void run() {
			synchronized (this) {
				while(true) {
					try {
						Debug.debug("BackgroundJobMonitorThread waiting");
						wait();
					} catch (InterruptedException e) {

					}

					BoxerConfigConstants.SaveToNetworkDeletePolicy deletePolicy = BoxerConfigEngine.
							getSharedInstance().getAppConfig().getDeletePolicy();

					//no throttling when the protocol has analysis or images are deleted on plate completion
					if (ProtocolConfig.getCurrentProtocol().protocolHasAnalysis() ||
							deletePolicy == BoxerConfigConstants.SaveToNetworkDeletePolicy.DELETE_ON_PLATE_COMPLETION) {
						// With analysis in the protocol or the delete-on-plate-completion policy,
						// the size checks are skipped, so the lock is neither taken nor released
						// in that pass.
						continue;
					}

					Debug.debug("BackgroundJobQueue queue size = " + mQueue.size());
					
					// The lock is taken and released by this monitor thread, so
					// isHeldByCurrentThread shows whether throttling is active. With a maximum of
					// 100 the lock is taken once 100 or more jobs are waiting.
					if (m_MaxQueueSize > 0 && mQueue.size() >= m_MaxQueueSize &&
							!ConcurrencyManager.s_TiffSaveLock.isHeldByCurrentThread()) {
						Debug.debug("BackgroundJobQueue is getting tiffsavelock");
						
						EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, 
							"Background job maximum queue size reached. Waiting for background job to process...", "");
						
						ConcurrencyManager.s_TiffSaveLock.lock(getClass().getName() + ".run");
					}
					
					else if (ConcurrencyManager.s_TiffSaveLock.isHeldByCurrentThread() && 
								mQueue.size() < m_DrainPct * m_MaxQueueSize) 
					{
						// Release needs the size below m_DrainPct * m_MaxQueueSize. With a maximum
						// of 100 and drainPercent 20, m_DrainPct is 0.8 and the lock is released
						// at 79 or fewer jobs.
						Debug.debug("BackgroundJobQueue is releasing tiffsavelock");
						
						EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "", "");
						ConcurrencyManager.s_TiffSaveLock.unlock(getClass().getName() + ".run");
					}
				}
			}
		}
		
		public void check() {
			synchronized (this) {
				notifyAll();
			}
		}
	}
	
	public void put(Object job) {
		put(job, false);
	}
	
	public void put (Object job, boolean front) {
		// Null jobs are ignored, so the worker never takes a null from the queue.
		if (job == null) return;
		
		synchronized (this) {
			// With front set, the job goes to index 0 and is taken next, ahead of every earlier
			// job.
			if (!front)
				mQueue.addElement(job);
			else
				mQueue.insertElementAt(job, 0);
			
			Debug.debug("BackgroundJobQueue added, size = " + mQueue.size());
			if (mQueue.size() > 0) {
				notifyAll();
				mMonitorThread.check();
			}
			
			if (mQueue.size() % 25 == 0 && mQueue.size() != m_LastQueueSize) {
				m_LastQueueSize = mQueue.size();
				
				String msg = String.format("%s queue contains %d entries", mTitle, mQueue.size());
				
				if (mQueue.size() == 0)
					msg = String.format("%s queue is empty", mTitle);
						
				EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, msg, null);
			}
		}
	}
	
	public void flushQueue() {
		synchronized (this)
		{
			// Replacing the vector drops all waiting jobs at once. A job the worker has already
			// taken still goes to the consumers.
			mQueue = new Vector<Object>();
			notifyAll();
			mMonitorThread.check();
		}
	}
	
	public void addConsumer(IQueueConsumer consumer) {
		if (consumer == null) return;
		
		synchronized (this) {
			mConsumers.addElement(consumer);
		}
	}
	
	public void removeConsumer(IQueueConsumer consumer) {
		if (consumer == null) return;
		
		synchronized (this) {
			mConsumers.removeElement(consumer);
		}
	}
	
	public int getQueueSize() {
		return mQueue.size();
	}
	
	public Vector<Object> getClonedQueue() {
		Vector<Object> queueClone = null;
		
		synchronized (this) {
			// The copy is taken under the lock, so the caller can iterate it while jobs are added
			// or taken.
			queueClone = (Vector<Object>) mQueue.clone();
		}
		
		return queueClone;
	}
	
	public void setQueueParams(int maxSize, int drainPercent) {
		// maxSize is stored even when drainPercent is outside 0..100, and the earlier drain
		// fraction then stays. drainPercent is how far below the maximum the queue must drain; for
		// example, 20 gives 0.8.
		m_MaxQueueSize = maxSize;
		if (drainPercent < 0 || drainPercent > 100) return;
		
		m_DrainPct = 1.0 - 0.01 * drainPercent;
	}
}
