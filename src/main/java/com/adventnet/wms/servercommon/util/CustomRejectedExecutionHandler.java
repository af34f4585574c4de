package com.adventnet.wms.servercommon.util;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Logger;

/**
 * Logs the rejected task with its pool's name and state, then rejects it as the default policy does.
 */
public class CustomRejectedExecutionHandler implements RejectedExecutionHandler {
	private static final Logger LOGGER = Logger.getLogger(CustomRejectedExecutionHandler.class.getName());
	private final String poolName;

	public CustomRejectedExecutionHandler(String poolName) {
		this.poolName = poolName;
	}

	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
		String msg = "TPE--> Task rejected in pool " + poolName + " active=" + executor.getActiveCount() + " max=" + executor.getMaximumPoolSize() + " queue=" + executor.getQueue().size();
		LOGGER.warning(msg);
		throw new RejectedExecutionException(msg);
	}
}
