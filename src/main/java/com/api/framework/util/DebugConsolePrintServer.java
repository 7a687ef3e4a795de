/*
 * Prints Debug's queued console messages on the thread that runs it. Requests are taken one at a
 * time and printed in queue order. A request that carries a throwable also prints its stack trace.
 */
package com.api.framework.util;

import java.util.concurrent.BlockingQueue;

/**
 * Drains the console queue of Debug to standard output, one request at a time, with the stack
 * trace of a request's throwable after its message.
 */
class DebugConsolePrintServer implements Runnable
{
	private final BlockingQueue<DebugPrintRequest> m_BlockingQueue;

	DebugConsolePrintServer(BlockingQueue<DebugPrintRequest> blockingQueue)
	{
		m_BlockingQueue = blockingQueue;
	}

	@Override
	public void run()
	{
		try
		{
			while (true)
			{
				// take blocks until a request arrives, so the thread waits without spinning.
				DebugPrintRequest request = m_BlockingQueue.take();
				System.out.println(request.getMessage());
				Throwable throwable = request.getThrowable();
				if (throwable != null)
				{
					throwable.printStackTrace(System.out);
				}
			}
		}
		catch (InterruptedException i)
		{
			// Interruption ends the loop for good. Requests still in the queue are not printed.
			System.out.println("DebugConsolePrintServer - Exception getting data from queue");
		}
	}
}
