package com.adventnet.wms.servercommon.counters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** RangeCounter: values bucketed by one significant digit (count), by unit (time, memory), percentiles, carried to another counter. */
public class RangeCounterTest
{
	private static List<Map<String, Long>> spread(List<?> list)
	{
		List<Map<String, Long>> plain = new ArrayList<>();
		for (Object o : list) {
			plain.add(Map.copyOf((Map<String, Long>) o));
		}
		return plain;
	}

	private static Map<String, Long> bucket(long rs, long re, long count)
	{
		return Map.of("rs", rs, "re", re, "count", count);
	}

	@Test
	public void valuesAreSpreadAndPercentilesTaken()
	{
		RangeCounter counter = new RangeCounter(10, 1000, RangeCounter.TYPE_COUNT, true);
		for (long v : new long[]{5, 12, 17, 150, 160, 1500, 2500}) {
			counter.add(v);
		}
		assertEquals(7, counter.count());
		assertEquals(5, counter.minValue());
		assertEquals(2500, counter.maxValue());
		assertEquals(4344, counter.totalValue());
		// below rmin in [0,10); at or above rmax in one bucket up to the largest value's ceiling
		assertEquals(List.of(bucket(1000, 3000, 2), bucket(100, 200, 2), bucket(10, 20, 2), bucket(0, 10, 1)), spread(counter.getSpread()));
		Map<Double, Long> percentiles = counter.getPercentageRange();
		assertEquals(Long.valueOf(160), percentiles.get(50.0));	// two significant digits: the 4th of 7 values is in [150,160)
		assertEquals(Long.valueOf(2500), percentiles.get(75.0));
		assertEquals(Long.valueOf(2500), percentiles.get(100.0));
		RangeCounter half = new RangeCounter(10, 10000, RangeCounter.TYPE_COUNT, true);
		for (long v : new long[]{15, 25, 120, 1500, 1700, 1999}) {
			half.add(v);
		}
		assertEquals(Long.valueOf(130), half.getPercentageRange().get(50.0));	// 3 of 6 values: exactly 50 %

		RangeCounter time = new RangeCounter(0, RangeCounter.HOUR, RangeCounter.TYPE_TIME, false);
		time.add(2500);
		time.add(2700);
		time.add(90000);
		assertEquals(List.of(bucket(60000, 120000, 1), bucket(2000, 3000, 2)), spread(time.getSpread()));

		RangeCounter memory = new RangeCounter(0, 1073741824L, RangeCounter.TYPE_MEMORY, false);	// each range holds its value
		for (long v : new long[]{1500, 3000, 3000000}) {
			memory.add(v);
		}
		assertEquals(List.of(bucket(2097152, 3145728, 1), bucket(2048, 3072, 1), bucket(1024, 2048, 1)), spread(memory.getSpread()));
	}

	@Test
	public void countsAreCarriedAndMergedAcrossCounters()
	{
		RangeCounter here = new RangeCounter(10, 1000);
		here.add(15);
		here.add(300);
		RangeCounter there = new RangeCounter(10, 1000);
		there.add(18);
		there.add(40);
		Hashtable hash = there.getHash();
		assertEquals(spread(there.getSpread()), spread(RangeCounter.parse(hash).getSpread()));
		here.merge(hash);
		assertEquals(4, here.count());
		assertEquals(300, here.maxValue());
		assertEquals(List.of(bucket(300, 400, 1), bucket(40, 50, 1), bucket(10, 20, 2)), spread(here.getSpread()));
		assertNull(RangeCounter.parse(new Hashtable()));
		assertFalse(here.merge(new Hashtable(Map.of("rmin", 1))));
	}

	@Test
	public void groupedSpreadLeavesTheCountsAsTheyAre()
	{
		RangeCounter counter = new RangeCounter(10, 1000);
		for (long v : new long[]{15, 25, 300}) {
			counter.add(v);
		}
		List<Map<String, Long>> grouped = List.of(bucket(300, 400, 1), bucket(10, 30, 2));
		assertEquals(grouped, spread(counter.getSpread(10, 5, 10)));
		assertEquals(grouped, spread(counter.getSpread(10, 5, 10)));
		assertEquals(List.of(bucket(300, 400, 1), bucket(20, 30, 1), bucket(10, 20, 1)), spread(counter.getSpread()));
	}

	@Test
	public void resetStartsTotalAndMinimumAgain()
	{
		RangeCounter counter = new RangeCounter(10, 1000);
		counter.add(5);
		counter.add(50);
		counter.reset();
		counter.add(20);
		assertEquals(20, counter.totalValue());
		assertEquals(20, counter.minValue());
	}
}
