package com.adventnet.wms.nioclient.http;

/**
 * Kept for the callers' bootstrap: connect and read events are handled on the request's EventDispatcher
 * thread, so there is no separate network-event pool.
 */
public class NetworkEventProcessor
{
	public static void initialize(int threads)
	{
	}

	public static void shutdown()
	{
	}
}
