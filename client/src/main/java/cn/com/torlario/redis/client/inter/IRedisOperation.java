package cn.com.torlario.redis.client.inter;

import redis.clients.jedis.Jedis;

/**
 * One unit of work that doRedis runs on a borrowed connection.
 */
public interface IRedisOperation<T> {

    T exec(Jedis jedis);
}
