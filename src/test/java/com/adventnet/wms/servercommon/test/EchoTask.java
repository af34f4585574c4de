package com.adventnet.wms.servercommon.test;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.taskengine.WmsTask;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The task of the "echo" engines of the shipped server home: keeps each event it handles (data "thread" = the
 * thread that ran it) and each deferred batch. An event with data "hold" first waits for {@link #hold}.
 */
public class EchoTask implements WmsTask
{
	public static final BlockingQueue<WmsEvent> handled = new LinkedBlockingQueue<>();
	public static final BlockingQueue<List<WmsEvent>> batches = new LinkedBlockingQueue<>();
	public static volatile CountDownLatch hold = new CountDownLatch(0);

	public void handle(WmsEvent event)
	{
		event.putData("thread", Thread.currentThread().getName());
		try {
			if (event.getData("hold") != null) {
				hold.await();
			}
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		handled.add(event);
	}

	public void handle(List<WmsEvent> list)
	{
		batches.add(list);
	}

	public void handleBounce(Hashtable details, WmsEvent event)
	{
	}

	public void handleDrain(WmsEvent event)
	{
		handle(event);
	}
}
