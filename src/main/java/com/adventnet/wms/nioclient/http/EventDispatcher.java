package com.adventnet.wms.nioclient.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The threads that run HttpRequests: each request is done with blocking I/O on one of them, its listener
 * called on that thread.
 */
public class EventDispatcher
{
	private static ExecutorService pool;

	public static synchronized void initialize(int threads)
	{
		if (pool == null) {
			AtomicInteger count = new AtomicInteger();
			pool = Executors.newFixedThreadPool(threads, r -> {
				Thread t = new Thread(r, "NIOClient/EventDispatcher-" + count.incrementAndGet());
				t.setDaemon(true);
				return t;
			});
		}
	}

	/** Requests already running finish; new ones are refused until initialize is called again. */
	public static synchronized void shutdown()
	{
		if (pool != null) {
			pool.shutdown();
			pool = null;
		}
	}

	static synchronized void dispatch(Runnable request)
	{
		if (pool == null) {
			throw new IllegalStateException("EventDispatcher not initialized");
		}
		pool.execute(request);
	}
}
