/*
 * Spreads deconvolution jobs over a pool of worker threads, sized from the configured concurrency
 * limit and the processor count, each thread owning its own DeconvolutionConsumer. Jobs of type 1
 * belong to an experiment UUID: put adds one hold on that experiment's fair ReentrantLock on the
 * Swing event thread before queuing, and a worker releases one hold on that thread after each such
 * job. waitForExperiment, called off the event thread, blocks until every hold is released, then
 * removes the lock. isBusy counts queued jobs, jobs in progress and lock entries still present.
 */
package com.api.iwl.util;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.utils.DeconvolutionConsumer;
import com.api.framework.util.Debug;
import com.api.framework.util.RunnableWithArgs;
import com.api.icsconnector.data.DeconvolutionJob;
import com.api.icsconnector.managers.DeconvolutionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class DeconvolutionQueue {
  public Vector<IQueueConsumer> mConsumers   = new Vector<IQueueConsumer>(5000);

  /**
   * Bounded to 5000 jobs, so put blocks while the queue is full.
   */
  private BlockingQueue<DeconvolutionJob> mQueue = new LinkedBlockingQueue<DeconvolutionJob>(5000);

  private final ArrayList<_DeconvolutionWorkerThread> mWorkerList = new ArrayList<_DeconvolutionWorkerThread>();
  private int numWorkers                                          = 1;
  private _LockManager m_LockManager                              = new _LockManager();
  /**
   * Changed only under m_TakeLock; volatile so isBusy can read it without locking.
   */
  private volatile int m_TakeCount;                             // Number of jobs currently being processed by the workers
  private final Object m_TakeLock                                 = new Object();


  public DeconvolutionQueue() {
    m_TakeCount = 0;
    numWorkers = _determineNumberOfWorkers();

    for (int i = 0; i < numWorkers; i++) {
      _DeconvolutionWorkerThread t = new _DeconvolutionWorkerThread("Deconvolution_worker_" + (i + 1));
      mWorkerList.add(t);
      t.start();
    }
  }

  public boolean isBusy() {
    // Lock entries outlive their jobs until waitForExperiment or flushQueue removes them, so the
    // queue stays busy after type-1 jobs finish until then.
    return (mQueue.size() > 0) || (m_TakeCount > 0) || m_LockManager.isBusy();
  }

  public void waitForExperiment(UUID uuid) {
    m_LockManager.getLock(uuid);
  }

  public Iterator<DeconvolutionJob> iterator() {
    return(mQueue.iterator());
  }

  public void put(DeconvolutionJob data) {
    if (data == null) {
      return;
    }

    try {
      // The hold is taken before the job is queued so a waiter cannot miss a job already queued;
      // if taking it fails, the job is not queued at all.
      if (data.getJobType() == 1) {
        UUID uuid = data.getExperiment().getXdceUUID();

        m_LockManager.incrementLock(uuid);
      }
    } catch (Exception e) {
      Debug.warn("Error enqueuing deconvolution job", e);
      return;
    }

    synchronized (this) {
      try {
        mQueue.put(data);
      } catch (Exception e) {
        Debug.warn("Error enqueuing deconvolution job", e);
      }
    }
  }

  public void flushQueue() {
    synchronized (this) {
      try {
        mQueue.clear();
        // Releases every hold and empties the map, so a thread blocked in waitForExperiment
        // returns.
        m_LockManager.clearLocks();
        notifyAll();
      } catch (Exception e) {}
    }
  }

  public void addConsumer(IQueueConsumer consumer) {
    if (consumer != null) {
      synchronized (this) {
        mConsumers.addElement(consumer);
      }
    }
  }

  public int getQueueSize()
  {
    return mQueue.size();
  }

  private int _determineNumberOfWorkers() {
    int nWorkers = BoxerConfigEngine.getSharedInstance().getAppConfig().getMaxNumConcurrentJobs();
    int desiredNumWorkers = nWorkers;
    // One processor is left free. Example on 8 processors: 7 available; a configured value of 0 or
    // 12 gives 7 workers, a value of 4 gives 4.
    int numAvailableProcessors = java.lang.Runtime.getRuntime().availableProcessors() - 1;

    if (numAvailableProcessors < 1) {
      numAvailableProcessors = 1;
    }
    if ((desiredNumWorkers < 1) || (desiredNumWorkers > numAvailableProcessors)) {
      desiredNumWorkers = numAvailableProcessors;
    }
    Debug.info("Processor info: num available=" + numAvailableProcessors + ", num requested=" + nWorkers + ", using=" + desiredNumWorkers);
    return desiredNumWorkers;
  }

  /**
   * Inner class running as a background thread to process deconvolution jobs from the queue
   */
  private class _DeconvolutionWorkerThread extends Thread {

    public _DeconvolutionWorkerThread(String name) {
      this.setName(name);
    }

    @Override
    public void run() {
      DeconvolutionConsumer consumer = null;

      // If the consumer cannot be built, the error is shown in a dialog on the event thread and
      // this worker ends without taking any jobs.
      try {
        consumer = new DeconvolutionConsumer();
      } catch (Throwable t) {
        SwingUtilities.invokeLater(new RunnableWithArgs(t) {
          @Override
          public void run() {
            Throwable conversionError = (Throwable) getArgs()[0];
            JOptionPane.showMessageDialog(null, "<HTML>Failed to initialize the deconvolution process: <BR>" + conversionError.getMessage() + "<BR>See log for futher information.", "Failed to Initialize", JOptionPane.ERROR_MESSAGE);
          }
        });
      }

      if(consumer != null) {
        DeconvolutionManager.getSharedInstance().addDeconvolutionQueueConsumer(consumer);
        consumer.setBoxerAppWindow(BoxerAppWindow.getSharedInstance());

        // Never exits; an exception from one job is logged and the worker takes the next.
        while (true) {
          try {
            DeconvolutionJob job = mQueue.take();

            synchronized (m_TakeLock) {
              m_TakeCount++;
            }
            try {
              consumer.process(job);
            } finally {
              synchronized (m_TakeLock) {
                m_TakeCount--;
              }
              if (job.getJobType() == 1) {
                UUID uuid = job.getExperiment().getXdceUUID();
                m_LockManager.decrementLock(uuid);
              }
            }
          } catch (Exception e) {
            Debug.warn("Error dequeuing deconvolution job", e);
          }
        }
      }
    }
  }



  private class _LockManager {

    /**
     * Guarded by synchronizing on the map itself, except for the size read in isBusy.
     */
    private Map<UUID, ReentrantLock> m_LockMap = new HashMap<UUID, ReentrantLock>();

    public boolean isBusy() {
      return m_LockMap.size() != 0; 
    }

    // Runs on the GUI thread, so the locks are always held and released by that thread.
    public void incrementLock(UUID uuid) throws Exception {
      Runnable r = new RunnableWithArgs(uuid) {
        @Override
        public void run() {
          UUID uuid = (UUID) getArgs()[0];

          synchronized (m_LockMap) {
            if (m_LockMap.containsKey(uuid) == false) {
              m_LockMap.put(uuid, new ReentrantLock(true));
            }
            // Each type-1 job adds one hold; three queued jobs for one experiment give a hold
            // count of 3 on the event thread.
            m_LockMap.get(uuid).lock();
          }
        }
      };

      if(SwingUtilities.isEventDispatchThread()) {
        r.run();
      } else {
        SwingUtilities.invokeAndWait(r);
      }
    }

    // Runs on the GUI thread, so the locks are always held and released by that thread.
    public void decrementLock(UUID uuid) throws Exception {
      Runnable r = new RunnableWithArgs(uuid) {
        @Override
        public void run() {
          UUID uuid = (UUID) getArgs()[0];

          synchronized (m_LockMap) {
            // A UUID already removed by getLock or clearLocks is skipped, so a late job completion
            // does nothing.
            if (m_LockMap.containsKey(uuid)) {
              m_LockMap.get(uuid).unlock();
            }
          }
        }
      };
      if(SwingUtilities.isEventDispatchThread()) {
        r.run();
      } else {
        SwingUtilities.invokeAndWait(r);
      }
    }

    public void clearLocks() throws Exception {
      Runnable r = new RunnableWithArgs() {
        @Override
        public void run() {
          synchronized (m_LockMap) {
            for (ReentrantLock lock : m_LockMap.values()) {
              // getHoldCount counts the current thread's holds; this runs on the event thread,
              // which owns them all, so every hold is released.
              while (lock.getHoldCount() > 0) {
                lock.unlock();
              }
            }
            m_LockMap.clear();
          }
        }
      };
      if(SwingUtilities.isEventDispatchThread()) {
        r.run();
      } else {
        SwingUtilities.invokeAndWait(r);
      }
    }

    // Blocks until all queued jobs of the given experiment have finished, then drops its lock.
    public void getLock(UUID uuid) {
      // Called on the event thread, lock() would succeed at once through reentrancy instead of
      // waiting for the jobs.
      assert (SwingUtilities.isEventDispatchThread() == false);
      assert (m_LockMap.containsKey(uuid));

      Object o = null;
      ReentrantLock lock;
      synchronized (m_LockMap) {
        lock = m_LockMap.get(uuid);
      }

      if (lock != null) {
        // Example: with hold count 3, lock() blocks until all three jobs have released their
        // holds, then the lock is freed at once.
        lock.lock();
        lock.unlock();
        synchronized (m_LockMap) {
          // Removing the entry means a later type-1 job for the same experiment creates a fresh
          // lock.
          m_LockMap.remove(uuid);
        }
      }
    }
  }
}
