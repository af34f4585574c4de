package com.adventnet.wms.servercommon.grid;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import org.json.JSONObject;

/**
 * The weighted consistent-hash ring of a cluster, from the admin's "rcd" map:
 * {@code {"version": <long>, "reason": <int>, "size": <long, optional>, "ips": {"<server>": <weight>, ...}}}.
 * A server ("ip:port" or "ip", as the admin names it) sits on the ring at its weight, a point in [0, size) (size
 * defaults to 2^31, the int range). A key hashes (CRC32 mod size) onto the ring and belongs to the server at the
 * greatest weight not above its hash, wrapping round to the highest weight. Reason: 1 = weights added, 2/3 = removed.
 */
public class WCH {

	private final long version;
	private final int reason;
	private final long size;
	private final TreeMap<Integer, String> circle = new TreeMap<Integer, String>();
	private final Map<String, Integer> weights = new HashMap<String, Integer>();

	public WCH(JSONObject rcd) {
		version = rcd.getLong("version");
		reason = rcd.optInt("reason");
		size = rcd.optLong("size", 1L << 31);
		JSONObject ips = rcd.getJSONObject("ips");
		for (String server : ips.keySet()) {
			int weight = ips.getInt(server);
			circle.put(weight, server);
			weights.put(server, weight);
			weights.put(server.split(":")[0], weight);
		}
	}

	public long getVersion() {
		return version;
	}

	public int getReason() {
		return reason;
	}

	public Map<Integer, String> getCircleMap() {
		return Collections.unmodifiableMap(circle);
	}

	/**
	 * @return the server at the greatest weight below the given one (wrapping round), null for an empty ring
	 */
	public String getPredecessor(Integer weight) {
		Map.Entry<Integer, String> entry = circle.lowerEntry(weight);
		if (entry == null) {
			entry = circle.lastEntry();
		}
		return entry == null ? null : entry.getValue();
	}

	/**
	 * @param server "ip:port" or "ip" of a server on the ring
	 * @return the server at the next weight after that server's (wrapping round)
	 */
	public String getSuccessor(String server) {
		Map.Entry<Integer, String> entry = circle.higherEntry(getWeight(server));
		if (entry == null) {
			entry = circle.firstEntry();
		}
		return entry.getValue();
	}

	/**
	 * @param server "ip:port" or "ip" of a server on the ring
	 */
	public int getWeight(String server) {
		return weights.get(server);
	}

	boolean hasServer(String server) {
		return weights.containsKey(server);
	}

	/**
	 * @return the server owning the key, null for an empty ring
	 */
	String getServer(String rkey) {
		CRC32 crc = new CRC32();
		crc.update(rkey.getBytes(StandardCharsets.UTF_8));
		Map.Entry<Integer, String> entry = circle.floorEntry((int) Math.min(crc.getValue() % size, Integer.MAX_VALUE));
		if (entry == null) {
			entry = circle.lastEntry();
		}
		return entry == null ? null : entry.getValue();
	}

	public boolean isSameVersion(WCH other) {
		return other != null && version == other.version;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof WCH && isSameVersion((WCH) o);
	}

	@Override
	public int hashCode() {
		return Long.hashCode(version);
	}

	@Override
	public String toString() {
		return "WCH[version=" + version + " reason=" + reason + " circle=" + circle + "]";
	}
}
