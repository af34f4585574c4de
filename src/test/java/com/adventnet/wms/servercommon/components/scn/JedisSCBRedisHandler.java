package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.servercommon.components.scn.als.SCBRedisHandler;

import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * The ALS product's Redis handler: the Redis of scripts/services.sh (127.0.0.1:6379), DB 6.
 */
public class JedisSCBRedisHandler implements SCBRedisHandler
{
	static final JedisPool POOL = new JedisPool(new JedisPoolConfig(), "127.0.0.1", 6379, 2000, null, 6);

	public boolean set(String key, String value)
	{
		try (Jedis j = POOL.getResource()) {
			return "OK".equals(j.set(key, value));
		}
	}

	public boolean hset(String key, String field, String value)
	{
		try (Jedis j = POOL.getResource()) {
			j.hset(key, field, value);
			return true;
		}
	}

	public String get(String key)
	{
		try (Jedis j = POOL.getResource()) {
			return j.get(key);
		}
	}

	public String hget(String key, String field)
	{
		try (Jedis j = POOL.getResource()) {
			return j.hget(key, field);
		}
	}

	public Map<String, String> hgetALL(String key)
	{
		try (Jedis j = POOL.getResource()) {
			return j.hgetAll(key);
		}
	}

	public boolean hdel(String key, String field)
	{
		try (Jedis j = POOL.getResource()) {
			return j.hdel(key, field) > 0;
		}
	}

	public boolean delete(String key)
	{
		try (Jedis j = POOL.getResource()) {
			return j.del(key) > 0;
		}
	}
}
