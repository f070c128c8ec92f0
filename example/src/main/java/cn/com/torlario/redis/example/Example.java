package cn.com.torlario.redis.example;

import cn.com.torlario.redis.cache.KVCache;
import cn.com.torlario.redis.client.pool.RedisSentinelPool;
import cn.com.torlario.redis.mq.IConsumer;
import cn.com.torlario.redis.mq.IProvider;
import cn.com.torlario.redis.mq.RedisMQFactory;

import java.util.Collections;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Reads a value through the two-level cache and sends a message through the queue, against the
 * Redis that redis/redis.sh starts.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Set<String> sentinels = Collections.singleton("127.0.0.1:26479");

        IProvider provider = RedisMQFactory.createProvider(sentinels, "master1");
        IConsumer consumer = RedisMQFactory.createConsumer(sentinels, "master1");
        provider.provide("example.queue", "hello from the queue");
        System.out.println("consumed: " + consumer.consume("example.queue"));

        // Another program writes the value that the cache then reads.
        try (Jedis jedis = new Jedis("127.0.0.1", 6479)) {
            jedis.set("example.key", "hello from the cache");
        }
        KVCache cache = new KVCache();
        cache.init(new RedisSentinelPool(sentinels, "master1", new JedisPoolConfig()));
        cache.startSecondCache();
        System.out.println("read example.key: " + cache.getValue("example.key"));
        System.out.println("held locally: " + cache.getLocalValue("example.key"));

        cache.close();
        provider.release();
        consumer.release();
    }
}
