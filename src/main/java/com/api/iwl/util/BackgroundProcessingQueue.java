/*
 * A single worker thread, started by each constructor, takes background jobs from an unbounded
 * blocking queue and runs each job's process() one at a time in the order queued. Callers add jobs
 * with put, drop pending ones with flushQueue and poll isIdle, which combines the worker's
 * processing flag with the queue size. In drawing mode a job is skipped whenever another is
 * already waiting behind it, so only the newest is drawn, and each processed job is followed by a
 * 200 ms pause.
 */
package com.api.iwl.util;

import com.api.framework.util.Debug;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BackgroundProcessingQueue {
  /**
   * Checked once per loop pass, so clearing it stops the worker only after its blocking take
   * returns a job.
   */
  public boolean m_IsRunning = true;
  /**
   * Written only by the worker thread; it is false only while the worker waits on an empty queue
   * or after the thread has exited.
   */
  public boolean m_IsProcessing;

  public BlockingQueue<AbstractBackgroundQueueConsumer> mQueue;
  public _ProcessingThread mThread;
  /**
   * Set only by the two-argument constructor and read by the worker to choose the skip-and-pause
   * behaviour.
   */
  private boolean m_IsDrawingQueue = false;

  public BackgroundProcessingQueue(String name) {
    mQueue = new LinkedBlockingQueue<AbstractBackgroundQueueConsumer>();
    mThread = new _ProcessingThread(name);
    mThread.start();
  }

  public BackgroundProcessingQueue(String name, boolean acceptNewJobsOnlyAfterCompletion) {
    m_IsDrawingQueue = acceptNewJobsOnlyAfterCompletion;
    mQueue = new LinkedBlockingQueue<AbstractBackgroundQueueConsumer>();
    mThread = new _ProcessingThread(name);
    mThread.start();
  }

  public BackgroundProcessingQueue(String name, int priority) {
    mQueue = new LinkedBlockingQueue<AbstractBackgroundQueueConsumer>();
    mThread = new _ProcessingThread(name, priority);
    mThread.start();
  }

  /**
   * Null jobs are ignored; if the calling thread is interrupted while putting, the job is not
   * queued.
   */
  public void put(AbstractBackgroundQueueConsumer abv)
  {
    if (abv == null) {
      return;
    }

    try {
      mQueue.put(abv);
    } catch (InterruptedException e) {
    }
  }

  public void flushQueue() {
    mQueue.clear();
  }

  public int getQueueSize() {
    return(mQueue.size());
  }

  public boolean isIdle() {
    return !m_IsProcessing && getQueueSize() == 0; 
  }

  /**
   * Worker thread that takes queued jobs and processes them one at a time.
   */
  private class _ProcessingThread extends Thread {
    private String m_ThreadName = "";
    private int    m_Priority;

    _ProcessingThread(String displayName) {
      m_ThreadName = displayName;
      m_Priority   = Thread.NORM_PRIORITY;
    }

    _ProcessingThread(String displayName, int priority) {
      m_ThreadName = displayName;
      m_Priority   = priority;
    }

    @Override
    public void run()
    {
      Thread.currentThread().setName(m_ThreadName);
      Thread.currentThread().setPriority(m_Priority);
      try {
        m_IsProcessing = true;
        while(m_IsRunning) {
          int num = mQueue.size();

          // The flag is cleared just before blocking on an empty queue, so isIdle reports true
          // while the worker waits.
          if (num == 0) {
            m_IsProcessing = false;
          }

          AbstractBackgroundQueueConsumer abv = mQueue.take();

          m_IsProcessing = true;

          // Example: with jobs A, B and C queued, A and B are each taken and dropped because
          // something waits behind them, and only C is processed.
          if (m_IsDrawingQueue && mQueue.size() > 0) {
            Debug.debug("Drawing Queue: skipping");
            continue; // skip processing to prevent from drawing a stale copy
          }
          try {
            boolean complete = abv.process();
            if (m_IsDrawingQueue) {
              Thread.sleep(200);
            }
            if (complete == false) {
              Debug.warn("Background job did not complete successfully: " + abv.getMessage());
            }
          } catch (java.lang.Exception ex) {
            Debug.warn("Background job did not complete successfully: " + abv.getMessage());
          }
        }
      } catch (java.lang.Throwable th) {
        Debug.warn("Background thread exited unexpectedly", th);
      } finally {
        m_IsProcessing = false;
      } 
    }
  }
}
