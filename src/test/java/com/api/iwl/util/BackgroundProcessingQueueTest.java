/*
 * Puts one job on a BackgroundProcessingQueue and holds it inside process() with two latches. The
 * producer's waitUntilStarted must return while the job is still blocked. After release, the
 * reason the job gives for failing is read back through getMessage.
 */
package com.api.iwl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Queued jobs as the image saving uses them: the producer waits until its job has started. */
public class BackgroundProcessingQueueTest
{
	@Test
	public void producerWaitsUntilTheQueuedJobStartsAndAFailedJobGivesItsReason() throws Exception
	{
		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch done = new CountDownLatch(1);
		AbstractBackgroundQueueConsumer job = new AbstractBackgroundQueueConsumer()
		{
			@Override
			public boolean process() throws Exception
			{
				// The started flag is set before the job blocks, so the producer can see that the
				// job has started while it is still held.
				m_IsStarted = true;
				// The 5 s bound keeps the job from blocking forever if the test never releases it.
				release.await(5, TimeUnit.SECONDS);
				m_Message = "disk full";
				done.countDown();
				// false reports the job as failed; m_Message, set just before, is its reason.
				return false;
			}
		};
		BackgroundProcessingQueue queue = new BackgroundProcessingQueue("test queue");
		queue.put(job);
		job.waitUntilStarted();
		// A count still at 1 shows the producer got past waitUntilStarted before the job finished.
		assertTrue(done.getCount() == 1);
		release.countDown();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals("disk full", job.getMessage());
	}
}
