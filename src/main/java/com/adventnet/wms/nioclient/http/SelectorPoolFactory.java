package com.adventnet.wms.nioclient.http;

/**
 * Kept for the callers' bootstrap: this client does blocking I/O on EventDispatcher's threads, so it has no
 * selectors to pool.
 */
public class SelectorPoolFactory
{
	public static void init(int port, int selectors)
	{
	}
}
