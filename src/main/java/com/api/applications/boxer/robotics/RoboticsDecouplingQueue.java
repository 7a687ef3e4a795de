/*
 * The constructor starts one daemon worker that blocks on an unbounded queue. put only appends to
 * the queue. The worker takes items one by one and calls each consumer in the order the consumers
 * were added. Only the consumers present when an item is taken get it, so consumers must be added
 * before items are put.
 */
package com.api.applications.boxer.robotics;

import com.api.framework.util.Debug;
import com.api.iwl.util.IQueueConsumer;

import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Hands each item put into it to every registered consumer, in order, on one worker thread, so
 * the thread that puts an item never waits for the consumers.
 */
public class RoboticsDecouplingQueue
{
	private final BlockingQueue<Object> m_Queue = new LinkedBlockingQueue<Object>();
	/**
	 * Vector is synchronized, so addConsumer may run on any thread while the worker copies the
	 * list.
	 */
	private final Vector<IQueueConsumer> m_Consumers = new Vector<IQueueConsumer>();

	public RoboticsDecouplingQueue()
	{
		Thread worker = new Thread("RoboticsDecouplingQueue")
		{
			@Override
			public void run()
			{
				_processItems();
			}
		};
		worker.setDaemon(true);
		worker.start();
	}

	public void addConsumer(IQueueConsumer consumer)
	{
		m_Consumers.add(consumer);
	}

	/**
	 * A null item is ignored.
	 */
	public void put(Object item)
	{
		if (item != null)
		{
			m_Queue.add(item);
		}
	}

	private void _processItems()
	{
		while (true)
		{
			Object item;
			try
			{
				// take() blocks while the queue is empty, so an idle worker waits without
				// spinning.
				item = m_Queue.take();
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the worker, and items still in the queue then reach no
				// consumer.
				return;
			}
			// A consumer that throws is logged and the others still get the item.
			for (IQueueConsumer consumer : new Vector<IQueueConsumer>(m_Consumers))
			{
				try
				{
					consumer.process(item);
				}
				catch (Exception e)
				{
					Debug.warn("Robotics queue consumer failed", e);
				}
			}
		}
	}
}
