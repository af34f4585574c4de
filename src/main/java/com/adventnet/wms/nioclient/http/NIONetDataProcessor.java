package com.adventnet.wms.nioclient.http;

/**
 * Kept for the callers' bootstrap: reads and writes happen on the request's EventDispatcher thread, so there
 * is no separate data-processing pool.
 */
public class NIONetDataProcessor
{
	public static void initialize(int coreThreads, int maxThreads)
	{
	}

	public static void shutdown()
	{
	}
}
