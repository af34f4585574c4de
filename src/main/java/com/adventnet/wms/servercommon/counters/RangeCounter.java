package com.adventnet.wms.servercommon.counters;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This Utility is to calculate distribution of long values.
 */
public class RangeCounter {
    public static final int TYPE_COUNT = 1;
    public static final int TYPE_TIME = 2;
    public static final int TYPE_MEMORY = 3;
    public static final long SECOND = 1000L;
    public static final long MINUTE = 60000L;
    public static final long HOUR = 3600000L;
    public static final long DAY = 86400000L;
    public static final long KILOBYTE = 1024L;
    public static final long MEGABYTE = 1048576L;
    public static final long GIGABYTE = 1073741824L;
    public static final long TERABYTE = 1099511627776L;
    private long rmin;
    private long rmax;
    private long hpRmin;
    private long hpRmax;
    private AtomicLong count;
    private long totalValue;
    private long maxValue;
    private long minValue = Long.MAX_VALUE;
    private boolean hpEnabled = false;
    private ConcurrentHashMap<Long, RangeCounter.RangeValue> range = new ConcurrentHashMap();
    private ConcurrentHashMap<Long, RangeCounter.RangeValue> hpRange = new ConcurrentHashMap();
    private int dataType = TYPE_COUNT;
    private double[] percentageRanges = new double[]{50.0D, 75.0D, 90.0D, 92.5D, 95.0D, 96.0D, 97.0D, 98.0D, 98.5D, 99.0D, 99.5D, 100.0D};

    /**
     * Create Range Counter
     * Range Max : Max value of the range counter. If the data to be added is greater than the max value range counter maximum value max value
     *             will counted till the maximum value of the range counter
     * Range Min : Min value of the range counter. If the data to added it less than min value range counter will give 0 as min value
     * In default it is considered only as Count and tuned for count data
     *
     * @param  rmin   the range min
     * @param  rmax   the range max
     */
    public RangeCounter(long rmin, long rmax) {
        // Non-positive limits become 0; positive ones are widened outward to bucket boundaries,
        // e.g. 4567..8123 becomes 4000..9000 for count data.
        this.rmin = rmin > 0L ? this.floor(rmin) : 0L;
        this.rmax = rmax > 0L ? this.ceil(rmax) : 0L;
        this.hpRmin = 0L;
        // The HP upper clamp takes rmax as given, without rounding, and hpRmin is always 0.
        this.hpRmax = rmax;
        this.count = new AtomicLong();
    }

    /**
     * Create Range Counter
     * Range Max : Max value of the range counter. If the data to be added is greater than the max value range counter maximum value max value
     *             will counted till the maximum value of the range counter
     * Range Min : Min value of the range counter. If the data to added it less than min value range counter will give 0 as min value
     * You need to define it  range counter is tuned for time,count, or memory
     *
     * @param rmin      the range min
     * @param rmax      the range max
     * @param dataType  the data type
     * @param hpEnabled the hp enabled
     */
    public RangeCounter(long rmin, long rmax, int dataType, boolean hpEnabled) {
        this.rmin = rmin > 0L ? this.floor(rmin) : 0L;
        this.rmax = rmax > 0L ? this.ceil(rmax) : 0L;
        this.hpRmin = 0L;
        this.hpRmax = rmax;
        this.count = new AtomicLong();
        this.dataType = dataType;
        this.hpEnabled = hpEnabled;
    }

    /**
     *  Range Counter Construct to update values based on previous value
     *  @param rmin      the range min
     *  @param rmax      the range max
     *  @param count     the count
     *  @param maxValue  the max value
     */
    private RangeCounter(long rmin, long rmax, long count, long maxValue) {
        this.rmin = rmin;
        this.rmax = rmax;
        this.count = new AtomicLong();
        this.count.addAndGet(count);
        this.maxValue = maxValue;
    }

    /**
     * Range Counter Construct to update values based on previous value
     * @param rmin      the range min
     * @param rmax      the range max
     * @param count     the count
     * @param maxValue  the max value
     * @param dataType  the data type
     */
    private RangeCounter(long rmin, long rmax, long count, long maxValue, int dataType) {
        this.rmin = rmin;
        this.rmax = rmax;
        this.count = new AtomicLong();
        this.count.addAndGet(count);
        this.maxValue = maxValue;
        this.dataType = dataType;
    }

    /**
     *  Reset the Range Counter values
     */
    public void reset() {
        // Fresh objects replace the old ones; the limits, dataType and hpEnabled are kept.
        this.count = new AtomicLong();
        this.maxValue = 0L;
        this.totalValue = 0L;
        this.minValue = Long.MAX_VALUE;
        this.range = new ConcurrentHashMap();
        this.hpRange = new ConcurrentHashMap();
    }

    /**
     * Returns Max value of the range counter
     * @return maxValue  the max value
     */
    public long maxValue() {
        return this.maxValue;
    }

    /**
     * Return Min value of the range counter
     * @return minValue  the min value
     */
    public long minValue() {
        // Long.MAX_VALUE marks that nothing has been added, and is reported as 0.
        return this.minValue == Long.MAX_VALUE ? 0L : this.minValue;
    }

    /**
     * Returns total added values of the range counter
     * @return totalValue  the total value
     */
    public long totalValue() {
        return this.totalValue;
    }

    /**
     * Returns the count of the Range counter
     * @return count  the count
     */
    public long count() {
        return this.count.longValue();
    }

    /**
     *  Add the value to Range Counter. Based on that value respective count will be increment
     *  @param value  the value
     *  @return total count of added values
     */
    public long add(long value) {
        this.count.incrementAndGet();
        this.totalValue += value;
        this.maxValue = value > this.maxValue ? value : this.maxValue;
        this.minValue = value < this.minValue ? value : this.minValue;
        // Values are bucketed by their floor. For count data one significant digit is kept, so
        // 4567 is keyed 4000. Values below rmin share key 0 and values above rmax share key rmax.
        long spread = this.floor(value);
        spread = spread < this.rmin ? 0L : (spread > this.rmax ? this.rmax : spread);
        RangeCounter.RangeValue rv = (RangeCounter.RangeValue)this.range.get(spread);
        if (rv == null) {
            if (spread < this.rmin) {
                // With rmin above 0, everything below it lands in one bucket [0, rmin).
                rv = new RangeCounter.RangeValue(spread, this.rmin, new AtomicLong());
            } else if (spread == this.rmax) {
                // The top bucket has no fixed end; it starts at ceil(value) of its first value.
                rv = new RangeCounter.RangeValue(spread, this.ceil(value), new AtomicLong());
            } else {
                // The +1 is needed because ceil of a value that is already a boundary returns it
                // unchanged. For count data, spread 4000 gives ceil(4001) = 5000, so the bucket is
                // [4000, 5000).
                rv = new RangeCounter.RangeValue(spread, this.ceil(spread + 1L), new AtomicLong());
            }

            this.range.put(spread, rv);
        }

        // Only the top bucket grows, so its end follows the largest ceil(value) seen at or above
        // rmax.
        if (spread == this.rmax && rv.rmax < this.ceil(value)) {
            rv.rmax = this.ceil(value);
        }

        rv.counter.incrementAndGet();
        if (this.hpEnabled) {
            long hpspread = this.floor_hp(value);
            hpspread = hpspread < this.hpRmin ? 0L : (hpspread > this.hpRmax ? this.hpRmax : hpspread);
            RangeCounter.RangeValue hpRV = (RangeCounter.RangeValue)this.hpRange.get(hpspread);
            if (hpRV == null) {
                if (hpspread < this.hpRmin) {
                    hpRV = new RangeCounter.RangeValue(hpspread, this.hpRmin, new AtomicLong());
                } else if (hpspread == this.hpRmax) {
                    hpRV = new RangeCounter.RangeValue(hpspread, this.ceil_hp(value), new AtomicLong());
                } else {
                    hpRV = new RangeCounter.RangeValue(hpspread, this.ceil_hp(hpspread + 1L), new AtomicLong());
                }

                this.hpRange.put(hpspread, hpRV);
            }

            if (hpspread == this.hpRmax && hpRV.rmax < this.ceil_hp(value)) {
                hpRV.rmax = this.ceil_hp(value);
            }

            hpRV.counter.incrementAndGet();
        }

        return this.count.longValue();
    }

    /**
     * Returns The spread of the range counter
     * @return count of each range values.
     */
    public ArrayList getSpread() {
        ArrayList list = new ArrayList();
        ArrayList spreadList = Collections.list(this.range.elements());
        // Sorts by bucket start, largest first.
        Collections.sort(spreadList, new Comparator<RangeCounter.RangeValue>() {
            public int compare(RangeCounter.RangeValue o1, RangeCounter.RangeValue o2) {
                if (o1 != null && o2 != null) {
                    if (o1.rmin < o2.rmin) {
                        return 1;
                    } else {
                        return o1.rmin > o2.rmin ? -1 : 0;
                    }
                } else {
                    return 0;
                }
            }
        });

        RangeCounter.RangeValue rv;
        for(Iterator iterator = spreadList.iterator(); iterator.hasNext(); list.add(rv.getHash())) {
            rv = (RangeCounter.RangeValue)iterator.next();
        }

        return list;
    }

    /**
     * Returns High precession spread of the range counter
     * @return count of each range values.
     */
    public ArrayList getHPSpread() {
        ArrayList list = new ArrayList();
        ArrayList spreadList = Collections.list(this.hpRange.elements());
        Collections.sort(spreadList, new Comparator<RangeCounter.RangeValue>() {
            public int compare(RangeCounter.RangeValue o1, RangeCounter.RangeValue o2) {
                if (o1 != null && o2 != null) {
                    if (o1.rmin < o2.rmin) {
                        return 1;
                    } else {
                        return o1.rmin > o2.rmin ? -1 : 0;
                    }
                } else {
                    return 0;
                }
            }
        });

        RangeCounter.RangeValue rv;
        for(Iterator iterator = spreadList.iterator(); iterator.hasNext(); list.add(rv.getHash())) {
            rv = (RangeCounter.RangeValue)iterator.next();
        }

        return list;
    }

    /**
     * Returns The percentage of the range values
     * @return percentage value of the range.
     */
    public LinkedHashMap<Double, Long> getPercentageRange() {
        long reValue = 0L;
        long cumulative = 0L;
        int position = 0;
        double percentage = 0.0D;
        long totalCount = this.count.get();
        LinkedHashMap<Double, Long> percentageRange = new LinkedHashMap();
        ArrayList spreads = this.getHPSpread();
        // getHPSpread returns the largest start first; reversing gives ascending order for the
        // cumulative sums.
        Collections.reverse(spreads);
        int spreadsSize = spreads.size();

        Hashtable ht;
        for(int i = 0; i < spreadsSize; ++i) {
            ht = (Hashtable)spreads.get(i);
            reValue = ((Long)ht.get("re")).longValue();
            cumulative += ((Long)ht.get("count")).longValue();
            percentage = (double)cumulative * 100.0D / (double)totalCount;

            // Each threshold gets the end of the first ascending bucket whose cumulative share
            // reaches it, so a result can exceed the true percentile by up to one bucket width.
            // Example: buckets [100, 110) and [110, 120) holding 50 each give 50.0 -> 110 and
            // every higher threshold -> 120.
            while(position < this.percentageRanges.length && percentage >= this.percentageRanges[position]) {
                percentageRange.put(this.percentageRanges[position], reValue);
                ++position;
            }
        }

        // Thresholds never reached take the last bucket's end, or 0 when there are no HP buckets,
        // as when hpEnabled is false.
        while(position < this.percentageRanges.length) {
            percentageRange.put(this.percentageRanges[position], reValue);
            ++position;
        }

        return percentageRange;
    }

    /**
     * return Range Counter details as Hashtable
     * @return Hash value of the Range Counter.
     */
    public Hashtable getHash() {
        // Only these fields are exported, and parse and merge read back exactly these keys. Spread
        // entries come largest start first.
        Hashtable value = new Hashtable();
        value.put("rmin", this.rmin);
        value.put("rmax", this.rmax);
        value.put("count", this.count.longValue());
        value.put("maxValue", this.maxValue);
        value.put("spread", this.getSpread());
        return value;
    }

    /**
     * Returns Range Counter from Hashtable
     * @param ht of the Range Counter.
     * @return Range Counter details, or null if the Hashtable cannot be parsed
     */
    public static RangeCounter parse(Hashtable ht) {
        try {
            // Only the fields written by getHash are restored. totalValue and minValue stay at
            // their initial values, dataType is TYPE_COUNT and HP is off, so getPercentageRange on
            // the result maps every threshold to 0. A missing key or a value of the wrong type
            // makes the whole parse return null.
            RangeCounter wrc = new RangeCounter((Long)ht.get("rmin"), (Long)ht.get("rmax"), (Long)ht.get("count"), (Long)ht.get("maxValue"));

            ArrayList spread = (ArrayList)ht.get("spread");
            RangeCounter.RangeValue rv;
            // Buckets are keyed by their start "rs", the same key add uses.
            for(Iterator iterator = spread.iterator(); iterator.hasNext(); wrc.range.put(rv.rmin, rv)) {
                Hashtable r = (Hashtable)iterator.next();
                rv = new RangeCounter.RangeValue(r);
            }

            return wrc;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns The spread of the range counter with Grouping factor.
     * Adjacent ranges are grouped while the running count stays within the given limits
     * @param mx    the width factor allowed for grouping
     * @param bcmin the max count of a group that can still take the next range
     * @param bcmax the max count of a group after taking the next range
     *
     * @return count of each range values.
     */
    public ArrayList getSpread(int mx, int bcmin, int bcmax) {
        ArrayList list = new ArrayList();
        ArrayList groupList = new ArrayList();
        ArrayList spreadList = Collections.list(this.range.elements());
        if (spreadList.size() == 0) {
            return list;
        } else {
            Collections.sort(spreadList, new Comparator<RangeCounter.RangeValue>() {
                public int compare(RangeCounter.RangeValue o1, RangeCounter.RangeValue o2) {
                    if (o1 != null && o2 != null) {
                        if (o1.rmin < o2.rmin) {
                            return 1;
                        } else {
                            return o1.rmin > o2.rmin ? -1 : 0;
                        }
                    } else {
                        return 0;
                    }
                }
            });

            // Groups are built on copies, so adding counts while grouping never alters the live
            // buckets held in range.
            RangeCounter.RangeValue rv = copyOf((RangeCounter.RangeValue)spreadList.get(0));
            groupList.add(rv);

            for(int i = 1; i < spreadList.size(); ++i) {
                RangeCounter.RangeValue newVal = (RangeCounter.RangeValue)spreadList.get(i);
                // A smaller bucket joins the current group only while the group holds at most
                // bcmin, the sum stays within bcmax, and the gap from the group's start down to
                // the bucket's end, times mx, does not exceed the bucket's start. Example: a group
                // starting at 5000 and a bucket [3000, 4000) with mx 2 give 1000 * 2 = 2000 <=
                // 3000, so the bucket merges and the group now starts at 3000.
                if (rv.counter.get() <= (long)bcmin && rv.counter.get() + newVal.counter.get() <= (long)bcmax && (rv.rmin - newVal.rmax) * (long)mx <= newVal.rmin) {
                    rv.counter.addAndGet(newVal.counter.get());
                    rv.rmin = newVal.rmin;
                } else {
                    rv = copyOf(newVal);
                    groupList.add(rv);
                }
            }

            Iterator iterator = groupList.iterator();

            while(iterator.hasNext()) {
                RangeCounter.RangeValue rv1 = (RangeCounter.RangeValue)iterator.next();
                list.add(rv1.getHash());
            }

            return list;
        }
    }

    private static RangeCounter.RangeValue copyOf(RangeCounter.RangeValue v) {
        return new RangeCounter.RangeValue(v.rmin, v.rmax, new AtomicLong(v.counter.get()));
    }

    /**
     * Merge the range counter details
     * @param ht of the Range Counter
     * @return true if merged, false if the Hashtable cannot be parsed
     */
    public boolean merge(Hashtable ht) {
        try {
            // Fields are updated one by one, so an exception from a later entry returns false with
            // the earlier changes already applied. totalValue, minValue and HP buckets are not
            // merged.
            this.rmin = (Long)ht.get("rmin") < this.rmin ? (Long)ht.get("rmin") : this.rmin;
            this.rmax = (Long)ht.get("rmax") > this.rmax ? (Long)ht.get("rmax") : this.rmax;
            this.count.addAndGet((Long)ht.get("count"));
            this.maxValue = (Long)ht.get("maxValue") > this.maxValue ? (Long)ht.get("maxValue") : this.maxValue;
            ArrayList spread = (ArrayList)ht.get("spread");

            for(Iterator iterator = spread.iterator(); iterator.hasNext(); ) {
                Hashtable r = (Hashtable)iterator.next();
                RangeCounter.RangeValue rv = new RangeCounter.RangeValue(r);
                RangeCounter.RangeValue base = (RangeCounter.RangeValue)this.range.get(rv.rmin);
                if (base == null) {
                    this.range.put(rv.rmin, rv);
                } else {
                    // Buckets with the same start are combined by adding counts and keeping the
                    // larger end; others are added as given.
                    base.merge(rv);
                }
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private long ceil(long value) {
        switch(this.dataType) {
            case TYPE_COUNT:
                return this.ceilCount(value);
            case TYPE_TIME:
                return this.ceilTime(value);
            case TYPE_MEMORY:
                return this.ceilMemory(value);
            default:
                return this.ceilCount(value);
        }
    }

    private long floor(long value) {
        switch(this.dataType) {
            case TYPE_COUNT:
                return this.floorCount(value);
            case TYPE_TIME:
                return this.floorTime(value);
            case TYPE_MEMORY:
                return this.floorMemory(value);
            default:
                return this.floorCount(value);
        }
    }

    private long ceil_hp(long value) {
        switch(this.dataType) {
            case TYPE_COUNT:
                return this.ceilCount_hp(value);
            case TYPE_TIME:
                return this.ceilTime_hp(value);
            case TYPE_MEMORY:
                return this.ceilMemory_hp(value);
            default:
                return this.ceilCount_hp(value);
        }
    }

    private long floor_hp(long value) {
        switch(this.dataType) {
            case TYPE_COUNT:
                return this.floorCount_hp(value);
            case TYPE_TIME:
                return this.floorTime_hp(value);
            case TYPE_MEMORY:
                return this.floorMemory_hp(value);
            default:
                return this.floorCount_hp(value);
        }
    }

    private long ceilCount(long value) {
        try {
            // One significant digit, rounded up: 4567 becomes 5000, while 5000 stays 5000.
            return (new BigDecimal(value, new MathContext(1, RoundingMode.CEILING))).longValue();
        } catch (Exception e) {
            return -1L;
        }
    }

    private long floorCount(long value) {
        try {
            // One significant digit, rounded down: 4567 becomes 4000.
            return (new BigDecimal(value, new MathContext(1, RoundingMode.FLOOR))).longValue();
        } catch (Exception e) {
            return -1L;
        }
    }

    private long ceilCount_hp(long value) {
        try {
            // Two significant digits, rounded up: 4567 becomes 4600.
            return (new BigDecimal(value, new MathContext(2, RoundingMode.CEILING))).longValue();
        } catch (Exception e) {
            return -1L;
        }
    }

    private long floorCount_hp(long value) {
        try {
            // Two significant digits, rounded down: 4567 becomes 4500.
            return (new BigDecimal(value, new MathContext(2, RoundingMode.FLOOR))).longValue();
        } catch (Exception e) {
            return -1L;
        }
    }

    private long ceilTime(long value) {
        try {
            // Negative durations give -1, which add then clamps to key 0.
            if (value < 0L) {
                return -1L;
            } else if (value <= SECOND) {
                return this.ceilCount(value);
            } else if (value <= MINUTE) {
                // Within a minute the step is one whole second, and the +1 moves even exact
                // multiples up: 2000 becomes 3000 while floorTime keeps 2000, giving the bucket
                // [2000, 3000).
                return (value / SECOND + 1L) * SECOND;
            } else if (value <= HOUR) {
                return (value / MINUTE + 1L) * MINUTE;
            } else {
                return value <= DAY ? (value / HOUR + 1L) * HOUR : (value / DAY + 1L) * DAY;
            }
        } catch (Exception e) {
            return -1L;
        }
    }

    private long floorTime(long value) {
        try {
            if (value < 0L) {
                return -1L;
            } else if (value <= SECOND) {
                return this.floorCount(value);
            } else if (value <= MINUTE) {
                return value / SECOND * SECOND;
            } else if (value <= HOUR) {
                return value / MINUTE * MINUTE;
            } else {
                return value <= DAY ? value / HOUR * HOUR : value / DAY * DAY;
            }
        } catch (Exception e) {
            return -1L;
        }
    }

    private long ceilTime_hp(long value) {
        try {
            if (value < 0L) {
                return -1L;
            } else if (value <= SECOND) {
                // Below a second HP buckets are one millisecond wide, since add ends a bucket at
                // ceil_hp(spread + 1) = spread + 1.
                return value;
            } else if (value <= MINUTE) {
                return (value / SECOND + 1L) * SECOND;
            } else if (value <= HOUR) {
                return (value / MINUTE + 1L) * MINUTE;
            } else {
                return value <= DAY ? (value / HOUR + 1L) * HOUR : (value / DAY + 1L) * DAY;
            }
        } catch (Exception e) {
            return -1L;
        }
    }

    private long floorTime_hp(long value) {
        try {
            if (value < 0L) {
                return -1L;
            } else if (value <= SECOND) {
                return value;
            } else if (value <= MINUTE) {
                return value / SECOND * SECOND;
            } else if (value <= HOUR) {
                return value / MINUTE * MINUTE;
            } else {
                return value <= DAY ? value / HOUR * HOUR : value / DAY * DAY;
            }
        } catch (Exception e) {
            return -1L;
        }
    }

    private long ceilMemory(long value) {
        try {
            if (value < 1L) {
                return 0L;
            } else if (value <= KILOBYTE) {
                return KILOBYTE;
            } else if (value <= MEGABYTE) {
                // Bytes become whole kilobytes rounded up, then one significant digit rounded up:
                // 300000 bytes -> 293 KB -> 300 KB = 307200.
                return this.ceilCount((value + 1023L) / KILOBYTE) * KILOBYTE;
            } else if (value <= GIGABYTE) {
                return this.ceilCount((value + 1048575L) / MEGABYTE) * MEGABYTE;
            } else {
                return value <= TERABYTE ? this.ceilCount((value + 1073741823L) / GIGABYTE) * GIGABYTE : (value / TERABYTE + 1L) * TERABYTE;
            }
        } catch (Exception e) {
            return -1L;
        }
    }

    private long floorMemory(long value) {
        try {
            if (value < 1L) {
                return 0L;
            } else if (value <= KILOBYTE) {
                // Every value from 1 byte to 1 KB is keyed 1, so add builds the bucket [1, 1024)
                // for them.
                return 1L;
            } else if (value <= MEGABYTE) {
                // 300000 bytes -> 292 KB -> 200 KB = 204800, so that value lies in [204800,
                // 307200).
                return this.floorCount(value / KILOBYTE) * KILOBYTE;
            } else if (value <= GIGABYTE) {
                return this.floorCount(value / MEGABYTE) * MEGABYTE;
            } else {
                return value <= TERABYTE ? this.floorCount(value / GIGABYTE) * GIGABYTE : value / TERABYTE * TERABYTE;
            }
        } catch (Exception e) {
            return -1L;
        }
    }

    private long ceilMemory_hp(long value) {
        try {
            if (value < 1L) {
                return 0L;
            } else if (value <= KILOBYTE) {
                return KILOBYTE;
            } else if (value <= MEGABYTE) {
                // The end is one whole unit above the value: 5000 bytes -> 5120, and 5120 -> 6144.
                return (value / KILOBYTE + 1L) * KILOBYTE;
            } else if (value <= GIGABYTE) {
                return (value / MEGABYTE + 1L) * MEGABYTE;
            } else {
                return value <= TERABYTE ? (value / GIGABYTE + 1L) * GIGABYTE : (value / TERABYTE + 1L) * TERABYTE;
            }
        } catch (Exception e) {
            return -1L;
        }
    }

    private long floorMemory_hp(long value) {
        try {
            if (value < 1L) {
                return 0L;
            } else if (value <= KILOBYTE) {
                return 1L;
            } else if (value <= MEGABYTE) {
                return value / KILOBYTE * KILOBYTE;
            } else if (value <= GIGABYTE) {
                return value / MEGABYTE * MEGABYTE;
            } else {
                return value <= TERABYTE ? value / GIGABYTE * GIGABYTE : value / TERABYTE * TERABYTE;
            }
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * One bucket: rmin is its start, rmax its end and counter the number of values added to it,
     * exported as "rs", "re" and "count".
     */
    private static class RangeValue {
        public long rmin;
        public long rmax;
        public AtomicLong counter;

        private RangeValue(long rmin, long rmax, AtomicLong counter) {
            this.rmin = rmin;
            this.rmax = rmax;
            this.counter = counter;
        }

        private RangeValue(Hashtable<String, Long> ht) {
            this.rmin = (Long)ht.get("rs");
            this.rmax = (Long)ht.get("re");
            this.counter = new AtomicLong();
            this.counter.addAndGet((Long)ht.get("count"));
        }

        private Hashtable getHash() {
            Hashtable v = new Hashtable();
            v.put("rs", this.rmin);
            v.put("re", this.rmax);
            v.put("count", this.counter.longValue());
            return v;
        }

        /**
         * Counts are combined only when both describe the same start; otherwise this bucket is
         * left unchanged.
         */
        private void merge(RangeCounter.RangeValue rv) {
            if (this.rmin == rv.rmin) {
                this.rmax = this.rmax < rv.rmax ? rv.rmax : this.rmax;
                this.counter.addAndGet(rv.counter.longValue());
            }

        }
    }
}
