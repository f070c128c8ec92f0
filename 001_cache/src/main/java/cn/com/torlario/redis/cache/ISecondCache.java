/*
 * Contract for a Redis-backed cache: set up with a Jedis pool, read values by key, then switch on
 * local caching.
 */
package cn.com.torlario.redis.cache;

import cn.com.torlario.redis.client.inter.IRedisPool2;

import redis.clients.jedis.Jedis;

public interface ISecondCache {

	/**
	 * 初始化二级缓存
	 * @param jedisPool2 连接池
	 */
	void init(IRedisPool2<Jedis> jedisPool2);

	/**
	 * 根据key获取对应的value
	 */
	String getValue(String key);

	/**
	 * 开始二级缓存
	 */
	void startSecondCache();

}
