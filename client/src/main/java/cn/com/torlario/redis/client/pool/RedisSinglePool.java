package cn.com.torlario.redis.client.pool;

import cn.com.torlario.redis.client.inter.IRedisPool2;

import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;

/**
 * Connections to one master, found through the sentinels and followed when they fail over.
 */
public class RedisSinglePool extends JedisSentinelPool implements IRedisPool2<Jedis> {

    public RedisSinglePool(Set<String> sentinels, String masterName, JedisPoolConfig poolConfig) {
        super(masterName, sentinels, poolConfig);
    }
}
