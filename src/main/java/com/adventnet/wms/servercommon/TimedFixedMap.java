/*
 * Stores each value with its put time in a wrapper map and, on get, drops entries older than the
 * age in seconds; a put resets the age, a get does not.
 */
package com.adventnet.wms.servercommon;

import java.util.HashMap;

public class TimedFixedMap<K,V> extends FixedHashMap<K,V>
{
	private long age = 5 * 60 * 1000;
	
	public TimedFixedMap(int maxsize , long agesecs)
	{
		super(maxsize);
		this.age = agesecs * 1000;
	}
		
	public V get(Object key)
	{
		HashMap m = (HashMap) super.get(key);
		if ( m == null )
		{
			return null;
		}
		// Expiry is strict: with agesecs 300 an entry is still returned at exactly 300,000 ms.
		if ( System.currentTimeMillis() - ((Long)m.get("time")).longValue() > age )
		{
			remove(key);
			return null;
		}
		return (V) m.get("data");
	}
	
	public V put(K key, V value)
	{
		HashMap map = new HashMap();
		map.put("time", System.currentTimeMillis());
		map.put("data", value);
		HashMap old = (HashMap) super.put(key, (V)map);
		return old == null ? null : (V) old.get("data");
	}
}
