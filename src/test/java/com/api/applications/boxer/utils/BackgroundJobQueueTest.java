/*
 * Fills a BackgroundJobQueue with jobs that its consumer cannot finish, and checks that
 * ConcurrencyManager.s_TiffSaveLock is held while the queue is over its maximum. The test then
 * lets the consumer finish every job and checks that the lock can be taken again. The release
 * latch blocks every process call, and the done latch counts the eight finished jobs.
 */
package com.api.applications.boxer.utils;

import static org.junit.Assert.assertTrue;

import com.api.applications.boxer.managers.ConcurrencyManager;
import com.api.applications.boxer.ui.panels.RunningProgram;
import com.api.iwl.util.IQueueConsumer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The throttled background queue of the running program (the one saving to a network drive): a
 * queue over its maximum size holds the Tiff save lock, so image saving waits, until it drains.
 */
public class BackgroundJobQueueTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		RunningProgram.window();
	}

	@Test
	public void aFullQueueHoldsTheSaveLockOnlyUntilItHasDrained() throws Exception
	{
		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch done = new CountDownLatch(8);
		BackgroundJobQueue queue = new BackgroundJobQueue("test");
		queue.setQueueParams(2, 0);
		queue.addConsumer(new IQueueConsumer()
		{
			public void process(Object job) throws Exception
			{
				// Every job blocks here until release opens, so the queue cannot drain while jobs
				// are being added.
				release.await();
				done.countDown();
			}
		});
		for (int i = 0; i < 8; i++)
		{
			queue.put("job " + i);
			// each put wakes the queue's monitor, which looks at the size once a wake
			Thread.sleep(200);
		}
		// the first job is being processed and seven wait, more than the maximum of two
		assertTrue(ConcurrencyManager.s_TiffSaveLock.isLocked());

		release.countDown();
		// Confirms that all eight jobs really finished before the lock is tested.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Waits up to 10 s for the lock to be freed, then unlocks it at once so the rest of the
		// program can save images again.
		assertTrue(ConcurrencyManager.s_TiffSaveLock.tryLock(10, TimeUnit.SECONDS));
		ConcurrencyManager.s_TiffSaveLock.unlock();
	}
}
