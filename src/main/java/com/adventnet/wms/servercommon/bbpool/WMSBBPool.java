package com.adventnet.wms.servercommon.bbpool;

import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import sun.nio.ch.DirectBuffer;

public class WMSBBPool {

	private Logger logger = Logger.getLogger (WMSBBPool.class.getName ());

	private ByteBuffer masterbuffer;

	private int size;
	private int chunks;
	private int chunksize;
	private BitSet bitset;

	private boolean isDirect;
	private boolean isBestFit;

	private Object bufferlock = new Object ();

	private AtomicInteger activebuffersize = new AtomicInteger ();
	private AtomicInteger allocatedsize = new AtomicInteger ();
	private AtomicInteger allocatedno = new AtomicInteger ();

	private AtomicInteger deallocatedsize = new AtomicInteger ();
	private AtomicInteger deallocatedno = new AtomicInteger ();

	private AtomicInteger fatalerrorno = new AtomicInteger ();
	private AtomicInteger unpooledbuffersize = new AtomicInteger ();

	private AtomicLong alloctime = new AtomicLong ();

	private long masterhash = -1;

	public WMSBBPool (long v_chunks, long v_chunksize, boolean v_isDirect, boolean v_isBestFit) throws Exception 
	{
		chunks = (int)v_chunks;
		chunksize = (int)v_chunksize;
		isDirect = v_isDirect;
		isBestFit = v_isBestFit;

		size = chunks * chunksize;

		if (isDirect)
		{
			masterbuffer = ByteBuffer.allocateDirect (size);
			masterhash = WMSBBPoolUtil.computeHash (masterbuffer);
		}
		else
		{
			masterbuffer = ByteBuffer.allocate (size);
			masterhash = WMSBBPoolUtil.computeHash (masterbuffer.array ());
		}

		bitset = new BitSet (chunks);
		modifyBitSet (0 , chunks , true);

		logger.info ("[WMSBBPool INIT][" + masterhash + "][SIZE][" + size + "][CHUNK SIZE][" + chunksize + "][CHUNKS][" + chunks + "][BUFFER SIZE ALLOCATED][" + masterbuffer.limit () + "][ISDIRECT][" + isDirect + "][ISBESTFIT][" + isBestFit + "]");

		if (! BBPoolConfManager.isLoggerDisabled ()) {
			Thread t = new Thread (new BBPoolLogger ());
			t.start ();
		}
	}

	/**
	 * Sets or Clears the BITSET btween start and end indexes of BITSET
	 * */
	public void modifyBitSet (int start , int end , boolean bool) {
		for (int i = start ; i < end ; i++) {
			if (bool) {
				bitset.set (i);
			} else {
				bitset.clear (i);
			}
		}
	}

	/**
	 * Clears your BBPool. All your buffers is up in air by now.
	 * */
	public void reset () {
		modifyBitSet (0 , chunks , true);
	}

	/**
	 * Retrives a suitable memory from the pool for the required size of bytes
	 * */ 
	public ByteBuffer get (int requiredsize) {
		int requiredchunks = requiredsize / chunksize;
		int startchunk = -1;
		int endchunk = -1;
		int start = -1;
		int end = -1;

		if (requiredsize <= 0) {
			return null;
		}

		/**
		 * Calculates the number of chunks required for allocations
		 * */
		if (requiredsize % chunksize != 0) {
			requiredchunks++;
		}

		/**
		 * Retrives the index of the MASTER BUFFER from where the allocation should be performed. It then clears the BITSET
		 * btween start and end index to indicate the buffer is resides in that chunks is allocated 
		 * */ 
		ByteBuffer resbuff = null;
		synchronized (bufferlock) {
			long starttime = System.nanoTime ();
			startchunk = getStartIndex (requiredchunks);
			if (startchunk >= 0) {
				endchunk = startchunk + requiredchunks;

				start = startchunk * chunksize;
				end = start + requiredsize;	
				modifyBitSet (startchunk , endchunk , false);

				/**
				 * Limit and position must be set before slicing, otherwise the slice would extend to the
				 * end of the master buffer instead of having the requested capacity
				 * */
				try {
					masterbuffer.limit (end);
					masterbuffer.position (start);
				} catch (Exception e) {
				}

				resbuff = masterbuffer.slice ();

				activebuffersize.addAndGet (resbuff.capacity ());
				allocatedsize.addAndGet (resbuff.capacity ());
				allocatedno.getAndIncrement ();

				long timetaken = System.nanoTime () - starttime;
				alloctime.addAndGet (timetaken);
				return resbuff;
			} else {
				fatalerrorno.getAndIncrement ();
				unpooledbuffersize.addAndGet (requiredsize);
				return null;
			}
		}
	}

	public boolean checkAllocationGap () {
		return true;
	}

	public long getMasterBufferHash () {
		return masterhash;
	}

	public long hash (Object obj) {
		return System.identityHashCode (obj);
	}

	/**
	 * Validates the given buffer comes from this pool
	 * */
	public boolean validateBuffer (ByteBuffer buffer) {
		if ((buffer == null) || (buffer.isDirect () != isDirect)) {
			return false;
		}

		if (WMSBBPoolUtil.getParentHash (buffer) != getMasterBufferHash ()) { 
			logger.info ("[WMSBBPOOL][FATAL][RETURNED UNPOOLED BUFFER TO POOLED][MASTER HASH][" + masterhash + "][BUFFER PARENT HASH][" + WMSBBPoolUtil.getParentHash (buffer) + "]");
			return false;
		}
		return true;
	}

	/**
	 * Computes the offset of the given buffer from its parent. This isn't very obvious as isDirect and !isDirect 
	 * having different methods of computation
	 * */
	public long getParentIndex (ByteBuffer buffer) {
		if (isDirect) {
			DirectBuffer db = (DirectBuffer) buffer;
			DirectBuffer parentdb = (DirectBuffer) db.attachment ();
			long offset = db.address ()-parentdb.address ();
			return offset;
		} 
		return buffer.arrayOffset ();
	}

	/**
	 * Puts the buffer back to pool 
	 * */
	public boolean put (ByteBuffer buffer) {
		int start = -1;
		int end = -1;
		int startchunk = -1;
		int endchunk = -1;

		if (buffer == null) {
			return false;
		}

		if (! validateBuffer (buffer)) {
			return false;
		}

		buffer.clear ();

		/**
		 * Retrives the offset of this buffer from it's parent
		 * */
		start = (int)getParentIndex (buffer);
		end = start + buffer.capacity ();

		/**
		 * Calculates the chunks covered by this buffer, which are then marked free again in the bitset
		 * */
		startchunk = start / chunksize;
		endchunk = end / chunksize;

		if (end % chunksize != 0) {
			endchunk++;
		}

		synchronized (bufferlock) {
			modifyBitSet (startchunk , endchunk , true);

			int bufferlen = end-start;
			int deallocbufflen = activebuffersize.get () - bufferlen;

			int chunklen = endchunk-startchunk;

			activebuffersize.set (deallocbufflen);
			deallocatedsize.addAndGet (bufferlen);
			deallocatedno.getAndIncrement ();
		}
		return true;
	}

	/**
	 * Based on the allocation scheme (First Fit or Best Fit) returns the index from wherer allocation should start
	 * */
	public int getStartIndex (int requiredchunks) {
		if (isBestFit) {
			return getBestFitStartIndex (requiredchunks);
		} else {
			return getFirstFitStartIndex (requiredchunks);
		}
	}

	/**
	 * Victim of Best-Fit scheme. Returns the start index where exact fit allocation is possible along with
	 * minimum number of chunks ahead 
	 * */
	public int getBestFitStartIndex (int requiredchunks) {
		int start = 0;
		int end = 0;

		int diff = Integer.MAX_VALUE;

		int selectedStart = -1;
		while ((start = bitset.nextSetBit (start)) >= 0) {
			end = bitset.nextClearBit (start);

			if (end - start == requiredchunks) {
				return start;
			}

			if ((end-start) >  requiredchunks) {
				if ((end-start) < diff) {
					diff = end-start;
					selectedStart = start;
				}
			}

			start = end+1;
		}
		return selectedStart;
	}

	/**
	 * Victim of First-Fit scheme. It returns the first index that we found a free space and big enough to accomodate
	 * */
	public int getFirstFitStartIndex (int requiredchunks) {
		int start = 0;
		int end = 0;
		while ((start = bitset.nextSetBit (start)) >= 0) {
			end = bitset.nextClearBit (start);
			if (end - start >= requiredchunks) {
				return start;
			}
			start = end+1; 
		}
		return -1;
	}

	/**
	 * Returns the number of allocated chunks
	 * */
	public int getActiveChunks () {
		return chunks-getFreeChunks ();
	}

	/**
	 * Returns the number of free chunks
	 * */
	public int getFreeChunks () {
		return bitset.cardinality ();
	}

	/**
	 * Returns the allocation percentage of the total buffer
	 * */
	public float getAllocPercentage () {
		int freechunks = getFreeChunks ();
		float allocpercent = 100.0f-((freechunks/(float)chunks)*100);
		return allocpercent;
	}
 
	/**
	 * Helper loggers for BB Pool
	 * */
	public class BBPoolLogger implements Runnable {
		public void run () {
			while (true) {
				try {
					Thread.sleep (1000*BBPoolConfManager.getLogInterval ());

					int freechunks = getFreeChunks ();
					int activechunks = getActiveChunks ();
					int allocatedcount = allocatedno.get ();
					float allocpercent = getAllocPercentage ();

					float avgalloctime = 0.0f;
					if (allocatedcount > 0) {
						avgalloctime = ((alloctime.get ()/allocatedcount)/100.0f);
					}
					logger.info ("[WMSBBPool STATS][" + getMasterBufferHash () + "][ALLOCATED SIZE][" + allocatedsize.get () + " / " + allocatedno.get () + "][DEALLOCATED SIZE][" + deallocatedsize.get () + " / " + deallocatedno.get () + "][ACTIVE BUFFER SIZE][" + activebuffersize.get () + "][ACTIVE CHUNKS][" + activechunks + "][FREE CHUNKS][" + freechunks + "][AVG ALLOC TIME][" + avgalloctime + "][ALLOC PERCENT][" + allocpercent + "]");

					StatsDB.addData ("bbpoolstats" ,fatalerrorno.get () , allocatedsize.get () , allocatedno.get () ,deallocatedsize.get () , deallocatedno.get (), unpooledbuffersize.get (), (long)avgalloctime , (long)allocpercent);

					allocatedsize.set (0);
					allocatedno.set (0);
					deallocatedsize.set (0);
					deallocatedno.set (0);

					fatalerrorno.set (0);
					unpooledbuffersize.set (0);

					alloctime.set (0);
				} catch (Exception e) {
					logger.log (Level.SEVERE , "Error inside BBPoolLogger Thread." , e);
				}
			}
		}
	}
}
