/*
 * Keeps a fixed-capacity ring of objects: put writes at head, and take or poll read at tail, with
 * each index wrapping to zero at qSize. flip records that head has wrapped ahead of tail, which
 * tells full from empty when head equals tail.
 */
package com.adventnet.wms.servercommon.components.queue;

import com.adventnet.wms.common.util.CommonWMSUtil;

import java.io.Serializable;

public class CircularList implements Serializable
{
	private int qSize; // Maximum size of the queue

	private Object[] objs;

	/**
	 * Set when head wraps to zero and cleared when tail wraps, so while it is true the live items
	 * run from tail to the end and then from zero up to head.
	 */
	private boolean flip;

	private int tail;

	private int head;
	

	public CircularList(int qSize)
	{

		this.qSize = qSize;
		objs = new Object[qSize];
		tail = 0;
		head = 0;
		flip = false;

	}

	public boolean put(Object obj)
	{
		if (!isFull())
		{
			objs[head] = obj;
			head++;
			if (head == qSize)
			{
				head = 0;
				flip = true;
			}
			return true;
		}
		return false;
	}

	public Object take()
	{

		if (!isEmpty())
		{
			Object data = objs[tail];
			objs[tail] = null;
			tail++;
			if (tail == qSize)
			{
				tail = 0;
				flip = false;
			}
			return data;
		}
		return null;
	}
	
	public Object poll()
	{

		if (!isEmpty())
		{
			// The slot is left filled; only the tail moves on
			Object data = objs[tail];
			tail++;
			if (tail == qSize)
			{
				tail = 0;
				flip = false;
			}
			return data;
		}
		return null;
	}
	
	public Object peek()
	{

		if (!isEmpty())
		{
			Object data = objs[tail];
			return data;
		}
		return null;
	}

	public int size()
	{
		if (!flip)
		{
			return (head - tail);
		}
		// When flip was set through put and take, head is at most tail, so this gives qSize minus
		// the gap; e.g. qSize 5, head 1, tail 3 yields 3 items, in slots 3, 4 and 0.
		return (qSize - Math.abs(head - tail));

	}

	public boolean isFull()
	{
		if (head == tail)
		{
			if (flip == true)
			{
				return true;
			}
		}
		return false;
	}

	public boolean isEmpty()
	{
		if (head == tail)
		{
			if (flip == false)
			{
				return true;
			}
		}
		return false;
	}

	public void removeAllElements()
	{
		for (int i = 0; i < qSize; i++)
		{
			objs[i] = null;
		}
		resetRing();
	}

	public int removeAllUnSerializableElements()
	{
		int unSerializableElements = 0;
		for (int i = 0; i < qSize; i++)
		{
			if (objs[i] != null)
			{
				if (!(CommonWMSUtil.isSerializable(objs[i])))
				{
					// Slots are nulled in place without moving head or tail, so size still counts
					// them and take can return null for them.
					objs[i] = null;
					unSerializableElements++;
				}
			}
		}

		return unSerializableElements;
	}

	public void resetRing()
	{
		tail = 0;
		head = 0;
		flip = false;
	}

	public void setRingPositions(int head, int tail, boolean flip)
	{
		this.head = head;
		this.tail = tail;
		this.flip = flip;
	}

	public Object[] getQueue()
	{
		// Returns the live backing array, so writes through it change the list.
		return objs;
	}

	public int getHead()
	{
		return this.head;
	}

	public int getTail()
	{
		return this.tail;
	}

	public boolean getFlip()
	{
		return this.flip;
	}

	public void setHead(int head)
	{
		this.head = head;
	}

	public void setTail(int tail)
	{
		this.tail = tail;
	}

	public void setFlip(boolean flip)
	{
		this.flip = flip;
	}
}
