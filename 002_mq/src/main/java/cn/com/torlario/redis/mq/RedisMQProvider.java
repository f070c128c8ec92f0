/*
 * Writes to Redis for producers: provide pushes messages onto the left of the topic's list,
 * prioritize onto the right, and publish sends one message to a pub/sub channel. Each command runs
 * through doRedis on the pool, and its reply is dropped.
 */
package cn.com.torlario.redis.mq;

import cn.com.torlario.redis.client.exception.RedisException;
import cn.com.torlario.redis.client.inter.IRedisOperation;
import cn.com.torlario.redis.client.inter.IRedisPool2;
import cn.com.torlario.redis.client.template.GenericPoolTemplate;

import redis.clients.jedis.Jedis;

/**
 * Redis实现mq 提供者
 */
public class RedisMQProvider extends GenericPoolTemplate<Jedis> implements IProvider {

    public RedisMQProvider(IRedisPool2<Jedis> pool) {
        super(pool);
    }


    @Override
    public void publish(final String channels, final String message) throws RedisException {
        doRedis(new IRedisOperation<Long>() {
            @Override
            public Long exec(Jedis jedis) {
                return jedis.publish(channels, message);
            }
        });
    }

    @Override
    public void provide(final String topic, final String... messages) throws RedisException {
        // With several messages LPUSH adds them in order, so the last argument ends up nearest the
        // head and the first argument is the first one RPOP takes.
        doRedis(new IRedisOperation<Long>() {
            @Override
            public Long exec(Jedis jedis) {
                return jedis.lpush(topic, messages);
            }
        });
    }

    @Override
    public void prioritize(final String topic, final String... messages) throws RedisException {
        doRedis(new IRedisOperation<Long>() {
            @Override
            public Long exec(Jedis jedis) {
                return jedis.rpush(topic, messages);
            }
        });
    }
}
