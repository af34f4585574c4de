package com.adventnet.wms.servercommon.components.net.util;

import java.util.LinkedList;

/**
 * A FIFO that keeps only the last {@code limit} elements: adding beyond the limit drops the oldest.
 */
public class LimitedQueue<E> extends LinkedList<E> {

	private final int limit;

	public LimitedQueue(int limit) {
		this.limit = limit;
	}

	@Override
	public boolean add(E e) {
		super.add(e);
		while (size() > limit) {
			super.remove();
		}
		return true;
	}
}
