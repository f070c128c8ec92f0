/*
 * Builds producers and consumers over Redis Sentinel pools from a set of sentinel addresses and
 * cluster names. One name gives a plain RedisMQProvider or RedisMQConsumer on its own pool;
 * several give a cluster client with one sharded entry per name, hashed with MurmurHash.
 */
package cn.com.torlario.redis.mq;

import cn.com.torlario.redis.client.pool.RedisSentinelPool;
import cn.com.torlario.redis.client.template.ShardedComponentInfo;

import com.sun.istack.internal.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.util.Hashing;

/**
 * Redis实现MQ的工厂类
 */
public class RedisMQFactory {

    public static IProvider createProvider(@NotNull Set<String> sentinels, @NotNull Set<String> clusterNames) {
        // Empty sentinels or cluster names give null rather than an error; the annotations do no
        // checking, so a null set fails here with a NullPointerException.
        if (sentinels.isEmpty() || clusterNames.isEmpty()) {
            return null;
        }
        // With one name, the set-based call returns the same kind of object as the single-name
        // overload.
        if (clusterNames.size() == 1) {
            return createProvider(sentinels, clusterNames.iterator().next());
        } else {
            List<ShardedComponentInfo<RedisMQProvider>> shards = new ArrayList<>();
            for (String name : clusterNames) {
                ShardedProviderInfo shardInfo = new ShardedProviderInfo(sentinels, name);
                shards.add(shardInfo);
            }
            return new RedisMQClusterProvider(sentinels, clusterNames, shards, Hashing.MURMUR_HASH, new JedisPoolConfig());
        }

    }

    public static IProvider createProvider(@NotNull Set<String> sentinels, @NotNull String clusterName) {
        RedisSentinelPool pool = new RedisSentinelPool(sentinels, clusterName, new JedisPoolConfig());
        return new RedisMQProvider(pool);
    }


    public static IConsumer createConsumer(@NotNull Set<String> sentinels, @NotNull Set<String> clusterNames) {
        if (sentinels.isEmpty() || clusterNames.isEmpty()) {
            return null;
        }
        if (clusterNames.size() == 1) {
            return createConsumer(sentinels, clusterNames.iterator().next());
        } else {
            List<ShardedComponentInfo<RedisMQConsumer>> shards = new ArrayList<>();
            for (String name : clusterNames) {
                ShardedConsumerInfo shardInfo = new ShardedConsumerInfo(sentinels, name);
                shards.add(shardInfo);
            }
            // Only the multi-cluster consumer passes a config with maxTotal raised to 300; every
            // other path passes a default JedisPoolConfig.
            JedisPoolConfig config = new JedisPoolConfig();
            config.setMaxTotal(300);
            return new RedisMQClusterConsumer(sentinels, clusterNames, shards, Hashing.MURMUR_HASH,config);
        }

    }

    /**
     * Each call creates a new sentinel pool, so consumers built separately share no connections.
     */
    public static IConsumer createConsumer(@NotNull Set<String> sentinels, @NotNull String clusterName) {
        RedisSentinelPool pool = new RedisSentinelPool(sentinels, clusterName, new JedisPoolConfig());
        return new RedisMQConsumer(pool);
    }

}
