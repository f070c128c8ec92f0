package cn.com.torlario.redis.client.pool;

import java.util.Set;

import redis.clients.jedis.JedisPoolConfig;

/**
 * The pool that callers build from the sentinel addresses and a master name.
 */
public class RedisSentinelPool extends RedisSinglePool {

    public RedisSentinelPool(Set<String> sentinels, String masterName, JedisPoolConfig poolConfig) {
        super(sentinels, masterName, poolConfig);
    }
}
