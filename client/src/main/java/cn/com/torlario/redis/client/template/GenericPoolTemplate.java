package cn.com.torlario.redis.client.template;

import cn.com.torlario.redis.client.exception.RedisException;
import cn.com.torlario.redis.client.inter.IRedisOperation;
import cn.com.torlario.redis.client.inter.IRedisPool2;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Runs operations on connections borrowed from a pool.
 */
public class GenericPoolTemplate<T extends Jedis> {
    protected final IRedisPool2<T> pool;

    public GenericPoolTemplate(IRedisPool2<T> pool) {
        this.pool = pool;
    }

    /**
     * Borrows a connection, runs the operation on it and gives it back.
     */
    public <R> R doRedis(IRedisOperation<R> operation) throws RedisException {
        try (T jedis = pool.getResource()) {
            return operation.exec(jedis);
        } catch (JedisException e) {
            throw new RedisException(e);
        }
    }

    public void release() {
        pool.close();
    }
}
