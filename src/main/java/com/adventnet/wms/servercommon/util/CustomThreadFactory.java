package com.adventnet.wms.servercommon.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads of a pool "poolName-n".
 */
public class CustomThreadFactory implements ThreadFactory {
	private final String poolName;
	private final AtomicInteger count = new AtomicInteger();

	public CustomThreadFactory(String poolName) {
		this.poolName = poolName;
	}

	@Override
	public Thread newThread(Runnable r) {
		return new Thread(r, poolName + "-" + count.incrementAndGet());
	}
}
