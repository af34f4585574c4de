/*
 * Storage operations the callback subsystem needs from Redis, covering plain keys and hash fields;
 * an implementation is given to ServiceCBNotificationManager.initialise, which passes it to
 * SCBRedisUtil.
 */
package com.adventnet.wms.servercommon.components.scn.als;

import java.util.Map;

public interface SCBRedisHandler {

	public boolean set(String key, String value);

	public boolean hset(String key, String field, String value);

	public String get(String key);

	public String hget(String key, String field);

	public Map<String, String> hgetALL(String key);

	public boolean hdel(String key, String field);

	public boolean delete(String key);

}
